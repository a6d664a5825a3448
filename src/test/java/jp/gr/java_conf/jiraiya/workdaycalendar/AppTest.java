package jp.gr.java_conf.jiraiya.workdaycalendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import calendarstub.CalendarProvider;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the app's tests share: the calendar provider stand-in, Tokyo's time zone, and starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    private TimeZone zone;

    @Before
    public void setUpApp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts MainActivity with calendar access granted. */
    protected ActivityController<MainActivity> start() {
        // Granting before setup lets the activity find access already held, so it shows the
        // calendar without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Shows the given month of 2026 through updateCalendarViews; returns the page's first view. */
    protected static CalendarView show(MainActivity activity, int month) {
        // Changes the activity's own Calendar field, with the month counted from 0 as Calendar
        // constants are, before the views are redrawn from it.
        activity.calendar.set(2026, month, 1);
        activity.updateCalendarViews(activity.calendar);
        return activity.findViewById(MainActivity.calendarViewIds[activity.pageIndex][0]);
    }

    /** The cell that shows the given day. */
    protected static TextView cell(CalendarView view, int day) {
        // Matches cells by their text, scanning rows top to bottom, and returns the first cell
        // that reads the day number.
        for (LinearLayout row : view.weekRows) {
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView cell = (TextView) row.getChildAt(i);
                if (cell.getText().toString().equals(String.valueOf(day))) {
                    return cell;
                }
            }
        }
        // A missing day fails the test instead of returning null.
        throw new AssertionError("No day " + day);
    }

    protected static int dayColor(CalendarView view, int day) {
        return cell(view, day).getCurrentTextColor();
    }
}
