/*
 * Runs the Checkout class through TestNG in-process with TmpSuiteListener attached, pointing both
 * the WebDriver hub and the observability URL at one BrowserStackStandIn. It then compares what
 * the server recorded. The single session's log must show, for each test, the session name, the
 * accessibility markers, the status annotation and a sync annotation, then a final failed status
 * listing both failure messages, then the deletion. The collector must receive a start and a
 * finish, or a skip, for each test, and each test has its own uuid.
 */
package com.browserstack.testNgListeners;

import static org.testng.Assert.assertEquals;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.standin.BrowserStackStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.testng.TestNG;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public class TmpSuiteListenerTest {
    @Test
    public void listenerMarksTheSessionAndReportsEachTest() throws Exception {
        BrowserStackStandIn standIn = new BrowserStackStandIn(0, null);
        Checkout.hub = standIn.url() + "/wd/hub";
        // Sends observability events to the local collector, which records only POSTs that carry a
        // Bearer token.
        System.setProperty("browserstack.observability.url", standIn.url());
        XmlSuite suite = new XmlSuite();
        suite.setName("Shop");
        suite.addListener(TmpSuiteListener.class.getName());
        XmlTest test = new XmlTest(suite);
        test.setName("Checkout");
        test.addParameter("platform", "0");
        test.setXmlClasses(List.of(new XmlClass(Checkout.class)));
        // Passing false turns off TestNG's default listeners, so only TmpSuiteListener reacts to
        // the run.
        TestNG testng = new TestNG(false);
        testng.setXmlSuites(List.of(suite));
        testng.run();
        // testng.run() has returned by now, so every request the listener made is already recorded
        // before the server stops.
        standIn.stop();

        // Session names are the test class name, a dash and the method name.
        String name = "setSessionName {name=" + Checkout.class.getName() + "-";
        String sync = "annotate {data=ObservabilitySync, level=debug}";
        List<String> hub = new ArrayList<>();
        // Only one session is created, so the first log is the one to check.
        for (String entry : standIn.sessions.values().iterator().next()) {
            // Accessibility scripts begin with "const" and quote an A11Y_ marker, so each is cut
            // down to that marker. The number after "ObservabilitySync:" is dropped so the
            // comparison does not depend on it.
            hub.add(entry.replaceAll("(?s)^const .*?'(A11Y_\\w+)'.*", "$1").replaceAll("ObservabilitySync:\\d+", "ObservabilitySync"));
        }
        // Per test the log shows the name, any forced scan start or stop, the status annotation,
        // A11Y_TEST_END for passes, and the sync marker. The skipped test gets no annotation and
        // the disabled test does not appear. The final status joins both failure reasons with a
        // comma.
        assertEquals(hub, List.of(
                name + "opensPage}", "annotate {data=passed, level=info}", "A11Y_TEST_END", sync,
                name + "passes}", "A11Y_FORCE_START", "annotate {data=passed, level=info}", "A11Y_TEST_END", sync,
                name + "fails}", "A11Y_FORCE_STOP", "annotate {data=failed - Expected 2 items, level=error}", sync,
                name + "failsWithoutMessage}", "A11Y_FORCE_STOP", "annotate {data=failed - java.lang.AssertionError, level=error}", sync,
                name + "skips}", "A11Y_FORCE_START", sync,
                "setSessionStatus {reason=Expected 2 items, java.lang.AssertionError, status=failed}", "deleted"));
        // The first exception-details entry maps class-dash-method to the failure reason for each
        // failed test.
        assertEquals(BrowserStackConfig.getInstance().getExceptionDetails().get(0),
                Map.of(Checkout.class.getName() + "-fails", "Expected 2 items", Checkout.class.getName() + "-failsWithoutMessage", "java.lang.AssertionError"));

        // Uuids are numbered in order of first appearance, so the expected list asserts that start
        // and finish share one uuid and that each test gets a new one.
        Map<Object, Integer> uuids = new HashMap<>();
        List<String> events = new ArrayList<>();
        for (String event : standIn.events) {
            // Each recorded event is the path, a space, the Authorization header, a space and the
            // JSON body; the body starts at the first brace.
            JSONObject body = (JSONObject) new JSONParser().parse(event.substring(event.indexOf('{')));
            JSONObject run = (JSONObject) body.get("test_run");
            uuids.putIfAbsent(run.get("uuid"), uuids.size());
            assertEquals(event.substring(0, event.indexOf('{')), "/api/v1/event Bearer test-jwt ");
            events.add(body.get("event_type") + " " + run.get("name") + " " + run.get("result") + " "
                    + uuids.get(run.get("uuid")) + (run.containsKey("failure_reason") ? " " + run.get("failure_reason") : ""));
        }
        // failsWithoutMessage carries a failure_reason whose value is JSON null, printed as
        // "null". The disabled test is reported as skipped without a start event.
        assertEquals(events, List.of("TestRunStarted opensPage pending 0", "TestRunFinished opensPage passed 0",
                "TestRunStarted passes pending 1", "TestRunFinished passes passed 1",
                "TestRunStarted fails pending 2", "TestRunFinished fails failed 2 Expected 2 items",
                "TestRunStarted failsWithoutMessage pending 3", "TestRunFinished failsWithoutMessage failed 3 null",
                "TestRunStarted skips pending 4", "TestRunSkipped skips skipped 4", "TestRunSkipped disabled skipped 5"));
    }
}
