/*
 * Times spans between named marks: mark records System.nanoTime under a name, and measure
 * subtracts the start mark from the end mark, removes both, and logs whole milliseconds at debug
 * level.
 */
package com.browserstack.monitoring;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class PerformanceTester {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PerformanceTester.class);
    private static final Map<String, Long> marks = new ConcurrentHashMap<>();

    public static void mark(String name) {
        marks.put(name, System.nanoTime());
    }

    public static void measure(String label, String startMark, String endMark) {
        // Both marks must exist, since unboxing a missing one throws, and each pair can be
        // measured only once.
        long nanos = marks.remove(endMark) - marks.remove(startMark);
        logger.debug(label + " took " + nanos / 1_000_000 + " ms");
    }
}
