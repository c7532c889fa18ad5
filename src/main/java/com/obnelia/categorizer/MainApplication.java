/*
 * Application subclass whose onCreate runs only the base setup; its Utils flag check does nothing
 * either way.
 */
package com.obnelia.categorizer;

import android.app.Application;

import com.obnelia.categorizer.Utils.Utils;

public class MainApplication extends Application {

    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1122;

    @Override
    public void onCreate() {

        super.onCreate();

        if (Utils.mbUseLeakCanaryForMemoryLeak) {
        }
    }
}
