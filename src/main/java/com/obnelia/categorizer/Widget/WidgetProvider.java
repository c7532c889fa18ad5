/*
 * Renders an Android home-screen widget and turns taps on its grid into an activity launch. Both
 * update paths do the same work: choose the widget_2 or widget_4 layout, get the widget's dp size,
 * cap it to a share of the screen, draw a tinted frame and a tinted background into bitmaps, bind
 * the grid to WidgetService, and attach a tap template. onAppWidgetOptionsChanged chooses the
 * layout from the new width and saves that choice under USE_GRID_2. onUpdate reads the saved
 * choice back. A tap on a grid item broadcasts SHOW_CATEGORY_APPS to this provider, and onReceive
 * forwards the item's extras to ShowAppsFromWidgetActivity.
 */
package com.obnelia.categorizer.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.ShowAppsFromWidgetActivity;
import com.obnelia.categorizer.Utils.Utils;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Share of the screen's dp width and height that caps the bitmap size. On a 411 dp wide screen
     * the width cap is (int)(411 * 0.75) = 308 dp.
     */
    private float mLimitBitmapSizeMultiplier = 0.75f;

    public static final String SHOW_CATEGORY_APPS = "com.obnelia.categorizer.SHOW_CATEGORY_APPS";
    public static final String CATEGORY_ITEM = "com.obnelia.categorizer.CATEGORY_ITEM";
    /**
     * Preference key for the layout choice. onAppWidgetOptionsChanged writes it and onUpdate reads
     * it. It is a single value, so it is shared by all widget instances.
     */
    public static final String USE_GRID_2 = "UseGrid2";
    public static final String APP_PACKAGE_TO_SCROLL = "com.obnelia.categorizer.APP_PACKAGE_TO_SCROLL";
    public static final String APP_ACTIVITY_TO_SCROLL = "com.obnelia.categorizer.APP_ACTIVITY_TO_SCROLL";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras read below come from the tapped grid item, merged into the template broadcast
        // built in the update methods. Every action, matched or not, still reaches super, so the
        // standard update and options callbacks keep firing.
        if (intent.getAction().equals(SHOW_CATEGORY_APPS)) {
            String categoryName = intent.getStringExtra(CATEGORY_ITEM);
            String packageName = intent.getStringExtra(APP_PACKAGE_TO_SCROLL);
            String activityName = intent.getStringExtra(APP_ACTIVITY_TO_SCROLL);
            Intent showAppsIntent = new Intent(context, ShowAppsFromWidgetActivity.class);
            showAppsIntent.putExtra(CATEGORY_ITEM, categoryName);
            showAppsIntent.putExtra(APP_PACKAGE_TO_SCROLL, packageName);
            showAppsIntent.putExtra(APP_ACTIVITY_TO_SCROLL, activityName);
            // NEW_TASK is needed because a receiver context has no task of its own. Together with
            // CLEAR_TASK it starts the activity in a fresh task instead of on top of an old one.
            // EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
            showAppsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(showAppsIntent);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true until onAppWidgetOptionsChanged has stored a value. Because the value
        // is read once before the loop, every widget id handled in this call gets the same layout.
        boolean useGrid2 = prefs.getBoolean(USE_GRID_2, true);
        RemoteViews views;
        for (int appWidgetId : appWidgetIds) {
            if (useGrid2) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_2);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_4);
            }
            Bundle bundle = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth;
            int maxHeight;

            // Option sizes are in dp. Portrait pairs the minimum width with the maximum height,
            // and landscape pairs the maximum width with the minimum height, so each orientation
            // uses a different reported bound for each dimension.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                maxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            } else {
                minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                maxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // Converts the screen size from pixels to dp so it can be compared with the dp option
            // values. For example, 1080 px at density 2.625 gives 411 dp.
            int widthDP = Math.round(displayMetrics.widthPixels / displayMetrics.density);
            int heightDP = Math.round(displayMetrics.heightPixels / displayMetrics.density);

            // Each dimension is capped separately. A 350 dp wide widget on a 411 dp screen is
            // drawn 308 dp wide; a 200 dp widget is left as is.
            if (minWidth > widthDP * mLimitBitmapSizeMultiplier) {
                minWidth = (int) (widthDP * mLimitBitmapSizeMultiplier);
            }
            if (maxHeight > heightDP * mLimitBitmapSizeMultiplier) {
                maxHeight = (int) (heightDP * mLimitBitmapSizeMultiplier);
            }

            // The frame is tinted with the stored text color using XOR mode. The color string is
            // parsed before the try below, so that catch handles only failures from bitmap
            // creation.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.widget_frame);
            drawable.setColorFilter(Color.parseColor(prefs
                    .getString("Widget text color", Utils.defaultWidgetTextColor)), PorterDuff.Mode.XOR);
            try {
                // createBitmap throws IllegalArgumentException when a pixel size is zero or
                // negative, for example when the options bundle lacks the size keys and getInt
                // returns 0. The catch then sets the drawable as an unscaled background resource
                // instead.
                Bitmap bitmap = Bitmap.createBitmap(Utils.dpToPx(minWidth, context), Utils.dpToPx(maxHeight, context), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                views.setImageViewBitmap(R.id.imageView, bitmap);
            } catch (IllegalArgumentException e) {
                Log.d("** WIDGET_PROVIDER: ", e.toString() + " " + minWidth + " " + maxHeight);
                views.setInt(R.id.imageView, "setBackgroundResource",
                        R.drawable.widget_frame);
            }

            // INVISIBLE, not GONE, keeps the frame's space in the layout when the border is
            // hidden.
            if (prefs.getBoolean("Widget show border", true)) {
                views.setViewVisibility(R.id.imageView, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.imageView, View.INVISIBLE);
            }

            // The background goes through the same steps as the frame, but with the stored
            // background color, which defaults to Utils.fullTransparent, and it is drawn into the
            // image_view_color view.
            drawable = ContextCompat.getDrawable(context, R.drawable.layout_shape_transparent);
            drawable.setColorFilter(Color.parseColor(
                    prefs.getString("Widget background color", Utils.fullTransparent))
                    , PorterDuff.Mode.XOR);
            try {
                Bitmap bitmap = Bitmap.createBitmap(Utils.dpToPx(minWidth, context),
                        Utils.dpToPx(maxHeight, context), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                views.setImageViewBitmap(R.id.image_view_color, bitmap);
            } catch (IllegalArgumentException e) {
                Log.d("** WIDGET_PROVIDER: ", e.toString() + " " + minWidth + " " + maxHeight);
                views.setInt(R.id.image_view_color, "setBackgroundResource",
                        R.drawable.layout_shape_transparent);
            }

            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Putting the intent's own URI into its data makes the intent for each widget id
            // distinct under Intent.filterEquals. Without it, the system could hand one remote
            // adapter to several widgets.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.gridView, intent);

            Intent showCategoryAppsIntent = new Intent(context, WidgetProvider.class);
            showCategoryAppsIntent.setAction(WidgetProvider.SHOW_CATEGORY_APPS);
            showCategoryAppsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Request code 0 with FLAG_UPDATE_CURRENT means each call replaces the extras of one
            // shared broadcast PendingIntent. The per-item category and app extras are added
            // later, when an item is tapped.
            views.setPendingIntentTemplate(R.id.gridView, PendingIntent.getBroadcast(context, 0,
                    showCategoryAppsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // The views are pushed first, then the grid's adapter is told to reload its data so
            // the items are rebuilt for the current state.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridView);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Called when a widget is resized. It repeats the rendering steps of onUpdate for one widget,
     * but chooses the layout from the new width and saves that choice under USE_GRID_2.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        RemoteViews views;
        int minWidth;
        int maxHeight;

        // Uses the same orientation-dependent choice of min and max bounds as onUpdate, here read
        // from the new options bundle.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        } else {
            minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        }

        boolean useGrid2 = true;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int widthDP = Math.round(displayMetrics.widthPixels / displayMetrics.density);
        int heightDP = Math.round(displayMetrics.heightPixels / displayMetrics.density);

        // The layout is chosen from the width before it is capped. On a 411 dp screen the
        // threshold is 308.25 dp, so a 250 dp widget gets widget_2 and a 320 dp widget gets
        // widget_4. The threshold is a literal 0.75, separate from mLimitBitmapSizeMultiplier.
        if (minWidth < widthDP * 0.75) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_2);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_4);
            useGrid2 = false;
        }
        // Capping comes after the layout choice, so the cap changes only the bitmap size and never
        // which layout is picked.
        if (minWidth > widthDP * mLimitBitmapSizeMultiplier) {
            minWidth = (int) (widthDP * mLimitBitmapSizeMultiplier);
        }
        if (maxHeight > heightDP * mLimitBitmapSizeMultiplier) {
            maxHeight = (int) (heightDP * mLimitBitmapSizeMultiplier);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.widget_frame);
        drawable.setColorFilter(Color.parseColor(prefs.getString("Widget text color",
                Utils.defaultWidgetTextColor)), PorterDuff.Mode.XOR);
        try {
            Bitmap bitmap = Bitmap.createBitmap(Utils.dpToPx(minWidth, context),
                    Utils.dpToPx(maxHeight, context), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            views.setImageViewBitmap(R.id.imageView, bitmap);
        } catch (IllegalArgumentException e) {
            Log.d("** WIDGET_PROVIDER: ", e.toString() + " " + minWidth + " " + maxHeight);
            views.setInt(R.id.imageView, "setBackgroundResource",
                    R.drawable.widget_frame);
        }

        if (prefs.getBoolean("Widget show border", true)) {
            views.setViewVisibility(R.id.imageView, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.imageView, View.INVISIBLE);
        }

        drawable = ContextCompat.getDrawable(context, R.drawable.layout_shape_transparent);
        drawable.setColorFilter(Color.parseColor(
                prefs.getString("Widget background color", Utils.fullTransparent))
                , PorterDuff.Mode.XOR);
        try {
            Bitmap bitmap = Bitmap.createBitmap(Utils.dpToPx(minWidth, context),
                    Utils.dpToPx(maxHeight, context), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            views.setImageViewBitmap(R.id.image_view_color, bitmap);
        } catch (IllegalArgumentException e) {
            Log.d("** WIDGET_PROVIDER: ", e.toString() + " " + minWidth + " " + maxHeight);
            views.setInt(R.id.image_view_color, "setBackgroundResource",
                    R.drawable.layout_shape_transparent);
        }

        // Saving the choice lets the next onUpdate rebuild with the same layout. The key is
        // shared, so the widget resized most recently decides the layout for every widget on the
        // next update. apply() writes asynchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(USE_GRID_2, useGrid2);
        editor.apply();

        // The adapter binding, tap template and refresh below mirror onUpdate, so a resized widget
        // keeps its working grid and tap handling.
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.gridView, intent);

        Intent showCategoryAppsIntent = new Intent(context, WidgetProvider.class);
        showCategoryAppsIntent.setAction(WidgetProvider.SHOW_CATEGORY_APPS);
        showCategoryAppsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setPendingIntentTemplate(R.id.gridView, PendingIntent.getBroadcast(context, 0,
                showCategoryAppsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, views);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridView);

        // Called after the widget has already been updated, so the base class runs its handling
        // last.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }
}
