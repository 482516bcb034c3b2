/*
 * Shows a two-tab screen in which every tab is a NewsWebFragment loading a PDF URL from AppConfig.
 * The activity itself is the tab listener. It keeps a tag-to-TabInfo map and swaps fragments by
 * detaching the old one and adding or attaching the new one. A NotificationTracker poll callback
 * reloads the fragment of the visible tab. The toolbar push counter and the Back and Up routes to
 * MainActivity match the other tab screens.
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

public class OSDailyReportActivity  extends AppCompatActivity implements
TabHost.OnTabChangeListener {

	private TabHost tabHost;

	private Toolbar toolbar;

	private HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();
	private TabInfo currentInfo = null;
	
	private AppConfig dataManager;

	/**
	 * Only indexes 0 and 1 build a Bundle; any further entry would reuse the previous one. Every
	 * tab, whatever its index, is backed by NewsWebFragment.
	 */
	private void setupTabs(Bundle savedInstanceState) {

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		String[] tabs = getResources().getStringArray(R.array.os_dailyreport_items);
		String[] tags = getResources().getStringArray(R.array.os_dailyreport_items_tag);

		Bundle args = savedInstanceState;

		for (int i = 0; i < tabs.length; i++) {
			switch (i) {
			case 0:
				args = new Bundle();
				args.putString("URL", dataManager.getPdfFc1Url());
				args.putString("", "");
				break;

			case 1:
				args = new Bundle();
				args.putString("URL", dataManager.getPdfFc2Url());
				args.putString("", "");
				break;
			}

			TabHost.TabSpec tab_spec = tabHost.newTabSpec(tags[i]).setIndicator(tabs[i]);
			TabInfo tabInfo = new TabInfo(tags[i], NewsWebFragment.class, args);
			addTab(this, tabHost, tab_spec, tabInfo);
			// Registered under the same tag the TabHost uses, so onTabChanged and the poll
			// callback can find it from getCurrentTabTag.
			tabInfos.put(tabInfo.tag, tabInfo);
		}

		Intent intent = this.getIntent();
		// TabIndex defaults to 0 and indexes tags directly, so it must be 0 or 1 for the two
		// defined tabs.
		int index = intent != null ? intent.getIntExtra("TabIndex", 0) : 0;

		// The first selection runs before the listener is set, creating its fragment directly; the
		// listener added next handles later clicks.
		onTabChanged(tags[index]);
		tabHost.setOnTabChangedListener(this);
	}

	/**
	 * A fragment restored under this tag may still be attached after recreation; it is detached
	 * immediately so that only the selected tab's fragment shows.
	 */
	private static void addTab(OSDailyReportActivity activity, TabHost tabHost,
			TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		tabSpec.setContent(activity.new DummyTabContentFactory(activity));
		String tag = tabSpec.getTag();

		// Check to see if we already have a fragment for this tab. If so,
		// deactivate it.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}

		tabHost.addTab(tabSpec);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// dataManager is set before setupTabs because the tab arguments read PDF URLs from it.
		dataManager = AppConfig.getInstance();
		setContentView(R.layout.layout_tabhost);

		setupTabs(savedInstanceState);
		
		// set tab text color and size
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
		{
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if (tv != null) {
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(18);
			}
		}
		
		// The listener is already registered here, so moving to the saved tag also swaps the
		// fragment through onTabChanged.
		if(savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		receiver = NotificationTracker.createReceiver(this);
		
		NotificationTracker.setCallback(new NotificationTracker.PollListener() {

			@Override
			public void onTick() {

				// Looks up the visible tab's TabInfo and casts its fragment to NewsWebFragment to
				// reload it, then calls setPolling(false).
				TabInfo info = tabInfos.get(tabHost.getCurrentTabTag());
				((NewsWebFragment)info.fragment).reload();
				NotificationTracker.setPolling(false);
			}


		});


		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_drawer);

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
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent(OSDailyReportActivity.this, MainActivity.class);
			intent.putExtra("", 0);
			NavUtils.navigateUpTo(OSDailyReportActivity.this, intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		case android.R.id.home:
			Intent parentIntent = new Intent(this, MainActivity.class);
			if (NavUtils.shouldUpRecreateTask(this, parentIntent)) {

				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addNextIntentWithParentStack(parentIntent);
				stackBuilder.startActivities();
				finish();
			} else {
				parentIntent.putExtra("", 0);
				NavUtils.navigateUpTo(this, parentIntent);
			}
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.action_counter);
		RelativeLayout rlUnread = (RelativeLayout) item.getActionView().findViewById(R.id.main_menu_rlUnread);

		TextView txtCounter = (TextView) item.getActionView().findViewById(R.id.main_menu_txtCounter);
		int count = dataManager.getTotalPushCount();

		// A count of 0 hides the badge, 7 shows "7", and 120 shows "99+".
		if (count == 0) {
			txtCounter.setVisibility(View.GONE);
		} else {
			txtCounter.setVisibility(View.VISIBLE);
            txtCounter.setText(count > 99 ? "99+" : String.valueOf(count));
		}

		rlUnread.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OSDailyReportActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("", 2);
				// Passes the current tab position plus one, so the second tab (index 1) sends "2".
				intent.putExtra("Back",""+String.valueOf(tabHost.getCurrentTab()+1));
				startActivity(intent);
			}
		});

		return super.onPrepareOptionsMenu(menu);
	}

	protected void onResume() {
		super.onResume();

		// Registered only while resumed, paired with the unregister call in onPause.
		IntentFilter filter = new IntentFilter("");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}


	private BroadcastReceiver receiver;

	/**
	 * Gives the TabHost a zero-sized empty view for each tab; the visible content is the fragment
	 * in R.id.realtabcontent.
	 */
	class DummyTabContentFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabContentFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	private class TabInfo {
		private String tag;
		private Class<NewsWebFragment> clazz;
		private Bundle args;
		/**
		 * Stays null until the tab is first shown, or is taken from the FragmentManager when a
		 * fragment was restored under this tag.
		 */
		private Fragment fragment;

		TabInfo(String _tag, Class<NewsWebFragment> _class, Bundle _args) {
			tag = _tag;
			clazz = _class;
			args = _args;
		}
	}

	@Override
	public void onTabChanged(String tag) {

		// An unknown tag gives null; the old fragment is then detached and nothing is shown.
		TabInfo newTab = tabInfos.get(tag);

		tabHost.setCurrentTabByTag(tag);

		// check if it is your current tab
		if (currentInfo != newTab) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			if (currentInfo != null && currentInfo.fragment != null) {
				ft.detach(currentInfo.fragment);
			}

			if (newTab != null) {
				// if fragment is null...
				if (newTab.fragment == null) {
					newTab.fragment = Fragment.instantiate(this,
							newTab.clazz.getName(), newTab.args);
					// Added under the tab tag so that addTab can find it by findFragmentByTag
					// after recreation.
					ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
				} else {
					ft.attach(newTab.fragment);
				}
			}

			currentInfo = newTab;
			ft.commit();
			// Executes the commit at once, so the swap is complete when the method returns.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			// Runs after onCreate and reselects the tag saved in onSaveInstanceState, repeating
			// the restore done there.
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}
}
