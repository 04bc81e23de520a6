/*
 * A foreground service cuts a time range out of an audio file and then makes a stream-copied file
 * that plays that cut enough times to cover a video's duration. onStartCommand reads the paths and
 * millisecond times from the intent and starts a CutTask thread. CutTask runs ffmpeg to cut the
 * range into a temp file, then calls buildConcatList, which writes an ffmpeg concat list file and
 * calls concatAndFinish. concatAndFinish runs the concat on one more thread. The result is
 * broadcast with a "success" or "fail" status, after which the service stops itself and kills the
 * process recorded in processId.
 */
package com.elvania.ffmpeg;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.valvidor.videotomp3converter.videotomp3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CutSongForPreview extends Service {

    /**
     * Text of the ffmpeg concat list, one "file '...'" line per entry; after each append the whole
     * string is written to the list file again.
     */
    public String concatContent = "";
    public String outputPath;
    Context context;
    /**
     * Number of entries added by the repeat loop in buildConcatList; starts at 0 for each service
     * instance.
     */
    int segmentCount = 0;
    /**
     * Sum, in milliseconds, of the audio durations of the entries appended to the list.
     */
    long totalDuration;
    /**
     * startTime and endTime arrive as millisecond strings and are replaced with HH:MM:SS text for
     * ffmpeg; endTime then holds the length of the cut, not its end.
     */
    String startTime, endTime, extension, audioPath;
    /**
     * Pid of a running service whose process name contains "cutAudio"; it stays 0 if none matches.
     */
    private int processId;

    @Override
    public void onCreate() {
        super.onCreate();
        String channelId = "";
        // Notification channels exist only from Android O; on older releases channelId stays
        // empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_service_channelid";
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "CutSongForPreview",
                    NotificationManager.IMPORTANCE_HIGH);

            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(channel);

            channelId = CHANNEL_ID;
        }
        Notification notification =
                new NotificationCompat.Builder(this, channelId)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.video_to_mp3_icon)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build();

        // Runs the service in the foreground with notification id 101 while the ffmpeg work goes
        // on.
        startForeground(101, notification);


    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 1000 running services; if several match, the pid of the last one wins.
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(1000);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).process.contains("cutAudio"))

                processId = list.get(i).pid;
        }
        final String videoUri = intent.getStringExtra("videoUri");
        audioPath = intent.getStringExtra("audioUri");
        startTime = intent.getStringExtra("startTime");
        endTime = intent.getStringExtra("endTime");
        // Both extras must be decimal millisecond strings; a null or non-numeric value throws
        // NumberFormatException here.
        long stTime = Long.parseLong(startTime);
        long eTime = Long.parseLong(endTime);
        // Example: start 65000 and end 95000 give startTime "00:01:05" and endTime "00:00:30", the
        // 30-second length.
        startTime = formatDuration(stTime);
        endTime = formatDuration(eTime - stTime);

        // Takes the text after the last dot, e.g. "/sdcard/a.b.mp3" gives "mp3"; with no dot,
        // lastIndexOf returns -1 and the whole trimmed path is used.
        extension = audioPath.trim().substring(audioPath.trim().lastIndexOf(".") + 1, audioPath.trim().length());
        outputPath = intent.getStringExtra("outputPath");
        final String tempAudioPath = getOutputTempPath();

        (new Thread(new CutTask(this, tempAudioPath, videoUri))).start();
        // With START_NOT_STICKY the system does not restart the service after killing it, so the
        // intent is never redelivered as null.
        return (START_NOT_STICKY);
    }

    /**
     * Sends the status as a broadcast.
     */
    static void sendStatus(CutSongForPreview cutSongForPreview, String action, String status, Context context) {
        // Lets CutTask report a failure through the same broadcast-and-stop path.
        cutSongForPreview.broadcastResult(action, status, context);
    }

    /**
     * Both branches send the action and status, and only success adds the "outputpath" extra. The
     * broadcast is sent before stopSelf and the kill of processId.
     */
    public final void broadcastResult(String action, String status, Context context) {

        if (status.equals("success")) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra("status", status);
            intent.putExtra("outputpath", outputPath);
            context.sendBroadcast(intent);
            stopSelf();
            android.os.Process.killProcess(processId);

        } else {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra("status", status);

            context.sendBroadcast(intent);
            stopSelf();
            android.os.Process.killProcess(processId);
        }

    }

    public final void buildConcatList(String videoUri, String audioPath, Context context) {
        // Durations left at 0 by a failed metadata read count as zero.
        long maxVideoTime = 0, audioDuration = 0, maxAudioTime = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoUri);
            maxVideoTime = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Whole seconds, truncated: 125900 ms becomes 125.
            maxVideoTime = maxVideoTime / 1000;
            retriever.release();
        } catch (Exception e) {
        }

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(audioPath);
            maxAudioTime = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            maxAudioTime = maxAudioTime / 1000;
            retriever.release();
        } catch (Exception e) {
        }
        // Forced to at least 1; with 0 the repeat loop condition "0 < maxVideoTime" would never
        // become false.
        if (maxAudioTime == 0) {
            maxAudioTime = 1;
        }

        // Reads the same audio duration again, this time in milliseconds, for totalDuration.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(audioPath);
            audioDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
        } catch (Exception e) {
        }

        // Example: a 125 s video and a 30 s clip run the loop until 5 × 30 = 150 ≥ 125, giving 5
        // list entries.
        if (maxAudioTime < maxVideoTime) {

            // Repeat the audio until it covers the whole video
            while ((segmentCount * maxAudioTime) < maxVideoTime) {
                segmentCount++;
                // Each single quote becomes '\'' (close, escaped quote, reopen), as the concat
                // format requires; "it's.mp3" is written as file 'it'\''s.mp3'.
                concatContent += "file '" + audioPath.replace("'", "'\\''") + "'\n";
                totalDuration += audioDuration;
                if (concatContent != null) {
                    // The file is rewritten with every entry so far, so after the loop it holds
                    // the full list.
                    writeConcatFile(concatContent);
                }
            }
        }

        if (maxAudioTime < maxVideoTime) {
            try {
                // Asks the media scanner to index the list file, and then the audio file twice.
                // The callbacks do nothing and the concat starts without waiting for them; scan
                // exceptions are ignored.
                MediaScannerConnection.scanFile(context,
                        new String[]{new File(buildConcatPath()).getAbsolutePath()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception ex) {
            }

            for (int i = 0; i < 2; i++) {
                try {
                    MediaScannerConnection.scanFile(context,
                            new String[]{audioPath},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                } catch (Exception ex) {
                }
            }
            concatAndFinish(context);
        } else {
            // Audio at least as long as the video: the list gets a single entry.
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(audioPath);
                totalDuration += Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
            } catch (Exception e) {

            }

            concatContent += "file '" + audioPath.replace("'", "'\\''") + "'\n";
            writeConcatFile(concatContent);
            concatAndFinish(context);
        }
    }

    private void concatAndFinish(Context context) {
        (new Thread(new Runnable() {
            public final void run() {
                // Concat demuxer over the list file; "-safe 0" allows the absolute paths in it,
                // "-codec copy" copies streams without re-encoding, and "-y" overwrites
                // outputPath.
                if (NativeKit.getInstance().runFfmpeg(new String[]{"-f", "concat", "-safe", "0", "-i", getConcatPath(), "-codec", "copy", "-y", outputPath})) {
                    broadcastResult("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                    try {
                        // After a successful run the list file is emptied by writing an empty
                        // string over it.
                        PrintWriter out = new PrintWriter(new File(getConcatPath()));
                        out.print("");
                        out.close();
                    } catch (Exception e1) {
                    }
                } else {
                    broadcastResult("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                }
            }
        })).start();
    }

    private static String formatDuration(long length) {
        // Example: 3725000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds,
        // formatted "01:02:05"; hours above 99 print with more digits.
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(length), TimeUnit.MILLISECONDS.toMinutes(length) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(length)), TimeUnit.MILLISECONDS.toSeconds(length) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(length)));
    }

    private static void writeConcatFile(String concat) {
        try {
            // FileOutputStream creates or truncates the file, so each call replaces the whole
            // list. The text is encoded in the platform default charset, and write errors are
            // swallowed.
            File myFile = new File(buildConcatPath());

            FileOutputStream fOut = new FileOutputStream(myFile);
            try {

                myFile.createNewFile();

                fOut.write(concat.getBytes());
                fOut.flush();

            } catch (Exception ex) {

            } finally {
                try {
                    fOut.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Same value as buildConcatPath; the list path depends only on the platform and storage state.
     */
    public static String getConcatPath() {
        return buildConcatPath();
    }

    /**
     * Generates the temporary audio path depending on the platform.
     */
    public final String getOutputTempPath() {
        File file;
        String pathName;

        pathName = "/AddAudioToVideo/.temp";
        // From KitKat on, the directory is always VideoToMP3/AddAudioToVideo/.temp under primary
        // external storage. Older releases use SECONDARY_STORAGE when it has at least 150,000,000
        // bytes free and the directory exists or can be made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String str = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();

            file = new File(str + "/VideoToMP3" + pathName);
            if (!file.exists()) {
                file.mkdirs();
            }

        } else if (System.getenv("SECONDARY_STORAGE") != null) {

            String str = System.getenv("SECONDARY_STORAGE");
            file = new File(str + "/VideoToMP3" + pathName);
            File extDir = new File(System.getenv("SECONDARY_STORAGE"));
            // Fall back to the primary storage when the secondary one is low on space
            if (extDir.getFreeSpace() < 150000000) {
                String path = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();

                file = new File(path + "/VideoToMP3" + pathName);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else if (file.exists() || file.mkdirs()) {

            } else {
                String path = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();

                file = new File(path + "/VideoToMP3" + pathName);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } else {
            String str = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            file = new File(str + "/ddAudioToVideo/.temp");
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        // The file name depends only on the extension, so repeated calls with the same storage
        // choice return the same path.
        return file.getAbsolutePath() + "/AdToV1." + extension;
    }

    /**
     * Generates the concat list file path depending on the platform.
     */
    public static String buildConcatPath() {
        File file;
        String pathName;

        pathName = "/AddAudioToVideo/.temp";
        // Chooses the directory the same way getOutputTempPath does and creates it if missing. The
        // list file textFile.txt goes in the same directory as the temp audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String str = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();

            file = new File(str + "/VideoToMP3" + pathName);
            if (!file.exists()) {
                file.mkdirs();
            }

        } else if (System.getenv("SECONDARY_STORAGE") != null) {

            String str = System.getenv("SECONDARY_STORAGE");
            file = new File(str + "/VideoToMP3" + pathName);
            File extDir = new File(System.getenv("SECONDARY_STORAGE"));
            // Fall back to the primary storage when the secondary one is low on space
            if (extDir.getFreeSpace() < 150000000) {
                String path = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();

                file = new File(path + "/VideoToMP3" + pathName);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else if (file.exists() || file.mkdirs()) {

            } else {
                String path = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();

                file = new File(path + "/VideoToMP3" + pathName);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } else {
            String str = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            file = new File(str + "/VideoToMP3" + pathName);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return file.getAbsolutePath() + "/textFile.txt";
    }


}
