/*
 * Robolectric tests for the audio and video players and for videotompProgressActivity, which is
 * both the progress screen and the result screen. The audio test moves the main looper's clock
 * forward with idleFor and polls until the shown position catches up. The result-screen tests set
 * the static videotompMainActivity.selectedOperation first, because that field decides which
 * player the play button opens. Other tests feed the progress screen a job broadcast and check
 * what its play button hands on. The last test checks that back during a conversion asks first,
 * then finishes the screen and stops the service.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.Screens;
import com.valvidor.videotomp3converter.videotomp3.TestMedia;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.videotompActivity.videotompActivityOutput;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Service.videotompVideoToMp3Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayersAndResultTest {
    final File root = Environment.getExternalStorageDirectory();

    /**
     * This helper reads the text of a TextView on the screen as a plain String.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lets the player's clock run, then waits for its once-a-second report to reach the screen. */
    private static void play(android.app.Activity screen, long millis, String position) throws Exception {
        // Advancing the main looper clock lets the player's delayed updates run. The position is
        // then polled as an m:ss string such as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Screens.idleUntil(() -> text(screen, R.id.mplayer_curpos).equals(position));
    }

    @Test
    public void theAudioPlayerShowsTheLengthAndThePositionAsItPlaysPausesAndSeeks() throws Exception {
        // A 6 s audio file is written where converted audio is saved.
        File tune = TestMedia.song(new File(root, "VideoToMP3/VideoTomp3/tune.mp3"), 6, 440);
        videotompAudioPlayActivity player = Robolectric.buildActivity(videotompAudioPlayActivity.class,
                new Intent().putExtra("FilePath", tune.getAbsolutePath())).setup().get();
        assertEquals("tune.mp3", text(player, R.id.audio_name));
        // The length is shown as m:ss, so 6 s reads "0:06".
        assertEquals("0:06", text(player, R.id.mplayer_maxpos));
        Button button = player.findViewById(R.id.play_pause);
        // Playback starts on open, so the toggle button already shows the pause image.
        assertEquals(R.drawable.pause_but1, shadowOf(button.getBackground()).getCreatedFromResId());
        // After 2000 ms of clock, the shown position must read "0:02".
        play(player, 2000, "0:02");

        // Pressing the button while playing pauses playback and switches to the play image.
        button.performClick();
        assertEquals(R.drawable.play_but1, shadowOf(button.getBackground()).getCreatedFromResId());
        // A layout pass gives the seek bar a width, so Screens.at can turn a fraction into a pixel
        // x.
        Screens.layout(player);
        SeekBar seek = player.findViewById(R.id.mplayer_seekbar);
        // The thumb is dragged from 35% to 60% of the bar. On a 6000 ms track, 60% is 3600 ms,
        // which is 3 whole seconds.
        Screens.drag(seek, Screens.at(seek, 0.35), Screens.at(seek, 0.6));
        assertEquals(3, seek.getProgress() / 1000);
        button.performClick();
        // Playback resumes from the seek point, so one more second shows the next second, for
        // example 3 s becomes "0:04". The "0:0" prefix holds only while that second is below 10.
        play(player, 1000, "0:0" + (seek.getProgress() / 1000 + 1));
    }

    @Test
    public void theVideoPlayerPlaysTheChosenVideo() {
        File video = TestMedia.video(new File(root, "VideoToMP3/TrimVideos/clip.mp4"), 2, "aac");
        videotompVideoPlayActivity player = Robolectric.buildActivity(videotompVideoPlayActivity.class,
                new Intent().putExtra("myvideopath", video.getAbsolutePath())).setup().get();
        VideoView view = player.findViewById(R.id.video_player);
        assertEquals(video.getAbsolutePath(), shadowOf(view).getVideoPath());
        // The player takes its path from the "myvideopath" extra and starts playing at once.
        assertTrue(view.isPlaying());
    }

    @Test
    public void theResultScreenPlaysSharesRatesAndTakesFeedback() {
        File video = TestMedia.video(new File(root, "VideoToMP3/TrimVideos/clip.mp4"), 2, "aac");
        // The static operation is set before the screen is built. With "trim", the play button
        // opens the video player with "myvideopath".
        videotompMainActivity.selectedOperation = "trim";
        videotompProgressActivity result = Robolectric.buildActivity(videotompProgressActivity.class, new Intent()
                .putExtra("checkprogress", true).putExtra("checkpath", video.getAbsolutePath())).setup().get();

        result.findViewById(R.id.playBtn).performClick();
        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(videotompVideoPlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), next.getStringExtra("myvideopath"));
        // With "mp3", the same play button opens the audio player instead.
        videotompMainActivity.selectedOperation = "mp3";
        result.findViewById(R.id.playBtn).performClick();
        assertEquals(videotompAudioPlayActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        // The list button opens the output gallery screen.
        result.findViewById(R.id.ListBtn).performClick();
        assertEquals(videotompActivityOutput.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        result.findViewById(R.id.shareBtn).performClick();
        // Sharing wraps its intent in a chooser, so the real share intent is read from
        // EXTRA_INTENT. The looper idle lets the button's work run first.
        shadowOf(result.getMainLooper()).idle();
        Intent share = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's ".provider" authority, and its path ends in
        // the file's path below storage.
        assertEquals("com.valvidor.videotomp3converter.videotomp3.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/VideoToMP3/TrimVideos/clip.mp4"));

        result.findViewById(R.id.rateBtn).performClick();
        // Rating opens the store page for the app's package through a market: URI.
        assertEquals(Uri.parse("market://details?id=com.valvidor.videotomp3converter.videotomp3"), shadowOf(result).getNextStartedActivity().getData());

        result.findViewById(R.id.feedbackBtn).performClick();
        // Feedback also goes through a chooser, and inside it is a SENDTO intent with a mailto:
        // address.
        Intent mail = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    /** A conversion's progress screen after the service's broadcast; returns the path its play button hands on. */
    private static String played(Intent result) throws Exception {
        // The screen is started without "checkprogress", with a 3000 ms total. It then waits for
        // the job's result broadcast.
        videotompProgressActivity progress = Robolectric.buildActivity(videotompProgressActivity.class,
                new Intent().putExtra("totalTime", "3000")).setup().get();
        // Setting the action on the given intent turns it into the job's completion broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(result.setAction("com.valvidor.videotomp3converter.videotomp3.videoeditorvideotomp3"));
        // The result views become visible once the broadcast has been handled.
        Screens.idleUntil(() -> progress.findViewById(R.id.allviews).getVisibility() == View.VISIBLE);
        progress.findViewById(R.id.playBtn).performClick();
        // This only returns a path while selectedOperation is "trim", since only then does play
        // open the video player with "myvideopath".
        return shadowOf(progress).getNextStartedActivity().getStringExtra("myvideopath");
    }

    @Test
    public void aFailedJobAfterASuccessfulOneHandsOnNoOutput() throws Exception {
        videotompMainActivity.selectedOperation = "trim";
        // A successful job hands on its "outputpath".
        assertEquals("/clips/earlier.mp4", played(new Intent().putExtra("success", "success").putExtra("outputpath", "/clips/earlier.mp4")));
        // The failed job comes after the successful one and gets a new screen. It must hand on an
        // empty path, not the earlier job's output.
        assertEquals("", played(new Intent().putExtra("success", "fail")));
    }

    @Test
    public void backWhileConvertingAsksBeforeItStopsTheJob() throws Exception {
        // The progress file as a finished or cancelled job leaves it: empty.
        videotompProgressActivity.clearProgressFile();
        videotompProgressActivity progress = Robolectric.buildActivity(videotompProgressActivity.class, new Intent()
                .putExtra("checkprogress", false).putExtra("totalTime", "3000")).setup().get();
        // A real one-second wait lets several polls of the progress file run.
        Thread.sleep(1000);
        assertTrue("each poll closes the file", Screens.openCount(videotompProgressActivity.getProgressFilePath()) <= 1);
        // Back only asks for confirmation, so the screen is still open until the positive button
        // is pressed.
        progress.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(!progress.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the confirm handler run before the screen is checked for finishing and the
        // service is checked as stopped.
        shadowOf(progress.getMainLooper()).idle();
        assertTrue(progress.isFinishing());
        // No converter process runs here, so none is killed (least of all pid -1, the button's id).
        assertFalse(ShadowProcess.wasKilled(DialogInterface.BUTTON_POSITIVE));
        // Confirming must stop the conversion service.
        assertEquals(videotompVideoToMp3Service.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
