/*
 * Supplies the rows of the widget list. onDataSetChanged reloads the accounts from UserDataSource,
 * position 0 is a header row, and each later position shows one account with the claim control
 * that matches its stored claim status. Rows in AVAILABLE or PENDING_CONFIRMATION get a fill-in
 * intent on their visible button, so a tap reaches ClaimWidgetProvider.onReceive; ONGOING rows get
 * none.
 */
package com.allevex.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.allevex.R;

import java.util.ArrayList;
import java.util.List;

final class SupplyAccountListViewFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private final List<SupplyAccount> items = new ArrayList<>();
    private final String accountNumberTemplate;

    SupplyAccountListViewFactory(Context context) {
        this.context = context;
        this.accountNumberTemplate = context.getString(R.string.widget_item_account_number_template);
    }

    @Override
    public void onCreate() { }

    @Override
    public void onDataSetChanged() {
        // Cleared first so a reload replaces the rows; an unreadable account list yields zero
        // accounts and leaves only the header row.
        items.clear();
        items.addAll(UserDataSource.getElectroDependantAccounts(context));
    }

    @Override
    public void onDestroy() {
        context = null;
    }

    // One extra row for the list header
    @Override
    public int getCount() {
        // Three stored accounts give a count of 4, with the account rows at positions 1 to 3.
        return items.size() + 1;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        if (position == 0) {
            return buildHeader();
        }
        // Shifts past the header, so position 2 maps to items index 1.
        return buildAccountItem(position - 1);
    }

    private RemoteViews buildHeader() {
        return new RemoteViews(context.getPackageName(), R.layout.layout_widget_list_header);
    }

    private RemoteViews buildAccountItem(int accountIndex) {
        RemoteViews accountItem = new RemoteViews(
                context.getPackageName(),
                R.layout.layout_widget_account_item
        );
        SupplyAccount account = items.get(accountIndex);

        accountItem.setTextViewText(R.id.widget_item_address, account.address);
        accountItem.setTextViewText(
                R.id.widget_item_account,
                String.format(accountNumberTemplate, account.clientNumber)
        );

        // Read for each row at render time, so a status change shows once reloadWidgets triggers a
        // redraw.
        ClaimStatus claimStatus = UserDataSource.getSupplyAccountClaimStatus(context, account.id);
        accountItem.setViewVisibility(
                R.id.widget_item_generate_claim,
                ClaimStatus.AVAILABLE == claimStatus ? View.VISIBLE : View.GONE
        );
        accountItem.setViewVisibility(
                R.id.widget_item_confirm_claim,
                ClaimStatus.PENDING_CONFIRMATION == claimStatus ? View.VISIBLE : View.GONE
        );
        accountItem.setViewVisibility(
                R.id.widget_item_ongoing_claim,
                ClaimStatus.ONGOING == claimStatus ? View.VISIBLE: View.GONE
        );

        if (ClaimStatus.AVAILABLE == claimStatus) {
            accountItem.setOnClickFillInIntent(
                    R.id.widget_item_generate_claim,
                    ClaimWidgetProvider.createClaimFillInIntent(
                            account.id,
                            account.clientNumber
                    )
            );
        } else if (ClaimStatus.PENDING_CONFIRMATION == claimStatus) {
            accountItem.setOnClickFillInIntent(
                    R.id.widget_item_confirm_claim,
                    ClaimWidgetProvider.createClaimFillInIntent(
                            account.id,
                            account.clientNumber
                    )
            );
        }

        return accountItem;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are returned: the header and the account item.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a slot rather than an account.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
