/*
 * The main screen. It reads every app from the content-provider cache off the main thread and
 * builds a category column of padding, sort rows, not categorized, sorted real categories and
 * trailing padding. It then shows the apps of the selected category with an index of their first
 * letters. onResume first moves the database if that has not been done, otherwise it loads the
 * table or asks the update service to create it; onUpdateReceiverListener then reloads or
 * continues. Scroll targets arrive through intent extras or a search result and are used up by the
 * next showCategory. After each load at most one start prompt is shown, and the auto-categorize
 * chain (disclosure, choice, GetCategoryTaskFirstTimeUsed) looks each pending app up, saves the
 * results and reloads.
 */
package com.obnelia.categorizer;

import android.Manifest;
import android.app.DialogFragment;
import android.app.AppOpsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.obnelia.categorizer.AdaptersAndDisplay.ActualCategoryAppFirstLetterAdapter;
import com.obnelia.categorizer.AdaptersAndDisplay.AppFromMainGridAdapter;
import com.obnelia.categorizer.AdaptersAndDisplay.CategoryListAdapter;
import com.obnelia.categorizer.AdaptersAndDisplay.MenuListAdapter;
import com.obnelia.categorizer.AlertDialogs.AlertDialogAppReview;
import com.obnelia.categorizer.AlertDialogs.AlertDialogAutoCategorizeIssue;
import com.obnelia.categorizer.AlertDialogs.AlertDialogCategorizingProgressDialog;
import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseAutoCategorizeAction;
import com.obnelia.categorizer.AlertDialogs.AlertDialogHelpMessage;
import com.obnelia.categorizer.AlertDialogs.AlertDialogNewLanguage;
import com.obnelia.categorizer.AlertDialogs.AlertDialogNotificationServiceNotAvailable;
import com.obnelia.categorizer.AlertDialogs.AlertDialogPermissionReadExternalData;
import com.obnelia.categorizer.AlertDialogs.AlertDialogProminentDisclosure;
import com.obnelia.categorizer.AlertDialogs.AlertDialogUserInstallWidgetOnHomeScreen;
import com.obnelia.categorizer.AlertDialogs.AlertDialogWaitUpdateDB;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.AppDetailsWithParsing.AppDetailsDataForParsing;
import com.obnelia.categorizer.AppDetailsWithParsing.AppDetailsParsingMediator;
import com.obnelia.categorizer.CustomsViews.MainActivityCategoryAppsAbsListView;
import com.obnelia.categorizer.InAppBilling.BillingService;
import com.obnelia.categorizer.DBUpdateService.UpdateIntentService;
import com.obnelia.categorizer.Utils.DeviceUserPresentOrBootCompleteReceiver;
import com.obnelia.categorizer.Utils.HelperDuringAutomaticCategorizing;
import com.obnelia.categorizer.Utils.JSoupCategorizing;
import com.obnelia.categorizer.Utils.LoadAppsIconsAsyncTask;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.Widget.SingleCategoryWidgetProvider;
import com.obnelia.categorizer.Widget.UpdateWidgetAppUserIntentService;
import com.obnelia.categorizer.Widget.WidgetProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The main screen: the category list beside the apps of the chosen category and the first letters
 * of those apps.
 */
public class MainActivity extends SettingsHostActivity implements
        AlertDialogProminentDisclosure.OnAlertDialogProminentDisclosure,
        AlertDialogChoseAutoCategorizeAction.OnAlertDialogChoseAutoCategorizeAction,
        AlertDialogNewLanguage.OnKeepCategories,
        AlertDialogAutoCategorizeIssue.OnAlertDialogAutoCategorizeIssue,
        AlertDialogHelpMessage.OnAlertDialogHelpMessage,
        AlertDialogAppReview.OnDialogAppReview,
        AlertDialogUserInstallWidgetOnHomeScreen.OnUserInstallWidgetOnHomeScreen,
        AlertDialogNotificationServiceNotAvailable.OnChoseShowNotificationSettingsListener,
        AlertDialogPermissionReadExternalData.OnAlertDialogPermissionReadExternalData {

    /**
     * Keys in the default shared preferences: showCategory reads the show flags each time it runs,
     * and showStartPrompt reads the start count and the never-ask flags.
     */
    public static final String PREF_MAIN_SHOW_NOTES = "Main show notes";
    public static final String PREF_MAIN_SHOW_TIMES = "Main show times";
    public static final String PREF_MAIN_SHOW_USAGE = "Main show usage";
    public static final String PREF_MAIN_SHOW_INFO_BUTTONS = "Main show info buttons";
    public static final String PREF_RIGHT_HANDED = "Right handed app";
    public static final String PREF_LAUNCHING_CATEGORY = "Launching category";
    public static final String PREF_AUTO_CATEGORIZE_CHOICE = "Automatic categorization choice";
    public static final String PREF_NUMBER_OF_STARTS = "Number of starts";
    public static final String PREF_NEVER_ASK_REVIEW = "Never ask for a review";
    public static final String PREF_NEVER_ASK_INSTALL_WIDGET = "Never ask to install the widget";

    /**
     * Request codes that onActivityResult matches.
     */
    private static final int REQUEST_EDIT = 1;
    private static final int REQUEST_SEARCH = 4;

    private ListView mCategoryListView;
    private CategoryListAdapter mCategoryListAdapter;
    private MainActivityCategoryAppsAbsListView mAppsView;
    private AppFromMainGridAdapter mAppsAdapter;
    private ListView mFirstLetterListView;
    private ActualCategoryAppFirstLetterAdapter mFirstLetterAdapter;

    /**
     * Every app read from the table, in alphabetical order; each completed load replaces the whole
     * list.
     */
    private final List<AppObject> mAllApps = new ArrayList<>();
    /**
     * Rows of the category column: a void padding row at index 0, five sort rows, not categorized,
     * the real categories, then three void padding rows at the end.
     */
    private final List<String> mCategoryList = new ArrayList<>();
    /**
     * Up to three apps per category, the first ones met in alphabetical order, which the category
     * adapter receives as previews.
     */
    private final HashMap<String, ArrayList<AppObject>> mCategoryImagesDisplay = new HashMap<>();
    /**
     * App count per category, with apps that have no category counted under not categorized; an
     * app in two categories counts in both.
     */
    private final HashMap<String, Integer> mAppNbPerCategory = new HashMap<>();
    /**
     * Apps of the selected category in display order. The app view's positions index into this
     * list, which appOfView relies on.
     */
    private final List<AppObject> mCategoryApps = new ArrayList<>();
    /**
     * The apps that start with the tapped letter, or all of mCategoryApps until a letter is
     * tapped.
     */
    private final List<AppObject> mFirstLetterApps = new ArrayList<>();
    /**
     * Distinct first letters of mCategoryApps in sorted order; positions in the letter list index
     * into it.
     */
    private final List<String> mFirstLetters = new ArrayList<>();
    private String mSelectedCategory;
    /**
     * Set by the background load, where a negative total from applyUsageStats means no usage stats
     * are available.
     */
    private boolean mUsageStatsAvailable;
    private long mTotalUsageTimeInForegroundMin;

    /**
     * Pending scroll target, set from intent extras or a search result. The next showCategory
     * clears it whether or not the app is found.
     */
    private String mPackageToScroll;
    private String mActivityToScroll;

    /**
     * True between onResume and onPause; dialogs are only committed while it holds.
     */
    private boolean mSafeToCommitADialog;
    /**
     * Set when a look-up ends with an error, so the issue dialog can wait until the screen is
     * resumed.
     */
    private boolean mAutoCategorizeIssuePending;
    /**
     * Limits showStartPrompt to one prompt per activity instance.
     */
    private boolean mStartPromptShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAppColorsAndDialogSize(this);
        setContentView(R.layout.activity_main);

        mCategoryListView = findViewById(R.id.categoryList);
        mAppsView = findViewById(R.id.apps_view);
        mFirstLetterListView = findViewById(R.id.firstLetterList);

        // Taps on void padding rows are ignored; any other row shows its apps.
        mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String category = mCategoryList.get(position);
                if (!category.equals(getString(R.string.void_category))) {
                    showCategory(category);
                }
            }
        });
        mFirstLetterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectFirstLetter(position);
            }
        });

        findViewById(R.id.editButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no package or activity, Edit opens on the selected category alone.
                openEdit(null, null, mSelectedCategory);
            }
        });
        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showHelp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                        .getBoolean("Show search window help dialog", true);
                Intent searchIntent = Utils.createIntentForSearchActivity(getApplicationContext(), showHelp);
                searchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(searchIntent, REQUEST_SEARCH);
            }
        });

        findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(AlertDialogHelpMessage.newInstance(AlertDialogHelpMessage.MainWindowHelp, true), "HelpMessage");
            }
        });

        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainMenu(v);
            }
        });
        mCategoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll state change cancels the pending selection. Only the row the list
                // finally rests on is shown, after the delay, and only when the preference is on.
                mCategoryListView.removeCallbacks(mShowCategoryAtSelection);
                if (scrollState == SCROLL_STATE_IDLE && PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                        .getBoolean(PREF_SHOW_APPS_WHEN_SCROLL, false)) {
                    mCategoryListView.postDelayed(mShowCategoryAtSelection, Utils.mDelayToShowAppsOfCategoryMsec);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Counts starts for the review prompt; choosing later on that prompt resets the count to
        // 0.
        prefs.edit().putInt(PREF_NUMBER_OF_STARTS, prefs.getInt(PREF_NUMBER_OF_STARTS, 0) + 1).apply();

        // A launch intent can carry an app to scroll to and can ask for Edit to open.
        readScrollExtras(getIntent());

        Utils.startPackageAddedRemovedOrReplacedForegroundServiceIfNeeded(this);
        DeviceUserPresentOrBootCompleteReceiver.startAlarm(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns this newer intent instead of the one the activity was
        // created with.
        setIntent(intent);
        readScrollExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setAppColorsAndDialogSize(this);
        // Set before the pending-issue check, which needs it true to show its dialog.
        mSafeToCommitADialog = true;
        findViewById(R.id.colorLayout).setBackgroundColor(Color.parseColor(Utils.darkAppBackgroundColor));
        showAutoCategorizeIssueIfPending();

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Was DB moved", false)) {
            // The table leaves the cache folder first; the dbMoved result goes on from there.
            showDialog(AlertDialogWaitUpdateDB.newInstance(getString(R.string.wait_moving_db_title_text)), AlertDialogWaitUpdateDB.FRAGMENT_NAME);
            runUpdateAction(UpdateIntentService.MOVE_DB);
        } else {
            loadOrCreateTable();
        }
    }

    private void loadOrCreateTable() {
        if (Utils.getContentProviderCache(this).size() == 0) {
            // First start: the service builds the table and its broadcast reloads this screen.
            runUpdateAction(UpdateIntentService.CREATE_DB);
        } else {
            loadApps();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until onResume no dialog is shown; a failed look-up waits in
        // mAutoCategorizeIssuePending.
        mSafeToCommitADialog = false;
    }

    private void readScrollExtras(Intent intent) {
        // Without a package extra the intent carries no scroll target and is ignored, including
        // any Edit request.
        if (intent.getStringExtra("App package to scroll app list") == null) {
            return;
        }
        mPackageToScroll = intent.getStringExtra("App package to scroll app list");
        mActivityToScroll = intent.getStringExtra("App activity to scroll app list");
        if (intent.getStringExtra("App first category to scroll app list") != null) {
            // The category extra is optional; without it, buildCategoryList finds the category
            // from the app.
            mSelectedCategory = intent.getStringExtra("App first category to scroll app list");
        }
        if (intent.getBooleanExtra("Launch edit activity", false)) {
            // Removed before Edit opens, so reading the same intent again does not open Edit a
            // second time.
            intent.removeExtra("Launch edit activity");
            openEdit(mPackageToScroll, mActivityToScroll, mSelectedCategory);
        }
    }

    private void loadApps() {
        // Each call starts its own task; since every task rebuilds the lists when it finishes, the
        // last one to finish decides what is on screen.
        new LoadAppsTask().execute();
    }

    /**
     * Reads the table and the usage stats off the main thread, then rebuilds the lists.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, List<AppObject>> {
        @Override
        protected List<AppObject> doInBackground(Void... voids) {
            // A null from the cache gives an empty list, so the screen still builds its fixed
            // rows.
            List<AppObject> apps = Utils.getContentProviderCache(MainActivity.this).getAllValues();
            if (apps == null) {
                return new ArrayList<>();
            }
            // Both fields are written here on the background thread and read on the main thread
            // once onPostExecute has run.
            mTotalUsageTimeInForegroundMin = applyUsageStats(apps);
            mUsageStatsAvailable = mTotalUsageTimeInForegroundMin >= 0;
            // This alphabetical order decides which apps become the three previews of each
            // category.
            Collections.sort(apps, Utils.getAlphabeticalOrderComparatorForAppObject());
            return apps;
        }

        @Override
        protected void onPostExecute(List<AppObject> apps) {
            // A task that finishes after the activity is destroyed drops its result.
            if (isDestroyed()) {
                return;
            }
            mAllApps.clear();
            mAllApps.addAll(apps);
            buildCategoryList();

            // Icons keyed by package and activity are loaded by a separate task after the lists
            // are built.
            Map<Pair<String, String>, Integer> icons = new HashMap<>();
            for (AppObject app : mAllApps) {
                icons.put(new Pair<>(app.getPackageName(), (String) app.getActivityName()), app.getAppIconResource());
            }
            new LoadAppsIconsAsyncTask(getApplicationContext()).execute(icons);
            // Called after every load, but showStartPrompt shows at most one prompt per instance.
            showStartPrompt();
            showWallpaper();
        }
    }

    /**
     * A leading padding row, the sort rows, not categorized and the real categories, then padding
     * rows so the last category can scroll up to the selection.
     */
    private void buildCategoryList() {
        List<String> categories = new ArrayList<>();
        mCategoryImagesDisplay.clear();
        mAppNbPerCategory.clear();
        String notCategorized = getString(R.string.not_categorized);
        for (AppObject app : mAllApps) {
            List<String> appCategories = app.getCategories().isEmpty() ?
                    Collections.singletonList(notCategorized) : app.getCategories();
            for (String category : appCategories) {
                // The first app seen in a category creates its count and preview list. Not
                // categorized gets no entry in categories because it already has its own fixed
                // row.
                if (!mAppNbPerCategory.containsKey(category)) {
                    mAppNbPerCategory.put(category, 0);
                    mCategoryImagesDisplay.put(category, new ArrayList<AppObject>());
                    if (!category.equals(notCategorized)) {
                        categories.add(category);
                    }
                }
                mAppNbPerCategory.put(category, mAppNbPerCategory.get(category) + 1);
                // Example: if apps A, B, C and D are in Games in alphabetical order, the previews
                // are A, B and C and the count is 4.
                if (mCategoryImagesDisplay.get(category).size() < 3) {
                    mCategoryImagesDisplay.get(category).add(app);
                }
            }
        }
        Collections.sort(categories, Utils.getAlphabeticalOrderComparatorForStringObject());

        // Resulting layout for categories Games and Tools: void at 0, the five sort rows at 1 to
        // 5, not categorized at 6, Games at 7, Tools at 8 and void at 9 to 11, twelve rows in all.
        mCategoryList.clear();
        mCategoryList.add(getString(R.string.void_category));
        mCategoryList.add(getString(R.string.recently_used));
        mCategoryList.add(getString(R.string.most_used));
        mCategoryList.add(getString(R.string.recently_installed));
        mCategoryList.add(getString(R.string.last_updated));
        mCategoryList.add(getString(R.string.a_z));
        mCategoryList.add(notCategorized);
        mCategoryList.addAll(categories);
        // The three trailing void rows let the last category scroll up to the second visible row,
        // where the selection is read.
        for (int i = 0; i < 3; i++) {
            mCategoryList.add(getString(R.string.void_category));
        }

        boolean rightHanded = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_RIGHT_HANDED, false);
        mCategoryListAdapter = new CategoryListAdapter(this, mCategoryList, mCategoryImagesDisplay, mAppNbPerCategory, mAllApps, rightHanded);
        mCategoryListView.setAdapter(mCategoryListAdapter);
        // Right-handed mode mirrors the columns by switching the layout direction to RTL.
        findViewById(R.id.listsLayout).setLayoutDirection(rightHanded ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        // When a scroll target has no category, or one missing from the list, the first category
        // of that app is selected instead.
        if (mPackageToScroll != null && (mSelectedCategory == null || !mCategoryList.contains(mSelectedCategory))) {
            mSelectedCategory = firstCategoryOf(mPackageToScroll, mActivityToScroll);
        }
        // Fallback chain: the saved launching category, defaulting to not categorized; A-Z when
        // the saved category no longer exists.
        if (mSelectedCategory == null || !mCategoryList.contains(mSelectedCategory)) {
            mSelectedCategory = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_LAUNCHING_CATEGORY, notCategorized);
            if (!mCategoryList.contains(mSelectedCategory)) {
                mSelectedCategory = getString(R.string.a_z);
            }
        }
        showCategory(mSelectedCategory);
    }

    private String firstCategoryOf(String packageName, String activityName) {
        for (AppObject app : mAllApps) {
            // Matches both package and activity, so two launcher activities of one package are
            // told apart. Returns null when no app matches.
            if (app.getPackageName().equals(packageName) && app.getActivityName().toString().equals(activityName)) {
                return app.getCategories().isEmpty() ? getString(R.string.not_categorized) : app.getCategories().get(0);
            }
        }
        return null;
    }

    /**
     * Shows the apps of a category, or of a sort row all apps in that order.
     */
    private void showCategory(String category) {
        mSelectedCategory = category;
        int position = mCategoryList.indexOf(category);
        mCategoryListAdapter.setSelectedIndex(position);
        mCategoryListAdapter.notifyDataSetChanged();
        // The selected row goes second from the top, under the void row at 0. For example, Games
        // at 7 calls setSelection(6), while position 0 stays 0. mShowCategoryAtSelection reads
        // back the same slot.
        mCategoryListView.setSelection(Math.max(position - 1, 0));

        mCategoryApps.clear();
        // Sort rows show every app in the order sortBy gives for that row; any other row filters
        // the apps by category.
        if (category.equals(getString(R.string.recently_used)) || category.equals(getString(R.string.most_used))
                || category.equals(getString(R.string.recently_installed)) || category.equals(getString(R.string.last_updated))
                || category.equals(getString(R.string.a_z))) {
            mCategoryApps.addAll(mAllApps);
            sortBy(mCategoryApps, category);
        } else {
            boolean notCategorized = category.equals(getString(R.string.not_categorized));
            for (AppObject app : mAllApps) {
                // Not categorized matches apps with no categories, not apps that hold a category
                // of that name.
                if (notCategorized ? app.getCategories().isEmpty() : app.containCategory(category)) {
                    mCategoryApps.add(app);
                }
            }
            // Real categories are ordered by sortCategoryApps, which is told whether usage stats
            // exist.
            sortCategoryApps(mCategoryApps, mUsageStatsAvailable);
        }

        mFirstLetters.clear();
        // Only distinct letters are kept, and each letter comes from an app in mCategoryApps, so
        // every letter row matches at least one app.
        for (AppObject app : mCategoryApps) {
            String letter = firstLetter(app);
            if (!mFirstLetters.contains(letter)) {
                mFirstLetters.add(letter);
            }
        }
        // Natural String order puts "#" before the letters; other characters sort by their
        // character code.
        Collections.sort(mFirstLetters);
        mFirstLetterAdapter = new ActualCategoryAppFirstLetterAdapter(this, mFirstLetters);
        // -1 leaves no letter highlighted for a freshly shown category.
        mFirstLetterAdapter.setSelectedIndex(-1);
        mFirstLetterListView.setAdapter(mFirstLetterAdapter);
        mFirstLetterApps.clear();
        // Every app of the category starts in the letter subset.
        mFirstLetterApps.addAll(mCategoryApps);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showNotes = prefs.getBoolean(PREF_MAIN_SHOW_NOTES, false);
        boolean showTimes = prefs.getBoolean(PREF_MAIN_SHOW_TIMES, false);
        boolean showUsage = prefs.getBoolean(PREF_MAIN_SHOW_USAGE, false);
        boolean showInfo = prefs.getBoolean(PREF_MAIN_SHOW_INFO_BUTTONS, false);
        // The display flags are read again on each showCategory, so a settings change applies the
        // next time a category is shown.
        mAppsView.SetData(false, showNotes, showTimes, showUsage, showInfo, false);
        mAppsAdapter = new AppFromMainGridAdapter(this, mCategoryApps, mFirstLetterApps, mUsageStatsAvailable,
                showNotes, showTimes, showUsage, showInfo, mOnAppClickListener, mOnAppLongClickListener, false);
        mAppsAdapter.setTotalUsageTimeInForegroundMin(mTotalUsageTimeInForegroundMin);
        mAppsView.setViewAdapter(mAppsAdapter);

        if (mPackageToScroll != null) {
            AppObject toScroll = new AppObject();
            toScroll.setPackageName(mPackageToScroll);
            toScroll.setActivityName(mActivityToScroll);
            // The adapter finds the app from a probe object that holds only the package and the
            // activity.
            int index = mAppsAdapter.getItemPosition(toScroll);
            if (index >= 0) {
                mAppsView.SetViewSelection(index);
            }
            // Cleared even when the app was not found, so later category changes do not jump.
            mPackageToScroll = null;
            mActivityToScroll = null;
        }
    }

    private static String firstLetter(AppObject app) {
        String label = app.getLabel().toString().trim();
        // Example: the label " maps " gives "M", and a blank label gives "#", which also appears
        // as a row in the letter list.
        return label.isEmpty() ? "#" : label.substring(0, 1).toUpperCase();
    }

    /**
     * Highlights the apps starting with the tapped letter and scrolls to the first of them.
     */
    private void selectFirstLetter(int position) {
        mFirstLetterAdapter.setSelectedIndex(position);
        mFirstLetterAdapter.notifyDataSetChanged();
        String letter = mFirstLetters.get(position);
        mFirstLetterApps.clear();
        // The subset is rebuilt from mCategoryApps, while mCategoryApps itself is left unchanged.
        for (AppObject app : mCategoryApps) {
            if (firstLetter(app).equals(letter)) {
                mFirstLetterApps.add(app);
            }
        }
        mAppsAdapter.notifyDataSetChanged();
        if (!mFirstLetterApps.isEmpty()) {
            // After the data change's layout, which would keep the old position.
            final int firstPosition = mCategoryApps.indexOf(mFirstLetterApps.get(0));
            mAppsView.post(new Runnable() {
                @Override
                public void run() {
                    mAppsView.SetViewSelection(firstPosition);
                }
            });
        }
    }

    private AppObject appOfView(View view) {
        // Returns null when the view's position falls outside mCategoryApps.
        int position = mAppsView.getPositionForAppView(view);
        return position >= 0 && position < mCategoryApps.size() ? mCategoryApps.get(position) : null;
    }

    private final View.OnClickListener mOnAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping a row launches the app; the two info buttons open the system app details or
            // the app's store page.
            switch (view.getId()) {
                case R.id.app_layout:
                case R.id.app_main_details_view: {
                    AppObject app = appOfView(view);
                    if (app != null) {
                        launchApp(app.getPackageName(), app.getActivityName().toString());
                    }
                    break;
                }
                case R.id.deviceInfoLayout: {
                    // The info buttons sit four levels below the app row.
                    AppObject app = appOfView((View) view.getParent().getParent().getParent().getParent());
                    if (app != null) {
                        try {
                            // Falls back to the list of all apps when the details screen cannot be
                            // opened.
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + app.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                        }
                    }
                    break;
                }
                case R.id.storeInfoLayout: {
                    AppObject app = appOfView((View) view.getParent().getParent().getParent().getParent());
                    if (app != null) {
                        // The installer package picks the store helper: a name containing the
                        // first checked text, an exact case-insensitive match of the second, or
                        // else the third, null included.
                        String installer = getPackageManager().getInstallerPackageName(app.getPackageName());
                        if (installer != null && installer.contains("com.amazon")) {
                            Utils.startDetailActivityFromAmazon(MainActivity.this, app.getPackageName());
                        } else if ("samsung".equalsIgnoreCase(installer)) {
                            Utils.startDetailActivityFromSamsung(MainActivity.this, app.getPackageName());
                        } else {
                            Utils.startDetailActivityFromGoogle(MainActivity.this, app.getPackageName());
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Shows the category that came to rest under the leading padding row.
     */
    private final Runnable mShowCategoryAtSelection = new Runnable() {
        @Override
        public void run() {
            // The row just under the void padding row at the top is shown; for example, first
            // visible 6 shows row 7. Void rows are skipped, and the bound check covers a short
            // list.
            int position = mCategoryListView.getFirstVisiblePosition() + 1;
            if (position < mCategoryList.size() && !mCategoryList.get(position).equals(getString(R.string.void_category))) {
                showCategory(mCategoryList.get(position));
            }
        }
    };

    private final View.OnLongClickListener mOnAppLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            AppObject app = appOfView(view);
            if (app != null) {
                // An optional 50 ms vibration comes before Edit opens.
                if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean(PREF_VIBRATE, false)) {
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                }
                openEdit(app.getPackageName(), app.getActivityName().toString(), mSelectedCategory);
            }
            // Returning true consumes the long press, so the tap listener does not also launch the
            // app.
            return true;
        }
    };

    private void launchApp(String packageName, String activityName) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClassName(packageName, activityName);
        // NEW_TASK with RESET_TASK_IF_NEEDED starts the app in its own task and resets an existing
        // task to its launch state when needed.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
            // The app went away since the list was loaded; the next sync removes it.
        }
    }

    private boolean isUsageAccessGranted() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; a default or denied mode means no access.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    private void openEdit(String packageName, String activityName, String category) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The category fills both category arguments. The stats dialog is requested only when it
        // has not been turned off and usage access is missing.
        Intent editIntent = Utils.createIntentForEditActivity(getApplicationContext(), packageName, activityName,
                category, category,
                prefs.getBoolean("Show edit window help dialog", true),
                !prefs.getBoolean("Do not show Activate Stats Dialog", false) && !isUsageAccessGranted(),
                prefs.getString("App category sort type", getString(R.string.a_z)),
                BillingService.isVersionWithoutAdsOwned());
        // The result comes back here, so the new-task flag goes.
        editIntent.setFlags(0);
        startActivityForResult(editIntent, REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data change nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_EDIT) {
            // Edit can ask the whole screen to close.
            if (data.getBooleanExtra("Finish", false)) {
                finish();
            } else if (data.getStringExtra("Category from Edit launched") != null) {
                // Reloaded in onResume, which follows, on the category Edit was left on.
                mSelectedCategory = data.getStringExtra("Category from Edit launched");
            }
        } else if (requestCode == REQUEST_SEARCH) {
            String category = data.getStringExtra("App first category to scroll app list");
            String packageName = data.getStringExtra("App package to scroll app list");
            String activityName = data.getStringExtra("App activity to scroll app list");
            // The search screen returns a numeric action; 0 and unknown values are ignored.
            switch (data.getIntExtra("Action", 0)) {
                // 5 launches the found app at once.
                case 5:
                    launchApp(packageName, activityName);
                    break;
                // 2 opens Edit on the found app.
                case 2:
                    openEdit(packageName, activityName, category);
                    break;
                // 3 only stores the target; the onResume that follows reloads the lists, and
                // showCategory then scrolls to the app.
                case 3:
                    mSelectedCategory = category;
                    mPackageToScroll = packageName;
                    mActivityToScroll = activityName;
                    break;
                // 4 opens the found app's category in the widget's app screen.
                case 4:
                    Intent widgetIntent = new Intent(this, ShowAppsFromWidgetActivity.class);
                    widgetIntent.putExtra(WidgetProvider.CATEGORY_ITEM, category);
                    widgetIntent.putExtra(WidgetProvider.APP_PACKAGE_TO_SCROLL, packageName);
                    widgetIntent.putExtra(WidgetProvider.APP_ACTIVITY_TO_SCROLL, activityName);
                    startActivity(widgetIntent);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onUpdateReceiverListener(boolean backupCreated, boolean backupRestored, String backupActionErrorString,
                                         String backupPath, boolean appsUpdate, boolean dbMoved, ArrayList<String> modifiedCategories) {
        super.onUpdateReceiverListener(backupCreated, backupRestored, backupActionErrorString, backupPath, appsUpdate, dbMoved, modifiedCategories);
        // The service reports changed apps, so the lists are reloaded.
        if (appsUpdate) {
            loadApps();
        }
        if (dbMoved) {
            // dbMoved ends the move: the wait dialog is dismissed, allowing state loss, and the
            // table is then loaded or created.
            DialogFragment waitDialog = (DialogFragment) getFragmentManager().findFragmentByTag(AlertDialogWaitUpdateDB.FRAGMENT_NAME);
            if (waitDialog != null) {
                waitDialog.dismissAllowingStateLoss();
            }
            loadOrCreateTable();
        }
    }

    @Override
    protected void reloadAfterSettings() {
        // Settings can change the colors and display options, so the background is set again and
        // the lists are rebuilt.
        findViewById(R.id.colorLayout).setBackgroundColor(Color.parseColor(Utils.darkAppBackgroundColor));
        loadApps();
    }

    @Override
    protected ArrayList<String> getCategoryList() {
        // A copy that includes the void and sort rows.
        return new ArrayList<>(mCategoryList);
    }

    /**
     * The main menu: the entries of the widget dialog's menu, then the main screen's own settings;
     * a chosen entry opens its setting.
     */
    private void showMainMenu(View anchor) {
        // Each entry pairs a label with a flag; the four empty-label entries carry true.
        final ArrayList<Pair<String, Boolean>> menuList = new ArrayList<>();
        menuList.add(new Pair<>(getString(R.string.menu_apps_category_sort_type), false));
        menuList.add(new Pair<>(getString(R.string.apps_to_ignore_from_stats), false));
        menuList.add(new Pair<>(getString(R.string.new_installed_app_action), false));
        menuList.add(new Pair<>("", true));
        menuList.add(new Pair<>(getString(R.string.menu_app_color), false));
        menuList.add(new Pair<>(getString(R.string.menu_app_show_details), false));
        menuList.add(new Pair<>(getString(R.string.widgets_appearance), false));
        menuList.add(new Pair<>("", true));
        menuList.add(new Pair<>(getString(R.string.menu_send_feedback), false));
        menuList.add(new Pair<>(getString(R.string.menu_help), false));
        menuList.add(new Pair<>(getString(R.string.backup), false));
        menuList.add(new Pair<>("", true));
        menuList.add(new Pair<>(getString(R.string.menu_get_version_without_ads), false));
        menuList.add(new Pair<>(getString(R.string.menu_from_the_same_developer), false));
        menuList.add(new Pair<>(getString(R.string.privacy_policy), false));
        menuList.add(new Pair<>("", true));
        menuList.add(new Pair<>(getString(R.string.chose_left_right_title_text), false));
        menuList.add(new Pair<>(getString(R.string.vibrate_usage_title_text), false));
        menuList.add(new Pair<>(getString(R.string.show_app_when_scroll_title_text), false));
        menuList.add(new Pair<>(getString(R.string.show_help_message_title_text), false));
        menuList.add(new Pair<>(getString(R.string.launching_category_title_text), false));

        final ListPopupWindow listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setAdapter(new MenuListAdapter(this, menuList, Color.parseColor(Utils.appColor), null));
        // The popup is 70% of the frame dialog width.
        listPopupWindow.setWidth((int) (Utils.getFrameDialogWidth() * 0.7));
        listPopupWindow.setAnchorView(anchor);
        listPopupWindow.setModal(true);
        listPopupWindow.setBackgroundDrawable(Utils.getBackgroundDrawable(getApplicationContext(), Utils.lightAppBackgroundColor));
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listPopupWindow.dismiss();
                // The label, not the position, tells showSettings which setting to open.
                showSettings(menuList.get(position).first);
            }
        });
        listPopupWindow.show();
    }

    /**
     * Shows at most one prompt a start: the first whose condition holds.
     */
    private void showStartPrompt() {
        // When the screen is not resumed, nothing is shown and the flag stays false, so the next
        // load tries again.
        if (mStartPromptShown || !mSafeToCommitADialog) {
            return;
        }
        mStartPromptShown = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The language check comes first and applies only once a successful categorization has
        // saved a language. The sublist runs from just after not categorized to just before the
        // three trailing void rows: with not categorized at 6 and twelve rows, that is subList(7,
        // 9).
        if (Utils.isActualVsCategorizedAppLanguageChanged(this) && prefs.contains("Categorized language")) {
            // The real categories stand between not categorized and the padding rows.
            showDialog(AlertDialogNewLanguage.newInstance(new ArrayList<>(mCategoryList.subList(
                    mCategoryList.indexOf(getString(R.string.not_categorized)) + 1, mCategoryList.size() - 3))), "NewLanguage");
        } else if (prefs.getString(PREF_AUTO_CATEGORIZE_CHOICE, AlertDialogChoseAutoCategorizeAction.CATEGORIZE_LATER)
                .equals(AlertDialogChoseAutoCategorizeAction.CATEGORIZE_LATER) && !appsToCategorize().isEmpty()) {
            // Later asks again at the next start, never stops asking.
            showDialog(AlertDialogProminentDisclosure.newInstance(), "ProminentDisclosure");
        } else if (!Utils.isNotificationChannelServiceEnabled(this)) {
            // Reached only when neither the language change nor the pending-categorizing prompt
            // applies.
            showDialog(AlertDialogNotificationServiceNotAvailable.newInstance(), "NotificationServiceNotAvailable");
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the permission is granted, onRequestPermissionsResult shows the wallpaper.
            showDialog(AlertDialogPermissionReadExternalData.newInstance(false), "PermissionReadExternalData");
        } else if (prefs.getBoolean("Show main window help dialog", true)) {
            showDialog(AlertDialogHelpMessage.newInstance(AlertDialogHelpMessage.MainWindowHelp, false), "HelpMessage");
        } else if (!prefs.getBoolean(PREF_NEVER_ASK_REVIEW, false) && prefs.getInt(PREF_NUMBER_OF_STARTS, 0) >= Utils.MIN_TO_SHOW_REVIEW_APP) {
            // Shown after Utils.MIN_TO_SHOW_REVIEW_APP starts; answering later resets the count,
            // so the prompt returns after as many more starts.
            showDialog(AlertDialogAppReview.newInstance(), "AppReview");
        } else if (!prefs.getBoolean(PREF_NEVER_ASK_INSTALL_WIDGET, false)
                && appWidgetManager.getAppWidgetIds(new ComponentName(this, WidgetProvider.class)).length == 0
                && appWidgetManager.getAppWidgetIds(new ComponentName(this, SingleCategoryWidgetProvider.class)).length == 0) {
            // Shown only when neither widget provider has any instance on the home screen.
            showDialog(AlertDialogUserInstallWidgetOnHomeScreen.newInstance(), "UserInstallWidgetOnHomeScreen");
        }
    }

    /**
     * The device wallpaper, cut to the screen and softened, behind the lists.
     */
    private void showWallpaper() {
        final View mainLayout = findViewById(R.id.mainLayout);
        // Posted so the crop gets the layout's final width and height instead of zero.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                Drawable wallpaper = Utils.getWallpaperCroppedDrawable(MainActivity.this, mainLayout.getWidth(), mainLayout.getHeight());
                if (wallpaper != null) {
                    // Blurred with radius 25 before being used as the background.
                    mainLayout.setBackground(new BitmapDrawable(getResources(),
                            Utils.blurImage(MainActivity.this, ((BitmapDrawable) wallpaper).getBitmap(), 25f)));
                }
            }
        });
    }

    @Override
    public void onAlertDialogHelpMessage(boolean launchedFromButton, boolean neverShowAgain, String clickedWindow) {
        // Only never-show-again is saved; otherwise the help dialog comes back at a later start
        // when no earlier prompt applies.
        if (neverShowAgain) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("Show main window help dialog", false).apply();
        }
    }

    @Override
    public void onDialogAppReview(String review) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Later resets the start count. Any other answer stops the prompt for good, and now also
        // opens this app's store page.
        if (review.equals(AlertDialogAppReview.INTERNAL_REVIEW_LATER)) {
            editor.putInt(PREF_NUMBER_OF_STARTS, 0);
        } else {
            editor.putBoolean(PREF_NEVER_ASK_REVIEW, true);
            if (review.equals(AlertDialogAppReview.INTERNAL_REVIEW_NOW)) {
                Utils.startDetailActivityFromGoogle(this, getPackageName());
            }
        }
        editor.apply();
    }

    @Override
    public void onUserInstallWidgetOnHomeScreen(boolean neverShowAgain) {
        if (neverShowAgain) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_NEVER_ASK_INSTALL_WIDGET, true).apply();
        }
    }

    @Override
    public void onChoseShowNotificationSettingsListener(boolean showNotificationSettings) {
        if (showNotificationSettings) {
            Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(settingsIntent);
        }
    }

    @Override
    public void onAlertDialogPermissionReadExternalData(boolean showPermissionMissing) {
        // false is the first ask, so the system permission request follows; true is the dialog
        // shown after a denial, which requests nothing.
        if (!showPermissionMissing) {
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    MainApplication.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MainApplication.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // Granted draws the wallpaper; a denial, or an empty result from a cancelled request,
            // shows the missing-permission dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showWallpaper();
            } else {
                showDialog(AlertDialogPermissionReadExternalData.newInstance(true), "PermissionReadExternalData");
            }
        }
    }

    private List<AppObject> appsToCategorize() {
        List<AppObject> apps = new ArrayList<>();
        for (AppObject app : mAllApps) {
            // 0 marks apps that have never been looked up.
            if (app.getAutoCategorizeDone() == 0) {
                apps.add(app);
            }
        }
        return apps;
    }

    @Override
    public void onAlertDialogProminentDisclosure() {
        // Accepting the disclosure leads to the choice dialog.
        showDialog(AlertDialogChoseAutoCategorizeAction.newInstance(), "ChoseAutoCategorizeAction");
    }

    @Override
    public void onAlertDialogChoseAutoCategorizeAction(String choice) {
        // The choice is saved whatever it is; only now starts the look-up, over the apps never
        // looked up.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_AUTO_CATEGORIZE_CHOICE, choice).apply();
        if (choice.equals(AlertDialogChoseAutoCategorizeAction.CATEGORIZE_NOW)) {
            new GetCategoryTaskFirstTimeUsed(appsToCategorize()).execute();
        }
    }

    @Override
    public void onKeepCategories(List<String> keepCategories) {
        // Categories not kept go; the apps that lose one are looked up again in the new language.
        List<AppObject> lookUpAgain = new ArrayList<>();
        for (AppObject app : mAllApps) {
            // Iterates over a copy because removeCategory changes the app's list. These changes
            // stay in memory until the task saves them, and the task saves only the apps it was
            // given.
            for (String category : new ArrayList<>(app.getCategories())) {
                if (!keepCategories.contains(category)) {
                    app.removeCategory(category);
                    if (!lookUpAgain.contains(app)) {
                        lookUpAgain.add(app);
                    }
                }
            }
        }
        // Looks up again only the apps that lost a category.
        new GetCategoryTaskFirstTimeUsed(lookUpAgain).execute();
    }

    /**
     * A failed look-up that ended while the screen was hidden is told when it is back.
     */
    private void showAutoCategorizeIssueIfPending() {
        if (mAutoCategorizeIssuePending && mSafeToCommitADialog) {
            // Cleared before showing, so the dialog appears only once per failure.
            mAutoCategorizeIssuePending = false;
            showDialog(AlertDialogAutoCategorizeIssue.newInstance(getString(R.string.auto_categorize_issue), false),
                    AlertDialogAutoCategorizeIssue.FRAGMENT_NAME);
        }
    }

    @Override
    public void onAlertDialogAutoCategorizeIssue(boolean finishApp) {
        if (finishApp) {
            finish();
        }
    }

    /**
     * Looks each app up on the store, while HelperDuringAutomaticCategorizing shows the progress
     * one app at a time from its own thread; the results are saved when every app is done.
     */
    public class GetCategoryTaskFirstTimeUsed extends AsyncTask<Void, String, String> {

        /**
         * The apps to look up, which are saved only when every look-up succeeds.
         */
        private final List<AppObject> mApps;
        private HelperDuringAutomaticCategorizing mHelper;
        private Thread mHelperThread;
        /**
         * volatile because isAlertDialogCategorizingProgressDialogShown can read it from a thread
         * other than the one that writes it.
         */
        private volatile boolean mProgressDialogShown;
        private AlertDialogCategorizingProgressDialog mProgressDialog;

        GetCategoryTaskFirstTimeUsed(List<AppObject> apps) {
            mApps = apps;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is sized for the number of apps.
            mProgressDialog = AlertDialogCategorizingProgressDialog.newInstance(mApps.size());
            showDialog(mProgressDialog, AlertDialogCategorizingProgressDialog.FRAGMENT_NAME);
            mProgressDialogShown = true;
            // The helper gets this task and runs on its own thread beside the look-up loop.
            mHelper = new HelperDuringAutomaticCategorizing(this);
            mHelperThread = new Thread(mHelper);
            mHelperThread.start();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The look-up language is read once for all apps.
            String language = Utils.getDefaultValueForLanguageToCategorize();
            String error = null;
            for (AppObject app : mApps) {
                HashMap<String, AppDetailsDataForParsing> details = new HashMap<>();
                // The flag picks the look-up branch; each branch fills details for the app and
                // sets error to the communication error or null.
                if (Utils.mbUseJSoup) {
                    // Uses the device's country together with the language.
                    JSoupCategorizing store = new JSoupCategorizing(language, Locale.getDefault().getCountry());
                    String[] categories = store.findAppCategory(app.getPackageName());
                    error = store.getCommunicationError();
                    details.put(app.getPackageName(), new AppDetailsDataForParsing(null, categories));
                } else {
                    AppDetailsParsingMediator mediator = new AppDetailsParsingMediator(language);
                    details.putAll(mediator.getAppsDetailsData(Collections.singletonList(
                            new Pair<>(app.getPackageName(), app.getActivityName().toString())), 10000, 10000));
                    error = mediator.getCommunicationError();
                }
                // The first error ends the loop; the apps before it were already passed to the
                // helper, but nothing is saved.
                if (error != null) {
                    break;
                }
                // Each app's details go to the helper, which is then woken to show that app.
                mHelper.updateData(details,
                        Collections.singletonList(new Pair<>(app.getPackageName(), app.getActivityName().toString())),
                        Collections.singletonList(app));
                mHelper.notifyWorkToDo();
            }
            mHelper.stopThread();
            try {
                // A wake-up sent before the helper waits is lost, so it is sent until it ends.
                while (mHelperThread.isAlive()) {
                    mHelper.notifyWorkToDo();
                    mHelperThread.join(100);
                }
            } catch (InterruptedException e) {
                // An interruption returns the exception text, which onPostExecute treats as an
                // error.
                return e.toString();
            }
            // Saved only on full success, together with the languages that showStartPrompt's
            // language check compares.
            if (error == null) {
                Utils.getContentProviderCache(MainActivity.this).updateValue(mApps);
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putString("Categorized language", Utils.getLocalISO3Language2Letters())
                        .putString("Language ISO 2 to categorize", language)
                        .apply();
            }
            return error;
        }

        public boolean isAlertDialogCategorizingProgressDialogShown() {
            return mProgressDialogShown;
        }

        /**
         * Lets the helper thread publish progress, since publishProgress is protected. The values
         * are package, activity, label and icon, in that order.
         */
        public void fromExternalPublicProgress(String packageName, String activityName, String label, String icon) {
            publishProgress(packageName, activityName, label, icon);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Skipped when the dialog is not attached.
            if (mProgressDialog.isAdded()) {
                mProgressDialog.updateDialog(values[0], values[1], values[2], values[3]);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            mProgressDialogShown = false;
            // Dismissed allowing state loss, since the task can finish while the activity is
            // paused.
            mProgressDialog.dismissAllowingStateLoss();
            if (error != null) {
                // Asked again at the next start.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putString(PREF_AUTO_CATEGORIZE_CHOICE, AlertDialogChoseAutoCategorizeAction.CATEGORIZE_LATER).apply();
                // Shown now if the screen is resumed, otherwise at the next onResume.
                mAutoCategorizeIssuePending = true;
                showAutoCategorizeIssueIfPending();
            }
            // Reloads from the table in every case, which replaces any unsaved in-memory changes
            // to the apps.
            loadApps();
            Intent widgetUpdate = new Intent(getApplicationContext(), UpdateWidgetAppUserIntentService.class);
            // Queues a widget update so the widgets reflect the new categories.
            UpdateWidgetAppUserIntentService.enqueueWork(getApplicationContext(), widgetUpdate, false, -1);
        }
    }
}
