/*
 * Shows an issue message passed by the caller with a single OK button, then hands the caller's
 * finishApp flag back to the host. newInstance stores both values in the arguments, onAttach
 * checks that the host implements the callback, and onCreateView fills the message and wires the
 * button. The dialog cannot be cancelled, and a pause closes it without any callback.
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
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class AlertDialogAutoCategorizeIssue extends DialogFragment {

	// logic
	private OnAlertDialogAutoCategorizeIssue		mListener;
	public static String 							FRAGMENT_NAME = "AlertDialogAutoCategorizeIssue";

	/**
	 * The interface that hosting activities must implement in order to receive the callbacks
	 * of this dialog.
	 */
	public interface OnAlertDialogAutoCategorizeIssue {
		/**
		 * Echoes the finishApp value given to newInstance, leaving the host to decide what it
		 * means.
		 */
		void onAlertDialogAutoCategorizeIssue(boolean finishApp);
	}

	public static AlertDialogAutoCategorizeIssue newInstance(String issue, boolean finishApp) {
		AlertDialogAutoCategorizeIssue frag = new AlertDialogAutoCategorizeIssue();
		Bundle args = new Bundle();
		// Stored with putCharSequence, but the value is a String object, so the getString call in
		// onCreateView reads it back.
		args.putCharSequence("issue", issue);
		args.putBoolean("finishApp", finishApp);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the OnAlertDialogAutoCategorizeIssue so we can send events to the host
			mListener = (OnAlertDialogAutoCategorizeIssue) activity;

		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnAlertDialogAutoCategorizeIssue");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Non-cancelable, so OK is the only way to reach the callback.
		setCancelable(false);
		getDialog().getWindow().setDimAmount(0.0f);

		// Remove default android frame for dialog
		if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog))
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		else
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));

		LayoutInflater inflate = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflate.inflate(R.layout.auto_categorize_issue_dialog, container);
		view.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

		// Set the content of the dialog
		TextView content = (TextView) view.findViewById(R.id.dialogMessage);
		content.setText(getArguments().getString("issue"));
		// 13 * 1.2f gives 15.6 dip for the message.
		content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13     * 1.2f);
		content.setTextColor(Color.parseColor(Utils.appColor));

		// OK button
		TextView saveButton = (TextView) view.findViewById(R.id.button);
		saveButton.setText(getResources().getString(R.string.ok));
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		saveButton.setTextColor(Color.parseColor(Utils.appColor));
		saveButton.setBackgroundResource(R.drawable.app_selector);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is read from the arguments at click time, so it matches what was passed
				// to newInstance even after re-creation.
				mListener.onAlertDialogAutoCategorizeIssue(getArguments().getBoolean("finishApp"));
				dismiss();
			}
		});

		return view;
	}
	@Override
	public void onPause() {
		super.onPause();
		// Closes on any pause; the listener is not called on this path.
		dismissAllowingStateLoss();
	}



}
