/*
 * Sets up shared app configuration, logging and the navigation drawer, logs in with stored
 * credentials, and then routes whatever intent started or reopened the activity. Login goes
 * through LoginTask, whose result arrives on loginHandler and turns on the session and the
 * precheck. The calendar settings page drives a weekly sync: onLoginResult fetches this week's
 * calendar rows over HTTP, filters them by importance and writes them to Google Calendar through
 * CalendarSync or to the device calendar, reporting back to the page's handler. currentPosition
 * and back are the navigation state that displayView, onBackPressed and the menu share.
 */
package com.SK.cfp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SK.cfp.JsonFormat.GoogleCalendarDateData;
import com.SK.cfp.JsonFormat.GoogleCalendarInsertData;
import com.SK.cfp.adapter.MessageListAdapter;
import com.SK.cfp.adapter.NavDrawerAdapter;
import com.SK.cfp.calendar.CalendarSync;
import com.SK.cfp.fragments.CalendarSyncSettingFragment;
import com.SK.cfp.home.CommodityInfoActivity;
import com.SK.cfp.home.FECalendarActivity;
import com.SK.cfp.home.GCMSettingActivity;
import com.SK.cfp.home.GlobalMsgActivity;
import com.SK.cfp.home.IAAreaActivity;
import com.SK.cfp.home.OSDailyReportActivity;
import com.SK.cfp.home.TXDailyReportActivity;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.hitprice.HitPriceFragment;
import com.SK.cfp.hitprice.HitPriceQuoteFragment;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.AppLogger;
import com.SK.cfp.main.Centers;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.main.LoginTask;
import com.SK.cfp.model.Notice;
import com.SK.cfp.model.TradeSlot;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.news.NotificationCategory;
import com.SK.cfp.testurl.SetTestUrlFragment;
import com.SK.cfp.util.HttpWorker;
import com.SK.cfp.util.Md5Util;
import com.google.api.client.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The launcher: a toolbar, a drawer of sections and a content frame. Drawer position 0 is the home
 * list, 1 the login page, 2 the message centre; every later position is one section, opened by
 * displayView(position, tab). Push taps, Back codes and the message centre all route through it.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private String[] navTitles;
    /**
     * Drawer position of the fragment now shown in the content frame; -1 until the first fragment,
     * and unchanged when a position opens a separate activity instead.
     */
    private int currentPosition = -1;
    /**
     * Back code, such as "B2", that another section passed when it opened the message centre; Back
     * from position 2 returns to that section and clears it.
     */
    private String back;
    /**
     * Inner tab index that arrives with the Back code, used when a 'D' code reopens a price-alert
     * page.
     */
    private int insideTabIndex;
    /**
     * Registered only between onResume and onPause, while quoteReceiver stays registered from
     * onCreate to onDestroy.
     */
    private BroadcastReceiver pushReceiver;
    private BroadcastReceiver quoteReceiver;

    /**
     * Bound to the main looper so the LoginTask result can touch views: 1000 is success, and 1001
     * is failure with the message text in msg.obj.
     */
    private final Handler loginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                ClientSession.getInstance().setEnabled(true);
                // The log file is opened again under the login id now in the session; onCreate
                // opened one before any login.
                AppLogger.getInstance().initLogFile(ClientSession.getInstance().getLoginId());
                Centers.startPrecheck(getApplicationContext());
                // A successful login made from the login page moves to the home list; a login
                // started elsewhere, such as the stored-credential one in onCreate, leaves the
                // screen as it is.
                if (currentPosition == 1) {
                    displayView(0);
                }
            } else if (msg.what == 1001) {
                AppUtils.showAlertDialog(2, getString(R.string.login_failed_title), (String) msg.obj, MainActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        AppConfig config = AppConfig.getInstance();
        // The config must be initialised before the device token and the stored credentials below
        // are read from it.
        config.init(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        config.setScreenWidth(metrics.widthPixels, metrics.heightPixels);
        // The device token is set from the app's files directory path, and the log file is reset
        // under that path.
        config.setDeviceToken(getFilesDir().getAbsolutePath());
        com.SK.cfp.util.AppUtils.resetLogFile(config.getDeviceToken() + "/");
        AppLogger.getInstance().initLogFile(ClientSession.getInstance().getLoginId());

        // These titles also index displayView positions; showFragment and the login alert read a
        // title by position, so the array order must match the switch in displayView.
        navTitles = getResources().getStringArray(R.array.nav_drawer_titles);
        ArrayList<Notice> navItems = new ArrayList<>();
        for (String title : navTitles) {
            navItems.add(new Notice(title, R.drawable.ic_nav_item));
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.list_slidermenu);
        drawerList.setAdapter(new NavDrawerAdapter(this, navItems));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            // A drawer tap is a fresh navigation, so any pending Back code from the message centre
            // is dropped.
            back = null;
            drawerLayout.closeDrawer(drawerList);
            displayView(position);
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        pushReceiver = NotificationTracker.createReceiver(this);
        quoteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLogger.getInstance().logInfo(AppConfig.getInstance().getAppCode(), "MainActivity", intent.getAction());
                // The filter admits only MsgPrecheckError and MsgSolaceQuoteAllDone, so every
                // other action here is the quote-ready case.
                int message = "MsgPrecheckError".equals(intent.getAction()) ? R.string.precheck_error_message : R.string.quote_ready_message;
                AppUtils.showToast(MainActivity.this, getString(message), Toast.LENGTH_SHORT);
            }
        };
        IntentFilter quoteFilter = new IntentFilter("MsgPrecheckError");
        quoteFilter.addAction("MsgSolaceQuoteAllDone");
        LocalBroadcastManager.getInstance(this).registerReceiver(quoteReceiver, quoteFilter);

        String storedId = config.getDecryptedLoginId();
        String storedPw = config.getDecryptedLoginPw();
        // Both stored values must decrypt to non-null for the automatic login; its outcome comes
        // back on loginHandler.
        if (storedId != null && storedPw != null) {
            login(storedId, storedPw);
        }
        // Routing happens after the login has started, so a push or Back intent is handled while
        // the login is still in flight.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when the running activity is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The checks go in order: an authorization redirect, then a push tap carrying a type, then
        // a plain navigation that may carry a Back code and inner tab; a launch with no extras
        // lands on position 0.
        if ("com.SK.cfp.HANDLE_AUTHORIZATION_RESPONSE".equals(intent.getAction())) {
            handleAuthorizationResponse(intent);
            return;
        }
        String pushType = intent.getStringExtra("com.SK.cfp.TYPE");
        if (pushType != null) {
            // For news pushes, whose types start with B, the push id is kept in AppConfig as the
            // pending link before the news section opens.
            if (pushType.startsWith("B")) {
                AppConfig.getInstance().setPendingLink(intent.getStringExtra("com.SK.cfp.ID"));
            }
            openCategory(pushType);
            return;
        }
        back = intent.getStringExtra("Back");
        insideTabIndex = intent.getIntExtra("InsideTabIndex", 0);
        displayView(intent.getIntExtra("com.SK.cfp.NavItem", 0));
    }

    public void login(String account, String password) {
        // Asynchronous; the outcome arrives on loginHandler as message 1000 or 1001.
        new LoginTask(ClientSession.getInstance(), loginHandler).login(AppConfig.getInstance().getAppCode(), account, password);
    }

    public void displayView(int position) {
        displayView(position, 0);
    }

    /**
     * Positions 0 to 2, 9, 10, 12 and 13 replace the content frame; 3 to 8 and 11 start a separate
     * activity with tab as its TabIndex extra; any other position does nothing.
     */
    public void displayView(int position, int tab) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new LoginFragment();
                break;
            case 2:
                fragment = new MessageFragment();
                break;
            case 3:
                openSection(GlobalMsgActivity.class, tab);
                return;
            case 4:
                openSection(FECalendarActivity.class, tab);
                return;
            case 5:
                openSection(CommodityInfoActivity.class, tab);
                return;
            case 6:
                openSection(TXDailyReportActivity.class, tab);
                return;
            case 7:
                openSection(OSDailyReportActivity.class, tab);
                return;
            case 8:
                openSection(IAAreaActivity.class, tab);
                return;
            // Position 9 needs a login; when the session is enabled it falls through into case 10,
            // so both price-alert pages share the argument setup.
            case 9:
                if (!ClientSession.getInstance().isEnabled()) {
                    AppUtils.showLoginAlert(this, navTitles[position]);
                    return;
                }
            case 10:
                // These fragments get the tab as InsideTabIndex, not as TabIndex.
                fragment = position == 9 ? new HitPriceFragment() : new HitPriceQuoteFragment();
                Bundle args = new Bundle();
                args.putInt("InsideTabIndex", tab);
                fragment.setArguments(args);
                break;
            case 11:
                openSection(GCMSettingActivity.class, tab);
                return;
            case 12:
                fragment = CalendarSyncSettingFragment.newInstance();
                break;
            case 13:
                fragment = SetTestUrlFragment.newInstance();
                break;
            default:
                return;
        }
        showFragment(position, fragment);
    }

    /**
     * navTitles[position] must exist, so position has to be below the title count.
     */
    private void showFragment(int position, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        // Recorded here, so Back and the options menu see the new page.
        currentPosition = position;
        drawerList.setItemChecked(position, true);
        setTitle(navTitles[position]);
    }

    private void openSection(Class<?> activity, int tab) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("TabIndex", tab);
        startActivity(intent);
    }

    /**
     * Maps a push category to a section and tab: for example "B2" opens position 3 with tab 1,
     * "H3" position 5 with tab 2, and any type not named here shows the message centre.
     */
    public void openCategory(String type) {
        switch (type) {
            case "B1":
            case "B4":
            case "B5":
                displayView(3, 0);
                break;
            case "B2":
                displayView(3, 1);
                break;
            case "B3":
                displayView(3, 2);
                break;
            case "C1":
                displayView(4, 0);
                break;
            case "C2":
                displayView(4, 1);
                break;
            case "H3":
                displayView(5, 2);
                break;
            case "D1":
                displayView(9, 2);
                break;
            default:
                displayView(2);
        }
    }

    private void goBack(String code) {
        String tab = code.substring(1);
        switch (code.charAt(0)) {
            case 'B':
                displayView(3, Integer.parseInt(tab) - 1);
                break;
            case 'D':
                displayView(code.equals("D1") ? 9 : 10, insideTabIndex);
                break;
            case 'C':
                displayView(4, Integer.parseInt(tab) - 1);
                break;
            case 'I':
                displayView(5, Integer.parseInt(tab) - 1);
                break;
            case 'E':
                displayView(6, Integer.parseInt(tab) - 1);
                break;
            default:
                displayView(0);
        }
    }

    /**
     * CalendarSync's completion intent: the code is exchanged for a token, which CalendarSync keeps,
     * and the settings page learns whether Google Calendar is now usable.
     */
    private void handleAuthorizationResponse(Intent intent) {
        // When the redirect started the activity and nothing is shown yet, the calendar settings
        // page is opened first, since the outcome is reported to that page below.
        if (currentPosition < 0) {
            displayView(12);
        }
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        // The state starts from the response and any error carried by the intent; update later
        // adds the token result.
        final AuthState authState = new AuthState(response, AuthorizationException.fromIntent(intent));
        // A redirect without a response reports Google Calendar as unusable without trying a token
        // exchange.
        if (response == null) {
            CalendarSyncSettingFragment.getInstance().applyGoogleCalendar(false);
            return;
        }
        final AuthorizationService service = new AuthorizationService(this);
        service.performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, exception) -> {
            // The service is released as soon as its one request completes.
            service.dispose();
            authState.update(tokenResponse, exception);
            CalendarSync.getInstance(this).setAuthState(authState);
            // Usable only when a token came back; on an exception tokenResponse is null.
            CalendarSyncSettingFragment.getInstance().applyGoogleCalendar(tokenResponse != null);
        });
    }

    /** "Sync now" on the settings page when this week has not been synced yet. */
    public void autoAddToCalendar() {
        // loggedIn is passed as true, so only the Google authorisation check can stop this sync
        // before the request.
        onLoginResult(true, AppConfig.getInstance().getAutoSyncPushType());
    }

    /**
     * Adds this week's rows of the push type (0 economic data C1, 1 financial events C2) and of the
     * chosen importance to the chosen calendar, keeps the week and time of the sync, and reports to
     * the settings page: 1900 done (arg1 1 failed), 2000 close the progress, 2001 an alert.
     */
    public void onLoginResult(boolean loggedIn, final int pushType) {
        // All progress and result messages go to the settings page's handler, so that page must
        // exist while a sync runs.
        final Handler page = CalendarSyncSettingFragment.getInstance().handler;
        final AppConfig config = AppConfig.getInstance();
        final String calendarName = config.getCalendarName();
        // Google is chosen when the stored calendar name equals the Google option's label; any
        // other name means the device calendar.
        final boolean google = getString(R.string.setting_txtCalenderGoogle).equals(calendarName);
        final CalendarSync calendarSync = CalendarSync.getInstance(this);
        // Either the login failed, or Google is chosen without an authorised state: the progress
        // closes, and only in the authorisation case an alert with arg1 1 follows.
        if (!loggedIn || google && (calendarSync.getAuthState() == null || !calendarSync.getAuthState().isAuthorized())) {
            page.sendEmptyMessage(2000);
            if (loggedIn) {
                page.sendMessage(page.obtainMessage(2001, 1, 0, getString(R.string.google_not_auth_content)));
            }
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        // Moves to the Monday of the current week as Calendar counts weeks; formatted as
        // yyyy-MM-dd it is both the request start and the week key kept after a sync, and one week
        // later is the request end.
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        final String week = dateFormat.format(c.getTime());
        c.add(Calendar.WEEK_OF_YEAR, 1);
        // setting_txtAutoSyncImportance: 全部, 高, 中, 低; rows carry "3", "2", "1"
        int importance = config.getAutoSyncImportance();
        // Importance 0 keeps every row; 1, 2 and 3 become levels "3", "2" and "1", so importance 1
        // keeps only rows whose ITEM01 is "3".
        final String level = importance > 0 ? String.valueOf(4 - importance) : null;
        ClientSession session = ClientSession.getInstance();
        HttpWorker worker = new HttpWorker();
        // The form body carries the login id, the MD5 hex of the password, C1 or C2 as DType by
        // pushType, and the week range.
        worker.setPostData(config.getApiHost() + config.getPushApiPath(2),
                "UID=" + session.getLoginId() + "&UPwd=" + Md5Util.md5Hex(session.getLoginPw())
                        + "&AId=FUTMSG&DType=" + (pushType == 0 ? NotificationCategory.C1 : NotificationCategory.C2)
                        + "&DTimeBegin=" + week + "&DTimeEnd=" + dateFormat.format(c.getTime()) + "&QFlag=0");
        worker.setCallback((sequence, body) -> {
            final ArrayList<GoogleCalendarInsertData> events = new ArrayList<>();
            try {
                JSONObject reply = new JSONObject(body);
                // Any RCode other than "000" becomes an exception carrying the Data text, so it
                // ends in the same failure report, 1900 with arg1 1, as malformed JSON.
                if (!reply.getString("RCode").equals("000")) {
                    throw new JSONException(reply.getString("Data"));
                }
                // Data holds the rows as a JSON array inside a string, so it is parsed a second
                // time.
                JSONArray rows = new JSONArray(reply.getString("Data"));
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (level != null && !level.equals(row.getString("ITEM01"))) {
                        continue;
                    }
                    GoogleCalendarInsertData event = new GoogleCalendarInsertData();
                    if (pushType == 0) {
                        event.summary = "(" + row.getString("ITEM03") + ")" + row.getString("ITEM04");
                        event.description = event.summary + "\n今值:" + row.getString("ITEM07")
                                + "  前值:" + row.getString("ITEM05") + "  預測:" + row.getString("ITEM06");
                    } else {
                        event.summary = row.getString("ITEM04");
                        event.description = event.summary;
                    }
                    GoogleCalendarDateData start = new GoogleCalendarDateData();
                    // ITEM02 must hold at least 16 characters, a date, one separator and HH:mm;
                    // "YYYY-MM-DD hh:mm" becomes "YYYY-MM-DDThh:mm:00+08:00". A shorter value
                    // throws and fails the whole sync.
                    start.dateTime = new DateTime(row.getString("ITEM02").substring(0, 10) + "T"
                            + row.getString("ITEM02").substring(11, 16) + ":00+08:00").toString();
                    // The wall time above is fixed at UTC+8, while this zone id is the device's
                    // own.
                    start.timeZone = Calendar.getInstance().getTimeZone().getID();
                    event.start = start;
                    // Start and end are the same object, so each event has no duration.
                    event.end = start;
                    event.reminders = "{'useDefault':False,'overrides':[{'method':'popup','minutes':10},],}";
                    events.add(event);
                }
                // With Google and at least one event the insert is asynchronous: CalendarSync
                // answers on result, only 3001 with arg1 0 records the week, and the arg1 received
                // is forwarded as the arg1 of 1900.
                if (google && !events.isEmpty()) {
                    final Handler result = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 3001 && msg.arg1 == 0) {
                                keepAutoSync(calendarName, pushType, week);
                            }
                            page.sendMessage(page.obtainMessage(1900, msg.arg1, 0));
                        }
                    };
                    // insertEvents is started on the main thread.
                    runOnUiThread(() -> calendarSync.insertEvents(events, result, MainActivity.this));
                    return;
                }
                // Reached for the device calendar, or for Google when no rows were left; either
                // way the week is recorded as synced, even with no event added.
                if (!google) {
                    insertIntoSystemCalendar(events);
                }
                keepAutoSync(calendarName, pushType, week);
                page.sendMessage(page.obtainMessage(1900, 0, 0));
            } catch (Exception e) {
                Timber.e(e.toString());
                page.sendMessage(page.obtainMessage(1900, 1, 0));
            }
        });
        worker.start();
    }

    /** One event per row in the first device calendar, each with a reminder a day before. */
    @SuppressLint("MissingPermission")
    private void insertIntoSystemCalendar(ArrayList<GoogleCalendarInsertData> events) {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
        // Events go to the calendar in the first row of the Calendars query, which asks for no
        // sort order.
        cursor.moveToFirst();
        String calId = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars._ID));
        cursor.close();
        for (GoogleCalendarInsertData data : events) {
            // The RFC 3339 string built in onLoginResult is parsed back to epoch milliseconds,
            // used for both start and end.
            long millis = new DateTime(data.start.dateTime).getValue();
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.TITLE, data.summary);
            event.put(CalendarContract.Events.DESCRIPTION, data.description);
            event.put(CalendarContract.Events.CALENDAR_ID, calId);
            event.put(CalendarContract.Events.DTSTART, millis);
            event.put(CalendarContract.Events.DTEND, millis);
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
            Uri newEvent = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            ContentValues reminder = new ContentValues();
            // The new event's id is the last path segment of the URI the insert returned.
            reminder.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(newEvent.getLastPathSegment()));
            // 24 * 60 = 1440 minutes, one day before the start.
            reminder.put(CalendarContract.Reminders.MINUTES, 24 * 60);
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        }
    }

    /** The week and time the settings page reads back (getAutoSyncWeek, getAutoSyncDate). */
    private void keepAutoSync(String calendarName, int pushType, String week) {
        AppConfig config = AppConfig.getInstance();
        // Both values are kept per calendar name and push type, so Google and device syncs, and C1
        // and C2 syncs, are tracked separately.
        config.setAutoSyncWeek(calendarName, pushType, week);
        config.setAutoSyncDate(calendarName, pushType, new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void onBackPressed() {
        // Back order: close an open drawer, then return from the message centre to the section its
        // Back code names, then go home from any other page, and leave only from home or before
        // any page is shown.
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else if (currentPosition == 2 && back != null && !back.isEmpty()) {
            String code = back;
            // Cleared before goBack because a section code opens another activity and leaves
            // currentPosition at 2; the next Back then goes home.
            back = null;
            goBack(code);
        } else if (currentPosition > 0) {
            displayView(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The delete action is visible only on the price-alert page at position 9.
        menu.findItem(R.id.action_delete).setVisible(currentPosition == 9);
        View counterView = menu.findItem(R.id.action_counter).getActionView();
        TextView txtCounter = counterView.findViewById(R.id.main_menu_txtCounter);
        // A count of 0 hides the badge; above 99 it reads "99+", so 150 shows "99+" and 42 shows
        // "42".
        int count = AppConfig.getInstance().getTotalPushCount();
        txtCounter.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        txtCounter.setText(count > 99 ? "99+" : String.valueOf(count));
        // The unread icon opens the message centre without a Back code.
        counterView.findViewById(R.id.main_menu_rlUnread).setOnClickListener(v -> displayView(2));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("com.SK.cfp.PUSH"));
        // Rebuilds the menu so the unread badge shows the current count on return.
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quoteReceiver);
        super.onDestroy();
    }

    /**
     * Lists the drawer titles from the fourth on, so list row n opens position n + 3; row 0 opens
     * position 3.
     */
    public static class HomeFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listView = (ListView) inflater.inflate(R.layout.fragment_main_list, container, false);
            String[] titles = getResources().getStringArray(R.array.nav_drawer_titles);
            listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                    Arrays.copyOfRange(titles, 3, titles.length)));
            listView.setOnItemClickListener((parent, view, position, id) -> ((MainActivity) getActivity()).displayView(position + 3));
            return listView;
        }
    }

    public static class LoginFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_login, container, false);
            final EditText account = rootView.findViewById(R.id.login_edtAccount);
            final EditText password = rootView.findViewById(R.id.login_edtPassword);
            rootView.findViewById(R.id.login_btnLogin).setOnClickListener(v ->
                    ((MainActivity) getActivity()).login(account.getText().toString().trim(), password.getText().toString()));
            return rootView;
        }
    }

    public static class MessageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            AppConfig config = AppConfig.getInstance();
            // Header rows, which are placeholders and ignore taps, are interleaved with category
            // rows that show each category's unread count.
            final ArrayList<TradeSlot> rows = new ArrayList<>();
            rows.add(new TradeSlot(R.string.message_header_news));
            rows.add(new TradeSlot(R.drawable.ic_nav_item, 0, NotificationCategory.B1, config.getPushRealtimeNewsCount()));
            rows.add(new TradeSlot(R.drawable.ic_nav_item, 0, NotificationCategory.B2, config.getPushViewsCount()));
            rows.add(new TradeSlot(R.drawable.ic_nav_item, 0, NotificationCategory.B3, config.getPushHotCommodityCount()));
            rows.add(new TradeSlot(R.string.message_header_calendar));
            rows.add(new TradeSlot(R.drawable.ic_nav_item, 0, NotificationCategory.C1, config.getPushFECalendarCount()));
            rows.add(new TradeSlot(R.drawable.ic_nav_item, 0, NotificationCategory.C2, config.getPushFEEventCount()));
            rows.add(new TradeSlot(R.string.message_header_notice));
            rows.add(new TradeSlot(R.drawable.ic_nav_item, 0, NotificationCategory.D1, config.getPushMarketMsgCount()));
            rows.add(new TradeSlot(R.drawable.ic_nav_item, 0, NotificationCategory.H3, config.getPushDueDateCount()));
            ListView listView = (ListView) inflater.inflate(R.layout.fragment_main_list, container, false);
            listView.setAdapter(new MessageListAdapter(getActivity(), rows));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // A category row passes its category's string form to openCategory; the D1 row,
                // for example, opens the price-alert page at tab 2.
                if (!rows.get(position).isPlaceholder()) {
                    ((MainActivity) getActivity()).openCategory(rows.get(position).getProduct().toString());
                }
            });
            return listView;
        }
    }
}
