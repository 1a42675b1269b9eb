/*
 * Reads accessibility scan results and their summary from the page of a Selenium session. Each
 * public method first checks, through the shared config, that the session is an Accessibility
 * Automation session and that the driver is compatible. It then runs a script that sends a custom
 * DOM event and returns a Promise settled with the reply event's data. A failed check or a
 * WebDriverException is logged and answered with an empty collection.
 */
package com.browserstack.accessibility;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AccessibilityUtils is a class that provides utility methods for the BrowserStack Accessibility Automation feature.
 */
public class AccessibilityUtils {
    /**
     * Read once when the class loads, so later changes to what getInstance returns are not seen
     * here.
     */
    private static BrowserStackConfig config = BrowserStackConfig.getInstance();
    private static final Logger logger = LoggerFactory.getLogger("stdoutPrinter");

    /**
     * Returns the scan results from the Accessibility Automation feature.
     * @param driver The WebDriver instance.
     * @return ArrayList<Map<String, Object>> The scan results.
     */
    public static ArrayList<Map<String, Object>> getResults(WebDriver driver) {
        // The driver must be a RemoteWebDriver; any other type fails this cast with a
        // ClassCastException before either check runs.
        if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config) && AccessibilitySeleniumUtilityMethods
                .isDriverCompatibleForAccessibility((RemoteWebDriver) driver, false)) {
            try {
                JavascriptExecutor jsExecutor = (JavascriptExecutor) driver;
                // WebDriver waits for the returned Promise and converts the resolved JavaScript
                // array into a Java list of maps.
                return (ArrayList<Map<String, Object>>) jsExecutor.executeScript(getResultsScript());
            } catch (WebDriverException e) {
                logger.error("No accessibility results was found.");
                return new ArrayList<Map<String, Object>>();
            }

        } else {
            logger.warn("Not an Accessibility Automation session, cannot retrieve Accessibility results.");
            return new ArrayList<Map<String, Object>>();
        }
    }

    /**
     * Returns the scan results summary from the Accessibility Automation feature.
     * @param driver The WebDriver instance.
     * @return Map<String, Object> The scan results summary.
     */
    public static Map<String, Object> getResultsSummary(WebDriver driver) {
        if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config) && AccessibilitySeleniumUtilityMethods
                .isDriverCompatibleForAccessibility((RemoteWebDriver) driver, false)) {
            try {
                JavascriptExecutor jsExecutor = (JavascriptExecutor) driver;
                // Here the resolved value is a single JavaScript object, converted into a map.
                return (Map<String, Object>) jsExecutor.executeScript(getSummaryScript());
            } catch (WebDriverException e) {
                logger.error("No accessibility summary was found.");
                return new HashMap<String, Object>();
            }

        } else {
            logger.warn("Not an Accessibility Automation session, cannot retrieve Accessibility results summary.");
            return new HashMap<String, Object>();
        }
    }

    /**
     * String.format fills the three %s slots in order: the request event name, then the response
     * event name twice, once for removal and once for listening.
     */
    private static String getResultsScript() {
        StringBuilder script = new StringBuilder();

        script.append("return new Promise(function (resolve, reject) {\n");
        script.append("try {\n");
        script.append("const event = new CustomEvent('%s');\n");
        script.append("const fn = function (event) {\n");
        script.append("window.removeEventListener('%s', fn);\n");
        script.append("resolve(event.detail.data);\n");
        script.append("};\n");
        // The listener is attached before dispatch, so a reply sent synchronously during the
        // dispatched event is not missed. Removing it inside fn makes it fire only once.
        script.append("window.addEventListener('%s', fn);\n");
        script.append("window.dispatchEvent(event);\n");
        script.append("} catch {\n");
        script.append("reject();\n");
        script.append("}\n");
        script.append("});\n");
        return String.format(script.toString(), "A11Y_TAP_GET_RESULTS",
                "A11Y_RESULTS_RESPONSE", "A11Y_RESULTS_RESPONSE");
    }

    private static String getSummaryScript() {
        StringBuilder script = new StringBuilder();

        script.append("return new Promise(function (resolve, reject) {\n");
        script.append("try {\n");
        script.append("const event = new CustomEvent('%s');\n");
        script.append("const fn = function (event) {\n");
        script.append("window.removeEventListener('%s', fn);\n");
        // Apart from the event names, this script differs from the results script only in reading
        // detail.summary instead of detail.data.
        script.append("resolve(event.detail.summary);\n");
        script.append("};\n");
        script.append("window.addEventListener('%s', fn);\n");
        script.append("window.dispatchEvent(event);\n");
        script.append("} catch {\n");
        script.append("reject();\n");
        script.append("}\n");
        script.append("});");
        return String.format(script.toString(), "A11Y_TAP_GET_RESULTS_SUMMARY",
                "A11Y_RESULTS_SUMMARY_RESPONSE",
                "A11Y_RESULTS_SUMMARY_RESPONSE");
    }

}
