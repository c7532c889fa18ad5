/*
 * Shows a notice that cannot be cancelled, explaining how to add the widget to the home screen,
 * and sends the chosen button back to the host activity as a neverShowAgain flag. It needs no
 * arguments because every text comes from string resources. onAttach binds the host as listener,
 * onCreateView builds and styles the view, onActivityCreated sets the width, and onPause dismisses
 * without a callback.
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
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class AlertDialogUserInstallWidgetOnHomeScreen extends DialogFragment {

    public static String FRAGMENT_NAME = "UserInstallWidgetOnHomeScreen";

    public interface OnUserInstallWidgetOnHomeScreen {
         void onUserInstallWidgetOnHomeScreen(boolean neverShowAgain);
    }

    /**
     * Assigned in onAttach before any view is built, so both click handlers can use it.
     */
    private OnUserInstallWidgetOnHomeScreen mListener;

    public static AlertDialogUserInstallWidgetOnHomeScreen newInstance() {

        return new AlertDialogUserInstallWidgetOnHomeScreen();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that container activity implement the callback interface
        try {
            // A host that does not implement the interface is rejected at attach time with a
            // message naming that interface.
            mListener = (OnUserInstallWidgetOnHomeScreen) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUserInstallWidgetOnHomeScreen");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Back and outside touches are ignored, so the notice ends only through a button or a
        // pause.
        setCancelable(false);
        final float backgroundAlpha = 0.0f;
        getDialog().getWindow().setDimAmount(backgroundAlpha);
        // If the Utils check on the background color fails, ColorDrawable(0) makes the window
        // fully transparent; otherwise the parsed color fills it.
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        } else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }

        // Inflate the layout to use as dialog or embedded fragment
        LayoutInflater inflate = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflate.inflate(R.layout.generic_dialog_two_buttons, container);
        root.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        TextView textViewTitle = (TextView) root.findViewById(R.id.dialogTitle);
        textViewTitle.setText(getResources().getString(R.string.install_widget_title_text));
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textViewTitle.setTextColor(Color.parseColor(Utils.appColor));

        // Unlike the confirmation dialog, the message here is always set, so its view is never
        // removed.
        TextView textViewMessage = (TextView) root.findViewById(R.id.dialogMessage);
        textViewMessage.setText(getResources().getString(R.string.install_widget_explanation_text));
        textViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        textViewMessage.setTextColor(Color.parseColor(Utils.appColor));

        TextView textViewFirstButton = (TextView) root.findViewById(R.id.firstButton);
        textViewFirstButton.setText(getResources().getString(R.string.got_it));
        // 12 * 1.2f is 14.4 dip, matching the message and the other button.
        textViewFirstButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        textViewFirstButton.setTextColor(Color.parseColor(Utils.appColor));
        textViewFirstButton.setBackgroundResource(R.drawable.app_selector);
        textViewFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Got it" passes false for neverShowAgain, and the listener runs before dismiss.
                mListener.onUserInstallWidgetOnHomeScreen(false);
                dismiss();
            }
        });

        TextView textViewSecondButton = (TextView) root.findViewById(R.id.secondButton);
        textViewSecondButton.setText(getResources().getString(R.string.never_show_again));
        textViewSecondButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        textViewSecondButton.setTextColor(Color.parseColor(Utils.appColor));
        textViewSecondButton.setBackgroundResource(R.drawable.app_selector);
        textViewSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Never show again" passes true and then closes the notice the same way.
                mListener.onUserInstallWidgetOnHomeScreen(true);
                dismiss();
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Only the width changes; the height stays as the window attributes already hold it.
        final int width = Utils.getFrameDialogWidth();
        getDialog().getWindow().setLayout(width, params.height);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause closes the notice with no callback, so the host receives neither choice in that
        // case.
        dismissAllowingStateLoss();
    }

}
