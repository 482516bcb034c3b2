/*
 * Reads every row of the device calendar's events provider into four parallel static lists
 * (titles, start times, end times, descriptions), where one index describes one event. loadEvents
 * clears the lists and walks the cursor, turning DTSTART and DTEND into text through formatMillis.
 * It then returns the titles list itself. Callers read startTimes, endTimes and titles directly by
 * index, so each load replaces what every reader sees.
 */
package com.SK.cfp.fecalendar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CalendarEventReader {
    private static Uri eventsUri = CalendarContract.Events.CONTENT_URI;
    /**
     * Shared state: entry i of each list comes from the same cursor row, and the calendar fragment
     * reads them by that index.
     */
    public static ArrayList<String> titles, startTimes, endTimes, descriptions;

    static {
        titles = new ArrayList<>();
        startTimes = new ArrayList<>();
        endTimes  = new ArrayList<>();
        descriptions = new ArrayList<>();
    }

    public static String formatMillis(long millis) {
        // Uses the default locale and time zone. "h:mma" writes hour, minutes and an AM/PM marker,
        // e.g. "2024-03-05 9:30AM", and the fragment parses the same pattern.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd h:mma");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return formatter.format(calendar.getTime());
    }

    /**
     * Returns the static titles list object itself, so a caller's reference also shows the results
     * of later loads.
     */
    public static ArrayList<String> loadEvents(Context context) {
        titles.clear();
        startTimes.clear();
        endTimes.clear();
        descriptions.clear();
        Cursor cursor = context.getContentResolver()
                .query(eventsUri, null, null,
                        null, null);
        // These start values matter only for the first row; later rows reset start and end to ""
        // when the column is null, so a missing time never keeps the previous event's value.
        String startTime = "";
        String endTime = "";
        String description = "";
        String title;
        // With no rows, all four lists stay empty after the clears above.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            String start = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
            // The column is read as text and parsed as milliseconds since the epoch before
            // formatting.
            if (start != null) {startTime = formatMillis(Long.parseLong(start));}
            String end = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTEND));
            if (end != null) {endTime = formatMillis(Long.parseLong(end));}
            description = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
            // Read-ahead loop: it adds the row already read, then advances, so the last row is
            // stored before moveToNext returns false and breaks.
            while (true) {
                titles.add(title);
                startTimes.add(startTime);
                endTimes.add(endTime);
                descriptions.add(description);
                if (cursor.moveToNext()) {
                    title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                    start = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
                    end = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTEND));
                    description = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                    if (start != null) { startTime = formatMillis(Long.parseLong(start));
                    } else { startTime = "";}
                    if (end != null) {endTime = formatMillis(Long.parseLong(end));
                    } else { endTime = "";}
                } else { break; }
            }
        }
        cursor.close();
        return titles;
    }
}
