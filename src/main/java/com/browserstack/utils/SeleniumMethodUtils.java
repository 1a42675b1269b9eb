/*
 * Sends BrowserStack commands through executeScript. Each command is a "browserstack_executor: "
 * prefix followed by JSON that holds the action and an arguments object built from name, value
 * pairs.
 */
package com.browserstack.utils;

import org.json.simple.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * BrowserStack's JavaScript executor commands.
 */
public class SeleniumMethodUtils {

    public static void markSessionName(String name, RemoteWebDriver driver) {
        executeBrowserStackCommand(driver, "setSessionName", "name", name);
    }

    public static void annotateTest(String data, String level, RemoteWebDriver driver) {
        executeBrowserStackCommand(driver, "annotate", "data", data, "level", level);
    }

    public static void markSessionStatus(String status, String reason, RemoteWebDriver driver) {
        executeBrowserStackCommand(driver, "setSessionStatus", "status", status, "reason", reason);
    }

    /** The arguments come as name, value pairs. */
    private static void executeBrowserStackCommand(RemoteWebDriver driver, String action, String... arguments) {
        JSONObject commandArguments = new JSONObject();
        // Steps two at a time, so markSessionStatus("failed", "x") gives arguments {status:
        // failed, reason: x}. An odd count leaves the last name without a value to index.
        for (int i = 0; i < arguments.length; i += 2) {
            commandArguments.put(arguments[i], arguments[i + 1]);
        }
        JSONObject command = new JSONObject();
        command.put("action", action);
        command.put("arguments", commandArguments);
        // For example, the script is browserstack_executor: followed by JSON like
        // {"action":"setSessionName","arguments":{"name":"n"}}.
        driver.executeScript("browserstack_executor: " + command.toJSONString());
    }
}
