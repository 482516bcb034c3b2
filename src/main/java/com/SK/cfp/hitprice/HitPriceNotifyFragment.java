/*
 * Shows the user's triggered price alerts, fetched from the gateway, grouped under date headers
 * and kept current with live futures quotes. Becoming visible registers quote receivers and posts
 * LOADING, which repeats until the first draw has happened, then REFRESH calls reload, whose HTTP
 * callback rebuilds notifyList and posts RELOAD. RELOAD turns notifyList into the grouped
 * displayList, sets the adapter and subscribes to the products' quotes. Quote broadcasts are
 * batched for 500 ms under a lock and posted as UPDATE messages that redraw the list, except while
 * the requesting flag is set. Deletion goes REQUEST_UI, then a confirm dialog, then deleteNotify,
 * then RESULT, which reloads on success.
 */
package com.SK.cfp.hitprice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.SK.cfp.JsonFormat.HitPricedata;
import com.SK.cfp.R;
import com.SK.cfp.adapter.EmptyAdapter;
import com.SK.cfp.adapter.HitPriceNotifyAdapter;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.model.ContractInfo;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.util.HttpWorker;
import com.SK.cfp.gcm.NotificationTracker;
import me.grantland.widget.AutofitTextView;
import com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView;
import com.SK.cfp.view.refreshloadListView.RefreshablePullLayout;
import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.MarketType;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.market.Exchange;
import com.velrilio.solacelib.market.PriceCell;
import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.request_center;
import com.google.gson.Gson;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything that changes views funnels through one Handler, so HTTP callbacks and the timer
 * thread touch views only through messages posted to it.
 */
public class HitPriceNotifyFragment extends Fragment {
	//Const
	private static final int RELOAD = 1072;
	/**
	 * Message codes for the handler; only their being distinct matters, and each is handled in its
	 * own switch case.
	 */
	private static final int LOADING = 1073;
	private static final int REFRESH = 1074;
	private static final int REQUEST_UI = 1076;
	private static final int RESULT = 1077;
	private static final int UPDATE = 1900;
	
	//Variables
	private AppConfig appSettings;
	/**
	 * Records whether the receivers are registered, so onDestroy and a hidden hint tear them down
	 * only when they were set up.
	 */
	private boolean userVisible;
	private View rootView;
	private View headerView;
	private HitPriceNotifyAdapter adapter;
	private Handler handler;
	private BroadcastReceiver quoteReceiver;
	/**
	 * Created lazily on the first quote broadcast and reused for every later 500 ms batch.
	 */
	private Timer timer;
	/**
	 * True while a batching TimerTask is queued, so a burst of broadcasts schedules only one task.
	 */
	private boolean scheduled;
	/**
	 * Products whose quotes changed since the last batch; the receiver adds to it and the timer
	 * thread drains it, both while holding lock.
	 */
	private Set<Product> pendingProducts;
	private Lock lock;
	/**
	 * Set while a list or delete request is running; UPDATE messages skip their redraw while it is
	 * true.
	 */
	private boolean requesting;
	/**
	 * Page number from request_center that tags this fragment's quote subscriptions, so they can
	 * be dropped with unsubscribePage.
	 */
	private Integer subscriptionId;
	/**
	 * Self reference used by the handler to skip RESULT and RELOAD once the fragment is detached.
	 */
	private Fragment fragment;
	
	private QuoteWarehouse marketData;
	private request_center requestCenter;
	private ClientSession userSession;
	
    /**
     * Rows handed to the adapter: one header row per group, followed by that group's entries.
     */
    private ArrayList<ContractInfo> displayList = new ArrayList<>();
	/**
	 * Raw alert rows from the last fetch, date header rows included; it is replaced whole by each
	 * fetch callback and indexed by delete positions.
	 */
	private ArrayList<ContractInfo> notifyList = new ArrayList<>();
	/**
	 * Products by display name whose quotes are subscribed and shown; it is filled during the
	 * fetch and rebuilt by refreshQuotes.
	 */
	private HashMap<String, Product> productMap = new HashMap<>();
	/**
	 * Insertion-ordered grouping of entries by code, so displayList keeps the order of notifyList.
	 */
	private LinkedHashMap<String, List<ContractInfo>> groupMap = new LinkedHashMap<>();
	
	//Controls
	private FrameLayout contentFrame;
    private RefreshablePullLayout pullLayout;
    private PinnedHeaderListView listView;
    private RelativeLayout loadingLayout;
    
    private LinearLayout titleLayout;
    private AutofitTextView titleTimeText;
    private TextView titleNameText;
    private TextView titlePriceText;
    
    /**
     * Becomes true after the root view's first pre-draw; until then LOADING keeps re-posting
     * itself instead of starting a fetch.
     */
    private boolean loadingPending;
    
    /**
     * The handler is made here rather than in onCreate, so it exists before any lifecycle call can
     * post to it; the no-argument Handler uses the Looper of the thread that constructs the
     * fragment.
     */
    public HitPriceNotifyFragment() {
        loadingPending = false;
        requesting = false;
        createHandler();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        appSettings = AppConfig.getInstance();
        marketData = QuoteWarehouse.getInstance(null);
        userSession = ClientSession.getInstance();
        requestCenter = request_center.getInstance(null);
        scheduled = false;
        pendingProducts = new LinkedHashSet<>();
        // Taken once per fragment, so every subscribe and unsubscribe call below refers to the
        // same page.
        subscriptionId = requestCenter.nextPageNo();
        lock = new ReentrantLock();
        
        fragment = this;
        setHasOptionsMenu(true);
    }
    
    /**
     * Looks up the list, overlay and title views in rootView, so it must run after rootView is
     * inflated in onCreateView.
     */
    private void bindViews(LayoutInflater inflater) {
    	contentFrame = (FrameLayout) rootView.findViewById(R.id.listview_frameLayout);
        pullLayout = (RefreshablePullLayout) rootView.findViewById(R.id.listview_pullLayout);
        listView = (PinnedHeaderListView) rootView.findViewById(R.id.listview_listview);
        listView.setDividerHeight(0);
        
        // The pinned header is inflated with listView as parent for its layout params but not
        // attached, since setPinnedHeader places it.
        headerView = inflater.inflate(R.layout.listview_hitpricewarning_header, listView, false);
        listView.setPinnedHeader(headerView);
        
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.listview_rlLoding);
        
        titleLayout = (LinearLayout) rootView.findViewById(R.id.hitprice_notify_llTitle);
        titleTimeText = (AutofitTextView) rootView.findViewById(R.id.hitprice_notify_txtTitleTime);
        titleNameText = (TextView) rootView.findViewById(R.id.hitprice_notify_txtTitleName);
        titlePriceText = (TextView) rootView.findViewById(R.id.hitprice_notify_txtTitlePrice);
    }
    
    /**
     * Needs the views bound by bindViews, because every listener here dereferences them.
     */
    private void setListeners() {
    	// Runs once, just before the first draw: it marks loadingPending so the LOADING loop moves
    	// on to REFRESH, and shows the loading overlay while the fetch runs.
    	rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
            	loadingPending = true;
                loadingLayout.setVisibility(View.VISIBLE);
                contentFrame.setVisibility(View.GONE);
                
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);  
                return true;
            }
        });
    	
    	// Once the title row is laid out, copies the size the autofit time title settled on to the
    	// name and price titles, so all three match; the listener removes itself after the first
    	// pass.
    	titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				float textSize = titleTimeText.getTextSize();
				titleNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				titlePriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				
				titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
    	
    	// A pull-to-refresh is posted as REFRESH, which goes through reload and ends in RELOAD,
    	// and RELOAD stops the refresh animation with finishRefresh.
    	pullLayout.setOnRefreshListener(new RefreshablePullLayout.RefreshListener() {
            @Override
            public void onReset() {
            }
            @Override
            public void onRefresh() {
                handler.sendMessage(handler.obtainMessage(REFRESH));
            }
        });
    	
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }
    
    /**
     * Posts a delete request for the alert at position, an index into notifyList and not
     * displayList, and reports the outcome as a RESULT message carrying a Boolean.
     */
    private void deleteNotify(int position) {
    	try {
    		requesting = true;
    		
    		String gatewayUrl = appSettings.getGatewayUrl();
    		Gson gson = new Gson();
    		
    		HitPricedata data = new HitPricedata();
    		data.AppTouchCategory = "1";
    		data.ClientIP = appSettings.getLocalIp();
    		// The request identifies the alert only by this SeqNo parameter; the other fields
    		// carry the session token and login id.
    		data.AppTouchParameter = "SeqNo=" + notifyList.get(position).getMarket();
    		data.Token = userSession.getToken();
    		data.Acno = userSession.getLoginId();
    		
    		String jsonString = gson.toJson(data);
    		
    		HttpWorker httpClient = new HttpWorker();
    		httpClient.setPostData(gatewayUrl, jsonString);
    		httpClient.setCallback(new HttpWorker.ResponseCallback() {
    			@Override
    			public void onResponse(long threadId, String response) {
    				// Success needs a non-null response that parses as JSON and has Code "000"; a
    				// null body, any other code or a parse error yields false.
    				boolean result = true;
    				if (response != null) {
    					try {
    						JSONObject jsonResponse = new JSONObject(response);
    						String code = jsonResponse.getString("Code");
    						String message = jsonResponse.getString("Message");
    						if (!code.equals("000")) {
    							result = false;
    							Timber.d("", message);
    						}
    					}
    					catch (JSONException ex) {
    						result = false;
    						Timber.d("", ex.toString());
    					}
    					catch (Exception ex) {
    						result = false;
    						Timber.d(ex.toString());
    					}
    				}
    				else {
    					result = false;
    				}
    				
    				// Polling is switched off before the result is posted, whatever the outcome.
    				NotificationTracker.setPolling(false);
    				handler.sendMessage(handler.obtainMessage(RESULT, result));
    			}
    		});
    		httpClient.start();
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
	/**
	 * Empties notifyList before fetching, so until the callback replaces it the list is empty.
	 */
	public void reload() {
		notifyList.clear();
		fetchNotifyList();
	}
	
    /**
     * Posts a list request for the user's alerts and parses the reply into header and entry rows,
     * then posts RELOAD with a Boolean result; the list is assigned even on failure, so a failed
     * fetch leaves notifyList empty.
     */
    @SuppressLint("SimpleDateFormat") 
    private void fetchNotifyList() {
		try {
    		requesting = true;
    		
    		String gatewayUrl = appSettings.getGatewayUrl();
    		Gson gson = new Gson();
    		
    		HitPricedata data = new HitPricedata();
    		data.AppTouchCategory = "2";
    		data.ClientIP = appSettings.getLocalIp();
    		// The parameter string is sent as given; only the login id varies between calls.
    		data.AppTouchParameter = "MarketType=OF&UserID=" + userSession.getLoginId() + "&QFlag=1";
    		data.Token = userSession.getToken();
    		data.Acno = userSession.getLoginId();
    		
    		String jsonString = gson.toJson(data);
    		
    		HttpWorker httpClient = new HttpWorker();
    		httpClient.setPostData(gatewayUrl, jsonString);
    		httpClient.setCallback(new HttpWorker.ResponseCallback() {
    			@Override
    			public void onResponse(long threadId, String response) {
    				boolean result = true;
    				// Stays empty unless Code is "000", so codes "917", "999" and others all
    				// produce an empty list; only "917" also keeps result true.
    				ArrayList<ContractInfo> list = new ArrayList<>();
    				if (response != null) {
    					try {
    						JSONObject jsonResponse = new JSONObject(response);
    						String code = jsonResponse.getString("Code");
    						String message = jsonResponse.getString("Message");
    						if (!code.equals("000")) {
    							if (code.equals("917")) {
    								// counts as success, but carries no list
    							}
    							else if (code.equals("999")) {
    								Timber.d("", message);
    								result = false;
    							}
    							else {
    								result = false;
    							}
    						}
    						else {
    							try {
    								JSONArray jsonArray = jsonResponse.getJSONArray("OrderList");
    								String date = "";
    								// The loop assumes entries arrive grouped by touch date: a
    								// header row is added only when the date differs from the
    								// previous entry's, so a date that reappears later gets a
    								// second header.
    								for (int i = 0; i < jsonArray.length(); i++) {
    									JSONObject itemObj = jsonArray.getJSONObject(i);
    									String seqNo = itemObj.getString("SeqNo");
    									String marketType = itemObj.getString("MarketType");
    									String exchange = itemObj.getString("ExchangeID");
    									String commondity = itemObj.getString("CommondityID");
    									String month = itemObj.getString("SettleMonth");
    									String cp = itemObj.getString("CallPut");
    									String strike = itemObj.getString("StrikePrice");
    									// An empty NotifyKind maps to "1" and any other value to
    									// "0".
    									String kind = itemObj.getString("NotifyKind").equals("") ? "1" : "0";
    									String side = itemObj.getString("PriceCompareDirection");
    									// "LTE" or an empty direction maps to side "2"; every
    									// other value maps to "1".
    									side = (side.equals("LTE") || side.equals("")) ? "2" : "1";
    									String price = itemObj.getString("TriggerPrice");
    									String startDate = itemObj.getString("LimitPrice_StartDate");
    									String touchPrice = itemObj.getString("TouchPrice"); 
    									String touchTime = itemObj.getString("TouchTime");
    									String createTime = itemObj.getString("CreateTime");
    									
    									// TouchTime must split on a single space into exactly two
    									// parts, date then time; an entry that has not been
    									// touched, or one with a different format, gets neither a
    									// header nor a row.
    									String[] parts = touchTime.split(" ");
    									if (parts.length == 2) {
    										if (!date.equals(parts[0])) {
    											ContractInfo contract = new ContractInfo(parts[0]);
    											list.add(contract);
    											date = parts[0];
    										}
    									}
    									else {
    										// an alert is listed under the date and time it was touched
    										continue;
    									}
    									
    									// Drops the first two characters of SettleMonth, so
    									// commodity "XY" with month "123456" gives "XY3456"; a
    									// month shorter than two characters throws and ends the
    									// loop through the JSONException handler only if the
    									// exception is a JSONException.
    									String productCode = commondity + month.substring(2);
    									ContractInfo contractInfo = new ContractInfo(parts[0], parts[1], seqNo, exchange, productCode, price, side, kind);
    									list.add(contractInfo);
    									
    									// Registers the entry's product from the futures exchange
    									// for quote display; entries whose exchange or product is
    									// unknown are still listed, just without a product.
    									Exchange exch = marketData.findExchange(contractInfo.getExchange(), MarketType.mtFuture);
    									if (exch != null) {
    										Product product = exch.getProduct(contractInfo.getQty());
    										if (product != null) {
    											if (!productMap.containsKey(product.getDisplayName())) {
    												productMap.put(product.getDisplayName(), product);
    											}
    										}
    									}
    								}
    								
    								// Sorts by code in descending order when both codes are three
    								// slash-separated integers, comparing field by field; for
    								// "7/1/9" against "7/1/12" the first two fields match and 12
    								// minus 9 gives 3, so "7/1/12" comes first.
    								Collections.sort(list, new Comparator<ContractInfo>() {
    									@Override
    									public int compare(ContractInfo notify1, ContractInfo notify2) {
    										String code1 = notify1.getCode();
    										String code2 = notify2.getCode();
    										
    										String[] parts1 = code1.split("/");
    										String[] parts2 = code2.split("/");
    										// Pairs whose codes do not have exactly three fields
    										// compare as equal, and the stable sort leaves them in
    										// their original order.
    										if (parts1.length == 3 && parts2.length == 3) {
    											int compare = 0;
    											if (parts1[0].equals(parts2[0])) {
    												if (parts1[1].equals(parts2[1])) {
    													compare = Integer.parseInt(parts2[2]) - Integer.parseInt(parts1[2]);
    												}
    												else {
    													compare = Integer.parseInt(parts2[1]) - Integer.parseInt(parts1[1]);
    												}
    											}
    											else {
    												compare = Integer.parseInt(parts2[0]) - Integer.parseInt(parts1[0]);
    											}
    											
    											return compare;
    										}
    										else {
    											return 0;
    										}
    									}
    								});
    							}
    							catch (JSONException ex) {
    								// a broken list entry still leaves the response successful
    								ex.printStackTrace();
    								Timber.d("", ex.toString());
    							}
    						}
    					}
    					catch (JSONException ex) {
    						result = false;
    						ex.printStackTrace();
    						Timber.d("", ex.toString());
    					}
    					
    				}
    				else {
    					result = false;
    				}
    				
    				// each answer replaces the list whole, so two fetches in flight add no row twice
    				notifyList = list;
    				// Polling is switched off before RELOAD is posted, whether or not the fetch
    				// succeeded.
    				NotificationTracker.setPolling(false);
    				handler.sendMessage(handler.obtainMessage(RELOAD, result));
    			}
    		});
    		httpClient.start();
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
    
    /**
     * Rebuilds productMap from the non-header entries and resubscribes the page, so products of
     * entries no longer listed stop being shown.
     */
    private void refreshQuotes() {
    	productMap.clear();
    	for (int i = 0; i < notifyList.size(); i++) {
			ContractInfo contractInfo = notifyList.get(i);
			// Entries with isEnabled() true are treated as group headers here and in RELOAD, so
			// they contribute no product.
			if (!contractInfo.isEnabled()) {
				Exchange exch = marketData.findExchange(contractInfo.getExchange(), MarketType.mtFuture);
				if (exch != null) {
					Product product = exch.getProduct(contractInfo.getQty());
					if (product != null) {
						productMap.put(product.getDisplayName(), product);
					}
				}
			}
		}
    	// Subscribes the whole product set under subscriptionId; an empty map still issues the
    	// call, with an empty list.
    	requestCenter.subscribeRealTimeQuote(new ArrayList<>(productMap.values()), subscriptionId, true);
    }
    
    /**
     * Builds the single handler that serialises fetch results, delete results, confirm requests
     * and quote updates onto one thread; any exception inside a case is printed and swallowed, so
     * one bad message does not stop later ones.
     */
    @SuppressLint("HandlerLeak")
	private void createHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                	switch (msg.what) {
					// Re-posts itself until the pre-draw listener has set loadingPending, then
					// swaps to REFRESH, so the first fetch never starts before the view has been
					// drawn.
					case LOADING: {
						Message loadMsg;
						if (loadingPending) {
							loadMsg = handler.obtainMessage(REFRESH);
						}
						else {
							loadMsg = handler.obtainMessage(LOADING);
						}
						handler.sendMessage(loadMsg);
						break;
					}
					
					case REFRESH:
						reload();
						break;
					
					// Result of a delete: hides the overlay, shows a toast and, on success only,
					// reloads the list so the deleted alert disappears.
					case RESULT:
                	{
                		// A callback can arrive after the user has left; without the activity the
                		// views and toast below would have no context.
                		if (getActivity() == null || fragment == null || fragment.isDetached()) {
                			break;
                		}
                		// msg.obj is always a Boolean here, because deleteNotify is the only
                		// sender of RESULT.
                		boolean result = (boolean) msg.obj;
                		requesting = false;
                		loadingLayout.setVisibility(View.GONE);
                        contentFrame.setVisibility(View.VISIBLE);
                		
                		if (result) {
                			AppUtils.showToast(getActivity(), "", Toast.LENGTH_SHORT);
                			reload();
                		}
                		else {
                			AppUtils.showToast(getActivity(), "", Toast.LENGTH_SHORT);
                			break;
                		}
                		break;
                	}
                
                    // Rebuilds the visible list from notifyList after each fetch and clears
                    // requesting, so quote updates resume.
                    case RELOAD:
                    {
                    	if (getActivity() == null || fragment == null || fragment.isDetached()) {
                			break;
                		}
                    	
                		boolean result = (boolean) msg.obj;
                		displayList.clear();
                		requesting = false;
                		
                		pullLayout.finishRefresh();
                		
                		// Detaching the old adapter first means the list never shows a half-built
                		// displayList.
                		listView.setAdapter(null);
                        // An empty result swaps in an EmptyAdapter with a message and hides the
                        // column titles.
                        if (notifyList.isEmpty()) {
                        	titleLayout.setVisibility(View.GONE);
                        	String noItemMsg = getResources().getText(R.string.market_msg_list_txtNotifyEmpty).toString();
                        	EmptyAdapter emptyAdapter = new EmptyAdapter(getActivity(), noItemMsg);
                        	listView.setAdapter(emptyAdapter);
                        }
                        else {
                        	titleLayout.setVisibility(View.VISIBLE);
                        	
                            // The adapter is given displayList and productMap before displayList
                            // is filled; notifyDataSetChanged at the end makes it redraw with the
                            // final rows.
                            adapter = new HitPriceNotifyAdapter(getActivity(), displayList, productMap);
                            adapter.setHandler(handler);
                            listView.setAdapter(adapter);
                            listView.setOnScrollListener(adapter);
                            
                            // Cleared on every reload, so groups from a previous fetch never carry
                            // over.
                            groupMap.clear();
                            for (int i = 0; i < notifyList.size(); i++) {
                            	ContractInfo contractInfo = notifyList.get(i);
                            	// A header opens an empty group keyed by its code; the entries
                            	// after it are appended to the group with the same code, provided
                            	// their product is a known futures product.
                            	if (contractInfo.isEnabled()) {
                            		List<ContractInfo> list = new ArrayList<ContractInfo>();
                            		groupMap.put(contractInfo.getCode(), list);
                            	}
                            	else {
                            		Exchange exch = marketData.findExchange(contractInfo.getExchange(), MarketType.mtFuture);
                        			if (exch != null) {
                        				Product product = exch.getProduct(contractInfo.getQty());
                        				if (product != null && product.getMarket() == MarketType.mtFuture) {
                        					List<ContractInfo> list = groupMap.get(contractInfo.getCode());
                        					// Copies the entry with the product's display name and
                        					// its price formatted by the product, so the adapter
                        					// shows product-specific formatting.
                        					contractInfo = new ContractInfo(contractInfo.getCode(), 
													contractInfo.getName(), contractInfo.getMarket(), 
													contractInfo.getExchange(), product.getDisplayName(), 
													product.formatPriceText(contractInfo.getPrice()), 
													contractInfo.getSide(), contractInfo.getMemo());
                        					list.add(contractInfo);
                        				}
                        			}
                            	}
                            }
                            
                            // Only groups that received at least one entry are emitted, each as a
                            // header row followed by its entries; a date whose entries all lacked
                            // a product disappears entirely.
                            Iterator<Entry<String, List<ContractInfo>>> it = groupMap.entrySet().iterator();
        					while (it.hasNext()) {
        						Entry<String, List<ContractInfo>> entry = it.next();
        						if (entry.getValue().size() != 0) {
        							ContractInfo contractInfo = new ContractInfo(entry.getKey());
    								displayList.add(contractInfo);
    								displayList.addAll(entry.getValue());
                           		} 
        					}
        					
        					adapter.notifyDataSetChanged();
                        }
                        
                        // Both branches above set an adapter, so quotes are resubscribed after
                        // every reload, including an empty one.
                        if (listView.getAdapter() != null) {
                        	refreshQuotes();
                        }
                        
                        // Hides the loading overlay that the pre-draw listener showed for the
                        // first load.
                        if (loadingPending) {
                            loadingLayout.setVisibility(View.GONE);
                            contentFrame.setVisibility(View.VISIBLE);
                        }
                        
                        // A successful fetch resets the pushed-alert counter to zero and rebuilds
                        // the options menu so anything showing that count refreshes; a failure
                        // shows an alert dialog instead.
                        if (result) {
                        	appSettings.setPushMarketMsgCount(0);
                        	getActivity().invalidateOptionsMenu();
                        }
                        else {
                        	AppUtils.showAlertDialog(2, "", "", getActivity());
                        }
                        break;
                    }
                    
                    // Asks the user to confirm deleting the alert whose notifyList position is in
                    // msg.obj; nothing is sent until the confirm button is pressed.
                    case REQUEST_UI:
                    {
                    	int position = (int) msg.obj;
                    	AppUtils.showConfirmDialog(1, "", "", getActivity(), new DialogInterface.OnClickListener() {
    	    			@Override
    	    			public void onClick(DialogInterface dialog, int which) {
    	    				// The overlay stays up until RESULT arrives, and setting requesting
    	    				// pauses quote redraws while the delete runs.
    	    				loadingLayout.setVisibility(View.VISIBLE);
    	    				contentFrame.setVisibility(View.GONE);
    	    				
    	    				requesting = true;
    	    				deleteNotify(position);
    	    			}
    	    		});
                    	
                        break;
                    }
                        
	                // Redraws the list for a changed product only when no request is running and
	                // the product yields a deal-price cell with text.
	                case UPDATE:
	                	if (!requesting) {
		                    Product product = (Product) msg.obj;
		                    if (product != null) {
		                        PriceCell cell = product.buildQuoteItem(QuoteColumn.qcDealPrice);
		                        if (cell != null && cell.getText() != null) {
		                        	if (adapter != null) {
		                                adapter.notifyDataSetChanged();
		                            }
		                        } 
		                    }
	                	}
	                    break;
                	}
                }
                catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
        };
    }
    
    /**
     * Creates a receiver that coalesces quote broadcasts: products are collected under lock, and
     * at most one 500 ms TimerTask is queued at a time to turn them into UPDATE messages.
     */
    private void createReceiver() {
    	quoteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("MsgInitialQuote") || intent.getAction().equals("MsgRealtimeQuote")) {
					final Product product = intent.getParcelableExtra("Product");
					// The Timer thread is started on the first quote and reused afterwards.
					if (timer == null) {
						timer = new Timer();
					}
					
					// Adding under the lock keeps the timer thread from draining the set while the
					// receiver writes to it.
					try {
						lock.lock();
						pendingProducts.add(product);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					finally {
						lock.unlock();
					}
					// Only the first broadcast after a drain schedules a task; later ones in the
					// same 500 ms window just join pendingProducts.
					if (!scheduled) {
                        scheduled = true;
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                            	// Copies and clears under the lock, then posts outside it, so the
                            	// receiver is never blocked on the handler.
                            	Set<Product> pending = new LinkedHashSet<>();
                                try {
                                	lock.lock();
                                	pending.addAll(pendingProducts);
                                    pendingProducts.clear();
                                }
                                catch (Exception ex) {
                                	ex.printStackTrace();
                                }
                                finally {
                                	lock.unlock();
                                }
                                
                                Iterator<Product> it = pending.iterator();
                                while (it.hasNext()) {
                                	Product product = it.next();
                                    // One UPDATE per distinct product; with 30 broadcasts for 3
                                    // products inside the window, and products equal under
                                    // Product.equals, 3 messages are posted.
                                    handler.sendMessage(handler.obtainMessage(UPDATE, product));
                                }
                                
                                // Cleared only after posting, so a broadcast that arrives during
                                // the drain is held until the next scheduled batch.
                                scheduled = false;
                            }
                        }, 500L);
                    }
				}
				else if (intent.getAction().equals("MsgSolaceReconnect")) {
					// nothing to do on reconnect
				}
			}
    	};
    }
    
    /**
     * True registers the three quote actions on the local broadcast manager; false drops this
     * page's quote subscriptions and unregisters.
     */
    public void registerReceivers(boolean ready) {
        userVisible = ready;
        if (quoteReceiver == null) {
            createReceiver();
        }
        // Unregistering first means repeated true calls keep one registration per action instead
        // of receiving each broadcast several times.
        if (ready) {
        	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(quoteReceiver);
        	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quoteReceiver, new IntentFilter("MsgInitialQuote"));
        	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quoteReceiver, new IntentFilter("MsgRealtimeQuote"));
        	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quoteReceiver, new IntentFilter("MsgSolaceReconnect"));
        }
        else {
        	// Unsubscribes before unregistering, so the quote service stops sending for this page
        	// as the receiver goes away.
        	requestCenter.unsubscribePage(subscriptionId);
        	LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(quoteReceiver);
        }
    }
    
    /**
     * Inflates the layout and wires views and listeners; setListeners depends on bindViews having
     * run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hitprice_warning_notify, container, false);
        
        bindViews(inflater);
        setListeners();
        
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	getActivity().invalidateOptionsMenu();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Releases the adapter together with the view hierarchy it was drawing into.
    	listView.setAdapter(null);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Unregisters only if the visible hint left receivers registered, because a hidden hint
    	// has already torn them down.
    	if (userVisible) registerReceivers(false);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the delete action whenever this fragment prepares the menu, including after the
        // invalidateOptionsMenu calls made on view creation and after a successful fetch.
        menu.findItem(R.id.action_delete).setVisible(false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Visibility drives the whole lifecycle: becoming visible registers receivers, starts the
     * LOADING loop and resubscribes any known products; becoming hidden tears the receivers down
     * only if they were registered.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	if (isVisibleToUser) {
    		registerReceivers(true);
    		handler.sendMessage(handler.obtainMessage(LOADING));
    		// After the first fetch productMap is non-empty, so coming back to the page restores
    		// live quotes at once, before the new fetch finishes.
    		if (productMap != null && !productMap.isEmpty()) {
    			requestCenter.subscribeRealTimeQuote(new ArrayList<>(productMap.values()), subscriptionId, true);
    		}
    	}
    	else {
    		if (userVisible) {
    			registerReceivers(false);
    		}
    	}
    }
}
