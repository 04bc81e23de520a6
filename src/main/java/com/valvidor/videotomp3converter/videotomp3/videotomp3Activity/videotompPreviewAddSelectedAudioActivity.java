/*
 * Previews a video muted while a separately chosen audio file plays in a loop, then sends both to
 * a background FFmpeg service that puts the audio onto the video. A VideoView and a MediaPlayer
 * are kept in step by the play/pause button, the seek bar, lifecycle callbacks and a 100 ms UI
 * updater. Pressing done starts the service, registers a broadcast receiver for its result, and
 * starts a thread that polls FFmpeg's progress file. The receiver, the thread and the UI
 * coordinate through a shared success flag (200 while running, 1 on success, 0 on failure) and the
 * output path stored in StoragePaths.outputFolder. The edit button opens another screen for result
 * code 627, whose answer either reloads the audio here or routes to another preview screen.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.app.Activity;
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

import java.io.File;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * Also serves as its own seek bar listener; only user-driven seek bar changes move the players.
 */
public class videotompPreviewAddSelectedAudioActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener , MediaPlayer.OnPreparedListener{

    VideoView videoView;
    Toolbar toolbar;
    String videoPath,audioPath,audioTitle;
    public Dialog progressDialog;
    TextView progressText,audioTitleView;
    public SeekBar seekBar;
    /**
     * Drives progressUpdater on the main thread; its callbacks are removed in onDestroy.
     */
    public Handler handler = new Handler();
    DurationFormatter formatter;
    long videoLength;

    public Handler progressHandler,uiHandler;
    /**
     * videoDuration is the video length in milliseconds read just before encoding and is the
     * denominator of getProgressPercent; progressPercent and lastProgress hold the latest value
     * shown in the progress dialog.
     */
    public int videoDuration,lastProgress,progressPercent;
    public SharedPrefs ffmpegController;
    /**
     * Set by the polling thread once FFmpeg writes progress=end, which ends its loop even if no
     * broadcast has arrived yet.
     */
    public boolean finished ;
    ProgressBar progressBar;
    public String videoExtension;
    public FfmpegResultReceiver receiver;
    public IntentFilter resultFilter;
    /**
     * Video position captured in onPause and restored to both players in onResume.
     */
    private int savedPosition = 0 ;
    LinearLayout editButton;
    Button playPauseButton;
    ImageView doneButton;
    TextView currentPosView,maxPosView;

    MediaPlayer audioPlayer;
    /**
     * Latest out_time_ms value from FFmpeg's progress file, in microseconds as text; the polling
     * thread writes it and getProgressPercent reads it.
     */
    String progressMs="0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on during preview and the long encoding run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.videotompactivity_preview_add_selected_audio);
        formatter = new DurationFormatter();
        progressMs = "0";
        ffmpegController = SharedPrefs.getInstance(this);
        uiHandler = new Handler();
        finished = false;

        try{
            Intent i= getIntent();
            videoPath = i.getStringExtra("videoUri");
            audioPath = i.getStringExtra("audioUri");
            audioTitle = i.getStringExtra("audioTitle");
            // Takes the text after the last dot, so "/a/clip.final.mp4" gives "mp4"; a path
            // without a dot gives lastIndexOf -1, start 0, and the whole path. A null path throws
            // here, the catch swallows it, and videoExtension stays null.
            videoExtension = videoPath
                    .trim()
                    .substring(videoPath.trim().lastIndexOf(".") + 1,
                            videoPath.trim().length());

        }catch (Exception e){

        }

        toolbar =  findViewById(R.id.htab_toolbar);
        audioTitleView = findViewById(R.id.select_audio_title);

        if (audioTitle!= null){
            audioTitleView.setText(audioTitle);
        }else {
            // With no title extra, the shared StoragePaths.fileName is shown instead.
            audioTitleView.setText(StoragePaths.fileName);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_selected_audio_title));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        videoView = (VideoView) findViewById(R.id.videoView1);

        if (videoPath != null){
            videoView.setVideoPath(videoPath);

        }else {
            Toast.makeText(this,"Some error occur please try again!",Toast.LENGTH_LONG).show();
            // finish() does not return from onCreate, so the setup below still runs for this
            // closing activity.
            finish();
        }

        playPauseButton =  findViewById(R.id.play_pause);
        seekBar =  findViewById(R.id.mplayer_seekbar);
        editButton =  findViewById(R.id.btn_edit);
        doneButton =  findViewById(R.id.btn_done);

        currentPosView =  findViewById(R.id.mplayer_curpos);
        maxPosView =  findViewById(R.id.mplayer_maxpos);
        seekBar.setOnSeekBarChangeListener(this);

        audioPlayer = new MediaPlayer();

        // Cleared so a previous job's output path is not picked up before this job creates its
        // own.
        StoragePaths.outputFolder="";
        try {
            // Preparation is synchronous, so audio starts at once while the video is still
            // loading; each step's failure is only logged, leaving the player unprepared.
            audioPlayer.setDataSource(audioPath);

        } catch ( Exception e) { e.printStackTrace();
        }

        try {
            audioPlayer.prepare();
            audioPlayer.start();
            audioPlayer.setLooping(true);
        } catch ( Exception e) { e.printStackTrace();
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            // Mute the video's own sound and show its duration
            public void onPrepared(MediaPlayer mp)
            {
                // The video's own track is muted so only the selected audio is heard.
                mp.setVolume(0, 0);
                // onPrepared also sets the max-position label here; progressUpdater keeps it
                // refreshed afterwards.
                videoLength = mp.getDuration();
                maxPosView.setText(""+DurationFormatter.formatDuration(videoLength));
            }
        });
        videoView.start();

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                videoView.pause();
                videoView.stopPlayback();

                if (audioPlayer != null){
                    audioPlayer.stop();
                    audioPlayer.reset();
                }

                // Returning true marks the error as handled, so the VideoView shows no error
                // dialog and does not call the completion listener.
                return true;
            }
        });

        // These initial labels are overwritten by onPrepared and by progressUpdater every 100 ms.
        long duration = videoView.getDuration();
        long position = videoView.getCurrentPosition();
        maxPosView.setText(""+DurationFormatter.formatDuration(duration));
        currentPosView.setText(""+DurationFormatter.formatDuration(position));
        startProgressUpdates();

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The video's playing state decides the toggle, and the audio player simply
                // follows it, so both pause or resume together.
                if (videoView.isPlaying()){
                    playPauseButton.setBackgroundResource(R.drawable.play_but1);
                    videoView.pause();
                    if (audioPlayer != null){
                        audioPlayer.pause();
                    }
                }else {
                    playPauseButton.setBackgroundResource(R.drawable.pause_but1);
                    videoView.start();
                    if (audioPlayer != null){
                        audioPlayer.start();
                    }
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pauses both players so the preview does not compete with encoding; the dialog
                // cannot be cancelled, so only the receiver or the polling thread's final step
                // ends this screen.
                playPauseButton.setBackgroundResource(R.drawable.play_but1);
                videoView.pause();
                if (audioPlayer != null){
                    audioPlayer.pause();
                }

                progressDialog = new Dialog(videotompPreviewAddSelectedAudioActivity.this);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setContentView(R.layout.videotompdialog_progress);
                progressDialog.setCancelable(false);

                progressText = progressDialog.findViewById(R.id.textprogress);
                progressBar =  progressDialog.findViewById(R.id.progressBar);
                progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                progressDialog.show();

                try{
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);
                    // Duration metadata is a millisecond count as text; if reading or parsing
                    // fails, videoDuration keeps its previous value and progress stays at 0 or
                    // stale.
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    videoDuration = Integer.parseInt(time);

                }catch (Exception e){

                }
                receiver = new FfmpegResultReceiver();
                resultFilter = new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast");
                // The receiver is registered before the service starts so its result broadcast
                // cannot be missed; it is unregistered in onDestroy.
                registerReceiver(receiver, resultFilter);
                // 200 is the "running" value: the polling loop runs only while the flag is neither
                // 1 (success) nor 0 (failure).
                ffmpegController.setSuccessFlag(200);

                // Truncates leftovers from an earlier job so old progress lines are not read as
                // this job's progress.
                videotompPreviewAddSelectedAudioActivity.clearProgressFile();

                Intent intent = new Intent(videotompPreviewAddSelectedAudioActivity.this, AddExternalAudio.class);
                intent.putExtra("videoUri", videoPath);
                intent.putExtra("audioUri", audioPath);
                intent.putExtra("extension", videoExtension);
                intent.putExtra("openActivityFlag", "singleAudio");
                // Stored in shared state because the receiver and the thread's final step both
                // scan and hand on this path.
                StoragePaths.outputFolder = createOutputPath();
                // The key is spelled "ouputPath" as the service expects it to be read; changing it
                // on one side alone would break the handoff.
                intent.putExtra("ouputPath", StoragePaths.outputFolder);
                intent.putExtra("flag", "single");
                // Android O and later require startForegroundService for a service started from
                // the app in this way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                progressHandler = new Handler();
                final videotompPreviewAddSelectedAudioActivity activity = videotompPreviewAddSelectedAudioActivity.this;
                // Polls the FFmpeg progress file until the job finishes or fails
                Thread thread = new Thread(
                        new Runnable() {

                            public void run() {
                                // Loop exit happens in three ways: progress=end sets finished, the
                                // receiver sets the flag to 1 on success, or to 0 on failure.
                                while (!activity.finished && (activity.ffmpegController.getSuccessFlag() != 1 && activity.ffmpegController.getSuccessFlag() != 0)) {
                                    try {

                                        String output = AddExternalAudio.getProgressFilePath();
                                        String line = "";
                                        String []parts={""};
                                        try {
                                            // The whole file is read each pass; parts keeps the
                                            // split of the last out_time_ms line and line keeps
                                            // the last line of all, so "out_time_ms=15000000"
                                            // gives progressMs "15000000".
                                            Scanner s = new Scanner(new File(output));

                                            while(s.hasNextLine()){
                                                line = s.nextLine();
                                                if(line.contains("out_time_ms"))
                                                {
                                                    parts = line.split("=");
                                                }


                                            }
                                            s.close();
                                            // If no out_time_ms line was read, parts has one
                                            // element and this throws; the inner catch skips the
                                            // clear and the end check, and progressMs keeps its
                                            // last value.
                                            progressMs = parts[1];

                                            // Emptying the file after each read means the next
                                            // pass sees only lines FFmpeg appended since, so
                                            // progress=end is detected as the last line of a fresh
                                            // batch.
                                            videotompPreviewAddSelectedAudioActivity.clearProgressFile();
                                            if (line.contains("progress=end"))
                                                activity.finished = true;
                                        } catch (Exception readError) {}

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // UI widgets are updated only through the handler created on
                                    // the main thread, never from this worker thread.
                                    activity.progressHandler.post(new Runnable() {
                                        public void run() {
                                            activity.progressPercent = (int) activity.getProgressPercent();
                                            activity.progressBar.setProgress(activity.progressPercent);
                                            activity.lastProgress = activity.progressBar.getProgress();
                                            activity.progressText.setText(activity.progressBar.getProgress() + " %");
                                        }
                                    });
                                    try {
                                        // Polls roughly ten times a second.
                                        Thread.sleep(100L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                try {
                                    activity.uiHandler.post(new Runnable() {
                                        public void run() {
                                            // Runs when the flag is 1 or still 200 (loop ended by
                                            // progress=end); a failure flag of 0 skips straight to
                                            // finishing the screen.
                                            if(activity.ffmpegController.getSuccessFlag() != 0) {
                                                // The output file is handed to the media scanner
                                                // four times in a row before the progress screen
                                                // opens.
                                                for(int i = 0; i < 4; ++i) {
                                                    activity.scanMedia(StoragePaths.outputFolder);
                                                }

                                                // Drops pending progress updates so none run against
                                                // the activity after it finishes.
                                                activity.progressHandler.removeCallbacksAndMessages(null);
                                                activity.uiHandler.removeCallbacksAndMessages(null);
                                                Intent progressIntent = new Intent(activity, videotompProgressActivity.class);
                                                progressIntent.putExtra("checkpath", StoragePaths.outputFolder);
                                                progressIntent.putExtra("checkprogress", true);
                                                activity.startActivity(progressIntent);
                                            }

                                            // Clearing again leaves an empty progress file for
                                            // whatever job runs next.
                                            videotompPreviewAddSelectedAudioActivity.clearProgressFile();
                                            activity.finish();
                                        }
                                    });
                                } catch (Exception e) {
                                }

                            }
                        }
                );
                thread.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                playPauseButton.setBackgroundResource(R.drawable.play_but1);
                if (audioPlayer!= null) {
                    // After the video ends the audio is reset and re-prepared but not started, so
                    // the next play tap starts both from the beginning together.
                    audioPlayer.reset();

                    try {
                        audioPlayer.setDataSource(audioPath);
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


        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    videoView.pause();
                    if (audioPlayer != null){
                        audioPlayer.pause();
                    }
                    playPauseButton.setBackgroundResource(R.drawable.play_but1);
                    videoView.pause();

                    Intent intent = new Intent(videotompPreviewAddSelectedAudioActivity.this,videotompAddAudioActivity.class);
                    intent.putExtra("videoUri",videoPath);
                    // 627 is the request code checked in onActivityResult to handle the edit
                    // screen's answer.
                    startActivityForResult(intent,627);

                } catch (Exception e) {

                }

            }
        });

    }

    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
            // Max is refreshed to the video length in milliseconds so progress values are
            // positions in the video.
            seekBar.setMax(videoView.getDuration());
            videoView.seekTo(seekBar.getProgress());


            if (audioPlayer != null){
                // The audio is sent to the same millisecond position as the video so the two stay
                // aligned.
                audioPlayer.seekTo(seekBar.getProgress());
            }
        }

    }

    public void onStartTrackingTouch(SeekBar bar) {
    }

    public void onStopTrackingTouch(SeekBar bar) {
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
    public void onPause()
    {
        super.onPause();
        try {
            if (videoView != null) {
                playPauseButton.setBackgroundResource(R.drawable.play_but1);
                // The position is saved before pausing so onResume can restore both players to the
                // same spot.
                savedPosition = videoView.getCurrentPosition();
                videoView.pause();

                if (audioPlayer != null){
                    audioPlayer.pause();
                }
            }

        } catch (Exception e) {

        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        try {
            if (videoView != null) {
                // Both players are only repositioned here, not restarted; the play icon set in
                // onPause asks the user to resume.
                videoView.seekTo(savedPosition);
                if (audioPlayer != null){
                    audioPlayer.seekTo(savedPosition);
                }
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting updater so it does not touch views after destruction.
        handler.removeCallbacks(progressUpdater);
        audioPlayer.release();
        try {
            if (receiver != null) {
                // The receiver exists only if done was pressed; unregistering a receiver that was
                // never registered throws, which the catch absorbs.
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    private void startProgressUpdates() {
        // First tick comes 100 ms later; each tick then reschedules itself.
        handler.postDelayed(progressUpdater, 100);
    }

    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Seek bar max and progress both use video milliseconds, matching what
            // onProgressChanged passes to seekTo.
            seekBar.setMax(videoView.getDuration());
            seekBar.setProgress((int) videoView.getCurrentPosition());
            long dur = videoView.getDuration();
            long pos = videoView.getCurrentPosition();
            maxPosView.setText(""+DurationFormatter.formatDuration(dur));
            currentPosView.setText(""+DurationFormatter.formatDuration(pos));

            handler.postDelayed(this, 100);

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==627) {
            if (resultCode == Activity.RESULT_OK){

                // The edit screen may return a different video, which is only used when routing to
                // another preview screen; the "single" branch keeps playing this screen's video.
                String returnedVideoUri = data.getStringExtra("videoUri");
                audioPath = data.getStringExtra("audioUri");
                audioTitle = data.getStringExtra("audioTitle");

                if (audioTitle!= null){
                    audioTitleView.setText(audioTitle);
                }else {
                    audioTitleView.setText(StoragePaths.fileName);
                }

                String operation = data.getStringExtra("operation");

                // "single" reloads the new audio here, "multiple" and "segment" hand video and
                // audio to other preview screens and close this one.
                if (operation.equalsIgnoreCase("single")){

                    try {
                        if (videoView != null){
                            videoView.seekTo(0);
                            videoView.start();
                            playPauseButton.setBackgroundResource(R.drawable.pause_but1);
                        }

                    } catch (Exception e) { e.printStackTrace();
                    }

                    try {
                        if (audioPlayer!= null){
                            // Reset is needed before setDataSource can be called again on a player
                            // that already had a source.
                            audioPlayer.reset();
                        }
                        audioPlayer.setDataSource(audioPath);

                    } catch ( Exception e) { e.printStackTrace();
                    }

                    try {
                        audioPlayer.prepare();
                        audioPlayer.start();
                        audioPlayer.setLooping(true);
                    } catch ( Exception e) { e.printStackTrace();
                    }

                    startProgressUpdates();

                }else if (operation.equalsIgnoreCase("multiple")){

                    Intent intent = new Intent(this,videotompPreviewOriginalPlusSelectedAudioActivity.class);

                    intent.putExtra("videoUri",returnedVideoUri);
                    intent.putExtra("audioUri",audioPath);
                    intent.putExtra("audioTitle",audioTitle);

                    startActivity(intent);
                    finish();

                }else if (operation.equalsIgnoreCase("segment")){

                    Intent intent = new Intent(this,videotompPreviewAddAudioToSelectedVideoPartActivity.class);

                    intent.putExtra("videoUri",returnedVideoUri);
                    intent.putExtra("audioUri",audioPath);
                    intent.putExtra("audioTitle",audioTitle);

                    startActivity(intent);
                    finish();

                }

            }
            // Backing out of the edit screen closes this preview as well.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }

    }

    public static String createOutputPath() {

        File folder;
        // On KitKat and later the folder is always under primary external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String path =  Environment.getExternalStorageDirectory().getAbsolutePath();
            folder  = new File(path + "/VideoToMP3/AddAudioToVideo");
            if (!folder.exists()) {
                folder.mkdirs();
            }

        } else {

            if (System.getenv("SECONDARY_STORAGE") != null) {

                String path = System.getenv("SECONDARY_STORAGE");
                folder  = new File(path + "/VideoToMP3/AddAudioToVideo");

                // Secondary storage is used only if it reports at least 150000000 bytes free; less
                // than that falls back to primary external storage.
                if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000 ){

                    String path1 =  Environment.getExternalStorageDirectory().getAbsolutePath();
                    folder  = new File(path1 + "/VideoToMP3/AddAudioToVideo");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                }else {
                    if (!folder.exists()) {
                        // If the secondary folder cannot be created, the primary storage folder is
                        // used instead.
                        if (!folder.mkdirs()) {

                            String path1 =  Environment.getExternalStorageDirectory().getAbsolutePath();
                            folder  = new File(path1 + "/VideoToMP3/AddAudioToVideo");
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }

                        }
                    }

                }
            } else {

                String path =  Environment.getExternalStorageDirectory().getAbsolutePath();
                folder  = new File(path + "/VideoToMP3/AddAudioToVideo");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
        }

        // The file name carries the current time in milliseconds, for example
        // ".../VideoToMP3/AddAudioToVideo/AddAudioToVideo<millis>.mp4", so successive jobs get
        // distinct names.
        return folder.getAbsolutePath()+"/AddAudioToVideo"+System.currentTimeMillis()+".mp4";
    }

    public static void clearProgressFile() {
        try {

            // Opening a PrintWriter on the file truncates it, so writing an empty string leaves it
            // empty; any error, such as a missing folder, is ignored.
            PrintWriter writer = new PrintWriter(new File(AddExternalAudio.getProgressFilePath()));
            writer.print("");
            writer.close();
        } catch (Exception e) {
        }

    }
    public final void scanMedia(String path) {
        try {
            // Asks the system media scanner to index the path so the new file appears in media
            // listings; the completion callback does nothing.
            MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Handles the service's result broadcast; the outcome goes into the shared success flag, which
     * also stops the polling thread.
     */
    final class FfmpegResultReceiver extends BroadcastReceiver {
        public int receiveCount = 0;
        SharedPrefs ffmpegController;

        public void onReceive(Context context, Intent intent) {
            this.ffmpegController = SharedPrefs.getInstance(context);
            // Only the first broadcast per receiver is acted on; later ones are ignored.
            if(this.receiveCount == 0) {
                ++this.receiveCount;
                boolean succeeded = intent.getStringExtra("status").equals("success");
                if(succeeded) {
                    try {
                        if(videotompPreviewAddSelectedAudioActivity.this.progressDialog != null) {
                            videotompPreviewAddSelectedAudioActivity.this.progressDialog.dismiss();
                        }

                        // Flag 1 ends the polling loop; its final step then also sees a non-zero
                        // flag and opens the progress screen.
                        this.ffmpegController.setSuccessFlag(1);
                        videotompPreviewAddSelectedAudioActivity.clearProgressFile();

                        for(int i = 0; i < 4; ++i) {
                            videotompPreviewAddSelectedAudioActivity.this.scanMedia(StoragePaths.outputFolder);
                        }

                        // The activity finishes here on success, and the polling thread's final
                        // step calls finish again.
                        videotompPreviewAddSelectedAudioActivity.this.finish();
                    } catch (Exception e) {

                    }
                } else {
                    // Remove the failed output before forgetting its path
                    String outputPath = StoragePaths.outputFolder;
                    // Cleared so later steps do not scan or open a deleted file.
                    StoragePaths.outputFolder = "";
                    if (outputPath != null) {
                        File file = new File(outputPath);
                        file.delete();
                        // Removes any media database row whose file path matches, since the
                        // scanner may already have indexed the partial output.
                        videotompPreviewAddSelectedAudioActivity.this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{outputPath});
                    }
                    if (videotompPreviewAddSelectedAudioActivity.this.progressDialog != null) {
                        videotompPreviewAddSelectedAudioActivity.this.progressDialog.dismiss();
                    }
                    // Flag 0 ends the polling loop, and its final step then finishes the screen
                    // without opening the progress screen.
                    this.ffmpegController.setSuccessFlag(0);
                    Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File.", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    // out_time_ms is in microseconds, the video duration in milliseconds
    public final double getProgressPercent() {
        try {
            double current = Double.parseDouble(progressMs);
            double total = videoDuration;
            // out_time_ms is divided by the millisecond duration, times 100, then by 1000 to turn
            // microseconds into milliseconds: 15000000 µs over a 60000 ms video gives 15000000 /
            // 60000 * 100 / 1000 = 25 percent. Unparseable text returns 0.
            return (current  / total * 100 / 1000);

        } catch (Exception e) {
            return 0.0;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

    }

}
