package com.obnelia.categorizer;

import android.app.Activity;

import com.obnelia.categorizer.AlertDialogs.AlertDialogWidgetCategory;
import com.obnelia.categorizer.AppDataObjects.AppObject;

import java.util.List;

/**
 * Window-less host of AlertDialogWidgetCategory, opened by the widgets and by Edit for one
 * category.
 */
public class ShowAppsFromWidgetActivity extends Activity implements AlertDialogWidgetCategory.OnChoseApp {

    private List<AppObject> mCategoryApps;

    /**
     * The shown category's apps, loaded before the dialog is shown; null when there are none.
     */
    public List<AppObject> getCategoryApps() {
        return mCategoryApps;
    }

    @Override
    public void onChoseApp(String packageName, CharSequence activityName, int nActionToDo) {
    }

    @Override
    public void onChoseMenu(String menuItem) {
    }
}
