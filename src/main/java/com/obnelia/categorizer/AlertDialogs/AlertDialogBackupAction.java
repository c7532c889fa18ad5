/*
 * Offers a choice between creating a backup and restoring one, and reports it to the host as a
 * boolean. newInstance stores the last backup and restore times plus a backup-available flag.
 * onAttach checks the host implements OnChoseBackupListener and builds the two action labels.
 * onCreateView turns the times into status lines under the explanation text and shows the actions
 * side by side in a two-column grid. A click sends true for the first cell and false otherwise;
 * the window width is then set, and any pause closes the dialog.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlertDialogBackupAction extends DialogFragment {

	// UI references
	private GridView                                                                mBackupActionGridView;

	// logic
	private ChoseAdapter                                                            mChoseAdapter;
	/**
	 * Index 0 is create and index 1 is restore. The click handler depends on this order.
	 */
	private ArrayList<String>                                                       mAction;
	private OnChoseBackupListener                                                   mListener;
	public static String                                                            FRAGMENT_NAME = "ChoseBackupAlert";

	/**
	 * The interface that hosting activities must implement in order to receive the callbacks
	 * of this dialog.
	 */
	public interface OnChoseBackupListener {
		/**
		 * true means create a backup and false means restore.
		 */
		void onChoseBackupListener(boolean create);                                                // FIXME many methods in the interface ?
	}

	/**
	 * A negative time is treated as "never" when the text is built; 0 and above are formatted as
	 * dates.
	 */
	public static AlertDialogBackupAction newInstance(long timeLastBackupMillisec, long timeLastRestoreMillisec, boolean isBackupAvailable) {
		AlertDialogBackupAction frag = new AlertDialogBackupAction();
		Bundle args = new Bundle();
		args.putLong("TimeLastBackupMillisec", timeLastBackupMillisec);
		args.putLong("TimeLastRestoreMillisec", timeLastRestoreMillisec);
		args.putBoolean("BackupExists", isBackupAvailable);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the OnChoseBackupListener so we can send events to the host
			mListener = (OnChoseBackupListener) activity;
			mAction = new ArrayList<>();
			mAction.add(getResources().getString(R.string.backup_create));
			mAction.add(getResources().getString(R.string.backup_restore));

		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnChoseBackupListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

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
		dialogTitle.setText(getResources().getString(R.string.backup));
		dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		dialogTitle.setTextColor(Color.parseColor(Utils.appColor));

		SimpleDateFormat titleDateFormat = new SimpleDateFormat("yyyy/MM/dd    HH:mm:ss      ");
		long timeLastBackup = getArguments().getLong("TimeLastBackupMillisec");
		// Three cases in order. A negative time gives the never-created text. Otherwise, a false
		// BackupExists gives the not-available text. Otherwise the date is formatted, for example
		// "2020/01/05    14:03:09      " followed by the create_backup_date text. A value of -1
		// therefore shows "never" even when BackupExists is false.
		String lastBackup = timeLastBackup < 0 ? getResources().getString(R.string.backup_never_created) :
				!getArguments().getBoolean("BackupExists") ? getResources().getString(R.string.backup_not_available_for_this_DB_version) :
				titleDateFormat.format(new Date(getArguments().getLong("TimeLastBackupMillisec"))) + getResources().getString(R.string.create_backup_date);
		long timeLastRestore = getArguments().getLong("TimeLastRestoreMillisec");
		// Same scheme for restores, but with no availability check: negative gives never_restored,
		// otherwise the formatted date plus restore_date.
		String lastRestore = timeLastRestore < 0 ? getResources().getString(R.string.never_restored) : titleDateFormat.format(new Date(getArguments().getLong("TimeLastRestoreMillisec"))) + getResources().getString(R.string.restore_date);

		// Set the explanation of the dialog
		TextView explanation = (TextView) view.findViewById(R.id.explanation);
		explanation.setText(getResources().getString(R.string.backup_explanation_text) + "\n\n" + lastBackup + "\n" + lastRestore);
		explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12     * Utils.mCategoryTextRatio);
		explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));



		// Set grid view categories
		ArrayList<String> chosenAction = new ArrayList<>();

		// The selection list is empty, so neither action starts marked.
		mChoseAdapter = new ChoseAdapter(getActivity().getApplicationContext(), mAction, chosenAction, ChoseAdapter.typeEnum.BACKUP_ACTION);

		mBackupActionGridView = (GridView) view.findViewById(R.id.gridDialogView);
		// Two columns put both actions on one row.
		mBackupActionGridView.setNumColumns(2);
		mBackupActionGridView.setAdapter(mChoseAdapter);

		mBackupActionGridView.setSelector(R.drawable.app_selector);
		mBackupActionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is create, so any other position, here only restore, sends false.
				// Back or an outside touch sends nothing.
				mListener.onChoseBackupListener(position == 0 ? true : false);
				dismiss();
			}
		});

		return view;
	}

	// Force the width of the dialog
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes on any pause without a callback, allowing state loss.
		dismissAllowingStateLoss();
	}

}
