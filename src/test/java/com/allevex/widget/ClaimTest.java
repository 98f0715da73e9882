/*
 * Follows a claim under Robolectric. Taps on a widget row move account 1 from AVAILABLE through
 * PENDING_CONFIRMATION to ONGOING and queue a job. ClaimService then handles that work against the
 * local ClaimsApi server. Before each test, the server is reset to accept token-1, and
 * WidgetTest's user and two accounts are stored.
 */
package com.allevex.widget;

import static com.allevex.widget.WidgetTest.ACCOUNTS;
import static com.allevex.widget.WidgetTest.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.allevex.R;
import com.allevex.stubs.ClaimsApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClaimTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ClaimsApi api;

    @Before
    public void start() throws Exception {
        // start reuses one server for the whole run but clears its claims and jobs and resets
        // pendingPolls to 1, so earlier tests leave nothing behind.
        api = ClaimsApi.start("token-1");
        WidgetTest.storeApp(app, USER, ACCOUNTS);
    }

    @Test
    public void tapsAskForConfirmationThenStartTheClaim() {
        View widget = WidgetTest.placeWidget(app);
        // Row 0 is the header, so index 1 is the first account, id 1.
        WidgetTest.tap(widget, WidgetTest.listRows(app), 1, R.id.widget_item_generate_claim);
        assertEquals(ClaimStatus.PENDING_CONFIRMATION, UserDataSource.getSupplyAccountClaimStatus(app, "1"));
        // Rows are redrawn from the new status; the views read earlier still show the old state.
        View[] rows = WidgetTest.listRows(app);
        assertEquals(View.VISIBLE, rows[1].findViewById(R.id.widget_item_confirm_claim).getVisibility());

        WidgetTest.tap(widget, rows, 1, R.id.widget_item_confirm_claim);
        // A second quick tap on the stale row, before the list reloads, is ignored.
        WidgetTest.tap(widget, rows, 1, R.id.widget_item_confirm_claim);
        // The duplicate tap leaves the status ONGOING, and a job must be pending under id
        // 94742588.
        assertEquals(ClaimStatus.ONGOING, UserDataSource.getSupplyAccountClaimStatus(app, "1"));
        assertNotNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(94742588));
        rows = WidgetTest.listRows(app);
        assertEquals(View.GONE, rows[1].findViewById(R.id.widget_item_confirm_claim).getVisibility());
        assertEquals(View.VISIBLE, rows[1].findViewById(R.id.widget_item_ongoing_claim).getVisibility());
        // The ongoing marker has no click handler, so a running claim can't be restarted from its
        // row.
        assertFalse(rows[1].findViewById(R.id.widget_item_ongoing_claim).hasOnClickListeners());
    }

    /**
     * Builds work carrying the account id and client number as extras, in the form ClaimService is
     * handed.
     */
    static Intent work(String accountId, String clientNumber) {
        return new Intent().putExtra("account_id", accountId).putExtra("account_client_number", clientNumber);
    }

    /** Hands the work to ClaimService as JobScheduler does; returns the latest toast. */
    static String handToClaimService(Intent work) {
        // Calls onHandleWork directly on a created service instead of going through JobScheduler.
        // It then runs queued main-thread work so that any toast is shown before it is read.
        Robolectric.buildService(ClaimService.class).create().get().onHandleWork(work);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String runClaim(Intent work) {
        // Sets the ONGOING status that the confirm tap would leave, so the test checks what the
        // work changes.
        UserDataSource.setSupplyAccountClaimStatus(app, "1", ClaimStatus.ONGOING);
        return handToClaimService(work);
    }

    @Test
    public void claimIsSentAndFollowedToItsEnd() throws Exception {
        // The new job answers 202 twice and then 200, so it is polled three times and ends with 0
        // pending polls under /jobs/1.
        api.pendingPolls = 2;
        assertEquals(app.getString(R.string.widget_claim_success), runClaim(work("1", "77")));
        assertEquals(ClaimStatus.AVAILABLE, UserDataSource.getSupplyAccountClaimStatus(app, "1"));
        assertEquals(0, (int) api.jobs.get("/jobs/1"));
        assertEquals(1, api.claims.size());
        // The recorded claim holds the account id from the path, client number 77 as Suministro,
        // the stored e-mail, and token-1 as Authorization.
        assertEquals("{\"account\":\"1\",\"Suministro\":\"77\",\"Email\":\"ana@mail.com\",\"Authorization\":\"token-1\"}",
                api.claims.get(0).toString());
    }

    @Test
    public void claimErrorPaths() {
        // A rejected claim ends in the error toast and AVAILABLE.
        api.acceptedToken = "other";
        // token-1 no longer matches acceptedToken, so the server answers 401 and records no claim.
        assertEquals(app.getString(R.string.widget_claim_error), runClaim(work("1", "77")));
        assertEquals(ClaimStatus.AVAILABLE, UserDataSource.getSupplyAccountClaimStatus(app, "1"));
        assertTrue(api.claims.isEmpty());

        // Without extras nothing changes.
        ShadowToast.reset();
        // After the toast reset, null means no toast was shown, and the ONGOING set by runClaim is
        // left as it was.
        assertNull(runClaim(new Intent()));
        assertEquals(ClaimStatus.ONGOING, UserDataSource.getSupplyAccountClaimStatus(app, "1"));

        // Without a stored user the claim fails and the account is released.
        app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the app's preferences removes the user and accounts, but claim_status lives in
        // the widget's own preferences file and still reads ONGOING until the work releases it.
        assertEquals(app.getString(R.string.widget_claim_error), runClaim(work("1", "77")));
        assertEquals(ClaimStatus.AVAILABLE, UserDataSource.getSupplyAccountClaimStatus(app, "1"));
    }
}
