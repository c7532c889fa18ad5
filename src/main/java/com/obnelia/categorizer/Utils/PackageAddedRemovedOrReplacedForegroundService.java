/*
 * A started service keeps a receiver for package added, removed and replaced broadcasts registered
 * while it lives, and runs in the foreground to do so. onCreate registers
 * AppPackageAddedRemovedOrUpgradeReceiver, creates the notification channel, and builds the
 * notification. onStartCommand promotes the service to foreground with that notification once,
 * guarded by mbServiceStarted, and onDestroy unregisters the receiver. START_NOT_STICKY means the
 * system does not recreate the service after killing it, so it runs again only when started again.
 */
package com.obnelia.categorizer.Utils;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.obnelia.categorizer.DBUpdateService.AppPackageAddedRemovedOrUpgradeReceiver;
import com.obnelia.categorizer.NotificationServiceExplanationActivity;
import com.obnelia.categorizer.R;

public class PackageAddedRemovedOrReplacedForegroundService extends Service {
    protected final static String TAG = "PackageAddedRemovedOrReplacedForegroundService";
    /**
     * The receiver is registered from code and is unregistered in onDestroy.
     */
    private AppPackageAddedRemovedOrUpgradeReceiver packageAddedRemovedOrReplacedReceiver;

    /**
     * The builder is created in onCreate and reused in onStartCommand. It stays null if onCreate
     * has not run.
     */
    private NotificationCompat.Builder mBuilder = null;
    /**
     * This stops startForeground from being repeated when startService is called again on a
     * running service.
     */
    private boolean mbServiceStarted = false;

    @Override
    public void onCreate() {

        IntentFilter intentFilterPackageAddedOrRemoved = new IntentFilter();
        intentFilterPackageAddedOrRemoved.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilterPackageAddedOrRemoved.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilterPackageAddedOrRemoved.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a "package:" data URI, so the filter matches none of them
        // without this scheme.
        intentFilterPackageAddedOrRemoved.addDataScheme("package");
        packageAddedRemovedOrReplacedReceiver = new
                AppPackageAddedRemovedOrUpgradeReceiver();
        registerReceiver(packageAddedRemovedOrReplacedReceiver, intentFilterPackageAddedOrRemoved);

        // Create the notification channel used by the foreground service.
        Utils.createNotificationChannelService(this.getApplicationContext());

        // Notification actions: open this app's system settings page, or the explanation screen.
        Intent intentForApplicationDetailsSettingsIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK is needed to start an activity from outside an activity. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and recent tasks.
        intentForApplicationDetailsSettingsIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The "package:" URI with this app's name selects its own details page in system settings.
        intentForApplicationDetailsSettingsIntent.setData(Uri.parse("package:" + getPackageName()));

        Intent intentForNotificationExplanationActivity = new Intent(this,
                NotificationServiceExplanationActivity.class);
        // Both notification actions use request code 33, but their intents target different
        // components, so they produce two distinct PendingIntents.
        intentForNotificationExplanationActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Set the foreground service here
        mBuilder = new NotificationCompat.Builder(this, Utils.CHANNEL_ID_SERVICE)
                .setSmallIcon(R.drawable.app_icon_notification)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(getResources().getString(R.string.package_added_removed_or_replaced_foreground_service_title)))
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .addAction(0, getResources().getString(R.string.check_app_resources_usage),
                        PendingIntent.getActivity(this, 33,
                                intentForApplicationDetailsSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, getResources().getString(R.string.check_what_is_this),
                        PendingIntent.getActivity(this, 33,
                                intentForNotificationExplanationActivity, PendingIntent.FLAG_UPDATE_CURRENT));


        // A new instance starts not in the foreground, so its first onStartCommand will call
        // startForeground.
        mbServiceStarted = false;
    }

    @Override
    public void onDestroy() {
        // This matches the registerReceiver in onCreate. Without it, the registration would
        // outlive the service.
        unregisterReceiver(packageAddedRemovedOrReplacedReceiver);
        mbServiceStarted = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mBuilder != null && mbServiceStarted == false) {
            // Notification id 102 identifies this notification. A secret visibility hides it on
            // the lock screen.
            startForeground(102, mBuilder.build());
            mbServiceStarted = true;
        }

        // After a kill by the system, the service is not restarted until someone starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

}
