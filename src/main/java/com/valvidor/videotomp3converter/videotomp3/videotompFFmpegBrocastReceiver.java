package com.valvidor.videotomp3converter.videotomp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Results are published through static fields that other code polls. Nothing is passed back
 * directly.
 */
public class videotompFFmpegBrocastReceiver extends BroadcastReceiver {

  public static boolean jobFinished;
  public static int createdCount;
  public static String outputPath = "";

  /**
   * Every new receiver instance resets the shared flags.
   */
  public videotompFFmpegBrocastReceiver() {
    createdCount = 0;
    jobFinished = false;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Only a success sets it again, so a failed job never shows an earlier job's output.
    outputPath = "";
    try {

      // A missing "success" extra throws on equals, which is caught below. The job still ends, but
      // no toast is shown.
      String status = intent.getStringExtra("success");

      if (status.equals("success")) {
        outputPath = intent.getStringExtra("outputpath");

        // createdCount only ever goes from 0 to 1. It marks that some result has arrived.
        if (createdCount == 0) {
          createdCount++;
        }
        Toast.makeText(context, "Output Created Successfully!",
            Toast.LENGTH_SHORT).show();

        // Success and failure both set jobFinished, so pollers must check outputPath (empty after a
        // failure) or the toast to tell them apart.
        jobFinished = true;


      } else {
        if (createdCount == 0) {
          createdCount++;
        }
        Toast.makeText(context, "Some error occur please try again later!",
            Toast.LENGTH_SHORT).show();

        jobFinished = true;

      }

    } catch (Exception e) {
      jobFinished = true;


    }
  }
}
