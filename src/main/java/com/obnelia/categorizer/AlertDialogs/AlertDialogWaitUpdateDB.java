/*
 * Shows a wait dialog with a spinning progress bar tinted in the app color and a title passed to
 * newInstance. It has no buttons and no listener, and it cannot be cancelled, so it closes only
 * when other code dismisses it or when it pauses.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class AlertDialogWaitUpdateDB extends DialogFragment {

    public static String FRAGMENT_NAME = "AlertDialogWaitUpdateDB";

    private ProgressBar mProgressBarConnection;
    private LinearLayout mLinearLayoutCategorizing;

    public static AlertDialogWaitUpdateDB newInstance(String title) {

        final AlertDialogWaitUpdateDB f = new AlertDialogWaitUpdateDB();
        Bundle args = new Bundle();
        // Stored with putString and read back with getString in onCreateView.
        args.putString("title", title);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Back and outside touches cannot close it, since there is no button to end the wait.
        setCancelable(false);
        final float backgroundAlpha = 0.0f;
        getDialog().getWindow().setDimAmount(backgroundAlpha);
        // If the Utils check on the background color fails, ColorDrawable(0) leaves the window
        // fully transparent; otherwise the parsed color is used.
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        } else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }

        // Inflate the layout to use as dialog or embedded fragment
        LayoutInflater inflate = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflate.inflate(R.layout.auto_categorize_progress, container);
        root.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        mProgressBarConnection = (ProgressBar) root.findViewById(R.id.progressBarConnection);
        // The MULTIPLY filter multiplies each pixel of the indeterminate drawable by the app
        // color, so its light parts take on that color.
        mProgressBarConnection.getIndeterminateDrawable().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
        mLinearLayoutCategorizing = (LinearLayout) root.findViewById(R.id.progress);
        // GONE hides this block and also frees its layout space.
        mLinearLayoutCategorizing.setVisibility(View.GONE);

        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(getArguments().getString("title"));
        // 12 * 1.3f gives 15.6 dip.
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.3f);
        title.setTextColor(Color.parseColor(Utils.appColor));

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause closes the dialog whether or not the awaited work has finished.
        dismissAllowingStateLoss();
    }

}
