/*
 * Plays one audio file through AudioPlayer, with this activity acting as its PlaybackCallback. The
 * player reports state, position and duration through the callback, which updates the button
 * image, the seek bar and the two time labels. User drags on the seek bar go the other way, into
 * setPosition. Playback starts at the end of onCreate and is stopped in onDestroy.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvidor.videotomp3converter.videotomp3.AudioPlayer;
import com.valvidor.videotomp3converter.videotomp3.DurationFormatter;
import com.valvidor.videotomp3converter.videotomp3.PlaybackCallback;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.adapter.PlaybackControl;

import java.io.File;

/**
 * Plays the audio file of the "FilePath" extra, with play/pause, a seek bar and its times.
 */
public class videotompAudioPlayActivity extends AppCompatActivity implements PlaybackCallback {
    /**
     * The player is held as the PlaybackControl interface. The listener is set on the concrete
     * AudioPlayer before it is stored here.
     */
    PlaybackControl player;
    Button playPauseButton;
    SeekBar seekBar;
    TextView positionText;
    TextView durationText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videotompactivity_audio_play);
        String path = getIntent().getStringExtra("FilePath");
        ((TextView) findViewById(R.id.audio_name)).setText(new File(path).getName());
        playPauseButton = (Button) findViewById(R.id.play_pause);
        seekBar = (SeekBar) findViewById(R.id.mplayer_seekbar);
        positionText = (TextView) findViewById(R.id.mplayer_curpos);
        durationText = (TextView) findViewById(R.id.mplayer_maxpos);
        AudioPlayer audioPlayer = new AudioPlayer();
        // The listener is set before setPath and play, so any reports those calls make reach this
        // screen.
        audioPlayer.listener = this;
        player = audioPlayer;
        player.setPath(path);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek the player. The setProgress calls from
                // onPositionChanged also fire this method with fromUser false, and seeking on
                // those would feed the position back into the player.
                if (fromUser) {
                    player.setPosition(progress);
                    positionText.setText(DurationFormatter.formatDuration(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        player.play();
    }

    @Override
    public void onStateChanged(final int state) {
        // The update is posted to the main thread, so the button is only touched there, whichever
        // thread reports the state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Per PlaybackCallback, state 0 means playing, so the button shows the pause
                // image. Paused (1) and completed (3) show the play image.
                playPauseButton.setBackgroundResource(state == 0 ? R.drawable.pause_but1 : R.drawable.play_but1);
            }
        });
    }

    @Override
    public void onPositionChanged(final int position) {
        // The ticker thread calls this method, and views may only be changed on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(position);
                positionText.setText(DurationFormatter.formatDuration(position));
            }
        });
    }

    @Override
    public void onDurationChanged(int duration) {
        // This update is made directly, without runOnUiThread. The max is in milliseconds, like
        // the positions, so a progress of 90000 on a max of 180000 sits at the middle.
        seekBar.setMax(duration);
        durationText.setText(DurationFormatter.formatDuration(duration));
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onDestroy() {
        // The player is stopped before super.onDestroy so playback does not outlive the screen.
        player.stop();
        super.onDestroy();
    }
}
