package com.obnelia.categorizer.AdaptersAndDisplay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows for the category list: up to three icons, the category name and its app count. Only the row
 * at the selected index is fully opaque; every other row is dimmed to Utils.mAlphaWhenNotSelected.
 */
public class CategoryListAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Keyed by the exact category string. Any value type works here because the value is only
	 * turned into text.
	 */
	private HashMap mAppNbPerCategory;
	private List<AppObject> mAppList;
	private List<String> mAppCategoryList;
	/**
	 * Values must be ArrayLists of AppObject, otherwise the casts in getView throw
	 * ClassCastException.
	 */
	private HashMap mCategoryImagesDisplay;
	/**
	 * Starts at 0, so the first row shows as selected until setSelectedIndex is called. An index
	 * with no row leaves every row dimmed.
	 */
	private int mSelectedIndex;
	private boolean mRightHandedApp;

	/**
	 * The lists and maps are kept as given, not copied, so later changes to them show up at the
	 * next getView.
	 */
	public CategoryListAdapter(final Context context, final List<String> appCategoryList, final HashMap categoryImagesDisplay, final HashMap appNbPerCategory, final List<AppObject> appList, final boolean rightHandedApp){

		// Init the Adapter
		this.mContext = context;

		// Init the lists
		mAppCategoryList = appCategoryList;
		mAppNbPerCategory = appNbPerCategory;
		mAppList = appList;
		mCategoryImagesDisplay = categoryImagesDisplay;
		mRightHandedApp = rightHandedApp;
	}

	/**
	 * This method creates a different view for each item in the list
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		// Set the layout
		View listRow = convertView;

		// Check that the convert view is not instantiate (here is a kind of cache)
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// mRightHandedApp never changes after construction, so a recycled row always has this
			// adapter's layout. Both layouts must hold imageView1 to imageView3 and both text
			// views used below.
			if(mRightHandedApp) {
				listRow = inflater.inflate(R.layout.right_category_list_element, null);
			} else {
				listRow = inflater.inflate(R.layout.left_category_list_element, null);
			}
		}

		// Set the position
		int selectedPosition = getSelectedIndex();

		// Check for selection
		boolean choice = false;

		if(selectedPosition == position){
			choice = true;
		}

		// Get the view from the row
		final ImageView imageView1 = listRow.findViewById(R.id.imageView1);
		final ImageView imageView2 = listRow.findViewById(R.id.imageView2);
		final ImageView imageView3 = listRow.findViewById(R.id.imageView3);

		// Check if we need to provide void view
		if(mAppCategoryList.get(position).equalsIgnoreCase(listRow.getResources().getString(R.string.void_category))){

			// Rows are recycled, so every branch sets all three image views. A view left unset
			// would keep an icon from another category.
			imageView1.setImageDrawable(null);
			imageView2.setImageDrawable(null);
			imageView3.setImageDrawable(null);

		} else if(
				mAppCategoryList.get(position).equalsIgnoreCase(listRow.getResources().getString(R.string.recently_used)) ||
						mAppCategoryList.get(position).equalsIgnoreCase(listRow.getResources().getString(R.string.most_used)) ||
						mAppCategoryList.get(position).equalsIgnoreCase(listRow.getResources().getString(R.string.recently_installed)) ||
						mAppCategoryList.get(position).equalsIgnoreCase(listRow.getResources().getString(R.string.last_updated)) ||
						mAppCategoryList.get(position).equalsIgnoreCase(listRow.getResources().getString(R.string.a_z))){

			imageView1.setImageDrawable(null);
			Drawable drawableCat = new BitmapDrawable(Resources.getSystem(),
					(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_sort_gray_24dp)));
			drawableCat = drawableCat.mutate();
			// 0.45f matches the scale of the middle app icon, so sort entries line up with real
			// categories.
			drawableCat = Utils.getSizedDrawableForImage(drawableCat, 0.45f);
			// Color.parseColor throws IllegalArgumentException if Utils.appColor is not a color
			// string it accepts.
			drawableCat.setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
			imageView2.setImageDrawable(drawableCat);
			imageView3.setImageDrawable(null);

			// Check if the category is the not categorized one
		} else if (mAppCategoryList.get(position).equalsIgnoreCase(listRow.getResources().getString(R.string.not_categorized))) {

			imageView1.setImageDrawable(null);
			Drawable drawableCat = new BitmapDrawable(Resources.getSystem(),
					(BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.stat_sys_warning)));
			drawableCat = drawableCat.mutate();
			drawableCat = Utils.getSizedDrawableForImage(drawableCat, 0.45f);
			drawableCat.setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
			imageView2.setImageDrawable(drawableCat);
			imageView3.setImageDrawable(null);

		}else{
			// Check if there are images to display
			final ArrayList appList = (ArrayList)mCategoryImagesDisplay.get(mAppCategoryList.get(position));

			// If there are apps in the category, we display on of these apps as a background icon
			if(appList != null && appList.size() > 0) {
				// Get the icons depending on how many elements we have to display
				if (appList.size() == 1) {

					// Set the image views
					imageView1.setImageDrawable(null);
					// A single app is centred in the middle slot at 0.45f.
					imageView3.setImageDrawable(null);

					// Set the image in the best soft mode
					imageView2.setImageDrawable(
							Utils.getAppIcon(
									mContext,
									((AppObject) appList.get(0)).getPackageName(),
									(String) ((AppObject) appList.get(0)).getActivityName(),
									((AppObject) appList.get(0)).getAppIconResource(),
									0.45f));

				} else if (appList.size() > 1) {

					// With two or more apps, app 0 goes in imageView3 at 0.55f, app 1 in
					// imageView2 at 0.45f and app 2 in imageView1 at 0.35f. Further apps are not
					// shown, so a list of five shows apps 0 to 2.
					if (appList.size() > 2) {
						// Set the image in the best soft mode
						imageView1.setImageDrawable(Utils.getAppIcon(
								mContext,
								((AppObject) appList.get(2)).getPackageName(),
								(String) ((AppObject) appList.get(2)).getActivityName(),
								((AppObject) appList.get(2)).getAppIconResource(),
								0.35f));
					} else {
						imageView1.setImageDrawable(null);
					}

					if (appList.size() > 1) {
						// Set the image in the best soft mode
						imageView2.setImageDrawable(Utils.getAppIcon(
								mContext,
								((AppObject) appList.get(1)).getPackageName(),
								(String) ((AppObject) appList.get(1)).getActivityName(),
								((AppObject) appList.get(1)).getAppIconResource(),
								0.45f));
					} else {
						imageView2.setImageDrawable(null);
					}

					// Set the image in the best soft mode
					imageView3.setImageDrawable(Utils.getAppIcon(
							mContext,
							((AppObject) appList.get(0)).getPackageName(),
							(String) ((AppObject) appList.get(0)).getActivityName(),
							((AppObject) appList.get(0)).getAppIconResource(),
							0.55f));
				}
			}else{
				// A category with no map entry, or with an empty list, gets a row with no icons.
				imageView1.setImageDrawable(null);
				imageView2.setImageDrawable(null);
				imageView3.setImageDrawable(null);
			}
		}

		// Create the temporary views
		final TextView appCategoryItem = listRow.findViewById(R.id.all_apps_sorting_type); // app category
		// The count text is 12dp times Utils.mCategoryTextRatio, e.g. 9.6dp for a ratio of 0.8,
		// while the name stays at 12dp.
		final TextView nbAppCategory = listRow.findViewById(R.id.categoryNb); // number of app in the category

		// Get the category
		final String category = mAppCategoryList.get(position);

		// Set the category name
		appCategoryItem.setText(category);

		// Set the color
		appCategoryItem.setTextColor(Color.parseColor(Utils.appColor));

		// Set the size
		appCategoryItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		// Set the number of app in the category color
		nbAppCategory.setTextColor(Color.parseColor(Utils.neutralTextColor));

		// Set the size
		nbAppCategory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);

		// Try to get the number of apps in the category
		final Object objectNumber = mAppNbPerCategory.get(category);

		// Check if we got a real number
		if(objectNumber != null){
			// This lookup is case-sensitive, unlike the name checks above. Any stored count wins
			// over the sort fallback below, and an Integer 7 shows as "7".
			nbAppCategory.setText(objectNumber + "");
		}
		// Sorting entries show the number of all apps
		else if (category.equalsIgnoreCase(listRow.getResources().getString(R.string.recently_used)) ||
				category.equalsIgnoreCase(listRow.getResources().getString(R.string.most_used)) ||
				category.equalsIgnoreCase(listRow.getResources().getString(R.string.a_z)) ||
				category.equalsIgnoreCase(listRow.getResources().getString(R.string.recently_installed)) ||
				category.equalsIgnoreCase(listRow.getResources().getString(R.string.last_updated))) {
			// Sort entries without a stored count show the total number of apps in mAppList.
			nbAppCategory.setText(mAppList.size() + "");
		}else{
			// Cleared so a recycled row does not keep another category's count.
			nbAppCategory.setText("");
		}

		// Check if we have to accessible TalkBack or not
		if(!((String)appCategoryItem.getText()).equalsIgnoreCase(listRow.getResources().getString(R.string.void_category))) {

			// Set this view accessible back again
			listRow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

			// Set the content description
			listRow.setContentDescription(
					""+appCategoryItem.getText() + " " +
							listRow.getResources().getString(R.string.accessibility_category) + " " +
							listRow.getResources().getString(R.string.accessibility_with) + " " +
							nbAppCategory.getText() + " " +
							listRow.getResources().getString(R.string.accessibility_apps));

		}else{
			// Void rows are hidden from TalkBack together with their children, so their empty text
			// and icons are not read.
			listRow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		}

		// Selected row is fully opaque
		if(choice){
			// Alpha is set on every bind because a recycled row may carry the alpha of the
			// previously selected row.
			listRow.setAlpha(1.0f);
		}else{
			listRow.setAlpha(Utils.mAlphaWhenNotSelected);
		}

		// Return the view of the row
		return listRow;
	}

	/**
	 * This is list length
	 */
	@Override
	public int getCount() {
		return mAppCategoryList.size();
	}

	/**
	 * Specify the item
	 */
	@Override
	public String getItem(final int position) {
		return mAppCategoryList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * Exact, case-sensitive match. Returns -1 when the item is not in the list.
	 */
	public long getItemPosition(final String item) { return mAppCategoryList.indexOf(item); }

	/**
	 * Sets the selected index
	 * @param index is the index
	 */
	public synchronized void setSelectedIndex(final int index) {

		// Set the selected index
		mSelectedIndex = index;
	}


	/**
	 * Gets the selected index
	 */
	public synchronized int getSelectedIndex() {

		// Return the selected index
		return mSelectedIndex;
	}
}
