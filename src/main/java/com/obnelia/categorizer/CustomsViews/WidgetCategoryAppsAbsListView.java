/*
 * Shows a category's apps in either a list or a grid inside an inflated frame, and sizes it to fit
 * the screen. SetData picks the view from the detail flags, stores the app count and screen size,
 * and precomputes a width and height through ComputeAndGetWidth and ComputeAndGetHeight. onMeasure
 * and onLayout then apply those sizes to each child, except when the master is search, where plain
 * LinearLayout behavior is used. SetData must run before setViewAdapter, getPositionForAppView,
 * getAppItemAtPosition or selectItem, since it assigns the list or grid they all call.
 */
package com.obnelia.categorizer.CustomsViews;

import android.content.Context;
import android.content.res.Configuration;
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

import com.obnelia.categorizer.AdaptersAndDisplay.AppFromWidgetGridAdapter;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class WidgetCategoryAppsAbsListView extends LinearLayout {
	private LayoutParams childDefaultLayoutParams;
	private int mDeviceWidthPixels;
	private int mDeviceHeightPixels;
	private int mAppsNb;
	/**
	 * Width in pixels from ComputeAndGetWidth, given to every visible child in onMeasure.
	 */
	private int m_MinWidth;
	/**
	 * Upper bound in pixels for child height; onMeasure lowers it to a child's measured height
	 * when that is smaller.
	 */
	private int m_MaxHeight;
	private boolean mHasDetails;
	private FrameLayout mAppsViewLayout;
	private AbsListView mCategoryAppsView;
	private boolean mIsDemoMode;

	/**
	 * Values for mMaster, the kind of screen hosting this view; they change sizing in onMeasure,
	 * onLayout, ComputeAndGetWidth and ComputeAndGetHeight.
	 */
	public static final int	MASTER_IS_WIDGET = 1;
	public static final int MASTER_IS_SEARCH = 2;
	public static final int MASTER_IS_APP_TO_IGNORE_FROM_STATS = 3;

	private int mMaster;
	
	public WidgetCategoryAppsAbsListView(Context context) {
		super(context);
		
		init(context);
	}
	
	public WidgetCategoryAppsAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);		
	}
	
	public WidgetCategoryAppsAbsListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
		
		init(context);	
	}
	
	
	private void init(Context context) {
		// Attaches the layout's children directly to this view, so getChildCount later counts
		// them.
		LayoutInflater.from(context).inflate(R.layout.widget_list_category_layout, this, true);

		mAppsViewLayout = (FrameLayout)findViewById(R.id.widget_category_layout);
    	childDefaultLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * SetData : save apps information for computing widget dimensions, check if we need
	 * to display a listView for apps informations or a gridView (that is where the hasDetails 
	 * parameter is used).
	 */
	public void SetData(int appNb, int deviceWidthPixels, int deviceHeightPixels, boolean isDemoMode, boolean showNotes, boolean showAppTimes,
			boolean showAppUsage, boolean showInfoButtons, int master) {

		mAppsNb = appNb;
		mDeviceWidthPixels = deviceWidthPixels;
		mDeviceHeightPixels = deviceHeightPixels;
		
		mHasDetails = false;
		
		if(showNotes || showAppTimes || showAppUsage || showInfoButtons)
			mHasDetails = true;
		
		mIsDemoMode = isDemoMode;
		// mMaster is stored before the size computations because both of them read it.
		mMaster = master;
		
		// Compute and save dimensions
		m_MinWidth = ComputeAndGetWidth(mIsDemoMode, mDeviceWidthPixels, mDeviceHeightPixels, mHasDetails);
		m_MaxHeight = ComputeAndGetHeight(mAppsNb, mDeviceWidthPixels, mDeviceHeightPixels, mHasDetails);
		
		// Both views start hidden so that only the one chosen below is shown, even when SetData is
		// called again with other flags.
		mAppsViewLayout.findViewById(R.id.category_apps_grid).setVisibility(GONE);
		mAppsViewLayout.findViewById(R.id.category_apps_list).setVisibility(GONE);

		if(mHasDetails) {
    		// Prepare the widget list view to receive all apps informations
    		this.mCategoryAppsView = (ListView)mAppsViewLayout.findViewById(R.id.category_apps_list);			
			
			if(mIsDemoMode)
				((ListView)this.mCategoryAppsView).setDivider(null);
    	}
    	else {
    		// Prepare the widget grid view to receive only apps images
    		this.mCategoryAppsView = (GridView)mAppsViewLayout.findViewById(R.id.category_apps_grid);
    		
    		// Demo mode shows a single column; otherwise there are four columns, which matches the
    		// one line per four apps used in ComputeAndGetHeight.
    		if(mIsDemoMode)
	    		((GridView)this.mCategoryAppsView).setNumColumns(1);
    		else
    			((GridView)this.mCategoryAppsView).setNumColumns(4);
    	}
		
		// Resets every child to MATCH_PARENT, undoing the fixed sizes that onMeasure wrote into
		// their layout params on a previous pass.
		final int childCount = getChildCount();
		for(int i=0; i<childCount; i++) {
			LayoutParams lp = (LinearLayout.LayoutParams)this.getChildAt(i).getLayoutParams();
						
			lp.height = childDefaultLayoutParams.height;
			lp.width = childDefaultLayoutParams.width;
			
			this.getChildAt(i).setLayoutParams(lp);
		}
		
		this.mCategoryAppsView.setVisibility(VISIBLE);
		this.mCategoryAppsView.setSelector(R.drawable.app_selector);
		this.mCategoryAppsView.setScrollbarFadingEnabled(false);
	}
	
	public void setViewAdapter(AppFromWidgetGridAdapter appsAdapter) {
		this.mCategoryAppsView.setAdapter(appsAdapter);
	}

	public int getPositionForAppView(View v) {
		return this.mCategoryAppsView.getPositionForView(v);
	}
	
	public AppObject getAppItemAtPosition(int position) {
		return (AppObject) mCategoryAppsView.getItemAtPosition(position);
	}
	
	@Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {		
		// Search screens size this view as an ordinary LinearLayout and skip the precomputed
		// dimensions.
		if(mMaster == MASTER_IS_SEARCH) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
			
		final int count = getChildCount();
		int maxHeight = m_MaxHeight;
		int maxWidth = m_MinWidth;
		
		int childState = 0;
		
		for(int i=0; i<count; i++) {
			final View child = getChildAt(i);
						
			if(child.getVisibility() != GONE) {
				LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();	
				
				// The child is measured against this view's own specs, and its measured height can
				// then only shrink the precomputed maximum, so a short list does not leave empty
				// space.
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
								
				if(maxHeight > child.getMeasuredHeight())
					maxHeight = child.getMeasuredHeight();
						
				// The chosen size is written into the layout params so that onLayout can place the
				// child with Gravity at exactly that size.
				lp.width = maxWidth;
				lp.height = maxHeight;
				
				child.setLayoutParams(lp);
				
				childState = combineMeasuredStates(childState, child.getMeasuredState());
			}
		}
		
		
		maxHeight = Math.max(maxHeight, this.getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, this.getSuggestedMinimumWidth());
		
		// Child states are merged so that a too-small spec is reported; the height state is
		// shifted into its bit range, as resolveSizeAndState expects.
		setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState), resolveSizeAndState(maxHeight, heightMeasureSpec, (childState << MEASURED_HEIGHT_STATE_SHIFT)));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {	
		if(mMaster == MASTER_IS_SEARCH) {
			super.onLayout(changed, l, t, r, b);
			return;
		}
		
		final int childCount = getChildCount();
		final Rect selfBounds = new Rect();
		final Rect childBounds = new Rect();
		
		int paddingLeft = getPaddingLeft();
		// This is the right edge of the usable area in this view's own coordinates: its width
		// minus the right padding.
		int availableSpaceX = r - l - getPaddingRight();
		
		int paddingTop = getPaddingTop();
		int availableSpaceY = b - t -getPaddingBottom();
		
		for(int i=0; i<childCount; i++) {
			final View child = getChildAt(i);
			
			if(child.getVisibility() != GONE) {
				LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();				
				
				selfBounds.left = paddingLeft + lp.leftMargin;
				selfBounds.right = availableSpaceX - lp.rightMargin;
				
    			selfBounds.top = paddingTop + lp.topMargin;
    			selfBounds.bottom = availableSpaceY - lp.bottomMargin;
    			
    			// Places a box of lp.width by lp.height inside the padded, margin-reduced area
    			// according to lp.gravity, and writes the result to childBounds.
    			Gravity.apply(lp.gravity, lp.width, lp.height, selfBounds, childBounds);
    			
    			child.layout(childBounds.left, childBounds.top, childBounds.right, childBounds.bottom);
			}
		}
	}
	
	public int ComputeAndGetWidth(boolean isDemoMode, int deviceWidthPixels, int deviceHeightPixels, boolean hasDetails) {
		int ret;
		// dp values here are converted with the system display metrics, not this view's context;
		// at density 3, 308 dp gives 924 px.
		int defaultWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 308, Resources.getSystem().getDisplayMetrics());
				
		// Demo mode returns early: 308 dp scaled by Utils.mDemoModeRatio with details, or 76 dp
		// without them.
		if(isDemoMode) {
			if(hasDetails)
				defaultWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 308, Resources.getSystem().getDisplayMetrics())*Utils.mDemoModeRatio);
			else 
				defaultWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76, Resources.getSystem().getDisplayMetrics());
			
			return defaultWidth;
		}
		else
		if(mMaster == MASTER_IS_APP_TO_IGNORE_FROM_STATS)
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, Resources.getSystem().getDisplayMetrics());
	
		ret = defaultWidth;
		
		// In portrait on a 1080 px wide screen at density 3, 90% is 972 px, which is more than
		// 924, so 972 is returned; in landscape the screen height is compared instead.
		boolean portrait = true;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			portrait = true;
		else
			portrait = false;
		
		// Widen to 90% of the screen side when that is larger than the default width
		if(portrait == true && defaultWidth < deviceWidthPixels*0.9)
			ret = (int)(deviceWidthPixels*0.9);
		else
		if(portrait == false && defaultWidth < deviceHeightPixels*0.9)
			ret = (int)(deviceHeightPixels*0.9);
			
		return ret;
	}
	
	public int ComputeAndGetHeight(int appsNb, int deviceWidthPixels, int deviceHeightPixels, boolean hasDetails) {
		int minSize = 1;
		int minimumHeight;

		boolean portrait = true;
		
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			portrait = true;
		else
			portrait = false;


		// With details the list takes half the screen height in portrait and 60% in landscape,
		// whatever the app count.
		if(hasDetails) {
			if(portrait)
				minimumHeight = (int)(deviceHeightPixels*0.5);
			else
				minimumHeight = (int)(deviceHeightPixels*0.6);
		}
		else {
			// One grid line per four apps, up to four lines, so 10 apps give 3 lines.
			if(appsNb <= 4)
				minSize = 1;
			else
			if(appsNb <= 8)
				minSize = 2;
			else
				if(appsNb <= 12)
					minSize = 3;
				else				
					minSize = 4;
	
			// Each line is 64 + 21 dp, plus 2 dp overall, so 3 lines make 257 dp; in landscape on
			// a 400 px tall screen at density 1 the limit is 240 px, so one line is dropped and
			// 172 dp is returned. The stats-ignore master is capped at 55% instead.
			boolean heightFits = true;
			
			// Drop lines until the height fits the allowed part of the screen
			do {
				// container line heigth+container line top margin
				minimumHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minSize*(64+21) + 2, Resources.getSystem().getDisplayMetrics());
				heightFits = true;
				
				if(!portrait && minimumHeight > (int)(deviceHeightPixels*0.6)) {
					minSize--;
					heightFits = false;
				}
				else 
					if(mMaster == MASTER_IS_APP_TO_IGNORE_FROM_STATS && minimumHeight > (int)(deviceHeightPixels*0.55)) {
						minSize--;
						heightFits = false;			
					}
			
			} while(minSize > 0 && !heightFits);
		}
		
		return minimumHeight;
    }

	public void selectItem(int position) {
		this.mCategoryAppsView.setSelection(position);
	}
}
