/*
 * Shows one category's apps in a dialog fragment when a widget opens this activity with a category
 * name extra, and finishes at once without one. onResume starts LoadCategoryAppsTask, which reads
 * every app from ContentProviderCache off the main thread, keeps those of the category, applies
 * usage stats and sorts them; onPostExecute then shows the dialog, or finishes when nothing
 * matched. The dialog reports choices through onChoseApp, and the edit and search activities it
 * can open answer in onActivityResult. mSafeToCommitADialog is true only between onResume and
 * onPause; when it is false the dialog waits for the next resume through mbShowDialogOnResume.
 */
package com.obnelia.categorizer;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;


import com.obnelia.categorizer.AlertDialogs.AlertDialogWidgetCategory;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.InAppBilling.BillingService;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.Widget.WidgetProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Window-less host of AlertDialogWidgetCategory, opened by the widgets and by Edit for one
 * category.
 */
public class ShowAppsFromWidgetActivity extends SettingsHostActivity implements AlertDialogWidgetCategory.OnChoseApp {

    /**
     * Request codes that tell onActivityResult whether the edit or the search activity answered.
     */
    private static final int EDIT_REQUEST = 1;
    private static final int SEARCH_REQUEST = 2;

    /**
     * Filtered and sorted list set by onPostExecute; it stays null until the first load finishes,
     * and is null again when the category turned out empty.
     */
    private List<AppObject> mCategoryApps;
    /**
     * Every app from the cache, written on the background thread; startEditActivity searches it
     * for an app's first category.
     */
    private List<AppObject> mAllApps;

    private String mCategoryName;
    /**
     * Scroll target passed to the dialog; it comes from the launching intent and is replaced by a
     * search result with action 4.
     */
    private String mPackageToScroll;
    private String mActivityToScroll;
    /**
     * Sort type and usage values are written by the task's background step and read by showDialog
     * and startEditActivity.
     */
    private String mSortType;
    private boolean mbUsageStatsAvailable;
    /**
     * Negative means usage stats are unavailable, as decided in doInBackground.
     */
    private long mlTotalUsageTimeInForegroundMin;

    /**
     * True when the dialog has to be built again at the next onResume.
     */
    private boolean mbShowDialogOnResume;
    /**
     * Guards DialogFragment.show, whose fragment commit the framework rejects once the activity
     * state is saved; showDialog reads it under the same lock.
     */
    private boolean mSafeToCommitADialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCategoryName = getIntent().getStringExtra(WidgetProvider.CATEGORY_ITEM);
        mPackageToScroll = getIntent().getStringExtra(WidgetProvider.APP_PACKAGE_TO_SCROLL);
        mActivityToScroll = getIntent().getStringExtra(WidgetProvider.APP_ACTIVITY_TO_SCROLL);
        // Without a category there is nothing to load, so the activity closes before a dialog is
        // queued.
        if (mCategoryName == null) {
            finish();
            return;
        }
        mbShowDialogOnResume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        setAppColorsAndDialogSize(this);

        synchronized (this) {
            mSafeToCommitADialog = true;
        }

        // The dialog is (re)built from fresh data each time it has to come back.
        if (mbShowDialogOnResume && !isFinishing()) {
            // Clearing the flag before the load starts means another resume during loading does
            // not start a second task.
            mbShowDialogOnResume = false;
            new LoadCategoryAppsTask().execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        synchronized (this) {
            mSafeToCommitADialog = false;
        }
    }

    /**
     * The shown category's apps, loaded before the dialog is shown; null when there are none.
     */
    public List<AppObject> getCategoryApps() {
        return mCategoryApps;
    }

    @Override
    public void onChoseApp(String packageName, CharSequence activityName, int nActionToDo) {
        // The dialog can call back after finishing has begun; nothing is started then.
        if (isDestroyed() || isFinishing()) {
            return;
        }

        // Codes from the dialog: 1 closes, 2 opens edit, 5 launches the app, 6 opens search, 7
        // marks the dialog for rebuild; any other value does nothing.
        switch (nActionToDo) {
            case 1:
                finish();
                break;
            case 2:
                startEditActivity(packageName, activityName.toString());
                break;
            case 5:
                launchAppAndFinish(packageName, activityName.toString());
                break;
            case 6:
                // The help pref defaults to true, so the search help shows until the pref is
                // stored as false.
                Intent searchIntent = Utils.createIntentForSearchActivity(getApplicationContext(),
                        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Show search window help dialog", true));
                searchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(searchIntent, SEARCH_REQUEST);
                break;
            case 7:
                // The dialog is gone; it comes back at the next resume.
                mbShowDialogOnResume = true;
                break;
        }
    }

    @Override
    public void onChoseMenu(String menuItem) {
        showSettings(menuItem);
    }

    /**
     * Shows the dialog again from fresh data, so that a changed setting shows in it.
     */
    @Override
    protected void reloadAfterSettings() {
        // Dismissing and then running pending transactions removes the old fragment at once, so
        // showDialog's lookup by tag misses it and shows the new one.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(AlertDialogWidgetCategory.FRAGMENT_NAME);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
        // The new task captures mCategoryName as it is now.
        new LoadCategoryAppsTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or empty result leaves the activity and its dialog as they are.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        if (requestCode == EDIT_REQUEST) {
            // The edit activity can ask this activity to close through the Finish extra; it stays
            // open when the extra is missing.
            if (data.getBooleanExtra("Finish", false)) {
                finish();
            }
        } else if (requestCode == SEARCH_REQUEST) {
            String category = data.getStringExtra("App first category to scroll app list");
            String packageName = data.getStringExtra("App package to scroll app list");
            String activityName = data.getStringExtra("App activity to scroll app list");

            // Codes from search: 5 launches, 2 edits, 3 opens the main screen at the app, 4
            // switches the target; a missing action (0) does nothing.
            switch (data.getIntExtra("Action", 0)) {
                case 5:
                    launchAppAndFinish(packageName, activityName);
                    break;
                case 2:
                    startEditActivity(packageName, activityName);
                    break;
                case 3:
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, and this
                    // activity then finishes.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mainIntent.putExtra("App first category to scroll app list", category);
                    mainIntent.putExtra("App package to scroll app list", packageName);
                    mainIntent.putExtra("App activity to scroll app list", activityName);
                    startActivity(mainIntent);
                    finish();
                    break;
                case 4:
                    // Only stored here; a LoadCategoryAppsTask created later picks them up, while
                    // a running one keeps the category it captured.
                    mCategoryName = category;
                    mPackageToScroll = packageName;
                    mActivityToScroll = activityName;
                    break;
            }
        }
    }

    private void startEditActivity(String packageName, String activityName) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Starts as the not-categorized label; the loop replaces it with the first category of a
        // matching app that has one, and since it does not break, the last matching entry wins.
        String firstCategory = getResources().getString(R.string.not_categorized);
        for (AppObject appObject : mAllApps) {
            if (appObject.getPackageName().equals(packageName) && appObject.getActivityName().toString().equals(activityName)
                    && !appObject.getCategories().isEmpty()) {
                firstCategory = appObject.getCategories().get(0);
            }
        }
        Intent editIntent = Utils.createIntentForEditActivity(getApplicationContext(), packageName, activityName,
                firstCategory, mCategoryName,
                sharedPref.getBoolean("Show edit window help dialog", true),
                !mbUsageStatsAvailable && !sharedPref.getBoolean("Do not show Activate Stats Dialog", false),
                mSortType, BillingService.isVersionWithoutAdsOwned());
        editIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(editIntent, EDIT_REQUEST);
    }

    private void launchAppAndFinish(String packageName, String activityName) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClassName(packageName, activityName);
        // The launched app runs in its own task rather than on top of this one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
        }
        // A missing target activity is ignored, and this activity finishes either way.
        finish();
    }

    private void showDialog() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialogWidgetCategory alertDialogWidgetCategory = AlertDialogWidgetCategory.newInstance(mCategoryName,
                sharedPref.getBoolean(PREF_WIDGET_SHOW_NOTES, false),
                sharedPref.getBoolean(PREF_WIDGET_SHOW_TIMES, false),
                sharedPref.getBoolean(PREF_WIDGET_SHOW_USAGE, false),
                sharedPref.getBoolean(PREF_WIDGET_SHOW_INFO_BUTTONS, false),
                mSortType, mbUsageStatsAvailable,
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
                mlTotalUsageTimeInForegroundMin, mPackageToScroll, mActivityToScroll);
        alertDialogWidgetCategory.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
        // When not safe, the dialog is deferred to the next resume; otherwise it is shown only if
        // no fragment with that tag exists, so repeated calls do not stack two dialogs.
        synchronized (this) {
            if (!mSafeToCommitADialog) {
                mbShowDialogOnResume = true;
            } else if (getFragmentManager().findFragmentByTag(AlertDialogWidgetCategory.FRAGMENT_NAME) == null) {
                alertDialogWidgetCategory.show(getFragmentManager(), AlertDialogWidgetCategory.FRAGMENT_NAME);
            }
        }
    }

    /**
     * Loads the category's apps with their usage of the last month and sorts them as the sort type
     * pref says, then shows the dialog, or finishes when the category holds no app.
     */
    private class LoadCategoryAppsTask extends AsyncTask<Void, Void, List<AppObject>> {

        /**
         * Initialised when the task is constructed on the main thread, so later changes to
         * mCategoryName do not reach a running task.
         */
        private final String mCategory = mCategoryName;

        @Override
        protected List<AppObject> doInBackground(Void... params) {
            ContentProviderCache contentProviderCache = new ContentProviderCache(getApplicationContext());
            List<AppObject> allApps = contentProviderCache.getAllValues();
            // A null cache result becomes a null task result, and onPostExecute then finishes the
            // activity.
            if (allApps == null) {
                return null;
            }
            mAllApps = allApps;

            List<AppObject> apps;
            // Both labels are matched ignoring case; the all-apps label takes the full list as it
            // is.
            if (mCategory.equalsIgnoreCase(getResources().getString(R.string.all_apps))) {
                apps = allApps;
            } else if (mCategory.equalsIgnoreCase(getResources().getString(R.string.not_categorized))) {
                apps = new ArrayList<>();
                for (AppObject appObject : allApps) {
                    if (appObject.getCategories().isEmpty()) {
                        apps.add(appObject);
                    }
                }
            } else {
                apps = new ArrayList<>();
                for (AppObject appObject : allApps) {
                    if (appObject.containCategory(mCategory)) {
                        apps.add(appObject);
                    }
                }
            }
            // An empty category returns before usage stats are computed.
            if (apps.isEmpty()) {
                return null;
            }

            mlTotalUsageTimeInForegroundMin = applyUsageStats(allApps);
            // For example, a result of -1 gives false and a result of 0 gives true.
            mbUsageStatsAvailable = mlTotalUsageTimeInForegroundMin >= 0;

            // The returned sort type is kept for the dialog and for the edit activity.
            mSortType = sortCategoryApps(apps, mbUsageStatsAvailable);
            return apps;
        }

        @Override
        protected void onPostExecute(List<AppObject> apps) {
            // The activity may have closed while loading; its fragments are not touched then.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            mCategoryApps = apps;
            if (mCategoryApps == null) {
                finish();
                return;
            }
            showDialog();
        }
    }
}
