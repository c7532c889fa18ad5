package com.obnelia.categorizer;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * The main screen: the category list beside the apps of the chosen category.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * First categorization of every app; HelperDuringAutomaticCategorizing reports each app from
     * its own thread.
     */
    public class GetCategoryTaskFirstTimeUsed extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        public boolean isAlertDialogCategorizingProgressDialogShown() {
            return false;
        }

        public void fromExternalPublicProgress(String packageName, String activityName, String label, String icon) {
            publishProgress(packageName, activityName, label, icon);
        }
    }
}
