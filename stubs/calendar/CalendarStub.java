/*
 * Serves calendar queries from an in-memory list and gives each event its position plus one as
 * EVENT_ID; unlike the Android provider, its update and delete change nothing and return 0.
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the device's calendar: a ContentProvider for CalendarContract.AUTHORITY that keeps
 *  inserted events in memory and answers Instances queries (instances/when/BEGIN/END) with those
 *  overlapping the range; no recurrence, selection or sort order. */
public class CalendarStub extends ContentProvider {

    private final List<ContentValues> events = new ArrayList<>();

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        events.add(new ContentValues(values));
        return ContentUris.withAppendedId(Events.CONTENT_URI, events.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();   // instances, when, BEGIN, END
        long from = Long.parseLong(path.get(2)), to = Long.parseLong(path.get(3));
        MatrixCursor c = new MatrixCursor(projection);
        for (int i = 0; i < events.size(); i++) {
            ContentValues e = events.get(i);
            long start = e.getAsLong(Events.DTSTART);
            long end = e.containsKey(Events.DTEND) ? e.getAsLong(Events.DTEND) : start;
            if (start > to || end < from) continue;
            MatrixCursor.RowBuilder row = c.newRow();
            for (String col : projection)
                row.add(Instances.EVENT_ID.equals(col) ? i + 1 : Instances.BEGIN.equals(col) ? start
                        : Instances.END.equals(col) ? end : e.get(col));
        }
        return c;
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }
}
