/*
 * Runs the TestNG suite in example/testng.xml in two child JVMs at once, one for each platform
 * index "0" and "1", with each child handed to a CustomRunner on its own thread. Both children
 * send WebDriver and collector traffic to standIn's URL. After every thread has joined, it stops
 * standIn and prints the hub sessions and collector events it recorded, shortened by regexes.
 * Last, it prints the exit code that BrowserStackConfig kept.
 */
package sample;

import com.browserstack.CustomRunner;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.standin.BrowserStackStandIn;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs testng.xml once per platform, as the SDK's launcher does, against the stand-in, then prints what it recorded.
 */
public class RunOnPlatforms {

    public static void main(String[] args) throws Exception {
        BrowserStackStandIn standIn = new BrowserStackStandIn(0, "example/scan.json");
        List<Thread> runs = new ArrayList<>();
        for (String platform : new String[] {"0", "1"}) {
            // The child reuses this JVM's class path so that TestNG and the sample classes
            // resolve. The two -D values reach ShopFlow as hub.url and ObservabilityUtilityMethods
            // as browserstack.observability.url.
            String[] command = {"java", "-cp", System.getProperty("java.class.path"),
                    "-Dhub.url=" + standIn.url() + "/wd/hub", "-Dbrowserstack.observability.url=" + standIn.url(),
                    "org.testng.TestNG", "-usedefaultlisteners", "false", "example/testng.xml"};
            Thread run = new Thread(new CustomRunner(command, platform, "local-" + platform, "shop-build", "", "log", "log/data.json"));
            run.start();
            runs.add(run);
        }
        for (Thread run : runs) {
            // Every run is joined before standIn stops, so no child still talks to it after that.
            run.join();
        }
        standIn.stop();

        System.out.println("\nThe hub recorded:");
        standIn.sessions.forEach((id, log) -> {
            System.out.println("  session " + id);
            // With (?s) the dot spans newlines, so a multi-line script that starts with const or
            // return and quotes an A11Y_ name shrinks to "script A11Y_..."; any other entry prints
            // whole.
            log.forEach(entry -> System.out.println("    " + entry.replaceAll("(?s)^(const|return) .*?'(A11Y_\\w+)'.*", "script $2")));
        });
        System.out.println("The collector recorded:");
        // Each replaceAll keeps only its captured value; an event that lacks that field matches
        // nothing and prints whole in that slot.
        standIn.events.forEach(event -> System.out.println("  " + event.replaceAll(".*\"event_type\":\"(\\w+)\".*", "$1")
                + " " + event.replaceAll(".*\"name\":\"(\\w+)\".*", "$1") + " " + event.replaceAll(".*\"result\":\"(\\w+)\".*", "$1")));
        // setExitCodeList keeps only the first value it gets, so this prints the first failure
        // reported, or null when none was.
        System.out.println("First failing exit code: " + BrowserStackConfig.getInstance().getExitCodeList());
    }
}
