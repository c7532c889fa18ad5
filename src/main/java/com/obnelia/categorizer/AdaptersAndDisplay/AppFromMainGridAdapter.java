/*
 * Binds a list of AppObject entries to grid cells for the main screen. Each cell is either a
 * compact icon-and-label cell or a larger layout that embeds an AppDetailsView. The constructor
 * and the three Set methods derive mUseExtendedView from the notes, times, usage and info flags,
 * and getView reads it on every bind to pick the layout and, when needed, re-inflate it. In the
 * compact layout, cells whose app is in the first-letter list are drawn opaque and the rest are
 * dimmed. The total foreground usage time is stored through setTotalUsageTimeInForegroundMin and
 * handed to each details view when it is bound.
 */
package com.obnelia.categorizer.AdaptersAndDisplay;

import android.content.Context;
import android.graphics.Color;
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

import java.util.List;

public class AppFromMainGridAdapter extends BaseAdapter
{
    private final Context mContext;
    private List<AppObject> mAppObjectsList;
    /**
     * Apps matching the current first-letter filter; compact cells use it to decide their opacity.
     */
    private List<AppObject> mFirstLetterAppList;
    private boolean mUsageStatsAvailable;
    private boolean mShowNotes;
    private View.OnClickListener mOnAppClickListener;
    private View.OnLongClickListener mOnAppLongClickListener;
    private boolean mShowAppTimes;
    private boolean mShowAppUsage;
    /**
     * Total foreground usage in minutes, passed to every AppDetailsView; it stays 0 until
     * setTotalUsageTimeInForegroundMin is called.
     */
    private long mlTotalUsageTimeInForegroundMin;
    private float mCategoryImageSelectedRatio = 1f;
    private boolean mUseExtendedView;
    private boolean mShowInfoButtons;
    private boolean mIsDemoMode;
    /**
     * Scale factor for icon and text sizes: Utils.mDemoModeRatio in demo mode, otherwise 1. A
     * label is therefore 12 dip normally and 12 times the demo ratio in demo mode.
     */
    private float mRatioDimension;

    public AppFromMainGridAdapter(Context context, List<AppObject> appObjectsList, List<AppObject> firstLetterAppList, boolean bUsageStatsAvailable,
                                  boolean showNotes, boolean showTimes, boolean showUsage, boolean showInfo,
                                  View.OnClickListener onAppClickListener, View.OnLongClickListener onAppLongClickListener, boolean bDemoMode)
    {
        mContext = context;
        mAppObjectsList = appObjectsList;
        mFirstLetterAppList = firstLetterAppList;
        mUsageStatsAvailable = bUsageStatsAvailable;
        mOnAppClickListener = onAppClickListener;
        mOnAppLongClickListener = onAppLongClickListener;

        mShowNotes = showNotes;
        mShowAppTimes =  showTimes;
        mShowAppUsage = showUsage;
        mShowInfoButtons = showInfo;

        mIsDemoMode = bDemoMode;
        if(bDemoMode)
        {
            mRatioDimension = Utils.mDemoModeRatio;
        }
        else
        {
            mRatioDimension = 1.0f;
        }

        // The extended layout is used as soon as any one of the four detail flags is set; with all
        // four false the compact cell is used.
        mUseExtendedView = mShowNotes || mShowAppTimes || mShowAppUsage || mShowInfoButtons;
    }

    /**
     * Returns -1 when the object is not in the list; the lookup goes through indexOf, so it relies
     * on AppObject equality.
     */
    public int getItemPosition(AppObject appObject)
    {
        return mAppObjectsList.indexOf(appObject);
    }
    public int getCount()
    {
        return mAppObjectsList.size();
    }

    public AppObject getItem(int position)
    {
        return mAppObjectsList.get(position);
    }

    /**
     * The id is just the position, so ids shift whenever the list changes and do not identify an
     * app.
     */
    public long getItemId(int position)
    {
        return position;
    }

    public long getIndexOfObject(AppObject appObject)
    {
        return mAppObjectsList.indexOf(appObject);
    }

    /**
     * Only fields change here; cells already on screen keep their layout until getView binds them
     * again, when the layout check re-inflates them if needed.
     */
    public void SetShowNotes(boolean showNotes)
    {
        mShowNotes = showNotes;
        mUseExtendedView = mShowNotes || mShowAppTimes || mShowAppUsage || mShowInfoButtons;
    }

    /**
     * One switch drives both the time and the usage displays, so after this call they are on or
     * off together.
     */
    public void SetShowTimes(boolean showTimes)
    {
        mShowAppTimes = showTimes;
        mShowAppUsage = showTimes;
        mUseExtendedView = mShowNotes || mShowAppTimes || mShowAppTimes || mShowInfoButtons;
    }

    public void SetInfoButtons(boolean showInfo)
    {
        mShowInfoButtons = showInfo;
        mUseExtendedView = mShowNotes || mShowAppTimes || mShowAppUsage || mShowInfoButtons;
    }

    /**
     * The layout is inflated when convertView is null or holds the other layout; otherwise the
     * recycled view is rebound in place. A position past the end returns convertView untouched,
     * which can be null.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        if (position < mAppObjectsList.size())
        {
            // Extracting the AppObject
            AppObject appObject = mAppObjectsList.get(position);

            // The extended layout is recognised by having an app_details child. If that presence
            // disagrees with mUseExtendedView, the recycled view cannot be rebound and a fresh one
            // is inflated.
            if (view == null || (view.findViewById(R.id.app_details) != null) != mUseExtendedView)
            {
                // First time, or a recycled cell of the other layout, inflating to convertView
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if(mUseExtendedView)
                {
                    view = layoutInflater.inflate(R.layout.app_element_with_main_details_view, null);
                }
                else
                {
                    view = layoutInflater.inflate(R.layout.app_element_view, null);
                }
            }

            // Handling the view
            if(mUseExtendedView)
            {
                ImageView imageView = view.findViewById(R.id.app_icon);
                // The extended cell sizes the raw device icon by the demo ratio times
                // Utils.mCategoryImageAllRatio, whereas the compact cell asks getAppIcon for ratio
                // 1, scaled only by demo mode.
                imageView.setImageDrawable(Utils.getSizedDrawableForImage(Utils.getRawDrawableFromDeviceForActivity(mContext,appObject.getPackageName(),(String) appObject.getActivityName(),appObject.getAppIconResource()), (mRatioDimension * Utils.mCategoryImageAllRatio)));

                TextView textView = view.findViewById(R.id.app_label);
                textView.setText(appObject.getLabel());
                textView.setTextColor(Color.parseColor(Utils.appColor));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (mRatioDimension * 12));
                // The content description appends the accessibility_app string to the label, so a
                // screen reader announces the kind of item as well as its name.
                textView.setContentDescription(textView.getText() + " " + view.getResources().getString(R.string.accessibility_app));

                // Both the details container and the embedded details view receive the same
                // listeners, so a tap in either part reaches the caller's handlers.
                view.findViewById(R.id.app_main_details_view).setOnClickListener(mOnAppClickListener);
                view.findViewById(R.id.app_main_details_view).setOnLongClickListener(mOnAppLongClickListener);

                AppDetailsView appDetailsView = view.findViewById(R.id.app_details);
                // Uses the total usage value current at bind time; a later
                // setTotalUsageTimeInForegroundMin reaches a visible cell only when it is rebound.
                appDetailsView.setDataAndListeners(appObject, mUsageStatsAvailable, mlTotalUsageTimeInForegroundMin, Utils.neutralTextColor, mShowNotes, false, mShowAppTimes, mShowAppUsage, mShowInfoButtons, mOnAppClickListener, mOnAppLongClickListener, mIsDemoMode);
            }
            else
            {
                ImageView imageView = view.findViewById(R.id.appIcon);
                imageView.setImageDrawable(Utils.getAppIcon(mContext,appObject.getPackageName(),(String) appObject.getActivityName(),appObject.getAppIconResource(), (mRatioDimension * 1)));

                TextView textView = view.findViewById(R.id.appLabel);
                textView.setText(appObject.getLabel());
                textView.setTextColor(Color.parseColor(Utils.appColor));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (mRatioDimension * 12));
                textView.setContentDescription(textView.getText() + " " + view.getResources().getString(R.string.accessibility_app));

                view.findViewById(R.id.app_layout).setOnClickListener(mOnAppClickListener);
                view.findViewById(R.id.app_layout).setOnLongClickListener(mOnAppLongClickListener);

                // Alpha is set on every bind in every branch, because recycled cells would
                // otherwise keep the opacity of the app they showed before.
                if(mFirstLetterAppList != null)
                {
                    if(mFirstLetterAppList.contains(appObject))
                    {
                        view.setAlpha(1f);
                    }
                    else
                    {
                        view.setAlpha(Utils.mAlphaWhenNotSelected);
                    }
                }
                else
                {
                    // With no first-letter list no app counts as matching, so every compact cell
                    // is drawn with Utils.mAlphaWhenNotSelected.
                    view.setAlpha(Utils.mAlphaWhenNotSelected);
                }
            }
        }

        return view;
    }

    /**
     * Only stores the value, which getView reads, so visible cells show it after they are rebound.
     */
    public void setTotalUsageTimeInForegroundMin(long lTotalUsageTimeInForegroundMin)
    {
        mlTotalUsageTimeInForegroundMin = lTotalUsageTimeInForegroundMin;
    }
}
