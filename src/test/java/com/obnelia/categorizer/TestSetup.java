/*
 * Fills an intent with the seven colour extras the app's screens read, keyed by fixed strings.
 * Five values come from the Utils defaults and two are literal ARGB strings.
 */
package com.obnelia.categorizer;

import android.content.Intent;

import com.obnelia.categorizer.Utils.Utils;

/**
 * The colour extras that the screens started by the app's own intents carry.
 */
public class TestSetup {

    /**
     * Returns the same intent it was given, because each putExtra returns its receiver, so a
     * caller can build the intent inline.
     */
    static Intent withColors(Intent intent) {
        return intent.putExtra("App color for Utils", Utils.defaultAppColor)
                .putExtra("Light BG color for Utils", Utils.defaultLightBGColor)
                .putExtra("Dark BG color for Utils", Utils.defaultDarkBGColor)
                .putExtra("Divider color for Utils", "#ff9e9e9e")
                .putExtra("Neutral text color for Utils", "#ff000000")
                .putExtra("Widget background color for Utils", Utils.fullTransparent)
                .putExtra("Widget text color for Utils", Utils.defaultWidgetTextColor);
    }
}
