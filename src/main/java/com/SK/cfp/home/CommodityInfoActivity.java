/*
 * Shows three tabs of commodity information in a TabHost, each backed by a NewsWebFragment that is
 * given a URL from AppConfig. setupTabs builds a TabInfo for each tab and records it in tabInfos,
 * and addTab detaches any fragment the manager restored under that tag. onTabChanged then swaps
 * pages in R.id.realtabcontent by detaching the previous tab's fragment and adding or reattaching
 * the new one. The first tab shown comes from the "TabIndex" intent extra, then from the saved
 * "tab" tag if there is one. A push receiver is registered in onResume and unregistered in
 * onPause, and the action bar counter shows the unread push total from AppConfig.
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

public class CommodityInfoActivity extends AppCompatActivity
        implements TabHost.OnTabChangeListener {

    /**
     * Built in setupTabs, which onCreate calls before anything else touches it; later read to
     * save, restore and report the current tab.
     */
    private TabHost tabHost;

    /**
     * Maps each tag from R.array.commodity_info_items_tag to its TabInfo, so onTabChanged can find
     * the fragment belonging to a tag.
     */
    private HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();

    private BroadcastReceiver pushReceiver;

    /**
     * Tab whose fragment is currently attached; it is null until the first onTabChanged, so that
     * first switch only adds or attaches a fragment and detaches nothing.
     */
    private TabInfo currentTabInfo = null;

    private AppConfig appState;

    private Toolbar toolbar;

    /**
     * TabHost needs a content view for every tab, so this supplies an empty zero-size View; the
     * visible page is the fragment placed in R.id.realtabcontent.
     */
    class EmptyTabContentFactory implements TabHost.TabContentFactory {

        private final Context context;

        public EmptyTabContentFactory(Context c) {
            context = c;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }


    }


    /**
     * Per-tab record; fragment starts as whatever the fragment manager restored for the tag, or
     * null, and is created on first selection if still null.
     */
    private class TabInfo {
        private String tag;
        private Class<?> fragmentClass;
        private Bundle args;
        private Fragment fragment;

        TabInfo(String t, Class<?> c, Bundle b) {
            this.tag = t;
            this.fragmentClass = c;
            this.args = b;
        }
    }

    /**
     * The incoming bundle is replaced by a fresh one at positions 0 to 2, each holding only a
     * "URL" key: position 0 gets the product spec URL, 1 the news URL and 2 the last trade URL.
     */
    private void setupTabs(Bundle args) {
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        String[] items =
                getResources().getStringArray(R.array.commodity_info_items);
        String[] items_tag =
                getResources().getStringArray(R.array.commodity_info_items_tag);
        for (int i = 0; i < items.length; i++) {
            Class c = null;
            switch (i) {
                case 0:
                    c = NewsWebFragment.class;
                    args = new Bundle();
                    args.putString("URL", appState.getProdSpecUrl());
                    break;
                case 1:
                    c = NewsWebFragment.class;
                    args = new Bundle();
                    args.putString("URL", appState.getNewsUrl());
                    break;
                case 2:
                    c = NewsWebFragment.class;
                    args = new Bundle();
                    args.putString("URL", appState.getLastTradeUrl());
                    break;
            }
            // The same tag names the tab in TabHost, in the fragment manager and in tabInfos, so
            // the two string arrays must line up index by index.
            TabHost.TabSpec tabSpec =
                    tabHost.newTabSpec(items_tag[i])
                            .setIndicator(items[i]);
            TabInfo tabInfo = new TabInfo(items_tag[i], c, args);
            CommodityInfoActivity.addTab(this, this.tabHost, tabSpec, tabInfo);
            this.tabInfos.put(tabInfo.tag, tabInfo);
        }

        // index must be a valid position in items_tag; with no extra the first tab is shown.
        Intent i = this.getIntent();
        int index = 0;
        if (i != null) {
            index = i.getIntExtra("TabIndex", 0);
        }

        // Called directly, before the listener is attached, so the initial fragment is added here
        // rather than through a TabHost callback.
        this.onTabChanged(items_tag[index]);
        tabHost.setOnTabChangedListener(this);
    }

    // Detaches any fragment already restored for this tab's tag before adding the tab.
    private static void addTab(CommodityInfoActivity activity, TabHost tabHost,
                               TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        tabSpec.setContent(activity.new EmptyTabContentFactory(activity));
        String tag = tabSpec.getTag();

        tabInfo.fragment =
                activity.getSupportFragmentManager().findFragmentByTag(
                        tag);

        // After recreation the fragment manager brings fragments back under their tags still
        // attached; detaching them leaves only the one chosen by onTabChanged in the shared
        // container. Executing pending transactions makes the detach take effect before the tab is
        // added.
        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            FragmentTransaction ft =
                    activity.getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            activity.getSupportFragmentManager().executePendingTransactions();
        }

        tabHost.addTab(tabSpec);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = AppConfig.getInstance();
        this.setContentView(R.layout.layout_tabhost);
        this.setupTabs(savedInstanceState);

        // Styles each tab title white at size 18; a tab without a title view is left unchanged.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv =
                    (TextView) tabHost.getTabWidget()
                            .getChildAt(i)
                            .findViewById(android.R.id.title);
            if (tv != null) {
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(18);
            }
        }

        // Selecting by the saved tag fires onTabChanged through the listener set in setupTabs,
        // moving from the intent's tab to the saved one.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        // Created here but only registered while the activity is resumed; see onResume and
        // onPause.
        this.pushReceiver = NotificationTracker.createReceiver(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_drawer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back returns to MainActivity with nav item 0 instead of the default finish.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("com.SK.cfp.NavItem", 0);
                NavUtils.navigateUpTo(this, intent);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = new Intent(this, MainActivity.class);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntentWithParentStack(upIntent)
                                // Navigate up to the closest parent
                        .startActivities();
                this.finish();
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
                upIntent.putExtra("com.SK.cfp.NavItem", 0);
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Badge rule: 0 hides the counter, 1 to 99 shows the number, and anything higher shows
        // "99+", so 150 unread gives "99+".
        MenuItem mi = menu.findItem(R.id.action_counter);
        TextView txtCounter =
                (TextView) mi.getActionView().findViewById(R.id.main_menu_txtCounter);
        int unreadCount = this.appState.getTotalPushCount();
        if (unreadCount == 0) {
            txtCounter.setVisibility(View.GONE);
        } else {
            txtCounter.setVisibility(View.VISIBLE);
            if (unreadCount > 99) {
                txtCounter.setText("99+");
            } else {
                txtCounter.setText(String.valueOf(unreadCount));
            }
        }
        RelativeLayout rl =
                (RelativeLayout) mi.getActionView().findViewById(R.id.main_menu_rlUnread);
        // A new click listener is set each time the menu is prepared, replacing the earlier one.
        rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommodityInfoActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.SK.cfp.NavItem", 2);
                // The Back value is "I" plus the 1-based current tab, so the second tab (index 1)
                // sends "I2".
                intent.putExtra("Back", "I" + String.valueOf(tabHost.getCurrentTab() + 1));
                startActivity(intent);
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reselects the saved tab after the framework has restored view state.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only broadcasts with action "com.SK.cfp.PUSH" reach the receiver, and only between
        // onResume and onPause.
        IntentFilter filter = new IntentFilter("com.SK.cfp.PUSH");
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Put before super so the tag is in the bundle that onCreate and onRestoreInstanceState
        // read back as "tab".
        outState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTabChanged(String tag) {
        // newTab is null for a tag not in tabInfos; the old fragment is then still detached and
        // nothing is attached.
        TabInfo newTab = this.tabInfos.get(tag);
        // On the direct call from setupTabs no listener is attached yet, so this only moves the
        // tab indicator without calling back into this method.
        tabHost.setCurrentTabByTag(tag);

        // Choosing the tab that is already current does nothing, so its fragment is not detached
        // and reattached.
        if (this.currentTabInfo != newTab) {
            FragmentTransaction ft =
                    this.getSupportFragmentManager().beginTransaction();

            if (this.currentTabInfo != null) {
                if (this.currentTabInfo.fragment != null) {
                    ft.detach(this.currentTabInfo.fragment);
                }
            }

            if (newTab != null) {
                // The first visit creates the fragment from its class and args and adds it under
                // the tab tag, which addTab looks up after recreation; later visits reattach the
                // kept instance.
                if (newTab.fragment == null) {
                    newTab.fragment =
                            Fragment.instantiate(this,
                                    newTab.fragmentClass.getName(), newTab.args);
                    ft.add(R.id.realtabcontent, newTab.fragment,
                            newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }

            this.currentTabInfo = newTab;
            ft.commit();
            // Runs the transaction at once so the new page is in place before this method returns.
            this.getSupportFragmentManager().executePendingTransactions();
        }
    }
}
