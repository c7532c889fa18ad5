package com.obnelia.categorizer.AlertDialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.CustomsViews.AppDetailsView;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog that edits the notes of one app. The host activity must implement OnAppNotesModified, or
 * attaching throws.
 */
public class AlertDialogModifyAppNotes extends DialogFragment
{
    public static String FRAGMENT_NAME = "AlertDialogModifyAppNotes";
    
    private AppObject mAppObjectToModifyNotes; // the app whose notes are edited, passed as a fragment argument (parcelable)
    
    private EditText newAppNotes;
    
    private OnAppNotesModified mListener;

    private int paddingDp = 10; // padding in DP around the whole view
    
    private boolean mIsSoftInputVisible = false;
    private boolean mIsDataSent = false;
    
    /**
     * Create a new instance of DialogFragment, providing the parameters as arguments.
     *
     */
    public static AlertDialogModifyAppNotes newInstance(AppObject appObjectToModifyNotes, long totalUsageTimeInForegroundMin, boolean usageStatsAvailable)
    {
        // Values go into the arguments bundle, not fields, so they survive the fragment being
        // recreated. onCreateView reads them back by the same keys: "App",
        // "TotalUsageTimeInForegroundMin" and "UsageStatsAvailable".
        AlertDialogModifyAppNotes fragment = new AlertDialogModifyAppNotes();
   
        Bundle args = new Bundle();
        
        args.putParcelable("App", appObjectToModifyNotes); // parcelable to save and reinstate this app through enter pause
        
        args.putLong("TotalUsageTimeInForegroundMin", totalUsageTimeInForegroundMin);
        args.putBoolean("UsageStatsAvailable",        usageStatsAvailable);
        
        fragment.setArguments(args);
        
        return fragment;
    }

    
    // Override the Fragment.onAttach() method to instantiate the OnAppNotesModified listener
    @Override
    public void onAttach(Activity activity)
    {
        // mListener is set only here, and sendDataAndFinish calls it without a null check, so a
        // host that is not an OnAppNotesModified fails at attach rather than on save.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnAppNotesModified listener so we can send events to the host
            mListener = (OnAppNotesModified) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnAppNotesModified");
        }
    }
    
    
    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // make so the background isn't dimmed
        getDialog().getWindow().setDimAmount(0);
        
        // clean the fragment background
        if (! Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog))
        {
            // The window takes the dialog colour only when Utils reports that colour's alpha as
            // saturated. Otherwise the window is transparent and only the root view's background,
            // set below, shows.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        else
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }
        // Inflates through the application context's inflater, not the one passed in, so the views
        // do not pick up the activity theme.
        LayoutInflater inflaterTmp = (LayoutInflater)this.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View myFragmentView  = inflaterTmp.inflate(R.layout.app_element_with_edit_details_view, container);
        
        // add padding around the whole fragment
        int sidePadding = Utils.dpToPx(paddingDp, myFragmentView.getContext());
        
        View appDetailsView = myFragmentView .findViewById(R.id.app_edit_details_view);
        // Horizontal padding is 3 × 10dp = 30dp on each side, vertical padding is zero. At density
        // 2.0 sidePadding is 20px, giving 60px left and right.
        appDetailsView.setPadding(sidePadding*3, (int)(sidePadding * 0.0f), sidePadding*3, (int)(sidePadding * 0.0f));

        myFragmentView .setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));
        
        // The app is read back from the arguments whenever the view is created. Notes edits go
        // onto this instance, which is the one sent to the host.
        mAppObjectToModifyNotes = getArguments().getParcelable("App"); // get the parcel through enter-pause
        
        ImageView appIconView = (ImageView) myFragmentView .findViewById(R.id.appIcon);
        appIconView.setImageDrawable(Utils.getAppIcon(myFragmentView .getContext(), mAppObjectToModifyNotes.getPackageName(), (String) mAppObjectToModifyNotes.getActivityName(), mAppObjectToModifyNotes.getAppIconResource(), Utils.mCategoryImageAllRatio));
        
        TextView appLabelView = (TextView) myFragmentView .findViewById(R.id.appLabel);
        appLabelView.setText(mAppObjectToModifyNotes.getLabel());
        appLabelView.setTextColor(Color.parseColor(Utils.appColor));
        appLabelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); // TODO: finish auto scale
        
        ArrayList<String> categories = mAppObjectToModifyNotes.getCategories();
        // Sorting before filling the slots makes slot i show the i-th category alphabetically.
        // Only the first four are displayed.
        Collections.sort(categories,Utils.getAlphabeticalOrderComparatorForStringObject()); // sort the categories alphabetically

        TextView firstCategory = (TextView) myFragmentView .findViewById(R.id.firstCategory); // farthest left.
        TextView secondCategory= (TextView) myFragmentView .findViewById(R.id.secondCategory);
        TextView thirdCategory = (TextView) myFragmentView .findViewById(R.id.thirdCategory);
        TextView fourthCategory= (TextView) myFragmentView .findViewById(R.id.fourthCategory);
        
        // Each slot is filled on its own. A slot beyond the list size gets a single space, so no
        // layout text remains.
        if (categories.size() > 3)
        {
            String category = categories.get(3);
            fourthCategory.setText(category);
            fourthCategory.setTextColor(Color.parseColor(Utils.neutralTextColor));
        }
        else
        {
            fourthCategory.setText(" ");
        }
        if (categories.size() > 2)
        {
            String category = categories.get(2);
            thirdCategory.setText(category);
            thirdCategory.setTextColor(Color.parseColor(Utils.neutralTextColor));
        }
        else
        {
            thirdCategory.setText(" ");
        }
        if (categories.size() > 1)
        {
            String category = categories.get(1);
            secondCategory.setText(category);
            secondCategory.setTextColor(Color.parseColor(Utils.neutralTextColor));
        }
        else
        {
            secondCategory.setText(" ");
        }
        if (categories.size() > 0)
        {
            String category = categories.get(0);
            firstCategory.setText(category);
            firstCategory.setTextColor(Color.parseColor(Utils.neutralTextColor));
        }
        else
        {
            firstCategory.setText(" ");
        }
        // 12dp scaled by Utils.mCategoryTextRatio; a ratio of 0.8 gives 9.6dp.
        firstCategory                 .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio); // TODO: finish auto scale
        secondCategory                .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio);
        thirdCategory                 .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio);
        fourthCategory                .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio);
      
        newAppNotes = (EditText) myFragmentView .findViewById(R.id.app_notes);
        newAppNotes.setText(mAppObjectToModifyNotes.getNotes());
        
        AppDetailsView appDetailsOneRowView = (AppDetailsView) myFragmentView .findViewById(R.id.app_details);
        appDetailsOneRowView.setDataAndListeners(mAppObjectToModifyNotes,
                getArguments().getBoolean("UsageStatsAvailable"),
                getArguments().getLong("TotalUsageTimeInForegroundMin"),
                Utils.neutralTextColor,true,true,true,true,true, null, null, false);
        
        // Show keyboard and starts edit mode for fragment:
        newAppNotes.post(new Runnable() {
            // Posted so it runs once the view is attached to the dialog window. Focus and the
            // keyboard need that window to exist.
            @Override
            public void run()
            {
                // give the focus to the text view of interest first
                newAppNotes.setEnabled(true);
                newAppNotes.setFocusable(true);
                newAppNotes.setFocusableInTouchMode(true);
                newAppNotes.setCursorVisible(true);
                newAppNotes.requestFocus();
                
                // Puts the cursor after the existing notes.
                newAppNotes.setSelection(newAppNotes.length()); // TODO: make so editing text does no change the position of the cursor.
                InputMethodManager imm = (InputMethodManager)newAppNotes.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                
                // once the focus is given show keyboard.
                imm.showSoftInput(newAppNotes, InputMethodManager.SHOW_IMPLICIT);
                // Tells sendDataAndFinish to hide the keyboard. It is never set back to false.
                mIsSoftInputVisible = true;
                
                // save and close when the Done action is pressed
                newAppNotes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Only Done is consumed. Other actions return false and keep their default
                        // handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            sendDataAndFinish();
                            handled = true;
                        }
            
                        return handled;
                    }
                });
                
                // Tapping the field repeats the focus and keyboard steps, so the keyboard comes
                // back after being hidden.
                newAppNotes.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        newAppNotes.setEnabled(true);
                        newAppNotes.setFocusable(true);
                        newAppNotes.setFocusableInTouchMode(true);
                        newAppNotes.setCursorVisible(true);
                        newAppNotes.requestFocus();
                        
                        newAppNotes.setSelection(newAppNotes.length()); // TODO: make so editing text does no change the position of the cursor.
                        InputMethodManager imm = (InputMethodManager)newAppNotes.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        
                        // once the focus is given show keyboard.
                        imm.showSoftInput(newAppNotes, InputMethodManager.SHOW_IMPLICIT);
                        mIsSoftInputVisible = true;
                    }
                });
            }
        });
        
        return myFragmentView;
    }
    
    
    // Callback implemented by the host activity to receive the modified app:
    public interface OnAppNotesModified
    {
        /**
         * Receives the same AppObject with its notes replaced by the edited text.
         */
        void onAppNotesModified(AppObject  mAppObjectToModifyNotes);
    }
   
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Width is 58% of the device width plus 6 × 10dp, matching the 30dp side padding on both
        // sides. For 1080px at density 2.0: 626.4 + 120 = 746.4, truncated to 746px. Height is
        // left as is.
        getDialog().getWindow().setLayout( (int)(Utils.getDeviceWidth() * 0.58f + Utils.dpToPx(paddingDp, getDialog().getContext()) * 6),
                                            params.height);
    }
    
    
    @Override
    public void onPause() // when changing activity
    {
        super.onPause();
        // Leaving the activity commits the current text instead of dropping it.
        sendDataAndFinish();
    }
    
    // used from onPause and the Done editor action so that the fragment always sends data back to the host activity.
    private void sendDataAndFinish()
    {
        // Done dismisses the dialog, and its removal pauses it again: the data goes only once.
        if (mIsDataSent)
        {
            return;
        }
        mIsDataSent = true;
        // Notes are written into the object before the callback, so the host receives the updated
        // value.
        mAppObjectToModifyNotes.setNotes(newAppNotes.getText().toString());
        mListener.onAppNotesModified(mAppObjectToModifyNotes);
        
        // The keyboard is hidden only if it was requested.
        if (mIsSoftInputVisible)
        {
            InputMethodManager imm = (InputMethodManager)newAppNotes.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(newAppNotes.getWindowToken(), 0);
        }
        
        // allowing state loss so that dismissing after onSaveInstanceState doesn't crash
        this.dismissAllowingStateLoss();
    }
}
