/*
 * Runs the settings behind a menu for whichever host activity subclasses it. showSettings turns a
 * menu label into a dialog pre-filled from the default SharedPreferences, and the dialog answers
 * through one of the listener methods here. Each listener writes the answer back under the same
 * keys, then refreshes the widgets, calls reloadAfterSettings, or both. Backup and restore run in
 * UpdateIntentService, and the result returns through an UpdateReceiver that is registered only
 * while the activity is resumed. The usage-stats helpers fill apps with last month's foreground
 * time and sort a category's apps with it.
 */
package com.obnelia.categorizer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Display;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obnelia.categorizer.AlertDialogs.AlertDialogAppCategoriesSortType;
import com.obnelia.categorizer.AlertDialogs.AlertDialogBackupAction;
import com.obnelia.categorizer.AlertDialogs.AlertDialogBackupSuccessful;
import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseAppColor;
import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseAppDetailsToShow;
import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseAppsToIgnoreFromStats;
import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseLaunchOrSingleWidgetCategory;
import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseLeftRight;
import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseShowHelpMessages;
import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseVibrateUsage;
import com.obnelia.categorizer.AlertDialogs.AlertDialogGetVersionWithoutAds;
import com.obnelia.categorizer.AlertDialogs.AlertDialogHelp;
import com.obnelia.categorizer.AlertDialogs.AlertDialogNewInstalledAppAction;
import com.obnelia.categorizer.AlertDialogs.AlertDialogShowAppsWhenScroll;
import com.obnelia.categorizer.AlertDialogs.AlertDialogWidgetAppearance;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.DBUpdateService.UpdateIntentService;
import com.obnelia.categorizer.DBUpdateService.UpdateReceiver;
import com.obnelia.categorizer.InAppBilling.BillingService;
import com.obnelia.categorizer.InAppBilling.IabException;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.Widget.UpdateWidgetAppUserIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The settings of the main screen's menu and of the widget dialog's menu, for both hosts: opens
 * the dialog of a menu entry, saves its answer and has the host reload what shows it.
 */
public abstract class SettingsHostActivity extends Activity implements UpdateReceiver.OnUpdateReceiverListener,
        AlertDialogAppCategoriesSortType.OnDialogAppCategoriesSortType,
        AlertDialogChoseAppsToIgnoreFromStats.OnChoseAppsToIgnoreFromStats,
        AlertDialogNewInstalledAppAction.OnChoseNewInstalledAppAction,
        AlertDialogChoseAppColor.OnChoseAppColor,
        AlertDialogChoseAppDetailsToShow.OnChoseAppDetailsToShow,
        AlertDialogWidgetAppearance.OnAlertDialogWidgetAppearance,
        AlertDialogBackupAction.OnChoseBackupListener,
        AlertDialogGetVersionWithoutAds.OnGetVersionWithoutAds,
        AlertDialogChoseLeftRight.OnChoseLeftRightListener,
        AlertDialogChoseVibrateUsage.OnChoseVibrateUsageListener,
        AlertDialogShowAppsWhenScroll.OnChoseShowAppsWhenScroll,
        AlertDialogChoseShowHelpMessages.OnChoseOnOffHelpMessagesListener,
        AlertDialogChoseLaunchOrSingleWidgetCategory.OnChoseLaunchOrSingleWidgetCategory {

    /**
     * Keys for the widget's detail flags, read by showSettings and written by
     * onChoseAppDetailsToShow; MainActivity's PREF_MAIN_* keys hold the same flags for the main
     * screen.
     */
    public static final String PREF_WIDGET_SHOW_NOTES = "Widget show notes";
    public static final String PREF_WIDGET_SHOW_TIMES = "Widget show times";
    public static final String PREF_WIDGET_SHOW_USAGE = "Widget show usage";
    public static final String PREF_WIDGET_SHOW_INFO_BUTTONS = "Widget show info buttons";
    /**
     * Read as the dialog's current value and written back by its listener under the same key, so
     * both ends must keep using these constants.
     */
    public static final String PREF_VIBRATE = "Vibrate on long press";
    public static final String PREF_SHOW_APPS_WHEN_SCROLL = "Show apps while scrolling";

    /**
     * Non-null only between onResume and onPause, so backup results reach onUpdateReceiverListener
     * only while the host is in the foreground.
     */
    private UpdateReceiver mUpdateReceiver;

    /**
     * Reloads what the host shows after a setting changed or a backup was restored.
     */
    protected abstract void reloadAfterSettings();

    /**
     * The main screen's category list, for the starting category; only the main screen offers it.
     */
    protected ArrayList<String> getCategoryList() {
        // Passed straight into the launching-category dialog, so a host that does not override
        // this gives that dialog a null list.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is made on each resume with this activity as its listener, because
        // onPause drops the previous one.
        mUpdateReceiver = new UpdateReceiver(this);
        registerReceiver(mUpdateReceiver, new IntentFilter(UpdateIntentService.filterOfUpdateReceiver));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the null check and the reset below keep a second pause from doing that.
        if (mUpdateReceiver != null) {
            unregisterReceiver(mUpdateReceiver);
            mUpdateReceiver = null;
        }
    }

    /**
     * Opens the setting of a menu entry, given by its label.
     */
    public void showSettings(String menuLabel) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Labels are compared with getString, so they match the localized menu text; a label that
        // matches no branch does nothing.
        if (menuLabel.equals(getString(R.string.menu_apps_category_sort_type))) {
            // The sort type defaults to A to Z, and the second argument tells the dialog whether
            // usage sorts can work; it is true whenever the usage query returned data, even if the
            // total is 0 minutes.
            showDialog(AlertDialogAppCategoriesSortType.newInstance(prefs.getString("App category sort type", getString(R.string.a_z)),
                    totalUsageTimeInForegroundMin() >= 0), AlertDialogAppCategoriesSortType.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.apps_to_ignore_from_stats))) {
            // The dialog gets only the number of cached apps.
            showDialog(AlertDialogChoseAppsToIgnoreFromStats.newInstance(Utils.getContentProviderCache(this).size()),
                    AlertDialogChoseAppsToIgnoreFromStats.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.new_installed_app_action))) {
            // With no stored value, notifying after auto-categorization defaults to on and asking
            // the user to categorize defaults to off; the listener writes back both keys.
            showDialog(AlertDialogNewInstalledAppAction.newInstance(prefs.getBoolean("New app notification setting", true),
                    prefs.getBoolean("New app notify user to categorize", false)), AlertDialogNewInstalledAppAction.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.menu_app_color))) {
            // The preview app, together with the border, icon and multi-icon flags, lets the
            // colour dialog draw a sample of both the main screen and the widget.
            showDialog(AlertDialogChoseAppColor.newInstance(exampleApp(), prefs.getBoolean("Widget show border", true),
                    prefs.getBoolean("Widget show icons", true), prefs.getBoolean("Widget show multi_icons", false)),
                    AlertDialogChoseAppColor.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.menu_app_show_details))) {
            // Computed once so that the same value serves as both the availability flag (>= 0) and
            // the minutes shown in the preview.
            long usageMin = totalUsageTimeInForegroundMin();
            showDialog(AlertDialogChoseAppDetailsToShow.newInstance(exampleApp(), usageMin >= 0, usageMin,
                    prefs.getBoolean(MainActivity.PREF_MAIN_SHOW_NOTES, false), prefs.getBoolean(MainActivity.PREF_MAIN_SHOW_TIMES, false),
                    prefs.getBoolean(MainActivity.PREF_MAIN_SHOW_USAGE, false), prefs.getBoolean(MainActivity.PREF_MAIN_SHOW_INFO_BUTTONS, false),
                    prefs.getBoolean(PREF_WIDGET_SHOW_NOTES, false), prefs.getBoolean(PREF_WIDGET_SHOW_TIMES, false),
                    prefs.getBoolean(PREF_WIDGET_SHOW_USAGE, false), prefs.getBoolean(PREF_WIDGET_SHOW_INFO_BUTTONS, false)),
                    AlertDialogChoseAppDetailsToShow.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.widgets_appearance))) {
            // The element size defaults to 1.0f, which the dialog takes as the unscaled size.
            showDialog(AlertDialogWidgetAppearance.newInstance(exampleApp(), prefs.getBoolean("Widget show border", true),
                    prefs.getBoolean("Widget show icons", true), prefs.getBoolean("Widget show multi_icons", false),
                    prefs.getFloat("Widget element size", 1.0f), null, null), AlertDialogWidgetAppearance.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.menu_send_feedback))) {
            // startActivityIfFound keeps a device with no mail app from crashing on this intent.
            startActivityIfFound(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email))));
        } else if (menuLabel.equals(getString(R.string.menu_help))) {
            showDialog(AlertDialogHelp.newInstance(), AlertDialogHelp.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.backup))) {
            // A missing time reads as -1, so the dialog can tell "never" from a real timestamp;
            // onUpdateReceiverListener writes these two times.
            showDialog(AlertDialogBackupAction.newInstance(prefs.getLong("Time of backup creation", -1), prefs.getLong("Time of restore", -1),
                    UpdateIntentService.externalCheckIfBackupExists(this, UpdateIntentService.BACKUP_FILENAME)), AlertDialogBackupAction.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.menu_get_version_without_ads))) {
            showDialog(AlertDialogGetVersionWithoutAds.newInstance(BillingService.isVersionWithoutAdsOwned()),
                    AlertDialogGetVersionWithoutAds.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.menu_from_the_same_developer))) {
            Utils.startDetailActivityFromGoogle(this, Utils.PACKAGE_NAME_BRIDGE_OF_TILES);
        } else if (menuLabel.equals(getString(R.string.privacy_policy))) {
            startActivityIfFound(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.PRIVACY_POLICY_LINK)));
        } else if (menuLabel.equals(getString(R.string.chose_left_right_title_text))) {
            showDialog(AlertDialogChoseLeftRight.newInstance(prefs.getBoolean(MainActivity.PREF_RIGHT_HANDED, false)),
                    AlertDialogChoseLeftRight.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.vibrate_usage_title_text))) {
            showDialog(AlertDialogChoseVibrateUsage.newInstance(prefs.getBoolean(PREF_VIBRATE, false)),
                    AlertDialogChoseVibrateUsage.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.show_app_when_scroll_title_text))) {
            showDialog(AlertDialogShowAppsWhenScroll.newInstance(prefs.getBoolean(PREF_SHOW_APPS_WHEN_SCROLL, false)),
                    AlertDialogShowAppsWhenScroll.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.show_help_message_title_text))) {
            // The three help-dialog flags default to on, so a fresh install reads as AllOn.
            boolean main = prefs.getBoolean("Show main window help dialog", true);
            boolean edit = prefs.getBoolean("Show edit window help dialog", true);
            boolean search = prefs.getBoolean("Show search window help dialog", true);
            // For example, main=true, edit=false, search=true gives Neutral, because only all-true
            // gives AllOn and only all-false gives AllOff.
            String status = main && edit && search ? AlertDialogChoseShowHelpMessages.AllOn
                    : !main && !edit && !search ? AlertDialogChoseShowHelpMessages.AllOff : AlertDialogChoseShowHelpMessages.Neutral;
            showDialog(AlertDialogChoseShowHelpMessages.newInstance(status), AlertDialogChoseShowHelpMessages.FRAGMENT_NAME);
        } else if (menuLabel.equals(getString(R.string.launching_category_title_text))) {
            // The stored launching category defaults to the "not categorized" label; the list of
            // choices comes from getCategoryList.
            showDialog(AlertDialogChoseLaunchOrSingleWidgetCategory.newInstance(AlertDialogChoseLaunchOrSingleWidgetCategory.RECEIVED_FOR_LAUNCHING_CATEGORY,
                    prefs.getString(MainActivity.PREF_LAUNCHING_CATEGORY, getString(R.string.not_categorized)), getCategoryList()),
                    AlertDialogChoseLaunchOrSingleWidgetCategory.FRAGMENT_NAME);
        }
    }

    /**
     * The style has to be set before show so that the dialog is created with it; the tag is each
     * dialog's FRAGMENT_NAME.
     */
    protected void showDialog(DialogFragment dialog, String tag) {
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
        dialog.show(getFragmentManager(), tag);
    }

    /**
     * Used for the intents that open another app, where the device may have nothing that can
     * handle them.
     */
    private void startActivityIfFound(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No mail app or browser on the device.
        }
    }

    /**
     * The first app in A to Z order, shown in the previews of the appearance dialogs.
     */
    private AppObject exampleApp() {
        // Collections.sort works in place on the list the cache returns, and the preview app is
        // the first entry by the alphabetical comparator.
        List<AppObject> apps = Utils.getContentProviderCache(this).getAllValues();
        Collections.sort(apps, Utils.getAlphabeticalOrderComparatorForAppObject());
        return apps.get(0);
    }

    /**
     * The time of the last month in the foreground of all apps, -1 without usage access.
     */
    private long totalUsageTimeInForegroundMin() {
        // A null list is treated as empty, so the result is then 0 when usage data exists and -1
        // when it does not.
        List<AppObject> apps = Utils.getContentProviderCache(this).getAllValues();
        return applyUsageStats(apps == null ? new ArrayList<AppObject>() : apps);
    }

    /**
     * Gives each app its last month's usage, except the apps ignored in the stats. Returns the
     * minutes in the foreground of the apps counted, -1 without usage access.
     */
    protected long applyUsageStats(List<AppObject> apps) {
        // The window runs from one calendar month before now up to now; for example, March 31
        // minus one month gives the last day of February.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        // An empty or null map is taken to mean the app has no usage access, and the method
        // returns -1 before touching any app.
        Map<String, UsageStats> stats = ((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE))
                .queryAndAggregateUsageStats(calendar.getTimeInMillis(), System.currentTimeMillis());
        if (stats == null || stats.isEmpty()) {
            return -1;
        }
        long total = 0;
        for (AppObject app : apps) {
            UsageStats usageStats = stats.get(app.getPackageName());
            // Apps ignored in the stats keep whatever usage values they already had and add
            // nothing to the total, and so do apps with no entry in the map.
            if (usageStats != null && !app.getIsIgnoredInUsageStats()) {
                app.setLastTimeUsed(usageStats.getLastTimeUsed());
                app.setTotalTimeInForeground(usageStats.getTotalTimeInForeground());
                total += usageStats.getTotalTimeInForeground();
            }
        }
        // Milliseconds are turned into whole minutes by integer division; for example, 150,000 ms
        // gives 2, and anything under 60,000 gives 0, which still means the data is available.
        return total / 60000;
    }

    /**
     * Sorts a category's apps as the sort type pref says, A to Z for a usage sort without usage
     * access, and returns the sort type used.
     */
    protected String sortCategoryApps(List<AppObject> apps, boolean usageStatsAvailable) {
        // Reads the same default preferences file that onDialogAppCategoriesSortType writes.
        String sortType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("App category sort type", getResources().getString(R.string.a_z));
        boolean bUsageSort = sortType.equalsIgnoreCase(getResources().getString(R.string.most_used)) ||
                sortType.equalsIgnoreCase(getResources().getString(R.string.recently_used));
        // For example, "Most used" with no usage data falls back to A to Z, and that fallback is
        // what gets returned, so callers can show the sort that was really applied.
        if (bUsageSort && !usageStatsAvailable) {
            sortType = getResources().getString(R.string.a_z);
        }

        // Sorting A to Z first matters because Collections.sort is stable: apps that tie under the
        // usage or time comparator stay in alphabetical order.
        Collections.sort(apps, Utils.getAlphabeticalOrderComparatorForAppObject());
        sortBy(apps, sortType);
        return sortType;
    }

    /**
     * Sorts apps in the order a sort type names; A to Z leaves them as they are.
     */
    protected void sortBy(List<AppObject> apps, String sortType) {
        // Any sort type that matches none of these names, A to Z included, leaves the list in its
        // existing order.
        if (sortType.equalsIgnoreCase(getResources().getString(R.string.most_used))) {
            Collections.sort(apps, Utils.getTimeInForegroundComparatorForAppObject());
        } else if (sortType.equalsIgnoreCase(getResources().getString(R.string.recently_used))) {
            Collections.sort(apps, Utils.getLastTimeUsageComparatorForAppObject());
        } else if (sortType.equalsIgnoreCase(getResources().getString(R.string.recently_installed))) {
            Collections.sort(apps, Utils.getInstallationTimeComparatorForAppObject());
        } else if (sortType.equalsIgnoreCase(getResources().getString(R.string.last_updated))) {
            Collections.sort(apps, Utils.getLastUpdatedTimeComparatorForAppObject());
        }
    }

    private void refreshWidgets() {
        // Widgets are redrawn through a queued job, not on this thread.
        UpdateWidgetAppUserIntentService.enqueueWork(getApplicationContext(),
                new Intent(getApplicationContext(), UpdateWidgetAppUserIntentService.class), false, -1);
    }

    @Override
    public void onDialogAppCategoriesSortType(String selectedSortType) {
        // apply updates the in-memory preferences at once, so reloadAfterSettings and the widget
        // job already read the new sort type while the disk write is still pending.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("App category sort type", selectedSortType).apply();
        refreshWidgets();
        reloadAfterSettings();
    }

    @Override
    public void OnChoseAppsToIgnoreFromStats(boolean bHasDataChanged) {
        // The dialog reports whether anything changed, so closing it without changes redraws
        // nothing.
        if (bHasDataChanged) {
            refreshWidgets();
            reloadAfterSettings();
        }
    }

    @Override
    public void onChoseNewInstalledAppAction(boolean notifyAfterAutoCategorization, boolean notifyUserToManuallyCategorize) {
        // Only the stored choices change here; neither the widgets nor the host view is redrawn.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("New app notification setting", notifyAfterAutoCategorization)
                .putBoolean("New app notify user to categorize", notifyUserToManuallyCategorize)
                .apply();
    }

    @Override
    public void onChoseAppColor(String appTextColor, String appBackColor, String widgetTextColor, String widgetBackColor) {
        // The light background and the neutral text are derived as Utils.setAppAndWidgetColor does.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("App color", appTextColor)
                .putString("Dark BG color", appBackColor)
                .putString("Light BG color", Utils.computeLightColor(appBackColor))
                .putString("Neutral text color", Utils.getNeutralColorForText(appTextColor))
                .putString("Widget text color", widgetTextColor)
                .putString("Widget background color", widgetBackColor)
                .apply();
        // Pushes the colours just stored into Utils before the widgets and the host redraw, so
        // both of them draw with the new values.
        setAppColorsAndDialogSize(this);
        refreshWidgets();
        reloadAfterSettings();
    }

    @Override
    public void onChoseAppDetailsToShow(boolean isShowNotesInWidget, boolean isShowTimesInWidget,
                                        boolean isShowUsageInWidget, boolean isShowInfoButtonsInWidget,
                                        boolean isShowNotesMainScreen, boolean isShowTimesMainScreen,
                                        boolean isShowUsageMainScreen, boolean isShowInfoButtonsMainScreen) {
        // Both sets of flags are written together, but only the host is reloaded; the widgets are
        // not refreshed here.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(PREF_WIDGET_SHOW_NOTES, isShowNotesInWidget)
                .putBoolean(PREF_WIDGET_SHOW_TIMES, isShowTimesInWidget)
                .putBoolean(PREF_WIDGET_SHOW_USAGE, isShowUsageInWidget)
                .putBoolean(PREF_WIDGET_SHOW_INFO_BUTTONS, isShowInfoButtonsInWidget)
                .putBoolean(MainActivity.PREF_MAIN_SHOW_NOTES, isShowNotesMainScreen)
                .putBoolean(MainActivity.PREF_MAIN_SHOW_TIMES, isShowTimesMainScreen)
                .putBoolean(MainActivity.PREF_MAIN_SHOW_USAGE, isShowUsageMainScreen)
                .putBoolean(MainActivity.PREF_MAIN_SHOW_INFO_BUTTONS, isShowInfoButtonsMainScreen)
                .apply();
        reloadAfterSettings();
    }

    @Override
    public void onAlertDialogWidgetAppearance(boolean isWidgetShowBorder, boolean isWidgetShowIcons, boolean isWidgetShowMultiIcons, float fElementSize) {
        // These settings affect only the widgets, so the host is not reloaded.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("Widget show border", isWidgetShowBorder)
                .putBoolean("Widget show icons", isWidgetShowIcons)
                .putBoolean("Widget show multi_icons", isWidgetShowMultiIcons)
                .putFloat("Widget element size", fElementSize)
                .apply();
        refreshWidgets();
    }

    /**
     * Has UpdateIntentService run one action; its result comes back to onUpdateReceiverListener.
     */
    protected void runUpdateAction(int action) {
        // The service takes a list of actions, so this single action is wrapped in a one-element
        // list.
        Intent updateIntent = new Intent(this, UpdateIntentService.class);
        ArrayList<Integer> actions = new ArrayList<>();
        actions.add(action);
        updateIntent.putIntegerArrayListExtra(UpdateIntentService.updateIntentServiceAction, actions);
        UpdateIntentService.enqueueWork(this, updateIntent);
    }

    @Override
    public void onChoseBackupListener(boolean create) {
        // The answer only picks which action the service runs; the outcome arrives later through
        // onUpdateReceiverListener.
        runUpdateAction(create ? UpdateIntentService.CREATE_BACKUP : UpdateIntentService.RESTORE_FROM_BACKUP);
    }

    @Override
    public void onUpdateReceiverListener(boolean backupCreated, boolean backupRestored, String backupActionErrorString,
                                         String backupPath, boolean appsUpdate, boolean dbMoved, ArrayList<String> modifiedCategories) {
        // Broadcasts about app updates or a moved database are ignored here; only a backup create
        // or restore result goes on.
        if (!backupCreated && !backupRestored) {
            return;
        }
        // The error string must be non-null; when it is non-empty, only a toast is shown and no
        // time is recorded.
        if (!backupActionErrorString.isEmpty()) {
            Toast.makeText(this, backupActionErrorString, Toast.LENGTH_LONG).show();
            return;
        }
        // The stored time is what the backup dialog shows next time as the last creation or
        // restore.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong(backupCreated ? "Time of backup creation" : "Time of restore", System.currentTimeMillis()).apply();
        // A created backup reports its path after the message, while a restore reports only
        // success.
        showDialog(AlertDialogBackupSuccessful.newInstance(backupCreated
                        ? getString(R.string.backup_successful) + ": \n\n" + backupPath : getString(R.string.restore_successful)),
                AlertDialogBackupSuccessful.FRAGMENT_NAME);
        // Only a restore changes the data the host shows, so creating a backup does not trigger a
        // reload.
        if (backupRestored) {
            reloadAfterSettings();
        }
    }

    @Override
    public void onGetVersionWithoutAds(boolean getVersionWithoutAds) {
        // Declining in the dialog does nothing; a purchase that fails to start shows the
        // exception's message as a toast.
        if (getVersionWithoutAds) {
            try {
                BillingService.purchaseVersionWithoutAds();
            } catch (IabException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onChoseLeftRightListener(boolean leftRight) {
        // The handedness changes the host's layout, so the host reloads right away.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(MainActivity.PREF_RIGHT_HANDED, leftRight).apply();
        reloadAfterSettings();
    }

    @Override
    public void onChoseVibrateUsageListener(boolean vibrateUsage) {
        // Stored only; nothing is redrawn, and the new value is read the next time something
        // checks it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_VIBRATE, vibrateUsage).apply();
    }

    @Override
    public void onChoseShowAppsWhenScroll(boolean isOn) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_SHOW_APPS_WHEN_SCROLL, isOn).apply();
    }

    @Override
    public void onChoseOnOffHelpMessagesListener(boolean on) {
        // One answer sets all three flags, so a mixed state shown as Neutral is replaced by all on
        // or all off.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("Show main window help dialog", on)
                .putBoolean("Show edit window help dialog", on)
                .putBoolean("Show search window help dialog", on)
                .apply();
    }

    @Override
    public void onChoseLaunchOrSingleWidgetCategory(String category) {
        // Stored without reloading the host view.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(MainActivity.PREF_LAUNCHING_CATEGORY, category).apply();
    }

    /**
     * The shared set-up of every screen that shows the app's dialogs: colours from the prefs and
     * the dialog frame from the display.
     */
    static void setAppColorsAndDialogSize(Activity activity) {
        // The display size in pixels becomes the frame limit that Utils keeps for dialogs.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Utils.setFrameDialogWidth(size.x);
        Utils.setFrameDialogHeight(size.y);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The colour int is masked to unsigned 32 bits before it is turned into hex; for example,
        // 0xFF112233 gives "#ff112233", while without the mask the sign extension would give
        // sixteen hex digits.
        String dividerColor = "#" + Long.toHexString(ContextCompat.getColor(activity, R.color.dividerColor) & 0xFFFFFFFFL);
        // Every colour falls back to a default from Utils when it was never chosen, and the
        // divider colour defaults to the resource value built above.
        Utils.setAppAndWidgetColor(
                sharedPref.getString("App color", Utils.defaultAppColor),
                sharedPref.getString("Light BG color", Utils.defaultLightBGColor),
                sharedPref.getString("Dark BG color", Utils.defaultDarkBGColor),
                sharedPref.getString("Divider color", dividerColor),
                sharedPref.getString("Neutral text color", "#00000000"),
                sharedPref.getString("Widget background color", Utils.fullTransparent),
                sharedPref.getString("Widget text color", Utils.defaultWidgetTextColor));
    }
}
