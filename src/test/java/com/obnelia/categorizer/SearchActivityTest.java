/*
 * Drives the search screen through Robolectric the way a user would. setUp installs the test apps,
 * builds the table and gives the calculator a category and a note, so notes searches have
 * something to match. Each test opens the screen with open, types or taps, then polls with shows
 * or result until the list or the finishing activity reaches the expected state. holdSearches
 * routes the AsyncTask executor into mHeld, and runHeld later runs those tasks newest first in the
 * middle of other user actions, which is how the race tests get a stale search to finish last.
 * Criteria toggles and help answers are stored in the default preferences, so a reopened screen
 * within one test sees them.
 */
package com.obnelia.categorizer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnelia.categorizer.AlertDialogs.AlertDialogHelpMessage;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search screen's jobs, driven as a user does: typed or spoken text, taps, long presses.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * The one package setUp edits; typing "bil" finds it only through its note, since "Calculator"
     * does not contain "bil".
     */
    private static final String CALC = "com.example.calc";

    /**
     * Replaced by every open; tests that reopen destroy the previous controller first.
     */
    private ActivityController<SearchActivity> mController;
    private SearchActivity mSearch;
    /**
     * Runnables given to the AsyncTask executor after holdSearches; runHeld takes them from the
     * end of the list.
     */
    private final List<Runnable> mHeld = new ArrayList<>();

    @Before
    public void setUp() {
        // Apps are installed before the table is built, and the table before the cache is read, so
        // find can locate the calculator among the cached values.
        Device.installApps();
        BuildAndStartTest.createTable();
        ContentProviderCache cache = new ContentProviderCache(Device.context());
        AppObject calc = BuildAndStartTest.find(cache.getAllValues(), CALC);
        // "Maths" is the first category a tap or long press returns; "for the bills" is the text
        // "bil" matches.
        calc.addCategory("Maths");
        calc.setNotes("for the bills");
        // Saves both edits through the cache so the search screen sees them when it searches.
        cache.updateValue(Collections.singletonList(calc));
    }

    @Test
    public void typingFindsAppsByLabelAndNotesWithTheMatchesInBold() {
        open(false);
        // "bil" matches only the note, and the bold span covers the whole word "bills", not just
        // the three typed letters.
        type("bil");
        assertTrue(shows("Calculator"));
        assertEquals("bills", bold((TextView) row(0).findViewById(R.id.appNotes)));
        // "tor" also occurs inside "Calculator", yet only Torch is expected, so matches count only
        // at the start of a word.
        type("tor");
        assertTrue(shows("Torch"));
        assertEquals("Torch", bold((TextView) row(0).findViewById(R.id.appLabel)));
    }

    @Test
    public void criteriaTogglesChooseWhereToSearchAndAreKept() {
        open(false);
        type("bil");
        assertTrue(shows("Calculator"));
        TextView notes = mSearch.findViewById(R.id.notesCriteria);
        // Turning notes off leaves "bil" with no match at all; the off state shows as the plain
        // default typeface.
        notes.performClick();
        assertTrue(shows());
        assertEquals(Typeface.DEFAULT, notes.getTypeface());
        mController.pause().stop().destroy();
        // The reopened screen starts with notes still off, read back from preferences.
        open(false);
        assertEquals(Typeface.DEFAULT, ((TextView) mSearch.findViewById(R.id.notesCriteria)).getTypeface());
        type("calc");
        assertTrue(shows("Calculator"));
        // With notes off, the notes line of a result row is not shown at all.
        assertEquals(View.GONE, row(0).findViewById(R.id.appNotes).getVisibility());
        // With both criteria off, nothing can match; the list is empty and the hint asks for a
        // criterion.
        mSearch.findViewById(R.id.labelCriteria).performClick();
        assertTrue(shows());
        assertEquals(Device.context().getString(R.string.hint_select_search_criteria),
                ((EditText) mSearch.findViewById(R.id.textToSearch)).getHint().toString());
        // The default of true makes a missing key fail, so only a stored false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Device.context()).getBoolean(SearchActivity.APP_LABEL_SEARCH_CRITERIA_ON, true));
    }

    @Test
    public void voiceSearchFillsTheFieldWithTheFirstMatch() {
        // Both a recognition service and a speech prompt activity are registered;
        // voiceButtonIsHiddenWithoutARecognizer registers neither and the button is invisible.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.voice";
        recognizer.serviceInfo.name = "com.example.voice.RecognizerService";
        shadowOf(Device.context().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        ResolveInfo prompt = new ResolveInfo();
        prompt.activityInfo = new ActivityInfo();
        prompt.activityInfo.packageName = "com.example.voice";
        prompt.activityInfo.name = "com.example.voice.PromptActivity";
        shadowOf(Device.context().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), prompt);
        open(false);
        View voice = mSearch.findViewById(R.id.voiceSearchButton);
        assertEquals(View.VISIBLE, voice.getVisibility());
        voice.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(mSearch).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // Two candidates are returned; only the first, "torch", fills the field and is searched.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("torch", "porch")));
        shadowOf(mSearch).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        assertEquals("torch", ((EditText) mSearch.findViewById(R.id.textToSearch)).getText().toString());
        assertTrue(shows("Torch"));
    }

    @Test
    public void voiceButtonIsHiddenWithoutARecognizer() {
        open(false);
        assertEquals(View.INVISIBLE, mSearch.findViewById(R.id.voiceSearchButton).getVisibility());
    }

    @Test
    public void tapReturnsTheAppToLaunch() {
        open(false);
        type("bil");
        assertTrue(shows("Calculator"));
        // Tapping a row finishes the screen with action 5 and the calculator's package, activity
        // and first category.
        row(0).performClick();
        Intent result = result();
        assertEquals(5, result.getIntExtra("Action", 0));
        assertEquals(CALC, result.getStringExtra("App package to scroll app list"));
        assertEquals("com.example.calc.CalcActivity", result.getStringExtra("App activity to scroll app list"));
        assertEquals("Maths", result.getStringExtra("App first category to scroll app list"));
    }

    @Test
    public void longPressOffersToSeeTheAppInEditWidgetOrMain() {
        // The array doubles as a map from menu item to expected action: items 0, 2 and 4 expect 2,
        // 4 and 3. The zeros at odd indexes are never read, because the loop steps by 2.
        int[] actions = {2, 0, 4, 0, 3};
        for (int item = 0; item < actions.length; item += 2) {
            // Each round reopens the screen, because choosing an item finishes it.
            open(false);
            type("bil");
            assertTrue(shows("Calculator"));
            assertTrue(row(0).performLongClick());
            ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(item);
            Intent result = result();
            assertEquals(actions[item], result.getIntExtra("Action", 0));
            assertEquals(CALC, result.getStringExtra("App package to scroll app list"));
            assertEquals("Maths", result.getStringExtra("App first category to scroll app list"));
        }
    }

    @Test
    public void helpFromTheButtonAndOnStart() {
        open(false);
        // The help button shows the help message dialog with this screen's title.
        mSearch.findViewById(R.id.helpButton).performClick();
        DialogFragment help = help();
        assertEquals(Device.context().getString(R.string.help_title_view_3), ((TextView) help.getDialog().findViewById(R.id.dialogTitle)).getText().toString());
        // The first button closes the dialog without writing the show-help preference.
        help.getDialog().findViewById(R.id.firstButton).performClick();
        assertTrue(Device.waitUntil(() -> mSearch.getFragmentManager().findFragmentByTag(AlertDialogHelpMessage.FRAGMENT_NAME) == null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Device.context()).contains("Show search window help dialog"));
        mController.pause().stop().destroy();
        // open(true) shows help on start; its second button stores false so it is not shown again.
        open(true);
        help().getDialog().findViewById(R.id.secondButton).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Device.context()).getBoolean("Show search window help dialog", true));
    }

    @Test
    public void aCriterionToggledTwiceWhileItsSearchRunsLetsLaterTextBeSearched() {
        holdSearches();
        open(false);
        type("tor");
        // The first search finishes before the toggles, so only the searches the two toggles and
        // "bil" start are held.
        runHeld();
        TextView notes = mSearch.findViewById(R.id.notesCriteria);
        notes.performClick();
        // Two taps leave notes on again, as it started.
        notes.performClick();
        type("bil");
        runHeld();
        // The newest search, for "bil", runs first; the test needs the older toggle searches not
        // to stop it from showing the calculator.
        assertTrue(shows("Calculator"));
    }

    @Test
    public void aCriterionToggledWhileTheTextSearchRunsShowsOnlyTheNewCriteriaResults() {
        holdSearches();
        open(false);
        type("tor");
        // Label is turned off while the "tor" search is held; no note contains "tor", so the only
        // right result is an empty list, not the held label match for Torch.
        mSearch.findViewById(R.id.labelCriteria).performClick();
        runHeld();
        assertTrue(shows());
    }

    @Test
    public void textTypedAfterAPauseDuringASearchIsSearched() {
        holdSearches();
        open(false);
        type("bil");
        // Pausing and resuming while the "bil" search is held must not stop the later "tor" from
        // being searched.
        mController.pause().resume();
        runHeld();
        type("tor");
        runHeld();
        assertTrue(shows("Torch"));
    }

    /** Keeps each search the screen starts until runHeld. */
    private void holdSearches() {
        // The executor adds each task to mHeld instead of running it; it is set before open so the
        // first search is held too.
        ShadowPausedAsyncTask.overrideExecutor(mHeld::add);
    }

    /** Runs the kept searches newest first, as a pool of threads may end them, twenty at most. */
    private void runHeld() {
        // Removing from the end gives newest first. Idling after each lets that search's result
        // reach the screen before the next task runs. The cap of 20 ends the loop if running a
        // task keeps queueing more.
        for (int i = 0; i < 20 && !mHeld.isEmpty(); i++) {
            mHeld.remove(mHeld.size() - 1).run();
            Device.idle();
        }
    }

    /** Opens the screen as the main screen and the edit screen do. */
    private void open(boolean showHelp) {
        // Colours and the dialog width are set before setup so they are in place when the activity
        // is created.
        Utils.setAppAndWidgetColor(Utils.defaultAppColor, Utils.defaultLightBGColor, Utils.defaultDarkBGColor,
                "#ff9e9e9e", "#ff000000", Utils.fullTransparent, Utils.defaultWidgetTextColor);
        Utils.setFrameDialogWidth(Device.context().getResources().getDisplayMetrics().widthPixels);
        // showHelp decides whether the help dialog opens on start.
        Intent intent = Utils.createIntentForSearchActivity(Device.context(), showHelp);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setup takes the activity through create, start, resume and making it visible.
        mController = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        mSearch = mController.get();
    }

    private void type(String text) {
        ((EditText) mSearch.findViewById(R.id.textToSearch)).setText(text);
    }

    /** Waits until the list shows these apps. */
    private boolean shows(String... labels) {
        ListView list = mSearch.findViewById(R.id.appsFound);
        // Waiting for layout to finish makes the child count match the adapter. The child count
        // must equal the number of labels, and the labels must match in order, so shows() with no
        // labels waits for an empty list and shows("Calculator") needs exactly one row.
        return Device.waitUntil(() -> !list.isLayoutRequested() && list.getChildCount() == labels.length
                && found().equals(Arrays.asList(labels)));
    }

    private ArrayList<String> found() {
        ListView list = mSearch.findViewById(R.id.appsFound);
        ArrayList<String> labels = new ArrayList<>();
        // Labels are read from the adapter, not from the rows, so they follow adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((AppObject) list.getAdapter().getItem(i)).getLabel().toString());
        }
        return labels;
    }

    private View row(int position) {
        // getChildAt counts from the first visible row; the short lists here start at position 0.
        return ((ListView) mSearch.findViewById(R.id.appsFound)).getChildAt(position);
    }

    private Intent result() {
        // A pick finishes the screen; only then are the result code and intent checked.
        assertTrue(Device.waitUntil(mSearch::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(mSearch).getResultCode());
        return shadowOf(mSearch).getResultIntent();
    }

    private DialogFragment help() {
        // Idling after the fragment appears lets its dialog be created before getDialog is used.
        assertTrue(Device.waitUntil(() -> mSearch.getFragmentManager().findFragmentByTag(AlertDialogHelpMessage.FRAGMENT_NAME) != null));
        Device.idle();
        return (DialogFragment) mSearch.getFragmentManager().findFragmentByTag(AlertDialogHelpMessage.FRAGMENT_NAME);
    }

    /** The text shown in bold. */
    private static String bold(TextView view) {
        Spanned text = (Spanned) view.getText();
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        // Exactly one bold span is expected; it is the one returned.
        assertEquals(1, spans.length);
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }
}
