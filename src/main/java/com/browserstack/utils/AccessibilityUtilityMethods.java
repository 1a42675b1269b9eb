package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.testng.ITestResult;

public class AccessibilityUtilityMethods {

    public static boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
        return config != null && config.isAccessibility() && config.shouldPatch();
    }

    /** @return true for an absolute http or https address. */
    public static boolean isValidURL(String url) {
        try {
            URI uri = new URI(url);
            return uri.getHost() != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A test is scanned unless one of its groups is excluded; a non-empty include list must name one of them.
     */
    public static boolean shouldScanTestForAccessibility(BrowserStackConfig config, ITestResult result) {
        List<String> groups = Arrays.asList(result.getMethod().getGroups());
        List<String> includeTags = config.getIncludeTagsInTestingScope();
        if (config.getExcludeTagsInTestingScope().stream().anyMatch(groups::contains)) {
            return false;
        }
        return includeTags.isEmpty() || includeTags.stream().anyMatch(groups::contains);
    }
}
