/*
 * Lets the user sort installed apps into categories by drag and drop, rename and delete
 * categories, edit app notes and uninstall apps, then returns a result to the screen that opened
 * it. Each onResume reads a month of usage stats and starts a DBQueriesTask that loads every
 * AppObject. updateAllAppLists turns that load into the flat list behind mAllAppsListView and the
 * category-to-apps map behind mExpListView, and onPause clears both again. Every saved change goes
 * through animateToAlphaZeroAndSendCommand, which fades the views, writes the changed apps in the
 * background, repoints single-category home screen widgets where needed and reloads everything
 * before animateToAlphaOne fades the views back in. Drags carry positions as plain-text ClipData
 * plus a local-state code naming their source, and the two drag listeners share the highlight,
 * auto-scroll and save-pending fields.
 */
package com.obnelia.categorizer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Pair;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obnelia.categorizer.AdaptersAndDisplay.AppFromEditGridAdapter;
import com.obnelia.categorizer.AdaptersAndDisplay.CustomExpandableListAdapter;
import com.obnelia.categorizer.AdaptersAndDisplay.DragShadowBuilder;
import com.obnelia.categorizer.AdaptersAndDisplay.MenuListAdapter;
import com.obnelia.categorizer.AlertDialogs.AlertDialogBackupSuccessful;
import com.obnelia.categorizer.AlertDialogs.AlertDialogHelpMessage;
import com.obnelia.categorizer.AlertDialogs.AlertDialogModifyAppNotes;
import com.obnelia.categorizer.AlertDialogs.AlertDialogModifyCategoryName;
import com.obnelia.categorizer.AlertDialogs.AlertDialogShowCategoriesFragment;
import com.obnelia.categorizer.AlertDialogs.AlertDialogUserActivateStats;
import com.obnelia.categorizer.AlertDialogs.AlertDialogUserConfirmation;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.DBUpdateService.UpdateIntentService;
import com.obnelia.categorizer.DBUpdateService.UpdateReceiver;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.Widget.SingleCategoryWidgetProvider;
import com.obnelia.categorizer.Widget.UpdateWidgetAppUserIntentService;
import com.obnelia.categorizer.Widget.WidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts the whole edit screen and receives the callbacks of the update receiver and of five of the
 * dialogs it opens; those callbacks store preferences, reopen a dialog or feed a change into the
 * same save-and-reload path.
 */
public class EditActivity extends Activity implements
        UpdateReceiver.OnUpdateReceiverListener,
        AlertDialogUserConfirmation.OnUserConfirmationListener,
        AlertDialogUserActivateStats.OnUserActivateStats,
        AlertDialogHelpMessage.OnAlertDialogHelpMessage,
        AlertDialogModifyAppNotes.OnAppNotesModified,
        AlertDialogModifyCategoryName.OnDialogModifyCategoryName {

    /**
     * Alpha given to a dragged app row or collapsed category row when its drag starts; the click,
     * long-click and OK handlers act only on views whose alpha is above 0.5, so a row at 0.3
     * ignores taps until ACTION_DRAG_ENDED sets it back to 1.
     */
    public static final float REDUCED_ALPHA = 0.3f;
    private LinearLayout mEditMainLayout;
    private LinearLayout mButtonsLayout;
    private AppFromEditGridAdapter mAllAppsGridViewAdapter;
    CustomExpandableListAdapter mExpListAdapter;
    ExpandableListView mExpListView;
    private ListView mAllAppsListView;
    private ImageButton mSearchButton;
    private ImageButton mHelpButton;

    /**
     * Shadow builder of the drag in progress, replaced on every drag start; both drag listeners
     * use its view at ACTION_DRAG_ENDED to undo any dimming applied when the drag began.
     */
    View.DragShadowBuilder mDragShadow;

    private TextView mOkButton;
    private TextView mRemoveButton;
    private TextView mUninstallButton;

    /**
     * Whether the edit help opens automatically; read from the "Show help" extra with a default of
     * true, and used by onResume and onUserActivateStats once the usage-stats dialog is out of the
     * way.
     */
    private boolean mbShowHelp;
    private boolean mbShowActivateStats;
    /**
     * Scroll-help state: mbShowHelpScroll mirrors mbShowHelp for this launch, while
     * mbShowHelpScrollWasNeverShown is persisted under "Help scroll never shown"; both become
     * false the first time a drag enters the category list.
     */
    private boolean mbShowHelpScroll;
    private boolean mbShowHelpScrollWasNeverShown;
    /**
     * Set once the dialog asking to remove a single-category widget has been shown, so the widget
     * pass in DBQueriesTask opens it at most once per activity instance.
     */
    private boolean mbHomeScreenSingleWidgetMustBeRemoved;

    /**
     * True once a change has been saved since the last onResume; updateAllWidgets only enqueues
     * the widget refresh when it is set.
     */
    private boolean mbUpdateWidget;

    /**
     * Scroll targets from the launch intent or from a search result with command 2;
     * updateAllAppLists consumes them on the next load and then clears them, so later reloads
     * leave the scroll position alone.
     */
    private String mCategoryToScrollCategoryListWhenLaunched;
    private AppObject mAppToScrollAppListWhenLaunched;

    /**
     * Category the caller opened this screen from; returned in the result by updateAllWidgets,
     * renamed together with its category, and set to null by updateAllAppLists when that category
     * no longer exists, unless it is the not-categorized or all-apps name.
     */
    private String mCategoryFromEditLaunched;

    /**
     * Order of the flat all-apps list, one of the three menu names; persisted under "Edit activity
     * all app sorting" and applied by sortAllDeviceApps.
     */
    private String mAllAppsSortType;
    private TextView mAllAppsSortTextView;

    /**
     * Launch counter persisted under "Show interstitial main activity"; plain app launches raise
     * it and the interstitial branches of launchAppAndFinish reset it to 0 once it has reached 7.
     */
    private int mShowInterstitial;

    /**
     * From the "Client without adds" extra, default false; when true, no ad is set up in onCreate
     * and launchAppAndFinish always takes its plain branch.
     */
    boolean mbClientWithVersionWithoutAds;

    /**
     * Order of the apps inside each category, from the "Apps categories sort type" extra with no
     * default; updateAllAppLists calls compareToIgnoreCase on it, so the caller must supply this
     * extra.
     */
    private String mAppsCategoriesSort;

    /**
     * Set to false at each drag start and to true by animateToAlphaZeroAndSendCommand; at
     * ACTION_DRAG_ENDED each drag listener restores its own views only while it is still false,
     * since a save fades and rebuilds everything anyway.
     */
    private boolean mbDataBaseWillBeUpdated;

    /**
     * True between onResume and onPause; dialogs opened from clicks, timers and callbacks check it
     * inside a synchronized block before showing, because committing a DialogFragment after the
     * activity state has been saved throws IllegalStateException.
     */
    private boolean mSafeToCommitADialog;

    /**
     * Registered in onResume and unregistered in onPause; null means it is not registered, which
     * is how onResume decides to register a new one.
     */
    private UpdateReceiver mUpdateReceiver = null;

    /**
     * Pending delayed help dialog; replaced by each showEditHelpDialog call and cancelled in
     * onPause.
     */
    private Timer mTimerShowHelpDialogEditWindow = null;

    /**
     * Debounce timer of manageTimerToEndCategoriesScroll, also cancelled in onPause.
     */
    Timer mTimerCategoryAppCheckEndScroll;

    /**
     * Local-state codes passed to startDrag; listeners compare event.getLocalState() with equals
     * because the code arrives boxed as an Integer, and it decides which ClipData layout the drop
     * reads and which button the bar shows.
     */
    private final static int DRAG_FROM_ALL_APPS = 1;
    private final static int DRAG_FROM_EXP_LIST_CHILD = 2;
    private final static int DRAG_FROM_COLLAPSED_LIST = 3;

    /**
     * Delay between automatic scroll steps while a drag rests on the edge rows of the category
     * list; the first step waits twice as long, 600 ms.
     */
    private final static int TIMEOUT_TO_SCROLL_MS = 300;

    /**
     * Category rows tinted under the drag: the row hovered now and the one tinted before it, so
     * the old tint can be cleared when the pointer moves to another group.
     */
    View mNewExpListViewDragEntered = null;
    View mOldExpListViewDragEntered = null;
    /**
     * Time in ms after which the next automatic scroll step may run, or -1 while no edge row is
     * hovered; -1 makes the next edge hover start the longer first wait.
     */
    long mOldTimeToAutomaticallyScroll = -1;

    /**
     * Group names in display order and the apps of each group, both rebuilt by updateAllAppLists;
     * the list and the map keys follow the same order, so a group index from the list view can
     * index mListOfAllCategories.
     */
    List<String> mListOfAllCategories = new ArrayList<>();
    LinkedHashMap<String, List<AppObject>> mMapOfCategoriesWithItsApps = new LinkedHashMap<>();
    /**
     * Raw map from category name to an ArrayList of at most nine apps, the first ones met in
     * category-sort order, handed to the category adapter.
     */
    private HashMap mCategoryImagesDisplay = new HashMap<>();

    /**
     * Every loaded app, in the order chosen by mAllAppsSortType; the uninstall drop looks up the
     * index carried by an all-apps drag directly in this list.
     */
    private List<AppObject> mAllDeviceApps = new ArrayList<>();

    /**
     * App chosen from a search result; launched after a short delay or after the interstitial
     * closes, and null until launchAppAndFinish sets it.
     */
    private Intent mIntentToLaunchSelectedApp;

    /**
     * Sum of the foreground time of apps with stats, in whole minutes, or -1 while no stats are
     * available; passed to the notes dialog and the all-apps adapter.
     */
    private long mlTotalUsageTimeInForegroundMin;
    /**
     * Package name mapped to the pair (last time used, total time in foreground), both in ms, for
     * the past month; null when the usage query returned nothing.
     */
    private Map<String, Pair<Long, Long>> mAllAppMapStats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // With help requested, the scroll help is armed too and "Help scroll never shown" is
        // stored as true; otherwise the stored value decides, defaulting to true on a first run.
        mbShowHelp = getIntent().getBooleanExtra("Show help", true);
        mbShowHelpScroll = mbShowHelp;
        if (mbShowHelp) {
            mbShowHelpScrollWasNeverShown = true;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor editorPref = preferences.edit();
            editorPref.putBoolean("Help scroll never shown", mbShowHelpScrollWasNeverShown);
            editorPref.apply();
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            mbShowHelpScrollWasNeverShown = preferences.getBoolean("Help scroll never shown", true);
        }
        // Defaults to true, so the usage-stats dialog is offered unless the caller passes false.
        mbShowActivateStats = getIntent().getBooleanExtra("Show activate stats", true);

        mAppsCategoriesSort = getIntent().getStringExtra("Apps categories sort type");

        mbClientWithVersionWithoutAds = getIntent().getBooleanExtra("Client without adds", false);
        SharedPreferences preferencesInterstitial = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // The counter lives in preferences, so it keeps counting across separate openings of this
        // screen.
        mShowInterstitial = preferencesInterstitial.getInt("Show interstitial main activity", 0);
        // Ads are set up only for clients with ads; requestNewInterstitial comes after the
        // initialisation because it loads into mAdMobInterstitialAd, which stays null on the other
        // path.
        if (!mbClientWithVersionWithoutAds) {
            if (Utils.mbUseAppLovinInsteadOfAdMobInterstitial) {
                initialiseAppLovinInterstitialAd();
            } else {
                initialiseAdMobInterstitialAd();
            }
            requestNewInterstitial();
        }

        mIntentToLaunchSelectedApp = null;
        mbHomeScreenSingleWidgetMustBeRemoved = false;

        // The colors must be set here, before any Color.parseColor on Utils colors further down;
        // each one is read from the launch intent.
        Utils.setAppAndWidgetColor(
                getIntent().getStringExtra("App color for Utils"),
                getIntent().getStringExtra("Light BG color for Utils"),
                getIntent().getStringExtra("Dark BG color for Utils"),
                getIntent().getStringExtra("Divider color for Utils"),
                getIntent().getStringExtra("Neutral text color for Utils"),
                getIntent().getStringExtra("Widget background color for Utils"),
                getIntent().getStringExtra("Widget text color for Utils")
        );

        // Holder for the app to scroll to; the all-apps list later finds it with indexOf, and both
        // names are reset to null once it has been used.
        mAppToScrollAppListWhenLaunched = new AppObject();
        mAppToScrollAppListWhenLaunched.setPackageName(getIntent().getStringExtra("App package to scroll app list"));
        mAppToScrollAppListWhenLaunched.setActivityName(getIntent().getStringExtra("App activity to scroll app list"));
        mCategoryToScrollCategoryListWhenLaunched = getIntent().getStringExtra("App first category to scroll app list");

        mCategoryFromEditLaunched = getIntent().getStringExtra("Category from Edit launched");

        mEditMainLayout = (LinearLayout) findViewById(R.id.editMainLayout);
        // Background is a translucent tint of the app color built by Utils.setAlphaForStringColor.
        mEditMainLayout.setBackgroundColor(Color.parseColor(Utils.setAlphaForStringColor(Utils.appColor, 15)));

        View colorLayout = findViewById(R.id.colorLayout);
        colorLayout.setBackgroundColor(Color.parseColor(Utils.darkAppBackgroundColor));

        ((ImageView) findViewById(R.id.imageView20)).setBackgroundResource(R.drawable.horizontal_list_divider);
        ((ImageView) findViewById(R.id.imageView21)).setBackgroundResource(R.drawable.horizontal_list_divider);
        ((ImageView) findViewById(R.id.imageView22)).setBackgroundResource(R.drawable.horizontal_list_divider);
        ((ImageView) findViewById(R.id.imageView23)).setBackgroundResource(R.drawable.horizontal_list_divider);
        ((ImageView) findViewById(R.id.imageView24)).setBackgroundResource(R.drawable.vertical_list_divider);
        // mutate() gives each decoded drawable its own state, so the neutral color filter applied
        // next does not change other users of the same image; the sort and arrow icons are scaled
        // by 0.45 and 0.25 through Utils.getSizedDrawableForImage.
        Drawable drawableSort = new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_sort_gray_24dp)).mutate();
        Drawable updateDrawable = Utils.getSizedDrawableForImage(drawableSort, 0.45f);
        updateDrawable.setColorFilter(Color.parseColor(Utils.neutralTextColor), PorterDuff.Mode.MULTIPLY);
        ((ImageView) findViewById(R.id.image_sort)).setImageDrawable(updateDrawable);
        Drawable drawableArrow = new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeResource(getResources(), android.R.drawable.arrow_down_float)).mutate();
        Drawable updateDrawableArrow = Utils.getSizedDrawableForImage(drawableArrow, 0.25f);
        updateDrawableArrow.setColorFilter(Color.parseColor(Utils.neutralTextColor), PorterDuff.Mode.MULTIPLY);
        ((ImageView) findViewById(R.id.image_arrow)).setImageDrawable(updateDrawableArrow);

        // The saved order defaults to the A-Z name; the label and the accessibility description of
        // the sorting row show the current choice.
        mAllAppsSortType = preferencesInterstitial.getString("Edit activity all app sorting", getResources().getString(R.string.a_z));
        mAllAppsSortTextView = (TextView) findViewById(R.id.all_apps_sorting_type);
        mAllAppsSortTextView.setText(mAllAppsSortType);
        mAllAppsSortTextView.setTextColor(Color.parseColor(Utils.appColor));
        mAllAppsSortTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        View editSorting = findViewById(R.id.all_app_sorting);
        editSorting.setContentDescription(getResources().getString(R.string.accessibility_all_apps_sorting_type) + " " + mAllAppsSortType);
        // Opens a popup of the three orders anchored to the sorting row; choosing a different one
        // stores it, re-sorts mAllDeviceApps and redraws the list while it is transparent.
        editSorting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Positions 0, 2 and 4 carry the order names; the entries at 1 and 3 have an empty
                // name and a true flag.
                final ArrayList<Pair<String, Boolean>> menuList = new ArrayList<>();
                menuList.add(new Pair<>(getResources().getString(R.string.a_z), false));
                menuList.add(new Pair<>("", true));
                menuList.add(new Pair<>(getResources().getString(R.string.recently_installed), false));
                menuList.add(new Pair<>("", true));
                menuList.add(new Pair<>(getResources().getString(R.string.not_categorized_first), false));
                // A new popup is built on every click, so no popup state survives between
                // openings.
                final ListPopupWindow popupWindow = new ListPopupWindow(getApplicationContext());
                popupWindow.setAdapter(new MenuListAdapter(getApplicationContext(), menuList, Color.parseColor(Utils.appColor), null));
                popupWindow.setAnchorView(view);
                popupWindow.setModal(true);
                popupWindow.setBackgroundDrawable(Utils.getBackgroundDrawable(
                        getApplicationContext(), Utils.lightAppBackgroundColor));
                popupWindow.setListSelector(ContextCompat.getDrawable(getApplicationContext(), R.drawable.app_selector));
                // The popup is as wide as the anchor row and shifted right by half the row's
                // height.
                popupWindow.setWidth(view.getWidth());
                popupWindow.setHorizontalOffset(view.getHeight() / 2);
                popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                        // A tap that lands while the activity is closing does nothing at all.
                        if (isDestroyed() || isFinishing()) {
                            return;
                        }
                        String typeSelected = menuList.get(position).first;
                        // Compared ignoring case; picking the order already in use only dismisses
                        // the popup.
                        if (!typeSelected.equalsIgnoreCase(mAllAppsSortType)) {
                            mAllAppsSortType = typeSelected;
                            SharedPreferences.Editor editorSort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            editorSort.putString("Edit activity all app sorting", mAllAppsSortType);
                            editorSort.apply();
                            mAllAppsSortTextView.setText(mAllAppsSortType);
                            // Reorders mAllDeviceApps in place; the per-category lists in the map
                            // are separate lists, so the category view keeps its own order.
                            sortAllDeviceApps(mAllAppsSortType, mMapOfCategoriesWithItsApps); // no need to sort groups in expandable list
                            // The list fades out, then the adapter is refreshed and scrolled to
                            // the top while invisible, then it fades back in. runOnUiThread runs
                            // its block at once here because the animation callback is already on
                            // the main thread, so setSelection is queued before the fade-in.
                            mAllAppsListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mAllAppsListView.animate().alpha(0f)
                                            .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    mAllAppsListView.setAlpha(0f);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mAllAppsGridViewAdapter.notifyDataSetChanged();
                                                            mAllAppsListView.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    mAllAppsListView.setSelection(0);
                                                                }
                                                            });
                                                        }
                                                    });
                                                    mAllAppsListView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mAllAppsListView.animate().alpha(1f)
                                                                    .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                                                                    .setListener(new AnimatorListenerAdapter() {
                                                                        @Override
                                                                        public void onAnimationEnd(Animator animation) {
                                                                            mAllAppsListView.setAlpha(1f);
                                                                        }
                                                                    });
                                                        }
                                                    });
                                                }
                                            });
                                }
                            });
                        }
                        // Dismissed for every selection, including the unchanged one.
                        popupWindow.dismiss();
                    }
                });
                popupWindow.show();
            }
        });

        mOkButton = (TextView) findViewById(R.id.buttonOk);
        // Buttons use 1.2 times the 12 dip of the sorting label, so 14.4 dip.
        mOkButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        mOkButton.setBackgroundColor(Color.parseColor(Utils.fullTransparent));
        // The OK button starts in its inactive, app-colored look; a valid click switches it to the
        // neutral color just before the activity finishes.
        setOkButton(false);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateAllWidgets(true, false) enqueues a widget refresh if anything was saved,
                // returns RESULT_OK with the launching category and finish-and-restart set to
                // false, and finishes.
                if (view.getAlpha() > 0.5f) {
                    setOkButton(true);
                    updateAllWidgets(true, false);
                }
            }
        });
        mRemoveButton = (TextView) findViewById(R.id.buttonRemove);
        mRemoveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        mRemoveButton.setText(getResources().getString(R.string.remove));
        mRemoveButton.setBackgroundColor(Color.parseColor(Utils.fullTransparent));
        setRemoveButton(false);
        mUninstallButton = (TextView) findViewById(R.id.buttonUninstall);
        mUninstallButton.setBackgroundColor(Color.parseColor(Utils.fullTransparent));
        mUninstallButton.setText(getResources().getString(R.string.uninstall));
        mUninstallButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        setUninstallButton(false);

        mSearchButton = (ImageButton) findViewById(R.id.searchButton);
        // mutate() keeps the app-color tint on this button's own copy of its icon.
        mSearchButton.getDrawable().mutate().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
        mSearchButton.setBackgroundResource(R.drawable.app_selector);
        mSearchButton.setContentDescription(getResources().getString(R.string.accessibility_search));
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean bShowSearchHelp = preferences.getBoolean("Show search window help dialog", true);
                // The search help preference is read on every click, so a choice stored by
                // onAlertDialogHelpMessage applies to the next opening.
                Intent searchWindowIntent = Utils.createIntentForSearchActivity(getApplicationContext(), bShowSearchHelp);
                searchWindowIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 4 is the one onActivityResult handles; SINGLE_TOP reuses a search
                // screen that is already on top.
                startActivityForResult(searchWindowIntent, 4);
            }
        });
        mHelpButton = (ImageButton) findViewById(R.id.helpButton);
        mHelpButton.getDrawable().mutate().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
        mHelpButton.setBackgroundResource(R.drawable.app_selector);
        mHelpButton.setContentDescription(getResources().getString(R.string.accessibility_help));
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditHelpDialog(true);
            }
        });

        // Until the first load finishes only search, help and OK are shown and the bar is
        // transparent; the two lists below also start at alpha 0, and animateToAlphaOne reveals
        // all three once DBQueriesTask has filled the data.
        mButtonsLayout = (LinearLayout) findViewById(R.id.editButtonsLinearLayout);
        mRemoveButton.setVisibility(View.GONE);
        mUninstallButton.setVisibility(View.GONE);
        mSearchButton.setVisibility(View.VISIBLE);
        mHelpButton.setVisibility(View.VISIBLE);
        mOkButton.setVisibility(View.VISIBLE);
        mButtonsLayout.setBackgroundColor(Color.parseColor(Utils.fullTransparent));
        mButtonsLayout.setAlpha(0f);

        mAllAppsListView = (ListView) findViewById(R.id.gridViewAllApps);
        mAllAppsListView.setSelector(R.drawable.app_selector);
        mAllAppsListView.setAlpha(0f);
        mAllAppsListView.setScrollbarFadingEnabled(false);

        // Must run before the adapter is built on the next line, which receives
        // mOnAllAppsClickListener and mOnAllAppsLongClickListener; built later, the adapter would
        // get null listeners.
        setAllAppsListViewListeners();
        // mAllAppMapStats is still null here because only onResume fills it, so the adapter starts
        // with stats off and onResume calls setUsageStatsAvailable with the real value.
        mAllAppsGridViewAdapter = new AppFromEditGridAdapter(getApplicationContext(), mAllDeviceApps, new ArrayList<>(), (mAllAppMapStats != null), mOnAllAppsClickListener, mOnAllAppsLongClickListener);
        mAllAppsListView.setAdapter(mAllAppsGridViewAdapter);

        mExpListView = (ExpandableListView) findViewById(R.id.expandableListView);
        setExpListViewListeners();

        mExpListView.setBackgroundColor(Color.parseColor(Utils.fullTransparent));
        mExpListView.setSelector(R.drawable.app_selector);
        mExpListView.setAlpha(0f);
        mExpListView.setScrollbarFadingEnabled(false);
        // Removes the default expand indicator of each group row.
        mExpListView.setGroupIndicator(null);

        // The list, the map and the image map are only cleared and refilled in place, never
        // reassigned, so these references stay the ones updateAllAppLists fills before each
        // notifyDataSetChanged.
        mExpListAdapter = new CustomExpandableListAdapter(this, mListOfAllCategories, mMapOfCategoriesWithItsApps, mCategoryImagesDisplay, mAppsCategoriesSort);
        mExpListView.setAdapter(mExpListAdapter);

        // The buttons bar is the drop target for uninstall, remove-from-category and
        // delete-category.
        setButtonsViewListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        synchronized (this) {
            // From here until onPause, dialogs may be committed.
            mSafeToCommitADialog = true;
        }

        // mUpdateReceiver is null on first launch and after onPause
        if (mUpdateReceiver == null) {
            // The filter uses UpdateIntentService.filterOfUpdateReceiver; matching broadcasts
            // reach onUpdateReceiverListener through this receiver.
            mUpdateReceiver = new UpdateReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UpdateIntentService.filterOfUpdateReceiver);
            registerReceiver(mUpdateReceiver, intentFilter);
        }
        // Stats and the widget flag are reset on every resume; mbUpdateWidget becomes true again
        // only after a new save.
        mlTotalUsageTimeInForegroundMin = -1L;
        mbUpdateWidget = false;
        mAllAppMapStats = null;
        // Usage stats of the last month
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        Map<String, UsageStats> mapStats;
        // Aggregated per package over the month before now; a null or empty result leaves
        // mAllAppMapStats null, which the adapter, the notes dialog and updateAllAppLists read as
        // stats being unavailable.
        mapStats = usageStatsManager.queryAndAggregateUsageStats(calendar.getTimeInMillis(), System.currentTimeMillis());
        if (mapStats != null && mapStats.size() > 0) {
            mAllAppMapStats = new HashMap<>();
            Set<String> packagesUsageSet = mapStats.keySet();
            for (String pack : packagesUsageSet) {
                // Each pair is (last time used, total time in foreground), both in ms.
                mAllAppMapStats.put(pack, new Pair<>(mapStats.get(pack).getLastTimeUsed(), mapStats.get(pack).getTotalTimeInForeground()));
            }
        }
        // Update app lists
        new DBQueriesTask(GET_ALL_DATA, null).execute(new ArrayList<AppObject>());

        // The load started above completes in onPostExecute on the main thread after this method
        // returns, so the stats map is complete before updateAllAppLists reads it.
        mAllAppsGridViewAdapter.setUsageStatsAvailable(mAllAppMapStats != null);

        // The usage-stats offer comes first and is cleared once shown, so it appears at most once
        // per activity instance; the automatic help then waits for onUserActivateStats or, when
        // the user went to the usage access settings, for the next onResume, where only mbShowHelp
        // is left.
        if (mbShowActivateStats) {
            if (getFragmentManager().findFragmentByTag(AlertDialogUserActivateStats.FRAGMENT_NAME) == null) {
                AlertDialogUserActivateStats alertDialogUserActivateStats = AlertDialogUserActivateStats.newInstance();
                // Show DialogFragment
                alertDialogUserActivateStats.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
                alertDialogUserActivateStats.show(getFragmentManager(), AlertDialogUserActivateStats.FRAGMENT_NAME);
                mbShowActivateStats = false;
            }
        } else if (mbShowHelp) {
            // The automatic help is delayed by 2000 ms inside showEditHelpDialog.
            showEditHelpDialog(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister since the activity is not visible
        if (mUpdateReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; either way the field ends null, so onResume registers a fresh one.
                unregisterReceiver(mUpdateReceiver);
                mUpdateReceiver = null;
            } catch(IllegalArgumentException e) {
                mUpdateReceiver = null;
            }
        }

        // Both timers are dropped, so no help dialog or scroll step fires while the activity is
        // paused.
        if (mTimerShowHelpDialogEditWindow != null) {
            mTimerShowHelpDialogEditWindow.cancel();
            mTimerShowHelpDialogEditWindow = null;
        }
        if (mTimerCategoryAppCheckEndScroll != null) {
            mTimerCategoryAppCheckEndScroll.cancel();
            mTimerCategoryAppCheckEndScroll = null;
        }

        synchronized (this) {
            mSafeToCommitADialog = false;
        }

        // Update the widgets and clear data structures
        updateAllWidgets(false, false);
        // Without a user action updateAllWidgets only enqueues the refresh and does not finish;
        // everything emptied here is rebuilt by the GET_ALL_DATA load that onResume starts, so the
        // adapters show empty lists until then.
        mListOfAllCategories.clear();
        mAllDeviceApps.clear();
        mMapOfCategoriesWithItsApps.clear();
        mCategoryImagesDisplay.clear();
        mAllAppsGridViewAdapter.notifyDataSetChanged();
        mExpListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds all view data from a fresh load: copies the apps into mAllDeviceApps, merges usage
     * stats, builds the category list, the category-to-apps map and the preview map, sorts the
     * flat list and applies pending scroll targets. The caller notifies both adapters after it
     * returns.
     */
    private void updateAllAppLists(List<AppObject> allDeviceApps) {
        // A null load leaves every list as it was.
        if (allDeviceApps == null) {
            return;
        }
        if (mAllDeviceApps != null) {
            mAllDeviceApps.clear();
        }
        mAllDeviceApps.addAll(allDeviceApps);
        // Only apps with a stats entry are touched; an app missing from the map keeps the values
        // it carried. Minutes are truncated per app before summing, so 150000 ms adds 2 and 59999
        // ms adds 0.
        if (mAllAppMapStats != null) {
            mlTotalUsageTimeInForegroundMin = 0L;
            for (AppObject appObject : mAllDeviceApps) {
                Pair<Long, Long> pair = mAllAppMapStats.get(appObject.getPackageName());
                if (pair != null) {
                    if (!appObject.getIsIgnoredInUsageStats()) {
                        appObject.setLastTimeUsed(pair.first);
                        appObject.setTotalTimeInForeground(pair.second);
                        mlTotalUsageTimeInForegroundMin = mlTotalUsageTimeInForegroundMin + pair.second / 60000L;
                    } else {
                        // App is ignored in usage stats, so reset its values.
                        appObject.setLastTimeUsed(0L);
                        appObject.setTotalTimeInForeground(0L);
                    }
                }
            }
        }
        // Collections.sort is stable, so sorting by name first and then by the chosen key leaves
        // apps with equal keys in name order. This order sets the order inside each category and
        // which nine apps fill each preview; an unknown sort name keeps plain name order.
        Collections.sort(mAllDeviceApps, Utils.getAlphabeticalOrderComparatorForAppObject());
        if (mAppsCategoriesSort.compareToIgnoreCase(getResources().getString(R.string.most_used)) == 0) {
            Collections.sort(mAllDeviceApps, Utils.getTimeInForegroundComparatorForAppObject());
        } else if (mAppsCategoriesSort.compareToIgnoreCase(getResources().getString(R.string.recently_installed)) == 0) {
            Collections.sort(mAllDeviceApps, Utils.getInstallationTimeComparatorForAppObject());
        } else if (mAppsCategoriesSort.compareToIgnoreCase(getResources().getString(R.string.recently_used)) == 0) {
            Collections.sort(mAllDeviceApps, Utils.getLastTimeUsageComparatorForAppObject());
        } else if (mAppsCategoriesSort.compareToIgnoreCase(getResources().getString(R.string.last_updated)) == 0) {
            Collections.sort(mAllDeviceApps, Utils.getLastUpdatedTimeComparatorForAppObject());
        }

        if (mListOfAllCategories != null) {
            mListOfAllCategories.clear();
        }
        if (mMapOfCategoriesWithItsApps != null) {
            mMapOfCategoriesWithItsApps.clear();
        }
        if (mCategoryImagesDisplay != null) {
            mCategoryImagesDisplay.clear();
        }
        ArrayList<String> categoriesName = new ArrayList<>();
        HashMap<String, List<AppObject>> mapOfCategoriesWithItsAppsToManipulate = new HashMap<>();
        List<AppObject> notCategorizedArrayList = new ArrayList<>();
        // An app with several categories is added to each of them in this loop's order; an app
        // with none goes to the not-categorized list.
        for (AppObject appObject : mAllDeviceApps) {
            categoriesName.clear();
            categoriesName.addAll(appObject.getCategories());
            if (categoriesName.isEmpty()) {
                notCategorizedArrayList.add(appObject);
            } else {
                for (String categoryName : categoriesName) {
                    // The first app met for a category starts its preview list; later ones are
                    // added while the list holds fewer than nine, so a preview never exceeds nine
                    // apps.
                    if (!mListOfAllCategories.contains(categoryName)) {
                        mListOfAllCategories.add(categoryName);
                        ArrayList<AppObject> appsForThisCategoryImagesDisplay = new ArrayList<>();
                        appsForThisCategoryImagesDisplay.add(appObject);
                        mCategoryImagesDisplay.put(categoryName, appsForThisCategoryImagesDisplay);
                    } else {
                        if (((ArrayList)mCategoryImagesDisplay.get(categoryName)).size() < 9) {
                            ((ArrayList)mCategoryImagesDisplay.get(categoryName)).add(appObject);
                        }
                    }
                    if (!mapOfCategoriesWithItsAppsToManipulate.containsKey(categoryName)) {
                        ArrayList<AppObject> categoriesWithAppsForAppObject = new ArrayList<>();
                        categoriesWithAppsForAppObject.add(appObject);
                        mapOfCategoriesWithItsAppsToManipulate.put(categoryName, categoriesWithAppsForAppObject);
                    } else {
                        mapOfCategoriesWithItsAppsToManipulate.get(categoryName).add(appObject);
                    }
                }
            }
        }
        // Only the real categories are sorted by name; the not-categorized and add-category groups
        // are appended afterwards, so they always stay at the end in that order.
        Collections.sort(mListOfAllCategories, Utils.getAlphabeticalOrderComparatorForStringObject());
        // A category target that no longer exists is dropped, except the not-categorized name,
        // which is kept even though that group is only added to the list further down.
        if (mCategoryToScrollCategoryListWhenLaunched != null &&
                !mListOfAllCategories.contains(mCategoryToScrollCategoryListWhenLaunched) &&
                !mCategoryToScrollCategoryListWhenLaunched.equalsIgnoreCase(getResources().getString(R.string.not_categorized))) {
            mCategoryToScrollCategoryListWhenLaunched = null;
        }
        // The launching category is forgotten if it vanished, unless it is one of the two built-in
        // names.
        if (mCategoryFromEditLaunched != null &&
                !mListOfAllCategories.contains(mCategoryFromEditLaunched) &&
                !mCategoryFromEditLaunched.equalsIgnoreCase(getResources().getString(R.string.not_categorized)) &&
                !mCategoryFromEditLaunched.equalsIgnoreCase(getResources().getString(R.string.all_apps))) {
            mCategoryFromEditLaunched = null;
        }
        // Filled in list order; the LinkedHashMap keeps insertion order, so iterating the map
        // yields the groups in the same order as mListOfAllCategories.
        for (String category : mListOfAllCategories) {
            mMapOfCategoriesWithItsApps.put(category, mapOfCategoriesWithItsAppsToManipulate.get(category));
        }
        // The not-categorized group exists only while at least one app has no category.
        if (!notCategorizedArrayList.isEmpty()) {
            mListOfAllCategories.add(getResources().getString(R.string.not_categorized));
            mMapOfCategoriesWithItsApps.put(getResources().getString(R.string.not_categorized), notCategorizedArrayList);
        }
        // The add category item always comes last.
        mListOfAllCategories.add(getResources().getString(R.string.add_category));
        // The add-category group never holds apps; a drop on it creates a new category in
        // ACTION_DROP.
        mMapOfCategoriesWithItsApps.put(getResources().getString(R.string.add_category), new ArrayList<AppObject>());

        // Applies the user's all-apps order on top of the category order used above.
        sortAllDeviceApps(mAllAppsSortType, mMapOfCategoriesWithItsApps); // no need to sort groups in expandable list

        // Posted, so it runs after the caller's notifyDataSetChanged; the target is then reset so
        // later reloads keep the scroll position. indexOf returns -1 for an app that is not in the
        // list.
        if (mAppToScrollAppListWhenLaunched.getPackageName() != null &&
                mAppToScrollAppListWhenLaunched.getActivityName() != null) {
            mAllAppsListView.post(new Runnable() {
                @Override
                public void run() {
                    mAllAppsListView.setSelection(mAllDeviceApps.indexOf(mAppToScrollAppListWhenLaunched));
                    mAppToScrollAppListWhenLaunched.setActivityName(null);
                    mAppToScrollAppListWhenLaunched.setPackageName(null);
                }
            });
        }
        // Expanding is posted, so it runs after the caller's loop that collapses every group; the
        // selection is posted once more so it lands after the expansion. A not-categorized target
        // is found here only when that group exists.
        if (mCategoryToScrollCategoryListWhenLaunched != null) {
            if (mListOfAllCategories.contains(mCategoryToScrollCategoryListWhenLaunched)) {
                final int groupNb = mListOfAllCategories.indexOf(mCategoryToScrollCategoryListWhenLaunched);
                if (groupNb >= 0 && groupNb < mListOfAllCategories.size()) {
                    mExpListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mExpListView.expandGroup(groupNb);
                            mExpListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mExpListView.setSelectedGroup(groupNb);
                                }
                            });
                        }
                    });
                }
            }
            mCategoryToScrollCategoryListWhenLaunched = null;
        }
    }

    /**
     * Builds a map holding one empty list per given category, in the given order, then appends
     * each app to every listed category it belongs to; app categories that are not in
     * allCategories are skipped, and a category without apps keeps its empty list.
     */
    private LinkedHashMap<String, List<AppObject>> createMapOfCategoriesWithItsApps(List<AppObject> allAppsList, List<String> allCategories) {
        LinkedHashMap<String, List<AppObject>> categoriesWithItsApps = new LinkedHashMap<>();

        for (int i = 0; i < allCategories.size(); i++) {
            ArrayList<AppObject> appObjectArrayList = new ArrayList<>();
            categoriesWithItsApps.put(allCategories.get(i), appObjectArrayList);
        }

        ArrayList<String> categoriesName = new ArrayList<>();
        for (AppObject appObject : allAppsList) {
            categoriesName.clear();
            categoriesName.addAll(appObject.getCategories());
            for (String categoryName : categoriesName) {
                if (allCategories.contains(categoryName)) {
                    categoriesWithItsApps.get(categoryName).add(appObject);
                }
            }
        }

        return categoriesWithItsApps;
    }

    /**
     * Built by setAllAppsListViewListeners and handed to the all-apps adapter in onCreate; they
     * tell apart the tapped views by id.
     */
    View.OnClickListener mOnAllAppsClickListener;
    View.OnLongClickListener mOnAllAppsLongClickListener;

    /**
     * Builds the click listener, which reacts to the notes, device-info and store-info views of a
     * row, and the long-click listener, which starts an app drag. Both find the row's position by
     * walking up a fixed number of parents, so they depend on the nesting depth of the row layout.
     */
    private void setAllAppsListViewListeners() {

        mOnAllAppsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View appView) {
                // Views dimmed to 0.3 during a drag are ignored.
                if (appView.getAlpha() > 0.5f) {
                    View allAppsView;
                    // The notes view sits four levels below the ListView itself, so the fourth
                    // parent is the list and the position is looked up for the view itself.
                    if (appView.getId() == R.id.app_notes_layout) {
                        ListView allAppsListView = ((ListView) appView.getParent().getParent().getParent().getParent());
                        int index = allAppsListView.getPositionForView(appView);
                        // Positions outside mAllDeviceApps, such as a stale row, are ignored.
                        if (index >= 0 && index < mAllDeviceApps.size()) {
                            AppObject appObject = mAllDeviceApps.get(index);
                            if (getFragmentManager().findFragmentByTag(AlertDialogModifyAppNotes.FRAGMENT_NAME) == null) {
                                // The dialog receives the app, the total foreground minutes and
                                // whether stats exist; the edited app comes back through
                                // onAppNotesModified.
                                AlertDialogModifyAppNotes alertDialogModifyAppNotes = AlertDialogModifyAppNotes.newInstance(appObject, mlTotalUsageTimeInForegroundMin, mAllAppMapStats != null);
                                alertDialogModifyAppNotes.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
                                synchronized (this) {
                                    if (mSafeToCommitADialog) {
                                        alertDialogModifyAppNotes.show(getFragmentManager(), AlertDialogModifyAppNotes.FRAGMENT_NAME);
                                    }
                                }
                            }
                        }
                    } else {
                        if (appView.getId() == R.id.deviceInfoLayout) {
                            // For the info views the fourth parent is the row, and the row's
                            // parent is the list.
                            allAppsView = (View)appView.getParent().getParent().getParent().getParent();
                            ListView allAppsListView = ((ListView)allAppsView.getParent());
                            int index = allAppsListView.getPositionForView(allAppsView);
                            if (index >= 0 && index < mAllDeviceApps.size()) {
                                AppObject appObject = mAllDeviceApps.get(index);
                                try {
                                    // Opens the system details page of the package; if no activity
                                    // handles it, the generic app list opens instead. Both are
                                    // started in a new task, without history and kept out of
                                    // recents.
                                    Intent intentDetailSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intentDetailSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    intentDetailSettings.setData(Uri.parse("package:" + appObject.getPackageName()));
                                    startActivity(intentDetailSettings);
                                } catch (ActivityNotFoundException e) {
                                    // Open the generic Apps page:
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            }
                        } else if (appView.getId() == R.id.storeInfoLayout) {
                            allAppsView = (View)appView.getParent().getParent().getParent().getParent();
                            ListView allAppsListView = ((ListView)allAppsView.getParent());
                            int index = allAppsListView.getPositionForView(allAppsView);
                            if (index >= 0 && index < mAllDeviceApps.size()) {
                                final AppObject appObject = mAllDeviceApps.get(index);
                                try {
                                    // The installer package decides the store: each known
                                    // installer name opens that store's page through a Utils
                                    // helper, and a null or unknown installer gets a menu of three
                                    // stores.
                                    String installerPackageName = getPackageManager().getInstallerPackageName(appObject.getPackageName());
                                    if (installerPackageName != null &&
                                            (installerPackageName.equalsIgnoreCase("com.android.vending") ||
                                                    installerPackageName.equalsIgnoreCase("com.google.android.feedback"))) {
                                        Utils.startDetailActivityFromGoogle(getApplicationContext(), appObject.getPackageName());
                                    } else if (installerPackageName != null &&
                                            (installerPackageName.equalsIgnoreCase("com.amazon.venezia") ||
                                                    installerPackageName.contains("com.amazon"))) {
                                        Utils.startDetailActivityFromAmazon(getApplicationContext(), appObject.getPackageName());
                                    } else if (installerPackageName != null &&
                                            installerPackageName.equalsIgnoreCase("samsung")) {
                                        Utils.startDetailActivityFromSamsung(getApplicationContext(), appObject.getPackageName());
                                    } else {
                                        // If the store is unknown, offer the user a list of stores to select from.
                                        ArrayList<Pair<String, Boolean>> storeMenuList = new ArrayList<>();
                                        storeMenuList.add(new Pair<>("Google Play", false));
                                        storeMenuList.add(new Pair<>("", true));
                                        storeMenuList.add(new Pair<>("Amazon Apps", false));
                                        storeMenuList.add(new Pair<>("", true));
                                        storeMenuList.add(new Pair<>("Samsung Apps", false));
                                        final ListPopupWindow popupWindow = new ListPopupWindow(getApplicationContext());
                                        popupWindow.setAdapter(new MenuListAdapter(getApplicationContext(), storeMenuList, Color.parseColor(Utils.appColor), null));
                                        popupWindow.setAnchorView(appView);
                                        popupWindow.setModal(true);
                                        popupWindow.setBackgroundDrawable(Utils.getBackgroundDrawable(
                                                getApplicationContext(), Utils.lightAppBackgroundColor));
                                        popupWindow.setListSelector(ContextCompat.getDrawable(getApplicationContext(), R.drawable.app_selector));
                                        // The popup is 1.5 times as wide as the tapped view.
                                        popupWindow.setWidth((int)(appView.getWidth() * 1.5f));
                                        popupWindow.setHorizontalOffset(appView.getHeight() / 2);
                                        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                                                String typeSelected = storeMenuList.get(position).first;
                                                if (typeSelected.equalsIgnoreCase("Google Play")) {
                                                    Utils.startDetailActivityFromGoogle(getApplicationContext(), appObject.getPackageName());
                                                    popupWindow.dismiss();
                                                } else if (typeSelected.equalsIgnoreCase("Amazon Apps")) {
                                                    Utils.startDetailActivityFromAmazon(getApplicationContext(), appObject.getPackageName());
                                                    popupWindow.dismiss();
                                                } else if (typeSelected.equalsIgnoreCase("Samsung Apps")) {
                                                    Utils.startDetailActivityFromSamsung(getApplicationContext(), appObject.getPackageName());
                                                    popupWindow.dismiss();
                                                }
                                            }
                                        });
                                        popupWindow.show();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        };

        // Long press on an app row: an app with four or more categories gets a dialog instead of a
        // drag; otherwise a drag starts carrying the row index as text, with local state
        // DRAG_FROM_ALL_APPS.
        mOnAllAppsLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View appView) {
                if (appView.getAlpha() > 0.5f) {
                    View allAppsView;
                    // The long press can come from the row view itself or from a child three
                    // levels below it.
                    if (appView.getId() == R.id.app_edit_details_view) {
                        allAppsView = appView;
                    } else {
                        allAppsView = (View)appView.getParent().getParent().getParent();
                    }
                    int index = mAllAppsListView.getPositionForView(allAppsView);
                    // Checked against the adapter's count, and the app is taken from the adapter,
                    // the same source the category-list drop reads the index from.
                    if (index >= 0 && index < mAllAppsListView.getAdapter().getCount()) {
                        AppObject appObject = mAllAppsGridViewAdapter.getItem(index);
                        // With four categories already, the dialog shows the max-categories
                        // message and no drag starts, so no drag from this list can add a fifth
                        // category.
                        if (appObject.getCategories().size() >= 4) {
                            AlertDialogShowCategoriesFragment alertDialogShowCategories;
                            alertDialogShowCategories = AlertDialogShowCategoriesFragment.newInstance(
                                    appObject.getLabel(), getResources().getString(R.string.max_categories_reached),
                                    appObject.getPackageName(), (String) appObject.getActivityName(), appObject.getAppIconResource());
                            synchronized (this) {
                                if (mSafeToCommitADialog) {
                                    alertDialogShowCategories.show(getFragmentManager(), AlertDialogShowCategoriesFragment.FRAGMENT_NAME);
                                }
                            }
                        } else {
                            String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                            // The single ClipData item is the adapter index as text; the drop
                            // handlers parse it back with Integer.valueOf.
                            ClipData.Item item = new ClipData.Item(Integer.toString(index));
                            ClipData categoryAndItemPositions = new ClipData("", mimeTypes, item);
                            // Instantiate the drag shadow builder.
                            mDragShadow = new DragShadowBuilder(allAppsView, appObject, null);
                            // Make the selected view more transparent to create a more dramatic drag and drop effect
                            if (mDragShadow != null) {
                                mDragShadow.getView().setAlpha(REDUCED_ALPHA);
                            }
                            // Start the drag
                            appView.startDrag(categoryAndItemPositions, // the data to be dragged
                                    mDragShadow,  // the drag shadow builder
                                    DRAG_FROM_ALL_APPS, // local state telling where the drag comes from
                                    0);           // no flags
                            // Accessibility:
                            // Send accessibility event to say an item was dragged and started
                            AccessibilityManager accessibilityManager =
                                    (AccessibilityManager) appView.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                            if (accessibilityManager.isEnabled()) {
                                AccessibilityEvent event = AccessibilityEvent.obtain();
                                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                event.setClassName(getClass().getName());
                                event.setPackageName(appView.getContext().getPackageName());
                                event.getText().add(appView.getResources().getString(R.string.accessibility_drag_started)
                                        + " " + appView.getResources().getString(R.string.accessibility_for) + " "
                                        + appObject.getLabel() + " " +
                                        appView.getResources().getString(R.string.accessibility_app));
                                accessibilityManager.sendAccessibilityEvent(event);
                            }
                        }
                    }
                }
                // The long press is always consumed, even when nothing happened.
                return true;
            }
        };
    }

    /**
     * Wires the category list: a long press drags an app or a collapsed category or opens the
     * rename dialog, a child click scrolls the all-apps list to that app, clicks on the last group
     * are swallowed, and the drag listener tints groups, scrolls at the edges and saves drops.
     */
    private void setExpListViewListeners() {
        mExpListView.setOnItemLongClickListener(new ExpandableListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (view.getAlpha() > 0.5f) {
                    // The flat position is turned into a packed group and child position; a row
                    // that is neither yields a negative group.
                    long packedPosition = mExpListView.getExpandableListPosition(position);
                    int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                    int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                    if (groupPosition < 0) {
                        // Not an item
                        return true;
                    }
                    // See if you could drag it.
                    int itemType = ExpandableListView.getPackedPositionType(id);
                    if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        // you can only drag child app views
                        if (childPosition <= 0) {
                            // Not an item
                            return true;
                        }
                        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};

                        // Two items: the group index, then the app's index inside the group;
                        // ACTION_DROP on either target reads them in this order.
                        ClipData.Item item1 = new ClipData.Item(Integer.toString(groupPosition));
                        ClipData categoryAndItemPositions = new ClipData("", mimeTypes, item1);
                        ClipData.Item item2 = new ClipData.Item(Integer.toString(childPosition - 1));
                        categoryAndItemPositions.addItem(item2);

                        AppObject appObject = (AppObject) mExpListView.getExpandableListAdapter().getChild(groupPosition, childPosition - 1);
                        if (appObject != null) {
                            // Instantiate the drag shadow builder.
                            mDragShadow = new DragShadowBuilder(view, appObject, null);
                            // Dims the source group through the adapter rather than the shadow
                            // view; ACTION_DRAG_ENDED of the category list resets it with -1.
                            mExpListAdapter.setGroupPositionForReducedAlpha(groupPosition);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mExpListAdapter.notifyDataSetChanged();
                                }
                            });
                            // Start the drag
                            view.startDrag(categoryAndItemPositions, // the data to be dragged
                                    mDragShadow,  // the drag shadow builder
                                    DRAG_FROM_EXP_LIST_CHILD, // local state telling where the drag comes from
                                    0);           // no flags
                            // Accessibility:
                            // Send accessibility event to say an item was dragged and started
                            AccessibilityManager accessibilityManager =
                                    (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                            if (accessibilityManager.isEnabled()) {
                                AccessibilityEvent event = AccessibilityEvent.obtain();
                                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                event.setClassName(getClass().getName());
                                event.setPackageName(view.getContext().getPackageName());
                                event.getText().add(view.getResources().getString(R.string.accessibility_drag_started)
                                        + " " + view.getResources().getString(R.string.accessibility_for) + " "
                                        + appObject.getLabel() + " " +
                                        view.getResources().getString(R.string.accessibility_app));
                                accessibilityManager.sendAccessibilityEvent(event);
                            }
                        }
                        return true;
                    } else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        TextView categoryNameEditText = (TextView)view.findViewById(R.id.categoryNameEditText);
                        final String categoryName = categoryNameEditText.getText().toString();
                        // An expanded category can be renamed, a collapsed one can be dragged.
                        if (!categoryName.equalsIgnoreCase(getResources().getString(R.string.add_category)) &&
                                !categoryName.equalsIgnoreCase(getResources().getString(R.string.not_categorized))) {
                            if (mExpListView.isGroupExpanded(groupPosition)) {
                                final EditText newNameEditText = (EditText)view.findViewById(R.id.categoryNameEditText);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The list is refreshed before the rename dialog opens;
                                        // the EditText and old name are kept so the dialog can be
                                        // reopened if the new name is declined.
                                        mExpListAdapter.notifyDataSetChanged();
                                        newCategoryNameFromUser(newNameEditText, categoryName);
                                    }
                                });
                            } else {
                                String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                                ClipData.Item item = new ClipData.Item(Integer.toString(groupPosition));
                                // A single item, the group index, sent with local state
                                // DRAG_FROM_COLLAPSED_LIST; only the buttons bar accepts this
                                // drag.
                                ClipData categoryPosition = new ClipData("", mimeTypes, item);
                                // Instantiate the drag shadow builder.
                                mDragShadow = new DragShadowBuilder(view, null, categoryName);
                                // Make the selected view more transparent to create a more dramatic drag and drop effect
                                if (mDragShadow != null) {
                                    mDragShadow.getView().setAlpha(REDUCED_ALPHA);
                                }
                                // Start the drag
                                view.startDrag(categoryPosition, // the data to be dragged
                                        mDragShadow,  // the drag shadow builder
                                        DRAG_FROM_COLLAPSED_LIST, // local state telling where the drag comes from
                                        0);           // no flags
                                // Accessibility:
                                // Send accessibility event to say an item was dragged and started
                                AccessibilityManager accessibilityManager =
                                        (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                                if (accessibilityManager.isEnabled()) {
                                    AccessibilityEvent event = AccessibilityEvent.obtain();
                                    event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                    event.setClassName(getClass().getName());
                                    event.setPackageName(view.getContext().getPackageName());
                                    event.getText().add(view.getResources().getString(R.string.accessibility_drag_started)
                                            + " " + view.getResources().getString(R.string.accessibility_for) + " "
                                            + categoryName + " " +
                                            view.getResources().getString(R.string.accessibility_category));
                                    accessibilityManager.sendAccessibilityEvent(event);
                                }
                            }
                        }
                        return true;
                    }
                }
                // Not consumed if the view is faded or the item type is unknown.
                return false;
            }
        });

        // Child row 0 does nothing here; any other child scrolls the all-apps list to the same app
        // when the adapter finds it. Returning false keeps the default child-click handling.
        mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                if (childPosition == 0) {
                    return false;
                } else {
                    AppObject appObject = (AppObject) expandableListView.getExpandableListAdapter().getChild(groupPosition, childPosition - 1);
                    if (appObject != null) {
                        int index = (int)((AppFromEditGridAdapter) mAllAppsListView.getAdapter()).getIndexOfObject(appObject);
                        if (index >= 0) {
                            mAllAppsListView.setSelection(index);
                        }
                    }
                    return false;
                }
            }
        });

        // The click on the last group (add category) is consumed.
        mExpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener () {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // true consumes the click on the last group, which updateAllAppLists always fills
                // with the add-category entry, so it never toggles; other groups expand and
                // collapse as usual.
                return (groupPosition == expandableListView.getExpandableListAdapter().getGroupCount() - 1);
            }
        });

        // Drag listener of the category list. It accepts only app drags; during one it collapses
        // every group, tints the hovered group, scrolls while the pointer rests on the first or
        // last two rows, and on a drop adds or moves the app.
        mExpListView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                int action = event.getAction();
                switch(action) {
                    case DragEvent.ACTION_DRAG_STARTED: {
                        // Determine if this View can accept the dragged data
                        if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                                (event.getLocalState().equals(DRAG_FROM_ALL_APPS) ||
                                        event.getLocalState().equals(DRAG_FROM_EXP_LIST_CHILD))) {
                            // A new drag starts with no save pending and no scroll wait.
                            mbDataBaseWillBeUpdated = false;
                            mOldTimeToAutomaticallyScroll = -1;
                            // Fades out, collapses every group while invisible, switches to the
                            // drag background and fades back in, so during the drag each visible
                            // row is one group.
                            mExpListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mExpListView.animate().alpha(0f)
                                            .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    mExpListView.setAlpha(0f);
                                                    for (int i = 0; i < mExpListAdapter.getGroupCount(); i++) {
                                                        mExpListView.collapseGroup(i);
                                                    }
                                                    mExpListView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDragAndDrop));
                                                    mExpListView.invalidate();
                                                    mExpListView.animate().alpha(1f)
                                                            .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                                                            .setListener(new AnimatorListenerAdapter() {
                                                                @Override
                                                                public void onAnimationEnd(Animator animation) {
                                                                    mExpListView.setAlpha(1f);
                                                                }
                                                            });
                                                }
                                            });
                                }
                            });
                            // Accessibility:
                            // hide the list and its children from accessibility services during the drag
                            AccessibilityManager accessibilityManager =
                                    (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                            if (accessibilityManager.isEnabled()) {
                                mExpListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                            }

                            // Returns true to indicate that the View can accept the dragged data.
                            return true;
                        }
                        // Returns false, to indicate that, during the  current drag and drop operation, this
                        // View will not receive events again until ACTION_DRAG_ENDED is sent.
                        return false;
                    }
                    case DragEvent.ACTION_DRAG_LOCATION: {
                        // pointToPosition returns INVALID_POSITION between or below rows; then
                        // nothing is tinted and the previous hover state stays.
                        int positionIndex = mExpListView.pointToPosition((int) event.getX(), (int) event.getY());
                        int groupPosition = -1;
                        int index = -1;
                        if (positionIndex != ListView.INVALID_POSITION) {
                            long packedPosition = mExpListView.getExpandableListPosition(positionIndex);
                            groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                            int firstPosition = mExpListView.getFirstVisiblePosition();
                            // Groups were collapsed at drag start, so the hovered group's row is
                            // child groupPosition minus the first visible position. Example: first
                            // visible 3 and group 5 give child 2; the value is kept within 0 and
                            // groupCount - 1 before getChildAt.
                            index = groupPosition - firstPosition;
                            // Fix the negative index
                            if (index < 0) {
                                index = 0;
                            } else if (index >= mExpListView.getExpandableListAdapter().getGroupCount()) {
                                index = mExpListView.getExpandableListAdapter().getGroupCount() - 1;
                            }
                            mNewExpListViewDragEntered = mExpListView.getChildAt(index);
                            // The not categorized group is not highlighted because apps cannot be dropped in it.
                            if (!getResources().getString(R.string.not_categorized).equalsIgnoreCase(mListOfAllCategories.get(groupPosition))) {
                                mNewExpListViewDragEntered.setBackgroundColor(Color.parseColor("#10060000"));
                                mNewExpListViewDragEntered.invalidate();
                            }
                        }
                        // The first hovered row of a drag also becomes the old row, so no
                        // announcement fires for it.
                        if (mOldExpListViewDragEntered == null) {
                            mOldExpListViewDragEntered = mNewExpListViewDragEntered;
                        }
                        // Moving to another group clears the old tint, makes the new row the old
                        // one and, with accessibility on, announces the group name.
                        if (mNewExpListViewDragEntered != mOldExpListViewDragEntered) {
                            mOldExpListViewDragEntered.setBackgroundColor(Color.TRANSPARENT);
                            mOldExpListViewDragEntered.invalidate();
                            mOldExpListViewDragEntered = mNewExpListViewDragEntered;
                            // Accessibility:
                            // Entering a new group, announce its name
                            AccessibilityManager accessibilityManager =
                                    (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                            if (accessibilityManager.isEnabled() && index >= 0 && groupPosition >= 0) {
                                AccessibilityEvent event1 = AccessibilityEvent.obtain();
                                event1.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                event1.setClassName(getClass().getName());
                                event1.setPackageName(view.getContext().getPackageName());
                                event1.getText().add((String) mExpListView.getExpandableListAdapter().getGroup(groupPosition));
                                accessibilityManager.sendAccessibilityEvent(event1);
                            }
                        }
                        // Automatic scroll up/down while the drag hovers the first two or the last two visible rows.
                        if (mNewExpListViewDragEntered != mExpListView.getChildAt(0) &&
                                mNewExpListViewDragEntered != mExpListView.getChildAt(1) &&
                                mNewExpListViewDragEntered != mExpListView.getChildAt(mExpListView.getChildCount() - 1) &&
                                mNewExpListViewDragEntered != mExpListView.getChildAt(mExpListView.getChildCount() - 2)) {
                            mOldTimeToAutomaticallyScroll = -1;
                        }
                        // Trace with 300 ms: the pointer reaches row 0 at time t with the value
                        // -1, so it becomes t + 600 and nothing scrolls; at t + 600 the value is
                        // no longer negative, so one group is scrolled and the next step is set
                        // 300 ms later. Events in between fail this test.
                        if (System.currentTimeMillis() > mOldTimeToAutomaticallyScroll) {
                            if (mNewExpListViewDragEntered == mExpListView.getChildAt(0) ||
                                    mNewExpListViewDragEntered == mExpListView.getChildAt(1)) {
                                if (mOldTimeToAutomaticallyScroll < 0) {
                                    // first delay is twice as long before scrolling up
                                    mOldTimeToAutomaticallyScroll = System.currentTimeMillis() + 2 * TIMEOUT_TO_SCROLL_MS;
                                } else {
                                    // Set new time to automatically scroll
                                    mOldTimeToAutomaticallyScroll = System.currentTimeMillis() + TIMEOUT_TO_SCROLL_MS;
                                    mExpListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Selecting the group before the first visible one
                                            // moves the list up by one group.
                                            mExpListView.setSelectedGroup(mExpListView.getFirstVisiblePosition() - 1);
                                        }
                                    });
                                }
                            } else if (mNewExpListViewDragEntered == mExpListView.getChildAt(mExpListView.getChildCount() - 1) ||
                                    mNewExpListViewDragEntered == mExpListView.getChildAt(mExpListView.getChildCount() - 2)) {
                                if (mOldTimeToAutomaticallyScroll < 0) {
                                    // first delay is twice as long before scrolling down
                                    mOldTimeToAutomaticallyScroll = System.currentTimeMillis() + 2 * TIMEOUT_TO_SCROLL_MS;
                                } else {
                                    // Set new time to automatically scroll
                                    mOldTimeToAutomaticallyScroll = System.currentTimeMillis() + TIMEOUT_TO_SCROLL_MS;
                                    mExpListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Selecting the group after the first visible one
                                            // moves the list down by one group.
                                            mExpListView.setSelectedGroup(mExpListView.getFirstVisiblePosition() + 1);
                                        }
                                    });
                                }
                            }

                        }
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_ENTERED: {
                        // The scroll help is no longer needed once the user dragged over the categories.
                        if (mbShowHelpScroll || mbShowHelpScrollWasNeverShown) {
                            mbShowHelpScroll = false;
                            mbShowHelpScrollWasNeverShown = false;
                            SharedPreferences.Editor editorPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            editorPref.putBoolean("Help scroll never shown", mbShowHelpScrollWasNeverShown);
                            editorPref.apply();
                        }
                        // The row under the entry point is tinted at once and also becomes the old
                        // row, so the first location event sees no change.
                        int positionIndex = mExpListView.pointToPosition((int) event.getX(), (int) event.getY());
                        if (positionIndex != ListView.INVALID_POSITION) {
                            long packedPosition = mExpListView.getExpandableListPosition(positionIndex);
                            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                            int index = groupPosition - mExpListView.getFirstVisiblePosition();
                            if (index < 0) {
                                index = 0;
                            } else if (index >= mExpListView.getExpandableListAdapter().getGroupCount()) {
                                index = mExpListView.getExpandableListAdapter().getGroupCount() - 1;
                            }
                            mNewExpListViewDragEntered = mExpListView.getChildAt(index);
                            if (!getResources().getString(R.string.not_categorized).equalsIgnoreCase(mListOfAllCategories.get(groupPosition))) {
                                mNewExpListViewDragEntered.setBackgroundColor(Color.parseColor("#10060000"));
                                mNewExpListViewDragEntered.invalidate();
                            }
                            mOldExpListViewDragEntered = mNewExpListViewDragEntered;
                        }
                        // Entering always restarts the edge-scroll wait.
                        mOldTimeToAutomaticallyScroll = -1;
                        return true;
                    }
                    // Leaving the list clears both tinted rows and nulls them, so a later re-entry
                    // starts from a clean state.
                    case DragEvent.ACTION_DRAG_EXITED: {
                        if (mNewExpListViewDragEntered != null) {
                            mNewExpListViewDragEntered.setBackgroundColor(Color.TRANSPARENT);
                            mNewExpListViewDragEntered.invalidate();
                            mNewExpListViewDragEntered = null;
                        }
                        if (mOldExpListViewDragEntered != null) {
                            mOldExpListViewDragEntered.setBackgroundColor(Color.TRANSPARENT);
                            mOldExpListViewDragEntered.invalidate();
                            mOldExpListViewDragEntered = null;
                        }
                        // Accessibility:
                        // Let the user know that the drag exited the list
                        AccessibilityManager accessibilityManager =
                                (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                        if (accessibilityManager.isEnabled()) {
                            AccessibilityEvent event1 = AccessibilityEvent.obtain();
                            event1.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            event1.setClassName(getClass().getName());
                            event1.setPackageName(view.getContext().getPackageName());
                            event1.getText().add(view.getResources().getString(R.string.accessibility_drag_exited));
                            accessibilityManager.sendAccessibilityEvent(event1);
                        }
                        return true;
                    }
                    case DragEvent.ACTION_DROP: {
                        // Only app drags are handled; a drop outside any row skips the save and
                        // just clears the tints below.
                        if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                                (event.getLocalState().equals(DRAG_FROM_ALL_APPS) ||
                                        event.getLocalState().equals(DRAG_FROM_EXP_LIST_CHILD))) {
                            int draggedItemNewPositionIndex = mExpListView.pointToPosition((int) event.getX(), (int) event.getY());
                            if (draggedItemNewPositionIndex != ListView.INVALID_POSITION) {
                                long packedPosition = mExpListView.getExpandableListPosition(draggedItemNewPositionIndex);
                                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                                // A row that resolves to no group ends the drop here.
                                if (groupPosition < 0) {
                                    return true;
                                }
                                // Group indices match mListOfAllCategories because the adapter was
                                // built from that list.
                                String categoryName = mListOfAllCategories.get(groupPosition);
                                boolean bNewCategoryCreated = false;

                                // Dropping on the add-category group turns the drop into one on a
                                // new category named by createName, and a short toast shows the
                                // new name.
                                if (categoryName.equalsIgnoreCase(getResources().getString(R.string.add_category))) {
                                    // Create a new category with the first free default name.
                                    categoryName = createName();
                                    bNewCategoryCreated = true;
                                    // Create toast accessible message.
                                    LayoutInflater inflater = getLayoutInflater();
                                    // The toast reuses the string list row layout; its text view
                                    // shares the id of the sorting label.
                                    View layout = inflater.inflate(R.layout.string_list_element_view, (ViewGroup) findViewById(R.id.stringViewLayout));
                                    layout.setBackground(Utils.getBackgroundDrawable(
                                            getApplicationContext(), Utils.lightAppBackgroundColor));
                                    TextView text = (TextView) layout.findViewById(R.id.all_apps_sorting_type);
                                    text.setTextColor(Color.parseColor(Utils.appColor));
                                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                                    text.setLines(4);
                                    text.setText("  \"" + categoryName + getResources().getString(R.string.category_was_created));
                                    Toast toast = new Toast(getApplicationContext());
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.setDuration(Toast.LENGTH_SHORT);
                                    toast.setView(layout);
                                    toast.show();
                                }

                                // The not-categorized group lists only apps without categories, so
                                // a drop there is refused with a long toast and nothing is saved.
                                if (categoryName.equalsIgnoreCase(getResources().getString(R.string.not_categorized))) {
                                    // Create toast accessible message.
                                    LayoutInflater inflater = getLayoutInflater();
                                    View layout = inflater.inflate(R.layout.string_list_element_view, (ViewGroup) findViewById(R.id.stringViewLayout));
                                    layout.setBackground(Utils.getBackgroundDrawable(
                                            getApplicationContext(), Utils.lightAppBackgroundColor));
                                    TextView text = (TextView) layout.findViewById(R.id.all_apps_sorting_type);
                                    text.setTextColor(Color.parseColor(Utils.appColor));
                                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                                    text.setLines(4);
                                    text.setText(getResources().getString(R.string.cant_drop_in_not_categorized));
                                    Toast toast = new Toast(getApplicationContext());
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.setDuration(Toast.LENGTH_LONG);
                                    toast.setView(layout);
                                    toast.show();
                                } else if (event.getLocalState().equals(DRAG_FROM_ALL_APPS)) {
                                    // Retrieve item
                                    ClipData.Item item1 = event.getClipData().getItemAt(0);
                                    // The index came from the adapter, the same source used by the
                                    // long press.
                                    AppObject appObject = mAllAppsGridViewAdapter.getItem(Integer.valueOf(item1.getText().toString()));
                                    // An app already in the category is not saved again;
                                    // mbDataBaseWillBeUpdated then stays false, so
                                    // ACTION_DRAG_ENDED restores the list itself.
                                    boolean bCategoryAlreadyContains = appObject.containCategory(categoryName);
                                    if (!bCategoryAlreadyContains) {
                                        appObject.addCategory(categoryName);
                                        // Add the app object where you drop it.
                                        List<AppObject> appObjectArrayList = new ArrayList<>();
                                        // If the dragged object is an app from all apps, there is only one object:
                                        appObjectArrayList.add(appObject);

                                        mbUpdateWidget = true;
                                        // Fades the views, saves this one app in the background
                                        // and reloads; no widget pairs are passed for an added
                                        // app.
                                        animateToAlphaZeroAndSendCommand(SAVE_USER_MODIFICATIONS, appObjectArrayList, null);
                                        // For a new category the toast already told the user, so
                                        // the announcement is only sent for an existing one.
                                        if (!bNewCategoryCreated) {
                                            // Accessibility:
                                            AccessibilityManager accessibilityManager =
                                                    (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                                            if (accessibilityManager.isEnabled()) {
                                                mExpListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                                                AccessibilityEvent event1 = AccessibilityEvent.obtain();
                                                event1.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                                event1.setClassName(getClass().getName());
                                                event1.setPackageName(view.getContext().getPackageName());
                                                event1.getText().add(appObject.getLabel() + " " + view.getResources().getString(R.string.accessibility_added) + " "
                                                        + view.getResources().getString(R.string.accessibility_to) + " "
                                                        + categoryName + " " + view.getResources().getString(R.string.accessibility_category));
                                                accessibilityManager.sendAccessibilityEvent(event1);
                                            }
                                        }
                                    }
                                } else if (event.getLocalState().equals(DRAG_FROM_EXP_LIST_CHILD)) {
                                    // Retrieve item, you drag an item from some category
                                    ClipData.Item item1 = event.getClipData().getItemAt(0);
                                    ClipData.Item item2 = event.getClipData().getItemAt(1);

                                    // Group index first, then the app index inside it, as the long
                                    // press stored them.
                                    String oldCategoryName = (String) mExpListAdapter.getGroup(Integer.valueOf(item1.getText().toString()));
                                    AppObject appObject = (AppObject) mExpListAdapter.getChild(Integer.valueOf(item1.getText().toString()), Integer.valueOf(item2.getText().toString()));
                                    // Nothing to do for an empty app or a drop on the same category.
                                    if (appObject != null && !categoryName.equalsIgnoreCase(oldCategoryName)) {
                                        // Removing before adding moves the app out of the old
                                        // category into the new one. The pair (new, old) goes to
                                        // the widget pass in DBQueriesTask, which repoints
                                        // single-category widgets showing the old name to the new
                                        // one.
                                        appObject.removeCategory(oldCategoryName);
                                        appObject.addCategory(categoryName);

                                        List<AppObject> appObjectArrayList = new ArrayList<>();
                                        List<Pair<String, String>> categoryNamePairToCheckForSingleWidget = new ArrayList<>();
                                        categoryNamePairToCheckForSingleWidget.add(new Pair<>(categoryName, oldCategoryName));
                                        appObjectArrayList.add(appObject);

                                        mbUpdateWidget = true;
                                        animateToAlphaZeroAndSendCommand(SAVE_USER_MODIFICATIONS, appObjectArrayList, categoryNamePairToCheckForSingleWidget);

                                        // Accessibility:
                                        AccessibilityManager accessibilityManager =
                                                (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                                        if (accessibilityManager.isEnabled()) {
                                            mExpListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                                            AccessibilityEvent event1 = AccessibilityEvent.obtain();
                                            event1.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                            event1.setClassName(getClass().getName());
                                            event1.setPackageName(view.getContext().getPackageName());
                                            event1.getText().add(appObject.getLabel() + " " + view.getResources().getString(R.string.accessibility_moved)
                                                    + " " + view.getResources().getString(R.string.accessibility_from) + " "
                                                    + oldCategoryName + " " + view.getResources().getString(R.string.accessibility_to) + " "
                                                    + categoryName + " " + view.getResources().getString(R.string.accessibility_category));
                                            accessibilityManager.sendAccessibilityEvent(event1);
                                        }
                                    }
                                }
                            }
                            // Both tinted rows are cleared and dropped after every handled app
                            // drop.
                            if (mNewExpListViewDragEntered != null) {
                                mNewExpListViewDragEntered.setBackgroundColor(Color.TRANSPARENT);
                                mNewExpListViewDragEntered.invalidate();
                                mNewExpListViewDragEntered = null;
                            }
                            if (mOldExpListViewDragEntered != null) {
                                mOldExpListViewDragEntered.setBackgroundColor(Color.TRANSPARENT);
                                mOldExpListViewDragEntered.invalidate();
                                mOldExpListViewDragEntered = null;
                            }
                        }
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_ENDED: {
                        // Restore the alpha of the dragged group
                        mExpListAdapter.setGroupPositionForReducedAlpha(-1);
                        // Undoes the dimming of a dragged row or collapsed category.
                        if (mDragShadow != null && mDragShadow.getView() != null) {
                            mDragShadow.getView().setAlpha(1f);
                        }
                        if (event.getLocalState().equals(DRAG_FROM_ALL_APPS) ||
                                event.getLocalState().equals(DRAG_FROM_EXP_LIST_CHILD)) {
                            // Without a save, this listener fades the list back to its normal
                            // background itself; with a save, animateToAlphaZeroAndSendCommand
                            // already did that and the reload restores the rest.
                            if (!mbDataBaseWillBeUpdated) {
                                mExpListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mExpListView.animate().alpha(0f)
                                                .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                                                .setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        mExpListView.setAlpha(0f);
                                                        resetUIModifsOfExpListAdapter();
                                                        mExpListView.animate().alpha(1f)
                                                                .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                                                                .setListener(new AnimatorListenerAdapter() {
                                                                    @Override
                                                                    public void onAnimationEnd(Animator animation) {
                                                                        mExpListView.setAlpha(1f);
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                });
                            }
                        }
                        // Accessibility:
                        // Send accessibility event to say that the drag ended and make the list accessible again
                        AccessibilityManager accessibilityManager =
                                (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                        if (accessibilityManager.isEnabled()) {
                            mExpListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                            AccessibilityEvent event1 = AccessibilityEvent.obtain();
                            event1.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            event1.setClassName(getClass().getName());
                            event1.setPackageName(view.getContext().getPackageName());
                            event1.getText().add(view.getResources().getString(R.string.accessibility_drag_ended));
                            accessibilityManager.sendAccessibilityEvent(event1);
                        }
                        return true;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Drag listener of the buttons bar: it accepts all three drag kinds, shows uninstall for an
     * all-apps drag and remove for a category drag, highlights that button while the drag is over
     * the bar, and on a drop uninstalls, removes the app from its category or deletes the
     * category.
     */
    private void setButtonsViewListeners() {
        mButtonsLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                int action = event.getAction();
                switch(action) {
                    case DragEvent.ACTION_DRAG_STARTED: {
                        // Determine if this View can accept the dragged data
                        if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                                (event.getLocalState().equals(DRAG_FROM_ALL_APPS) ||
                                        event.getLocalState().equals(DRAG_FROM_EXP_LIST_CHILD) ||
                                        event.getLocalState().equals(DRAG_FROM_COLLAPSED_LIST))) {
                            mbDataBaseWillBeUpdated = false;
                            // Copied into finals so the animation callback can read them after
                            // this event has returned.
                            final boolean fromAllApps = event.getLocalState().equals(DRAG_FROM_ALL_APPS);
                            final boolean fromExpListChild = event.getLocalState().equals(DRAG_FROM_EXP_LIST_CHILD);
                            final boolean fromCollapsedList = event.getLocalState().equals(DRAG_FROM_COLLAPSED_LIST);
                            mButtonsLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    mButtonsLayout.animate().alpha(0f)
                                            .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    mButtonsLayout.setAlpha(0f);
                                                    // OK is hidden during every drag and shown again by
                                                    // resetUIModifsOfButtonsLayout; search and help stay
                                                    // visible.
                                                    mRemoveButton.setVisibility(View.GONE);
                                                    mUninstallButton.setVisibility(View.GONE);
                                                    mOkButton.setVisibility(View.GONE);
                                                    if (fromAllApps) {
                                                        mUninstallButton.setVisibility(View.VISIBLE);
                                                    } else if (fromExpListChild) {
                                                        mRemoveButton.setVisibility(View.VISIBLE);
                                                    } else if (fromCollapsedList) {
                                                        mRemoveButton.setVisibility(View.VISIBLE);
                                                    }
                                                    mButtonsLayout.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDragAndDrop));
                                                    mButtonsLayout.invalidate();
                                                    mButtonsLayout.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mButtonsLayout.animate().alpha(1f)
                                                                    .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                                                                    .setListener(new AnimatorListenerAdapter() {
                                                                        @Override
                                                                        public void onAnimationEnd(Animator animation) {
                                                                            mButtonsLayout.setAlpha(1f);
                                                                        }
                                                                    });
                                                        }
                                                    });
                                                }
                                            });
                                }
                            });

                            return true;
                        }
                        return false;
                    }
                    // Returning true keeps this view receiving drag events while the pointer moves
                    // over it.
                    case DragEvent.ACTION_DRAG_LOCATION: {
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_ENTERED: {
                        // Highlight the button matching the drag source
                        if (event.getLocalState().equals(DRAG_FROM_ALL_APPS)) {
                            setUninstallButton(true);
                            mUninstallButton.invalidate();
                        } else if (event.getLocalState().equals(DRAG_FROM_EXP_LIST_CHILD)) {
                            setRemoveButton(true);
                            mRemoveButton.invalidate();
                        } else if (event.getLocalState().equals(DRAG_FROM_COLLAPSED_LIST)) {
                            setRemoveButton(true);
                            mRemoveButton.invalidate();
                        }
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_EXITED: {
                        boolean bAnnounceForAccessibility = false;
                        if (event.getLocalState().equals(DRAG_FROM_ALL_APPS)) {
                            setUninstallButton(false);
                            mUninstallButton.invalidate();
                            bAnnounceForAccessibility = true;
                        } else if (event.getLocalState().equals(DRAG_FROM_EXP_LIST_CHILD)) {
                            setRemoveButton(false);
                            mRemoveButton.invalidate();
                            bAnnounceForAccessibility = true;
                        } else if (event.getLocalState().equals(DRAG_FROM_COLLAPSED_LIST)) {
                            setRemoveButton(false);
                            mRemoveButton.invalidate();
                            bAnnounceForAccessibility = true;
                        }
                        // Accessibility:
                        // Send accessibility event to say the drag exited the buttons
                        AccessibilityManager accessibilityManager =
                                (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                        if (accessibilityManager.isEnabled() && bAnnounceForAccessibility) {
                            AccessibilityEvent event1 = AccessibilityEvent.obtain();
                            event1.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            event1.setClassName(getClass().getName());
                            event1.setPackageName(view.getContext().getPackageName());
                            event1.getText().add(view.getResources().getString(R.string.accessibility_drag_exited));
                            accessibilityManager.sendAccessibilityEvent(event1);
                        }
                        return true;
                    }
                    case DragEvent.ACTION_DROP: {
                        // Drop on some view
                        if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                            if (event.getLocalState().equals(DRAG_FROM_ALL_APPS)) {
                                // Retrieve item, you drag an item from all apps
                                ClipData.Item item1 = event.getClipData().getItemAt(0);

                                // Uninstall is handed to the system with ACTION_DELETE for the
                                // package at this index of mAllDeviceApps; nothing is saved, so
                                // ACTION_DRAG_ENDED resets the bar.
                                final Uri packageURI = Uri.parse("package:" + mAllDeviceApps.get(Integer.valueOf(item1.getText().toString())).getPackageName());
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
                                        startActivity(intent);
                                    }
                                });
                                setUninstallButton(false);
                                mUninstallButton.invalidate();
                            } else if (event.getLocalState().equals(DRAG_FROM_EXP_LIST_CHILD)) {
                                // Retrieve item, you drag an item from a category
                                ClipData.Item item1 = event.getClipData().getItemAt(0);
                                ClipData.Item item2 = event.getClipData().getItemAt(1);

                                // Reads the group index, then the app index inside it, as stored
                                // by the long press.
                                String categoryName = (String) mExpListAdapter.getGroup(Integer.valueOf(item1.getText().toString()));
                                AppObject appObject = (AppObject) mExpListAdapter.getChild(Integer.valueOf(item1.getText().toString()), Integer.valueOf(item2.getText().toString()));

                                if (appObject != null) {
                                    appObject.removeCategory(categoryName);

                                    List<AppObject> appObjectArrayList = new ArrayList<>();
                                    List<Pair<String, String>> categoryNamePairToCheckForSingleWidget = null;
                                    appObjectArrayList.add(appObject);
                                    // If the app was the only one of its category, the category disappears, so the single widgets of this category must be checked
                                    if (mMapOfCategoriesWithItsApps.get(categoryName).size() == 1) {
                                        categoryNamePairToCheckForSingleWidget = new ArrayList<>();
                                        categoryNamePairToCheckForSingleWidget.add(new Pair<String, String>(null, categoryName));
                                    }

                                    mbUpdateWidget = true;
                                    animateToAlphaZeroAndSendCommand(SAVE_USER_MODIFICATIONS, appObjectArrayList, categoryNamePairToCheckForSingleWidget);
                                    setRemoveButton(false);
                                    mRemoveButton.invalidate();
                                    // Accessibility:
                                    AccessibilityManager accessibilityManager =
                                            (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                                    if (accessibilityManager.isEnabled()) {
                                        mExpListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                                        AccessibilityEvent event1 = AccessibilityEvent.obtain();
                                        event1.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                        event1.setClassName(getClass().getName());
                                        event1.setPackageName(view.getContext().getPackageName());
                                        event1.getText().add(appObject.getLabel() + " " + view.getResources().getString(R.string.accessibility_removed)
                                                + " " + view.getResources().getString(R.string.accessibility_from) + " "
                                                + categoryName + " " + view.getResources().getString(R.string.accessibility_category));
                                        accessibilityManager.sendAccessibilityEvent(event1);
                                    }
                                }
                            } else if (event.getLocalState().equals(DRAG_FROM_COLLAPSED_LIST)) {
                                // Retrieve the dragged category
                                ClipData.Item item1 = event.getClipData().getItemAt(0);

                                String categoryName = (String) mExpListAdapter.getGroup(Integer.valueOf(item1.getText().toString()));
                                List<AppObject> appObjectArrayList = new ArrayList<>();
                                // A group with no entry in the map saves nothing; only the
                                // highlight is reset.
                                if (mMapOfCategoriesWithItsApps.get(categoryName) != null) {
                                    appObjectArrayList.addAll(mMapOfCategoriesWithItsApps.get(categoryName));
                                    // Categories exist only as names on apps, so removing the name
                                    // from every member deletes the category on the next reload;
                                    // the (null, name) pair flags its single widgets.
                                    for (AppObject appObject : appObjectArrayList) {
                                        appObject.removeCategory(categoryName);
                                    }
                                    List<Pair<String, String>> categoryNamePairToCheckForSingleWidget = new ArrayList<>();
                                    categoryNamePairToCheckForSingleWidget.add(new Pair<String, String>(null, categoryName));

                                    mbUpdateWidget = true;
                                    animateToAlphaZeroAndSendCommand(SAVE_USER_MODIFICATIONS, appObjectArrayList, categoryNamePairToCheckForSingleWidget);
                                }
                                setRemoveButton(false);
                                mRemoveButton.invalidate();
                                // Accessibility:
                                AccessibilityManager accessibilityManager =
                                        (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                                if (accessibilityManager.isEnabled()) {
                                    mExpListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                                    AccessibilityEvent event1 = AccessibilityEvent.obtain();
                                    event1.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                    event1.setClassName(getClass().getName());
                                    event1.setPackageName(view.getContext().getPackageName());
                                    event1.getText().add(categoryName + " " + view.getResources().getString(R.string.accessibility_category)
                                            + " " + view.getResources().getString(R.string.accessibility_deleted));
                                    accessibilityManager.sendAccessibilityEvent(event1);
                                }
                            }
                        }
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_ENDED: {
                        if (mDragShadow != null && mDragShadow.getView() != null) {
                            mDragShadow.getView().setAlpha(1f);
                        }
                        // As in the category list, the bar restores itself only when no save was
                        // started.
                        if (!mbDataBaseWillBeUpdated) {
                            mButtonsLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    mButtonsLayout.animate().alpha(0f)
                                            .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    mButtonsLayout.setAlpha(0f);
                                                    resetUIModifsOfButtonsLayout();
                                                    mButtonsLayout.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mButtonsLayout.animate().alpha(1f)
                                                                    .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                                                                    .setListener(new AnimatorListenerAdapter() {
                                                                        @Override
                                                                        public void onAnimationEnd(Animator animation) {
                                                                            mButtonsLayout.setAlpha(1f);
                                                                        }
                                                                    });
                                                        }
                                                    });
                                                }
                                            });
                                }
                            });
                        }
                        // Accessibility:
                        // Send accessibility event to say that the drag ended.
                        AccessibilityManager accessibilityManager =
                                (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                        if (accessibilityManager.isEnabled()) {
                            AccessibilityEvent event1 = AccessibilityEvent.obtain();
                            event1.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            event1.setClassName(getClass().getName());
                            event1.setPackageName(view.getContext().getPackageName());
                            event1.getText().add(view.getResources().getString(R.string.accessibility_drag_ended));
                            accessibilityManager.sendAccessibilityEvent(event1);
                        }
                        return true;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Returns the category list to its transparent background and refreshes its adapter so every
     * row is redrawn.
     */
    private void resetUIModifsOfExpListAdapter() {
        mExpListView.setBackgroundColor(Color.parseColor(Utils.fullTransparent));
        mExpListView.invalidate();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mExpListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Puts the bar back to its idle set: search, help and OK visible, remove and uninstall hidden,
     * transparent background.
     */
    private void resetUIModifsOfButtonsLayout() {
        mRemoveButton.setVisibility(View.GONE);
        mUninstallButton.setVisibility(View.GONE);
        mSearchButton.setVisibility(View.VISIBLE);
        mHelpButton.setVisibility(View.VISIBLE);
        mOkButton.setVisibility(View.VISIBLE);
        mButtonsLayout.setBackgroundColor(Color.parseColor(Utils.fullTransparent));
        mButtonsLayout.invalidate();
    }

    /**
     * Rename state kept between the rename dialog and its callbacks: the group's EditText, the
     * name typed by the user and the category being renamed.
     */
    EditText mEditCategoryNameView;
    String mNewCategoryName;
    String mOldCategoryName;
    /**
     * Opens the rename dialog for a category with a preview of its first three apps, null where it
     * has fewer, and its app count; a category missing from the map opens nothing.
     */
    private void newCategoryNameFromUser(EditText categoryNameView, String oldCategoryNameInUse) {
        mEditCategoryNameView = categoryNameView;
        mOldCategoryName = oldCategoryNameInUse;

        if (mMapOfCategoriesWithItsApps.get(mOldCategoryName) != null) {
            List<AppObject> appObjects = new ArrayList<>();
            appObjects.addAll(mMapOfCategoriesWithItsApps.get(mOldCategoryName));

            AppObject app1, app2, app3;
            app1 = (appObjects.size() >= 1) ? appObjects.get(0) : null;
            app2 = (appObjects.size() >= 2) ? appObjects.get(1) : null;
            app3 = (appObjects.size() >= 3) ? appObjects.get(2) : null;

            // At most one rename dialog at a time; the typed name comes back in
            // onDialogModifyCategoryName.
            if (getFragmentManager().findFragmentByTag(AlertDialogModifyCategoryName.FRAGMENT_NAME) == null) {
                AlertDialogModifyCategoryName alertDialogModifyCategoryName = AlertDialogModifyCategoryName.newInstance(app1, app2, app3, mOldCategoryName, appObjects.size());
                alertDialogModifyCategoryName.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
                synchronized (this) {
                    if (mSafeToCommitADialog) {
                        alertDialogModifyCategoryName.show(getFragmentManager(), AlertDialogModifyCategoryName.FRAGMENT_NAME);
                    }
                }
            }
        }
    }

    /**
     * Applies mNewCategoryName to every app of mOldCategoryName. With checkExistingCategoryName
     * set, an existing name first raises a confirmation; confirming calls back here with false,
     * which merges the apps into the existing category.
     */
    private void checkAndUpdateCategoryName(boolean checkExistingCategoryName) {
        // Nothing happens for an empty name or one equal to the old one ignoring case, so renaming
        // "games" to "Games" is ignored.
        if (!mOldCategoryName.equalsIgnoreCase(mNewCategoryName) && !mNewCategoryName.equals("")) {
            // contains compares case-sensitively, so a new name that matches an existing one only
            // up to case goes straight to the rename.
            if (checkExistingCategoryName && mListOfAllCategories.contains(mNewCategoryName)) {
                // Dialog to warn the user that this category exists
                if (mAlertDialogSameCategoryName == null && getFragmentManager().findFragmentByTag(AlertDialogUserConfirmation.FRAGMENT_NAME) == null) {
                    AlertDialogUserConfirmation alertDialogUserConfirmation;
                    alertDialogUserConfirmation = AlertDialogUserConfirmation.newInstance(
                            getResources().getString(R.string.category_already_exists),
                            getResources().getString(R.string.category_already_exists_explanation));
                    alertDialogUserConfirmation.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
                    synchronized (this) {
                        if (mSafeToCommitADialog) {
                            alertDialogUserConfirmation.show(getFragmentManager(), AlertDialogUserConfirmation.FRAGMENT_NAME);
                            mAlertDialogSameCategoryName = alertDialogUserConfirmation;
                        }
                    }
                }
            } else if (mMapOfCategoriesWithItsApps.get(mOldCategoryName) != null) {
                List<AppObject> appObjectArrayList = new ArrayList<>();
                appObjectArrayList.addAll(mMapOfCategoriesWithItsApps.get(mOldCategoryName));

                for (AppObject appObject : appObjectArrayList) {
                    // But just for safety, double check
                    if (appObject.containCategory(mOldCategoryName)) {
                        appObject.removeCategory(mOldCategoryName);
                        appObject.addCategory(mNewCategoryName);
                    }
                }
                // The launching category follows the rename, so the result returned by
                // updateAllWidgets names it under its new name.
                if (mCategoryFromEditLaunched != null &&
                        mCategoryFromEditLaunched.equalsIgnoreCase(mOldCategoryName)) {
                    mCategoryFromEditLaunched = mNewCategoryName;
                }

                List<Pair<String, String>> categoryNamePairToCheckForSingleWidget = new ArrayList<>();
                // The pair (new, old) makes the widget pass repoint single-category widgets from
                // the old name to the new one.
                categoryNamePairToCheckForSingleWidget.add(new Pair<String, String>(mNewCategoryName, mOldCategoryName));

                // The old name now tracks the new one, so a later rename from the same state
                // starts from it.
                mOldCategoryName = mNewCategoryName;

                mbUpdateWidget = true;
                animateToAlphaZeroAndSendCommand(SAVE_USER_MODIFICATIONS, appObjectArrayList, categoryNamePairToCheckForSingleWidget);
            }
        }
    }

    // Returns the default category name with the smallest number not yet taken.
    private String createName() {
        // Example, with P standing for the default-name prefix: apps holding P_1 and P_3 give
        // taken numbers 1 and 3 and a maximum of 3, so the search finds 2 and returns P_2; with
        // P_1 and P_2 nothing up to 2 is free, so P_3 follows; with none the maximum stays 0 and
        // P_1 is returned.
        List<Integer> takenNumbers = new ArrayList<>();
        int maxCounter = 0;
        for (AppObject ao : mAllDeviceApps) {
            for (int i = 0; i < ao.getCategories().size(); i++) {
                String[] result = ao.getCategories().get(i).split("_");
                // Only names splitting on underscores into exactly two parts count, so P_2_b is
                // ignored; a second part that is not a number is logged and skipped.
                if (result.length == 2 && result[0].equals(getResources().getString(R.string.unnamed_default_category))) {
                    try
                    {
                        int takenNumber = Integer.parseInt(result[1].toString());
                        takenNumbers.add(takenNumber);
                        // Find the max number of all categories in order to later search in this domain for a free number
                        if (takenNumber > maxCounter) {
                            maxCounter = takenNumber;
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        System.out.println("Could not parse " + e);
                    }
                }
            }
        }
        int firstFreeNumber = -1;
        // The search starts at 1, so a 0 or negative suffix never blocks a slot.
        for (int i = 1; i <= maxCounter; i++) {
            if (!takenNumbers.contains(i)) {
                firstFreeNumber = i;
                break;
            }
        }
        if (firstFreeNumber < 0) {
            // We did not find any free number, so create a higher one
            firstFreeNumber = maxCounter + 1;
        }

        return getResources().getString(R.string.unnamed_default_category) + "_" + firstFreeNumber;
    }

    /**
     * Fades the buttons bar and both lists to alpha 0, resets the bar and the category list, and
     * only when the category list's fade ends starts a DBQueriesTask: a full reload for
     * GET_ALL_DATA, or a save of appObjectList with its widget pairs for SAVE_USER_MODIFICATIONS.
     * animateToAlphaOne brings the views back after the reload.
     */
    private void animateToAlphaZeroAndSendCommand(final int commandToSend, final List<AppObject> appObjectList, final List<Pair<String, String>> singleWidgetCatNamesToCheck) {
        // Set before anything else, so the ACTION_DRAG_ENDED handlers that follow a drop skip
        // their own reset.
        mbDataBaseWillBeUpdated = true;
        mButtonsLayout.post(new Runnable() {
            @Override
            public void run() {
                mButtonsLayout.animate().alpha(0f)
                        .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mButtonsLayout.setAlpha(0f);
                                resetUIModifsOfButtonsLayout();
                            }
                        });
            }
        });
        mAllAppsListView.post(new Runnable() {
            @Override
            public void run() {
                mAllAppsListView.animate().alpha(0f)
                        .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mAllAppsListView.setAlpha(0f);
                            }
                        });
            }
        });
        // The task starts from this fade's end callback, so the save and reload begin once the
        // category list is fully transparent.
        mExpListView.post(new Runnable() {
            @Override
            public void run() {
                mExpListView.animate().alpha(0f)
                        .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mExpListView.setAlpha(0f);
                                // Do this only after the view reaches zero alpha
                                resetUIModifsOfExpListAdapter();
                                if (commandToSend == GET_ALL_DATA) {
                                    // Update app lists
                                    new EditActivity.DBQueriesTask(GET_ALL_DATA, null).execute(new ArrayList<AppObject>());
                                } else if (commandToSend == SAVE_USER_MODIFICATIONS) {
                                    mbUpdateWidget = true;
                                    new EditActivity.DBQueriesTask(SAVE_USER_MODIFICATIONS, singleWidgetCatNamesToCheck).execute(appObjectList);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Fades the bar and both lists back to alpha 1; called after a reload has refilled the
     * adapters.
     */
    private void animateToAlphaOne() {
        mButtonsLayout.post(new Runnable() {
            @Override
            public void run() {
                mButtonsLayout.animate().alpha(1f)
                        .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mButtonsLayout.setAlpha(1f);
                            }
                        });
            }
        });
        mAllAppsListView.post(new Runnable() {
            @Override
            public void run() {
                mAllAppsListView.animate().alpha(1f)
                        .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mAllAppsListView.setAlpha(1f);
                            }
                        });
            }
        });
        mExpListView.post(new Runnable() {
            @Override
            public void run() {
                mExpListView.animate().alpha(1f)
                        .setDuration(Utils.getShortAnimationDuration(getApplicationContext()))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mExpListView.setAlpha(1f);
                            }
                        });
            }
        });
    }

    /**
     * Job codes of DBQueriesTask; animateToAlphaZeroAndSendCommand takes the same codes.
     */
    private final int GET_ALL_DATA = 1;
    private final int SAVE_USER_MODIFICATIONS = 2;
    /**
     * Runs one data job off the main thread: GET_ALL_DATA loads every app from the
     * content-provider cache and rebuilds the lists, while SAVE_USER_MODIFICATIONS writes the
     * given apps, updates single-category widgets when pairs were given and then starts a
     * GET_ALL_DATA reload.
     */
    public class DBQueriesTask extends AsyncTask<List<AppObject>, Integer, List<AppObject>> {

        private int mJobToDo;
        /**
         * Pairs of (new name, old name): a widget showing the old name switches to the new one,
         * and a null new name marks the widget as having lost its category.
         */
        private List<Pair<String, String>> mSingleWidgetNewOldCategoryNameToCheck;

        public DBQueriesTask(int jobToDo, List<Pair<String, String>> singleWidgetNewOldCategoryNameToCheck) {
            super();
            mJobToDo = jobToDo;
            // The pairs are copied into a new list owned by this task; null means no widget check.
            if (singleWidgetNewOldCategoryNameToCheck != null) {
                mSingleWidgetNewOldCategoryNameToCheck = new ArrayList<>();
                mSingleWidgetNewOldCategoryNameToCheck.addAll(singleWidgetNewOldCategoryNameToCheck);
            }
        }

        @Override
        protected List<AppObject> doInBackground(List<AppObject>... lists) {
            // Only lists[0] is used; for GET_ALL_DATA the passed list is ignored and the loaded
            // apps are returned, and a save returns null.
            if (mJobToDo == GET_ALL_DATA) {
                return Utils.getContentProviderCache(getApplicationContext()).getAllValues();
            } else if (mJobToDo == SAVE_USER_MODIFICATIONS) {
                Utils.getContentProviderCache(getApplicationContext()).updateValue(lists[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<AppObject> appObjects) {
            super.onPostExecute(appObjects);
            // A result arriving after the activity began finishing is dropped without touching any
            // view.
            if (isDestroyed() || isFinishing() || isCancelled()) {
                return;
            }
            if (mJobToDo == GET_ALL_DATA) {
                // Only a non-null load rebuilds the lists and fades the views back in.
                if (appObjects!= null) {
                    final List<AppObject> copyAppList = new ArrayList<>();
                    copyAppList.addAll(appObjects);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rebuilds, hands the new total to the adapter and notifies both
                            // adapters; the scroll targets posted by updateAllAppLists run after
                            // the collapse loop below.
                            updateAllAppLists(copyAppList);
                            mAllAppsGridViewAdapter.setTotalUsageTimeInForegroundMin(mlTotalUsageTimeInForegroundMin);
                            mAllAppsGridViewAdapter.notifyDataSetChanged();
                            mExpListAdapter.notifyDataSetChanged();
                            // Collapse every category after the lists are rebuilt
                            for (int i = 0; i < mExpListAdapter.getGroupCount(); i++) {
                                mExpListView.collapseGroup(i);
                            }
                            animateToAlphaOne();
                        }
                    });
                }
            } else if (mJobToDo == SAVE_USER_MODIFICATIONS) {
                if (mSingleWidgetNewOldCategoryNameToCheck != null) {
                    // Update home screen widgets if application category is updated
                    Thread threadUpdateAppWidgets = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<Pair<Integer, String>> appWidgetIds = new ArrayList<>();
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                            // Only widgets of SingleCategoryWidgetProvider are checked; with none
                            // placed, this thread does nothing.
                            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), SingleCategoryWidgetProvider.class));
                            if (widgetIds.length > 0) {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                for (Integer id : widgetIds) {
                                    // Each widget's category is stored under a per-id key; a
                                    // missing key reads as an empty name, which matches no pair
                                    // unless a pair names an empty category.
                                    String category = preferences.getString(Utils.createKeyForWidgetSharedPref(id), "");
                                    appWidgetIds.add(new Pair<>(id, category));
                                }

                                for (Pair<Integer, String> currentIdCategory : appWidgetIds) {
                                    for (Pair<String, String> catNameToCheckIterator : mSingleWidgetNewOldCategoryNameToCheck) {
                                        // Category names are matched ignoring case.
                                        if (currentIdCategory.second.equalsIgnoreCase(catNameToCheckIterator.second)) {
                                            SharedPreferences.Editor editorPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                            // A non-null new name repoints the widget; a null one
                                            // stores the removed marker instead.
                                            if (catNameToCheckIterator.first != null) {
                                                editorPref.putString(Utils.createKeyForWidgetSharedPref(currentIdCategory.first), catNameToCheckIterator.first);
                                            } else {
                                                // Mark the single widget whose category was removed
                                                editorPref.putString(Utils.createKeyForWidgetSharedPref(currentIdCategory.first), "Indicate single widget its category was removed");
                                                // Tell the user once to remove the single widget
                                                if (!mbHomeScreenSingleWidgetMustBeRemoved && getFragmentManager().findFragmentByTag(AlertDialogBackupSuccessful.FRAGMENT_NAME) == null) {
                                                    AlertDialogBackupSuccessful alertDialog = AlertDialogBackupSuccessful.newInstance(getResources().getString(R.string.remove_single_widget_explanation) + "\"" +
                                                            getResources().getString(R.string.remove_single_widget) + "\".");
                                                    alertDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
                                                    synchronized (EditActivity.this) {
                                                        if (mSafeToCommitADialog) {
                                                            mbHomeScreenSingleWidgetMustBeRemoved = true;
                                                            alertDialog.show(getFragmentManager(), AlertDialogBackupSuccessful.FRAGMENT_NAME);
                                                        }
                                                    }
                                                }
                                            }
                                            editorPref.apply();
                                        }
                                    }
                                }
                                // Map each category to one widget id
                                HashMap<String, Integer> widgetAndCategoryNames = new HashMap<>();
                                // SharedPreferences.apply updates the in-memory values at once, so
                                // this read already sees the edits made above.
                                SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                for (Integer id : widgetIds) {
                                    String category = preferences2.getString(Utils.createKeyForWidgetSharedPref(id), "");
                                    widgetAndCategoryNames.put(category, id);
                                }
                                // Each category keeps the last widget id put for it. Example:
                                // widgets 5 and 8 on the same category leave only 8 in the map, so
                                // 5 is marked removed. Every widget is then enqueued for its own
                                // update, passing true and its id.
                                for (Integer id : widgetIds) {
                                    if (!widgetAndCategoryNames.containsValue(id)) {
                                        // A widget sharing its category with another widget is marked as removed.
                                        SharedPreferences.Editor editorPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                        editorPref.putString(Utils.createKeyForWidgetSharedPref(id), "Indicate single widget its category was removed");
                                        editorPref.apply();
                                    }
                                    // Make the update intent
                                    Intent intent = new Intent(getApplicationContext(), UpdateWidgetAppUserIntentService.class);
                                    UpdateWidgetAppUserIntentService.enqueueWork(getApplicationContext(), intent, true, id);
                                }
                            }
                        }
                    });

                    threadUpdateAppWidgets.start();
                }
                // Reload all app data
                new EditActivity.DBQueriesTask(GET_ALL_DATA, null).execute(new ArrayList<AppObject>());
            }
        }

    }

    /**
     * Handles results from the background service: backup and restore outcomes are stored with
     * their time and shown, a successful restore refreshes widgets and finishes with a restart
     * request, and an apps update reloads the lists.
     */
    @Override
    public void onUpdateReceiverListener(boolean backupCreated, boolean backupRestored, String backupActionErrorString, String backupPath, boolean appsUpdate, boolean dbMoved, ArrayList<String> modifiedCategories) {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        boolean bShowBackupDialog = false;
        boolean bShowRestoreDialog = false;
        String backupRestoreMessage = "";
        // An empty error string means success; otherwise the error text becomes the message and no
        // time is stored.
        if (backupCreated) {
            if (backupActionErrorString.equalsIgnoreCase("")) {
                bShowBackupDialog = true;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editorPref = preferences.edit();
                editorPref.putLong("Time of backup creation", Calendar.getInstance().getTimeInMillis());
                editorPref.apply();
                backupRestoreMessage = getResources().getString(R.string.backup_successful) + ": \n\n";
                backupRestoreMessage += backupPath;
            } else {
                backupRestoreMessage = backupActionErrorString;
            }
        }
        // When both flags are set, the restore message replaces the backup one.
        if (backupRestored) {
            if (backupActionErrorString.equalsIgnoreCase("")) {
                bShowRestoreDialog = true;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editorPref = preferences.edit();
                editorPref.putLong("Time of restore", Calendar.getInstance().getTimeInMillis());
                editorPref.apply();
                backupRestoreMessage = getResources().getString(R.string.restore_successful);
            } else {
                backupRestoreMessage = backupActionErrorString;
            }
        }
        // A successful backup gets a dialog with its path; any other message, a restore success or
        // an error, is shown in a long custom toast instead.
        if (bShowBackupDialog) {
            // Post alert dialog with confirmation
            if (getFragmentManager().findFragmentByTag(AlertDialogBackupSuccessful.FRAGMENT_NAME) == null) {
                AlertDialogBackupSuccessful alertDialog = AlertDialogBackupSuccessful.newInstance(backupRestoreMessage);
                alertDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
                synchronized (this) {
                    if (mSafeToCommitADialog) {
                        alertDialog.show(getFragmentManager(), AlertDialogBackupSuccessful.FRAGMENT_NAME);
                    }
                }
            }
        } else if (backupRestoreMessage.length() > 1) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.string_list_element_view, (ViewGroup) findViewById(R.id.stringViewLayout));
            layout.setBackground(Utils.getBackgroundDrawable(
                    getApplicationContext(), Utils.lightAppBackgroundColor));
            TextView text = (TextView) layout.findViewById(R.id.all_apps_sorting_type);
            text.setTextColor(Color.parseColor(Utils.appColor));
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            text.setLines(5);
            text.setText(backupRestoreMessage);
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
        // updateAllWidgets(true, true) returns RESULT_OK with finish-and-restart set to true and
        // finishes; otherwise an apps update only reloads the data through the fade path.
        if (bShowRestoreDialog) {
            updateAllWidgets(true, true);
        } else if (appsUpdate) {
            animateToAlphaZeroAndSendCommand(GET_ALL_DATA, new ArrayList<AppObject>(), null);
        }
    }

    AlertDialogUserConfirmation mAlertDialogSameCategoryName = null;
    /**
     * Answer to the duplicate-name confirmation: continuing re-runs the rename without the
     * existence check, so the apps join the existing category; declining reopens the rename dialog
     * for the same category. Either way the guard field is cleared.
     */
    @Override
    public void onUserConfirmationListener(boolean bContinueProcessing) {
        if (bContinueProcessing) {
            // Go ahead with force naming
            checkAndUpdateCategoryName(false);
        } else {
            // Let the user modify the name again
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mExpListAdapter.notifyDataSetChanged();
                    newCategoryNameFromUser(mEditCategoryNameView, mOldCategoryName);
                }
            });
        }
        mAlertDialogSameCategoryName = null;
    }

    /**
     * Stores the do-not-ask choice; activating opens the usage access settings page and the help
     * follows on the next onResume, while declining shows the help at once if it was requested.
     */
    @Override
    public void onUserActivateStats(boolean bDoNotAskAgain, boolean bActivateUsageStatsPerm) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editorPref = preferences.edit();
        editorPref.putBoolean("Do not show Activate Stats Dialog", bDoNotAskAgain);
        editorPref.apply();
        if (bActivateUsageStatsPerm) {
            this.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } else {
            if (mbShowHelp) {
                showEditHelpDialog(false);
            }
        }
    }

    /**
     * Stores the inverse of do-not-show under the key of the matching help type; a cancelled
     * dialog stores nothing, and an unknown type applies an empty edit.
     */
    @Override
    public void onAlertDialogHelpMessage(boolean bCancelHelp, boolean bDoNotShowAgain, String helpType) {
        if (!bCancelHelp) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editorPref = preferences.edit();
            if (helpType.equalsIgnoreCase(AlertDialogHelpMessage.MainWindowHelp)) {
                editorPref.putBoolean("Show main window help dialog", !bDoNotShowAgain);
            } else if (helpType.equalsIgnoreCase(AlertDialogHelpMessage.EditWindowHelp)) {
                editorPref.putBoolean("Show edit window help dialog", !bDoNotShowAgain);
            } else if (helpType.equalsIgnoreCase(AlertDialogHelpMessage.SearchWindowHelp)) {
                editorPref.putBoolean("Show search window help dialog", !bDoNotShowAgain);
            }
            editorPref.apply();
        }
    }

    /**
     * Saves the single app whose notes changed; no widget pairs are passed.
     */
    @Override
    public void onAppNotesModified(AppObject appObjectWithNotesModified) {
        List<AppObject> appObjects = new ArrayList<>();
        mbUpdateWidget = true;
        appObjects.add(appObjectWithNotesModified);
        animateToAlphaZeroAndSendCommand(SAVE_USER_MODIFICATIONS, appObjects, null);
    }

    /**
     * Result of the rename dialog; the first attempt always runs with the existence check on.
     */
    @Override
    public void onDialogModifyCategoryName(String newCategoryName) {
        mNewCategoryName = newCategoryName;
        checkAndUpdateCategoryName(true);
    }

    /**
     * Debounces: each call cancels the pending task and schedules a new one 600 ms later, so a
     * burst of calls ends in one zero-distance smoothScrollBy on the category list after the last
     * call.
     */
    void manageTimerToEndCategoriesScroll() {
        if (mTimerCategoryAppCheckEndScroll != null) {
            mTimerCategoryAppCheckEndScroll.cancel();
            mTimerCategoryAppCheckEndScroll.purge();
            mTimerCategoryAppCheckEndScroll = null;
        }
        if (mTimerCategoryAppCheckEndScroll == null) {
            mTimerCategoryAppCheckEndScroll = new Timer();
            mTimerCategoryAppCheckEndScroll.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!isDestroyed() && !isFinishing()) {
                        mExpListView.smoothScrollBy(0, 0);
                    }
                }
            }, 600);
        }
    }

    /**
     * Enqueues a refresh through UpdateWidgetAppUserIntentService, passing false and -1, when
     * something was saved since onResume. With bLaunchedFromUserAction it also returns RESULT_OK
     * with the launching category and bRestore as the finish-and-restart flag, then finishes.
     */
    private void updateAllWidgets(boolean bLaunchedFromUserAction, boolean bRestore) {
        if (mbUpdateWidget) {
            // A Handler on the calling thread posts the enqueue, so it runs after the current
            // message; the finish below does not wait for it.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), UpdateWidgetAppUserIntentService.class);
                    UpdateWidgetAppUserIntentService.enqueueWork(getApplicationContext(), intent, false, -1);
                }
            });
        }
        if (bLaunchedFromUserAction) {
            Intent returnedIntent = new Intent();
            returnedIntent.putExtra("Category from Edit launched", mCategoryFromEditLaunched);
            returnedIntent.putExtra("Finish and restart all", bRestore);
            setResult(Activity.RESULT_OK, returnedIntent);
            finish();
        }
    }

    /**
     * Colors the uninstall button and its left compound drawable: active is red and announced for
     * accessibility, inactive is the app color. When the app color is pure red, the active state
     * uses red at alpha 150 of 255 so the two states differ.
     */
    private void setUninstallButton(boolean bActive) {
        Drawable[] compoundImageDrawables = mUninstallButton.getCompoundDrawables();
        if (bActive) {
            if (Color.parseColor(Utils.appColor) == Color.RED) {
                // Lighter red in order to differentiate the active color from the inactive one
                mUninstallButton.setTextColor(Color.argb(150, 255, 000, 000));
                if (compoundImageDrawables[0] != null) {
                    compoundImageDrawables[0].setColorFilter(Color.argb(150, 255, 000, 000), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                mUninstallButton.setTextColor(Color.RED);
                if (compoundImageDrawables[0] != null) {
                    compoundImageDrawables[0].setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                }
            }
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager.isEnabled()) {
                AccessibilityEvent event = AccessibilityEvent.obtain();
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.setClassName(this.getClass().getName());
                event.setPackageName(getApplicationContext().getPackageName());
                event.getText().add(getResources().getString(R.string.accessibility_uninstall));
                accessibilityManager.sendAccessibilityEvent(event);
            }
        } else {
            mUninstallButton.setTextColor(Color.parseColor(Utils.appColor));
            if (compoundImageDrawables[0] != null) {
                compoundImageDrawables[0].setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Active shows the neutral text color and is announced; inactive uses the app color. Only the
     * left compound drawable, index 0, is tinted.
     */
    private void setRemoveButton(boolean bActive) {
        Drawable[] compoundImageDrawables = mRemoveButton.getCompoundDrawables();
        if (bActive) {
            mRemoveButton.setTextColor(Color.parseColor(Utils.neutralTextColor));
            if (compoundImageDrawables[0] != null) {
                compoundImageDrawables[0].setColorFilter(Color.parseColor(Utils.neutralTextColor), PorterDuff.Mode.MULTIPLY);
            }
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager.isEnabled()) {
                AccessibilityEvent event = AccessibilityEvent.obtain();
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.setClassName(this.getClass().getName());
                event.setPackageName(getApplicationContext().getPackageName());
                event.getText().add(getResources().getString(R.string.accessibility_remove));
                accessibilityManager.sendAccessibilityEvent(event);
            }
        } else {
            mRemoveButton.setTextColor(Color.parseColor(Utils.appColor));
            if (compoundImageDrawables[0] != null) {
                compoundImageDrawables[0].setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Same coloring as the remove button, without an announcement.
     */
    private void setOkButton(boolean bActive) {
        Drawable[] compoundImageDrawables = mOkButton.getCompoundDrawables();
        if (bActive) {
            mOkButton.setTextColor(Color.parseColor(Utils.neutralTextColor));
            if (compoundImageDrawables[0] != null) {
                compoundImageDrawables[0].setColorFilter(Color.parseColor(Utils.neutralTextColor), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            mOkButton.setTextColor(Color.parseColor(Utils.appColor));
            if (compoundImageDrawables[0] != null) {
                compoundImageDrawables[0].setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
            }
        }
    }


    /**
     * Schedules the edit help dialog on a Timer, at once from the help button or after 2000 ms
     * when shown automatically; nothing is scheduled while a help dialog is already open.
     */
    private void showEditHelpDialog(boolean bLaunchedFromButton) {
        if (getFragmentManager().findFragmentByTag(AlertDialogHelpMessage.FRAGMENT_NAME) == null) {
            long timeoutHelpDialog;
            if (bLaunchedFromButton) {
                // No need to wait
                timeoutHelpDialog = 0;
            } else {
                // Show the help dialog a little later when it is shown automatically.
                timeoutHelpDialog = 2000;
            }
            // A pending timer is replaced, so only one help dialog opens.
            if (mTimerShowHelpDialogEditWindow != null) {
                mTimerShowHelpDialogEditWindow.cancel();
            }
            mTimerShowHelpDialogEditWindow = new Timer();
            mTimerShowHelpDialogEditWindow.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task checks that the activity is still alive and commits the dialog only
                    // while mSafeToCommitADialog is true; otherwise the help is skipped.
                    if (!isDestroyed() && !isFinishing()) {
                        mTimerShowHelpDialogEditWindow = null;
                        AlertDialogHelpMessage alertDialogHelpMessage = AlertDialogHelpMessage.newInstance(AlertDialogHelpMessage.EditWindowHelp, bLaunchedFromButton);
                        alertDialogHelpMessage.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
                        synchronized (EditActivity.this) {
                            if (mSafeToCommitADialog) {
                                alertDialogHelpMessage.show(getFragmentManager(), AlertDialogHelpMessage.FRAGMENT_NAME);
                            }
                        }
                    }
                }
            }, timeoutHelpDialog);
        }
    }

    /**
     * Handles the search screen, request 4. The "Action" extra picks the next step: 3 reopens the
     * main screen at an app, 2 scrolls this screen to the app on the next load, 5 launches the
     * app, 4 opens the widget apps screen, and other values do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        // Result of the search activity
        if (requestCode == 4) {
            super.onActivityResult(requestCode, resultCode, data);

            if (resultCode != RESULT_OK || data == null) {
                return;
            }

            int command = data.getIntExtra("Action", 0);

            switch (command) {
                case 3:
                    launchMainWithAppAndFinish(data.getStringExtra("App first category to scroll app list"),
                            data.getStringExtra("App package to scroll app list"),
                            data.getStringExtra("App activity to scroll app list"));
                    break;
                case 2:
                    // onActivityResult is delivered before onResume, so these targets are consumed
                    // by the reload that onResume starts.
                    mAppToScrollAppListWhenLaunched.setPackageName(data.getStringExtra("App package to scroll app list"));
                    mAppToScrollAppListWhenLaunched.setActivityName(data.getStringExtra("App activity to scroll app list"));
                    mCategoryToScrollCategoryListWhenLaunched = data.getStringExtra("App first category to scroll app list");
                    break;
                case 5:
                    launchAppAndFinish(data.getStringExtra("App package to scroll app list"),
                            data.getStringExtra("App activity to scroll app list"));
                    break;
                case 4:
                    launchWidgetWithAppAndFinish(data.getStringExtra("App first category to scroll app list"),
                            data.getStringExtra("App package to scroll app list"),
                            data.getStringExtra("App activity to scroll app list"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds an ACTION_MAIN intent for the given component, then either shows an interstitial or
     * counts the launch, starts the app 200 ms later and finishes with "Finish" set.
     */
    private void launchAppAndFinish(String packageName, String activityName) {
        mIntentToLaunchSelectedApp = new Intent(Intent.ACTION_MAIN);
        mIntentToLaunchSelectedApp.setClassName(packageName, activityName);

        if (mIntentToLaunchSelectedApp == null) {
            // Cannot launch app, but we still should finish.
            Intent returnedIntent = new Intent();
            returnedIntent.putExtra("Finish", true);
            setResult(Activity.RESULT_OK, returnedIntent);
            finish();
            return;
        }
        // NEW_TASK starts the chosen app in its own task.
        mIntentToLaunchSelectedApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An interstitial is shown every seventh launch
        if (!mbClientWithVersionWithoutAds &&
                Utils.mbUseAppLovinInsteadOfAdMobInterstitial &&
                mShowInterstitial >= 7) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            mShowInterstitial = 0;
            SharedPreferences.Editor editorPref = preferences.edit();
            editorPref.putInt("Show interstitial main activity", mShowInterstitial);
            editorPref.apply();
            // No AppLovin ad shows here, so the launch goes on as after a closed ad.
            resumeAfterAnInterstitial();
        } else if (!mbClientWithVersionWithoutAds &&
                !Utils.mbUseAppLovinInsteadOfAdMobInterstitial &&
                mAdMobInterstitialAd != null && mAdMobInterstitialAd.isLoaded() &&
                mShowInterstitial >= 7) {
            // The Google ads branch needs a loaded ad; an unloaded one falls through to the plain
            // launch, which keeps counting, so the counter can pass 7 until an ad is ready.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            mShowInterstitial = 0;
            SharedPreferences.Editor editorPref = preferences.edit();
            editorPref.putInt("Show interstitial main activity", mShowInterstitial);
            editorPref.apply();
            mAdMobInterstitialAd.show();
            // The result, the launch and the finish happen in resumeAfterAnInterstitial when the
            // ad is closed.
            return;
        } else {
            // Count this launch for the next interstitial
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor editorPref = preferences.edit();
            // Pre-increment stores the new count; example: 6 becomes 7, so in a later opening
            // requestNewInterstitial loads an ad and the next launch can show it.
            editorPref.putInt("Show interstitial main activity", ++mShowInterstitial);
            editorPref.apply();

            Intent returnedIntent = new Intent();
            returnedIntent.putExtra("Finish", true);
            setResult(Activity.RESULT_OK, returnedIntent);
            try {
                Handler handler = new Handler();
                // The app starts 200 ms after this method finishes the activity; a missing
                // activity is ignored.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIntentToLaunchSelectedApp != null){
                            try {
                                startActivity(mIntentToLaunchSelectedApp);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    }
                }, 200);
            } catch (ActivityNotFoundException e) {
            }
            finish();
        }
    }

    /**
     * Opens ShowAppsFromWidgetActivity in a cleared new task with the category and the app to
     * scroll to, 200 ms later, and finishes right away with "Finish" set.
     */
    private void launchWidgetWithAppAndFinish(String categoryName, String appPackageToScroll, String appActivityToScroll) {
        try {
            final Intent launchActivityIntent = new Intent(getApplicationContext(), ShowAppsFromWidgetActivity.class);
            launchActivityIntent.putExtra(WidgetProvider.CATEGORY_ITEM, categoryName);
            launchActivityIntent.putExtra(WidgetProvider.APP_PACKAGE_TO_SCROLL, appPackageToScroll);
            launchActivityIntent.putExtra(WidgetProvider.APP_ACTIVITY_TO_SCROLL, appActivityToScroll);
            launchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (launchActivityIntent != null){
                        startActivity(launchActivityIntent);
                    }
                }
            }, 200);
        } catch (ActivityNotFoundException e) {
        }

        Intent returnedIntent = new Intent();
        returnedIntent.putExtra("Finish", true);
        setResult(Activity.RESULT_OK, returnedIntent);
        finish();
    }

    /**
     * Restarts MainActivity in a cleared new task with the category and the app to scroll to, 200
     * ms later, and finishes right away with "Finish" set.
     */
    private void launchMainWithAppAndFinish(String categoryName, String appPackageToScroll, String appActivityToScroll) {
        final Intent launchMainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        launchMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        launchMainActivityIntent.putExtra("App first category to scroll app list", categoryName);
        launchMainActivityIntent.putExtra("App package to scroll app list", appPackageToScroll);
        launchMainActivityIntent.putExtra("App activity to scroll app list", appActivityToScroll);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (launchMainActivityIntent != null){
                    startActivity(launchMainActivityIntent);
                }
            }
        }, 200);

        Intent returnedIntent = new Intent();
        returnedIntent.putExtra("Finish", true);
        setResult(Activity.RESULT_OK, returnedIntent);
        finish();
    }

    /**
     * Sorts mAllDeviceApps in place by the all-apps order: by installation time, not-categorized
     * first, or by name for any other value, A-Z included.
     */
    private void sortAllDeviceApps(String sortType, LinkedHashMap<String, List<AppObject>> mapOfCategoriesWithItsApps) {
        if (sortType.compareToIgnoreCase(getResources().getString(R.string.recently_installed)) == 0) {
            Collections.sort(mAllDeviceApps, Utils.getInstallationTimeComparatorForAppObject());
        } else if (sortType.compareToIgnoreCase(getResources().getString(R.string.not_categorized_first)) == 0) {
            // Example: Beta and Delta uncategorized with Alpha and Gamma categorized give Beta,
            // Delta, Alpha, Gamma; the uncategorized apps are taken out of the name-sorted list
            // and put back at its front in name order.
            List<AppObject> notCategorizedList = new ArrayList<>();
            if (mapOfCategoriesWithItsApps.get(getResources().getString(R.string.not_categorized)) != null) {
                // Create a clone in order to be safe during these manipulations
                notCategorizedList.addAll((ArrayList<AppObject>) ((ArrayList<AppObject>) mapOfCategoriesWithItsApps.get(getResources().getString(R.string.not_categorized))).clone());
            }
            Collections.sort(notCategorizedList, Utils.getAlphabeticalOrderComparatorForAppObject());
            Collections.sort(mAllDeviceApps, Utils.getAlphabeticalOrderComparatorForAppObject());
            mAllDeviceApps.removeAll(notCategorizedList);
            mAllDeviceApps.addAll(0, notCategorizedList);
        } else {
            // a to z
            Collections.sort(mAllDeviceApps, Utils.getAlphabeticalOrderComparatorForAppObject());
        }
    }

    ////////////////////////////////////////////////////////////////
    // Interstitial code
    ////////////////////////////////////////////////////////////////
    private InterstitialAd mAdMobInterstitialAd = null;
    /**
     * Loads an ad only on the Google ads path and only when the persisted counter has already
     * reached 7, the threshold at which launchAppAndFinish may show one.
     */
    private void requestNewInterstitial() {
        if (mShowInterstitial < 7 ||
                Utils.mbUseAppLovinInsteadOfAdMobInterstitial) {
            return;
        }

        AdRequest adRequest;
        // Development builds mark a test device in the request; other builds send a plain request.
        if (Utils.mbDevelopment) {
            adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        // Null when onCreate set up the other ad path.
        if (mAdMobInterstitialAd != null) {
            mAdMobInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Creates the interstitial with the test or the real ad unit id from resources, chosen by
     * Utils.mbDevelopment; closing the ad resumes the pending launch.
     */
    void initialiseAdMobInterstitialAd() {
        mAdMobInterstitialAd = new InterstitialAd(getApplicationContext());
        if (Utils.mbDevelopment) {
            mAdMobInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id_test));
        } else {
            mAdMobInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        }
        mAdMobInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                resumeAfterAnInterstitial();
            }
        });
    }

    void initialiseAppLovinInterstitialAd() {
    }

    /**
     * After the interstitial closes, or at once on the AppLovin path, launches the pending app
     * 200 ms later and finishes with "Finish". Does nothing if the activity is already going away.
     */
    void resumeAfterAnInterstitial() {
        if (!isDestroyed() && !isFinishing()) {
            // mIntentToLaunchSelectedApp is set only by launchAppAndFinish; without a pending
            // launch the activity still returns "Finish" and closes.
            if (mIntentToLaunchSelectedApp != null) {
                try {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIntentToLaunchSelectedApp != null) {
                                try {
                                    startActivity(mIntentToLaunchSelectedApp);
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                        }
                    }, 200);
                } catch (ActivityNotFoundException e) {
                }
            }
            Intent returnedIntent = new Intent();
            returnedIntent.putExtra("Finish", true);
            setResult(Activity.RESULT_OK, returnedIntent);
            finish();
        }
    }
}
