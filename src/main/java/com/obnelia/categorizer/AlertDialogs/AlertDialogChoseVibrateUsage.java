/*
 * Shows a dialog that lets the user turn vibration on or off and reports the choice to the host
 * activity. newInstance stores the current setting in the arguments, onAttach binds the activity
 * as listener and builds the two labels, and onCreateView fills a two-column grid through
 * ChoseAdapter with the current label marked as selected. A tap calls the listener with true for
 * the first cell or false for the second, then closes the dialog. onActivityCreated sizes the
 * window, and onPause closes the dialog.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obnelia.categorizer.AdaptersAndDisplay.ChoseAdapter;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogChoseVibrateUsage extends DialogFragment {

    private GridView mOnOffVibrateUsageGridView;
    private OnChoseVibrateUsageListener mListener;
    private ChoseAdapter mChoseAdapter;

    public static String FRAGMENT_NAME = "ChoseVibrateUsage";

    /**
     * The host activity must implement this; it receives true when the turn-on cell is tapped and
     * false for the turn-off cell.
     */
    public interface OnChoseVibrateUsageListener {
        void onChoseVibrateUsageListener(final boolean vibrateUsage);
    }

    /**
     * Holds the two labels in a fixed order, turn-on at index 0 and turn-off at index 1; both the
     * selected-label lookup and the click handler depend on that order.
     */
    private ArrayList<String> mOnOffVibrateUsage;

    public AlertDialogChoseVibrateUsage() {
                // Empty constructor required for DialogFragment
    }

    /**
     * Stores the current setting under "isOn" in the arguments bundle, which onCreateView reads
     * back.
     */
    public static AlertDialogChoseVibrateUsage newInstance(final boolean vibrateUsage) {
        AlertDialogChoseVibrateUsage frag = new AlertDialogChoseVibrateUsage();
        Bundle args = new Bundle();
        args.putBoolean("isOn", vibrateUsage);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with a message naming the activity if it does not implement the listener.
        // The labels are built here so the list already exists when onCreateView indexes into it.
        try {
            mListener = (OnChoseVibrateUsageListener) activity;
            mOnOffVibrateUsage = new ArrayList<String>();
            mOnOffVibrateUsage.add(getResources().getString(R.string.turn_on));
            mOnOffVibrateUsage.add(getResources().getString(R.string.turn_off));
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChoseVibrateUsageListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().getWindow().setDimAmount(0); // No dimming behind the dialog
        // The window background is transparent when Utils.isAlphaSaturatedForStringColor returns
        // false for the dialog color, and that color otherwise. The root view is painted with the
        // same color in both cases.
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }

        // Inflate the layout for this fragment
        View rootView = ((LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chose_dialog, container);
        rootView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        TextView titleDialog = (TextView) rootView.findViewById(R.id.titleDialog);
        titleDialog.setText(getResources().getString(R.string.vibrate_usage_title_text));
        titleDialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        titleDialog.setTextColor(Color.parseColor(Utils.appColor));
        TextView explanation = (TextView) rootView.findViewById(R.id.explanation);
        explanation.setText(getResources().getString(R.string.vibrate_usage_explanation_text));
        // The explanation text scales with Utils.mCategoryTextRatio; for example, a ratio of 1.5
        // gives 12 * 1.5 = 18 dip, while the title stays fixed at 18.
        explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.mCategoryTextRatio * 12f);
        explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));

        // Maps the stored flag to a label: true picks index 0 (turn on) and false picks index 1.
        // The resulting one-element list is handed to the adapter as the current choice.
        final boolean isOn = getArguments().getBoolean("isOn");
        final String vibrateUsage;
        if (isOn)
            vibrateUsage = mOnOffVibrateUsage.get(0);
        else
            vibrateUsage = mOnOffVibrateUsage.get(1);

        List<String> selectedVibrateUsage = new ArrayList<String>();
        selectedVibrateUsage.add(vibrateUsage);

        mChoseAdapter = new ChoseAdapter(getActivity().getApplicationContext(), mOnOffVibrateUsage, selectedVibrateUsage, ChoseAdapter.typeEnum.VIBRATE_USAGE);
        mOnOffVibrateUsageGridView = (GridView) rootView.findViewById(R.id.gridDialogView);
        // Two columns place both labels side by side in one row.
        mOnOffVibrateUsageGridView.setNumColumns(2);
        mOnOffVibrateUsageGridView.setAdapter(mChoseAdapter);
        mOnOffVibrateUsageGridView.setSelector(R.drawable.app_selector);
        mOnOffVibrateUsageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the turn-on cell, so tapping it reports true and tapping position
                // 1 reports false. The listener runs before the dialog is dismissed.
                boolean chosen = position == 0;
                mListener.onChoseVibrateUsageListener(chosen);
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Sets the window width from Utils.getFrameDialogWidth and keeps the height already present in
     * the window attributes. This runs after onCreateView, once the dialog window exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }

    /**
     * The dialog closes whenever the fragment pauses, so it is not shown again when the host
     * returns. The state-loss variant avoids the exception that a plain dismiss raises once state
     * has been saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissAllowingStateLoss();
    }
}
