/*
 * Wraps one MediaPlayer behind PlaybackControl and pushes its state to a PlaybackCallback. setPath
 * must come first: it creates the player when none exists, loads and prepares the source, then
 * reports its duration and a position of 0. play starts playback and reports the position once per
 * second from a single-thread scheduler. The progress task skips its report while the player is
 * not playing. Completion and stop both shut that scheduler down, and stop also releases the
 * player, so the next setPath builds a new one.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.media.MediaPlayer;

import com.valvidor.videotomp3converter.videotomp3.adapter.PlaybackControl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class AudioPlayer implements PlaybackControl {

  /**
   * Null until setPath and again after stop; every other method does nothing while it is null.
   */
  MediaPlayer player;
  private String dataSource;
  /**
   * May be null, and every callback checks for that. Position reports from the progress task
   * arrive on the scheduler's thread.
   */
  public PlaybackCallback listener;
  Runnable progressTask;
  ScheduledExecutorService executor;

  public AudioPlayer() {
  }

  @Override
  public final void setPath(String audioUri) {

    this.dataSource = audioUri;

    if (player == null) {
      player = new MediaPlayer();
      // Registered once per MediaPlayer, so a player reused by a later setPath keeps it.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
          if (executor != null) {
            executor.shutdownNow();
            executor = null;
            progressTask = null;
            if (listener != null) {
              listener.onPositionChanged(0);
            }
          }
          if (listener != null) {
            // The state codes sent to the listener are 0 after start, 1 after pause and 3 on
            // completion.
            listener.onStateChanged(3);
            listener.onCompleted();
          }
        }
      });
    }

    // Load errors are not reported. The duration is read and sent to the listener either way.
    // The reset lets a reused player take the new source.
    try {
      player.reset();
      player.setDataSource(dataSource);
    } catch (Exception ignored) {

    }
    try {
      player.prepare();
    } catch (Exception ignored) {

    }
    int duration = player.getDuration();
    if (listener != null) {
      listener.onDurationChanged(duration);
      listener.onPositionChanged(0);
    }
  }


  @Override
  public final void pause() {
    if (player != null && player.isPlaying()) {
      player.pause();
      if (listener != null) {
        listener.onStateChanged(1);
      }
    }
  }

  @Override
  public final void play() {
    if (player != null && !player.isPlaying()) {
      player.start();
      if (listener != null) {
        listener.onStateChanged(0);
      }
      // The executor and progress task are kept across pauses and rebuilt only after completion
      // or stop clears them; the task is scheduled once, when it is built.
      if (executor == null) {
        executor = Executors.newSingleThreadScheduledExecutor();
      }
      if (progressTask == null) {
        // Reports the current position once per second while playing.
        progressTask = new Runnable() {
          @Override
          public final void run() {
            if (player != null && player.isPlaying()) {
              int currentPosition = player.getCurrentPosition();
              if (listener != null) {
                listener.onPositionChanged(currentPosition);
              }
            }
          }
        };
        // The initial delay is zero, so the first position report comes at once.
        executor.scheduleAtFixedRate(progressTask, 0L, 1000L, TimeUnit.MILLISECONDS);
      }
    }
  }

  @Override
  public final void stop() {
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
      progressTask = null;
    }
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public final void setPosition(int milliseconds) {
    if (player != null) {
      player.seekTo(milliseconds);
    }
  }

  @Override
  public final boolean isPlaying() {
    return player != null && player.isPlaying();
  }
}
