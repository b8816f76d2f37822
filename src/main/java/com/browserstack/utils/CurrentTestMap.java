package com.browserstack.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The uuids of each thread's running hook, running test and last test, filled by the framework's listeners. */
public class CurrentTestMap {
    private static final Map<Integer, String> currentHookMap = new ConcurrentHashMap<>();
    private static final Map<Integer, String> currentTestMap = new ConcurrentHashMap<>();
    private static final Map<Integer, String> lastTestMap = new ConcurrentHashMap<>();

    public static Map<Integer, String> getCurrentHookMap() {
        return currentHookMap;
    }

    public static Map<Integer, String> getCurrentTestMap() {
        return currentTestMap;
    }

    public static Map<Integer, String> getLastTestMap() {
        return lastTestMap;
    }
}
