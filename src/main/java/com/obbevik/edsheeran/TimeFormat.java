/*
 * Formats milliseconds as m:ss, or h:mm:ss from one hour up, dropping partial seconds; for
 * example, 3725000 gives 1:02:05.
 */
package com.obbevik.edsheeran;

import java.util.Locale;

public final class TimeFormat {

  private TimeFormat() {
  }

  public static String format(int millis) {
    int seconds = millis / 1000;
    if (seconds >= 3600) {
      return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
