package com.browserstack.utils;

import org.testng.ITestResult;

/**
 * The TestNG result of the Cucumber scenario that this thread is about to run.
 */
public class CurrentCucumberDataMap {
    public static final ThreadLocal<ITestResult> cucumberBeforeTests = new ThreadLocal<>();
}
