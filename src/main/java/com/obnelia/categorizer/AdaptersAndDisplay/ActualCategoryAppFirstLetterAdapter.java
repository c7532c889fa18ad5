/*
 * Shows a column of first-letter strings, one row each, and sizes every row so that together they
 * fill the parent's height. One row, picked by setSelectedIndex, is drawn bold and 1.2 times
 * larger. Every other row uses the base size and the default typeface. The selection is read
 * inside getView, so a new selection appears only on rows drawn after it is set.
 */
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
 * This is the class for the list of the first letter of apps within a category
 */

public class ActualCategoryAppFirstLetterAdapter extends BaseAdapter {

    private final Context mContext;
    private List<String> mAppFirstLetter;
    private int mSelectedIndex;


    public ActualCategoryAppFirstLetterAdapter(Context context,
                                               List<String> appFirstLetter) {
        mAppFirstLetter = new ArrayList<>();

        this.mContext = context;
        // Keeps the caller's own list object, replacing the empty list made just above, so later
        // changes to that list show up in this adapter.
        this.mAppFirstLetter = appFirstLetter;

        mSelectedIndex = 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int nIndex, View convertView, ViewGroup parent) {
        View listView = convertView;
        if (listView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

            listView = layoutInflater.inflate(R.layout.first_letter_element_view, null);
        }

        TextView firstLetterTextView = (TextView) listView.findViewById(R
                .id.all_apps_sorting_type);

        firstLetterTextView.setText(mAppFirstLetter.get(nIndex));
        // Text size scales with Utils.mCategoryTextRatio; with a ratio of 1 the selected row gets
        // 14.4 dip and other rows get 12 dip.
        if (nIndex == mSelectedIndex) {
            firstLetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    12 * Utils.mCategoryTextRatio * 1.2f);
            firstLetterTextView.setTypeface(Typeface.DEFAULT_BOLD);
            firstLetterTextView.setTextColor(Color.parseColor(Utils.neutralTextColor));
        }
        else {
            firstLetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    12 * Utils.mCategoryTextRatio);
            firstLetterTextView.setTypeface(Typeface.DEFAULT);
            firstLetterTextView.setTextColor(Color.parseColor(Utils.neutralTextColor));
        }
        // The height is set on every draw because a recycled view may come from a row with a
        // different parent height.
        firstLetterTextView.setHeight(getElementHeight(parent));

        return listView;
    }

    /**
     * Splits the parent's height evenly and rounds down, e.g. 500 px over 26 letters gives 19 px
     * per row; with no letters it returns 20; before layout the parent height is 0, which gives 0.
     */
    public int getElementHeight (View parent) {
        int height = 20;
        int totalElement =getCount();

        if(totalElement < 1) {
            return  height;
        }
        int listViewHeight = parent.getHeight();
        height = (int) Math.floor((float)listViewHeight * 1.0f / (float)totalElement);

        return height;
    }

    @Override
    public  int getCount() {
        return mAppFirstLetter.size();
    }



    @Override
    public String getItem(int i) {
        // Clamps the index to the first or last letter; on an empty list i becomes -1 and List.get
        // throws.
        if(i<0) {
            i=0;
        }
        else if(i>= mAppFirstLetter.size()) {
            i = mAppFirstLetter.size()-1;
        }
        return mAppFirstLetter.get(i);
    }

    /**
     * Returns the first matching position, or -1 when the letter is absent.
     */
    public long getItemPosition(String sAppFirstLetter) {
        return mAppFirstLetter.indexOf(sAppFirstLetter);
    }

    /**
     * Ignores out-of-range indexes, so the previous selection stays.
     */
    public void setSelectedIndex (int nSelectedIndex) {
        if (nSelectedIndex >= 0 && nSelectedIndex < mAppFirstLetter.size()) {
            mSelectedIndex = nSelectedIndex;
        }
    }



}
