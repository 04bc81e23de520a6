/*
 * Runs an ffmpeg job in a foreground service that puts external audio onto a video. The job can
 * replace the video's audio, mix the two tracks at complementary volumes, or swap in external
 * audio for one time range of the video's audio. onStartCommand reads the intent extras into
 * static fields, posts the notification, checks whether the video has an audio track, and picks an
 * ffmpeg argument list by that result, the output extension and the mode. The work runs on a new
 * thread. Its result goes to broadcastStatus, which sends a status broadcast and ends the service
 * and its process.
 */
package com.elvania.ffmpeg;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompPreviewAddAudioToSelectedVideoPartActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompPreviewAddSelectedAudioActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompPreviewOriginalPlusSelectedAudioActivity;

import java.io.File;
import java.util.List;

public class AddExternalAudio extends Service {

    /**
     * Holds the METADATA_KEY_HAS_AUDIO result for the current video, or "" when reading the
     * metadata threw. It is static and is overwritten on each start.
     */
    public static String videoMetadata;
    /**
     * Static so the worker thread and broadcastStatus can read it after onStartCommand returns;
     * broadcastStatus sends it with a successful result.
     */
    public static String outputPath;
    Notification notification;
    NotificationManager notificationManager;
    /**
     * Output extension from the intent; "mp4" is the case that lets the video stream be copied
     * instead of re-encoded.
     */
    public static String extension = "";
    /**
     * Job mode from the "flag" extra, compared case-insensitively against "single", "multiple" and
     * "segments".
     */
    static String mode;
    /**
     * Gain string for the external audio in "multiple" mode, spliced directly into the ffmpeg
     * volume filter.
     */
    public static String volume = "0";
    /**
     * Gain for the video's own audio, set to 1.0 minus volume, so the two gains always add up to
     * 1.
     */
    public static String complementVolume = "0";
    public static String reservedText;

    /**
     * Pid of the running service whose process name contains "addAudio"; it stays 0 if no such
     * service is found.
     */
    private int processId;
    /**
     * The same channel id is used to create the notification channel and to tag the notification
     * on Android O and later.
     */
    String channelId = "my_channel_01";

    /**
     * Range bounds in whole numbers (parsed with Long.parseLong), used as plain ffmpeg atrim times
     * for "segments" mode.
     */
    public static String segmentStart = "0";
    public static  String segmentEnd = "0";
    /**
     * Target of ffmpeg's -progress option, filled in from getProgressFilePath before any job
     * thread starts.
     */
    public static String progressFilePath;


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only driven through startService
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Picks the preview activity that the notification opens; it stays null unless
        // openActivityFlag matches one of the three values, and later lines call addFlags on it.
        Intent notificationIntent = null;
        channelId = "my_channel_01";
        String openActivityFlag = intent.getStringExtra("openActivityFlag");
        // Expects the "openActivityFlag" extra to be non-null, since equalsIgnoreCase is called on
        // it directly.
        if(openActivityFlag.equalsIgnoreCase("singleAudio")) {
            notificationIntent = new Intent(this, videotompPreviewAddSelectedAudioActivity.class);
        }else if(openActivityFlag.equalsIgnoreCase("multiAudio")){
            notificationIntent = new Intent(this, videotompPreviewOriginalPlusSelectedAudioActivity.class);
        }else if(openActivityFlag.equalsIgnoreCase("segment")){
            notificationIntent = new Intent(this, videotompPreviewAddAudioToSelectedVideoPartActivity.class);
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O, a notification must belong to a channel, so the channel is created
        // before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            // FLAG_ACTIVITY_NEW_TASK is set because the PendingIntent starts the activity from
            // outside any activity task.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notification = new NotificationCompat.Builder(this).setContentTitle("Add Audio To Video")
                    .setContentText("Video Creating in Progress...").setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
                    .setAutoCancel(false)
                    .setChannelId(channelId)
                    .setSmallIcon(R.drawable.play_logo).build();
            // Promotes the service to foreground with notification id 2000 so the system is less
            // likely to stop it during a long encode.
            startForeground(2000, notification);
        }else {
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notification = new NotificationCompat.Builder(this).setContentTitle("Add Audio To Video")
                    .setContentText("Video Creating in Progress...").setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.play_logo).build();
            startForeground(2000, notification);
        }
        // Scans up to 1000 running services for one whose process name contains "addAudio". If
        // several match, the last one wins, and broadcastStatus later kills that pid.
        ActivityManager mgr = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> mList = mgr.getRunningServices(1000);
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).process.contains("addAudio")) {
                processId = mList.get(i).pid;
            }
        }
        final String videoUri = intent.getStringExtra("videoUri");
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            // setDataSource is given the videoUri string as a path; a failure here lands in the
            // catch below.
            mediaMetadataRetriever.setDataSource(videoUri);
            // HAS_AUDIO yields a non-null value only when the retriever reports an audio track;
            // null sends the code down the video-only branch.
            videoMetadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        }
        catch (Exception e){
            // An empty string is not null, so a video whose metadata could not be read is treated
            // as having audio and takes the mixing branches.
            videoMetadata = "";
        }
        try {
            // The retriever is released in its own try, so a failure while releasing cannot stop
            // the job from being set up.
            mediaMetadataRetriever.release();
        } catch (Exception ignored) {
        }

        final String audioUri = intent.getStringExtra("audioUri");
        // The extra is read under the exact key "ouputPath", so the sender must use that spelling.
        outputPath = intent.getStringExtra("ouputPath");
        extension = intent.getStringExtra("extension");
        mode = intent.getStringExtra("flag");

        // Only "multiple" reads the "value" extra and only "segments" reads "mintime" and
        // "maxvalue"; any other mode keeps the static values left by an earlier run.
        if(mode.equalsIgnoreCase("multiple")) {
            volume = intent.getStringExtra("value");
        }else if(mode.equalsIgnoreCase("segments")){
            segmentStart = intent.getStringExtra("mintime");
            segmentEnd = intent.getStringExtra("maxvalue");
        }

        // Computed once on the calling thread, so all job threads write progress to the same file.
        progressFilePath = getProgressFilePath();

        // null when the video has no audio track: only the external audio is mapped in
        if (videoMetadata == null) {
            // With no source audio, input 0 gives the first video stream and input 1 the first
            // audio stream. For mp4 the video is copied unchanged, and -shortest cuts the output
            // to the shorter input.
            if (extension.equals("mp4")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath,"-i", videoUri, "-i", audioUri, "-strict", "experimental", "-c:v", "copy",
                                "-map", "0:v:0", "-map", "1:a:0", "-shortest", "-y", outputPath})) {
                            broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                        } else {
                            broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                        }
                    }
                }).start();
            }else {
                // For other containers, the video is re-encoded at quality 5 and the audio at 32k,
                // instead of copying streams that the container may not accept.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath, "-i", videoUri, "-i", audioUri, "-strict", "experimental",
                                "-map", "0:v:0", "-map", "1:a:0", "-b:a", "32k", "-qscale:v", "5", "-shortest", "-y", outputPath})) {
                            broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                        } else {
                            broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                        }
                    }
                }).start();
            }
        }else {
            if (extension.equals("mp4")) {
                // "single" mode drops the video's own audio: only 0:v:0 and 1:a:0 are mapped, as
                // in the no-audio case.
                if (mode.equalsIgnoreCase("single")) {
                    if (extension.equals("3gp")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath, "-i", videoUri, "-i", audioUri, "-strict", "experimental",
                                        "-map", "0:v:0", "-map", "1:a:0", "-q:v", "5", "-b:a", "32k", "-shortest", "-y", outputPath})) {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                                } else {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses -c:v copy, so the mp4 video is passed through and only the
                                // external audio is encoded.
                                if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath, "-i", videoUri, "-i", audioUri, "-strict", "experimental",
                                        "-q:v", "5", "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-shortest", "-y", outputPath})) {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                                } else {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                                }
                            }
                        }).start();
                    }
                }else if(mode.equalsIgnoreCase("multiple")) {
                    // Example: volume "0.25" gives complementVolume "0.75". The external track
                    // plays at a quarter gain and the original at three quarters.
                    double selectedVolume = Float.parseFloat(volume);
                    complementVolume = "" + (1.0 - selectedVolume);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Input order is swapped here: audio is input 0 and video is input 1.
                            // So volume applies to the external audio, complementVolume applies to
                            // the video's audio, and video comes from 1:v. Both tracks are
                            // converted to 44.1 kHz stereo float. amerge then builds four
                            // channels, and pan folds c0+c2 into the left channel and c1+c3 into
                            // the right.
                            if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath,"-i", audioUri, "-i", videoUri, "-q:v", "5", "-strict", "experimental",
                                    "-filter_complex", "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + volume + "[a1];[1:a]aformat=sample_fmts=fltp:" +
                                            "sample_rates=44100:channel_layouts=stereo,volume=" + complementVolume + "[a2];[a1][a2]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[out]",
                                    "-map", "1:v", "-map", "[out]", "-ac", "2", "-c:v", "copy", "-shortest", "-y", outputPath})) {
                                broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                            } else {
                                broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                            }
                        }
                    }).start();

                }else if(mode.equalsIgnoreCase("segments")){
                    // Example: segmentStart "10" and segmentEnd "25" give segmentDuration "15";
                    // both bounds must parse as whole numbers or parseLong throws.
                    long segmentStartValue = Long.parseLong(segmentStart);
                    final String segmentDuration = "" + (Long.parseLong(segmentEnd) - segmentStartValue);
                    if (extension.equals("mp4")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Builds three pieces of audio and joins them. The video's audio
                                // is cut to before segmentStart, the external audio to its first
                                // segmentDuration, and the video's audio again from segmentEnd
                                // onward. concat joins the three in order. With 10 and 25 this
                                // gives original 0–10, external 0–15, then original from 25, while
                                // the video is mapped unchanged.
                                if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath,"-i", videoUri, "-i", audioUri, "-strict", "experimental",
                                        "-filter_complex", "[0:a]atrim=end=" + segmentStart + ",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:" + segmentDuration
                                                + ",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start=" + segmentEnd
                                                + ",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]",
                                        "-map", "0:v", "-map", "[aout]", "-c:v", "copy", "-q:v", "5", "-shortest", "-y", outputPath})) {
                                    // Every job thread reports in the same way: runFfmpeg's
                                    // boolean result picks "success" or "fail".
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                                } else {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                                }
                            }
                        }).start();
                    }else{
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath,"-i", videoUri, "-i", audioUri, "-strict", "experimental",
                                        "-filter_complex", "[0:a]atrim=end=" + segmentStart + ",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:" + segmentDuration
                                                + ",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start=" + segmentEnd
                                                + ",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]",
                                        "-map", "0:v", "-map", "[aout]", "-b:a", "32k", "-q:v", "5", "-shortest", "-y", outputPath})) {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                                } else {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                                }
                            }
                        }).start();
                    }
                }
            }else {
                // Non-mp4 outputs never use -c:v copy. The video is always re-encoded with a
                // quality of 5, and most paths also cap the audio at 32k.
                if (mode.equalsIgnoreCase("single")) {
                    if (extension.equals("3gp")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath, "-i", videoUri, "-i", audioUri, "-strict", "experimental",
                                        "-q:v", "5", "-map", "0:v:0", "-map", "1:a:0", "-b:a", "32k", "-shortest", "-y", outputPath})) {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                                } else {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath, "-i", videoUri, "-i", audioUri, "-strict", "experimental",
                                        "-map", "0:v:0", "-map", "1:a:0", "-b:a", "32k", "-qscale:v", "5", "-shortest", "-y", outputPath})) {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                                } else {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                                }
                            }
                        }).start();
                    }
                }else if(mode.equalsIgnoreCase("multiple")) {
                    double selectedVolume = Float.parseFloat(volume);
                    complementVolume = "" + (1.0 - selectedVolume);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the same mix filter as the mp4 "multiple" path, but the video
                            // is re-encoded at -q:v 5 instead of being copied.
                            if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath, "-i", audioUri, "-i", videoUri, "-strict", "experimental",
                                    "-filter_complex", "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + volume + "[a1];" +
                                            "[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + complementVolume + "[a2];" +
                                            "[a1][a2]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[out]",
                                    "-map", "1:v", "-map", "[out]", "-ac", "2", "-q:v", "5", "-shortest", "-y", outputPath})) {
                                broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                            } else {
                                broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                            }
                        }
                    }).start();

                }else if(mode.equalsIgnoreCase("segments")){
                    long segmentStartValue = Long.parseLong(segmentStart);
                    final String segmentDuration = "" + (Long.parseLong(segmentEnd) - segmentStartValue);
                    if (extension.equals("mp4")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the same three-part atrim/concat audio as the mp4
                                // "segments" path, with no -c:v copy on this branch.
                                if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath,"-i", videoUri, "-i", audioUri, "-strict", "experimental",
                                        "-filter_complex", "[0:a]atrim=end=" + segmentStart + ",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:" + segmentDuration
                                                + ",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start=" + segmentEnd
                                                + ",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]",
                                        "-map", "0:v", "-map", "[aout]", "-q:v", "5", "-shortest", "-y", outputPath})) {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                                } else {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                                }
                            }
                        }).start();
                    }else{
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (NativeKit.getInstance().runFfmpeg(new String[]{"-progress", progressFilePath,"-i", videoUri, "-i", audioUri, "-strict", "experimental",
                                        "-filter_complex", "[0:a]atrim=end=" + segmentStart + ",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:" + segmentDuration
                                                + ",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start=" + segmentEnd
                                                + ",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]",
                                        "-map", "0:v", "-map", "[aout]", "-q:v", "5", "-b:a", "32k", "-shortest", "-y", outputPath})) {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "success", AddExternalAudio.this);
                                } else {
                                    broadcastStatus("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", AddExternalAudio.this);
                                }
                            }
                        }).start();
                    }
                }
            }

        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent if
        // the process dies, which matters because every extra above is read without a null check.
        return START_NOT_STICKY;
    }

    /**
     * Sends an implicit broadcast with the given action and a "status" extra. Only "success" also
     * adds "outputpath" from the static field. Either way it then stops the service and kills the
     * pid found in onStartCommand.
     */
    public final void broadcastStatus(String broadcastName, String message, Context context) {
        if (message.equals("success")) {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(broadcastName);
            broadCastIntent.putExtra("status", message);
            broadCastIntent.putExtra("outputpath", outputPath);
            context.sendBroadcast(broadCastIntent);
            // stopSelf is called first so the service is marked stopped before killProcess ends
            // the process.
            stopSelf();

            android.os.Process.killProcess(processId);
        } else {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(broadcastName);
            broadCastIntent.putExtra("status", message);
            context.sendBroadcast(broadCastIntent);
            stopSelf();
            android.os.Process.killProcess(processId);

        }
    }

    /**
     * Returns the path of progress.txt inside a hidden .temp folder under
     * VideoToMP3/AddAudioToVideo, creating the folder if it is missing. The storage root depends
     * on the API level and free space.
     */
    public static String getProgressFilePath(){
        File progressFile = null;
        // From KitKat onward, the primary external storage directory is always used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            progressFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoToMP3/AddAudioToVideo/.temp");
            if (!progressFile.exists()) {
                progressFile.mkdirs();
            }
        }else {
            // Before KitKat, secondary storage named by the SECONDARY_STORAGE environment variable
            // is preferred when that variable is set.
            if(System.getenv("SECONDARY_STORAGE") != null) {
                progressFile = new File(System.getenv("SECONDARY_STORAGE") + "/VideoToMP3/AddAudioToVideo/.temp");
                File phoneStorageTest = new File(System.getenv("SECONDARY_STORAGE"));
                // Falls back to primary storage when secondary storage has less than 150,000,000
                // bytes free.
                if(phoneStorageTest.getFreeSpace() < 150000000){
                    progressFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoToMP3/AddAudioToVideo/.temp");
                    if (!progressFile.exists()) {
                        progressFile.mkdirs();
                    }
                }
                else if(!progressFile.exists()){
                    // The secondary-storage folder is kept only if mkdirs succeeds; otherwise it
                    // falls back to the primary storage path. If the folder already exists, it is
                    // used as it is.
                    boolean cardFlag = progressFile.mkdirs();
                    if(!cardFlag) {
                        progressFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoToMP3/AddAudioToVideo/.temp");
                        if (!progressFile.exists()) {
                            progressFile.mkdirs();
                        }
                    }
                }
            }
            else{
                progressFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoToMP3/AddAudioToVideo/.temp");
                if (!progressFile.exists()) {
                    progressFile.mkdirs();
                }
            }
        }
        // Only the folder is created here; progress.txt itself is written by ffmpeg through the
        // -progress option.
        return progressFile.getAbsolutePath() + "/progress.txt";
    }
}
