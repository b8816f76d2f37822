/*
 * Holds screenshot requests until the framework reports that a test finished, then sends them.
 * bankDataForTestFinish appends to a shared list. onTestFinish sends the data of each
 * Screenshot:LogCreated request to RequestUtils.screenshots as a batch of one, then empties the
 * list, so a second call sends nothing. Both methods lock the class, so banking cannot interleave
 * with a flush.
 */
package com.browserstack.serenityListeners;

import com.browserstack.testOps.RequestUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SerenityEventListener {
    private static final List<JSONObject> bank = new ArrayList<>();

    public static synchronized void bankDataForTestFinish(JSONObject request) {
        bank.add(request);
    }

    /** The framework calls this when a test finishes. */
    public static synchronized void onTestFinish() {
        for (JSONObject request : bank) {
            if ("Screenshot:LogCreated".equals(request.get("requestKind"))) {
                JSONArray data = new JSONArray();
                data.add(request.get("data"));
                RequestUtils.screenshots(data);
            }
        }
        // Requests of any other kind are discarded here unsent.
        bank.clear();
    }
}
