package jp.gr.java_conf.jiraiya.workdaycalendar;

import static calendarstub.CalendarProvider.addAllDayEvent;
import static calendarstub.CalendarProvider.addCalendar;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import app.prefs.CalendarSettings;

import calendarstub.CalendarProvider;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HolidaysTest extends AppTest {

    /** Stores the three calendars' ids and prefixes as SettingsActivity stores them. */
    private void settings(long holiday1, String prefix1, long holiday2, String prefix2, long workday, String prefix3) {
        // Ids and prefixes alternate: slot i takes values[2 * i] and values[2 * i + 1], slots 0
        // and 1 being the holiday calendars and slot 2 the workday one.
        String[] values = {id(holiday1), prefix1, id(holiday2), prefix2, id(workday), prefix3};
        for (int i = 0; i < 3; i++) {
            // commit() writes at once, so the activity started afterwards reads the values.
            prefs().edit()
                    .putString(app.getString(CalendarSettings.holidayIdKeys[i]), values[2 * i])
                    .putString(app.getString(CalendarSettings.holidayPrefixKeys[i]), values[2 * i + 1])
                    .commit();
        }
    }

    private static String id(long id) {
        // A negative id stands for no calendar chosen and is stored as an empty string.
        return id < 0 ? "" : String.valueOf(id);
    }

    /** The first CalendarView of a started MainActivity, showing the given month of 2026. */
    private CalendarView month(int month) {
        return show(start().get(), month);
    }

    @Test
    public void weekdaysAndHolidayEventsAreRedAndWorkdayEventsBlack() {
        ContentResolver resolver = app.getContentResolver();
        long holidays = addCalendar(resolver, "Holidays", true);
        long company = addCalendar(resolver, "Company", true);
        long shifts = addCalendar(resolver, "Shifts", true);
        addAllDayEvent(resolver, holidays, "Holiday: spring", "2026-03-04", "2026-03-05");
        addAllDayEvent(resolver, company, "Closed", "2026-03-10", "2026-03-12");
        addAllDayEvent(resolver, shifts, "Work: stocktaking", "2026-03-07", "2026-03-08");
        addAllDayEvent(resolver, shifts, "Work: audit", "2026-03-11", "2026-03-12");
        // Company's empty prefix makes every one of its events count, whatever the title.
        settings(holidays, "Holiday", company, "", shifts, "Work");
        prefs().edit().putBoolean(app.getString(R.string.key_dayofweek_saturday), true).commit();

        // March 2026 starts on a Sunday.
        CalendarView march = month(Calendar.MARCH);
        // The event covers only March 4, since its end date is exclusive.
        assertEquals(Color.RED, dayColor(march, 4));
        assertEquals(Color.BLACK, dayColor(march, 5));
        // Closed covers the 10th and 11th, but the 11th is black because the workday event that
        // day wins over it.
        assertEquals(Color.RED, dayColor(march, 10));
        assertEquals(Color.BLACK, dayColor(march, 11));
        assertEquals(Color.BLACK, dayColor(march, 12));
        // The 7th and 14th are Saturdays, off through the setting; the 7th is black because of its
        // Work event.
        assertEquals(Color.BLACK, dayColor(march, 7));
        assertEquals(Color.RED, dayColor(march, 14));
    }

    @Test
    public void prefixMonthEdgesAndEmptyIds() {
        ContentResolver resolver = app.getContentResolver();
        long holidays = addCalendar(resolver, "Holidays", true);
        addAllDayEvent(resolver, holidays, "Meeting", "2026-03-16", "2026-03-17");
        addAllDayEvent(resolver, holidays, "Holiday: bridge", "2026-02-27", "2026-03-03");
        addAllDayEvent(resolver, holidays, null, "2026-03-18", "2026-03-19");
        settings(holidays, "Holiday", -1, "", -1, "");

        CalendarView march = month(Calendar.MARCH);
        // Meeting lacks the prefix, so the 16th stays black. The bridge runs from February 27 to
        // March 2, which leaves March 3 black. The event without a title, on the 18th, stays black
        // without failing.
        assertEquals(Color.BLACK, dayColor(march, 16));
        assertEquals(Color.RED, dayColor(march, 1));
        assertEquals(Color.RED, dayColor(march, 2));
        assertEquals(Color.BLACK, dayColor(march, 3));
        assertEquals(Color.BLACK, dayColor(march, 18));
        CalendarView february = month(Calendar.FEBRUARY);
        // The bridge starts on February 27, so on the February page the 26th is black and the 27th
        // and 28th are red.
        assertEquals(Color.BLACK, dayColor(february, 26));
        assertEquals(Color.RED, dayColor(february, 27));
        assertEquals(Color.RED, dayColor(february, 28));
        // Under daylight saving a day at a month's end stays within its month.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        addAllDayEvent(resolver, holidays, "Holiday: summer", "2026-07-31", "2026-08-01");
        // The event is stored from UTC midnight of July 31, which in New York summer time is the
        // evening of July 30. Even so, only July 31 is expected red and August 1 black.
        assertEquals(Color.RED, dayColor(month(Calendar.JULY), 31));
        assertEquals(Color.BLACK, dayColor(month(Calendar.AUGUST), 1));

        // Only the one calendar with an id is asked for its events.
        Counting.queries = 0;
        // Registering again under the same authority sends the next activity's queries to
        // Counting.
        Robolectric.setupContentProvider(Counting.class, CalendarProvider.AUTHORITY);
        month(Calendar.MARCH);
        assertEquals(2, Counting.queries);
    }

    public static class Counting extends CalendarProvider {
        static int queries;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            queries++;
            return super.query(uri, projection, selection, args, order);
        }
    }
}
