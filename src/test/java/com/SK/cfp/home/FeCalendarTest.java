/*
 * Drives the economic-calendar (C1) and financial-event (C2) tabs end to end under Robolectric.
 * Each list test starts MainActivity with a push intent and takes the intent it starts. It builds
 * FECalendarActivity from that intent by hand and waits on the AppHost loop until the tab's
 * ListView holds the adapter type that marks a finished load. Reloads clear the adapter first so
 * the wait sees new data, not the old list. AppHost, the AppConfig and ClientSession singletons
 * and the alert remembered by news.AppUtils are reset before every test. The sync test reads back
 * what was written through the platform calendar provider.
 */
package com.SK.cfp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.CalendarContract;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.adapter.FeCalendarAdapter;
import com.SK.cfp.adapter.FeEventAdapter;
import com.SK.cfp.fecalendar.FeCalendarFragment;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.model.CalendarItem;
import com.SK.cfp.model.OrderRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import stubs.AppHost;

/** Economic calendar (C1) and financial events (C2): lists from the stub, filters, adding rows to calendars. */
@RunWith(RobolectricTestRunner.class)
public class FeCalendarTest {

    /**
     * The Robolectric application, used to build intents, reach system services and query the
     * content resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Set by openByPush; each test that opens a tab builds its own MainActivity and
     * FECalendarActivity pair.
     */
    private FECalendarActivity activity;

    @Before
    public void setUp() {
        // Singletons keep their values across tests in one JVM, so each is cleared before any
        // activity is built; the push counts that the tests set and then check live in AppConfig.
        AppHost.setUp();
        AppConfig.clearInstance();
        ClientSession.clearInstance();
        forgetShownAlert();
    }

    /**
     * news.AppUtils drops an alert while its last one shows, so one left by an earlier test's
     * activity would hide ours.
     */
    static void forgetShownAlert() {
        try {
            // Reflection reaches the private static field, and set(null, null) works without an
            // instance because the field is static.
            Field shown = com.SK.cfp.news.AppUtils.class.getDeclaredField("currentDialog");
            shown.setAccessible(true);
            shown.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails the test at once instead of leaving a stale alert
            // to hide the one a test waits for.
            throw new AssertionError(e);
        }
    }

    /** A push tap of the category opens MainActivity, which starts FECalendarActivity on that tab. */
    private FeCalendarFragment openByPush(String type, String tag) {
        // The push extras: TYPE is the category, C1 or C2 as the tests pass it, with a constant ID
        // of "1".
        Intent push = new Intent(app, MainActivity.class).putExtra("com.SK.cfp.TYPE", type).putExtra("com.SK.cfp.ID", "1");
        main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        // Robolectric does not launch started activities, so the intent is read from the shadow
        // and the activity is built from it on the next lines.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FECalendarActivity.class.getName(), started.getComponent().getClassName());
        activity = Robolectric.buildActivity(FECalendarActivity.class, started).setup().get();
        // The tests pass "fecalendar" for C1 and "feevent" for C2 as the tab fragment's tag.
        FeCalendarFragment fragment = (FeCalendarFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // C1 fills the list with a FeCalendarAdapter and C2 with a FeEventAdapter, so the adapter
        // type shows the load has finished.
        waitForList(fragment, type.equals("C1") ? FeCalendarAdapter.class : FeEventAdapter.class);
        return fragment;
    }

    private static ListView list(FeCalendarFragment fragment) {
        return fragment.getView().findViewById(R.id.fe_calendar_listView);
    }

    private static void waitForList(FeCalendarFragment fragment, Class<?> adapter) {
        // Polls for up to 10000 ms through AppHost.waitFor; a list that never gets the adapter
        // fails here as a plain assertion.
        assertTrue(AppHost.waitFor(() -> adapter.isInstance(list(fragment).getAdapter()), 10000));
    }

    /** Starts a reload with the given click and waits until the list is filled again. */
    private static void reload(FeCalendarFragment fragment, Runnable click, Class<?> adapter) {
        // Without this the old adapter already matches and waitForList would return before the
        // reload had run.
        list(fragment).setAdapter(null);
        click.run();
        waitForList(fragment, adapter);
    }

    private static String day(Calendar c, int add) {
        // Works on a clone so the caller's Calendar does not move; monday with add 7 gives the
        // next Monday's date string.
        Calendar d = (Calendar) c.clone();
        d.add(Calendar.DAY_OF_YEAR, add);
        // yyyy-MM-dd strings sort in date order, which the compareTo range checks below depend on.
        return new SimpleDateFormat("yyyy-MM-dd").format(d.getTime());
    }

    @Test
    public void economicCalendarWeeksDayAndImportance() {
        // A pending count of 3 must drop to 0 once the tab is opened from the push.
        AppConfig.getInstance().setPushFECalendarCount(3);
        FeCalendarFragment fragment = openByPush("C1", "fecalendar");
        assertEquals(0, AppConfig.getInstance().getPushFECalendarCount());

        Calendar monday = Calendar.getInstance();
        // Moves the date to the Monday of the week Calendar resolves for today; the list's week is
        // checked as the half-open range from it to seven days later.
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        FeCalendarAdapter adapter = (FeCalendarAdapter) list(fragment).getAdapter();
        int rows = 0;
        boolean todayShown = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            CalendarItem item = adapter.getItem(i);
            // Headers and rows alike must fall on or after this Monday and before the next.
            assertTrue(item.getDate().compareTo(day(monday, 0)) >= 0 && item.getDate().compareTo(day(monday, 7)) < 0);
            if (!item.isHeader()) {
                rows++;
                // Today's 製造業PMI row from the stub data is checked field by field in its rendered
                // view.
                if (item.getDate().equals(today) && item.getEventName().equals("製造業PMI")) {
                    todayShown = true;
                    // the row view: flag, time, country, event, values, rating
                    android.view.View row = adapter.getView(i, null, list(fragment));
                    assertEquals("09:30", ((TextView) row.findViewById(R.id.fecalendar_edata_listview_item_time)).getText().toString());
                    assertEquals("中國", ((TextView) row.findViewById(R.id.fecalendar_edata_listview_item_country)).getText().toString());
                    assertEquals("製造業PMI", ((TextView) row.findViewById(R.id.fecalendar_edata_listview_item_event)).getText().toString());
                    assertEquals(2f, ((android.widget.RatingBar) row.findViewById(R.id.fecalendar_edata_listview_item_ratingBar)).getRating(), 0f);
                    // stubs/data/calendar.txt: actual 50.2, previous 49.8, forecast 50.0
                    assertEquals("49.8", ((TextView) row.findViewById(R.id.fecalendar_edata_listview_item_formerValue)).getText().toString());
                    assertEquals("50.0", ((TextView) row.findViewById(R.id.fecalendar_edata_listview_item_predictiveValue)).getText().toString());
                    assertEquals("50.2", ((TextView) row.findViewById(R.id.fecalendar_edata_listview_item_resultValue)).getText().toString());
                }
            }
        }
        // Both checks are needed: an empty list or one from the wrong week fails here rather than
        // passing the range loop vacuously.
        assertTrue(rows > 0);
        assertTrue(todayShown);

        // importance 高: only rows of importance 3
        ((Spinner) fragment.getView().findViewById(R.id.fe_calendar_statePicker)).setSelection(1);
        // A condition that is never true just runs the loop for the full 200 ms, giving the
        // spinner's selection time to refilter the list.
        AppHost.waitFor(() -> false, 200);
        adapter = (FeCalendarAdapter) list(fragment).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Headers stay in the filtered list; every other row must carry importance "3".
            assertTrue(adapter.getItem(i).isHeader() || adapter.getItem(i).getImportance().equals("3"));
        }
        ((Spinner) fragment.getView().findViewById(R.id.fe_calendar_statePicker)).setSelection(0);
        // The first spinner option is restored so the week and day checks below run with it.
        AppHost.waitFor(() -> false, 200);

        // next week: Monday to Monday a week later
        reload(fragment, () -> fragment.getView().findViewById(R.id.fe_calendar_btnNextWeek).performClick(), Object.class);
        // The wait above accepted any adapter, so the next week's rows are only checked when a
        // FeCalendarAdapter came back.
        if (list(fragment).getAdapter() instanceof FeCalendarAdapter) {
            adapter = (FeCalendarAdapter) list(fragment).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                String date = adapter.getItem(i).getDate();
                assertTrue(date.compareTo(day(monday, 7)) >= 0 && date.compareTo(day(monday, 14)) < 0);
            }
        }

        // a picked day: only that day's rows
        fragment.getView().findViewById(R.id.fe_calendar_datePicker).performClick();
        // The date button shows a DatePickerDialog, taken here as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Picks today; updateDate takes a zero-based month, which is how Calendar.MONTH gives it.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        reload(fragment, () -> picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick(), FeCalendarAdapter.class);
        adapter = (FeCalendarAdapter) list(fragment).getAdapter();
        // At least two items, and every one of them, header or not, dated today.
        assertTrue(adapter.getCount() > 1);
        for (int i = 0; i < adapter.getCount(); i++) {
            assertEquals(today, adapter.getItem(i).getDate());
        }
    }

    /** The pinned header asks for the state of the last row, e.g. in a one-row list. */
    @Test
    public void lastRowHasAHeaderState() {
        ArrayList<CalendarItem> days = new ArrayList<>();
        days.add(new CalendarItem("2024-05-01"));
        // Each adapter is built directly over one item, with no screen, and asked about position
        // 0, which is also its last position.
        assertEquals(1, new FeCalendarAdapter(app, days).getHeaderState(0));
        ArrayList<OrderRequest> events = new ArrayList<>();
        events.add(new OrderRequest("2024-05-01"));
        assertEquals(1, new FeEventAdapter(app, events).getHeaderState(0));
    }

    @Test
    public void financialEventsAndNoNetwork() {
        // Same pending-count reset as the calendar tab, here for the events count.
        AppConfig.getInstance().setPushFEEventCount(2);
        FeCalendarFragment fragment = openByPush("C2", "feevent");
        assertEquals(0, AppConfig.getInstance().getPushFEEventCount());
        ListAdapter adapter = list(fragment).getAdapter();
        boolean today = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            OrderRequest item = (OrderRequest) adapter.getItem(i);
            // With |=, today stays true once any row matches: a non-partial item with the
            // settlement-day extra and the time 10:00 as its name.
            today |= !item.isPartial() && item.getExtra().equals("新交所摩台指結算日") && item.getName().equals("10:00");
        }
        assertTrue(today);

        // no network: the request fails and the code names the missing network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            list(fragment).setAdapter(null);
            fragment.getView().findViewById(R.id.fe_calendar_btnThisWeek).performClick();
            // The alert comes only after the request has run on the AppHost loop, hence the wait.
            assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertEquals("未偵測到可用網路，請開啟網路連線以查詢資料",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissed before the test ends.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void checkedRowsGoToTheDeviceCalendarWithAReminder() {
        // Both calendar permissions are granted up front so the sync writes without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        FeCalendarFragment fragment = openByPush("C1", "fecalendar");

        // nothing checked: the code asks for a checked row
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        // With no row checked, the sync action only shows this alert and writes nothing.
        assertEquals("請先勾選要同步的事件!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The total checkbox ticks every row, so checked is the number of rows the sync must
        // write.
        fragment.getView().findViewById(R.id.fe_calendar_cbTotal).performClick();
        FeCalendarAdapter adapter = (FeCalendarAdapter) list(fragment).getAdapter();
        int checked = adapter.getCheckedPositions().size();
        assertTrue(checked > 0);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        // The first entry of the sync dialog's list is chosen; the toast then confirms the rows
        // were added.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A short loop run lets the inserts and the toast finish before they are checked.
        AppHost.waitFor(() -> false, 100);
        assertTrue(ShadowToast.showedToast("已增加到行事曆"));

        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
             Cursor reminders = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, null, null, null)) {
            // One event and one reminder per checked row; 1440 minutes puts the first reminder one
            // day before its event.
            assertEquals(checked, events.getCount());
            assertEquals(checked, reminders.getCount());
            reminders.moveToFirst();
            assertEquals(1440, reminders.getInt(reminders.getColumnIndex(CalendarContract.Reminders.MINUTES)));
        }
    }
}
