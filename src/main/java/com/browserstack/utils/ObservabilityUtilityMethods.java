/*
 * Builds Test Observability event JSON from TestNG results and sends it with one shared HttpClient
 * to the collector. The collector is named by browserstack.observability.url, or a default when
 * that is unset. Credentials come from the launcher's environment variables.
 */
package com.browserstack.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public class ObservabilityUtilityMethods {
    /**
     * One client is reused for every request.
     */
    private static final HttpClient httpClient = HttpClient.newHttpClient();

    /** @return the launcher's token and build id, each null when unset. */
    public static ArrayList<String> getTestOpsAuth() {
        ArrayList<String> testOpsAuth = new ArrayList<>();
        testOpsAuth.add(System.getenv("BS_TESTOPS_JWT"));
        testOpsAuth.add(System.getenv("BS_TESTOPS_BUILD_HASHED_ID"));
        return testOpsAuth;
    }

    /** Sends a JSON body to the collector; a failed request or a refusal throws. */
    public static void requestToTestOpsV2(String method, String eventType, String jwt, String path, String body, Boolean logResponse)
            throws IOException, InterruptedException {
        // RunOnPlatforms sets this property for its child JVMs.
        String baseUrl = System.getProperty("browserstack.observability.url", "https://collector-observability.browserstack.com");
        // The path is joined after a slash, so "api/v1/event" becomes baseUrl + "/api/v1/event". A
        // null jwt is sent as "Bearer null".
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/" + path))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + jwt)
                .method(method, HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (logResponse) {
            // Written only to the log file, and before the status check, so a refused response is
            // still logged.
            LogReportingAPI.observabilityDebug("[" + Instant.now() + "][ OBSERVABILITY ] " + eventType + " answered " + response.statusCode() + " " + response.body(), false, true);
        }
        // Integer division: 204 gives 2 and passes, while 302 gives 3 and throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException(eventType + " was refused with status " + response.statusCode());
        }
    }

    /** @param method used when there is no result. */
    public static JSONObject populateTestDataForBSTestOps(ITestResult result, ITestNGMethod method, String eventType) {
        if (result != null) {
            // When a result exists, its method replaces the one passed in.
            method = result.getMethod();
        }
        Object testAnalyticsId = result == null ? null : result.getAttribute("testAnalyticsId");
        long startedAt = result == null ? System.currentTimeMillis() : result.getStartMillis();

        JSONObject testRun = new JSONObject();
        // Without testAnalyticsId, each call makes a new random uuid, so two events for the same
        // test share a uuid only when the attribute is set.
        testRun.put("uuid", testAnalyticsId == null ? UUID.randomUUID().toString() : testAnalyticsId.toString());
        testRun.put("name", method.getMethodName());
        testRun.put("scope", method.getRealClass().getName());
        testRun.put("identifier", method.getRealClass().getName() + "." + method.getMethodName());
        testRun.put("framework", "TestNG");
        testRun.put("started_at", Instant.ofEpochMilli(startedAt).toString());
        // A started event gets "pending" and no finished_at.
        if ("TestRunStarted".equals(eventType)) {
            testRun.put("result", "pending");
        } else {
            // With no result, finished_at equals started_at, which is the current time.
            testRun.put("finished_at", Instant.ofEpochMilli(result == null ? startedAt : result.getEndMillis()).toString());
            // SKIP is checked before isSuccess, and a missing result counts as skipped.
            if (result == null || result.getStatus() == ITestResult.SKIP) {
                testRun.put("result", "skipped");
            } else if (result.isSuccess()) {
                testRun.put("result", "passed");
            } else {
                testRun.put("result", "failed");
                // A failure without a throwable gets a null failure_reason.
                testRun.put("failure_reason", result.getThrowable() == null ? null : result.getThrowable().getMessage());
            }
        }

        JSONObject event = new JSONObject();
        event.put("event_type", eventType);
        event.put("test_run", testRun);
        return event;
    }

    public static JSONObject reportDisabledTests(ITestContext context, ITestNGMethod method) {
        // The context is unused. With no result, the event is skipped, and its start and finish
        // are both the current time.
        return populateTestDataForBSTestOps(null, method, "TestRunSkipped");
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        return stackTrace.toString();
    }
}
