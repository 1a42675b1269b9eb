/*
 * Runs one child process for a platform, passes it per-run identifiers through environment
 * variables, and records a failed exit in the shared BrowserStackConfig singleton. The constructor
 * first rewrites any jdwp debugger argument: platform index "0" keeps it on a port from
 * GetAvailablePort, and every other index drops it, so only one child waits for a debugger. run()
 * then blocks until the child exits.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.GetAvailablePort;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomRunner implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(CustomRunner.class);
    private final String[] command;
    private final String platformIndex;
    private final String localIdentifier;
    private final String buildIdentifier;
    private final String appUrl;
    private final String errorReportsDirectory;
    private final String dataFile;

    public CustomRunner(String[] command, String platformIndex, String localIdentifier, String buildIdentifier, String appUrl, String errorReportsDirectory, String dataFile) {
        // If jdwp is set, it needs to apply for only one platform or if platformIndex is 0
        for(int i = 0 ; i < command.length ; i++) {
            if(command[i].contains("agentlib:jdwp")) {
                if(Objects.equals(platformIndex, "0")) {
                    int availablePort = GetAvailablePort.findAvailablePort();
                    // This writes into the caller's array. suspend=y makes the child JVM wait for
                    // a debugger to attach before it starts.
                    command[i] = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:" + availablePort;
                }
                else { // remove jdwp flag if platformIndex is not zero
                    // Example: five arguments with jdwp at index 2 give a four-element copy
                    // holding old indices 0–1, then 3–4.
                    String[] tmp = new String[command.length - 1];
                    System.arraycopy(command, 0, tmp, 0, i);
                    System.arraycopy(command, i+1, tmp, i, command.length - i - 1);
                    command = tmp;
                    // Stepping back rechecks the element now shifted into position i, so adjacent
                    // jdwp arguments are all removed.
                    i--;
                }
            }
        }
        this.command = command;
        this.platformIndex = platformIndex;
        this.localIdentifier = localIdentifier;
        this.buildIdentifier = buildIdentifier;
        this.appUrl = appUrl;
        this.errorReportsDirectory = errorReportsDirectory;
        this.dataFile = dataFile;
    }

    @Override
    public void run() {
        ProcessBuilder pb = new ProcessBuilder(this.command);

        Map<String, String> envMap = pb.environment();
        // String.valueOf turns a null field into the text "null" rather than leaving the variable
        // unset.
        envMap.put("platformIndex", String.valueOf(this.platformIndex));
        envMap.put("localIdentifier", String.valueOf(this.localIdentifier));
        envMap.put("buildIdentifier", String.valueOf(this.buildIdentifier));
        envMap.put("appUrl", String.valueOf(this.appUrl));
        envMap.put("browserstackErrorReportsDirectory", String.valueOf(this.errorReportsDirectory));
        envMap.put("browserStackDataFile", String.valueOf(this.dataFile));

        try {
            // The child's output and input share this process's console.
            pb.inheritIO();
            Process process = pb.start();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                // Only the first non-zero exit code is recorded
                if(BrowserStackConfig.getInstance() != null && BrowserStackConfig.getInstance().getExitCodeList() == null) {
                    BrowserStackConfig.getInstance().setExitCodeList(exitCode);
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // Any launch or wait failure records 1, without the first-code-only check used above.
            if (BrowserStackConfig.getInstance() != null) BrowserStackConfig.getInstance().setExitCodeList(1);
        }
    }
}
