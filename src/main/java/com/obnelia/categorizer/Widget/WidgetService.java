/*
 * Hands each widget's collection request to a WidgetDataProvider built from its intent.
 */
package com.obnelia.categorizer.Widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetDataProvider(this, intent);
    }
}
