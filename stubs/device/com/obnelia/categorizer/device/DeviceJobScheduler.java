// Device stand-in: plays the system's job scheduler. Robolectric's own keeps only the JobInfo of
// JobIntentService work; this keeps each work item too, so Device.runJobs can hand it to its service.
package com.obnelia.categorizer.device;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.os.AsyncTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class DeviceJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    static final List<Object[]> sEnqueued = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (sEnqueued) {
            sEnqueued.add(new Object[] {job, work});
        }
        return super.enqueue(job, work);
    }

    /**
     * Between two tests the app's process ends: its background work is let finish, so that
     * nothing it posts reaches the next test's main thread, and the jobs it left are dropped.
     */
    @Resetter
    public static void reset() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (sEnqueued) {
            sEnqueued.clear();
        }
    }
}
