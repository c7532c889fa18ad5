/*
 * Shows a non-cancelable progress dialog for a categorizing run that counts up to a total fixed
 * when the fragment is created. newInstance stores that total in the fragment arguments, and
 * onCreateView reads it back while it builds and colours the views. The dialog first shows a
 * connecting section with a spinner. Each updateDialog call then switches to the categorizing
 * section, advances the bar by one and shows the current item's icon, label, percentage and count.
 * updateDialog uses views created in onCreateView, so it works only after the view exists.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class AlertDialogCategorizingProgressDialog extends DialogFragment {

    private LinearLayout mLinearLayoutConnecting;
    private LinearLayout mLinearLayoutCategorizing;

    private ProgressBar mProgressBarConnection;
    private ProgressBar mProgressBarCategorizing;

    private ImageView mImage;
    private TextView mCategorizedApp;
    private TextView mCompletionPercent;
    private TextView mCompletionNb;

    /**
     * Total number of items, used as the bar maximum and as the divisor for the percentage and the
     * "n/total" text.
     */
    private int mMaxProgress;
    public static String FRAGMENT_NAME = "AlertDialogCategorizingProgressDialog";

    /**
     * The argument key "MaxProgressBar" must match the key read in onCreateView, or the bar
     * maximum will not come from nbActivity.
     */
    public static AlertDialogCategorizingProgressDialog newInstance(int nbActivity) {
        AlertDialogCategorizingProgressDialog frag = new AlertDialogCategorizingProgressDialog();
        Bundle args = new Bundle();
        args.putInt("MaxProgressBar", nbActivity);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside touches cannot close the dialog, so only code can dismiss it.
        setCancelable(false);

        // A dim amount of zero leaves the activity behind the dialog undarkened.
        getDialog().getWindow().setDimAmount(0.0f);

        // When the alpha check on the background colour string fails, the window is made
        // transparent; otherwise the window gets the same colour that the layout itself is painted
        // with below.
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }

        LayoutInflater inflaterCustom = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflaterCustom.inflate(R.layout.auto_categorize_progress, container);

        layout.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        mLinearLayoutConnecting = (LinearLayout) layout.findViewById(R.id.progressConnection);
        mProgressBarConnection = (ProgressBar) layout.findViewById(R.id.progressBarConnection);
        // MULTIPLY tints the spinner with the app colour.
        mProgressBarConnection.getIndeterminateDrawable().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);

        mLinearLayoutCategorizing = (LinearLayout) layout.findViewById(R.id.progress);
        // Kept hidden until the first updateDialog call, so only the connecting section shows at
        // first.
        mLinearLayoutCategorizing.setVisibility(View.GONE);

        mImage = (ImageView) layout.findViewById(R.id.appIcon);

        TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
        dialogTitle.setText(getResources().getString(R.string.wait_working_on_db_title_text));
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        dialogTitle.setTextColor(Color.parseColor(Utils.appColor));

        mProgressBarCategorizing = (ProgressBar) layout.findViewById(R.id.progressBar);
        mMaxProgress = getArguments().getInt("MaxProgressBar");
        mProgressBarCategorizing.setMax(mMaxProgress);
        mProgressBarCategorizing.setIndeterminate(false);
        mProgressBarCategorizing.getProgressDrawable().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);

        mCategorizedApp = (TextView) layout.findViewById(R.id.appCategorized);
        mCategorizedApp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mCategorizedApp.setTextColor(Color.parseColor(Utils.appColor));

        mCompletionPercent = (TextView) layout.findViewById(R.id.completionPercent);
        mCompletionPercent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mCompletionPercent.setTextColor(Color.parseColor(Utils.appColor));

        mCompletionNb = (TextView) layout.findViewById(R.id.completionNb);
        mCompletionNb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mCompletionNb.setTextColor(Color.parseColor(Utils.appColor));

        return layout;
    }

    /**
     * The count is read back from the bar rather than kept in a field, so each call adds exactly
     * one. For example, with a maximum of 8, the third call sets progress 3, shows "37%" (300/8
     * truncated) and "3/8".
     */
    public void updateDialog(String packageName, String activityName, String label, String customIcon) {
        int progress = mProgressBarCategorizing.getProgress();
        progress++;
        mProgressBarCategorizing.setProgress(progress);

        // Hide the connecting layout and show the categorizing one
        if (mLinearLayoutConnecting.getVisibility() != View.GONE) {
            mLinearLayoutConnecting.setVisibility(View.GONE);
        }
        if (mLinearLayoutCategorizing.getVisibility() != View.VISIBLE) {
            mLinearLayoutCategorizing.setVisibility(View.VISIBLE);
        }

        // customIcon must be a decimal integer string, because Integer.parseInt throws
        // NumberFormatException otherwise.
        Drawable d = Utils.getRawDrawableFromDeviceForActivity(getActivity().getApplicationContext(), packageName, activityName, Integer.parseInt(customIcon));
        Drawable b = Utils.getSizedDrawableForImage(d, 0.75f);
        mImage.setImageDrawable(b);
        mImage.invalidate();

        mCategorizedApp.setText(label);
        mCategorizedApp.invalidate();

        // Multiplying by 100 before dividing keeps integer division from giving 0% for every
        // partial count.
        mCompletionPercent.setText(((mProgressBarCategorizing.getProgress() * 100) / mMaxProgress) + "%");
        mCompletionPercent.invalidate();

        mCompletionNb.setText(mProgressBarCategorizing.getProgress() + "/" + mMaxProgress);
        mCompletionNb.invalidate();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // change dialog size
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Only the width changes, to the value from Utils; the height stays as the window already
        // has it.
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dismissAllowingStateLoss closes the dialog without throwing when the activity state has
        // already been saved, which can happen during destruction.
        dismissAllowingStateLoss();
    }
}
