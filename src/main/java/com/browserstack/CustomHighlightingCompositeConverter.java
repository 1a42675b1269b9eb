/*
 * Chooses an ANSI foreground color from the level of each logback event. The logback base class
 * wraps the output of this converter's child pattern in that color code and a reset.
 */
package com.browserstack;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.color.ANSIConstants;
import ch.qos.logback.core.pattern.color.ForegroundCompositeConverterBase;

public class CustomHighlightingCompositeConverter extends ForegroundCompositeConverterBase<ILoggingEvent> {
  @Override
  protected String getForegroundColorCode(ILoggingEvent event) {
    final Level level = event.getLevel();
    switch (level.toInt()) {
      case Level.ERROR_INT: // 40000
        return ANSIConstants.BOLD + ANSIConstants.RED_FG; // Bold red
      case Level.WARN_INT: // 30000
        return ANSIConstants.BOLD + ANSIConstants.YELLOW_FG; // Bold yellow
      case Level.INFO_INT: // 20000
        return ANSIConstants.BOLD + ANSIConstants.BLUE_FG; // Bold blue
      // DEBUG, TRACE and any other level keep the terminal's own color, still in bold.
      default:
        return ANSIConstants.BOLD + ANSIConstants.DEFAULT_FG; // Default
    }
  }
}
