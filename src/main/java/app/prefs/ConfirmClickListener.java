/*
 * Dialog click handler that requests the activity's permissions with the activity's request code.
 * The button pressed is ignored, and the result arrives in that activity's permission-result
 * callback.
 */
package app.prefs;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import jp.gr.java_conf.jiraiya.workdaycalendar.MainActivity;

public class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, activity.permissions, activity.permissionRequestCode);
    }

    public ConfirmClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
