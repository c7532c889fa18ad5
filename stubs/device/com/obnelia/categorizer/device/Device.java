// Device stand-in: plays the Android device around the app under Robolectric. It installs the apps
// of stubs/device/apps.tsv, runs the JobIntentService work the app enqueues, and starts the app as
// the launcher does.
package com.obnelia.categorizer.device;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetProvider;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.obnelia.categorizer.Utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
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

    /** Installs every app of the data file, on a device whose app process starts afresh. */
    public static void installApps() {
        newAppProcess();
        // A device's shared storage is mounted; Robolectric starts each test with it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String[] app : apps()) {
            install(app, false);
        }
    }

    /**
     * Each test runs on a fresh device, but Robolectric keeps the app's static fields between
     * tests; a real device would start a new process, so the app's process-wide caches start empty.
     */
    private static void newAppProcess() {
        try {
            Field cache = Utils.class.getDeclaredField("mContentProviderCache");
            cache.setAccessible(true);
            cache.set(null, null);
            Utils.bUseNewDBPath = null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Android gives an explicit broadcast to its component only; Robolectric also gives it to
        // every receiver whose filter matches, so each widget provider would get the other's
        // updates. As on a device, the providers are reached by their component only.
        for (ShadowApplication.Wrapper receiver : shadowOf((Application) context()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider) {
                receiver.intentFilter = new IntentFilter();
            }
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
        shadowOf(context().getPackageManager()).removePackage(packageName);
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

    /** Runs the services the app has asked to start, as the system does. */
    public static void startServices() {
        Intent started;
        while ((started = shadowOf((Application) context()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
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
