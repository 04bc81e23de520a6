package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.RadioButton;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.Screens;
import com.valvidor.videotomp3converter.videotomp3.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class MuteVideoTest {
    final File root = Environment.getExternalStorageDirectory();
    final File mutes = new File(root, "VideoToMP3/MuteVideos");

    private void mute(videotompVideoMuteActivity screen) {
        screen.findViewById(R.id.trim_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.rdMuteVideo)).setChecked(true);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void theMutedCopyKeepsThePictureAndLosesTheSound() throws Exception {
        File video = TestMedia.video(new File(root, "Movies/Summer Party/clip one.mp4"), 6, "aac");
        videotompVideoMuteActivity screen = Robolectric.buildActivity(videotompVideoMuteActivity.class, Screens.launch(video, "mute")).setup().get();
        Screens.prepare(screen.findViewById(R.id.video_view), video);
        mute(screen);
        Screens.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        File muted = mutes.listFiles()[0];
        assertEquals("", TestMedia.probe(muted, "-select_streams", "a", "-show_entries", "stream=codec_name"));
        assertEquals("mpeg4", TestMedia.probe(muted, "-select_streams", "v", "-show_entries", "stream=codec_name"));
        assertEquals(TestMedia.duration(video), TestMedia.duration(muted), 0.2);
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(muted.getAbsolutePath(), result.getStringExtra("checkpath"));
        videotompProgressActivity progress = Robolectric.buildActivity(videotompProgressActivity.class, result).setup().get();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.allviews).getVisibility());
    }

    @Test
    public void aFileThatIsNotAVideoFailsAndLeavesNoOutput() throws Exception {
        File notes = new File(root, "Movies/notes.mp4");
        notes.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(notes)) {
            writer.write("not a video");
        }
        Screens.grantStorage();
        Intent intent = new Intent().putExtra("videouri", notes.getAbsolutePath()).putExtra("audiocodec", "mp3");
        videotompVideoMuteActivity screen = Robolectric.buildActivity(videotompVideoMuteActivity.class, intent).setup().get();
        mute(screen);
        Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not process this video.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(mutes.exists() && mutes.list().length > 0);
    }
}
