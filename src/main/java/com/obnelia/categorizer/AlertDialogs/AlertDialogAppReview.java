/*
 * Asks the user to review the app through a three-button dialog and reports the answer to the host
 * activity as one of three constant strings. onAttach checks that the host implements
 * OnDialogAppReview and records the screen width in pixels. onCreateView fills the title, message
 * and buttons from string resources and makes the dialog non-cancelable. Each button sends its
 * constant and closes the dialog. onActivityCreated sizes the window from the recorded width, and
 * any pause closes the dialog with no callback.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obnelia.categorizer.MainActivity;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class AlertDialogAppReview extends DialogFragment {

    // Log Tag
    private static final String TAG = MainActivity.class.getSimpleName();

    // Choose
    public static String INTERNAL_REVIEW_LATER = "Review Later";
    /**
     * The host gets these fixed values rather than the localized button text, so its comparisons
     * do not depend on the device language.
     */
    public static String INTERNAL_REVIEW_NEVER = "Review Never";
    public static String INTERNAL_REVIEW_NOW = "Review Now";

    // logic
    private int mDeviceWidth;
    private OnDialogAppReview mListener;
    public static String FRAGMENT_NAME = "DialogAppReview";

    /**
     * The interface that hosting activities must implement in order to receive the callbacks
     * of this dialog.
     */
    public interface OnDialogAppReview {
        void onDialogAppReview(String review);
    }

    /**
     * No arguments are needed, because every text comes from resources.
     */
    public static AlertDialogAppReview newInstance() {
        return new AlertDialogAppReview();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnDialogAppReview so we can send events to the host
            mListener = (OnDialogAppReview) activity;

            // Measure screen width to set dialog width
            DisplayMetrics metrics = new DisplayMetrics();
            // The width in pixels of the default display is read while attaching.
            // onActivityCreated needs it later, so attach must come first.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mDeviceWidth = metrics.widthPixels;

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnDialogAppReview");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Non-cancelable, so back and outside touches do nothing. Only a button sends an answer,
        // and a pause closes the dialog silently.
        setCancelable(false);
        getDialog().getWindow().setDimAmount(0.0f);

        // Remove default android frame for dialog
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog))
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        else
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));

        LayoutInflater inflate = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.generic_dialog_three_buttons, container);
        view.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        // Set the title of the dialog
        TextView dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
        dialogTitle.setText(getResources().getString(R.string.review_app));
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        dialogTitle.setTextColor(Color.parseColor(Utils.appColor));

        // Set the content of the dialog
        TextView content = (TextView) view.findViewById(R.id.dialogMessage);
        content.setText(getResources().getString(R.string.review_app_explanation));
        // 12 * 1.2f gives 14.4 dip, the same size as the three buttons.
        content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12    * 1.2f);
        content.setTextColor(Color.parseColor(Utils.appColor));

        // First button
        TextView okButton = (TextView) view.findViewById(R.id.firstButton);
        okButton.setText(getResources().getString(R.string.yes));
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12  * 1.2f);
        okButton.setTextColor(Color.parseColor(Utils.appColor));
        okButton.setBackgroundResource(R.drawable.app_selector);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Yes" maps to INTERNAL_REVIEW_NOW; the callback runs before the dialog is
                // dismissed.
                mListener.onDialogAppReview(INTERNAL_REVIEW_NOW);
                dismiss();
            }
        });

        // Second button
        TextView cancelButton = (TextView) view.findViewById(R.id.secondButton);
        cancelButton.setText(getResources().getString(R.string.later));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12  * 1.2f);
        cancelButton.setTextColor(Color.parseColor(Utils.appColor));
        cancelButton.setBackgroundResource(R.drawable.app_selector);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Later" maps to INTERNAL_REVIEW_LATER.
                mListener.onDialogAppReview(INTERNAL_REVIEW_LATER);
                dismiss();
            }
        });

        // Third button
        TextView neverButton = (TextView) view.findViewById(R.id.thirdButton);
        neverButton.setText(getResources().getString(R.string.never));
        neverButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        neverButton.setTextColor(Color.parseColor(Utils.appColor));
        neverButton.setBackgroundResource(R.drawable.app_selector);
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Never" maps to INTERNAL_REVIEW_NEVER.
                mListener.onDialogAppReview(INTERNAL_REVIEW_NEVER);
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
        // set the dialog width
        params.width = (int) (mDeviceWidth * Utils.WIDTH_PERCENTAGE);
        getDialog().getWindow().setLayout(params.width, params.height);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes on any pause without calling the listener, allowing state loss because this may
        // come after state is saved.
        dismissAllowingStateLoss();
    }

}
