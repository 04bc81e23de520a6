/*
 * The filter builds the text that an edit would produce. Returning null accepts the edit as typed;
 * returning an empty string drops the inserted text.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects an edit when the resulting text parses to a number above the maximum.
 */
public final class MaxIntegerInputFilter implements InputFilter {
  private int maxValue;
  private int reserved = 0;

  public MaxIntegerInputFilter(final int max) {
    maxValue = max;
  }

  @Override
  public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    int result;

    try {
      String replacement = source.subSequence(start, end).toString();
      // With a maximum of 100 and "10" already entered, typing "5" at the end gives "105", which
      // is rejected. Text that does not parse, such as an empty field after a deletion, is let
      // through.
      String newVal = dest.toString().substring(0, dstart) + replacement + dest.toString().substring(dend, dest.toString().length());
      result = Integer.parseInt(newVal);

      return result <= maxValue
          ? null
          : "";
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
