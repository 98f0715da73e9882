/*
 * Drives the home-screen widget. onUpdate lays out each widget from the session and account state,
 * binds the account list to a remote adapter, and sets a broadcast template that sends row taps
 * back to onReceive. A tap moves that account's claim status from AVAILABLE to
 * PENDING_CONFIRMATION, then to ONGOING while queuing ClaimService. After each change,
 * reloadWidgets makes the list re-read its rows. Fill-in intents from createClaimFillInIntent
 * supply the account extras that onReceive reads.
 */
package com.allevex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.allevex.MainActivity;
import com.allevex.R;

public final class ClaimWidgetProvider extends AppWidgetProvider {
    private static final String  CLAIM_ACTION = "claim";
    /**
     * A fixed request code, so every update reuses and refreshes the same claim broadcast
     * PendingIntent.
     */
    private static final int CLAIM_REQUEST = 5921;
    private static final String ACCOUNT_ID_EXTRA = "account_id";
    /**
     * The same key is used in createClaimFillInIntent and onReceive; ClaimService uses its own key
     * for its intent.
     */
    private static final String ACCOUNT_CLIENT_NUMBER_EXTRA = "account_number";

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds
    ) {
        for(int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * The outer header shows only with a session and no accounts, because the list draws its own
     * header as row 0.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        boolean isUserLoggedIn = UserDataSource.hasSession(context);
        boolean hasAccounts = UserDataSource.hasElectroDependantAccounts(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
        // Visibility by state: with no session, only the no-session text shows, plus the list if
        // accounts exist. A session with no accounts shows the header and the no-accounts text. A
        // session with accounts shows only the list.
        views.setViewVisibility(R.id.widget_list_header, isUserLoggedIn && !hasAccounts ? View.VISIBLE : View.GONE);

        views.setOnClickPendingIntent(R.id.widget_no_session_text, createLaunchAppPendingIntent(context));
        views.setViewVisibility(R.id.widget_no_session_text, isUserLoggedIn ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_no_accounts_text, isUserLoggedIn && !hasAccounts ? View.VISIBLE :
                View.GONE);
        views.setViewVisibility(R.id.widget_list, hasAccounts ? View.VISIBLE : View.GONE);

        Intent widgetServiceIntent = new Intent(context, AccountListWidgetService.class);
        views.setRemoteAdapter(R.id.widget_list, widgetServiceIntent);
        // Each row's fill-in intent is merged into this template, so a tap broadcasts CLAIM_ACTION
        // with that row's account id and client number.
        views.setPendingIntentTemplate(R.id.widget_list, createClaimPendingIntent(context));
        // Makes the list's factory reload its data before the new layout is applied.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private PendingIntent createLaunchAppPendingIntent(Context context) {
        Intent launchActivityIntent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, 0, launchActivityIntent, 0);
    }

    private PendingIntent createClaimPendingIntent(Context context) {
        Intent clickToClaimIntent = new Intent(context, ClaimWidgetProvider.class)
                .setAction(CLAIM_ACTION);
        return PendingIntent.getBroadcast(
                context,
                CLAIM_REQUEST,
                clickToClaimIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Everything other than a claim tap, including the standard widget update broadcasts, goes
        // to AppWidgetProvider's own dispatch.
        if (action == null || !action.equals(CLAIM_ACTION)) {
            super.onReceive(context, intent);
            return;
        }
        String accountClientNumber = intent.getStringExtra(ACCOUNT_CLIENT_NUMBER_EXTRA);
        String accountId = intent.getStringExtra(ACCOUNT_ID_EXTRA);

        // First tap asks for confirmation, second tap starts the claim
        switch (UserDataSource.getSupplyAccountClaimStatus(context, accountId)) {
            case AVAILABLE:
                UserDataSource.setSupplyAccountClaimStatus(context, accountId, ClaimStatus.PENDING_CONFIRMATION);
                ClaimWidgetProvider.reloadWidgets(context);
                break;
            case PENDING_CONFIRMATION:
                ClaimService.enqueueClaim(context, accountId, accountClientNumber);
                UserDataSource.setSupplyAccountClaimStatus(context, accountId, ClaimStatus.ONGOING);
                ClaimWidgetProvider.reloadWidgets(context);
                break;
            // A stale row tapped again before the list reloads leads here; the claim already runs.
            default:
                break;
        }

    }

    /**
     * Only signals that the list data changed, so the factory re-reads the accounts and statuses;
     * the visibility set in updateWidget is not recomputed.
     */
    static void reloadWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, ClaimWidgetProvider.class)
        );
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
    }

    static Intent createClaimFillInIntent(String accountId, String accountClientNumber) {
        return new Intent().setAction(CLAIM_ACTION)
                .putExtra(ACCOUNT_ID_EXTRA, accountId)
                .putExtra(ACCOUNT_CLIENT_NUMBER_EXTRA, accountClientNumber);
    }
}
