/*
 * Job service that turns a queued request into widget update broadcasts. enqueueWork writes the
 * new-widget flag and the widget ID into the intent and queues it. onHandleWork reads them back
 * and sends ACTION_APPWIDGET_UPDATE to SingleCategoryWidgetProvider for either that one widget or
 * all of them. For requests that are not about a new widget, it also broadcasts to WidgetProvider
 * and stores the time of that full refresh.
 */
package com.obnelia.categorizer.Widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

public class UpdateWidgetAppUserIntentService extends JobIntentService {

    /**
     * Preference key holding the time of the last full refresh in milliseconds; it is written only
     * in onHandleWork.
     */
    public static final String LAST_TIME_WIDGET_WAS_UPDATED = "Last time the widget was updated";
    /**
     * These values travel from enqueueWork to onHandleWork in the intent, so each queued job keeps
     * its own; onHandleWork reads them back into these fields.
     */
    private static final String FROM_NEW_SINGLE_WIDGET_CREATED = "From new single widget created";
    private static boolean mbFromNewSingleWidgetCreated;
    private static int mnFromSingleWidgetID;

    /**
     * Unique job ID for this service.
     */
    private static final int UNIQUE_JOB_ID = 1337;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent, boolean from_new_single_widget_created, int widget_id) {
        // The flags are written into the caller's intent, so any earlier values under these keys
        // are replaced.
        intent.putExtra(FROM_NEW_SINGLE_WIDGET_CREATED, from_new_single_widget_created);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
        enqueueWork(context, UpdateWidgetAppUserIntentService.class, UNIQUE_JOB_ID, intent);
    }

    protected final static String TAG = UpdateWidgetAppUserIntentService.class.getSimpleName();

    @Override
    protected void onHandleWork(Intent intent) {
        mbFromNewSingleWidgetCreated = intent.getBooleanExtra(FROM_NEW_SINGLE_WIDGET_CREATED, false);
        mnFromSingleWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Following lines force widget to update itself
        Intent single_widget_intent = new Intent(getApplicationContext(), SingleCategoryWidgetProvider.class);
        single_widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
        int[] single_widget_ids;
        // Only a new-widget request with a non-negative ID narrows the update to that widget. A
        // request with ID -1, or one not about a new widget, updates every single-category widget.
        if(mbFromNewSingleWidgetCreated && mnFromSingleWidgetID >= 0) {
            single_widget_ids = new int[]{mnFromSingleWidgetID};
        } else {
            single_widget_ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), SingleCategoryWidgetProvider.class));
        }
        single_widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, single_widget_ids);

        getApplicationContext().sendBroadcast(single_widget_intent);

        // If not from a newly created single widget, also update the main widgets
        if(!mbFromNewSingleWidgetCreated)  {
            Intent main_widget_intent = new Intent(getApplicationContext(), WidgetProvider.class);
            main_widget_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            int[] main_widget_ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
            main_widget_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, main_widget_ids);

            getApplicationContext().sendBroadcast(main_widget_intent);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putLong(LAST_TIME_WIDGET_WAS_UPDATED, System.currentTimeMillis());
            editor.apply();
        }
    }

}
