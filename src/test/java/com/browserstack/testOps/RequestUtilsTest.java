/*
 * Drives RequestUtils and ScreenshotUtils against the mock collector in a session with credentials
 * and testObservability on. The tests check the method, path, auth header and body of each request
 * and how failures are reported. Each test queues its response, makes the call and then takes the
 * recorded request.
 */
package com.browserstack.testOps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.CurrentTestMap;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequestUtilsTest extends CollectorTest {
    @BeforeClass
    public static void testOpsSession() throws Exception {
        // The userName and accessKey set here are the Basic credentials that the launch test
        // expects.
        settings("userName: someone\naccessKey: secret\ntestObservability: true\n");
    }

    @Test
    public void launchPostsTheBuildWithBasicAuthAndParsesTheAnswer() throws Exception {
        server.enqueue(ok("{\"build_hashed_id\":\"b1\",\"jwt\":\"t1\"}"));
        JSONObject data = new JSONObject();
        data.put("name", "run");
        JSONObject answer = RequestUtils.launch(data, BrowserStackConfig.getInstance());
        assertEquals("t1", answer.get("jwt"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/v1/builds HTTP/1.1", request.getRequestLine());
        // Credentials.basic gives "Basic " plus the Base64 of user:key, so the header must match
        // it exactly.
        assertEquals(Credentials.basic("someone", "secret"), request.getHeader("Authorization"));
        assertEquals("{\"name\":\"run\"}", request.getBody().readUtf8());
    }

    @Test
    public void stopPutsToTheConfiguredBuildWithItsToken() throws Exception {
        // stop takes the build id and token from Config rather than from its argument, so they are
        // set here as launch's caller would set them.
        Config.getInstance().setBuildHashedId("b2");
        Config.getInstance().setAuthToken("t2");
        server.enqueue(ok("stopped"));
        assertEquals("stopped", RequestUtils.stop(new JSONObject()));
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT /api/v1/builds/b2/stop HTTP/1.1", request.getRequestLine());
        assertEquals("Bearer t2", request.getHeader("Authorization"));
    }

    @Test
    public void eventsPostTheBatch() throws Exception {
        JSONArray events = new JSONArray();
        events.add(new JSONObject());
        server.enqueue(ok("{}"));
        RequestUtils.events(events);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/v1/batch HTTP/1.1", request.getRequestLine());
        assertEquals("[{}]", request.getBody().readUtf8());
    }

    @Test
    public void failuresCarryTheirKind() throws Exception {
        // A 401 with a body checks that NON_200 carries both the code and the body text in its
        // message.
        server.enqueue(ok("no build").setResponseCode(401));
        try {
            RequestUtils.events(new JSONArray());
            fail();
        } catch (RequestException e) {
            assertEquals("NON_200", e.getKind());
            assertEquals("Non-200 response 401: no build", e.getMessage());
        }
        // Starting and then shutting down a second server leaves a URL with nothing listening, so
        // the call fails before any response and must report the kind REQUEST.
        MockWebServer closed = new MockWebServer();
        closed.start();
        System.setProperty("browserstack.observability.url", closed.url("/").toString());
        closed.shutdown();
        try {
            RequestUtils.events(new JSONArray());
            fail();
        } catch (RequestException e) {
            assertEquals("REQUEST", e.getKind());
        }
        // Points the URL property back at the rule's server for the last check.
        pointAtServer();
        server.enqueue(ok("not json"));
        // A 200 whose body is not JSON must give null from responseToJSON rather than throw.
        assertNull(RequestUtils.responseToJSON(RequestUtils.requestToTestOps("POST", "Batch", "api/v1/batch", new JSONArray(), "")));
    }

    @Test
    public void screenshotLogGoesToTheRunningHookElseTheTestElseTheLastTest() throws Exception {
        // The maps are keyed on the thread id narrowed to int, the same form Example uses.
        int thread = (int) Thread.currentThread().getId();
        CurrentTestMap.getLastTestMap().put(thread, "last");
        CurrentTestMap.getCurrentTestMap().put(thread, "test");
        CurrentTestMap.getCurrentHookMap().put(thread, "hook");
        // Each round removes the entry that won, so test_run_uuid should step through the list:
        // round one finds the hook, round two (hook gone) finds the test, and round three (test
        // gone too) falls back to the last test.
        String[] expected = {"hook", "test", "last"};
        for (String uuid : expected) {
            server.enqueue(ok("{}"));
            ScreenshotUtils.processScreenshot(uuid + ".png");
            RecordedRequest request = server.takeRequest();
            assertEquals("/api/v1/screenshots", request.getPath());
            JSONObject log = screenshotLog(request);
            assertEquals(uuid, log.get("test_run_uuid"));
            // The screenshot path itself is sent as the log message.
            assertEquals(uuid + ".png", log.get("message"));
            CurrentTestMap.getCurrentHookMap().remove(thread);
            if (uuid.equals("test")) {
                CurrentTestMap.getCurrentTestMap().remove(thread);
            }
        }
    }
}
