/*
 * Shows a tabbed screen in which each tab holds a fragment: web fragments built from URLs read
 * from AppConfig, or an agreement fragment. TabManager maps each tab tag to a TabInfo. On a tab
 * change it detaches the old fragment and adds or attaches the new one in a single transaction,
 * while the TabHost itself only shows empty placeholder views. The toolbar menu shows a push
 * counter taken from AppConfig. Back and Up both lead to MainActivity. A receiver from
 * NotificationTracker is registered in onResume and removed in onPause.
 */
package com.SK.cfp.home;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.agreement.AgreementFragment;
import com.SK.cfp.fragments.WebViewFragment2;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.news.NewsWebFragment;

import java.util.HashMap;

public class IAAreaActivity extends AppCompatActivity {

	private TabHost tabHost;
	private TabManager tabManager;

	private Toolbar toolbar;

	private AppConfig dataManager;

	private static ClientSession session ;

	/**
	 * Builds one tab per entry of the display-name array, pairing entry i with tags[i], so the tag
	 * array needs at least as many entries. The index alone picks the fragment class and URL: 0
	 * and 1 are NewsWebFragment, 2 and 3 are WebViewFragment2, 4 is AgreementFragment.
	 */
	private void setupTabs(Bundle savedInstanceState) {

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabManager = new TabManager(this, tabHost);

		String[] tabs = getResources().getStringArray(R.array.ia_area_items);
		String[] tags = getResources().getStringArray(R.array.ia_area_items_tag);

		// Case 4 sets no Bundle of its own, so that tab is added with the Bundle left over from
		// the previous pass of the loop.
		Bundle args = savedInstanceState;
		for (int i = 0; i < tabs.length; i++) {

			Class<?> clas = null;

			switch (i) {
			case 0:
				clas = NewsWebFragment.class;
				args = new Bundle();
				args.putString("URL", dataManager.getClassPageUrl());
				break;
			case 1:
				clas = NewsWebFragment.class;
				args = new Bundle();
				args.putString("URL", dataManager.getClassPage2Url());
				break;

			case 2:
				clas = WebViewFragment2.class;
				args = new Bundle();
				args.putString("URL",dataManager.getTechEventUrl());
				break;
			case 3:
				clas = WebViewFragment2.class;
				args = new Bundle();
				args.putString("URL",dataManager.getTechEventDefaultUrl());
				break;

			case 4:
				clas = AgreementFragment.class;
				break;
			}
			TabHost.TabSpec tab_spec = tabHost.newTabSpec(tags[i]).setIndicator(tabs[i]);
			tabManager.addTab(tab_spec, clas, args);
		}

		// The TabIndex extra picks the first tab, defaulting to 0; it indexes tags directly, so it
		// must be below tags.length. Calling onTabChanged directly creates that tab's fragment now
		// rather than waiting for a click.
		Intent intent = this.getIntent();
		int index = intent != null ? intent.getIntExtra("TabIndex", 0) : 0;
		tabManager.onTabChanged(tags[index]);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tabhost);

		// AppConfig must be fetched before setupTabs, because every tab's arguments read URLs from
		// it.
		dataManager = AppConfig.getInstance();
		session=ClientSession.getInstance();


		setupTabs(savedInstanceState);

		// A restored tag runs after setupTabs, so after recreation it takes precedence over the
		// TabIndex extra.
		if(savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}


		// Restyles each tab indicator's title; an indicator without a view of id
		// android.R.id.title is left as it is.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
		{
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if (tv != null) {
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(18);
			}
		}

		// The receiver is only created here; it is registered in onResume and unregistered in
		// onPause, so it listens only while the screen is in the foreground.
		receiver = NotificationTracker.createReceiver(this);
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
		// Back is consumed by returning true and navigates up to MainActivity instead of popping
		// the normal back stack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent(IAAreaActivity.this, MainActivity.class);
			intent.putExtra("", 0);
			NavUtils.navigateUpTo(IAAreaActivity.this, intent);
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
			// When MainActivity is not in this task, a new back stack ending in it is started and
			// this activity finishes; otherwise it navigates up to the existing instance.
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

	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.action_counter);
		RelativeLayout rlUnread = (RelativeLayout) item.getActionView().findViewById(R.id.main_menu_rlUnread);

		TextView txtCounter = (TextView) item.getActionView().findViewById(R.id.main_menu_txtCounter);
		// A count of 0 hides the badge, 42 shows "42", and 150 shows "99+".
		int count = dataManager.getTotalPushCount();

		if(count == 0) {
			txtCounter.setVisibility(View.GONE);
		} else {
			txtCounter.setVisibility(View.VISIBLE);
			txtCounter.setText(count > 99 ? "99+" : String.valueOf(count));
		}

		rlUnread.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IAAreaActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("", 2);
				// Sends the current tab position plus one as a string; for example, the third tab
				// (index 2) sends "3".
				intent.putExtra("Back",""+String.valueOf(tabHost.getCurrentTab()+1));
				startActivity(intent);

			}
		});

		return super.onPrepareOptionsMenu(menu);
	}

	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter("");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}


	private BroadcastReceiver receiver;

	/**
	 * Helper class that manages the tabs of a TabHost and shows the fragment of
	 * the selected tab through the FragmentManager. The tab host only gets a
	 * dummy TabContentFactory that simply returns an empty view.
	 */
	public class TabManager implements TabHost.OnTabChangeListener {
		/**
		 * tabInfos is keyed by tab tag, and currentInfo is the tab whose fragment is attached,
		 * null until the first selection.
		 */
		private final TabHost tabHost;
		private final HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();
		private final FragmentActivity activity;
		private TabInfo currentInfo = null;

		/**
		 * A dummy factory that creates an empty view for the tab content.
		 */
		class DummyTabContentFactory implements TabHost.TabContentFactory {
			private final Context context;

			public DummyTabContentFactory(Context context) {
				this.context = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		final class TabInfo {
			private final String tag;
			private final Class<?> clazz;
			private final Bundle args;
			/**
			 * Stays null until the tab is first selected, unless addTab finds a fragment restored
			 * under the same tag.
			 */
			private Fragment fragment;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clazz = _class;
				args = _args;
			}
		}

		public TabManager(FragmentActivity _activity, TabHost _tabHost) {
			/*
			 * set tabhost and activity
			 */
			activity = _activity;
			tabHost = _tabHost;
			// set tab host to listen events when tab is changed
			tabHost.setOnTabChangedListener(this);
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			/*
			 * the tab content is only an empty view from DummyTabContentFactory;
			 * the tab's fragment is shown instead
			 */
			tabSpec.setContent(new DummyTabContentFactory(activity));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);

			/*
			 * set tag (id) and corresponding information to tabInfo hashMap...
			 */
			tabInfos.put(info.tag, info);

			// initalize fragment
			info.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);

			// check if it is detached;
			if (info.fragment != null && !info.fragment.isDetached()) {
				// After recreation the FragmentManager may restore this tab's fragment still
				// attached; detaching it here leaves only the selected tab visible. Executing the
				// transaction at once finishes the detach before the next tab is added.
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.detach(info.fragment);
				ft.commit();
				activity.getSupportFragmentManager().executePendingTransactions();
			}
			/*
			 * add tab by Framework
			 */
			tabHost.addTab(tabSpec);
		}

		/*
		 * This function will be called when you click on the tab
		 */
		public void onTabChanged(String tag) {
			// find corresponding information by calling tag (id)
			TabInfo newTab = tabInfos.get(tag);

			// An unknown tag gives a null newTab; the current fragment is then detached and
			// nothing replaces it.
			tabHost.setCurrentTabByTag(tag);

			// check if it is your current tab
			if (currentInfo != newTab) {
				// The capitalagreement tab needs an enabled session; otherwise only a login alert
				// is shown. currentInfo and the fragments stay unchanged, although the TabHost has
				// already moved to that tab on the line above.
				if(tag.equals("capitalagreement") && session.isEnabled()== false ){
					AppUtils.showLoginAlert(IAAreaActivity.this,"");
				} else {
					FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

					/*
					 * Detaches the fragment from the UI.
					 */
					if (currentInfo != null && currentInfo.fragment != null) {
						ft.detach(currentInfo.fragment);
					}

					if (newTab != null) {
						// if fragment is null...
						if (newTab.fragment == null) {
							// Created on first visit from the stored class name and arguments. It
							// is added under the tab's tag, which is what lets addTab find it
							// again by findFragmentByTag after recreation.
							newTab.fragment = Fragment.instantiate(activity,
									newTab.clazz.getName(), newTab.args);
							ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
						} else {
							/*
							 * if fragment is not null...... attaches fragment to the activity 
							 */
							ft.attach(newTab.fragment);
						}
					}

					currentInfo = newTab;
					ft.commit();
					// Runs the commit synchronously, so the new fragment is attached before
					// onTabChanged returns.
					activity.getSupportFragmentManager().executePendingTransactions();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the current tag so that onCreate can reselect the same tab after recreation.
		outState.putString("tab", tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Uses one centered 20sp text view with a fixed message as its entire layout.
	 */
	public static class ComingSoonFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			TextView view = new TextView(getActivity());
			view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			view.setTextSize(20f);
			view.setText("Sorry~此功能暫不開放 :( !!");
			return view;
		}
	}
}
