/*
 * Checks four tabbed screens reached from MainActivity's drawer, and the push settings page, under
 * Robolectric. DeviceTabHost's empty shadows let TabHost run its framework code. Each screen is
 * opened with displayView and then built from the intent MainActivity started. tabs() switches
 * through the tabs and collects the URL argument each fragment received, to compare with
 * AppConfig. Other tests cover the login prompt on a logged-out tab, the push broadcast that sets
 * NotificationTracker's flags, and how the settings page sends, loads and keeps the push bitmask
 * through StubServer.
 */
package com.SK.cfp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.adapter.GcmSettingExpandableAdapter;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.model.Category;
import com.SK.cfp.model.ProductItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubs.AppHost;
import stubs.StubServer;

/** Commodity info, TX daily, OS daily and IA area tabs, and the push settings page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceTabHost.class, DeviceTabHost.DeviceTabSpec.class})
public class InfoScreensTest {

    // Built fresh in setUp for every test.
    private MainActivity main;

    @Before
    public void setUp() {
        AppHost.setUp();
        AppConfig.clearInstance();
        ClientSession.clearInstance();
        // The same reset FeCalendarTest uses, so an alert left by an earlier test cannot hide the
        // login prompt.
        FeCalendarTest.forgetShownAlert();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the drawer position's screen and returns the arguments each tab's fragment got. */
    private <T extends FragmentActivity> Bundle[] tabs(int position, Class<T> screen, int count) {
        // displayView only records a started intent; the screen's activity is built from it on the
        // next line.
        main.displayView(position, 0);
        T activity = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        Bundle[] args = new Bundle[count];
        for (int i = 0; i < count; i++) {
            // Each tab is made current before its fragment is looked up by the current tab's tag.
            tabHost.setCurrentTab(i);
            args[i] = activity.getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag()).getArguments();
        }
        return args;
    }

    @Test
    public void eachTabShowsItsPage() {
        AppConfig config = AppConfig.getInstance();
        // Drawer positions 5 to 8 open the commodity, TX, OS and IA screens, with 3, 3, 2 and 4
        // tabs checked.
        Bundle[] commodity = tabs(5, CommodityInfoActivity.class, 3);
        assertEquals(config.getProdSpecUrl(), commodity[0].getString("URL"));
        assertEquals(config.getNewsUrl(), commodity[1].getString("URL"));
        assertEquals(config.getLastTradeUrl(), commodity[2].getString("URL"));

        Bundle[] tx = tabs(6, TXDailyReportActivity.class, 3);
        assertEquals(config.getPdfTcUrl(), tx[0].getString("URL"));
        assertEquals(config.getTxCounterUrl(), tx[1].getString("URL"));
        assertEquals(config.getCapitalImUrl(), tx[2].getString("URL"));

        Bundle[] os = tabs(7, OSDailyReportActivity.class, 2);
        assertEquals(config.getPdfFc1Url(), os[0].getString("URL"));
        assertEquals(config.getPdfFc2Url(), os[1].getString("URL"));

        Bundle[] ia = tabs(8, IAAreaActivity.class, 4);
        assertEquals(config.getClassPageUrl(), ia[0].getString("URL"));
        assertEquals(config.getClassPage2Url(), ia[1].getString("URL"));
        assertEquals(config.getTechEventUrl(), ia[2].getString("URL"));
        assertEquals(config.getTechEventDefaultUrl(), ia[3].getString("URL"));
    }

    @Test
    public void agreementTabAsksForLoginWhenLoggedOut() {
        main.displayView(8, 0);
        Activity activity = Robolectric.buildActivity(IAAreaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        // The fifth IA tab, past the four eachTabShowsItsPage reads; when logged out it shows an
        // alert titled with loginalert_title.
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.loginalert_title), alert.getTitle().toString());
        // The positive button leads to login, which starts MainActivity with NavItem 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short loop run lets the click's work finish before the started intent is read.
        AppHost.waitFor(() -> false, 50);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("com.SK.cfp.NavItem", 0));
    }

    @Test
    public void pushTickReloadsTheDailyReportAndEndsThePoll() {
        main.displayView(6, 0);
        TXDailyReportActivity activity = Robolectric.buildActivity(TXDailyReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The flag is cleared first so the assertion proves the broadcast set it again.
        NotificationTracker.delaying = false;
        // A local PUSH broadcast reaches the open screen; afterwards delaying must be on and
        // polling off.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.SK.cfp.PUSH"));
        AppHost.waitFor(() -> false, 50);
        assertTrue(NotificationTracker.delaying);
        assertFalse(NotificationTracker.polling);
    }

    @Test
    public void pushTickOnATabWithNothingToReloadEndsThePoll() {
        main.displayView(4, 0);
        FECalendarActivity activity = Robolectric.buildActivity(FECalendarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Both flags start in a known state so the assertions below show what the broadcast
        // changed on this tab.
        NotificationTracker.delaying = false;
        NotificationTracker.polling = false;
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.SK.cfp.PUSH"));
        AppHost.waitFor(() -> false, 50);
        assertTrue(NotificationTracker.delaying);
        assertFalse(NotificationTracker.polling);
    }

    private GCMSettingActivity openPushSettings() {
        main.displayView(11, 0);
        GCMSettingActivity activity = Robolectric.buildActivity(GCMSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // One second of loop time lets the page's first load finish before its list is read.
        AppHost.waitFor(() -> false, 1000);
        return activity;
    }

    @Test
    public void pushSettingsFollowAndStoreTheServersBitmask() {
        // With the demo credentials set, both the send and the load reach the server for that id.
        ClientSession.getInstance().setLoginId(StubServer.DEMO_ID);
        ClientSession.getInstance().setLoginPw(StubServer.DEMO_PW);
        GCMSettingActivity activity = openPushSettings();
        ExpandableListView list = activity.findViewById(R.id.gcmsetting_expandablelistView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // untick financial events (C2, 32) and send the ticked categories: 2+4+8+16+64+128
        CheckBox c2 = adapter.getChildView(1, 1, false, null, list).findViewById(R.id.gcmsetting_listview_item_check);
        // Unticks the C2 row, group 1 child 1, so the mask sent leaves out its 32.
        c2.performClick();
        activity.findViewById(R.id.gcmsetting_btnSend).performClick();
        // The device keeps the sent mask, and the stub must hold 222 for the demo id as well.
        assertTrue(AppHost.waitFor(() -> AppConfig.getInstance().getPushSetting() == 222, 10000));
        assertEquals(Integer.valueOf(222), StubServer.start().pushOption(StubServer.DEMO_ID));
        AppHost.waitFor(() -> false, 200);
        // The alert left after sending is dismissed before the page is opened again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // a device with the default setting takes the server's mask when the page opens
        AppConfig.getInstance().setPushSetting(4094);
        // On this second open, the mask loaded from the server unticks C2 (group 1, child 1) while
        // group 1 child 0 stays ticked.
        activity = openPushSettings();
        ExpandableListAdapter reloaded = ((ExpandableListView) activity.findViewById(R.id.gcmsetting_expandablelistView)).getExpandableListAdapter();
        assertTrue(AppHost.waitFor(() -> !((ProductItem) reloaded.getChild(1, 1)).isSelected(), 10000));
        assertTrue(((ProductItem) reloaded.getChild(1, 0)).isSelected());
    }

    @Test
    public void pushSettingsKeepTheDevicesTicksWhenTheLoadFailsAndTakeAHeaderTickOfAnEmptyCategory() {
        // The same default mask, but no login this time, so the page's load is refused.
        AppConfig.getInstance().setPushSetting(4094);
        // logged out, the gateway refuses the load
        GCMSettingActivity activity = openPushSettings();
        // Waits until the latest dialog has closed, which means the failed load has ended.
        assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        ExpandableListView list = activity.findViewById(R.id.gcmsetting_expandablelistView);
        // C2 is still ticked, so the device's own mask was kept.
        assertTrue(((ProductItem) list.getExpandableListAdapter().getChild(1, 1)).isSelected());

        // An adapter over a single category with no children; ticking its header checkbox must not
        // fail and must expand the group.
        ArrayList<Category> groups = new ArrayList<>();
        groups.add(new Category("empty"));
        new GcmSettingExpandableAdapter(activity, groups).getGroupView(0, true, null, list)
                .findViewById(R.id.gcmsetting_listview_header_check).performClick();
        assertTrue(groups.get(0).isExpanded());
    }
}
