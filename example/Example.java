// Plays the test framework's part: launches a build, runs one test that takes the screenshots
// named on the command line, finishes the test and stops the build.
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.testOps.ScreenshotUtils;
import com.browserstack.utils.CurrentTestMap;

import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Example {
    public static void main(String[] args) {
        // Sends an empty build description with credentials from the settings. The answer's
        // build_hashed_id and jwt go into Config because stop reads its build id and bearer token
        // from there, so both must be set before stop.
        JSONObject build = RequestUtils.launch(new JSONObject(), BrowserStackConfig.getInstance());
        System.out.println("launched: " + build);
        Config.getInstance().setBuildHashedId((String) build.get("build_hashed_id"));
        Config.getInstance().setAuthToken((String) build.get("jwt"));

        // One random uuid names the whole test run, tying TestRunStarted, the screenshot logs and
        // TestRunFinished together.
        String uuid = UUID.randomUUID().toString();
        int thread = (int) Thread.currentThread().getId();
        System.out.println("started: " + RequestUtils.events(testRunEvent("TestRunStarted", uuid)));
        // While the uuid is this thread's current test, each screenshot log is filed under it
        // unless a hook uuid is registered for the thread.
        CurrentTestMap.getCurrentTestMap().put(thread, uuid);
        for (String path : args) {
            ScreenshotUtils.processScreenshot(path);
            System.out.println("screenshot taken: " + path);
        }
        // Moving the uuid to the last-test map keeps later screenshots on this thread filed under
        // the finished test.
        CurrentTestMap.getLastTestMap().put(thread, CurrentTestMap.getCurrentTestMap().remove(thread));
        // In a Serenity session screenshots are only banked, so they must be flushed here, before
        // TestRunFinished and stop.
        if (BrowserStackConfig.getInstance().isTestOpsSerenitySession()) {
            SerenityEventListener.onTestFinish();
        }
        System.out.println("finished: " + RequestUtils.events(testRunEvent("TestRunFinished", uuid)));
        System.out.println("stopped: " + RequestUtils.stop(new JSONObject()));
    }

    /**
     * Wraps one event in a batch, e.g. ("TestRunStarted", "u1") gives
     * [{"event_type":"TestRunStarted","test_run":{"uuid":"u1"}}].
     */
    static JSONArray testRunEvent(String type, String uuid) {
        JSONObject testRun = new JSONObject();
        testRun.put("uuid", uuid);
        JSONObject event = new JSONObject();
        event.put("event_type", type);
        event.put("test_run", testRun);
        JSONArray events = new JSONArray();
        events.add(event);
        return events;
    }
}
