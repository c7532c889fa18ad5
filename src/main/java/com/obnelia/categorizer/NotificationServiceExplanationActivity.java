/*
 * Shows an explanation dialog about the notification service each time the activity resumes.
 * Before showing it, the screen size and the saved colors are copied into static fields in Utils.
 * The dialog's answer comes back through onChoseShowNotificationSettingsListener. That callback
 * may open the system notification settings for this package, and in every case it then finishes
 * the task. mSafeToCommitADialog is true only between onResume and onPause, so the dialog is
 * committed only while the activity is resumed.
 */
package com.obnelia.categorizer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;

import androidx.core.content.ContextCompat;

import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseLaunchOrSingleWidgetCategory;
import com.obnelia.categorizer.AlertDialogs.AlertDialogNotificationServiceExplanation;
import com.obnelia.categorizer.Utils.Utils;

public class NotificationServiceExplanationActivity extends Activity
implements AlertDialogNotificationServiceExplanation.OnChoseShowNotificationSettingsListener {

    /**
     * Guarded by synchronized blocks on the activity; set true in onResume and false in onPause.
     */
    private boolean mSafeToCommitADialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is set to cancelled first, and nothing in this activity changes it later.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Get width and height of display from current activity and save it in static variables
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        Utils.setFrameDialogWidth(width);
        Utils.setFrameDialogHeight(height);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // divider color
        String divider_color = "#" + Long.toHexString(ContextCompat.getColor(this, R.color
                .dividerColor) & 0xFFFFFFFFL);

        // Each saved preference wins over its default; the divider default above is masked with
        // 0xFFFFFFFFL so a negative ARGB int, e.g. -16777216, becomes the hex string "#ff000000"
        // instead of a signed value.
        Utils.setAppAndWidgetColor(
                sharedPref.getString("App color", Utils.defaultAppColor),
                sharedPref.getString("Light BG color", Utils.defaultLightBGColor),
                sharedPref.getString("Dark BG color", Utils.defaultDarkBGColor),
                sharedPref.getString("Divider color", divider_color),
                sharedPref.getString("Neutral text color", "#00000000"),
                sharedPref.getString("Widget background color", Utils.fullTransparent),
                sharedPref.getString("Widget text color", Utils.defaultWidgetTextColor));

        synchronized (this) {
            mSafeToCommitADialog = true;
        }

        AlertDialogNotificationServiceExplanation alertDialogNotificationServiceExplanation =
                AlertDialogNotificationServiceExplanation.newInstance();
        alertDialogNotificationServiceExplanation.setStyle(DialogFragment.STYLE_NORMAL,
                R.style.Base_Theme_AppCompat_Light_Dialog);
        synchronized (this) {
            // A dialog still shown, or restored after a turn, is kept rather than doubled.
            if (mSafeToCommitADialog && getFragmentManager().findFragmentByTag(
                    AlertDialogChoseLaunchOrSingleWidgetCategory.FRAGMENT_NAME) == null) {
                // Uses the category chooser's tag constant, the same tag the lookup above checks.
                alertDialogNotificationServiceExplanation.show(getFragmentManager(),
                        AlertDialogChoseLaunchOrSingleWidgetCategory.FRAGMENT_NAME);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        synchronized (this) {
            mSafeToCommitADialog = false;
        }
    }

    @Override
    public void onChoseShowNotificationSettingsListener(boolean bNotificationSettings) {

        // Ignores an answer that arrives after the activity has ended.
        if (isDestroyed() || isFinishing()) {
            return;
        }

        if (bNotificationSettings) {
            // give user the opportunity to view the app's notification settings screen
            Intent view_settings_intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            // Opens the settings screen in its own task and keeps it out of the history and the
            // recents list.
            view_settings_intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Names this package so the settings screen shows this app's notification options.
            view_settings_intent.putExtra("android.provider.extra.APP_PACKAGE",
                    getPackageName());
            startActivity(view_settings_intent);
        }

        // Runs whether or not settings were opened, finishing this activity and those below it in
        // the task with the same affinity.
        finishAffinity();
    }
}
