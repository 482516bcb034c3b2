/*
 * Builds one NewsListFragment tab per entry of the global_msg_items arrays and swaps their
 * fragments itself through TabManager, because the TabHost's own content is an empty placeholder.
 * The first tab comes from the TabIndex extra, or from the saved tag after recreation. A push
 * receiver runs while resumed, and the poll callback refreshes the list now shown. The unread icon
 * opens MainActivity's message centre with a Back code naming the current tab, while up and Back
 * return to MainActivity's home list.
 */
package com.SK.cfp.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.news2.NewsListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The news tabs B1 (realtimenews), B2 (capitalviews) and B3 (hotcommodity), each a
 * NewsListFragment in R.id.realtabcontent. A list opens an item's page as its tab's alt fragment;
 * Back closes it, and the share action shares the current tab's news.
 */
public class GlobalMsgActivity extends AppCompatActivity {

	private TabHost tabHost;
	private TabManager tabManager;
	private Toolbar toolbar;
	private AppConfig dataManager;
	private BroadcastReceiver receiver;

	private void setupTabs() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabManager = new TabManager(this, tabHost);

		// Titles and tags are read in parallel, so tags needs at least as many entries as titles.
		String[] tabs = getResources().getStringArray(R.array.global_msg_items);
		String[] tags = getResources().getStringArray(R.array.global_msg_items_tag);
		for (int i = 0; i < tabs.length; i++) {
			tabManager.addTab(tabHost.newTabSpec(tags[i]).setIndicator(tabs[i]), NewsListFragment.class, null);
		}

		Intent intent = this.getIntent();
		// TabIndex indexes tags directly; a value outside the array throws.
		int index = intent != null ? intent.getIntExtra("TabIndex", 0) : 0;
		// the first tab is shown before the listener is set, so no other tab's list starts loading
		tabManager.onTabChanged(tags[index]);
		tabHost.setOnTabChangedListener(tabManager);
	}

	public TabManager getTabManager() {
		return tabManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tabhost);
		dataManager = AppConfig.getInstance();

		setupTabs();
		// The restored tag switches tabs through the listener already set, so the saved tab
		// replaces the one from TabIndex.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		// Styles each tab title whose indicator has an android.R.id.title view.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if (tv != null) {
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(18);
			}
		}

		receiver = NotificationTracker.createReceiver(this);
		// Each tick refreshes only the list of the tab now shown, cast as a NewsListFragment.
		NotificationTracker.setCallback(new NotificationTracker.PollListener() {
			@Override
			public void onTick() {
				((NewsListFragment) tabManager.currentInfo.getFragment()).refresh();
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
		getMenuInflater().inflate(R.menu.main, menu);
		getMenuInflater().inflate(R.menu.global_msg, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_counter);
		RelativeLayout rlUnread = (RelativeLayout) item.getActionView().findViewById(R.id.main_menu_rlUnread);
		TextView txtCounter = (TextView) item.getActionView().findViewById(R.id.main_menu_txtCounter);
		int count = dataManager.getTotalPushCount();
		if (count == 0) {
			txtCounter.setVisibility(View.GONE);
		} else {
			txtCounter.setVisibility(View.VISIBLE);
			txtCounter.setText(count > 99 ? "99+" : String.valueOf(count));
		}
		rlUnread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GlobalMsgActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.SK.cfp.NavItem", 2);
				// The Back code is "B" plus the 1-based tab: the second tab gives "B2", which
				// MainActivity's Back turns into section 3, tab 1.
				intent.putExtra("Back", "B" + String.valueOf(tabHost.getCurrentTab() + 1));
				startActivity(intent);
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent parentIntent = new Intent(this, MainActivity.class);
			// When up needs a new task, MainActivity is rebuilt on a fresh stack and this activity
			// finishes; otherwise it returns to the existing MainActivity with NavItem 0.
			if (NavUtils.shouldUpRecreateTask(this, parentIntent)) {
				TaskStackBuilder.create(this).addNextIntent(parentIntent).startActivities();
				finish();
			} else {
				parentIntent.putExtra("com.SK.cfp.NavItem", 0);
				NavUtils.navigateUpTo(this, parentIntent);
			}
			return true;
		case R.id.action_share:
			share();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * B1 shares an image of the shown page; B2 and B3 share the open page's title and URL.
	 */
	private void share() {
		NewsListFragment list = (NewsListFragment) tabManager.currentInfo.getFragment();
		File file = null;
		// Only the B1 tab captures the screen; for the other tabs file stays null.
		if (list.getType().equals("B1")) {
			View page = findViewById(R.id.realtabcontent);
			// The content view must already be laid out, since Bitmap.createBitmap rejects a zero
			// width or height.
			Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
			page.draw(new Canvas(bitmap));
			try {
				File dir = new File(getCacheDir(), "images");
				dir.mkdirs();
				// Every share writes over the same cache file.
				file = new File(dir, "news.png");
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed write then shares with a null file, as the other tabs do.
				file = null;
			}
		}
		list.share(file);
	}

	/**
	 * Back closes the page shown over the current tab's list; without one it returns to
	 * MainActivity as the other sections do.
	 */
	@Override
	public void onBackPressed() {
		TabManager.TabInfo info = tabManager.currentInfo;
		if (info != null && info.getAltFragment() != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(info.getAltFragment());
			ft.show(info.getFragment());
			ft.commit();
			// Runs the removal at once, so the alt reference is cleared only after the list is
			// visible again.
			getSupportFragmentManager().executePendingTransactions();
			info.setAltFragment(null);
			return;
		}
		Intent intent = new Intent(this, MainActivity.class);
		// NavItem 0 brings MainActivity to its home list.
		intent.putExtra("com.SK.cfp.NavItem", 0);
		NavUtils.navigateUpTo(this, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.SK.cfp.PUSH"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the tab tag that onCreate restores.
		outState.putString("tab", tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the fragment of the selected tab in R.id.realtabcontent (the TabHost's own content is
	 * an empty view). A tab may also hold an alt fragment, the page opened from its list, shown
	 * over the hidden list until Back removes it.
	 */
	public class TabManager implements TabHost.OnTabChangeListener {
		private final TabHost tabHost;
		/**
		 * Keyed by tab tag; each TabInfo holds the tab's fragment class, its created fragment and
		 * any alt page.
		 */
		private final HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();
		private final FragmentActivity activity;
		/**
		 * The tab whose fragment is attached now; null until the first onTabChanged.
		 */
		private TabInfo currentInfo = null;

		class DummyTabContentFactory implements TabHost.TabContentFactory {
			private final Context context;

			public DummyTabContentFactory(Context context) {
				this.context = context;
			}

			@Override
			public View createTabContent(String tag) {
				// An empty zero-size view, because the visible content lives in
				// R.id.realtabcontent.
				View v = new View(context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public final class TabInfo {
			private final String tag;
			private final Class<?> clazz;
			private final Bundle args;
			private Fragment fragment;
			private Fragment altFragment;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clazz = _class;
				args = _args;
			}

			public Fragment getFragment() {
				return fragment;
			}

			public Fragment getAltFragment() {
				return altFragment;
			}

			public void setAltFragment(Fragment altFragment) {
				this.altFragment = altFragment;
			}
		}

		public TabManager(FragmentActivity _activity, TabHost _tabHost) {
			activity = _activity;
			tabHost = _tabHost;
		}

		public Map<String, TabInfo> getTabInfos() {
			return tabInfos;
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabContentFactory(activity));
			String tag = tabSpec.getTag();
			TabInfo info = new TabInfo(tag, clss, args);
			tabInfos.put(info.tag, info);

			// a fragment restored for this tag is detached until its tab is shown
			info.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (info.fragment != null && !info.fragment.isDetached()) {
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.detach(info.fragment);
				ft.commit();
				activity.getSupportFragmentManager().executePendingTransactions();
			}
			tabHost.addTab(tabSpec);
		}

		/**
		 * Called directly once by setupTabs and afterwards as the TabHost listener; selecting the
		 * tab already current does nothing.
		 */
		public void onTabChanged(String tag) {
			TabInfo newTab = tabInfos.get(tag);
			tabHost.setCurrentTabByTag(tag);

			if (currentInfo != newTab) {
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				// The old tab's list is detached, so the fragment manager keeps its state, and its
				// alt page is only hidden, so switching back restores both.
				if (currentInfo != null && currentInfo.fragment != null) {
					ft.detach(currentInfo.fragment);
					if (currentInfo.altFragment != null) {
						ft.hide(currentInfo.altFragment);
					}
				}
				if (newTab != null) {
					if (newTab.fragment == null) {
						// Created on first selection and added under the tab's tag, the tag
						// addTab's findFragmentByTag uses to recover it after recreation.
						newTab.fragment = Fragment.instantiate(activity, newTab.clazz.getName(), newTab.args);
						ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
					} else {
						ft.attach(newTab.fragment);
						if (newTab.altFragment != null) {
							ft.show(newTab.altFragment);
						}
					}
				}
				// An unknown tag leaves no current tab after the old one is detached.
				currentInfo = newTab;
				ft.commit();
				// Runs the switch at once, so the current fragment is in place before share,
				// refresh or Back use it.
				activity.getSupportFragmentManager().executePendingTransactions();
			}
		}
	}
}
