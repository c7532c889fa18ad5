/*
 * Shows a dialog offering three ways to handle automatic categorization and reports the tapped
 * choice to the host activity as one of three string constants. onAttach binds the host as the
 * callback target. onCreateView then styles the window, fills the title, the explanation and three
 * option rows, and wires each row to report its constant and close the dialog. Back presses and
 * outside touches are ignored. onPause closes the dialog without reporting anything, so leaving
 * the screen ends it with no choice made.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class AlertDialogChoseAutoCategorizeAction extends DialogFragment{

	public static String FRAGMENT_NAME = "AlertDialogChoseAutoCategorizeAction";
	
	/**
	 * These are the only values the callback ever receives, one per row. Listeners should compare
	 * against these fields, not their literal text.
	 */
	public static String CATEGORIZE_NOW = "categorize now";
	public static String CATEGORIZE_LATER = "categorize later";
	public static String CATEGORIZE_NEVER = "categorize never";
	
	/**
	 * Set in onAttach, which the framework runs before onCreateView. The row click handlers can
	 * therefore call it without a null check.
	 */
	private OnAlertDialogChoseAutoCategorizeAction mListener;
	
	/**
	 * No arguments Bundle is attached, so nothing about the dialog's state is saved or restored.
	 */
	public static AlertDialogChoseAutoCategorizeAction newInstance () {

		AlertDialogChoseAutoCategorizeAction fragment = new AlertDialogChoseAutoCategorizeAction();
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    // The host activity must implement the nested interface. A failed cast is rethrown with a
	    // message naming the interface, so the mistake shows up at attach time instead of on the
	    // first click.
	    try {
	    	mListener = (OnAlertDialogChoseAutoCategorizeAction) activity;
	    } 
	    catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString() + " must implement OnAlertDialogChoseAutoCategorizeAction");
	    }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// With cancel disabled, the only ways out are tapping one of the three rows or the host
    	// pausing, which onPause handles.
    	setCancelable(false);
    	// A dim amount of 0 leaves the screen behind the dialog undarkened.
    	getDialog().getWindow().setDimAmount(0);
    	      	
    	// Set background of dialog
    	if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)){
        	// set background color as transparent
        	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));        		
        } else {
            // set background color of the window
        	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }
        
        // The inflater comes from the application context rather than the inflater parameter.
        // Layout attributes therefore resolve against the application's theme, not the activity's.
        LayoutInflater inflate = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The two-argument inflate attaches the layout to container when container is non-null and
        // then returns container itself, so rootView is the layout root only when container is
        // null.
        View rootView = inflate.inflate(R.layout.auto_categorize_chose_action, container);
        
        // Content of Container layout
        rootView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        // The auto_categorize_chose_action title
        TextView auto_categorize_title = (TextView) rootView.findViewById(R.id.title); 
        auto_categorize_title.setText(getResources().getString(R.string.auto_categorize_title_text));
        // 12 × 1.3 gives 15.6 dip, slightly larger than the 12 dip row titles below.
        auto_categorize_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.3f);
        // Color.parseColor throws IllegalArgumentException if the shared color string cannot be
        // parsed. Every styling line here depends on those strings being valid.
        auto_categorize_title.setTextColor(Color.parseColor(Utils.appColor));
	    
		// Explanation text
        TextView auto_categorize_explanation = (TextView) rootView.findViewById(R.id.explanation);
	    auto_categorize_explanation.setText(getResources().getString(R.string.auto_categorize_explanation_text));
	    // Explanation texts scale with the shared category text ratio. At a ratio of 1 they match
	    // the fixed 12 dip row titles.
	    auto_categorize_explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
	    auto_categorize_explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));
	    
	    // Categorize Now
	    TextView categorizeNowTitle = (TextView) rootView.findViewById(R.id.categorizeNowTitle);
	    categorizeNowTitle.setText(getResources().getString(R.string.categorize_now_title));
	    categorizeNowTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
	    categorizeNowTitle.setTextColor(Color.parseColor(Utils.appColor));
	    TextView categorizeNowExplanation = (TextView) rootView.findViewById(R.id.categorizeNowExplanation);
	    categorizeNowExplanation.setText(getResources().getString(R.string.categorize_now_explanation));
	    categorizeNowExplanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
	    categorizeNowExplanation.setTextColor(Color.parseColor(Utils.neutralTextColor));
	    // Each option row gets the selector drawable that the grid dialogs also use. The whole row
	    // is the click target, not just its title.
	    rootView.findViewById(R.id.categorizeNow).setBackgroundResource(R.drawable.app_selector);
	    rootView.findViewById(R.id.categorizeNow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The listener is called before dismiss, so the host reacts while this fragment is
				// still attached.
				mListener.onAlertDialogChoseAutoCategorizeAction(CATEGORIZE_NOW);
				dismiss();
			}
	    });
	    
	    // Categorize Later
	    TextView categorizeLaterTitle = (TextView) rootView.findViewById(R.id.categorizeLaterTitle);
	    categorizeLaterTitle.setText(getResources().getString(R.string.categorize_later_title));
	    categorizeLaterTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
	    categorizeLaterTitle.setTextColor(Color.parseColor(Utils.appColor));
	    TextView categorizeLaterExplanation = (TextView) rootView.findViewById(R.id.categorizeLaterExplanation);
	    categorizeLaterExplanation.setText(getResources().getString(R.string.categorize_later_explanation));
	    categorizeLaterExplanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
	    categorizeLaterExplanation.setTextColor(Color.parseColor(Utils.neutralTextColor));
	    rootView.findViewById(R.id.categorizeLater).setBackgroundResource(R.drawable.app_selector);
	    rootView.findViewById(R.id.categorizeLater).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same pattern as the first row: report CATEGORIZE_LATER, then close.
				mListener.onAlertDialogChoseAutoCategorizeAction(CATEGORIZE_LATER);
				dismiss();
			}
	    });
	    
	    // Categorize Never
	    TextView categorizeNeverTitle = (TextView) rootView.findViewById(R.id.categorizeNeverTitle);
	    categorizeNeverTitle.setText(getResources().getString(R.string.categorize_never_title));
	    categorizeNeverTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
	    categorizeNeverTitle.setTextColor(Color.parseColor(Utils.appColor));
	    TextView categorizeNeverExplanation = (TextView) rootView.findViewById(R.id.categorizeNeverExplanation);
	    categorizeNeverExplanation.setText(getResources().getString(R.string.categorize_never_explanation));
	    categorizeNeverExplanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio);
	    categorizeNeverExplanation.setTextColor(Color.parseColor(Utils.neutralTextColor));
	    rootView.findViewById(R.id.categorizeNever).setBackgroundResource(R.drawable.app_selector);
	    rootView.findViewById(R.id.categorizeNever).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same pattern: report CATEGORIZE_NEVER, then close.
				mListener.onAlertDialogChoseAutoCategorizeAction(CATEGORIZE_NEVER);
				dismiss();
			}
	    });
	    
	    return rootView;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The allowing-state-loss variant removes the dialog even if the host's state has already
    	// been saved, where plain dismiss could throw.
    	dismissAllowingStateLoss();
    }
    
	/**
	 * Implemented by the host activity. It receives exactly one of the three public constants per
	 * tap.
	 */
	public interface OnAlertDialogChoseAutoCategorizeAction{
		public void onAlertDialogChoseAutoCategorizeAction(String choice);
	}
}
