/*
 * Gives each list binding a new SupplyAccountListViewFactory on the application context, without
 * reading the binding intent.
 */
package com.allevex.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Binds the widget list to SupplyAccountListViewFactory.
 */
public final class AccountListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new SupplyAccountListViewFactory(getApplicationContext());
    }
}
