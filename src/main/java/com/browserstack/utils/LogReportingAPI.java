/*
 * Sends one debug message at info level to the stdoutPrinter logger, the class logger, both or
 * neither, as the two flags choose.
 */
package com.browserstack.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogReportingAPI {
    private static final Logger stdoutLogger = LoggerFactory.getLogger("stdoutPrinter");
    private static final Logger fileLogger = LoggerFactory.getLogger(LogReportingAPI.class);

    public static void observabilityDebug(String message, boolean printToStdout, boolean writeToLogFile) {
        if (printToStdout) {
            stdoutLogger.info(message);
        }
        if (writeToLogFile) {
            fileLogger.info(message);
        }
    }
}
