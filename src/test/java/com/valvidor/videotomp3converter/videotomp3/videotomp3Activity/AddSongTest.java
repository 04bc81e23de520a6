/*
 * End-to-end tests of adding a song to a video under Robolectric, using real files made and
 * measured by ffmpeg and ffprobe. Setup fills FakeMediaStore with two songs and a video.
 * chooseSong then drives the launcher intent, the song list, the range bar, CutSongForPreview and
 * the mode dialog, and hands the result back to the first screen, whose next intent opens one of
 * three previews. make presses done, runs AddExternalAudio and returns the output. Outputs are
 * judged by duration, codec and mean volume against the LOUD and QUIET levels of the generated
 * media.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.elvania.ffmpeg.AddExternalAudio;
import com.elvania.ffmpeg.CutSongForPreview;
import com.valvidor.videotomp3converter.videotomp3.FakeMediaStore;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.Screens;
import com.valvidor.videotomp3converter.videotomp3.TestMedia;
import com.valvidor.videotomp3converter.videotomp3.videotompWindowedSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AddSongTest {
    /**
     * ffmpeg's sine level, which is the loud part of loudMiddleSong and the whole of song().
     */
    static final double LOUD = -21.5;
    /**
     * The level of a tone scaled by 0.1, as in quietVideo's sound and loudMiddleSong's quiet
     * parts.
     */
    static final double QUIET = -41.1;
    final File root = Environment.getExternalStorageDirectory();
    final File outputs = new File(root, "VideoToMP3/AddAudioToVideo");
    File video;
    File song;
    FakeMediaStore store;

    @Before
    public void twoSongsAndAVideo() {
        // The store is installed before the media is added, so each add lands in this test's
        // table.
        store = FakeMediaStore.install();
        video = TestMedia.quietVideo(new File(root, "Movies/garden.mp4"), 6);
        song = TestMedia.loudMiddleSong(new File(root, "Music/Morning.mp3"), 8);
        store.add(song, true, "Birds");
        store.add(TestMedia.song(new File(root, "Music/Evening.mp3"), 5, 660), true, "Crickets");
        store.add(video, false, null);
        // The device's player and retriever read the 2 s cut that CutSongForPreview makes.
        String cut = new File(root, "VideoToMP3/AddAudioToVideo/.temp/AdToV1.mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cut), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaMetadataRetriever.addMetadata(cut, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // A device's player refuses to start unprepared; so does the one that checks the cut, off the main thread.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Only players created off the main thread assert on invalid states; players on the
            // main thread keep the shadow's default.
            if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
    }

    /**
     * Layout runs first so that the RecyclerView has bound its rows; a position with no bound row
     * gives null.
     */
    private static RecyclerView.ViewHolder row(Activity screen, int position) {
        Screens.layout(screen);
        return ((RecyclerView) screen.findViewById(R.id.recycler_allSongs)).findViewHolderForAdapterPosition(position);
    }

    /** From the video through the song list: cuts 1 s..3 s of the song and picks the mode; returns the preview's intent. */
    private Intent chooseSong(int modeButton) throws Exception {
        // The operation "addmp3tovideo" makes the first screen start the song list at once, and
        // the list's intent is read next.
        ActivityController<videotompAddAudioToVideoActivity> start =
                Robolectric.buildActivity(videotompAddAudioToVideoActivity.class, Screens.launch(video, "addmp3tovideo")).setup();
        Intent songListIntent = shadowOf(start.get()).getNextStartedActivity();
        videotompAddAudioActivity songs = Robolectric.buildActivity(videotompAddAudioActivity.class, songListIntent).setup().get();
        RecyclerView list = songs.findViewById(R.id.recycler_allSongs);
        // Only the two audio rows count; the video is filtered out by media type.
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) songs.findViewById(R.id.edit_query)).setText("morn");
        shadowOf(songs.getMainLooper()).idle();
        // "morn" matches only "Morning", so row 0 is the 8 s song with the loud seconds 1 to 3.
        assertEquals(1, list.getAdapter().getItemCount());

        row(songs, 0).itemView.findViewById(R.id.inflate_allsong_row).performClick();
        View bar = row(songs, 0).itemView.findViewById(R.id.rangeSeekbar);
        assertEquals(View.VISIBLE, row(songs, 0).itemView.findViewById(R.id.linear_seek).getVisibility());
        // On the 8 s song, 1/8 of the bar is 1 s for the left thumb, and 3/8 is 3 s for the right
        // thumb: the 2 s loud part.
        Screens.drag(bar, Screens.at(bar, 0), Screens.at(bar, 1 / 8.0));
        Screens.drag(bar, Screens.at(bar, 1), Screens.at(bar, 3 / 8.0));
        row(songs, 0).itemView.findViewById(R.id.linear_add_audio).performClick();
        // startCommand only starts the service's work, so the dialog is awaited by polling the
        // looper.
        Robolectric.buildService(CutSongForPreview.class, shadowOf(songs).getNextStartedService()).create().startCommand(0, 1);
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup) != null);

        Dialog modes = ShadowDialog.getLatestDialog();
        ((RadioButton) modes.findViewById(modeButton)).setChecked(true);
        modes.findViewById(R.id.btn_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(songs).getResultCode());
        Intent chosen = shadowOf(songs).getResultIntent();
        // The 2 s cut, repeated to cover the 6 s video.
        assertEquals(6.0, TestMedia.duration(TestMedia.register(new File(chosen.getStringExtra("audioUri")))), 0.2);
        assertEquals("Morning", chosen.getStringExtra("audioTitle"));
        // The first screen receives the song as if the list had returned, and it answers by
        // starting the preview.
        shadowOf(start.get()).receiveResult(songListIntent, Activity.RESULT_OK, chosen);
        return shadowOf(start.get()).getNextStartedActivity();
    }

    /** Presses done on the preview, runs the service and returns the output the result screen opens on. */
    private File make(Activity preview) throws Exception {
        preview.findViewById(R.id.btn_done).performClick();
        Robolectric.buildService(AddExternalAudio.class, shadowOf(preview).getNextStartedService()).create().startCommand(0, 1);
        // The service works off the main thread, so the looper is polled until the preview starts
        // its next screen.
        Screens.idleUntil(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent result = shadowOf(preview).getNextStartedActivity();
        assertEquals(videotompProgressActivity.class.getName(), result.getComponent().getClassName());
        // The output path is read from the progress screen's "checkpath" extra.
        return new File(result.getStringExtra("checkpath"));
    }

    @Test
    public void singleReplacesTheVideosSoundWithTheCutSong() throws Exception {
        Intent intent = chooseSong(R.id.radioButton1);
        ActivityController<videotompPreviewAddSelectedAudioActivity> screen = Robolectric.buildActivity(videotompPreviewAddSelectedAudioActivity.class, intent).setup();
        videotompPreviewAddSelectedAudioActivity preview = screen.get();
        // This fires the view's prepared listener with a real prepared player, as a loaded video
        // would.
        Screens.prepare(preview.findViewById(R.id.videoView1), video);
        File out = make(preview);
        // Polls that found no progress line closed the file too; the closed screen stops its updater and player.
        assertEquals(0, Screens.openCount(AddExternalAudio.getProgressFilePath()));
        screen.destroy();
        // The updater is checked after destroy, so a callback still queued would fail here.
        assertFalse(preview.handler.hasCallbacks(preview.progressUpdater));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview.audioPlayer).getState());
        assertEquals(outputs, out.getParentFile());
        assertEquals("mpeg4", TestMedia.probe(out, "-select_streams", "v", "-show_entries", "stream=codec_name"));
        // The whole 6 s is at the loud level: the 2 s loud cut repeats three times and the quiet
        // sound of the video is gone.
        assertEquals(LOUD, TestMedia.meanVolume(out, 0, 6), 1.5);
        assertEquals(6.0, TestMedia.duration(out), 0.3);
    }

    @Test
    public void multipleMixesTheSongAndTheVideosSoundAtTheSlidersShare() throws Exception {
        Intent intent = chooseSong(R.id.radioButton2);
        ActivityController<videotompPreviewOriginalPlusSelectedAudioActivity> screen = Robolectric.buildActivity(videotompPreviewOriginalPlusSelectedAudioActivity.class, intent).setup();
        videotompPreviewOriginalPlusSelectedAudioActivity preview = screen.get();
        Screens.prepare(preview.findViewById(R.id.videoView1), video);
        Screens.layout(preview);
        SeekBar slider = preview.findViewById(R.id.volume_seek);
        Screens.drag(slider, Screens.at(slider, 0.5), Screens.at(slider, 0.2));
        // The share is read back from the slider rather than taken as 0.2, because the drag's
        // pixels set the exact progress.
        double share = slider.getProgress() / 100.0;
        assertTrue(share < 0.3);
        File out = make(preview);
        screen.destroy();
        assertFalse(preview.positionHandler.hasCallbacks(preview.positionUpdater));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview.audioPlayer).getState());
        // The pan filter halves each side: the song at share / 2, the video's sound at (1 - share) / 2;
        // both are mono, and reach each stereo side 3 dB lower.
        double song = Math.pow(10, LOUD / 10) * Math.pow(share / 2, 2);
        double own = Math.pow(10, QUIET / 10) * Math.pow((1 - share) / 2, 2);
        // At a share of 0.2, the song gives 10^-2.15 × 0.01 ≈ 7.08e-5 and the video's sound gives
        // 10^-4.11 × 0.16 ≈ 1.24e-5. Halving the sum of 8.32e-5 gives about -43.8 dB.
        assertEquals(10 * Math.log10((song + own) / 2), TestMedia.meanVolume(out, 0, 6), 1.5);
    }

    @Test
    public void segmentPutsTheSongOverTheChosenSpanOnly() throws Exception {
        Intent intent = chooseSong(R.id.radioButton3);
        ActivityController<videotompPreviewAddAudioToSelectedVideoPartActivity> screen = Robolectric.buildActivity(videotompPreviewAddAudioToSelectedVideoPartActivity.class, intent).setup();
        videotompPreviewAddAudioToSelectedVideoPartActivity preview = screen.get();
        Screens.prepare(preview.findViewById(R.id.videoView1), video);
        videotompWindowedSeekBar bar = preview.findViewById(R.id.windowedseekbar);
        // Both thumbs placed at one percent meet: the left one's right edge on the right one's left edge.
        bar.setRightThumb(40);
        // rightThumbX is the right thumb's left edge, and after the next call leftThumbX is the
        // left thumb's right edge.
        int meeting = bar.rightThumbX;
        bar.setLeftThumb(40);
        assertEquals(meeting, bar.leftThumbX);
        int thumb = bar.leftThumbBitmap.getWidth();
        // usable is the track the thumbs move over: the view width minus one thumb on each side.
        int usable = bar.getViewWidth() - 2 * thumb;
        // 40 % and 75 % of 6 s, which the screen hands on in whole seconds: 2 s and 4 s.
        Screens.drag(bar, bar.leftThumbX - thumb / 2f, bar.leftThumbX - thumb / 2f + (thumb + (int) Math.ceil(0.40 * usable) - bar.leftThumbX));
        // The right thumb is grabbed at its centre, and its left edge moves to thumb + ceil(0.75 ×
        // usable), for example thumb + 300 with 400 px.
        Screens.drag(bar, bar.rightThumbX + thumb / 2f, bar.rightThumbX + thumb / 2f + (thumb + (int) Math.ceil(0.75 * usable) - bar.rightThumbX));
        File out = make(preview);
        screen.destroy();
        assertFalse(preview.positionHandler.hasCallbacks(preview.timeUpdater));
        assertEquals(6.0, TestMedia.duration(out), 0.3);
        // The spans 0.2–1.8 s, 2.2–3.8 s and 4.2–5.8 s keep 0.2 s clear of the 2 s and 4 s edges,
        // so that each measurement sees only one source.
        assertEquals(QUIET, TestMedia.meanVolume(out, 0.2, 1.6), 1.5);
        assertEquals(LOUD, TestMedia.meanVolume(out, 2.2, 1.6), 1.5);
        assertEquals(QUIET, TestMedia.meanVolume(out, 4.2, 1.6), 1.5);
    }
    @Test
    public void aSongThatFfmpegCannotReadEndsInTheFileMessageAndNoOutput() throws Exception {
        File broken = new File(root, "Music/Broken.mp3");
        // Text saved under an .mp3 name, so the player accepts it but ffmpeg cannot decode it.
        try (java.io.FileWriter writer = new java.io.FileWriter(broken)) {
            writer.write("not a song");
        }
        // The shadow player is given a 5 s length so that the file can be picked like a real song.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The list is opened directly with only the video path, skipping the earlier screens.
        Intent songListIntent = new Intent().putExtra("videoUri", video.getAbsolutePath());
        Screens.grantStorage();
        // Added last, so it has the newest date_added, and the test takes row 0 to be this file.
        // ffprobe's failure leaves its duration at 0.
        store.add(broken, true, "Nobody");
        videotompAddAudioActivity songs = Robolectric.buildActivity(videotompAddAudioActivity.class, songListIntent).setup().get();
        row(songs, 0).itemView.findViewById(R.id.inflate_allsong_row).performClick();
        row(songs, 0).itemView.findViewById(R.id.linear_add_audio).performClick();
        Robolectric.buildService(CutSongForPreview.class, shadowOf(songs).getNextStartedService()).create().startCommand(0, 1);
        // The failure is awaited as the song list closing itself.
        Screens.idleUntil(songs::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There appears to be some issue with this file."));
        // A missing output folder counts as no output, as does a folder with no .mp4 in it.
        assertFalse(outputs.exists() && outputs.list((dir, name) -> name.endsWith(".mp4")).length > 0);
    }

    /** Runs AddExternalAudio as the previews start it and waits for its broadcast. */
    private File addAudio(File video, File audio, String flag) throws Exception {
        String name = video.getName();
        // The output name keeps the full input name, for example "rule-garden.mp4.mp4".
        File out = new File(outputs, "rule-" + name + ".mp4");
        // A one-element array, so that the anonymous receiver can write to it while the reference
        // stays final.
        final String[] status = {null};
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                status[0] = intent.getStringExtra("status");
            }
        };
        org.robolectric.RuntimeEnvironment.getApplication().registerReceiver(receiver, new android.content.IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast"));
        outputs.mkdirs();
        // The extension is the text after the last dot, for example "mkv" for garden.mkv, and it
        // is one of the inputs the service's choice of command is tested on.
        Intent intent = new Intent().putExtra("videoUri", video.getAbsolutePath()).putExtra("audioUri", audio.getAbsolutePath())
                .putExtra("extension", name.substring(name.lastIndexOf('.') + 1)).putExtra("openActivityFlag", "singleAudio")
                .putExtra("ouputPath", out.getAbsolutePath()).putExtra("flag", flag);
        Robolectric.buildService(AddExternalAudio.class, intent).create().startCommand(0, 1);
        // The service reports on the "com.elvania.ffmpeg.FFMPEGBroadcast" action; the test waits
        // for the first status, then unregisters before asserting.
        Screens.idleUntil(() -> status[0] != null);
        org.robolectric.RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
        assertEquals("success", status[0]);
        return out;
    }

    @Test
    public void theServiceChoosesItsCommandByExtensionAndWhetherTheVideoHasSound() throws Exception {
        File mp4 = addAudio(video, song, "single");
        assertEquals("mpeg4", TestMedia.probe(mp4, "-select_streams", "v", "-show_entries", "stream=codec_name"));

        // The video and sound streams are copied unchanged, so only the container and extension
        // differ from the mp4.
        File mkv = TestMedia.ffmpeg(new File(root, "Movies/garden.mkv"), "-i", video.getAbsolutePath(), "-c", "copy");
        File reencoded = addAudio(mkv, song, "single");
        int audioRate = Integer.parseInt(TestMedia.probe(reencoded, "-select_streams", "a", "-show_entries", "stream=bit_rate"));
        // Below 40 kb/s is taken as the 32k re-encode that this extension gets.
        assertTrue("re-encoded at 32k: " + audioRate, audioRate < 40000);

        File silent = TestMedia.video(new File(root, "Movies/silent.mp4"), 6, null);
        // A video with no sound still gets an aac track under "multiple", so the song is added
        // rather than mixed.
        File dubbed = addAudio(silent, song, "multiple");
        assertEquals("aac", TestMedia.probe(dubbed, "-select_streams", "a", "-show_entries", "stream=codec_name"));
        // 1.2–2.8 s sits inside the uncut song's loud seconds 1 to 3.
        assertEquals(LOUD, TestMedia.meanVolume(dubbed, 1.2, 1.6), 1.5);
    }

    @Test
    public void aShortSongIsRepeatedToTheVideosLengthAndALongOneKeptOnce() throws Exception {
        // The apostrophe in the name puts quoting in the concat list to the test.
        File shortSong = TestMedia.song(new File(root, "Music/it's short.mp3"), 2, 880);
        File[] songs = {shortSong, song};
        // The 2 s song is repeated up to the 6 s video; the 8 s song is longer than the video and
        // stays at its own 8 s.
        double[] lengths = {6.0, 8.0};
        for (int i = 0; i < songs.length; i++) {
            // A fresh service each round, so that no output path carries over between the two
            // songs.
            CutSongForPreview service = Robolectric.buildService(CutSongForPreview.class).create().get();
            File out = new File(root, "VideoToMP3/AddAudioToVideo/.temp/AdToV" + i + ".mp3");
            service.outputPath = out.getAbsolutePath();
            service.buildConcatList(video.getAbsolutePath(), songs[i].getAbsolutePath(), service);
            // Done is taken as the output existing and the concat list file being empty.
            Screens.idleUntil(() -> out.exists() && new File(CutSongForPreview.getConcatPath()).length() == 0);
            assertEquals(lengths[i], TestMedia.duration(out), 0.2);
        }
    }
}
