/*
 * Turns a screenshot path into one LogCreated event and routes it to the run active on the calling
 * thread. The run id comes from the hook map, then the current-test map, then the last-test map,
 * each keyed by the thread id cast to int. Serenity sessions bank the event for delivery at test
 * finish; other sessions hand a one-element array to Listener, but only while a test-ops session
 * is active. Any Throwable is logged and swallowed.
 */
package com.browserstack.testOps;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;

import java.time.Instant;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;

public class ScreenshotUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(ScreenshotUtils.class);
    public static void processScreenshot(String path) {
        logger.trace("processScreenshot: called");
        try{
            JSONObject data = new JSONObject();
            data.put("event_type" , "LogCreated");
            JSONObject logObject = new JSONObject();
            logObject.put("timestamp" , Instant.now().toString());
            logObject.put("kind" , "TEST_SCREENSHOT");

            String hookRun = CurrentTestMap.getCurrentHookMap().get((int) Thread.currentThread().getId());
            // Thread ids are cast to int to match the key type of these maps.
            String testRun = CurrentTestMap.getCurrentTestMap().get((int) Thread.currentThread().getId());

            if(testRun == null){
                // Falls back to the last finished test so a screenshot taken after a test ends
                // still attaches to that test; if this is also absent, the uuid is stored as null.
                testRun = CurrentTestMap.getLastTestMap().get((int) Thread.currentThread().getId());
            }
            // A running hook takes precedence over the current (or last) test
            if(hookRun != null){
                logObject.put("test_run_uuid" , hookRun);
            }
            else{
                logObject.put("test_run_uuid" , testRun);
            }
            logObject.put("message" , path);

            ArrayList<JSONObject> list = new ArrayList<>();
            list.add(logObject);
            data.put("logs" , list);

            // The event is wrapped in an array for the listener path, while the Serenity path
            // banks the bare object.
            JSONArray updatedData = new JSONArray();
            updatedData.add(data);

            if(BrowserStackConfig.getInstance().isTestOpsSerenitySession()){
                JSONObject requestBank = new JSONObject();
                requestBank.put("requestKind" , "Screenshot:LogCreated");
                requestBank.put("data" , data);
                SerenityEventListener.bankDataForTestFinish(requestBank);
            }
            else{
                // Outside an active test-ops session the event is dropped without being sent.
                if((BrowserStackConfig.getInstance() == null) || !BrowserStackConfig.getInstance().isTestOpsSession())
                    return;
                logger.trace("processScreenshot: Calling screenshot hook for listener");
                Listener.getInstance().onScreenshot(updatedData);
            }
        } catch (Throwable e){
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in " +
                    "populating screenshot data : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }

    }
}
