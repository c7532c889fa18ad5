/*
 * Shows a fixed help screen of five titled illustrations with an OK button. It needs no arguments
 * and no listener. onCreateView styles the dialog window, fills each title and image from
 * resources, and wires OK to dismiss. onActivityCreated sets the window width, and onPause closes
 * the dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class AlertDialogHelp extends DialogFragment {

    public static String FRAGMENT_NAME = "AlertDialogHelp";

    public AlertDialogHelp() {
        // Empty constructor required for DialogFragment
    }

    /**
     * No arguments are set, because everything displayed comes from resources.
     */
    public static AlertDialogHelp newInstance() {
        AlertDialogHelp frag = new AlertDialogHelp();
        return frag;
    }

    /**
     * No listener cast is made here, so any activity can host this dialog.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Back presses and outside touches do not close the dialog. Only the OK button closes it,
        // apart from the pause handling below.
        setCancelable(false);

        getDialog().getWindow().setDimAmount(0); // No dimming behind the dialog
        // The window is transparent if the helper returns false for the dialog color, and filled
        // with that color otherwise. The root view is always painted with it.
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }

        // Inflate the layout for this fragment
        View rootView = ((LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_dialog, container);
        rootView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        TextView titleDialog = (TextView) rootView.findViewById(R.id.dialogTitle);
        titleDialog.setText(getResources().getString(R.string.help_title_text));
        // The title uses a fixed 18 dip and is not scaled by Utils.mCategoryTextRatio.
        titleDialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        titleDialog.setTextColor(Color.parseColor(Utils.appColor));

        // Five title-and-image pairs follow in the same pattern. Each title is 12 * 1.2 = 14.4 dip
        // in the app color, and each image gets a drawable plus a content description that
        // accessibility services read aloud.
        TextView title1 = (TextView) rootView.findViewById(R.id.title1);
        title1.setText(getResources().getString(R.string.help_title_view_1));
        title1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        title1.setTextColor(Color.parseColor(Utils.appColor));

        ImageView mImage1 = (ImageView) rootView.findViewById(R.id.dialogImage1);
        mImage1.setImageResource(R.drawable.help_main);
        mImage1.setContentDescription(getResources().getString(R.string.accessibility_main_help));

        TextView title2 = (TextView) rootView.findViewById(R.id.title2);
        title2.setText(getResources().getString(R.string.help_title_view_2));
        title2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        title2.setTextColor(Color.parseColor(Utils.appColor));

        ImageView mImage2 = (ImageView) rootView.findViewById(R.id.dialogImage2);
        mImage2.setImageResource(R.drawable.help_edit);
        mImage2.setContentDescription(getResources().getString(R.string.accessibility_edit_help));

        TextView title3 = (TextView) rootView.findViewById(R.id.title3);
        title3.setText(getResources().getString(R.string.help_title_view_3));
        title3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        title3.setTextColor(Color.parseColor(Utils.appColor));

        ImageView mImage3 = (ImageView) rootView.findViewById(R.id.dialogImage3);
        mImage3.setImageResource(R.drawable.help_search);
        mImage3.setContentDescription(getResources().getString(R.string.accessibility_search_help));

        TextView title4 = (TextView) rootView.findViewById(R.id.title4);
        title4.setText(getResources().getString(R.string.help_title_view_4));
        title4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        title4.setTextColor(Color.parseColor(Utils.appColor));

        ImageView mImage4 = (ImageView) rootView.findViewById(R.id.dialogImage4);
        mImage4.setImageResource(R.drawable.help_tips);
        mImage4.setContentDescription(getResources().getString(R.string.accessibility_tips_help));

        TextView title5 = (TextView) rootView.findViewById(R.id.title5);
        title5.setText(getResources().getString(R.string.help_title_view_5));
        title5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        title5.setTextColor(Color.parseColor(Utils.appColor));

        ImageView mImage5 = (ImageView) rootView.findViewById(R.id.dialogImage5);
        mImage5.setImageResource(R.drawable.help_recently_used);
        mImage5.setContentDescription(getResources().getString(R.string.accessibility_recently_most_used_help));

        // The OK button matches the section titles in size and color, and the selector background
        // gives it touch feedback. Its click only dismisses the dialog and sends nothing to the
        // host.
        TextView okButton = (TextView) rootView.findViewById(R.id.ok_button);
        okButton.setText(getResources().getString(R.string.ok));
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        okButton.setTextColor(Color.parseColor(Utils.appColor));
        okButton.setBackgroundResource(R.drawable.app_selector);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The width comes from Utils.getFrameDialogWidth; the height is copied unchanged from the
        // current window attributes.
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }

    @Override
    public void onPause() {
        // Pausing closes the dialog rather than restoring it later, and the state-loss variant
        // avoids an exception when state is already saved.
        super.onPause();
        dismissAllowingStateLoss();
    }
}
