/*
 * Abstracts media playback: start, pause, stop, query state, seek, and choose a source path.
 */
package com.valvidor.videotomp3converter.videotomp3.adapter;

public interface PlaybackControl {

    void play();

    void pause();

    void stop();

    boolean isPlaying();

    void setPosition(int position);

    void setPath(String path);
}
