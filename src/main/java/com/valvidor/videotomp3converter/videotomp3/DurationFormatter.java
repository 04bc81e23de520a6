/*
 * Formats a millisecond count as h:m:ss and drops the hour part when it is zero; only the seconds
 * are zero-padded, so 3725000 gives "1:2:05" and 65000 gives "1:05".
 */
package com.valvidor.videotomp3converter.videotomp3;

public final class DurationFormatter {
  public static String formatDuration(long milliseconds) {
    final int hours = (int) (milliseconds / (1000 * 60 * 60));
    final int minutes = (int) (milliseconds % (1000 * 60 * 60) / (1000 * 60));
    final int seconds = (int) (milliseconds % (1000 * 60 * 60) % (1000 * 60) / 1000);
    String hoursAndMinutes = (hours > 0 ? hours + ":" : "") + minutes + ":";
    return hoursAndMinutes + (seconds < 10 ? "0" + seconds : "" + seconds);
  }
}
