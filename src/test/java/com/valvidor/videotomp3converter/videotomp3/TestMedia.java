package com.valvidor.videotomp3converter.videotomp3;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test media made with the machine's ffmpeg, measured with ffprobe, and made known to
 * Robolectric's MediaPlayer and MediaMetadataRetriever as a device would know them.
 */
public final class TestMedia {

    /** Runs ffmpeg with the given arguments; fails the test if it fails. */
    public static File ffmpeg(File out, String... args) {
        out.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(out.getAbsolutePath());
        run(command);
        return register(out);
    }

    /** A video of the given length with a 440 Hz tone encoded by audioCodec, or no sound when null. */
    public static File video(File out, int seconds, String audioCodec) {
        String length = String.valueOf(seconds);
        if (audioCodec == null) {
            return ffmpeg(out, "-f", "lavfi", "-i", "testsrc=duration=" + length + ":size=160x120:rate=10",
                    "-c:v", "mpeg4", "-g", "10");
        }
        return ffmpeg(out, "-f", "lavfi", "-i", "testsrc=duration=" + length + ":size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + length, "-shortest",
                "-c:v", "mpeg4", "-g", "10", "-c:a", audioCodec);
    }

    /** A song of the given length as mp3, a tone at ffmpeg's sine level (about -21.5 dB). */
    public static File song(File out, int seconds, int frequency) {
        return ffmpeg(out, "-f", "lavfi", "-i", "sine=frequency=" + frequency + ":duration=" + seconds, "-c:a", "libmp3lame");
    }

    /** A song whose seconds 1 to 3 are loud (about -21.5 dB) and the rest quiet (about -41 dB). */
    public static File loudMiddleSong(File out, int seconds) {
        return ffmpeg(out, "-f", "lavfi", "-i", "sine=frequency=880:duration=" + seconds,
                "-af", "volume='if(between(t,1,3),1,0.1)':eval=frame", "-c:a", "libmp3lame");
    }

    /** A video whose own sound is a quiet 440 Hz tone (about -41 dB), so that a song is told apart. */
    public static File quietVideo(File out, int seconds) {
        String length = String.valueOf(seconds);
        return ffmpeg(out, "-f", "lavfi", "-i", "testsrc=duration=" + length + ":size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + length, "-shortest",
                "-c:v", "mpeg4", "-g", "10", "-af", "volume=0.1", "-c:a", "aac");
    }

    /** Tells MediaPlayer and MediaMetadataRetriever the file's length and whether it has sound. */
    public static File register(File file) {
        String path = file.getAbsolutePath();
        int millis = (int) Math.round(duration(file) * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        if (!probe(file, "-select_streams", "a", "-show_entries", "stream=codec_name").isEmpty()) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        return file;
    }

    /** The mean volume in dB of a span of the file's sound, by ffmpeg's volumedetect. */
    public static double meanVolume(File file, double start, double length) {
        String out = run(Arrays.asList("ffmpeg", "-hide_banner", "-ss", String.valueOf(start), "-t", String.valueOf(length),
                "-i", file.getAbsolutePath(), "-af", "volumedetect", "-f", "null", "-"));
        String value = out.substring(out.indexOf("mean_volume:") + 12, out.indexOf(" dB", out.indexOf("mean_volume:")));
        return Double.parseDouble(value.trim());
    }

    public static double duration(File file) {
        return Double.parseDouble(probe(file, "-show_entries", "format=duration"));
    }

    /** ffprobe's plain answer for one entry, such as "-show_entries stream=codec_name". */
    public static String probe(File file, String... entry) {
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        command.addAll(Arrays.asList(entry));
        command.addAll(Arrays.asList("-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath()));
        return run(command).trim();
    }

    private static String run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new AssertionError(command + " failed: " + output);
            }
            return output;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
