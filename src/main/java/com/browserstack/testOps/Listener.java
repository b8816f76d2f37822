/*
 * One shared instance forwards screenshot events unchanged to RequestUtils.screenshots.
 */
package com.browserstack.testOps;

import org.json.simple.JSONArray;

public class Listener {
    private static final Listener instance = new Listener();

    public static Listener getInstance() {
        return instance;
    }

    public void onScreenshot(JSONArray events) {
        RequestUtils.screenshots(events);
    }
}
