/*
 * Drives the launcher widgets, their configure screen and the category dialog under Robolectric,
 * as a home screen, the system and a user would. Before each test the app's caches are reset and
 * the data file's apps installed. Two apps are then filed under Tools, every other app but one
 * under Other, and the widget manager is cached. Widgets are created through the shadow widget
 * manager, showRows renders list rows through the widget service's factory, and open and dialogOf
 * bring up and read the dialog screen. Background work and the main looper advance only through
 * Device's idle and waitUntil calls.
 */
package com.obnelia.categorizer;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.obnelia.categorizer.AdaptersAndDisplay.AppFromWidgetGridAdapter;
import com.obnelia.categorizer.AlertDialogs.AlertDialogChoseLaunchOrSingleWidgetCategory;
import com.obnelia.categorizer.AlertDialogs.AlertDialogNotificationServiceExplanation;
import com.obnelia.categorizer.AlertDialogs.AlertDialogWidgetCategory;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.Utils.PackageAddedRemovedOrReplacedForegroundService;
import com.obnelia.categorizer.Utils.Utils;
import com.obnelia.categorizer.Widget.SingleCategoryWidgetProvider;
import com.obnelia.categorizer.Widget.UpdateWidgetAppUserIntentService;
import com.obnelia.categorizer.Widget.UpdateWidgetAppUsedReceiver;
import com.obnelia.categorizer.Widget.WidgetProvider;
import com.obnelia.categorizer.Widget.WidgetService;
import com.obnelia.categorizer.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widgets and the widget dialog, driven as the home screen and the system drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Widget manager of the application context. The shadowOf(mManager) calls create widgets on it
     * and read back their drawn views.
     */
    private AppWidgetManager mManager;

    /**
     * Runs before every test. com.example.homebrew gets no category, so the list widget also shows
     * a Not categorized row. No app is put in Games, which the empty-category test relies on.
     */
    @Before
    public void placeAppsInCategories() {
        // Must come first: it empties the app's process-wide cache and reinstalls the data file's
        // apps, so the cache built below reads this test's apps.
        Device.installApps();
        BuildAndStartTest.createTable();
        ContentProviderCache cache = new ContentProviderCache(Device.context());
        List<AppObject> apps = cache.getAllValues();
        // Categories are added to the in-memory objects only; they reach storage through the
        // single updateValue call after the loop.
        for (AppObject app : apps) {
            if (app.getPackageName().equals("com.example.calc") || app.getPackageName().equals("com.example.torch")) {
                app.addCategory("Tools");
            } else if (!app.getPackageName().equals("com.example.homebrew")) {
                app.addCategory("Other");
            }
        }
        cache.updateValue(apps);
        mManager = AppWidgetManager.getInstance(Device.context());
    }

    @Test
    public void listWidgetShowsTheCategoriesWithIconsInTwoOrFourColumns() {
        // Stored as an ARGB string; the row text colour checked below must be the int 0xff00ff00
        // parsed from it.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putString("Widget text color", "#ff00ff00").commit();
        // createWidget binds a new id to the provider and inflates the given layout, which
        // getViewFor returns later.
        int id = shadowOf(mManager).createWidget(WidgetProvider.class, R.layout.widget_2);
        GridView grid = showRows(id);

        // Rows 0 and 1 are the two user categories made in the setup, followed by the two built-in
        // rows.
        assertEquals(2, grid.getNumColumns());
        assertEquals("Other", label(grid, 0));
        assertEquals("Tools", label(grid, 1));
        assertEquals("Not categorized", label(grid, 2));
        assertEquals("All apps", label(grid, 3));
        assertEquals(0xff00ff00, ((TextView) grid.getChildAt(1).findViewById(R.id.all_apps_sorting_type)).getCurrentTextColor());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.imageView3).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.imageView2).getVisibility());

        // Resizes the widget to 400 wide and at most 200 tall, as a home screen does. showRows
        // must run again because it reads the view the provider redrew.
        Bundle wide = new Bundle();
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        mManager.updateAppWidgetOptions(id, wide);
        assertEquals(4, showRows(id).getNumColumns());
    }

    @Test
    public void tappingARowShowsThatCategorysAppsInTheDialog() {
        int id = shadowOf(mManager).createWidget(WidgetProvider.class, R.layout.widget_2);
        GridView grid = showRows(id);
        // Clicks row 1, Tools; Device.idle lets the resulting start reach the application's queue
        // of started activities.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Device.idle();

        // The started intent is replayed into a real activity build, so the dialog is checked with
        // exactly the extras the widget sent.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShowAppsFromWidgetActivity.class.getName(), opened.getComponent().getClassName());
        Dialog dialog = dialogOf(Robolectric.buildActivity(ShowAppsFromWidgetActivity.class, opened).setup().get());
        assertEquals("Tools", ((TextView) dialog.findViewById(R.id.categoryTitle)).getText().toString());
        // Two apps, com.example.calc and com.example.torch, were filed under Tools in the setup.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.app_nb)).getText().toString());
        assertEquals("A to Z", ((TextView) dialog.findViewById(R.id.sort_type)).getText().toString());
    }

    @Test
    public void singleCategoryWidgetIsConfiguredOpensItsDialogShowsTheRemovalMarkAndForgetsItsCategory() {
        int id = shadowOf(mManager).createWidget(SingleCategoryWidgetProvider.class, R.layout.widget_single_category);
        // Started as a home screen starts a widget's configure activity, with the new widget's id
        // as the extra.
        Activity configure = Robolectric.buildActivity(WidgetSingleCategoryConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The chooser appears asynchronously, so the test polls for its fragment for up to ten
        // seconds.
        assertTrue(Device.waitUntil(() -> configure.getFragmentManager().findFragmentByTag(AlertDialogChoseLaunchOrSingleWidgetCategory.FRAGMENT_NAME) != null));
        GridView choices = ((AlertDialogChoseLaunchOrSingleWidgetCategory) configure.getFragmentManager()
                .findFragmentByTag(AlertDialogChoseLaunchOrSingleWidgetCategory.FRAGMENT_NAME)).getDialog().findViewById(R.id.gridDialogView);
        // Position 1 of the chooser holds Tools. Clicking it must return RESULT_OK, which a home
        // screen needs to keep the widget, and redraw the widget with that name.
        assertEquals("Tools", choices.getAdapter().getItem(1));
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(Device.waitUntil(() -> "Tools".equals(singleWidgetName(id))));

        // A tap on the whole widget, not on a row, opens the dialog screen with the saved
        // category.
        shadowOf(mManager).getViewFor(id).findViewById(R.id.widget_layout).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShowAppsFromWidgetActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Tools", opened.getStringExtra(WidgetProvider.CATEGORY_ITEM));

        // Edit marks the widget of a deleted category and asks for its refresh.
        String key = Utils.createKeyForWidgetSharedPref(id);
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putString(key, "Indicate single widget its category was removed").commit();
        // Enqueued work runs only inside Device.waitUntil's job loop, so the assertion below polls
        // until the redraw shows the marker's text.
        UpdateWidgetAppUserIntentService.enqueueWork(Device.context(), new Intent(Device.context(), UpdateWidgetAppUserIntentService.class), true, id);
        assertTrue(Device.waitUntil(() -> "Category deleted".equals(singleWidgetName(id))));

        // Sent explicitly to the provider because Device clears the widget providers' intent
        // filters. The deletion must drop the widget's category key.
        Device.context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(Device.context(), SingleCategoryWidgetProvider.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Device.idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Device.context()).contains(key));
    }

    @Test
    public void singleCategoryWidgetWithIconsAndMultiIconsShowsItsAppsInTheLargeGrid() {
        // Set before the widget exists, so its first draw already uses icons and multiple icons.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit()
                .putBoolean("Widget show icons", true).putBoolean("Widget show multi_icons", true).commit();
        int id = shadowOf(mManager).createWidget(SingleCategoryWidgetProvider.class, R.layout.widget_single_category);
        // The category is written straight into the widget's key, skipping the configure screen.
        // The work enqueued with false and -1 then redraws the widgets.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putString(Utils.createKeyForWidgetSharedPref(id), "Tools").commit();
        UpdateWidgetAppUserIntentService.enqueueWork(Device.context(), new Intent(Device.context(), UpdateWidgetAppUserIntentService.class), false, -1);
        assertTrue(Device.waitUntil(() -> "Tools".equals(singleWidgetName(id))));

        View widget = shadowOf(mManager).getViewFor(id);
        // In this layout imageView2 gets a drawable while imageView3 is hidden, unlike the list
        // widget's row, where both are visible.
        assertNotNull(((ImageView) widget.findViewById(R.id.imageView2)).getDrawable());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.imageView3).getVisibility());
    }

    @Test
    public void tappingAnAppInTheDialogLaunchesIt() {
        // open builds the dialog screen directly with the category extra, the same extra the
        // widget's intent carries.
        ShowAppsFromWidgetActivity activity = open("Tools").get();
        GridView apps = dialogOf(activity).findViewById(R.id.category_apps_grid);
        // Child 1 in Tools is com.example.torch, whose launcher activity Device recorded at
        // install.
        apps.getChildAt(1).findViewById(R.id.app_layout).performClick();

        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
        assertEquals("com.example.torch.TorchActivity", launched.getComponent().getClassName());
        // Launching an app also finishes the dialog screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editButtonOpensEditAtTheAppAndEditsFinishClosesTheScreen() {
        ActivityController<ShowAppsFromWidgetActivity> controller = open("Tools");
        dialogOf(controller.get()).findViewById(R.id.editButton).performClick();

        // Edit is started for a result. Its extras point at com.example.calc, the first app of
        // Tools, so Edit scrolls to it.
        Intent edit = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("com.example.calc", edit.getStringExtra("App package to scroll app list"));
        assertEquals("Tools", edit.getStringExtra("App first category to scroll app list"));
        // NEW_TASK must stay off: Android answers startActivityForResult with that flag by
        // cancelling at once, so the Finish result below would never arrive.
        assertEquals(0, edit.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Paused and stopped first, as Android does while Edit covers the screen, before the
        // result is delivered.
        controller.pause().stop();
        // A Finish extra set to true in Edit's answer also closes the dialog screen.
        shadowOf(controller.get()).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("Finish", true));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void searchAnswerSeeInWidgetShowsTheDialogAgainAtThatApp() {
        // Opened on All apps, so the answer's category differs from the one on screen.
        ActivityController<ShowAppsFromWidgetActivity> controller = open("All apps");
        dialogOf(controller.get()).findViewById(R.id.searchButton).performClick();
        // Advances the main looper by 300 ms so that any work the click posts within that time has
        // run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Intent search = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        controller.pause().stop();
        // The answer names Tools and com.example.torch with its activity. After restart and
        // resume, the dialog must switch to Tools and select torch's cell.
        shadowOf(controller.get()).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("Action", 4)
                .putExtra("App first category to scroll app list", "Tools")
                .putExtra("App package to scroll app list", "com.example.torch")
                .putExtra("App activity to scroll app list", "com.example.torch.TorchActivity"));
        controller.restart().resume();

        Dialog dialog = dialogOf(controller.get());
        assertEquals("Tools", ((TextView) dialog.findViewById(R.id.categoryTitle)).getText().toString());
        // Position 1 is torch, which comes after com.example.calc in Tools.
        assertEquals(1, ((GridView) dialog.findViewById(R.id.category_apps_grid)).getSelectedItemPosition());
    }

    @Test
    public void dialogComesBackOnResumeAfterAppInfo() {
        // With info buttons on, the apps are read from R.id.category_apps_list rather than from
        // the grid used in the other tests.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putBoolean("Widget show info buttons", true).commit();
        ActivityController<ShowAppsFromWidgetActivity> controller = open("Tools");
        AbsListView apps = dialogOf(controller.get()).findViewById(R.id.category_apps_list);
        // Row 0 is com.example.calc, so its info button must open the system's details page for
        // that package.
        apps.getChildAt(0).findViewById(R.id.deviceInfoLayout).performClick();

        Intent info = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.calc", info.getDataString());
        controller.pause().stop();
        Device.idle();
        // While the screen is stopped the dialog fragment must be gone, and resuming must rebuild
        // it for the same category.
        assertNull(controller.get().getFragmentManager().findFragmentByTag(AlertDialogWidgetCategory.FRAGMENT_NAME));
        controller.restart().resume();
        assertEquals("Tools", ((TextView) dialogOf(controller.get()).findViewById(R.id.categoryTitle)).getText().toString());
    }

    @Test
    public void aDetailsCellRecycledAfterTheDetailsChangeShowsItsLabelOrTheCompactLayout() {
        // All three details are turned on, so that switching them off one at a time changes the
        // cell's layout.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putBoolean("Widget show notes", true)
                .putBoolean("Widget show times", true).putBoolean("Widget show usage", true).commit();
        AbsListView apps = dialogOf(open("Tools").get()).findViewById(R.id.category_apps_list);
        AppFromWidgetGridAdapter adapter = (AppFromWidgetGridAdapter) apps.getAdapter();
        // The existing cell is passed back as convertView, to check that a recycled view follows
        // the new flags instead of keeping its old layout.
        View cell = apps.getChildAt(0);

        adapter.SetShowTimes(false);
        // With times off and notes still on, the horizontal label must be visible.
        assertEquals(View.VISIBLE, adapter.getView(0, cell, apps).findViewById(R.id.app_label_horizontal).getVisibility());
        adapter.SetShowNotes(false);
        // With notes off as well, the compact layout shows the app's label, Calculator, in
        // appLabel.
        assertEquals("Calculator", ((TextView) adapter.getView(0, cell, apps).findViewById(R.id.appLabel)).getText().toString());
    }

    @Test
    public void backClosesTheDialogAndItsScreen() {
        ShowAppsFromWidgetActivity activity = open("Tools").get();
        // Back pressed on the dialog itself, not on the activity, must close both.
        dialogOf(activity).onBackPressed();
        Device.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCategoryWithoutAppsClosesWithoutADialog() {
        // The setup puts no app in Games, so the screen must finish by itself; waitUntil lets that
        // asynchronous check run.
        ShowAppsFromWidgetActivity activity = open("Games").get();
        assertTrue(Device.waitUntil(activity::isFinishing));
        // The app list stays null and no dialog fragment is added.
        assertNull(activity.getCategoryApps());
        assertNull(activity.getFragmentManager().findFragmentByTag(AlertDialogWidgetCategory.FRAGMENT_NAME));
    }

    @Test
    public void widgetsRedrawAfterAnEditAndOnTheStatsAlarm() {
        // One widget of each provider, to check that a single redraw request reaches both.
        int list = shadowOf(mManager).createWidget(WidgetProvider.class, R.layout.widget_2);
        int single = shadowOf(mManager).createWidget(SingleCategoryWidgetProvider.class, R.layout.widget_single_category);
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit()
                .putString(Utils.createKeyForWidgetSharedPref(single), "Tools").putBoolean("Widget show border", false).commit();

        // Edit saved a change.
        UpdateWidgetAppUserIntentService.enqueueWork(Device.context(), new Intent(Device.context(), UpdateWidgetAppUserIntentService.class), false, -1);
        // Each provider draws its border in its own view: imageView in the list widget and
        // image_view_shape in the single-category one.
        assertTrue(Device.waitUntil(() -> border(list, R.id.imageView) == View.INVISIBLE && border(single, R.id.image_view_shape) == View.INVISIBLE));

        // The stats alarm, with a usage sort but no usage access: back to A to Z, and redrawn.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit()
                .putString("App category sort type", "Most used").putBoolean("Widget show border", true).commit();
        // An explicit intent to the receiver, in the same form the alarm's PendingIntent carries.
        Device.context().sendBroadcast(new Intent(Device.context(), UpdateWidgetAppUsedReceiver.class));
        assertTrue(Device.waitUntil(() -> border(list, R.id.imageView) == View.VISIBLE && border(single, R.id.image_view_shape) == View.VISIBLE));
        // The fallback sort is written to the preferences, so later reads also see A to Z.
        assertEquals("A to Z", PreferenceManager.getDefaultSharedPreferences(Device.context()).getString("App category sort type", null));
    }

    @Test
    public void bootAndUnlockStartTheForegroundServiceAndTheStatsAlarm() {
        // Both system broadcasts must lead to the same two effects. Each pass takes the next
        // started service and the next alarm from Robolectric's queues, so the second pass sees
        // what the unlock broadcast started.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT}) {
            Device.context().sendBroadcast(new Intent(action));
            Device.idle();

            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(PackageAddedRemovedOrReplacedForegroundService.class.getName(), service.getComponent().getClassName());
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) Device.context().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            // The alarm repeats at the app's stats interval and fires UpdateWidgetAppUsedReceiver,
            // the receiver the previous test broadcasts to by hand.
            assertEquals(Utils.nIntervalToCheckAndUpdateWidgetStats_ms, alarm.getIntervalMs());
            assertEquals(UpdateWidgetAppUsedReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void serviceNotificationExplainsItselfAndOpensTheNotificationSettings() throws Exception {
        // startCommand with flags 0 and start id 1 makes the service post its foreground
        // notification.
        PackageAddedRemovedOrReplacedForegroundService service = Robolectric.buildService(PackageAddedRemovedOrReplacedForegroundService.class).create().startCommand(0, 1).get();
        // Action index 1 must be the explanation action; sending its PendingIntent starts the
        // explanation screen.
        Notification.Action whatIsThis = shadowOf(service).getLastForegroundNotification().actions[1];
        assertEquals("What is this?", whatIsThis.title.toString());
        whatIsThis.actionIntent.send();

        Intent explanation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(NotificationServiceExplanationActivity.class, explanation).setup().get();
        // The explanation dialog is looked up under the chooser's tag and cast to
        // AlertDialogNotificationServiceExplanation, so the lookup depends on both dialogs sharing
        // that tag.
        assertTrue(Device.waitUntil(() -> activity.getFragmentManager().findFragmentByTag(AlertDialogChoseLaunchOrSingleWidgetCategory.FRAGMENT_NAME) != null));
        GridView answers = ((AlertDialogNotificationServiceExplanation) activity.getFragmentManager()
                .findFragmentByTag(AlertDialogChoseLaunchOrSingleWidgetCategory.FRAGMENT_NAME)).getDialog().findViewById(R.id.gridDialogView);
        // Answer 1 must open the system's notification settings for this app's own package.
        answers.performItemClick(answers.getChildAt(1), 1, 1);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(Device.context().getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    /**
     * Renders the list widget's rows as a home screen would: the widget service's factory builds
     * each row's RemoteViews, each row is applied into the widget's GridView, and a plain adapter
     * hands back those built views. Each call builds a fresh service and factory, so it reflects
     * the widget's current options.
     */
    private GridView showRows(int widgetId) {
        View widget = shadowOf(mManager).getViewFor(widgetId);
        GridView grid = widget.findViewById(R.id.gridView);
        // The factory gets the widget id so that it reads that widget's settings.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent(Device.context(), WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Called in a host's order: onCreate, then onDataSetChanged to load the rows, before
        // getCount and getViewAt are used.
        factory.onCreate();
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // The home screen marks each row as a collection item, as its RemoteViewsAdapter does.
            ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
            // Applied with the grid as parent, so each row gets layout params suited to the grid.
            rows.add(row.apply(Device.context(), grid));
        }
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int position) { return rows.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) { return rows.get(position); }
        });
        // An exact 800 by 800 pass lays out the grid, creating the child views read through
        // getChildAt and fixing the column count.
        widget.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 800, 800);
        return grid;
    }

    /**
     * setup runs create, start and resume and makes the window visible, so the activity can show
     * its dialog.
     */
    private static ActivityController<ShowAppsFromWidgetActivity> open(String category) {
        return Robolectric.buildActivity(ShowAppsFromWidgetActivity.class,
                new Intent(Device.context(), ShowAppsFromWidgetActivity.class).putExtra(WidgetProvider.CATEGORY_ITEM, category)).setup();
    }

    private String singleWidgetName(int widgetId) {
        return ((TextView) shadowOf(mManager).getViewFor(widgetId).findViewById(R.id.widget_single_category_name)).getText().toString();
    }

    /**
     * Returns the visibility of a view inside the widget's drawn layout, used for the border image
     * of either provider.
     */
    private int border(int widgetId, int viewId) {
        return shadowOf(mManager).getViewFor(widgetId).findViewById(viewId).getVisibility();
    }

    /**
     * Reads the label of the row at the given position; valid only after showRows has laid out the
     * grid.
     */
    private static String label(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.all_apps_sorting_type)).getText().toString();
    }

    /**
     * Waits up to ten seconds until the fragment exists, has a dialog and that dialog is showing,
     * and fails the test otherwise. Each check repeats the lookup, so it always reads the current
     * fragment.
     */
    private static Dialog dialogOf(Activity activity) {
        assertTrue(Device.waitUntil(() -> activity.getFragmentManager().findFragmentByTag(AlertDialogWidgetCategory.FRAGMENT_NAME) != null
                && ((AlertDialogWidgetCategory) activity.getFragmentManager().findFragmentByTag(AlertDialogWidgetCategory.FRAGMENT_NAME)).getDialog() != null
                && ((AlertDialogWidgetCategory) activity.getFragmentManager().findFragmentByTag(AlertDialogWidgetCategory.FRAGMENT_NAME)).getDialog().isShowing()));
        return ((AlertDialogWidgetCategory) activity.getFragmentManager().findFragmentByTag(AlertDialogWidgetCategory.FRAGMENT_NAME)).getDialog();
    }
}
