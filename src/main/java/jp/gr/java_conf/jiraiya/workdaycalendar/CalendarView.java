/*
 * Draws one month as a vertical grid: an optional title, an optional row of weekday names, then
 * six rows of seven day cells with Sunday first. The constructor reads layout attributes, loads
 * CalendarSettings once and builds every child view. setYearMonth then fills the cells and must
 * run before markEvents or getDisplayedMonth are used. Day colours come from two 31-entry arrays
 * that markEvents fills from all-day events in the calendar provider: slots 0 and 1 mark holidays
 * and slot 2 marks workdays. onLayout shrinks the day text until two digits fit a cell.
 */
package jp.gr.java_conf.jiraiya.workdaycalendar;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.text.Layout;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prefs.CalendarSettings;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarView extends LinearLayout{

	public Calendar displayedMonth;
	public TextView titleView;
	public ArrayList<LinearLayout> weekRows = new ArrayList<LinearLayout>();
	public LinearLayout weekdayRow;
	public boolean[] holidayDays;
	public boolean[] workdayDays;
	public CalendarSettings settings;
	public float titleTextSize;
	public float weekdayTextSize;
	public float dayTextSize;
	public float titlePadding;
	public boolean showYear;
	public boolean showMonth;
	public boolean showWeekdays;

    public CalendarView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.setOrientation(VERTICAL);
        // Each array has one entry per day of the month, at index day minus 1. Thirty-one entries
        // cover the longest month.
        holidayDays = new boolean[31];
        workdayDays = new boolean[31];
        for (int i = 0; i<31; i++){
            holidayDays[i] = false;
            workdayDays[i] = false;
        }

        // A size of 0 means unset, and the default text size is kept.
        TypedArray values_attrs = context.obtainStyledAttributes(attrs,R.styleable.CalendarView);
        titleTextSize = values_attrs.getDimensionPixelSize(R.styleable.CalendarView_titleTextSize,0);
        weekdayTextSize = values_attrs.getDimensionPixelSize(R.styleable.CalendarView_weekdayTextSize,0);
        dayTextSize = values_attrs.getDimensionPixelSize(R.styleable.CalendarView_dayTextSize,0);
        titlePadding = values_attrs.getDimensionPixelSize(R.styleable.CalendarView_titlePadding,0);
        showYear = values_attrs.getBoolean(R.styleable.CalendarView_showYear,true);
        showMonth = values_attrs.getBoolean(R.styleable.CalendarView_showMonth,true);
        showWeekdays = values_attrs.getBoolean(R.styleable.CalendarView_showWeekdays,true);
        values_attrs.recycle();

        //Load settings
        settings = new CalendarSettings(context);
        // Settings are read only here, so a change to the preferences shows only in a newly built
        // view.
        settings.load();

        //Title
        if ((showYear) || (showMonth)) {
            titleView = new TextView(context);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            if (titleTextSize > 0) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            }
            titleView.setPadding(0, 0, 0, (int)titlePadding);
            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(titleView, titleLayoutParams);
        }

        //WeekdayRow
        if (showWeekdays) {
            weekdayRow = new LinearLayout(context);
            for (int i = 0; i < 7; i++) {
                TextView weekdayView = new TextView(context);
                weekdayView.setGravity(Gravity.CENTER_HORIZONTAL);
                if (weekdayTextSize > 0) {
                    weekdayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekdayTextSize);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1.0f;
                weekdayRow.addView(weekdayView, layoutParams);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            this.addView(weekdayRow, layoutParams);
        }

        //Week rows
        for (int i = 0; i < 6; i++) {
            LinearLayout weekRow = new LinearLayout(context);
            weekRows.add(weekRow);
            for (int j = 0; j < 7; j++) {
                TextView dayView = new TextView(context);
                dayView.setGravity(Gravity.CENTER);
                dayView.setTypeface(null, Typeface.NORMAL);
                if (dayTextSize > 0) {
                    dayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayTextSize);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1.0f;
                weekRow.addView(dayView, layoutParams);
            }
            // A height of 0 with weight 1 shares the leftover height equally among the six week
            // rows.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            layoutParams.weight = 1.0f;
            this.addView(weekRow, layoutParams);
        }
    }

    /**
     * month is zero-based, as in Calendar. clear() zeroes the time fields, so displayedMonth is
     * local midnight on the 1st, which markEvents uses as its query start.
     */
    public void setYearMonth(int year, int month){
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        displayedMonth = cal;
        //Title
        if ((showYear) || (showMonth)){
            int format = R.string.format_month_year;
            // Both flags on keeps the month-and-year format. Only one on selects the format for
            // that part alone.
            if ((!showYear) || (!showMonth)){
                if (showYear){
                    format = R.string.format_year;
                } else if (showMonth){
                    format = R.string.format_month;
                }
            }
            titleView.setText(DateFormat.format(this.getContext().getString(format),displayedMonth.getTime()).toString());
        }
        //WeekdayRow
        if (showWeekdays){
            // Setting DAY_OF_WEEK to Sunday moves the calendar to the Sunday of the current week.
            // Seven one-day steps formatted with "E" then give short weekday names from Sunday to
            // Saturday.
            Calendar weekday = Calendar.getInstance();
            weekday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

            for (int i = 0; i < 7; i++){
                TextView weekdayView = (TextView) weekdayRow.getChildAt(i);
                weekdayView.setText(DateFormat.format("E",weekday.getTime()).toString());
                weekday.add(Calendar.DATE,1);
            }
        }
        //Week rows
        for (int i = 0; i<31; i++){
            holidayDays[i] = false;
            workdayDays[i] = false;
        }
        markEvents(settings.getHolidayId(0), settings.getHolidayPrefix(0), holidayDays);
        markEvents(settings.getHolidayId(1), settings.getHolidayPrefix(1), holidayDays);
        // Workday marks are kept apart from holiday marks because they override holidays when the
        // cells are coloured below.
        markEvents(settings.getHolidayId(2), settings.getHolidayPrefix(2), workdayDays);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting SUNDAY gives the
        // number of blank cells before the 1st. For a month starting on Wednesday (4), that is 3
        // blanks.
        int blanks = displayedMonth.get(Calendar.DAY_OF_WEEK);
        int currentDay = 1;
        if (Calendar.SUNDAY > blanks) {
            blanks += 7 - Calendar.SUNDAY;
        } else {
            blanks -= Calendar.SUNDAY;
        }

        int lastDay = displayedMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar today = getTodayCalendar();
        // today_date stays 0 when another month is shown. No day number is 0, so no cell is
        // highlighted.
        int today_date = 0;
        if ((displayedMonth.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                (displayedMonth.get(Calendar.MONTH) == today.get(Calendar.MONTH))){
            today_date = today.get(Calendar.DAY_OF_MONTH);
        }
        for (int i = 0; i < 6; i++) {
            LinearLayout weekRow = weekRows.get(i);
            for (int j = 0; j < 7; j++) {
                TextView dayView = (TextView) weekRow.getChildAt(j);
                // The cells are reused between calls, so each background is reset, including the
                // trailing blank cells.
                dayView.setBackgroundColor(Color.TRANSPARENT);
                if ((i == 0) && (blanks > 0)) {
                    blanks--;
                    dayView.setText("");
                } else if (lastDay < currentDay) {
                    dayView.setText("");
                } else {
                    dayView.setText(String.valueOf(currentDay));
                    if (currentDay == today_date) {
                        dayView.setBackgroundColor(Color.CYAN);
                    } else {
                        dayView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    boolean weekDayHoliday = settings.weekdayFlags[j];
                    // currentDay is at most lastDay, which is at most 31, so currentDay-1 stays
                    // within the 31-entry arrays.
                    boolean eventHoliday = holidayDays[currentDay-1];
                    boolean eventWorkday = workdayDays[currentDay-1];
                    // A weekday flag or a holiday event makes the day red, and a workday event
                    // makes it black regardless. For example, a flagged Sunday that is also in the
                    // workday calendar is drawn black.
                    boolean dayHoliday = ((weekDayHoliday) || (eventHoliday)) && (!eventWorkday);
                    dayView.setTextColor(dayHoliday ? Color.RED : Color.BLACK);
                    currentDay++;
                }
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);
        // The text is fitted only when the size changes. Every cell has equal weight, so the first
        // cell's size stands for all 42.
        if (changed){
            TextView dayView = (TextView) weekRows.get(0).getChildAt(0);
            float viewWidth = dayView.getWidth();
            float viewHeight = dayView.getHeight();
            // The size starts at the cell height in pixels and drops by 1 px until both "00" fits
            // the width and the font line spacing fits the height. Below 2 px the loop stops
            // without a fit.
            float textSize = viewHeight;
            while (1f < textSize){
                dayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
                float textWidth = Layout.getDesiredWidth("00", dayView.getPaint());
                float textHeight = dayView.getPaint().getFontMetrics(null);
                if ((viewWidth >= textWidth) && (viewHeight >= textHeight)){
                    break;
                }
                textSize -= 1f;
            }
            // A dayTextSize set in the layout acts as an upper bound on the fitted size.
            if (dayTextSize > 0){
                textSize = Math.min(dayTextSize,textSize);
            }
            for (int i = 0; i < 6; i++) {
                LinearLayout weekRow = weekRows.get(i);
                for (int j = 0; j < 7; j++) {
                    dayView = (TextView) weekRow.getChildAt(j);
                    dayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }
    }

    /**
     * Returns local midnight today, so only the year, month and day are compared with
     * displayedMonth.
     */
    private Calendar getTodayCalendar() {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);
        today.clear();
        today.set(year, month, day);
        return today;
    }

    /**
     * Queries the calendar provider for all-day events in one calendar that overlap displayedMonth
     * and whose title starts with the prefix, then sets flags[day-1] for each covered day. An
     * empty calendarId or a null cursor marks nothing.
     */
    public final void markEvents(String calendarId, String prefix, boolean[] flags) {
        Uri contentUri = Events.CONTENT_URI;
        String[] projection = new String[]
                {
                        Events.TITLE, Events.DTSTART, Events.DTEND
                };
        if (calendarId.isEmpty()) {
            return;
        }
        // startMillis is local midnight on the 1st and endMillis is local midnight on the 1st of
        // the next month. cal is reused afterwards to step through days.
        Calendar cal = (Calendar) displayedMonth.clone();
        long startMillis = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        long endMillis = cal.getTimeInMillis();
        // All-day events are stored at UTC midnight. Adding the raw offset maps local midnight to
        // that UTC instant. At UTC+9, local midnight on the 1st plus 32,400,000 ms is UTC midnight
        // on the 1st. The raw offset excludes daylight saving, so under it these bounds may take in
        // an hour of the next or previous month; the clipping below drops that hour.
        long timezoneOffset = cal.getTimeZone().getRawOffset();
        // An event matches when it ends after the month starts and begins before the month ends.
        // The calendar id is bound as a query argument.
        String where = Events.CALENDAR_ID + " = ? and " +
                Events.ALL_DAY + " = 1 and " + Events.DTEND + " > " + (startMillis + timezoneOffset) +
                " and " + Events.DTSTART + " < " + (endMillis + timezoneOffset);
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = cr.query(contentUri, projection, where, new String[]{calendarId}, null);
        if (cursor == null) {return;}
        int titleIndex;
        int dtstartIndex;
        int dtendIndex;
        long dtstart;
        long dtend;
        long currentMillis;
        long nextMillis;
        if (cursor.moveToFirst()) {
            titleIndex = cursor.getColumnIndex(Events.TITLE);
            dtstartIndex = cursor.getColumnIndex(Events.DTSTART);
            dtendIndex = cursor.getColumnIndex(Events.DTEND);
            do {
                // An empty prefix matches every title, an unset one included.
                if ((cursor.isNull(titleIndex) ? "" : cursor.getString(titleIndex)).startsWith(prefix)) {
                    // Each date is mapped back with the offset in force on it, daylight saving
                    // included.
                    dtstart = cursor.getLong(dtstartIndex);
                    // Subtracting the offset turns a stored UTC midnight into local midnight on
                    // the same date. At UTC+9, UTC 00:00 on the 5th becomes local 00:00 on the
                    // 5th.
                    dtstart -= cal.getTimeZone().getOffset(dtstart);
                    dtend = cursor.getLong(dtendIndex);
                    dtend -= cal.getTimeZone().getOffset(dtend);
                    // Clipping to the month keeps dates from next month from wrapping onto low
                    // day-of-month indices.
                    currentMillis = Math.max(dtstart, startMillis);
                    nextMillis = Math.min(dtend, endMillis);
                    cal.setTimeInMillis(currentMillis);
                    // The loop stops before nextMillis. An event on the 5th whose end is midnight
                    // on the 6th therefore marks only the 5th.
                    while (cal.getTimeInMillis() < nextMillis) {
                        flags[cal.get(Calendar.DAY_OF_MONTH) - 1] = true;
                        cal.add(Calendar.DATE, 1);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Returns null until setYearMonth has run.
     */
    public Calendar getDisplayedMonth(){
        return displayedMonth;
    }
}
