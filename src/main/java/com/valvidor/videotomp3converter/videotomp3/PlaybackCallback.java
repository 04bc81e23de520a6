package com.valvidor.videotomp3converter.videotomp3;

/**
 * What AudioPlayer reports: state 0 playing, 1 paused, 3 completed; positions and durations in
 * milliseconds. onPositionChanged is also called from the player's ticker thread.
 */
public interface PlaybackCallback {

    void onStateChanged(int state);

    void onPositionChanged(int position);

    void onDurationChanged(int duration);

    void onCompleted();
}
