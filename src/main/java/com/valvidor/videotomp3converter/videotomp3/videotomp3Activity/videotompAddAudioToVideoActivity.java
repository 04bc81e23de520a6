/*
 * Sends a video through the song picker and on to one of three preview screens. onCreate passes
 * the "myaudiopath" extra as videoUri to videotompAddAudioActivity under request code 627.
 * onActivityResult reads the returned operation and forwards the video, the song and its title to
 * the matching preview.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Takes the video chosen for "add a song": the song list picks and cuts the song, then the
 * preview of the chosen mode makes the video.
 */
public class videotompAddAudioToVideoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker is launched only on a fresh start. After a recreation it is already open, and
        // launching it again would stack a second one.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, videotompAddAudioActivity.class);
            intent.putExtra("videoUri", getIntent().getStringExtra("myaudiopath"));
            startActivityForResult(intent, 627);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 627 && resultCode == RESULT_OK) {
            String operation = data.getStringExtra("operation");
            Class<?> preview = videotompPreviewAddSelectedAudioActivity.class;
            // Comparing from the literal keeps a null operation from throwing. "multiple" picks
            // the original-plus-song preview and "segment" picks the part-of-video preview.
            // Anything else, null included, keeps the plain add preview.
            if ("multiple".equalsIgnoreCase(operation)) {
                preview = videotompPreviewOriginalPlusSelectedAudioActivity.class;
            } else if ("segment".equalsIgnoreCase(operation)) {
                preview = videotompPreviewAddAudioToSelectedVideoPartActivity.class;
            }
            Intent intent = new Intent(this, preview);
            intent.putExtra("videoUri", data.getStringExtra("videoUri"));
            intent.putExtra("audioUri", data.getStringExtra("audioUri"));
            intent.putExtra("audioTitle", data.getStringExtra("audioTitle"));
            startActivity(intent);
        }
        // finish runs on every result, a cancel or a different request code included, so this
        // screen never stays behind a preview.
        finish();
    }
}
