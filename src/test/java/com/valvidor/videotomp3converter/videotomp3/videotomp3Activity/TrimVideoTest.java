/*
 * Robolectric tests for VideoTrimedActivity. The @Before method writes a 6 s park.mp4, opens the
 * trim screen, readies its video view and lays it out so the range bar has pixels to drag across.
 * trim() runs the whole job: the trim button queues a service intent and a progress activity, and
 * the test builds both and runs the service's start command itself. It then waits for the result
 * views and returns the newest file in TrimVideos. The fields `video` and `screen` are shared by
 * setup, helpers and tests, and the first test replaces `screen` with a fresh one partway through.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valvidor.videotomp3converter.videotomp3.FakeMediaStore;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.Screens;
import com.valvidor.videotomp3converter.videotomp3.TestMedia;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Service.videotompVideoToMp3Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrimVideoTest {
    final File root = Environment.getExternalStorageDirectory();
    /**
     * Trimmed copies land in this folder, and trim() and the file-count check both read it.
     */
    final File trims = new File(root, "VideoToMP3/TrimVideos");
    File video;
    VideoTrimedActivity screen;

    @Before
    public void openTheTrimScreen() throws Exception {
        video = TestMedia.video(new File(root, "Movies/park.mp4"), 6, "aac");
        screen = Robolectric.buildActivity(VideoTrimedActivity.class, Screens.launch(video, "trim")).setup().get();
        Screens.prepare(screen.findViewById(R.id.video_view), video);
        // Without a layout pass the bar has no width, and Screens.at could not map fractions to x
        // positions.
        Screens.layout(screen);
    }

    /** Presses trim, runs the job and returns the newest file in TrimVideos. */
    private File trim() throws Exception {
        screen.findViewById(R.id.trim_button).performClick();
        // Robolectric only records started services, so the job intent is taken here and its start
        // command is run by hand below.
        Intent job = shadowOf(screen).getNextStartedService();
        videotompProgressActivity progress = Robolectric.buildActivity(videotompProgressActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        Robolectric.buildService(videotompVideoToMp3Service.class, job).create().startCommand(0, 1);
        Screens.idleUntil(() -> progress.findViewById(R.id.allviews).getVisibility() == View.VISIBLE);
        // The result screen's title marks the output as a saved video.
        assertEquals("My Saved VIDEO", progress.getSupportActionBar().getTitle());
        File[] files = trims.listFiles();
        // The list is sorted newest first, so index 0 is the copy this call just made.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files[0];
    }

    private Dialog accurateTime(String start, String end) {
        screen.findViewById(R.id.accurateBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The start and end, each "hh:mm:ss", are joined and split into six parts in field order.
        // For example "00:00:01" and "00:00:04" give 00, 00, 01, 00, 00, 04. Each argument must
        // have exactly three parts.
        int[] fields = {R.id.start_time_hh, R.id.start_time_mm, R.id.start_time_ss, R.id.end_time1, R.id.end_time2, R.id.end_time3};
        String[] values = (start + ":" + end).split(":");
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        // Cleared milliseconds count as none.
        ((EditText) dialog.findViewById(R.id.start_time_ms)).setText("");
        ((EditText) dialog.findViewById(R.id.end_time4)).setText("");
        // OK checks the span and applies it to the bar, or shows a toast if the span is refused.
        dialog.findViewById(R.id.pick_ok).performClick();
        return dialog;
    }

    @Test
    public void aSpanChosenOnTheBarOrInTheDialogIsCopiedIntoTrimVideos() throws Exception {
        // The range bar is the first child of seekLayout.
        View bar = ((ViewGroup) screen.findViewById(R.id.seekLayout)).getChildAt(0);
        // The start thumb moves from 0 to 2/6 of the bar, which is 2 s. The end thumb moves from
        // the far end to 5/6, which is 5 s. That leaves a 3 s span.
        Screens.drag(bar, Screens.at(bar, 0), Screens.at(bar, 2 / 6.0));
        Screens.drag(bar, Screens.at(bar, 1), Screens.at(bar, 5 / 6.0));
        File dragged = trim();
        assertEquals(3.0, TestMedia.duration(dragged), 0.3);
        assertEquals("mpeg4", TestMedia.probe(dragged, "-select_streams", "v", "-show_entries", "stream=codec_name"));

        // A fresh screen is opened for the dialog case, so the dragged span cannot carry over.
        screen = Robolectric.buildActivity(VideoTrimedActivity.class, Screens.launch(video, "trim")).setup().get();
        Screens.prepare(screen.findViewById(R.id.video_view), video);
        // From 1 s to 4 s gives a 3 s copy. There are now two files in TrimVideos.
        accurateTime("00:00:01", "00:00:04");
        assertEquals(3.0, TestMedia.duration(trim()), 0.3);
        assertEquals(2, trims.list().length);

        // A quick drag of the end to 1.4 s right after the dialog keeps one second from the typed start.
        Screens.layout(screen);
        bar = ((ViewGroup) screen.findViewById(R.id.seekLayout)).getChildAt(0);
        // Hand-built touch events 10 ms apart drag the end thumb quickly from 4 s to 1.4 s.
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Screens.at(bar, 4 / 6.0), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, Screens.at(bar, 1.4 / 6), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, Screens.at(bar, 1.4 / 6), y, 0));
        // The start stays at the typed 1 s. The end is held at 2 s instead of 1.4 s, keeping a
        // one-second gap.
        assertEquals("00:00:01", ((TextView) screen.findViewById(R.id.left_pointer)).getText().toString());
        assertEquals("00:00:02", ((TextView) screen.findViewById(R.id.right_pointer)).getText().toString());
    }

    @Test
    public void aSharedVideoWithoutAFilePathIsCopiedAndOpened() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The media store row gets its "_data" path cleared and its content served as a stream.
        // This forces the screen to read the video through the content resolver.
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FakeMediaStore.install().add(video, false, null));
        ContentValues noPath = new ContentValues();
        noPath.putNull("_data");
        resolver.update(uri, noPath, null, null);
        shadowOf(resolver).registerInputStream(uri, new FileInputStream(video));
        VideoTrimedActivity opened = Robolectric.buildActivity(VideoTrimedActivity.class, new Intent().setData(uri)).setup().get();
        // The copy is named after the source file and saved in the app's private files folder. It
        // must be as long as the source.
        File copy = new File(opened.getFilesDir(), "park.mp4");
        assertEquals(copy.getAbsolutePath(), opened.videoPath);
        assertEquals(video.length(), copy.length());
    }

    @Test
    public void theDialogRefusesAZeroStartAndEqualEnds() {
        // Unlike the mute screen, this dialog refuses a start of 0. It also refuses a start equal
        // to the end, such as 3 s to 3 s, and each refusal shows a toast.
        accurateTime("00:00:00", "00:00:04");
        assertEquals("Starting Time Can not be Zero", ShadowToast.getTextOfLatestToast());
        accurateTime("00:00:03", "00:00:03");
        assertEquals("Starting and ending Time can't be Same", ShadowToast.getTextOfLatestToast());
    }
}
