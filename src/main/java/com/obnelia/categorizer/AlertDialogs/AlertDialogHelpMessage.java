/*
 * Shows one help illustration for the main, edit or search window and reports how the user closed
 * it. newInstance stores which screen to show and whether the dialog was opened from a button, and
 * onAttach binds the host as listener. onCreateView picks the title and image by comparing the
 * stored screen name to three constants. It then sets up either a single centered got-it button or
 * got-it plus never-show-again. Each button reports to the listener before dismissing, the window
 * is sized in onActivityCreated, and onPause closes the dialog.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class AlertDialogHelpMessage extends DialogFragment {

    private OnAlertDialogHelpMessage mListener;

    public static String FRAGMENT_NAME = "AlertDialogHelpMessage";

    /**
     * These are the three recognized values for the ImageType argument. Matching ignores case, so
     * "main WINDOW help" selects the same content as MainWindowHelp.
     */
    public static String MainWindowHelp = "Main window help";
    public static String EditWindowHelp = "Edit window help";
    public static String SearchWindowHelp = "Search window help";

    /**
     * The listener receives the launch flag, whether never-show-again was chosen, and the
     * ImageType string exactly as it was passed to newInstance.
     */
    public interface OnAlertDialogHelpMessage {
        void onAlertDialogHelpMessage(final boolean launchedFromButton, final boolean neverShowAgain, final String clickedWindow);
    }

    public AlertDialogHelpMessage() {
        // Empty constructor required for DialogFragment
    }

    /**
     * className must not be null, because onCreateView calls equalsIgnoreCase on it and a null
     * value throws NullPointerException. launchedFromButton decides which buttons appear.
     */
    public static AlertDialogHelpMessage newInstance(final String className, final boolean launchedFromButton) {
        AlertDialogHelpMessage frag = new AlertDialogHelpMessage();
        Bundle args = new Bundle();
        args.putString("ImageType", className);
        args.putBoolean("LaunchedFromButton", launchedFromButton);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Fails with a ClassCastException naming the activity if the host does not implement
            // OnAlertDialogHelpMessage.
            mListener = (OnAlertDialogHelpMessage) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAlertDialogHelpMessage");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Back presses and outside touches cannot close the dialog, so every close through the
        // buttons reaches the listener.
        setCancelable(false);

        getDialog().getWindow().setDimAmount(0); // No dimming behind the dialog
        // A false result from the helper gives a transparent window; otherwise the dialog color
        // fills the window. The root view gets that color either way.
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }

        // Inflate the layout for this fragment
        View rootView = ((LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_message_dialog, container);
        rootView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        TextView titleDialog = (TextView) rootView.findViewById(R.id.dialogTitle);
        // A value that matches none of the three constants leaves the title text as the layout
        // defines it; the image block below likewise sets nothing in that case.
        if (getArguments().getString("ImageType").equalsIgnoreCase(MainWindowHelp)) {
            titleDialog.setText(getResources().getString(R.string.help_title_view_1));
        }
        else if (getArguments().getString("ImageType").equalsIgnoreCase(EditWindowHelp)) {
            titleDialog.setText(getResources().getString(R.string.help_title_view_2));
        }
        else if (getArguments().getString("ImageType").equalsIgnoreCase(SearchWindowHelp)) {
            titleDialog.setText(getResources().getString(R.string.help_title_view_3));
        }
        titleDialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        titleDialog.setTextColor(Color.parseColor(Utils.appColor));

        // Uses the same case-insensitive comparison as the title, so the title and image always
        // come from the same screen.
        ImageView mImage1 = (ImageView) rootView.findViewById(R.id.dialogImage);
        if (getArguments().getString("ImageType").equalsIgnoreCase(MainWindowHelp)) {
            mImage1.setImageResource(R.drawable.help_main);
            mImage1.setContentDescription(getResources().getString(R.string.accessibility_main_help));
        }
        else if (getArguments().getString("ImageType").equalsIgnoreCase(EditWindowHelp)) {
            mImage1.setImageResource(R.drawable.help_edit);
            mImage1.setContentDescription(getResources().getString(R.string.accessibility_edit_help));
        }
        else if (getArguments().getString("ImageType").equalsIgnoreCase(SearchWindowHelp))  {
            mImage1.setImageResource(R.drawable.help_search);
            mImage1.setContentDescription(getResources().getString(R.string.accessibility_search_help));
        }

        TextView firstButton = (TextView) rootView.findViewById(R.id.firstButton);
        firstButton.setText(getResources().getString(R.string.got_it));
        firstButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        firstButton.setTextColor(Color.parseColor(Utils.appColor));
        firstButton.setBackgroundResource(R.drawable.app_selector);
        // When opened from a button, the only visible button is centered. When opened any other
        // way it is left-aligned, and the second button is shown.
        if (getArguments().getBoolean("LaunchedFromButton"))
            firstButton.setGravity(Gravity.CENTER);
        else
            firstButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        firstButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports neverShowAgain as false and passes back the launch flag and ImageType,
                // both read from the arguments at click time.
                mListener.onAlertDialogHelpMessage(getArguments().getBoolean("LaunchedFromButton"), false, getArguments().getString("ImageType"));
                dismiss();
            }
        });

        TextView secondButton = (TextView) rootView.findViewById(R.id.secondButton);
        // The never-show-again choice exists only when the dialog was not opened from a button.
        // Otherwise the second button is GONE and takes up no space.
        if (!getArguments().getBoolean("LaunchedFromButton")) {
            secondButton.setText(getResources().getString(R.string.never_show_again));
            secondButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
            secondButton.setTextColor(Color.parseColor(Utils.appColor));
            secondButton.setBackgroundResource(R.drawable.app_selector);
            secondButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uses the same callback as the first button, but with neverShowAgain set to
                    // true.
                    mListener.onAlertDialogHelpMessage(getArguments().getBoolean("LaunchedFromButton"), true, getArguments().getString("ImageType"));
                    dismiss();
                }
            });
        }
        else
            secondButton.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sizes the window to the common frame width while keeping its current height.
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }

    @Override
    public void onPause() {
        // Closes on pause without calling the listener, so neither button's choice is reported in
        // that case.
        super.onPause();
        dismissAllowingStateLoss();
    }
}
