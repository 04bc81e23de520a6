/*
 * Shows the progress of a media conversion and, once it ends, a result panel with handlers to play
 * the output, open the output list, share, rate and send feedback. Without the checkprogress
 * extra, it registers a broadcast receiver and starts a background thread that polls the FFmpeg
 * progress file every 100 ms. The thread keeps the latest out_time_ms value, empties the file, and
 * posts a percentage from getProgress to the UI thread. The loop ends on a confirmed cancel, when
 * the receiver's static jobFinished flag is set, or when the file reports progress=end. Then the
 * output is media-scanned and the result views replace the progress view. With checkprogress set,
 * the result for the passed path is shown at once.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.videotompActivity.videotompActivityOutput;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Service.videotompVideoToMp3Service;
import com.valvidor.videotomp3converter.videotomp3.videotompFFmpegBrocastReceiver;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Scanner;

public class videotompProgressActivity extends AppCompatActivity {
    public ProgressBar progressBar;
    public Handler uiHandler = new Handler();
    /**
     * Percentage last written to the bar; reset to 0 when the user cancels.
     */
    public int lastProgress = 0;
    int currentPercent = 0;
    /**
     * Becomes true once the result views are shown; until then back and the toolbar's up arrow ask
     * to cancel instead of closing.
     */
    boolean finished;
    public static boolean stopped;
    /**
     * Latest out_time_ms value read from the progress file, kept as text; the initial "00" parses
     * to 0, so getProgress starts at 0%.
     */
    public String outTimeMs;
    public TextView progressText;
    public LinearLayout allViewsLayout;
    public RelativeLayout progressParent;
    LinearLayout playButton;
    LinearLayout listButton;
    /**
     * True when the activity is opened only to show an already finished file, with no conversion
     * to follow.
     */
    public boolean checkProgress;
    public String checkPath;
    public String shareUrl;
    public TextView createdText;
    public Toolbar toolbar;
    videotompFFmpegBrocastReceiver receiver;
    /**
     * Both handlers are created with the activity on the main thread, so runnables posted from the
     * polling thread touch views on that thread.
     */
    public Handler completionHandler = new Handler();
    /**
     * Total length passed in the totalTime extra; getProgress divides by it.
     */
    public String totalTime = "";
    /**
     * Stops the polling loop; set by the Yes button and also by the poller itself when the file
     * reports progress=end.
     */
    boolean cancelled;

    /**
     * Builds the path of the text file the poller reads. From KitKat on it always uses a
     * VideoToMP3 folder on primary external storage; older devices prefer SECONDARY_STORAGE when
     * it is set, and the folder is created if absent.
     */
    public static String getProgressFilePath() {
        File f ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoToMP3");
            if (!f.exists()) {
                f.mkdirs();
            }
        } else {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                f = new File(System.getenv("SECONDARY_STORAGE") + "/VideoToMP3");
                File filesDir = new File(System.getenv("SECONDARY_STORAGE"));
                // Secondary storage with under 150,000,000 bytes free is passed over for primary
                // external storage.
                if (filesDir.getFreeSpace() < 150000000) {
                    f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoToMP3");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                } else if (f.exists() || f.mkdirs()) {

                } else {
                    f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoToMP3");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                }
            } else {
                f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoToMP3");
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
        }
        return f.getAbsolutePath() + "/VideoToMP3.txt";
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onDestroy() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (finished) {
            super.onBackPressed();
            return;
        }
        confirmCancel();
    }

    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static videotompProgressActivity instance;

    /**
     * Asks before cancelling. On Yes it empties the progress file, kills the conversion service's
     * process if found, stops the service, drops pending UI updates and raises the flags that end
     * the polling loop and mark the job done.
     */
    public final void confirmCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = "Confirm";
        builder.setTitle(title);
        String msg = "Are you sure you want to cancel current operation?";
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    clearProgressFile();
                    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // The pid stays 0 unless the service's process is found; only a found pid is killed
                    int pid = 0;
                    // Looks at up to 1000 running services; if several have a matching process
                    // name, the pid of the last one is used.
                    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
                    for (int i = 0; i < services.size(); i++) {
                        if (services.get(i).process.contains("videotomp3service3")) {
                            pid = services.get(i).pid;
                        }
                    }

                    if (pid != 0) {
                        android.os.Process.killProcess(pid);
                    }
                    // Stopping the service as well covers the case where no matching process was
                    // found and the pid stayed 0.
                    stopService(new Intent(videotompProgressActivity.this, videotompVideoToMp3Service.class));
                    // Removes progress updates the poller has queued but not yet run, so none
                    // reach the closing activity.
                    uiHandler.removeCallbacksAndMessages(null);
                    cancelled = true;
                    videotompFFmpegBrocastReceiver.jobFinished = true;
                    lastProgress = 0;
                    finish();
                } catch (Exception e) {

                }
                // Called again outside the try so the activity still closes when any step above
                // throws.
                finish();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.videotompactivity_progress_show);

        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        createdText=(TextView)findViewById(R.id.createdtext);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The chosen operation, a static field of the main activity, decides whether titles and
        // labels say audio or video.
        if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mp3")) {
            getSupportActionBar().setTitle("My Saved AUDIO");
            createdText.setText("AUDIO File Created Sucessfully");
        } else {
            getSupportActionBar().setTitle("My Saved VIDEO");
            createdText.setText("Video File Created Sucessfully");

        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (finished) {
                    finish();
                } else {
                    confirmCancel();
                }
            }
        });
        instance = this;
        outTimeMs = "00";
        cancelled = false;
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.textView1);
        progressParent = (RelativeLayout) findViewById(R.id.progreess_parent);
        playButton = (LinearLayout) findViewById(R.id.playBtn);
        listButton = (LinearLayout) findViewById(R.id.ListBtn);
        allViewsLayout = (LinearLayout) findViewById(R.id.allviews);
        checkProgress = getIntent().getBooleanExtra("checkprogress", false);
        if (!checkProgress) {
            totalTime = getIntent().getStringExtra("totalTime");

            receiver = new videotompFFmpegBrocastReceiver();
            // Registered only on the conversion path; onDestroy tolerates the case where it never
            // was.
            registerReceiver(receiver, new IntentFilter("com.valvidor.videotomp3converter.videotomp3.videoeditorvideotomp3"));
            // Polls the FFmpeg progress file until the conversion ends or is cancelled
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // Checked once per pass, so the loop ends within about one 100 ms sleep
                        // after any of these flags is set.
                        if (cancelled || videotompFFmpegBrocastReceiver.jobFinished) {
                            break;
                        }

                        try {
                            String strPath = videotompProgressActivity.getProgressFilePath();

                            String duration = "";
                            try {
                                String strLine;
                                String strArr[] = new String[]{""};
                                // The whole file is read each pass; strArr keeps the split of the
                                // last line containing out_time_ms, and duration ends up holding
                                // the very last line.
                                Scanner scanner = new Scanner(new File(strPath));
                                while (scanner.hasNextLine()) {
                                    strLine = scanner.nextLine();
                                    if (strLine.contains("out_time_ms")) {
                                        strArr = strLine.split("=");
                                    }
                                    duration = strLine;
                                }
                                scanner.close();
                                // If no out_time_ms line was read, strArr is still {""} and index
                                // 1 throws; the inner catch then skips clearing and the end check,
                                // and outTimeMs keeps its previous value.
                                outTimeMs = strArr[1];
                                // Emptying the file after each read means the next pass sees only
                                // lines written since.
                                clearProgressFile();
                                // The end marker reuses the cancelled flag to leave the loop,
                                // which leads to the same completion step as jobFinished.
                                if (duration.contains("progress=end")) {
                                    cancelled = true;
                                }
                            } catch (Exception e) {
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                currentPercent = (int) getProgress();
                                // Once the bar or the new value passes 99 the bar is left as it
                                // is, so it never moves past 99 here; the finished panel replaces
                                // it instead.
                                if (progressBar.getProgress() > 99 || currentPercent > 99) {

                                } else {
                                    progressBar.setProgress(currentPercent);
                                    lastProgress = progressBar.getProgress();
                                    progressText.setText(progressBar.getProgress() + "%");
                                }
                            }
                        });
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e322) {
                            e322.printStackTrace();
                        }
                    }
                    try {
                        // Runs on the main thread after the loop: empties the file, registers the
                        // output with the media scanner and swaps the progress view for the result
                        // views.
                        completionHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                clearProgressFile();
                                scanMediaFile(videotompFFmpegBrocastReceiver.outputPath);
                                progressParent.setVisibility(View.GONE);
                                allViewsLayout.setVisibility(View.VISIBLE);
                                finished = true;

                            }
                        });
                    } catch (Exception e3) {
                    }

                    // Also set from the worker thread right after posting, so back may close the
                    // activity before the posted swap has run.
                    finished = true;
                }
            }).start();
            finished = false;


        } else if (checkProgress) {
            // Path of an existing output; stored in the receiver's static outputPath so the play
            // and share handlers use it like a fresh result.
            checkPath = getIntent().getStringExtra("checkpath");
            videotompFFmpegBrocastReceiver.outputPath = checkPath;

            scanMediaFile(videotompFFmpegBrocastReceiver.outputPath);
            progressParent.setVisibility(View.GONE);
            allViewsLayout.setVisibility(View.VISIBLE);
            finished = true;

        }
    }

    /**
     * Overwrites the progress file with nothing; any failure, such as a missing folder, is
     * ignored.
     */
    public static void clearProgressFile() {
        try {
            PrintWriter pw = new PrintWriter(new File(getProgressFilePath()));
            pw.print("");
            pw.close();
        } catch (Exception e) {
        }
    }

    /**
     * Hands the file to MediaScannerConnection so media apps and providers can find it; the
     * completion callback does nothing.
     */
    public final void scanMediaFile(String path) {
        try {
            MediaScannerConnection.scanFile(videotompProgressActivity.this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns percent as out / (total * 1000) * 100, so outTimeMs must be in units 1000 times
     * finer than totalTime. Example: totalTime "60000" and outTimeMs "30000000" give 30000000 /
     * 60000 * 100 = 50000, then / 1000 = 50. A null or non-numeric value returns 0. A total of 0
     * gives Infinity, which casts to a large int that the caller's over-99 check ignores, or NaN
     * for 0/0, which casts to 0.
     */
    public final double getProgress() {
        long ParseLong;
        double ParseDouble;
        try {
            ParseLong = Long.parseLong(totalTime);
            ParseDouble = Double.parseDouble(outTimeMs);
        } catch (Exception e) {
            return 0;
        }
        double aa = ParseLong;
        double percent = ParseDouble / aa * 100;
        double durationperc = percent / 1000;
        return durationperc;

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Opens the audio or video player for the output path; the two players expect different extra
     * keys, FilePath and myvideopath.
     */
    public void playOutputSongAndVideo(View v) {
        if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mp3")) {
            Intent i = new Intent(this, videotompAudioPlayActivity.class);
            i.putExtra("FilePath", videotompFFmpegBrocastReceiver.outputPath);
            startActivity(i);
        } else {
            Intent i = new Intent(this, videotompVideoPlayActivity.class);
            i.putExtra("myvideopath", videotompFFmpegBrocastReceiver.outputPath);
            startActivity(i);
        }
    }


    public void openMyStudio(View v) {
        Intent creation = new Intent(this, videotompActivityOutput.class);
        startActivity(creation);

    }

    /**
     * Tries the store app's market URI first and falls back to a web page when no app handles it.
     */
    public void onRateUs(View v) {

        try {
            //Launch play store,
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.valvidor.videotomp3converter.videotomp3")));
        } catch (ActivityNotFoundException e2) {
            //if play store application is not installed, launch Browser application and navigate to Google Play,
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=com.example.videotomp3")));
        }
    }

    /**
     * shareUrl is a file URI used only on the pre-Nougat path below.
     */
    public void onShareFile(View v) {
        shareUrl = "file://" + videotompFFmpegBrocastReceiver.outputPath;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // From Nougat on, a plain file URI shared with another app raises
                // FileUriExposedException, so a FileProvider content URI with a read grant is sent
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Intent shareIntent2 = new Intent("android.intent.action.SEND");
                    shareIntent2.putExtra("android.intent.extra.SUBJECT", "Share");
                    shareIntent2.setType(videotompMainActivity.selectedOperation.equalsIgnoreCase("mp3") ? "audio/mp3" : "video/mp4");
                    Uri uri = FileProvider.getUriForFile(videotompProgressActivity.this, "com.valvidor.videotomp3converter.videotomp3.provider", new File(videotompFFmpegBrocastReceiver.outputPath));
                    shareIntent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent2.putExtra("android.intent.extra.STREAM", uri);
                    try {
                        startActivity(Intent.createChooser(shareIntent2, "Upload audio via:"));
                        return;
                    } catch (ActivityNotFoundException e) {
                        return;
                    }
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.putExtra("android.intent.extra.SUBJECT", "Share");
                shareIntent.setType(videotompMainActivity.selectedOperation.equalsIgnoreCase("mp3") ? "audio/mp3" : "video/mp4");
                shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse(shareUrl));
                startActivity(Intent.createChooser(shareIntent, "Upload audio via:"));
            }
        });
    }

    /**
     * Opens a chooser of mail apps with the recipient and subject already filled in.
     */
    public void onFeedBack(View v) {
        Intent email = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "feedback@videotomp3.example", null));
        email.putExtra("android.intent.extra.SUBJECT", "Video to MP3 Feedback");
        startActivity(Intent.createChooser(email, "Send Feedback:"));
    }

}
