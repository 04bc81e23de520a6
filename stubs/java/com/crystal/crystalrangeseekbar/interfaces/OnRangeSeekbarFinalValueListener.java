/*
 * Stand-in for the crystalrangeseekbar library, which no registry here serves: the listener that
 * CrystalRangeSeekbar calls when a thumb is let go.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
