package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import com.elvania.ffmpeg.NativeKit;

import java.io.File;
import java.util.Arrays;

/**
 * Runs one ffmpeg command line behind a progress dialog, then opens the result screen on its
 * output; a failure is said and leaves no output file.
 */
public final class videotompDialogProgress {
    private final Activity activity;

    public videotompDialogProgress(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs commandLine split at the spaces outside its single quotes, the quotes dropped, so a
     * quoted path keeps its spaces; its leading "ffmpeg" is dropped, as runFfmpeg puts it back.
     */
    public void initDailog(String[] cmd, final String outPath, String inPath, String commandLine) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Processing video...");
        dialog.setCancelable(false);
        dialog.show();
        String[] words = commandLine.split(" (?=([^']*'[^']*')*[^']*$)");
        final String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].replaceAll("^'|'$", "");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean done = NativeKit.getInstance().runFfmpeg(args);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (done) {
                            Intent intent = new Intent(activity, videotompProgressActivity.class);
                            intent.putExtra("checkprogress", true);
                            intent.putExtra("checkpath", outPath);
                            activity.startActivity(intent);
                        } else {
                            new File(outPath).delete();
                            Toast.makeText(activity, "Could not process this video.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }
}
