/*
 * Draws home-screen widgets that are each tied to one app category, which is stored in the default
 * shared preferences under a key built from the widget ID. onUpdate copies the display preferences
 * into fields and starts LoadCategoryAppsTask. That task loads every app from ContentProviderCache
 * in the background. On the main thread it then merges a month of usage stats, sorts the apps and
 * rebuilds mCategoryImagesDisplay, a map from category to at most nine apps. Only after that does
 * it call updateAppWidget for each widget ID, and updateAppWidget builds the RemoteViews from
 * those fields and the map. The fields must be set before the task finishes, and the map is valid
 * only after a load completes.
 */
package com.obnelia.categorizer.Widget;

import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.ShowAppsFromWidgetActivity;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleCategoryWidgetProvider extends AppWidgetProvider {

    /**
     * Categories met during the current grouping pass. It only serves to decide whether a category
     * needs a new app list or an append, and it is cleared at the start of each pass.
     */
    private ArrayList<String> mCategoryList = new ArrayList<String>();
    /**
     * Maps a category name, the not-categorized label or the all-apps label to its first apps in
     * sorted order, nine at most, because the largest grid has nine slots. The map is raw, so
     * values are cast back to ArrayList<AppObject> when read. A category with no entry makes
     * updateAppWidget hide all icons.
     */
    private HashMap mCategoryImagesDisplay = new HashMap(); // <String, List<AppObject>>

    /**
     * The display settings, copied from preferences in onUpdate before the load task starts, so
     * every updateAppWidget call from that task sees the same values.
     */
    private boolean mbShowBorders;
    private float mSizeRatio;
    private String msWidgetTextColor;
    private String msWidgetBackgroundColor;
    private boolean mShowImages;
    /**
     * When true, the extended three-by-three layout is used and it takes precedence over
     * mShowImages.
     */
    private boolean mShowMultiImages;

    int mnImageAjustement_dp = 0;

    // Updates a single widget
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Per the AppWidgetManager size options, the portrait width is the minimum width and the
        // portrait height is the maximum height. Landscape uses the opposite pair, so the bitmaps
        // below match the widget's current shape.
        int nWidgetWidth_dp;
        int nWidgetHeight_dp;
        if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            nWidgetWidth_dp = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                    - mnImageAjustement_dp;

            nWidgetHeight_dp = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                    - mnImageAjustement_dp;
        } else {
            nWidgetWidth_dp = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                    - mnImageAjustement_dp;

            nWidgetHeight_dp = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                    - mnImageAjustement_dp;
        }

        mnImageAjustement_dp = 0;
        nWidgetWidth_dp = nWidgetWidth_dp + mnImageAjustement_dp;
        nWidgetHeight_dp = nWidgetHeight_dp - mnImageAjustement_dp;

        // For each widget, the category it is tied to was stored in the sharedPreferences
        // when the widget was created, keyed on the appWidgetId of the widget.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty default means the widget has no stored category. That happens once onDeleted
        // has removed the key, and the check below then leaves without touching the view.
        String sCategoryItem = prefs.getString(Utils.createKeyForWidgetSharedPref(appWidgetId),"");

        // If widget does not have an entry (appWidgetId was deleted), need to get out!
        if(sCategoryItem.equalsIgnoreCase(""))
            return;

        // Get the layout for the App Widget
        RemoteViews views;
        // The layout must be chosen before any view is filled. Only the extended layout has
        // imageView1 to imageView9, and only the plain layout has widget_single_category_image_1
        // to 3.
        if(mShowMultiImages) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_single_category_extended);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_single_category);
        }

        // Set the categoryName, this text is displayed over the image
        if(sCategoryItem.equalsIgnoreCase("Indicate single widget its category was removed")) {
            views.setTextViewText(R.id.widget_single_category_name, context.getString(R.string.remove_single_widget));
            views.setInt(R.id.widget_single_category_name, "setLines", 6);
        } else {
            views.setTextViewText(R.id.widget_single_category_name, sCategoryItem);
        }
        // The label size scales with the user's size ratio; for example, a ratio of 1.5 gives 1.5
        // times STANDARD_LABEL_DPI_SIZE in dip.
        views.setTextViewTextSize(R.id.widget_single_category_name, TypedValue.COMPLEX_UNIT_DIP, Utils.STANDARD_LABEL_DPI_SIZE*mSizeRatio);
        views.setInt(R.id.widget_single_category_name, "setTextColor", Color.parseColor(msWidgetTextColor));

        {
            // The frame is drawn into a bitmap that is exactly the widget's pixel size, so the
            // border follows the widget's edges at any size. It is tinted with the text colour
            // through an XOR filter.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.widget_frame);
            drawable.setColorFilter(Color.parseColor(msWidgetTextColor), PorterDuff.Mode.XOR);
            try {
                // Bitmap.createBitmap throws IllegalArgumentException when a side is zero or
                // negative. For example, options that report a width of 0 before the widget is
                // laid out land in the catch block.
                Bitmap b = Bitmap.createBitmap(Utils.dpToPx(nWidgetWidth_dp, context),
                        Utils.dpToPx(nWidgetHeight_dp, context), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
                drawable.draw(c);
                views.setImageViewBitmap(R.id.image_view_shape, b);
            } catch (IllegalArgumentException IAExcept) {
                // Bitmap could not be created (e.g. too large), fall back to the plain resource
                Log.d("** WIDGET_PROVIDER: ", IAExcept.toString() + " " +nWidgetWidth_dp + " " + nWidgetHeight_dp);
                views.setInt(R.id.image_view_shape, "setBackgroundResource", R.drawable.widget_frame);
            }
            // The bitmap is built either way; this only decides whether the frame layer shows.
            if(mbShowBorders)
                views.setViewVisibility(R.id.image_view_shape, View.VISIBLE);
            else
                views.setViewVisibility(R.id.image_view_shape, View.INVISIBLE);
        }

        {
            // The background layer is built the same way as the frame, but tinted with the
            // background colour instead of the text colour.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.layout_shape_transparent);
            drawable.setColorFilter(Color.parseColor(msWidgetBackgroundColor), PorterDuff.Mode.XOR);
            try {
                Bitmap b = Bitmap.createBitmap(Utils.dpToPx(nWidgetWidth_dp, context),
                        Utils.dpToPx(nWidgetHeight_dp, context), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
                drawable.draw(c);
                views.setImageViewBitmap(R.id.image_view_color, b);
            } catch (IllegalArgumentException IAExcept) {
                // Bitmap could not be created (e.g. too large), fall back to the plain resource
                Log.d("** WIDGET_PROVIDER: ", IAExcept.toString() + " " +nWidgetWidth_dp + " " + nWidgetHeight_dp);
                views.setInt(R.id.image_view_color, "setBackgroundResource", R.drawable.layout_shape_transparent);
            }
        }

        // Icons are hidden in three cases: the load found no app for this category, both icon
        // options are off, or the category was removed. The image container is set to GONE so that
        // it takes no space in the layout.
        if(!mCategoryImagesDisplay.containsKey(sCategoryItem) || (!mShowImages && !mShowMultiImages) ||
                sCategoryItem.equalsIgnoreCase("Indicate single widget its category was removed")) {
            if(mShowMultiImages) {
                // When app starts and has not finished loading all apps
                views.setViewVisibility(R.id.imageView1, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView2, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView3, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView4, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView5, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView6, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView7, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView8, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView9, View.INVISIBLE);
                views.setViewVisibility(R.id.images_layout_extended, View.GONE);
            } else {
                // When app starts and has not finished loading all apps
                views.setViewVisibility(R.id.widget_single_category_image_1, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_single_category_image_2, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_single_category_image_3, View.INVISIBLE);
                views.setViewVisibility(R.id.images_layout, View.GONE);
            }
        } else {
            // Multi icons use the extended layout chosen above, so they win over plain icons.
            if(mShowImages && !mShowMultiImages) {
                // Hide all images before showing the available ones
                views.setViewVisibility(R.id.widget_single_category_image_1, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_single_category_image_2, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_single_category_image_3, View.INVISIBLE);

                // The not-categorized entry shows one system warning icon in the middle slot,
                // scaled by 0.45 times the size ratio, instead of app icons.
                if(sCategoryItem.equalsIgnoreCase(context.getResources().getString(R.string.not_categorized))) {
                    Drawable oImage = Utils.getSizedDrawableForImage(
                            Utils.getSizedDrawableForImage(
                                    new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_warning)).mutate()
                                    , mSizeRatio * 0.45f)
                            , mSizeRatio * 0.45f);

                    Bitmap oBitmap = Utils.drawableToBitmap(oImage);
                    views.setImageViewBitmap(R.id.widget_single_category_image_2, oBitmap);
                    views.setViewVisibility(R.id.widget_single_category_image_2, View.VISIBLE);
                } else {
                    // The three plain slots are passed to row 1 in the order image_3, image_2,
                    // image_1.
                    ArrayList<AppObject> oAppList = (ArrayList<AppObject>) mCategoryImagesDisplay.get(sCategoryItem);

                    WidgetDataProvider.setImages(context, 1, mSizeRatio, views, oAppList,
                            R.id.widget_single_category_image_3, R.id.widget_single_category_image_2, R.id.widget_single_category_image_1, false);
                }

                views.setViewVisibility(R.id.images_layout, View.VISIBLE);
            } else if(mShowMultiImages) {
                views.setViewVisibility(R.id.imageView1, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView2, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView3, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView4, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView5, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView6, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView7, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView8, View.INVISIBLE);
                views.setViewVisibility(R.id.imageView9, View.INVISIBLE);

                if(sCategoryItem.equalsIgnoreCase(context.getResources().getString(R.string.not_categorized))) {
                    Drawable oImage = Utils.getSizedDrawableForImage(
                            Utils.getSizedDrawableForImage(
                                    new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_warning)).mutate()
                                    , mSizeRatio * 0.45f)
                            , mSizeRatio * 0.45f);

                    Bitmap oBitmap = Utils.drawableToBitmap(oImage);
                    // Cell five is the centre of the three-by-three grid.
                    views.setImageViewBitmap(R.id.imageView5, oBitmap);
                    views.setViewVisibility(R.id.imageView5, View.VISIBLE);
                } else {
                    // The number of rows follows the list size, which the load caps at nine. One
                    // to three apps fill one row, four to six fill two and seven to nine fill
                    // three; for example, 5 apps fill rows 1 and 2. A null or empty list leaves
                    // every cell hidden.
                    ArrayList<AppObject> oAppList = (ArrayList<AppObject>) mCategoryImagesDisplay.get(sCategoryItem);
                    if(oAppList != null && oAppList.size() > 0) {
                        if(oAppList.size() > 6) {
                            // Three rows
                            WidgetDataProvider.setImages(context, 1, mSizeRatio, views, oAppList, R.id.imageView1, R.id.imageView2, R.id.imageView3, true);
                            WidgetDataProvider.setImages(context, 2, mSizeRatio, views, oAppList, R.id.imageView4, R.id.imageView5, R.id.imageView6, true);
                            WidgetDataProvider.setImages(context, 3, mSizeRatio, views, oAppList, R.id.imageView7, R.id.imageView8, R.id.imageView9, true);
                        } else if(oAppList.size() > 3) {
                            // Two rows
                            WidgetDataProvider.setImages(context, 1, mSizeRatio, views, oAppList, R.id.imageView1, R.id.imageView2, R.id.imageView3, true);
                            WidgetDataProvider.setImages(context, 2, mSizeRatio, views, oAppList, R.id.imageView4, R.id.imageView5, R.id.imageView6, true);
                        } else {
                            // one row
                            WidgetDataProvider.setImages(context, 1, mSizeRatio, views, oAppList, R.id.imageView1, R.id.imageView2, R.id.imageView3, true);
                        }
                    }
                }

                // The grid container is shown even when no cell was filled.
                views.setViewVisibility(R.id.images_layout_extended, View.VISIBLE);
            }
        }

        // When widget is pressed, open the apps of the widget's category
        Intent intent = new Intent(context, ShowAppsFromWidgetActivity.class);
        // The activity receives the category text exactly as stored, which can be the
        // removed-category sentinel.
        intent.putExtra(WidgetProvider.CATEGORY_ITEM, sCategoryItem);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // The widget ID is used as the request code. PendingIntents that differ only in extras are
        // treated as the same one, so sharing a code would let FLAG_UPDATE_CURRENT overwrite one
        // widget's category with another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The whole widget layout is the tap target.
        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Load data from preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If a setting was never saved, the defaults are borders shown, default text colour, fully
        // transparent background, size ratio 1.0, plain icons on and multi icons off.
        mbShowBorders = prefs.getBoolean("Widget show border", true);

        msWidgetTextColor = prefs.getString("Widget text color", Utils.defaultWidgetTextColor);
        msWidgetBackgroundColor = prefs.getString("Widget background color", Utils.fullTransparent);
        mSizeRatio = prefs.getFloat("Widget element size", 1.0f);
        mShowImages = prefs.getBoolean("Widget show icons", true);
        mShowMultiImages = prefs.getBoolean("Widget show multi_icons", false);

        // Initialize hashmap of each category with the list of its applications, then update all widgets
        new LoadCategoryAppsTask(context, appWidgetManager, appWidgetIds).execute();
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Only the content-provider read runs off the main thread. Applying usage stats, sorting,
     * grouping and the widget updates all run in onPostExecute on the main thread, where they also
     * touch the outer instance's fields.
     */
    public class LoadCategoryAppsTask extends AsyncTask<Void, Void, List<AppObject>> {
        private Context mContext;
        private AppWidgetManager mAppWidgetManager;
        private int [] mAppWidgetIds;

        public LoadCategoryAppsTask(Context context, AppWidgetManager appWidgetManager, int [] appWidgetIds) {
            mContext = context;
            mAppWidgetManager = appWidgetManager;

            // The task keeps its own copy of the IDs array, so the caller's array may change
            // afterwards.
            int nNumberOfWidgets = appWidgetIds.length;
            mAppWidgetIds = new int[nNumberOfWidgets];

            for(int index = 0; index < nNumberOfWidgets; index++)
                mAppWidgetIds[index] = appWidgetIds[index];
        }

        protected List<AppObject> doInBackground(Void... params) {
            ContentProviderCache contentProviderCache = new ContentProviderCache(mContext);
            // A null result makes onPostExecute skip everything, so the map and the widgets keep
            // their previous state.
            return contentProviderCache.getAllValues();
        }

        @Override
        protected void onPostExecute(List<AppObject> pInstalledApps) {
            super.onPostExecute(pInstalledApps);

            if (pInstalledApps != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String sort_string = prefs.getString("App category sort type", mContext.getResources().getString(R.string.a_z));

                Map<String, UsageStats> lUsageStats = null;
                Map<String, Pair<Long, Long>> myUsageStatsMap = null;

                // The usage window covers the last month up to now. queryAndAggregateUsageStats
                // merges that window into one entry per package.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, -1);
                UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
                lUsageStats = usageStatsManager.queryAndAggregateUsageStats(calendar.getTimeInMillis(), System.currentTimeMillis());
                if(lUsageStats != null && lUsageStats.size() > 0) {
                    // Maps each package name to a pair of (last time used, total foreground time)
                    // in milliseconds.
                    myUsageStatsMap = new HashMap<>();
                    for (String key : lUsageStats.keySet()) {
                        myUsageStatsMap.put(key, new Pair<>(lUsageStats.get(key).getLastTimeUsed(), lUsageStats.get(key).getTotalTimeInForeground()));
                    }
                    Pair myPair;
                    for(AppObject appObject : pInstalledApps) {
                        // Retrieve data from stat
                        myPair = myUsageStatsMap.get(appObject.getPackageName());
                        // Apps without stats keep the values they already had. Apps flagged as
                        // ignored in usage stats get zeros for both values, whatever their real
                        // use was.
                        if(myPair != null) {
                            if(!appObject.getIsIgnoredInUsageStats()) {
                                appObject.setLastTimeUsed((long) myPair.first);
                                appObject.setTotalTimeInForeground((long) myPair.second);
                            } else {
                                appObject.setLastTimeUsed(0);
                                appObject.setTotalTimeInForeground(0l);
                            }
                        }
                    }
                }
                // Without any usage data, the most-used and recently-used sorts have nothing to
                // work with. The choice therefore falls back to A-Z, and the fallback is saved so
                // later loads and the receiver see it too.
                if(lUsageStats == null || lUsageStats.size() == 0l) {
                    if(sort_string.compareToIgnoreCase(mContext.getResources().getString(R.string.most_used)) == 0 ||
                            sort_string.compareToIgnoreCase(mContext.getResources().getString(R.string.recently_used)) == 0) {
                        sort_string = mContext.getResources().getString(R.string.a_z);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        editor.putString("App category sort type", sort_string);
                        editor.apply();
                    }
                }

                /* 1) initially sorts alphabetically */
                Collections.sort(pInstalledApps, Utils.getAlphabeticalOrderComparatorForAppObject());

                /* 2) then sorts according to the selected sort type */
                if (sort_string.compareToIgnoreCase(mContext.getResources().getString(R.string.most_used)) == 0) {
                    Collections.sort(pInstalledApps, Utils.getTimeInForegroundComparatorForAppObject());
                } else if (sort_string.compareToIgnoreCase(mContext.getResources().getString(R.string.recently_installed)) == 0) {
                    Collections.sort(pInstalledApps, Utils.getInstallationTimeComparatorForAppObject());
                } else if (sort_string.compareToIgnoreCase(mContext.getResources().getString(R.string.recently_used)) == 0) {
                    Collections.sort(pInstalledApps, Utils.getLastTimeUsageComparatorForAppObject());
                } else if (sort_string.compareToIgnoreCase(mContext.getResources().getString(R.string.last_updated)) == 0) {
                    Collections.sort(pInstalledApps, Utils.getLastUpdatedTimeComparatorForAppObject());
                }

                List<AppObject> a_NotCategorizedAppsList = new ArrayList();
                // Both structures are rebuilt from scratch on every load, so categories that no
                // longer have apps drop out.
                mCategoryList.clear();
                mCategoryImagesDisplay.clear();
                ArrayList<String> CategoriesString = new ArrayList();
                ArrayList<AppObject> arrayRefToAppData;
                // Keep at most 9 apps per category for the widget images
                for (AppObject pApp : pInstalledApps) {
                    CategoriesString.clear();
                    CategoriesString.addAll(pApp.getCategories());
                    if(CategoriesString.isEmpty()) {
                        a_NotCategorizedAppsList.add(pApp);
                        if(!mCategoryImagesDisplay.containsKey(mContext.getResources().getString(R.string.not_categorized))) {
                            arrayRefToAppData = new ArrayList<>();
                            arrayRefToAppData.add(pApp);
                            mCategoryImagesDisplay.put(mContext.getResources().getString(R.string.not_categorized), arrayRefToAppData);
                        } else {
                            if (((ArrayList<AppObject>) mCategoryImagesDisplay.get(mContext.getResources().getString(R.string.not_categorized))).size() < 9) {
                                ((ArrayList<AppObject>) mCategoryImagesDisplay.get(mContext.getResources().getString(R.string.not_categorized))).add(pApp);
                            }
                        }
                    }
                    else {
                        for (String iCategory : CategoriesString) {
                            // The first app of a category creates its list; later apps are
                            // appended until the list reaches nine.
                            if (!mCategoryList.contains(iCategory)) {
                                mCategoryList.add(iCategory);
                                arrayRefToAppData = new ArrayList<>();
                                arrayRefToAppData.add(pApp);
                                mCategoryImagesDisplay.put(iCategory, arrayRefToAppData);
                            } else {
                                if (((ArrayList<AppObject>) mCategoryImagesDisplay.get(iCategory)).size() < 9) {
                                    ((ArrayList<AppObject>) mCategoryImagesDisplay.get(iCategory)).add(pApp);
                                }
                            }
                        }
                    }

                    // Every app, categorized or not, also counts toward the all-apps entry, with
                    // the same cap of nine.
                    if(!mCategoryImagesDisplay.containsKey(mContext.getResources().getString(R.string.all_apps))) {
                        arrayRefToAppData = new ArrayList<>();
                        arrayRefToAppData.add(pApp);
                        mCategoryImagesDisplay.put(mContext.getResources().getString(R.string.all_apps), arrayRefToAppData);
                    } else {
                        if (((ArrayList<AppObject>) mCategoryImagesDisplay.get(mContext.getResources().getString(R.string.all_apps))).size() < 9) {
                            ((ArrayList<AppObject>) mCategoryImagesDisplay.get(mContext.getResources().getString(R.string.all_apps))).add(pApp);
                        }
                    }
                }

                // Finally update widget
                for (int appWidgetId : mAppWidgetIds) {
                     updateAppWidget(mContext, mAppWidgetManager, appWidgetId);
                }
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removing the key makes any later update for that ID return early in updateAppWidget.
        for (int appWidgetId : appWidgetIds) {
            editor.remove(Utils.createKeyForWidgetSharedPref(appWidgetId));
            editor.apply();
        }
        super.onDeleted(context, appWidgetIds);
    }

    // called on first app widget that is created (from 0 to 1)...
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    // called when last widget created is removed (from 1 to 0)...
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }
}
