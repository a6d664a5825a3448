/*
 * Checks SettingsActivity. Its spinners list only visible calendars, after a blank entry. OK
 * writes every choice to the default preferences and finishes, while Cancel finishes without
 * writing. A MainActivity already showing a month recolors its days after OK.
 */
package jp.gr.java_conf.jiraiya.workdaycalendar;

import static calendarstub.CalendarProvider.addAllDayEvent;
import static calendarstub.CalendarProvider.addCalendar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class SettingsActivityTest extends AppTest {

    /** Presses OK (0) or Cancel (1), the buttons below the privacy note. */
    private static void press(SettingsActivity settings, int button) {
        // The button row is the last child of the layout holding the privacy note; within it OK is
        // child 0 and Cancel child 1.
        ViewGroup content = (ViewGroup) settings.findViewById(R.id.privacy_policy).getParent();
        ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(button).performClick();
        // Runs what the click posted, so finishing and the stored preferences are visible to the
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The spinner's items in order, each read as a String name.
     */
    private static String[] entries(Spinner spinner) {
        String[] entries = new String[spinner.getCount()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = (String) spinner.getItemAtPosition(i);
        }
        return entries;
    }

    @Test
    public void okStoresTheChoicesAndTheCalendarFollows() {
        ContentResolver resolver = app.getContentResolver();
        addCalendar(resolver, "Private", true);
        // Holidays is the second calendar added; with the blank entry first, it sits at spinner
        // position 2.
        long holidays = addCalendar(resolver, "Holidays", true);
        addAllDayEvent(resolver, holidays, "Holiday: sports day", "2026-10-12", "2026-10-13");
        MainActivity main = start().get();
        CalendarView october = show(main, Calendar.OCTOBER);
        // No holiday calendar is chosen yet, so October 12, a Monday, is black.
        assertEquals(Color.BLACK, dayColor(october, 12));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings screen is built from the intent that the menu item started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.application_version)).getText().toString());
        ((CheckBox) settings.findViewById(R.id.cb_dayofweek_sunday)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.spinner_holiday1)).setSelection(2);
        ((TextView) settings.findViewById(R.id.editText_holiday1)).setText("Holiday");
        press(settings, 0);

        assertTrue(settings.isFinishing());
        assertEquals("Holidays", prefs().getString(app.getString(R.string.key_holiday1_calendarname), null));
        assertEquals(String.valueOf(holidays), prefs().getString(app.getString(R.string.key_holiday1_calendarid), null));
        assertEquals("Holiday", prefs().getString(app.getString(R.string.key_holiday1_prefix), null));
        // The unchosen workday calendar is stored as an empty string rather than left absent.
        assertEquals("", prefs().getString(app.getString(R.string.key_workday_calendarid), null));
        // The same view, captured before settings opened, is now red on the 12th through the
        // holiday event and on the 4th, a Sunday, through the checkbox.
        assertEquals(Color.RED, dayColor(october, 12));
        assertEquals(Color.RED, dayColor(october, 4));

        // Opened again, it shows what was stored.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_dayofweek_sunday)).isChecked());
        assertEquals("Holidays", ((Spinner) settings.findViewById(R.id.spinner_holiday1)).getSelectedItem());
        assertEquals("Holiday", ((TextView) settings.findViewById(R.id.editText_holiday1)).getText().toString());
    }

    @Test
    public void hiddenCalendarsAreNotListedAndCancelStoresNothing() {
        ContentResolver resolver = app.getContentResolver();
        addCalendar(resolver, "Work", true);
        addCalendar(resolver, "Hidden", false);
        // Hidden, with id 2, is stored as the second holiday calendar even though it is not
        // visible.
        prefs().edit().putString(app.getString(R.string.key_holiday2_calendarname), "Hidden")
                .putString(app.getString(R.string.key_holiday2_calendarid), "2").commit();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner holiday2 = settings.findViewById(R.id.spinner_holiday2);
        // Only the blank entry and the visible Work calendar are listed; the stored Hidden name
        // matches neither, so the blank entry is selected.
        assertEquals("[, Work]", java.util.Arrays.toString(entries(holiday2)));
        assertEquals("", holiday2.getSelectedItem());
        ((CheckBox) settings.findViewById(R.id.cb_dayofweek_monday)).setChecked(true);
        press(settings, 1);
        assertTrue(settings.isFinishing());
        // Cancel leaves even the Monday checkbox unwritten.
        assertFalse(prefs().contains(app.getString(R.string.key_dayofweek_monday)));

        // A stored name that no visible calendar has is saved as blank, with an empty id.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // OK with nothing changed writes the blank selection back over the stored Hidden choice.
        press(settings, 0);
        assertEquals("", prefs().getString(app.getString(R.string.key_holiday2_calendarname), null));
        assertEquals("", prefs().getString(app.getString(R.string.key_holiday2_calendarid), null));
    }
}
