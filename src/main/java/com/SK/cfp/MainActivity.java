package com.SK.cfp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import com.SK.cfp.adapter.MessageListAdapter;
import com.SK.cfp.adapter.NavDrawerAdapter;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.AppLogger;
import com.SK.cfp.main.Centers;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.main.LoginTask;
import com.SK.cfp.model.Notice;
import com.SK.cfp.model.TradeSlot;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.news.NotificationCategory;

import java.util.ArrayList;
import java.util.Arrays;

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
    private int currentPosition = -1;
    private String back;
    private int insideTabIndex;
    private BroadcastReceiver pushReceiver;
    private BroadcastReceiver quoteReceiver;

    private final Handler loginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                ClientSession.getInstance().setEnabled(true);
                AppLogger.getInstance().initLogFile(ClientSession.getInstance().getLoginId());
                Centers.startPrecheck(getApplicationContext());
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
        config.init(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        config.setScreenWidth(metrics.widthPixels, metrics.heightPixels);
        config.setDeviceToken(getFilesDir().getAbsolutePath());
        com.SK.cfp.util.AppUtils.resetLogFile(config.getDeviceToken() + "/");
        AppLogger.getInstance().initLogFile(ClientSession.getInstance().getLoginId());

        navTitles = getResources().getStringArray(R.array.nav_drawer_titles);
        ArrayList<Notice> navItems = new ArrayList<>();
        for (String title : navTitles) {
            navItems.add(new Notice(title, R.drawable.ic_nav_item));
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.list_slidermenu);
        drawerList.setAdapter(new NavDrawerAdapter(this, navItems));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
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
                int message = "MsgPrecheckError".equals(intent.getAction()) ? R.string.precheck_error_message : R.string.quote_ready_message;
                AppUtils.showToast(MainActivity.this, getString(message), Toast.LENGTH_SHORT);
            }
        };
        IntentFilter quoteFilter = new IntentFilter("MsgPrecheckError");
        quoteFilter.addAction("MsgSolaceQuoteAllDone");
        LocalBroadcastManager.getInstance(this).registerReceiver(quoteReceiver, quoteFilter);

        String storedId = config.getDecryptedLoginId();
        String storedPw = config.getDecryptedLoginPw();
        if (storedId != null && storedPw != null) {
            login(storedId, storedPw);
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String pushType = intent.getStringExtra("com.SK.cfp.TYPE");
        if (pushType != null) {
            AppConfig.getInstance().setIpAddress(intent.getStringExtra("com.SK.cfp.ID"));
            openCategory(pushType);
            return;
        }
        back = intent.getStringExtra("Back");
        insideTabIndex = intent.getIntExtra("InsideTabIndex", 0);
        displayView(intent.getIntExtra("com.SK.cfp.NavItem", 0));
    }

    public void login(String account, String password) {
        new LoginTask(ClientSession.getInstance(), loginHandler).login(AppConfig.getInstance().getAppCode(), account, password);
    }

    public void displayView(int position) {
        displayView(position, 0);
    }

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
            default:
                return;
        }
        showFragment(position, fragment);
    }

    private void showFragment(int position, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        currentPosition = position;
        drawerList.setItemChecked(position, true);
        setTitle(navTitles[position]);
    }

    private void openSection(Class<?> activity, int tab) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("TabIndex", tab);
        startActivity(intent);
    }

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
                displayView(5, 0);
                break;
            case "D1":
                displayView(9, 0);
                break;
            default:
                displayView(2);
        }
    }

    private void goBack(String code) {
        String tab = code.substring(1);
        switch (code.charAt(0)) {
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

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else if (currentPosition == 2 && back != null && !back.isEmpty()) {
            String code = back;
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
        menu.findItem(R.id.action_delete).setVisible(false);
        View counterView = menu.findItem(R.id.action_counter).getActionView();
        TextView txtCounter = counterView.findViewById(R.id.main_menu_txtCounter);
        int count = AppConfig.getInstance().getTotalPushCount();
        txtCounter.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        txtCounter.setText(count > 99 ? "99+" : String.valueOf(count));
        counterView.findViewById(R.id.main_menu_rlUnread).setOnClickListener(v -> displayView(2));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("com.SK.cfp.PUSH"));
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
                if (!rows.get(position).isPlaceholder()) {
                    ((MainActivity) getActivity()).openCategory(rows.get(position).getProduct().toString());
                }
            });
            return listView;
        }
    }
}
