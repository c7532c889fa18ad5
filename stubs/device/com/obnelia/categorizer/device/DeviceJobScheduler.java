// Device stand-in: plays the system's job scheduler. Robolectric's own keeps only the JobInfo of
// JobIntentService work; this keeps each work item too, so Device.runJobs can hand it to its service.
package com.obnelia.categorizer.device;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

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
}
