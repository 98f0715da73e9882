/*
 * Reads the widget's data from the app's SharedPreferences, where the current user is a JSON
 * object and the electro-dependant accounts a JSON array, both parsed again on every call. Claim
 * status lives apart, in a widget-only preferences file. It is stored as one JSON object mapping
 * account ids to ClaimStatus names, rewritten whole on every change. Nothing is cached, so each
 * caller sees the latest committed values.
 */
package com.allevex.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UserDataSource {
    private static final String APP_SP_NAME = "shared_preferences";
    private static final String APP_SP_USER_KEY = "@Auth:currentUser";
    private static final String APP_SP_ACCOUNTS_KEY = "@Account::electrodependant";
    private static final String WIDGET_SP_NAME = "widget_shared_preferences";
    private static final String WIDGET_SP_CLAIM_STATUS_KEY = "claim_status";
    private static final String USER_ACCESS_TOKEN_JSON_KEY = "accessToken";
    private static final String USER_EMAIL_JSON_KEY = "email";
    private static final String ACCOUNT_ID_JSON_KEY = "id";
    private static final String ACCOUNT_CLIENT_NUMBER_JSON_KEY = "client_number";
    private static final String ACCOUNT_ADDRESS_JSON_KEY = "address";
    private UserDataSource() {}

    static User requireCurrentUser(Context context) {
        SharedPreferences sharedPreferences = getAppSharedPreferences(context);
        // A missing entry, text that is not a JSON object, or a missing email or accessToken field
        // all raise JSONException, which becomes an IllegalStateException for the caller to catch.
        String currentUserJson = sharedPreferences.getString(APP_SP_USER_KEY, "");

        try {
            JSONObject currentUserJsonObject = new JSONObject(currentUserJson);
            return new User(
                    currentUserJsonObject.getString(USER_EMAIL_JSON_KEY),
                    currentUserJsonObject.getString(USER_ACCESS_TOKEN_JSON_KEY)
            );
        } catch (JSONException e) {
            throw new IllegalStateException("There is no user session", e);
        }

    }

    static boolean hasSession(Context context) {
        SharedPreferences sharedPreferences = getAppSharedPreferences(context);
        // True when the app preferences hold any entry at all, whether or not it is the user key
        // read by requireCurrentUser.
        return sharedPreferences != null && !sharedPreferences.getAll().isEmpty();
    }

    static boolean hasElectroDependantAccounts(Context context) {
        return !getElectroDependantAccounts(context).isEmpty();
    }

    static List<SupplyAccount> getElectroDependantAccounts(Context context) {
        SharedPreferences sharedPreferences = getAppSharedPreferences(context);
        // A missing entry defaults to an empty array and gives an empty list.
        String accountsJson = sharedPreferences.getString(APP_SP_ACCOUNTS_KEY, "[]");
        try {
            JSONArray accountsJsonArray = new JSONArray(accountsJson);
            List<SupplyAccount> accounts = new ArrayList<>(accountsJsonArray.length());
            for (int i = 0; i < accountsJsonArray.length(); i++) {
                JSONObject supplyAccountJson = accountsJsonArray.getJSONObject(i);
                SupplyAccount account = new SupplyAccount(
                        supplyAccountJson.getString(ACCOUNT_ID_JSON_KEY),
                        supplyAccountJson.getString(ACCOUNT_CLIENT_NUMBER_JSON_KEY),
                        supplyAccountJson.getString(ACCOUNT_ADDRESS_JSON_KEY)
                );
                accounts.add(account);
            }
            return accounts;
        } catch (JSONException e) {
            // One malformed element or missing field discards the whole list, not just that
            // element.
            e.printStackTrace();
            return Collections.emptyList();
        }

    }

    private static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getWidgetSharedPreferences(Context context) {
        return context.getSharedPreferences(WIDGET_SP_NAME, Context.MODE_PRIVATE);
    }

    static void setSupplyAccountClaimStatus(Context context, String accountId, ClaimStatus claimStatus) {
        // Parses the whole map, changes one key and writes it all back; putting null removes the
        // account's key. commit writes synchronously before returning.
        try {
            SharedPreferences sharedPreferences = getWidgetSharedPreferences(context);
            String claimsJson = sharedPreferences.getString(
                    WIDGET_SP_CLAIM_STATUS_KEY,
                    "{}"
            );
            JSONObject claimStatusJson = new JSONObject(claimsJson);
            // AVAILABLE is stored as a missing entry
            claimStatusJson.put(
                    accountId,
                    claimStatus != ClaimStatus.AVAILABLE ? claimStatus.name() : null
            );
            sharedPreferences
                    .edit()
                    .putString(WIDGET_SP_CLAIM_STATUS_KEY, claimStatusJson.toString())
                    .commit();
        } catch (JSONException e) {
            // With a corrupt stored map, the new status is not saved; the error is only printed.
            e.printStackTrace();
        }
    }

    static ClaimStatus getSupplyAccountClaimStatus(Context context, String accountId) {
        try {
            SharedPreferences sharedPreferences = getWidgetSharedPreferences(context);
            String claimsJson = sharedPreferences.getString(WIDGET_SP_CLAIM_STATUS_KEY, "{}");
            JSONObject claimStatusJson = new JSONObject(claimsJson);

            // Accounts never written, or reset to AVAILABLE, have no key here.
            if (!claimStatusJson.has(accountId)) {
                return ClaimStatus.AVAILABLE;
            }
            return ClaimStatus.valueOf(claimStatusJson.getString(accountId));
        } catch (JSONException e) {
            // An unparseable map reads as AVAILABLE for every account, so every row shows its
            // generate-claim button.
            return ClaimStatus.AVAILABLE;
        }
    }
}
