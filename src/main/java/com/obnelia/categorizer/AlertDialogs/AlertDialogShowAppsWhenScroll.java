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

/**
 * On/off picker that reports the chosen value to the host and closes. It stays cancelable, and
 * cancelling reports nothing.
 */
public class AlertDialogShowAppsWhenScroll extends DialogFragment {
    public static String FRAGMENT_NAME = "ChoseShowAppsWhenScroll";

    public interface OnChoseShowAppsWhenScroll {
        //Parent activity implements this method to receive result
        void onChoseShowAppsWhenScroll(boolean isOn);
    }

    //Reference to the Activity which implements the AlertDialogShowAppsWhenScroll
    private OnChoseShowAppsWhenScroll mListener;

    /**
     * Option labels. Index 0 is "on" and index 1 is "off". The preselection and the click handler
     * both rely on that order.
     */
    private ArrayList<String> mOnOffShowAppsWhenScroll;
    private ChoseAdapter mChoseAdapter;
    private GridView mOnOffShowAppsWhenScrollGridView;

    public AlertDialogShowAppsWhenScroll() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public static AlertDialogShowAppsWhenScroll newInstance(boolean isOn) {
        AlertDialogShowAppsWhenScroll fragment = new AlertDialogShowAppsWhenScroll();
        Bundle args = new Bundle();
        //Save information for alert dialog to show to the arguments
        args.putBoolean("isOn", isOn);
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
            mListener = (OnChoseShowAppsWhenScroll) activity;

            // The list is built in onAttach, where resources are available, so it exists before
            // onCreateView reads it. A new attach rebuilds it.
            mOnOffShowAppsWhenScroll = new ArrayList<String>();
            mOnOffShowAppsWhenScroll.add(this.getResources().getString(R.string.on));
            mOnOffShowAppsWhenScroll.add(this.getResources().getString(R.string.off));

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnChoseShowAppsWhenScroll");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setDimAmount(0.0f);
        //Set ColorDrawable to completely transparent (not to show dialog corners)
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }//else

        //Create layout view saved in layout XML file
        LayoutInflater inflaterForDialog = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflaterForDialog.inflate(R.layout.chose_dialog, container);

        contentView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        //Title
        TextView title = contentView.findViewById(R.id.titleDialog);
        title.setText(this.getResources().getString(R.string.show_app_when_scroll_title_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        title.setTextColor(Color.parseColor(Utils.appColor));

        //Explanation
        TextView explanation = contentView.findViewById(R.id.explanation);
        explanation.setText(this.getResources().getString(R.string.show_app_when_scroll_explanation_text));
        explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.mCategoryTextRatio * 12.0f);
        explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));

        //Which option is currently selected
        String optionSelected;
        // The label that matches the flag given to newInstance is preselected. The adapter gets it
        // as a one-item list.
        boolean showApps = this.getArguments().getBoolean("isOn");
        if (showApps) {
            optionSelected = mOnOffShowAppsWhenScroll.get(0);
        } else {
            optionSelected = mOnOffShowAppsWhenScroll.get(1);
        }//else

        //Create new array list to hold already selected option
        List<String> selectedOptions = new ArrayList<>();
        //Add selected option
        selectedOptions.add(optionSelected);

        //Adapter that presents the on/off options
        mChoseAdapter = new ChoseAdapter(getActivity().getApplicationContext(),
                mOnOffShowAppsWhenScroll,
                selectedOptions,
                ChoseAdapter.typeEnum.VIBRATE_USAGE);


        //Created the options GridView
        mOnOffShowAppsWhenScrollGridView = contentView.findViewById(R.id.gridDialogView);
        //Set number of columns in the grid
        mOnOffShowAppsWhenScrollGridView.setNumColumns(2);
        //Set adapter to the grid view
        mOnOffShowAppsWhenScrollGridView.setAdapter(mChoseAdapter);
        //Set default selector
        mOnOffShowAppsWhenScrollGridView.setSelector(R.drawable.app_selector);
        //Set item clicks listener to the grid view
        mOnOffShowAppsWhenScrollGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //What's the selected option
                boolean isOn;
                // Position 0 means on, and any other position means off. Reordering the labels
                // would invert the result.
                if (position == 0) {
                    isOn = true;
                } else {
                    isOn = false;
                }//else

                //Pass up the new chosen option to the main activity
                AlertDialogShowAppsWhenScroll.this.mListener.onChoseShowAppsWhenScroll(isOn);
                //Dismiss it
                AlertDialogShowAppsWhenScroll.this.dismiss();
            }//onItemClick
        });//setOnItemClickListener

        return contentView;
    }//onCreateView

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after super, which puts the created view into the dialog. Only the width is
        // forced to Utils.getFrameDialogWidth(), and the height keeps the window's current value.
        super.onActivityCreated(savedInstanceState);

        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), layoutParams.height);
    }//onActivityCreated

    @Override
    public void onPause() {
        // Pausing closes the picker without a callback, so the host keeps its previous setting.
        super.onPause();

        dismissAllowingStateLoss();
    }//onPause

}//AlertDialogShowAppsWhenScroll
