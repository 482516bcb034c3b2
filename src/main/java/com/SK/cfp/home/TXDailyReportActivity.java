/*
 * Shows a tabbed screen in which each tab hosts a NewsWebFragment that loads a URL taken from
 * AppConfig, together with a type code. setupTabs builds the tabs from two string arrays and gives
 * each tab a blank content view. The visible content is a fragment that onTabChanged swaps into
 * R.id.realtabcontent: it detaches the old fragment and then attaches, or first creates, the new
 * one. The push receiver is registered only between onResume and onPause, and the
 * NotificationTracker poll callback reloads the fragment of the visible tab. Back, Up and the
 * unread badge all lead to MainActivity, each with its own NavItem extra.
 */
package com.SK.cfp.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.news.NewsWebFragment;

import java.util.HashMap;

public class TXDailyReportActivity extends AppCompatActivity implements
        TabHost.OnTabChangeListener {

    /**
     * Pairs a tab tag with the fragment class and arguments used to build its fragment on demand;
     * fragment stays null until onTabChanged creates it or addTab finds an existing one by tag.
     */
    private class TabInfo {
        private Bundle arguments;
        private Class<NewsWebFragment> fragmentClass;
        private Fragment fragment;
        private String tag;

        TabInfo(String tag, Class<NewsWebFragment> c, Bundle args) {
            this.tag = tag;
            this.fragmentClass = c;
            this.arguments = args;
        }
    }

    /**
     * TabHost needs a content view per tab, so this supplies an empty zero-size view and the real
     * content lives in the fragment container instead.
     */
    class BlankTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        public BlankTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    private Toolbar toolbar;
    /**
     * Keyed by tab tag; filled in setupTabs and read by onTabChanged and the poll callback.
     */
    private HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();
    private TabHost tabHost;
    private BroadcastReceiver pushReceiver;
    /**
     * Tab whose fragment is currently attached; null before the first onTabChanged, so that first
     * call always runs a transaction.
     */
    private TabInfo currentTab = null;

    private AppConfig appConfig;

    /**
     * If the fragment manager already holds a fragment under this tag, such as one it restored,
     * the fragment is stored in tabInfo and detached right away so that only onTabChanged attaches
     * fragments; executePendingTransactions applies the detach before the tab is added.
     */
    private static void addTab(TXDailyReportActivity activity, TabHost tabHost,
                               TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        tabSpec.setContent(activity.new BlankTabContentFactory(activity));
        String tag = tabSpec.getTag();

        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager()
                    .beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            activity.getSupportFragmentManager().executePendingTransactions();
        }

        tabHost.addTab(tabSpec);
    }

    /**
     * args starts as the saved state, but indices 0 to 2 each replace it with a fresh bundle.
     */
    private void setupTabs(Bundle state) {
        Bundle args = state;
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        // The two arrays are matched by index: names are the visible labels and tags are the map
        // keys, so tabTags must be at least as long as tabNames.
        String[] tabNames = getResources().getStringArray(
                R.array.tx_dailyreport_items);
        String[] tabTags = getResources().getStringArray(
                R.array.tx_dailyreport_items_tag);

        for (int i = 0; i < tabNames.length; i++) {
            // Each of the first three tabs gets its own URL and the WebTYPE code D1, D2 or D3 in
            // order.
            switch (i) {
                case 0:
                    args = new Bundle();
                    args.putString("URL", appConfig.getPdfTcUrl());
                    args.putString("com.SK.cfp.WebTYPE", "D1");
                    break;
                case 1:
                    args = new Bundle();
                    args.putString("URL", appConfig.getTxCounterUrl());
                    args.putString("com.SK.cfp.WebTYPE", "D2");
                    break;
                case 2:
                    args = new Bundle();
                    args.putString("URL", appConfig.getCapitalImUrl());
                    args.putString("com.SK.cfp.WebTYPE", "D3");
                    break;
            }

            TabHost.TabSpec tab = tabHost.newTabSpec(tabTags[i]).setIndicator(
                    tabNames[i]);
            TabInfo info = new TabInfo(tabTags[i], NewsWebFragment.class, args);
            addTab(this, tabHost, tab, info);
            tabInfos.put(info.tag, info);
        }
        tabHost.setOnTabChangedListener(this);

        Intent intent = getIntent();
        // The TabIndex extra picks the first tab and defaults to 0; for example TabIndex 2 opens
        // the third tab, so the value must be a valid index into tabTags.
        int index = 0;
        if (intent != null)
            index = intent.getIntExtra("TabIndex", 0);
        // Called directly because currentTab is still null, which makes this call attach the first
        // fragment.
        onTabChanged(tabTags[index]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appConfig = AppConfig.getInstance();

        setContentView(R.layout.layout_tabhost);
        setupTabs(savedInstanceState);

        // Restyles every tab title view in white at size 18, skipping any tab without a title
        // view.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i)
                    .findViewById(android.R.id.title);
            if (tv != null) {
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(18);
            }
        }
        // Selecting the saved tag fires the tab-change listener, which swaps in that tab's
        // fragment.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set
            // the
            // tab
            // as
            // per
            // the
            // saved
            // state
        }

        // The receiver is created once here but only listens while the activity is resumed.
        pushReceiver = NotificationTracker.createReceiver(this);
        NotificationTracker.setCallback(new NotificationTracker.PollListener() {

            // Each poll tick reloads the fragment of the visible tab and then turns polling off.
            @Override
            public void onTick() {
                NewsWebFragment fragment = (NewsWebFragment) tabInfos
                        .get(tabHost.getCurrentTabTag()).fragment;
                fragment.reload();
                NotificationTracker.setPolling(false);
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_action_drawer);

        // Up presses arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not simply finish the activity; it navigates up to MainActivity with NavItem 0
        // and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.SK.cfp.NavItem", 0);
            NavUtils.navigateUpTo(this, intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the same-task branch adds the NavItem extra; the new-task branch rebuilds the
        // parent stack and finishes this activity.
        if (id == android.R.id.home) {
            Intent upIntent = new Intent(this, MainActivity.class);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new
                // task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
                this.finish();
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
                upIntent.putExtra("com.SK.cfp.NavItem", 0);
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so that no broadcasts are delivered while
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Badge rule: a count of 0 hides the text, 1 to 99 shows the number, and anything larger
        // shows "99+", so 150 is displayed as "99+".
        MenuItem item = menu.findItem(R.id.action_counter);

        TextView textView = (TextView) item.getActionView().findViewById(
                R.id.main_menu_txtCounter);
        int counter = appConfig.getTotalPushCount();
        if (counter == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(counter > 99 ? "99+" : String.valueOf(counter));
        }
        RelativeLayout rlUnread = (RelativeLayout) item.getActionView()
                .findViewById(R.id.main_menu_rlUnread);
        // The listener is set again on every prepare; a click returns to MainActivity with NavItem
        // 2 and a Back value of "E" plus the one-based tab position, for example "E2" for the
        // second tab.
        rlUnread.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TXDailyReportActivity.this,
                        MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.SK.cfp.NavItem", 2);
                intent.putExtra("Back",
                        "E" + String.valueOf(tabHost.getCurrentTab() + 1));
                startActivity(intent);
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreate and re-applies the same saved tag that onCreate already
            // selected.
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set
            // the
            // tab
            // as
            // per
            // the
            // saved
            // state
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // pushReceiver only gets local broadcasts with this action, and only while the activity is
        // resumed.
        IntentFilter filter = new IntentFilter("com.SK.cfp.PUSH");
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The saved tag is read back in both onCreate and onRestoreInstanceState.
        outState.putString("tab", tabHost.getCurrentTabTag()); // save the tab
        // selected
        super.onSaveInstanceState(outState);
    }

    /**
     * One transaction detaches the old fragment and then attaches the new tab's fragment, or
     * creates it from the stored class and arguments and adds it under its tag so addTab can find
     * it later; nothing happens when the tab is unchanged.
     */
    @Override
    public void onTabChanged(String tag) {
        TabInfo newTab = this.tabInfos.get(tag);

        // Keeps the TabHost selection in step when this method is called directly, as setupTabs
        // does.
        tabHost.setCurrentTabByTag(tag);

        if (currentTab != newTab) {
            FragmentTransaction ft = this.getSupportFragmentManager()
                    .beginTransaction();
            if (currentTab != null && currentTab.fragment != null) {
                ft.detach(currentTab.fragment);
            }
            // An unknown tag gives a null newTab, so only the detach happens and currentTab
            // becomes null.
            if (newTab != null) {
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(this,
                            newTab.fragmentClass.getName(), newTab.arguments);
                    ft.add(R.id.realtabcontent, newTab.fragment,
                            newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }

            currentTab = newTab;
            ft.commit();
            this.getSupportFragmentManager().executePendingTransactions();
        }
    }
}
