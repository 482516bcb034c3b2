/*
 * Shows the user's price-alert orders, fetched from a gateway over HTTP, as a date-grouped list
 * with live futures quotes, and lets the user cancel one. Work goes through messageHandler:
 * becoming visible registers quote receivers and sends 1073, which waits for the first draw and
 * then goes to 1074, a delayed queryOrders call. The response fills rawItems, and 1072 rebuilds
 * displayItems and groupedItems from it and subscribes to quotes for the listed products. Quote
 * broadcasts are batched for 500 ms on a Timer thread and come back as 1900 messages that redraw
 * the list. A cancel goes through a 1076 confirm, cancelOrder, then 1077, which reloads the list
 * on success.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.SK.cfp.JsonFormat.HitPricedata;
import com.SK.cfp.R;
import com.SK.cfp.adapter.EmptyAdapter;
import com.SK.cfp.adapter.HitPriceMyListAdapter;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.model.OrderInfo;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.util.HttpWorker;
import me.grantland.widget.AutofitTextView;
import com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView;
import com.SK.cfp.view.refreshloadListView.RefreshablePullLayout;
import com.velrilio.solacelib.market.Exchange;
import com.velrilio.solacelib.market.Product;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.MarketType;
import com.velrilio.solacelib.request_center;
import com.google.gson.Gson;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import timber.log.Timber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds three views of the orders. rawItems is the parsed gateway answer, displayItems is the flat
 * list the adapter draws, and groupedItems maps each code to its rows.
 */
public class HitPriceWarningFragment extends Fragment{
    /**
     * Rebuilt from rawItems on every 1072 and handed to the adapter, so it must be mutated on the
     * handler thread only.
     */
    private List<OrderInfo> displayItems = new ArrayList<OrderInfo>();
    private List<OrderInfo> rawItems = new ArrayList<OrderInfo>();
    /**
     * Key order follows rawItems, because the LinkedHashMap keeps insertion order and 1072 inserts
     * groups in list order.
     */
    private LinkedHashMap<String, List<OrderInfo>> groupedItems = new LinkedHashMap<String, List<OrderInfo>>();
    private FrameLayout contentFrame;
    private RefreshablePullLayout pullLayout;
    private PinnedHeaderListView listView;
    private HitPriceMyListAdapter adapter;
    private View rootView;
    private View headerView;
    private RelativeLayout loadingLayout;
    private LinearLayout titleLayout;
    private AutofitTextView timeTitle;
    private TextView nameTitle,priceTitle;
    /**
     * Becomes true at the first pre-draw and stays true. It gates the 1073 wait loop and the
     * hiding of the loading layout in 1072.
     */
    private boolean refreshing = false;
    /**
     * True from the start of a gateway request until its 1072 or 1077 result, while 1900 quote
     * redraws are skipped.
     */
    private boolean loading = false;
    private AppConfig appConfig;
    private Timer refreshTimer;
    private QuoteWarehouse productRegistry;
    private ClientSession account;
    private request_center requestCenter;
    /**
     * True while a 500 ms batch task is scheduled, so quotes arriving meanwhile only join
     * pendingProducts.
     */
    private boolean quotePending;
    private BroadcastReceiver quoteReceiver;
    /**
     * Products with a quote received but not yet posted as 1900, guarded by dataLock because the
     * receiver and the Timer thread both touch it.
     */
    private Set<Product> pendingProducts;
    /**
     * Page number taken once from requestCenter in onCreate. The same value tags every
     * subscribeRealTimeQuote call and the unsubscribePage call, so subscribe and release refer to
     * one page.
     */
    private Integer pageNo;
    private Fragment fragment;
    private Lock dataLock;
    /**
     * Used only for the delayed query runnable, which lets reloadOrdersDelayed clear it wholesale
     * without dropping messageHandler messages.
     */
    Handler mainHandler = new Handler();
    /**
     * Mirrors the last setQuoteSubscription argument, so teardown unsubscribes only when a
     * subscription was made.
     */
    private boolean fragmentVisible;
    /**
     * Futures products of the listed rows keyed by symbol. The map is cleared and refilled in
     * place, so the field keeps referring to the same map object.
     */
    private HashMap<String,Product> productsByCode = new HashMap<String,Product>();
    /**
     * Inflates the list layout without attaching it to container, then binds views and installs
     * the draw, layout and pull-to-refresh listeners that start the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_hitprice_warning_list,
                container, false);
        bindViews(inflater);
        setupListeners();
        return rootView;
    }

    /**
     * Detaches the adapter so the list no longer refers to it after the view hierarchy is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.setAdapter(null);
    }

    /**
     * Releases the quote page and receiver only if they were taken by a visible hint that was
     * never turned off.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fragmentVisible) setQuoteSubscription(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Runs on the looper of the thread that created the fragment, which is where network and timer
     * results are sent so that view changes happen there. Any exception in a case is caught and
     * printed, which ends that message's handling.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {

                boolean isSuccessful;
                switch (msg.what) {
                    case 1072:
                        // The response may arrive after the fragment has left its activity;
                        // without this check getResources and the adapter constructor would fail.
                        if (getActivity() == null || fragment == null || fragment.isDetached()) {
                            return;
                        }
                        isSuccessful = (Boolean) msg.obj;
                        // Both collections are cleared before the rebuild, so each 1072 reflects
                        // only the latest rawItems.
                        groupedItems.clear();
                        displayItems.clear();

                        loading = false;
                        pullLayout.finishRefresh();
                        // Clearing the adapter first makes the later setAdapter call attach a
                        // fresh adapter even when the list content type changes between empty and
                        // filled.
                        listView.setAdapter(null);
                        // Covers failed queries as well, since queryOrders stores an empty list
                        // when the response is null or its code is not accepted.
                        if (rawItems.isEmpty()) {
                            titleLayout.setVisibility(View.GONE);
                            String emptyMsg = getResources().getText(R.string.market_msg_list_txtMyListEmpty).toString();
                            EmptyAdapter adapter = new EmptyAdapter(getActivity(), emptyMsg);
                            listView.setAdapter(adapter);
                        } else {
                            titleLayout.setVisibility(View.VISIBLE);
                            // The adapter receives displayItems and productsByCode before they are
                            // filled. The loop below adds rows to the same list and
                            // notifyDataSetChanged then redraws it.
                            adapter = new HitPriceMyListAdapter(getActivity(), displayItems,productsByCode);
                            adapter.setHandler(messageHandler);
                            listView.setAdapter(adapter);
                            listView.setOnScrollListener(adapter);

                            //建立資料集
                            OrderInfo order;
                            // For example, rows [H1, a, b, H2, c] give groups H1→[a, b] and
                            // H2→[c], and displayItems keeps five entries in the same order.
                            for (int i = 0; i < rawItems.size(); i++) {
                                OrderInfo row = rawItems.get(i);

                                // An enabled row starts a new group keyed by its code and shows as
                                // a bare OrderInfo built from that code.
                                if (row.isEnabled()) {
                                    List<OrderInfo> orders = new ArrayList<OrderInfo>();
                                    groupedItems.put(row.getCode(), orders);
                                    order = new OrderInfo(row.getCode());
                                    displayItems.add(order);
                                } else {
                                    // A data row is appended to the group of its code, so an
                                    // enabled row with the same code must come before it in
                                    // rawItems.
                                    Product currentProduct = null;
                                    order = null;

                                    // getTime() is looked up as an exchange and getQty() as a
                                    // product inside it; only futures products take this branch.
                                    Exchange exchange = productRegistry.findExchange(row.getTime(),MarketType.mtFuture);
                                    if(exchange != null) {
                                        currentProduct = exchange.getProduct(row.getQty());
                                        if (currentProduct != null && currentProduct.getMarket() == MarketType.mtFuture) {
                                            // Rebuilt with the product symbol and the price
                                            // formatted by the product, in place of the raw
                                            // getQty() and getPrice() values.
                                            groupedItems.get(row.getCode()).add(order = new OrderInfo(row.getCode(), row.getName(), row.getDate(), row.getTime(),
                                                    currentProduct.getSymbol(), currentProduct.formatPriceText(row.getPrice()), row.getSide(), row.getMemo()));
                                        }
                                    }

                                    // If the exchange or product is missing, or the product is not
                                    // a future, the row is copied with its raw values.
                                    if(order == null) {
                                        groupedItems.get(row.getCode()).add(order = new OrderInfo(row.getCode(), row.getName(), row.getDate(), row.getTime(),
                                                row.getQty(), row.getPrice(), row.getSide(), row.getMemo()));
                                    }
                                    displayItems.add(order);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Both branches above set an adapter, so quote subscriptions are refreshed
                        // after every rebuild, including the empty one.
                        if (listView.getAdapter() != null) {
                            refreshProductSubscriptions();
                        }

                        // refreshing is true from the first pre-draw on, so this normally ends the
                        // loading state set by that pre-draw or by a cancel.
                        if (refreshing) {
                            loadingLayout.setVisibility(View.GONE);
                            contentFrame.setVisibility(View.VISIBLE);
                        }

                        if (!isSuccessful) {
                            AppUtils.showAlertDialog(0, "",
                                    "", getActivity());
                        }
                        break;
                    case 1073:
                        // keep re-posting until the first layout pass has marked the view as refreshing
                        if(refreshing){
                            messageHandler.sendMessage(messageHandler.obtainMessage(1074));
                        }else{
                            messageHandler.sendMessage(messageHandler.obtainMessage(1073));
                        }
                        break;
                    // A 1076 message carries the sequence number of one order in obj. Cancelling
                    // starts only from the confirm button, which also shows the loading layout
                    // until 1077 arrives.
                    case 1076:
                        String seqNo = (String) msg.obj;
                        AppUtils.showConfirmDialog(1, "",
                                "",
                                getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadingLayout.setVisibility(View.VISIBLE);
                                        contentFrame.setVisibility(View.GONE);
                                        cancelOrder(seqNo);
                                    }
                                });
                        break;
                    // Result of cancelOrder, with the same detached-fragment guard as 1072.
                    case 1077:
                        if (getActivity() == null || fragment == null || fragment.isDetached()) {
                            return;
                        }
                        isSuccessful = (Boolean) msg.obj;
                        loading = false;
                        loadingLayout.setVisibility(View.GONE);
                        contentFrame.setVisibility(View.VISIBLE);

                        if (!isSuccessful) {
                            AppUtils.showToast(getActivity(),
                                    "", Toast.LENGTH_SHORT);
                        } else {
                            AppUtils.showToast(getActivity(), "",
                                    Toast.LENGTH_SHORT);
                            // Reloads after a successful cancel so the removed order disappears
                            // from the list.
                            reloadOrdersDelayed();
                        }
                        break;
                    // Reached from the 1073 wait loop and from pull-to-refresh; both go through
                    // the same delayed query.
                    case 1074:
                        reloadOrdersDelayed();

                        break;
                    // Posted once per product in each 500 ms quote batch. The product in obj is
                    // not read; the whole list is redrawn, and this is skipped while a gateway
                    // request is in progress.
                    case 1900:{
                        if(loading)
                            return;
                        adapter.notifyDataSetChanged();
                    }
                    break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Must run after rootView is inflated and before setupListeners, which uses loadingLayout,
     * titleLayout and the title views.
     */
    private void bindViews(LayoutInflater inflater) {
        contentFrame = (FrameLayout) rootView
                .findViewById(R.id.listview_frameLayout);
        pullLayout = (RefreshablePullLayout) rootView
                .findViewById(R.id.listview_pullLayout);
        listView = (PinnedHeaderListView) rootView
                .findViewById(R.id.listview_listview);
        listView.setDividerHeight(0);
        // Inflated with the list as parent only for layout parameters and not attached, because
        // the pinned-header list draws it itself.
        headerView = inflater.inflate(R.layout.listview_hitpricewarning_header,
                listView, false);
        listView.setPinnedHeader(headerView);
        loadingLayout = (RelativeLayout) rootView
                .findViewById(R.id.listview_rlLoding);
        titleLayout = (LinearLayout) rootView
                .findViewById(R.id.hitprice_list_llTitle);
        timeTitle = (AutofitTextView) rootView.findViewById(R.id.hitprice_list_txtTitleTime);
        nameTitle = (TextView) rootView.findViewById(R.id.hitprice_list_txtTitleName);
        priceTitle = (TextView) rootView.findViewById(R.id.hitprice_list_txtTitlePrice);

    }

    private void setupListeners() {

        // The first pre-draw switches to the loading layout and marks refreshing, which releases
        // the 1073 wait loop. The listener then removes itself, so this happens once per view.
        rootView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        refreshing = true;
                        loadingLayout.setVisibility(View.VISIBLE);
                        contentFrame.setVisibility(View.GONE);
                        rootView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);

                        // Returning true lets that first frame draw, now showing the loading
                        // layout.
                        return true;
                    }

                });

        // After the first layout, the time title may have been shrunk to fit. Its size is copied
        // to the name and price titles once, so the three headings match.
        titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        float timeTitleSize = timeTitle.getTextSize();
                        // getTextSize returns pixels, so the unit must be COMPLEX_UNIT_PX; another
                        // unit would rescale the value.
                        nameTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTitleSize);
                        priceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTitleSize);
                        titleLayout
                                .getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }
                });

        pullLayout.setOnRefreshListener(new RefreshablePullLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // A pull goes straight to 1074, skipping the 1073 wait because the view has
                // already drawn.
                messageHandler.sendMessage(messageHandler.obtainMessage(1074));
            }

            @Override
            public void onReset() {
            }
        });

    }

    /**
     * Becoming visible registers for quotes, starts the wait-then-load chain and resubscribes
     * products kept from an earlier load. Becoming hidden releases the page only if it was
     * subscribed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            setQuoteSubscription(true);
            messageHandler.sendMessage(messageHandler.obtainMessage(1073));
            // productsByCode is copied into a new list for the call and may be empty before the
            // first load, in which case nothing is resubscribed here.
            if(productsByCode != null && !productsByCode.isEmpty())
                requestCenter.subscribeRealTimeQuote(new ArrayList<>(productsByCode.values()),pageNo,true);
        }else{
            if(fragmentVisible)
                setQuoteSubscription(false);
        }
    }
    /**
     * 傳送刪單訊號
     */
    private void cancelOrder(String seqNo) {
        // Posts a cancel request for seqNo and reports the result through a 1077 message; the
        // response is handled in HttpWorker's callback, not here.
        try {
            // Set before the request, so quote redraws pause until 1077 clears it.
            loading = true;

            String gatewayUrl = appConfig.getGatewayUrl();

            HitPricedata data = new HitPricedata();
            data.AppTouchCategory = "1";
            data.ClientIP = appConfig.getLocalIp();
            // For example, seqNo "42" gives the parameter "SeqNo=42".
            data.AppTouchParameter = "SeqNo=" + seqNo;
            data.Token = account.getToken();
            data.Acno = account.getLoginId();
            String json = new Gson().toJson(data);

            HttpWorker worker = new HttpWorker();
            worker.setPostData(gatewayUrl, json);
            worker.setCallback(new HttpWorker.ResponseCallback() {
                @Override
                public void onResponse(long requestId, String responseString) {
                    boolean isSuccessful = false;
                    try {
                        // Success needs a non-null response whose Code is "000". A null response,
                        // any other code or unparsable JSON reports failure.
                        if (responseString != null) {
                            isSuccessful = true;
                            JSONObject response = new JSONObject(responseString);
                            String code = response.getString("Code");
                            String message = response.getString("Message");

                            if (!code.equals("000")) {
                                Timber.d("", message);
                                isSuccessful = false;
                            }

                        } else {
                            isSuccessful = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Timber.d("", e.toString());
                        isSuccessful = false;
                    }
                    // Both gateway callbacks reset NotificationTracker polling before handing the
                    // result back.
                    NotificationTracker.setPolling(false);
                    // obtainMessage boxes the boolean into obj, which 1077 casts back to Boolean.
                    messageHandler.sendMessage(messageHandler
                                    .obtainMessage(
                                            1077,
                                            isSuccessful));

                }
            });
            worker.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Requests the user's alert orders and turns the OrderList array into rawItems, inserting a
     * date row before each run of orders with the same create date, then reports through 1072.
     */
    @SuppressLint("SimpleDateFormat")
    private void queryOrders() {
        try {
            loading = true;
            String gatewayUrl = appConfig.getGatewayUrl();

            HitPricedata data = new HitPricedata();
            data.AppTouchCategory = "2";
            data.ClientIP = appConfig.getLocalIp();
            // The user id is inserted unencoded into a query-string-style parameter.
            data.AppTouchParameter = "MarketType=OF&UserID=" + account.getLoginId() + "&QFlag=0";
            data.Token = account.getToken();
            data.Acno = account.getLoginId();
            String json = new Gson().toJson(data);

            HttpWorker worker = new HttpWorker();
            worker.setPostData(gatewayUrl, json);
            worker.setCallback(new HttpWorker.ResponseCallback() {
                @Override
                public void onResponse(long requestId, String responseString) {
                    boolean isSuccessful = false;
                    List<OrderInfo> orders = new ArrayList<OrderInfo>();
                    try {
                        if (responseString != null) {
                            JSONObject response = new JSONObject(responseString);
                            String code = response.getString("Code");
                            String message = response.getString("Message");

                            // Both "000" and "917" are treated as success and parsed. "999" is
                            // only logged. Any other code leaves isSuccessful false and orders
                            // empty.
                            if (code.equals("000")
                                    || code.equals("917")) {
                                isSuccessful = true;
                                JSONArray orderList = response.getJSONArray("OrderList");

                                // Holds the date of the previous row. Dates are compared only with
                                // the previous row, so orders of one date must be adjacent to
                                // share one date row.
                                String separate_CreateDate = "";
                                //將 日期 和 時間 分開儲存
                                for (int i = 0; i < orderList.length(); i++) {
                                    JSONObject orderObj = orderList.getJSONObject(i);
                                    String seqNo = orderObj.getString("SeqNo");
                                    String marketType = orderObj.getString("MarketType");
                                    String exchange = orderObj.getString("ExchangeID");
                                    String commondityID = orderObj.getString("CommondityID");
                                    // Drops the first two characters of SettleMonth, so
                                    // CommondityID "XY" with SettleMonth "123456" gives "XY3456";
                                    // SettleMonth needs at least two characters.
                                    String productID = commondityID +  orderObj.getString("SettleMonth").substring(2);
                                    String callPut = orderObj.getString("CallPut");
                                    String strikePrice = orderObj.getString("StrikePrice");
                                    String notifyKind = orderObj.getString("NotifyKind");
                                    // An empty NotifyKind gives kind "1", any other value "0".
                                    String kind;
                                    if(notifyKind.equals(""))
                                        kind = "1";
                                    else
                                        kind = "0";
                                    // "LTE" or an empty direction gives side "2", any other value
                                    // "1".
                                    String direction = orderObj.getString("PriceCompareDirection");
                                    String side = direction;
                                    if(direction.equals("LTE") || direction.equals("") )
                                        side = "2";
                                    else
                                        side = "1";
                                    String triggerPrice =  orderObj.getString("TriggerPrice");
                                    String startDate = orderObj.getString("LimitPrice_StartDate");
                                    String touchPrice = orderObj.getString("TouchPrice");
                                    String touchTime = orderObj.getString("TouchTime");
                                    String createDate = orderObj.getString("CreateTime");
                                    // For example, CreateTime "D1 T1" splits into date "D1" and
                                    // time "T1", while a value with no space or with two spaces is
                                    // skipped.
                                    String[] dateAndTime = createDate.split(" ");
                                    // a row is listed under its create date, with its time
                                    if (dateAndTime.length != 2) continue;
                                    OrderInfo order = null;
                                    // The first row and every row whose date differs from the one
                                    // before it get a date row first, so rows dated D1, D1, D2
                                    // become [D1, o1, o2, D2, o3].
                                    if( !separate_CreateDate.equals(dateAndTime[0])) {
                                        order = new OrderInfo(dateAndTime[0]);
                                        orders.add(order);
                                        separate_CreateDate = dateAndTime[0];
                                    }
                                    // Only seqNo, exchange, product, trigger price, side and kind
                                    // are kept with the date and time.
                                    order = new OrderInfo(dateAndTime[0], dateAndTime[1],seqNo, exchange, productID,triggerPrice, side, kind);

                                    orders.add(order);
                                }

                                isSuccessful = true;

                            } else if (code.equals("999")) {
                                Timber
                                        .d("",
                                                message);
                            }

                        } else {
                            // A null response counts as failure and leaves orders empty.
                            isSuccessful = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Timber.d("", e.toString());
                    }
                    // each answer replaces the list whole, so two queries in flight add no row twice
                    rawItems = orders;
                    // rawItems is set on the callback's thread before the 1072 message is sent, so
                    // the handler reads the new list.
                    NotificationTracker.setPolling(false);
                    messageHandler.sendMessage(messageHandler
                            .obtainMessage(
                                    1072,
                                    isSuccessful));

                }
            });
            worker.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The delete action only toggles the adapter's edit mode and redraws. It does nothing before
     * the first non-empty load has created the adapter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_delete) {
            if(adapter != null) {
                adapter.setEditMode(!adapter.getEditMode());
                adapter.notifyDataSetChanged();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Waits one second before querying. Each call clears every earlier pending query on
     * mainHandler, so calls within the same second collapse into one request.
     */
    public void reloadOrdersDelayed(){
        // Cleared at once, so a 1072 handled before the new answer sees an empty list.
        rawItems.clear();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                queryOrders();
            }
        };
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(runnable, 1000);
    }
    /**
     * Collects the distinct futures products of the listed data rows by symbol and subscribes them
     * under pageNo. It is called from 1072 after displayItems is rebuilt.
     */
    private void refreshProductSubscriptions(){
        // Cleared first, so products of orders no longer listed are not resubscribed.
        productsByCode.clear();
        Product currentProduct = null;
        for(int i = 0 ; i < displayItems.size() ; i++){
            OrderInfo item = displayItems.get(i);
            // Enabled rows are group headers here and have no product.
            if(item.isEnabled())
                continue;
            Exchange exchange = productRegistry.findExchange(item.getTime(),MarketType.mtFuture);
            if(exchange != null){
                // The product comes from the registry by market, getTime() and getQty(), not from
                // the Exchange looked up just above, which only decides whether to look.
                currentProduct = productRegistry.getCommodityByExchange(MarketType.mtFuture,item.getTime(),item.getQty());
                if(currentProduct != null && currentProduct.getMarket() == MarketType.mtFuture) {
                    // Rows sharing a symbol keep only the first product found.
                    if(!productsByCode.containsKey(currentProduct.getSymbol())){
                        productsByCode.put(currentProduct.getSymbol(),currentProduct);
                    }
                }
            }
        }
        // Called even when the map is empty, with a new list built from the map's values.
        requestCenter.subscribeRealTimeQuote(new ArrayList<>(productsByCode.values()),pageNo,true);
    }
    /**
     * Builds the receiver once and reuses it. Quotes are added to a shared set, and one 500 ms
     * timer task per burst turns them into 1900 messages on messageHandler.
     */
    private void createQuoteReceiver(){
        quoteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("MsgInitialQuote") || intent.getAction().equals("MsgRealtimeQuote")) {
                    Product product = intent.getParcelableExtra( "Product" );
                    // The Timer and its thread are created at the first quote and reused for every
                    // later batch.
                    if( refreshTimer == null )
                    {
                        refreshTimer = new Timer();
                    }

                    // Under dataLock, so adding cannot interleave with the timer task's
                    // copy-and-clear.
                    try
                    {
                        dataLock.lock();
                        pendingProducts.add(product);
                    }
                    catch( Exception ex )
                    {
                        ex.printStackTrace( );
                    }
                    finally
                    {
                        dataLock.unlock();
                    }

                    // Only the first quote of a burst schedules a task. Later ones wait in
                    // pendingProducts until that task runs.
                    if( !quotePending )
                    {
                        quotePending = true;
                        // For example, quotes for P1, P2 and P1 again within 500 ms send two 1900
                        // messages, if Product's equals treats the two P1 values as the same.
                        refreshTimer.schedule( new TimerTask( )
                        {
                            @Override
                            public void run( )
                            {
                                // Copies and clears under the lock, then posts outside it, so the
                                // receiver is not held up while messages are queued.
                                Set<Product> products = new LinkedHashSet<Product>( );

                                try
                                {
                                    dataLock.lock( );
                                    products.addAll(pendingProducts);
                                    pendingProducts.clear( );
                                }
                                catch( Exception ex )
                                {
                                    ex.printStackTrace( );
                                }
                                finally
                                {
                                    dataLock.unlock( );
                                }

                                for(Product item : products) {
                                    messageHandler.sendMessage(messageHandler.obtainMessage(
                                            1900,item));
                                }

                                // Reset after posting, so a quote arriving from here on schedules
                                // a new batch.
                                quotePending = false;
                            }
                        }, 500 * 1 );
                    }
                } else if( intent.getAction( ).equals( "MsgSolaceReconnect" ) ) {
                }
            }
        };
    }
    /**
     * Obtains the shared app, quote, session and request singletons and this fragment's own page
     * number before any view or visibility callback uses them.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setHasOptionsMenu(true);
        appConfig = AppConfig.getInstance();
        // The null arguments to getInstance are passed to the shared library singletons as shown.
        productRegistry = QuoteWarehouse.getInstance( null );
        account = ClientSession.getInstance();
        requestCenter = request_center.getInstance( null );
        quotePending = false;
        pendingProducts = new LinkedHashSet<Product>( );
        // Taken once per fragment instance, so subscriptions survive view recreation under the
        // same page.
        pageNo = requestCenter.nextPageNo();
        // Guards pendingProducts between the broadcast receiver and the Timer thread.
        dataLock = new ReentrantLock( );
        // Kept so the handler can check isDetached on this fragment.
        fragment = this;
        setHasOptionsMenu(true);
    }

    /**
     * Records the state in fragmentVisible and registers or releases the quote receiver; releasing
     * also drops every quote subscription of pageNo.
     */
    public void setQuoteSubscription( boolean subscribe )
    {
        fragmentVisible = subscribe;
        // Created on first use, so both branches always have a receiver to register or unregister.
        if( quoteReceiver == null) {
            createQuoteReceiver();
        }
        if( subscribe ){
            // Unregistering first removes any earlier registration of the same receiver, so
            // repeated visible hints do not deliver each broadcast more than once.
            LocalBroadcastManager.getInstance( getActivity() ).unregisterReceiver( quoteReceiver );
            LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( quoteReceiver, new IntentFilter( "MsgInitialQuote" ) );
            LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( quoteReceiver, new IntentFilter( "MsgRealtimeQuote" ) );
            LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( quoteReceiver, new IntentFilter( "MsgSolaceReconnect" ) );
        }
        else
        {
            // Releases the page before the receiver, so the quote service stops sending for this
            // page as this fragment stops listening.
            requestCenter.unsubscribePage( pageNo );
            LocalBroadcastManager.getInstance( getContext() ).unregisterReceiver( quoteReceiver );
        }
    }
}
