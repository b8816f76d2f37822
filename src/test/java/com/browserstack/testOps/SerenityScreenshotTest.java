/*
 * Checks that in a Serenity session a screenshot is held rather than sent, goes out once when the
 * test finishes, and is not sent again by a later finish.
 */
package com.browserstack.testOps;

import static org.junit.Assert.assertEquals;

import com.browserstack.serenityListeners.SerenityEventListener;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class SerenityScreenshotTest extends CollectorTest {
    @BeforeClass
    public static void serenitySession() throws Exception {
        settings("testObservability: true\nframework: serenity\n");
    }

    @Test
    public void screenshotIsSentOnceWhenTheTestFinishes() throws Exception {
        ScreenshotUtils.processScreenshot("shot.png");
        // No response is queued yet, so any request sent at this point would show in the count.
        assertEquals(0, server.getRequestCount());
        server.enqueue(ok("{}"));
        SerenityEventListener.onTestFinish();
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/v1/screenshots", request.getPath());
        assertEquals("shot.png", screenshotLog(request).get("message"));
        // The first flush emptied the bank, so this second finish must leave the count at one.
        SerenityEventListener.onTestFinish();
        assertEquals(1, server.getRequestCount());
    }
}
