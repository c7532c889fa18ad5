/*
 * Lets the user pick the single category an app widget will show. On each resume, the activity
 * copies the screen size and the saved colors into Utils and reads the widget id from the
 * launching intent, leaving at once if the id is missing. It then loads every app in the
 * background and builds a sorted list of distinct category names. "not categorized" is added when
 * some app has no category, "all apps" is always added, and the chooser dialog is shown. The
 * chosen name is saved under a key made from the widget id, and widget update work is enqueued.
 * The activity then returns RESULT_OK with that id; every early exit leaves the RESULT_CANCELED
 * set in onCreate.
 */
package com.obnelia.categorizer;

import android.app.Activity;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;

import androidx.core.content.ContextCompat;

import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseLaunchOrSingleWidgetCategory;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.Widget.UpdateWidgetAppUserIntentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WidgetSingleCategoryConfigureActivity extends Activity
    implements AlertDialogChoseLaunchOrSingleWidgetCategory.OnChoseLaunchOrSingleWidgetCategory {

    /**
     * Stays INVALID_APPWIDGET_ID until onResume reads it from the intent extras.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * True only between onResume and onPause; onPostExecute checks it so the chooser is not
     * committed while the activity is paused.
     */
    private boolean mSafeToCommitADialog;

    /**
     * Built by LoadCategoryAppsTask: sorted category names followed by up to two fixed entries.
     */
    private ArrayList<String> mCategoryStrings;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A widget host treats a cancelled result from the configure activity as "do not add the
        // widget", so backing out of this screen adds nothing.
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

        Utils.setAppAndWidgetColor(
                sharedPref.getString("App color", Utils.defaultAppColor),
                sharedPref.getString("Light BG color", Utils.defaultLightBGColor),
                sharedPref.getString("Dark BG color", Utils.defaultDarkBGColor),
                sharedPref.getString("Divider color", divider_color),
                sharedPref.getString("Neutral text color", "#00000000"),
                sharedPref.getString("Widget background color", Utils.fullTransparent),
                sharedPref.getString("Widget text color", Utils.defaultWidgetTextColor));



        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read again on every resume, from the same launching intent.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Finishes this activity and those below it with the same affinity; the result stays
            // cancelled.
            finishAffinity();
            return;
        }



        synchronized (this) {
            mSafeToCommitADialog = true;
        }

        // Apps load off the main thread and the chooser is shown from onPostExecute; a resume
        // starts a new load unless the chooser is still shown.
        if (getFragmentManager().findFragmentByTag(AlertDialogChoseLaunchOrSingleWidgetCategory.FRAGMENT_NAME) == null) {
            // An AsyncTask can run only once, so each load needs a new task object.
            LoadCategoryAppsTask loadCategoryAppsTask = new LoadCategoryAppsTask();
            loadCategoryAppsTask.execute();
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
    public void onChoseLaunchOrSingleWidgetCategory(String category) {

        if (isDestroyed() || isFinishing()) {
            return;
        }

        // The key comes from the widget id, so each widget instance keeps its own category.
        final SharedPreferences.Editor sharedPrefEditor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        sharedPrefEditor.putString(Utils.createKeyForWidgetSharedPref(mAppWidgetId), category);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        sharedPrefEditor.apply();


        Intent callUpdateWidgetUserUseServiceIntent = new Intent(getApplicationContext(),
                UpdateWidgetAppUserIntentService.class);
        // The category is stored before the update work is enqueued.
        UpdateWidgetAppUserIntentService.enqueueWork(getApplicationContext(),
                callUpdateWidgetUserUseServiceIntent, true, mAppWidgetId);

        // Make sure we pass back the original appWidgetId

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // RESULT_OK with the original widget id tells the host that configuration is done.
        setResult(RESULT_OK, resultValue);
        finish();

    }

    public class LoadCategoryAppsTask extends AsyncTask<Void, Void, List<AppObject>> {


        @Override
        protected List<AppObject> doInBackground(Void... params) {

            ContentProviderCache contentProviderCache =
                    new ContentProviderCache(getApplicationContext());
            // Runs off the main thread; every load reads through a new ContentProviderCache.
            return contentProviderCache.getAllValues();
        }

        @Override
        protected void onPostExecute(List<AppObject> appsFromContentProvider) {

            super.onPostExecute(appsFromContentProvider);

            // The load can finish after the activity has ended, so nothing is built or shown then.
            if (isDestroyed() || isFinishing()) {
                return;
            }

            //Looks like that we have no apps

            if (appsFromContentProvider ==null || appsFromContentProvider.isEmpty()) {
                finishAffinity();
                return;
            }

            mCategoryStrings = new ArrayList<>();

            AppObject appObjectFromContentProvider;
            List<AppObject> uncategorizedApps;
            ArrayList<String> categoriesForASingleApp;
            categoriesForASingleApp = new ArrayList<>();
            uncategorizedApps = new ArrayList<>();
            int nApps;
            for (nApps = 0; nApps < appsFromContentProvider.size(); nApps++) {
                appObjectFromContentProvider = appsFromContentProvider.get(nApps);

                categoriesForASingleApp.clear();
                categoriesForASingleApp = appObjectFromContentProvider.getCategories();
                // An app with no categories is set aside so that "not categorized" can be offered
                // later.
                if (categoriesForASingleApp.isEmpty()) {
                    uncategorizedApps.add(appObjectFromContentProvider);
                    continue;
                }

                // collect each distinct category name
                for (String categoryString : categoriesForASingleApp) {
                    // Merges duplicates across apps; e.g. apps with [Games, Music], [Music] and []
                    // give [Games, Music] here, and after the steps below [Games, Music, not
                    // categorized, all apps].
                    if (!mCategoryStrings.contains(categoryString)) {
                        mCategoryStrings.add(categoryString);
                    }
                }
            }

            //no apps are categorized then there is no point in going further
            if (mCategoryStrings == null || mCategoryStrings.isEmpty()) {
                finishAffinity();
                return;
            }

            // Sorted before the fixed entries are added, so those entries always stay at the end.
            Collections.sort(mCategoryStrings, Utils.getAlphabeticalOrderComparatorForStringObject());

            // display not categorized apps
            if (!uncategorizedApps.isEmpty()) {
                mCategoryStrings.add(getApplicationContext().getResources().getString(R.string
                        .not_categorized));
            }

            // display all apps
            mCategoryStrings.add(getApplicationContext().getResources().getString(R.string
                    .all_apps));



            // The first sorted category is passed along with the full list of choices.
            AlertDialogChoseLaunchOrSingleWidgetCategory
                    alertDialogChoseLaunchOrSingleWidgetCategory =
                    AlertDialogChoseLaunchOrSingleWidgetCategory.newInstance(AlertDialogChoseLaunchOrSingleWidgetCategory.RECEIVED_FROM_SINGLE_WIDGET_CATEGORY,
                            mCategoryStrings.get(0),
                            mCategoryStrings);
            alertDialogChoseLaunchOrSingleWidgetCategory.setStyle(DialogFragment.STYLE_NORMAL,
                    R.style.Base_Theme_AppCompat_Light_Dialog);
            synchronized (this) {
                // If the activity was paused in the meantime, nothing is shown; the next onResume
                // finds no chooser by its tag and starts a new load.
                if (mSafeToCommitADialog) {
                    alertDialogChoseLaunchOrSingleWidgetCategory
                            .show(getFragmentManager(),
                                    AlertDialogChoseLaunchOrSingleWidgetCategory.FRAGMENT_NAME);
                }
            }

        }
    }

}
