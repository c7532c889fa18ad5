/*
 * Shows a dialog that cannot be cancelled, in which the user picks which details (notes, times,
 * info buttons) appear on app tiles, set separately for widgets and for the main screen, and
 * reports the choices to the host activity. newInstance packs an example app and the current flags
 * into fragment arguments. onAttach takes the host as listener and records the screen size.
 * onCreateView builds fixed previews from the passed flags and live previews that are rebuilt on
 * every toggle. Two tab labels switch a shared tab flag, and setNewOldViews swaps which preview
 * pair is visible and restyles the three toggle labels from that tab's flags. OK hands the flags
 * of both tabs to the listener and dismisses, while Cancel or the fragment pausing just dismisses.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnelia.categorizer.AdaptersAndDisplay.AppFromMainGridAdapter;
import com.obnelia.categorizer.AdaptersAndDisplay.AppFromWidgetGridAdapter;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.CustomsViews.MainActivityCategoryAppsAbsListView;
import com.obnelia.categorizer.CustomsViews.WidgetCategoryAppsAbsListView;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts four preview lists over the same one-item app list: an old and a new preview for widgets,
 * and an old and a new preview for the main screen. Only the pair for the selected tab is visible
 * at a time.
 */
public class AlertDialogChoseAppDetailsToShow extends DialogFragment {

    public static String FRAGMENT_NAME = "ChoseAppDetailsToShow";

    /**
     * Host activity, cast in onAttach; it is the only receiver of the chosen flags and is called
     * from the OK button.
     */
    private OnChoseAppDetailsToShow mListener;

    /**
     * Live widget preview; its data and adapter are refreshed on every widget-tab toggle and in
     * setNewOldViews(true).
     */
    WidgetCategoryAppsAbsListView mWidgetNewCategoryAppsAbsListView;
    /**
     * Adapter for the live widget preview; it is created with every detail flag false and gets the
     * widget flags from setNewOldViews before the dialog first shows.
     */
    private AppFromWidgetGridAdapter mWidgetCategoryAppsNewGridViewAdapter;
    /**
     * Live main-screen preview; it gets its adapter only once the main-screen tab is chosen,
     * through setNewOldViews(false) or a main-screen toggle.
     */
    MainActivityCategoryAppsAbsListView mMainScreenNewCategoryAppsAbsListView;
    /**
     * Adapter for the live main-screen preview; its flags start false and are copied from the
     * main-screen flags each time setNewOldViews(false) runs.
     */
    private AppFromMainGridAdapter mMainScreenCategoryAppsNewGridViewAdapter;

    /**
     * Fixed widget preview, built once in onCreateView from the widget flags in the arguments.
     * Later toggles never touch it, so it keeps showing the starting settings.
     */
    WidgetCategoryAppsAbsListView mWidgetOldCategoryAppsAbsListView;

    private AppFromWidgetGridAdapter mWidgetCategoryAppsOldGridViewAdapter;
    /**
     * Fixed main-screen preview, built once from the main-screen arguments in the same way as the
     * widget one.
     */
    MainActivityCategoryAppsAbsListView mMainScreenOldCategoryAppsAbsListView;
    private AppFromMainGridAdapter mMainScreenCategoryAppsOldGridViewAdapter;

    LinearLayout mOldNewChoiceLinearLayout;

    /**
     * One-element list holding a copy of the example app. All four adapters share it, and every
     * widget-preview SetData call gets its size of 1.
     */
    private List<AppObject> mCategoryApps;

    /**
     * Tab labels: one of the two is bold at 14.4 dip and the other regular at 12 dip, mirroring
     * mIsTextWidgetORMainScreenDetails.
     */
    private TextView mTextMainScreenDetails;
    private TextView mTextWidgetDetails;

    /**
     * Toggle labels shared by both tabs; setNewOldViews redraws their bold or regular state from
     * the selected tab's flags whenever the tab changes.
     */
    private TextView mTextShowNotes;
    private TextView mTextShowTimes;
    private TextView mTextShowInfoButtons;

    /**
     * Widget-tab choices. They are seeded from the arguments in onCreateView, flipped by the
     * toggle labels while the widget tab is selected, and sent to the listener on OK.
     */
    private boolean mIsTextShowNotesWidget;
    private boolean mIsTextShowTimesWidget;
    private boolean mIsTextShowInfoButtonsWidget;
    /**
     * Selected tab: true for widgets, false for the main screen. Every toggle listener branches on
     * it to decide which flag set and which live preview to change.
     */
    private boolean mIsTextWidgetORMainScreenDetails;

    /**
     * Main-screen choices, with the same life cycle as the widget flags but changed only while the
     * main-screen tab is selected.
     */
    private boolean mIsTextShowNotesMainScreen;
    private boolean mIsTextShowTimesMainScreen;

    /**
     * Screen size in pixels, read once in onAttach and passed to every widget-preview SetData
     * call.
     */
    private int mDeviceWidthPixels;
    private int mDeviceHeightPixels;

    /**
     * Main-screen info-buttons choice, read together with the other main-screen flags wherever
     * they are used.
     */
    private boolean mIsTextShowInfoButtonsMainScreen;

    public interface OnChoseAppDetailsToShow {
        /**
         * Receives the final choices: four widget flags first, then four main-screen flags, each
         * group in notes, times, usage, info-buttons order.
         */
        void onChoseAppDetailsToShow(boolean isShowNotesInWidget, boolean isShowTimesInWidget,
                                     boolean isShowUsageInWidget, boolean isShowInfoButtonsInWidget,
                                     boolean isShowNotesMainScreen, boolean isShowTimesMainScreen,
                                     boolean isShowUsageMainScreen, boolean isShowInfoButtonsMainScreen);
    }

    /**
     * Stores every input in an arguments Bundle, which onCreateView reads back and which the
     * framework keeps when it recreates the fragment. These keys must match the keys read in
     * onCreateView; a mismatched key silently reads as false, or as -1 for the usage time.
     */
    public static AlertDialogChoseAppDetailsToShow newInstance(AppObject appObject,
                                                            boolean isUsageAppEnabled,
                                                            final long totalUsageTimeInForegroundMin,
                                                               boolean isMainScreenNotesShow,
                                                               boolean isMainScreenTimesShow,
                                                               boolean isMainScreenUsageShow,
                                                               boolean isMainScreenInfoButtonsShow,
                                                               boolean isWidgetNotesShow,
                                                               boolean isWidgetTimesShow,
                                                               boolean isWidgetUsageShow,
                                                               boolean isWidgetInfoButtonsShow) {
        AlertDialogChoseAppDetailsToShow f = new AlertDialogChoseAppDetailsToShow();
        Bundle args = new Bundle();
        // The example app is the tile shown in every preview; AppObject must be Parcelable for
        // this call to compile.
        args.putParcelable("ExampleApp", appObject);
        args.putBoolean("UsageStatsAvailable", isUsageAppEnabled);
        // Passed on to the preview adapters; onCreateView falls back to -1 only when this key is
        // absent.
        args.putLong("TotalUsageTimeInForegroundMin", totalUsageTimeInForegroundMin);
        args.putBoolean("MainScreenShowNotes", isMainScreenNotesShow);
        args.putBoolean("MainScreenShowAppTimes", isMainScreenTimesShow);
        args.putBoolean("MainScreenShowAppUsage", isMainScreenUsageShow);
        args.putBoolean("MainScreenShowInfoButtons", isMainScreenInfoButtonsShow);

        args.putBoolean("WidgetShowNotes", isWidgetNotesShow);
        args.putBoolean("WidgetShowAppTimes", isWidgetTimesShow);
        args.putBoolean("WidgetShowAppUsage", isWidgetUsageShow);
        args.putBoolean("WidgetShowInfoButtons", isWidgetInfoButtonsShow);

        f.setArguments(args);

        return f;
    }

    /**
     * Runs before onCreateView, so the listener, screen size, empty app list and default widget
     * tab are ready when the views are built. A host that does not implement the callback
     * interface fails the cast, and the failure is rethrown as a ClassCastException carrying the
     * activity's string, so the dialog does not attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnChoseAppDetailsToShow) activity;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The metrics give the pixel size at attach time; a later rotation does not update
            // these fields.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            mDeviceWidthPixels = displayMetrics.widthPixels;
            mDeviceHeightPixels = displayMetrics.heightPixels;
            // A fresh list on each attach; onCreateView adds the single example app to it.
            mCategoryApps = new ArrayList<>();
            mIsTextWidgetORMainScreenDetails = true;//shows widget dialog details default
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChoseAppColor");
        }
    }

    /**
     * Builds the view in a fixed order: window styling, title and explanation, the example app,
     * flags from the arguments, the four previews, wallpaper backgrounds, the three toggles, the
     * two tab labels, then setNewOldViews, then the OK and Cancel buttons. setNewOldViews must
     * come after the toggles and all four previews exist, because it touches each of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The back key and outside touches do not dismiss it; only OK, Cancel or onPause do.
        setCancelable(false);
        // No dimming is drawn behind the dialog.
        getDialog().getWindow().setDimAmount(0.0f);
        // When the check on the dialog background color string returns false, the window is
        // transparent; otherwise it is filled with that color. Either way, the inflated root is
        // painted with the same color just below.
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            getDialog().getWindow().setBackgroundDrawable(new
                    ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            getDialog().getWindow().setBackgroundDrawable(new
                    ColorDrawable(android.graphics.Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }

        // Inflates through the application context's inflater rather than the one passed in.
        LayoutInflater inflater_option = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater_option.inflate(R.layout.chose_app_details_to_show, container);
        view.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        TextView titleDialog = (TextView) view.findViewById(R.id.titleDialog);
        titleDialog.setText(getResources().getString(R.string.app_details_to_show));
        // The title is a fixed 18 dip, while the explanation scales 12 dip by
        // Utils.mCategoryTextRatio; for example, a ratio of 1.5 gives 18 dip.
        titleDialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleDialog.setTextColor(Color.parseColor(Utils.appColor));

        TextView explanationSortApps = (TextView) view.findViewById(R.id.explanation);
        explanationSortApps.setText(getResources().getString(R.string.app_details_to_show_explanation));
        explanationSortApps.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
        explanationSortApps.setTextColor(Color.parseColor(Utils.neutralTextColor));

        // The example app is copied into displayApp, and setNotes is applied to that copy rather
        // than to the argument object. The notes preview therefore displays the "show notes" label
        // text.
        final AppObject exampleApp = getArguments().getParcelable("ExampleApp");
        AppObject displayApp = new AppObject(exampleApp);
        displayApp.setNotes(getResources().getString(R.string.app_details_show_notes));
        // The list now holds exactly this one app, which every preview displays.
        mCategoryApps.add(displayApp);

        // Seeds the widget and main-screen flag fields from the arguments; from here on, only the
        // toggles change them.
        mIsTextShowNotesWidget = getArguments().getBoolean("WidgetShowNotes");
        mIsTextShowNotesMainScreen = getArguments().getBoolean("MainScreenShowNotes");
        mIsTextShowTimesWidget = getArguments().getBoolean("WidgetShowAppTimes");
        mIsTextShowTimesMainScreen = getArguments().getBoolean("MainScreenShowAppTimes");
        mIsTextShowInfoButtonsWidget = getArguments().getBoolean("WidgetShowInfoButtons");
        mIsTextShowInfoButtonsMainScreen = getArguments().getBoolean("MainScreenShowInfoButtons");

        // The old widget preview gets its data and then its adapter, the same order the live
        // previews use on every refresh. It is configured here only.
        mWidgetOldCategoryAppsAbsListView = (WidgetCategoryAppsAbsListView) view.findViewById(R.id.widget_old_apps_view);
        mWidgetOldCategoryAppsAbsListView.SetData(mCategoryApps.size(), mDeviceWidthPixels,
                mDeviceHeightPixels, true, mIsTextShowNotesWidget,
                mIsTextShowTimesWidget, mIsTextShowTimesWidget, mIsTextShowInfoButtonsWidget, WidgetCategoryAppsAbsListView.MASTER_IS_WIDGET);
        // The adapter reads the usage time with -1 as fallback, the same default used for every
        // preview below.
        mWidgetCategoryAppsOldGridViewAdapter = new AppFromWidgetGridAdapter(getActivity().getApplicationContext(),
                mCategoryApps, getArguments().getBoolean("UsageStatsAvailable"),
                getArguments().getLong("TotalUsageTimeInForegroundMin", -1), mIsTextShowNotesWidget, mIsTextShowTimesWidget, mIsTextShowTimesWidget, mIsTextShowInfoButtonsWidget,
                null, null, true, false);
        mWidgetOldCategoryAppsAbsListView.setViewAdapter(mWidgetCategoryAppsOldGridViewAdapter);

        mWidgetNewCategoryAppsAbsListView = (WidgetCategoryAppsAbsListView) view.findViewById(R.id.widget_new_apps_view);
        // The live widget adapter starts with all four detail flags false and is not attached
        // here; setNewOldViews(true) near the end sets its flags and attaches it.
        mWidgetCategoryAppsNewGridViewAdapter = new AppFromWidgetGridAdapter(getActivity().getApplicationContext(),
                mCategoryApps, getArguments().getBoolean("UsageStatsAvailable"),
                getArguments().getLong("TotalUsageTimeInForegroundMin", -1), false, false, false, false,
                null, null, true, false);

        mMainScreenOldCategoryAppsAbsListView = (MainActivityCategoryAppsAbsListView) view.findViewById(R.id.main_screen_old_apps_view);
        // The main-screen preview view itself is made non-focusable; the live one below gets the
        // same treatment.
        mMainScreenOldCategoryAppsAbsListView.setFocusable(false);
        mMainScreenOldCategoryAppsAbsListView.SetData(true, mIsTextShowNotesMainScreen,
                mIsTextShowTimesMainScreen, mIsTextShowTimesMainScreen, mIsTextShowInfoButtonsMainScreen, true);
        mMainScreenCategoryAppsOldGridViewAdapter = new AppFromMainGridAdapter(getActivity().getApplicationContext(),
                mCategoryApps, mCategoryApps, getArguments().getBoolean("UsageStatsAvailable"), mIsTextShowNotesMainScreen,
                mIsTextShowTimesMainScreen, mIsTextShowTimesMainScreen, mIsTextShowInfoButtonsMainScreen, null, null, true);
        // The main-screen adapter takes the usage time through a setter rather than its
        // constructor, with the same -1 fallback.
        mMainScreenCategoryAppsOldGridViewAdapter.setTotalUsageTimeInForegroundMin(getArguments().getLong("TotalUsageTimeInForegroundMin", -1));
        mMainScreenOldCategoryAppsAbsListView.setViewAdapter(mMainScreenCategoryAppsOldGridViewAdapter);

        mMainScreenNewCategoryAppsAbsListView = (MainActivityCategoryAppsAbsListView) view.findViewById(R.id.main_screen_new_apps_view);
        mMainScreenNewCategoryAppsAbsListView.setFocusable(false);
        // Live main-screen adapter with all flags false; it stays unattached until the main-screen
        // tab is first selected.
        mMainScreenCategoryAppsNewGridViewAdapter = new AppFromMainGridAdapter(getActivity().getApplicationContext(),
                mCategoryApps, mCategoryApps, getArguments().getBoolean("UsageStatsAvailable"), false,
                false, false, false, null, null, true);
        mMainScreenCategoryAppsNewGridViewAdapter.setTotalUsageTimeInForegroundMin(getArguments().getLong("TotalUsageTimeInForegroundMin", -1));

        // All four previews get the dark app background; the wallpaper goes on the
        // old_choice_fixed and new_choice_fixed views instead.
        view.findViewById(R.id.widget_new_apps_view).setBackgroundColor(Color.parseColor(Utils.darkAppBackgroundColor));
        view.findViewById(R.id.widget_old_apps_view).setBackgroundColor(Color.parseColor(Utils.darkAppBackgroundColor));
        view.findViewById(R.id.main_screen_new_apps_view).setBackgroundColor(Color.parseColor(Utils.darkAppBackgroundColor));
        view.findViewById(R.id.main_screen_old_apps_view).setBackgroundColor(Color.parseColor(Utils.darkAppBackgroundColor));

        //cropped wallpaper as background of the old and new previews
        Drawable draw = Utils.getWallpaperCroppedDrawable(getActivity().getApplicationContext(),
                Utils.getFrameDialogWidth(),
                (int) (view.findViewById(R.id.old_new_choice).getMinimumHeight() / 2.0f));
        // The crop is the dialog frame width by half the minimum height of old_new_choice,
        // truncated to int; a minimum height of 301 px gives 150.5, cast to 150 px. When no
        // drawable comes back, both views keep the backgrounds they already have.
        if (draw != null) {
            // The same Drawable instance is set on both the old and new fixed views.
            view.findViewById(R.id.old_choice_fixed).setBackground(draw);
            view.findViewById(R.id.new_choice_fixed).setBackground(draw);
        }
        // The fixed views carry the spoken descriptions. Meanwhile, old_choice and new_choice hide
        // their children from accessibility services, so the preview tiles inside them are not
        // announced one by one.
        view.findViewById(R.id.old_choice_fixed).setContentDescription(getResources().getString(R.string.accessibility_old_details_to_show_image));
        view.findViewById(R.id.new_choice_fixed).setContentDescription(getResources().getString(R.string.accessibility_new_details_to_show_image));
        view.findViewById(R.id.old_choice).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        view.findViewById(R.id.new_choice).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        mOldNewChoiceLinearLayout = (LinearLayout) view.findViewById(R.id.old_new_choice);

        // The toggle labels get only text, color and background here; setNewOldViews sets their
        // size, typeface and description at the end of onCreateView.
        mTextShowNotes = (TextView) view.findViewById(R.id.show_notes);
        mTextShowNotes.setText(getResources().getString(R.string.app_details_show_notes));
        mTextShowNotes.setTextColor(Color.parseColor(Utils.appColor));
        mTextShowNotes.setBackgroundResource(R.drawable.app_selector);
        // Toggles notes for whichever tab is selected. Selected is shown as bold at 12 × 1.2 =
        // 14.4 dip. Unselected is regular at 12 dip. The content description repeats the
        // selected or unselected state.
        mTextShowNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (this) {
                    // On the widget tab, this flips the widget notes flag, restyles the label, and
                    // refreshes only the live widget preview. The fixed preview and the
                    // main-screen flags are left alone.
                    if (mIsTextWidgetORMainScreenDetails) {
                        if (mIsTextShowNotesWidget) {
                            mIsTextShowNotesWidget = false;
                            mTextShowNotes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            mTextShowNotes.setTypeface(Typeface.DEFAULT);
                            mTextShowNotes.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_notes)
                                    + ". " + getResources().getString(R.string.accessibility_unselected));
                        } else {
                            mIsTextShowNotesWidget = true;
                            mTextShowNotes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
                            mTextShowNotes.setTypeface(Typeface.DEFAULT_BOLD);
                            mTextShowNotes.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_notes)
                                    + ". " + getResources().getString(R.string.accessibility_selected));
                        }
                        // Refreshes the live widget preview in order: view data with all current
                        // widget flags, then the one adapter flag just changed, then the adapter
                        // reattached to the view.
                        mWidgetNewCategoryAppsAbsListView.SetData(mCategoryApps.size(), mDeviceWidthPixels,
                                mDeviceHeightPixels, true, mIsTextShowNotesWidget,
                                mIsTextShowTimesWidget, mIsTextShowTimesWidget, mIsTextShowInfoButtonsWidget, WidgetCategoryAppsAbsListView.MASTER_IS_WIDGET);
                        mWidgetCategoryAppsNewGridViewAdapter.SetShowNotes(mIsTextShowNotesWidget);
                        mWidgetNewCategoryAppsAbsListView.setViewAdapter(mWidgetCategoryAppsNewGridViewAdapter);
                    } else {
                        // On the main-screen tab, the same flip and refresh runs against the
                        // main-screen flags and the live main-screen preview, whose adapter is
                        // also attached here.
                        if (mIsTextShowNotesMainScreen) {
                            mIsTextShowNotesMainScreen = false;
                            mTextShowNotes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            mTextShowNotes.setTypeface(Typeface.DEFAULT);
                            mTextShowNotes.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_notes)
                                    + ". " + getResources().getString(R.string.accessibility_unselected));
                        } else {
                            mIsTextShowNotesMainScreen = true;
                            mTextShowNotes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
                            mTextShowNotes.setTypeface(Typeface.DEFAULT_BOLD);
                            mTextShowNotes.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_notes)
                                    + ". " + getResources().getString(R.string.accessibility_selected));
                        }
                        mMainScreenNewCategoryAppsAbsListView.SetData(true, mIsTextShowNotesMainScreen,
                                mIsTextShowTimesMainScreen, mIsTextShowTimesMainScreen, mIsTextShowInfoButtonsMainScreen, true);
                        mMainScreenCategoryAppsNewGridViewAdapter.SetShowNotes(mIsTextShowNotesMainScreen);
                        mMainScreenNewCategoryAppsAbsListView.setViewAdapter(mMainScreenCategoryAppsNewGridViewAdapter);
                    }
                }
            }
        });
        mTextShowTimes = (TextView) view.findViewById(R.id.show_times);
        mTextShowTimes.setText(getResources().getString(R.string.app_details_show_times));
        mTextShowTimes.setTextColor(Color.parseColor(Utils.appColor));
        mTextShowTimes.setBackgroundResource(R.drawable.app_selector);
        // Same scheme as the notes toggle, applied to times. The selected tab decides whether the
        // widget or the main-screen times flag flips, and only that tab's live preview is
        // refreshed, with its adapter getting SetShowTimes.
        mTextShowTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (this) {
                    if (mIsTextWidgetORMainScreenDetails) {
                        if (mIsTextShowTimesWidget) {
                            mIsTextShowTimesWidget = false;
                            mTextShowTimes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            mTextShowTimes.setTypeface(Typeface.DEFAULT);
                            mTextShowTimes.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_times)
                                    + ". " + getResources().getString(R.string.accessibility_unselected));
                        } else {
                            mIsTextShowTimesWidget = true;
                            mTextShowTimes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
                            mTextShowTimes.setTypeface(Typeface.DEFAULT_BOLD);
                            mTextShowTimes.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_times)
                                    + ". " + getResources().getString(R.string.accessibility_selected));
                        }
                        mWidgetNewCategoryAppsAbsListView.SetData(mCategoryApps.size(), mDeviceWidthPixels,
                                mDeviceHeightPixels, true, mIsTextShowNotesWidget,
                                mIsTextShowTimesWidget, mIsTextShowTimesWidget, mIsTextShowInfoButtonsWidget, WidgetCategoryAppsAbsListView.MASTER_IS_WIDGET);
                        // Only the times flag is pushed to the adapter; its notes and info-buttons
                        // flags keep the values from the last setNewOldViews call or earlier
                        // toggles.
                        mWidgetCategoryAppsNewGridViewAdapter.SetShowTimes(mIsTextShowTimesWidget);
                        mWidgetNewCategoryAppsAbsListView.setViewAdapter(mWidgetCategoryAppsNewGridViewAdapter);
                    } else {
                        if (mIsTextShowTimesMainScreen) {
                            mIsTextShowTimesMainScreen = false;
                            mTextShowTimes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            mTextShowTimes.setTypeface(Typeface.DEFAULT);
                            mTextShowTimes.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_times)
                                    + ". " + getResources().getString(R.string.accessibility_unselected));
                        } else {
                            mIsTextShowTimesMainScreen = true;
                            mTextShowTimes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
                            mTextShowTimes.setTypeface(Typeface.DEFAULT_BOLD);
                            mTextShowTimes.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_times)
                                    + ". " + getResources().getString(R.string.accessibility_selected));
                        }
                        mMainScreenNewCategoryAppsAbsListView.SetData(true, mIsTextShowNotesMainScreen,
                                mIsTextShowTimesMainScreen, mIsTextShowTimesMainScreen, mIsTextShowInfoButtonsMainScreen, true);
                        mMainScreenCategoryAppsNewGridViewAdapter.SetShowTimes(mIsTextShowTimesMainScreen);
                        mMainScreenNewCategoryAppsAbsListView.setViewAdapter(mMainScreenCategoryAppsNewGridViewAdapter);
                    }
                }
            }
        });

        mTextShowInfoButtons = (TextView) view.findViewById(R.id.show_info_buttons);
        mTextShowInfoButtons.setText(getResources().getString(R.string.app_details_show_info_buttons));
        mTextShowInfoButtons.setTextColor(Color.parseColor(Utils.appColor));
        mTextShowInfoButtons.setBackgroundResource(R.drawable.app_selector);
        // Same scheme again for info buttons, pushed to the adapters through SetInfoButtons.
        mTextShowInfoButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (this) {
                    if (mIsTextWidgetORMainScreenDetails) {
                        if (mIsTextShowInfoButtonsWidget) {
                            mIsTextShowInfoButtonsWidget = false;
                            mTextShowInfoButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            mTextShowInfoButtons.setTypeface(Typeface.DEFAULT);
                            mTextShowInfoButtons.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_info_buttons)
                                    + ". " + getResources().getString(R.string.accessibility_unselected));
                        } else {
                            mIsTextShowInfoButtonsWidget = true;
                            mTextShowInfoButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
                            mTextShowInfoButtons.setTypeface(Typeface.DEFAULT_BOLD);
                            mTextShowInfoButtons.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_info_buttons)
                                    + ". " + getResources().getString(R.string.accessibility_selected));
                        }
                        mWidgetNewCategoryAppsAbsListView.SetData(mCategoryApps.size(), mDeviceWidthPixels,
                                mDeviceHeightPixels, true, mIsTextShowNotesWidget,
                                mIsTextShowTimesWidget, mIsTextShowTimesWidget, mIsTextShowInfoButtonsWidget, WidgetCategoryAppsAbsListView.MASTER_IS_WIDGET);
                        mWidgetCategoryAppsNewGridViewAdapter.SetInfoButtons(mIsTextShowInfoButtonsWidget);
                        mWidgetNewCategoryAppsAbsListView.setViewAdapter(mWidgetCategoryAppsNewGridViewAdapter);
                    } else {
                        if (mIsTextShowInfoButtonsMainScreen) {
                            mIsTextShowInfoButtonsMainScreen = false;
                            mTextShowInfoButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            mTextShowInfoButtons.setTypeface(Typeface.DEFAULT);
                            mTextShowInfoButtons.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_info_buttons)
                                    + ". " + getResources().getString(R.string.accessibility_unselected));
                        } else {
                            mIsTextShowInfoButtonsMainScreen = true;
                            mTextShowInfoButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
                            mTextShowInfoButtons.setTypeface(Typeface.DEFAULT_BOLD);
                            mTextShowInfoButtons.setContentDescription(getResources().getString(R.string.accessibility_show)
                                    + " " + getResources().getString(R.string.accessibility_info_buttons)
                                    + ". " + getResources().getString(R.string.accessibility_selected));
                        }
                        mMainScreenNewCategoryAppsAbsListView.SetData(true, mIsTextShowNotesMainScreen,
                                mIsTextShowTimesMainScreen, mIsTextShowTimesMainScreen, mIsTextShowInfoButtonsMainScreen, true);
                        mMainScreenCategoryAppsNewGridViewAdapter.SetInfoButtons(mIsTextShowInfoButtonsMainScreen);
                        mMainScreenNewCategoryAppsAbsListView.setViewAdapter(mMainScreenCategoryAppsNewGridViewAdapter);
                    }
                }
            }
        });

        // Widget tab label; it starts bold because onAttach set the tab flag to true, and the else
        // branch styles it regular if the flag is false when the view is created.
        mTextWidgetDetails = (TextView) view.findViewById(R.id.widget_details);
        mTextWidgetDetails.setText(getResources().getString(R.string.app_from_widgets));
        if (mIsTextWidgetORMainScreenDetails) {
            mTextWidgetDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
            mTextWidgetDetails.setTypeface(Typeface.DEFAULT_BOLD);
            mTextWidgetDetails.setContentDescription(getResources().getString(R.string.accessibility_widget_detaild_to_set)
                    + ". " + getResources().getString(R.string.accessibility_selected));
        } else {
            mTextWidgetDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mTextWidgetDetails.setTypeface(Typeface.DEFAULT);
            mTextWidgetDetails.setContentDescription(getResources().getString(R.string.accessibility_widget_detaild_to_set)
                    + ". " + getResources().getString(R.string.accessibility_unselected));
        }
        mTextWidgetDetails.setTextColor(Color.parseColor(Utils.appColor));
        mTextWidgetDetails.setBackgroundResource(R.drawable.app_selector);
        // Clicking the already selected widget tab does nothing. Otherwise the click selects the
        // widget tab, swaps the bold styling between the two tab labels, and lets setNewOldViews
        // swap the previews and restyle the toggles.
        mTextWidgetDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //force selected
                if (!mIsTextWidgetORMainScreenDetails) {
                    mIsTextWidgetORMainScreenDetails = true;
                    mTextWidgetDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
                    mTextWidgetDetails.setTypeface(Typeface.DEFAULT_BOLD);
                    mTextWidgetDetails.setContentDescription(getResources().getString(R.string.accessibility_widget_detaild_to_set)
                            + ". " + getResources().getString(R.string.accessibility_selected));
                    mTextMainScreenDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    mTextMainScreenDetails.setTypeface(Typeface.DEFAULT);
                    mTextMainScreenDetails.setContentDescription(getResources().getString(R.string.accessibility_app_detaild_to_set)
                            + ". " + getResources().getString(R.string.accessibility_unselected));
                    setNewOldViews(mIsTextWidgetORMainScreenDetails);
                }
            }
        });
        // Main-screen tab label, styled as the mirror image of the widget label so that one of the
        // two is bold.
        mTextMainScreenDetails = (TextView) view.findViewById(R.id.main_screen_details);
        mTextMainScreenDetails.setText(getResources().getString(R.string.app_from_main_screen));
        if (!mIsTextWidgetORMainScreenDetails) {
            mTextMainScreenDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
            mTextMainScreenDetails.setTypeface(Typeface.DEFAULT_BOLD);
            mTextMainScreenDetails.setContentDescription(getResources().getString(R.string.accessibility_app_detaild_to_set)
                    + ". " + getResources().getString(R.string.accessibility_selected));
        }
        else {
            mTextMainScreenDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mTextMainScreenDetails.setTypeface(Typeface.DEFAULT);
            mTextMainScreenDetails.setContentDescription(getResources().getString(R.string.accessibility_app_detaild_to_set)
                    + ". " + getResources().getString(R.string.accessibility_unselected));
        }
        mTextMainScreenDetails.setTextColor(Color.parseColor(Utils.appColor));
        mTextMainScreenDetails.setBackgroundResource(R.drawable.app_selector);
        mTextMainScreenDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the widget tab is selected. It switches the flag to false, swaps
                // the bold styling between the labels, and calls setNewOldViews(false), which
                // attaches the live main-screen adapter on its first run.
                if (mIsTextWidgetORMainScreenDetails) {
                    mIsTextWidgetORMainScreenDetails = false;
                    mTextMainScreenDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
                    mTextMainScreenDetails.setTypeface(Typeface.DEFAULT_BOLD);
                    mTextMainScreenDetails.setContentDescription(getResources().getString(R.string.accessibility_app_detaild_to_set)
                            + ". " + getResources().getString(R.string.accessibility_selected));
                    mTextWidgetDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    mTextWidgetDetails.setTypeface(Typeface.DEFAULT);
                    mTextWidgetDetails.setContentDescription(getResources().getString(R.string.accessibility_widget_detaild_to_set)
                            + ". " + getResources().getString(R.string.accessibility_unselected));
                    setNewOldViews(mIsTextWidgetORMainScreenDetails);
                }
            }
        });
        // Shows the widget pair, attaches the live widget adapter with the flags from the
        // arguments, and styles the three toggle labels to match.
        setNewOldViews(mIsTextWidgetORMainScreenDetails);

        TextView ok_button = (TextView) view.findViewById(R.id.ok_button);
        ok_button.setText(getResources().getString(R.string.ok));
        // OK and Cancel both use the 14.4 dip size that selected labels use.
        ok_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        ok_button.setTextColor(Color.parseColor(Utils.appColor));
        ok_button.setBackgroundResource(R.drawable.app_selector);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the flags of both tabs, not just the selected one. mListener was set by
                // the cast in onAttach.
                if (mListener != null) {
                    synchronized (this) {
                        mListener.onChoseAppDetailsToShow(mIsTextShowNotesWidget, mIsTextShowTimesWidget, mIsTextShowTimesWidget,
                                mIsTextShowInfoButtonsWidget, mIsTextShowNotesMainScreen, mIsTextShowTimesMainScreen,
                                mIsTextShowTimesMainScreen, mIsTextShowInfoButtonsMainScreen);
                    }
                }
                // Dismisses whether or not a listener was present.
                AlertDialogChoseAppDetailsToShow.this.dismiss();
            }
        });
        TextView cancel_button = (TextView) view.findViewById(R.id.cancel_button);
        cancel_button.setText(getResources().getString(R.string.cancel));
        cancel_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        cancel_button.setTextColor(Color.parseColor(Utils.appColor));
        cancel_button.setBackgroundResource(R.drawable.app_selector);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses without calling the listener, so any toggled choices are dropped.
                AlertDialogChoseAppDetailsToShow.this.dismiss();
            }
        });

        return view;
    }

    //show widget dialog to call with true and main screen dialog set to false
    private void setNewOldViews(boolean for_widget_dialog) {
        // Hides the other tab's old and new previews and shows this tab's pair. It then reloads
        // the live preview with the tab's full flag set, in order: view data, all three adapter
        // flags, then reattaching the adapter. The toggle labels are restyled afterwards because
        // the same three labels serve both tabs.
        if (for_widget_dialog) {
            mMainScreenOldCategoryAppsAbsListView.setVisibility(View.GONE);
            mWidgetOldCategoryAppsAbsListView.setVisibility(View.VISIBLE);
            mMainScreenNewCategoryAppsAbsListView.setVisibility(View.GONE);
            mWidgetNewCategoryAppsAbsListView.setVisibility(View.VISIBLE);
            mWidgetNewCategoryAppsAbsListView.SetData(mCategoryApps.size(), mDeviceWidthPixels,
                    mDeviceHeightPixels, true, mIsTextShowNotesWidget,
                    mIsTextShowTimesWidget, mIsTextShowTimesWidget, mIsTextShowInfoButtonsWidget, WidgetCategoryAppsAbsListView.MASTER_IS_WIDGET);
            mWidgetCategoryAppsNewGridViewAdapter.SetShowNotes(mIsTextShowNotesWidget);
            mWidgetCategoryAppsNewGridViewAdapter.SetShowTimes(mIsTextShowTimesWidget);
            mWidgetCategoryAppsNewGridViewAdapter.SetInfoButtons(mIsTextShowInfoButtonsWidget);
            mWidgetNewCategoryAppsAbsListView.setViewAdapter(mWidgetCategoryAppsNewGridViewAdapter);
        } else {
            mWidgetOldCategoryAppsAbsListView.setVisibility(View.GONE);
            mMainScreenOldCategoryAppsAbsListView.setVisibility(View.VISIBLE);
            mWidgetNewCategoryAppsAbsListView.setVisibility(View.GONE);
            mMainScreenNewCategoryAppsAbsListView.setVisibility(View.VISIBLE);
            mMainScreenNewCategoryAppsAbsListView.SetData(true, mIsTextShowNotesMainScreen,
                    mIsTextShowTimesMainScreen, mIsTextShowTimesMainScreen, mIsTextShowInfoButtonsMainScreen, true);
            mMainScreenCategoryAppsNewGridViewAdapter.SetShowNotes(mIsTextShowNotesMainScreen);
            mMainScreenCategoryAppsNewGridViewAdapter.SetShowTimes(mIsTextShowTimesMainScreen);
            mMainScreenCategoryAppsNewGridViewAdapter.SetInfoButtons(mIsTextShowInfoButtonsMainScreen);
            mMainScreenNewCategoryAppsAbsListView.setViewAdapter(mMainScreenCategoryAppsNewGridViewAdapter);
        }

        // Each toggle label is bold at 14.4 dip when the selected tab's flag is on, and regular at
        // 12 dip otherwise. For example, with for_widget_dialog false, mIsTextShowNotesMainScreen
        // true and mIsTextShowNotesWidget false, the notes label becomes bold.
        if ((for_widget_dialog && mIsTextShowNotesWidget)
                || ((!for_widget_dialog) && mIsTextShowNotesMainScreen)) {
            mTextShowNotes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
            mTextShowNotes.setTypeface(Typeface.DEFAULT_BOLD);
            mTextShowNotes.setContentDescription(getResources().getString(R.string.accessibility_show)
                    + " " + getResources().getString(R.string.accessibility_notes)
                    + ". " + getResources().getString(R.string.accessibility_selected));
        } else {
            mTextShowNotes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mTextShowNotes.setTypeface(Typeface.DEFAULT);
            mTextShowNotes.setContentDescription(getResources().getString(R.string.accessibility_show)
                    + " " + getResources().getString(R.string.accessibility_notes)
                    + ". " + getResources().getString(R.string.accessibility_unselected));
        }
        if ((for_widget_dialog && mIsTextShowTimesWidget)
                || ((!for_widget_dialog) && mIsTextShowTimesMainScreen)) {
            mTextShowTimes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
            mTextShowTimes.setTypeface(Typeface.DEFAULT_BOLD);
            mTextShowTimes.setContentDescription(getResources().getString(R.string.accessibility_show)
                    + " " + getResources().getString(R.string.accessibility_times)
                    + ". " + getResources().getString(R.string.accessibility_selected));
        } else {
            mTextShowTimes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mTextShowTimes.setTypeface(Typeface.DEFAULT);
            mTextShowTimes.setContentDescription(getResources().getString(R.string.accessibility_show)
                    + " " + getResources().getString(R.string.accessibility_times)
                    + ". " + getResources().getString(R.string.accessibility_unselected));
        }
        if ((for_widget_dialog && mIsTextShowInfoButtonsWidget)
                || ((!for_widget_dialog) && mIsTextShowInfoButtonsMainScreen)) {
            mTextShowInfoButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
            mTextShowInfoButtons.setTypeface(Typeface.DEFAULT_BOLD);
            mTextShowInfoButtons.setContentDescription(getResources().getString(R.string.accessibility_show)
                    + " " + getResources().getString(R.string.accessibility_info_buttons)
                    + ". " + getResources().getString(R.string.accessibility_selected));
        } else {
            mTextShowInfoButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mTextShowInfoButtons.setTypeface(Typeface.DEFAULT);
            mTextShowInfoButtons.setContentDescription(getResources().getString(R.string.accessibility_show)
                    + " " + getResources().getString(R.string.accessibility_info_buttons)
                    + ". " + getResources().getString(R.string.accessibility_unselected));
        }
    }

    /**
     * Runs after onCreateView, once the dialog window exists. It sets the window width to the same
     * frame width used for the wallpaper crop and keeps the height from the window's current
     * layout params.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses as soon as the fragment pauses, so the dialog is gone when the app returns to
        // the foreground. The state-loss variant avoids the exception a plain dismiss can throw
        // after state has been saved.
        dismissAllowingStateLoss();
    }
}
