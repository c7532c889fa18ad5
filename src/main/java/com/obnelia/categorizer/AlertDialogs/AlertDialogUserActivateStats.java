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
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

/**
 * Non-cancelable usage-access prompt with three choices. Each button sends one flag pair to the
 * host and then closes the dialog.
 */
public class AlertDialogUserActivateStats extends DialogFragment {
    public static String FRAGMENT_NAME = "UserActivateStats";

    /**
     * The arguments are (neverShowAgain, goToSettings). The buttons send only (false, false),
     * (false, true) or (true, false), never both true.
     */
    public interface OnUserActivateStats {
        //Parent activity implements this method to receive result
        void onUserActivateStats(boolean neverShowAgain, boolean goToSettings);
    }

    //Reference to the Activity which implements the AlertDialogUserActivateStats
    private OnUserActivateStats mListener;

    public AlertDialogUserActivateStats() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public static AlertDialogUserActivateStats newInstance() {
        AlertDialogUserActivateStats fragment = new AlertDialogUserActivateStats();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        //Any code here is called before onCreateDialog

        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (OnUserActivateStats) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnUserActivateStats");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back and outside touches are ignored, so the host always receives one of the three pairs
        // unless the dialog is paused.
        setCancelable(false);

        getDialog().getWindow().setDimAmount(0.0f);
        //Set ColorDrawable to completely transparent (not to show dialog corners)
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }//else

        //Create layout view saved in layout XML file
        LayoutInflater inflaterForDialog = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflaterForDialog.inflate(R.layout.generic_dialog_three_buttons, container);

        contentView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        //Title of dialog
        TextView title = contentView.findViewById(R.id.dialogTitle);
        title.setText(this.getResources().getString(R.string.usage_access_title_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        title.setTextColor(Color.parseColor(Utils.appColor));

        //Message
        TextView message = contentView.findViewById(R.id.dialogMessage);
        message.setText(this.getResources().getString(R.string.usage_access_explanation_text));
        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        message.setTextColor(Color.parseColor(Utils.appColor));

        //The button Got It
        TextView button1 = contentView.findViewById(R.id.firstButton);
        button1.setText(this.getResources().getString(R.string.got_it));
        button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        button1.setTextColor(Color.parseColor(Utils.appColor));
        //Add selector to the button
        button1.setBackgroundResource(R.drawable.app_selector);
        //Add listener to the button
        button1.setOnClickListener(new View.OnClickListener() {
            // Got It sends both flags as false and only closes the dialog.
            public void onClick(View v) {
                // Return choice to activity
                AlertDialogUserActivateStats.this.mListener.onUserActivateStats(false, false);
                AlertDialogUserActivateStats.this.dismiss();
            }//onClick
        });//setOnClickListener

        //The button Go to Settings
        TextView button2 = contentView.findViewById(R.id.secondButton);
        button2.setText(this.getResources().getString(R.string.go_to_settings));
        button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        button2.setTextColor(Color.parseColor(Utils.appColor));
        //Add selector to the button
        button2.setBackgroundResource(R.drawable.app_selector);
        //Add listener to the button
        button2.setOnClickListener(new View.OnClickListener() {
            // Go to Settings sends goToSettings as true. Opening the settings screen is left to
            // the host.
            public void onClick(View v) {
                // Return choice to activity
                AlertDialogUserActivateStats.this.mListener.onUserActivateStats(false, true);
                AlertDialogUserActivateStats.this.dismiss();
            }//onClick
        });//setOnClickListener

        //The button Never Show Again
        TextView button3 = contentView.findViewById(R.id.thirdButton);
        button3.setText(AlertDialogUserActivateStats.this.getResources().getString(R.string.never_show_again));
        button3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        button3.setTextColor(Color.parseColor(Utils.appColor));
        //Add selector to the button
        button3.setBackgroundResource(R.drawable.app_selector);
        //Add listener to the button
        button3.setOnClickListener(new View.OnClickListener() {
            // Never Show Again sends neverShowAgain as true and goToSettings as false.
            public void onClick(View v) {
                // Return choice to activity
                AlertDialogUserActivateStats.this.mListener.onUserActivateStats(true, false);
                AlertDialogUserActivateStats.this.dismiss();
            }//onClick
        });//setOnClickListener

        return contentView;
    }//onCreateView

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The width is set after super has put the view into the dialog. The height stays as the
        // window had it.
        super.onActivityCreated(savedInstanceState);

        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), layoutParams.height);
    }//onActivityCreated

    @Override
    public void onPause() {
        // Pausing closes the prompt without any callback, so none of the three choices is
        // reported.
        super.onPause();

        dismissAllowingStateLoss();
    }//onPause
}//AlertDialogUserActivateStats
