package com.obnelia.categorizer.AlertDialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
 * Non-cancelable disclosure whose OK button works only after a forced wait of ten seconds.
 */
public class AlertDialogProminentDisclosure extends DialogFragment {
    public static String FRAGMENT_NAME = "AlertDialogProminentDisclosure";

    public interface OnAlertDialogProminentDisclosure {
        //Parent activity implements this method to receive result
        void onAlertDialogProminentDisclosure();
    }

    //Reference to the Activity which implements the AlertDialogProminentDisclosure
    private OnAlertDialogProminentDisclosure mListener;

    public AlertDialogProminentDisclosure() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    /**
     * No arguments are needed, because the message is fixed.
     */
    public static AlertDialogProminentDisclosure newInstance() {
        AlertDialogProminentDisclosure fragment = new AlertDialogProminentDisclosure();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        //Any code here is called before onCreateDialog

        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mListener = (OnAlertDialogProminentDisclosure) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AlertDialogProminentDisclosure");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back and outside touches are ignored, so the user has to sit out the wait and press OK.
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
        View contentView = inflaterForDialog.inflate(R.layout.auto_categorize_issue_dialog, container);

        contentView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        //Message
        TextView messageText = contentView.findViewById(R.id.dialogMessage);
        messageText.setText(this.getResources().getString(R.string.prominent_disclosure));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        messageText.setTextColor(Color.parseColor(Utils.appColor));

        //Button
        final TextView button = contentView.findViewById(R.id.button);
        button.setText(this.getResources().getString(R.string.ok));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        button.setTextColor(Color.parseColor(Utils.appColor));
        button.setBackgroundResource(R.drawable.app_selector);
        //Make button initially faded
        button.setAlpha(0.3f);
        //Add listener to the button
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are ignored until alpha reaches at least 0.99. The button starts at 0.3, so
                // any tap in the first 10000 ms, or during the fade, does nothing.
                if (button.getAlpha() >= 0.99f) {
                    AlertDialogProminentDisclosure.this.mListener.onAlertDialogProminentDisclosure();
                    AlertDialogProminentDisclosure.this.dismiss();
                }//if
            }//onClick
        });//setOnClickListener

        //Make button fully visible after ten seconds
        button.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fade length comes from Utils.getShortAnimationDuration. The button becomes
                // usable slightly after ten seconds, not exactly at 10000 ms.
                button.animate()
                        .alpha(1f)
                        .setDuration(Utils.getShortAnimationDuration(button.getContext()))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Alpha is set to exactly 1 at the end, so the 0.99 check passes
                                // even if the animated value stopped just short.
                                button.setAlpha(1f);
                            }//onAnimationEnd
                        });
            }//run
        }, 10000L);

        return contentView;
    }//onCreateView

    /**
     * The dialog closes on pause without calling the listener. If the host shows it again, the new
     * instance fades the button and starts the ten-second wait over.
     */
    @Override
    public void onPause() {
        super.onPause();

        dismissAllowingStateLoss();
    }//onPause

}//AlertDialogProminentDisclosure
