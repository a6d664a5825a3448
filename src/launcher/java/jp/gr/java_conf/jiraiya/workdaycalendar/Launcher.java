/*
 * Runs the whole app once on Robolectric's native graphics at a 360 by 640 dp xhdpi screen, so the
 * drawn bitmap holds real pixels at that size. The steps must come in this order. The provider has
 * to be registered before load() inserts through the resolver. The data must be in before setup(),
 * so the activity's first queries already find it. The permission answer can only follow setup(),
 * because the request is made while the activity starts.
 */
package jp.gr.java_conf.jiraiya.workdaycalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import calendarstub.CalendarProvider;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as a device would: loads stubs/calendars.tsv into the calendar
 * provider stand-in, opens the launcher activity, allows the calendar access it asks for, and
 * writes what the screen then shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        load(app.getContentResolver(), Paths.get("stubs", "calendars.tsv"));

        // The launcher activity is found from the manifest through the package's launch intent and
        // loaded by its class name; a package without one gives a null intent and fails on the
        // next line.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> main = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before drawing.
        ActivityController<Activity> controller = Robolectric.buildActivity(main, launch).setup();

        // The user allows what the activity asks for.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Null when the activity asked for nothing; the screen is then drawn as it is.
        if (request != null) {
            // The permissions are granted before the callback runs, so a check made inside it
            // finds them held; the result array has one PERMISSION_GRANTED per requested name.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            // Runs the work the callback posted to the main looper before the screen is captured.
            ShadowLooper.idleMainLooper();
        }

        View screen = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, since FileOutputStream does not create folders;
        // the quality of 100 is ignored for PNG, which is lossless.
        Path png = Paths.get("target", "screen.png").toAbsolutePath();
        try (OutputStream out = new FileOutputStream(png.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    /**
     * Each line is split on tabs: either calendar, name and a visibility that is 1 or anything
     * else, or event, n, title, first date and exclusive end date, where n counts the file's
     * calendar lines from 1. So event 2 takes calendarIds.get(1), the id of the second calendar
     * line, which must come earlier in the file. Lines with any other first field, blank ones
     * included, are skipped.
     */
    private static void load(ContentResolver resolver, Path file) throws Exception {
        List<Long> calendarIds = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String[] f = line.split("\t");
            if (f[0].equals("calendar")) {
                calendarIds.add(CalendarProvider.addCalendar(resolver, f[1], f[2].equals("1")));
            } else if (f[0].equals("event")) {
                long calendarId = calendarIds.get(Integer.parseInt(f[1]) - 1);
                CalendarProvider.addAllDayEvent(resolver, calendarId, f[2], f[3], f[4]);
            }
        }
    }
}
