/*
 * Shows a single-choice dialog of app sort orders and reports the picked label to the host
 * activity. The host creates it with newInstance, and the current sort type and a usage-stats flag
 * travel in the fragment arguments. onAttach casts the activity to the callback interface and
 * builds the five labels. onCreateView then marks the current label as chosen and drops the two
 * usage-based labels when the flag is false. A grid click sends the label text and closes the
 * dialog; onActivityCreated sets the window width, and any pause closes it.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obnelia.categorizer.AdaptersAndDisplay.ChoseAdapter;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogAppCategoriesSortType extends DialogFragment {

    // UI references
    private GridView                                                                mDefaultCategoriesGridView;
 

    // logic
    private ChoseAdapter                                                            mChoseAdapter;  
    /**
     * The selection handed to the adapter: it holds the current sort label, or nothing when that
     * label has been hidden.
     */
    private List<String>                                                            mChosenSortType;
    /**
     * Option labels in display order. They are filled in onAttach and may be trimmed in
     * onCreateView, so onAttach must run first.
     */
    private List<String>                                                            mSortTypes;
    private OnDialogAppCategoriesSortType                                           mListener;
    public static String                                                            FRAGMENT_NAME = "SortTypeCategory";

    /**
     * The interface that hosting activities must implement in order to receive the callbacks
     * of this dialog.
     */
    public interface OnDialogAppCategoriesSortType {
        /**
         * Receives the clicked label exactly as shown, a localized resource string rather than a
         * fixed key, so the host must compare it against the same string resources.
         */
        void onDialogAppCategoriesSortType(String selectedSortType);
    }
    
    /**
     * Keeping both values in the arguments Bundle lets the framework restore them when it
     * re-creates the fragment; onCreateView reads them under the same two keys.
     */
    public static AlertDialogAppCategoriesSortType newInstance(String categorySortType, boolean isUsageStatsAvailable) {
    	AlertDialogAppCategoriesSortType frag = new AlertDialogAppCategoriesSortType();
    	Bundle args = new Bundle();
    	args.putString("ActualSortType", categorySortType);
    	args.putBoolean("UsageStatsAvailable", isUsageStatsAvailable);
    	frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnDialogAppCategoriesSortType so we can send events to the host
            mListener = (OnDialogAppCategoriesSortType) activity;
            // These lists are built here because onCreateView relies on them. The order of the
            // adds is the top-to-bottom order in the one-column grid.
            mChosenSortType = new ArrayList<>();
            mSortTypes = new ArrayList<>();
            mSortTypes.add(getResources().getString(R.string.a_z));
            mSortTypes.add(getResources().getString(R.string.recently_used));
            mSortTypes.add(getResources().getString(R.string.most_used));
            mSortTypes.add(getResources().getString(R.string.recently_installed));
            mSortTypes.add(getResources().getString(R.string.last_updated));
            
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnDialogAppCategoriesSortType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A dim amount of 0 leaves the activity behind undimmed. The window background is
        // transparent when Utils.isAlphaSaturatedForStringColor returns false for the dialog
        // color, and filled with that parsed color otherwise.
        getDialog().getWindow().setDimAmount(0.0f);

        // Remove default android frame for dialog
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog))
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		else
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));

        LayoutInflater inflate = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.chose_dialog, container);
        view.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        // Set the title of the dialog
        TextView dialogTitle = (TextView) view.findViewById(R.id.titleDialog);
        dialogTitle.setText(getResources().getString(R.string.sort_app_by));
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        dialogTitle.setTextColor(Color.parseColor(Utils.appColor));

        // Set the explanation of the dialog
        TextView explanation = (TextView) view.findViewById(R.id.explanation);
        explanation.setText(getResources().getString(R.string.sort_app_by_explanation));
        explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12     * Utils.mCategoryTextRatio);
        explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));
        
        // Set grid view categories
        String chosenStringSortType = getArguments().getString("ActualSortType");
        mChosenSortType.add(chosenStringSortType);
        
        // Without usage stats, both usage-based labels are removed by value. For example, the five
        // options become the three R.string.a_z, recently_installed and last_updated entries, and
        // if the current type was most_used the chosen list is cleared and left empty.
        if (!getArguments().getBoolean("UsageStatsAvailable")) {
        	mSortTypes.remove(getResources().getString(R.string.recently_used));
        	mSortTypes.remove(getResources().getString(R.string.most_used));
        	if (mChosenSortType.contains(getResources().getString(R.string.recently_used)) 
        			|| mChosenSortType.contains(getResources().getString(R.string.most_used)))
        		mChosenSortType.clear();
        }

        mChoseAdapter = new ChoseAdapter(getActivity().getApplicationContext(), mSortTypes, mChosenSortType, ChoseAdapter.typeEnum.CATEGORY_APPS_SORT_TYPE);
        
        mDefaultCategoriesGridView = (GridView) view.findViewById(R.id.gridDialogView);
        mDefaultCategoriesGridView.setNumColumns(1);
        mDefaultCategoriesGridView.setAdapter(mChoseAdapter);
        mDefaultCategoriesGridView.setSelector(R.drawable.app_selector);
        mDefaultCategoriesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item must be a String, or this cast throws. Sending the label
				// rather than the position keeps the result correct after labels were removed.
				String item = (String) parent.getAdapter().getItem(position);
				
				mListener.onDialogAppCategoriesSortType(item);
				// The dialog stays cancelable, so closing it with back or an outside touch sends
				// no callback.
				dismiss();
			}
        });
        
        return view;
    }

    // Force the width of the dialog
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Width comes from Utils.getFrameDialogWidth while the current height is kept. This runs
        // once the dialog window exists.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // set the dialog width
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause closes the dialog, with state loss allowed since this can follow state saving,
        // so it is never restored after the host leaves the foreground.
        dismissAllowingStateLoss();
    }
    
}
