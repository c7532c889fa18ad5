/*
 * Checks store lookups against a local StoreServer, started before and stopped after each test.
 * JSoupCategorizing fetches one package's genre for a language and country and renames it for that
 * language; AppDetailsParsingMediator fetches genres for a list of package and label pairs in one
 * call. A package the store does not know gives null with no error, while a stopped server gives
 * null or an empty map along with a communication error.
 */
package com.obnelia.categorizer;

import android.util.Pair;

import com.obnelia.categorizer.AppDetailsWithParsing.AppDetailsDataForParsing;
import com.obnelia.categorizer.AppDetailsWithParsing.AppDetailsParsingMediator;
import com.obnelia.categorizer.Utils.JSoupCategorizing;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.store.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreLookupTest {

    /**
     * Maps and racer are known to the store; homebrew is not.
     */
    private static final List<Pair<String, String>> APPS = Arrays.asList(new Pair<>("com.example.maps", "City Maps"),
            new Pair<>("com.example.racer", "Road Racer"), new Pair<>("com.example.homebrew", "Home Brew"));

    @Before
    public void startStore() throws IOException {
        StoreServer.start();
    }

    @After
    public void stopStore() {
        StoreServer.stop();
    }

    @Test
    public void storePageGivesTheGenreRenamedForTheLanguage() {
        JSoupCategorizing english = new JSoupCategorizing("en", "US");
        assertArrayEquals(new String[] {"Communication"}, english.findAppCategory("com.example.mail"));
        assertArrayEquals(new String[] {"Maps and navigation"}, english.findAppCategory("com.example.maps"));
        // The games genre comes from Utils for the language; in French it is "Jeux".
        assertArrayEquals(new String[] {Utils.getGamesStringForLanguage("en")}, english.findAppCategory("com.example.sudoku"));
        JSoupCategorizing french = new JSoupCategorizing("fr", "FR");
        assertArrayEquals(new String[] {"Maps et navigation"}, french.findAppCategory("com.example.maps"));
        assertArrayEquals(new String[] {"Jeux"}, french.findAppCategory("com.example.racer"));
        assertNull(french.getCommunicationError());
    }

    @Test
    public void appUnknownToTheStoreHasNoCategoryAndNoError() {
        JSoupCategorizing store = new JSoupCategorizing("en", "US");
        assertNull(store.findAppCategory("com.example.homebrew"));
        assertNull(store.getCommunicationError());
    }

    @Test
    public void detailsServiceGivesTheGenresOfTheGivenApps() {
        AppDetailsParsingMediator details = new AppDetailsParsingMediator("en");
        HashMap<String, AppDetailsDataForParsing> found = details.getAppsDetailsData(APPS, 5000, 5000);
        assertArrayEquals(new String[] {"Maps and navigation"}, found.get("com.example.maps").getStoreCategories());
        assertArrayEquals(new String[] {"Games"}, found.get("com.example.racer").getStoreCategories());
        // Homebrew is present with a null value, telling an app asked for but not found apart from
        // one never asked for.
        assertTrue(found.containsKey("com.example.homebrew"));
        assertNull(found.get("com.example.homebrew"));
        assertNull(details.getCommunicationError());
    }

    @Test
    public void stoppedStoreGivesACommunicationError() {
        // The server is stopped before any lookup, so every request fails.
        StoreServer.stop();
        JSoupCategorizing store = new JSoupCategorizing("en", "US");
        assertNull(store.findAppCategory("com.example.mail"));
        assertNotNull(store.getCommunicationError());
        AppDetailsParsingMediator details = new AppDetailsParsingMediator("en");
        // On failure the map is empty rather than holding null entries.
        assertTrue(details.getAppsDetailsData(APPS, 5000, 5000).isEmpty());
        assertNotNull(details.getCommunicationError());
    }
}
