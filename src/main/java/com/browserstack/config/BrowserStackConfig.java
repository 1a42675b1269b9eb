/*
 * Holds the settings parsed from browserstack.yml and derives the SDK's feature switches from
 * them. getInstance reads the file at most once, under a lock, and caches the result, which is
 * null when the file can't be read. The same instance also keeps failure details for each platform
 * and the first exit code reported, which concurrent platform runs share.
 */
package com.browserstack.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.Yaml;

/**
 * The SDK's settings, read once from browserstack.yml in the working directory.
 */
public class BrowserStackConfig {
    private static BrowserStackConfig instance;
    /**
     * Kept apart from instance so that a missing file is cached as null and is not read again on
     * every call.
     */
    private static boolean loaded;

    private final Map<String, Object> settings;
    private final Map<Integer, HashMap<String, String>> exceptionDetails = new ConcurrentHashMap<>();
    private Integer exitCodeList;

    BrowserStackConfig(Map<String, Object> settings) {
        // An empty YAML document loads as null, so it becomes an empty map and every getter falls
        // back to its default.
        this.settings = settings == null ? new HashMap<>() : settings;
    }

    /** @return the config from ./browserstack.yml, or null when there is none. */
    public static synchronized BrowserStackConfig getInstance() {
        if (!loaded) {
            loaded = true;
            try (InputStream in = new FileInputStream("browserstack.yml")) {
                instance = new BrowserStackConfig(new Yaml().load(in));
            } catch (IOException e) {
                // Only an IOException, such as a missing file, lands here.
                instance = null;
            }
        }
        return instance;
    }

    public String getFramework() {
        Object framework = settings.get("framework");
        return framework == null ? null : framework.toString();
    }

    public boolean enableTestNGListeners() {
        // With no framework key, TestNG listeners stay on.
        return getFramework() == null || getFramework().contains("testng");
    }

    public boolean shouldPatch() {
        return isSet("browserstackAutomation", true);
    }

    public boolean isAutomateSession() {
        // Any app key makes it a non-Automate session, even with patching on.
        return shouldPatch() && !settings.containsKey("app");
    }

    public boolean isTestOpsSession() {
        return isSet("testObservability", false);
    }

    public boolean isOBSSupportedTestNGCucumberSession() {
        return isTestOpsSession() && "cucumber-testng".equals(getFramework());
    }

    public boolean isAccessibility() {
        return isSet("accessibility", false);
    }

    public List<String> getIncludeTagsInTestingScope() {
        return getAccessibilityTags("includeTagsInTestingScope");
    }

    public List<String> getExcludeTagsInTestingScope() {
        return getAccessibilityTags("excludeTagsInTestingScope");
    }

    /** Platform index to (test to failure message). */
    public Map<Integer, HashMap<String, String>> getExceptionDetails() {
        return exceptionDetails;
    }

    /** The first failing platform's exit code, null while none has failed. */
    public synchronized Integer getExitCodeList() {
        return exitCodeList;
    }

    public synchronized void setExitCodeList(Integer exitCode) {
        // The first write wins. If platform 1 reports 1 and platform 0 later reports 2, the getter
        // still returns 1.
        if (exitCodeList == null) {
            exitCodeList = exitCode;
        }
    }

    private boolean isSet(String key, boolean byDefault) {
        // The value is turned into a string and then parsed. "true" in any case gives true, while
        // "yes" or a key stored with a null value gives false. A missing key gives the default, so
        // browserstackAutomation is on when absent.
        return Boolean.parseBoolean(String.valueOf(settings.getOrDefault(key, byDefault)));
    }

    private List<String> getAccessibilityTags(String key) {
        List<String> tags = new ArrayList<>();
        Object options = settings.get("accessibilityOptions");
        // If accessibilityOptions is not a map, or the key is missing or not a list, the result is
        // an empty list. Each tag is turned into a string, so 123 becomes "123".
        Object list = options instanceof Map ? ((Map<?, ?>) options).get(key) : null;
        if (list instanceof List) {
            for (Object tag : (List<?>) list) {
                tags.add(String.valueOf(tag));
            }
        }
        return tags;
    }
}
