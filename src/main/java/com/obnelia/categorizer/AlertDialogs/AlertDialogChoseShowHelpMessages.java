/*
 * Asks whether help messages should all be shown or all hidden, using a two-cell grid, and reports
 * the answer as a boolean. The current status arrives as a string. AllOn or AllOff preselects the
 * matching cell, while Neutral or any other value preselects nothing. onAttach builds the labels
 * in a fixed order with "on" at index 0, so the click handler turns position 0 into true.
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

public class AlertDialogChoseShowHelpMessages extends DialogFragment{
	 
	public static String FRAGMENT_NAME = "ChoseOnOffHelpMessages";
	
	/**
	 * Compared case-insensitively against the Status argument. Neutral is never tested directly;
	 * it simply matches neither branch and leaves no cell preselected.
	 */
	public static String AllOn = "All on";
	public static String AllOff = "All off";
	public static String Neutral = "Neutral";

	private OnChoseOnOffHelpMessagesListener mListener;
	/**
	 * Index 0 is all on and index 1 is all off. The preselection and the click handler both rely
	 * on this order.
	 */
	private ArrayList<String> mOnOff;	
	private ChoseAdapter mChoseAdapter;
	private GridView mOnOffGridView;
	
	public static AlertDialogChoseShowHelpMessages newInstance (String isOnOffOrNeutral) {

		AlertDialogChoseShowHelpMessages fragment = new AlertDialogChoseShowHelpMessages();
	    Bundle args = new Bundle();
	    args.putString("Status", isOnOffOrNeutral);
	    fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	mListener = (OnChoseOnOffHelpMessagesListener) activity;
	        mOnOff = new ArrayList<String>();
	        // Built here because getResources requires the fragment to be attached.
	        mOnOff.add(getResources().getString(R.string.all_on));
	        mOnOff.add(getResources().getString(R.string.all_off));

	    } 
	    catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString() + " must implement OnChoseOnOffHelpMessagesListener");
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
	    titleDialog.setText(getResources().getString(R.string.show_help_message_title_text));
	    titleDialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
	    titleDialog.setTextColor(Color.parseColor(Utils.appColor));
	    
		// Explanation text
	    TextView explanation = (TextView) rootView.findViewById(R.id.explanation); 
	    explanation.setText(getResources().getString(R.string.show_help_message_explanation_text));
	    explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
	    explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));
	    
	    String selected = null;
	    // Status must be non-null, because equalsIgnoreCase is called on it directly.
	    String onOffStatus = getArguments().getString("Status");
		if (onOffStatus.equalsIgnoreCase(AllOn)) {
			selected = mOnOff.get(0);
		} else if (onOffStatus.equalsIgnoreCase(AllOff)) {
			selected = mOnOff.get(1);
		}
	    
		List<String> selectedList = new ArrayList<String>();
		// For Neutral the selection list stays empty, so the adapter receives no preselected
		// label.
		if (null != selected) {
			selectedList.add(selected);
		}
		
	    mChoseAdapter = new ChoseAdapter(getActivity().getApplicationContext(), mOnOff, selectedList, typeEnum.ON_OFF_HELP_MESSAGES);
		
		mOnOffGridView = (GridView) rootView.findViewById(R.id.gridDialogView);
		mOnOffGridView.setNumColumns(2);
		mOnOffGridView.setAdapter(mChoseAdapter);
		mOnOffGridView.setSelector(R.drawable.app_selector);
		mOnOffGridView.setOnItemClickListener(
				new OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Position 0 (all on) reports true. Tapping all off at position 1 reports
						// false, so the host never receives a neutral answer.
						boolean onOffHelpMessage = (position == 0)? true : false;
						mListener.onChoseOnOffHelpMessagesListener(onOffHelpMessage);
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
        // The width comes from the shared dialog frame width, and the current height is kept.
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Pausing the host closes the dialog without calling the listener.
    	dismissAllowingStateLoss();
    }
	
	public interface OnChoseOnOffHelpMessagesListener{
		/**
		 * on is true when the user chose to show all help messages.
		 */
		public void onChoseOnOffHelpMessagesListener(boolean on);
	}
	
}
