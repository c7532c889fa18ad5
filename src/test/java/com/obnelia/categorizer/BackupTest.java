/*
 * Robolectric tests that drive MainActivity through its menu and dialogs to check backup and
 * restore of categories, the purchase of the version without ads, and the database move out of the
 * cache folder. Each test starts with the device context, installed apps and a running
 * StoreServer. tearDown stops the server and resets BillingService's static owned flag, so a test
 * that sets it does not reach the next test.
 */
package com.obnelia.categorizer;

import android.app.DialogFragment;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.obnelia.categorizer.AlertDialogs.AlertDialogBackupSuccessful;
import com.obnelia.categorizer.AlertDialogs.AlertDialogWaitUpdateDB;
import com.obnelia.categorizer.InAppBilling.BillingService;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.device.Device;
import com.obnelia.categorizer.store.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backup and restore, the version without ads and the database move.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = Device.context();
        Device.installApps();
        StoreServer.start();
    }

    @After
    public void tearDown() {
        StoreServer.stop();
        ReflectionHelpers.setStaticField(BillingService.class, "sVersionWithoutAdsOwned", false);
    }

    /**
     * Picks Backup in the menu, answers the choice dialog with the given index (0 backs up, 1
     * restores, as the tests use it), dismisses the success dialog and lets pending work run.
     */
    private static void backupAction(MainActivity main, int action) {
        SettingsTest.chooseInMenu(main, main.getString(R.string.backup));
        SettingsTest.answer(CategorizingTest.dialog(main, "ChoseBackupAlert"), action);
        CategorizingTest.dialog(main, AlertDialogBackupSuccessful.FRAGMENT_NAME).dismiss();
        Device.idle();
    }

    @Test
    public void aBackupThenAChangeThenARestoreBringsTheCategoriesBack() {
        MainActivityTest.start();
        MainActivityTest.saveCategory("com.example.calc", "Favourites");
        MainActivity main = MainActivityTest.start().get();
        backupAction(main, 0);
        // The pref is read with -1 as default, so a positive value shows the backup stored its
        // time.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext).getLong("Time of backup creation", -1) > 0);

        MainActivityTest.saveCategory("com.example.torch", "Favourites");
        backupAction(main, 1);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext).getLong("Time of restore", -1) > 0);
        // Polled, since the restored categories may not show at once; only Calculator in
        // Favourites means the torch saved after the backup was undone.
        assertTrue(Device.waitUntil(() -> {
            MainActivityTest.chooseCategory(main, "Favourites");
            return MainActivityTest.shownApps(main).equals(List.of("Calculator"));
        }));
    }

    @Test
    public void thePurchaseAnswersUnpaidAndTheAdsStay() {
        MainActivity main = MainActivityTest.start().get();
        SettingsTest.chooseInMenu(main, main.getString(R.string.menu_get_version_without_ads));
        SettingsTest.answer(CategorizingTest.dialog(main, "GetUpgradeApp"), 0);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("not bought"));
        main.findViewById(R.id.editButton).performClick();
        // The extra is read with true as default, so false has to come from the intent itself.
        assertFalse(shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra("Client without adds", true));

        // Only a test can make the version without ads owned: the dialog then says so.
        ReflectionHelpers.setStaticField(BillingService.class, "sVersionWithoutAdsOwned", true);
        SettingsTest.chooseInMenu(main, main.getString(R.string.menu_get_version_without_ads));
        Device.idle();
        // With the owned flag set, the upgrade dialog lists a single entry, the
        // already-without-ads text.
        GridView owned = ((DialogFragment) main.getFragmentManager().findFragmentByTag("GetUpgradeApp")).getView().findViewById(R.id.gridDialogView);
        assertEquals(1, owned.getAdapter().getCount());
        assertEquals(main.getString(R.string.already_without_ads), owned.getAdapter().getItem(0));
    }

    @Test
    public void theDatabaseMovesOutOfTheCacheFolderWithItsRows() {
        BuildAndStartTest.createTable();
        MainActivityTest.saveCategory("com.example.calc", "Tools");
        assertTrue(new File(mContext.getCacheDir(), "app_data.db").exists());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting MainActivity while the file is in the cache folder shows the wait dialog, and
        // it stays until the jobs run.
        assertNotNull(main.getFragmentManager().findFragmentByTag(AlertDialogWaitUpdateDB.FRAGMENT_NAME));
        Device.runJobs();
        assertNull(main.getFragmentManager().findFragmentByTag(AlertDialogWaitUpdateDB.FRAGMENT_NAME));

        assertTrue(new File(mContext.getDir("database", Context.MODE_PRIVATE), "app_data.db").exists());
        assertFalse(new File(mContext.getCacheDir(), "app_data.db").exists());
        // Row count after the move: the device's app count plus one.
        assertEquals(Device.apps().size() + 1, new ContentProviderCache(mContext).size());
        assertTrue(Device.waitUntil(() -> MainActivityTest.shownApps(main).size() > 0));
        MainActivityTest.chooseCategory(main, "Tools");
        assertEquals(List.of("Calculator"), MainActivityTest.shownApps(main));
    }
}
