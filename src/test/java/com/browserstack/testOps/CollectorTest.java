/*
 * Base for tests that talk to a local MockWebServer in place of the collector. settings writes a
 * YAML temp file and points browserstack.config at it. Subclasses call it from @BeforeClass,
 * because BrowserStackConfig reads the file only on its first getInstance. Before each test the
 * collector URL property is pointed at the server's root, and screenshotLog parses a recorded
 * screenshots body.
 */
package com.browserstack.testOps;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Rule;

/** Plays the collector with MockWebServer, for a session whose settings file holds the given text. */
public abstract class CollectorTest {
    /**
     * As a JUnit rule, the server starts before each test and shuts down after it, so queued
     * responses and the request count start fresh each time.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    static void settings(String yaml) throws Exception {
        File file = File.createTempFile("browserstack", ".yml");
        // The file is kept until the JVM ends, since the settings may be first read at any later
        // point.
        file.deleteOnExit();
        Files.write(file.toPath(), yaml.getBytes("UTF-8"));
        System.setProperty("browserstack.config", file.getPath());
    }

    @Before
    public void pointAtServer() {
        System.setProperty("browserstack.observability.url", server.url("/").toString());
    }

    MockResponse ok(String body) {
        return new MockResponse().setBody(body);
    }

    /** The first log of the first event of a screenshots request. */
    static JSONObject screenshotLog(RecordedRequest request) throws Exception {
        // Expects an array of events that each carry a logs array, e.g.
        // [{"logs":[{"message":"shot.png"}]}] gives {"message":"shot.png"}.
        JSONObject event = (JSONObject) ((JSONArray) new JSONParser().parse(request.getBody().readUtf8())).get(0);
        return (JSONObject) ((JSONArray) event.get("logs")).get(0);
    }
}
