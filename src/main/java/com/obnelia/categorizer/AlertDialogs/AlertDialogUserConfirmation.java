/*
 * Shows a confirmation dialog that cannot be cancelled, with a title, an optional message and two
 * buttons, and reports the user's choice to the hosting activity. newInstance packs the title and
 * message into the fragment arguments. onAttach binds the activity as the listener, onCreateView
 * builds and styles the view from those arguments, and onActivityCreated sets the window width.
 * Each button calls the listener and then dismisses; a pause dismisses with no callback at all.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class AlertDialogUserConfirmation extends DialogFragment {

    public static String FRAGMENT_NAME = "UserConfirmationAlert";

    public interface OnUserConfirmationListener {
        void onUserConfirmationListener(boolean result);
    }

    /**
     * Set in onAttach, which runs before onCreateView, so the listener is in place by the time the
     * buttons exist.
     */
    private OnUserConfirmationListener mListener;

    /**
     * The values go into a Bundle, not fields, so they come back when the framework recreates the
     * fragment. A null message is stored as-is and makes onCreateView drop the message view.
     */
    public static AlertDialogUserConfirmation newInstance(String title, String message) {
        final AlertDialogUserConfirmation f = new AlertDialogUserConfirmation();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that container activity implement the callback interface
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the required interface, rather than later on a click.
            mListener = (OnUserConfirmationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUserConfirmationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Back presses and outside touches cannot close the dialog, so only a button or onPause
        // ends it.
        setCancelable(false);
        final float backgroundAlpha = 0.0f;
        // A dim amount of 0 leaves the content behind the dialog undimmed.
        getDialog().getWindow().setDimAmount(backgroundAlpha);
        // When the Utils check on the dialog background color fails, the window gets
        // ColorDrawable(0), which is fully transparent; otherwise the window uses the parsed color
        // itself.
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
        // The title was stored with putCharSequence but is a String object, so getString reads it
        // back unchanged.
        textViewTitle.setText(getArguments().getString("title"));
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textViewTitle.setTextColor(Color.parseColor(Utils.appColor));

        // A null message removes the message view from the layout instead of leaving an empty text
        // line.
        if (getArguments().getString("message") == null) {
            LinearLayout genericDialogLayout = (LinearLayout) root.findViewById(R.id.genericDialogLayout);
            genericDialogLayout.removeView(root.findViewById(R.id.dialogMessage));
        } else {
            TextView textViewMessage = (TextView) root.findViewById(R.id.dialogMessage);
            textViewMessage.setText(getArguments().getString("message"));
            // 12 * 1.2f gives 14.4 dip, the size shared by the message and both buttons; the title
            // uses 18.
            textViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
            textViewMessage.setTextColor(Color.parseColor(Utils.appColor));
        }

        TextView continueButton = (TextView) root.findViewById(R.id.firstButton);
        continueButton.setText(getResources().getString(R.string.continue_text));
        continueButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        continueButton.setTextColor(Color.parseColor(Utils.appColor));
        continueButton.setBackgroundResource(R.drawable.app_selector);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue reports true. The listener runs before dismiss, while the fragment is
                // still attached.
                mListener.onUserConfirmationListener(true);
                dismiss();
            }
        });

        TextView getBackButton = (TextView) root.findViewById(R.id.secondButton);
        getBackButton.setText(getResources().getString(R.string.get_back));
        getBackButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        getBackButton.setTextColor(Color.parseColor(Utils.appColor));
        getBackButton.setBackgroundResource(R.drawable.app_selector);
        getBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get back reports false and then closes the dialog the same way.
                mListener.onUserConfirmationListener(false);
                dismiss();
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The width comes from Utils, while the height is kept from the window's current
        // attributes.
        final int width = Utils.getFrameDialogWidth();
        getDialog().getWindow().setLayout(width, params.height);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause, such as the activity going to the background, closes the dialog, and the
        // state-loss variant does not fail if state is already saved. The listener is not called
        // here, so the host gets no answer in that case.
        dismissAllowingStateLoss();
    }

}
