/*
 * Robolectric tests of the prompts shown around MainActivity: help, review request, widget
 * install, notifications off, wallpaper storage permission and usage access in EditActivity. setUp
 * installs the apps, stores CATEGORIZE_NEVER as the auto-categorize choice and grants storage read
 * permission; the wallpaper test denies that permission again. shown() lets the UI settle and then
 * looks for a fragment by tag, while CategorizingTest.dialog fetches a dialog so its buttons can
 * be pressed. Preferences persist across the repeated MainActivityTest.start() calls within one
 * test, which is how the prompts' never-again flags and counters are checked.
 */
package com.obnelia.categorizer;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.GridView;

import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseAutoCategorizeAction;
import com.obnelia.categorizer.AlertDialogs.AlertDialogUserActivateStats;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.Widget.WidgetProvider;
import com.obnelia.categorizer.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    private Application mContext;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        // Runs before every test, giving each one the same installed apps and preference defaults.
        mContext = (Application) Device.context();
        Device.installApps();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefs.edit().putString(MainActivity.PREF_AUTO_CATEGORIZE_CHOICE, AlertDialogChoseAutoCategorizeAction.CATEGORIZE_NEVER).commit();
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Lets the UI settle through Device.settle(300), then reports whether the platform fragment
     * manager holds a fragment with this tag.
     */
    private static boolean shown(Activity main, String tag) {
        Device.settle(300);
        return main.getFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void helpShowsAtStartUntilNeverShowAgainAndAlwaysFromItsButton() {
        MainActivity main = MainActivityTest.start().get();
        // The help dialog's second button must write false to the help preference, and the next
        // start must not show it, though the help button still can.
        CategorizingTest.dialog(main, "HelpMessage").getView().findViewById(R.id.secondButton).performClick();
        assertFalse(mPrefs.getBoolean("Show main window help dialog", true));

        MainActivity again = MainActivityTest.start().get();
        assertFalse(shown(again, "HelpMessage"));
        again.findViewById(R.id.helpButton).performClick();
        assertTrue(shown(again, "HelpMessage"));
    }

    @Test
    public void reviewIsAskedAfterEnoughStartsAndNowOpensTheStorePage() {
        // Starting from MIN_TO_SHOW_REVIEW_APP - 2, the review prompt must be absent on the first
        // start and present on the second.
        mPrefs.edit().putBoolean("Show main window help dialog", false)
                .putInt(MainActivity.PREF_NUMBER_OF_STARTS, Utils.MIN_TO_SHOW_REVIEW_APP - 2).commit();
        assertFalse(shown(MainActivityTest.start().get(), "AppReview"));

        MainActivity main = MainActivityTest.start().get();
        CategorizingTest.dialog(main, "AppReview").getView().findViewById(R.id.secondButton).performClick();
        // Declining resets the start counter to 0.
        assertEquals(0, mPrefs.getInt(MainActivity.PREF_NUMBER_OF_STARTS, -1));

        // With the counter at the threshold, the first button opens an ACTION_VIEW page whose data
        // holds this package name, and later starts no longer ask.
        mPrefs.edit().putInt(MainActivity.PREF_NUMBER_OF_STARTS, Utils.MIN_TO_SHOW_REVIEW_APP).commit();
        main = MainActivityTest.start().get();
        CategorizingTest.dialog(main, "AppReview").getView().findViewById(R.id.firstButton).performClick();
        Intent store = shadowOf(mContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains(mContext.getPackageName()));
        assertFalse(shown(MainActivityTest.start().get(), "AppReview"));
    }

    @Test
    public void installTheWidgetIsAskedOnlyWhileNoWidgetIsPlacedAndUntilNever() {
        // Help is switched off so the widget prompt is the dialog under test.
        mPrefs.edit().putBoolean("Show main window help dialog", false).commit();
        MainActivity main = MainActivityTest.start().get();
        CategorizingTest.dialog(main, "UserInstallWidgetOnHomeScreen").getView().findViewById(R.id.secondButton).performClick();
        assertFalse(shown(MainActivityTest.start().get(), "UserInstallWidgetOnHomeScreen"));

        // Clears the never-ask flag again, so only the placed widget created next can keep the
        // prompt away.
        mPrefs.edit().putBoolean(MainActivity.PREF_NEVER_ASK_INSTALL_WIDGET, false).commit();
        shadowOf(android.appwidget.AppWidgetManager.getInstance(mContext)).createWidget(WidgetProvider.class, R.layout.widget_2);
        assertFalse(shown(MainActivityTest.start().get(), "UserInstallWidgetOnHomeScreen"));
    }

    @Test
    public void notificationsOffAreReportedAndYesOpensTheAppNotificationSettings() {
        shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity main = MainActivityTest.start().get();
        GridView answers = CategorizingTest.dialog(main, "NotificationServiceNotAvailable").getView().findViewById(R.id.gridDialogView);
        // Item 1 of the dialog's answer grid must open this app's notification settings.
        answers.performItemClick(null, 1, 1);

        Intent settings = shadowOf(mContext).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(mContext.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWallpaperNeedsStoragePermissionFirstAndARefusalShowsTheMissingForm() throws IOException {
        // Undoes the grant from setUp so the screen has to ask for storage access.
        shadowOf(mContext).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A plain red 400 by 800 wallpaper is set, yet the layout must have no background until
        // access is granted.
        Bitmap wallpaper = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.rgb(200, 40, 40));
        WallpaperManager.getInstance(mContext).setBitmap(wallpaper);
        MainActivity main = MainActivityTest.start().get();
        assertNull(main.findViewById(R.id.mainLayout).getBackground());

        CategorizingTest.dialog(main, "PermissionReadExternalData").getView().findViewById(R.id.button).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result must switch the same dialog to its permission-missing form through the
        // ShowPermissionMissing argument.
        main.onRequestPermissionsResult(MainApplication.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(CategorizingTest.dialog(main, "PermissionReadExternalData").getArguments().getBoolean("ShowPermissionMissing"));

        // After granting and delivering a granted result, the layout background must become a
        // bitmap drawable.
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(MainApplication.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Device.settle(300);
        assertTrue(main.findViewById(R.id.mainLayout).getBackground() instanceof BitmapDrawable);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWallpaperCutToItsWholeSizeStaysUsable() throws IOException {
        // The frame and the wallpaper share the 320 by 470 size, and the wallpaper is an immutable
        // copy, so the crop covers the whole image; both bitmaps must stay unrecycled.
        Utils.setFrameDialogWidth(320);
        Utils.setFrameDialogHeight(470);
        Bitmap wallpaper = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        WallpaperManager.getInstance(mContext).setBitmap(wallpaper);

        BitmapDrawable cut = (BitmapDrawable) Utils.getWallpaperCroppedDrawable(mContext, 320, 470);
        assertFalse(cut.getBitmap().isRecycled());
        assertFalse(wallpaper.isRecycled());
    }

    @Test
    public void editAsksForUsageAccessUntilDeclinedAndItsAnswerOpensTheUsageAccessSettings() {
        // Setting the usage stats op to MODE_IGNORED makes the Edit intent ask EditActivity to
        // show the activate stats dialog.
        shadowOf((AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mContext.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity main = MainActivityTest.start().get();
        main.findViewById(R.id.editButton).performClick();
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(edit.getBooleanExtra("Show activate stats", false));

        // EditActivity is built from that exact intent, and the dialog's second button must open
        // the usage access settings.
        EditActivity editActivity = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        CategorizingTest.dialog(editActivity, AlertDialogUserActivateStats.FRAGMENT_NAME).getView()
                .findViewById(R.id.secondButton).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(mContext).getNextStartedActivity().getAction());

        // Once declined, the extra must be present and false: getBooleanExtra defaults to true
        // here, so a missing extra would also fail.
        mPrefs.edit().putBoolean("Do not show Activate Stats Dialog", true).commit();
        main.findViewById(R.id.editButton).performClick();
        assertFalse(shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra("Show activate stats", true));
    }
}
