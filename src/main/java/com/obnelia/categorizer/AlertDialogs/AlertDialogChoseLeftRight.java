/*
 * Asks whether the user is right- or left-handed using a two-cell grid and reports the answer to
 * the host activity as a boolean. onAttach binds the host and builds the two labels in a fixed
 * order. onCreateView preselects the cell matching the RightHanded argument and hands both lists
 * to a ChoseAdapter. The click handler turns the tapped position back into a boolean.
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

public class AlertDialogChoseLeftRight extends DialogFragment{
	
	public static String FRAGMENT_NAME = "ChoseLeftRightAlert";
	
	private OnChoseLeftRightListener mListener;
	/**
	 * Index 0 is right and index 1 is left. Both the preselection and the click handler depend on
	 * this order.
	 */
	private ArrayList<String> mLeftRight;	
	private ChoseAdapter mChoseAdapter;
	private GridView mLeftRightGridView;

	public static AlertDialogChoseLeftRight newInstance (boolean rightHanded) {

		AlertDialogChoseLeftRight fragment = new AlertDialogChoseLeftRight();
		Bundle args = new Bundle();
	    args.putBoolean("RightHanded", rightHanded);
	    fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	mListener = (OnChoseLeftRightListener) activity;
	        mLeftRight = new ArrayList<String>();
	        // Filled in onAttach because getResources needs the fragment to be attached to its
	        // activity.
	        mLeftRight.add(getResources().getString(R.string.right));
	        mLeftRight.add(getResources().getString(R.string.left));

	    } 
	    catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString() + " must implement OnChoseLeftRightListener");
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
        
        LayoutInflater inflate = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflate.inflate(R.layout.chose_dialog, container);

        // Content of Container layout
        rootView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

	    // The title
	    TextView titleDialog = (TextView) rootView.findViewById(R.id.titleDialog); 
	    titleDialog.setText(getResources().getString(R.string.chose_left_right_title_text));
	    titleDialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
	    titleDialog.setTextColor(Color.parseColor(Utils.appColor));
	    
		// Explanation text
	    TextView explanation = (TextView) rootView.findViewById(R.id.explanation); 
	    explanation.setText(getResources().getString(R.string.chose_left_right_explanation_text));
	    explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
	    explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));
	    
	    // Bundle.getBoolean returns false for a missing key, so a missing argument preselects
	    // left.
	    boolean rightHanded = getArguments().getBoolean("RightHanded");
	    String selected;
	    if (rightHanded) {
	    	selected = mLeftRight.get(0);
	    } else {
	    	selected = mLeftRight.get(1);
	    }
	    List<String> selectedList = new ArrayList<String>();
	    selectedList.add(selected);
	    
	    // The selected list always holds one label, so exactly one cell starts marked.
	    mChoseAdapter = new ChoseAdapter(getActivity().getApplicationContext(), mLeftRight, selectedList, typeEnum.LEFT_RIGHT_HANDED);
		
		mLeftRightGridView = (GridView) rootView.findViewById(R.id.gridDialogView);
		mLeftRightGridView.setNumColumns(2);
		mLeftRightGridView.setAdapter(mChoseAdapter);
		mLeftRightGridView.setSelector(R.drawable.app_selector);
		mLeftRightGridView.setOnItemClickListener(
				new OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Position 0 (right) gives true. Tapping the left cell at position 1
						// reports false.
						boolean rightHanded = (position == 0)? true : false;
						mListener.onChoseLeftRightListener(rightHanded);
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
        // The width comes from the shared dialog frame width, and the existing height is kept.
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Closes without reporting a choice when the host pauses.
    	dismissAllowingStateLoss();
    }
	
	public interface OnChoseLeftRightListener{
		/**
		 * Despite the parameter name, true means right-handed, matching position 0.
		 */
		public void onChoseLeftRightListener(boolean leftRight);
	}
	
}
