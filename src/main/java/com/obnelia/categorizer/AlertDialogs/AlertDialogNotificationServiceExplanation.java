/*
 * Explains the notification service and offers two buttons, a plain acknowledgement and a request
 * to open settings, then tells the hosting activity whether settings should be shown. onAttach
 * captures the listener and loads the two labels, and onCreateView builds the two-column grid and
 * maps the tapped position to a boolean. onCancel reports false when the user cancels. Pausing
 * closes the dialog without calling the listener.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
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

public class AlertDialogNotificationServiceExplanation extends DialogFragment {
	public static String FRAGMENT_NAME = "ChoseShowNotificationSettings";

	/**
	 * Callback the hosting activity must implement; true means the settings should be shown.
	 */
	public interface OnChoseShowNotificationSettingsListener {
		public void onChoseShowNotificationSettingsListener(boolean newShowNotificationSetting);
	}

	private OnChoseShowNotificationSettingsListener mListener;
	/**
	 * Labels in grid order. Index 1 is the only one that becomes true.
	 */
	private ArrayList<String> mAction;
	private GridView mActionGridView;

	private ChoseAdapter mChoseAdapter;

	/**
	 * No arguments are needed, because all text comes from resources.
	 */
	public static AlertDialogNotificationServiceExplanation newInstance() {
		AlertDialogNotificationServiceExplanation fragment = new AlertDialogNotificationServiceExplanation();

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast must succeed, otherwise attaching fails with a ClassCastException that
			// names the activity.
			mListener = (OnChoseShowNotificationSettingsListener)activity;
			mAction = new ArrayList<String>();
			mAction.add(getResources().getString(R.string.ok));
			mAction.add(getResources().getString(R.string.notification_service_explanation_show_settings));

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChoseShowNotificationSettingsListener");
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
		// The title may wrap onto as many as three lines.
		txtTitle.setMaxLines(3);
		txtTitle.setText(getResources().getString(R.string.notification_service_explanation_title));
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
		txtTitle.setTextColor(Color.parseColor(Utils.appColor));

		TextView textViewExplanation1 = (TextView) view.findViewById(R.id.explanation);
		textViewExplanation1.setText(getResources().getString(R.string.notification_service_explanation_explanation));
		textViewExplanation1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f * Utils.mCategoryTextRatio);
		textViewExplanation1.setTextColor(Color.parseColor(Utils.neutralTextColor));


		// An empty list is passed as the selected options, so none of them starts in it.
		ArrayList<String> listOfOptionSelected = new ArrayList<String>();
		mChoseAdapter = new ChoseAdapter(getActivity().getApplicationContext(), mAction, listOfOptionSelected, ChoseAdapter.typeEnum.BACKUP_ACTION);
		mActionGridView = (GridView) view.findViewById(R.id.gridDialogView);
		mActionGridView.setNumColumns(2);
		mActionGridView.setAdapter(mChoseAdapter);
		mActionGridView.setSelector(R.drawable.app_selector);
		mActionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {

				boolean showNotificationSetting = false;

				// Only position 1 gives true; position 0 gives false.
				if(position == 1){
					showNotificationSetting = true;
				}

				mListener.onChoseShowNotificationSettingsListener(showNotificationSetting);				
				// The listener is called before dismiss, so the choice is delivered while the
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
		// The dialog closes whenever the fragment pauses. The state-loss variant lets the dismiss
		// go through even after the activity state has been saved.
		dismissAllowingStateLoss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// This dialog stays cancelable, so a back press or a tap outside is reported here as
		// declining the settings, before the base class handles the cancel.
		mListener.onChoseShowNotificationSettingsListener(false);
		super.onCancel(dialog);
	}
}
