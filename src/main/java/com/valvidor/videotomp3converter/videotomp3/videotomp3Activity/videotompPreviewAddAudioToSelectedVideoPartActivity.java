/*
 * Previews a video with its own sound muted and plays a chosen audio track only while playback
 * sits inside a user-picked time window, then hands video, audio and window bounds to a background
 * service that renders the result. On first prepare a range bar is added whose callback writes
 * segmentStart and segmentEnd in milliseconds. The play button starts updatePlayback, which reruns
 * every 200 ms to create or drop the audio player and switch the video volume as the position
 * enters or leaves the window. The done button registers a status receiver, sets the shared
 * success flag to 200, starts the service and runs a thread that polls the ffmpeg progress file.
 * The thread, the receiver and the UI share encodingDone, the success flag (1 success, 0 failure)
 * and the static output path, and the activity closes when either side reports an end. The edit
 * button opens a picker for result 627, which may hand off to another preview screen or restart
 * this one with the new audio.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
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
import com.valvidor.videotomp3converter.videotomp3.DurationFormatter;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.StoragePaths;
import com.valvidor.videotomp3converter.videotomp3.TimeRange;
import com.valvidor.videotomp3converter.videotomp3.videotompWindowedSeekBar;

import java.io.File;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * Of the two listener interfaces, only onProgressChanged acts; the activity's own onPrepared is
 * empty, and the VideoView uses a separate anonymous prepared listener instead.
 */
public class videotompPreviewAddAudioToSelectedVideoPartActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {
    TextView progressText;
    /**
     * Text after the last dot of videoUri, passed to the service as "extension"; "/a.b/clip.mp4"
     * gives "mp4".
     */
    public static String videoExtension;
    String videoUri;
    Button playPauseButton;
    MediaPlayer audioPlayer;
    public SeekBar seekBar;
    TextView durationText, currentTimeText;
    public MediaPlayer videoMediaPlayer;
    /**
     * Drives the updatePlayback loop; its callbacks are removed in onDestroy.
     */
    private Handler loopHandler = new Handler();
    DurationFormatter timeFormatter;
    int screenWidth;
    public LinearLayout bottomLayout;
    LinearLayout editLayout;
    public TextView leftThumbTime, rightThumbTime;
    /**
     * Holds the success flag read by the polling thread and written by the done button (200) and
     * by the receiver (1 or 0).
     */
    public SharedPrefs ffmpegHelper;
    public IntentFilter receiverFilter;
    public FfmpegStatusReceiver ffmpegReceiver;
    public Dialog progressDialog;
    public int progressPercent;
    public Handler progressHandler;
    public Handler mainHandler;
    /**
     * Set by the polling thread once the last line of the progress file contains "progress=end";
     * ends the poll loop.
     */
    public boolean encodingDone;
    public int progressValue;
    /**
     * Video length in milliseconds from MediaMetadataRetriever, used as the divisor in
     * getProgressPercent; keeps its previous value if the metadata read throws.
     */
    public int videoDuration;
    ProgressBar progressBar;
    VideoView videoView;
    String audioUri;
    String audioTitle;
    ImageView doneButton;
    TextView titleText;
    long videoLength;
    /**
     * Stays 100 until the first prepare replaces it with the video length in milliseconds; it is
     * the scale between range-bar percentages and times.
     */
    public double totalDuration = 100;
    /**
     * Keeps the range bar from being added again if the VideoView prepares a second time.
     */
    boolean firstPrepare = true;
    Toolbar toolbar;
    /**
     * Window bounds in milliseconds: segmentEnd becomes the video length on first prepare, both
     * change only when the range listener reports mode 2, and both go to the service as whole
     * seconds.
     */
    public long segmentStart, segmentEnd;
    /**
     * Reruns updatePlayback; it is posted by updatePlayback itself, so one call keeps a 200 ms
     * loop alive.
     */
    private Runnable updateRunnable = new Runnable() {
        public void run() {
            updatePlayback();
        }
    };
    /**
     * Added to both range ends in onRangeChanged; with 0 the span is the full totalDuration.
     */
    public double offset = 0;
    public Handler positionHandler = new Handler();
    /**
     * Saved in onPause and sought to in onResume.
     */
    private int pausedPosition = 0;
    /**
     * Last out_time_ms value read from the progress file, kept as text; getProgressPercent treats
     * it as 1000 times finer than videoDuration's milliseconds.
     */
    String encodedTimeMs = "0";
    /**
     * Every 100 ms copies the VideoView's duration and position into the seek bar and both time
     * labels, then reposts itself until onDestroy removes it.
     */
    Runnable timeUpdater = new Runnable() {
        public void run() {
            seekBar.setMax(videoView.getDuration());
            seekBar.setProgress((int) videoView.getCurrentPosition());
            long totalDuration = videoView.getDuration();
            long currentDuration = videoView.getCurrentPosition();
            durationText.setText("" + DurationFormatter.formatDuration(totalDuration));
            currentTimeText.setText("" + DurationFormatter.formatDuration(currentDuration));
            positionHandler.postDelayed(this, 100);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on through preview and encoding.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.videotompactivity_preview_add_audio_to_select_video_part);
        // Width in pixels, used to size the range bar.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        timeFormatter = new DurationFormatter();
        encodedTimeMs = "0";
        ffmpegHelper = SharedPrefs.getInstance(this);
        this.mainHandler = new Handler();
        this.encodingDone = false;
        videoView =(VideoView)findViewById(R.id.videoView1);

        // If videoUri is missing, substring throws and the exception is swallowed; the null check
        // below then closes the screen.
        try{
            videoUri = getIntent().getStringExtra("videoUri");
            audioUri = getIntent().getStringExtra("audioUri");
            audioTitle = getIntent().getStringExtra("audioTitle");
            // With no dot, lastIndexOf gives -1, so the whole trimmed path becomes the extension.
            videoExtension = videoUri.trim().substring(videoUri.trim().lastIndexOf(".")+1,videoUri.trim().length());
        }catch (Exception e){}

        toolbar = (Toolbar)findViewById(R.id.htab_toolbar);
        titleText = (TextView)findViewById(R.id.select_audio_title);

        // Falls back to the static StoragePaths.fileName when no title was passed.
        if (audioTitle!=null){
            titleText.setText(audioTitle);
        }else{
            titleText.setText(StoragePaths.fileName);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_audio_to_selected_video_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // finish does not stop onCreate, so the remaining setup still runs after the toast.
        if (videoUri!=null) {
            videoView.setVideoPath(videoUri);
        }else{
            Toast.makeText(videotompPreviewAddAudioToSelectedVideoPartActivity.this,"Some error occur please try again!",Toast.LENGTH_LONG).show();
            finish();
        }

        playPauseButton =(Button)findViewById(R.id.play_pause);
        seekBar =(SeekBar)findViewById(R.id.mplayer_seekbar);
        editLayout =(LinearLayout)findViewById(R.id.btn_edit);
        currentTimeText =(TextView)findViewById(R.id.mplayer_curpos);
        durationText =(TextView)findViewById(R.id.mplayer_maxpos);
        seekBar.setOnSeekBarChangeListener(this);
        doneButton =(ImageView)findViewById(R.id.btn_done);

        // Mutes the video so only the chosen audio is heard, and on the first prepare only: seeks
        // to 5 ms, sets totalDuration and segmentEnd to the full length and adds the range bar
        // with labels from the TimeRange bounds.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                videoMediaPlayer = mp;
                videoMediaPlayer.setVolume(0, 0);
                videoLength = mp.getDuration();
                durationText.setText("" + DurationFormatter.formatDuration(videoLength));
                if (firstPrepare) {
                    videoView.seekTo(5);
                    totalDuration = videoLength;
                    segmentEnd = videoLength;
                    firstPrepare = false;
                    TimeRange timeRange = new TimeRange("name-", totalDuration);
                    bottomLayout = (LinearLayout)findViewById(R.id.linearbottem);
                    bottomLayout.addView(createTimeRange(bottomLayout, timeRange.startTime, timeRange.endTime));
                    leftThumbTime.setText("" + DurationFormatter.formatDuration((int) timeRange.startTime));
                    rightThumbTime.setText("" + DurationFormatter.formatDuration((int) timeRange.endTime));
                }
            }
        });
        // Returning true marks the error as handled, so the VideoView's own error handling does
        // not run; both players are stopped.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoView.pause();
                videoView.stopPlayback();
                if (audioPlayer != null) {
                    audioPlayer.stop();
                    audioPlayer.reset();
                }
                return true;
            }
        });
        // Provisional labels taken before the video is prepared; timeUpdater and the prepared
        // listener overwrite them.
        long totalDuration = videoView.getDuration();
        long currentDuration = videoView.getCurrentPosition();
        durationText.setText("" + DurationFormatter.formatDuration(totalDuration));
        currentTimeText.setText("" + DurationFormatter.formatDuration(currentDuration));
        // Starts the 100 ms seek-bar refresh loop.
        scheduleTimeUpdate();
        // updatePlayback acts only while the video plays, so on the first press it just starts its
        // 200 ms loop, and the audio player is created on a later tick once playback is inside the
        // window.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updatePlayback();
                if (videoView.isPlaying()){
                    playPauseButton.setBackgroundResource(R.drawable.play_but1);
                    videoView.pause();
                    if (audioPlayer != null) {
                        audioPlayer.pause();
                    }
                }else{
                    playPauseButton.setBackgroundResource(R.drawable.pause_but1);
                    videoView.start();
                    if (audioPlayer != null) {
                        audioPlayer.start();
                    }
                }
            }
        });

        // Readies the audio player again after the video ends: reset, same source, prepare and
        // loop, without starting it.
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
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        });

        // Pauses both players and shows a progress dialog that cannot be dismissed by the user.
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playPauseButton.setBackgroundResource(R.drawable.play_but1);
                videoView.pause();
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressDialog = new Dialog(videotompPreviewAddAudioToSelectedVideoPartActivity.this);
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressDialog.setContentView(R.layout.videotompdialog_progress);
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressDialog.setCancelable(false);
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressText = (TextView) videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressDialog.findViewById(R.id.textprogress);
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressBar = (ProgressBar) videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressDialog.findViewById(R.id.progressBar);


                videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressDialog.show();
                try {
                    // Reads the duration in milliseconds for the percentage math.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoUri);
                    videoDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    retriever.release();
                } catch (Exception e) {
                }
                // The receiver is registered before the service starts so its status broadcast can
                // be caught.
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.ffmpegReceiver = new FfmpegStatusReceiver();
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.receiverFilter = new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast");
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.registerReceiver(videotompPreviewAddAudioToSelectedVideoPartActivity.this.ffmpegReceiver, videotompPreviewAddAudioToSelectedVideoPartActivity.this.receiverFilter);
                // 200 is neither 1 nor 0, so the poll loop below starts running; the progress file
                // is emptied so no stale lines are read.
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.ffmpegHelper.setSuccessFlag(200);
                clearProgressLog();
                Intent intentVideoService = new Intent(videotompPreviewAddAudioToSelectedVideoPartActivity.this, AddExternalAudio.class);
                intentVideoService.putExtra("videoUri", videoUri);
                intentVideoService.putExtra("audioUri", audioUri);
                intentVideoService.putExtra("extension", videoExtension);
                intentVideoService.putExtra("openActivityFlag", "segment");
                // Each call returns a new timestamped path, stored in the static field that the
                // receiver and the poll thread read later.
                StoragePaths.outputFolder = createOutputPath();
                intentVideoService.putExtra("ouputPath", StoragePaths.outputFolder);
                // Integer division gives whole seconds: segmentStart 12500 ms sends "12",
                // segmentEnd 45999 ms sends "45".
                intentVideoService.putExtra("mintime", "" + segmentStart / 1000);
                intentVideoService.putExtra("maxvalue", "" + segmentEnd / 1000);
                intentVideoService.putExtra("flag", "segments");
                // On Android O and later a service started from here must use
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intentVideoService);
                } else {
                    startService(intentVideoService);
                }
                // Created on the main thread inside the click, so its posts update the dialog
                // views there.
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressHandler = new Handler();
                final videotompPreviewAddAudioToSelectedVideoPartActivity threadHost = videotompPreviewAddAudioToSelectedVideoPartActivity.this;
                // Polls the ffmpeg progress file until encoding ends or the service reports a result
                new Thread(new Runnable() {
                    public void run() {
                        // Stops when the file showed the end or the receiver set the flag to 1 or
                        // 0.
                        while (!threadHost.encodingDone && threadHost.ffmpegHelper.getSuccessFlag() != 1 && threadHost.ffmpegHelper.getSuccessFlag() != 0) {
                            try {
                                String progressFilePath = AddExternalAudio.getProgressFilePath();
                                String tempOutput = "";
                                try {
                                    // Starts with a single element, so if no out_time_ms line is
                                    // read, index 1 throws, the inner catch swallows it,
                                    // encodedTimeMs keeps its old value and the file is neither
                                    // cleared nor checked for the end this pass.
                                    String[] stringsArray = new String[]{""};
                                    Scanner fileScanner = new Scanner(new File(progressFilePath));
                                    while (fileScanner.hasNextLine()) {
                                        // After the scan, tempOutput holds the final line, so only
                                        // the last line is checked for "progress=end".
                                        tempOutput = fileScanner.nextLine();
                                        if (tempOutput.contains("out_time_ms")) {
                                            stringsArray = tempOutput.split("=");
                                        }
                                    }
                                    fileScanner.close();
                                    // "out_time_ms=5000000" splits into the key and "5000000"; the
                                    // file is then truncated so the next pass reads only newer
                                    // lines.
                                    threadHost.encodedTimeMs = stringsArray[1];
                                    videotompPreviewAddAudioToSelectedVideoPartActivity.clearProgressLog();
                                    if (tempOutput.contains("progress=end")) {
                                        threadHost.encodingDone = true;
                                    }
                                } catch (Exception e) {
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Posted to the main thread; the bar clamps the value to its range and
                            // progressPercent takes the clamped value back.
                            threadHost.progressHandler.post(new Runnable() {
                                public void run() {
                                    threadHost.progressValue = (int) threadHost.getProgressPercent();
                                    threadHost.progressBar.setProgress(threadHost.progressValue);
                                    threadHost.progressPercent = threadHost.progressBar.getProgress();
                                    threadHost.progressText.setText(threadHost.progressBar.getProgress() + " %");
                                }
                            });
                            try {
                                // Polls about ten times a second.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // Runs on the main thread after the loop; unless the receiver set 0,
                            // it scans the output four times, drops pending posts on both handlers
                            // and opens the progress screen with the path, and it always clears
                            // the log and closes this screen.
                            threadHost.mainHandler.post(new Runnable() {
                                public void run() {
                                    if (threadHost.ffmpegHelper.getSuccessFlag() != 0) {
                                        for (int i = 0; i < 4; i++) {
                                            threadHost.scanFile(StoragePaths.outputFolder);
                                        }
                                        threadHost.progressHandler.removeCallbacksAndMessages(null);
                                        threadHost.mainHandler.removeCallbacksAndMessages(null);
                                        Intent progressIntent = new Intent(threadHost, videotompProgressActivity.class);
                                        progressIntent.putExtra("checkpath", StoragePaths.outputFolder);
                                        progressIntent.putExtra("checkprogress", true);
                                        threadHost.startActivity(progressIntent);
                                    }
                                    videotompPreviewAddAudioToSelectedVideoPartActivity.clearProgressLog();
                                    threadHost.finish();
                                }
                            });
                        } catch (Exception e2) {
                        }
                    }
                }).start();
            }
        });
        // Pauses playback and opens the audio picker; the choice comes back through
        // onActivityResult with code 627.
        editLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    videoView.pause();
                    if (audioPlayer != null) {
                        audioPlayer.pause();
                    }
                    playPauseButton.setBackgroundResource(R.drawable.play_but1);
                    Intent songIntent = new Intent(videotompPreviewAddAudioToSelectedVideoPartActivity.this, videotompAddAudioActivity.class);
                    songIntent.putExtra("videoUri", videoUri);
                    startActivityForResult(songIntent, 627);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Saves the video position and pauses both players; errors are ignored.
     */
    public void onPause() {
        super.onPause();
        try {
            if (videoView != null) {
                playPauseButton.setBackgroundResource(R.drawable.play_but1);
                pausedPosition = videoView.getCurrentPosition();
                videoView.pause();
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Seeks both players to the saved millisecond position without restarting playback.
     */
    public void onResume() {
        super.onResume();
        try {
            if (videoView != null) {
                videoView.seekTo(pausedPosition);
                if (audioPlayer != null) {
                    audioPlayer.seekTo(pausedPosition);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unregisters the receiver only if the done button created it, stops both polling loops and
     * releases the audio player.
     */
    public void onDestroy() {
        super.onDestroy();
        try {
           if (ffmpegReceiver != null){
               unregisterReceiver(ffmpegReceiver);
           }
            loopHandler.removeCallbacks(updateRunnable);
            positionHandler.removeCallbacks(timeUpdater);
            if (audioPlayer != null) {
                audioPlayer.release();
            }
        } catch (Exception e) {

        }
    }

    public void onBackPressed() {

        super.onBackPressed();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public void onPrepared(MediaPlayer mp) {
    }

    /**
     * Only user drags seek: the max is refreshed, then video and audio both jump to the same
     * millisecond value.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
        if (fromuser) {
            this.seekBar.setMax(videoView.getDuration());
            videoView.seekTo(this.seekBar.getProgress());
            if (this.audioPlayer != null) {
                this.audioPlayer.seekTo(this.seekBar.getProgress());
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * First run of timeUpdater after 100 ms; it keeps itself going from there.
     */
    private void scheduleTimeUpdate() {
        positionHandler.postDelayed(timeUpdater, 100);
    }

    /**
     * The "operation" extra chooses the path: "single" and "multiple" open other preview screens
     * and close this one, "segment" restarts this preview with the new audio; a cancelled picker
     * closes this screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 627) {
            if (resultCode == RESULT_OK) {
                String vuri = data.getStringExtra("videoUri");
                audioUri = data.getStringExtra("audioUri");
                audioTitle = data.getStringExtra("audioTitle");
                if (audioTitle!=null){
                    titleText.setText(audioTitle);
                }else{
                    titleText.setText(StoragePaths.fileName);
                }
                String type = data.getStringExtra("operation");
                if (type.equalsIgnoreCase("single")) {
                    Intent intent = new Intent(this, videotompPreviewAddSelectedAudioActivity.class);
                    intent.putExtra("videoUri", vuri);
                    intent.putExtra("audioUri", audioUri);
                    intent.putExtra("audioTitle", audioTitle);
                    startActivity(intent);
                    finish();
                } else if (type.equalsIgnoreCase("multiple")) {
                    Intent intent = new Intent(this, videotompPreviewOriginalPlusSelectedAudioActivity.class);
                    intent.putExtra("videoUri", vuri);
                    intent.putExtra("audioUri", audioUri);
                    intent.putExtra("audioTitle", audioTitle);
                    startActivity(intent);
                    finish();
                } else if (type.equalsIgnoreCase("segment")) {
                    try {
                        if (videoView != null) {
                            videoView.seekTo(0);
                            videoView.start();
                            playPauseButton.setBackgroundResource(R.drawable.pause_but1);
                        }
                    } catch (Exception e){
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
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    scheduleTimeUpdate();
                }
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }

        }
    }

    // Plays the selected audio only while the video position is inside the chosen segment
    public final void updatePlayback() {
        // Entering the window while playing with no audio player: one is created, prepared
        // synchronously, looped and started, and the video stays muted; with a window of 10000 to
        // 20000 ms nothing happens at 9800 and the player starts on the first tick at or after
        // 10000.
        if (videoView.getCurrentPosition() >= segmentStart && videoView.getCurrentPosition() <= segmentEnd && videoView.isPlaying() && this.audioPlayer == null) {
            String curAudioPath = audioUri;
            try {
                this.audioPlayer = new MediaPlayer();
                this.audioPlayer.setDataSource(curAudioPath);
                this.audioPlayer.prepare();
                this.audioPlayer.setLooping(true);
                this.audioPlayer.start();
            } catch (Exception e) {
            }
            if (this.videoMediaPlayer != null) {
                this.videoMediaPlayer.setVolume(0, 0);
            }
        }
        // At or past the end, a playing audio player is reset and dropped and the video's own
        // sound returns at full volume; a paused player is kept.
        if (videoView.getCurrentPosition() >= segmentEnd && videoView.isPlaying()) {
            if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
                this.audioPlayer.pause();
                this.audioPlayer.pause();
                this.audioPlayer.reset();
                this.audioPlayer = null;
            }
            if (this.videoMediaPlayer != null) {
                this.videoMediaPlayer.setVolume(1, 1);
            }
        }
        // At or before the start, for example after seeking back, the same teardown and volume
        // restore apply.
        if (videoView.getCurrentPosition() <= segmentStart && videoView.isPlaying()) {
            if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
                this.audioPlayer.pause();
                this.audioPlayer.reset();
                this.audioPlayer = null;
            }
            if (this.videoMediaPlayer != null) {
                this.videoMediaPlayer.setVolume(1, 1);
            }
        }
        // Reposts unconditionally, so the loop runs until onDestroy removes it.
        this.loopHandler.postDelayed(this.updateRunnable, 200);
    }

    /**
     * Inflates the range bar, fits it to the screen and maps its two thumbs to startTime and
     * endTime as percentages of totalDuration.
     */
    private View createTimeRange(ViewGroup parent, final double startTime, final double endTime) {
        final View timeRangeView = LayoutInflater.from(this).inflate(R.layout.videotompvideorange_seekbar_view, null);
        this.leftThumbTime = (TextView) timeRangeView.findViewById(R.id.videorage_leftthumb_time);
        this.rightThumbTime = (TextView) timeRangeView.findViewById(R.id.videorage_rightthumb_time);
        videotompWindowedSeekBar windowedSeekBar = (videotompWindowedSeekBar) timeRangeView.findViewById(R.id.windowedseekbar);
        // Screen width minus 25 dp: at 1080 px and 480 dpi the factor is 480/160 = 3, giving 1080
        // - 75 = 1005 px.
        windowedSeekBar.setViewWidth(this.screenWidth - ((int) ((((float) getResources().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT) * 25.0f)));
        windowedSeekBar.getLayoutParams().width = windowedSeekBar.getViewWidth();
        windowedSeekBar.invalidate();
        // Grows the bar's height to the thumb bitmap when the bitmap is taller.
        if (windowedSeekBar.leftThumbBitmap.getHeight() > windowedSeekBar.getHeight()) {
            windowedSeekBar.getLayoutParams().height = windowedSeekBar.leftThumbBitmap.getHeight();
        }
        windowedSeekBar.getLayoutParams().width = windowedSeekBar.getViewWidth();
        windowedSeekBar.leftThumbX = windowedSeekBar.leftThumbBitmap.getWidth();
        windowedSeekBar.rightThumbX = windowedSeekBar.getViewWidth() / 2;
        windowedSeekBar.invalidate();
        // Thumbs take percentages: endTime equal to totalDuration gives 100, startTime 15000 of
        // 60000 gives 25.
        windowedSeekBar.setLeftThumb((100.0d * startTime) / this.totalDuration);
        windowedSeekBar.setRightThumb((100.0d * endTime) / this.totalDuration);
        ((Button) timeRangeView.findViewById(R.id.btnDeleteView)).setTag(Integer.valueOf(0));
        windowedSeekBar.setTag(Integer.valueOf(0));
        windowedSeekBar.setSeekBarChangeListener(new videotompWindowedSeekBar.OnRangeChangeListener() {
            double rangeStart;
            double rangeEnd;
            double span;

            // Converts 0 to 100 thumb values to milliseconds: with totalDuration 60000 and offset
            // 0, left 25 and right 75 give 15000 and 45000. Labels follow every mode, but segment
            // bounds change only in mode 2.
            public void onRangeChanged(int leftValue, int rightValue, int mode) {
                this.span = videotompPreviewAddAudioToSelectedVideoPartActivity.this.totalDuration - videotompPreviewAddAudioToSelectedVideoPartActivity.this.offset;
                this.rangeStart = videotompPreviewAddAudioToSelectedVideoPartActivity.this.offset + ((this.span / 100.0d) * ((double) leftValue));
                this.rangeEnd = videotompPreviewAddAudioToSelectedVideoPartActivity.this.offset + ((this.span / 100.0d) * ((double) rightValue));
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.leftThumbTime.setText("" + DurationFormatter.formatDuration((int) this.rangeStart));
                videotompPreviewAddAudioToSelectedVideoPartActivity.this.rightThumbTime.setText("" + DurationFormatter.formatDuration((int) this.rangeEnd));
                if (mode != 1 && mode == 2) {
                    videotompPreviewAddAudioToSelectedVideoPartActivity.this.segmentStart = (long) this.rangeStart;
                    videotompPreviewAddAudioToSelectedVideoPartActivity.this.segmentEnd = (long) this.rangeEnd;
                }
            }
        });
        return timeRangeView;
    }

    /**
     * From KitKat on it always uses the primary external storage folder; below that it uses
     * SECONDARY_STORAGE when set, with at least 150,000,000 bytes free and a folder that exists or
     * can be made, else primary storage. The millisecond timestamp gives each call a new file
     * name.
     */
    public static String createOutputPath() {
        File outDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            outDir = new File(dirPath + "/VideoToMP3/AddAudioToVideo");
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
        } else if (System.getenv("SECONDARY_STORAGE") != null) {
            String dirPath = System.getenv("SECONDARY_STORAGE");
            outDir = new File(dirPath + "/VideoToMP3/AddAudioToVideo");
            long freeSpaceInBytes = new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace();
            if (freeSpaceInBytes < 150000000) {
                String dirPath2 = Environment.getExternalStorageDirectory().getAbsolutePath();
                outDir = new File(dirPath2 + "/VideoToMP3/AddAudioToVideo");
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
            } else if (!outDir.exists() && !outDir.mkdirs()) {
                String dirPath3 = Environment.getExternalStorageDirectory().getAbsolutePath();
                outDir = new File(dirPath3 + "/VideoToMP3/AddAudioToVideo");
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
            }
        } else {
            String dirPath4 = Environment.getExternalStorageDirectory().getAbsolutePath();
            outDir = new File(dirPath4 + "/VideoToMP3/AddAudioToVideo");
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
        }
        return outDir.getAbsolutePath() + "/AddAudioToVideo" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * Opening a PrintWriter on the file empties it; any error is ignored.
     */
    public static void clearProgressLog() {
        try {
            PrintWriter progressLogWriter = new PrintWriter(new File(AddExternalAudio.getProgressFilePath()));
            progressLogWriter.print("");
            progressLogWriter.close();
        } catch (Exception e) {
        }
    }

    /**
     * out_time_ms over duration in ms, times 100, over 1000: "5000000" with videoDuration 10000
     * gives 500 * 100 / 1000 = 50; text that does not parse gives 0.
     */
    public final double getProgressPercent() {
        try {
            return ((Double.parseDouble(this.encodedTimeMs) / this.videoDuration) * 100.0d) / 1000.0d;
        } catch (Exception e) {
            return 0.0d;
        }
    }

    /**
     * Handles only the first broadcast it gets, tracked by handledCount. On "success" it dismisses
     * the dialog, sets the flag to 1 (ending the poll loop), clears the log, scans the output and
     * closes the screen; any other status deletes the output file and its media-store row, sets 0
     * and shows a toast.
     */
    final class FfmpegStatusReceiver extends BroadcastReceiver {
        SharedPrefs ffmpeg;
        public int handledCount = 0;

        public FfmpegStatusReceiver() {
            this.handledCount = 0;
        }

        public void onReceive(Context context, Intent intent) {
            this.ffmpeg = SharedPrefs.getInstance(context);
            if (this.handledCount == 0) {
                this.handledCount++;
                if (intent.getStringExtra("status").equals("success")) {
                    try {
                        if (videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressDialog != null) {
                            videotompPreviewAddAudioToSelectedVideoPartActivity.this.progressDialog.dismiss();
                        }
                        this.ffmpeg.setSuccessFlag(1);
                        videotompPreviewAddAudioToSelectedVideoPartActivity activity = videotompPreviewAddAudioToSelectedVideoPartActivity.this;
                        clearProgressLog();
                        for (int i = 0; i < 4; i++) {
                            activity.scanFile(StoragePaths.outputFolder);
                        }
                        activity.finish();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }

                // The path is copied before the static field is emptied, so the file and its
                // "_data" row can still be removed.
                String pathToDelete = StoragePaths.outputFolder;
                StoragePaths.outputFolder = "";
                if (pathToDelete != null) {
                    new File(pathToDelete).delete();
                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{pathToDelete});
                }
                // With 0 the poll thread's final step skips the scan and the progress screen and
                // only closes this screen.
                this.ffmpeg.setSuccessFlag(0);
                Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the media scanner to index the file so it shows in the media store; the completion
     * callback does nothing.
     */
    public final void scanFile(String path) {
        try {
            MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String scanpath, Uri uri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
