/*
 * Loads icons off the main thread for a map from (package, activity) to an icon resource id. For
 * each key it fetches the raw drawable, sizes it at scale 1.0 and stores it with
 * Utils.addIconImage. The loaded flag in Utils is cleared before the work and set in
 * onPostExecute. AsyncTask does not call onPostExecute for a cancelled task, so the flag stays
 * false after a cancel.
 */
package com.obnelia.categorizer.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.Map;

public class LoadAppsIconsAsyncTask extends AsyncTask<Map<Pair<String, String>, Integer>, Void, Void> {
    /**
     * A weak reference lets the task outlive its context without holding it. get() may return null
     * once the context is collected.
     */
    private final WeakReference<Context> mContext;

    public LoadAppsIconsAsyncTask(Context baseContext) {
        this.mContext = new WeakReference<Context>(baseContext);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Utils.setAppsIconsLoaded(false);
    }

    @Override
    protected Void doInBackground(Map<Pair<String, String>, Integer>... toLoad) {
        // Only the first map passed to execute is read.
        for (Pair<String, String> packageToLoad: toLoad[0].keySet()) {
            Drawable tmpDrawable = Utils.getRawDrawableFromDeviceForActivity(mContext.get(),
                    packageToLoad.first, packageToLoad.second,
                    toLoad[0].get(packageToLoad));

            Drawable tmpApplicationIcon = Utils.getSizedDrawableForImage(tmpDrawable, 1.0f);
            // An icon that could not be loaded or sized is left out rather than stored as null.
            if (tmpApplicationIcon != null) {
                Utils.addIconImage(packageToLoad, tmpApplicationIcon);
            }

            // Cancellation is checked after each icon, so the icon in progress still completes.
            if (isCancelled() == true) {
                break;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void params) {
        super.onPostExecute(params);

        Utils.setAppsIconsLoaded(true);
    }
}
