package com.obnelia.categorizer.AdaptersAndDisplay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * String choices for one setting, chosen by typeEnum. Entries that appear in the chosen list,
 * compared ignoring case, are shown bold and larger.
 */
public class ChoseAdapter extends BaseAdapter {

	// Set the type of string list
	public enum typeEnum{COLOR_CHOSE, START_UP_CATEGORY, LEFT_RIGHT_HANDED, RECENTLY_USED_NB,
		ON_OFF_HELP_MESSAGES, SHOW_DEFAULT_CATEGORY, VIBRATE_USAGE, VERSION_WITHOUT_ADS,
		CATEGORY_APPS_SORT_TYPE, SHOW_APPS_WHEN_SCROLL, BACKUP_ACTION, NEW_INSTALLED_APP_ACTION}

	// Type
	typeEnum m_Type;

	// Chose
	private List<String> mListToChose = new ArrayList<>();

	// List of already chosen elements
	private List<String> mActualChosenElements;

	// The context
	private final Context mContext;


	/**
	 * Both lists are kept as given. actualChosenElements must not be null, since getView iterates
	 * it for every row; an empty list shows nothing as chosen.
	 */
	public ChoseAdapter(final Context context, final List<String> toBeChosen, final List<String> actualChosenElements, final typeEnum type){

		// Init the Adapter
		this.mContext = context;

		// Init the lists
		mListToChose = toBeChosen;
		mActualChosenElements = actualChosenElements;

		// Set the type
		m_Type = type;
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

			// m_Type never changes after construction, so every row of one adapter takes the same
			// branch and settings such as setLines stay consistent on recycled rows. For
			// COLOR_CHOSE, every entry must be a color string that Color.parseColor accepts.
			listRow = inflater.inflate(R.layout.string_list_element_view, null);
		}

		// Get the view from the row
		final TextView tv = listRow.findViewById(R.id.all_apps_sorting_type);

		// For each type
		if(m_Type == typeEnum.COLOR_CHOSE) {

			// Set the appropriate text
			tv.setText(listRow.getResources().getString(R.string.color));

			// Set the color
			tv.setTextColor(Color.parseColor(mListToChose.get(position)));

			// Plain text choices
		}else if(m_Type == typeEnum.RECENTLY_USED_NB ||
				m_Type == typeEnum.LEFT_RIGHT_HANDED ||
				m_Type == typeEnum.ON_OFF_HELP_MESSAGES ||
				m_Type == typeEnum.SHOW_DEFAULT_CATEGORY ||
				m_Type == typeEnum.VIBRATE_USAGE ||
				m_Type == typeEnum.VERSION_WITHOUT_ADS ||
				m_Type == typeEnum.CATEGORY_APPS_SORT_TYPE ||
				m_Type == typeEnum.SHOW_APPS_WHEN_SCROLL ||
				m_Type == typeEnum.BACKUP_ACTION){

			// Set the appropriate text
			tv.setText(mListToChose.get(position));

			// Set the color
			tv.setTextColor(Color.parseColor(Utils.appColor));

			// Start up category
		}else if(m_Type == typeEnum.START_UP_CATEGORY) {
			// Set the appropriate text
			tv.setText(mListToChose.get(position));

			// Set the color
			tv.setTextColor(Color.parseColor(Utils.appColor));

			// Set the layout
			tv.setLines(2);

			// New installed app action
		}else if(m_Type == typeEnum.NEW_INSTALLED_APP_ACTION) {
			// Set the appropriate text
			tv.setText(mListToChose.get(position));

			// Set the color
			tv.setTextColor(Color.parseColor(Utils.appColor));

			// Set the layout
			tv.setLines(4);
			// The minimum height is one sixth of the dialog frame height, e.g. 200 px for a 1200
			// px frame.
			tv.setMinHeight(Utils.getFrameDialogHeight() / 6);

		}

		// Check if the item has been chose or not
		boolean found = false;
		// Chosen rows use 1.4 × 12 = 16.8dp bold, the others 1.2 × 12 = 14.4dp plain.
		// BACKUP_ACTION and VERSION_WITHOUT_ADS rows get no selected or unselected description.
		for (final String str : mActualChosenElements) {
			if(str.equalsIgnoreCase(mListToChose.get(position))){
				found = true;
			}
		}

		// Check if we found the element in the already chosen elements list
		if(found){

			// Set the text style
			tv.setTypeface(Typeface.DEFAULT_BOLD);

			// Set the size
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (1.4 * 12));

			// Don't set accessibility if we have no states (browse)
			if(!(m_Type == typeEnum.BACKUP_ACTION || m_Type == typeEnum.VERSION_WITHOUT_ADS)) {

				// Set the content description
				tv.setContentDescription(
						tv.getText() + ". " +
								listRow.getResources().getString(R.string.accessibility_selected));

			}

		}else{

			// Set the text style
			tv.setTypeface(Typeface.DEFAULT);

			// Set the size to normal
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1.2f * 12);

			// Don't set accessibility if we have no states (browse)
			if(!(m_Type == typeEnum.BACKUP_ACTION || m_Type == typeEnum.VERSION_WITHOUT_ADS)) {

				// Set the content description
				tv.setContentDescription(
						tv.getText() + ". " +
								listRow.getResources().getString(R.string.accessibility_unselected));

			}	
		}

		// Return the view of the row
		return listRow;
	}

	/**
	 * This is list length
	 */
	@Override
	public int getCount() {
		return mListToChose.size();
	}

	/**
	 * Specify the item
	 */
	@Override
	public String getItem(final int position) {
		return mListToChose.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * Exact, case-sensitive match, unlike the check in getView. Returns -1 when the item is
	 * absent.
	 */
	public long getItemPosition(final String item) { return mListToChose.indexOf(item); }
}
