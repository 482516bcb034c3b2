/*
 * Hosts three paged tabs, in order a settings page, a warning page and a notify page, whose titles
 * and tags come from string arrays. A NotificationTracker poll listener refreshes whichever tab is
 * selected and switches polling off on the first tab. The options menu shows an unread counter
 * that reopens MainActivity with the current tab index, and onCreateView reads that index back
 * from the arguments. The adapter keeps a TabInfo for each page and records the tab last chosen in
 * the tab bar.
 */
package com.SK.cfp.hitprice;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.main.AppConfig;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class HitPriceFragment extends Fragment {
    private View rootView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter adapter;
    private NotificationTracker.PollListener pollListener;
    boolean tabOneSelected;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Keeping a reference to the registered listener lets onDestroyView remove only its
            // own listener.
            NotificationTracker.setCallback(pollListener = new NotificationTracker.PollListener() {
                @Override
                public void onTick() {
                    // The fragment comes from the adapter's record, which onTabSelected updates,
                    // while the branch follows the tab bar's current position.
                    final TabInfo tab = adapter.getSelectedTab();
                    int itemIndex = tabLayout.getSelectedTabPosition();
                    // The casts depend on the page order built in onCreateView: position 1 holds
                    // the warning fragment and position 2 the notify fragment.
                    if(itemIndex == 1) {
                        ((HitPriceWarningFragment)tab.fragment).reloadOrdersDelayed();
                    }else if(itemIndex == 2){
                        ((HitPriceNotifyFragment)tab.fragment).reload();
                    }else {
                        // On the settings tab there is nothing to refresh, so polling is switched
                        // off.
                        NotificationTracker.setPolling(false);
                    }
                }
            });
        }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_hitprice_main, container, false);
        String[] pageTitles = getActivity().getResources().getStringArray(R.array.market_msg_items);
        String[] pageTags = getActivity().getResources().getStringArray(R.array.market_msg_items_tag);

        //Initialize the ViewPager and set an adapter
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        adapter = new TabPagerAdapter(getChildFragmentManager());
        for(int i = 0 , count = pageTitles.length; i < count ; i++){
            Fragment fragment = null;
            // Case order fixes each page's position; onTick and the tabOneSelected flag rely on
            // it. An index above 2 gets no fragment.
            switch (i){
                case 0:
                    fragment = new HitPriceSettingFragment();
                    break;
                case 1:
                    fragment = new HitPriceWarningFragment();
                    break;
                case 2:
                    fragment = new HitPriceNotifyFragment();
                    break;
            }
            adapter.addTab(fragment, pageTitles[i],pageTags[i]);
        }
        viewPager.setAdapter(adapter);

        //Initialize TabLayout and set pages after finished setting adapter
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // This has to run after the pager has its adapter so the tabs take their titles from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //Sync viewPager to selected tab
                final int selectedPos = tab.getPosition();
                viewPager.setCurrentItem(selectedPos);
                // Records the chosen page so onTick can reach its fragment.
                adapter.setSelectedTab(selectedPos);
                if(selectedPos == 1){
                    tabOneSelected = true;
                }else {
                    tabOneSelected = false;
                }
                HitPriceFragment.this.setHasOptionsMenu(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // getInt returns 0 when the key is missing; the value is the tab index that the counter
        // click stores.
        if (getArguments() != null) viewPager.setCurrentItem(getArguments().getInt("InsideTabIndex"));
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem goToItem = menu.findItem(R.id.action_counter);
        menu.findItem(R.id.action_delete);

        View menuView = goToItem.getActionView();
        TextView txtCounter = menuView.findViewById(R.id.main_menu_txtCounter);

        // The badge is hidden at zero and capped in text: 42 shows "42", while 150 shows "99+".
        int counter = AppConfig.getInstance().getTotalPushCount();
        if(counter == 0)
            txtCounter.setVisibility(View.GONE);
        else {
            txtCounter.setVisibility(View.VISIBLE);
            String countStr = counter > 99 ? "99+" : String.valueOf(counter);
            txtCounter.setText(countStr);
        }
        RelativeLayout rlUnread = menuView.findViewById(R.id.main_menu_rlUnread);
        rlUnread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TOP brings back an existing MainActivity rather than stacking a new one.
                // The extras select navigation item 2 and the current inner tab, so the same tab
                // reopens.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.SK.cfp.NavItem", 2);
                intent.putExtra("Back", "D1");
                intent.putExtra("InsideTabIndex",tabLayout.getSelectedTabPosition());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the selected tab's tag, not its index, under the key "tab".
        outState.putString("tab", adapter.getTag(tabLayout.getSelectedTabPosition()));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop(){
        super.onStop();
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The identity check leaves alone a listener that another fragment instance has registered
        // since.
        if (NotificationTracker.callback == pollListener) NotificationTracker.setCallback(null);
    }

    /**
     * Links a page's fragment to its title and its tag from the string arrays.
     */
    class TabInfo{
        private Fragment fragment;
        private String title;
        private String tag;

        TabInfo(Fragment fragment, String title, String tag){
            this.fragment = fragment;
            this.title = title;
            this.tag = tag;
        }
    }

    /**
     * Returns the fragments that onCreateView supplies, in order, rather than creating them on
     * demand.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        ArrayList<TabInfo> tabs = new ArrayList<>();
        private TabInfo selectedTab = null;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            tabs = new ArrayList<>();
        }

        public void addTab(Fragment fragment, String title, String tag){
            TabInfo tab = new TabInfo(fragment, title, tag);
            tabs.add(tab);
        }

        @Override
        public Fragment getItem(int i) {
            return tabs.get(i).fragment;
        }

        // A page restored with the screen is reused in place of the one getItem would give, so the
        // tab keeps the fragment that is actually shown.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            tabs.get(position).fragment = (Fragment) super.instantiateItem(container, position);
            return tabs.get(position).fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        public String getTag(int position){
            return tabs.get(position).tag;
        }

        TabInfo getSelectedTab(){
            return selectedTab;
        }

        /**
         * The argument is a position in tabs; a value outside 0 to size minus 1 throws from
         * ArrayList.get.
         */
        void setSelectedTab(int newTab){
            selectedTab = tabs.get(newTab);
        }
    }
}
