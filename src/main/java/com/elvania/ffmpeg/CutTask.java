/*
 * Worker run on its own thread by CutSongForPreview; it reads the service's audioPath and its
 * formatted startTime and endTime. It cuts the range with ffmpeg into tempAudioPath, and a failed
 * ffmpeg run broadcasts "fail". If the cut file opens and plays in a MediaPlayer, that file goes
 * to buildConcatList. If playback throws, the whole original audio is copied to a fresh temp path
 * and used instead. If that copy throws as well, it goes on with the cut file.
 */
package com.elvania.ffmpeg;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

final class CutTask implements Runnable {
    final CutSongForPreview service;
    final String tempAudioPath;
    final String videoUri;

    CutTask(CutSongForPreview service, String tempAudioPath, String videoUri) {
        this.service = service;
        this.tempAudioPath = tempAudioPath;
        this.videoUri = videoUri;
    }

    public final void run() {
        // "-t" gets endTime, which holds the cut length; "-acodec copy" avoids re-encoding and
        // "-y" overwrites an earlier temp file.
        if (NativeKit.getInstance().runFfmpeg(new String[]{"-i", service.audioPath, "-ss", service.startTime, "-t", service.endTime, "-acodec", "copy", "-y", tempAudioPath})) {
            // Opening, preparing and starting the cut muted checks that it plays; an exception
            // from these calls leads to the copy fallback.
            MediaPlayer mediaPlayerAudio = new MediaPlayer();
            try {
                mediaPlayerAudio.setDataSource(tempAudioPath);
                mediaPlayerAudio.prepare();
                mediaPlayerAudio.setVolume(0.0f, 0.0f);
                mediaPlayerAudio.start();
                mediaPlayerAudio.stop();
                mediaPlayerAudio.release();
                Thread.sleep(500);
                service.buildConcatList(videoUri, tempAudioPath, service.context);
                return;
            } catch (Exception e) {
                mediaPlayerAudio.release();
                // The cut file is not playable: copy the original audio instead
                try {
                    String sourcePath = service.audioPath;
                    // Built from the same extension, so normally this is the same path as
                    // tempAudioPath and the copy overwrites the cut file.
                    String copyPath = service.getOutputTempPath();
                    FileChannel inChannel = new FileInputStream(sourcePath).getChannel();
                    FileChannel outChannel = new FileOutputStream(copyPath).getChannel();
                    // Copies bytes from position 0 up to the source size in a single transferFrom
                    // call.
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                    inChannel.close();
                    outChannel.close();
                    Thread.sleep(500);
                    service.buildConcatList(videoUri, copyPath, service.context);
                    return;
                } catch (Exception e2) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Reached only if the copy threw; buildConcatList still gets the cut file.
                    service.buildConcatList(videoUri, tempAudioPath, service.context);
                    return;
                }
            }
        }
        CutSongForPreview.sendStatus(service, "com.elvania.ffmpeg.FFMPEGBroadcast", "fail", service.context);
    }
}
