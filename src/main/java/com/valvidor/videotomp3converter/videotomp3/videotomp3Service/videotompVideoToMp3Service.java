/*
 * Builds one ffmpeg argument list from the start intent and runs it through NativeKit on a new
 * thread. It then broadcasts the outcome with the output path and stops itself. onCreate puts the
 * service in the foreground with an ongoing notification before any command arrives. Each start
 * command builds its own list and its own thread.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elvania.ffmpeg.NativeKit;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.GalleryTabs;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Foreground service that runs one ffmpeg job on a worker thread, writing -progress to the file
 * that videotompProgressActivity polls: "trim" copies a span of the video into TrimVideos, "mp3"
 * takes the span's sound into VideoTomp3. The result is broadcast to videotompFFmpegBrocastReceiver.
 */
public class videotompVideoToMp3Service extends Service {

    /**
     * This is the action of the result broadcast. Its extras are "success" (either "success" or
     * "fail") and "outputpath".
     */
    private static final String ACTION_RESULT = "com.valvidor.videotomp3converter.videotomp3.videoeditorvideotomp3";

    @Override
    public void onCreate() {
        super.onCreate();
        // Below Android 8.0 there are no channels, and the builder gets the empty id.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "videotomp3_channel";
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists leaves that channel in place, so repeated
            // onCreate calls are harmless.
            manager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Converting...")
                .setSmallIcon(R.drawable.video_to_mp3_icon)
                .setOngoing(true)
                .build();
        // A service started with startForegroundService must call startForeground soon after
        // starting. Doing it in onCreate meets that before any job begins.
        startForeground(102, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a start-only service: onBind returns null, so no client can bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final List<String> command = new ArrayList<>();
        final String outputPath;
        String video = intent.getStringExtra("videoUri");
        // -progress writes ffmpeg's key=value progress to inputPath. -ss before -i seeks the
        // input, and -t then limits the output to the given length. For example, startTime
        // 00:01:00 with endTime 00:00:30 takes the span from 1:00 to 1:30.
        command.addAll(Arrays.asList("-progress", intent.getStringExtra("inputPath"),
                "-ss", intent.getStringExtra("startTime"), "-i", video, "-t", intent.getStringExtra("endTime")));
        // isFrom is matched without case. Any other value, including "mp3", takes the audio
        // branch.
        if ("trim".equalsIgnoreCase(intent.getStringExtra("isFrom"))) {
            outputPath = StorageUtils.getStorageFolder(GalleryTabs.trimVideoPath) + "/" + StorageUtils.trimerName(video, "trim");
            // -c copy copies every stream without re-encoding.
            command.addAll(Arrays.asList("-c", "copy"));
        } else {
            String format = intent.getStringExtra("format");
            String extension = "mp3";
            // -vn drops the video, so only the sound is written.
            command.add("-vn");
            if (format.contains("(")) {
                // The Copy entry, " Copy  (m4a)": the sound is copied as it is, into a file of
                // that kind.
                extension = format.substring(format.indexOf('(') + 1, format.indexOf(')')).trim();
                command.addAll(Arrays.asList("-c:a", "copy"));
            } else {
                command.addAll(Arrays.asList("-c:a", "libmp3lame"));
                // The sound is re-encoded to MP3 with lame, using the bit rate or quality that the
                // quality label gives.
                command.addAll(qualityOptions(intent.getStringExtra("quality")));
            }
            for (String tag : new String[]{"title", "artist", "album"}) {
                // Each tag becomes one -metadata key=value pair. A missing extra is written as the
                // text "null", because string concatenation prints null that way.
                command.addAll(Arrays.asList("-metadata", tag + "=" + intent.getStringExtra(tag)));
            }
            // The audio file goes to the VideoTomp3 folder, named as fileName plus the extension;
            // for example, "song" and "mp3" give song.mp3.
            outputPath = StorageUtils.getStorageFolder(GalleryTabs.videoToMp3Path) + "/" + intent.getStringExtra("fileName") + "." + extension;
        }
        // -y makes ffmpeg overwrite an existing file of that name instead of stopping to ask.
        command.addAll(Arrays.asList("-y", outputPath));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // runFfmpeg blocks until ffmpeg ends, which is why it runs on this thread rather
                // than on the main thread in onStartCommand.
                boolean done = NativeKit.getInstance().runFfmpeg(command.toArray(new String[command.size()]));
                if (!done) {
                    // A failed run leaves no partial output file. The broadcast still goes out
                    // with the path.
                    new File(outputPath).delete();
                }
                Intent result = new Intent(ACTION_RESULT);
                result.putExtra("success", done ? "success" : "fail");
                result.putExtra("outputpath", outputPath);
                sendBroadcast(result);
                // stopSelf after the broadcast ends the service, which also removes its foreground
                // notification.
                stopSelf();
            }
        }).start();
        // With START_NOT_STICKY, a job cut off by the system killing the process is not restarted.
        return START_NOT_STICKY;
    }

    /**
     * The quality labels of VideoToMp3Activity.bitrateLabel: "N_VBR" is lame's variable quality
     * N, "Nk_CBR" a constant Nk bit rate.
     */
    static List<String> qualityOptions(String label) {
        // For example, "5_VBR" gives -q:a 5 and "192k_CBR" gives -b:a 192k. Any second part other
        // than "CBR" is treated as a quality value.
        String[] parts = label.split("_");
        if (parts[1].equals("CBR")) {
            return Arrays.asList("-b:a", parts[0]);
        }
        return Arrays.asList("-q:a", parts[0]);
    }
}
