/*
 * Shows a single-column list of three choices for what should happen when a new app is installed,
 * and reports the picked choice back to the hosting activity as two booleans. newInstance stores
 * the current two flags in the arguments, onAttach captures the activity as the listener and loads
 * the three choice labels, and onCreateView builds the view, marks the current choice and wires
 * the click handler. A click turns the row position back into the flag pair, calls the listener
 * and closes the dialog. onActivityCreated fixes the width, and onPause closes the dialog.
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

public class AlertDialogNewInstalledAppAction extends DialogFragment {
	/**
	 * Tag string for this fragment; nothing in this class reads it.
	 */
	public static String FRAGMENT_NAME = "ChoseNewAppNotificationSetting";

	/**
	 * Callback the hosting activity must implement; it receives the flag pair derived from the
	 * tapped row.
	 */
	public interface OnChoseNewInstalledAppAction {
		public void onChoseNewInstalledAppAction(boolean notifyAfterAutoCategorization, boolean notifyUserToManuallyCategorize);
	}

	private OnChoseNewInstalledAppAction mListener;
	/**
	 * The three choice labels in row order. The order matters because both the preselection and
	 * the click handler map the flags to the fixed indices 0, 1 and 2.
	 */
	private ArrayList<String> mActionOnNewInstalledApps;
	private GridView mOnOffNotificationGridView;

	private ChoseAdapter mChoseAdapter;

	public static AlertDialogNewInstalledAppAction newInstance(boolean notifyAfterAutoCategorization, boolean notifyUserToManuallyCategorize) {
		AlertDialogNewInstalledAppAction fragment = new AlertDialogNewInstalledAppAction();
		Bundle b = new Bundle();
		// These bundle keys are read back in onCreateView and must match exactly there; a missing
		// key reads as false.
		b.putBoolean("notifyAfterAutoCategorize", notifyAfterAutoCategorization);
		b.putBoolean("notifyUserToManuallyCategorize", notifyUserToManuallyCategorize);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast must succeed, otherwise attaching fails with a ClassCastException that
			// names the activity.
			mListener = (OnChoseNewInstalledAppAction)activity;
			// The labels are built here, before onCreateView runs, because onCreateView indexes
			// into this list to pick the preselected choice.
			mActionOnNewInstalledApps = new ArrayList<String>();
			mActionOnNewInstalledApps.add(getResources().getString(R.string.new_installed_app_action_choice_1));
			mActionOnNewInstalledApps.add(getResources().getString(R.string.new_installed_app_action_choice_2));
			mActionOnNewInstalledApps.add(getResources().getString(R.string.new_installed_app_action_choice_3));

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChoseNewInstalledAppAction");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Nothing behind the dialog is dimmed. The window background is transparent when
		// Utils.isAlphaSaturatedForStringColor rejects the dialog color, and is that color
		// otherwise.
		getDialog().getWindow().setDimAmount(0f);
		if(!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)){
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}else{
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
		}

		//create the view to the dialog
		LayoutInflater layoutinflater = (LayoutInflater) getActivity().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view =  layoutinflater.inflate(R.layout.chose_dialog, container);
		view.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));
		TextView txtTitle = (TextView) view.findViewById(R.id.titleDialog);
		txtTitle.setText(getResources().getString(R.string.new_installed_app_action));
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
		txtTitle.setTextColor(Color.parseColor(Utils.appColor));

		TextView textViewExplanation1 = (TextView) view.findViewById(R.id.explanation);
		textViewExplanation1.setText(getResources().getString(R.string.new_installed_app_action_explanation));
		textViewExplanation1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f * Utils.mCategoryTextRatio);
		textViewExplanation1.setTextColor(Color.parseColor(Utils.neutralTextColor));

		String selected;
		// The manual flag wins. With auto=true and manual=true, index 2 is selected; with
		// auto=true and manual=false, index 0; with both false, index 1.
		if(getArguments().getBoolean("notifyUserToManuallyCategorize")){
			selected = mActionOnNewInstalledApps.get(2);
		}else if(getArguments().getBoolean("notifyAfterAutoCategorize")){
			selected = mActionOnNewInstalledApps.get(0);
		}else{
			selected = mActionOnNewInstalledApps.get(1);
		}

		List<String> listOfOptionSelected = new ArrayList<String>();
		listOfOptionSelected.add(selected);
		// The selected list holds exactly one label, the current choice.
		mChoseAdapter = new ChoseAdapter (getActivity().getApplicationContext(), mActionOnNewInstalledApps, listOfOptionSelected, ChoseAdapter.typeEnum.NEW_INSTALLED_APP_ACTION);
		mOnOffNotificationGridView = (GridView) view.findViewById(R.id.gridDialogView);
		mOnOffNotificationGridView.setNumColumns(1);
		mOnOffNotificationGridView.setAdapter(mChoseAdapter);
		mOnOffNotificationGridView.setSelector(R.drawable.app_selector);
		mOnOffNotificationGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {

				// This is the reverse mapping: row 0 sends (true, false), row 2 sends (false,
				// true), and row 1 leaves both false. The pair (true, true) is therefore never
				// sent back.
				boolean notifyAfterAutoCategorization = false;
				boolean notifyUserToManuallyCategorize = false;

				if(position == 0){
					notifyAfterAutoCategorization = true;
				}else if(position == 2){
					notifyUserToManuallyCategorize = true;
				}
				mListener.onChoseNewInstalledAppAction(notifyAfterAutoCategorization, notifyUserToManuallyCategorize);				
				// The listener is called before dismiss, so the result is delivered while the
				// fragment is still attached.
				dismiss();	
			}
		});

		return view;
	}

	@Override 
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		// The width comes from Utils.getFrameDialogWidth, and the height already in the window
		// attributes is kept. This runs once the dialog window exists.
		getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height); 
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog closes whenever the fragment pauses, so it does not survive leaving the
		// screen. The state-loss variant lets the dismiss go through even after the activity state
		// has been saved.
		dismissAllowingStateLoss();
	}
}
