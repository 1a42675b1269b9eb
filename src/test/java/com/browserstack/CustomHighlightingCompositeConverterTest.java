/*
 * Checks the "console" appender configured on the stdoutPrinter logger: for each level, the
 * rendered line must be wrapped in that level's ANSI colour code. The root logger must also stay
 * free of events while the layouts are built.
 */
package com.browserstack;

import static org.testng.Assert.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.read.ListAppender;

import java.util.Map;

import org.slf4j.LoggerFactory;
import org.testng.annotations.Test;

public class CustomHighlightingCompositeConverterTest {

    @Test
    public void consoleLinesColourTheirLevel() {
        Logger stdoutPrinter = (Logger) LoggerFactory.getLogger("stdoutPrinter");
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(logged);
        // The encoder is taken from the configured appender. If logback has no appender named
        // "console" on this logger, getEncoder is called on null and the test fails there.
        PatternLayoutEncoder encoder = (PatternLayoutEncoder) ((OutputStreamAppender<ILoggingEvent>) stdoutPrinter.getAppender("console")).getEncoder();
        Map.of(Level.ERROR, "1;31", Level.WARN, "1;33", Level.INFO, "1;34", Level.DEBUG, "1;39").forEach((level, colour) -> {
            LoggingEvent event = new LoggingEvent();
            event.setLevel(level);
            event.setMessage("message");
            // For INFO the expected text is ESC[1;34m, then "INFO " padded to five characters,
            // then ESC[0;39m, a space, "message" and the platform line separator.
            assertEquals(encoder.getLayout().doLayout(event),
                    "\u001B[" + colour + "m" + String.format("%-5s", level) + "\u001B[0;39m message" + System.lineSeparator());
        });
        // doLayout only formats the event and never logs it, so the appender on the root logger
        // must still hold nothing.
        assertEquals(logged.list.size(), 0);
    }
}
