package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

public class UtilityMethods {

    /** @return true when browserstack.yml was loaded. */
    public static boolean getBrowserstackEnabled() {
        return BrowserStackConfig.getInstance() != null;
    }
}
