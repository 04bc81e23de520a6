package com.valvidor.videotomp3converter.videotomp3;

/**
 * A span that covers the whole length it is given: from 0 to length. The name is only a label.
 */
public final class TimeRange {
    public double startTime;
    public double endTime;

    public TimeRange(String name, double length) {
        this.startTime = 0;
        this.endTime = length;
    }
}
