/*
 * Adapts a list of label/isSeparator pairs to a ListView with two row layouts: separator rows,
 * which are disabled and hidden from accessibility, and regular rows that show the label in one
 * fixed color with an optional shared icon. getItemViewType reads each pair's boolean, and
 * getView, getViewTypeCount and isEnabled all depend on it, so the list recycles a row only into a
 * row of the same type.
 */
package com.obnelia.categorizer.AdaptersAndDisplay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelia.categorizer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for a menu list made of string items and separators.
 * 
 */

public class MenuListAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * The constructor replaces this with the caller's list without copying it, and each pair's
	 * second value decides whether that row is a separator.
	 */
	private List<Pair<String, Boolean>> mMenuList = new ArrayList<>();
	/**
	 * View types must run from 0 to ITEM_VIEW_TYPE_COUNT - 1, as the list view's recycler expects.
	 */
	private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
	private static final int ITEM_VIEW_TYPE_REGULAR = 1;
	private static final int ITEM_VIEW_TYPE_COUNT = 2;
	private int mTextColor;
	private Drawable mDrawable;

	public MenuListAdapter(Context context, List<Pair<String, Boolean>> menuList, int textColor, Drawable iconToDisplay) {
		mContext = context;
		
		// The pair is string/isSeparator
		mMenuList = menuList;
		mTextColor = textColor;
		
		if (iconToDisplay != null) {
			// Mutating gives this drawable its own state, and this one instance is then placed in
			// every regular row.
			mDrawable = iconToDisplay.mutate();
		} else {
			mDrawable = null;
		}
	}

	@Override
	public View getView(int index, View convertView, ViewGroup viewGroup) {
		int type = getItemViewType(index);

		// Only fresh rows are inflated; a recycled convertView already has the layout for its
		// type, because the list recycles views separately per type.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (type == ITEM_VIEW_TYPE_SEPARATOR) {
				convertView = inflater.inflate(R.layout.main_menu_list_divider, null);
			} else {
				convertView = inflater.inflate(R.layout.string_list_element_with_spacer_view,
						null);
			}	
		}
		
		if (type == ITEM_VIEW_TYPE_SEPARATOR) {
			//Hide the separator from talkback
			convertView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		} else {
			TextView textView = (TextView)convertView
					.findViewById(R.id.all_apps_sorting_type);

			textView.setText(mMenuList.get(index).first);
			textView.setTextColor(mTextColor);
			//Text size does not change depending on screen orientation
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			
			ImageView checkedImage = (ImageView) convertView
					.findViewById(R.id.imageView10);
			
			if (mDrawable != null) {
				checkedImage.setImageDrawable(mDrawable);
				checkedImage.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.image_linear_layout).setVisibility(View.VISIBLE);
			} else {
				checkedImage.setVisibility(View.GONE);
				convertView.findViewById(R.id.image_linear_layout).setVisibility(View.GONE);
			}
			
			convertView.setContentDescription(textView.getText());
			convertView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
			
			// The children are hidden from TalkBack so the row is read once, through the content
			// description set on the whole row.
			textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			checkedImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		}

		return convertView;
		
	}

	@Override
	public int getCount() {
		return mMenuList.size();
	}

	@Override
	public Pair getItem(int position) {
		return mMenuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The position of the regular item with this label, -1 when there is none.
	 */
	public long getItemPosition(String item) {
		// Pair equality compares both members, so a separator with the same text never matches;
		// for [("A",false),("-",true),("B",false)], "B" gives 2.
		return mMenuList.indexOf(new Pair<>(item, false));
	}

	@Override
	public int getItemViewType(int position) {
		boolean isSeparator = mMenuList.get(position).second;
		if (isSeparator) {
			return ITEM_VIEW_TYPE_SEPARATOR;
		} else {
			return ITEM_VIEW_TYPE_REGULAR;
		}
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT;
	}

	@Override
	public boolean isEnabled(int position) {
		// Separator rows cannot be clicked or selected.
		return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
	}
}
