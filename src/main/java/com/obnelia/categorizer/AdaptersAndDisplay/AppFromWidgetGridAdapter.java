/*
 * Binds a list of AppObject entries to grid cells for a widget screen. A cell is either a compact
 * icon-and-label cell or, when any of the notes, times, usage or info flags is set, a layout
 * holding an AppDetailsView. The total foreground usage time is fixed at construction and passed
 * to every details view. Inside the extended layout, one of two label views is shown depending on
 * which detail flags are combined, and the icon size follows the same choice. When built with
 * isFromIgnoreFromStats, compact cells show whether each app is ignored in usage stats, by opacity
 * and by content description.
 */
package com.obnelia.categorizer.AdaptersAndDisplay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class AppFromWidgetGridAdapter extends BaseAdapter
{
    private final Context mContext;
    private List<AppObject> mAppObjectsList;
    private boolean mUsageStatsAvailable;
    private boolean mShowNotes;
    private View.OnClickListener mOnAppClickListener;
    private View.OnLongClickListener mOnAppLongClickListener;
    private boolean mShowAppTimes;
    private boolean mShowAppUsage;
    private long mlTotalUsageTimeInForegroundMin;
    private boolean mUseExtendedView;
    private boolean mShowInfoButtons;
    private boolean mIsDemoMode;
    /**
     * Scale factor for icons and text: Utils.mDemoModeRatio in demo mode, 1 otherwise.
     */
    private float mRatioDimension;
    /**
     * When true, compact cells reflect each app's ignored-in-usage-stats state through alpha and
     * content description instead of staying fully opaque.
     */
    private boolean mIsFromIgnoreFromStats;

    public AppFromWidgetGridAdapter(Context context, List<AppObject> appObjectsList, boolean bUsageStatsAvailable, long lTotalUsageTimeInForegroundMin, boolean showNotes, boolean showTimes, boolean showUsage, boolean showInfo,
                                    View.OnClickListener onAppClickListener, View.OnLongClickListener onAppLongClickListener, boolean bDemoMode, boolean isFromIgnoreFromStats)
    {
        mContext = context;
        mAppObjectsList = appObjectsList;
        mShowNotes = showNotes;
        mShowAppTimes =  showTimes;
        mShowAppUsage = showUsage;
        mShowInfoButtons = showInfo;
        mUsageStatsAvailable = bUsageStatsAvailable;
        mlTotalUsageTimeInForegroundMin = lTotalUsageTimeInForegroundMin;
        mOnAppClickListener = onAppClickListener;
        mOnAppLongClickListener = onAppLongClickListener;
        mIsDemoMode = bDemoMode;
        mIsFromIgnoreFromStats = isFromIgnoreFromStats;

        if(bDemoMode)
        {
            mRatioDimension = Utils.mDemoModeRatio;
        }
        else
        {
            mRatioDimension = 1f;
        }

        // getView uses mUseExtendedView both to choose the layout and to decide whether a recycled
        // view must be re-inflated, so it has to be recomputed whenever a flag changes.
        mUseExtendedView = mShowNotes || mShowAppTimes || mShowAppUsage || mShowInfoButtons;
    }

    public int getCount()
    {
        return mAppObjectsList.size();
    }

    public AppObject getItem(int position)
    {
        return mAppObjectsList.get(position);
    }

    public long getItemId(int position)
    {
        // The id is the position, so it does not stay with an app when the list changes.
        return position;
    }

    /**
     * Updates only fields; visible cells switch layout when getView next binds them.
     */
    public void SetShowNotes(boolean showNotes)
    {
        mShowNotes = showNotes;
        mUseExtendedView = mShowNotes || mShowAppTimes || mShowAppUsage || mShowInfoButtons;
    }

    /**
     * Times and usage share one switch here, so they are turned on or off together.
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

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (mAppObjectsList.size() > 0 && position >= 0 && position < mAppObjectsList.size())
        {
            // Extracting the AppObject
            AppObject appObject = mAppObjectsList.get(position);

            // The presence of an app_details child marks the extended layout. A recycled view
            // whose layout does not match mUseExtendedView is replaced by a fresh inflation.
            if (view == null || (view.findViewById(R.id.app_details) != null) != mUseExtendedView)
            {
                // First time, or a recycled cell of the other layout, inflating to convertView
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if(mUseExtendedView)
                {
                    view = layoutInflater.inflate(R.layout.app_element_with_widget_details_view, null);
                }
                else
                {
                    view = layoutInflater.inflate(R.layout.app_element_view, null);
                }
            }

            // Handling the view
            if(mUseExtendedView)
            {
                ImageView iconView = view.findViewById(R.id.app_icon);
                TextView labelView;
                Drawable iconDrawable;
                // The app_label_vertical view and icon ratio Utils.mCategoryImageAllRatio are used
                // when times and usage are both on, or notes and info are both on. For example,
                // times alone, or notes with times, take the app_label_horizontal branch with icon
                // ratio 1 (times the demo ratio).
                if((mShowAppTimes && mShowAppUsage) || (mShowNotes && mShowInfoButtons))
                {
                    labelView = view.findViewById(R.id.app_label_vertical);
                    view.findViewById(R.id.app_label_horizontal).setVisibility(View.GONE);
                    iconDrawable = Utils.getAppIcon(mContext,appObject.getPackageName(),(String) appObject.getActivityName(),appObject.getAppIconResource(), (mRatioDimension * Utils.mCategoryImageAllRatio));
                }
                else
                {
                    labelView = view.findViewById(R.id.app_label_horizontal);
                    view.findViewById(R.id.app_label_vertical).setVisibility(View.GONE);
                    iconDrawable = Utils.getAppIcon(mContext,appObject.getPackageName(),(String) appObject.getActivityName(),appObject.getAppIconResource(), (mRatioDimension * 1));
                }
                // The chosen label is made visible again because a recycled cell may have had it
                // hidden by the other branch on an earlier bind.
                labelView.setVisibility(View.VISIBLE);

                iconView.setImageDrawable(iconDrawable);
                labelView.setText(appObject.getLabel());
                labelView.setTextColor(Color.parseColor(Utils.appColor));
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (mRatioDimension * 12));

                view.findViewById(R.id.app_widget_details_view).setOnClickListener(mOnAppClickListener);
                view.findViewById(R.id.app_widget_details_view).setOnLongClickListener(mOnAppLongClickListener);

                AppDetailsView appDetailsView = view.findViewById(R.id.app_details);
                // Every details view gets the usage total given to the constructor; this adapter
                // has no setter to change it later.
                appDetailsView.setDataAndListeners(appObject, mUsageStatsAvailable, mlTotalUsageTimeInForegroundMin, Utils.neutralTextColor, mShowNotes, false, mShowAppTimes, mShowAppUsage, mShowInfoButtons, mOnAppClickListener, mOnAppLongClickListener, mIsDemoMode);
            }
            else
            {
                ImageView imageView = view.findViewById(R.id.appIcon);
                imageView.setImageDrawable(Utils.getAppIcon(mContext, appObject.getPackageName(), (String) appObject.getActivityName(), appObject.getAppIconResource(), (mRatioDimension * 1)));

                TextView textView = view.findViewById(R.id.appLabel);
                textView.setText(appObject.getLabel());
                textView.setTextColor(Color.parseColor(Utils.appColor));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (mRatioDimension * 12));
                textView.setContentDescription(textView.getText() + " " + view.getResources().getString(R.string.accessibility_app));

                // Listeners are attached only when supplied, so the grid can be built for display
                // only with null listeners.
                if(mOnAppClickListener != null)
                {
                    view.findViewById(R.id.app_layout).setOnClickListener(mOnAppClickListener);
                }
                if(mOnAppLongClickListener != null)
                {
                    view.findViewById(R.id.app_layout).setOnLongClickListener(mOnAppLongClickListener);
                }

                // Alpha is set on app_layout on every bind, so cells recycled from another app
                // never keep a stale opacity.
                if(mIsFromIgnoreFromStats)
                {
                    if (appObject.getIsIgnoredInUsageStats())
                    {
                        view.findViewById(R.id.app_layout).setAlpha(1f);
                        // The selected or unselected suffix goes on the cell's root view, while
                        // the label keeps the shorter description set above.
                        view.setContentDescription(textView.getText() + " " + view.getResources().getString(R.string.accessibility_app) + ". " + view.getResources().getString(R.string.accessibility_selected));
                    }
                    else
                    {
                        view.findViewById(R.id.app_layout).setAlpha(Utils.mAlphaWhenNotSelected);
                        view.setContentDescription(textView.getText() + " " + view.getResources().getString(R.string.accessibility_app) + ". " + view.getResources().getString(R.string.accessibility_unselected));
                    }
                }
                else
                {
                    // Outside the ignore-from-stats mode every compact cell is fully opaque; this
                    // also resets cells that were dimmed before.
                    view.findViewById(R.id.app_layout).setAlpha(1f);
                }
            }
        }

        return view;
    }
}
