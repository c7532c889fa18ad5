/*
 * Robolectric tests drive MainActivity on a simulated device. Before each test the Device helper
 * installs a fixed set of apps and a local store server starts; the server is stopped after the
 * test. start() launches the activity and waits until at least one app label is shown, and
 * shownApps reads labels from whichever of the app grid or app list is visible. chooseCategory
 * clicks a category row by its text, and saveCategory writes a category straight into the content
 * provider cache. Because the first start is what fills that cache, tests call start(), save, then
 * start() again. The tests cover filtering, sorting, letter scrolling, Edit and Search results,
 * notifications, sync and detail rows.
 */
package com.obnelia.categorizer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obnelia.categorizer.AdaptersAndDisplay.AppFromMainGridAdapter;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.DBUpdateService.UpdateIntentService;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.Utils.PackageAddedRemovedOrReplacedForegroundService;
import com.obnelia.categorizer.device.Device;
import com.obnelia.categorizer.store.StoreServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context from the Device helper, kept so shadows can read the services,
     * activities and alarms the screen starts.
     */
    private Application mContext;

    /**
     * Runs before every test: installs the apps first, then starts the store server that stopStore
     * shuts down afterwards.
     */
    @Before
    public void installApps() throws Exception {
        mContext = (Application) Device.context();
        Device.installApps();
        StoreServer.start();
    }

    @After
    public void stopStore() {
        StoreServer.stop();
    }

    /**
     * Launches MainActivity and fails the calling test at once if no app label appears before
     * Device.waitUntil gives up. It returns the controller so callers can pause and resume the
     * activity.
     */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Device.launch(MainActivity.class);
        assertTrue(Device.waitUntil(() -> shownApps(controller.get()).size() > 0));
        return controller;
    }

    static ListAdapter appsAdapter(MainActivity main) {
        GridView grid = main.findViewById(R.id.category_apps_grid);
        // Picks the grid adapter while the grid is visible, otherwise the list adapter; turning
        // notes and info buttons on makes the list the visible view (see
        // detailRowsOpenAppInfoAndTheStorePage).
        return grid.getVisibility() == View.VISIBLE ? grid.getAdapter() : ((ListView) main.findViewById(R.id.category_apps_list)).getAdapter();
    }

    static List<String> shownApps(MainActivity main) {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = appsAdapter(main);
        // A null adapter yields an empty list rather than an exception, so waitUntil can keep
        // polling until the screen has set one.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            labels.add(((AppObject) adapter.getItem(i)).getLabel().toString());
        }
        return labels;
    }

    static void chooseCategory(MainActivity main, String category) {
        ListView categories = main.findViewById(R.id.categoryList);
        // The row position is the index of the adapter item equal to the given text, and the same
        // value is passed as both position and id of the click.
        int position = ((List<?>) listOf(categories.getAdapter())).indexOf(category);
        categories.performItemClick(null, position, position);
    }

    private static List<Object> listOf(ListAdapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /**
     * Loads every row from the cache, adds the category to the app with this package and writes
     * that single app back. The table must already hold the package, which is why callers run
     * start() first.
     */
    static void saveCategory(String packageName, String category) {
        ContentProviderCache cache = new ContentProviderCache(Device.context());
        AppObject app = BuildAndStartTest.find(cache.getAllValues(), packageName);
        app.addCategory(category);
        cache.updateValue(Collections.singletonList(app));
    }

    /**
     * Forces a 600 by 2000 measure and layout so the grid has child views. It then turns the
     * label's adapter position into a child index: position 5 with first visible position 0 gives
     * child 5.
     */
    private View appView(MainActivity main, String label) {
        GridView grid = main.findViewById(R.id.category_apps_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 2000);
        int position = shownApps(main).indexOf(label);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    @Test
    public void firstStartBuildsTheTableShowsEveryAppUnderNotCategorizedAndStartsTheServices() {
        MainActivity main = start().get();

        // After a first start the table holds one row more than the number of installed apps.
        assertEquals(Device.apps().size() + 1, new ContentProviderCache(mContext).size());
        assertTrue(shownApps(main).containsAll(List.of("Calculator", "Sudoku Master", "Home Brew")));
        // The Not categorized row is expected at position 6 of the category list.
        assertEquals(mContext.getString(R.string.not_categorized),
                ((ListView) main.findViewById(R.id.categoryList)).getAdapter().getItem(6));
        // The first service the screen starts must be the package-change foreground service, and
        // an alarm must be scheduled.
        assertEquals(PackageAddedRemovedOrReplacedForegroundService.class.getName(),
                shadowOf(mContext).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void anAppSavedInACategoryShowsUnderItAndTappingItLaunchesIt() {
        start();
        // The first start has filled the table, so the category can be saved; the second start
        // reads it back.
        saveCategory("com.example.calc", "Maths");
        MainActivity main = start().get();

        chooseCategory(main, "Maths");
        assertEquals(List.of("Calculator"), shownApps(main));
        // The click on the cell must start the app's own activity with ACTION_MAIN.
        appView(main, "Calculator").performClick();

        Intent launched = shadowOf(mContext).getNextStartedActivity();
        assertEquals("com.example.calc.CalcActivity", launched.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
    }

    @Test
    public void tappingAFirstLetterScrollsToItsAppsAndHighlightsThemOnly() {
        // Thirty extra apps, Atlas 10 to Atlas 39, make the grid longer than the screen, so the W
        // apps begin out of view.
        for (int i = 10; i < 40; i++) {
            Device.install(new String[] {"com.example.atlas" + i, "com.example.atlas.Map" + i, "Atlas " + i, "1", "1"}, false);
        }
        // As after a user's tap.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity main = start().get();
        GridView grid = main.findViewById(R.id.category_apps_grid);
        assertEquals(0, grid.getFirstVisiblePosition());
        ListView letters = main.findViewById(R.id.firstLetterList);
        int w = listOf(letters.getAdapter()).indexOf("W");
        // Clicks the W row of the letter list, then lets queued work run before checking the
        // scroll.
        letters.performItemClick(null, w, w);
        Device.idle();

        int weather = shownApps(main).indexOf("Weather Today");
        // Weather Today must now lie within the visible range, fully opaque, while the cell just
        // before it is dimmed below alpha 1.
        assertTrue(grid.getFirstVisiblePosition() <= weather && weather <= grid.getLastVisiblePosition());
        assertEquals(1f, grid.getChildAt(weather - grid.getFirstVisiblePosition()).getAlpha(), 0f);
        assertTrue(grid.getChildAt(weather - 1 - grid.getFirstVisiblePosition()).getAlpha() < 1f);
    }

    /** Gives City Maps an hour in the foreground, last used a second ago. */
    static void mapsUsedForAnHour() {
        // The one hour is 3,600,000 ms of foreground time, with the last use one second before
        // now, stored under INTERVAL_BEST.
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) Device.context().getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.maps").setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 1000)
                .setLastTimeUsed(now - 1000).setTotalTimeInForeground(3_600_000).build());
    }

    @Test
    public void sortRowsOrderAllAppsByInstallUpdateAndUsage() {
        // The stats are added before the start, so the Most used row can already see them.
        mapsUsedForAnHour();
        MainActivity main = start().get();

        // Each sort row is checked by its first label: newest install, latest update, most
        // foreground time, then alphabetical.
        chooseCategory(main, mContext.getString(R.string.recently_installed));
        assertEquals("Home Brew", shownApps(main).get(0));
        chooseCategory(main, mContext.getString(R.string.last_updated));
        assertEquals("Torch", shownApps(main).get(0));
        chooseCategory(main, mContext.getString(R.string.most_used));
        assertEquals("City Maps", shownApps(main).get(0));
        chooseCategory(main, mContext.getString(R.string.a_z));
        assertEquals("Calculator", shownApps(main).get(0));
    }

    @Test
    public void editOpensFromTheButtonAndFromALongPressAndItsFinishResultClosesTheScreen() {
        MainActivity main = start().get();
        main.findViewById(R.id.editButton).performClick();
        // The Edit button passes the current category, Not categorized on a first start, as an
        // extra.
        Intent edit = shadowOf(mContext).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(mContext.getString(R.string.not_categorized), edit.getStringExtra("Category from Edit launched"));

        // A long press starts Edit for a result, carrying the pressed app's package.
        appView(main, "Torch").performLongClick();
        Intent editAtApp = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.example.torch", editAtApp.getStringExtra("App package to scroll app list"));

        // Returning RESULT_OK with Finish set to true must make the main screen finish.
        shadowOf(main).receiveResult(editAtApp, MainActivity.RESULT_OK, new Intent().putExtra("Finish", true));
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchResultsLaunchEditShowHereOrOpenTheWidgetDialog() {
        start();
        saveCategory("com.example.calc", "Maths");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        main.findViewById(R.id.searchButton).performClick();
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

        // The shared result names the app's first category, package and activity; each call below
        // adds a different Action value and checks only its visible effect.
        Intent result = new Intent().putExtra("App first category to scroll app list", "Maths")
                .putExtra("App package to scroll app list", "com.example.calc")
                .putExtra("App activity to scroll app list", "com.example.calc.CalcActivity");
        shadowOf(main).receiveResult(search, MainActivity.RESULT_OK, new Intent(result).putExtra("Action", 3));
        // The list is checked only after a pause and resume cycle, waiting until only Calculator
        // is shown.
        controller.pause().resume();
        assertTrue(Device.waitUntil(() -> shownApps(main).equals(List.of("Calculator"))));

        // Action 5 launches the app's activity, Action 2 starts an activity carrying the package
        // and Action 4 opens the widget screen for the category.
        shadowOf(main).receiveResult(search, MainActivity.RESULT_OK, new Intent(result).putExtra("Action", 5));
        assertEquals("com.example.calc.CalcActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).receiveResult(search, MainActivity.RESULT_OK, new Intent(result).putExtra("Action", 2));
        assertEquals("com.example.calc", shadowOf(main).getNextStartedActivity().getStringExtra("App package to scroll app list"));
        shadowOf(main).receiveResult(search, MainActivity.RESULT_OK, new Intent(result).putExtra("Action", 4));
        Intent widget = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowAppsFromWidgetActivity.class.getName(), widget.getComponent().getClassName());
        assertEquals("Maths", widget.getStringExtra("com.obnelia.categorizer.CATEGORY_ITEM"));
    }

    @Test
    public void aNotificationOpensTheScreenAtTheAppAndCanOpenEditThere() {
        start();
        saveCategory("com.example.torch", "Light");
        Intent notification = new Intent(mContext, MainActivity.class)
                .putExtra("App package to scroll app list", "com.example.torch")
                .putExtra("App activity to scroll app list", "com.example.torch.TorchActivity")
                .putExtra("Launch edit activity", true);
        // Built straight from the notification intent so its extras reach the activity on
        // creation; start() would launch without them.
        ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class, notification).setup();
        MainActivity main = controller.get();

        // The Launch edit activity extra makes the screen start Edit for a result at the torch
        // app, and the list then narrows to Torch.
        assertEquals("com.example.torch", shadowOf(main).getNextStartedActivityForResult().intent
                .getStringExtra("App package to scroll app list"));
        assertTrue(Device.waitUntil(() -> shownApps(main).equals(List.of("Torch"))));
    }

    @Test
    public void anAppInstalledWhileTheScreenIsShownAppearsThroughTheSync() {
        MainActivity main = start().get();
        // The app is installed after the screen is shown, so only the sync queued below can bring
        // it into the table and onto the grid.
        Device.install(new String[] {"com.example.clock", "com.example.clock.ClockActivity", "Alarm Clock", "0", "0", "", ""}, false);
        Intent sync = new Intent(mContext, UpdateIntentService.class);
        // The service reads a list of action codes; this one holds only the sync-and-categorize
        // action.
        sync.putIntegerArrayListExtra(UpdateIntentService.updateIntentServiceAction,
                new ArrayList<>(Collections.singletonList(UpdateIntentService.SYNC_DEVICE_DB_AND_CATEGORIZE_NEW_APPS)));
        UpdateIntentService.enqueueWork(mContext, sync);

        assertTrue(Device.waitUntil(() -> shownApps(main).contains("Alarm Clock")));
    }

    @Test
    public void aCompactCellRecycledAfterNotesAreTurnedOnIsRebuiltWithDetails() {
        MainActivity main = start().get();
        GridView grid = main.findViewById(R.id.category_apps_grid);
        AppFromMainGridAdapter adapter = (AppFromMainGridAdapter) grid.getAdapter();
        // Takes a cell built while notes were off, then turns notes on and asks the adapter to
        // reuse that cell.
        View compact = appView(main, shownApps(main).get(0));
        adapter.SetShowNotes(true);

        // The reused cell must come back with the details view, so the adapter cannot simply reuse
        // a compact layout as it stands.
        assertNotNull(adapter.getView(0, compact, grid).findViewById(R.id.app_details));
    }

    @Test
    public void detailRowsOpenAppInfoAndTheStorePage() {
        // Both preferences are committed before the start, which makes the list, not the grid, the
        // visible view.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(MainActivity.PREF_MAIN_SHOW_NOTES, true).putBoolean(MainActivity.PREF_MAIN_SHOW_INFO_BUTTONS, true).commit();
        MainActivity main = start().get();
        ListView list = main.findViewById(R.id.category_apps_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Lays the list out at 600 by 4000 so its first row exists as a child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);

        // The device info area opens the app details settings with a package: URI for the first
        // row's app; the store area opens an ACTION_VIEW intent.
        list.getChildAt(0).findViewById(R.id.deviceInfoLayout).performClick();
        Intent appInfo = shadowOf(mContext).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:" + ((AppObject) list.getAdapter().getItem(0)).getPackageName(), appInfo.getDataString());
        list.getChildAt(0).findViewById(R.id.storeInfoLayout).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(mContext).getNextStartedActivity().getAction());
    }
}
