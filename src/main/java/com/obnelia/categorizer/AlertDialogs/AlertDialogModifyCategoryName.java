package com.obnelia.categorizer.AlertDialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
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
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;

/**
 * Dialog that renames a category. It shows up to three app icons and the app count. The host
 * activity must implement OnDialogModifyCategoryName, or attaching throws.
 */
public class AlertDialogModifyCategoryName extends DialogFragment
{
    public static String FRAGMENT_NAME = "AlertDialogModifyCategoryName";
    
    private EditText newCategoryName;
    
    private OnDialogModifyCategoryName mListener;

    private int paddingDp = 10; // padding in DP around the whole view
    
    private boolean mIsSoftInputVisible = false;
    private boolean mIsDataSent = false;
    
    /**
     * Create a new instance of DialogFragment, providing the parameters as arguments.
     *
     */
    public static AlertDialogModifyCategoryName newInstance(AppObject app1, AppObject app2, AppObject app3, String existingCategory, long nbOfAppsInCategory)
    {
        // Everything goes into the arguments bundle so it survives recreation. The keys must match
        // the reads in onCreateView.
        AlertDialogModifyCategoryName fragment = new AlertDialogModifyCategoryName();
   
        Bundle args = new Bundle();
        
        // Any of the three apps may be null. onCreateView drops nulls before placing icons.
        args.putParcelable("App1", app1); // parcelable to save and reinstate this app through enter pause
        args.putParcelable("App2", app2); // parcelable to save and reinstate this app through enter pause
        args.putParcelable("App3", app3); // parcelable to save and reinstate this app through enter pause
        
        args.putString("ActualCategoryName", existingCategory);
        args.putLong("NbOfAppsInCategory",   nbOfAppsInCategory);
        
        fragment.setArguments(args);
        
        return fragment;
    }

    
    // Override the Fragment.onAttach() method to instantiate the OnDialogModifyCategoryName listener
    @Override
    public void onAttach(Activity activity)
    {
        // mListener is set only here and used without a null check in sendDataAndFinish.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnDialogModifyCategoryName listener so we can send events to the host
            mListener = (OnDialogModifyCategoryName) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnDialogModifyCategoryName");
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
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        else
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }
        // Inflates through the application context's inflater, so the views do not pick up the
        // activity theme.
        LayoutInflater inflaterTmp  = (LayoutInflater)this.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        AppObject app1 = getArguments().getParcelable("App1"); // get the parcel through enter-pause
        AppObject app2 = getArguments().getParcelable("App2"); // get the parcel through enter-pause
        AppObject app3 = getArguments().getParcelable("App3"); // get the parcel through enter-pause
        
        View myFragmentView   = inflaterTmp.inflate(R.layout.category_list_element_with_editable_text, container);
        
        // add padding around the whole fragment
        int sidePadding = Utils.dpToPx(paddingDp, myFragmentView.getContext());
        
        View appDetailsView = myFragmentView .findViewById(R.id.categoryViewLayout);
        // 30dp horizontal padding on each side, none vertically.
        appDetailsView.setPadding(sidePadding*3, (int)(sidePadding * 0.0f), sidePadding*3, (int)(sidePadding * 0.0f));

        myFragmentView .setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));
        
        ImageView appIconView1  = (ImageView) myFragmentView .findViewById(R.id.imageView1);
        ImageView appIconView2  = (ImageView) myFragmentView .findViewById(R.id.imageView2);
        ImageView appIconView3  = (ImageView) myFragmentView .findViewById(R.id.imageView3);
        
        TextView appNbView  = (TextView) myFragmentView .findViewById(R.id.appsNb);
        ImageView    triangle = (ImageView) myFragmentView .findViewById(R.id.triangle);
        
        TextView explanationView = (TextView) myFragmentView .findViewById(R.id.explanation);
        
        newCategoryName = (EditText) myFragmentView .findViewById(R.id.categoryNameEditText);
        // Lets the text wrap instead of scrolling sideways. Together with the multi-line flag and
        // max two lines, the name shows on one or two lines.
        newCategoryName.setHorizontallyScrolling(false); // by default scrolling is actually done horizontally
        // The field starts non-editable. The posted runnable below enables it and gives it focus.
        newCategoryName.setEnabled(false);
        newCategoryName.setFocusable(false);
        newCategoryName.setFocusableInTouchMode(false);
        newCategoryName.setClickable(false);
        newCategoryName.setLongClickable(false);
        // Done is the action the editor listener below waits for. Only flags are set as the raw
        // input type: capitalised sentences and multi-line.
        newCategoryName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        newCategoryName.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE); // multi-line text with capitalized sentences
        newCategoryName.setMinLines(1);
        newCategoryName.setMaxLines(2);
        
        // Nulls are skipped, so the present apps keep their order app1, app2, app3 and close up
        // any gap.
        ArrayList<AppObject> bestApps = new ArrayList<AppObject>();
        if (app1 != null)
            bestApps.add(app1);
        if (app2 != null)
            bestApps.add(app2);
        if (app3 != null)
            bestApps.add(app3);
        
        if (bestApps.size() > 0)
        {
            // With one app, it goes in the middle slot at 0.45 and both side slots are cleared.
            if (bestApps.size() == 1) // forward one item and two empty drawables:
            {
                appIconView1.setImageDrawable(null);
                appIconView3.setImageDrawable(null);
                
                appIconView2.setImageDrawable(Utils.getAppIcon(myFragmentView .getContext(), bestApps.get(0).getPackageName(), (String) bestApps.get(0).getActivityName(), bestApps.get(0).getAppIconResource(), 0.45f)); // TODO: add image size as a preference
            }
            else // means 2 or more
            {
                // With two or more apps, the first goes in slot 3 at 0.55, the second in slot 2 at
                // 0.45, and the third in slot 1 at 0.35. With exactly two, slot 1 is empty.
                if (bestApps.size() > 2) // if three elements, display all 3. else display just the first two
                    appIconView1.setImageDrawable(Utils.getAppIcon(myFragmentView .getContext(), bestApps.get(2).getPackageName(), (String) bestApps.get(2).getActivityName(), bestApps.get(2).getAppIconResource(), 0.35f)); // TODO: add image size as a preference
                else
                    appIconView1.setImageDrawable(null);
                
                if (bestApps.size() > 1)
                    appIconView2.setImageDrawable(Utils.getAppIcon(myFragmentView .getContext(), bestApps.get(1).getPackageName(), (String) bestApps.get(1).getActivityName(), bestApps.get(1).getAppIconResource(), 0.45f)); // TODO: add image size as a preference
                else  
                    appIconView2.setImageDrawable(null);
                
                appIconView3.setImageDrawable(Utils.getAppIcon(myFragmentView .getContext(), bestApps.get(0).getPackageName(), (String) bestApps.get(0).getActivityName(), bestApps.get(0).getAppIconResource(), 0.55f)); // TODO: add image size as a preference
            }
            // The count comes from the argument, not from bestApps, so it can exceed three.
            appNbView.setText("" + getArguments().getLong("NbOfAppsInCategory"));
            appNbView.setVisibility(View.VISIBLE);
            appNbView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio); // TODO: finish auto scale
            appNbView.setTextColor(Color.parseColor(Utils.neutralTextColor));
            // load the original Bitmap and scale it down for the triangle
            Bitmap img = BitmapFactory.decodeResource(myFragmentView .getContext().getResources(), android.R.drawable.arrow_down_float);
            // The arrow is scaled to 0.1 and tinted with the neutral colour using MULTIPLY.
            // mutate() keeps the colour filter on this drawable only.
            Drawable dr = Utils.getSizedDrawableForImage(new BitmapDrawable(Resources.getSystem(), img).mutate(), 0.1f);
            dr.setColorFilter(Color.parseColor(Utils.neutralTextColor), PorterDuff.Mode.MULTIPLY);
            triangle.setImageDrawable(dr);
            appNbView.setVisibility(View.VISIBLE);
            triangle .setVisibility(View.VISIBLE);
        }
        else
        {
            // With no apps, the icons are cleared and the count and triangle are GONE, so they
            // take no space.
            appIconView1.setImageDrawable(null);
            appIconView2.setImageDrawable(null);
            appIconView3.setImageDrawable(null);
            appNbView.setVisibility(View.GONE);
            triangle .setVisibility(View.GONE);
        }
        // String concatenation turns a missing category name into the text "null".
        newCategoryName.setText("" + getArguments().getString("ActualCategoryName"));
        newCategoryName.setTextColor(Color.parseColor(Utils.appColor));
        newCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); // TODO: finish auto scale
        
        // The explanation line is never shown in this dialog.
        explanationView.setVisibility(View.GONE);
        
        // Show keyboard and starts edit mode for fragment:
        newCategoryName.post(new Runnable() {
            // Runs once the view is attached to the dialog window, where focus and the keyboard
            // can be given.
            @Override
            public void run()
            {
                // give the focus to the text view of interest first
                newCategoryName.setEnabled(true);
                newCategoryName.setFocusable(true);
                newCategoryName.setFocusableInTouchMode(true);
                newCategoryName.setCursorVisible(true);
                newCategoryName.requestFocus();
                
                // Puts the cursor after the existing name.
                newCategoryName.setSelection(newCategoryName.length()); // TODO: make so editing text does no change the position of the cursor.
                InputMethodManager imm = (InputMethodManager)newCategoryName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                
                // once the focus is given show keyboard.
                imm.showSoftInput(newCategoryName, InputMethodManager.SHOW_IMPLICIT);
                // Tells sendDataAndFinish to hide the keyboard. It is never set back to false.
                mIsSoftInputVisible = true;
                
                // handle things when keyboard is discarded or done saving stuff
                newCategoryName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // On Done, the keyboard is hidden and the field locked before sending, so
                        // no further typing reaches the text. Other actions return false and keep
                        // their default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            // below code allows for keyboard to be hidden
                            InputMethodManager imm = (InputMethodManager)newCategoryName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(newCategoryName.getWindowToken(), 0);
                            
                            // now make so you cannot edit the edittext anymore:
                            newCategoryName.setEnabled(false);
                            newCategoryName.setFocusable(false);
                            newCategoryName.setFocusableInTouchMode(false);
                            newCategoryName.setCursorVisible(false);
                            newCategoryName.clearFocus();
                            
                            sendDataAndFinish();
                            handled = true;
                        }
            
                        return handled;
                    }
                });
                
                // Tapping the field makes it editable again and brings the keyboard back.
                newCategoryName.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        newCategoryName.setEnabled(true);
                        newCategoryName.setFocusable(true);
                        newCategoryName.setFocusableInTouchMode(true);
                        newCategoryName.setCursorVisible(true);
                        newCategoryName.requestFocus();
                        
                        newCategoryName.setSelection(newCategoryName.length()); // TODO: make so editing text does no change the position of the cursor.
                        InputMethodManager imm = (InputMethodManager)newCategoryName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        
                        // once the focus is given show keyboard.
                        imm.showSoftInput(newCategoryName, InputMethodManager.SHOW_IMPLICIT);
                        mIsSoftInputVisible = true;
                    }
                });
            }
        });
        
        return myFragmentView;
    }
    
   
    // Callback implemented by the host activity to receive the new category name:
    public interface OnDialogModifyCategoryName
    {
        /**
         * Receives the text exactly as typed. It may be empty or unchanged from the original name.
         */
        void onDialogModifyCategoryName(String newCategoryName);
    }
   
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Same width rule as the notes dialog: 58% of the device width plus 60dp. For 1080px at
        // density 2.0 that is 746px.
        getDialog().getWindow().setLayout( (int)(Utils.getDeviceWidth() * 0.58f + Utils.dpToPx(paddingDp, getDialog().getContext()) * 6),
                                            params.height);
    }
    
    
    @Override
    public void onPause() // when changing activity
    {
        super.onPause();
        // Leaving the activity still sends the current text to the host.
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
        // The host is called first, then the keyboard is hidden, then the dialog is dismissed.
        mListener.onDialogModifyCategoryName(newCategoryName.getText().toString());
        if (mIsSoftInputVisible)
        {
            InputMethodManager imm = (InputMethodManager)newCategoryName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(newCategoryName.getWindowToken(), 0);
        }
        
        // allowing state loss so that dismissing after onSaveInstanceState doesn't crash
        this.dismissAllowingStateLoss();
    }
}
