/*
 * Stand-in for the crystalrangeseekbar library, which no registry here serves: the listener that
 * CrystalRangeSeekbar calls while a thumb moves.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
