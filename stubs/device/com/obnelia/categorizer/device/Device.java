// Device stand-in: plays the Android device around the app under Robolectric. It installs the apps
// of stubs/device/apps.tsv, runs the JobIntentService work the app enqueues, and starts the app as
// the launcher does.
package com.obnelia.categorizer.device;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    public static final Path APPS_FILE = Paths.get(System.getProperty("device.apps", "stubs/device/apps.tsv"));
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** One row of the data file: package, activity, label, installed and updated (days ago), genre, genre code. */
    public static List<String[]> apps() {
        List<String[]> apps = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(APPS_FILE, StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    apps.add(line.split("\t", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + APPS_FILE, e);
        }
        return apps;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs every app of the data file. */
    public static void installApps() {
        for (String[] app : apps()) {
            install(app, false);
        }
    }

    /** Installs one app with its launcher activity; when broadcast, tells the system as a real install does. */
    public static void install(String[] app, boolean broadcast) {
        long now = System.currentTimeMillis();
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = app[0];
        applicationInfo.nonLocalizedLabel = app[2];
        applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        applicationInfo.enabled = true;
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = app[0];
        activityInfo.name = app[1];
        activityInfo.nonLocalizedLabel = app[2];
        activityInfo.applicationInfo = applicationInfo;
        activityInfo.exported = true;
        activityInfo.enabled = true;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = app[0];
        packageInfo.applicationInfo = applicationInfo;
        packageInfo.activities = new ActivityInfo[] {activityInfo};
        packageInfo.firstInstallTime = now - Long.parseLong(app[3]) * DAY_MS;
        packageInfo.lastUpdateTime = now - Long.parseLong(app[4]) * DAY_MS;
        shadowOf(context().getPackageManager()).installPackage(packageInfo);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = activityInfo;
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(launcherIntent(), resolveInfo);
        if (broadcast) {
            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, app[0]);
        }
    }

    /** Removes an app, telling the system as a real removal does. */
    public static void uninstall(String packageName) {
        shadowOf(context().getPackageManager()).removeResolveInfosForIntent(launcherIntent(), packageName);
        shadowOf(context().getPackageManager()).deletePackage(packageName);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, packageName);
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static void packageBroadcast(String action, String packageName) {
        context().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background threads, jobs and main looper run for a while, as time passes on a device. */
    public static void settle(long millis) {
        waitUntil(() -> false, millis);
    }

    /** Lets the app's background threads and main looper run until the condition holds, ten seconds at most. */
    public static boolean waitUntil(BooleanSupplier condition) {
        return waitUntil(condition, 10000);
    }

    private static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runJobs();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the enqueued JobIntentService work through its services, as the system does, until none is left. */
    public static int runJobs() {
        int ran = 0;
        while (true) {
            idle();
            Object[] next;
            synchronized (DeviceJobScheduler.sEnqueued) {
                if (DeviceJobScheduler.sEnqueued.isEmpty()) {
                    return ran;
                }
                next = DeviceJobScheduler.sEnqueued.remove(0);
            }
            runJob((JobInfo) next[0], (JobWorkItem) next[1]);
            ran++;
        }
    }

    private static void runJob(JobInfo job, JobWorkItem work) {
        try {
            Class<?> serviceClass = Class.forName(job.getService().getClassName());
            Service service = (Service) Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
            Method onHandleWork = findOnHandleWork(serviceClass);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, work.getIntent());
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("job " + job.getService() + " failed", e);
        }
    }

    private static Method findOnHandleWork(Class<?> cls) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onHandleWork", Intent.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException("onHandleWork in " + cls);
    }

    /** Starts the app as the launcher does: its launcher intent, brought to the resumed state. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> launcherActivity) {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(context(), launcherActivity.getName());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<T> controller = Robolectric.buildActivity(launcherActivity, intent).setup();
        runJobs();
        return controller;
    }
}
