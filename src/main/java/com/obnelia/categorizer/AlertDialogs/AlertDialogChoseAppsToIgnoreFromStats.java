/*
 * Shows a dialog that lets the user mark installed apps as ignored in usage stats and saves only
 * the marks that changed. onAttach starts a background DBQueriesTask that reads every app from the
 * content provider cache. Its onPostExecute fills the shared lists, keeps copies as a baseline and
 * attaches the grid adapter. Tapping an app flips its flag, and two tabs switch the grid between
 * all apps and flagged apps. OK compares the flags with the baseline, writes only the changed apps
 * through a second task, then reports to the host activity and dismisses.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obnelia.categorizer.AdaptersAndDisplay.AppFromWidgetGridAdapter;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.CustomsViews.WidgetCategoryAppsAbsListView;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlertDialogChoseAppsToIgnoreFromStats extends DialogFragment {
	public static String FRAGMENT_NAME = "ChoseAppsToIgnoreFromStats";
	private WidgetCategoryAppsAbsListView mWidgetCategoryAndSearchAppsAbsListView;

	/**
	 * All loaded apps, sorted alphabetically; these are the objects whose flags taps change and
	 * that OK compares and saves.
	 */
	private List<AppObject> mAllApps;
	/**
	 * The list the grid adapter reads: on the All tab a copy of mAllApps, on the Selected tab only
	 * apps whose ignored flag is set. It is always refilled in place so the adapter keeps the same
	 * list.
	 */
	private List<AppObject> mAppsToDisplay ;
	/**
	 * Baseline built from mAllApps right after loading; OK compares each live app's flag with its
	 * entry here.
	 */
	private List<AppObject> mAllAppsNotModified ;
	/**
	 * Apps whose flag differs from the baseline, filled by OK. The save task reads it again to
	 * build the callback argument.
	 */
	private List<AppObject> mAllToModify;
	/**
	 * True while the All tab is active; onCreateView sets it to true, matching the tab styling it
	 * applies.
	 */
	private boolean bIsAllSelected;
	
	private OnChoseAppsToIgnoreFromStats mListener;
	private  int mDeviceWidthPixels;
    private  int mDeviceHeightPixels;
    /**
     * Count passed to newInstance; used only to size the grid's height, not to limit what is
     * shown.
     */
    private int mNbAppsInDevice;
	
    /**
     * Job codes for DBQueriesTask: GET_DATA loads all apps, SAVE_DATA writes the changed ones.
     */
    private final int GET_DATA = 0;
    private final int SAVE_DATA = 1;
    
	private AppFromWidgetGridAdapter	 mCategoryAppsGridViewAdapter;
	private DBQueriesTask mLoadTask;


    public AlertDialogChoseAppsToIgnoreFromStats(){}

	/**
	 * Stores the app count in the arguments under "AppsInDevice", where onAttach reads it back.
	 */
	public static AlertDialogChoseAppsToIgnoreFromStats newInstance(int nbApp){
		final AlertDialogChoseAppsToIgnoreFromStats frag = new AlertDialogChoseAppsToIgnoreFromStats();
	       Bundle args = new Bundle();
	       args.putInt("AppsInDevice",nbApp);
	       frag.setArguments(args);
	    return frag;
	}

	// The activity that creates an instance of this dialog must
	// implement this interface in order to receive event callbacks.
	public interface OnChoseAppsToIgnoreFromStats {
		public void OnChoseAppsToIgnoreFromStats(boolean bHasDataChanged);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the host activity as listener so we can send events to it
			mListener = (OnChoseAppsToIgnoreFromStats) activity;

			DisplayMetrics dm = new DisplayMetrics ();
	        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        mDeviceWidthPixels = dm.widthPixels;
	        mDeviceHeightPixels = dm.heightPixels;
	        mNbAppsInDevice = getArguments().getInt("AppsInDevice");
	        		        
	        mAllApps = new ArrayList<AppObject>();
	        mAppsToDisplay = new ArrayList<AppObject>();
	        mAllAppsNotModified = new ArrayList<AppObject>();
	        mAllToModify = new ArrayList<AppObject>();

			// The load starts before the view exists. The lists above are created first, so tab
			// and OK handlers work on empty lists until the data arrives. The task is kept so
			// onDetach can cancel it.
			mLoadTask = new DBQueriesTask(GET_DATA);
			mLoadTask.execute(new ArrayList<AppObject>());


		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnChoseAppsToIgnoreFromStats");
		}
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Back and outside taps do not close the dialog; only OK, Cancel or a pause do.
		setCancelable(false);
		getDialog().getWindow().setDimAmount(0);
		// If the dialog colour's alpha is not saturated, the window background becomes fully
		// transparent (colour 0); otherwise it uses that colour. The root view is painted with the
		// colour either way.
		if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog))
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		else
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));

		LayoutInflater li = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = li.inflate(R.layout.chose_app_to_ignore_from_stats, container);
		
		v.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));
		
		final TextView title = (TextView) v.findViewById(R.id.titleDialog);
		title.setText(getResources().getString(R.string.apps_to_ignore_from_stats));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		title.setTextColor(Color.parseColor(Utils.appColor));
		
		final TextView explanation = (TextView) v.findViewById(R.id.explanation);
		explanation.setText(getResources().getString(R.string.apps_to_ignore_from_stats_explanation));
		explanation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio);
		explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));

		mWidgetCategoryAndSearchAppsAbsListView = (WidgetCategoryAppsAbsListView) v.findViewById(R.id.apps_view);
		// Hidden until the load result arrives, then faded in by the runnable posted in
		// onPostExecute.
		mWidgetCategoryAndSearchAppsAbsListView.setAlpha(0f);
		
		// Toggles the tapped app's ignored flag. On the Selected tab the shown list is then
		// rebuilt, so an app that gets unflagged disappears at once. Example: Selected shows [A,
		// B], tapping A clears its flag, and the list becomes [B].
		mOnAppClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				int pos = mWidgetCategoryAndSearchAppsAbsListView.getPositionForAppView(view);
				AppObject appClicked = mWidgetCategoryAndSearchAppsAbsListView.getAppItemAtPosition(pos);
				if (appClicked != null){
					if (appClicked.getIsIgnoredInUsageStats()){
						appClicked.setIsIgnoredInUsageStats(false);
					}
					else{
						appClicked.setIsIgnoredInUsageStats(true);
					}
						// Copies the new flag onto the entry of mAllApps that equals the tapped
						// app, so the list OK compares holds the change.
						int indexOjb = mAllApps.indexOf(appClicked);
						if (indexOjb >= 0 && indexOjb < mAllApps.size()){
							mAllApps.get(indexOjb).setIsIgnoredInUsageStats(appClicked.getIsIgnoredInUsageStats());
							if (!bIsAllSelected){
								mAppsToDisplay.clear();
								for (AppObject app : mAllApps){
									if (app.getIsIgnoredInUsageStats()){
										mAppsToDisplay.add(app);
										
									}
								}
							}
						}
					mCategoryAppsGridViewAdapter.notifyDataSetChanged();
				}
				
			}
		};
		
		
    	// The dialog opens on the All tab; the text sizes, typefaces and content descriptions set
    	// below show All as the active tab.
    	bIsAllSelected = true;
		final TextView selected = (TextView) v.findViewById(R.id.selected);
		final TextView all = (TextView) v.findViewById(R.id.all);
		
		selected.setText(getResources().getString(R.string.apps_to_ignore_from_stats_show_selected));
		selected.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		selected.setTypeface(Typeface.DEFAULT);
		selected.setTextColor(Color.parseColor(Utils.appColor));
		selected.setBackgroundResource(R.drawable.app_selector);
		
		selected.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching tabs refills mAppsToDisplay in place, not by reassigning it, so the
				// list given to the adapter stays the one being changed. Until the apps have
				// loaded there is no adapter, and the tap is ignored.
				if (bIsAllSelected && mCategoryAppsGridViewAdapter != null){
					bIsAllSelected = false;
					selected.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
	        		selected.setTypeface(Typeface.DEFAULT_BOLD);
	        		all.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	        		all.setTypeface(Typeface.DEFAULT);
	        		// Content descriptions let accessibility services announce which tab is
	        		// active.
	        		all.setContentDescription(all.getText() + ". " + getResources().getString(R.string.accessibility_unselected));
	        		selected.setContentDescription(selected.getText() + ". " + getResources().getString(R.string.accessibility_selected));
	        			        		
	        		mAppsToDisplay.clear();
	        		for (AppObject app : mAllApps){
						if (app.getIsIgnoredInUsageStats()){
							mAppsToDisplay.add(app);
						}
					}
					mCategoryAppsGridViewAdapter.notifyDataSetChanged();
				}
		        
			}
		});
		
		all.setText(getResources().getString(R.string.apps_to_ignore_from_stats_show_all));
		// The active tab is marked by a bold face and 1.2 times the base size of 12 dip.
		all.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
		all.setTypeface(Typeface.DEFAULT_BOLD);
		all.setTextColor(Color.parseColor(Utils.appColor));
		all.setBackgroundResource(R.drawable.app_selector);

		all.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!bIsAllSelected){
					bIsAllSelected = true;
					all.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
	        		all.setTypeface(Typeface.DEFAULT_BOLD);
	        		selected.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	        		selected.setTypeface(Typeface.DEFAULT);

	        		all.setContentDescription(all.getText() + ". " + getResources().getString(R.string.accessibility_selected));
	        		selected.setContentDescription(selected.getText() + ". " + getResources().getString(R.string.accessibility_unselected));

	        		
	        		// Restores the full list in the same list object the adapter holds.
	        		mAppsToDisplay.clear();
					mAppsToDisplay.addAll(mAllApps);
					mCategoryAppsGridViewAdapter.notifyDataSetChanged();					
				}
			}
		});
		
		
		all.setContentDescription(all.getText() + ". " + getResources().getString(R.string.accessibility_selected));
		selected.setContentDescription(selected.getText() + ". " + getResources().getString(R.string.accessibility_unselected));

				
		final TextView ok_button = (TextView) v.findViewById(R.id.ok_button);
		ok_button.setText(getResources().getString(R.string.ok));
		ok_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
		ok_button.setTextColor(Color.parseColor(Utils.appColor));
		ok_button.setBackgroundResource(R.drawable.app_selector);

		ok_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Builds the set of changes. An app is added only if its flag differs from its
                    // baseline copy. Example: A flipped from false to true is added, while B
                    // flipped twice is back to its baseline and is skipped.
                    mAllToModify.clear();
                    int index;
                    for (AppObject obj : mAllApps){
                        // indexOf matches through AppObject.equals, because the baseline holds
                        // separately built objects. Apps with no match in the baseline are
                        // skipped.
                        index = mAllAppsNotModified.indexOf(obj);
                        if (index >= 0 && index < mAllAppsNotModified.size()) {
                            if (mAllAppsNotModified.get(index).getIsIgnoredInUsageStats() != obj.getIsIgnoredInUsageStats()) {
                                mAllToModify.add(obj);
                            }
                        }
                    }

               // With changes, the write runs in the background; the callback and dismiss happen
               // in the task's onPostExecute.
               if (mAllToModify.size() > 0){
					new DBQueriesTask(SAVE_DATA).execute(mAllToModify);
				}
				else{
					// No changes, so the host is told false (the list is empty here) and the
					// dialog closes without writing.
					if (mListener != null) {
						synchronized (this) {
							mListener.OnChoseAppsToIgnoreFromStats(mAllToModify.size() > 0);
						}
					}
					dismissAllowingStateLoss();
				}
			}
		});
		
		final TextView cancel_button = (TextView) v.findViewById(R.id.cancel_button);
		cancel_button.setText(getResources().getString(R.string.cancel));
		cancel_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * 1.2f);
		cancel_button.setTextColor(Color.parseColor(Utils.appColor));
		cancel_button.setBackgroundResource(R.drawable.app_selector);

		cancel_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes without a callback or a write, so flags toggled in memory are not saved.
				dismissAllowingStateLoss();
			}
		});
		
		return v;
	}

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        // Sets the window width from Utils and keeps the height the window already has.
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), lp.height);
    }


	@Override
	public void onPause(){
		super.onPause();
		// Any pause closes the dialog, so it never stays open across a pause or a configuration
		// change.
		dismissAllowingStateLoss();
	}

	@Override
	public void onDetach(){
		super.onDetach();
		// A load still running is dropped, as its result needs the host activity.
		mLoadTask.cancel(false);
	}
	
	/**
	 * Assigned in onCreateView and handed to the adapter in the load's onPostExecute. It and the
	 * grid view must therefore be set before the load result is delivered.
	 */
	OnClickListener mOnAppClickListener ;
	
	/**
	 * One task class for both jobs, chosen by the code passed to the constructor. doInBackground
	 * runs the provider call, and onPostExecute updates the views on the UI thread.
	 */
	public class DBQueriesTask extends AsyncTask<List<AppObject>, Void, List<AppObject>> {
		private int mJobToDo;

        public DBQueriesTask(int jobToDo) {
        	mJobToDo = jobToDo;
        }

		@Override
        protected List<AppObject> doInBackground(List<AppObject>... values) {
        	// The context comes from mListener, which onAttach set to the host activity.
        	if(mJobToDo == GET_DATA ){
                return Utils.getContentProviderCache(((Activity) mListener).getApplicationContext()).getAllValues();
            }
            else if(mJobToDo == SAVE_DATA ){
        		// values[0] is mAllToModify as passed by OK. The save returns null, and the SAVE
        		// branch of onPostExecute does not read the result.
        		Utils.getContentProviderCache(((Activity) mListener).getApplicationContext()).updateValue(values[0]);
        	}
        	
        	return null;
        }

        @Override
        protected void onPostExecute(List<AppObject> result) {
        	super.onPostExecute(result);
            // A load cancelled in onDetach stops here, before it touches views or the activity.
            if (this.isCancelled()) return;
            if(mJobToDo == GET_DATA ){
            	// A null result closes the dialog instead of showing an empty grid.
            	if (result != null){
					if (mAllApps == null)
                        mAllApps = new ArrayList<AppObject>();
					// The lists are refilled in place rather than replaced, so references held
					// elsewhere stay valid.
					mAllApps.clear();
					mAllApps.addAll(result);

                    Collections.sort(mAllApps, Utils.getAlphabeticalOrderComparatorForAppObject());

                    if (mAppsToDisplay == null)
						mAppsToDisplay = new ArrayList<AppObject>();
					mAppsToDisplay.clear();
					mAppsToDisplay.addAll(mAllApps);

                    if (mAllAppsNotModified == null)
                        mAllAppsNotModified = new ArrayList<AppObject>();
                    mAllAppsNotModified.clear();
                    // Each baseline entry is a separate AppObject built from the live one, so
                    // later taps on the live objects are compared against the state at load time.
                    for (AppObject app : mAllApps){
                        mAllAppsNotModified.add(new AppObject(app));
                    }

                    if (mAllToModify == null)
                        mAllToModify = new ArrayList<AppObject>();

					// The grid is configured with the number of apps shown, but its minimum height
					// is computed from the device app count passed to newInstance.
					mWidgetCategoryAndSearchAppsAbsListView.SetData(mAppsToDisplay.size(), mDeviceWidthPixels, mDeviceHeightPixels, false, false, false, false, false, WidgetCategoryAppsAbsListView.MASTER_IS_APP_TO_IGNORE_FROM_STATS);
					int totalheight = mWidgetCategoryAndSearchAppsAbsListView.ComputeAndGetHeight(mNbAppsInDevice,mDeviceWidthPixels,  mDeviceHeightPixels, false);
					mWidgetCategoryAndSearchAppsAbsListView.setMinimumHeight(totalheight);

					// The adapter gets mAppsToDisplay itself, which is why every tab switch and
					// tap edits that list and then notifies the adapter.
					mCategoryAppsGridViewAdapter = new AppFromWidgetGridAdapter(getActivity().getApplicationContext(), mAppsToDisplay, false, -1, false, false, false, false, mOnAppClickListener, null, false, true);
					mWidgetCategoryAndSearchAppsAbsListView.setViewAdapter(mCategoryAppsGridViewAdapter);

					// Queued on the view's message queue, so the refresh and fade-in run after the
					// adapter is attached.
					mWidgetCategoryAndSearchAppsAbsListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mCategoryAppsGridViewAdapter.notifyDataSetChanged();
                            // Fade in the apps view
                            mWidgetCategoryAndSearchAppsAbsListView.animate()
                                    .alpha(1)
                                    .setDuration(Utils.getShortAnimationDuration(getActivity().getApplicationContext()))
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Leaves the view fully opaque when the fade ends.
                                            mWidgetCategoryAndSearchAppsAbsListView.setAlpha(1);
                                        }
                                    });
                        }
                    });

				}
                else
                    dismissAllowingStateLoss();

            }else if(mJobToDo == SAVE_DATA ){
            	// Reached only when OK found changes, so the host is told true; the dialog then
            	// closes.
            	if (mListener != null) {
                    synchronized (this) {
                        mListener.OnChoseAppsToIgnoreFromStats(mAllToModify.size() > 0);
                    }
				}
                dismissAllowingStateLoss();
			}
        }
    }
}
