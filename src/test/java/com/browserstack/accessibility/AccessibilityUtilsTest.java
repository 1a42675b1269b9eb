/*
 * Starts two local BrowserStackStandIn servers, one answering the scan scripts from
 * example/scan.json and one without a scan file, and opens W3C sessions against them to exercise
 * AccessibilityUtils. A Chrome session on the scanning server must get the file's "data" and
 * "summary" objects. A Firefox session must get empty answers without any script being run. A
 * Chrome session whose scan scripts fail with a JavaScript error must also get empty answers
 * instead of an exception.
 */
package com.browserstack.accessibility;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.browserstack.standin.BrowserStackStandIn;

import java.io.FileReader;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class AccessibilityUtilsTest {
    private BrowserStackStandIn scanner;
    private BrowserStackStandIn noScanner;

    @BeforeClass
    public void start() throws Exception {
        // Port 0 lets the operating system choose a free port, which url() then reports.
        scanner = new BrowserStackStandIn(0, "example/scan.json");
        noScanner = new BrowserStackStandIn(0, null);
    }

    @AfterClass
    public void stop() {
        scanner.stop();
        noScanner.stop();
    }

    @Test
    public void chromeSessionGetsTheScanResultsAndSummary() throws Exception {
        RemoteWebDriver driver = session(scanner, "chrome");
        JSONObject scan = (JSONObject) new JSONParser().parse(new FileReader("example/scan.json"));
        // json-simple objects are maps, so the parsed file sections compare equal to the returned
        // results by content.
        assertEquals(AccessibilityUtils.getResults(driver), scan.get("data"));
        assertEquals(AccessibilityUtils.getResultsSummary(driver), scan.get("summary"));
    }

    @Test
    public void otherBrowsersAndPagesWithoutTheScannerGetEmptyAnswers() throws Exception {
        RemoteWebDriver firefox = session(scanner, "firefox");
        assertTrue(AccessibilityUtils.getResults(firefox).isEmpty());
        assertTrue(AccessibilityUtils.getResultsSummary(firefox).isEmpty());
        // The server logs every executed script per session, so an empty log shows the Firefox
        // path never ran a scan script.
        assertTrue(scanner.sessions.get(firefox.getSessionId().toString()).isEmpty());

        // This server answers the results scripts with a 500 JavaScript error, which the utility
        // has to turn into empty results.
        RemoteWebDriver chrome = session(noScanner, "chrome");
        assertTrue(AccessibilityUtils.getResults(chrome).isEmpty());
        assertTrue(AccessibilityUtils.getResultsSummary(chrome).isEmpty());
    }

    /**
     * The server echoes the requested capabilities back as the session's capabilities, so the
     * driver reports the browser name asked for here.
     */
    private static RemoteWebDriver session(BrowserStackStandIn hub, String browserName) throws Exception {
        return new RemoteWebDriver(new URL(hub.url() + "/wd/hub"), new ImmutableCapabilities("browserName", browserName));
    }
}
