/*
 * Hosts an inflated frame holding both a grid and a list of a category's apps, and shows only one
 * of them. SetData picks the list when any detail flag is on; otherwise it picks a grid of one or
 * two columns. onMeasure caps each child's width at a width computed in SetData, and caps its
 * height at the child's measured height when limiting is on. It writes these sizes into the
 * child's layout params, and onLayout then places the child by gravity inside padding and margins.
 * SetData must run before the adapter, selection and lookup methods, which would otherwise
 * dereference a null mCategoryAppsView.
 */
package com.obnelia.categorizer.CustomsViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obnelia.categorizer.AdaptersAndDisplay.AppFromMainGridAdapter;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class MainActivityCategoryAppsAbsListView extends LinearLayout {
  private AbsListView mCategoryAppsView;

  /**
   * Holds MATCH_PARENT for both axes. SetData copies these values back onto children because
   * onMeasure overwrites their params with fixed pixel sizes.
   */
  private LinearLayout.LayoutParams childDefaultLayoutParams;
  /**
   * Pixel cap on child width, set by SetData through ComputeAndGetWidth; before SetData it is 0.
   */
  private int m_MinWidth;
  private boolean m_LimitHeight;
  private boolean mHasDetails;

  private FrameLayout appsViewLayout;

  public MainActivityCategoryAppsAbsListView(Context context) {
    super(context);
    init(context);
  }

  public MainActivityCategoryAppsAbsListView(Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public MainActivityCategoryAppsAbsListView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.main_category_layout, this);
    appsViewLayout = (FrameLayout) findViewById(R.id.main_category_layout);
    childDefaultLayoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
  }

  public void SetData(final boolean isDeviceInSingleColumnMode,
                      final boolean thisNeedsToShowSimpleText,
                      final boolean thisNeedsToShowDates,
                      final boolean thisNeedsToShowStatistics,
                      final boolean thisNeedsToShowAppInfo,
                      final boolean limitToMinimumHeight)
  {


    // Any one detail flag switches from the compact grid to the list, which has room for per-app
    // details.
    mHasDetails = (thisNeedsToShowSimpleText || thisNeedsToShowDates
    || thisNeedsToShowStatistics || thisNeedsToShowAppInfo);
    m_MinWidth = ComputeAndGetWidth(isDeviceInSingleColumnMode, mHasDetails);
    m_LimitHeight = limitToMinimumHeight;

    // Both views are hidden first, so only the one chosen below is visible when SetData runs again
    // with other flags.
    findViewById(R.id.category_apps_grid).setVisibility(View.GONE);
    findViewById(R.id.category_apps_list).setVisibility(View.GONE);

    if(mHasDetails) {
      mCategoryAppsView = (ListView) findViewById(R.id.category_apps_list);
      if(isDeviceInSingleColumnMode)
        ((ListView)mCategoryAppsView).setDivider(null);
    }else {
      mCategoryAppsView = (GridView) findViewById(R.id.category_apps_grid);
      if(isDeviceInSingleColumnMode)
        ((GridView)mCategoryAppsView).setNumColumns(1);
      else
        ((GridView)mCategoryAppsView).setNumColumns(2);
    }

    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++){
      View child = getChildAt(i);
      // Without this reset, the pixel size written by the previous onMeasure would be measured as
      // an exact size, and the child could never grow back.
      LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            /* Restore defaults */
      layoutParams.width = childDefaultLayoutParams.width;
      layoutParams.height = childDefaultLayoutParams.height;
      child.setLayoutParams(layoutParams);
    }
    mCategoryAppsView.setVisibility(VISIBLE);
    mCategoryAppsView.setSelector(R.drawable.app_selector);
    mCategoryAppsView.setScrollbarFadingEnabled(false);
    mCategoryAppsView.setScrollBarFadeDuration(0);
    mCategoryAppsView.setVerticalScrollBarEnabled(true);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int childCount = getChildCount();

    int minW = m_MinWidth;
    // Height starts at the parent's offered size and is lowered only when m_LimitHeight is set.
    int minH =  MeasureSpec.getSize(heightMeasureSpec);
    // Measure Margins and get the width/height

    int sizeStateFlags = 0;
    for (int i = 0; i < childCount; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE)
        continue;

      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
      // minW carries across children and only ever decreases. For example, at density 2, a cap of
      // 443 px with a child measuring 600 px leaves 443, and a later 300 px child lowers it to
      // 300.
      if(minW > child.getMeasuredWidth())
        minW = child.getMeasuredWidth();
      if(m_LimitHeight){
        if(minH > child.getMeasuredHeight())
          minH = child.getMeasuredHeight();
      }
      // The chosen size is written into the child's own params because onLayout places children
      // from lp.width and lp.height, not from their measured sizes.
      lp.width = minW;
      lp.height = minH;
      child.setLayoutParams(lp);

      // Update state flags
      sizeStateFlags = combineMeasuredStates(sizeStateFlags, child.getMeasuredState());

    }

    // Get the absolute minimum width and height has set in the xml
    int absMinH = getSuggestedMinimumHeight();
    int absMinW = getSuggestedMinimumWidth();
    // Neither dimension may fall below the suggested minimums, which come from this view's minimum
    // size and background.
    minH = Math.max(minH, absMinH);
    minW = Math.max(minW, absMinW);

    // Report our final dimensions with state flags
    setMeasuredDimension(
            resolveSizeAndState(minW, widthMeasureSpec, sizeStateFlags),
            resolveSizeAndState(minH, heightMeasureSpec, sizeStateFlags << MEASURED_HEIGHT_STATE_SHIFT)
    );
  }

  /**
   * Each visible child gets a box equal to this view's size minus padding and the child's margins.
   * Gravity.apply then fits the lp.width by lp.height rectangle from onMeasure inside that box.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int childCount = getChildCount();

    Rect selfBounds = new Rect();
    Rect childBounds = new Rect();

    int left = getPaddingLeft();
    int right = r - l - getPaddingRight();
    int top = getPaddingTop();
    int bottom = b - t - getPaddingBottom();

    // Layout each child
    for (int i = 0; i < childCount; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE)
        continue;

      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      selfBounds.left = left + lp.leftMargin;
      selfBounds.right = right - lp.rightMargin;
      selfBounds.top = top + lp.topMargin;
      selfBounds.bottom = bottom - lp.bottomMargin;

      Gravity.apply(lp.gravity, lp.width, lp.height, selfBounds, childBounds);
      child.layout(childBounds.left, childBounds.top, childBounds.right, childBounds.bottom);
    }
  }
  /**
   * Converts dp to pixels with the system display metrics. In single-column mode it gives 221.6 dp
   * × Utils.mDemoModeRatio with details and 76 dp without; otherwise it gives 221.6 dp. The int
   * cast truncates, so at density 2, 221.6 dp is 443 px.
   */
  public int ComputeAndGetWidth(final boolean isDeviceInSingleColumnMode,final boolean hasDetails){
    if(isDeviceInSingleColumnMode){
      if(hasDetails) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 221.6f,
                        Resources.getSystem().getDisplayMetrics()) * Utils.mDemoModeRatio);
      }
      else {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76,
                Resources.getSystem().getDisplayMetrics());
      }
    }
    return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 221.6f,
            Resources.getSystem().getDisplayMetrics()));
  }
  public void setViewAdapter(AppFromMainGridAdapter appFromMainGridAdapter) {
    mCategoryAppsView.setAdapter(appFromMainGridAdapter);
  }

  public void SetViewSelection(int pos) {
    mCategoryAppsView.setSelection(pos);
  }

  public int getPositionForAppView(View view) {
    return mCategoryAppsView.getPositionForView(view);
  }

  /**
   * The cast expects the adapter's items to be AppObject instances and throws ClassCastException
   * for anything else.
   */
  public AppObject getAppItemAtPosition(int pos) {
    return (AppObject)mCategoryAppsView.getItemAtPosition(pos);
  }
}
