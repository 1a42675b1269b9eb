package com.browserstack.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Test Observability id of the test that each thread runs.
 */
public class CurrentTestMap {
    private static final Map<Integer, String> currentTestMap = new ConcurrentHashMap<>();

    public static void addToCurrentTestMap(int threadId, String testUuid) {
        currentTestMap.put(threadId, testUuid);
    }
}
