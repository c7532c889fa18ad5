/*
 * A worker Runnable paces the progress display while automatic categorizing runs. A producer
 * appends packages, store details and apps with updateData, then wakes the thread with
 * notifyWorkToDo. run walks the packages with an index that only grows. For each package found in
 * appsToModify, it copies the store categories onto that app, marks it done, and reports its label
 * and icon to backRef outside the lock, sleeping between items. The three collections and
 * mustStopThread are read and written only while holding dataAndWaitNotifyMechanism. stopThread
 * does not signal, so a thread blocked in await needs a following notifyWorkToDo to see the stop.
 */
package com.obnelia.categorizer.Utils;

import android.util.Pair;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.AppDetailsWithParsing.AppDetailsDataForParsing;
import com.obnelia.categorizer.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class HelperDuringAutomaticCategorizing implements Runnable {
    /**
     * This is the task that owns the progress dialog. run asks it whether the dialog is shown and
     * sends it each processed app.
     */
    MainActivity.GetCategoryTaskFirstTimeUsed backRef;

    /**
     * The lock guards the shared collections and the stop flag. waitNotify belongs to it, so await
     * releases the lock while blocked and takes it back before returning.
     */
    private final ReentrantLock dataAndWaitNotifyMechanism = new ReentrantLock();
    private final Condition waitNotify = dataAndWaitNotifyMechanism.newCondition();
    boolean mustStopThread;

    /**
     * nStartTimeMs and nTotalSleepMs together give the time spent working, excluding sleeps, which
     * feeds the per-app pause.
     */
    private long nStartTimeMs;
    private long nTotalSleepMs;
    private int nTimeForDisplayOneAppMsec = 50;

    /**
     * appsDetailsData is keyed by package name, packages holds (package, activity) pairs in
     * arrival order, and appsToModify holds the apps that get the categories.
     */
    HashMap<String, AppDetailsDataForParsing> appsDetailsData = new HashMap<>();
    List<Pair <String, String>> packages = new ArrayList<>();
    List<AppObject> appsToModify = new ArrayList<>();
    
    public HelperDuringAutomaticCategorizing(MainActivity.GetCategoryTaskFirstTimeUsed toBind) {
        backRef = toBind;

        appsDetailsData.clear();
        packages.clear();
        appsToModify.clear();

        mustStopThread = false;

        nStartTimeMs = System.currentTimeMillis();
        nTotalSleepMs = 0;
    }

    /**
     * The incoming data is merged: a detail for an already-known package replaces the old one, and
     * both lists are appended, duplicates included. Call this before notifyWorkToDo so the woken
     * thread sees the new size.
     */
    public void updateData(HashMap<String, AppDetailsDataForParsing> appsDetailsData,
                           List<Pair <String, String>> packages,
                           List<AppObject> appsToModify) {

        dataAndWaitNotifyMechanism.lock();
        try
        {
            for (Map.Entry<String, AppDetailsDataForParsing> newEntry : appsDetailsData.entrySet()) {
                this.appsDetailsData.put(newEntry.getKey(), newEntry.getValue());
            }
            
            this.packages.addAll(packages);
            this.appsToModify.addAll(appsToModify);
        }finally
        {
            dataAndWaitNotifyMechanism.unlock();
        }
        
    }

    /**
     * signal wakes at most one waiter. run re-checks the index against the size under this same
     * lock before waiting, so data added before that check is never missed.
     */
    public void notifyWorkToDo() {
        dataAndWaitNotifyMechanism.lock();
        try
        {
            waitNotify.signal();
        }finally
        {
            dataAndWaitNotifyMechanism.unlock();
        }
    }

    public void stopThread() {
        dataAndWaitNotifyMechanism.lock();
        try
        {
            mustStopThread = true;
        }finally
        {
            dataAndWaitNotifyMechanism.unlock();
        }
    }

    @Override
    public void run() {
        // The index survives across outer iterations, so each package position is consumed once
        // even when more are appended later.
        int nextPackageIndex = 0;
        // One object is reused for every lookup. indexOf finds the app through AppObject.equals,
        // with the package and activity of the current pair set on it.
        AppObject tmpAppObjForComparison = new AppObject();
        while(true) {

            int packageCount;
            dataAndWaitNotifyMechanism.lock();
            try
            {
                // Blocks only while every package is consumed and no stop was asked. An interrupt
                // simply ends the wait.
                if (nextPackageIndex >= packages.size() && !mustStopThread) {
                    try {
                        waitNotify.await();
                    } catch (InterruptedException e) {}
                }

                // The bound is taken under the lock because the inner loop reads it while the lock
                // is released between items.
                packageCount = packages.size();

            }finally
            {
                dataAndWaitNotifyMechanism.unlock();
            }

            // When the dialog is not shown, the index does not advance, so the packages wait for a
            // later pass.
            if (backRef.isAlertDialogCategorizingProgressDialogShown()) {

                for (; nextPackageIndex < packageCount; nextPackageIndex++) {
                    String packageName;
                    String activityName;
                    String label;
                    String icon;
                    int detailsCount;
                    dataAndWaitNotifyMechanism.lock();
                    try {
                        AppDetailsDataForParsing appMatchingCurrentPackageName =
                                appsDetailsData.get(packages.get(nextPackageIndex).first);
                        tmpAppObjForComparison.setPackageName(packages.get(nextPackageIndex).first);
                        tmpAppObjForComparison.setActivityName(packages.get(nextPackageIndex).second);
                        int nIndexOfCurrentPackageNameInAppsToModify =
                                appsToModify.indexOf(tmpAppObjForComparison);

                        // A package with no matching app is skipped by continue, and the finally
                        // block still unlocks.
                        if (nIndexOfCurrentPackageNameInAppsToModify >= 0 &&
                                nIndexOfCurrentPackageNameInAppsToModify <= appsToModify.size()) {
                            // When no store detail exists for the package, the app is still
                            // reported but is neither given categories nor marked done.
                            if (appMatchingCurrentPackageName != null) {
                                String[] categories = appMatchingCurrentPackageName.getStoreCategories();
                                if (categories != null) {
                                    for (String category : categories) {
                                        appsToModify.get(nIndexOfCurrentPackageNameInAppsToModify).
                                                addCategory(category);
                                    }
                                }

                                appsToModify.get(nIndexOfCurrentPackageNameInAppsToModify).
                                        setAutoCategorizeDone(1);
                            }

                            // The bound is refreshed so that packages appended by updateData
                            // during this pass are handled in the same loop.
                            packageCount = packages.size();
                            packageName = packages.get(nextPackageIndex).first;
                            activityName = packages.get(nextPackageIndex).second;
                            label = (String) (appsToModify.get(nIndexOfCurrentPackageNameInAppsToModify).
                                    getLabel());
                            icon = String.valueOf(appsToModify.get(nIndexOfCurrentPackageNameInAppsToModify).
                                    getAppIconResource());
                            // This is at least 1, so the pacing division below never divides by
                            // zero.
                            detailsCount = Math.max(appsDetailsData.size(), 1);
                        }else {
                            continue;
                        }
                    }finally
                    {
                        dataAndWaitNotifyMechanism.unlock();
                    }

                    // The callback runs without the lock, so a slow UI update cannot block
                    // updateData.
                    backRef.fromExternalPublicProgress(packageName, activityName, label, icon);

                    try {
                        // Pace the display: the average time per app so far, kept between
                        // nTimeForDisplayOneAppMsec and five times that value.
                        int nMSecToSleep = Math.max((int)(System.currentTimeMillis() - nStartTimeMs - nTotalSleepMs) /
                                                detailsCount, nTimeForDisplayOneAppMsec);
                        // Example: 2000 ms elapsed, 500 ms already slept and 10 details give 150
                        // ms, which lies inside 50..250. No details yet counts as one.
                        nMSecToSleep = Math.min(nMSecToSleep, nTimeForDisplayOneAppMsec * 5);
                        // The sleep is counted before it starts, so the next item's
                        // elapsed-minus-sleep measures only work time. An interrupted sleep is
                        // ignored, and the loop goes on.
                        nTotalSleepMs += nMSecToSleep;
                        Thread.sleep(nMSecToSleep);
                    } catch (InterruptedException e) {}
                }

            }

            dataAndWaitNotifyMechanism.lock();
            try
            {
                // The thread ends only once a stop was asked and every queued package has been
                // consumed. Otherwise it loops back and may wait again.
                if (nextPackageIndex >= packages.size() && mustStopThread == true) {
                    break;
                }
            }finally
            {
                dataAndWaitNotifyMechanism.unlock();
            }
        }
    }
}
