/*
 * Shows a paged, time-windowed news list for one of three types, fetched over HTTP and walked back
 * in time window by window. loadNews queries the window ending at calendar and moves calendar
 * back; HttpWorker's callback appends records to fetchedItems and posts the outcome to handler.
 * handler does all view and state changes, copying new records into items and chaining further
 * loadNews calls until a screen is filled. Loading is gated by dataReady and hasMore, shared with
 * the pull-refresh and scroll listeners. The first refresh waits, through MSG_INITIAL_LOAD, until
 * the pre-draw listener has shown the loading layout.
 */
package com.SK.cfp.news2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.SK.cfp.R;
import com.SK.cfp.adapter.EmptyAdapter;
import com.SK.cfp.adapter.GlobalMsgAdapter;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.home.GlobalMsgActivity;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.model.KeyValueRecord;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.news.NewsWebFragment;
import com.SK.cfp.util.HttpWorker;
import com.SK.cfp.util.Md5Util;
import com.SK.cfp.view.refreshloadListView.RefreshablePullLayout;

import timber.log.Timber;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends Fragment {

	/**
	 * Modes: LOAD_TOP replaces the list with everything fetched, LOAD_UNDEFINED appends while
	 * auto-filling the first screen, and LOAD_BOTTOM appends after a scroll to the end.
	 */
	private static final int LOAD_TOP = 0;
	private static final int LOAD_UNDEFINED = 1;
	static final int LOAD_BOTTOM = 2;

	private static final int MSG_REQUEST_ALL_NEWS = 1072;

	private static final int MSG_ITEM_DATA_NOTIFY = 1074;
	private static final int MSG_ITEM_ON_SCROLL = 1075;
	private static final int MSG_INITIAL_LOAD = 1073;

	private static final int MSG_REQUEST_ALL_NEWS_PROGRESS = 1900;
	static final int MSG_NETWORK_ERROR = 1901;

	private View rootView;
	private RelativeLayout loadingLayout;
	private LinearLayout loadMoreLayout;
	private FrameLayout contentLayout;
	private RefreshablePullLayout refreshLayout;
	private ListView listView;
	private GlobalMsgAdapter adapter;

	private String newsType;

	private AppConfig mainState;
	private ClientSession session;
	private Fragment fragment;
	private Calendar calendar;

	/**
	 * items backs the adapter; fetchedItems accumulates every record since the last refresh.
	 */
	private ArrayList<KeyValueRecord> items = new ArrayList<>();
	private ArrayList<KeyValueRecord> fetchedItems = new ArrayList<>();

	/**
	 * Number of fetchedItems already copied into items, so appends copy only the tail.
	 */
	private int loadedCount;
	/**
	 * False while a request is in flight; refresh and scroll loads are ignored until it is true
	 * again.
	 */
	boolean dataReady;
	/**
	 * Stays false until the first page settles in processDataReady, which keeps the scroll
	 * listener from loading early.
	 */
	private boolean hasMore;
	int loadMode;
	/**
	 * Set by the pre-draw listener; MSG_INITIAL_LOAD keeps re-posting itself until this is true.
	 */
	private boolean loadingShown;

	private void findViews() {
		// loading
		loadingLayout = rootView.findViewById(R.id.listview_rlLoding);
		// load more
		loadMoreLayout = rootView.findViewById(R.id.listview_llLoadMore);
		// content
		contentLayout = rootView.findViewById(R.id.listview_frameLayout);
		refreshLayout = rootView.findViewById(R.id.listview_pullLayout);
		listView = rootView.findViewById(R.id.listview_listview);
	}

	// 讀取最新快訊（HttpWorker回傳）
	@SuppressLint("SimpleDateFormat")
    final void loadNews() {
		dataReady = false;

		final String httpUrl = mainState.getApiHost() + mainState.getPushApiPath(2);
		SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The window ends at the current calendar time, and calendar is then moved back, so each
		// call queries the window just before the last one; for B1 with calendar at 12:00 the
		// query is 05:00–12:00 and the next one 22:00–05:00, while other types step a month.
		String dTimeEnd = smf.format(calendar.getTime());
		if (newsType.equals("B1")) {
			calendar.add(Calendar.HOUR_OF_DAY, -7);
		} else {
			calendar.add(Calendar.MONTH, -1);
		}

		// A LOAD_TOP request always goes out; only continued loads stop at the cutoff.
		if (loadMode != LOAD_TOP) {
			try {
				if (loadMode == LOAD_BOTTOM)
					handler.sendMessage(handler.obtainMessage(MSG_REQUEST_ALL_NEWS_PROGRESS, true));
				SimpleDateFormat smf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = smf2.parse("2015-05-01 00:00:00");
				// 早於 2015-05-01 不再往前查詢
				if (calendar.getTime().before(date)) {
					handler.sendMessage(handler.obtainMessage(MSG_REQUEST_ALL_NEWS_PROGRESS, false));
					AppUtils.showToast(getActivity(), "No more data!!", Toast.LENGTH_SHORT);
					// calendar stays past the cutoff, so later continued loads end here too; in
					// LOAD_UNDEFINED mode the notify still completes the initial load.
					dataReady = true;
					if (loadMode == LOAD_UNDEFINED)
						handler.sendMessage(handler.obtainMessage(MSG_ITEM_DATA_NOTIFY));
					return;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Formatted after calendar was moved back, so begin is earlier than end.
		String dTimeBegin = smf.format(calendar.getTime());

		String postData = "";
		// A logged-in session sends its id and the MD5 of its password; otherwise fixed client
		// credentials are sent.
		if (session.isEnabled()) {
			postData += "UID=" + session.getLoginId()
					+ "&UPwd=" + Md5Util.md5Hex(session.getLoginPw());
		} else {
			postData += "UID=client&UPwd=client";
		}
		postData += "&AId=FUTMSG"
				+ "&DType=" + newsType
				+ "&DTimeBegin=" + dTimeBegin
				+ "&DTimeEnd=" + dTimeEnd
				+ "&QFlag=0";

		HttpWorker httpWorker = new HttpWorker();
		httpWorker.setPostData(httpUrl, postData);
		// The callback only appends to fetchedItems and posts a message, leaving all view work to
		// handler.
		httpWorker.setCallback(new HttpWorker.ResponseCallback() {
			@Override
			public void onResponse(long id, String result) {
				boolean success; JSONObject response;
				if (result != null) {
					Timber.d("Data from getDataFromServer : %s", result);
				}
				try {
					response = new JSONObject(result);
					String rCode = response.getString("RCode");
					String data = response.getString("Data");
					// Any code other than "000" counts as failure. A parse error partway through
					// leaves the records added so far in fetchedItems while still reporting
					// failure.
					if (rCode.equals("000")) {
						JSONArray jsonArray = new JSONArray(data);
						for (int i = 0; i < jsonArray.length(); i++) {
							String eveHappenedDate = jsonArray.getJSONObject(i).has("MSG_DATE")
									? jsonArray.getJSONObject(i).getString("MSG_DATE") : "";
							String eveTitle = jsonArray.getJSONObject(i).has("EVE_TITLE")
									? jsonArray.getJSONObject(i).getString("EVE_TITLE") : "";
							String newsId = jsonArray.getJSONObject(i).has("ID")
									? jsonArray.getJSONObject(i).getString("ID") : "";
							String link = jsonArray.getJSONObject(i).has("LINK")
									? jsonArray.getJSONObject(i).getString("LINK") : "";
							// A missing importance defaults to "0"; the other missing fields
							// default to empty strings.
							String importance = jsonArray.getJSONObject(i).has("EVE_IMPORTANCE")
									? jsonArray.getJSONObject(i).getString("EVE_IMPORTANCE") : "0";
							String stocks = jsonArray.getJSONObject(i).has("STOCK")
									? jsonArray.getJSONObject(i).getString("STOCK") : "";

							SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// The server may send the date with a T separator, so the pattern is
							// switched to match.
							if (eveHappenedDate.contains("T")) {
								serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							}
							SimpleDateFormat localFormat = new SimpleDateFormat("HH:mm:ss");
							Date date = serverFormat.parse(eveHappenedDate);
							// The displayed value is the yyyy-MM-dd date, then
							// AppUtils.formatAmPm's output, a space and HH:mm:ss.
							String shownDate = AppUtils.formatDate("yyyy-MM-dd", date)
									+ AppUtils.formatAmPm(1, date)
									+ " " + localFormat.format(date);

							// The record carries the display date as value, the id as key,
							// importance as subtitle, the link as footer, and parts parsed from
							// the stock string.
							KeyValueRecord record = new KeyValueRecord();
							record.setValue(shownDate);
							record.setTitle(eveTitle);
							record.setKey(newsId);
							record.setSubtitle(importance);
							record.setFooter(link);
							record.parseParts(stocks);
							fetchedItems.add(record);
						}
						success = true;
					} else {
						Timber.d("從Server抓取全球快訊清單錯誤 : %s", data);
						success = false;
					}
				} catch (JSONException e) {
					Timber.d("轉換JsonOBJ錯誤 : %s", e.toString());
					e.printStackTrace();
					success = false;
				} catch (ParseException e) {
					Timber.d("日期解析錯誤 : %s", e.toString());
					success = false;
				}
				// The polling flag is cleared on both success and failure before the result is
				// posted.
				NotificationTracker.setPolling(false);
				handler.sendMessage(handler.obtainMessage(MSG_REQUEST_ALL_NEWS, success));
			}
		});
		httpWorker.start();
	}

	/**
	 * 顯示點擊內容
	 */
	private void openDetail(String txtTitle, String newsId, String[] stocks, String strurl, String strMsgDate) {
		// Opens a NewsWebFragment inside the current tab in place of this list.
		hideLoadMore();
		Fragment newFragment = NewsWebFragment.newInstance();
		Bundle mBundle = new Bundle();
		// For B1, AD items pass pushShowUrl plus the link; other B1 items pass the id and type for
		// the web fragment to resolve. Other types build the URL from the id and pass the stocks.
		if (getType().equals("B1")) {
			if (newsId.equals("AD")) {
				String sUrl = mainState.getPushShowUrl() + strurl;
				mBundle.putString("URL", sUrl);
				mBundle.putString("TITLE", txtTitle);
			} else {
				mBundle.putString("com.SK.cfp.ID", newsId);
				mBundle.putString("com.SK.cfp.WebTYPE", getType());
			}
			mBundle.putString("MSG_DATE", strMsgDate);
		} else {
			String sUrl = mainState.getPushShowUrl() + newsId + "&source=android";
			mBundle.putString("URL", sUrl);
			mBundle.putString("TITLE", txtTitle);
			mBundle.putStringArray("STOCKS", stocks);
		}

		newFragment.setArguments(mBundle);

		// The tab entry keyed by this fragment's tag records the detail fragment as its alternate,
		// and the main fragment is hidden.
		GlobalMsgActivity.TabManager.TabInfo tabSpec = ((GlobalMsgActivity) getActivity()).getTabManager().getTabInfos().get(getTag());
		tabSpec.setAltFragment(newFragment);

		FragmentTransaction ftsTransaction = getFragmentManager().beginTransaction();
		Fragment mainFragment = tabSpec.getFragment();
		ftsTransaction.hide(mainFragment);
		Fragment altFragment = tabSpec.getAltFragment();
		// altFragment was just set to newFragment, so this adds it under the tag getTag()+newsId.
		if (!altFragment.isAdded()) {
			ftsTransaction.add(R.id.realtabcontent, newFragment, getTag() + newsId);
		}

		ftsTransaction.show(newFragment);
		ftsTransaction.commit();
		// Runs the transaction now rather than on a later loop pass.
		getFragmentManager().executePendingTransactions();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_INITIAL_LOAD:
					if (loadingShown) {
						refresh();
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_INITIAL_LOAD));
					}
					break;

				case MSG_NETWORK_ERROR:
					AppUtils.showAlertDialog(0, "網路連線失敗", "未偵測到可用網路，請開啟網路連線以查詢資料", getActivity());
					break;

				case MSG_REQUEST_ALL_NEWS:
					// Results arriving after the activity is gone or the fragment is detached are
					// dropped.
					if (getActivity() == null || fragment == null || fragment.isDetached()) {
						return;
					} else {
						boolean result = (boolean) msg.obj;
						refreshLayout.finishRefresh();
						// On failure the list shows an EmptyAdapter with an error text, and
						// dataReady is reset so a pull can retry.
						if (!result) {
							if (loadingShown) {
								loadingShown = false;
								loadingLayout.setVisibility(View.GONE);
								contentLayout.setVisibility(View.VISIBLE);
							}

							String text = getResources().getText(R.string.global_msg_list_txtDataError).toString();
							EmptyAdapter emptyAdapter = new EmptyAdapter(getActivity(), text);
							listView.setAdapter(emptyAdapter);
							dataReady = true;
							AppUtils.showAlertDialog(0, "Warning", "資料查詢失敗，請稍後再試", getActivity());
						} else {
							switch (loadMode) {
								case LOAD_BOTTOM:
									// Copies only the new tail; with loadedCount 20 and 35
									// fetched, 15 records are appended.
									for (int i = loadedCount; i < fetchedItems.size(); i++) {
										items.add(fetchedItems.get(i));
									}
									loadedCount = fetchedItems.size();
									handler.sendMessage(handler.obtainMessage(MSG_ITEM_ON_SCROLL));
									break;

								case LOAD_UNDEFINED:
									for (int i = loadedCount; i < fetchedItems.size(); i++) {
										items.add(fetchedItems.get(i));
									}
									adapter.notifyDataSetChanged();
									loadedCount = fetchedItems.size();
									// Estimates rows per screen as list height over the measured
									// height of row 0, defaulting to 15; a 1200 px list with 100
									// px rows gives 12.
									int pageRows = 15;
									if (fetchedItems.size() > 0) {
										View subView = adapter.getView(0, null, listView);
										subView.measure(0, 0);
										int height = subView.getMeasuredHeight();
										int totalHeight = listView.getHeight();
										pageRows = totalHeight / height;
									}
									// With no more than one screen of records, the next older
									// window is queried. The return skips the counter reset below
									// until the chain ends at the cutoff or fills a screen.
									if (fetchedItems.size() > pageRows) {
										handler.sendMessage(handler.obtainMessage(MSG_ITEM_DATA_NOTIFY));
									} else {
										loadMode = LOAD_UNDEFINED;
										loadNews();
										return;
									}
									break;

								// A top load rebuilds the adapter over the full fetched set,
								// replacing whatever was shown.
								case LOAD_TOP:
									items.clear();
									items.addAll(fetchedItems);
									loadedCount = fetchedItems.size();
									listView.setAdapter(null);
									adapter = new GlobalMsgAdapter(getActivity(), items);
									listView.setAdapter(adapter);
									int firstPageRows = 15;
									if (fetchedItems.size() > 0) {
										View subView = adapter.getView(0, null, listView);
										subView.measure(0, 0);
										int height = subView.getMeasuredHeight();
										int totalHeight = listView.getHeight();
										firstPageRows = totalHeight / height;
									}
									// 資料不足一頁時繼續往前查詢
									if (fetchedItems.size() > firstPageRows) {
										handler.sendMessage(handler.obtainMessage(MSG_ITEM_DATA_NOTIFY));
									} else {
										loadMode = LOAD_UNDEFINED;
										loadNews();
										return;
									}
									break;
							}
							// After the list is filled, the AppConfig count for this type is
							// zeroed and the options menu rebuilt.
							switch (getType()) {
								case "B1":
									mainState.setPushRealtimeNewsCount(0);
									break;
								case "B2":
									mainState.setPushViewsCount(0);
									break;
								case "B3":
									mainState.setPushHotCommodityCount(0);
									break;
							}
							getActivity().invalidateOptionsMenu();
						}
					}
					break;

				// Ends a top or auto-filled load: redraws the list, then processDataReady.
				case MSG_ITEM_DATA_NOTIFY:
					adapter.notifyDataSetChanged();
					processDataReady();
					break;

				case MSG_REQUEST_ALL_NEWS_PROGRESS:
					// The load-more footer is toggled only once the list has data and an adapter.
					if (!fetchedItems.isEmpty() && adapter != null) {
						boolean isActive = (boolean) msg.obj;
						if (isActive) {
							showLoadMore();
						} else {
							hideLoadMore();
						}
					}
					break;

				// Ends a bottom load by hiding the footer and reopening loading.
				case MSG_ITEM_ON_SCROLL:
					if (getActivity() == null || fragment == null || fragment.isDetached()) {
						return;
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_REQUEST_ALL_NEWS_PROGRESS, false));
						adapter.notifyDataSetChanged();
						dataReady = true;
					}
					break;
			}
		}
	};


	/**
	 * Hides the first-load screen, opens any pending link once, then enables scroll loading.
	 */
	private void processDataReady() {
		if (loadingShown) {
			// 隱藏首次加載畫面
			loadingShown = false;
			loadingLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
		}

		// 處理待開啟的連結
		String url = mainState.getPendingLink();
		if (url != null) {
			// The substring offsets equal the prefix lengths, so only the part after the prefix is
			// used; a link with neither prefix is treated as a news id dated today.
			if (url.startsWith("FutureNewsClass:")) {
				url = url.substring(16);
				openUrl(url);
			} else if (url.startsWith("FutureNewsAD:")) {
				url = url.substring(13);
				openDetail("", "AD", null, url, "");
			} else {
				openDetail("", url, null, "", AppUtils.formatDate("yyyy-MM-dd", new Date()));
			}
			// Cleared so the link opens only once.
			mainState.setPendingLink(null);
		}
		dataReady = true;
		hasMore = true;
	}

	/**
	 * Exceptions are caught and printed, for instance if called before findViews has set
	 * loadMoreLayout.
	 */
	private void showLoadMore() {
		try {
			if (!loadMoreLayout.isShown()) {
				loadMoreLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideLoadMore() {
		try {
			if (loadMoreLayout.isShown()) {
				loadMoreLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts from the present: fetchedItems is cleared and calendar reset, while items stays on
	 * screen until the LOAD_TOP response replaces it.
	 */
	public void refresh() {
		hasMore = false;
		fetchedItems.clear();
		loadMode = LOAD_TOP;
		calendar = Calendar.getInstance();
		loadNews();
	}

	/**
	 * Inner class, so subclasses need an enclosing fragment instance.
	 */
	public abstract class ScrollLoadListener implements AbsListView.OnScrollListener {
		public abstract void onLoadMore();

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
		                     int visibleItemCount, int totalItemCount) {
			// Fires whenever the last visible item is the last item, including an empty list (0 +
			// 0 == 0). It repeats on each scroll callback, so the dataReady check in onLoadMore
			// keeps it to one request.
			if (totalItemCount >= visibleItemCount) {
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (hasMore) {
						onLoadMore();
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	private void setListeners() {
		// Runs once before the first draw to show the loading layout, then removes itself;
		// returning true lets that draw go ahead.
		rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				loadingShown = true;
				loadingLayout.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.GONE);
				rootView.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});

		refreshLayout.setOnRefreshListener(new RefreshablePullLayout.RefreshListener() {
			@Override
			public void onReset() {
			}

			@Override
			public void onRefresh() {
				// A pull while a load is running is ignored; offline, the pull animation is ended
				// and an alert shown.
				if (AppUtils.isNetworkAvailable(getActivity())) {
					if (dataReady) {
						refresh();
					}
				} else {
					refreshLayout.finishRefresh();
					handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
				}
			}
		});

		listView.setOnScrollListener(new BottomLoadListener(this));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (AppUtils.isNetworkAvailable(getActivity())) {
					// Clicks on positions not backed by items are ignored.
					if (items.size() > position) {
						KeyValueRecord record = items.get(position);
						String newsId = record.getKey();
						// CLASS records open their footer in a browser; AD records pass the footer
						// as the URL; other records open by id.
						if (newsId.equals("CLASS")) {
							openUrl(record.getFooter());
						} else if (newsId.equals("AD")) {
							openDetail(record.getTitle(), newsId, record.getParts(), record.getFooter(), record.getValue());
						} else {
							openDetail(record.getTitle(), newsId, record.getParts(), "", record.getValue());
						}
					}
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
				}
			}
		});
	}

	/**
	 * B1 shares the given image file through the app's FileProvider authority. Other types share
	 * the title and URL held in AppConfig, and nothing happens when these are missing.
	 */
	public void share(File file) {
		Uri imageUri; Intent shareIntent;
		if (getType().equals("B1")) {
			if (file == null) return;
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			imageUri = FileProvider.getUriForFile(getActivity(),
					"com.SK.cfp.fileprovider",
					file);
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			shareIntent = Intent.createChooser(shareIntent, "Share Image!");
		} else {
			if (mainState.getShareTitle() == null || mainState.getShareTitle().equals("")
					|| mainState.getShareUrl().equals("")) return;
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			String sDesc = mainState.getShareTitle();
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, sDesc);
			shareIntent.putExtra(Intent.EXTRA_TEXT, mainState.getShareTitle()
					+ "\n" + mainState.getShareUrl());
			shareIntent = Intent.createChooser(shareIntent, "分享至");
		}
		startActivity(shareIntent);
	}

	public void openUrl(String url) {
		if (!url.startsWith("http://")
				&& !url.startsWith("https://")) {
			url = "https://" + url;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public String getType() { return newsType; }
	public void setType(String type) { newsType = type; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The fragment tag picks the type; any other tag leaves newsType null.
		if (getTag().equals("realtimenews")) {
			setType("B1");
		} else if (getTag().equals("capitalviews")) {
			setType("B2");
		} else if (getTag().equals("hotcommodity")) {
			setType("B3");
		}

		mainState = AppConfig.getInstance();
		session = ClientSession.getInstance();
		fragment = this;
		calendar = Calendar.getInstance();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_listview,
				container, false);

		// State is reset on each view creation, so a recreated view starts again in top mode with
		// nothing loaded.
		loadingShown = false;
		dataReady = true;
		hasMore = false;
		loadMode = LOAD_TOP;
		loadedCount = 0;

		findViews();
		setListeners();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().invalidateOptionsMenu();
		// Starts the first load; the message keeps re-posting until the loading layout has been
		// shown.
		handler.sendMessage(handler.obtainMessage(MSG_INITIAL_LOAD));
	}
}
