/*
 * Previews a video while a separately chosen audio file plays alongside it, and lets the user set
 * the mix between the two with a slider. Pressing done hands both files to the ffmpeg service
 * AddExternalAudio and tracks progress by polling that service's progress file on a worker thread.
 * The SharedPrefs success flag is the shared signal between the service, the broadcast receiver
 * and the polling thread: 200 means running, 1 success, 0 failure. StoragePaths.outputFolder holds
 * the output file path so the receiver and the completion step can scan or delete it. The done
 * handler must register the receiver, set the flag to 200 and clear the progress file before
 * starting the service.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.elvania.ffmpeg.AddExternalAudio;
import com.elvania.ffmpeg.SharedPrefs;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.DurationFormatter;
import com.valvidor.videotomp3converter.videotomp3.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * Activity that keeps a VideoView and a separate looping MediaPlayer in step, and starts the merge
 * job; it listens to the position SeekBar itself through onProgressChanged.
 */
public class videotompPreviewOriginalPlusSelectedAudioActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Created with the activity on the main thread, so positionUpdater's view updates run there;
     * its callbacks are removed in onDestroy.
     */
    public Handler positionHandler = new Handler();
    /**
     * Created inside the done handler on the main thread, so the polling thread can post
     * progress-bar updates through it.
     */
    public Handler progressHandler;
    public Dialog progressDialog;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * Read in onPrepared as the audio share in percent for the first volume mix; the polling loop
     * later reuses it to hold the computed progress percent.
     */
    public int volumeLevel = 50;
    /**
     * Video length in milliseconds from the file metadata; computeProgressPercent divides by it.
     */
    public int videoDuration;
    public int progressPercent;
    public Handler uiHandler;
    private int savedPosition = 0;
    /**
     * Latest out_time_ms value read from the progress file, kept as text and parsed in
     * computeProgressPercent.
     */
    String outTimeMs = "0";
    SeekBar volumeSeek;
    ImageView doneButton;
    VideoView videoView;
    Button playPauseButton;
    TextView currentPosText;
    TextView audioTitleText;
    TextView maxPosText;
    public SeekBar seekBar;
    MediaPlayer audioPlayer;
    public MediaPlayer videoPlayer;
    LinearLayout editButton;
    DurationFormatter formatter;
    String videoUri;
    String audioUri;
    String audioTitle;
    long totalDuration;
    TextView audioVolumeText;
    TextView videoVolumeText;
    Toolbar toolbar;
    public SharedPrefs ffmpegController;
    public IntentFilter filter;
    public String extension;
    public FfmpegResultReceiver receiver;
    /**
     * Set by the polling thread once the progress file's last line contains progress=end, which
     * ends its loop.
     */
    public boolean finished;
    /**
     * Audio share from 0 to 1, taken from the volume slider on release and sent to the service as
     * the "value" extra.
     */
    public float audioVolume = 0.5f;
    /**
     * Refreshes the seek bar and both time labels from the VideoView, then posts itself again 100
     * ms later, so it runs until its callbacks are removed.
     */
    Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            seekBar.setMax(videoView.getDuration());
            seekBar.setProgress(videoView.getCurrentPosition());
            long totalDuration = videoView.getDuration();
            long currentDuration = videoView.getCurrentPosition();
            String totalDurationString = DurationFormatter.formatDuration(totalDuration);
            String currentDurationString = DurationFormatter.formatDuration(currentDuration);
            maxPosText.setText(totalDurationString + "");
            currentPosText.setText(currentDurationString + "");
            positionHandler.postDelayed(this, 100);
        }
    };

    /**
     * Reads the intent extras, wires up the player controls and starts video and audio playback
     * together.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.videotompactivity_preview_original_plus_selected_audio);
        formatter = new DurationFormatter();
        ffmpegController = SharedPrefs.getInstance(videotompPreviewOriginalPlusSelectedAudioActivity.this);
        uiHandler = new Handler();
        // Clears the shared output path so no earlier job's path is seen; the done handler sets a
        // fresh one before the service starts.
        StoragePaths.outputFolder = "";
        videoView = (VideoView) findViewById(R.id.videoView1);
        try {
            videoUri = getIntent().getStringExtra("videoUri");
            audioUri = getIntent().getStringExtra("audioUri");
            audioTitle = getIntent().getStringExtra("audioTitle");
            // Takes the text after the last dot as the container extension; with no dot,
            // lastIndexOf gives -1 and the whole path is used. A null videoUri throws here, the
            // catch swallows it, and the null check below handles it.
            extension = videoUri.trim().substring(videoUri.trim().lastIndexOf(".") + 1, videoUri.trim().length());
        } catch (Exception e) {
        }
        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        audioTitleText = (TextView) findViewById(R.id.select_audio_title);
        // Falls back to the shared StoragePaths.fileName when the caller sent no title.
        if (audioTitle != null) {
            audioTitleText.setText(audioTitle);
        } else {
            audioTitleText.setText(StoragePaths.fileName);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_selected_audio_plus_original_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (videoUri != null) {
            videoView.setVideoPath(videoUri);
        } else {
            Toast.makeText(videotompPreviewOriginalPlusSelectedAudioActivity.this, "Some error occur please try again!", Toast.LENGTH_LONG).show();
            finish();
        }
        playPauseButton = (Button) findViewById(R.id.play_pause);
        seekBar = (SeekBar) findViewById(R.id.mplayer_seekbar);
        volumeSeek = (SeekBar) findViewById(R.id.volume_seek);
        editButton = (LinearLayout) findViewById(R.id.btn_edit);
        currentPosText = (TextView) findViewById(R.id.mplayer_curpos);
        maxPosText = (TextView) findViewById(R.id.mplayer_maxpos);
        audioVolumeText = (TextView) findViewById(R.id.audio_volume);
        videoVolumeText = (TextView) findViewById(R.id.video_volume);
        seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) videotompPreviewOriginalPlusSelectedAudioActivity.this);
        // Prepared synchronously and started at once so the added audio plays with the video;
        // looping keeps a short track going for the whole video.
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(audioUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            audioPlayer.prepare();
            audioPlayer.start();
            audioPlayer.setLooping(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        doneButton = (ImageView) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Final reference to the activity so the anonymous worker thread can reach
                // uiHandler and ffmpegController.
                final videotompPreviewOriginalPlusSelectedAudioActivity threadHost;
                // Both players are paused first, so nothing plays under the progress dialog.
                playPauseButton.setBackgroundResource(R.drawable.play_but1);
                videoView.pause();
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
                progressDialog = new Dialog(videotompPreviewOriginalPlusSelectedAudioActivity.this);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setContentView(R.layout.videotompdialog_progress);
                // Not cancelable, so the dialog stays until the receiver dismisses it or the
                // activity finishes.
                progressDialog.setCancelable(false);
                progressText = (TextView) progressDialog.findViewById(R.id.textprogress);
                progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
                progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                progressDialog.show();
                // Duration in milliseconds as a string; if reading or parsing fails, videoDuration
                // keeps its earlier value.
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(videoUri);
                    String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    mediaMetadataRetriever.release();
                    videoDuration = Integer.parseInt(time);
                } catch (Exception e) {
                }
                // Registered before the service starts so its result broadcast is not missed;
                // onDestroy unregisters it.
                receiver = new FfmpegResultReceiver();
                filter = new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast");
                registerReceiver(receiver, filter);
                // 200 is neither 1 nor 0, so the polling loop keeps running until the receiver
                // writes a result.
                ffmpegController.setSuccessFlag(200);
                // Empties the progress file so lines from an earlier job do not count toward this
                // one.
                clearOutputLog();
                Intent ffmpegIntent = new Intent(videotompPreviewOriginalPlusSelectedAudioActivity.this, AddExternalAudio.class);
                ffmpegIntent.putExtra("videoUri", videoUri);
                ffmpegIntent.putExtra("audioUri", audioUri);
                ffmpegIntent.putExtra("extension", extension);
                ffmpegIntent.putExtra("openActivityFlag", "multiAudio");
                // New timestamped file path, stored in the static field so the receiver and the
                // completion step can scan or delete the same file.
                StoragePaths.outputFolder = getOutputPath();
                ffmpegIntent.putExtra("ouputPath", StoragePaths.outputFolder);
                ffmpegIntent.putExtra("flag", "multiple");
                ffmpegIntent.putExtra("value", audioVolume + "");
                // From Android O, a service started from here has to be started as a foreground
                // service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(ffmpegIntent);
                } else {
                    startService(ffmpegIntent);
                }
                progressHandler = new Handler();
                threadHost = videotompPreviewOriginalPlusSelectedAudioActivity.this;
                // Polls the ffmpeg progress file until the service reports success (1) or failure (0)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs until progress=end is seen or the receiver sets the flag to 1 or 0,
                        // checked once per 100 ms pass.
                        while (!finished) {
                            if (ffmpegController.getSuccessFlag() == 1 || ffmpegController.getSuccessFlag() == 0) {
                                break;
                            } else {
                                try {
                                    String progressString = "";
                                    String[] outFields = {""};
                                    // Reads every line, keeping the last out_time_ms pair;
                                    // progressString ends as the file's last line, which the
                                    // progress=end check uses.
                                    Scanner sc = new Scanner(new File(AddExternalAudio.getProgressFilePath()));
                                    while (sc.hasNextLine()) {
                                        progressString = sc.nextLine();
                                        if (progressString.contains("out_time_ms")) {
                                            outFields = progressString.split("=");
                                        }
                                    }
                                    sc.close();
                                    // If no out_time_ms line was found, outFields is {""} and
                                    // index 1 throws; the catch then skips the clearing and the
                                    // end check, and outTimeMs keeps its old value.
                                    outTimeMs = outFields[1];
                                    // Cleared after each read so the next pass sees only lines
                                    // written since.
                                    clearOutputLog();
                                    if (progressString.contains("progress=end")) {
                                        finished = true;
                                    }
                                } catch (Exception e) {
                                }
                                // Views may only be touched on the main thread, so the percent
                                // update is posted there.
                                progressHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        volumeLevel = (int) computeProgressPercent();
                                        progressBar.setProgress(volumeLevel);
                                        progressPercent = progressBar.getProgress();
                                        progressText.setText(progressBar.getProgress() + " %");
                                    }
                                });
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Final step, posted to the main thread after the loop ends.
                        try {
                            threadHost.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Any flag but 0 counts as done: 1 from the receiver, or 200
                                    // when the loop ended on progress=end first. The file is sent
                                    // to the media scanner and the progress screen opens with its
                                    // path; on 0, the activity only clears the log and finishes.
                                    if (threadHost.ffmpegController.getSuccessFlag() != 0) {
                                        for (int aa = 0; aa < 4; aa++) {
                                            scanMediaFile(StoragePaths.outputFolder);
                                        }
                                        // Drops queued progress updates so none reach the dialog
                                        // after the job ends.
                                        progressHandler.removeCallbacksAndMessages(null);
                                        threadHost.uiHandler.removeCallbacksAndMessages(null);
                                        Intent progressPreviewActivity = new Intent(threadHost, videotompProgressActivity.class);
                                        progressPreviewActivity.putExtra("checkpath", StoragePaths.outputFolder);
                                        progressPreviewActivity.putExtra("checkprogress", true);
                                        startActivity(progressPreviewActivity);
                                    }
                                    clearOutputLog();
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }).start();
            }
        });
        // VideoView exposes no volume control, so the underlying MediaPlayer is kept here to set
        // the video's own volume.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                videoPlayer = mp;
                totalDuration = videoPlayer.getDuration();
                maxPosText.setText(DurationFormatter.formatDuration(totalDuration) + "");
                // Logarithmic volume curve for the mix between added audio and original video sound
                double vol = (float) (1 - (Math.log(100 - (float)volumeLevel) / Math.log(100)));
                try {
                    audioPlayer.setVolume((float) vol, (float) vol);
                } catch (Exception e) {
                }
                // The video gets the remaining share, so with the default 50 both players start
                // near 0.15 gain.
                int newVol = 100 - volumeLevel;
                double videoVal = (float) (1 - (Math.log(100 - (float)newVol) / Math.log(100)));
                try {
                    if (videoPlayer != null) {
                        videoPlayer.setVolume((float) videoVal, (float) videoVal);
                    }
                } catch (Exception e) {
                }
            }
        });
        videoView.start();
        // Returning true marks the error as handled, so VideoView shows no dialog of its own; the
        // audio is paused so it does not play on alone.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoView.pause();
                videoView.stopPlayback();
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
                return true;
            }
        });
        // Sets the labels right away; positionUpdater replaces them every 100 ms once playback
        // starts.
        long totalDuration = videoView.getDuration();
        long currentDuration = videoView.getCurrentPosition();
        String totalDurationString = DurationFormatter.formatDuration(totalDuration);
        String currentDurationString = DurationFormatter.formatDuration(currentDuration);
        maxPosText.setText(totalDurationString + "");
        currentPosText.setText(currentDurationString + "");
        startPositionUpdates();
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles both players together and swaps the button icon to show the next action.
                if (videoView.isPlaying()) {
                    playPauseButton.setBackgroundResource(R.drawable.play_but1);
                    videoView.pause();
                    if (audioPlayer != null) {
                        audioPlayer.pause();
                    }
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.pause_but1);
                    videoView.start();
                    if (audioPlayer != null) {
                        audioPlayer.start();
                    }
                }
            }
        });
        // When the video ends, the audio is reset and prepared again without starting, so the next
        // play begins both from the start.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playPauseButton.setBackgroundResource(R.drawable.play_but1);
                if (audioPlayer != null) {
                    audioPlayer.reset();
                    try {
                        audioPlayer.setDataSource(audioUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        audioPlayer.prepare();
                        audioPlayer.setLooping(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Pauses playback and opens the audio picker for this video; the choice returns through
        // onActivityResult with request code 627.
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    videoView.pause();
                    if (audioPlayer != null) {
                        audioPlayer.pause();
                    }
                    playPauseButton.setBackgroundResource(R.drawable.play_but1);
                    videoView.pause();
                    Intent mintent = new Intent(videotompPreviewOriginalPlusSelectedAudioActivity.this, videotompAddAudioActivity.class);
                    mintent.putExtra("videoUri", videoUri);
                    startActivityForResult(mintent, 627);
                } catch (Exception e) {
                }
            }
        });
        volumeSeek.setMax(100);
        // The slider is the audio share in percent; the video gets the rest, and both labels and
        // live volumes follow each change.
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the released value is stored for the service; dragging changes just the
                // live preview volumes.
                audioVolume = seekBar.getProgress() / 100.0f;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioVolumeText.setText(progress + "%");
                videoVolumeText.setText((100 - progress) + "%");
                // Same curve as in onPrepared: at progress 90 the audio gain is 0.5, while the
                // video's newVal of 10 gives 1 − log(90)/log(100) ≈ 0.02.
                double vol = (float) (1 - (Math.log(100 - progress) / Math.log(100)));
                try {
                    audioPlayer.setVolume((float) vol, (float) vol);
                } catch (Exception e) {
                }

                int newVal = 100 - progress;
                double vol1 = (float) (1 - (Math.log(100 - newVal) / Math.log(100)));
                try {
                    if (videoPlayer != null) {
                        videoPlayer.setVolume((float) vol1, (float) vol1);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Only user drags seek; the bar's max is the video duration, so progress is in milliseconds
     * and both players jump to the same point.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser == true) {
            seekBar.setMax(videoView.getDuration());
            videoView.seekTo(seekBar.getProgress());
            if (audioPlayer != null) {
                audioPlayer.seekTo(seekBar.getProgress());
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekbar) {
    }

    /**
     * Saves the video position and pauses both players so they stay in step when the screen
     * returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (videoView != null) {
                playPauseButton.setBackgroundResource(R.drawable.play_but1);
                savedPosition = videoView.getCurrentPosition();
                videoView.pause();
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Seeks both players back to the saved position without restarting them; the user resumes with
     * the play button.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (videoView != null) {
                videoView.seekTo(savedPosition);
                if (audioPlayer != null) {
                    audioPlayer.seekTo(savedPosition);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the position updates and frees the audio player; the receiver exists only after done
     * was pressed, hence the null check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        positionHandler.removeCallbacks(positionUpdater);
        audioPlayer.release();
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    /**
     * The first update runs after 100 ms, then positionUpdater schedules itself.
     */
    private void startPositionUpdates() {
        positionHandler.postDelayed(positionUpdater, 100);
    }

    /**
     * Handles the picker result: "single" and "segment" move to other preview screens, and
     * "multiple" reloads the new audio here. A cancelled picker closes this screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent rdata) {
        super.onActivityResult(requestCode, resultCode, rdata);
        switch (requestCode) {
            case 627:
                if (resultCode == RESULT_OK) {
                    String url = rdata.getStringExtra("videoUri");
                    audioUri = rdata.getStringExtra("audioUri");
                    audioTitle = rdata.getStringExtra("audioTitle");
                    if (audioTitle != null) {
                        audioTitleText.setText(audioTitle);
                    } else {
                        audioTitleText.setText(StoragePaths.fileName);
                    }
                    String operation = rdata.getStringExtra("operation");
                    if (operation.equalsIgnoreCase("single")) {
                        Intent mIntent = new Intent(videotompPreviewOriginalPlusSelectedAudioActivity.this, videotompPreviewAddSelectedAudioActivity.class);
                        mIntent.putExtra("videoUri", url);
                        mIntent.putExtra("audioUri", audioUri);
                        mIntent.putExtra("audioTitle", audioTitle);
                        startActivity(mIntent);
                        finish();
                    } else if (operation.equalsIgnoreCase("multiple")) {
                        try {
                            if (videoView != null) {
                                videoView.seekTo(0);
                                videoView.start();
                                playPauseButton.setBackgroundResource(R.drawable.pause_but1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (audioPlayer != null) {
                                audioPlayer.reset();
                            }
                            audioPlayer.setDataSource(audioUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            audioPlayer.prepare();
                            audioPlayer.start();
                            audioPlayer.setLooping(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Posts positionUpdater again; the runnable already scheduling itself
                        // keeps running too.
                        startPositionUpdates();
                    } else if (operation.equalsIgnoreCase("segment")) {
                        Intent mIntent = new Intent(videotompPreviewOriginalPlusSelectedAudioActivity.this, videotompPreviewAddAudioToSelectedVideoPartActivity.class);
                        mIntent.putExtra("videoUri", url);
                        mIntent.putExtra("audioUri", audioUri);
                        mIntent.putExtra("audioTitle", audioTitle);
                        startActivity(mIntent);
                        finish();
                    }
                }
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
        }
    }

    /**
     * Builds a unique .mp4 path in the VideoToMP3/AddAudioToVideo folder and creates the folder if
     * needed. From KitKat the primary external storage is used; below it, SECONDARY_STORAGE is
     * used when set, has at least 150,000,000 bytes free and its folder exists or can be created,
     * and primary storage otherwise.
     */
    public static String getOutputPath() {
        String dirPath;
        File complete;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            complete = new File(dirPath + "/VideoToMP3/AddAudioToVideo");
            if (!complete.exists()) {
                complete.mkdirs();
            }
        } else {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                String direcPath = System.getenv("SECONDARY_STORAGE");
                complete = new File(direcPath + "/VideoToMP3/AddAudioToVideo");
                File file = new File(System.getenv("SECONDARY_STORAGE"));
                long space = file.getFreeSpace();
                // Fall back to primary storage when the secondary one has too little free space
                if (space < 150 * 1000 * 1000) {
                    dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    complete = new File(dirPath + "/VideoToMP3/AddAudioToVideo");
                    if (!complete.exists()) {
                        complete.mkdirs();
                    }
                } else if (!complete.exists()) {
                    if (!complete.mkdirs()) {
                        dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        complete = new File(dirPath + "/VideoToMP3/AddAudioToVideo");
                        if (!complete.exists()) {
                            complete.mkdirs();
                        }
                    }
                }
            } else {
                dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                complete = new File(dirPath + "/VideoToMP3/AddAudioToVideo");
                if (!complete.exists()) {
                    complete.mkdirs();
                }
            }
        }
        // The current time in milliseconds makes each run's file name distinct.
        return complete.getAbsolutePath() + "/AddAudioToVideo" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * Opening a PrintWriter on the file truncates it, or creates it, so writing the empty string
     * leaves an empty progress file; any error is ignored.
     */
    public static void clearOutputLog() {
        String value = "";
        try {
            PrintWriter writer = new PrintWriter(new File(AddExternalAudio.getProgressFilePath()));
            writer.print(value);
            writer.close();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Asks the media scanner to index the file so it shows in media apps; the completion callback
     * is empty.
     */
    public final void scanMediaFile(String path) {
        try {
            MediaScannerConnection.scanFile(videotompPreviewOriginalPlusSelectedAudioActivity.this, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the service's result broadcast and turns it into the success flag the polling thread
     * waits on.
     */
    final class FfmpegResultReceiver extends BroadcastReceiver {
        /**
         * Counts broadcasts handled; only the one received while this is 0 is acted on.
         */
        public int receivedCount = 0;
        SharedPrefs ffmpegController;

        public FfmpegResultReceiver() {
            this.receivedCount = 0;
        }

        // Handles only the first result broadcast from the ffmpeg service
        public final void onReceive(Context context, Intent resultIntent) {
            int i = 0;
            ffmpegController = SharedPrefs.getInstance(context);
            if (this.receivedCount == 0) {
                this.receivedCount++;
                // On success, flag 1 ends the polling loop, whose final step then opens the
                // progress screen; here the dialog is dismissed, the file is scanned and the
                // activity finishes.
                if (resultIntent.getStringExtra("status").equals("success")) {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ffmpegController.setSuccessFlag(1);
                        clearOutputLog();
                        for (i = 0; i < 4; i++) {
                            scanMediaFile(StoragePaths.outputFolder);
                        }

                        finish();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                // On failure, the partial output file and any MediaStore row for that path are
                // deleted, and flag 0 makes the polling thread finish without opening the progress
                // screen.
                String finalPath = StoragePaths.outputFolder != null ? StoragePaths.outputFolder : "";
                StoragePaths.outputFolder = "";
                File scanFile = new File(finalPath);
                scanFile.delete();
                ContentResolver cr = getContentResolver();
                cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{finalPath});
                ffmpegController.setSuccessFlag(0);
                Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Gets the percent done as out_time_ms over videoDuration × 100 / 1000; the division by 1000
     * puts out_time_ms on videoDuration's millisecond scale. Example: 5,000,000 over 10,000 gives
     * 500, × 100 / 1000 = 50. A parse failure returns 0.
     */
    public final double computeProgressPercent() {
        double timeMs = 0;
        try {
            timeMs = Double.parseDouble(outTimeMs);
            double percent = timeMs / videoDuration;
            percent = percent * 100;
            percent = percent / 1000;
            return percent;
        } catch (Exception e) {
            return 0;
        }
    }
}
