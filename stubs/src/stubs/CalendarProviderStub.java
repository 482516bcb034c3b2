/*
 * Holds rows per provider instance with one id counter shared by all three tables, and ignores the
 * selection, its arguments and the sort order in query, update and delete, where the device
 * calendar provider filters and sorts by them.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device calendar, the ContentProvider of authority com.android.calendar, in
 * memory: tables calendars (one local calendar), events and reminders. Insert adds a row and
 * returns its uri; query returns all rows of a table (projection honoured, no selection);
 * delete with an id uri removes that row.
 */
public final class CalendarProviderStub extends ContentProvider {
    private static final Map<String, List<String>> COLUMNS = new LinkedHashMap<>();
    static {
        COLUMNS.put("calendars", Arrays.asList("_id", "account_name", "account_type", "name", "calendar_displayName",
                "ownerAccount", "visible"));
        COLUMNS.put("events", Arrays.asList("_id", "calendar_id", "title", "description", "eventLocation", "dtstart",
                "dtend", "eventTimezone", "hasAlarm", "allDay", "account_name", "calendar_displayName", "ownerAccount"));
        COLUMNS.put("reminders", Arrays.asList("_id", "event_id", "minutes", "method"));
    }

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        for (String t : COLUMNS.keySet()) tables.put(t, new ArrayList<>());
        Map<String, Object> cal = new LinkedHashMap<>();
        cal.put("_id", nextId++);
        cal.put("account_name", "device");
        cal.put("account_type", "LOCAL");
        cal.put("name", "device");
        cal.put("calendar_displayName", "Calendar");
        cal.put("ownerAccount", "device");
        cal.put("visible", 1);
        tables.get("calendars").add(cal);
        return true;
    }

    private List<Map<String, Object>> table(Uri uri) {
        List<String> seg = uri.getPathSegments();
        List<Map<String, Object>> t = seg.isEmpty() ? null : tables.get(seg.get(0));
        if (t == null) throw new IllegalArgumentException("unknown uri " + uri);
        return t;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Map<String, Object>> rows = table(uri);
        String[] cols = projection != null ? projection : COLUMNS.get(uri.getPathSegments().get(0)).toArray(new String[0]);
        MatrixCursor c = new MatrixCursor(cols);
        for (Map<String, Object> row : rows) {
            if (uri.getPathSegments().size() > 1 && !String.valueOf(row.get("_id")).equals(uri.getLastPathSegment())) continue;
            Object[] values = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) values[i] = row.get(cols[i]);
            c.addRow(values);
        }
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<Map<String, Object>> rows = table(uri);
        Map<String, Object> row = new LinkedHashMap<>();
        long id = nextId++;
        row.put("_id", id);
        // Values are stored as given, without the device provider's checks on events such as a
        // required start time and time zone.
        for (String k : values.keySet()) row.put(k, values.get(k));
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<Map<String, Object>> rows = table(uri);
        if (uri.getPathSegments().size() < 2) {
            int n = rows.size();
            rows.clear();
            return n;
        }
        return rows.removeIf(r -> String.valueOf(r.get("_id")).equals(uri.getLastPathSegment())) ? 1 : 0;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = 0;
        for (Map<String, Object> row : table(uri)) {
            if (uri.getPathSegments().size() > 1 && !String.valueOf(row.get("_id")).equals(uri.getLastPathSegment())) continue;
            for (String k : values.keySet()) row.put(k, values.get(k));
            n++;
        }
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
