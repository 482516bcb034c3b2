/*
 * Robolectric tests drive MainActivity's calendar-sync settings page: the notify boxes, the
 * auto-sync switch and its login prompt, a sync into the system calendar, and a Google sign-in
 * through AppAuth followed by sending economic-calendar rows to the stub server. Each test starts
 * from setUp, which resets the AppHost stubs and the AppConfig and ClientSession singletons,
 * builds MainActivity and opens the page. State passes between steps only through those singletons
 * and the live views. Every helper performs one UI action and then pauses with AppHost.waitFor on
 * a condition that is never true, so pending work can run before the next assertion reads the
 * views.
 */
package com.SK.cfp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.adapter.FeCalendarAdapter;
import com.SK.cfp.fecalendar.FeCalendarFragment;
import com.SK.cfp.fragments.CalendarSyncSettingFragment;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import stubs.AppHost;
import stubs.StubServer;

/** The calendar settings page in MainActivity, Google sign-in against the stub, and sync to the chosen calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {

    /**
     * Application context, used for the shadow package manager and for querying the calendar
     * provider.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private CalendarSyncSettingFragment page;

    @Before
    public void setUp() {
        AppHost.setUp();
        // Clearing both singletons keeps stored choices and login from an earlier test out of this
        // one; the first test relies on the notify boxes starting at their default of on.
        AppConfig.clearInstance();
        ClientSession.clearInstance();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().displayView(12);
        AppHost.waitFor(() -> false, 100);
        // Read only after the pause, so the fragment opened by displayView is the one returned; it
        // is fetched again after every displayView.
        page = CalendarSyncSettingFragment.getInstance();
    }

    private void click(int id) {
        page.getView().findViewById(id).performClick();
        AppHost.waitFor(() -> false, 50);
    }

    private static void choose(int item) {
        // Assumes the list dialog the previous click opened is still the latest one Robolectric
        // recorded.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.waitFor(() -> false, 50);
    }

    private static String alertMessage() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The text is read before dismissing, so it comes from the dialog that was showing.
        String message = dialog.getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    private String text(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) page.getView().findViewById(id)).isChecked();
    }

    @Test
    public void togglesAndAutoSyncNeedsLogin() {
        // the boxes show the stored choices (on by default); a click turns each off, and the page
        // opened again shows them off
        assertTrue(checked(R.id.setting_checkboxNotifySense) && checked(R.id.setting_checkboxNotifyShock));
        click(R.id.setting_checkboxNotifySense);
        click(R.id.setting_checkboxNotifyShock);
        assertFalse(AppConfig.getInstance().isPushSense());
        assertFalse(AppConfig.getInstance().isPushShock());
        // Opening the page again shows the boxes are filled from AppConfig and not left over from
        // the old views.
        main.get().displayView(12);
        AppHost.waitFor(() -> false, 100);
        page = CalendarSyncSettingFragment.getInstance();
        assertFalse(checked(R.id.setting_checkboxNotifySense) || checked(R.id.setting_checkboxNotifyShock));

        // logged out: cancelling the login prompt turns the switch off without a second prompt
        click(R.id.switchAutomaticSyncCalendar);
        // The reference is kept so the check below can prove that no later dialog replaced it.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> false, 50);
        assertFalse(checked(R.id.switchAutomaticSyncCalendar));
        // The same dialog is still the latest, so unchecking the switch did not raise the prompt a
        // second time.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        click(R.id.switchAutomaticSyncCalendar);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> false, 50);
        // The positive answer moves MainActivity to position 1.
        assertEquals(1, main.get().getCurrentPosition());
    }

    @Test
    public void syncNowAddsThisWeeksRowsToTheSystemCalendar() {
        // Both calendar permissions are granted so the sync can write to CalendarContract without
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        // The stub's demo credentials and an enabled session let the switch turn on without the
        // login prompt.
        ClientSession.getInstance().setLoginId(StubServer.DEMO_ID);
        ClientSession.getInstance().setLoginPw(StubServer.DEMO_PW);
        ClientSession.getInstance().setEnabled(true);
        click(R.id.switchAutomaticSyncCalendar);
        click(R.id.layout_AutoSyncImmediately);
        // Sync pressed before any selector has been chosen only yields this alert.
        assertEquals("目前尚有選項未做選擇", alertMessage());

        // Item 0 of the target list is the system calendar, as the label check below confirms;
        // then item 0 of the calendar list and item 1 of the importance list.
        click(R.id.txtCalender);
        choose(0);
        click(R.id.layout_AutoSyncCalendarSelector);
        choose(0);
        click(R.id.layout_AutoSyncImportanceSelector);
        choose(1);
        assertEquals("系統行事曆", text(R.id.txttCalenderChoice));
        click(R.id.layout_AutoSyncImmediately);
        // Waits up to 10000 for the label to read "上次同步時間: " plus a yyyy/MM/dd HH:mm stamp, which
        // appears once the sync has finished.
        assertTrue(AppHost.waitFor(() -> text(R.id.setting_txt_AutoSyncImmediately).matches("上次同步時間: \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"), 10000));

        Calendar monday = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves to Monday of the current week, leaving the time of day
        // unchanged; only the yyyy-MM-dd date is compared with the week stored under the system
        // calendar's name at index 0.
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(monday.getTime()), AppConfig.getInstance().getAutoSyncWeek("系統行事曆", 0));
        // The query covers every event in the provider; try-with-resources closes the cursor.
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            assertTrue(events.getCount() > 0);
            while (events.moveToNext()) {
                // importance 高 only: the stub's high rows are US ones
                assertTrue(events.getString(events.getColumnIndex(CalendarContract.Events.TITLE)).startsWith("(美國)"));
            }
        }
    }

    /** A browser for AppAuth to pick, as a device has one. */
    private void installBrowser() {
        // AppAuth needs an installed activity that answers http and https VIEW intents in the
        // BROWSABLE category, so one is registered here with a package name, version and
        // signature.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.versionName = "1.0";
        browser.signatures = new Signature[] {new Signature("0102")};
        pm.installPackage(browser);
        ComponentName activity = new ComponentName("org.example.browser", "org.example.browser.Browser");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void googleSignInThenCheckedRowsGoToGoogleCalendar() throws Exception {
        installBrowser();
        click(R.id.txtCalender);
        choose(1);
        // AppAuth opens the stub's sign-in page in the browser; the page redirects back with a code
        ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        // The intent started by the auth activity carries the stub's sign-in URL.
        Uri signIn = shadowOf(auth.get()).getNextStartedActivity().getData();
        HttpURLConnection connection = (HttpURLConnection) new URL(signIn.toString()).openConnection();
        // Redirects are not followed, so the 302 response's Location header, which holds the code,
        // can be read directly.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        // The redirect is delivered to the receiver as a VIEW intent, as a browser would deliver
        // it.
        RedirectUriReceiverActivity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, redirect)).create().get();
        // The receiver forwards the response to the auth activity; pausing and resuming it lets
        // the activity handle the new intent and start the completion intent.
        auth.newIntent(shadowOf(receiver).getNextStartedActivity()).pause().resume();
        Intent completion = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals("com.SK.cfp.HANDLE_AUTHORIZATION_RESPONSE", completion.getAction());
        // Passing the completion intent to MainActivity finishes sign-in, after which the target
        // label switches to Google行事曆.
        main.newIntent(completion);
        assertTrue(AppHost.waitFor(() -> text(R.id.txttCalenderChoice).equals("Google行事曆"), 10000));

        // the economic calendar's checked rows go to Google Calendar
        main.get().displayView(4, 0);
        // displayView(4, 0) starts FECalendarActivity, which is built from the intent that
        // MainActivity started.
        FECalendarActivity calendar = Robolectric.buildActivity(FECalendarActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        FeCalendarFragment fragment = (FeCalendarFragment) calendar.getSupportFragmentManager().findFragmentByTag("fecalendar");
        // The adapter is set only once the rows have loaded, so the checks below wait for it.
        assertTrue(AppHost.waitFor(() -> fragment.getView().<android.widget.ListView>findViewById(R.id.fe_calendar_listView).getAdapter() instanceof FeCalendarAdapter, 10000));
        // The total box checks the rows, and their count gives the number of events the sync is
        // expected to add.
        fragment.getView().findViewById(R.id.fe_calendar_cbTotal).performClick();
        int checked = ((FeCalendarAdapter) fragment.getView().<android.widget.ListView>findViewById(R.id.fe_calendar_listView).getAdapter()).getCheckedPositions().size();
        // The count is taken before the sync, so the final check counts only the events this sync
        // added.
        int before = StubServer.start().googleEvents().size();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        choose(1);
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("已增加到行事曆"), 10000));
        // Each checked row adds exactly one Google event; with 7 rows checked and 3 events already
        // there, the stub holds 10.
        assertEquals(before + checked, StubServer.start().googleEvents().size());
    }
}
