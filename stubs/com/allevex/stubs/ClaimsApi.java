package com.allevex.stubs;

import com.facebook.react.modules.network.OkHttpClientProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the claims API (claims-api.example), which can't be had here: a small working
 * replacement on MockWebServer. POST /accounts/{id}/form_responses checks the Authorization
 * header and the claim form, records the claim and answers with the "url" of a new job; GET on
 * that job answers 202 while the job is pending, then 200. Unknown paths or jobs get 404, a bad
 * form 400, a wrong token 401.
 */
public final class ClaimsApi extends Dispatcher {
    public static final String HOST = "claims-api.example";
    private static final int CLAIM_FORM_ID = 18;
    private static final Pattern CLAIM_PATH = Pattern.compile("/accounts/([^/]+)/form_responses");
    private static ClaimsApi running;

    private final MockWebServer server = new MockWebServer();
    /** Pending polls left, by job path. */
    public final Map<String, Integer> jobs = new ConcurrentHashMap<>();
    /** Each accepted claim: account, Suministro, Email and Authorization. */
    public final List<JSONObject> claims = new CopyOnWriteArrayList<>();
    public volatile String acceptedToken;
    public volatile int pendingPolls = 1;

    /**
     * Starts the stand-in once per run and points React Native's OkHttp client at it: requests for
     * HOST go to this server on 127.0.0.1. Must run before anything asks for that client.
     */
    public static synchronized ClaimsApi start(String acceptedToken) throws IOException {
        if (running == null) {
            running = new ClaimsApi();
            running.server.setDispatcher(running);
            running.server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            HttpUrl local = running.server.url("/");
            OkHttpClientProvider.setOkHttpClientFactory(() -> new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        if (!HOST.equals(request.url().host())) {
                            return chain.proceed(request);
                        }
                        HttpUrl url = request.url().newBuilder()
                                .scheme("http").host(local.host()).port(local.port()).build();
                        return chain.proceed(request.newBuilder().url(url).build());
                    })
                    .build());
        }
        running.acceptedToken = acceptedToken;
        running.claims.clear();
        running.jobs.clear();
        running.pendingPolls = 1;
        return running;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String token = request.getHeader("Authorization");
        if (token == null || !token.equals(acceptedToken)) {
            return new MockResponse().setResponseCode(401);
        }
        String path = request.getPath();
        Matcher claim = CLAIM_PATH.matcher(path);
        if ("POST".equals(request.getMethod()) && claim.matches()) {
            return createClaim(claim.group(1), request.getBody().readUtf8(), token);
        }
        Integer polls = "GET".equals(request.getMethod()) ? jobs.get(path) : null;
        if (polls == null) {
            return new MockResponse().setResponseCode(404);
        }
        if (polls > 0) {
            jobs.put(path, polls - 1);
            return new MockResponse().setResponseCode(202);
        }
        return new MockResponse().setBody("{\"status\":\"done\"}");
    }

    private MockResponse createClaim(String accountId, String body, String token) {
        try {
            JSONObject form = new JSONObject(body);
            JSONObject values = form.getJSONObject("input_values");
            if (form.getInt("form_id") != CLAIM_FORM_ID
                    || values.getString("Suministro").isEmpty() || values.getString("Email").isEmpty()) {
                return new MockResponse().setResponseCode(400);
            }
            claims.add(new JSONObject().put("account", accountId)
                    .put("Suministro", values.getString("Suministro"))
                    .put("Email", values.getString("Email"))
                    .put("Authorization", token));
            String job = "/jobs/" + claims.size();
            jobs.put(job, pendingPolls);
            return new MockResponse().setResponseCode(201)
                    .setBody(new JSONObject().put("url", "https://" + HOST + job).toString());
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }
}
