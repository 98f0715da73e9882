/*
 * Exposes a React Native module named ClaimWidget, whose reload method lets JavaScript refresh
 * every placed instance of the claim widget.
 */
package com.allevex.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class ClaimWidgetModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "ClaimWidget";

    ClaimWidgetModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() { return MODULE_NAME; }

    @ReactMethod
    public void reload() {
        // Sends an ACTION_APPWIDGET_UPDATE broadcast carrying all current widget ids to the
        // provider. AppWidgetProvider routes it to onUpdate, which rebuilds each widget's full
        // layout, not just its list. With no widgets placed, the id array is empty and onUpdate
        // loops over nothing.
        ReactApplicationContext context = getReactApplicationContext();
        Intent intent = new Intent(context, ClaimWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ClaimWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }
}
