/*
 * Turns the conversion dialog's extras into the extras videotompVideoToMp3Service reads, starts
 * that service with isFrom "mp3", opens videotompProgressActivity and closes itself. The service
 * writes its progress to the file named by videotompProgressActivity.getProgressFilePath(). The
 * screen shows no layout of its own.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valvidor.videotomp3converter.videotomp3.videotomp3Service.videotompVideoToMp3Service;

/**
 * Hands the choices of VideoToMp3Activity's dialog to the conversion service, then opens the
 * progress screen, as VideoTrimedActivity does for a trim.
 */
public class Video_To_Mp3_ProcessActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        long start = in.getLongExtra(videotompconstants.INTEND_TRIM_START_TIME, 0);
        // The length is the end minus the start. For example, a start of 5000 and an end of 65000
        // give 60000. Missing extras default to 0, which gives a length of 0.
        long length = in.getLongExtra(videotompconstants.INTEND_TRIM_END_TIME, 0) - start;
        Intent service = new Intent(this, videotompVideoToMp3Service.class);
        service.putExtra("isFrom", "mp3");
        service.putExtra("videoUri", in.getStringExtra(videotompconstants.INTEND_VIDEO_URI));
        // The service takes the start and the length as HH:MM:SS.
        service.putExtra("startTime", VideoToMp3Activity.formatTime(start));
        // The "endTime" extra carries the length, not the end, because the service passes it to
        // ffmpeg's -t option, which takes a duration.
        service.putExtra("endTime", VideoToMp3Activity.formatTime(length));
        service.putExtra("format", in.getStringExtra(videotompconstants.INTEND_VIDEO_OUTPUT_FORMAT));
        service.putExtra("quality", VideoToMp3Activity.bitrateLabel(in.getShortExtra(videotompconstants.INTEND_VIDEO_BITRATE, (short) 0)));
        service.putExtra("title", in.getStringExtra(videotompconstants.INTEND_VIDEO_TITLE));
        service.putExtra("artist", in.getStringExtra(videotompconstants.INTEND_VIDEO_ARTIST));
        service.putExtra("album", in.getStringExtra(videotompconstants.INTEND_VIDEO_ALBUM));
        // The output file name comes from the plain "title" extra. INTEND_VIDEO_TITLE is the tag
        // written inside the file.
        service.putExtra("fileName", in.getStringExtra("title"));
        service.putExtra("inputPath", videotompProgressActivity.getProgressFilePath());
        // From Android 8.0 a service started this way must go through startForegroundService. The
        // service answers this by calling startForeground in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        Intent progress = new Intent(this, videotompProgressActivity.class);
        // totalTime is the same length as a decimal string. checkprogress is false here, unlike
        // videotompDialogProgress, which sets it true together with a checkpath.
        progress.putExtra("totalTime", length + "");
        progress.putExtra("checkprogress", false);
        startActivity(progress);
        // finish removes this screen from the back stack, so Back from the progress screen skips
        // it.
        finish();
    }
}
