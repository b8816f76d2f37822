/*
 * Sends JSON payloads to the observability collector over HTTP and returns the replies. Each
 * public entry point (launch, stop, events, screenshots) picks an HTTP method, a request label, an
 * endpoint and an Authorization value, then goes through requestToTestOpsJson or
 * requestToTestOpsString, which both end in requestToTestOps. That core method picks one of two
 * shared keep-alive clients, times the call with PerformanceTester marks, and turns failures into
 * RequestException. Launch authenticates with basic credentials from the user name and access key,
 * while stop, events and screenshots send the token held by Config as a bearer token.
 */
package com.browserstack.testOps;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import okhttp3.ConnectionPool;
import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;

public class RequestUtils {
    /**
     * Screenshot uploads get their own client, so they do not compete with the other requests for
     * this client's pool or its dispatcher limit; both are built with the same settings when the
     * class is first loaded.
     */
    private static final OkHttpClient client = getHttpKeepAliveClient();
    private static final OkHttpClient screenshotClient = getHttpKeepAliveClient();
    private static final Config config = Config.getInstance();

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(RequestUtils.class);

    public static JSONObject launch(JSONObject data, final BrowserStackConfig browserStackConfig) {
        LogReportingAPI.observabilityDebug(
                "[" + Instant.now().toString() + "][ OBSERVABILITY ] Processing Request Kind launchTestSession\n", false, false);
        // Basic auth is built from the user name and access key, because launch does not use the
        // Config token that the other calls send.
        final String authToken = Credentials.basic(browserStackConfig.getUserName(), browserStackConfig.getAccessKey());
        return requestToTestOpsJson("POST", "launchTestSession", "api/v1/builds", data, authToken);
    }

    public static String stop(JSONObject data) {
        LogReportingAPI.observabilityDebug(
                "[" + Instant.now().toString() + "][ OBSERVABILITY ] Processing Request Kind stopBuildUpstream\n", false, false);
        // The path embeds the build hashed id held by Config, so stopping needs that id to be set
        // first.
        return requestToTestOpsString("PUT", "stopBuildUpstream", "api/v1/builds/" + config.getBuildHashedId() + "/stop", data,
                bearerToken(config.getAuthToken()));
    }

    public static String events(JSONArray data) {
        // The "Batch" label only names the performance measurement; this call writes no debug line
        // before sending.
        return requestToTestOpsString("POST", "Batch", "api/v1/batch", data, bearerToken(config.getAuthToken()));

    }

    public static String screenshots(JSONArray data) {
        LogReportingAPI.observabilityDebug(
                "[" + Instant.now().toString() + "][ OBSERVABILITY ] Processing Request Kind Screenshot:LogCreated\n", false, false);
        return requestToTestOpsString("POST", "Screenshot:LogCreated", "api/v1/screenshots", data, bearerToken(config.getAuthToken()));
    }

    private static String bearerToken(String token) {
        return "Bearer " + token;
    }

    /**
     * Returns OkHttp client with keep-alive connections.
     * <p>
     * The maximum number of concurrent requests and pooled connections, as well as
     * the keep-alive duration in seconds, are taken from the test observability
     * options when present and fall back to the defaults otherwise.
     *
     * @return the configured client
     */
    private static OkHttpClient getHttpKeepAliveClient() {
        // Options come from the BrowserStackConfig singleton at class-load time, so changing them
        // later has no effect on clients already built.
        BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();
        Map options = bsConfig.getTestObservabilityOptions();
        int maxSockets = Constants.MAX_SOCKETS;
        int keepAliveDuration = Constants.KEEP_ALIVE_DURATION;
        try {
            // A missing key falls back to the default; a null options map or a non-Integer value
            // throws, and the catch keeps whatever was assigned so far, e.g. {maxSockets: 10,
            // keepAliveDuration: "5"} yields 10 sockets with the default keep-alive.
            maxSockets = Optional.ofNullable((Integer) options.get("maxSockets")).orElse(Constants.MAX_SOCKETS);
            keepAliveDuration = Optional.ofNullable((Integer) options.get("keepAliveDuration")).orElse(Constants.KEEP_ALIVE_DURATION);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Error occurred in setting the maxSockets and keepAliveDuration " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, false);
        }
        Dispatcher dispatcher = new Dispatcher();
        // Using maxSockets both as the dispatcher's concurrent-request cap and as the pool's
        // idle-connection cap ties the two limits to one setting.
        dispatcher.setMaxRequests(maxSockets);
        return new OkHttpClient.Builder().connectionPool(new ConnectionPool(maxSockets, keepAliveDuration, TimeUnit.SECONDS))
                .dispatcher(dispatcher).build();
    }

    /**
     * Consolidates all requests from the agent to Test Obs.
     *
     * @param requestMethod "POST" or "PUT"
     * @param requestKind   the request kind used to label the performance measurement
     * @param endpoint      the Test Obs endpoint including API version to invoke
     *                      like "api/v1/builds"
     * @param data          json data to send to Test Obs
     * @param authorization the Authorization header value
     * @return the successful response
     * @throws RequestException with 'kind'
     */
    @SneakyThrows
    public static Response requestToTestOps(String requestMethod, String requestKind, String endpoint, JSONAware data,
                                            String authorization) {
        logger.trace("requestToTestOps: Sending Observability request: " + requestMethod + " " + endpoint);

        // The random UUID makes each label unique, so concurrent requests of the same kind never
        // share start or end marks.
        String requestLabel = String.format("o11y:request[%s][%s]", requestKind, UUID.randomUUID().toString());
        String markStart = requestLabel + ":start";
        String markEnd = requestLabel + ":end";

        PerformanceTester.mark(markStart);

        try {
            OkHttpClient requestClient = client;
            // Only an exact match on the screenshots endpoint switches clients.
            if (Objects.equals(endpoint, "api/v1/screenshots")) {
                requestClient = screenshotClient;
            }
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, data.toJSONString());
            final Response response = requestClient
                    .newCall(new Request.Builder()
                            .url(System.getProperty("browserstack.observability.url", "https://collector-observability.browserstack.com/") + endpoint)
                            .method(requestMethod, body)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("X-BSTACK-TESTOPS", "true")
                            .addHeader("Authorization", authorization)
                            .addHeader("Accept", "application/json")
                            .build())
                    .execute();

            logger.trace("requestToTestOps: Response code: " + response.code());
            if (response.isSuccessful()) {
                // The response is returned open; the caller must read or close its body.
                return response;
            }
            logger.debug("[OBSERVABILITY] Non-200 Response " + response.code());
            throw RequestException.non200(response);
        } catch (RequestException re) {
            // Rethrown as is, so the RequestException built from a non-success response is not
            // wrapped again by the generic catch below.
            throw re;
        } catch (Exception e) {
            // Network and other failures are wrapped with kind "REQUEST".
            throw new RequestException(e.getMessage(), e, "REQUEST");
        } finally {
            // Running in finally records the timing for both successful and failed requests.
            PerformanceTester.mark(markEnd);
            PerformanceTester.measure(requestLabel, markStart, markEnd);
        }
    }

    @SneakyThrows
    public static String requestToTestOpsString(String requestMethod, String requestKind, String endpoint, JSONAware data,
                                                String authorization) {
        final Response response = requestToTestOps(requestMethod, requestKind, endpoint, data, authorization);
        // Reading body().string() consumes and closes the response body.
        return response.body() != null ? response.body().string() : null;
    }

    @SneakyThrows
    public static JSONObject requestToTestOpsJson(String requestMethod, String requestKind, String endpoint, JSONAware data,
                                                  String authorization) {
        final String response = requestToTestOpsString(requestMethod, requestKind, endpoint, data, authorization);
        // A reply whose top level is an array fails the cast; @SneakyThrows lets the parser's
        // checked exception escape without being declared.
        return (JSONObject) new JSONParser().parse(response);
    }

    /**
     * Unlike the methods above, this one returns null instead of throwing, both when the body is
     * missing and when parsing or the cast fails.
     */
    public static JSONObject responseToJSON(Response response) {
        try {
            if (response.body() == null)
                return null;
            return (JSONObject) new JSONParser().parse(response.body().string());
        } catch (Exception e) {
            logger.debug(
                    "responseToJSON: Exception in parse json response " + UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }
}
