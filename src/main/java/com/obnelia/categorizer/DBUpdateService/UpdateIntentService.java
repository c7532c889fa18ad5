/*
 * Runs queued background work that maintains the app database. Each intent carries an ordered list
 * of integer action codes, and onHandleWork runs them one by one: it backs up, restores, moves or
 * builds the database file, or resynchronizes it with the apps the launcher can start. After each
 * action it sends a broadcast with action filterOfUpdateReceiver, whose boolean extras tell
 * receivers which kind of work finished. Backups are raw copies of the database file, either in
 * the app's external files directory or as a temporary internal copy that protects a sync while
 * the table is cleared and refilled. The mIsWorking flag, guarded by the static mObjectToLock, is
 * set when onHandleWork starts and cleared when it ends or the service is destroyed, and the long
 * methods return early once it is cleared. A sync can also auto-categorize apps through
 * JSoupCategorizing and post notifications about a newly installed app, depending on two
 * preferences.
 */
package com.obnelia.categorizer.DBUpdateService;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.AppDetailsWithRetrofit.AppDetailsRetrofitMediator;
import com.obnelia.categorizer.MainActivity;
import com.obnelia.categorizer.Provider.AppDataDatabaseHelper;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.JSoupCategorizing;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.Widget.UpdateWidgetAppUserIntentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UpdateIntentService extends JobIntentService
{
    /**
     * File name of the external backup in getExternalFilesDir(null). The sync adds the suffix
     * "Local" for its temporary copy in getFilesDir(), so the two never share a path. The plain
     * name in getFilesDir() is only read as a restore fallback and is deleted after each external
     * backup attempt.
     */
    public static final String BACKUP_FILENAME   = "app_data.db";

    /**
     * Retry bound for provider writes. The loops break once the attempt count exceeds it, so a
     * write that keeps failing is tried four times, with a 100 ms sleep after each of the first
     * three failures.
     */
    private static final int MAX_NB_TRY = 3;

    public static String createBackup         = "CREATE_BACKUP";
    public static String restoreFromBackup    = "RESTORE_FROM_BACKUP";
    /**
     * Extra key holding the package name of a newly installed app. It only decides which app gets
     * notification entries during a sync, and it may be absent.
     */
    public static String newAppInstalled      = "NEW_APP_INSTALLED";
    /**
     * Extra key for the ArrayList<Integer> of action codes read by onHandleWork. Codes run in list
     * order, so a caller can chain steps, for example CREATE_BACKUP followed by MOVE_DB.
     */
    public static String updateIntentServiceAction = "UPDATE_INTENT_SERVICE_ACTION";
    /**
     * Action string of every result broadcast. Each broadcast sets exactly one of backupCreated,
     * dbMoved, restored and appsUpdate to true to name the step that sent it. backupCreated is
     * true even when the copy failed, so receivers must also read backupActionErrorString, which
     * is empty on success.
     */
    public static String filterOfUpdateReceiver = "UPDATE_APPS_LIST";
    public static String backupCreated         = "BACKUP_CREATED";
    public static String backupActionErrorString = "BACKUP_ACTION_ERROR_STRING";
    public static String backupPath            = "BACKUP_PATH";
    public static String restored              = "RESTORED";
    public static String appsUpdate            = "APPS_UPDATE";
    /**
     * Extra key for the changed category list. It is null except after a sync, where it holds the
     * new app's categories followed by the categories of apps that no longer have a launcher
     * entry.
     */
    public static String modifiedCategories    = "MODIFIED_CATEGORIES";
    public static String dbMoved               = "DB_MOVED";

    protected static final String TAG = "UpdateIntentService";

    /**
     * Action codes carried in the updateIntentServiceAction list. The switch has no default, so
     * any code outside 0 to 5 is skipped without a broadcast.
     */
    public static final int NOTHING_TO_DO                           = 0;
    public static final int SYNC_DEVICE_DB_AND_CATEGORIZE_NEW_APPS  = 1;
    public static final int CREATE_BACKUP                           = 2;
    public static final int RESTORE_FROM_BACKUP                     = 3;
    public static final int MOVE_DB                                 = 4;
    public static final int CREATE_DB                               = 5;

    /**
     * Job ID passed to JobIntentService.enqueueWork. All work for this class shares one ID, so
     * queued intents are handled one after another by this service.
     */
    private static final int UNIQUE_UPDATE_JOB_ID = 1338;

    /**
     * Absolute path of the last external backup. createExternalBackup resets it to empty at its
     * start and sets it only after a successful copy, and the CREATE_BACKUP branch forwards it in
     * the backupPath extra.
     */
    private String mBackupAbsolutePath = "";

    /**
     * True while onHandleWork is running. It is cleared at the end of onHandleWork and by
     * onDestroy, which runs on the main thread while the work runs on a background thread.
     * createBD and synchronizeDeviceWithBDAndCategorizeNewApps check it between steps and give up
     * the rest of their work once it is false.
     */
    private boolean mIsWorking = false;
    /**
     * Static lock taken for every read and write of mIsWorking, so a change made by onDestroy is
     * seen by the worker thread.
     */
    private static Object mObjectToLock = new Object();

    /**
     * Entry point for callers: it puts the intent on this service's job queue under
     * UNIQUE_UPDATE_JOB_ID. The intent must carry the updateIntentServiceAction list.
     */
    public static void enqueueWork ( Context context, Intent work )
    {
        enqueueWork( context, UpdateIntentService.class, UNIQUE_UPDATE_JOB_ID, work );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Clearing the flag makes a running build or sync stop at its next check instead of
        // finishing. A sync stopped after the table was cleared puts its internal copy back first;
        // that copy runs while holding this lock, so this block waits for it.
        synchronized (mObjectToLock) {
            mIsWorking = false;
        }
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        // May be null. When set, only apps whose package name matches it, ignoring case, add
        // entries to the notification lists below.
        String newAppPackageName = intent.getStringExtra ( newAppInstalled );
        ArrayList<Integer> action = intent.getIntegerArrayListExtra ( updateIntentServiceAction );
        // modifiedCategoriesArrays receives the categories of apps that left the launcher. label,
        // packageName, activityName, icon and categories are parallel lists in which one index is
        // one notification about the new app. They are created once per intent and shared by every
        // action in it, so two sync actions in one list append to the same lists.
        ArrayList<String> modifiedCategoriesArrays = new ArrayList<String>();
        ArrayList<CharSequence> label = new ArrayList<CharSequence>();
        ArrayList<String> packageName = new ArrayList<String>();
        ArrayList<CharSequence> activityName = new ArrayList<CharSequence>();
        ArrayList<Drawable> icon = new ArrayList<Drawable>();
        ArrayList<String> categories = new ArrayList<String>();

        // Set before any action runs, so the flag checks inside the build and sync methods let
        // them proceed.
        synchronized (mObjectToLock) {
            mIsWorking = true;
        }

        if ( ! action.isEmpty() )
        {
            // Actions run strictly in list order, and each one sends its own broadcast before the
            // next one starts.
            for ( int i = 0;i < action.size();i++ )
            {
                int curValue = action.get ( i );

                switch ( curValue )
                {
                    // NOTHING_TO_DO sends no broadcast.
                    case NOTHING_TO_DO : {
                        break;
                    }

                    case CREATE_BACKUP : {

                        // The broadcast is assembled first, but the error string and path extras
                        // are filled in only after the copy below, right before sending.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( filterOfUpdateReceiver );
                        broadcastIntent.putExtra ( backupCreated, true );
                        broadcastIntent.putExtra( dbMoved, false );
                        broadcastIntent.putExtra( restored, false );
                        broadcastIntent.putExtra( appsUpdate, false );
                        // Returns an empty string on success and sets mBackupAbsolutePath. On
                        // failure the path stays empty and the message is forwarded.
                        // The provider keeps its database open, so it is closed first and its
                        // file holds every write before the copy.
                        Utils.getContentProviderCache( getApplication() ).closeDB();
                        // Because mBackupAbsolutePath is reset at the start of the copy, a failed
                        // run never forwards the path of an earlier backup.
                        String errorString = createExternalBackup( BACKUP_FILENAME );
                        broadcastIntent.putExtra ( backupActionErrorString, errorString );
                        broadcastIntent.putExtra ( backupPath, mBackupAbsolutePath );
                        broadcastIntent.putStringArrayListExtra( modifiedCategories, null );

                        sendBroadcast(broadcastIntent);

                        break;
                    }

                    case CREATE_DB : {
                        // Builds rows from the launcher list without carrying over categories or
                        // notes and without auto-categorizing. The broadcast reports appsUpdate
                        // even when createBD returned early.
                        createBD( intent );

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( filterOfUpdateReceiver );
                        broadcastIntent.putExtra ( backupCreated, false );
                        broadcastIntent.putExtra( dbMoved, false );
                        broadcastIntent.putExtra( restored, false );
                        broadcastIntent.putExtra( appsUpdate, true );
                        broadcastIntent.putStringArrayListExtra( modifiedCategories, null );

                        sendBroadcast( broadcastIntent );

                        break;
                    }

                    case RESTORE_FROM_BACKUP : {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( filterOfUpdateReceiver );
                        broadcastIntent.putExtra ( backupCreated, false );
                        broadcastIntent.putExtra( dbMoved, false );
                        broadcastIntent.putExtra( restored, true );
                        broadcastIntent.putExtra( appsUpdate, false );
                        broadcastIntent.putStringArrayListExtra( modifiedCategories, null );

                        //close cache
                        Utils.getContentProviderCache( getApplication() ).closeDB();

                        // An empty string means the file was copied. Only then is the table
                        // resynced with the installed apps and the widget file rebuilt. The
                        // broadcast is sent in both cases and carries the error text.
                        String errorString = restoreFromExternalBackup( BACKUP_FILENAME );
                        if ( errorString.equalsIgnoreCase("") ) {
                            // Any categories the sync adds to the local lists are not broadcast
                            // here: modifiedCategories stays null for a restore.
                            synchronizeDeviceWithBDAndCategorizeNewApps( intent, newAppPackageName, icon, categories, label, packageName, activityName, modifiedCategoriesArrays );
                            Intent createWidgetFileForStickyWidgets = new Intent( getApplicationContext(), UpdateWidgetAppUserIntentService.class );
                            UpdateWidgetAppUserIntentService.enqueueWork(getApplicationContext(), createWidgetFileForStickyWidgets, false, -1);
                        }

                        broadcastIntent.putExtra ( backupActionErrorString, errorString );
                        sendBroadcast(broadcastIntent);

                        break;
                    }

                    case MOVE_DB : {
                        // Moving the database file is done entirely in Utils. This branch only
                        // reports it, with no error extra.
                        Utils.MoveDBAndUpdateProvider( getApplicationContext() );

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( filterOfUpdateReceiver );
                        broadcastIntent.putExtra ( backupCreated, false );
                        broadcastIntent.putExtra( dbMoved, true );
                        broadcastIntent.putExtra( restored, false );
                        broadcastIntent.putExtra( appsUpdate, false );
                        broadcastIntent.putStringArrayListExtra( modifiedCategories, null );

                        sendBroadcast(broadcastIntent);

                        break;
                    }

                    case SYNC_DEVICE_DB_AND_CATEGORIZE_NEW_APPS : {

                        // Fills the lists with entries for newAppPackageName and with the
                        // categories of removed apps, which the broadcast and the notifications
                        // below read.
                        synchronizeDeviceWithBDAndCategorizeNewApps( intent, newAppPackageName, icon, categories, label, packageName, activityName, modifiedCategoriesArrays );

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(filterOfUpdateReceiver);
                        broadcastIntent.putExtra( backupCreated, false );
                        broadcastIntent.putExtra( dbMoved, false );
                        broadcastIntent.putExtra( restored, false );
                        broadcastIntent.putExtra( appsUpdate, true );
                        // Example: a new app found in Games and Tools while a removed app had
                        // Music gives [Games, Tools, Music]. Duplicates are not removed.
                        ArrayList<String> toSendMods = new ArrayList<>();
                        toSendMods.addAll( categories );
                        toSendMods.addAll( modifiedCategoriesArrays );
                        broadcastIntent.putStringArrayListExtra( modifiedCategories, toSendMods );

                        sendBroadcast(broadcastIntent);

                        // The widget file is rebuilt after every sync, whether or not anything
                        // changed.
                        Intent createWidgetFileForStickyWidgets = new Intent( getApplicationContext(), UpdateWidgetAppUserIntentService.class );
                        UpdateWidgetAppUserIntentService.enqueueWork( getApplicationContext(), createWidgetFileForStickyWidgets, false, -1 );

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
                        // When this preference is on, the sync skipped auto-categorizing and
                        // stored an empty category for the new app, so each entry here asks the
                        // user to categorize it. Otherwise the second preference, which defaults
                        // to on, reports the auto-categorizing result.
                        if ( sharedPref.getBoolean ( "New app notify user to categorize", false ) )
                        {
                            //notify user to categorize

                            Utils.createNotificationChannel( this );

                            // Entries exist only when newAppPackageName names an app handled in this
                            // run.
                            if ( !categories.isEmpty() && !label.isEmpty() )
                            {
                                // One notification is posted per entry, so a new app found in two
                                // categories gets two notifications. The size checks guard the
                                // parallel lists against differing lengths.
                                for ( int cont = 0; cont < categories.size(); cont++ ) {
                                    if ( cont < label.size() && cont < packageName.size() && cont < activityName.size() ) {
                                        Intent notifIntent = new Intent(this, MainActivity.class);
                                        notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        notifIntent.putExtra("App package to scroll app list", packageName.get(cont).toString());
                                        notifIntent.putExtra("App activity to scroll app list", activityName.get(cont).toString());
                                        notifIntent.putExtra("Launch edit activity", true);

                                        // The request code comes from the clock so that each
                                        // notification keeps its own PendingIntent; with a shared
                                        // code, FLAG_UPDATE_CURRENT would overwrite the extras of
                                        // an earlier one. The int cast keeps only the low 32 bits
                                        // of the millisecond time.
                                        PendingIntent onNotificationClick = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        NotificationCompat.Builder notificationBuilder =
                                                new NotificationCompat.Builder(this, Utils.CHANNEL_ID)
                                                        .setSmallIcon(R.drawable.app_icon_notification)
                                                        .setContentTitle(label.get(cont))
                                                        .setContentText(getResources().getString(R.string.new_app_notification_manually_categorize))
                                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                                .bigText(getResources().getString(R.string.new_app_notification_manually_categorize)))
                                                        .setColor(0x0f5e67e8)
                                                        .setContentIntent(onNotificationClick)
                                                        .setAutoCancel(true);

                                        // Only a non-null icon is used, and it is cast to
                                        // BitmapDrawable to get its bitmap.
                                        if (icon.get(cont) != null)
                                            notificationBuilder.setLargeIcon(((BitmapDrawable) icon.get(cont)).getBitmap());

                                        NotificationManager notificationManager =
                                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                                        // The notification ID is also the truncated clock time, so
                                        // notifications replace each other only when two are
                                        // posted in the same millisecond.
                                        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
                                    }
                                }
                            }
                        }
                        else if ( sharedPref.getBoolean( "New app notification setting", true ) )
                        {
                            Utils.createNotificationChannel( this );

                            if ( !categories.isEmpty() && !label.isEmpty() ) {
                                for (int cont = 0; cont < categories.size(); cont++) {
                                    if (cont < label.size() && cont < packageName.size() && cont < activityName.size() ) {
                                        // An empty category marks an app for which no category was
                                        // found, or whose lookup gave up after repeated
                                        // communication errors. That notification opens
                                        // MainActivity at the app in edit mode.
                                        if ( categories.get( cont ).compareToIgnoreCase( "" ) == 0 ) {
                                            String contentText = getResources().getString(R.string.could_not_be_categorized);

                                            Intent notifIntent = new Intent(this, MainActivity.class);
                                            notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            notifIntent.putExtra("App package to scroll app list", packageName.get(cont).toString());
                                            notifIntent.putExtra("App activity to scroll app list", activityName.get(cont).toString());
                                            notifIntent.putExtra("Launch edit activity", true);

                                            PendingIntent onNotificationClick = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                            NotificationCompat.Builder notificationBuilder =
                                                    new NotificationCompat.Builder(this, Utils.CHANNEL_ID)
                                                            .setSmallIcon(R.drawable.app_icon_notification)
                                                            .setContentTitle(label.get(cont))
                                                            .setContentText(contentText)
                                                            .setStyle(new NotificationCompat.BigTextStyle()
                                                                    .bigText(contentText))
                                                            .setColor(0x0f5e67e8)
                                                            .setContentIntent(onNotificationClick)
                                                            .setAutoCancel(true);

                                            if (icon.get(cont) != null)
                                                notificationBuilder.setLargeIcon(((BitmapDrawable) icon.get(cont)).getBitmap());

                                            NotificationManager notificationManager =
                                                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                                            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
                                        } else {
                                            //notify user that the app has been auto categorized

                                            String contentText = getResources().getString(R.string.added_in) + categories.get( cont ) + getResources().getString(R.string.category_point);

                                            // A categorized app gets a plain notification with no
                                            // tap action.
                                            NotificationCompat.Builder notificationBuilder =
                                                    new NotificationCompat.Builder(this, Utils.CHANNEL_ID)
                                                            .setSmallIcon(R.drawable.app_icon_notification)
                                                            .setContentTitle(label.get(cont))
                                                            .setContentText(contentText)
                                                            .setColor(0x0f5e67e8);

                                            if (icon.get(cont) != null)
                                                notificationBuilder.setLargeIcon(((BitmapDrawable) icon.get(cont)).getBitmap());

                                            NotificationManager notificationManager =
                                                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                                            // Adding the index keeps the IDs distinct when several
                                            // entries are posted within the same millisecond.
                                            notificationManager.notify((int) System.currentTimeMillis() + cont, notificationBuilder.build());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reset after all actions. The next intent sets it again before running.
        synchronized (mObjectToLock) {
            mIsWorking = false;
        }
    }

    /**
     * Fills the provider with one row per launcher activity, taken fresh from the package manager,
     * with no categories, notes or auto-categorize state carried over. The rows are sorted with
     * the Utils alphabetical comparator and written in one putValues call, which is retried as
     * described at MAX_NB_TRY. Whenever mIsWorking has been cleared, it returns early and writes
     * nothing.
     */
    public void createBD ( Intent intent )
    {
        List<AppObject> curV = new ArrayList<>();

        ContentProviderCache intentCache = new ContentProviderCache( getApplicationContext() );

        // Only activities in the launcher category count. An app without a launcher entry never
        // gets a row, and an app with two launcher activities gets two rows.
        Intent searchIntent = new Intent(Intent.ACTION_MAIN, null);
        searchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(searchIntent, 0);

        synchronized (mObjectToLock) {
            if ( !mIsWorking )
                return;
        }

        for ( int i = 0; i < apps.size(); i++ )
        {
            // Data-only packages are skipped.
            if ( ! ( ( apps.get( i ).activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_IS_DATA_ONLY ) > 0) )
            {
                long fTime = 0;
                long lTime = 0;

                synchronized (mObjectToLock) {
                    if ( !mIsWorking )
                        return;
                }

                // When the package cannot be found, both times stay 0 and the row is still added.
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(apps.get(i).activityInfo.packageName, 0);
                    fTime = packageInfo.firstInstallTime;
                    lTime = packageInfo.lastUpdateTime;
                }catch (PackageManager.NameNotFoundException e) {}

                curV.add( new AppObject( apps.get( i ).activityInfo.packageName,
                        apps.get( i ).loadLabel( getPackageManager() ),
                        fTime,
                        lTime,
                        apps.get( i ).getIconResource(),
                        apps.get( i ).activityInfo.name ) );
            }
        }

        Collections.sort( curV, Utils.getAlphabeticalOrderComparatorForAppObject() );

        synchronized (mObjectToLock) {
            if ( !mIsWorking )
                return;
        }

        int max = 100;

        int numberOfTries = 0;

        // A negative putValues result is treated as failure. If it keeps failing, attempts 1 to 3
        // each sleep 100 ms, and attempt 4 breaks because numberOfTries 4 exceeds MAX_NB_TRY, so
        // the method ends with nothing stored. An interrupted sleep is ignored and the loop
        // continues.
        do{
            numberOfTries ++;
            max = intentCache.putValues( curV );

            if ( numberOfTries > MAX_NB_TRY )
                break;

            if (max < 0)
            {
                try
                {
                    Thread.sleep( 100 );
                }catch ( InterruptedException e ) {}
            }

        }while (max < 0);
    }

    /**
     * Rebuilds the app table from the launcher list. It carries over categories, auto-categorize
     * state, notes and the usage-stats flag from matching rows, then auto-categorizes apps not yet
     * done. The output lists are only appended to. label, packageName, activityName, icon and
     * categories receive entries for newAppPackageName, and modifiedCategories receives the categories
     * of apps no longer installed.
     */
    public void synchronizeDeviceWithBDAndCategorizeNewApps ( Intent intent, String newAppPackageName, ArrayList<Drawable> icon, ArrayList<String> categories, ArrayList<CharSequence> label, ArrayList<String> packageName, ArrayList<CharSequence> activityName, ArrayList<String> modifiedCategories )
    {
        ContentProviderCache intentCache = new ContentProviderCache( getApplicationContext() );

        boolean upgrade = false;

        // Existing rows are keyed by package name and activity name. Each match found below is
        // removed, so the entries left at the end are rows whose activity is no longer in the
        // launcher.
        Map<Pair <String, CharSequence>, AppObject> map = new HashMap<>();

        // A null or empty result means there is nothing to carry over. In that case there is also
        // no auto-categorizing further down, because appsToCategorize then stays null.
        List <AppObject> curV = intentCache.getAllValues();

        synchronized (mObjectToLock) {
            if ( !mIsWorking )
                return;
        }

        if ( curV != null )
        {
            for ( int i = 0; i < curV.size(); i++ )
            {
                map.put( new Pair <String, CharSequence> ( curV.get( i ).getPackageName(), curV.get( i ).getActivityName() ), curV.get( i ) );
            }

            // The version is read from the shared cache returned by Utils, not from intentCache.
            // When it is 2 after an upgrade, the lookups below use the literal activity name
            // "Unnamed" instead of the launcher's activity name.
            if ( intentCache.DBHasBeenUpgraded() )
            {
                if ( Utils.getContentProviderCache( getApplication() ).getDBVersions() == 2 )
                    upgrade = true;
            }
        }

        synchronized (mObjectToLock) {
            if ( !mIsWorking )
                return;
        }

        Intent intentToEvaluate = new Intent( Intent.ACTION_MAIN, null);
        intentToEvaluate.addCategory( Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities( intentToEvaluate, 0);

        List <AppObject> appsToAddToBd = new ArrayList<>();
        AppObject valueToPut;

        for ( int i = 0; i < apps.size(); i++ )
        {
            if ( ! ( ( apps.get( i ).activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_IS_DATA_ONLY ) > 0) )
            {
                long fTime = 0;
                long lTime = 0;

                synchronized (mObjectToLock) {
                    if ( !mIsWorking )
                        return;
                }

                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(apps.get(i).activityInfo.packageName, 0);
                    fTime = packageInfo.firstInstallTime;
                    lTime = packageInfo.lastUpdateTime;
                }catch (PackageManager.NameNotFoundException e) {}

                valueToPut = new AppObject( apps.get( i ).activityInfo.packageName,
                        apps.get( i ).loadLabel( getPackageManager() ),
                        fTime,
                        lTime,
                        apps.get( i ).getIconResource(),
                        apps.get( i ).activityInfo.name );

                if ( !map.isEmpty() )
                {
                    AppObject toRecycle;
                    Pair <String, CharSequence> key;

                    // In upgrade mode, every activity of a package looks up the same key. Because
                    // the match is removed from the map, only the first activity met inherits the
                    // old row's data.
                    if ( upgrade )
                        key = new Pair <String, CharSequence> ( apps.get( i ).activityInfo.packageName, "Unnamed" ); //upgrade from version 1
                    else
                        key = new Pair <String, CharSequence> ( apps.get( i ).activityInfo.packageName, apps.get( i ).activityInfo.name );

                    toRecycle = map.get( key );

                    // Only categories, auto-categorize state, notes and the usage-stats flag carry
                    // over. Label, times, icon resource and activity name come from the launcher.
                    if ( toRecycle != null ) { //recycled
                        valueToPut.setCategories( toRecycle.getCategories() );
                        valueToPut.setAutoCategorizeDone( toRecycle.getAutoCategorizeDone() );
                        valueToPut.setNotes( toRecycle.getNotes() );
                        valueToPut.setIsIgnoredInUsageStats( toRecycle.getIsIgnoredInUsageStats() );
                        map.remove(key);
                    }
                }

                appsToAddToBd.add( valueToPut );
            }
        }

        // Sorted before the table is cleared, so putValues receives the final ordered list.
        Collections.sort( appsToAddToBd, Utils.getAlphabeticalOrderComparatorForAppObject() );

        synchronized (mObjectToLock) {
            if ( !mIsWorking )
                return;
        }

        //create temp bd, from a closed database file, as the restore below writes it back
        Utils.getContentProviderCache( getApplication() ).closeDB();
        // errorString is empty only if the temporary copy was made, and every restore below
        // depends on it. If the copy failed, a failed clear or insert returns without restoring
        // anything.
        String errorString = createInternalBackup( BACKUP_FILENAME + "Local" );


        // Nonzero start value, replaced by the first clear() result. A negative result means
        // failure and is retried like the inserts.
        int clear = 1;

        int numberOfTries = 0;
        do{
            numberOfTries ++;
            clear = intentCache.clear();

            if ( numberOfTries > MAX_NB_TRY )
                break;

            if ( clear < 0 )
            {
                try
                {
                    Thread.sleep( 100 );
                }catch ( InterruptedException e ) {}
            }

        }while ( clear < 0 );

        //error during clear, restore backup
        if ( clear < 0 ) {

            // The temporary file is restored and deleted only when it was created. The method then
            // returns without inserting or categorizing.
            if ( errorString.equalsIgnoreCase( "" ) )
            {
                //restore backup
                restoreFromInternalBackup( BACKUP_FILENAME + "Local" );
                deleteInternalBackup( BACKUP_FILENAME + "Local" );
            }

            return;
        }

        int max;

        // Checked after the table is cleared, so stopping here puts the old database file back
        // instead of leaving an empty table.
        synchronized (mObjectToLock) {
            if ( !mIsWorking )
            {
                if ( errorString.equalsIgnoreCase( "" ) )
                {
                    //restore backup
                    restoreFromInternalBackup( BACKUP_FILENAME + "Local" );
                    deleteInternalBackup( BACKUP_FILENAME + "Local" );
                }

                return;
            }
        }

        // Same retry rule as the clear above: at most four putValues calls.
        numberOfTries = 0;
        do{
            numberOfTries ++;
            max = intentCache.putValues( appsToAddToBd );

            if ( numberOfTries > MAX_NB_TRY )
                break;

            if (max < 0)
            {
                try
                {
                    Thread.sleep( 100 );
                }catch ( InterruptedException e ) {}
            }

        }while (max < 0);

        //error during insert, restore backup
        if ( max < 0 ) {
            if ( errorString.equalsIgnoreCase( "" ) )
            {
                restoreFromInternalBackup( BACKUP_FILENAME + "Local" );
                deleteInternalBackup( BACKUP_FILENAME + "Local" );
            }

            return;
        }

        //no error all good, delete backup
        deleteInternalBackup( BACKUP_FILENAME + "Local" );

        //categorize
        List <AppObject> appsToCategorize = null;

        // Skipped on a first fill, when the table had no rows, so no app is auto-categorized in
        // that run.
        if ( curV != null && !curV.isEmpty() )
        {
            //only auto categorize apps that have not been auto categorized yet
            appsToCategorize = new ArrayList<>();
            for ( int i = 0; i < appsToAddToBd.size(); i++ )
            {
                // Zero means not yet done. Apps whose lookup returned no category keep 0 and are
                // looked up again on every sync.
                if ( appsToAddToBd.get( i ).getAutoCategorizeDone() == 0 )
                {
                    appsToCategorize.add( appsToAddToBd.get( i ) );
                }
            }

            // Entries left in the map belong to rows with no launcher match. Their categories are
            // reported as modified, with duplicates kept.
            if ( !map.isEmpty() )
            {
                for ( Map.Entry<Pair <String, CharSequence>, AppObject> entry : map.entrySet() )
                {
                    for ( String s : entry.getValue().getCategories() )
                        modifiedCategories.add( s );
                }
            }
        }

        synchronized (mObjectToLock) {
            if ( !mIsWorking )
                return;
        }

        SharedPreferences sharedPref;

        if ( appsToCategorize != null && !appsToCategorize.isEmpty() )
        {
            new AppDetailsRetrofitMediator();
            sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
            // The lookup language comes from preferences, with a Utils default, and the country
            // comes from the device locale.
            String languageISO = sharedPref.getString( "Language ISO 2 to categorize", Utils.getDefaultValueForLanguageToCategorize() );

            // When this preference is on, the lookup is skipped entirely. Apps are marked done
            // with no category, so later syncs never auto-categorize them, and the new app gets an
            // empty entry for the manual-categorize notification.
            boolean showNotifications = sharedPref.getBoolean ( "New app notify user to categorize", false );

            String error = null;

            for ( AppObject elt : appsToCategorize )
            {
                if ( !showNotifications )
                {
                    numberOfTries = 0;

                    // Each pass creates a fresh JSoupCategorizing and makes one lookup, with three
                    // outcomes. No error and no result ends the attempts, no error with a result
                    // applies it, and a communication error loops again at once with no delay.
                    do {
                        numberOfTries++;

                        JSoupCategorizing jsoupCategorizing = new JSoupCategorizing( languageISO, Locale.getDefault().getCountry() );

                        String[] categoriesProfessional = jsoupCategorizing.findAppCategory(elt.getPackageName());
                        error = jsoupCategorizing.getCommunicationError();

                        // The app keeps auto-categorize state 0 here, so it is looked up again on
                        // the next sync. error is reset so the outer loop continues.
                        if ( error == null && categoriesProfessional == null ) //no category found, stop trying
                        {
                            if ( newAppPackageName != null && newAppPackageName.compareToIgnoreCase( elt.getPackageName() ) == 0 ) {
                                categories.add( "" );
                                label.add( elt.getLabel() );
                                packageName.add(elt.getPackageName());
                                activityName.add( elt.getActivityName() );
                                icon.add( Utils.getSizedDrawableForImage( Utils.getRawDrawableFromDeviceForActivity( this, elt.getPackageName(), (String) elt.getActivityName(), elt.getAppIconResource() ), 1.0f ) );
                            }

                            error = null;
                            break;
                        }
                        else if ( error == null )
                        {
                            // Every category found is added and the app is marked done. For the
                            // new app, each category adds its own entry that repeats its label,
                            // package, activity and icon. An empty array adds nothing and leaves
                            // the app not done.
                            for (String iter : categoriesProfessional) {
                                elt.addCategory(iter);
                                elt.setAutoCategorizeDone(1);

                                if ( newAppPackageName != null ) {
                                    if ( newAppPackageName.compareToIgnoreCase( elt.getPackageName() ) == 0 ) {
                                        categories.add( iter );
                                        label.add( elt.getLabel() );
                                        packageName.add( elt.getPackageName() );
                                        activityName.add( elt.getActivityName() );
                                        icon.add( Utils.getSizedDrawableForImage( Utils.getRawDrawableFromDeviceForActivity( this, elt.getPackageName(), (String) elt.getActivityName(), elt.getAppIconResource() ), 1.0f ) );
                                    }
                                }
                            }

                            break;
                        }
                        else
                        {
                            //communication error, retry
                            if ( numberOfTries > 6 ) {
                                // Reached on the seventh communication error in a row, because
                                // numberOfTries 7 exceeds 6. error stays set, so the outer loop
                                // stops after this app.
                                if ( newAppPackageName != null && newAppPackageName.compareToIgnoreCase( elt.getPackageName() ) == 0 ) {
                                    categories.add( "" );
                                    label.add( elt.getLabel() );
                                    packageName.add(elt.getPackageName());
                                    activityName.add( elt.getActivityName() );
                                    icon.add( Utils.getSizedDrawableForImage( Utils.getRawDrawableFromDeviceForActivity( this, elt.getPackageName(), (String) elt.getActivityName(), elt.getAppIconResource() ), 1.0f ) );
                                }

                                break;
                            }
                        }

                    } while (true);
                }
                else
                {
                    elt.setAutoCategorizeDone( 1 );

                    if ( newAppPackageName != null ) {
                        if ( newAppPackageName.compareToIgnoreCase( elt.getPackageName() ) == 0 ) {
                            categories.add( "" );
                            label.add( elt.getLabel() );
                            packageName.add(elt.getPackageName());
                            activityName.add( elt.getActivityName() );
                            icon.add( Utils.getSizedDrawableForImage( Utils.getRawDrawableFromDeviceForActivity( this, elt.getPackageName(), (String) elt.getActivityName(), elt.getAppIconResource() ), 1.0f ) );
                        }
                    }
                }

                //in case of error stop do and do not update
                if ( error != null )
                    break;
            }

            synchronized (mObjectToLock) {
                if ( !mIsWorking )
                    return;
            }

            // After a communication error the write is skipped entirely. Categories found for
            // earlier apps in this run are then not stored, and those apps, still at 0 in the
            // table, are looked up again on the next sync.
            if ( error == null ) {
                numberOfTries = 0;
                do{
                    numberOfTries ++;
                    // The whole list is written back, including apps whose lookup found nothing.
                    // The write is retried up to four times like the inserts.
                    max = intentCache.updateValue( appsToCategorize );

                    if ( numberOfTries > MAX_NB_TRY )
                        break;

                    if (max < 0)
                    {
                        try
                        {
                            Thread.sleep( 100 );
                        }catch ( InterruptedException e ) {}
                    }

                }while (max < 0);
            }
        }
    }

    /**
     * Built by plain string concatenation of the Utils database directory and the database name;
     * no separator is added here.
     */
    private String getCurrentDBPath()
    {
        return Utils.getDatabasePath( getApplicationContext() ) + AppDataDatabaseHelper.DATABASE_NAME;
    }


    /**
     * Copies the database file into getExternalFilesDir(null) under backupName. A missing source
     * file or an unwritable directory gives a resource message. A thrown exception gives the
     * cant_execute text followed by the exception text.
     */
    private String createExternalBackup( String backupName)
    {
        File sd = getExternalFilesDir(null);

        String errToReturn = "";
        mBackupAbsolutePath = "";

        // Requires a non-null external files directory and the MEDIA_MOUNTED state; otherwise
        // cant_access_file_dir is returned.
        if ( sd != null && ( Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) && !( Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED_READ_ONLY ) ) ) ) {
            try {
                File sdDir = new File(sd.getAbsolutePath());

                if (!sdDir.exists()) {
                    sdDir.mkdirs();
                }

                File backup = new File(sdDir, backupName);

                if ( sdDir.canWrite() ) {
                    String currentDBPath = getCurrentDBPath();
                    File currentDB = new File(currentDBPath);

                    if (currentDB.exists()) {
                        // try-with-resources closes both channels even when the transfer throws.
                        // FileOutputStream truncates any earlier backup of the same name.
                        try (FileChannel source = new FileInputStream(currentDB).getChannel();
                             FileChannel destination = new FileOutputStream(backup).getChannel()) {
                            destination.transferFrom(source, 0, source.size());
                        }

                        mBackupAbsolutePath = backup.getAbsolutePath();
                    }
                    else {
                        //actual bd does not exist, could not create backup
                        errToReturn = getResources().getString( R.string.actual_db_doesnt_exist);
                    }
                }
                else {
                    //can't access storage
                    errToReturn = getResources().getString( R.string.cant_access_file_dir );
                }
            } catch (Exception e) {
                errToReturn = getResources().getString(R.string.cant_execute) + e.toString();
            }

            //clean up internal space
            File filesDirectory = getApplicationContext().getFilesDir();
            // Runs after every attempt while storage is mounted, whether or not the copy
            // succeeded. It removes the file of the same name in getFilesDir(), which
            // restoreFromExternalBackup falls back to.
            new File( filesDirectory, backupName ).delete();

        } else {
            //cant access storage
            errToReturn = getResources().getString(R.string.cant_access_file_dir);
        }

        return errToReturn;
    }

    /**
     * Copies the database file to getFilesDir()/backupName, which the sync uses as its undo copy.
     * Returns an empty string on success. Unlike the external backup, it does not append the
     * exception text.
     */
    private String createInternalBackup( String backupName)
    {
        String errToReturn;

        try
        {
            File filesDirectory = getApplicationContext().getFilesDir();

            if  ( filesDirectory.canWrite() )
            {
                String currentDBPath = getCurrentDBPath();
                File currentDB = new File( currentDBPath );

                File backup = new File( filesDirectory, backupName );

                if ( currentDB.exists() )
                {
                    try (FileChannel source = new FileInputStream(currentDB).getChannel();
                         FileChannel destination = new FileOutputStream(backup).getChannel()) {
                        destination.transferFrom(source, 0, source.size());
                    }

                    errToReturn = "";
                }
                else
                    errToReturn =  getResources().getString( R.string.actual_db_doesnt_exist );                     //actual bd does not exist, could not create backup
            }
            else
                errToReturn =  getResources().getString( R.string.cant_access_file_dir );                         //can't access storage
        }
        catch (Exception e)
        {
            errToReturn =  getResources().getString( R.string.cant_execute );
        }

        return errToReturn;
    }

    /**
     * Overwrites the database file with the external backup, and fails with actual_db_doesnt_exist
     * when no database file exists. When the external file is absent but getFilesDir() holds one
     * of the same name, that file is copied out to external storage and deleted, then copied into
     * the database, so the external copy becomes the only one.
     */
    private String restoreFromExternalBackup( String backupName )
    {
        File sd = getExternalFilesDir(null);

        String errToReturn;

        if ( sd != null && ( Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED ) && !( Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED_READ_ONLY ) ) ) )
        {
            try
            {
                if( sd.canRead() )
                {
                    String currentDBPath = getCurrentDBPath();
                    File currentDB = new File( currentDBPath );
                    File sdDir = new File(sd.getAbsolutePath());

                    File backup = new File( sdDir, backupName );
                    if ( currentDB.exists() )
                    {

                        if ( backup.exists() )
                        {
                            try (FileChannel source = new FileInputStream(backup).getChannel();
                                 FileChannel destination = new FileOutputStream(currentDB).getChannel()) {
                                destination.transferFrom(source, 0, source.size());
                            }

                            // Returns directly; every other path goes through errToReturn.
                            return "";
                        }
                        else
                        {
                            //clean up try to load from internal;
                            try
                            {
                                File filesDirectory = getApplicationContext().getFilesDir();

                                if  ( filesDirectory.canRead() )
                                {
                                    File backupLocal = new File( filesDirectory, backupName );

                                    if ( backupLocal.exists() )
                                    {
                                        //move internal backup to external storage
                                        try (FileChannel sourceLocal = new FileInputStream(backupLocal).getChannel();
                                             FileChannel destinationLocal = new FileOutputStream(backup).getChannel()) {
                                            destinationLocal.transferFrom(sourceLocal, 0, sourceLocal.size());
                                        }

                                        backupLocal.delete();

                                        //repeat to transfer to current db
                                        try (FileChannel sourceExternal = new FileInputStream(backup).getChannel();
                                             FileChannel destinationDB = new FileOutputStream(currentDB).getChannel()) {
                                            destinationDB.transferFrom(sourceExternal, 0, sourceExternal.size());
                                        }

                                        errToReturn = "";
                                    }
                                    else
                                    {
                                        errToReturn = getResources().getString( R.string.backup_doesnt_exist );
                                    }
                                }
                                else
                                {
                                    errToReturn = getResources().getString( R.string.cant_access_file_dir );
                                }
                            }
                            catch ( Exception localE )
                            {
                                errToReturn = getResources().getString( R.string.cant_execute );
                            }
                        }
                    }
                    else
                        errToReturn =  getResources().getString( R.string.actual_db_doesnt_exist );                         //database does not exist, could not restore backup
                }
                else
                    errToReturn =  getResources().getString( R.string.cant_access_file_dir );                         //can't access storage
            }
            catch (Exception e)
            {
                errToReturn =  getResources().getString( R.string.cant_execute );
            }
        }
        else
            errToReturn =  getResources().getString( R.string.cant_access_file_dir );                                   //can't access storage

        return errToReturn;
    }

    /**
     * Overwrites the database file with getFilesDir()/backupName, and both files must already
     * exist. The sync ignores the return value and calls deleteInternalBackup right after in
     * either case.
     */
    private String restoreFromInternalBackup( String backupName )
    {
        String errToReturn;

        // The database is closed before its file is overwritten, and reopens on the next access.
        Utils.getContentProviderCache( getApplication() ).closeDB();

        try
        {
            File filesDirectory = getApplicationContext().getFilesDir();

            if  ( filesDirectory.canRead() )
            {
                String currentDBPath = getCurrentDBPath();
                File currentDB = new File( currentDBPath );

                File backup = new File( filesDirectory, backupName );

                if ( currentDB.exists() )
                {
                    if ( backup.exists() )
                    {
                        try (FileChannel source = new FileInputStream(backup).getChannel();
                             FileChannel destination = new FileOutputStream(currentDB).getChannel()) {
                            destination.transferFrom(source, 0, source.size());
                        }

                        errToReturn = "";
                    }
                    else
                        errToReturn =  getResources().getString( R.string.backup_doesnt_exist );                      //backup does not exist, could not restore backup
                }
                else
                    errToReturn =  getResources().getString( R.string.actual_db_doesnt_exist );                         //actual bd does not exist, could not restore backup
            }
            else
                errToReturn =  getResources().getString( R.string.cant_access_file_dir );                             //can't access storage
        }
        catch ( Exception e)
        {
            errToReturn =  getResources().getString( R.string.cant_execute );
        }

        return errToReturn;
    }

    /**
     * Deletes getFilesDir()/backupName and returns an empty string only when the file existed and
     * was deleted. A missing file reports backup_doesnt_exist, which the sync ignores after a
     * successful write even when no copy was made.
     */
    private String deleteInternalBackup( String backupName )
    {
        String errToReturn;
        File filesDirectory = null;

        try {
            filesDirectory = getApplicationContext().getFilesDir();

            if ( filesDirectory.canWrite() ) {
                File backup = new File(filesDirectory, backupName);

                if (backup.exists()) {
                    if (backup.delete())
                        errToReturn = "";
                    else {
                        errToReturn = getResources().getString(R.string.cant_execute);
                    }
                } else
                    errToReturn = getResources().getString(R.string.backup_doesnt_exist);    //error backup does not exist
            } else
                errToReturn = getResources().getString(R.string.cant_access_file_dir);         //error can't access storage
        }
        catch ( Exception e)
        {
            errToReturn =  getResources().getString( R.string.cant_execute );
        }

        return errToReturn;
    }

    /**
     * Deletes the external backup after the same storage checks as the copy. A missing directory
     * or file reports backup_doesnt_exist.
     */
    private String deleteExternalBackup( String backupName )
    {
        String errToReturn;

        File sd = getExternalFilesDir(null);

        if ( sd != null && ( Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED ) && !( Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED_READ_ONLY ) ) ) )
        {
            try
            {
                File sdDir = new File(sd.getAbsolutePath());

                if ( !sdDir.exists() )
                    return getResources().getString( R.string.backup_doesnt_exist );

                if  ( sdDir.canWrite() )
                {
                    File backup = new File( sdDir, backupName );

                    if (backup.exists()) {
                        if (backup.delete())
                            errToReturn = "";
                        else {
                            errToReturn = getResources().getString(R.string.cant_execute);
                        }
                    } else
                        errToReturn = getResources().getString(R.string.backup_doesnt_exist);       //error backup does not exist
                }
                else
                    errToReturn =  getResources().getString( R.string.cant_access_file_dir );                                 //can't access storage
            }
            catch (Exception e)
            {
                errToReturn =  getResources().getString( R.string.cant_execute );
            }
        }
        else
            errToReturn =  getResources().getString( R.string.cant_access_file_dir );                                       //can't access storage

        return errToReturn;
    }

    /**
     * Static, so it needs only a Context and no service instance. Returns false for unmounted
     * storage, a missing or unreadable directory, a missing file, or any exception.
     */
    public static boolean externalCheckIfBackupExists ( Context parentContext, String backupName )
    {
        boolean errToReturn = false;

        File sd = parentContext.getExternalFilesDir(null);

        if ( sd != null && ( Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED ) && !( Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED_READ_ONLY ) ) ) )
        {
            try
            {
                File sdDir = new File(sd.getAbsolutePath());

                if ( !sdDir.exists() )
                    return false;

                if  ( sdDir.canRead() )
                {
                    File backup = new File(sdDir, backupName);

                    errToReturn = backup.exists();
                }
            }
            catch (Exception e)
            {
            }
        }

        return errToReturn;
    }
}
