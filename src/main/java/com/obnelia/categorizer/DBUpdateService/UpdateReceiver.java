/*
 * Passes the results of UpdateIntentService work to the activity: onReceive reads the backup,
 * restore, app update, move and category extras from the broadcast and hands them to the listener.
 */
package com.obnelia.categorizer.DBUpdateService;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class UpdateReceiver extends BroadcastReceiver {
	private OnUpdateReceiverListener mListener;
	
    public interface OnUpdateReceiverListener {
        public void onUpdateReceiverListener(boolean backupCreated, boolean backupRestored, String backupActionErrorString, String backupPath, boolean appsUpdate, boolean dbMoved, ArrayList<String> modifiedCategories);
    }
    
	public UpdateReceiver() {}	

	/**
	 * The activity must implement OnUpdateReceiverListener, or this cast throws
	 * ClassCastException.
	 */
	public UpdateReceiver(Activity mainActivity) {
		mListener = (OnUpdateReceiverListener)mainActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing boolean extras default to false, except appsUpdate, which defaults to true; the
		// strings and the category list come through as null when absent.
		mListener.onUpdateReceiverListener(intent.getBooleanExtra(UpdateIntentService.backupCreated, false), intent.getBooleanExtra(UpdateIntentService.restored, false), intent.getStringExtra(UpdateIntentService.backupActionErrorString), intent.getStringExtra(UpdateIntentService.backupPath), 
				intent.getBooleanExtra(UpdateIntentService.appsUpdate, true), intent.getBooleanExtra(UpdateIntentService.dbMoved, false), intent.getStringArrayListExtra(UpdateIntentService.modifiedCategories));		
	}
}
