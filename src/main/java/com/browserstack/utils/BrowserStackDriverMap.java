package com.browserstack.utils;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The drivers of the running tests, by thread id.
 */
public class BrowserStackDriverMap {
    private static final Map<Integer, RemoteWebDriver> browserStackDriverMap = new ConcurrentHashMap<>();
    private static final Map<Integer, TestNgCurrentRemoteWebdriver> testNgCurrentRemoteWebdriverHashMap = new ConcurrentHashMap<>();

    public static Map<Integer, RemoteWebDriver> getBrowserStackDriverMap() {
        return browserStackDriverMap;
    }

    public static Map<Integer, TestNgCurrentRemoteWebdriver> getTestNgCurrentRemoteWebdriverHashMap() {
        return testNgCurrentRemoteWebdriverHashMap;
    }

    /**
     * Hands the current thread's driver to the SDK, which names, marks and at the end quits its session.
     */
    public static void addToBrowserStackDriverMap(RemoteWebDriver driver) {
        // Keys are the thread id cut to an int, so a second call on the same thread replaces both
        // entries for that thread.
        int threadId = (int) Thread.currentThread().getId();
        browserStackDriverMap.put(threadId, driver);
        // Both maps are written under the same key, so each driver has its wrapper under the same
        // thread id.
        testNgCurrentRemoteWebdriverHashMap.put(threadId, new TestNgCurrentRemoteWebdriver(driver));
    }
}
