/*
 * Runs CustomRunner on its own thread with a POSIX shell command as the child process, then checks
 * what reaches the child and what is kept on the shared BrowserStackConfig. The child's
 * environment carries the platform index and the five other constructor values, and only the first
 * nonzero exit code is stored. Only platform 0 keeps a JDWP debugger flag, and that flag is
 * completed to listen on a port.
 */
package com.browserstack;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.browserstack.config.BrowserStackConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.testng.annotations.Test;

public class CustomRunnerTest {

    @Test
    public void childGetsThePlatformAndOnlyTheFirstFailureIsKept() throws Exception {
        Path out = Files.createTempFile("runner", ".txt");
        run(new String[] {"sh", "-c", "echo $platformIndex $localIdentifier $buildIdentifier $appUrl "
                + "$browserstackErrorReportsDirectory $browserStackDataFile > " + out + "; exit 3"}, "1");
        assertEquals(Files.readString(out).trim(), "1 local build bs://app errors data.json");
        assertEquals(BrowserStackConfig.getInstance().getExitCodeList(), Integer.valueOf(3));

        run(new String[] {"sh", "-c", "exit 5"}, "0");
        // A later run that exits with 5 leaves the stored 3 in place, so the first failure wins.
        assertEquals(BrowserStackConfig.getInstance().getExitCodeList(), Integer.valueOf(3));
    }

    @Test
    public void onlyPlatformZeroKeepsTheDebugger() throws Exception {
        Path out = Files.createTempFile("runner", ".txt");
        // The "sh" after the script becomes $0, so "$@" echoes only the two flags that follow it.
        String[] command = {"sh", "-c", "echo \"$@\" > " + out, "sh", "-agentlib:jdwp=transport=dt_socket", "-ea"};
        // Each run gets a fresh copy of the array, so the second run starts from the unaltered
        // flags whatever the first run did to its copy.
        run(command.clone(), "0");
        assertTrue(Files.readString(out).trim().matches("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=\\*:\\d+ -ea"));

        run(command.clone(), "1");
        assertEquals(Files.readString(out).trim(), "-ea");
    }

    /**
     * join makes the runner finish before the output file or the config is read.
     */
    private static void run(String[] command, String platformIndex) throws InterruptedException {
        Thread thread = new Thread(new CustomRunner(command, platformIndex, "local", "build", "bs://app", "errors", "data.json"));
        thread.start();
        thread.join();
    }
}
