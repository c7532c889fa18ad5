/*
 * Shows a category's apps in a transparent, undimmed dialog fragment and reports what the user
 * picks to the hosting activity through OnChoseApp, passing an integer action code with each call.
 * newInstance packs the display options into the argument bundle. onAttach copies the activity's
 * app list and records the screen size. onCreateView reads the arguments back, builds the header,
 * grid, buttons and listeners, and can scroll to one app. The app list and the listener are shared
 * by the grid's click handlers, the top buttons and the settings menu; cancelling, pausing or
 * searching reports back to the activity.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obnelia.categorizer.AdaptersAndDisplay.AppFromWidgetGridAdapter;
import com.obnelia.categorizer.AdaptersAndDisplay.MenuListAdapter;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.CustomsViews.WidgetCategoryAppsAbsListView;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.ShowAppsFromWidgetActivity;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog fragment that owns the app list, the grid adapter and every listener handed to the
 * grid; it is created through newInstance so that onCreateView finds its arguments.
 */
public class AlertDialogWidgetCategory extends DialogFragment
{
    /**
     * A public tag string; nothing in this class reads it.
     */
    public static String FRAGMENT_NAME = "ChoseApp";

    /**
     * Set in onAttach from the hosting activity and used by every callback, so any call that
     * reaches the activity assumes onAttach has run.
     */
    private OnChoseApp mListener;

    private View mView;
    /**
     * Filled once in onAttach and then shared by the header count, the adapter, the scroll lookup
     * and the position range checks in the click handlers.
     */
    private List<AppObject> mCategoryApps;

    /**
     * The screen size in pixels, measured in onAttach; it sizes the off-screen bitmap, the grid
     * and the settings menu width. It stays 0 if onAttach returned before measuring.
     */
    private int mDeviceWidthPixels;
    private int mDeviceHeightPixels;
    private boolean mIsLandscapeMode;

    WidgetCategoryAppsAbsListView mWidgetCategoryAndSearchAppsAbsListView;

    private AppFromWidgetGridAdapter mCategoryAppsGridViewAdapter;

    /**
     * Callback contract the hosting activity must implement; onAttach rejects any activity that
     * does not.
     */
    public interface OnChoseApp
    {
        /**
         * A null package and activity name carry no app, as in the calls from onCancel, onPause
         * and the search button; the integer selects the action the activity performs.
         */
        void onChoseApp(String packageName, CharSequence activityName, int nActionToDo);

        /**
         * Receives the visible label of the settings menu item, so the activity tells items apart
         * by their resource string text.
         */
        void onChoseMenu(String menuItem);
    }

    ImageButton mSettingsButton;
    ImageButton mEditButton;
    /**
     * Set to true when a settings menu item is picked; it starts false in onAttach.
     */
    boolean                  bMenuItemWasChosen;
    View.OnClickListener     mOnAppClickListener;
    View.OnLongClickListener mOnAppLongClickListener;


    /**
     * Stores every option under a string key; onCreateView reads each key back under exactly the
     * same spelling, so a key renamed here must also be renamed there. The two scroll targets may
     * be null, and scrolling happens only when both are given.
     */
    static public AlertDialogWidgetCategory newInstance(String sCategoryName, boolean showNotes, boolean showAppTimeSpentToday, boolean showOtherAppTimeSpent, boolean showInfoButtons, String sortType, boolean bUsageStatsAvailable, boolean isLandscapeMode, long totalUsageTimeInForegroundMin, String packageAppToScroll, String activityAppToScroll)
    {
        AlertDialogWidgetCategory frag = new AlertDialogWidgetCategory();
        Bundle args = new Bundle();
        args.putString("ActualCategoryName", sCategoryName);
        args.putString("SortType", sortType);
        args.putBoolean("UsageStatsAvailable", bUsageStatsAvailable);
        args.putLong("TotalUsageTimeInForegroundMin", totalUsageTimeInForegroundMin);
        args.putBoolean("ShowNotes", showNotes);
        args.putBoolean("ShowAppTimes", showAppTimeSpentToday);
        args.putBoolean("ShowAppUsage", showOtherAppTimeSpent);
        args.putBoolean("ShowInfoButtons", showInfoButtons);
        args.putBoolean("IsLandscapeMode", isLandscapeMode);
        args.putString("PackageAppToScroll", packageAppToScroll);
        args.putString("ActivityAppToScroll", activityAppToScroll);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // The cast throws if the activity lacks OnChoseApp, and the catch below rethrows that
            // with the activity named.
            mListener = (OnChoseApp) activity;

            // Gets a fresh empty list on each attach, so on an early return below the list stays
            // empty rather than null, and the size and isEmpty calls in onCreateView and the
            // button handlers still work.
            mCategoryApps = new ArrayList<>();
            // A null list from the activity ends the dialog before any screen size is measured.
            if(((ShowAppsFromWidgetActivity) activity).getCategoryApps() == null)
            {
                dismissAllowingStateLoss();
                return;
            }

            // Copies the activity's apps into this fragment's own list, so later changes to the
            // activity's list container do not alter the order or count used here.
            mCategoryApps.addAll(((ShowAppsFromWidgetActivity) activity).getCategoryApps());

            // Uses the raw display metrics of the activity's window manager; these sizes later
            // feed Bitmap.createBitmap, which throws IllegalArgumentException when either one is
            // 0.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            mDeviceWidthPixels = displaymetrics.widthPixels;
            mDeviceHeightPixels = displaymetrics.heightPixels;

            bMenuItemWasChosen = false;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnChoseApp");
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        // Tells the activity about the cancel with no app and action code 1 before the framework
        // finishes cancelling.
        mListener.onChoseApp(null, null, 1);

        super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A dim amount of 0 leaves the screen behind the dialog undimmed, and the transparent
        // window background below lets only the inflated frame show.
        getDialog().getWindow().setDimAmount(0.0f);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflates through the application context's inflater service, not the supplied inflater.
        mView = ((LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_alert_dialog_show_apps_from_widget, container);

        final Drawable widgetBackgroundDrawable = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.widget_frame);
        // Tints the frame drawable with the divider color in XOR mode; this same drawable later
        // becomes the border background.
        widgetBackgroundDrawable.setColorFilter(getResources().getColor(R.color.dividerColor), PorterDuff.Mode.XOR);

        try
        {
            // Draws the tinted frame once onto a screen-sized throwaway bitmap. With a 0 width or
            // height, createBitmap throws IllegalArgumentException; the catch only logs it, and
            // the drawable is still used below.
            final Bitmap bitmap = Bitmap.createBitmap(mDeviceWidthPixels, mDeviceHeightPixels, Bitmap.Config.ARGB_8888); // this creates a MUTABLE bitmap
            final Canvas canvas = new Canvas(bitmap);

            widgetBackgroundDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            widgetBackgroundDrawable.draw(canvas);
        }
        catch (IllegalArgumentException e)
        {
            // Logs both sizes, so a 0 x 0 size from an early return in onAttach shows up in the
            // log.
            Log.d("** WIDGET_PROVIDER: ", e.toString() + " " + mDeviceWidthPixels + " " + mDeviceHeightPixels);
        }

        mView.findViewById(R.id.imageBorder).setBackground(widgetBackgroundDrawable);

        // Layout
        mView.findViewById(R.id.alert_dialog_show_apps_widget_main_layout).setBackground(Utils.getBackgroundDrawable(mView.getContext(), Utils.darkAppBackgroundColor));

        final TextView categoryTitleTextView = (TextView) mView.findViewById(R.id.categoryTitle);
        categoryTitleTextView.setTextColor(Color.parseColor(Utils.appColor));
        categoryTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        categoryTitleTextView.setText(getArguments().getString("ActualCategoryName"));

        final TextView categoryAppNumberTextView = (TextView) mView.findViewById(R.id.app_nb);
        categoryAppNumberTextView.setTextColor(Color.parseColor(Utils.neutralTextColor));
        categoryAppNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
        // The header count is the number of apps copied in onAttach, for example "12" for twelve
        // apps, or "0" after an early return.
        categoryAppNumberTextView.setText(mCategoryApps.size() + "");

        final TextView categorySortTypeTextView = (TextView) mView.findViewById(R.id.sort_type);
        categorySortTypeTextView.setTextColor(Color.parseColor(Utils.neutralTextColor));
        categorySortTypeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
        categorySortTypeTextView.setText(getArguments().getString("SortType"));

        // Builds one spoken description from the title, the count and the sort type text set just
        // above, so those three setText calls must run before this line.
        mView.findViewById(R.id.infoLayout).setContentDescription(categoryTitleTextView.getText() + " " + getResources().getString(R.string.accessibility_category) + " " + getResources().getString(R.string.accessibility_with) + " " + categoryAppNumberTextView.getText() + " " + getResources().getString(R.string.accessibility_apps) + ". " + getResources().getString(R.string.accessibility_all_apps_are_sorted_by) + " " + categorySortTypeTextView.getText());

        mIsLandscapeMode = getArguments().getBoolean("IsLandscapeMode");
        if(mIsLandscapeMode)
        {
            // Landscape sets a minimum height of 15 + 12 × text ratio dp, converted to pixels;
            // with a ratio of 1.0 that is 27 dp, or 54 px at a density of 2.
            mView.findViewById(R.id.sup_info_linear_layout).setMinimumHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15 + 12 * Utils.mCategoryTextRatio, getResources().getDisplayMetrics()));
        }

        mWidgetCategoryAndSearchAppsAbsListView = (WidgetCategoryAppsAbsListView)mView.findViewById(R.id.apps_view);
        // Hands the grid the app count, screen size and display flags before any adapter exists;
        // setViewAdapter follows only after the listeners are built.
        mWidgetCategoryAndSearchAppsAbsListView.SetData(mCategoryApps.size(), mDeviceWidthPixels, mDeviceHeightPixels, false, getArguments().getBoolean("ShowNotes"), getArguments().getBoolean("ShowAppTimes"), getArguments().getBoolean("ShowAppUsage"), getArguments().getBoolean("ShowInfoButtons"), WidgetCategoryAppsAbsListView.MASTER_IS_WIDGET);

        // Must run before the adapter is built, because the adapter receives mOnAppClickListener
        // and mOnAppLongClickListener; called later, it would leave the adapter holding nulls.
        createViewListeners();

        // The usage total is read with a default of -1; the adapter gets the same app list object
        // that the click handlers index into, so positions agree between the two.
        mCategoryAppsGridViewAdapter = new AppFromWidgetGridAdapter(getActivity().getApplicationContext(), mCategoryApps, getArguments().getBoolean("UsageStatsAvailable"), getArguments().getLong("TotalUsageTimeInForegroundMin", -1), getArguments().getBoolean("ShowNotes"), getArguments().getBoolean("ShowAppTimes"), getArguments().getBoolean("ShowAppUsage"), getArguments().getBoolean("ShowInfoButtons"), mOnAppClickListener, mOnAppLongClickListener, false, false);

        mWidgetCategoryAndSearchAppsAbsListView.setViewAdapter(mCategoryAppsGridViewAdapter);

        // Top line buttons setup along with their listeners.
        mSettingsButton = (ImageButton) mView.findViewById(R.id.settingsButton);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // users of the same drawable resource.
        mSettingsButton.getDrawable().mutate().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
        mSettingsButton.setBackgroundResource(R.drawable.app_selector);
        mSettingsButton.setContentDescription(getResources().getString(R.string.accessibility_show_hide_menu));
        mSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createAndShowMenu(v);
            }
        });

        mEditButton = (ImageButton) mView.findViewById(R.id.editButton);
        mEditButton.getDrawable().mutate().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
        mEditButton.setBackgroundResource(R.drawable.app_selector);
        mEditButton.setContentDescription(getResources().getString(R.string.accessibility_edit));
        mEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty list, left when onAttach returned early, gives no app, and the tap is
                // ignored.
                final AppObject appItem = mCategoryApps.isEmpty() ? null : mCategoryApps.get(0);
                // Sends the first app of the category with action code 2, the same code the long
                // click sends for a single app.
                if(appItem != null)
                    mListener.onChoseApp(appItem.getPackageName(), appItem.getActivityName(), 2);
            }
        });

        final ImageButton searchButton = (ImageButton) mView.findViewById(R.id.searchButton);
        searchButton.getDrawable().mutate().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
        searchButton.setBackgroundResource(R.drawable.app_selector);
        searchButton.setContentDescription(getResources().getString(R.string.accessibility_search));
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same for an empty list: no app, and the tap is ignored.
                final AppObject listItem = mCategoryApps.isEmpty() ? null : mCategoryApps.get(0);
                if(listItem != null)
                {
                    // Posts action code 6 for the first app to run 200 ms later; the code 7 call
                    // and the dismissal below happen at once, so the activity receives 7 first and
                    // 6 afterwards.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mListener.onChoseApp(listItem.getPackageName(), listItem.getActivityName(), 6);
                        }
                    }, 200);

                    mListener.onChoseApp(null, null, 7);
                    dismissAllowingStateLoss();
                }
            }
        });

        ((ImageView)mView.findViewById(R.id.imageView11)).setBackgroundResource(R.drawable.horizontal_list_divider);
        ((ImageView)mView.findViewById(R.id.imageView12)).setBackgroundResource(R.drawable.horizontal_list_divider);

        // In landscape mode, hide the top line buttons.
        if(mIsLandscapeMode)
        {
            // INVISIBLE rather than GONE keeps the three buttons' space in the layout while hiding
            // them.
            mSettingsButton.setVisibility(View.INVISIBLE);
            mEditButton.setVisibility(View.INVISIBLE);
            searchButton.setVisibility(View.INVISIBLE);
        }

        // Check whether we must scroll to a specific position in the category.
        final String sPackageToScroll = getArguments().getString("PackageAppToScroll", null);
        final String sActivityToScroll = getArguments().getString("ActivityAppToScroll", null);

        // Scrolling needs both names; if either argument is missing or null, the grid keeps its
        // start position.
        if((sPackageToScroll != null) && (sActivityToScroll != null))
        {
            // A lookup key holding only the package and activity names; indexOf finds it through
            // AppObject's equals, so the match follows how that method compares.
            final AppObject appToSearchFor = new AppObject();
            appToSearchFor.setPackageName(sPackageToScroll);
            appToSearchFor.setActivityName(sActivityToScroll);

            int elementIndex = mCategoryApps.indexOf(appToSearchFor);
            // indexOf gives -1 when the app is absent, so only the lower bound can fail here.
            if((elementIndex >=0) && (elementIndex < mCategoryApps.size()))
            {
                // Posted to the grid's message queue so that the selection runs after onCreateView
                // has returned the view with its adapter set.
                mWidgetCategoryAndSearchAppsAbsListView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mWidgetCategoryAndSearchAppsAbsListView.selectItem(elementIndex);
                    }
                });
            }
        }

        return mView;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Every pause, including one caused by opening settings or a store page from this dialog,
        // reports action code 7 and closes the dialog without waiting for saved state.
        mListener.onChoseApp(null, null, 7);
        dismissAllowingStateLoss();
    }

    /**
     * Builds the two listeners that the grid adapter attaches to app views; it must run before the
     * adapter is created in onCreateView.
     */
    private void createViewListeners()
    {
        mOnAppClickListener = new View.OnClickListener()
        {
            public void onClick(final View viewTouched)
            {
                // Do nothing if not active.
                if(viewTouched.getAlpha() <= 0.5f)
                    return;

                // Views with an alpha of 0.5 or less are ignored by the check above: 0.4 returns
                // at once, 1.0 goes on to the switch on the touched view's id.
                View viewClicked = viewTouched;

                switch(viewTouched.getId())
                {
                    case R.id.app_layout:
                    case R.id.app_widget_details_view:
                    {
                        // For the app body or its details view, the touched view maps straight to
                        // a grid position; a null item for that position sends nothing.
                        int nPosition = mWidgetCategoryAndSearchAppsAbsListView.getPositionForAppView(viewClicked);
                        final AppObject appItem = mWidgetCategoryAndSearchAppsAbsListView.getAppItemAtPosition(nPosition);
                        // Action code 5 carries the tapped app's package and activity names.
                        if(appItem != null)
                            mListener.onChoseApp(appItem.getPackageName(), appItem.getActivityName(), 5);

                        break;
                    }

                    case R.id.deviceInfoLayout:
                    {
                        // The info button sits four levels below the app view that
                        // getPositionForAppView recognises, so this climb depends on the nesting
                        // depth of the item layout.
                        viewClicked = (View) viewClicked.getParent().getParent().getParent().getParent();

                        int nPosition = mWidgetCategoryAndSearchAppsAbsListView.getPositionForAppView(viewClicked);
                        // A position outside the list, for example -1 or one equal to the size,
                        // opens nothing.
                        if ((nPosition >= 0) && (nPosition < mCategoryApps.size()))
                        {
                            AppObject appItem = mCategoryApps.get(nPosition);

                            try
                            {
                                // Opens the system details page for the app's package; the new
                                // task, no history and exclude-from-recents flags keep it out of
                                // this task and out of the recent list.
                                Intent intent1 = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent1.setData(Uri.parse("package:" + appItem.getPackageName()));
                                startActivity(intent1);
                            }
                            catch (ActivityNotFoundException anf)
                            {
                                // If no activity handles the details page, the general list of
                                // installed applications opens instead, with the same flags.
                                Intent intent2 = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intent2);
                            }
                        }

                        break;
                    }

                    case R.id.storeInfoLayout:
                    {
                        // Same four-level climb as the info button, from the store button up to
                        // the app view.
                        viewClicked = (View) viewClicked.getParent().getParent().getParent().getParent();

                        int nPosition = mWidgetCategoryAndSearchAppsAbsListView.getPositionForAppView(viewClicked);
                        if((nPosition >= 0) && (nPosition < mCategoryApps.size()))
                        {
                            final AppObject appObj = mCategoryApps.get(nPosition);
                            try
                            {
                                // Reads which package installed the app; null (for example, a
                                // sideloaded app) falls through to the store menu below.
                                String sInstaller = getActivity().getPackageManager().getInstallerPackageName(appObj.getPackageName());
                                // The installer name picks the store: the two names here open
                                // Google Play, any name containing the Amazon prefix opens Amazon,
                                // the exact name samsung opens Samsung, and anything else shows
                                // the choice menu.
                                if((sInstaller != null) && (sInstaller.equalsIgnoreCase("com.android.vending") || sInstaller.equalsIgnoreCase("com.google.android.feedback")))
                                    Utils.startDetailActivityFromGoogle(getActivity(), appObj.getPackageName());
                                else if((sInstaller != null) && (sInstaller.equalsIgnoreCase("com.amazon.venezia") || sInstaller.contains("com.amazon")))
                                    Utils.startDetailActivityFromAmazon(getActivity(), appObj.getPackageName());
                                else if((sInstaller != null) && (sInstaller.equalsIgnoreCase("samsung")))
                                    Utils.startDetailActivityFromSamsung(getActivity(), appObj.getPackageName());
                                else
                                {
                                    // Three store names with two entries of empty label and true
                                    // between them; tapping an entry with an empty label matches
                                    // none of the names, so nothing opens and the popup stays up.
                                    ArrayList<Pair<String, Boolean>> storeMenuList = new ArrayList<>();
                                    storeMenuList.add(new Pair<>("Google Play", false));
                                    storeMenuList.add(new Pair<>("", true));
                                    storeMenuList.add(new Pair<>("Amazon Apps", false));
                                    storeMenuList.add(new Pair<>("", true));
                                    storeMenuList.add(new Pair<>("Samsung Apps", false));
                                    final ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity().getApplicationContext());
                                    listPopupWindow.setAdapter(new MenuListAdapter(getActivity().getApplicationContext(), storeMenuList, Color.parseColor(Utils.neutralTextColor), null));
                                    listPopupWindow.setAnchorView(viewTouched);
                                    listPopupWindow.setModal(true);
                                    listPopupWindow.setBackgroundDrawable(Utils.getBackgroundDrawable(getActivity().getApplicationContext(), Utils.lightAppBackgroundColor));
                                    listPopupWindow.setListSelector(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.app_selector));
                                    // The popup is 1.5 times the tapped view's width and shifted
                                    // right by half its height: a 200 × 80 px view gives a 300 px
                                    // wide popup offset by 40 px.
                                    listPopupWindow.setWidth((int)(viewTouched.getWidth() * 1.5f));
                                    listPopupWindow.setHorizontalOffset(viewTouched.getHeight() / 2);
                                    listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                    {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                        {
                                            // Identifies the choice by its label, so these strings
                                            // must match the labels added to storeMenuList
                                            // exactly, apart from case.
                                            final String sSelectedItem = storeMenuList.get(position).first;

                                            if(sSelectedItem.equalsIgnoreCase("Google Play"))
                                            {
                                                Utils.startDetailActivityFromGoogle(getActivity(), appObj.getPackageName());
                                                listPopupWindow.dismiss();
                                            }
                                            else if(sSelectedItem.equalsIgnoreCase("Amazon Apps"))
                                            {
                                                Utils.startDetailActivityFromAmazon(getActivity(), appObj.getPackageName());
                                                listPopupWindow.dismiss();
                                            }
                                            else if(sSelectedItem.equalsIgnoreCase("Samsung Apps"))
                                            {
                                                Utils.startDetailActivityFromSamsung(getActivity(), appObj.getPackageName());
                                                listPopupWindow.dismiss();
                                            }
                                        }
                                    });
                                    listPopupWindow.show();
                                }
                            }
                            catch(Exception e)
                            {
                                // Any failure while looking up the installer or starting a store
                                // page is only logged, and the dialog stays open.
                                Log.d("** WIDGET_PROVIDER: ", e.toString());
                            }
                        }

                        break;
                    }
                }
            }
        };

        // Long clicks always return true, so the press is consumed even when no app is reported.
        mOnAppLongClickListener = new View.OnLongClickListener()
        {
            public boolean onLongClick(final View viewTouched)
            {
                // In landscape, or on a view with an alpha of 0.5 or less, the press is consumed
                // without any callback.
                if(mIsLandscapeMode || (viewTouched.getAlpha() <= 0.5f))
                    return true;

                AppObject appItem = null;
                int nPosition = mWidgetCategoryAndSearchAppsAbsListView.getPositionForAppView(viewTouched);
                // The position is checked against the list size before the grid is asked for the
                // item, so a stale or unknown view gives no item and no callback.
                if((nPosition >= 0) && (nPosition < mCategoryApps.size()))
                    appItem = mWidgetCategoryAndSearchAppsAbsListView.getAppItemAtPosition(nPosition);

                if(appItem != null)
                {
                    mListener.onChoseApp(appItem.getPackageName(), appItem.getActivityName(), 2);
                }

                return true;
            }
        };
    }

    /**
     * Builds the settings menu, a popup of resource labels with empty-label entries between the
     * groups, and shows it under the settings button.
     */
    private void createAndShowMenu(View anchor)
    {
        final ArrayList<Pair<String, Boolean>> menuList = new ArrayList<>();
        // Fifteen entries in all; the activity receives the visible label text, so reordering
        // entries here changes no behavior, but renaming a resource string does.
        menuList.add(new Pair<>(getResources().getString(R.string.menu_apps_category_sort_type), false));
        menuList.add(new Pair<>(getResources().getString(R.string.apps_to_ignore_from_stats), false));
        menuList.add(new Pair<>(getResources().getString(R.string.new_installed_app_action), false));
        menuList.add(new Pair<>("", true));
        menuList.add(new Pair<>(getResources().getString(R.string.menu_app_color), false));
        menuList.add(new Pair<>(getResources().getString(R.string.menu_app_show_details), false));
        menuList.add(new Pair<>(getResources().getString(R.string.widgets_appearance), false));
        menuList.add(new Pair<>("", true));
        menuList.add(new Pair<>(getResources().getString(R.string.menu_send_feedback), false));
        menuList.add(new Pair<>(getResources().getString(R.string.menu_help), false));
        menuList.add(new Pair<>(getResources().getString(R.string.backup), false));
        menuList.add(new Pair<>("", true));
        menuList.add(new Pair<>(getResources().getString(R.string.menu_get_version_without_ads), false));
        menuList.add(new Pair<>(getResources().getString(R.string.menu_from_the_same_developer), false));
        menuList.add(new Pair<>(getResources().getString(R.string.privacy_policy), false));

        final ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity().getApplicationContext());
        listPopupWindow.setAdapter(new MenuListAdapter(getActivity().getApplicationContext(), menuList, Color.parseColor(Utils.appColor), null));

        // The width is 70% of the width the grid computes for the screen: a grid of 1000 px gives
        // a 700 px menu.
        listPopupWindow.setWidth((int)(mWidgetCategoryAndSearchAppsAbsListView.ComputeAndGetWidth(false, mDeviceWidthPixels, mDeviceHeightPixels, true) * 0.7));

        // Anchored to the settings button field rather than the clicked view passed in.
        listPopupWindow.setAnchorView(mSettingsButton);
        listPopupWindow.setModal(true);
        listPopupWindow.setBackgroundDrawable(Utils.getBackgroundDrawable(getActivity().getApplicationContext(), Utils.lightAppBackgroundColor));
        listPopupWindow.setListSelector(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.app_selector));

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Drops the selection if the fragment is already detached, so no callback reaches
                // the activity.
                if (AlertDialogWidgetCategory.this.isDetached())
                    return;

                // Sends the chosen label and then records that a menu item was picked.
                mListener.onChoseMenu(menuList.get(position).first);
                bMenuItemWasChosen = true;

                listPopupWindow.dismiss();
            }
        });

        listPopupWindow.show();

        // ListPopupWindow has a list view only after show(), so removing the divider and the
        // scroll bar is posted to run after the popup exists.
        anchor.post(new Runnable()
        {
            public void run()
            {
                listPopupWindow.getListView().setDivider(null);
                listPopupWindow.getListView().setVerticalScrollBarEnabled(false);
            }
        });
    }
}
