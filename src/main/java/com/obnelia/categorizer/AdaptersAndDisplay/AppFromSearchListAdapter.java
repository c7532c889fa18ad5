/*
 * Binds search results to list rows, each showing an app icon, its label and optionally its notes,
 * with the matched parts of the label and notes enlarged and bolded. Matches arrive on each
 * AppObject as pairs of UTF-8 byte offset and byte length. getStringCharIndexAtByte turns each
 * offset into a Java char index, so the spans line up with the String. A converted range is
 * applied only when both ends fall inside the text and the start precedes the end, so bad or
 * unconvertible ranges are skipped instead of throwing. The caller's click and long-click
 * listeners are attached to each row's elementView.
 */
package com.obnelia.categorizer.AdaptersAndDisplay;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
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

import java.util.List;

public class AppFromSearchListAdapter extends BaseAdapter
{
    private final Context mContext;
    private List<AppObject> mAppObjectsList;
    private boolean mShowShortDescription;
    private boolean mShowNotes;

    View.OnClickListener mOnAllAppsClickListener;
    View.OnLongClickListener mOnAllAppsLongClickListener;

    public AppFromSearchListAdapter(Context context, List<AppObject> appObjectsList, boolean showShortDespcription, boolean showNotes, View.OnClickListener onAllAppsClickListener, View.OnLongClickListener onAllAppsLongClickListener)
    {
        mContext = context;
        mAppObjectsList = appObjectsList;
        mShowShortDescription = showShortDespcription;
        mShowNotes = showNotes;
        mOnAllAppsClickListener = onAllAppsClickListener;
        mOnAllAppsLongClickListener = onAllAppsLongClickListener;
    }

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

    public long getItemId(int position)
    {
        // The id is the position, so it changes whenever the result list is reordered or filtered.
        return position;
    }

    public long getIndexOfObject(AppObject appObject)
    {
        return mAppObjectsList.indexOf(appObject);
    }

    /**
     * The flag is read only in getView; rows already shown keep their notes state until they are
     * rebound.
     */
    public void setShowNotes(boolean showNotes)
    {
        mShowNotes = showNotes;
    }

    public void setShowShortDescription(boolean showShortDescription)
    {
        mShowShortDescription = showShortDescription;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        if (position >= 0 && position < mAppObjectsList.size())
        {
            // Extracting the AppObject
            AppObject appObject = mAppObjectsList.get(position);

            // Every row uses the same layout, so any recycled view can be rebound without checking
            // its type.
            if (view == null)
            {
                // First time, inflating to convertView
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.app_element_with_search_details_view, null);
            }

            // Handling the view
            ImageView imageView = view.findViewById(R.id.appIcon);
            imageView.setImageDrawable(Utils.getAppIcon(mContext, appObject.getPackageName(), (String) appObject.getActivityName(), appObject.getAppIconResource(), Utils.mCategoryImageAllRatio));

            TextView textView = view.findViewById(R.id.appLabel);
            // The label is wrapped in a new Spannable, so highlight spans can be attached for each
            // match without altering the AppObject's label.
            final Spannable sbLabel = Spannable.Factory.getInstance().newSpannable(appObject.getLabel());
            for(int i = 0; i < appObject.getFoundInLabelByteFromBeginningAndLength().size(); i++)
            {
                int iStartIndexOfCharsFound = getStringCharIndexAtByte((String) appObject.getLabel(), appObject.getFoundInLabelByteFromBeginningAndLength().get(i).first);
                // The end index is converted from offset plus length in bytes. For example, for
                // the label "Café Box" with match pair (6, 3), bytes 0..5 decode to "Café " (5
                // chars) and bytes 0..8 to "Café Box" (8 chars), so chars 5 to 8 ("Box") are
                // highlighted.
                int iEndIndexOfCharsFound = getStringCharIndexAtByte((String) appObject.getLabel(), (appObject.getFoundInLabelByteFromBeginningAndLength().get(i).first + appObject.getFoundInLabelByteFromBeginningAndLength().get(i).second));
                // A -1 from a failed conversion, a range past the end of the text, or an empty or
                // reversed range each fail this test and leave that match unhighlighted.
                if(iStartIndexOfCharsFound >= 0 && iStartIndexOfCharsFound <= appObject.getLabel().length() && iEndIndexOfCharsFound >= 0 && iEndIndexOfCharsFound <= appObject.getLabel().length() && iStartIndexOfCharsFound < iEndIndexOfCharsFound)
                {
                    // Matched text is enlarged to 14 dip against the row's 12 dip base and made
                    // bold.
                    sbLabel.setSpan(new AbsoluteSizeSpan(14, true), iStartIndexOfCharsFound, iEndIndexOfCharsFound, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sbLabel.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), iStartIndexOfCharsFound, iEndIndexOfCharsFound, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            textView.setText(sbLabel);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            textView.setTextColor(Color.parseColor(Utils.appColor));
            textView.setContentDescription(textView.getText() + " " + view.getResources().getString(R.string.accessibility_app));

            view.findViewById(R.id.appShortDescription).setVisibility(View.GONE);

            // Notes are shown only when enabled and non-empty. Visibility is set to GONE or
            // VISIBLE on every bind, so a recycled row does not keep the previous item's notes.
            if(!mShowNotes || appObject.getNotes() == null || appObject.getNotes().equalsIgnoreCase(""))
            {
                view.findViewById(R.id.appNotes).setVisibility(View.GONE);
            }
            else
            {
                final Spannable sbNotes = Spannable.Factory.getInstance().newSpannable(appObject.getNotes());
                for(int i = 0; i < appObject.getFoundInNotesByteFromBeginningAndLength().size(); i++)
                {
                    int iStartIndexOfCharsFound = getStringCharIndexAtByte(appObject.getNotes(), appObject.getFoundInNotesByteFromBeginningAndLength().get(i).first);
                    int iEndIndexOfCharsFound = getStringCharIndexAtByte(appObject.getNotes(), (appObject.getFoundInNotesByteFromBeginningAndLength().get(i).first + appObject.getFoundInNotesByteFromBeginningAndLength().get(i).second));
                    if(iStartIndexOfCharsFound >= 0 && iStartIndexOfCharsFound <= appObject.getNotes().length() && iEndIndexOfCharsFound >= 0 && iEndIndexOfCharsFound <= appObject.getNotes().length() && iStartIndexOfCharsFound < iEndIndexOfCharsFound)
                    {
                        sbNotes.setSpan(new AbsoluteSizeSpan(14, true), iStartIndexOfCharsFound, iEndIndexOfCharsFound, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sbNotes.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), iStartIndexOfCharsFound, iEndIndexOfCharsFound, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                textView = view.findViewById(R.id.appNotes);
                textView.setText(sbNotes);
                textView.setTextColor(Color.parseColor(Utils.neutralTextColor));
                // The notes size is 12 dip scaled by Utils.mCategoryTextRatio, unlike the fixed 12
                // dip label.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (Utils.mCategoryTextRatio * 12));
                view.findViewById(R.id.appNotes).setVisibility(View.VISIBLE);
            }

            view.findViewById(R.id.elementView).setOnLongClickListener(mOnAllAppsLongClickListener);
            view.findViewById(R.id.elementView).setOnClickListener(mOnAllAppsClickListener);
        }

        return view;
    }

    /**
     * Decodes the first iBytePosition bytes of the string's UTF-8 encoding and returns how many
     * chars they produce. A negative offset or one beyond the byte array makes the String
     * constructor throw; the exception is caught and the method returns -1. An offset that cuts a
     * multi-byte character still yields a count, because the partial bytes decode to a replacement
     * char.
     */
    private int getStringCharIndexAtByte(String str, int iBytePosition)
    {
        int iCharsPosition = -1;
        try
        {
            byte[] byteArray = str.getBytes("UTF-8");
            iCharsPosition = new String(byteArray, 0, iBytePosition, "UTF-8").length();
        }
        catch (Exception e)
        {
        }
        return iCharsPosition;
    }
}
