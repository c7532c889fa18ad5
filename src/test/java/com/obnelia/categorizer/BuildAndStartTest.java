/*
 * Robolectric tests that install a fixed set of apps on the simulated device and build the app
 * table through the update job service. They then check that a category and notes saved through
 * one ContentProviderCache come back through a new one, that a cursor opened before a save still
 * reports the expected row count, that typing part of a label in the search screen lists that one
 * app, and that a search leaves no open cursor behind. The other test classes reuse createTable
 * and find, calling createTable after Device.installApps so that the table holds those apps.
 */
package com.obnelia.categorizer;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.DBUpdateService.UpdateIntentService;
import com.obnelia.categorizer.Provider.AppDataContract;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BuildAndStartTest {

    /**
     * Queues a single unit of work whose integer list extra holds only the CREATE_DB action, then
     * calls Device.runJobs so that the queued work runs before the caller reads the table.
     */
    static void createTable() {
        Intent work = new Intent(Device.context(), UpdateIntentService.class);
        work.putIntegerArrayListExtra(UpdateIntentService.updateIntentServiceAction,
                new ArrayList<>(Collections.singletonList(UpdateIntentService.CREATE_DB)));
        UpdateIntentService.enqueueWork(Device.context(), work);
        Device.runJobs();
    }

    @Test
    public void categoriesAndNotesSurviveReopeningTheProvider() {
        Device.installApps();
        createTable();
        ContentProviderCache cache = new ContentProviderCache(Device.context());
        AppObject calc = find(cache.getAllValues(), "com.example.calc");
        // The notes and category are saved, and the cache is closed, before a second cache reads
        // them back, so the assertions see what was stored and not this object in memory.
        calc.addCategory("Maths");
        calc.setNotes("for the bills");
        cache.updateValue(Collections.singletonList(calc));
        cache.closeDB();

        AppObject reread = find(new ContentProviderCache(Device.context()).getAppsInCategory("Maths"), "com.example.calc");
        assertEquals("for the bills", reread.getNotes());
        assertTrue(reread.containCategory("Maths"));
    }

    @Test
    public void aCursorHeldWhileAnAppIsSavedStillReadsItsRows() {
        Device.installApps();
        createTable();
        ContentProviderCache cache = new ContentProviderCache(Device.context());
        AppObject calc = find(cache.getAllValues(), "com.example.calc");
        // Opened before the save, over every row of the content URI, with no projection, selection
        // or sort order.
        Cursor held = Device.context().getContentResolver().query(AppDataContract.AppEntry.CONTENT_URI, null, null, null, null);
        calc.addCategory("Maths");
        cache.updateValue(Collections.singletonList(calc));
        // The count is read only after the save and must be one more than the number of rows
        // Device.apps() lists.
        assertEquals(Device.apps().size() + 1, held.getCount());
        held.close();
    }

    @Test
    public void searchListsAnInstalledAppWhenItsLabelIsTyped() {
        Device.installApps();
        createTable();
        // The search screen gets the colours added by TestSetup.withColors and a "Show help" extra
        // set to false.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                TestSetup.withColors(new Intent(Device.context(), SearchActivity.class)).putExtra("Show help", false)).setup().get();
        ((EditText) search.findViewById(R.id.textToSearch)).setText("Calcu");
        ListView found = search.findViewById(R.id.appsFound);
        // The list is filled only after the text changes, so the test polls until an adapter
        // exists and holds exactly one item.
        assertTrue(Device.waitUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1));
        assertEquals("Calculator", ((AppObject) found.getAdapter().getItem(0)).getLabel().toString());
    }

    @Test
    public void aSearchLeavesNoCursorOpen() {
        Device.installApps();
        createTable();
        assertEquals(1, new ContentProviderCache(Device.context()).searchApps("Calcu", true, true).size());
        // ShadowCloseGuard records a throwable for each resource that was not closed, and the test
        // fails if any of their stacks passes through a method named getMatchOffsets.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement at : open.getStackTrace()) {
                assertNotEquals("getMatchOffsets", at.getMethodName());
            }
        }
    }

    /**
     * Linear scan that returns the first app with that package name, or fails with an
     * AssertionError that prints the whole list.
     */
    static AppObject find(List<AppObject> apps, String packageName) {
        for (AppObject app : apps) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        throw new AssertionError(packageName + " not in " + apps);
    }
}
