/*
 * On an unlock or boot broadcast, the receiver reschedules a repeating alarm that broadcasts to
 * UpdateWidgetAppUsedReceiver, then asks Utils to start the package-watching foreground service if
 * needed. startAlarm and cancelAlarm build the same PendingIntent from the same target class,
 * UpdateWidgetAppUsedReceiver.REQUEST_CODE and flags. That is why the cancel done first in
 * startAlarm matches the alarm scheduled before.
 */
package com.obnelia.categorizer.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnelia.categorizer.Widget.UpdateWidgetAppUsedReceiver;

// On user unlock or device boot, schedules the repeating alarm that updates the widget stats.
public class DeviceUserPresentOrBootCompleteReceiver  extends BroadcastReceiver {
    protected final static String TAG = "DeviceUserPresentOrBootCompleteReceiver";

    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            startAlarm(context);

            // Start service that will run even when app is killed/closed.
            Utils.startPackageAddedRemovedOrReplacedForegroundServiceIfNeeded(context);
        }
    }

    public static void startAlarm(Context context) {
        // Cancelling first means the call can be repeated on every unlock and still leaves a
        // single alarm scheduled.
        cancelAlarm(context);

        final AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent outIntent = new Intent(context.getApplicationContext(), UpdateWidgetAppUsedReceiver.class);
        // We assign a different ID to this intent than on "PackageAddedRemovedOrReplacedForegroundService.java".
        final PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), UpdateWidgetAppUsedReceiver.REQUEST_CODE, outIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A first trigger at elapsed time 0 is already past, so the first update fires right away.
        // ELAPSED_REALTIME does not wake a sleeping device, and the inexact mode lets the system
        // batch later runs.
        m.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, Utils.nIntervalToCheckAndUpdateWidgetStats_ms, pIntent);
    }

    public static void cancelAlarm(Context context) {
        Intent outIntent = new Intent(context.getApplicationContext(), UpdateWidgetAppUsedReceiver.class);
        // FLAG_UPDATE_CURRENT returns the existing PendingIntent for this target and request code,
        // or creates one, so the same identity is cancelled here.
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, UpdateWidgetAppUsedReceiver.REQUEST_CODE, outIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);

        if (pIntent != null) {
            // This cancels the PendingIntent token itself as well as the alarm, so no stale token
            // is kept by the system.
            pIntent.cancel();
        }
    }
}
