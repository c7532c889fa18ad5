/*
 * Fills one grid cell per AppObject with its icon, its label, up to four of its categories in
 * alphabetical order and an accessibility description built from those texts. Each cell also
 * carries an AppDetailsView, which is given the usage data and the click and long-click listeners
 * handed to the constructor. The usage total and the availability flag can be changed through
 * setters. They are read each time getView runs, so new values reach only the cells drawn
 * afterwards.
 */
package com.obnelia.categorizer.AdaptersAndDisplay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.CustomsViews.AppDetailsView;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This adapter is for displaying the apps grid with their categories and details
 */

public class AppFromEditGridAdapter extends BaseAdapter {

    private final Context mContext;
    private List<AppObject> mAppObjectsList;

    private List<AppObject> mFirstLetterAppList;
    /**
     * Total foreground minutes handed to every AppDetailsView; it is 0 until
     * setTotalUsageTimeInForegroundMin is called.
     */
    private long mlTotalUsageTimeInForegroundMin;
    View.OnClickListener mOnAllAppsClickListener;
    View.OnLongClickListener mOnAllAppsLongClickListener;

    private AppObject mAppObject;
    private boolean mUsageStatsAvailable;

    public AppFromEditGridAdapter(Context context, List<AppObject> appsObjectsList, List<AppObject>
            firstLetterAppList, boolean usageStatsAvailable, View.OnClickListener onAllAppsClickListener,
                           View.OnLongClickListener onAllAppsLongClickListener) {


        this.mContext = context;
        this.mAppObjectsList = appsObjectsList;
        this.mFirstLetterAppList = firstLetterAppList;
        this.mUsageStatsAvailable = usageStatsAvailable;
        mOnAllAppsClickListener = onAllAppsClickListener;
        mOnAllAppsLongClickListener = onAllAppsLongClickListener;

        mAppObject = null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int nIndex, View convertView, ViewGroup parent) {
        View listView = convertView;
        // An index outside the list returns convertView unchanged, which may be null.
        if (nIndex >= 0 && nIndex < mAppObjectsList.size()) {

            AppObject appObject = mAppObjectsList.get(nIndex);

            if (listView == null) {

                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

                listView = layoutInflater.inflate(R.layout.app_element_with_edit_details_view, null);


            }


            ImageView imageView;

            imageView = (ImageView) listView.findViewById(R.id.appIcon);

            // The icon is scaled by Utils.mCategoryImageAllRatio.
            Drawable appIcon =
                    Utils.getAppIcon(mContext, appObject.getPackageName(), (String) appObject.getActivityName(),
                            appObject
                                    .getAppIconResource(), Utils.mCategoryImageAllRatio);

            imageView.setImageDrawable(appIcon);

            TextView sAppLabelTv = (TextView) listView.findViewById(R.id.appLabel);

            sAppLabelTv.setText(appObject.getLabel());
            sAppLabelTv.setTextColor(Color.parseColor(Utils.appColor));
            sAppLabelTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            ArrayList<String> categories = appObject.getCategories();
            // Sorts the returned category list in place, so indexes 0 to 3 below are the first
            // four names alphabetically; any beyond four are not shown.
            Collections.sort(categories, Utils.getAlphabeticalOrderComparatorForStringObject());


            TextView firstTextView = (TextView) listView.findViewById(R.id.firstCategory);
            TextView secondTextView = (TextView) listView.findViewById(R.id.secondCategory);
            TextView thirdTextView = (TextView) listView.findViewById(R.id.thirdCategory);
            TextView fourthTextView = (TextView) listView.findViewById(R.id.fourthCategory);

            // Fills the slots from the fourth down to the first; an empty slot gets a single space
            // rather than "", which the check below relies on. E.g. categories [Music, Games] sort
            // to Games, Music, and the third and fourth slots get " ".
            if (categories.size() > 3) {
                fourthTextView.setText(categories.get(3));
                fourthTextView.setTextColor(Color.parseColor(Utils.neutralTextColor));
            }
            else {
                fourthTextView.setText(" ");
            }
            if (categories.size() > 2) {
                thirdTextView.setText(categories.get(2));
                thirdTextView.setTextColor(Color.parseColor(Utils.neutralTextColor));
            }
            else {
                thirdTextView.setText(" ");
            }
            if (categories.size() > 1) {
                secondTextView.setText(categories.get(1));
                secondTextView.setTextColor(Color.parseColor(Utils.neutralTextColor));
            }
            else {
                secondTextView.setText(" ");
            }
            if (categories.size() > 0) {
                firstTextView.setText(categories.get(0));
                firstTextView.setTextColor(Color.parseColor(Utils.neutralTextColor));
            }
            else {
                firstTextView.setText(" ");
            }
            firstTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
            secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
            thirdTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
            fourthTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);



            // Because the list is sorted and filled from index 0, a space in the first slot means
            // the app has no categories at all, so the description says it is not categorized.
            if (firstTextView.getText().toString().equalsIgnoreCase(" ")) {
                listView.findViewById(R.id.app_and_categories_layout)
                        .setContentDescription(appObject.getLabel() + " " +
                                listView.getResources().getString(R.string.accessibility_is) +
                                " " +
                                listView.getResources().getString(R.string.not_categorized));
            }
            else {
                // Lists all four slots, so blank slots add extra spaces to the spoken text.
                listView.findViewById(R.id.app_and_categories_layout)
                        .setContentDescription(appObject.getLabel() + " " +
                                listView.getResources().getString(R.string.accessibility_is) +
                                " " +
                                listView.getResources().getString(R.string.accessibility_in) + " " +
                                firstTextView.getText() + " " +
                                secondTextView.getText() + " " +
                                thirdTextView.getText() + " " +
                                fourthTextView.getText() + " " +
                                listView.getResources().getString(R.string.accessibility_categories));
            }


            // A long press on the edit-details area uses the same long-click listener that is
            // passed to AppDetailsView.
            listView.findViewById(R.id.app_edit_details_view)
                    .setOnLongClickListener(mOnAllAppsLongClickListener);

            AppDetailsView appDetailsView = (AppDetailsView) listView
                    .findViewById(R.id.app_details);
            // Passes the current availability and usage total, which the setters may have changed
            // since the adapter was built.
            appDetailsView.setDataAndListeners(
                    appObject, mUsageStatsAvailable,
                    mlTotalUsageTimeInForegroundMin,
                    Utils.neutralTextColor, true, true, true, true, true,
                    mOnAllAppsClickListener,
                    mOnAllAppsLongClickListener, false
            );


        }

        return listView;
    }

    @Override
    public int getCount() {
        return mAppObjectsList.size();
    }

    /**
     * Uses List.indexOf, so it returns -1 when the object is absent and the first position when
     * there are duplicates.
     */
    public int getItemPosition(AppObject appObject) {
        return mAppObjectsList.indexOf(appObject);
    }

    @Override
    public AppObject getItem(int nIndex) {
        // Does no clamping, unlike the first-letter adapter, so an out-of-range index throws.
        return mAppObjectsList.get(nIndex);
    }

    /**
     * Same lookup as getItemPosition, returned as a long.
     */
    public long getIndexOfObject(AppObject appObject) {
        return mAppObjectsList.indexOf(appObject);
    }

    public void setTotalUsageTimeInForegroundMin(long timeInForegroundMin) {
        mlTotalUsageTimeInForegroundMin = timeInForegroundMin;
    }

    public void setUsageStatsAvailable(boolean b_usageStatsAvailable) {
        mUsageStatsAvailable = b_usageStatsAvailable;

    }


    /**
     * Stores the app, or clears it on null, and logs the app's notes at error level.
     */
    public void setAppEditTextHasFocus(AppObject appObject) {
        mAppObject = appObject;
        if (appObject != null) {
            Log.e("**********************", "setAppEditTextHasFocus " + appObject.getNotes());
        }
    }
}
