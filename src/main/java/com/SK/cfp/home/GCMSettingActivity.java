/*
 * Shows the user's push notification choices as an expandable list of categories and sends the
 * chosen set to a push API. Each item carries a numeric code that is tested as a bit against one
 * integer mask; a group's flag is set only when all of its items match. onCreate builds the groups
 * from the locally stored mask and then requests the server's mask. Both network calls report back
 * through the shared handler, which updates the same groups list the adapter shows, or reports the
 * send result. The unread counter in the action bar comes from the stored total push count.
 */
package com.SK.cfp.home;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.adapter.GcmSettingExpandableAdapter;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.model.Category;
import com.SK.cfp.model.ProductItem;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.news.NotificationCategory;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.util.HttpWorker;
import com.SK.cfp.util.HttpWorker.ResponseCallback;
import com.SK.cfp.util.Md5Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GCMSettingActivity extends  AppCompatActivity {
	private AppConfig settings;
	private ClientSession session;

	private ExpandableListView groupListView;
	private GcmSettingExpandableAdapter adapter;
	/**
	 * The one list the adapter shows: initGroups fills it, the handler rewrites its selection
	 * flags, and the send button reads those flags.
	 */
	private ArrayList<Category> groups;
	private Button sendButton;
	private ProgressDialog progressDialog;

	private Toolbar toolbar;

	// Registered in onResume, unregistered in onPause
	private BroadcastReceiver gcmReceiver;

	/**
	 * The <code>Handler</code> that handles the results of loading and
	 * sending the push setting.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Both request callbacks tag their message with this value and put the request kind in
			// arg1. Results that arrive after the activity is destroyed are dropped.
			if (msg.what == 1072 && !isDestroyed()) {
				switch (msg.arg1) {
				// <>----------Sucess Get Push Setting -----------------------

				case 0: {
					int serverVal = (int) msg.obj;
					int localVal = settings.getPushSetting();
					// When the server mask equals the local one, the list built by initGroups
					// already shows it, so nothing is redrawn. A failed load also lands here,
					// because it reports the local value.
					if (serverVal != localVal) {		//伺服器設定與本機不同時，更新選取狀態
						//更新 Category (有單元項目及 group selected狀態)
						for(int groupPos=0;groupPos<groups.size();groupPos++) {
							ArrayList<ProductItem> productList=groups.get(groupPos).getItems();
							boolean allItemsSelected=true;
							for(int itemPos=0;itemPos<productList.size();itemPos++) {
								ProductItem item=productList.get(itemPos);
								int value=item.getProduct().getCode();

								// For example, a server mask of 6 selects an item with code 4 (4 &
								// 6 = 4) and deselects one with code 1 (1 & 6 = 0). That
								// deselection clears its group's flag.
								if((value & serverVal)>0)	//bit mask 判斷
									item.setSelected(true);
								else {
									item.setSelected(false);
									allItemsSelected=false;		//向下更新 Category 之 group parent 對應的 checkbox 狀態
								}
							}
							groups.get(groupPos).setExpanded(allItemsSelected);		//向上更新 group parent 對應的 checkbox 狀態
						}
						adapter.notifyDataSetChanged();
					}

					// The dialog cannot be cancelled, so this dismissal, reached whether or not
					// anything changed, is what closes it after a load.
					progressDialog.dismiss();
					break;
				}
				// <>----------Sucess Send Push Setting -----------------------
				case 1: {
					// True only when the server answered "000". The stored setting was already
					// updated in that case.
					boolean isSend = (boolean) msg.obj;
					progressDialog.dismiss();

					if (isSend)
						AppUtils.showAlertDialog(
								0,
								getResources().getString(R.string.push_setting),
								"", GCMSettingActivity.this);
					else
						AppUtils.showAlertDialog(
								0,
								getResources().getString(R.string.push_setting),
								"", GCMSettingActivity.this);
					break;
				}
				default:
					break;
				}
			}

		}

	};

	// <>取得伺服器 Push Setting 設定 -----------------------
	@SuppressLint("SimpleDateFormat")
	private void loadPushSetting() {
		progressDialog.setMessage("Push Getting ...");
		// show is skipped while finishing, as a dialog cannot be shown on a closing activity.
		if (!this.isFinishing())
			progressDialog.show();

		String url = settings.getApiHost() + settings.getPushApiPath(2);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		// The body holds the login id, the MD5 hex of the password, a fixed AId and DType, and
		// today's date as both ends of the range.
		String rawData = "" + session.getLoginId() + ""
				+ Md5Util.md5Hex(session.getLoginPw()) + "&AId="
				+ "FUTMSG" + "&DType="
				+ "H1"
				+ "&DTimeBegin=" + sdf.format(new Date()) + "&DTimeEnd="
				+ sdf.format(new Date()) + "&QFlag=0";

		HttpWorker httpWorker = new HttpWorker();
		httpWorker.setPostData(url, rawData);
		httpWorker.setCallback(new ResponseCallback() {
			@Override
			public void onResponse(long sequence, String body) {
				// This is the fallback result: an error code or unparsable JSON leaves the local
				// mask, so the handler sees no difference and keeps the list as it is.
				int pushSetting = settings.getPushSetting();
				try {
					JSONObject object = new JSONObject(body);
					String rCode = object.getString("RCode");
					String data = object.getString("Data");
					if (rCode.equals("000")) {
						JSONArray dataArray = new JSONArray(data);
						// only a failed load keeps the device's setting; a success without a row reads 0
						pushSetting = 0;
						// Only the first row's PUSH_SETTING_VALUE is used. Any further rows are
						// ignored.
						if (dataArray.length() > 0) {
							JSONObject itemObj = dataArray.getJSONObject(0);
							pushSetting = Integer.valueOf(itemObj
									.getInt("PUSH_SETTING_VALUE"));
						}

					} else {
						Timber.tag("").d(data);
					}
				} catch (JSONException e) {
					Timber.tag("").d(e.toString());
				}

				// The result goes through the handler so the list and the dialog are changed on
				// the handler's thread rather than in this callback.
				Message msg = handler
						.obtainMessage(1072);// Obtain a
												// Message
				msg.arg1 = 0; // Get Push Setting
				msg.obj = pushSetting;
				handler.sendMessage(msg);
			}
		});
		httpWorker.start();
	}

	/**
	 * Posts pushSetting as DTypeIdCount. On "000" it stores the value locally, so later loads
	 * compare against it. The handler then gets arg1 1 with a success flag.
	 */
	private void sendPushSetting(final int pushSetting) {
		progressDialog.setMessage("Push Setting ...");
		if (!this.isFinishing())
			progressDialog.show();

		String url = settings.getApiHost()
				+ settings.getPushApiPath(4);

		String rawData = "" + session.getLoginId() + ""
				+ Md5Util.md5Hex(session.getLoginPw())
				+ "&AId=" + "FUTMSG"
				+ "&DTypeIdCount="
				+ String.valueOf(pushSetting);

		HttpWorker httpWorker = new HttpWorker();
		httpWorker.setPostData(url, rawData);
		httpWorker.setCallback(new ResponseCallback() {

			@Override
			public void onResponse(long sequence, String body) {
				boolean isSend = false;
				try {
					JSONObject object = new JSONObject(body);
					String rCode = object.getString("RCode");
					String data = object.getString("Data");

					if (rCode.equals("000")) {
						// The local mask changes only after the server accepts it. On failure it
						// keeps the old value even though the list still shows the user's edits.
						settings.setPushSetting(pushSetting);
						isSend = true;
					} else {
						// Logged Fail or Error.
						Timber.tag("").d(data);
					}
				} catch (JSONException e) {
					Timber.tag("").d(e.toString());
				}

				Message msg = handler
						.obtainMessage(1072);// Obtain a
												// Message
				msg.arg1 = 1; // Send Push Setting result
				msg.obj = isSend;
				handler.sendMessage(msg);
			}
		});
		httpWorker.start();
	}

	/**
	 * Builds four fixed groups with one to three items each, then sets their selection from the
	 * stored mask, so the list has a state before the server replies.
	 */
	private void initGroups() {
		Category group = new Category(
				getResources().getString(R.string.global_msg));
		ArrayList<ProductItem> items = new ArrayList<ProductItem>();
		items.add(new ProductItem(R.drawable.ic_hot_msg,
				NotificationCategory.B1));
		items.add(new ProductItem(R.drawable.ic_hot_msg,
				NotificationCategory.B2));
		items.add(new ProductItem(R.drawable.ic_hot_msg,
				NotificationCategory.B3));
		group.setItems(items);
		groups.add(group);

		group = new Category(getResources().getString(
				R.string.fe_calendar));
		items = new ArrayList<ProductItem>();
		items.add(new ProductItem(R.drawable.ic_fe_calendar,
				NotificationCategory.C1));
		items.add(new ProductItem(R.drawable.ic_fe_calendar,
				NotificationCategory.C2));
		group.setItems(items);
		groups.add(group);

		group = new Category(getResources().getString(
				R.string.hitprice_warning));
		items = new ArrayList<ProductItem>();
		items.add(new ProductItem(R.drawable.ic_market_info,
				NotificationCategory.D1));
		group.setItems(items);
		groups.add(group);

		group = new Category(getResources()
				.getString(R.string.commodity_info));
		items = new ArrayList<ProductItem>();
		items.add(new ProductItem(R.drawable.ic_commodity_info,
				NotificationCategory.H3));
		group.setItems(items);
		groups.add(group);

		//判斷各 item 及對應 Category group 之 checkbox 顯示與否
		int pushSetting=settings.getPushSetting();
		for(int groupPos=0;groupPos<groups.size();groupPos++) {
			ArrayList<ProductItem> productList=groups.get(groupPos).getItems();
			boolean allItemsSelected=true;
			for(int itemPos=0;itemPos<productList.size();itemPos++) {
				ProductItem item=productList.get(itemPos);
				int value=item.getProduct().getCode();

				// This is the same bit test the handler applies to the server mask. For example, a
				// stored 0 leaves every item unselected and every group flag false.
				if((value & pushSetting)>0)
					item.setSelected(true);
				else {
					item.setSelected(false);
					allItemsSelected=false;
				}
			}
			groups.get(groupPos).setExpanded(allItemsSelected);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gcmsetting);

		settings = AppConfig.getInstance();
		session = ClientSession.getInstance();

		groupListView = (ExpandableListView) findViewById(R.id.gcmsetting_expandablelistView);
		groupListView.setGroupIndicator(null);
		groups = new ArrayList<Category>();

		// Progress dialog shown while a request runs
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Groups must exist before the load starts, because the handler walks them. The handler
		// cannot run until onCreate returns, so the adapter created below is already set when the
		// reply is handled.
		initGroups();

		// Fetch the server's push setting (DType H1)
		loadPushSetting();

		adapter = new GcmSettingExpandableAdapter(this, groups);
		groupListView.setAdapter(adapter);

		// 在显示listView之前展开全部
		for (int i = 0; i < groups.size(); i++) {
			groupListView.expandGroup(i);
		}

		sendButton = (Button) findViewById(R.id.gcmsetting_btnSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	//傳送所有選取的 Push Setting
				// Adds the code of each selected item across all groups. For example, selected
				// codes 1 and 4 give 5, and the handler reads that back with the & tests. Adding
				// matches that reading only while the selected codes share no bits.
				int sendSettings=0;
				for(int groupPos=0;groupPos<groups.size();groupPos++) {
					ArrayList<ProductItem> itemList=groups.get(groupPos).getItems();
					for(int itemPos=0;itemPos<itemList.size();itemPos++) {
						ProductItem item=itemList.get(itemPos);
						if(item.isSelected()) {
							sendSettings +=item.getProduct().getCode();
						}
					}
				}

				// Nothing is selected then 0 is sent, which a later load turns into every item
				// unselected.
				sendPushSetting(sendSettings);
			}

		});

		/* Receiver registered in onResume, unregistered in onPause */
		gcmReceiver = NotificationTracker.createReceiver(this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar
				.setNavigationIcon(R.drawable.ic_action_drawer);
		// With home-as-up enabled, a toolbar icon tap arrives as android.R.id.home in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater()
				.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// 這裏是捕獲回退按鈕的地方
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed and replaced by navigating up to MainActivity, so the default finish
		// never runs.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(GCMSettingActivity.this,
					MainActivity.class);
			intent.putExtra("", 0);
			NavUtils.navigateUpTo(GCMSettingActivity.this, intent);

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = new Intent(this, MainActivity.class);
			// When MainActivity would have to be in another task, its parent stack is rebuilt in a
			// fresh task and this activity finishes. Otherwise the existing MainActivity is
			// brought forward.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(upIntent).startActivities();
				finish();
			} else {
				upIntent.putExtra("",
						0);
				NavUtils.navigateUpTo(this, upIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver only gets broadcasts while
		// this screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				gcmReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				gcmReceiver, filter);
	}

	// <>----------onPrepareOptionsMenu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/* 更新 Action Bar 未讀 Counter */
		MenuItem counter = menu.findItem(R.id.action_counter);
		View menuRootView = counter.getActionView();
		TextView txtCounter = (TextView) menuRootView
				.findViewById(R.id.main_menu_txtCounter);
		int unreadCount = settings.getTotalPushCount();
		// A count of 0 hides the badge. Above 99 it shows "99+", so 150 appears as "99+".
		if (unreadCount == 0) {
			txtCounter.setVisibility(View.GONE);
		} else {
			txtCounter.setVisibility(View.VISIBLE);
			txtCounter.setText(unreadCount > 99 ? "99+" : String
					.valueOf(unreadCount));
		}

		RelativeLayout rlUnread = (RelativeLayout) menuRootView
				.findViewById(R.id.main_menu_rlUnread);
		// The listener is set again each time the menu is prepared, which replaces the previous
		// one on the same view.
		rlUnread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GCMSettingActivity.this,
						MainActivity.class);
				// CLEAR_TOP clears the activities above an existing MainActivity, this one
				// included, so tapping the badge returns there rather than stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("",
						2);
				intent.putExtra("Back", "");

				startActivity(intent);
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}

}
