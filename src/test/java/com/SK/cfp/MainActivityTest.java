/*
 * Robolectric tests of MainActivity's navigation. They cover the drawer and home list, the login
 * prompt for account-only sections, push messages that become notifications and a toolbar unread
 * badge, and the launch extras that switch sections or open other screens. start builds the
 * activity through setup and idles the main looper so posted work finishes before any assertion.
 * setUp and tearDown clear the AppConfig and ClientSession singletons so unread counts and login
 * state do not leak between tests. Launched screens are read from the shadow activity's queue of
 * started intents, one intent per read.
 */
package com.SK.cfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.SK.cfp.gcm.GcmIntentService;
import com.SK.cfp.home.CommodityInfoActivity;
import com.SK.cfp.home.FECalendarActivity;
import com.SK.cfp.home.GlobalMsgActivity;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Assigned only by start, which is why tearDown checks it for null.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AppConfig.clearInstance();
        ClientSession.clearInstance();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppConfig.clearInstance();
        ClientSession.clearInstance();
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling runs the work posted during creation, so views and titles are in place when the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ListView contentList(MainActivity activity) {
        return activity.findViewById(R.id.main_listview);
    }

    private static String badge(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        TextView counter = toolbar.getMenu().findItem(R.id.action_counter).getActionView().findViewById(R.id.main_menu_txtCounter);
        // A hidden counter reads as the empty string, so a test can tell no badge from a count.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    @Test
    public void opensOnHomeAndTheDrawerListsTheSections() {
        MainActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_titles);

        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        assertEquals(titles.length, drawer.getAdapter().getCount());
        assertEquals(0, activity.getCurrentPosition());
        assertEquals(titles[0], activity.getTitle().toString());
        ListView home = contentList(activity);
        // The home list shows the drawer titles from the fourth one on: with N titles it has N - 3
        // rows, and its first item is titles[3].
        assertEquals(titles.length - 3, home.getAdapter().getCount());
        assertEquals(titles[3], home.getAdapter().getItem(0));

        // A click on drawer position 1 opens the login page, position 1.
        drawer.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getCurrentPosition());
        assertNotNull(activity.findViewById(R.id.login_btnLogin));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getCurrentPosition());

        // the price-alert page is an account's page: logged out, it asks for login first
        drawer.performItemClick(null, 9, 9);
        shadowOf(Looper.getMainLooper()).idle();
        // Logged out, the click does not change section; a dialog asks for login instead. Its
        // message is the section title in corner brackets followed by the loginalert_message
        // string.
        assertEquals(0, activity.getCurrentPosition());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("【" + titles[9] + "】" + activity.getString(R.string.loginalert_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button launches a new MainActivity with NavItem 1, the login page.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("com.SK.cfp.NavItem", -1));
    }

    /**
     * Builds a GCM receive intent whose message extra is a JSON array holding one object with MSG
     * set to the text, DType B1 and ID N1. GcmIntentService handles it synchronously.
     */
    private static void push(String text) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("message", "[{\"MSG\":\"" + text + "\",\"DType\":\"B1\",\"ID\":\"N1\"}]");
        Robolectric.buildIntentService(GcmIntentService.class, gcm).handleIntent();
    }

    @Test
    public void pushPostsANotificationRaisesTheCounterAndTheTrackerRedrawsTheBadge() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        push("Gold rallies");
        push("Oil slips");
        assertEquals(2, AppConfig.getInstance().getPushRealtimeNewsCount());
        // After two pushes, id 201 holds a notification and id 101 does not. That notification's
        // text starts with the second message, and its number is 2.
        assertNull(notifications.getNotification(101));
        Notification second = notifications.getNotification(201);
        assertEquals("即時新聞", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Oil slips\n(您還有2則未讀)", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, second.number);

        // The counter raised by the pushes shows on the badge as soon as the activity starts.
        MainActivity activity = start(new Intent(app, MainActivity.class));
        assertEquals("2", badge(activity));
        // A push while the activity is shown raises the badge to 3 once the looper idles, and
        // nothing is posted under id 301.
        push("Gold rallies again");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(301));
        assertEquals("3", badge(activity));
    }

    private static void assertOpened(MainActivity activity, Class<?> screen, int tab) {
        // Consumes the next started intent, so consecutive calls check launches in order; if
        // nothing was launched, the result is null and the next line throws.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(tab, started.getIntExtra("TabIndex", -1));
    }

    @Test
    public void navItemBackAndPushTapExtrasOpenTheirScreensAndTheMessageCentreListsUnreadCounts() {
        Context app = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.getInstance();
        config.init(app);
        config.setPushRealtimeNewsCount(3);
        // The message-centre row and the badge both show 99+ for counts above 99: this row's 150,
        // and the badge's total.
        config.setPushFEEventCount(150);

        // NavItem 2 opens the message centre; the Back extra C2 makes Back open FECalendarActivity
        // on tab 1, as asserted below.
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("com.SK.cfp.NavItem", 2).putExtra("Back", "C2"));
        assertEquals(2, activity.getCurrentPosition());
        ListView list = contentList(activity);
        // Adapter row 1 carries the news count of 3 set above; row 6 shows the capped 99+.
        View b1 = list.getAdapter().getView(1, null, list);
        assertEquals("即時新聞", ((TextView) b1.findViewById(R.id.message_listview_item_title)).getText().toString());
        assertEquals("3", ((TextView) b1.findViewById(R.id.message_listview_item_counter)).getText().toString());
        View c2 = list.getAdapter().getView(6, null, list);
        assertEquals("99+", ((TextView) c2.findViewById(R.id.message_listview_item_counter)).getText().toString());
        assertEquals("99+", badge(activity));
        // Tapping row 3 opens GlobalMsgActivity on tab 2.
        list.performItemClick(null, 3, 3);
        assertOpened(activity, GlobalMsgActivity.class, 2);
        activity.onBackPressed();
        assertOpened(activity, FECalendarActivity.class, 1);

        // A new intent on the running activity switches sections the same way a launch does.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("com.SK.cfp.NavItem", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getCurrentPosition());

        // a calendar or due-date tap opens its own tab and leaves no pending news item
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("com.SK.cfp.TYPE", "C1").putExtra("com.SK.cfp.ID", "C77"));
        assertNull(config.getPendingLink());
        // A C1 tap opens FECalendarActivity on tab 0 and an H3 tap opens CommodityInfoActivity on
        // tab 2; neither sets a pending link.
        assertOpened(activity, FECalendarActivity.class, 0);
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("com.SK.cfp.TYPE", "H3").putExtra("com.SK.cfp.ID", "H9"));
        assertOpened(activity, CommodityInfoActivity.class, 2);

        // A B5 tap whose ID starts with FutureNewsAD: is kept as AppConfig's pending link and
        // opens GlobalMsgActivity on tab 0.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("com.SK.cfp.TYPE", "B5").putExtra("com.SK.cfp.ID", "FutureNewsAD:ad7"));
        assertEquals("FutureNewsAD:ad7", config.getPendingLink());
        assertOpened(activity, GlobalMsgActivity.class, 0);

        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        // Tapping the badge area switches this same activity to the message centre, position 2.
        toolbar.getMenu().findItem(R.id.action_counter).getActionView().findViewById(R.id.main_menu_rlUnread).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.getCurrentPosition());
    }
}
