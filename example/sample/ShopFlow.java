/*
 * A TestNG class that opens one remote Chrome session before its tests, at the hub given by the
 * hub.url system property. It registers the driver in BrowserStackDriverMap so that SDK code can
 * find it. Of its tests, one prints accessibility results, one always fails with a message and one
 * is disabled.
 */
package sample;

import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.utils.BrowserStackDriverMap;

import java.net.MalformedURLException;
import java.net.URL;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * A user's TestNG test class: the SDK's listener names, marks and quits its session.
 */
public class ShopFlow {
    private RemoteWebDriver driver;

    @BeforeClass
    public void openSession() throws MalformedURLException {
        DesiredCapabilities capabilities = new DesiredCapabilities();
        capabilities.setBrowserName("chrome");
        // With hub.url unset, new URL(null) throws MalformedURLException and the class's tests do
        // not run.
        driver = new RemoteWebDriver(new URL(System.getProperty("hub.url")), capabilities);
        BrowserStackDriverMap.addToBrowserStackDriverMap(driver);
        driver.get("https://shop.example/");
    }

    @Test
    public void homePageIsAccessible() {
        System.out.println("Accessibility summary: " + AccessibilityUtils.getResultsSummary(driver));
        System.out.println("Accessibility results: " + AccessibilityUtils.getResults(driver));
    }

    @Test
    public void cartKeepsItems() {
        // Always fails, which gives the failed-result path its message.
        throw new AssertionError("The cart shows 1 item, 2 were added");
    }

    /**
     * Disabled, so TestNG never runs its body.
     */
    @Test(enabled = false)
    public void checkoutWithVoucher() {
    }
}
