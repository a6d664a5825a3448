/*
 * Keeps calendars and all-day events in SQLite behind the calendar authority, with only the
 * columns the app reads.
 */
package calendarstub;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * has none of: a ContentProvider over SQLite holding the CalendarContract tables and columns the
 * app reads. The launcher and the tests register it with Robolectric.setupContentProvider and fill
 * it through insert().
 */
public class CalendarProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                        + Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, "
                        + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                        + Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** content://com.android.calendar/calendars and /events name their tables. */
    private static String table(Uri uri) {
        // Only the first path segment is read, so a row id at the end of a URI is ignored, whereas
        // the platform provider limits a query to that row.
        String table = uri.getPathSegments().get(0);
        if (!table.equals("calendars") && !table.equals("events")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return helper.getReadableDatabase()
                .query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes always throw here, whereas the platform provider carries them out.
        throw new UnsupportedOperationException("The app only reads calendars");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app only reads calendars");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Adds a calendar and returns its id. */
    public static long addCalendar(ContentResolver resolver, String name, boolean visible) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.VISIBLE, visible ? 1 : 0);
        return Long.parseLong(resolver.insert(Calendars.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Adds an all-day event from first up to the exclusive end (dates as yyyy-MM-dd), stored at
     * UTC midnight as a device stores all-day events.
     */
    public static void addAllDayEvent(ContentResolver resolver, long calendarId, String title,
                                      String first, String end) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, LocalDate.parse(first).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        values.put(Events.DTEND, LocalDate.parse(end).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        values.put(Events.ALL_DAY, 1);
        resolver.insert(Events.CONTENT_URI, values);
    }
}
