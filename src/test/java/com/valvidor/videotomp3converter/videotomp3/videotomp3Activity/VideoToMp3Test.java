/*
 * Robolectric tests for VideoToMp3Activity, which extracts sound from a video. The open() helper
 * launches the screen in "mp3" mode and readies its player. accurateTime() sets the span through
 * the dialog. convert() fills the export dialog, follows the chain from
 * Video_To_Mp3_ProcessActivity to the service and the progress screen, and runs the service by
 * hand. The results are checked in VideoToMP3/VideoTomp3 for duration, codec, tags and bitrate.
 * Other tests cover the copy-to-m4a entry, a start after the end, storage allowed in settings
 * after a refusal, and a video with no sound.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.Screens;
import com.valvidor.videotomp3converter.videotomp3.TestMedia;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Service.videotompVideoToMp3Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoToMp3Test {
    final File root = Environment.getExternalStorageDirectory();

    private VideoToMp3Activity open(File video) throws Exception {
        Intent intent = Screens.launch(video, "mp3");
        VideoToMp3Activity screen = Robolectric.buildActivity(VideoToMp3Activity.class, intent).setup().get();
        Screens.prepare(screen.findViewById(R.id.video_view), video);
        return screen;
    }

    /** Types a span into the accurate-time dialog, sets each end and presses OK. */
    private static void accurateTime(VideoToMp3Activity screen, String startSeconds, String endSeconds) {
        screen.findViewById(R.id.accurateBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.end_time3)).setText(endSeconds);
        dialog.findViewById(R.id.btnRefresh2).performClick();
        ((EditText) dialog.findViewById(R.id.start_time_ss)).setText(startSeconds);
        dialog.findViewById(R.id.btnRefresh1).performClick();
        dialog.findViewById(R.id.pick_ok).performClick();
    }

    /** Presses convert, fills the dialog and presses OK; runs the job and returns the progress screen. */
    private videotompProgressActivity convert(VideoToMp3Activity screen, String name, int quality) throws Exception {
        // On this screen the trim button opens the export dialog with the name, tag, format and
        // quality fields.
        screen.findViewById(R.id.trim_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.cf_filename)).setText(name);
        ((EditText) dialog.findViewById(R.id.title)).setText("Sea Song");
        ((EditText) dialog.findViewById(R.id.artist)).setText("The Waves");
        ((EditText) dialog.findViewById(R.id.album)).setText("Shore");
        Spinner formats = dialog.findViewById(R.id.spinner1);
        // The last format entry is chosen, and the first test expects it to produce an .mp3.
        formats.setSelection(formats.getCount() - 1);
        ((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(quality);
        // The looper idle lets the spinners' selection callbacks run before OK reads them.
        shadowOf(screen.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK, the idle lets the screen queue Video_To_Mp3_ProcessActivity.
        shadowOf(screen.getMainLooper()).idle();

        Video_To_Mp3_ProcessActivity process = Robolectric.buildActivity(Video_To_Mp3_ProcessActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // That screen starts both the service and the progress screen, so both intents are taken
        // from it.
        Intent job = shadowOf(process).getNextStartedService();
        Intent progressIntent = shadowOf(process).getNextStartedActivity();
        // The total is the span in milliseconds. From 1 s to 4 s that is 3000, the only span
        // convert() is used with.
        assertEquals("3000", progressIntent.getStringExtra("totalTime"));
        videotompProgressActivity progress = Robolectric.buildActivity(videotompProgressActivity.class, progressIntent).setup().get();
        Robolectric.buildService(videotompVideoToMp3Service.class, job).create().startCommand(0, 1);
        Screens.idleUntil(() -> progress.findViewById(R.id.allviews).getVisibility() == View.VISIBLE);
        return progress;
    }

    @Test
    public void theChosenSpanBecomesAnMp3WithTheTypedNameTagsAndQuality() throws Exception {
        // The source's sound is already MP3, so the output's codec and bitrate can be checked.
        File video = TestMedia.video(new File(root, "Movies/sea.mp4"), 6, "libmp3lame");
        VideoToMp3Activity screen = open(video);
        accurateTime(screen, "01", "04");
        // The player prepares again when the screen comes back; the span stays.
        Screens.prepare(screen.findViewById(R.id.video_view), video);
        // The name is typed without an extension, and the .mp3 extension is added to the saved
        // file.
        videotompProgressActivity progress = convert(screen, "seaside", 12);

        File mp3 = new File(root, "VideoToMP3/VideoTomp3/seaside.mp3");
        assertEquals(3.0, TestMedia.duration(mp3), 0.2);
        assertEquals("mp3", TestMedia.probe(mp3, "-show_entries", "stream=codec_name"));
        assertEquals("Sea Song", TestMedia.probe(mp3, "-show_entries", "format_tags=title"));
        assertEquals("The Waves", TestMedia.probe(mp3, "-show_entries", "format_tags=artist"));
        assertEquals("Shore", TestMedia.probe(mp3, "-show_entries", "format_tags=album"));
        // Quality index 12 must be labelled "256k_CBR", and the file must really be encoded at
        // 256000 bit/s.
        assertEquals("256k_CBR", VideoToMp3Activity.bitrateLabel((short) 12));
        assertEquals(256000, Integer.parseInt(TestMedia.probe(mp3, "-show_entries", "stream=bit_rate")));
        // The title marks the output as saved audio, unlike the trim screen's video title.
        assertEquals("My Saved AUDIO", progress.getSupportActionBar().getTitle());
    }

    @Test
    public void theCopyEntryKeepsAacSoundInAnM4a() throws Exception {
        File video = TestMedia.video(new File(root, "Movies/talk.mp4"), 6, "aac");
        VideoToMp3Activity screen = open(video);
        accurateTime(screen, "01", "04");
        screen.findViewById(R.id.trim_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.cf_filename)).setText("talk");
        // Entry 0 is the copy option and is selected by default, so pressing OK without touching
        // the spinner keeps it.
        assertEquals(" Copy  (m4a)", ((Spinner) dialog.findViewById(R.id.spinner1)).getItemAtPosition(0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(screen.getMainLooper()).idle();
        Video_To_Mp3_ProcessActivity process = Robolectric.buildActivity(Video_To_Mp3_ProcessActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        Intent job = shadowOf(process).getNextStartedService();
        videotompProgressActivity progress = Robolectric.buildActivity(videotompProgressActivity.class,
                shadowOf(process).getNextStartedActivity()).setup().get();
        Robolectric.buildService(videotompVideoToMp3Service.class, job).create().startCommand(0, 1);
        Screens.idleUntil(() -> progress.findViewById(R.id.allviews).getVisibility() == View.VISIBLE);

        File m4a = new File(root, "VideoToMP3/VideoTomp3/talk.m4a");
        // Copying keeps the source's AAC stream in an .m4a file cut to the 3 s span.
        assertEquals("aac", TestMedia.probe(m4a, "-show_entries", "stream=codec_name"));
        assertEquals(3.0, TestMedia.duration(m4a), 0.2);
    }

    @Test
    public void theAccurateTimeDialogRefusesAStartAfterTheEnd() throws Exception {
        File video = TestMedia.video(new File(root, "Movies/sea.mp4"), 6, "libmp3lame");
        VideoToMp3Activity screen = open(video);
        // A start of 5 s after an end of 2 s is refused with the err_start_less_end message.
        accurateTime(screen, "05", "02");
        assertEquals(screen.getString(R.string.err_start_less_end), ShadowToast.getTextOfLatestToast());
        // The end was already applied at 2 s, but the refused start leaves the low pointer at 0.
        assertEquals("00:00:00", ((TextView) screen.findViewById(R.id.left_pointer)).getText().toString());
        assertEquals("00:00:02", ((TextView) screen.findViewById(R.id.right_pointer)).getText().toString());
    }

    @Test
    public void storageAllowedInSettingsAfterARefusalOpensTheVideo() throws Exception {
        File video = TestMedia.video(new File(root, "Movies/sea.mp4"), 6, "libmp3lame");
        Intent intent = Screens.launch(video, "mp3");
        String[] storage = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // Both storage permissions are refused before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        ActivityController<VideoToMp3Activity> controller = Robolectric.buildActivity(VideoToMp3Activity.class, intent).setup();
        // This discards whatever the screen started during setup, so the later read sees only the
        // settings intent.
        shadowOf(controller.get()).getNextStartedActivity();
        // The request code 124 is passed with -1 for both permissions, which is PERMISSION_DENIED.
        // This makes the screen show its explanation dialog.
        controller.get().onRequestPermissionsResult(124, storage, new int[]{-1, -1});
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(controller.get().getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        Screens.grantStorage();
        // After storage is granted, pausing and resuming makes the screen load the video. This
        // shows up as a prepared listener on the view.
        controller.pause().resume();
        assertNotNull(shadowOf((VideoView) controller.get().findViewById(R.id.video_view)).getOnPreparedListener());
    }

    @Test
    public void aVideoWithNoSoundIsRefused() throws Exception {
        // A null audio codec makes a 3 s video with no sound track.
        File video = TestMedia.video(new File(root, "Movies/silent.mp4"), 3, null);
        VideoToMp3Activity screen = open(video);
        // Pressing convert only shows a toast. It opens no dialog or screen and leaves the audio
        // folder missing or empty.
        screen.findViewById(R.id.trim_button).performClick();
        assertEquals("No Audio found in this Video.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(new File(root, "VideoToMP3/VideoTomp3").exists() && new File(root, "VideoToMP3/VideoTomp3").list().length > 0);
    }
}
