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

/**
 * Non-cancelable notice with a single OK button. The host activity must implement
 * OnAlertDialogPermissionReadExternalData, or attaching throws ClassCastException.
 */
public class AlertDialogPermissionReadExternalData extends DialogFragment {
    public static String FRAGMENT_NAME = "AlertDialogPermissionReadExternalData";

    public interface OnAlertDialogPermissionReadExternalData {
        //Parent activity implements this method to receive result
        void onAlertDialogPermissionReadExternalData(boolean showPermissionMissing);
    }

    //Reference to the Activity which implements the AlertDialogPermissionReadExternalData
    private OnAlertDialogPermissionReadExternalData mListener;

    public AlertDialogPermissionReadExternalData() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    /**
     * The flag goes into the arguments, not a field, so it survives the system re-creating the
     * fragment. It picks the message and is sent back unchanged to the listener.
     */
    public static AlertDialogPermissionReadExternalData newInstance(boolean showPermissionMissing) {
        AlertDialogPermissionReadExternalData fragment = new AlertDialogPermissionReadExternalData();
        Bundle args = new Bundle();
        //Save information for alert dialog to show to the arguments
        args.putBoolean("ShowPermissionMissing", showPermissionMissing);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        //Any code here is called before onCreateDialog

        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (OnAlertDialogPermissionReadExternalData) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AlertDialogPermissionReadExternalData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With cancel off, back and outside touches do nothing, so OK is the only way that
        // notifies the listener.
        setCancelable(false);

        getDialog().getWindow().setDimAmount(0.0f);
        //Set ColorDrawable to completely transparent (not to show dialog corners)
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            // A colour that is not alpha-saturated gets a transparent window, so only the view's
            // own background shows. Otherwise the window is filled with the same colour.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }//else

        //Create layout view saved in layout XML file
        LayoutInflater inflaterForDialog = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflater comes from the application context, so no activity theme applies. Sizes and
        // colours are set by hand below.
        View contentView = inflaterForDialog.inflate(R.layout.auto_categorize_issue_dialog, container);

        contentView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        //Message
        TextView messageText = contentView.findViewById(R.id.dialogMessage);
        // A true flag shows the "missing" text and a false flag shows the "needed" text.
        if (this.getArguments().getBoolean("ShowPermissionMissing")) {
            messageText.setText(this.getResources().getString(R.string.permission_read_ext_data_missing));
        } else {
            messageText.setText(this.getResources().getString(R.string.permission_read_ext_data_needed));
        }//else
        messageText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        messageText.setTextColor(Color.parseColor(Utils.appColor));

        //Button
        TextView button = contentView.findViewById(R.id.button);
        button.setText(this.getResources().getString(R.string.ok));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        button.setTextColor(Color.parseColor(Utils.appColor));
        button.setBackgroundResource(R.drawable.app_selector);
        //Add listener to the button
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Return the flag to activity
                AlertDialogPermissionReadExternalData.this.mListener.onAlertDialogPermissionReadExternalData(AlertDialogPermissionReadExternalData.this.getArguments().getBoolean("ShowPermissionMissing"));
                AlertDialogPermissionReadExternalData.this.dismiss();
            }//onClick
        });//setOnClickListener

        return contentView;
    }//onCreateView

    /**
     * The dialog is closed whenever the fragment pauses. The state-loss variant avoids the
     * IllegalStateException that a plain dismiss can throw once the activity has saved its state.
     * This path does not call the listener, so the host gets no answer then.
     */
    @Override
    public void onPause() {
        super.onPause();

        dismissAllowingStateLoss();
    }//onPause

}//AlertDialogPermissionReadExternalData
