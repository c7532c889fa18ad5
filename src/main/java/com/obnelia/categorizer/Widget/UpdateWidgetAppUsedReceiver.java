/*
 * Broadcast receiver that refreshes the widgets only while the app sort type is most used or
 * recently used, since only those orders change when apps are used. If usage stats can be read, it
 * asks for a refresh only when some app was moved to the foreground within the last check
 * interval. If they cannot be read, it saves A-Z as the sort type and refreshes anyway, so the
 * widgets re-sort. A refresh is queued through UpdateWidgetAppUserIntentService for all widgets;
 * for any other sort type nothing happens.
 */
package com.obnelia.categorizer.Widget;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class UpdateWidgetAppUsedReceiver extends BroadcastReceiver {

    protected final static String TAG = UpdateWidgetAppUsedReceiver.class.getSimpleName();

    // Custom action and request code to uniquely identify this alarm
    public static final String ACTION = "com.obnelia.categorizer.CHECK_APPS_USED";
    public static final int REQUEST_CODE = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sort_string = prefs.getString("App category sort type", context.getResources().getString(R.string.a_z));
        boolean shouldSchedule = false;

        // Other sort types do not depend on app usage, so the receiver does nothing for them.
        if(sort_string.compareToIgnoreCase(context.getResources().getString(R.string.most_used)) == 0 ||
                sort_string.compareToIgnoreCase(context.getResources().getString(R.string.recently_used)) == 0) {

            long begginTime = 1l * Utils.nIntervalToCheckAndUpdateWidgetStats_ms;
            long endTime = System.currentTimeMillis();
            long intervalTime = begginTime / 3l;
            UsageStatsManager myUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            {
                // Usage stats are only available when access to them was granted
                shouldSchedule = myUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, intervalTime, endTime).size() > 0;
            }

            {
                if(shouldSchedule) {
                    shouldSchedule = false;

                    // Look for an app brought to the foreground
                    UsageEvents queryEvents = myUsageStatsManager.queryEvents(endTime - Utils.nIntervalToCheckAndUpdateWidgetStats_ms, endTime);
                    UsageEvents.Event event = new UsageEvents.Event();

                    while (queryEvents.getNextEvent(event)) {
                        if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            shouldSchedule = true;
                            break;
                        }
                    }
                } else {
                    // Without stats the usage-based sort cannot work. A-Z is saved in its place,
                    // and the refresh still runs so the widgets pick up the new order.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    sort_string = context.getResources().getString(R.string.a_z);
                    editor.putString("App category sort type", sort_string);
                    editor.apply();
                    shouldSchedule = true;
                }
            }

            if(shouldSchedule) {
                Intent single_widget_intent = new Intent(context, UpdateWidgetAppUserIntentService.class);
                // Passing false with ID -1 requests a full refresh: every single-category widget,
                // the main widgets and the timestamp of the last update.
                UpdateWidgetAppUserIntentService.enqueueWork(context, single_widget_intent, false, -1);
            }
        }
    }
}
