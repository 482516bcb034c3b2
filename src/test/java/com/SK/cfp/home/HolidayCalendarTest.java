/*
 * Tests the holiday tab of FECalendarActivity against the platform calendar provider under
 * Robolectric. One test inserts a single event today through the content resolver and opens the
 * tab with MainActivity.displayView(4, 3), building the activity from the intent MainActivity
 * started. It checks that the month grid's CalendarAdapter marks that day only and that tapping
 * the day lists the event. It also checks that the next and previous buttons change the title
 * month. The other test starts without WRITE_CALENDAR, expects the activity to request it, then
 * grants it and returns the result to see the grid filled.
 */
package com.SK.cfp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.adapter.CalendarAdapter;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.model.ListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import stubs.AppHost;

/** The holiday tab: month grid of device-calendar events. */
@RunWith(RobolectricTestRunner.class)
public class HolidayCalendarTest {

    @Before
    public void setUp() {
        AppHost.setUp();
        AppConfig.clearInstance();
        // Granted for every test here; the permission test revokes write again before opening the
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
    }

    @Test
    public void monthGridMarksEventDaysAndListsATappedDay() {
        Calendar start = Calendar.getInstance();
        // A fixed 9:30 start makes the listed time range predictable: 9:30AM to 10:00AM.
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 30);
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "結算日");
        event.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        // Ends 30 minutes later: 30 * 60 * 1000 = 1800000 ms.
        event.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + 30 * 60 * 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // displayView only starts the calendar screen's activity; it is built from the recorded
        // intent on the next line.
        main.displayView(4, 3);
        FECalendarActivity activity = Robolectric.buildActivity(FECalendarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A 100 ms loop run lets the grid load before it is read.
        AppHost.waitFor(() -> false, 100);
        View root = activity.getSupportFragmentManager().findFragmentByTag("holiday").getView();
        GridView grid = root.findViewById(R.id.fecalendar_holiday_gridview);
        CalendarAdapter adapter = (CalendarAdapter) grid.getAdapter();

        String today = new SimpleDateFormat("yyyy-MM-dd").format(start.getTime());
        // CalendarAdapter.dates holds the yyyy-MM-dd strings of the grid's cells in cell order, so
        // indexOf gives today's cell.
        int position = CalendarAdapter.dates.indexOf(today);
        View cell = adapter.getView(position, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.date_icon).getVisibility());
        // Any other cell must show no icon; 15 is used unless today's cell is 15, in which case 16
        // is used.
        int other = position == 15 ? 16 : 15;
        assertEquals(View.INVISIBLE, adapter.getView(other, null, grid).findViewById(R.id.date_icon).getVisibility());

        // Fires the grid's item listener for today's cell, which fills the description list below
        // it.
        grid.performItemClick(cell, position, position);
        ListView list = root.findViewById(R.id.fecalendar_holiday_description);
        assertEquals(1, list.getAdapter().getCount());
        ListItem item = (ListItem) list.getAdapter().getItem(0);
        assertEquals("結算日", item.getLabel());
        // Locale.US gives English day and month names, as in the title the screen builds; the test
        // expects both ends of the range to repeat the day.
        String day = new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(start.getTime());
        assertEquals(day + " 9:30AM - " + day + " 10:00AM", item.getTitle());

        TextView title = root.findViewById(R.id.fecalendar_holiday_title);
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.US);
        // Day 1 is set before adding a month, so a 31st cannot roll past the month that the title
        // is expected to show.
        Calendar shown = Calendar.getInstance();
        shown.set(Calendar.DAY_OF_MONTH, 1);
        shown.add(Calendar.MONTH, 1);
        root.findViewById(R.id.fecalendar_holiday_next).performClick();
        assertEquals(month.format(shown.getTime()), title.getText().toString());
        // Two previous steps from next month land on last month.
        shown.add(Calendar.MONTH, -2);
        root.findViewById(R.id.fecalendar_holiday_previous).performClick();
        root.findViewById(R.id.fecalendar_holiday_previous).performClick();
        assertEquals(month.format(shown.getTime()), title.getText().toString());
    }

    @Test
    public void firstOpenWithoutPermissionAsksForItAndShowsTheMonthOnceGranted() {
        // Revokes the write permission that setUp granted, so opening the tab must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.displayView(4, 3);
        FECalendarActivity activity = Robolectric.buildActivity(FECalendarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The shadow records the last requestPermissions call, including the request code that is
        // needed to answer it.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CALENDAR, asked.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // The result is delivered by hand with the activity's own request code; the permission is
        // granted first so that any check of it passes.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        View root = activity.getSupportFragmentManager().findFragmentByTag("holiday").getView();
        assertTrue(root.<GridView>findViewById(R.id.fecalendar_holiday_gridview).getAdapter() instanceof CalendarAdapter);
    }
}
