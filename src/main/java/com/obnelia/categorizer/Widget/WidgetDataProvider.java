/*
 * Supplies the rows of a home-screen widget's list, one row per app category, followed by a
 * not-categorized row and an all-apps row. onDataSetChanged rebuilds the shared state. It loads
 * app objects from ContentProviderCache, merges usage statistics from the last month, sorts the
 * apps in the chosen order, and groups them into mCategoryList with up to nine preview apps per
 * category in mCategoryImagesDisplay. getViewAt reads that state and the display flags taken from
 * preferences to build each RemoteViews row with its label, preview icons and a click fill-in
 * intent carrying the category name. setImages fills one row of three image slots from a slice of
 * a category's app list.
 */
package com.obnelia.categorizer.Widget;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WidgetDataProvider implements RemoteViewsService.RemoteViewsFactory
{
    /**
     * Category names in display order, rebuilt by getData: sorted categories first, then the
     * not-categorized label if any app has no category, then the all-apps label last. getCount and
     * getViewAt index into this list, so it is empty until getData has run.
     */
    List mCategoryList = new ArrayList();
    /**
     * Maps a category name, or the all-apps label, to at most nine AppObjects in the current sort
     * order, used for the row's preview icons. The not-categorized label never gets an entry, so
     * getViewAt draws a warning icon for that row instead.
     */
    HashMap mCategoryImagesDisplay = new HashMap();
    Context mContext = null;
    /**
     * mShowMultipleIcon selects the 3x3 icon layout and takes precedence over mShowImages in
     * getViewAt. mShowMultipleIcon is read from preferences only in getData.
     */
    boolean mShowImages, mShowMultipleIcon = false;
    /**
     * Color string given to Color.parseColor for the row text, which throws
     * IllegalArgumentException if the string cannot be parsed.
     */
    String mWidgetTextColor;
    /**
     * Scale factor from preferences, default 1, that multiplies both the icon sizes and the label
     * text size.
     */
    float mSizeRatio;
    
    public WidgetDataProvider(Context context, Intent intent) {
        // The context serves resources, preferences, the content provider cache and the usage
        // stats service for every later call.
        mContext = context;
    }
 
    @Override
    public int getCount() {
        return mCategoryList.size();
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public RemoteViews getViewAt(int position) 
    {
        // An out-of-range position returns the same value as getLoadingView instead of throwing
        // IndexOutOfBoundsException.
        if (position < 0 || position >= mCategoryList.size()) {
            return getLoadingView();
        }

        // The category name is the row label, the key into mCategoryImagesDisplay and the extra
        // sent when the row is clicked.
        String text = (String)mCategoryList.get(position);
        RemoteViews listWidget;
        if (mShowMultipleIcon)
        {
            listWidget = new RemoteViews(mContext.getPackageName(), R.layout.widget_category_list_element_extended);
            // All nine slots start hidden because setImages only resets the three slots it is
            // given, so any row of slots that no setImages call covers stays hidden.
            listWidget.setViewVisibility(R.id.imageView1, View.INVISIBLE);
            listWidget.setViewVisibility(R.id.imageView2, View.INVISIBLE);
            listWidget.setViewVisibility(R.id.imageView3, View.INVISIBLE);
            listWidget.setViewVisibility(R.id.imageView4, View.INVISIBLE);
            listWidget.setViewVisibility(R.id.imageView5, View.INVISIBLE);
            listWidget.setViewVisibility(R.id.imageView6, View.INVISIBLE);
            listWidget.setViewVisibility(R.id.imageView7, View.INVISIBLE);
            listWidget.setViewVisibility(R.id.imageView8, View.INVISIBLE);
            listWidget.setViewVisibility(R.id.imageView9, View.INVISIBLE);
            // The not-categorized label is matched case-insensitively against the string resource,
            // and its row shows a system warning icon in the centre slot, imageView5.
            if (text.equalsIgnoreCase(mContext.getResources().getString(R.string.not_categorized)))
            {
                Drawable d = new BitmapDrawable(Resources.getSystem(),
                        BitmapFactory.decodeResource(mContext.getResources(),
                                android.R.drawable.stat_sys_warning)).mutate();
                // The icon is scaled by 0.45 times the size ratio, so a ratio of 2 gives 0.9.
                d = Utils.getSizedDrawableForImage(d, 0.45f * mSizeRatio);
                d = Utils.getSizedDrawableForImage(d, 0.45f * mSizeRatio);
                listWidget.setImageViewBitmap(R.id.imageView5, Utils.drawableToBitmap(d));

                listWidget.setViewVisibility(R.id.imageView5, View.VISIBLE);
            }
            else 
            {
                // Null when the category has no entry, in which case every slot stays hidden.
                ArrayList apps = (ArrayList)(mCategoryImagesDisplay.get(text));
                if (apps != null && apps.size() > 0)
                {
                    // The number of icon rows follows the app count. With 7 to 9 apps there are
                    // three rows, and with 4 to 6 apps there are two. With 1 to 3 apps there is
                    // one row, placed in the middle slots 4 to 6 so the icons sit vertically
                    // centred. For example, with 5 apps, row 1 shows apps 0 to 2 and row 2 shows
                    // apps 3 and 4 with imageView6 left hidden.
                    if (apps.size() > 6) 
                    {
                        setImages(mContext, 1, mSizeRatio, listWidget, apps, R.id.imageView1, R.id.imageView2, R.id.imageView3, true);
                        setImages(mContext, 2, mSizeRatio, listWidget, apps, R.id.imageView4, R.id.imageView5, R.id.imageView6, true);
                        setImages(mContext, 3, mSizeRatio, listWidget, apps, R.id.imageView7, R.id.imageView8, R.id.imageView9, true);
                    } 
                    else if (apps.size() > 3) 
                    {
                        setImages(mContext, 1, mSizeRatio, listWidget, apps, R.id.imageView1, R.id.imageView2, R.id.imageView3, true);
                        setImages(mContext, 2, mSizeRatio, listWidget, apps, R.id.imageView4, R.id.imageView5, R.id.imageView6, true);
                    } 
                    else 
                    {
                        setImages(mContext, 1, mSizeRatio, listWidget, apps, R.id.imageView4, R.id.imageView5, R.id.imageView6, true);
                    }
                }
            }
            listWidget.setViewVisibility(R.id.imagesFrameLayout, View.VISIBLE);
            
        } 
        else if (mShowImages) 
        {
            // Single-row mode uses the plain layout with three slots.
            listWidget = new RemoteViews(mContext.getPackageName(), R.layout.widget_category_list_element);
            if (text.equalsIgnoreCase(mContext.getResources().getString(R.string.not_categorized))) {
                Drawable d = new BitmapDrawable(Resources.getSystem(),
                        BitmapFactory.decodeResource(mContext.getResources(),
                                android.R.drawable.stat_sys_warning)).mutate();
                d = Utils.getSizedDrawableForImage(d, 0.45f * mSizeRatio);
                d = Utils.getSizedDrawableForImage(d, 0.45f * mSizeRatio);
                listWidget.setImageViewBitmap(R.id.imageView2, Utils.drawableToBitmap(d));

                listWidget.setViewVisibility(R.id.imageView1, View.INVISIBLE);
                listWidget.setViewVisibility(R.id.imageView2, View.VISIBLE);
                listWidget.setViewVisibility(R.id.imageView3, View.INVISIBLE);
            } 
            else 
            {
                ArrayList apps = (ArrayList)(mCategoryImagesDisplay.get(text));
                if (apps != null && apps.size() > 0)
                {
                    // The slot ids are passed in reverse order. setImages puts the first app,
                    // drawn largest at 0.55, into its first id, so here it lands in imageView3,
                    // the second app goes to imageView2 at 0.45, and the third to imageView1 at
                    // 0.35. A lone app is centred in imageView2.
                    setImages(mContext, 1, mSizeRatio, listWidget, apps, R.id.imageView3, R.id.imageView2, R.id.imageView1, false);
                } 
                else 
                {
                    // A category with no preview apps shows the frame with all three slots hidden.
                    listWidget.setViewVisibility(R.id.imageView1, View.INVISIBLE);
                    listWidget.setViewVisibility(R.id.imageView2, View.INVISIBLE);
                    listWidget.setViewVisibility(R.id.imageView3, View.INVISIBLE);
                }
            }
            listWidget.setViewVisibility(R.id.imagesFrameLayout, View.VISIBLE);
            
            // The label has no padding when icons are present, unlike the 50-pixel left inset used
            // when they are hidden.
            listWidget.setViewPadding(R.id.all_apps_sorting_type, 0, 0, 0, 0);
        } 
        else 
        {
            listWidget = new RemoteViews(mContext.getPackageName(), R.layout.widget_category_list_element);
            listWidget.setViewVisibility(R.id.imageView1, View.INVISIBLE);
            listWidget.setViewVisibility(R.id.imageView2, View.INVISIBLE);
            listWidget.setViewVisibility(R.id.imageView3, View.INVISIBLE);
            // GONE removes the frame from the layout entirely, unlike INVISIBLE, so the label
            // takes its space.
            listWidget.setViewVisibility(R.id.imagesFrameLayout, View.GONE);
            
            // setViewPadding takes pixels, so this inset is 50 pixels whatever the screen density.
            listWidget.setViewPadding(R.id.all_apps_sorting_type, 50, 0, 0, 0);
        }
        
        // The label, colour and size are applied the same way in all three modes.
        listWidget.setTextViewText(R.id.all_apps_sorting_type, text);
        listWidget.setInt(R.id.all_apps_sorting_type, "setTextColor", Color.parseColor(mWidgetTextColor));
        // The text size in dip is the size ratio times the standard label size, so a ratio of 1.5
        // gives one and a half times the standard size.
        listWidget.setTextViewTextSize(R.id.all_apps_sorting_type, TypedValue.COMPLEX_UNIT_DIP, mSizeRatio * Utils.STANDARD_LABEL_DPI_SIZE);

        // The row background is set to the transparent colour so the widget background shows
        // through.
        listWidget.setInt(R.id.widgetCategoryViewLayout, "setBackgroundColor", Color.parseColor(Utils.fullTransparent));
        
        // The fill-in extras are merged into the pending intent template of the collection view,
        // so a click tells the receiver which category was chosen.
        Bundle extras = new Bundle();
        extras.putString(WidgetProvider.CATEGORY_ITEM, text);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
 
        listWidget.setOnClickFillInIntent(R.id.widgetCategoryViewLayout, fillInIntent);
 
        return listWidget;
    }
 
    /**
     * Fills three image slots from the apps at zero-based positions (index-1)*3 to (index-1)*3+2,
     * where index is the 1-based icon row; for example, index 2 covers apps 3, 4 and 5. In multi
     * mode each available app is drawn at 0.35 times scaleRatio in order. Otherwise a slice
     * holding exactly one app is centred at 0.45, and larger slices are drawn at 0.55, 0.45 and
     * 0.35 from the first slot to the third. A slot whose drawable comes back null stays hidden.
     */
    public static void setImages(Context context, int index, float scaleRatio, RemoteViews remoteView, ArrayList<AppObject> arrApp,
            int imageId1, int imageId2, int imageId3, boolean bIsMulti)
    {
        // Resets this row's slots so that only slots that actually receive a bitmap below become
        // visible.
        remoteView.setViewVisibility(imageId1, View.INVISIBLE);
        remoteView.setViewVisibility(imageId2, View.INVISIBLE);
        remoteView.setViewVisibility(imageId3, View.INVISIBLE);
        if (!bIsMulti)
        {
            // Exactly one app in this slice means that app is centred in imageId2 rather than
            // placed in imageId1.
            if (arrApp.size() == ((index - 1) * 3) + 1)
            {
                remoteView.setViewVisibility(imageId1, View.INVISIBLE);
                remoteView.setViewVisibility(imageId3, View.INVISIBLE);
                //middle
                Drawable d = Utils.getRawDrawableFromDeviceForActivity(context, arrApp.get((index - 1) * 3).getPackageName(),
                        (String)arrApp.get((index - 1) * 3).getActivityName(),
                        arrApp.get((index - 1) * 3).getAppIconResource());
                // The drawable passes through the sizing helper at factor 1, then the null check
                // decides whether the slot is shown.
                d = Utils.getSizedDrawableForImage(d, 1);
                if (d != null)
                {
                    Bitmap b = Utils.drawableToBitmap(Utils.getSizedDrawableForImage(d.mutate(), 0.45f * scaleRatio));
                    remoteView.setImageViewBitmap(imageId2, b);
                    remoteView.setViewVisibility(imageId2, View.VISIBLE);
                }
            }
            else
            {
                //right
                if (arrApp.size() >= ((index - 1) * 3) + 3)
                {
                    Drawable d = (Utils.getRawDrawableFromDeviceForActivity(context, 
                            arrApp.get((index - 1) * 3 + 2).getPackageName(),
                            (String)arrApp.get((index - 1) * 3 + 2).getActivityName(),
                            arrApp.get((index - 1) * 3 + 2).getAppIconResource()));
                    d = Utils.getSizedDrawableForImage(d, 1);
                    if (d != null)
                    {
                        Bitmap b = Utils.drawableToBitmap(Utils.getSizedDrawableForImage(d.mutate(), 0.35f * scaleRatio));
                        remoteView.setImageViewBitmap(imageId3, b);
                        remoteView.setViewVisibility(imageId3, View.VISIBLE);
                    }
                }
                //middle
                if (arrApp.size() >= ((index - 1) * 3) + 2)
                {
                    Drawable d = Utils.getRawDrawableFromDeviceForActivity(context, arrApp.get((index - 1) * 3 + 1).getPackageName(),
                            (String)arrApp.get((index - 1) * 3 + 1).getActivityName(),
                            arrApp.get((index - 1) * 3 + 1).getAppIconResource());
                    d = Utils.getSizedDrawableForImage(d, 1);
                    if (d != null)
                    {
                        Bitmap b = Utils.drawableToBitmap(Utils.getSizedDrawableForImage(d.mutate(), 0.45f * scaleRatio));
                        remoteView.setImageViewBitmap(imageId2, b);
                        remoteView.setViewVisibility(imageId2, View.VISIBLE);
                    }
                }
                //left
                if (arrApp.size() >= ((index - 1) * 3) + 1)
                {
                    Drawable d = Utils.getRawDrawableFromDeviceForActivity(context, arrApp.get((index - 1) * 3).getPackageName(),
                            (String)arrApp.get((index - 1) * 3).getActivityName(),
                            arrApp.get((index - 1) * 3).getAppIconResource());
                    d = Utils.getSizedDrawableForImage(d, 1);
                    if (d != null)
                    {
                        Bitmap b = Utils.drawableToBitmap(Utils.getSizedDrawableForImage(d.mutate(), 0.55f * scaleRatio));
                        remoteView.setImageViewBitmap(imageId1, b);
                        remoteView.setViewVisibility(imageId1, View.VISIBLE);
                    }
                }
            }
        } 
        else 
        {
            // Multi mode draws a plain grid row: the same size for every slot, filled in order.
            int numberImagePerRow = 3;
            // The slot is filled only when the list reaches that position. Row 3 of a category
            // with 7 apps gets only imageId1.
            if (arrApp.size() >= (index - 1) * numberImagePerRow + 1)
            {
                Drawable d = Utils.getRawDrawableFromDeviceForActivity(context, arrApp.get((index - 1) * numberImagePerRow).getPackageName(),
                        (String)arrApp.get((index - 1) * numberImagePerRow).getActivityName(),
                        arrApp.get((index - 1) * numberImagePerRow).getAppIconResource());
                d = Utils.getSizedDrawableForImage(d, 1);
                if (d != null)
                {
                    Bitmap b = Utils.drawableToBitmap(Utils.getSizedDrawableForImage(d.mutate(), 0.35f * scaleRatio));
                    remoteView.setImageViewBitmap(imageId1, b);
                    remoteView.setViewVisibility(imageId1, View.VISIBLE);
                }
            }
            if (arrApp.size() >= (index - 1) * numberImagePerRow + 2)
            {
                Drawable d = Utils.getRawDrawableFromDeviceForActivity(context, arrApp.get((index - 1) * numberImagePerRow + 1).getPackageName(),
                        (String)arrApp.get((index - 1) * numberImagePerRow + 1).getActivityName(),
                        arrApp.get((index - 1) * numberImagePerRow + 1).getAppIconResource());
                d = Utils.getSizedDrawableForImage(d, 1);
                if (d != null)
                {
                    Bitmap b = Utils.drawableToBitmap(Utils.getSizedDrawableForImage(d.mutate(), 0.35f * scaleRatio));
                    remoteView.setImageViewBitmap(imageId2, b);
                    remoteView.setViewVisibility(imageId2, View.VISIBLE);
                }
            }
            if (arrApp.size() >= (index - 1) * numberImagePerRow + 3)
            {
                Drawable d = Utils.getRawDrawableFromDeviceForActivity(context, arrApp.get((index - 1) * numberImagePerRow + 2).getPackageName(),
                        (String)arrApp.get((index - 1) * numberImagePerRow + 2).getActivityName(),
                        arrApp.get((index - 1) * numberImagePerRow + 2).getAppIconResource());
                d = Utils.getSizedDrawableForImage(d, 1);
                if (d != null)
                {
                    Bitmap b = Utils.drawableToBitmap(Utils.getSizedDrawableForImage(d.mutate(), 0.35f * scaleRatio));
                    remoteView.setImageViewBitmap(imageId3, b);
                    remoteView.setViewVisibility(imageId3, View.VISIBLE);
                }
            }
        }
    }
    
    @Override
    public int getViewTypeCount() {
        // getViewAt builds rows from two layout resources, the plain element and its extended
        // variant.
        return 2;
    }
 
    @Override
    public void onCreate() {
        // Initial display settings are read here. getData re-reads them together with the
        // multi-icon flag and the sort type on every refresh.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
        mShowImages = p.getBoolean("Widget show icons", true);
        mWidgetTextColor = p.getString("Widget text color", Utils.defaultWidgetTextColor);
        mSizeRatio = p.getFloat("Widget element size", 1);
    }
 
    @Override
    public boolean hasStableIds() {
        return true;
    }
 
    @Override
    public void onDataSetChanged() {
        // Each refresh rebuilds the category state from scratch by calling getData.
        getData();
    }
 
    private void getData() {
        List installedApps = new ArrayList();
        // The calling identity is cleared so the content provider query runs as this app rather
        // than as the binder caller, and the finally block restores it even if the query throws.
        long identityToken = Binder.clearCallingIdentity();
        try 
        {
            ContentProviderCache cpc = new ContentProviderCache(mContext);
            installedApps = cpc.getAllValues();
        }
        finally
        {
            Binder.restoreCallingIdentity(identityToken);
        }
        // With no app data, the method returns early and leaves the previous rows untouched.
        if (installedApps == null)
        {
            return;
        }
        String sortType;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A-Z is the default sort order.
        sortType = p.getString("App category sort type", mContext.getResources().getString(R.string.a_z));
        mShowImages = p.getBoolean("Widget show icons", true);
        mWidgetTextColor = p.getString("Widget text color", Utils.defaultWidgetTextColor);
        mSizeRatio = p.getFloat("Widget element size", 1);
        mShowMultipleIcon = p.getBoolean("Widget show multi_icons", false);
        
           boolean bSuccessfullyGetUsageData = true;
           // The usage window runs from one calendar month before now until now.
           Calendar cal = Calendar.getInstance();
           cal.add(Calendar.MONTH, -1);
           UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            // A null or empty result is treated as usage data being unavailable, which triggers
            // the sort fallback below.
            Map stats = usageStatsManager.queryAndAggregateUsageStats(cal.getTimeInMillis(), System.currentTimeMillis());
            if (stats != null && stats.size() > 0)
            {
               HashMap timePair = new HashMap();
               for (Object key : stats.keySet())
               {
                  // Each entry stores a pair of last time used and total foreground time for that
                  // package.
                  timePair.put(key, new Pair(((UsageStats)stats.get(key)).getLastTimeUsed(), ((UsageStats)stats.get(key)).getTotalTimeInForeground())); 
               }
               for (Object app : installedApps)
               {
                  // Apps with no usage entry keep their existing usage values.
                  Pair pair = (Pair) timePair.get(((AppObject)app).getPackageName());
                  if (pair != null)
                  {
                     // Apps flagged as ignored get zero for both values instead of their real
                     // usage.
                     if (!((AppObject)app).getIsIgnoredInUsageStats())
                     {
                        ((AppObject)app).setLastTimeUsed((Long)pair.first);
                        ((AppObject)app).setTotalTimeInForeground((Long)pair.second);
                     }
                     else
                     {
                        ((AppObject)app).setLastTimeUsed(0L);
                        ((AppObject)app).setTotalTimeInForeground(0L);
                     }
                  }                  
               }
            }
            else
            {
               bSuccessfullyGetUsageData = false;
            }
       
        // Without usage data, the most-used and recently-used orders fall back to A-Z, and the
        // fallback is saved to preferences so the stored choice changes as well.
        if (!bSuccessfullyGetUsageData)
        {
            if (sortType.compareToIgnoreCase(mContext.getResources().getString(R.string.most_used)) == 0 ||
                    sortType.compareToIgnoreCase(mContext.getResources().getString(R.string.recently_used)) == 0)
            {
                sortType = mContext.getResources().getString(R.string.a_z);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                editor.putString("App category sort type", sortType);
                editor.apply();
            }
        }
        // The apps are sorted alphabetically first. Collections.sort is stable, so apps that tie
        // in the second sort below stay in alphabetical order.
        Collections.sort(installedApps, Utils.getAlphabeticalOrderComparatorForAppObject());            
        if (sortType.compareToIgnoreCase(mContext.getResources().getString(R.string.most_used)) == 0)
        {
            Collections.sort(installedApps, Utils.getTimeInForegroundComparatorForAppObject());
        }
        else if (sortType.compareToIgnoreCase(mContext.getResources().getString(R.string.recently_installed)) == 0)
        {
            Collections.sort(installedApps, Utils.getInstallationTimeComparatorForAppObject());
        }
        else if (sortType.compareToIgnoreCase(mContext.getResources().getString(R.string.recently_used)) == 0)
        {
            Collections.sort(installedApps, Utils.getLastTimeUsageComparatorForAppObject());
        }
        else if (sortType.compareToIgnoreCase(mContext.getResources().getString(R.string.last_updated)) == 0)
        {
            Collections.sort(installedApps, Utils.getLastUpdatedTimeComparatorForAppObject()); 
        }

        // Both structures are cleared before the rebuild. The app order produced above decides
        // which nine apps become each category's preview.
        mCategoryList.clear();
        mCategoryImagesDisplay.clear();
        ArrayList notCategorizedList = new ArrayList();
        ArrayList appCategoryList = new ArrayList();
        for (Object app : installedApps)
        {
            // One reusable list receives a copy of each app's categories.
            appCategoryList.clear();
            appCategoryList.addAll(((AppObject)app).getCategories());
            if (appCategoryList.isEmpty())
            {
                notCategorizedList.add(app);
            }
            else
            {
                Iterator categoryIter = appCategoryList.iterator();
                while (categoryIter.hasNext()) {
                     Object category = categoryIter.next();
                     // The first time a category appears, it is added to the list and its preview
                     // holder starts with that app.
                     if (!mCategoryList.contains(category))
                     {
                        mCategoryList.add(category);
                        ArrayList holder = new ArrayList();
                        holder.add(app);
                        mCategoryImagesDisplay.put(category, holder);
                     } 
                     else 
                     {
                         // Previews are capped at nine apps to fit the 3x3 grid. Later apps still
                         // count toward the category, but they are not drawn.
                         if (((ArrayList)mCategoryImagesDisplay.get(category)).size() < 9)
                         {
                             ((ArrayList)(mCategoryImagesDisplay.get(category))).add(app);
                         }
                     }
                }
            }
            // Every app, whether categorized or not, also feeds the all-apps preview, which keeps
            // the first nine apps in sort order.
            if (!mCategoryImagesDisplay.containsKey(mContext.getResources().getString(R.string.all_apps)))
            {
                ArrayList holder = new ArrayList();
                holder.add(app);
                mCategoryImagesDisplay.put(mContext.getResources().getString(R.string.all_apps), holder);
            }
            else
            {
                if (((ArrayList)mCategoryImagesDisplay.get(mContext.getResources().getString(R.string.all_apps))).size() < 9)
                {
                    ((ArrayList)mCategoryImagesDisplay.get(mContext.getResources().getString(R.string.all_apps))).add(app);
                }
            }
        }
        // Only real categories are sorted. The not-categorized and all-apps labels are appended
        // afterwards, so they always come last in that order.
        Collections.sort(mCategoryList, Utils.getAlphabeticalOrderComparatorForStringObject());
        if (!notCategorizedList.isEmpty())
        {
            mCategoryList.add(mContext.getResources().getString(R.string.not_categorized));
        }
        mCategoryList.add(mContext.getResources().getString(R.string.all_apps));
    }
 
    @Override
    public void onDestroy() {
 
    }
 
    @Override
    public RemoteViews getLoadingView() 
    {
        // Returning null lets the widget host show its default loading view.
        return null;
    }
 
}
