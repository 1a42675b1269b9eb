/*
 * Decides whether a driver's session can take accessibility scans, and ends a scan that was
 * started for a test. To end a scan, it dispatches A11Y_TEST_END in the page and waits until the
 * page answers with A11Y_TAP_TRANSPORTER. The waiting happens through executeAsyncScript's
 * callback.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

import org.json.simple.JSONObject;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestResult;

public class AccessibilitySeleniumUtilityMethods {
    private static final Logger logger = LoggerFactory.getLogger("stdoutPrinter");

    public static boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver) {
        // Logs the reason for rejection by default.
        return isDriverCompatibleForAccessibility(driver, true);
    }

    /** @return true for desktop Chrome, its version absent, latest, or 95 and up. */
    public static boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver, boolean logReason) {
        Capabilities capabilities = driver.getCapabilities();
        // A missing platformName becomes "null", which matches neither android nor ios.
        String platform = String.valueOf(capabilities.getCapability("platformName")).toLowerCase();
        String version = capabilities.getBrowserVersion();
        String reason = null;

        if (!"chrome".equalsIgnoreCase(capabilities.getBrowserName()) || platform.contains("android") || platform.contains("ios")) {
            reason = "Accessibility Automation runs only on desktop Chrome, not on " + capabilities.getBrowserName() + ".";
        } else if (!(version == null || version.isEmpty() || version.equals("latest")
                || (version.matches("\\d+(\\..*)?") && Integer.parseInt(version.split("\\.")[0]) >= 95))) {
            // For example, "114.0.5735" splits to 114, which is 95 or more, so it is accepted.
            // "94" is rejected, and "beta" fails the regex and is rejected.
            reason = "Accessibility Automation needs Chrome 95 or later, not " + version + ".";
        }
        if (reason != null && logReason) {
            logger.warn(reason);
        }
        return reason == null;
    }

    /** Ends the accessibility scan of a test whose scan was started. Never throws. */
    public static void onAccessibilityScanEnd(BrowserStackConfig config, ITestResult result, RemoteWebDriver driver) {
        try {
            // Returns quietly unless the result carries Boolean.TRUE under
            // accessibilityScanStarted.
            if (driver == null || !Boolean.TRUE.equals(result.getAttribute("accessibilityScanStarted"))) return;

            JSONObject testDetails = new JSONObject();
            testDetails.put("name", result.getMethod().getMethodName());
            testDetails.put("testRunId", result.getAttribute("testAnalyticsId"));
            testDetails.put("className", result.getTestClass().getName());
            // The listener is added before dispatch so that a reply sent at once is not missed.
            // The call returns only when the page calls the callback; if the script times out
            // first, the exception is caught below.
            driver.executeAsyncScript("const e = new CustomEvent('A11Y_TEST_END', {detail: " + testDetails.toJSONString() + "}); "
                    + "const callback = arguments[arguments.length - 1]; "
                    + "const fn = () => { window.removeEventListener('A11Y_TAP_TRANSPORTER', fn); callback(); }; "
                    + "window.addEventListener('A11Y_TAP_TRANSPORTER', fn); window.dispatchEvent(e);");
            logger.info("Accessibility testing for this test case has ended.");
        } catch (Throwable err) {
            logger.error(String.format("Exception in ending accessibility automation scan for this test case. Error: %s", err.toString()));
        }
    }
}
