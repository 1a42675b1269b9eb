/*
 * A TestNG class that TmpSuiteListenerTest runs under the listener. It opens one Chrome session on
 * the hub URL held in the static field and registers that driver for the current thread. Its tests
 * then run in priority order: a page load, a pass, two failures (with and without a message), a
 * skip and a disabled test.
 */
package com.browserstack.testNgListeners;

import com.browserstack.utils.BrowserStackDriverMap;

import java.net.URL;

import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.SkipException;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** The suite that TestNG runs with the listener. */
public class Checkout {
    /**
     * Must be set before TestNG runs this class, because openSession reads it.
     */
    static String hub;

    private RemoteWebDriver driver;

    @BeforeClass
    public void openSession() throws Exception {
        driver = new RemoteWebDriver(new URL(hub), new ImmutableCapabilities("browserName", "chrome"));
        // Registering the driver under the current thread's id lets the listener find this session
        // for every test in the class.
        BrowserStackDriverMap.addToBrowserStackDriverMap(driver);
    }

    @Test(priority = 0)
    public void opensPage() {
        driver.get("https://shop.example/");
    }

    @Test(priority = 1)
    public void passes() {
    }

    /**
     * Both priority-2 tests are in group noA11y; the listener test expects accessibility scanning
     * to be force-stopped before each of them.
     */
    @Test(priority = 2, groups = "noA11y")
    public void fails() {
        // This message becomes the failure reason, while the message-less error in the next test
        // is reported by its class name.
        throw new AssertionError("Expected 2 items");
    }

    @Test(priority = 2, groups = "noA11y")
    public void failsWithoutMessage() {
        throw new AssertionError();
    }

    @Test(priority = 3)
    public void skips() {
        throw new SkipException("Not on this platform");
    }

    @Test(enabled = false)
    public void disabled() {
    }
}
