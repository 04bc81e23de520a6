package com.valvidor.videotomp3converter.videotomp3.videotomp3seekbar;

import android.content.Context;
import android.graphics.Color;

/**
 * The bar laid over a RangeSeekBar to show the span being played. The screens disable it, so
 * touches pass to the bar beneath.
 */
public class RangeHighlightBar<T extends Number> extends RangeSeekBar<T> {

    public RangeHighlightBar(T absoluteMin, T absoluteMax, Context context) {
        super(absoluteMin, absoluteMax, context);
        rangeColor = Color.rgb(0xFF, 0xB3, 0x00);
    }
}
