/*
 * Robolectric tests for the mute screen, videotompVideoMuteActivity. Each test writes a short
 * media file under emulated external storage, opens the screen with Screens.launch(..., "mute")
 * and readies the video view with Screens.prepare before it drives the UI. The work runs in the
 * background, so the tests poll with Screens.idleUntil until a started activity or a toast
 * appears. Only then do they check the files in the shared `mutes` folder with TestMedia. One test
 * covers how the precise-time dialog turns typed fields into the range bar's millisecond values.
 * Another covers a file that is not a video.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.valvidor.videotomp3converter.videotomp3.FakeMediaStore;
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
    /**
     * Every input and output path in these tests sits under this emulated external storage root.
     */
    final File root = Environment.getExternalStorageDirectory();
    /**
     * This is the folder the mute job must write into. The first test reads listFiles()[0], so it
     * relies on the muted copy being the only file here.
     */
    final File mutes = new File(root, "VideoToMP3/MuteVideos");

    /**
     * The trim button doubles as the action button, and a click opens an options dialog. The
     * rdMuteVideo radio must be checked before btnOk to choose muting.
     * ShadowDialog.getLatestDialog is read straight after the click, so no other dialog may open
     * in between.
     */
    private void mute(videotompVideoMuteActivity screen) {
        screen.findViewById(R.id.trim_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.rdMuteVideo)).setChecked(true);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void theMutedCopyKeepsThePictureAndLosesTheSound() throws Exception {
        // The clip is 6 s long with AAC sound, so there is audio to strip. The folder and file
        // names contain spaces, so the run also covers paths with spaces.
        File video = TestMedia.video(new File(root, "Movies/Summer Party/clip one.mp4"), 6, "aac");
        videotompVideoMuteActivity screen = Robolectric.buildActivity(videotompVideoMuteActivity.class, Screens.launch(video, "mute")).setup().get();
        Screens.prepare(screen.findViewById(R.id.video_view), video);
        mute(screen);
        // The job signals that it is done by starting the next screen. peekNextStartedActivity
        // leaves that intent queued, so getNextStartedActivity below still returns it.
        Screens.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        File muted = mutes.listFiles()[0];
        // An empty answer for the audio streams means the copy has no audio stream left.
        assertEquals("", TestMedia.probe(muted, "-select_streams", "a", "-show_entries", "stream=codec_name"));
        // The video stream's codec is still mpeg4, so the picture is kept.
        assertEquals("mpeg4", TestMedia.probe(muted, "-select_streams", "v", "-show_entries", "stream=codec_name"));
        // The copy must match the source's 6 s to within 0.2 s, so muting does not shorten the
        // clip.
        assertEquals(TestMedia.duration(video), TestMedia.duration(muted), 0.2);
        Intent result = shadowOf(screen).getNextStartedActivity();
        // The "checkpath" extra hands the output path on to the result screen.
        assertEquals(muted.getAbsolutePath(), result.getStringExtra("checkpath"));
        // Built from that same intent, the progress screen shows its result views at once.
        videotompProgressActivity progress = Robolectric.buildActivity(videotompProgressActivity.class, result).setup().get();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.allviews).getVisibility());

        // The button stays the mute button for the next video.
        Dialog first = ShadowDialog.getLatestDialog();
        // A second press must open a fresh dialog rather than reuse the first one. The static
        // selectedOperation must still read "mute".
        screen.findViewById(R.id.trim_button).performClick();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals("mute", videotompMainActivity.selectedOperation);
    }

    /** Types one end into the precise-time dialog and presses its refresh button; returns the bar's end in ms. */
    private static int refreshEnd(Dialog dialog, videotompVideoMuteActivity screen, String seconds, String millis) {
        ((EditText) dialog.findViewById(R.id.end_time3)).setText(seconds);
        ((EditText) dialog.findViewById(R.id.end_time4)).setText(millis);
        dialog.findViewById(R.id.btnRefresh2).performClick();
        // The bar's end is read right after the click, so the refresh has to update the bar before
        // performClick returns.
        return screen.trimSeekBar.getSelectedMaxValue();
    }

    @Test
    public void thePreciseTimeDialogTakesMillisecondsEmptyFieldsAndAnEndInsideTheVideo() throws Exception {
        File video = TestMedia.video(new File(root, "Movies/lake.mp4"), 6, "aac");
        videotompVideoMuteActivity screen = Robolectric.buildActivity(videotompVideoMuteActivity.class, Screens.launch(video, "mute")).setup().get();
        Screens.prepare(screen.findViewById(R.id.video_view), video);
        screen.findViewById(R.id.accurateBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Seconds and milliseconds add up: 4 s plus 500 ms gives 4500 ms.
        assertEquals(4500, refreshEnd(dialog, screen, "4", "500"));
        // An empty milliseconds field counts as 0, so 4 s gives 4000 ms.
        assertEquals(4000, refreshEnd(dialog, screen, "4", ""));
        // An end past the video falls back to its length, shown as 0 h 0 min 6 s.
        assertEquals(6000, refreshEnd(dialog, screen, "9", "0"));
        // The over-long end is written back into the fields: seconds become 6 and minutes become
        // 0.
        assertEquals("6", ((EditText) dialog.findViewById(R.id.end_time3)).getText().toString());
        assertEquals("0", ((EditText) dialog.findViewById(R.id.end_time2)).getText().toString());

        ((EditText) dialog.findViewById(R.id.start_time_ss)).setText("1");
        ((EditText) dialog.findViewById(R.id.start_time_ms)).setText("250");
        // Start 1 s plus 250 ms gives 1250 ms on the bar's low end.
        dialog.findViewById(R.id.btnRefresh1).performClick();
        assertEquals(1250, (int) screen.trimSeekBar.getSelectedMinValue());
        ((EditText) dialog.findViewById(R.id.end_time3)).setText("5");
        ((EditText) dialog.findViewById(R.id.end_time4)).setText("");
        // OK applies the typed end of 5 s with empty milliseconds, giving 5000 ms. The start
        // refreshed earlier must stay at 1250.
        dialog.findViewById(R.id.pick_ok).performClick();
        assertEquals(1250, (int) screen.trimSeekBar.getSelectedMinValue());
        assertEquals(5000, (int) screen.trimSeekBar.getSelectedMaxValue());

        // A span from the very start is taken too.
        screen.findViewById(R.id.accurateBtn).performClick();
        // Each accurateBtn press creates a new dialog, so the latest one is fetched again.
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.start_time_ss)).setText("0");
        // A start of 0 is accepted on this screen. The end is left as the dialog opened it, and
        // the bar's end stays at 5000.
        dialog.findViewById(R.id.pick_ok).performClick();
        assertEquals(5000, (int) screen.trimSeekBar.getSelectedMaxValue());
    }

    @Test
    public void aFileThatIsNotAVideoFailsAndLeavesNoOutput() throws Exception {
        // The file has a video extension, but it holds only plain text.
        File notes = new File(root, "Movies/notes.mp4");
        notes.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(notes)) {
            writer.write("not a video");
        }
        // Storage access is granted before the screen opens the file through the media store.
        Screens.grantStorage();
        // Opened from the media store, and from the video list, the file still opens the screen.
        Intent shared = new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                FakeMediaStore.install().add(notes, false, null)));
        // The content URI must resolve to the file's real path through the fake media store row.
        assertEquals(notes.getAbsolutePath(), Robolectric.buildActivity(videotompVideoMuteActivity.class, shared).setup().get().filePath);
        // The same file is opened a second time, now by path, and is then muted.
        videotompVideoMuteActivity screen = Robolectric.buildActivity(videotompVideoMuteActivity.class, Screens.launch(notes, "mute")).setup().get();
        mute(screen);
        // The failure is reported only as a toast, so the test waits for one to appear.
        Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not process this video.", ShadowToast.getTextOfLatestToast());
        // On failure, no result screen is started, and the mute folder is either missing or empty.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(mutes.exists() && mutes.list().length > 0);
    }
}
