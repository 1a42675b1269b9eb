/*
 * Wraps one driver together with the status and error messages collected during its session.
 * quitWebDriver reports them to BrowserStack through SeleniumMethodUtils when the config allows
 * it. It then quits the driver and removes both the driver and this wrapper from
 * BrowserStackDriverMap's maps.
 */
package com.browserstack.config;

import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.SeleniumMethodUtils;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * A thread's driver and the outcome of its session so far.
 */
public class TestNgCurrentRemoteWebdriver {
    private final RemoteWebDriver driver;
    /**
     * Joined with ", " into the reason sent with the status.
     */
    private final List<String> sessionErrorMessages = new ArrayList<>();
    private String sessionStatus;

    public TestNgCurrentRemoteWebdriver(RemoteWebDriver driver) {
        this.driver = driver;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public void addSessionErrorMessage(String errorMessage) {
        sessionErrorMessages.add(errorMessage);
    }

    /**
     * Sets the session's final status on BrowserStack, then quits the driver and forgets it.
     */
    public void quitWebDriver() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // When no status was ever set, the session is quit without being marked.
        if (config != null && config.shouldPatch() && sessionStatus != null) {
            SeleniumMethodUtils.markSessionStatus(sessionStatus, String.join(", ", sessionErrorMessages), driver);
        }
        driver.quit();
        // values().remove drops only the first entry that maps to this driver.
        BrowserStackDriverMap.getBrowserStackDriverMap().values().remove(driver);
        BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().values().remove(this);
    }
}
