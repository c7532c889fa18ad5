/*
 * Shows one app's details in a dialog without buttons: the icon, the label as title and a
 * categories string as message, all read from the arguments Bundle that newInstance fills.
 * onCreateView styles the window, inflates a two-button layout and then strips its button row, so
 * nothing is reported back to the host. onActivityCreated then sets the window width once the view
 * exists, and onPause closes the dialog.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;

import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

public class AlertDialogShowCategoriesFragment extends DialogFragment {
    public static String FRAGMENT_NAME = "ShowCategoriesFragment";

    public AlertDialogShowCategoriesFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public static AlertDialogShowCategoriesFragment newInstance(CharSequence label, String categoriesStr, String packageName, String activityName, int iconResourceID) {
        AlertDialogShowCategoriesFragment fragment = new AlertDialogShowCategoriesFragment();

        Bundle args = new Bundle();
        //Save information for alert dialog to show to the arguments
        args.putCharSequence("label", label);
        // The String values are stored with putCharSequence; onCreateView reads package,
        // activityName and categories back with getString, which works because each stored object
        // is a String.
        args.putCharSequence("categories", categoriesStr);
        args.putCharSequence("package", packageName);
        args.putCharSequence("activityName", activityName);
        args.putInt("iconResourceID", iconResourceID);

        fragment.setArguments(args);

        return fragment;
    }//newInstance


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dim amount of 0 leaves the screen behind the dialog undimmed.
        getDialog().getWindow().setDimAmount(0.0f);
        //Set ColorDrawable to completely transparent (not to show dialog corners)
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog)) {
            // When Utils.isAlphaSaturatedForStringColor returns false for the dialog colour, the
            // window background is made transparent, so only the content view's own background
            // colour shows; otherwise the window is painted with that same colour.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }//else

        //Create layout view saved in layout XML file
        LayoutInflater inflaterForDialog = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This layout is shared with two-button dialogs, and its button row is removed further
        // down.
        View contentView = inflaterForDialog.inflate(R.layout.generic_dialog_two_buttons, container);

        contentView.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        //Icon of the app
        ImageView icon = contentView.findViewById(R.id.dialogIcon);

        String packageName = this.getArguments().getString("package");
        String activityName = this.getArguments().getString("activityName");
        // The package, activity name and resource ID are passed together to
        // Utils.getRawDrawableFromDeviceForActivity, which returns the Drawable that is then
        // resized.
        int iconResourceId = this.getArguments().getInt("iconResourceID");
        //Compute raw Drawable for the device using the specified package/activity
        Drawable drawableForDevice = Utils.getRawDrawableFromDeviceForActivity(getActivity().getApplicationContext(),
                packageName, activityName, iconResourceId);
        //Size the icon
        Drawable resizedIcon = Utils.getSizedDrawableForImage(drawableForDevice, 1.0f);

        // A scale of 1.0f is passed to Utils.getSizedDrawableForImage before the icon is shown.
        icon.setImageDrawable(resizedIcon);

        //Title of dialog
        TextView title = contentView.findViewById(R.id.dialogTitle);
        title.setText(this.getArguments().getCharSequence("label"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        title.setTextColor(Color.parseColor(Utils.appColor));

        //Categories
        TextView message = contentView.findViewById(R.id.dialogMessage);
        message.setText(this.getArguments().getString("categories"));
        // 12 * 1.2f gives a message size of 14.4 dip.
        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
        message.setTextColor(Color.parseColor(Utils.appColor));

        //Remove buttons from layout/view
        LinearLayout mainView = contentView.findViewById(R.id.genericDialogLayout);
        // No listeners are attached to the buttons in this class, so the row is removed rather
        // than shown with buttons that do nothing.
        mainView.removeView(contentView.findViewById(R.id.dialogButtons));

        return contentView;
    }//onCreateView


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        // Only the width is changed to Utils.getFrameDialogWidth(); the height is kept from the
        // window's current attributes.
        getDialog().getWindow().setLayout( Utils.getFrameDialogWidth(), layoutParams.height );
    }//onActivityCreated

    @Override
    public void onPause() {
        super.onPause();

        // Any pause closes the dialog, and the state-loss variant lets the dismissal commit even
        // if the host's state has already been saved.
        dismissAllowingStateLoss();
    }//onPause

}//AlertDialogShowCategoriesFragment
