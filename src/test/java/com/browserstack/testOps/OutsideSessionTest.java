/*
 * Checks that with no settings file, so testObservability is unset, processScreenshot sends
 * nothing to the collector.
 */
package com.browserstack.testOps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.browserstack.config.BrowserStackConfig;

import org.junit.BeforeClass;
import org.junit.Test;

public class OutsideSessionTest extends CollectorTest {
    @BeforeClass
    public static void noSettingsFile() {
        // A path that does not exist makes BrowserStackConfig fall back to empty settings, which
        // only works if it is set before the first getInstance.
        System.setProperty("browserstack.config", "no-such-settings.yml");
    }

    @Test
    public void screenshotIsDroppedWithoutSettings() {
        assertFalse(BrowserStackConfig.getInstance().isTestOpsSession());
        ScreenshotUtils.processScreenshot("shot.png");
        assertEquals(0, server.getRequestCount());
    }
}
