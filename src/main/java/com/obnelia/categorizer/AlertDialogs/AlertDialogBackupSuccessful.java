/*
 * Shows a caller-supplied message with an OK button that only closes the dialog. It takes no
 * listener, so the host needs no interface. newInstance stores the text, and onCreateView fills
 * the shared issue layout with it. The dialog cannot be cancelled, so OK or a pause is the only
 * way it closes.
 */
package com.obnelia.categorizer.AlertDialogs;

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

public class AlertDialogBackupSuccessful extends DialogFragment {

	public static String 							FRAGMENT_NAME = "AlertDialogBackupSuccessful";
	
	/**
	 * The text is stored under the key "path" and read back with getString. This works because the
	 * stored object is a String.
	 */
	public static AlertDialogBackupSuccessful newInstance(String text) {
		AlertDialogBackupSuccessful frag = new AlertDialogBackupSuccessful();
		Bundle args = new Bundle();
    	args.putCharSequence("path", text);
    	frag.setArguments(args);
        return frag;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Non-cancelable, so back and outside touches leave it open until OK is pressed.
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
		content.setText(getArguments().getString("path"));
		content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12     * 1.2f);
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
				dismiss();
			}
		});

		return view;
	}
	@Override
	public void onPause() {
		super.onPause();
		// Any pause closes the dialog, so it does not come back when the host resumes.
		dismiss();
	}



}
