/*
 * Sends a chosen media file to the screen for the operation in
 * videotompMainActivity.selectedOperation, compared without regard to case. For mp3, trim and mute
 * it passes the path as "videouri" together with an audio codec; for addmp3tovideo it passes only
 * the path, as "myaudiopath". Any other value starts nothing. The codec is read with
 * FFmpegMediaMetadataRetriever, which the finally block releases whenever it was created.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.app.Activity;
import android.content.Intent;

import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.VideoToMp3Activity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.VideoTrimedActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompAddAudioToVideoActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompMainActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompVideoMuteActivity;

import wseemann.media.FFmpegMediaMetadataRetriever;

public final class MediaLauncher {

  public static void launchForMediaType(String mediapath, Activity activity) {

    String audioCodec;
    FFmpegMediaMetadataRetriever mmr = null;
    try {
      mmr = new FFmpegMediaMetadataRetriever();
      mmr.extractMetadata("audio_codec");
      mmr.setDataSource(mediapath);

      audioCodec = mmr.extractMetadata("audio_codec");

    } catch (UnsatisfiedLinkError | IllegalArgumentException e) {

      audioCodec = "mp3";
    } finally {
      if (mmr != null) {
        mmr.release();
      }
    }

    // Only the mp3 conversion keeps the detected codec.
    if (!videotompMainActivity.selectedOperation.equalsIgnoreCase("mp3")) {
      // As a result, trim and mute always receive "mp3".
      audioCodec = "mp3";
    }

    if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mp3")) {
      Intent in = new Intent(activity, VideoToMp3Activity.class);
      in.putExtra("videouri", mediapath);
      in.putExtra("audiocodec", audioCodec);
      activity.startActivity(in);
    } else if (videotompMainActivity.selectedOperation.equalsIgnoreCase("trim")) {
      Intent in = new Intent(activity, VideoTrimedActivity.class);
      in.putExtra("videouri", mediapath);
      in.putExtra("audiocodec", audioCodec);
      activity.startActivity(in);
    } else if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mute")) {

      Intent in = new Intent(activity, videotompVideoMuteActivity.class);
      in.putExtra("videouri", mediapath);
      in.putExtra("audiocodec", audioCodec);
      activity.startActivity(in);
    } else if (videotompMainActivity.selectedOperation.equalsIgnoreCase("addmp3tovideo")) {

      // This branch sends no codec and uses a different extra key from the other three branches.
      Intent in = new Intent(activity, videotompAddAudioToVideoActivity.class);
      in.putExtra("myaudiopath", mediapath);
      activity.startActivity(in);
    }
  }
}
