/*
 * Robolectric tests that open GlobalMsgActivity on one of its news tabs, wait for that tab's list
 * to fill from the stub host, and check row titles, the per-tab unread counters in AppConfig,
 * pull-to-refresh, the no-network alert and the unread badge's round trip through MainActivity.
 * Before each test, setUp resets the stub host and both singletons and closes any dialog AppUtils
 * still holds; tearDown dismisses the latest alert. The static helpers freshApp, closeLeftDialog,
 * open, list and title are shared with WebPagesTest. Lists load asynchronously, so every check on
 * list contents goes through AppHost.waitFor with a timeout.
 */
package com.SK.cfp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.home.GlobalMsgActivity;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.model.KeyValueRecord;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;

/** The news tabs of GlobalMsgActivity against the stub's push-message gateway (stubs/data/news.txt). */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

    @Before
    public void setUp() {
        // The reset comes first, so each test starts with fresh counters and a session that has
        // not logged in; only then is a dialog from an earlier test closed.
        freshApp();
        closeLeftDialog();
    }

    @After
    public void tearDown() {
        // Dismisses whatever alert the test left on screen so it cannot sit over the next test's
        // views.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) dialog.dismiss();
    }

    /** The stubs and host, and a new AppConfig and ClientSession (the singletons outlive a test). */
    static void freshApp() {
        AppHost.setUp();
        // clearInstance drops each singleton, so the next getInstance builds a new one, and init
        // then loads the new AppConfig from the Robolectric application.
        AppConfig.clearInstance();
        ClientSession.clearInstance();
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** AppUtils shows one dialog at a time; one left open by an earlier test would hide the next. */
    static void closeLeftDialog() {
        try {
            // The field is private, so it is read by reflection, and get(null) works because it is
            // static. A renamed or missing field fails the test as an AssertionError instead of
            // being silently skipped.
            Field field = AppUtils.class.getDeclaredField("currentDialog");
            field.setAccessible(true);
            if (field.get(null) != null) ((Dialog) field.get(null)).dismiss();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static GlobalMsgActivity open(int tab) {
        // setup() drives the activity through create, start, resume and visible, so the tab
        // fragments and their views exist when this returns. The tab to show goes in as the
        // TabIndex extra.
        return Robolectric.buildActivity(GlobalMsgActivity.class, new Intent().putExtra("TabIndex", tab)).setup().get();
    }

    static ListView list(GlobalMsgActivity activity, String tag) {
        // Finds the tab's fragment by its tag in the tab manager. getView() is only non-null
        // because open has already laid the activity out.
        return activity.getTabManager().getTabInfos().get(tag).getFragment().getView().findViewById(R.id.listview_listview);
    }

    static String title(ListView listView, int position) {
        // Every item in these lists is expected to be a KeyValueRecord; any other item type fails
        // the cast.
        return ((KeyValueRecord) listView.getAdapter().getItem(position)).getTitle();
    }

    private static void drag(ListView listView, float fromY, float toY, int action) {
        long t = SystemClock.uptimeMillis();
        // A down event carries fromY and every other action carries toY, all at x = 10, with the
        // down time equal to the event time.
        MotionEvent event = MotionEvent.obtain(t, t, action, 10, action == MotionEvent.ACTION_DOWN ? fromY : toY, 0);
        listView.dispatchTouchEvent(event);
        // MotionEvent.obtain takes the event from a shared pool, so it is recycled once the list
        // has handled it.
        event.recycle();
    }

    @Test
    public void realtimeNewsShowsItsWindowAddsOlderRowsAtTheBottomResetsItsCountAndRefreshesOnPull() {
        // The realtime counter is seeded with 4, so the later 0 shows that opening the tab cleared
        // it.
        AppConfig.getInstance().setPushRealtimeNewsCount(4);
        GlobalMsgActivity activity = open(0);
        ListView listView = list(activity, "realtimenews");
        // the first 7 hours: five B1 rows, newest first; the whole list shows, so the next 7 hours
        // are loaded below them
        assertTrue(AppHost.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() >= 7, 20000));
        // Rows 0 and 4 are the newest and oldest of the first window, and row 5 is the first row
        // of the older load appended below it.
        assertEquals("美國非農就業人數優於預期", title(listView, 0));
        assertEquals("台股夜盤量縮整理", title(listView, 4));
        assertEquals("黃金期貨區間震盪", title(listView, 5));
        assertEquals(0, AppConfig.getInstance().getPushRealtimeNewsCount());
        // getView with a null convertView inflates a new row, so the date is checked as the
        // adapter formats it: a four-digit year date, anything, then hh:mm:ss.
        TextView date = listView.getAdapter().getView(0, null, listView).findViewById(R.id.hotinfo_listview_item_date);
        assertTrue(date.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d.*\\d\\d:\\d\\d:\\d\\d"));

        // The adapter is kept so a refresh can be recognised as a new adapter instance rather than
        // by a change in row count.
        ListAdapter before = listView.getAdapter();
        // A pull is a down at y = 100, two moves to 700 and then 900, and an up at 900, an
        // 800-pixel drag downward.
        drag(listView, 100, 100, MotionEvent.ACTION_DOWN);
        drag(listView, 100, 700, MotionEvent.ACTION_MOVE);
        drag(listView, 100, 900, MotionEvent.ACTION_MOVE);
        drag(listView, 100, 900, MotionEvent.ACTION_UP);
        // After the refresh, a new adapter again holds at least the five rows of the first window,
        // headed by the same newest title.
        assertTrue(AppHost.waitFor(() -> listView.getAdapter() != before && listView.getAdapter().getCount() >= 5, 20000));
        assertEquals("美國非農就業人數優於預期", title(listView, 0));
    }

    @Test
    public void capitalViewsAndHotCommodityTabsListTheirOwnRowsAndResetTheirCounts() {
        // Both counters are seeded with non-zero values, so reading 0 afterwards proves each tab
        // cleared its own counter.
        AppConfig.getInstance().setPushViewsCount(2);
        AppConfig.getInstance().setPushHotCommodityCount(3);
        GlobalMsgActivity activity = open(1);
        ListView views = list(activity, "capitalviews");
        assertTrue(AppHost.waitFor(() -> views.getAdapter() != null && views.getAdapter().getCount() >= 6, 20000));
        assertEquals("遠帆觀點：美股高檔震盪", title(views, 0));
        // Every row, not only the first, must come from the views feed, so rows from another tab
        // cannot have leaked into this list.
        for (int i = 0; i < views.getAdapter().getCount(); i++) {
            assertTrue(title(views, i).startsWith("遠帆觀點"));
        }
        assertEquals(0, AppConfig.getInstance().getPushViewsCount());

        // A second activity is opened on tab 2 while the first one stays alive, and the hot
        // commodity counter is checked on its own.
        ListView hot = list(open(2), "hotcommodity");
        assertTrue(AppHost.waitFor(() -> hot.getAdapter() != null && hot.getAdapter().getCount() >= 6, 20000));
        assertEquals("熱門商品：小S&P", title(hot, 0));
        assertEquals(0, AppConfig.getInstance().getPushHotCommodityCount());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aListShorterThanTheScreenStopsAtTheOldestDateAndStillRefreshesOnPull() {
        // With the h2000dp qualifier the screen is tall enough for all nine rows, so the list
        // keeps fetching older months until the gateway has nothing more.
        GlobalMsgActivity activity = open(2);
        ListView listView = list(activity, "hotcommodity");
        View loading = activity.getTabManager().getTabInfos().get("hotcommodity").getFragment().getView().findViewById(R.id.listview_rlLoding);
        // each month's rows reach the list's count at once, so a layout between the fetches finds them
        assertTrue(AppHost.waitFor(() -> {
            // This is checked on every poll: the ListView's own count must match its adapter's
            // count. A mismatch throws out of the wait at once instead of letting it time out.
            if (listView.getAdapter() != null) assertEquals(listView.getAdapter().getCount(), listView.getCount());
            // The wait ends only when all three hold together: the no-more-data toast, the loading
            // footer gone, and exactly 9 rows. The 60-second limit covers the several fetches this
            // takes.
            return "No more data!!".equals(ShadowToast.getTextOfLatestToast())
                    && loading.getVisibility() == View.GONE && listView.getAdapter().getCount() == 9;
        }, 60000));
        ListAdapter before = listView.getAdapter();
        drag(listView, 100, 100, MotionEvent.ACTION_DOWN);
        drag(listView, 100, 700, MotionEvent.ACTION_MOVE);
        drag(listView, 100, 900, MotionEvent.ACTION_MOVE);
        drag(listView, 100, 900, MotionEvent.ACTION_UP);
        // Here only a new adapter is required, because a list that stopped at its oldest date must
        // still refresh when pulled.
        assertTrue(AppHost.waitFor(() -> listView.getAdapter() != before, 20000));
    }

    @Test
    public void withoutNetworkOpeningARowShowsTheNetworkMessage() {
        GlobalMsgActivity activity = open(0);
        ListView listView = list(activity, "realtimenews");
        assertTrue(AppHost.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() >= 5, 20000));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after the rows have loaded, so only the click sees no active
        // network.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The click is made with a null view and id 0 at position 0, as a tap on the first row.
        listView.performItemClick(null, 0, 0);
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未偵測到可用網路，請開啟網路連線以查詢資料", shadowOf(dialog).getMessage().toString());
        // No alternate fragment exists for the tab, so the row's detail page was never opened.
        assertEquals(null, activity.getTabManager().getTabInfos().get("realtimenews").getAltFragment());
    }

    @Test
    public void badgeShowsTheUnreadCountAndTheMessageCentresBackReturnsToTheTab() {
        // Only the FE calendar counter is seeded, with 5, and the badge is expected to show that 5
        // while tab 2 is on screen.
        AppConfig.getInstance().setPushFECalendarCount(5);
        GlobalMsgActivity activity = open(2);
        // The options menu that holds the counter and unread views is rebuilt, and the wait below
        // covers it being built later.
        activity.invalidateOptionsMenu();
        assertTrue(AppHost.waitFor(() -> activity.findViewById(R.id.main_menu_txtCounter) != null
                && "5".equals(((TextView) activity.findViewById(R.id.main_menu_txtCounter)).getText().toString()), 5000));
        activity.findViewById(R.id.main_menu_rlUnread).performClick();
        // Robolectric only records the started intent, so the message centre is built from it by
        // hand after its NavItem of 2 is checked.
        Intent centre = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, centre.getIntExtra("com.SK.cfp.NavItem", -1));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, centre).setup().get();
        assertEquals(2, main.getCurrentPosition());
        // Back from the message centre starts GlobalMsgActivity again, carrying TabIndex 2, the
        // tab the badge was pressed on.
        main.onBackPressed();
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(GlobalMsgActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("TabIndex", -1));
    }
}
