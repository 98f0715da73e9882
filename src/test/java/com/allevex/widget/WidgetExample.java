/*
 * Prints, rather than checks, what the widget shows for the preferences in a JSON file. It prints
 * the widget and its rows, then the rows after a claim tap and a confirm tap. It then prints the
 * queued jobs and the toast from running the claim work for the first account, and finally the
 * widget after a JavaScript reload. The stored user's accessToken is the token the claims server
 * accepts.
 */
package com.allevex.widget;

import android.app.Application;
import android.app.job.JobScheduler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allevex.R;
import com.allevex.stubs.ClaimsApi;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the widget in its host (Robolectric for Android) with the app's preferences from the JSON
 * file named by -Dprefs, and prints what it shows. Start: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        JSONObject prefs = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("prefs", "stubs/shared_preferences.json")))));
        // A missing key is passed as null, which SharedPreferences treats as removing that entry.
        WidgetTest.storeApp(app, prefs.optString("@Auth:currentUser", null),
                prefs.optString("@Account::electrodependant", null));
        ClaimsApi.start(new JSONObject(prefs.optString("@Auth:currentUser", "{}")).optString("accessToken"));

        View widget = WidgetTest.placeWidget(app);
        System.out.println("Widget: " + visibleTexts(widget));
        printRows("Rows");
        // With no accounts there is no row 1 to tap, so the run stops after the first printout.
        if (!UserDataSource.hasElectroDependantAccounts(app)) {
            return;
        }
        // Index 1 is the first account row, after the header at 0.
        WidgetTest.tap(widget, WidgetTest.listRows(app), 1, R.id.widget_item_generate_claim);
        printRows("After tapping claim");
        WidgetTest.tap(widget, WidgetTest.listRows(app), 1, R.id.widget_item_confirm_claim);
        printRows("After tapping confirm");

        System.out.println("Queued work: " + app.getSystemService(JobScheduler.class).getAllPendingJobs());
        // The work is built from the first stored account, which is the row tapped above.
        SupplyAccount first = UserDataSource.getElectroDependantAccounts(app).get(0);
        System.out.println("Toast: " + ClaimTest.handToClaimService(ClaimTest.work(first.id, first.clientNumber)));
        printRows("After the claim");

        WidgetTest.reloadFromJavaScript(app);
        System.out.println("Reloaded from JavaScript: " + visibleTexts(widget));
    }

    private void printRows(String title) {
        System.out.println(title + ":");
        for (View row : WidgetTest.listRows(app)) {
            System.out.println("  " + visibleTexts(row));
        }
    }

    /**
     * Collects the bracketed texts of visible TextViews, depth first; a hidden view adds nothing,
     * including its children. A ListView prints only [list] because printRows prints its rows.
     */
    private static String visibleTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ListView) {
            return "[list]";
        }
        // Checked before the ViewGroup walk, so any TextView subclass prints its text.
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof test in the loop condition makes a plain View yield an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
