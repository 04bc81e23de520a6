/*
 * Plays the video at the "myvideopath" extra in a VideoView with a MediaController, and starts
 * playback as soon as the screen is created.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valvidor.videotomp3converter.videotomp3.R;

/**
 * Plays the video of the "myvideopath" extra, with the platform's playback controls.
 */
public class videotompVideoPlayActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videotompactivity_video_play);
        VideoView videoView = (VideoView) findViewById(R.id.video_player);
        MediaController controller = new MediaController(this);
        // Anchoring the controller to the VideoView places the controls over the video.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(getIntent().getStringExtra("myvideopath"));
        videoView.start();
    }
}
