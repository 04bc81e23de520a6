package com.valvidor.videotomp3converter.videotomp3;

/**
 * A named span that covers the whole length it is given: from 0 to length.
 */
public final class TimeRange {
    public String name;
    public double startTime;
    public double endTime;

    public TimeRange(String name, double length) {
        this.name = name;
        this.startTime = 0;
        this.endTime = length;
    }
}
