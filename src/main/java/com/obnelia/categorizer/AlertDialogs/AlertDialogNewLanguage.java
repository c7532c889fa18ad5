/*
 * Shows the current categories in a two-column grid, lets the user toggle any of them on or off,
 * and hands the kept set to the hosting activity when OK is tapped. newInstance puts the category
 * list in the arguments, onAttach captures the listener and creates the two working lists, and
 * onCreateView copies the categories in, builds the grid over both lists and wires the toggle and
 * OK handlers. The kept list is shared with the adapter, so each toggle shows in the grid after
 * notifyDataSetChanged. The user cannot cancel the dialog, so OK is the only path that calls the
 * listener; pausing closes it without reporting.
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

public class AlertDialogNewLanguage extends DialogFragment {
	public static String FRAGMENT_NAME = "AlertDialogNewLanguage";

	/**
	 * Callback the hosting activity must implement; it receives the categories the user chose to
	 * keep.
	 */
	public interface OnKeepCategories {
		public void onKeepCategories(List<String> keepCategories);
	}

	private OnKeepCategories mListener;
	/**
	 * Every category shown, in grid order. It is filled from the arguments in onCreateView.
	 */
	private List<String> mActualCategories;
	private GridView mCategoriesGridView;
	/**
	 * Categories the user chose to keep. It starts empty on each attach and is the same list
	 * instance that is passed to the adapter and to the listener.
	 */
	private List<String> mKeepCategories;

	private ChoseAdapter mChoseAdapter;

	public static AlertDialogNewLanguage newInstance(ArrayList<String> actualCategories) {
		AlertDialogNewLanguage fragment = new AlertDialogNewLanguage();
		Bundle b = new Bundle();
		// This key is read back in onCreateView and must match exactly there.
		b.putStringArrayList("ListOfAllCategories", actualCategories);
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast must succeed, otherwise attaching fails with a ClassCastException that
			// names the activity.
			mListener = (OnKeepCategories)activity;
			mActualCategories = new ArrayList<String>();
			mKeepCategories = new ArrayList<String>();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnKeepCategories");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Back presses and taps outside do not close this dialog.
		setCancelable(false);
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
		View view =  layoutinflater.inflate(R.layout.chose_dialog_with_ok_button, container);
		view.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));
		TextView txtTitle = (TextView) view.findViewById(R.id.titleDialog);
		txtTitle.setText(getResources().getString(R.string.new_language_title));
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
		txtTitle.setTextColor(Color.parseColor(Utils.appColor));

		TextView textViewExplanation1 = (TextView) view.findViewById(R.id.explanation);
		textViewExplanation1.setText(getResources().getString(R.string.new_language_explanation));
		textViewExplanation1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f * Utils.mCategoryTextRatio);
		textViewExplanation1.setTextColor(Color.parseColor(Utils.neutralTextColor));


		mActualCategories.addAll(getArguments().getStringArrayList("ListOfAllCategories"));

		// The adapter gets mKeepCategories itself, so the toggles below change what the grid
		// shows.
		mChoseAdapter = new ChoseAdapter (getActivity().getApplicationContext(), mActualCategories, mKeepCategories, ChoseAdapter.typeEnum.START_UP_CATEGORY);
		mCategoriesGridView = (GridView) view.findViewById(R.id.gridDialogView);
		mCategoriesGridView.setNumColumns(2);
		mCategoriesGridView.setAdapter(mChoseAdapter);
		mCategoriesGridView.setSelector(R.drawable.app_selector);
		// The scrollbar stays visible, which hints that a long category list scrolls.
		mCategoriesGridView.setScrollbarFadingEnabled(false);
		mCategoriesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {

				// For example, the first tap on "Games" adds it. On the second tap remove returns
				// true, so it is dropped instead of being added again, and taps never put it in
				// twice.
				String item = (String) parent.getAdapter().getItem(position);
				// A tap keeps the category, and a second tap on it takes it off again.
				if (!mKeepCategories.remove(item)) {
					mKeepCategories.add(item);
				}
				// The grid is redrawn so the new kept state shows at once.
				mChoseAdapter.notifyDataSetChanged();
			}
		});

		TextView okButton = (TextView) view.findViewById(R.id.ok_button);
		okButton.setText(getResources().getString(R.string.ok));
		// 12 × 1.2 gives 14.4 dip for the OK label.
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
		okButton.setTextColor(Color.parseColor(Utils.appColor));
		okButton.setBackgroundResource(R.drawable.app_selector);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The listener gets the live list, which is empty if nothing was tapped.
				mListener.onKeepCategories(mKeepCategories);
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
		// The dialog closes whenever the fragment pauses, without calling the listener. The
		// state-loss variant lets the dismiss go through even after the activity state has been
		// saved.
		dismissAllowingStateLoss();
	}
}
