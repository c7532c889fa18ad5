package com.obnelia.categorizer.AdaptersAndDisplay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter class for the expandable list view which represents the categories
 * and related apps that belong to them.
 * 
 * - mListCategoryHeader contains the list of all the category names, those names representing
 * groups of apps in the list.
 * - mListCategoryChild contains lists of apps (i.e. AppObject objects) that belong to a category.
 * - mCategoryImagesDisplay contains the images of some of the apps in each category.
 * 
 */

public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private List<String> mListCategoryHeader; 
	private HashMap<String, List<AppObject>> mListCategoryChild;
	/**
	 * Raw map keyed by category name; getGroupView casts each value to ArrayList<AppObject>, so
	 * any other value type throws ClassCastException there.
	 */
	private HashMap mCategoryImagesDisplay;
	/**
	 * Group index drawn at 0.3 alpha while it is being dragged; -1 matches no group.
	 */
	private int mGroupPositionForReducedAlpha;
	private String mSortType;
	
	public static final String ACTION_TYPE = "Expand and long click to rename";
	
	public CustomExpandableListAdapter(Context context, List<String> listCategoryHeader,
			HashMap<String, List<AppObject>> listCategoryChild, HashMap categoryImagesDisplay,
			String sortType) {
		mContext = context;
		mListCategoryHeader = listCategoryHeader;
		mListCategoryChild = listCategoryChild;
		mCategoryImagesDisplay = categoryImagesDisplay;
		mGroupPositionForReducedAlpha = -1; //Set to -1, as none of the groups should have reduced alpha
		mSortType = sortType;
	}

	//Get the App item at position childPosition in the list of apps that are contained in the group at position groupPosition
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Out-of-range positions and categories with no entry return null rather than throwing, so
		// callers must handle null. childPosition here indexes the app list directly, without the
		// sort-row offset used by getChildView.
		if (groupPosition >= 0 && groupPosition < mListCategoryHeader.size()) {
			String key = mListCategoryHeader.get(groupPosition);

			if (!mListCategoryChild.containsKey(key)) {
				return null;
			}

			List<AppObject> tmpChild = mListCategoryChild.get(key);
			if (childPosition >= 0 && childPosition < tmpChild.size()) {
				return tmpChild.get(childPosition);
			}
		}

		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return childPosition;
	}

	//Get the number of children (apps) for the group positioned at groupPosition,
	// plus one for the first row showing the sort type
	@Override
	public int getChildrenCount(int groupPosition) {
		// Always returns at least 1, so row 0 (the sort type) exists even for empty or unknown
		// groups. Example: a category with 3 apps gives 4 rows.
		if (groupPosition >= 0 && groupPosition < mListCategoryHeader.size()) {
			String key = mListCategoryHeader.get(groupPosition);

			if (!mListCategoryChild.containsKey(key)) {
				//In case the group has got no children (i.e. apps), only the first row remains
				return 1; 
			}

			return mListCategoryChild.get(key).size() + 1;
		}

		//Should never get here

		return 1;
	}

	//Set up and return the view corresponding to the child (i.e. app) at position childPosition 
	// of the group (i.e. category) positioned in the list as groupPosition
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {

		//If there is no view previously associated with our ListView, inflate an expandable view
		if (view == null) {
			LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = infalInflater.inflate(R.layout.expandable_view, null);
		}

		LinearLayout childView = (LinearLayout) view
				.findViewById(R.id.element_layout);
 		LinearLayout selector = (LinearLayout) view.findViewById(R.id.for_selector);

		ImageView imageView = (ImageView) view
				.findViewById(R.id.appImageView);
		TextView appLabel = (TextView) view
				.findViewById(R.id.appLabel);
		
		if (getChildrenCount(groupPosition) > 0) {
			//Check if it's the first app line for the current category to know if
			// you need to fill the image view or not
			if (childPosition == 0) {
				// The sort row's height scales with Utils.mCategoryTextRatio. Example: a ratio of
				// 1.5 gives 18dp, converted to pixels with the system display metrics.
				childView.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.mCategoryTextRatio*(12), Resources.getSystem().getDisplayMetrics()));
				// Recycled views can move between the sort row and app rows, so each branch sets
				// the background, gravity, colour and image visibility it relies on.
				view.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDragAndDrop));
				
				imageView.setVisibility(View.GONE);
				appLabel.setText(mSortType);
				appLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				appLabel.setTextColor(Color.parseColor(Utils.neutralTextColor));
				
				String accessibilityStringCategoryInfo = view.getResources().getString(R.string.accessibility_all_apps_are_sorted_by) + " " + appLabel.getText();
				view.setContentDescription(accessibilityStringCategoryInfo);
			} else {
				childView.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, Resources.getSystem().getDisplayMetrics()));
				view.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDragAndDrop));
				// Only app rows get the selector; row 0 is never selectable (see
				// isChildSelectable).
				selector.setBackgroundResource(R.drawable.app_selector);
				
				// Row positions are shifted by one because of the sort row. Example: row 1 shows
				// app 0 and row 3 shows app 2.
				AppObject item = (AppObject) getChild(groupPosition, childPosition - 1);
				
				if (item != null) {
					Drawable d = Utils.getAppIcon(mContext, item.getPackageName(), (String)item.getActivityName(), item.getAppIconResource(), 0.45f);
					imageView.setImageDrawable(d);	
					imageView.setVisibility(View.VISIBLE);

					appLabel.setText(item.getLabel());		
					appLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					appLabel.setTextColor(Color.parseColor(Utils.appColor));
				}
				
				view.setContentDescription(appLabel.getText());
			}
		} else {
			//Fill the view
			imageView.setImageDrawable(null);
			appLabel.setText(view.getResources().getString(R.string.add_category));
			appLabel.setTextColor(Color.parseColor(Utils.neutralTextColor));
			view.setContentDescription(view.getResources().getString(R.string.add_category));
		}

		//Set the label text size
		appLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.mCategoryTextRatio*(12));
		
		return view;
	}

	//Return the object (i.e. the name of the category) from the list of categories, 
	// which is positioned in the list at position groupPosition
	@Override
	public Object getGroup(int groupPosition) {
		if (groupPosition >= 0 && groupPosition < mListCategoryHeader.size()) {
			return mListCategoryHeader.get(groupPosition);
		}

		// Returns "" rather than null, so the equalsIgnoreCase and contains calls in getGroupView
		// never dereference null.
		return "";
	}

	//Return the number of groups in our ExpandableListView
	@Override
	public int getGroupCount() {
		return mListCategoryHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	//Set up and return the view corresponding to the group positioned as groupPosition (i.e. category), 
	//in an expanded or non-expanded state depending on isExpanded
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View view, ViewGroup parent) {

		//If there is no view previously associated with our ListView, inflate a parent view list
		if (view == null) {
			LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = infalInflater.inflate(R.layout.category_list_element_with_editable_text,
					null);
		}

		String category = (String) getGroup(groupPosition);

		ImageView imageView1 = (ImageView)view.findViewById(R.id.imageView1);
		ImageView imageView2 = (ImageView)view.findViewById(R.id.imageView2);
		ImageView imageView3 = (ImageView)view.findViewById(R.id.imageView3);
		TextView textDescription = (TextView)view.findViewById(R.id.appsNb);
		ImageView triangle = (ImageView)view.findViewById(R.id.triangle);
		TextView explanation = (TextView)view.findViewById(R.id.explanation);
		EditText categoryNameEditText = (EditText)view.findViewById(R.id.categoryNameEditText);	
		// The name field is disabled and not focusable or clickable. A focusable child inside a
		// list row would take the touches, so this lets the row itself receive clicks and long
		// clicks.
		categoryNameEditText.setHorizontallyScrolling(false);
		categoryNameEditText.setEnabled(false);
		categoryNameEditText.setFocusable(false);
		categoryNameEditText.setFocusableInTouchMode(false);
		categoryNameEditText.setClickable(false); 
		categoryNameEditText.setLongClickable(false);
		//To give a name to this group of apps, and to finish on the keyboard
		categoryNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		//Multi-line text with capitalized sentences
		categoryNameEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Default of 1 to 2 lines; the "Add category" branch raises the maximum to 3.
		categoryNameEditText.setMinLines(1);
		categoryNameEditText.setMaxLines(2);


		//Check if the group has a valid category name
		if (category.equalsIgnoreCase(view.getResources().getString(R.string.add_category))) {
			//Case: the "Add category" group 
			categoryNameEditText.setMaxLines(3);
			
			imageView1.setImageDrawable(null);
			// mutate() gives this drawable its own state, so the colour filter set below does not
			// tint other drawables that share it.
			Drawable d = new BitmapDrawable(Resources.getSystem(), 
					BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_add_gray_24dp)).mutate();
			
			d = Utils.getSizedDrawableForImage(d, 0.45f);
			
			// Replaces the first three characters of the colour string with "#FF", which forces
			// full opacity. Example: "#80AABBCC" becomes "#FFAABBCC". Utils.neutralTextColor must
			// therefore be in #AARRGGBB form, or parseColor throws.
			d.setColorFilter(Color.parseColor("#FF" + Utils.neutralTextColor.substring(3)), PorterDuff.Mode.MULTIPLY);
			imageView2.setImageDrawable(d);
			imageView3.setImageDrawable(null);

			categoryNameEditText.setText(view.getResources().getString(R.string.add_category));
			categoryNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.mCategoryTextRatio*(12));
			categoryNameEditText.setTextColor(Color.parseColor(Utils.neutralTextColor));
			
			textDescription.setVisibility(View.GONE);
			triangle.setVisibility(View.GONE);
			explanation.setVisibility(View.GONE);
			
			view.setContentDescription(view.getResources().getString(R.string.add_category));
		} else if (category.equalsIgnoreCase(view.getResources().getString(R.string.not_categorized))) {
			//Case: group named "Not categorized"
			categoryNameEditText.setMaxLines(2);
			
			imageView1.setImageDrawable(null);
			Drawable d = new BitmapDrawable(Resources.getSystem(), 
					BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.stat_sys_warning)).mutate();
			
			d = Utils.getSizedDrawableForImage(d, 0.45f);
			
			d.setColorFilter(Color.parseColor("#FF" + Utils.neutralTextColor.substring(3)), PorterDuff.Mode.MULTIPLY);
			imageView2.setImageDrawable(d);
			imageView3.setImageDrawable(null);

			//Set our TextView to "Not categorized" 
			categoryNameEditText.setText(view.getResources().getString(R.string.not_categorized));
			// A fixed 12dp, unlike the count text, which scales with mCategoryTextRatio.
			categoryNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			categoryNameEditText.setTextColor(Color.parseColor(Utils.neutralTextColor));
			
			//Set our description TextView to the number of apps that are not tied to any category
			textDescription.setText(""+(mListCategoryChild.get(mListCategoryHeader.get(groupPosition))).size());
			textDescription.setVisibility(View.VISIBLE);
			textDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.mCategoryTextRatio*(12));
			textDescription.setTextColor(Color.parseColor(Utils.neutralTextColor));
			triangle.setVisibility(View.VISIBLE);
			explanation.setVisibility(View.GONE);

			if(isExpanded) {
				view.setContentDescription(view.getResources().getString(R.string.accessibility_not_categorized_apps) + " "
						+ view.getResources().getString(R.string.accessibility_tap_to_compress_list) + ". "
						+ textDescription.getText() + " " + view.getResources().getString(R.string.accessibility_in) + " "
						+ view.getResources().getString(R.string.accessibility_category));
			} else {
				view.setContentDescription(view.getResources().getString(R.string.accessibility_not_categorized_apps) + " "
						+ view.getResources().getString(R.string.accessibility_tap_to_expand_list) + ". "
						+ textDescription.getText() + " " + view.getResources().getString(R.string.accessibility_in) + " "
						+ view.getResources().getString(R.string.accessibility_category));
			}
			
		} else {
			//Normal case, where we are dealing with a category
			
			//Get the top 3 or less apps' images of the category
			categoryNameEditText.setMaxLines(2);
			// The display map holds only the apps whose icons are shown. A missing or empty entry
			// hides the icons, the count and the triangle.
			ArrayList <AppObject> arrayList = (ArrayList <AppObject>) mCategoryImagesDisplay.get(mListCategoryHeader.get(groupPosition));

			//Set up and display our ImageViews and the app count TextView
			if (arrayList != null && arrayList.size() > 0) {	
				if (arrayList.size() == 1) {
					imageView1.setImageDrawable(null);
					imageView3.setImageDrawable(null);
					imageView2.setImageDrawable(Utils.getAppIcon(mContext, (arrayList.get(0)).getPackageName(), (String)(arrayList.get(0)).getActivityName(), (arrayList.get(0)).getAppIconResource(), 0.45f));	
					//The image of this app will be positioned in the middle and be 45/100 of its size
				} else {	
					if (arrayList.size() > 2) {
						imageView1.setImageDrawable(Utils.getAppIcon(mContext, (arrayList.get(2)).getPackageName(), (String)(arrayList.get(2)).getActivityName(), (arrayList.get(2)).getAppIconResource(), 0.35f));
						//The image of the third app will be positioned in the left, in a highly 
						//reduced size (35/100 of its size)
					} else {
						imageView1.setImageDrawable(null);
					}
					
					if (arrayList.size() > 1) {
						imageView2.setImageDrawable(Utils.getAppIcon(mContext, (arrayList.get(1)).getPackageName(), (String)(arrayList.get(1)).getActivityName(), (arrayList.get(1)).getAppIconResource(), 0.45f));
						//The image of the second app will be positioned in the middle 
						//of the app image display area, in a reduced size (45/100 of its original size)
					} else {
						imageView2.setImageDrawable(null);
					}
					
					imageView3.setImageDrawable(Utils.getAppIcon(mContext, (arrayList.get(0)).getPackageName(), (String)(arrayList.get(0)).getActivityName(), (arrayList.get(0)).getAppIconResource(), 0.55f));
					//The image of the first app will be positioned in the right, in an increased size
					//(55/100 of its size)
				}

				// The count comes from the full child list, not from the shorter icon list.
				textDescription.setText(""+(mListCategoryChild.get(mListCategoryHeader.get(groupPosition))).size());
				textDescription.setVisibility(View.VISIBLE);
				textDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.mCategoryTextRatio*(12));
				textDescription.setTextColor(Color.parseColor(Utils.neutralTextColor));

				Drawable openTriangle;
				Drawable closedTriangle;
				if(isExpanded) {
					// The platform arrow is scaled to 0.1 and tinted with the neutral colour. The
					// up arrow shows when the group is expanded, the down arrow when it is
					// collapsed.
					openTriangle = new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.arrow_up_float)).mutate();
					openTriangle = Utils.getSizedDrawableForImage(openTriangle, 0.1f);
					openTriangle.setColorFilter(Color.parseColor(Utils.neutralTextColor), PorterDuff.Mode.MULTIPLY);
					triangle.setImageDrawable(openTriangle);
				} else {	
					closedTriangle = new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.arrow_down_float)).mutate();
					closedTriangle = Utils.getSizedDrawableForImage(closedTriangle, 0.1f);
					closedTriangle.setColorFilter(Color.parseColor(Utils.neutralTextColor), PorterDuff.Mode.MULTIPLY);
					triangle.setImageDrawable(closedTriangle);
				}

				textDescription.setVisibility(View.VISIBLE);		
				triangle.setVisibility(View.VISIBLE);

			} else {		
				imageView1.setImageDrawable(null);
				imageView2.setImageDrawable(null);
				imageView3.setImageDrawable(null);

				textDescription.setVisibility(View.GONE);
				triangle.setVisibility(View.GONE);
			}

			// Uses contains rather than equals: any name that includes the default unnamed string
			// is treated as unnamed and shows the rename hint.
			if (category.contains(view.getResources().getString(R.string.unnamed_default_category))) {
			
				//Let's set our text in the EditText view for the category name (our TextView) and its color
				categoryNameEditText.setText(category);
				categoryNameEditText.setTextColor(Color.parseColor(Utils.appColor));
				
				categoryNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				explanation.setText(view.getResources().getString(R.string.action_type));
				explanation.setVisibility(View.VISIBLE);
				explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));
				explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.mCategoryTextRatio*(12));
				String accessibilityStringNamingRequest = view.getResources().getString(R.string.accessibility_unnamed_category) + " " + view.getResources().getString(R.string.action_type) + " " + view.getResources().getString(R.string.accessibility_or) + " " + view.getResources().getString(R.string.accessibility_tap_to_expand_list);
				view.setContentDescription(accessibilityStringNamingRequest);
			} else {
				//Let's set our EditText view for the category name (our TextView) 
				categoryNameEditText.setText(category);
				categoryNameEditText.setTextColor(Color.parseColor(Utils.appColor));
				
				categoryNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				explanation.setVisibility(View.GONE);
				
				String accessibilityString;
				if(isExpanded) {
					accessibilityString = categoryNameEditText.getText() + " " + view.getResources().getString(R.string.accessibility_category) + " " + view.getResources().getString(R.string.accessibility_with) + " " + textDescription.getText() + " " + view.getResources().getString(R.string.accessibility_apps) + ". " + view.getResources().getString(R.string.accessibility_tap_to_compress_list);
				} else {
					accessibilityString = categoryNameEditText.getText() + " " + view.getResources().getString(R.string.accessibility_category) + " " + view.getResources().getString(R.string.accessibility_with) + " " + textDescription.getText() + " " + view.getResources().getString(R.string.accessibility_apps) + ". " + view.getResources().getString(R.string.accessibility_tap_to_expand_list);
				}
				
				view.setContentDescription(accessibilityString);
			}
		}

		//Modify the aspect of the group we are dragging so that it doesn't look clickable during this process
		if (mGroupPositionForReducedAlpha == groupPosition) {
			view.setAlpha(0.3f);
		} else {
			view.setAlpha(1.0f);
		}
		
		return view;
	}
	
	/**
	 * The value is only read in getGroupView, so the change shows once the list redraws its
	 * groups. Pass -1 to restore full alpha.
	 */
	public void setGroupPositionForReducedAlpha(int groupPositionForReducedAlpha) {
		mGroupPositionForReducedAlpha = groupPositionForReducedAlpha;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	//The first child row (the sort type) is not selectable, only the apps are
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Row 0 is the sort-type row; every other row is an app.
		if (childPosition == 0) {
			return false;
		}
		
		return true;
	}
}
