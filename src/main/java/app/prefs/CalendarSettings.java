/*
 * Reads the calendar display preferences from the app's default SharedPreferences into public
 * arrays: seven weekday flags, plus a name, an id and a title prefix for each of three calendar
 * slots. The static key arrays hold string resource ids, which are turned into preference keys
 * through the context only when load() runs. Index i of each key array fills index i of the
 * matching field. Until load() is called, the flags are false and the strings are null.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.gr.java_conf.jiraiya.workdaycalendar.R;

public class CalendarSettings {

    /**
     * Ordered Sunday at 0 to Saturday at 6. CalendarView reads weekdayFlags[j] for grid column j,
     * and its columns also start on Sunday.
     */
    public static final int[] dayOfWeekKeys = new int[]
            {
                    R.string.key_dayofweek_sunday,
                    R.string.key_dayofweek_monday,
                    R.string.key_dayofweek_tuesday,
                    R.string.key_dayofweek_wednesday,
                    R.string.key_dayofweek_thursday,
                    R.string.key_dayofweek_friday,
                    R.string.key_dayofweek_saturday,
            };
    /**
     * Slots 0 and 1 are the two holiday calendars and slot 2 is the workday calendar. This array
     * and the two after it must keep the same order.
     */
    public static final int[] holidayNameKeys = new int[]
            {
                    R.string.key_holiday1_calendarname,
                    R.string.key_holiday2_calendarname,
                    R.string.key_workday_calendarname,
            };
    public static final int[] holidayIdKeys = new int[]
            {
                    R.string.key_holiday1_calendarid,
                    R.string.key_holiday2_calendarid,
                    R.string.key_workday_calendarid,
            };
    public static final int[] holidayPrefixKeys = new int[]
            {
                    R.string.key_holiday1_prefix,
                    R.string.key_holiday2_prefix,
                    R.string.key_workday_prefix,
            };
    public Context context;
    public boolean[] weekdayFlags;
    public String[] holidayNames;
    public String[] holidayIds;
    public String[] holidayPrefixes;

    public CalendarSettings(Context context){
        this.context = context;
        this.weekdayFlags = new boolean[7];
        this.holidayNames = new String[3];
        this.holidayIds = new String[3];
        this.holidayPrefixes = new String[3];
    }

    /**
     * An index outside 0..2 gives an empty string. An in-range index gives null if load() has not
     * yet run.
     */
    public String getHolidayId(int index) {
        if (0 <= index && index < 3) {
            return holidayIds[index];
        } else {
            return "";
        }
    }

    public String getHolidayPrefix(int index) {
        if (0 <= index && index < 3) {
            return holidayPrefixes[index];
        } else {
            return "";
        }
    }

    /**
     * A missing key falls back to false or to an empty string, so after this call every string
     * entry holds a value.
     */
    public void load() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < 7; i++) {
            this.weekdayFlags[i] = sp.getBoolean(context.getString(dayOfWeekKeys[i]), false);
        }
        for (int i = 0; i < 3; i++) {
            this.holidayNames[i] = sp.getString(context.getString(holidayNameKeys[i]), "");
            this.holidayIds[i] = sp.getString(context.getString(holidayIdKeys[i]), "");
            this.holidayPrefixes[i] = sp.getString(context.getString(holidayPrefixKeys[i]), "");
        }
    }
}
