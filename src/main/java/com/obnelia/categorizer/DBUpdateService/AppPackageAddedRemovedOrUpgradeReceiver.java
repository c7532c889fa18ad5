/*
 * Turns package install, replace and removal broadcasts into a single delayed database sync.
 * onReceive decides whether a broadcast matters, then replaces any pending static Timer with a new
 * one. One second later, that timer's task queues UpdateIntentService work asking it to sync the
 * device database and categorize new apps.
 */
package com.obnelia.categorizer.DBUpdateService;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Triggered when an app is installed, replaced or removed; schedules a delayed update through UpdateIntentService.
 *
 */
public class AppPackageAddedRemovedOrUpgradeReceiver extends WakefulBroadcastReceiver {
	protected static final String TAG = "AppPackageAddedRemovedOrUpgradeReceiver";
	
	/**
	 * Shared across broadcasts so each new one cancels the pending update; a burst yields one
	 * sync, carrying the package name from the last broadcast.
	 */
	private static Timer mTimerUpdateDBDelayed = null;

	@Override
    public void onReceive(final Context thisContext, Intent intent) {
		final String newPackageAdded;
		boolean appsUpdate = false;
		
		// An add that is part of an update is skipped here, since the matching REPLACED broadcast
		// handles it; only a fresh install records a package name.
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			// The data string has the form package:name, so the part after the colon is the
			// package; without a colon the name stays null.
			String[] parsePackageInfos = intent.getDataString().split(":");
			newPackageAdded = (parsePackageInfos.length > 1) ? parsePackageInfos[1] : null;
			
			appsUpdate = true;
		}
		else
			newPackageAdded = null;

		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
			appsUpdate = true;

		// A removal counts unless the broadcast says the app's data is kept; a missing extra is
		// treated as data removed.
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, true))
			appsUpdate = true;		
				
		if(appsUpdate) {
			if(mTimerUpdateDBDelayed != null) {
				mTimerUpdateDBDelayed.cancel();
				mTimerUpdateDBDelayed = null;
			}

			if(mTimerUpdateDBDelayed == null) {
				mTimerUpdateDBDelayed = new Timer();
				// The task keeps its own timer so it cancels the one that ran it, even if the
				// static field already holds a newer one.
				final Timer timerToEnd = mTimerUpdateDBDelayed;
				mTimerUpdateDBDelayed.schedule(new TimerTask()
		        {
		            @Override
		            public void run()
		            {
    					Intent updateIntent = new Intent(thisContext, UpdateIntentService.class);					
    					
						// Null unless this broadcast was a fresh install.
						updateIntent.putExtra(UpdateIntentService.newAppInstalled, newPackageAdded);											

						ArrayList<Integer> updateIntentServiceActionsList = new ArrayList<Integer>();												
    					updateIntentServiceActionsList.add(UpdateIntentService.SYNC_DEVICE_DB_AND_CATEGORIZE_NEW_APPS);

    					updateIntent.putExtra(UpdateIntentService.updateIntentServiceAction, updateIntentServiceActionsList);
    					
                    	
                    	UpdateIntentService.enqueueWork(thisContext, updateIntent);     		
					// Its one task is done, so the timer's thread ends.
					timerToEnd.cancel();
		            }
		        }, 1000); // Let's wait a second before refreshing information
			}			
		}
	}
}
