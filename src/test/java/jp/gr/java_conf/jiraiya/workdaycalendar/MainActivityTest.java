/*
 * Drives MainActivity through its start, the calendar permission's refusals and grant, flings that
 * turn pages in four directions, and menu items that change the month layout. Permission answers
 * go through the started-activity queue, which is how Robolectric routes requestPermissions.
 * Dialogs are answered through their positive button. Two tests set the month layout up front
 * under the preference key MainViewLayout.
 */
package jp.gr.java_conf.jiraiya.workdaycalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends AppTest {

    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR};

    @Test
    public void startShowsTheCurrentMonth() {
        MainActivity activity = start().get();
        CalendarView view = activity.findViewById(R.id.calendarView_p0_1);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.MONTH), view.getDisplayedMonth().get(Calendar.MONTH));
        assertEquals(now.get(Calendar.YEAR), view.getDisplayedMonth().get(Calendar.YEAR));
        TextView today = cell(view, now.get(Calendar.DAY_OF_MONTH));
        // Today's cell has a cyan background, and the year label of page 0 shows the current year.
        assertEquals(Color.CYAN, ((ColorDrawable) today.getBackground()).getColor());
        assertEquals(String.valueOf(now.get(Calendar.YEAR)),
                ((TextView) activity.findViewById(R.id.year_p0)).getText().toString());
    }

    /** The positive button of the dialog shown last, and the message above its privacy note. */
    private static String clickDialogOk() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView privacy = dialog.findViewById(R.id.privacy_policy);
        // The message is the first child of the privacy note's parent, read before the click
        // dismisses the dialog.
        String message = ((TextView) ((ViewGroup) privacy.getParent()).getChildAt(0)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as a new request or finishing, before the test goes on.
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** The system's answer to the permission request started last, given as a device gives it. */
    private static void answer(MainActivity activity, int result) {
        // Robolectric sends requestPermissions as an activity started for result. Peeking leaves
        // that intent queued. receiveResult then delivers the extras as the result of the request
        // that intent carries.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", CALENDAR)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refusedAtFirstThenAllowedShowsTheCalendar() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(first.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
        // No view flipper yet: the calendar layout is not shown while access is missing.
        assertNull(first.get().findViewById(R.id.viewflipper));
        // Refused: the system now wants a rationale, and the app explains and closes.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALENDAR[0], true);
        answer(first.get(), PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.message_nopermission), clickDialogOk());
        assertTrue(first.get().isFinishing());

        // Started again, it explains first; OK asks through ConfirmClickListener, and the user allows.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // The rationale flag set above still holds, so this start shows the explanation before any
        // request.
        assertNull(shadowOf(second.get()).getLastRequestedPermission());
        assertEquals(app.getString(R.string.message_requestpermission), clickDialogOk());
        // OK asks again, with request code 1.
        assertEquals(1, shadowOf(second.get()).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(CALENDAR);
        answer(second.get(), PackageManager.PERMISSION_GRANTED);
        // After the grant the calendar appears, opened at the current month.
        CalendarView view = second.get().findViewById(R.id.calendarView_p0_1);
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), view.getDisplayedMonth().get(Calendar.MONTH));
    }

    @Test
    public void refusedWithoutRationaleOrWithAnotherCode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The empty screen takes touches and menu items before any answer.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Counts the dialogs so far; an answer under request code 2, which is not the app's code,
        // must add none.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onRequestPermissionsResult(2, CALENDAR, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Denied while no rationale is wanted, which is Robolectric's default, the app explains,
        // and OK sends the user to the app's settings.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.message_requestpermission), clickDialogOk());
        // Last the app's details settings; before it the request from OK and the one from the start.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        int requests = 0;
        // getNextStartedActivity takes intents from the newest backwards until none is left; both
        // requests are still queued because answer() only peeks.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; requests++) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, i.getAction());
        }
        assertEquals(2, requests);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings screen is opened for this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * Calls onFling directly with velocities of 20 times the move. A move from x 50 to 300 gives
     * 5000 across, and one from y 100 to 90 gives -200. The call must report the fling as handled.
     */
    private static void fling(MainActivity activity, float fromX, float fromY, float toX, float toY) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0);
        MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, toY, 0);
        assertTrue(activity.onFling(down, up, (toX - fromX) * 20, (toY - fromY) * 20));
    }

    private static String shownMonth(MainActivity activity, int view) {
        Calendar month = ((CalendarView) activity.findViewById(
                MainActivity.calendarViewIds[activity.pageIndex][view])).getDisplayedMonth();
        // Calendar counts months from 0, so January shows as 2027-1.
        return month.get(Calendar.YEAR) + "-" + (month.get(Calendar.MONTH) + 1);
    }

    @Test
    public void flingsTurnPagesEachWay() {
        // Six months per page, stored under the key the activity reads as it starts.
        prefs().edit().putInt("MainViewLayout", R.layout.activity_main6months).commit();
        MainActivity activity = start().get();
        // September 1, 2026 lands on the page that starts in July, as the first month rounds down
        // to January or July; the fling then moves on to January 2027.
        show(activity, Calendar.SEPTEMBER);
        ViewFlipper flipper = activity.findViewById(R.id.viewflipper);

        // A finger's fling from right to left reaches onFling through onTouchEvent.
        for (int i = 0; i <= 5; i++) {
            // x goes from 300 down to 50 in steps of 50 over 50 ms: a down, four moves and an up,
            // 250 pixels leftwards in all.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.onTouchEvent(MotionEvent.obtain(0, i * 10, action, 300 - i * 50, 100, 0));
        }
        assertEquals("2027-1", shownMonth(activity, 0));
        // Two pages alternate in the flipper: the next block of months is drawn on page 1, with
        // its own year label.
        assertEquals(1, flipper.getDisplayedChild());
        assertSame(activity.inRightToLeft, flipper.getInAnimation());
        assertEquals("2027", ((TextView) activity.findViewById(R.id.year_p1)).getText().toString());
        // A mostly rightward fling goes back six months.
        fling(activity, 50, 100, 300, 90);
        assertEquals("2026-7", shownMonth(activity, 0));
        assertSame(activity.outLeftToRight, flipper.getOutAnimation());
        // An upward fling, 300 pixels against 10 across, moves forward just as a leftward one
        // does.
        fling(activity, 100, 400, 110, 100);
        assertEquals("2027-1", shownMonth(activity, 0));
        assertSame(activity.inBottomToTop, flipper.getInAnimation());
        // A downward fling goes back, and the flipper returns to page 0.
        fling(activity, 100, 100, 90, 400);
        assertEquals("2026-7", shownMonth(activity, 0));
        assertSame(activity.outTopToBottom, flipper.getOutAnimation());
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void menuLayoutIsKeptOverARestartAndTodayReturns() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // A leftward fling first moves off the current month, so action_today has a change to
        // undo.
        fling(activity, 300, 100, 50, 100);
        shadowOf(activity).clickMenuItem(R.id.action_today);
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), activity.calendar.get(Calendar.MONTH));
        shadowOf(activity).clickMenuItem(R.id.action_view_1year);
        // The 1-year layout shows January to December of the year on page 0.
        assertEquals(12, activity.getMonthsPerPage());
        assertEquals(Calendar.JANUARY, ((CalendarView) activity.findViewById(R.id.calendarView_p0_1)).getDisplayedMonth().get(Calendar.MONTH));
        assertEquals(Calendar.DECEMBER, ((CalendarView) activity.findViewById(R.id.calendarView_p0_12)).getDisplayedMonth().get(Calendar.MONTH));
        // The full teardown ends the first activity, so the restart reads the layout from the
        // stored preference rather than from the old instance.
        controller.pause().stop().destroy();

        MainActivity restarted = start().get();
        assertEquals(R.layout.activity_main1year, restarted.viewLayout);
        // Page 1 of the 1-year layout also has a twelfth view.
        assertTrue(restarted.findViewById(R.id.calendarView_p1_12) instanceof CalendarView);
    }

    @Test
    public void firstMonthRoundsDownAndUnknownLayoutFallsBack() {
        // An id that matches no known layout falls back to the 1-month layout.
        prefs().edit().putInt("MainViewLayout", 12345).commit();
        MainActivity activity = start().get();
        assertEquals(R.layout.activity_main1month, activity.viewLayout);
        assertEquals(1, activity.getMonthsPerPage());

        shadowOf(activity).clickMenuItem(R.id.action_view_6months);
        Calendar august = Calendar.getInstance();
        august.set(2026, Calendar.AUGUST, 31);
        // August 31 rounds down to July. The 31st checks that the later views keep their own
        // months, since a 31st carried into September would roll over into October.
        activity.updateCalendarViews(august);
        assertEquals("2026-7", shownMonth(activity, 0));
        assertEquals("2026-12", shownMonth(activity, 5));
    }
}
