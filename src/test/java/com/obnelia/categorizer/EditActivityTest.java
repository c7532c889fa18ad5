/*
 * Tests of the edit screen's drag, rename, notes, sort, search and help flows. setUp builds the
 * table and gives Calculator the category "Maths" and Notes the category "Office", so each test
 * starts with two categories of one app each, while Torch and the rest have none. open builds
 * EditActivity from the same intent factory the app uses and waits for shown(); appRow, groupRow
 * and appInGroup find rows by label through the adapters. drag replays a drag as window events,
 * and saved and savedApp read the stored state through a new cache. Search tests run a real
 * SearchActivity and hand its result back to the paused edit screen through receiveResult.
 * tearDown turns off the alternative ad-path flag that two tests set.
 */
package com.obnelia.categorizer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnelia.categorizer.AlertDialogs.AlertDialogHelpMessage;
import com.obnelia.categorizer.AlertDialogs.AlertDialogModifyAppNotes;
import com.obnelia.categorizer.AlertDialogs.AlertDialogModifyCategoryName;
import com.obnelia.categorizer.AlertDialogs.AlertDialogShowCategoriesFragment;
import com.obnelia.categorizer.AlertDialogs.AlertDialogUserConfirmation;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.Utils.TextDrawable;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edit screen's jobs, driven as a user does: long presses start drags that
 * the window delivers as drag events, taps, typed text. Each change is read back through the
 * provider and from the screen opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * Package names of three installed apps; CALC and NOTES get a category in setUp, and TORCH
     * starts without one.
     */
    private static final String CALC = "com.example.calc";
    private static final String NOTES = "com.example.notes";
    private static final String TORCH = "com.example.torch";

    /**
     * Kept so that reopen, search and the help test can drive the lifecycle of the same screen
     * that mEdit refers to.
     */
    private ActivityController<EditActivity> mController;
    private EditActivity mEdit;

    @Before
    public void setUp() {
        Device.installApps();
        BuildAndStartTest.createTable();
        ContentProviderCache cache = new ContentProviderCache(Device.context());
        // Both apps come from one read and are saved in a single updateValue call.
        List<AppObject> apps = cache.getAllValues();
        AppObject calc = BuildAndStartTest.find(apps, CALC);
        calc.addCategory("Maths");
        AppObject notes = BuildAndStartTest.find(apps, NOTES);
        notes.addCategory("Office");
        cache.updateValue(Arrays.asList(calc, notes));
    }

    @Test
    public void dragAnAppOntoACategoryAddsIt() {
        // Torch is dropped on the Maths row, and the test waits for both the stored categories and
        // the count shown under Maths, then checks the count again after a reopen that reads
        // storage.
        open(null, false);
        drag(appRow("Torch"), () -> groupRow("Maths"));
        assertTrue(Device.waitUntil(() -> saved(TORCH).contains("Maths") && children("Maths") == 2));
        reopen();
        assertEquals(2, children("Maths"));
    }

    @Test
    public void dropOnAddCategoryCreatesOne() {
        open(null, false);
        drag(appRow("Torch"), () -> groupRow(string(R.string.add_category)));
        // The category that a drop on "Add category" creates is named from the
        // unnamed_default_category string with "_1" appended.
        String created = string(R.string.unnamed_default_category) + "_1";
        assertTrue(Device.waitUntil(() -> saved(TORCH).contains(created) && groups().contains(created)));
        reopen();
        // After the reopen, the new category sits between Maths and Office, with Not categorized
        // and Add category last.
        assertEquals(Arrays.asList("Maths", created, "Office", string(R.string.not_categorized), string(R.string.add_category)), groups());
    }

    @Test
    public void dragAnAppBetweenCategoriesMovesIt() {
        open(null, false);
        // Calculator is dragged from inside Maths onto Office; since Maths is then empty, it must
        // be gone after the reopen.
        drag(appInGroup("Maths", 0), () -> groupRow("Office"));
        assertTrue(Device.waitUntil(() -> saved(CALC).equals(Arrays.asList("Office")) && children("Office") == 2));
        reopen();
        assertEquals(Arrays.asList("Office", string(R.string.not_categorized), string(R.string.add_category)), groups());
    }

    @Test
    public void dropOnTheBarRemovesAnAppOrDeletesACategory() {
        open(null, false);
        // Dropping an app taken from a category onto the button bar removes that category from the
        // app only.
        drag(appInGroup("Maths", 0), () -> mEdit.findViewById(R.id.editButtonsLinearLayout));
        assertTrue(Device.waitUntil(() -> saved(CALC).isEmpty() && !groups().contains("Maths")));
        // Dropping a category row on the bar deletes the category, so Notes ends with no category.
        drag(groupRow("Office"), () -> mEdit.findViewById(R.id.editButtonsLinearLayout));
        assertTrue(Device.waitUntil(() -> saved(NOTES).isEmpty() && !groups().contains("Office")));
        reopen();
        assertEquals(Arrays.asList(string(R.string.not_categorized), string(R.string.add_category)), groups());
    }

    @Test
    public void renameACategoryAndMergeIntoAnExistingOneAfterConfirming() {
        open(null, false);
        // A rename to an unused name just relabels the category, and Calculator is saved under
        // Numbers.
        rename("Maths", "Numbers");
        assertTrue(Device.waitUntil(() -> saved(CALC).equals(Arrays.asList("Numbers")) && groups().contains("Numbers")));
        // Renaming Office to the existing Numbers asks for confirmation first; firstButton merges,
        // so Notes moves to Numbers and Numbers then holds two apps.
        rename("Office", "Numbers");
        AlertDialogUserConfirmation confirm = (AlertDialogUserConfirmation) dialog(AlertDialogUserConfirmation.FRAGMENT_NAME);
        assertEquals(string(R.string.category_already_exists), text(confirm, R.id.dialogTitle));
        confirm.getDialog().findViewById(R.id.firstButton).performClick();
        assertTrue(Device.waitUntil(() -> saved(NOTES).equals(Arrays.asList("Numbers")) && children("Numbers") == 2));
        reopen();
        assertEquals(Arrays.asList("Numbers", string(R.string.not_categorized), string(R.string.add_category)), groups());
    }

    @Test
    public void goingBackFromTheMergeWarningAsksForTheNameAgain() {
        open(null, false);
        rename("Office", "Maths");
        // secondButton on the merge warning goes back to the name dialog, which holds the old
        // name, and nothing is saved.
        dialog(AlertDialogUserConfirmation.FRAGMENT_NAME).getDialog().findViewById(R.id.secondButton).performClick();
        DialogFragment again = dialog(AlertDialogModifyCategoryName.FRAGMENT_NAME);
        assertEquals("Office", text(again, R.id.categoryNameEditText));
        assertEquals(Arrays.asList("Office"), saved(NOTES));
    }

    @Test
    public void noDragForAnAppWithFourCategoriesAndNoDropOnNotCategorized() {
        AppObject calc = savedApp(CALC);
        // With Maths from setUp, these three give Calculator four categories, the number at which
        // the screen refuses a drag.
        for (String category : Arrays.asList("Tools", "Work", "Home")) {
            calc.addCategory(category);
        }
        new ContentProviderCache(Device.context()).updateValue(Arrays.asList(calc));
        open(null, false);
        // Cleared first, so that a null afterwards shows that this long press started no drag.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        appRow("Calculator").performLongClick();
        assertEquals(string(R.string.max_categories_reached), text(dialog(AlertDialogShowCategoriesFragment.FRAGMENT_NAME), R.id.dialogMessage));
        assertNull(ShadowWindowManagerGlobal.getLastDragClipData());
        drag(appRow("Torch"), () -> groupRow(string(R.string.not_categorized)));
        // The toast uses a custom view whose text sits in the view with id all_apps_sorting_type.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.all_apps_sorting_type);
        assertEquals(string(R.string.cant_drop_in_not_categorized), toast.getText().toString());
        assertTrue(saved(TORCH).isEmpty());
    }

    @Test
    public void notesTypedInTheDialogAreSaved() {
        open(null, false);
        appRow("Calculator").findViewById(R.id.app_notes_layout).performClick();
        DialogFragment notes = dialog(AlertDialogModifyAppNotes.FRAGMENT_NAME);
        EditText field = notes.getDialog().findViewById(R.id.app_notes);
        field.setText("for the bills");
        // The Done action on the keyboard is what saves the notes.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Device.waitUntil(() -> "for the bills".equals(savedApp(CALC).getNotes())));
        reopen();
        assertEquals("for the bills", ((TextView) appRow("Calculator").findViewById(R.id.app_notes)).getText().toString());
    }

    @Test
    public void anAppWithAStyledLabelTravelsInAParcelAsTheNotesDialogTakesIt() {
        // Both the label and the activity name are SpannableStrings, the styled text that is
        // written to and read from the parcel.
        AppObject calc = new AppObject(CALC, new SpannableString("Calculator"), 0, 0, 0, new SpannableString("com.example.calc.CalcActivity"));
        Parcel parcel = Parcel.obtain();
        calc.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start so that the CREATOR reads from the first value written.
        parcel.setDataPosition(0);
        AppObject copy = AppObject.CREATOR.createFromParcel(parcel);
        assertEquals("Calculator", copy.getLabel());
        assertEquals("com.example.calc.CalcActivity", copy.getActivityName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDraggedCategoryNameSitsWholeInTheMiddleOfItsShadow() {
        open(null, false);
        TextDrawable name = new TextDrawable("Shopping");
        // Native graphics mode makes the bitmap pixels real drawing, so the scan below sees where
        // the text landed.
        Bitmap shadow = ((BitmapDrawable) Utils.getSizedDrawableForString(name, name.getTextDrawableWidth(), name.getTextDrawableHeight())).getBitmap();
        int top = shadow.getHeight(), bottom = -1;
        for (int y = 0; y < shadow.getHeight(); y++) {
            for (int x = 0; x < shadow.getWidth(); x++) {
                if (Color.alpha(shadow.getPixel(x, y)) != 0) {
                    top = Math.min(top, y);
                    bottom = y;
                }
            }
        }
        // The gap above the first non-transparent row must match the gap below the last within one
        // pixel; for example, height 40 with top 10 and bottom 29 gives 10 and 40 - 1 - 29 = 10.
        assertTrue(Math.abs(top - (shadow.getHeight() - 1 - bottom)) <= 1);
    }

    @Test
    public void storeAndInfoButtonsOpenTheStorePageAndAppInfo() {
        open(null, false);
        appRow("Torch").findViewById(R.id.storeInfoLayout).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals("market://details?id=" + TORCH, nextStarted().getDataString());
        // The device-info button starts the app details settings screen for the package: URI.
        appRow("Torch").findViewById(R.id.deviceInfoLayout).performClick();
        Intent info = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + TORCH, info.getDataString());
    }

    @Test
    public void dropAnAppFromTheAllAppsListOnTheBarAsksToUninstallIt() {
        open(null, false);
        // An app taken from the all-apps list, not from a category, leads to an ACTION_DELETE
        // intent for its package instead of a category change.
        drag(appRow("Torch"), () -> mEdit.findViewById(R.id.editButtonsLinearLayout));
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + TORCH, uninstall.getDataString());
    }

    @Test
    public void sortTheAllAppsList() {
        open(null, false);
        mEdit.findViewById(R.id.all_app_sorting).performClick();
        // Item 2 of the sort popup is the "recently installed" order, which puts Home Brew first;
        // the reopen shows that the choice and the order are kept.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
        assertTrue(Device.waitUntil(() -> "Home Brew".equals(label(0))));
        reopen();
        assertEquals(string(R.string.recently_installed), text(mEdit, R.id.all_apps_sorting_type));
        assertEquals("Home Brew", label(0));
    }

    @Test
    public void searchResultSeeInEditShowsTheAppHere() {
        open(null, false);
        SearchActivity search = search("Torch");
        search.findViewById(R.id.elementView).performLongClick();
        // Item 0 of the result's long-press popup shows the app in the edit screen, which expands
        // Not categorized and scrolls the all-apps list to Torch.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        backFromSearch(search);
        ExpandableListView categories = mEdit.findViewById(R.id.expandableListView);
        assertTrue(Device.waitUntil(() -> categories.isGroupExpanded(groups().indexOf(string(R.string.not_categorized)))
                && "Torch".equals(label(allApps().getFirstVisiblePosition()))));
    }

    @Test
    public void searchResultSeeInMainOrInWidgetLeavesForThatScreen() {
        // Each row holds the popup index, the screen expected to start and the extra that carries
        // the package, for the main screen and the widget screen.
        String[][] choices = {{"4", MainActivity.class.getName(), "App package to scroll app list"},
                {"2", ShowAppsFromWidgetActivity.class.getName(), "com.obnelia.categorizer.APP_PACKAGE_TO_SCROLL"}};
        for (String[] choice : choices) {
            open(null, false);
            SearchActivity search = search("Torch");
            search.findViewById(R.id.elementView).performLongClick();
            ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(Integer.parseInt(choice[0]));
            backFromSearch(search);
            // The edit screen finishes itself, and the next screen starts only after 300 ms of
            // main-looper time has been idled.
            assertTrue(mEdit.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Intent started = nextStarted();
            assertEquals(choice[1], started.getComponent().getClassName());
            assertEquals(TORCH, started.getStringExtra(choice[2]));
        }
    }

    @Test
    public void helpFromTheButtonAndOnStart() {
        open(null, false);
        // The help button shows the help_title_view_2 dialog; closing it with firstButton writes
        // no "Show edit window help dialog" preference.
        mEdit.findViewById(R.id.helpButton).performClick();
        DialogFragment help = dialog(AlertDialogHelpMessage.FRAGMENT_NAME);
        assertEquals(string(R.string.help_title_view_2), text(help, R.id.dialogTitle));
        help.getDialog().findViewById(R.id.firstButton).performClick();
        assertTrue(Device.waitUntil(() -> mEdit.getFragmentManager().findFragmentByTag(AlertDialogHelpMessage.FRAGMENT_NAME) == null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Device.context()).contains("Show edit window help dialog"));
        mController.pause().stop().destroy();
        open(null, true);
        // Opened with showHelp true, the dialog appears on start, and secondButton stores false so
        // that it is not shown again.
        dialog(AlertDialogHelpMessage.FRAGMENT_NAME).getDialog().findViewById(R.id.secondButton).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Device.context()).getBoolean("Show edit window help dialog", true));
    }

    @Test
    public void okReturnsTheCategoryToTheMainScreen() {
        open("Maths", false);
        mEdit.findViewById(R.id.buttonOk).performClick();
        ShadowActivity shadow = shadowOf(mEdit);
        assertTrue(mEdit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Maths", shadow.getResultIntent().getStringExtra("Category from Edit launched"));
        // Defaults to true, so the assertion also fails if the extra is missing.
        assertFalse(shadow.getResultIntent().getBooleanExtra("Finish and restart all", true));
    }

    @Test
    public void launchesFromSearchCountTowardsTheInterstitialThatNeverLoads() {
        // The counter starts one below Utils.MIN_TO_SHOW_INTERSTITIAL; each launch from search
        // adds one, giving MIN after the first and MIN + 1 after the second, and Torch starts each
        // time.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putInt("Show interstitial main activity", Utils.MIN_TO_SHOW_INTERSTITIAL - 1).apply();
        for (int launch = 1; launch <= 2; launch++) {
            open(null, false);
            SearchActivity search = search("Torch");
            search.findViewById(R.id.elementView).performClick();
            backFromSearch(search);
            assertTrue(mEdit.isFinishing());
            // The search tap closes the edit screen with a "Finish" result before the app is
            // launched.
            assertTrue(shadowOf(mEdit).getResultIntent().getBooleanExtra("Finish", false));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Intent started = nextStarted();
            assertEquals(TORCH, started.getComponent().getPackageName());
            assertEquals(Utils.MIN_TO_SHOW_INTERSTITIAL - 1 + launch,
                    PreferenceManager.getDefaultSharedPreferences(Device.context()).getInt("Show interstitial main activity", 0));
        }
    }

    @Test
    public void aLaunchOnTheOtherAdPathAtTheInterstitialCountStillLaunchesTheApp() {
        launchFromSearchOnTheOtherAdPathAtTheInterstitialCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(TORCH, nextStarted().getComponent().getPackageName());
    }

    @Test
    public void anAppGoneWhenTheLaunchGoesOnAfterTheInterstitialIsNotACrash() {
        launchFromSearchOnTheOtherAdPathAtTheInterstitialCount();
        Device.uninstall(TORCH);
        // With checkActivities on, starting an intent that no activity resolves throws, so this
        // checks that Torch having gone by launch time is handled and the "Finish" result stays
        // set.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(mEdit).getResultIntent().getBooleanExtra("Finish", false));
    }

    /** A tapped search result, with the AppLovin ad path on and seven launches counted. */
    private void launchFromSearchOnTheOtherAdPathAtTheInterstitialCount() {
        // The counter is set exactly at the threshold, and the tap must reset it to 0; the -1
        // default below would show a removed key.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putInt("Show interstitial main activity", Utils.MIN_TO_SHOW_INTERSTITIAL).apply();
        Utils.mbUseAppLovinInsteadOfAdMobInterstitial = true;
        open(null, false);
        SearchActivity search = search("Torch");
        search.findViewById(R.id.elementView).performClick();
        backFromSearch(search);
        assertTrue(mEdit.isFinishing());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(Device.context()).getInt("Show interstitial main activity", -1));
    }

    @After
    public void tearDown() {
        // The flag is static, so it is reset to keep the default ad path for the next test.
        Utils.mbUseAppLovinInsteadOfAdMobInterstitial = false;
    }

    /** Opens the screen as the main screen does, and waits until its lists are shown. */
    private void open(String categoryFromMain, boolean showHelp) {
        // Colours and the dialog frame width are set, the width to the display width, before the
        // screen is built, as the intent factory and layouts read them.
        Utils.setAppAndWidgetColor(Utils.defaultAppColor, Utils.defaultLightBGColor, Utils.defaultDarkBGColor,
                "#ff9e9e9e", "#ff000000", Utils.fullTransparent, Utils.defaultWidgetTextColor);
        Utils.setFrameDialogWidth(Device.context().getResources().getDisplayMetrics().widthPixels);
        // The first three values are null; the category from the main screen, the help flag and
        // the A to Z sort label come next.
        Intent intent = Utils.createIntentForEditActivity(Device.context(), null, null, null, categoryFromMain,
                showHelp, false, string(R.string.a_z), false);
        mController = Robolectric.buildActivity(EditActivity.class, intent).setup();
        mEdit = mController.get();
        assertTrue(Device.waitUntil(this::shown));
    }

    /** The lists and buttons are shown, none faded for a drag or a reload. */
    private boolean shown() {
        View categories = mEdit.findViewById(R.id.expandableListView);
        return allApps().getChildCount() > 0 && allApps().getAlpha() == 1f && !allApps().isLayoutRequested()
                && categories.getAlpha() == 1f && !categories.isLayoutRequested()
                && mEdit.findViewById(R.id.editButtonsLinearLayout).getAlpha() == 1f;
    }

    private void reopen() {
        // A full destroy, so the opened screen loads everything from storage again.
        mController.pause().stop().destroy();
        open(null, false);
    }

    private SearchActivity search(String typed) {
        mEdit.findViewById(R.id.searchButton).performClick();
        // Peeked rather than taken, so backFromSearch can still take the request and check its
        // request code.
        Intent intent = shadowOf(mEdit).peekNextStartedActivityForResult().intent;
        // The edit screen is paused and stopped, as when the search screen covers it.
        mController.pause().stop();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.textToSearch)).setText(typed);
        ListView found = search.findViewById(R.id.appsFound);
        assertTrue(Device.waitUntil(() -> found.getChildCount() == 1));
        return search;
    }

    private void backFromSearch(SearchActivity search) {
        // The search screen finishes itself after the chosen action, and its result code and
        // intent are handed to the edit screen as if the system returned them, with request code
        // 4.
        assertTrue(Device.waitUntil(search::isFinishing));
        ShadowActivity.IntentForResult request = shadowOf(mEdit).getNextStartedActivityForResult();
        assertEquals(4, request.requestCode);
        shadowOf(mEdit).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        mController.restart().start().resume();
    }

    /**
     * A long press starts the drag; the window then delivers it as the system does: start, a move
     * over the middle of the target, the drop there and at once the end.
     */
    private void drag(View source, Supplier<View> target) {
        assertTrue(source.performLongClick());
        // Recorded by the shadow when the long press starts a drag; this is null if no drag
        // started.
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        ViewRootImpl window = source.getViewRootImpl();
        deliver(window, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(clip.getDescription()));
        // The target is looked up only after the start event has been handled and the looper
        // idled, so its position is read from the layout as it then stands.
        View to = target.get();
        int[] at = new int[2];
        to.getLocationInWindow(at);
        // Centre of the target in window coordinates; for example, a row at (0, 200) that is 400
        // by 80 gives (200, 240).
        float x = at[0] + to.getWidth() / 2f;
        float y = at[1] + to.getHeight() / 2f;
        deliver(window, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(x).setY(y));
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y).setClipData(clip).build());
        // The end event reports the drop as accepted.
        deliver(window, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(true));
    }

    /** Delivers the event, then lets the screen run half a second, as a finger moves. */
    private void deliver(ViewRootImpl window, DragEventBuilder event) {
        window.dispatchDragEvent(event.build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void rename(String category, String typed) {
        ExpandableListView categories = mEdit.findViewById(R.id.expandableListView);
        int group = groups().indexOf(category);
        // The group row is clicked through the list with its flat position, then long-pressed to
        // open the name dialog.
        categories.performItemClick(groupRow(category), categories.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        Device.idle();
        assertTrue(groupRow(category).performLongClick());
        DialogFragment dialog = dialog(AlertDialogModifyCategoryName.FRAGMENT_NAME);
        EditText name = dialog.getDialog().findViewById(R.id.categoryNameEditText);
        name.setText(typed);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Device.idle();
    }

    private DialogFragment dialog(String tag) {
        // Waits for the fragment and for its Dialog to exist, then idles so that the dialog's
        // views are in place before they are used.
        assertTrue(Device.waitUntil(() -> mEdit.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) mEdit.getFragmentManager().findFragmentByTag(tag)).getDialog() != null));
        Device.idle();
        return (DialogFragment) mEdit.getFragmentManager().findFragmentByTag(tag);
    }

    private ListView allApps() {
        return mEdit.findViewById(R.id.gridViewAllApps);
    }

    private String label(int position) {
        // Reads by adapter position, not by visible child, so it works for rows that are off
        // screen.
        return ((AppObject) allApps().getAdapter().getItem(position)).getLabel().toString();
    }

    /** The all-apps row of an app, scrolled into view. */
    private View appRow(String label) {
        ListView list = allApps();
        int position = 0;
        // Walks the adapter positions until the label matches; setSelection then scrolls, and once
        // that position is the first visible one, child 0 is the row.
        while (!label.equals(label(position))) {
            position++;
        }
        list.setSelection(position);
        int wanted = position;
        assertTrue(Device.waitUntil(() -> list.getFirstVisiblePosition() == wanted));
        return list.getChildAt(0);
    }

    private List<String> groups() {
        ExpandableListView categories = mEdit.findViewById(R.id.expandableListView);
        List<String> groups = new ArrayList<>();
        // Group names in adapter order, which is the order shown on screen.
        for (int i = 0; i < categories.getExpandableListAdapter().getGroupCount(); i++) {
            groups.add((String) categories.getExpandableListAdapter().getGroup(i));
        }
        return groups;
    }

    private int children(String category) {
        ExpandableListView categories = mEdit.findViewById(R.id.expandableListView);
        int group = groups().indexOf(category);
        // Subtracts the sort row at child 0 and returns -1 for a missing group; for example, Maths
        // holding Calculator and Torch has 3 children and gives 2.
        return group < 0 ? -1 : categories.getExpandableListAdapter().getChildrenCount(group) - 1;
    }

    private View groupRow(String category) {
        assertTrue(Device.waitUntil(this::shown));
        ExpandableListView categories = mEdit.findViewById(R.id.expandableListView);
        // The flat position minus the first visible position is the child index, so the group row
        // must be on screen.
        int flat = categories.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groups().indexOf(category)));
        return categories.getChildAt(flat - categories.getFirstVisiblePosition());
    }

    /** Expands the category and returns the row of its app at the given index (row 0 is the sort row). */
    private View appInGroup(String category, int index) {
        ExpandableListView categories = mEdit.findViewById(R.id.expandableListView);
        int group = groups().indexOf(category);
        categories.performItemClick(groupRow(category), categories.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        assertTrue(Device.waitUntil(() -> categories.isGroupExpanded(group)));
        // Child index + 1 skips the sort row, and the row must be on screen after the expand.
        int flat = categories.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, index + 1));
        return categories.getChildAt(flat - categories.getFirstVisiblePosition());
    }

    private static Intent nextStarted() {
        // Takes the next started activity from the application shadow, so each call moves on to
        // the following intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static AppObject savedApp(String packageName) {
        // Reads through a new cache each time, so the result reflects what is stored and not what
        // the screen holds.
        return BuildAndStartTest.find(new ContentProviderCache(Device.context()).getAllValues(), packageName);
    }

    private static List<String> saved(String packageName) {
        return savedApp(packageName).getCategories();
    }

    private static String string(int id) {
        return Device.context().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }
}
