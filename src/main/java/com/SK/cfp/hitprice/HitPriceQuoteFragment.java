/*
 * Shows a tabbed list of quotes, one tab per product category, in two RecyclerViews (a header list
 * and a quote list) that share one row list and are kept scrolled together. Picking a tab rebuilds
 * the rows and both adapters, then subscribes real-time quotes only for the rows on screen; each
 * time scrolling comes to rest, the visible range is subscribed again. Quote broadcasts start a
 * background DiffUtil pass that marks the rows whose quote time has moved. When paused, the
 * fragment unsubscribes its page and unregisters its receiver. The view-ready flag, the subscribed
 * range and the refreshing flag are shared by the lifecycle callbacks, the receiver, the scroll
 * listeners and the tab listener.
 */
package com.SK.cfp.hitprice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.adapter.QuoteAdapter;
import com.SK.cfp.adapter.QuoteHeaderAdapter;
import com.SK.cfp.main.AppConfig;
import com.velrilio.solacelib.QuoteColumn;
import com.velrilio.solacelib.QuoteWarehouse;
import com.velrilio.solacelib.market.ForeignProduct;
import com.velrilio.solacelib.market.ProductCategory;
import com.velrilio.solacelib.request_center;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HitPriceQuoteFragment extends Fragment {
    private View rootView;
    private TabHost tabHost;
    
    private TabManager tabManager;
    
    private LinearLayout quoteTop;
    private RecyclerView quoteList;
    private RecyclerView quoteHead;
    private QuoteAdapter quoteAdapter;
    private QuoteHeaderAdapter headAdapter;

    private QuoteWarehouse quoteManager;
    private request_center requests;
    /**
     * Page number from the request center, used for every subscribe and unsubscribe this fragment
     * makes.
     */
    private Integer requestId;
    private Runnable refreshTask;
    /**
     * True while a RefreshTask is queued or running; the receiver starts no second one until run()
     * clears it.
     */
    private boolean refreshing;
    /**
     * Set by the first pre-draw after the view is built and cleared in onDestroyView; tab changes
     * refresh rows only while it is true.
     */
    private boolean viewReady = false;

    /**
     * Range last subscribed, first row inclusive; -1 in both means nothing is subscribed, so the
     * next subscribeVisibleQuotes call always sends a request.
     */
    private int firstVisible;
    /**
     * Stored exclusive: rows 3 to 9 on screen give firstVisible 3 and lastVisible 10.
     */
    private int lastVisible;

    private AppConfig mainState;
    /**
     * After filterTabs this holds only the categories that got a tab, in tab order, so selectedTab
     * indexes it directly.
     */
    private ArrayList<ProductCategory> categories = new ArrayList<>();
    private ArrayList<ForeignProduct> quotes = new ArrayList<>();
    // qcExNowTime of each row, by symbol, as the last diff saw it
    private HashMap<String, Double> shownTimes = new HashMap<>();

    private BroadcastReceiver receiver;
    /**
     * Index of the current tab, and so of the category in categories.
     */
    private int selectedTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mainState = AppConfig.getInstance();
        quoteManager = QuoteWarehouse.getInstance(null);
        requests = request_center.getInstance(null);
        refreshing = false;
        requestId = requests.nextPageNo();
        refreshTask = new RefreshTask();
        firstVisible = -1;
        lastVisible = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be found before the scroll sync, the focus setup and the tab setup, which
        // all use the fields filled here; tabHost.setup() must run before TabManager adds tabs.
        rootView = inflater.inflate(R.layout.fragment_hitprice_realtimequote, container, false);
        initViews();
        setupScrollSync();
        setupFocus();
        tabHost.setup();
        tabManager = new TabManager(getActivity(), tabHost);

        if (savedInstanceState != null) tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));

        categories = quoteManager.getCategories();
        filterTabs();
        // The caller can pick the starting tab with this argument; it is the same key the counter
        // click sends to MainActivity.
        if (getArguments() != null) tabHost.setCurrentTab(getArguments().getInt("InsideTabIndex"));
        // Runs even when viewReady is still false, since the tab changes made during setup do not
        // refresh.
        refreshQuotes();
        return tabHost;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops later tab changes from rebuilding adapters on views that are gone.
        viewReady = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also unsubscribes the page, so no quotes are requested while the fragment is hidden.
        registerReceivers(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_counter);
        TextView txtCount = item.getActionView().findViewById(R.id.main_menu_txtCounter);
        int count = mainState.getTotalPushCount();
        // A zero count hides the badge; above 99 it shows "99+", so 150 shows "99+" and 42 shows
        // "42".
        if (count == 0) {
            txtCount.setVisibility(View.GONE);
        } else {
            txtCount.setVisibility(View.VISIBLE);
            txtCount.setText(count > 99 ? "99+" : String.valueOf(count));
        }

        RelativeLayout rlUnread = item.getActionView().findViewById(R.id.main_menu_rlUnread);
        rlUnread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Restarts MainActivity on the top of its stack with a nav item and the current
                // tab index, the tab being the same key onCreateView reads from its arguments.
                intent.putExtra("com.SK.cfp.NavItem", 2);
                intent.putExtra("Back", "D2");
                intent.putExtra("InsideTabIndex", tabHost.getCurrentTab());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers(true);
        // Rebuilds the tabs and rows on each resume; filterTabs adds no tab whose tag already
        // exists.
        if (categories != null) {
            filterTabs();
            refreshQuotes();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved by tag, and onCreateView selects it again by tag.
        outState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        tabHost = rootView.findViewById(android.R.id.tabhost);
        quoteTop = rootView.findViewById(R.id.quote_listTop);
        quoteList = rootView.findViewById(R.id.quote_quotelist);
        quoteHead = rootView.findViewById(R.id.quote_quoteHead);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        quoteList.setLayoutManager(manager);
        // Item animations are turned off, so the diff's change notifications redraw rows in place
        // without fading.
        quoteList.setHasFixedSize(true);
        quoteList.setFocusable(true);
        quoteList.setClickable(true);
        quoteList.setFocusableInTouchMode(true);
        quoteList.setNestedScrollingEnabled(false);
        quoteList.setItemViewCacheSize(20);
        quoteList.setDrawingCacheEnabled(true);
        quoteList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        quoteList.setItemAnimator(null);

        quoteHead.setLayoutManager(new LinearLayoutManager(getActivity()));
        quoteHead.setLongClickable(false);
        quoteHead.setHasFixedSize(true);
        quoteHead.setItemViewCacheSize(20);
        quoteHead.setDrawingCacheEnabled(true);
        quoteHead.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        quoteHead.setItemAnimator(null);
    }

    /**
     * Only sets focus and click flags on the top bar and the lists.
     */
    private void setupFocus() {
        quoteTop.setFocusable(true);
        quoteTop.setClickable(true);
        quoteList.setFocusable(true);
        quoteList.setClickable(true);
        quoteList.setFocusableInTouchMode(true);
        quoteHead.setLongClickable(false);
    }

    private void createReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both quote messages start a diff; later messages that arrive while one is
                // running are dropped, since that diff reads the rows' live values anyway.
                if (intent.getAction().equals("MsgInitialQuote") ||
                    intent.getAction().equals("MsgRealtimeQuote")) {
                    if (!refreshing) {
                        refreshing = true;
                        // A new single-thread executor for each refresh; shutdown lets the queued
                        // task finish and then ends the thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(refreshTask);
                        executor.shutdown();
                    }
                } else if (intent.getAction().equals("MsgSolaceReconnect")) {
                    // After a reconnect the range is cleared, so the visible rows are subscribed
                    // again even when the same rows are on screen.
                    firstVisible = -1;
                    lastVisible = -1;
                    subscribeVisibleQuotes();
                } else if (intent.getAction().equals("MsgQuoteCache")) {
                    // Redraws every header row with the cached values.
                    headAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    private void refreshQuotes() {
        // Cancels the old tab's subscription only when a range was subscribed.
        if (quotes != null && firstVisible != -1) {
            requests.unsubscribePage(requestId);
            firstVisible = -1;
            lastVisible = -1;
        }
        // A new list, so a diff still running keeps the rows it started with
        quotes = new ArrayList<>();
        if (categories != null && !categories.isEmpty()) {
            // Reads the category of the current tab.
            ProductCategory category = categories.get(selectedTab);
            if (category != null) {
                ArrayList<ForeignProduct> catQuotes = category.getContracts();
                // With no contract list, it returns here: quotes stays empty and the previous
                // adapters stay attached.
                if (catQuotes == null) return;
                // Keep at most two contracts per product name
                HashMap<String, Integer> countByName = new HashMap<>();
                for (ForeignProduct quote : catQuotes) {
                    // Null rows and spread symbols are skipped; for names A, A, A, B the rows kept
                    // are A, A, B.
                    if (quote == null || quote.isSpreadSymbol()) continue;
                    if (!countByName.containsKey(quote.getName())) {
                        quotes.add(quote);
                        countByName.put(quote.getName(), 1);
                    } else {
                        int count = countByName.get(quote.getName());
                        if (count < 2) {
                            quotes.add(quote);
                            countByName.put(quote.getName(), count + 1);
                        }
                    }
                }
            }
        }
        quoteAdapter = null;
        headAdapter = null;
        // Both adapters get the same list, so row i means the same contract in the header and in
        // the quote list.
        quoteAdapter = new QuoteAdapter(getActivity(), quotes);
        // Stable ids are set before setAdapter, since RecyclerView does not allow changing them
        // once the adapter has observers.
        quoteAdapter.setHasStableIds(true);
        quoteList.setAdapter(quoteAdapter);
        headAdapter = new QuoteHeaderAdapter(getActivity(), quotes);
        headAdapter.setHasStableIds(true);
        quoteHead.setAdapter(headAdapter);

        // Posted so that layout has run and the layout manager can report which rows are visible.
        quoteList.post(new Runnable() {
            @Override
            public void run() {
                if (quotes != null && !quotes.isEmpty()) {
                    subscribeVisibleQuotes();
                }
            }
        });
    }

    /**
     * Drops the categories whose code is "0", "1" or "3", adds one tab per remaining category with
     * its type name as title, and keeps the filtered list.
     */
    private void filterTabs() {
        if (categories == null || categories.isEmpty()) return;
        ArrayList<ProductCategory> categoriesCopy = new ArrayList<>();
        for (ProductCategory cat : categories) {
            if (cat.getCode().equals("0") || cat.getCode().equals("1") ||
                cat.getCode().equals("3")) continue;
            categoriesCopy.add(cat);
            String title = cat.getTypeName();
            // addTab skips a tag already added, so calling this again from onResume adds no
            // duplicate tabs.
            tabManager.addTab(tabHost.newTabSpec(cat.getCode()).setIndicator(title), null);
        }
        categories = categoriesCopy;
        // Sets white 16sp titles on every tab, the ones added earlier included.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View tab = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (tab != null) {
                ((TextView) tab).setTextColor(Color.WHITE);
                ((TextView) tab).setTextSize(16);
            }
        }
    }

    /**
     * Runs on a background executor so the diff is worked out off the UI thread. Only the adapter
     * update and dispatch are posted back to the UI thread. The diff works on the adapter's own
     * rows, and is dropped when a tab switch has built another adapter meanwhile.
     */
    private class RefreshTask implements Runnable {
        @Override
        public void run() {
            // Captured once, so the whole pass and its dispatch work on one adapter even if a tab
            // switch replaces quoteAdapter.
            final QuoteAdapter adapter = quoteAdapter;
            if (adapter != null) {
                final ArrayList<ForeignProduct> oldList = adapter.getQuotes();
                // The rows are live objects, so the old side compares the times last seen.
                final HashMap<String, Double> oldTimes = shownTimes;
                final HashMap<String, Double> newTimes = new HashMap<>();
                // Takes each row's current quote time by symbol; the map becomes shownTimes, so
                // the next pass compares against this one.
                for (ForeignProduct quote : oldList) newTimes.put(quote.getSymbol(), quote.buildQuoteItem(QuoteColumn.qcExNowTime).getValue());
                shownTimes = newTimes;
                DiffUtil.Callback callback = new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        // Both sides are the same list, so positions line up one to one and the
                        // result can only hold change notifications, never moves, inserts or
                        // removals.
                        return oldList.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return oldList.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        try {
                            return oldList.get(oldItemPosition).getSymbol().equals(
                                    oldList.get(newItemPosition).getSymbol());
                        } catch (Exception ex) {
                            return false;
                        }
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        try {
                            // Compares the time last seen with the time now, so a row last seen at
                            // 100 and now at 105 is marked changed. On the first pass oldTimes is
                            // empty, get returns null, the call on null throws and is caught, and
                            // every row is reported changed.
                            return oldTimes.get(oldList.get(oldItemPosition).getSymbol()).equals(
                                    newTimes.get(oldList.get(newItemPosition).getSymbol()));
                        } catch (Exception ex) {
                            return false;
                        }
                    }
                };

                final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);

                FragmentActivity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> {
                    // Applies the result only if the adapter is still the one diffed; after a tab
                    // switch it is dropped.
                    if (quoteAdapter == adapter) {
                        diffResult.dispatchUpdatesTo(adapter);
                    }
                });
            }
            // Cleared even when no adapter existed, so later quote messages can start a refresh.
            refreshing = false;
        }
    }

    // Requests quotes only for the rows currently on screen
    public void subscribeVisibleQuotes() {
        // Unsubscribes nothing itself: it sends the visible rows under the same page number, and
        // refreshQuotes or registerReceivers unsubscribes.
        LinearLayoutManager layoutManager = (LinearLayoutManager) quoteList.getLayoutManager();
        if (layoutManager == null) return;
        int firstItem = layoutManager.findFirstVisibleItemPosition();
        int lastItem = layoutManager.findLastVisibleItemPosition();
        // With no rows laid out, nothing is requested and the stored range is kept.
        if (lastItem == -1) return;
        // Resends only when the range changed; rows 3 to 9 stored as 3 and 10 are skipped while
        // rows 3 to 9 stay on screen.
        if (firstItem != firstVisible || lastItem + 1 != lastVisible) {
            ArrayList<ForeignProduct> visibleQuotes = new ArrayList<>();
            if (!quotes.isEmpty()) {
                for (int i = firstItem; i < lastItem + 1; i++) {
                    // Positions beyond the row list are left out, in case the layout is ahead of
                    // quotes.
                    if (i < quotes.size()) visibleQuotes.add(quotes.get(i));
                }
            }
            requests.subscribeRealTimeQuote(visibleQuotes, requestId, true);
            firstVisible = firstItem;
            lastVisible = lastItem + 1;
        }
    }

    // Keeps both lists at the same scroll position
    public void syncScrolling(final RecyclerView syncTo, final RecyclerView otherList) {
        otherList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When the quote list comes to rest or starts a drag, the header list is moved to
                // match it if their first rows' tops differ.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    View subView = recyclerView.getChildAt(0);
                    if (subView != null && syncTo != null && syncTo.getChildAt(0) != null) {
                        int subViewPos = subView.getTop();
                        int syncViewPos = syncTo.getChildAt(0).getTop();
                        int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        if (subViewPos != syncViewPos) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) syncTo.getLayoutManager();
                            layoutManager.scrollToPositionWithOffset(firstVisible, subViewPos);
                        }
                    }
                }
                // A finished scroll on either list subscribes the rows now in view.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    subscribeVisibleQuotes();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                View subView = recyclerView.getChildAt(0);
                if (subView != null && syncTo != null && otherList != null && syncTo.getChildCount() > 0) {
                    int subViewPos = subView.getTop();
                    int syncViewPos = syncTo.getChildAt(0).getTop();
                    // Realign only when the lists drift apart by 7 px or more
                    if (syncViewPos - 7 >= subViewPos || subViewPos >= syncViewPos + 7) {
                        int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        ((LinearLayoutManager) syncTo.getLayoutManager()).scrollToPositionWithOffset(firstVisible, subViewPos);
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(firstVisible, subViewPos);
                    }
                }
            }
        });

        syncTo.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When the header list comes to rest or starts a drag, both lists are set to the
                // header's first visible row and its top offset.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    View subView = recyclerView.getChildAt(0);
                    if (subView != null && syncTo != null && otherList != null && otherList.getChildAt(0) != null) {
                        int subViewPos = subView.getTop();
                        int syncViewPos = otherList.getChildAt(0).getTop();
                        int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        if (subViewPos != syncViewPos) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            layoutManager.scrollToPositionWithOffset(firstVisible, subViewPos);
                            layoutManager = (LinearLayoutManager) otherList.getLayoutManager();
                            layoutManager.scrollToPositionWithOffset(firstVisible, subViewPos);
                        }
                    }
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    subscribeVisibleQuotes();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                View subView = recyclerView.getChildAt(0);
                // Each scroll step of the header list pins both lists to its first visible row and
                // current top offset.
                if (subView != null && syncTo != null && otherList != null) {
                    int subViewPos = subView.getTop();
                    int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(firstVisible, subViewPos);
                    ((LinearLayoutManager) otherList.getLayoutManager()).scrollToPositionWithOffset(firstVisible, subViewPos);
                }
            }
        });
    }

    public class NoOpTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch unconsumed, so the view's normal touch handling
            // still runs.
            return false;
        }
    }

    private void setupScrollSync() {
        // The first pre-draw marks the view ready and removes the listener, so this runs once per
        // view; returning true lets that frame draw.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                viewReady = true;
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        quoteTop.setOnTouchListener(new NoOpTouchListener());
        quoteList.setOnTouchListener(new NoOpTouchListener());
        syncScrolling(quoteHead, quoteList);
    }

    // Registers (true) or unregisters (false) the quote broadcast receiver
    public void registerReceivers(boolean reg) {
        if (receiver == null) createReceiver();
        if (reg) {
            // Removing the receiver first drops every earlier filter, so repeated resumes do not
            // register it twice for an action.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter("MsgSolaceKLineDone"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("MsgKLine"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("MsgSolaceReconnect"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("MsgInitialQuote"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("MsgRealtimeQuote"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("MsgQuoteCache"));
        } else {
            // Cancels the page's quote subscription before the receiver is removed.
            requests.unsubscribePage(requestId);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    /**
     * Keeps one TabInfo per tag and turns tab changes into row refreshes; every tab shows an empty
     * view, since the rows live in the two lists outside the tab content.
     */
    public class TabManager implements TabHost.OnTabChangeListener {
        private final Context context;
        private final TabHost tabHost;
        private final HashMap<String, TabInfo> tabInfos = new HashMap<>();
        private TabInfo currentTab = null;

        class TabInfo {
            /**
             * Keeps neither the tag nor the arguments; an instance only serves as the identity of
             * its tag in tabInfos.
             */
            TabInfo(String tag, Bundle args) {
            }
        }

        public TabManager(FragmentActivity activity, TabHost host) {
            context = activity;
            tabHost = host;
            tabHost.setOnTabChangedListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Bundle args) {
            // Tabs need content, so each gets an empty view from the factory.
            tabSpec.setContent(new DummyTabFactory(context));
            String tag = tabSpec.getTag();
            TabInfo tabInfo = new TabInfo(tag, args);
            // A second tab with a tag already present is not added.
            if (!tabInfos.containsKey(tag)) {
                tabInfos.put(tag, tabInfo);
                tabHost.addTab(tabSpec);
            }
        }

        @Override
        public void onTabChanged(String tabId) {
            TabInfo nextTab = tabInfos.get(tabId);
            tabHost.setCurrentTabByTag(tabId);
            // The index is updated on every change, even before the view is ready, so the later
            // refreshQuotes reads the right category.
            selectedTab = tabHost.getCurrentTab();
            // Rows are rebuilt only when the view is ready and the tab really changed; selecting
            // the current tab again does nothing.
            if (viewReady && currentTab != nextTab) {
                currentTab = nextTab;
                refreshQuotes();
            }
        }

        class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context context;

            public DummyTabFactory(Context ctx) {
                context = ctx;
            }

            @Override
            public View createTabContent(String tag) {
                // A zero-size empty view, so the tab content takes up no space.
                View tab = new View(context);
                tab.setMinimumWidth(0);
                tab.setMinimumHeight(0);
                return tab;
            }
        }
    }
}
