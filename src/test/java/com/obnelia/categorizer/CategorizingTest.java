/*
 * Robolectric tests of automatic categorizing. Each test installs the fixed apps and starts
 * StoreServer, the local server that the look-ups reach. A test then clicks through the main
 * screen's disclosure and choice dialogs and reads the results back from a fresh
 * ContentProviderCache, from preferences and from posted notifications. The cases cover a first
 * pass, an unreachable store while the screen is stopped, a rotation during the look-up, a change
 * of device language, and apps installed while the app runs. Two tests run
 * HelperDuringAutomaticCategorizing on a thread of its own. Teardown stops the server and restores
 * the English default locale, which the language test switches to French.
 */
package com.obnelia.categorizer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.widget.GridView;

import com.obnelia.categorizer.AlertDialogs.AlertDialogAutoCategorizeIssue;
import com.obnelia.categorizer.AlertDialogs.AlertDialogCategorizingProgressDialog;
import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseAutoCategorizeAction;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.AppDetailsWithParsing.AppDetailsDataForParsing;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.Utils.HelperDuringAutomaticCategorizing;
import com.obnelia.categorizer.device.Device;
import com.obnelia.categorizer.store.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategorizingTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Set before each test and used for preferences and the notification service.
        mContext = Device.context();
        Device.installApps();
        StoreServer.start();
    }

    @After
    public void tearDown() {
        StoreServer.stop();
        // Undoes Locale.setDefault(Locale.FRENCH) from the language test, so later tests
        // categorize in English again.
        Locale.setDefault(Locale.ENGLISH);
    }

    /**
     * Polls until the fragment with this tag exists, using the tag as the failure message, then
     * returns it cast to DialogFragment.
     */
    static DialogFragment dialog(Activity main, String tag) {
        assertTrue(tag, Device.waitUntil(() -> main.getFragmentManager().findFragmentByTag(tag) != null));
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns a list holding one empty string when the cache returns null, null when no app has
     * the package, and otherwise that app's categories; for example, an uninstalled package gives
     * null, which the install test waits for at its end.
     */
    private static List<String> categoriesOf(String packageName) {
        List<AppObject> apps = new ContentProviderCache(Device.context()).getAllValues();
        return apps == null ? List.of("") : apps.stream().filter(app -> app.getPackageName().equals(packageName))
                .findFirst().map(AppObject::getCategories).orElse(null);
    }

    /**
     * Goes through the two dialogs that a first start shows: it accepts the ProminentDisclosure
     * dialog, then picks "categorize now" in ChoseAutoCategorizeAction.
     */
    private static void categorizeNow(MainActivity main) {
        DialogFragment disclosure = dialog(main, "ProminentDisclosure");
        // Its button answers only once it has faded in, ten seconds on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        disclosure.getView().findViewById(R.id.button).performClick();
        dialog(main, "ChoseAutoCategorizeAction").getView().findViewById(R.id.categorizeNow).performClick();
    }

    @Test
    public void firstPassPutsEachAppUnderItsStoreGenreAndWritesTheLanguage() {
        MainActivity main = MainActivityTest.start().get();
        categorizeNow(main);

        // The look-up runs in the background, so the test polls until the main list shown is
        // exactly Categorizer and Home Brew.
        assertTrue(Device.waitUntil(() -> MainActivityTest.shownApps(main).equals(List.of("Categorizer", "Home Brew"))));
        assertEquals(List.of("Maps and navigation"), categoriesOf("com.example.maps"));
        assertEquals(List.of("Games"), categoriesOf("com.example.sudoku"));
        // Home Brew gets no category; the install test below treats it as the app the store does
        // not know.
        assertTrue(categoriesOf("com.example.homebrew").isEmpty());
        MainActivityTest.chooseCategory(main, "Games");
        assertEquals(List.of("Road Racer", "Sudoku Master"), MainActivityTest.shownApps(main));
        // Both language preferences hold "en" because the default locale is English during this
        // test.
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(mContext).getString("Language ISO 2 to categorize", null));
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(mContext).getString("Categorized language", null));
    }

    @Test
    public void aStoreOutOfReachShowsTheIssueWhenTheScreenIsBackAndSavesNothing() {
        ActivityController<MainActivity> controller = MainActivityTest.start();
        // Stopped after the screen has started, so the look-up that categorizeNow starts cannot
        // reach the store.
        StoreServer.stop();
        categorizeNow(controller.get());
        // Home is pressed while the look-up runs.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // After the failed look-up, the saved auto-categorize choice falls back to
        // CATEGORIZE_LATER.
        assertTrue(Device.waitUntil(() -> AlertDialogChoseAutoCategorizeAction.CATEGORIZE_LATER.equals(
                PreferenceManager.getDefaultSharedPreferences(mContext).getString(MainActivity.PREF_AUTO_CATEGORIZE_CHOICE, null))));
        // While the screen is stopped, the issue dialog is not added; it must appear only once the
        // screen is restarted and resumed below.
        assertNull(controller.get().getFragmentManager().findFragmentByTag(AlertDialogAutoCategorizeIssue.FRAGMENT_NAME));

        controller.restart().resume();
        assertNotNull(dialog(controller.get(), AlertDialogAutoCategorizeIssue.FRAGMENT_NAME));
        // Nothing from the failed pass is saved, so Maps keeps an empty category list.
        assertTrue(categoriesOf("com.example.maps").isEmpty());
    }

    @Test
    public void turningTheDeviceDuringTheLookUpKeepsTheScreenAndClosesTheProgressAtTheEnd() {
        ActivityController<MainActivity> controller = MainActivityTest.start();
        MainActivity main = controller.get();
        StoreServer.stop();
        categorizeNow(main);
        // The "+land" qualifier and configurationChange simulate turning the device while the
        // failing look-up runs.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        // The same instance is still current, so the screen was kept through the change rather
        // than recreated.
        assertSame(main, controller.get());
        assertNotNull(dialog(main, AlertDialogAutoCategorizeIssue.FRAGMENT_NAME));
        // Once the look-up has ended with the issue dialog, the progress dialog must be gone.
        assertNull(main.getFragmentManager().findFragmentByTag(AlertDialogCategorizingProgressDialog.FRAGMENT_NAME));
    }

    @Test
    public void aNewDeviceLanguageKeepsTheChosenCategoriesAndLooksTheOthersUpAgain() {
        MainActivity first = MainActivityTest.start().get();
        categorizeNow(first);
        // Waits until the first English pass has recorded its language before a category is saved
        // and the locale changes.
        assertTrue(Device.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(mContext).contains("Categorized language")));
        // "Favourites" is a category the user chose, unlike the store genres that the French pass
        // looks up again.
        MainActivityTest.saveCategory("com.example.racer", "Favourites");
        first.finish();

        Locale.setDefault(Locale.FRENCH);
        MainActivity main = MainActivityTest.start().get();
        DialogFragment newLanguage = dialog(main, "NewLanguage");
        GridView choices = newLanguage.getView().findViewById(R.id.gridDialogView);
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            offered.add(choices.getAdapter().getItem(i));
        }
        // The NewLanguage grid offers every category in use, in this order, including the user's
        // Favourites.
        assertEquals(List.of("Communication", "Favourites", "Games", "Maps and navigation", "Productivity", "Tools", "Weather"), offered);
        int favourites = offered.indexOf("Favourites");
        // The same index is passed as both position and id, with no row view.
        choices.performItemClick(null, favourites, favourites);
        newLanguage.getView().findViewById(R.id.ok_button).performClick();

        // Road Racer keeps the ticked Favourites and gets the French store genre in place of the
        // English one.
        assertTrue(Device.waitUntil(() -> categoriesOf("com.example.racer").equals(List.of("Favourites", "Jeux"))));
        assertTrue(Device.waitUntil(() -> "fr".equals(PreferenceManager.getDefaultSharedPreferences(mContext).getString("Categorized language", null))));
    }

    @Test
    public void anAppInstalledWhileTheAppRunsIsCategorizedAndNotifiedAndOneTheStoreDoesNotKnowOpensTheMainScreenAtIt() {
        // Both apps are removed before the main screen starts, so that they arrive only through
        // the installs below.
        Device.uninstall("com.example.racer");
        Device.uninstall("com.example.homebrew");
        MainActivityTest.start();
        Device.startServices();

        Device.install(row("com.example.racer"), true);
        assertTrue(Device.waitUntil(() -> List.of("Games").equals(categoriesOf("com.example.racer"))));
        assertTrue(Device.waitUntil(() -> notification("Road Racer") != null));
        // The notification text is built from the added_in string, the category name and the
        // category_point string.
        assertEquals(mContext.getString(R.string.added_in) + "Games" + mContext.getString(R.string.category_point),
                notification("Road Racer").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Device.install(row("com.example.homebrew"), true);
        assertTrue(Device.waitUntil(() -> notification("Home Brew") != null));
        // The shadow of the notification's PendingIntent gives back the intent it would start.
        Intent opened = shadowOf(notification("Home Brew").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.example.homebrew", opened.getStringExtra("App package to scroll app list"));

        Device.uninstall("com.example.racer");
        // Uninstalling removes the app's row, so categoriesOf returns null rather than an empty
        // list.
        assertTrue(Device.waitUntil(() -> categoriesOf("com.example.racer") == null));
    }

    @Test
    public void theProgressTakesTheOnlyAppFedBeforeItWaits() throws InterruptedException {
        // The helper starts with one app fed to it, and its stop is requested before the worker
        // thread starts; the test checks that the fed app is still taken.
        HelperDuringAutomaticCategorizing helper = new HelperDuringAutomaticCategorizing(shownProgress());
        AppObject maps = new AppObject("com.example.maps", "City Maps", 0, 0, 0, "com.example.maps.MapActivity");
        feed(helper, maps, new String[] {"Maps and navigation"});
        helper.stopThread();
        helper.notifyWorkToDo();
        Thread worker = new Thread(helper);
        // Daemon, so a worker that never ends does not keep the test JVM alive, and join waits at
        // most 5 seconds for it.
        worker.setDaemon(true);
        worker.start();
        worker.join(5000);
        // If the worker stopped without taking the fed app, Maps would keep an empty category
        // list.
        assertEquals(List.of("Maps and navigation"), maps.getCategories());
    }

    @Test
    public void theProgressGoesOnAfterAnAppWithoutStoreDetails() throws InterruptedException {
        HelperDuringAutomaticCategorizing helper = new HelperDuringAutomaticCategorizing(shownProgress());
        AppObject homebrew = new AppObject("com.example.homebrew", "Home Brew", 0, 0, 0, "com.example.homebrew.StartActivity");
        // Home Brew is fed with an empty details map, so the worker meets an app that has no store
        // details.
        helper.updateData(new HashMap<>(), List.of(new Pair<>("com.example.homebrew", "com.example.homebrew.StartActivity")), List.of(homebrew));
        helper.notifyWorkToDo();
        Thread worker = new Thread(helper);
        worker.setDaemon(true);
        worker.start();
        // Polls at most 100 times 20 ms, about 2 seconds, until the worker has died or is WAITING
        // for more work after Home Brew.
        for (int i = 0; i < 100 && worker.isAlive() && worker.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(20);
        }
        AppObject maps = new AppObject("com.example.maps", "City Maps", 0, 0, 0, "com.example.maps.MapActivity");
        // Maps is fed only after that first app, so Maps getting its category shows that the
        // worker went on past the app without details.
        feed(helper, maps, new String[] {"Maps and navigation"});
        helper.stopThread();
        helper.notifyWorkToDo();
        worker.join(5000);
        assertEquals(List.of("Maps and navigation"), maps.getCategories());
    }

    /** A look-up whose progress dialog counts as shown; its progress is never drawn here. */
    private static MainActivity.GetCategoryTaskFirstTimeUsed shownProgress() {
        // The activity is only built, not taken through its lifecycle, and the inner task is made
        // from it with an empty list.
        MainActivity.GetCategoryTaskFirstTimeUsed task = Robolectric.buildActivity(MainActivity.class).get()
                .new GetCategoryTaskFirstTimeUsed(new ArrayList<>());
        // Set by reflection because no public way to set this field is used here.
        ReflectionHelpers.setField(task, "mProgressDialogShown", true);
        return task;
    }

    /**
     * Keys the details by package name, with null as the first value and the given categories,
     * passes the package and activity-name pair with the app, and wakes the worker.
     */
    private static void feed(HelperDuringAutomaticCategorizing helper, AppObject app, String[] categories) {
        HashMap<String, AppDetailsDataForParsing> details = new HashMap<>();
        details.put(app.getPackageName(), new AppDetailsDataForParsing(null, categories));
        helper.updateData(details, List.of(new Pair<>(app.getPackageName(), app.getActivityName().toString())), List.of(app));
        helper.notifyWorkToDo();
    }

    /**
     * Device.apps() rows hold the package name at index 0; get() throws if no row matches.
     */
    private static String[] row(String packageName) {
        return Device.apps().stream().filter(app -> app[0].equals(packageName)).findFirst().get();
    }

    /**
     * Returns the first posted notification whose title equals the given one, or null;
     * String.valueOf turns a missing title into "null" so that the comparison never fails on null.
     */
    private Notification notification(String title) {
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null);
    }
}
