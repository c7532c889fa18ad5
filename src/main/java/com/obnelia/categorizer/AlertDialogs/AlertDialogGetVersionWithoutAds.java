/*
 * Offers the ad-free version of the app in a dialog, or tells the user they already have it.
 * newInstance records whether the ad-free version is present, and onAttach binds the host activity
 * as listener. onCreateView builds either one informational cell or a get-it / not-now pair in a
 * grid backed by ChoseAdapter. Only in the two-choice case does a tap reach the listener and close
 * the dialog. The window is sized in onActivityCreated and closed in onPause.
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

public class AlertDialogGetVersionWithoutAds extends DialogFragment {

    private GridView mYesNoGetVersionWithoutAdsGridView;
    private OnGetVersionWithoutAds mListener;
    private ChoseAdapter mChoseAdapter;

    public static String FRAGMENT_NAME = "GetUpgradeApp";

    /**
     * Called with true when get-it is tapped and false for not-now, and never called when the
     * ad-free version is already present.
     */
    public interface OnGetVersionWithoutAds {
        void onGetVersionWithoutAds(final boolean getVersionWithoutAds);
    }

    public AlertDialogGetVersionWithoutAds() {
        // Empty constructor required for DialogFragment
    }

    /**
     * The flag is kept in the arguments under "hasVersionWithoutAds", and both onCreateView and
     * the click handler read it from there.
     */
    public static AlertDialogGetVersionWithoutAds newInstance(final boolean hasVersionWithoutAds) {
        AlertDialogGetVersionWithoutAds frag = new AlertDialogGetVersionWithoutAds();
        Bundle args = new Bundle();
        args.putBoolean("hasVersionWithoutAds", hasVersionWithoutAds);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws a ClassCastException naming the activity when the host does not implement
        // OnGetVersionWithoutAds.
        try {
            mListener = (OnGetVersionWithoutAds) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGetVersionWithoutAds");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().getWindow().setDimAmount(0); // No dimming behind the dialog
        // When the helper returns false for the dialog color the window is transparent; otherwise
        // the window uses that color. The root view always gets the color.
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }

        // Inflate the layout for this fragment
        View mInflater = ((LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chose_dialog, container);
        mInflater.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        TextView titleDialog = (TextView) mInflater.findViewById(R.id.titleDialog);
        titleDialog.setText(getResources().getString(R.string.version_without_ads_title_text));
        titleDialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        titleDialog.setTextColor(Color.parseColor(Utils.appColor));
        TextView explanation = (TextView) mInflater.findViewById(R.id.explanation);
        explanation.setText(getResources().getString(R.string.version_without_ads_explanation_text));
        explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.mCategoryTextRatio * 12f);
        explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));

        // This list is never filled, so the adapter receives no preselected entry in either case.
        List<String> selectedVersionWithoutAdsVibrateUsage = new ArrayList<String>();
        ArrayList<String> versionWithoutAds = new ArrayList<String>();

        mYesNoGetVersionWithoutAdsGridView = (GridView) mInflater.findViewById(R.id.gridDialogView);

        final boolean hasVersionWithoutAds = getArguments().getBoolean("hasVersionWithoutAds");
        // If the ad-free version is already present, the grid shows one informational label in a
        // single column with no selector set. Otherwise it offers get-it at index 0 and not-now at
        // index 1 in two columns, with the app selector for touch feedback.
        if (hasVersionWithoutAds) {
            versionWithoutAds.add(getResources().getString(R.string.already_without_ads));
            mYesNoGetVersionWithoutAdsGridView.setNumColumns(1);
            mYesNoGetVersionWithoutAdsGridView.setClickable(false);
        }
        else {
            versionWithoutAds.add(getResources().getString(R.string.get_it));
            versionWithoutAds.add(getResources().getString(R.string.not_now));
            mYesNoGetVersionWithoutAdsGridView.setNumColumns(2);
            mYesNoGetVersionWithoutAdsGridView.setSelector(R.drawable.app_selector);
        }

        // The adapter is created after the labels are chosen because the branch above decides
        // between one entry and two.
        mChoseAdapter = new ChoseAdapter(getActivity().getApplicationContext(), versionWithoutAds, selectedVersionWithoutAdsVibrateUsage, ChoseAdapter.typeEnum.VERSION_WITHOUT_ADS);
        mYesNoGetVersionWithoutAdsGridView.setAdapter(mChoseAdapter);
        mYesNoGetVersionWithoutAdsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is re-read from the arguments. When it is true the tap is ignored and
                // the dialog stays open, so the single informational cell never triggers the
                // listener.
                final boolean hasVersionWithoutAds = getArguments().getBoolean("hasVersionWithoutAds");
                if (!hasVersionWithoutAds) {
                    // Get-it sits at position 0, giving true; not-now at position 1 gives false.
                    final boolean chosen = position == 0;
                    mListener.onGetVersionWithoutAds(chosen);
                    dismiss();
                }
            }
        });

        return mInflater;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Applies the common frame width while leaving the window height as it already is in the
        // attributes.
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }

    @Override
    public void onPause() {
        // Closing on pause means the offer is not shown again after the host comes back;
        // dismissAllowingStateLoss tolerates state that has already been saved.
        super.onPause();
        dismissAllowingStateLoss();
    }
}
