/*
 * Exercises the settings through the menus. Each test starts the main screen through
 * MainActivityTest, picks a menu entry by its label, answers the dialog that opens, then polls
 * with Device.waitUntil for the effect on preferences, the main screen, a placed widget or a
 * started intent. setUp installs the test apps and starts the local StoreServer, and tearDown
 * stops it, so each test gets a fresh store. chooseInMenu and answer are static, so other tests
 * can drive the same menu and dialogs.
 */
package com.obnelia.categorizer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.obnelia.categorizer.AdaptersAndDisplay.MenuListAdapter;
import com.obnelia.categorizer.AlertDialogs.AlertDialogHelp;
import com.obnelia.categorizer.AlertDialogs.AlertDialogWidgetCategory;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.Widget.WidgetProvider;
import com.obnelia.categorizer.device.Device;
import com.obnelia.categorizer.store.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings, opened from the main screen's menu and from the widget dialog's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Shared by every test for strings, preferences and system services.
        mContext = Device.context();
        Device.installApps();
        StoreServer.start();
    }

    @After
    public void tearDown() {
        StoreServer.stop();
    }

    /** Opens the main menu with the settings button and chooses an entry, as a user taps it. */
    static void chooseInMenu(MainActivity main, String label) {
        // The settings button builds the popup; the latest popup created is the one the button
        // opened.
        main.findViewById(R.id.settingsButton).performClick();
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Each entry is a Pair whose first element is the label shown.
            if (label.equals(((Pair<?, ?>) entries.getItem(i)).first)) {
                menu.performItemClick(i);
                return;
            }
        }
        // Fails loudly when the label is missing instead of tapping a wrong entry.
        throw new AssertionError(label + " not in the menu");
    }

    /**
     * Taps a dialog choice in its grid, passing the choice as view index, position and id alike;
     * view index and position agree only while the grid is scrolled to its top.
     */
    static void answer(DialogFragment dialog, int choice) {
        GridView choices = dialog.getView().findViewById(R.id.gridDialogView);
        choices.performItemClick(choices.getChildAt(choice), choice, choice);
    }

    /**
     * Starts the main screen, picks the entry and waits until the dialog with that tag exists;
     * tests call CategorizingTest.dialog again to get the fragment.
     */
    private MainActivity openSetting(String label, String dialogTag) {
        MainActivity main = MainActivityTest.start().get();
        chooseInMenu(main, label);
        CategorizingTest.dialog(main, dialogTag);
        return main;
    }

    @Test
    public void mainMenuHoldsTheWidgetMenuThenTheMainScreenSettings() {
        MainActivity main = MainActivityTest.start().get();
        main.findViewById(R.id.settingsButton).performClick();
        ListAdapter entries = ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter();

        // The menu has 21 entries; entries 3 and 15 cannot be chosen, and the others are checked
        // only at the positions shown.
        assertEquals(21, entries.getCount());
        assertEquals(mContext.getString(R.string.menu_apps_category_sort_type), ((Pair<?, ?>) entries.getItem(0)).first);
        assertFalse(entries.isEnabled(3));
        assertEquals(mContext.getString(R.string.privacy_policy), ((Pair<?, ?>) entries.getItem(14)).first);
        assertFalse(entries.isEnabled(15));
        assertEquals(mContext.getString(R.string.launching_category_title_text), ((Pair<?, ?>) entries.getItem(20)).first);
    }

    @Test
    public void aMenuEntryIsFoundByItsLabel() {
        MainActivity main = MainActivityTest.start().get();
        main.findViewById(R.id.settingsButton).performClick();
        MenuListAdapter entries = (MenuListAdapter) ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter();

        // Looking up the label gives the same position, 14, at which the previous test finds the
        // privacy policy.
        assertEquals(14, entries.getItemPosition(mContext.getString(R.string.privacy_policy)));
    }

    @Test
    public void sortTypeFromTheWidgetDialogsMenuReSortsItsAppsAndTheMainScreensCategories() {
        MainActivityTest.start();
        // Calculator and Torch both go into Tools, so the order of the two can change.
        MainActivityTest.saveCategory("com.example.calc", "Tools");
        MainActivityTest.saveCategory("com.example.torch", "Tools");
        ShowAppsFromWidgetActivity widget = Robolectric.buildActivity(ShowAppsFromWidgetActivity.class,
                new Intent(mContext, ShowAppsFromWidgetActivity.class).putExtra(WidgetProvider.CATEGORY_ITEM, "Tools")).setup().get();
        // Calculator comes first before any change.
        assertTrue(Device.waitUntil(() -> "Calculator".equals(firstAppOfWidgetDialog(widget))));

        // The widget screen's menu handler is called directly with the entry's label, without a
        // popup.
        widget.onChoseMenu(mContext.getString(R.string.menu_apps_category_sort_type));
        assertTrue(Device.waitUntil(() -> widget.getFragmentManager().findFragmentByTag("SortTypeCategory") != null));
        // Without usage access: A to Z, recently installed, last updated.
        answer((DialogFragment) widget.getFragmentManager().findFragmentByTag("SortTypeCategory"), 2);

        // Torch moves to the front, so it was updated after the calculator.
        assertTrue(Device.waitUntil(() -> "Torch".equals(firstAppOfWidgetDialog(widget))));
        assertEquals(mContext.getString(R.string.last_updated),
                PreferenceManager.getDefaultSharedPreferences(mContext).getString("App category sort type", null));
        MainActivity main = MainActivityTest.start().get();
        MainActivityTest.chooseCategory(main, "Tools");
        // The stored sort type also orders the main screen's Tools category.
        assertEquals(List.of("Torch", "Calculator"), MainActivityTest.shownApps(main));
    }

    /**
     * Returns null while the dialog, its window or its grid adapter is not there yet, so waitUntil
     * keeps polling instead of failing.
     */
    private static String firstAppOfWidgetDialog(Activity widget) {
        AlertDialogWidgetCategory dialog = (AlertDialogWidgetCategory) widget.getFragmentManager().findFragmentByTag(AlertDialogWidgetCategory.FRAGMENT_NAME);
        if (dialog == null || dialog.getDialog() == null) {
            return null;
        }
        GridView apps = dialog.getDialog().findViewById(R.id.category_apps_grid);
        return apps.getAdapter() == null ? null : ((AppObject) apps.getAdapter().getItem(0)).getLabel().toString();
    }

    @Test
    public void anAppIgnoredInStatsLeavesTheTopOfMostUsed() {
        // Gives City Maps enough use to head the most-used list.
        MainActivityTest.mapsUsedForAnHour();
        MainActivity main = openSetting(mContext.getString(R.string.apps_to_ignore_from_stats), "ChoseAppsToIgnoreFromStats");
        DialogFragment ignore = CategorizingTest.dialog(main, "ChoseAppsToIgnoreFromStats");
        GridView apps = ignore.getView().findViewById(R.id.category_apps_grid);
        // Waits for the grid to load its apps and create rows before searching them.
        assertTrue(Device.waitUntil(() -> apps.getAdapter() != null && apps.getChildCount() > 0));
        int maps = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if ("City Maps".equals(((AppObject) apps.getAdapter().getItem(i)).getLabel().toString())) {
                maps = i;
            }
        }
        // The row index is the adapter position minus the first visible position; tapping the
        // app's layout marks it, and ok saves the choice.
        apps.getChildAt(maps - apps.getFirstVisiblePosition()).findViewById(R.id.app_layout).performClick();
        ignore.getView().findViewById(R.id.ok_button).performClick();

        assertTrue(Device.waitUntil(() -> main.getFragmentManager().findFragmentByTag("ChoseAppsToIgnoreFromStats") == null));
        // The main screen reloads its apps in the background once the dialog has saved.
        assertTrue(Device.waitUntil(() -> {
            // The category is chosen again on every poll, because the reload finishes later and an
            // earlier pick would show the old list.
            MainActivityTest.chooseCategory(main, mContext.getString(R.string.most_used));
            return !"City Maps".equals(MainActivityTest.shownApps(main).get(0));
        }));
    }

    @Test
    public void theIgnoreDialogTakesATabTapAndALeaveWhileItsAppsLoad() {
        ActivityController<MainActivity> controller = MainActivityTest.start();
        // The paused executor keeps the dialog's app load from running until runAll.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        chooseInMenu(controller.get(), mContext.getString(R.string.apps_to_ignore_from_stats));
        // The tab tap and the pause both happen while the load is still held.
        CategorizingTest.dialog(controller.get(), "ChoseAppsToIgnoreFromStats").getView().findViewById(R.id.selected).performClick();
        controller.pause();
        Device.idle();
        // The held load finishes only after the screen is paused; the test needs this to end with
        // the dialog gone and nothing thrown.
        loads.runAll();
        Device.idle();

        assertNull(controller.get().getFragmentManager().findFragmentByTag("ChoseAppsToIgnoreFromStats"));
    }

    @Test
    public void askingToCategorizeNewAppsByHandNotifiesWithoutLookingThemUp() {
        // Racer is removed first so reinstalling it later counts as a new app.
        Device.uninstall("com.example.racer");
        MainActivity main = openSetting(mContext.getString(R.string.new_installed_app_action), "ChoseNewAppNotificationSetting");
        // Choice 2 is the by-hand option; the services must be started after it so they see the
        // new setting.
        answer(CategorizingTest.dialog(main, "ChoseNewAppNotificationSetting"), 2);
        Device.startServices();

        // Device.apps gives arrays with the package at index 0; racer is reinstalled from its own
        // entry.
        Device.install(Device.apps().stream().filter(app -> app[0].equals("com.example.racer")).findFirst().get(), true);
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The expected notification has the app's label as its title and the by-hand text, with no
        // store category looked up.
        assertTrue(Device.waitUntil(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Road Racer".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        && mContext.getString(R.string.new_app_notification_manually_categorize)
                        .equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))));
    }

    @Test
    public void aColourPickedOnTheHueBarAndTheBoxIsAppliedAndKept() {
        MainActivity main = openSetting(mContext.getString(R.string.menu_app_color), "ChoseAppColor");
        View colors = CategorizingTest.dialog(main, "ChoseAppColor").getView();
        // x 0 and y 0.5 are the left edge and middle height of the hue bar; (1, 0) in the box is
        // its right edge at the top.
        touch(colors.findViewById(R.id.hueBar), 0f, 0.5f);
        touch(colors.findViewById(R.id.satValBox), 1f, 0f);
        // After this tap the same two touches set the background colour instead of the app colour.
        colors.findViewById(R.id.background_color).performClick();
        touch(colors.findViewById(R.id.hueBar), 0f, 0.3f);
        touch(colors.findViewById(R.id.satValBox), 1f, 0f);
        colors.findViewById(R.id.ok_button).performClick();

        // The app colour is both stored and set on Utils.appColor.
        assertEquals("#ffff0000", PreferenceManager.getDefaultSharedPreferences(mContext).getString("App color", null));
        assertEquals("#ffff0000", Utils.appColor);
        int background = Color.parseColor(PreferenceManager.getDefaultSharedPreferences(mContext).getString("Dark BG color", null));
        // The dark background changed from its default and is what the main screen's colour layout
        // now shows.
        assertTrue(background != Color.parseColor(Utils.defaultDarkBGColor));
        assertEquals(background, ((ColorDrawable) main.findViewById(R.id.colorLayout).getBackground()).getColor());
        // The light background is stored with Utils.lightAppBackgroundColor.
        assertEquals(Utils.lightAppBackgroundColor, PreferenceManager.getDefaultSharedPreferences(mContext).getString("Light BG color", null));
    }

    /** A tap at a point given as fractions of the view's width and height. */
    private static void touch(View view, float x, float y) {
        // Down and up share one time stamp, so the gesture is a tap. Fractions are scaled by the
        // view's size: y 0.5 on a 200-pixel-high bar is pixel 100. The view must already be laid
        // out, or every touch lands at its origin.
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, x * view.getWidth(), y * view.getHeight(), 0);
            view.dispatchTouchEvent(event);
            // The event goes back to the pool once dispatched.
            event.recycle();
        }
    }

    @Test
    public void notesChosenForTheMainScreenShowInItsList() {
        MainActivity main = openSetting(mContext.getString(R.string.menu_app_show_details), "ChoseAppDetailsToShow");
        View details = CategorizingTest.dialog(main, "ChoseAppDetailsToShow").getView();
        // The main-screen tab is chosen before notes is turned on, so the switch applies to the
        // main screen.
        details.findViewById(R.id.main_screen_details).performClick();
        details.findViewById(R.id.show_notes).performClick();
        details.findViewById(R.id.ok_button).performClick();

        assertTrue(Device.waitUntil(() -> main.findViewById(R.id.category_apps_list).getVisibility() == View.VISIBLE));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(MainActivity.PREF_MAIN_SHOW_NOTES, false));
        // Default true makes a missing key fail; the widget's notes setting must stay a stored
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(SettingsHostActivity.PREF_WIDGET_SHOW_NOTES, true));
    }

    @Test
    public void widgetBorderTurnedOffLeavesThePlacedWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        // Places one widget so the appearance change has views to update.
        int widget = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_2);
        MainActivity main = openSetting(mContext.getString(R.string.widgets_appearance), "WidgetAppearance");
        View appearance = CategorizingTest.dialog(main, "WidgetAppearance").getView();
        // The tap turns the border off, so its image view becomes invisible.
        appearance.findViewById(R.id.show_border).performClick();
        appearance.findViewById(R.id.ok_button).performClick();

        assertTrue(Device.waitUntil(() -> shadowOf(manager).getViewFor(widget).findViewById(R.id.imageView).getVisibility() == View.INVISIBLE));
    }

    @Test
    public void sendFeedbackStartsAMailToTheDeveloper() {
        MainActivity main = MainActivityTest.start().get();
        chooseInMenu(main, mContext.getString(R.string.menu_send_feedback));

        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail is addressed through a mailto URI to the feedback string resource.
        assertEquals("mailto:" + mContext.getString(R.string.feedback_email), mail.getDataString());
    }

    @Test
    public void helpShowsTheHelpPage() {
        assertTrue(openSetting(mContext.getString(R.string.menu_help), AlertDialogHelp.FRAGMENT_NAME)
                .getFragmentManager().findFragmentByTag(AlertDialogHelp.FRAGMENT_NAME).isAdded());
    }

    @Test
    public void fromTheSameDeveloperOpensItsStorePage() {
        MainActivity main = MainActivityTest.start().get();
        chooseInMenu(main, mContext.getString(R.string.menu_from_the_same_developer));

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page opened is the one for Utils.PACKAGE_NAME_BRIDGE_OF_TILES.
        assertEquals("market://details?id=" + Utils.PACKAGE_NAME_BRIDGE_OF_TILES, store.getDataString());
    }

    @Test
    public void privacyPolicyOpensInTheBrowser() {
        MainActivity main = MainActivityTest.start().get();
        chooseInMenu(main, mContext.getString(R.string.privacy_policy));

        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser is opened on Utils.PRIVACY_POLICY_LINK.
        assertEquals(Utils.PRIVACY_POLICY_LINK, browser.getDataString());
    }

    @Test
    public void rightHandMovesTheCategoryListToTheRight() {
        MainActivity main = openSetting(mContext.getString(R.string.chose_left_right_title_text), "ChoseLeftRightAlert");
        // Choice 0 is the right-hand layout, shown as right-to-left lists.
        answer(CategorizingTest.dialog(main, "ChoseLeftRightAlert"), 0);

        assertTrue(Device.waitUntil(() -> main.findViewById(R.id.listsLayout).getLayoutDirection() == View.LAYOUT_DIRECTION_RTL));
    }

    @Test
    public void vibrateOnGivesAShortVibrationOnALongPress() {
        MainActivity main = openSetting(mContext.getString(R.string.vibrate_usage_title_text), "ChoseVibrateUsage");
        // Choice 0 turns vibration on.
        answer(CategorizingTest.dialog(main, "ChoseVibrateUsage"), 0);
        GridView apps = main.findViewById(R.id.category_apps_grid);
        // The grid is measured and laid out by hand at 600 by 2000 pixels so it has rows to
        // long-press.
        apps.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        apps.layout(0, 0, 600, 2000);
        apps.getChildAt(0).performLongClick();

        // The long press vibrates for 50 milliseconds.
        assertEquals(50, shadowOf((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void withShowWhileScrollingTheCategoryThatComesToRestIsShown() {
        MainActivityTest.start();
        MainActivityTest.saveCategory("com.example.calc", "Tools");
        MainActivity main = openSetting(mContext.getString(R.string.show_app_when_scroll_title_text), "ChoseShowAppsWhenScroll");
        // Choice 0 turns on showing apps while the list scrolls.
        answer(CategorizingTest.dialog(main, "ChoseShowAppsWhenScroll"), 0);
        ListView categories = main.findViewById(R.id.categoryList);
        // Laid out by hand at 300 by 400 pixels so rows exist and have a height.
        categories.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        categories.layout(0, 0, 300, 400);
        int tools = 0;
        // Finds Tools' position in the category adapter.
        while (!"Tools".equals(categories.getAdapter().getItem(tools))) {
            tools++;
        }
        // A fling that comes to rest with Tools under the leading padding row.
        categories.smoothScrollBy(categories.getChildAt(0).getHeight() * (tools - 1) + 10, 100);

        assertTrue(Device.waitUntil(() -> MainActivityTest.shownApps(main).equals(List.of("Calculator"))));
    }

    @Test
    public void helpMessagesAllOffOpensEditWithoutItsHelp() {
        MainActivity main = openSetting(mContext.getString(R.string.show_help_message_title_text), "ChoseOnOffHelpMessages");
        // Choice 1 turns every help message off.
        answer(CategorizingTest.dialog(main, "ChoseOnOffHelpMessages"), 1);
        main.findViewById(R.id.editButton).performClick();

        // The edit screen is asked not to show help, and both help preferences are stored false.
        assertFalse(shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra("Show help", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("Show main window help dialog", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("Show search window help dialog", true));
    }

    @Test
    public void theChosenStartingCategoryIsTheOneTheAppOpensOn() {
        MainActivityTest.start();
        MainActivityTest.saveCategory("com.example.calc", "Tools");
        MainActivity main = openSetting(mContext.getString(R.string.launching_category_title_text), "ChoseLaunchOrSingleWidgetCategory");
        DialogFragment starting = CategorizingTest.dialog(main, "ChoseLaunchOrSingleWidgetCategory");
        GridView choices = starting.getView().findViewById(R.id.gridDialogView);
        int tools = 0;
        // Finds Tools' position among the offered categories, which is the choice to answer.
        while (!"Tools".equals(choices.getAdapter().getItem(tools))) {
            tools++;
        }
        answer(starting, tools);
        // Finishing the main screen lets the next start open on the stored category.
        main.finish();

        assertEquals(List.of("Calculator"), MainActivityTest.shownApps(MainActivityTest.start().get()));
    }
}
