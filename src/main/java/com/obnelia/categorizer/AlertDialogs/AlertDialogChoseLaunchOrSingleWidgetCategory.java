/*
 * Lets the user pick one category from a two-column grid, either as the category to launch into or
 * as the category for a single widget, and passes the tapped item's text to the host activity.
 * newInstance stores the mode, the current category and the full list as arguments. onAttach binds
 * the host and creates an empty list. onCreateView copies the arguments into that list, trims it
 * according to the mode, and builds a ChoseAdapter with the current category marked as selected.
 * onActivityCreated sets the window width, and onPause closes the dialog.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.obnelia.categorizer.AdaptersAndDisplay.ChoseAdapter;
import com.obnelia.categorizer.AdaptersAndDisplay.ChoseAdapter.typeEnum;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogChoseLaunchOrSingleWidgetCategory extends DialogFragment{

	public static String FRAGMENT_NAME = "ChoseLaunchOrSingleWidgetCategory";
	/**
	 * onCreateView matches these mode strings case-insensitively. Any other mode dismisses the
	 * dialog.
	 */
	public final static String RECEIVED_FOR_LAUNCHING_CATEGORY = "For Launching Category";
	public final static String RECEIVED_FROM_SINGLE_WIDGET_CATEGORY = "For Single Widget Category";
	
	private OnChoseLaunchOrSingleWidgetCategory mListener;
	private List<String> mCategories;	
	private ChoseAdapter mChoseAdapter;
	private GridView mCategoriesGridView;
	
	/**
	 * receivedFor must be non-null, because onCreateView calls equalsIgnoreCase on it. The list is
	 * copied into mCategories, not used directly.
	 */
	public static AlertDialogChoseLaunchOrSingleWidgetCategory newInstance (String receivedFor, String actualLaunchingCategory, ArrayList<String> listOfAllCategories ) {

		AlertDialogChoseLaunchOrSingleWidgetCategory fragment = new AlertDialogChoseLaunchOrSingleWidgetCategory();
	    Bundle args = new Bundle();
	    args.putString("ReceivedFor", receivedFor);
	    args.putString("ActualLaunchingCategory", actualLaunchingCategory);
	    args.putStringArrayList("ListOfAllCategories", listOfAllCategories);
	    fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	mListener = (OnChoseLaunchOrSingleWidgetCategory) activity;
	    	// Created empty here. onCreateView fills it from the arguments before the adapter is
	    	// built.
	    	mCategories = new ArrayList<String>();
	    } 
	    catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString() + " must implement OnChoseLaunchOrSingleWidgetCategory");
	    }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      	getDialog().getWindow().setDimAmount(0);

      	// Set background of dialog
    	if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)){
        	// set background color as transparent
        	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));        		
        } else {
            // set background color of the alert dialog
        	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }
        
        LayoutInflater inflater1 = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater1.inflate(R.layout.chose_dialog, container);

        // Content of Container layout
        rootView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        // The title
        TextView titleDialog = (TextView) rootView.findViewById(R.id.titleDialog); 
		titleDialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        titleDialog.setTextColor(Color.parseColor(Utils.appColor));
		    
	    // Text for explanation
	    TextView explanation = (TextView) rootView.findViewById(R.id.explanation); 
	    explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
	    explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));
	    
		List<String> selected = new ArrayList<String>();
	    // The selection always holds exactly one entry, the category passed in as currently
	    // active.
	    selected.add(getArguments().getString("ActualLaunchingCategory"));
	    mCategories.addAll(getArguments().getStringArrayList("ListOfAllCategories"));

	    
	    String receivedFor = getArguments().getString("ReceivedFor");
	    if (receivedFor.equalsIgnoreCase(RECEIVED_FOR_LAUNCHING_CATEGORY)) {
		    titleDialog.setText(getResources().getString(R.string.launching_category_title_text));
		    explanation.setText(getResources().getString(R.string.launching_category_explanation_text));
	    	// In launching mode the first entry is dropped and trailing void entries are trimmed.
	    	// For example, [A, B, C, void, void] becomes [B, C]. At least one non-void entry must
	    	// remain after the first is removed, or the trim loop reads index -1.
	    	mCategories.remove(0);
	    	
	    	// Drop trailing void categories
	    	while (mCategories.get(mCategories.size() - 1).compareToIgnoreCase(getResources().getString(R.string.void_category)) == 0) {
	    		mCategories.remove(mCategories.size() - 1);
	    	}
	    	
	    } else if (receivedFor.equalsIgnoreCase(RECEIVED_FROM_SINGLE_WIDGET_CATEGORY)) {
		    // Only widget mode blocks back presses and outside touches. The launching-category
		    // dialog can still be cancelled.
		    this.setCancelable(false);
		    titleDialog.setText(getResources().getString(R.string.choose_widget_category));
		    explanation.setText("");		    
	    } else {
	    	// After this call onCreateView still builds and returns the grid, since nothing
	    	// returns early.
	    	dismissAllowingStateLoss();
	    }
	    
	    // Both modes use the START_UP_CATEGORY adapter type and differ only in list contents,
	    // texts and cancelability.
	    mChoseAdapter = new ChoseAdapter(getActivity().getApplicationContext(), mCategories, selected, typeEnum.START_UP_CATEGORY);
		
		mCategoriesGridView = (GridView) rootView.findViewById(R.id.gridDialogView);
		mCategoriesGridView.setNumColumns(2);
		mCategoriesGridView.setAdapter(mChoseAdapter);
		mCategoriesGridView.setSelector(R.drawable.app_selector);
		// Disabling fading keeps the scrollbar visible, which shows when the list extends beyond
		// the dialog.
		mCategoriesGridView.setScrollbarFadingEnabled(false);
		mCategoriesGridView.setOnItemClickListener(
				new OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// The item text is reported, not the position, so trimming the list in
						// launching mode does not shift what the host receives.
						mListener.onChoseLaunchOrSingleWidgetCategory((String)parent.getAdapter().getItem(position));
						dismiss();
					}
				}
		);

		return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Runs after the view exists. The width comes from the shared dialog frame width, and the
        // current height attribute is kept.
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Leaving the screen closes the dialog without calling the listener.
    	dismissAllowingStateLoss();
    }
	
	public interface OnChoseLaunchOrSingleWidgetCategory{
		public void onChoseLaunchOrSingleWidgetCategory(String category);
	}
	
}
