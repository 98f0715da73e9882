/*
 * Runs a widget claim in the background. enqueueClaim queues an intent with the account id and
 * client number, and onHandleWork reads the stored user session. generateClaim then POSTs a form
 * response and takes a polling url from the reply, and pollClaimJob repeats a GET on that url
 * until it stops answering 202. Success and failure both end in updateClaimStatusForAccount, which
 * resets the account's claim status to AVAILABLE and refreshes the widget list, and then a toast
 * is posted to the main thread. The OkHttp client is set in onCreate, which runs before any work
 * is handled.
 */
package com.allevex.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.JobIntentService;

import com.allevex.R;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClaimService extends JobIntentService {
    private static final String ACCOUNT_ID_EXTRA = "account_id";
    private static final String ACCOUNT_CLIENT_NUMBER_EXTRA = "account_client_number";
    /**
     * All claims share this job id, so JobIntentService queues them under one job for this class.
     */
    private static final int CLAIM_JOB_ID = 94742588;
    private static final int CLAIM_FORM_ID = 18;
    /**
     * Checked only after isSuccessful, so it separates a still-running job from the other 2xx
     * codes.
     */
    private static final int HTTP_CODE_ACCEPTED = 202;

    private static final String HEADER_CHANNEL = "mobile_android";
    private static final String HEADER_STRICT_TRANSPORT_POLICY = "max-age=31536000; includeSubDomains";
    private static final String HEADER_REFERRER_POLICY = "strict-origin-when-cross-origin";
    private static final String HEADER_XSS_PROTECTION = "1";

    private static final String CLAIM_URL_FORMAT = "https://claims-api.example/accounts/%s/form_responses";

    private OkHttpClient httpClient;

    @Override
    public void onCreate() {
        super.onCreate();
        httpClient = OkHttpClientProvider.getOkHttpClient();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String accountClientNumber = intent.getStringExtra(ACCOUNT_CLIENT_NUMBER_EXTRA);
        String accountId = intent.getStringExtra(ACCOUNT_ID_EXTRA);

        // Intents missing either extra end here silently, without resetting the claim status or
        // showing a toast.
        if (accountClientNumber == null || accountId == null) {
            Log.e(ClaimService.class.getSimpleName(), "Started work without necessary params, finishing");
            return;
        }
        // With no user session stored the claim fails, and the account returns to AVAILABLE.
        User user;
        try {
            user = UserDataSource.requireCurrentUser(getApplicationContext());
        } catch (IllegalStateException e) {
            finishClaimUnsuccessfully(accountId);
            return;
        }
        generateClaim(user, accountId, accountClientNumber);
    }

    private void generateClaim(final User user, final String accountId, String accountClientNumber) {
        Request request = createClaimRequest(user.accessToken, accountId, accountClientNumber, user.email);
        // try-with-resources closes the response on every path out of the block. Any exception
        // ends as an unsuccessful claim, including a null body at requireNonNull or a reply
        // without a "url" string.
        try (Response response = httpClient.newCall(request).execute()) {
            if(!response.isSuccessful()) {
                finishClaimUnsuccessfully(accountId);
                return;
            }
            JSONObject responseBody = new JSONObject(Objects.requireNonNull(response.body()).string());
            // Polling starts inside this try, so the claim response stays open until polling
            // finishes.
            pollClaimJob(user.accessToken, responseBody.getString("url"), accountId);
        } catch (Exception e) {
            finishClaimUnsuccessfully(accountId);
        }
    }

    private void finishClaimUnsuccessfully(String accountId) {
        updateClaimStatusForAccount(accountId);
        showToast(R.string.widget_claim_error);
    }

    private void finishClaimSuccessfully(String accountId) {
        updateClaimStatusForAccount(accountId);
        showToast(R.string.widget_claim_success);
    }

    /**
     * onHandleWork runs on a background thread, so the toast is posted to a handler on the main
     * looper and shown there; both finish methods go through this.
     */
    private void showToast(@StringRes final int text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ClaimService.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * isSuccessful is false for non-2xx codes, which fails the claim, while any 2xx other than 202
     * counts as success. Trace: replies of 202, 202 and then 200 make three GETs on the same url
     * and then call finishClaimSuccessfully.
     */
    private void pollClaimJob(String accessToken, String pollingUrl, String accountId) {
        Request pollingRequest = createPollingRequest(accessToken, pollingUrl);
        try (Response response = httpClient.newCall(pollingRequest).execute()) {
            if (!response.isSuccessful()) {
                finishClaimUnsuccessfully(accountId);
                return;
            }
            // 202 means the claim job is still being processed, so poll again
            if (response.code() == HTTP_CODE_ACCEPTED) {
                pollClaimJob(accessToken, pollingUrl, accountId);
            } else {
                finishClaimSuccessfully(accountId);
            }
        } catch (Exception e) {
            finishClaimUnsuccessfully(accountId);
        }
    }

    /**
     * Both outcomes reset the status to AVAILABLE, which clears the ONGOING status the provider
     * set when queuing, so the row shows its generate-claim button again after the reload.
     */
    private void updateClaimStatusForAccount(String accountId) {
        UserDataSource.setSupplyAccountClaimStatus(getApplicationContext(), accountId, ClaimStatus.AVAILABLE);
        ClaimWidgetProvider.reloadWidgets(getApplicationContext());
    }

    /**
     * Claim and polling requests all get these same fixed headers; the access token goes into
     * Authorization exactly as given, with no scheme prefix added.
     */
    private Request.Builder createBaseWidergyRequestBuilder(String url, String accessToken) {
        return new Request.Builder()
                .addHeader("Utility-ID", "19")
                .addHeader("Channel", HEADER_CHANNEL)
                .addHeader("Strict-Transport-Security", HEADER_STRICT_TRANSPORT_POLICY)
                .addHeader("Referrer-Policy", HEADER_REFERRER_POLICY)
                .addHeader("X-XSS-Protection", HEADER_XSS_PROTECTION)
                .addHeader("Authorization", accessToken)
                .url(url);
    }
    private Request createClaimRequest(String accessToken, String accountId, String accountClientNumber, String email) {
        JSONObject claimBody = createClaimBody(accountClientNumber, email);
        // accountId fills the single %s in the path, so an id of 7 gives
        // .../accounts/7/form_responses.
        String url = String.format(CLAIM_URL_FORMAT, accountId);
        return createBaseWidergyRequestBuilder(url, accessToken)
                .post(RequestBody.create(MediaType.get("application/json"), claimBody.toString()))
                .build();
    }

    private Request createPollingRequest(String accessToken, String pollingJobUrl) {
        return createBaseWidergyRequestBuilder(pollingJobUrl, accessToken).get().build();
    }

    /**
     * Builds {"form_id": CLAIM_FORM_ID, "input_values": {...}}, with the client number and the
     * email under the two input keys.
     */
    private JSONObject createClaimBody(String accountClientNumber, String email) {
        JSONObject body = new JSONObject();
        try {
            JSONObject inputValues = new JSONObject();
            inputValues.put("Suministro", accountClientNumber).put("Email", email);
            body
                    .put("form_id", CLAIM_FORM_ID)
                    .put("input_values", inputValues);
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one, so callers need no handler.
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    /**
     * Called by the widget provider on a confirmed tap; the two extras written here are the ones
     * onHandleWork reads.
     */
    public static void enqueueClaim(Context context, String accountId, String accountClientNumber) {
        Intent startIntent = new Intent(context, ClaimService.class)
                .putExtra(ACCOUNT_ID_EXTRA, accountId)
                .putExtra(ACCOUNT_CLIENT_NUMBER_EXTRA, accountClientNumber);
        enqueueWork(context, ClaimService.class, CLAIM_JOB_ID, startIntent);
    }
}
