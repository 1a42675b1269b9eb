/*
 * Checks three gates on accessibility scanning without any network: tag scoping from an
 * accessibilityOptions map, the web-address check, and the browser and version check on a driver.
 * Test results and drivers are built by hand: reflection proxies return fixed values, and an
 * anonymous RemoteWebDriver only reports the capabilities it was given.
 */
package com.browserstack.config;

import static com.browserstack.utils.AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility;
import static com.browserstack.utils.AccessibilityUtilityMethods.isValidURL;
import static com.browserstack.utils.AccessibilityUtilityMethods.shouldScanTestForAccessibility;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.annotations.Test;

public class AccessibilityRulesTest {

    @Test
    public void excludedTagsWinAndIncludedTagsNarrowTheScope() {
        // With include ["ui"] and exclude ["flaky"], "ui" alone is scanned. "ui" with "flaky" is
        // refused because exclusion is checked first. "api" is refused because the non-empty
        // include list names none of its groups.
        BrowserStackConfig config = new BrowserStackConfig(Map.of("accessibilityOptions", Map.of(
                "includeTagsInTestingScope", List.of("ui"), "excludeTagsInTestingScope", List.of("flaky"))));
        assertTrue(shouldScanTestForAccessibility(config, resultInGroups("ui")));
        assertFalse(shouldScanTestForAccessibility(config, resultInGroups("ui", "flaky")));
        assertFalse(shouldScanTestForAccessibility(config, resultInGroups("api")));
        // With no options at all, a test in any group is in scope.
        assertTrue(shouldScanTestForAccessibility(new BrowserStackConfig(Map.of()), resultInGroups("api")));
    }

    @Test
    public void onlyWebPagesAreScanned() {
        assertTrue(isValidURL("https://shop.example/cart"));
        assertFalse(isValidURL("about:blank"));
        assertFalse(isValidURL("chrome://newtab/"));
    }

    @Test
    public void onlyDesktopChrome95AndLaterIsScanned() {
        // "latest" and a full version whose major part is 95 pass, while 94 and Firefox fail. The
        // second argument is false in every case.
        assertTrue(isDriverCompatibleForAccessibility(driver("chrome", "latest"), false));
        assertTrue(isDriverCompatibleForAccessibility(driver("chrome", "95.0.4638.54"), false));
        assertFalse(isDriverCompatibleForAccessibility(driver("chrome", "94"), false));
        assertFalse(isDriverCompatibleForAccessibility(driver("firefox", "latest"), false));
    }

    private static RemoteWebDriver driver(String browserName, String browserVersion) {
        Capabilities asked = new ImmutableCapabilities("browserName", browserName, "browserVersion", browserVersion);
        // Only getCapabilities is overridden; it returns the browser name and version asked for,
        // which is all the compatibility check is given.
        return new RemoteWebDriver() {
            @Override
            public Capabilities getCapabilities() {
                return asked;
            }
        };
    }

    private static ITestResult resultInGroups(String... groups) {
        ClassLoader loader = AccessibilityRulesTest.class.getClassLoader();
        // Every call on the method proxy returns the groups array and every call on the result
        // proxy returns the method proxy. Only getMethod and getGroups may therefore be called on
        // them; any other method would get a value of the wrong type.
        ITestNGMethod method = (ITestNGMethod) Proxy.newProxyInstance(loader, new Class<?>[] {ITestNGMethod.class}, (proxy, called, args) -> groups);
        return (ITestResult) Proxy.newProxyInstance(loader, new Class<?>[] {ITestResult.class}, (proxy, called, args) -> method);
    }
}
