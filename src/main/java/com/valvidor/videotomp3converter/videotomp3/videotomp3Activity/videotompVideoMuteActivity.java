/*
 * Shows a video in a square player, lets the user pick a start and end point on a range seek bar
 * or by typing exact times, and starts an ffmpeg job that writes a copy of the video without its
 * audio track. onCreate checks the storage permissions and runs initViews once both are held:
 * directly, from the permission result, or from onResume after a visit to the system settings.
 * initViews resolves the input path, wires the dialogs and buttons and prepares the player, and
 * the player's onPrepared callback builds the seek bars through initSeekBars. The seek bar
 * listener and the exact-time dialog both write the selection into paired fields
 * (startValue/endValue, startMs/endMs, savedStart/savedEnd), and PlaybackHandler polls the player
 * so playback stops at the selection end. The chosen operation is shared through the static
 * selectedOperation field of videotompMainActivity, which several handlers read and reset.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvidor.videotomp3converter.videotomp3.MaxIntegerInputFilter;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.StorageUtils;
import com.valvidor.videotomp3converter.videotomp3.videotomp3seekbar.RangeHighlightBar;
import com.valvidor.videotomp3converter.videotomp3.videotomp3seekbar.RangeSeekBar;
import com.valvidor.videotomp3converter.videotomp3.videotomp3seekbar.videotompMyVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Plays a video, lets the user select a range on it and mutes it.
 */
public class videotompVideoMuteActivity extends AppCompatActivity {

    /**
     * Set to the running activity in onCreate and cleared in onDestroy, so it is null whenever no
     * instance is alive.
     */
    public static videotompVideoMuteActivity instance;
    /**
     * Permissions found missing by collectMissingPermission; this list is what gets passed to
     * requestPermissions with request code 124.
     */
    public ArrayList<String> requiredPermissions;
    /**
     * One label per missing permission whose rationale check returned false; only its size is
     * read, to choose a branch in onCreate.
     */
    public ArrayList<String> deniedPermissionMessages;
    public AlertDialog.Builder dialogBuilder;
    /**
     * Set when the user is sent to the app settings screen, so that onResume checks the
     * permissions again and builds the views when they return.
     */
    public boolean permissionRequested = false;
    /**
     * Records which radio choice was picked in the mute dialog: "selectedMute" for a plain mute or
     * "selectedMuteTrim" for mute with trim.
     */
    public String muteKey = "selectedMute";
    RangeSeekBar<Integer> trimSeekBar;
    videotompMyVideoView videoView;
    RangeHighlightBar<Integer> highlightSeekBar;
    ViewGroup seekLayout;
    String audioCodec;
    /**
     * savedStart and savedEnd hold the range accepted in the exact-time dialog, in milliseconds.
     * Both being 0 means no range was accepted, and the mute action then fills in the whole video.
     */
    long savedStart, savedEnd, mediaDuration;
    Button cancelButton, pickOkButton;
    EditText startHourInput, startMinInput, startSecInput, startMsInput, endHourInput, endMinInput, endSecInput, endMsInput;
    Button refreshStartButton, refreshEndButton;
    List<String> bitrateOptions = new ArrayList<String>();
    boolean mediaReady = false;
    Uri videoUri;
    String filePath;
    /**
     * Cleared while the exact-time dialog is open and set again when that dialog is cancelled or
     * its OK button is pressed.
     */
    static boolean isSeek = true;
    TextView leftPointerText, rightPointerText, midPointerText;
    Button playButton, accurateButton;
    Toolbar toolbar;
    FrameLayout frameLayout;
    /**
     * startMs and endMs are the current selection in milliseconds, written by onPrepared, the seek
     * bar listener and the exact-time dialog.
     */
    long startMs, endMs, elapsedTime;
    /**
     * prevStartMs and prevEndMs keep the full range (0 to the duration) set in the first
     * onPrepared; the exact-time dialog falls back to them on cancel or invalid input.
     */
    long prevStartMs, prevEndMs, cachedStart, cachedEnd;
    /**
     * The last range reported by the seek bar. The listener compares new thumb values against
     * these to work out which thumb moved.
     */
    int endValue, startValue;
    int screenWidth, screenHeight;
    /**
     * Duration in milliseconds from the prepared MediaPlayer; initSeekBars uses it as the upper
     * bound of both bars, so it must be set before they are built.
     */
    public int videoDuration;
    /**
     * Built during field initialisation, which happens on the main thread, so its messages and
     * posted runnables run on the UI thread.
     */
    private PlaybackHandler playbackHandler = new PlaybackHandler();
    private Uri intentUri;
    /**
     * Formats milliseconds as HH:MM:SS and drops the leftover milliseconds. Each unit subtracts
     * the larger unit already counted; for example 3725000 ms gives 1 hour, 62 - 60 = 2 minutes
     * and 3725 - 3720 = 5 seconds, so "01:02:05".
     */
    public static String formatTime(long duration) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }
    ImageView trimButton;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videotompactivity_trim);
        instance = this;
        // Every screen opens in mute mode. The player's volume and the trim button's dialog both
        // depend on this value.
        videotompMainActivity.selectedOperation = "mute";
        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed by setSupportActionBar, so it is
        // not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mute Video");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialogBuilder = new AlertDialog.Builder(this);
        deniedPermissionMessages = new ArrayList<>();
        requiredPermissions = new ArrayList<>();
        permissionRequested = false;
        // Runtime permissions exist only from API 23 (M). Below that, the manifest grants storage
        // access and the views are built at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!collectMissingPermission(requiredPermissions, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                deniedPermissionMessages.add("Read Files.");
            }
            if (!collectMissingPermission(requiredPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                deniedPermissionMessages.add("Write Files.");
            }
            // Both branches make the same request with code 124, so any missing permission is
            // requested whatever the rationale result. The views are built only when nothing is
            // missing.
            if (requiredPermissions.size() > 0) {
                if (deniedPermissionMessages.size() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int size = requiredPermissions.size();
                        requestPermissions(requiredPermissions.toArray(new String[size]), 124);
                    }
                } else {

                    int size = requiredPermissions.size();
                    requestPermissions(requiredPermissions.toArray(new String[size]), 124);

                }
            } else {

                initViews();

            }
        } else {
            initViews();
        }

    }


    /**
     * Returns true when the permission is already granted or the device is below M. Otherwise it
     * appends the permission to the list and returns whether Android suggests showing a rationale,
     * which is false on a first request and after "don't ask again".
     */
    private boolean collectMissingPermission(List<String> requiredPermissions, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(permission);
            return shouldShowRequestPermissionRationale(permission);
        }
        return true;
    }

    /**
     * Handles request code 124 only and passes every other code to the superclass. Success builds
     * the views. A denial with no rationale offered leads to the settings screen, and any other
     * denial asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 124) {
            Map<String, Integer> permissionsStatus = new HashMap<>();
            // Both permissions start as granted, so one that was not part of this request, because
            // it was already held, does not block success.
            permissionsStatus.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            permissionsStatus.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            // Overlays the actual results. For example, if only WRITE was requested and denied,
            // READ stays granted from the default and WRITE becomes denied.
            for (int i = 0; i < permissions.length; i++) permissionsStatus.put(permissions[i], grantResults[i]);


            if (permissionsStatus.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && permissionsStatus.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this, "Permission is Granted.", Toast.LENGTH_SHORT).show();
                initViews();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Storage permission is require to video to mp3.Settings screen.\n\nSelect Permissions -> Enable permission");
                builder.setCancelable(false);

                builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onResume builds the views once the permissions are held.
                        permissionRequested = true;
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:"
                                        + getApplicationContext().getPackageName()));
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The settings activity is launched in a new task. Coming back from it
                        // triggers onResume, which reads permissionRequested.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

            } else {
                // Reuses the builder created in onCreate. "Yes" repeats the same request, which
                // comes back into this method, and "No" closes the activity.
                dialogBuilder.setMessage("Storage Permission Is Require To Make Videos From Photos.").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(requiredPermissions.toArray(new String[requiredPermissions.size()]), 124);
                        }
                    }

                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
                AlertDialog alert = dialogBuilder.create();
                alert.setTitle("Permission Required");
                alert.show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * initViews - fills the bitrate options, resolves the video path and sets up the player and its controls.
     */
    private void initViews() {
        // Labels in two groups, a "VBR" heading followed by six rates and then a "CBR" heading
        // followed by six rates. Each call to initViews appends them again.
        bitrateOptions.add("VBR");
        bitrateOptions.add("32k(vbr)");
        bitrateOptions.add("64k(vbr)");
        bitrateOptions.add("128k(vbr)");
        bitrateOptions.add("192k(vbr)");
        bitrateOptions.add("256k(vbr)");
        bitrateOptions.add("320k(vbr)");

        bitrateOptions.add("CBR");
        bitrateOptions.add("32k(cbr)");
        bitrateOptions.add("64k(cbr)");
        bitrateOptions.add("128k(cbr)");
        bitrateOptions.add("192k(cbr)");
        bitrateOptions.add("256k(cbr)");
        bitrateOptions.add("320k(cbr)");

        videoView = (videotompMyVideoView) findViewById(R.id.video_view);
        playButton = (Button) findViewById(R.id.videoplaybtn);
        leftPointerText = (TextView) findViewById(R.id.left_pointer);
        midPointerText = (TextView) findViewById(R.id.mid_pointer);
        rightPointerText = (TextView) findViewById(R.id.right_pointer);
        // Makes the next onPrepared take its first-run branch, which resets the selection to the
        // whole video.
        mediaReady = true;




        // There are two ways in. A data Uri is resolved to a file path and its audio codec is
        // probed. Without one, the caller supplies the path and codec as the "videouri" and
        // "audiocodec" extras.
        intentUri = getIntent().getData();
        if (intentUri != null) {

            filePath = getRealPath(intentUri);

            // getRealPath can return the Uri's own string for a file Uri. Removing the scheme
            // leaves a plain path for the metadata retriever and the ffmpeg command.
            filePath = filePath.replace("file://", "");

            FFmpegMediaMetadataRetriever retriever = null;
            try {
                retriever = new FFmpegMediaMetadataRetriever();
                retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC);
                retriever.setDataSource(filePath);
                audioCodec = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC);
            } catch (java.lang.UnsatisfiedLinkError | IllegalArgumentException e) {
                audioCodec = "mp3";
            } finally {
                // Runs on success and on failure, so the retriever's native resources are released
                // even when extraction throws.
                if (retriever != null) {
                    retriever.release();
                }
            }
            // For any operation other than "mp3" the probed codec is replaced with "mp3". Since
            // onCreate set the operation to "mute", this branch applies on the first call.
            if (!videotompMainActivity.selectedOperation.equalsIgnoreCase("mp3")) {
                audioCodec = "mp3";
            }
        } else {

            filePath = getIntent().getStringExtra("videouri");
            audioCodec = getIntent().getStringExtra("audiocodec");
        }

        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // Plain paths parse into a Uri without a scheme, and the player is handed that Uri.
        videoUri = Uri.parse(filePath);
        frameLayout = (FrameLayout) findViewById(R.id.frmLayout);
        RelativeLayout videoLayout = (RelativeLayout) findViewById(R.id.vidViewll);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) videoLayout.getLayoutParams();
        // Width and height are both set to the screen width, so the video area is a square as wide
        // as the display.
        param.width = screenWidth;
        param.height = screenWidth;
        videoLayout.setLayoutParams(param);
        setupVideoView();
        accurateButton = (Button) findViewById(R.id.accurateBtn);
        // Opens the exact-time dialog at the bottom of the screen with eight fields: hours,
        // minutes, seconds and milliseconds for both the start and the end. Playback is paused
        // first so the player does not keep moving while times are typed.
        accurateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setBackgroundResource(R.drawable.play_but1);
                }
                final Dialog dialog = new Dialog(videotompVideoMuteActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.videotompdialog_accuratetime);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.BOTTOM;
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
                // The attributes are applied after show(), when the dialog window has been set up,
                // so the full width and bottom gravity take effect.
                dialog.getWindow().setAttributes(params);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                startHourInput = (EditText) dialog.findViewById(R.id.start_time_hh);
                // Each field is capped by a maximum value and a digit count: hours to 23 in two
                // digits, minutes and seconds to 59 in two digits, milliseconds to 999 in three
                // digits.
                startHourInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(23), new InputFilter.LengthFilter(2)});
                startMinInput = (EditText) dialog.findViewById(R.id.start_time_mm);
                startMinInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2)});
                startSecInput = (EditText) dialog.findViewById(R.id.start_time_ss);
                startSecInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2)});
                startMsInput = (EditText) dialog.findViewById(R.id.start_time_ms);
                startMsInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(999), new InputFilter.LengthFilter(3)});
                endHourInput = (EditText) dialog.findViewById(R.id.end_time1);
                endHourInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(23), new InputFilter.LengthFilter(2)});
                endMinInput = (EditText) dialog.findViewById(R.id.end_time2);
                endMinInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2)});
                endSecInput = (EditText) dialog.findViewById(R.id.end_time3);
                endSecInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2)});
                endMsInput = (EditText) dialog.findViewById(R.id.end_time4);
                endMsInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(999), new InputFilter.LengthFilter(3)});

                // Pre-fills the fields from the current selection. formatTime gives "HH:MM:SS", so
                // splitting on ":" yields hours, minutes and seconds, and the milliseconds fields
                // start at "000" because formatTime drops them.
                String formattedStart = formatTime((int) startMs);
                String formattedEnd = formatTime((int) endMs);
                String[] startTimeArr = formattedStart.split(":");
                String[] endTimeArr = formattedEnd.split(":");

                startHourInput.setText("" + startTimeArr[0]);

                startMinInput.setText("" + startTimeArr[1]);

                startSecInput.setText("" + startTimeArr[2]);

                startMsInput.setText("" + "000");


                endHourInput.setText("" + endTimeArr[0]);

                endMinInput.setText("" + endTimeArr[1]);

                endSecInput.setText("" + endTimeArr[2]);

                endMsInput.setText("" + "000");
                isSeek = false;

                refreshStartButton = (Button) dialog.findViewById(R.id.btnRefresh1);
                refreshEndButton = (Button) dialog.findViewById(R.id.btnRefresh2);
                // Applies only the typed start, keeping the seek bar's current end, and moves the
                // player to the new start.
                refreshStartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The absolute maximum is the video length in ms. It is divided by 1000
                        // below so it can be compared with the total in seconds.
                        double initialDurationtime = trimSeekBar.getAbsoluteMaxValue().intValue();
                        // An empty field counts as 0; the milliseconds field is in ms.
                        double seconds = (Integer.parseInt("0" + startHourInput.getText().toString()) * 3600)
                                + (Integer.parseInt("0" + startMinInput.getText().toString()) * 60)
                                + Integer.parseInt("0" + startSecInput.getText().toString())
                                + Double.parseDouble("0" + startMsInput.getText().toString()) / 1000;

                        // The start must be strictly before the end of the video. For example,
                        // 0:01:30.500 gives 90.5 s and moves the start to 90500 ms. A value at or
                        // past the end resets the start to 0 and clears the start fields.
                        if (seconds < initialDurationtime / 1000) {
                            initSeekBars((int) (seconds * 1000), trimSeekBar.getSelectedMaxValue().intValue());
                            videoView.seekTo((int) (seconds * 1000));
                        } else {
                            initSeekBars(0, trimSeekBar.getSelectedMaxValue().intValue());
                            videoView.seekTo(0);
                            startHourInput.setText("0");
                            startMinInput.setText("0");
                            startSecInput.setText("0");
                            startMsInput.setText("000");
                        }
                    }

                });
                // Applies only the typed end, keeping the current start. An end equal to the video
                // length is accepted, while a larger one is clamped to the length.
                refreshEndButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double initialDurationtime = trimSeekBar.getAbsoluteMaxValue().intValue();
                        double seconds = (Double.parseDouble("0" + endHourInput.getText().toString()) * 3600)
                                + (Integer.parseInt("0" + endMinInput.getText().toString()) * 60)
                                + Integer.parseInt("0" + endSecInput.getText().toString())
                                + Double.parseDouble("0" + endMsInput.getText().toString()) / 1000;

                        if (seconds <= initialDurationtime / 1000) {
                            initSeekBars(trimSeekBar.getSelectedMinValue().intValue(), (int) (seconds * 1000));
                            videoView.seekTo((int) (seconds * 1000));

                        } else {
                            // When clamping, the duration is written back into the fields. For
                            // example, 3725000 ms shows as 1 hour, 62 - 60 = 2 minutes and 3725 %
                            // 60 = 5 seconds.
                            initSeekBars(trimSeekBar.getSelectedMinValue().intValue(), (int) initialDurationtime);
                            videoView.seekTo((int) initialDurationtime);
                            endHourInput.setText("" + (int) (initialDurationtime / 1000) / 3600);
                            endMinInput.setText("" + ((int) ((initialDurationtime / 1000) / 60) - ((int) ((initialDurationtime / 1000) / 3600) * 60)));
                            endSecInput.setText("" + (int) ((initialDurationtime / 1000) % 60));
                            endMsInput.setText("" + "000");
                        }
                    }
                });
                // Cancel puts startMs and endMs back to the full range stored at first prepare.
                // The bars are rebuilt from startValue and endValue, which is the last range the
                // seek bar reported, and the fields are zeroed.
                cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startMs = prevStartMs;
                        endMs = prevEndMs;
                        initSeekBars(startValue, endValue);
                        videoView.seekTo(startValue);
                        startHourInput.setText("0");
                        startMinInput.setText("0");
                        startSecInput.setText("0");
                        startMsInput.setText("000");
                        endHourInput.setText("0");
                        endMinInput.setText("0");
                        endSecInput.setText("0");
                        endMsInput.setText("000");
                        isSeek = true;
                        dialog.dismiss();

                    }
                });
                // Accepts the typed range only if the start is not negative, the end is after the
                // start, and the end in ms is within the video length. The dialog stays open when
                // the input is invalid.
                pickOkButton = (Button) dialog.findViewById(R.id.pick_ok);
                pickOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double initialDurationtime = trimSeekBar.getAbsoluteMaxValue().intValue();
                        // An empty field counts as 0; the milliseconds fields are in ms.
                        double startseconds = (Double.parseDouble("0" + startHourInput.getText().toString()) * 3600)
                                + (Double.parseDouble("0" + startMinInput.getText().toString()) * 60)
                                + Double.parseDouble("0" + startSecInput.getText().toString())
                                + Double.parseDouble("0" + startMsInput.getText().toString()) / 1000;

                        double endseconds = (Double.parseDouble("0" + endHourInput.getText().toString()) * 3600)
                                + (Double.parseDouble("0" + endMinInput.getText().toString()) * 60)
                                + Double.parseDouble("0" + endSecInput.getText().toString())
                                + Double.parseDouble("0" + endMsInput.getText().toString()) / 1000;

                        if (startseconds >= 0 && endseconds > startseconds && (endseconds * 1000) <= initialDurationtime) {
                            // Converts to whole milliseconds. The accepted range is recorded in
                            // savedStart/savedEnd, which lets the mute action tell that a range
                            // was chosen.
                            savedStart = (int) (startseconds * 1000);
                            savedEnd = (int) (endseconds * 1000);
                            startMs = savedStart;
                            endMs = savedEnd;

                            initSeekBars((int) savedStart, (int) savedEnd);
                            videoView.seekTo((int) savedStart);
                            isSeek = true;
                            dialog.dismiss();

                        } else {
                            // On invalid input the fields are zeroed, the previous selection is
                            // restored and a toast is shown, but the dialog is left open so the
                            // user can correct the times.
                            startHourInput.setText("0");
                            startMinInput.setText("0");
                            startSecInput.setText("0");
                            startMsInput.setText("000");
                            endHourInput.setText("0");
                            endMinInput.setText("0");
                            endSecInput.setText("0");
                            endMsInput.setText("000");
                            startMs = prevStartMs;
                            endMs = prevEndMs;
                            initSeekBars(startValue, endValue);
                            videoView.seekTo(startValue);
                            isSeek = true;
                            Toast.makeText(videotompVideoMuteActivity.this, "Please Enter valid hours minutes and seconds", Toast.LENGTH_SHORT).show();
                        }
                    }

                });


            }
        });
        // Starts the mute job. It checks for an audio codec first, then shows the mute dialog only
        // when the shared operation is "mute".
        trimButton = (ImageView) findViewById(R.id.trim_button);
        trimButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StorageUtils.hasFreeSpace();
                // A null codec can only come from the "audiocodec" extra, because the Uri path
                // always ends with a non-null value.
                if (audioCodec == null) {
                    Toast.makeText(videotompVideoMuteActivity.this, "No Audio found in this Video.", Toast.LENGTH_SHORT).show();
                } else if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mute")) {
                    final Dialog dialog = new Dialog(videotompVideoMuteActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.videotompdialog_mute_video);
                    dialog.setCancelable(false);
                    RadioGroup rbGroup = (RadioGroup) dialog.findViewById(R.id.rbGroup);

                    Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
                    Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                    // Resets the operation to "mute", which undoes a radio choice made before
                    // cancelling so the next tap on the trim button opens this dialog again.
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videotompMainActivity.selectedOperation = "mute";
                            dialog.dismiss();
                        }
                    });
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The local filePath here is the output path in the mute folder, while
                            // videotompVideoMuteActivity.this.filePath is the input.
                            String fileName = StorageUtils.trimerName(filePath, "mute");
                            String filePath = StorageUtils.getStorageFolderMute() + "/" + fileName;
                            // The command copies the video stream unchanged and drops the audio
                            // with -an. Paths are wrapped in single quotes inside the command
                            // string.
                            String finalname = String.format("ffmpeg -y -i '%s' -c:v copy -c:a copy -an -strict -2 '%s'",
                                    videotompVideoMuteActivity.this.filePath, filePath);

                            // The command is split on single spaces into the token array. The full
                            // string is also passed along with the output and input paths to the
                            // progress dialog, which runs the job.
                            String[] cmd = finalname.split(" ");
                            videotompDialogProgress videotompDialogProgress = new videotompDialogProgress(videotompVideoMuteActivity.this);
                            videotompDialogProgress.initDailog(cmd, filePath, videotompVideoMuteActivity.this.filePath, finalname);

                            // If no exact range was accepted, the selection becomes the whole
                            // video and the right label shows the full duration.
                            if (savedStart == 0 && savedEnd == 0) {
                                savedStart = 0;
                                startMs = 0;
                                savedEnd = videoDuration;
                                endMs = savedEnd;
                                rightPointerText.setText(formatTime(videoDuration));
                            }
                            // Leaves the operation at "mute" whichever radio button was chosen, so
                            // this branch keeps matching on later taps.
                            videotompMainActivity.selectedOperation = "mute";
                        }
                    });
                    // Records the radio choice in muteKey and the shared operation. A lookup that
                    // finds no button, such as a cleared group, returns early.
                    rbGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            Button selected = (Button) group.findViewById(checkedId);
                            if (selected == null) {
                                return;
                            } else {
                                switch (checkedId) {
                                    case R.id.rdMuteVideo:
                                        videotompVideoMuteActivity.this.muteKey = "selectedMute";
                                        videotompMainActivity.selectedOperation = "mute";
                                        break;
                                    case R.id.rdTrimMute:
                                        videotompVideoMuteActivity.this.muteKey = "selectedMuteTrim";
                                        videotompMainActivity.selectedOperation = "mutetrim";
                                        break;
                                }
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });
        // Tapping the video area toggles playback. Exceptions are caught and dropped, so a tap
        // before onPrepared has built the seek bars does nothing.
        frameLayout.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                try {
                    togglePlayback();
                } catch (Exception e) {
                }
            }

        });

    }

    /**
     * Loads the resolved video and decides how each prepare sets up the selection. The play button
     * toggles playback the same way as a tap on the video area.
     */
    private void setupVideoView() {
        videoView.setVideoURI(videoUri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // First prepare: the selection becomes 0 to the full duration, the previous values
                // are recorded, the bars are built, and the player shows the frame at 300 ms.
                if (mediaReady) {
                    startValue = 0;
                    startMs = startValue;
                    prevStartMs = startMs;
                    if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mute")) {
                        // In mute mode the player's own output is silenced, so the preview plays
                        // without sound.
                        mp.setVolume(0.0f, 0.0f);
                    }

                    endValue = mp.getDuration();
                    videoDuration = mp.getDuration();
                    endMs = videoDuration;
                    prevEndMs = endMs;
                    initSeekBars(0, videoDuration);
                    // A later prepare restores the chosen selection.
                    mediaReady = false;
                    // Starting and pausing at once, then seeking, leaves the player paused at the
                    // given position.
                    videoView.start();
                    videoView.pause();
                    videoView.seekTo(300);
                } else {
                    if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mute")) {
                        mp.setVolume(0.0f, 0.0f);
                    }
                    initSeekBars(startValue, endValue);
                    videoView.start();
                    videoView.pause();
                    videoView.seekTo(startValue);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // Returning false marks the error as not handled by this listener.
                return false;
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                try {
                    togglePlayback();
                } catch (Exception e) {
                }
            }

        });
    }

    /**
     * When playing, this pauses and rewinds to the selection start. Otherwise it plays from the
     * selection start and starts the polling in PlaybackHandler, which stops playback at the
     * selection end. The highlight bar is shown only while playing.
     */
    public final void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            videoView.seekTo(trimSeekBar.getSelectedMinValue().intValue());
            playButton.setBackgroundResource(R.drawable.play_but1);
            highlightSeekBar.setVisibility(View.INVISIBLE);
            leftPointerText.setText(formatTime(trimSeekBar.getSelectedMinValue().intValue()));
        } else {
            videoView.seekTo(trimSeekBar.getSelectedMinValue().intValue());
            videoView.start();
            // The highlight bar's upper value follows the playback position, and PlaybackHandler
            // advances it from here.
            highlightSeekBar.setSelectedMaxValue(videoView.getCurrentPosition());
            playbackHandler.scheduleUpdate();
            playButton.setBackgroundResource(R.drawable.pause_but1);
            highlightSeekBar.setVisibility(View.VISIBLE);
            leftPointerText.setText(formatTime(trimSeekBar.getSelectedMinValue().intValue()));
        }
    }

    /**
     * Rebuilds both bars on every call rather than moving their thumbs. The old ones are removed
     * from the layout and new ones spanning 0 to videoDuration are added, so any reference to an
     * earlier trimSeekBar is stale afterwards.
     */
    public final void initSeekBars(int startVal, int endVal) {
        leftPointerText.setText("" + formatTime(startVal));
        rightPointerText.setText("" + formatTime(endVal));
        // The middle label shows the length of the selection, for example 5000 to 12000 ms gives
        // "00:00:07".
        midPointerText.setText("" + formatTime(endVal - startVal));
        if (seekLayout != null) {
            seekLayout.removeAllViews();
            seekLayout = null;
            trimSeekBar = null;
            highlightSeekBar = null;
        }
        seekLayout = (ViewGroup) findViewById(R.id.seekLayout);
        trimSeekBar = new RangeSeekBar<>(0, videoDuration, this);
        highlightSeekBar = new RangeHighlightBar<>(0, videoDuration, this);
        // Keeps the two thumbs at least 1000 ms apart and moves the player to the thumb that
        // moved. The result is stored in startValue/endValue and startMs/endMs.
        trimSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {

            @Override
            public void onRangeChanged(Object minValue, Object maxValue) {
                Integer minV = (Integer) minValue;
                Integer maxV = (Integer) maxValue;
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setBackgroundResource(R.drawable.play_but1);
                }

                // An unchanged end value means the start thumb moved. For example, with the end at
                // 10000 and the start dragged to 9500, the gap is 500, so the start is pulled back
                // to 9000 and the player seeks there.
                if (endValue == maxV) {
                    if (maxV - minV <= 1000) {
                        minV = maxV - 1000;
                    }
                    videoView.seekTo(minV);
                } else if (startValue == minV) {
                    if (maxV - minV <= 1000) {
                        maxV = minV + 1000;
                    }
                    videoView.seekTo(maxV);
                }
                // Writes the adjusted values back so the thumbs show the enforced minimum gap. The
                // highlight bar gets the same range.
                trimSeekBar.setSelectedMaxValue(maxV);
                trimSeekBar.setSelectedMinValue(minV);
                leftPointerText.setText(formatTime(minV));
                rightPointerText.setText(formatTime(maxV));
                midPointerText.setText(formatTime(maxV - minV));
                highlightSeekBar.setSelectedMinValue(minV);
                highlightSeekBar.setSelectedMaxValue(maxV);
                startValue = minV;
                endValue = maxV;
                videotompVideoMuteActivity.this.startMs = startValue;
                videotompVideoMuteActivity.this.endMs = endValue;
            }
        });
        // The initial selection is applied after the listener is attached.
        trimSeekBar.setSelectedMinValue(startVal);
        trimSeekBar.setSelectedMaxValue(endVal);
        highlightSeekBar.setSelectedMinValue(startVal);
        highlightSeekBar.setSelectedMaxValue(endVal);
        seekLayout.addView(trimSeekBar);
        seekLayout.addView(highlightSeekBar);
        // The highlight bar only displays playback progress. It takes no touches and stays hidden
        // until playback starts.
        highlightSeekBar.setEnabled(false);
        highlightSeekBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }


    /**
     * Looks up the file path in the DATA column. A null cursor means the Uri string itself is
     * returned, while a null column value or any exception leads to a copy through copyUriToFile.
     */
    private String getRealPath(Uri uri) {
        try {
            String uriString = "";
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = getContentResolver().query(uri, projection,
                    null, null, null);
            if (cursor == null) {
                uriString = String.valueOf(uri);

            } else {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                // Only the first row is read, since a single-item Uri is expected to produce one
                // row.
                cursor.moveToFirst();
                uriString = cursor.getString(column_index);
                cursor.close();
                // Providers without a file path fall back to a local copy
                if (uriString == null) {
                    uriString = copyUriToFile(uri);
                }
            }

            return uriString;
        } catch (Exception e) {
            e.printStackTrace();
            return copyUriToFile(uri);
        }

    }

    /**
     * copyUriToFile - copies the content behind the uri into the app's files directory
     * under its display name and returns the path of the copy.
     */
    private String copyUriToFile(Uri uri) {
        //create file at app's default directory
        File file = null;
        // Reads the display name and size columns of the Uri. The copy is named after the display
        // name, and getName keeps only its last path part, so it lands directly in the app's files
        // directory.
        Cursor returnCursor = getApplicationContext().getContentResolver().query(uri, null, null, null, null);
        int index_displayName = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int indexSize = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(index_displayName);
        String size = Long.toString(returnCursor.getLong(indexSize));
        returnCursor.close();
        file = new File(getApplicationContext().getFilesDir(), new File(name).getName());
        try {
            InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(uri);
            FileOutputStream fileOutputStream =
                    new FileOutputStream(file);
            int read = 0;

            // The buffer size is the stream's available() estimate capped at 1 MiB. The loop reads
            // until read returns -1, writing each chunk of read bytes.
            int maxBufferSize = 1 * 1024 * 1024;
            int bytesAvailable = inputStream.available();
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            // available() may report 0; a zero-length buffer would never reach the end of the stream
            if (bufferSize <= 0) {
                bufferSize = 1024;
            }
            final byte[] buffers = new byte[bufferSize];
            while ((read = inputStream.read(buffers)) != -1) {
                fileOutputStream.write(buffers, 0, read);
            }
            inputStream.close();
            fileOutputStream.close();

        } catch (Exception e) {
        }

        return file.getPath();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * After a return from the settings screen, the views are built only when both permissions are
     * now granted. Without write permission the activity closes. With write granted but read still
     * missing, nothing changes and the flag stays set.
     */
    @Override
    public void onResume() {
        if (permissionRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    permissionRequested = false;
                    initViews();
                }
            } else finish();
        }

        super.onResume();
    }

    /**
     * Polls the player every 50 ms while it plays. The highlight bar and left label follow the
     * position, and playback stops and rewinds once the selection end is reached.
     */
    public final class PlaybackHandler extends Handler {

        /**
         * True while a message is queued. Repeated scheduleUpdate calls then add no second message
         * until handleMessage runs and clears it.
         */
        private boolean pending = false;
        /**
         * Posted with a delay from handleMessage; running it queues the next update through
         * scheduleUpdate.
         */
        private Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                scheduleUpdate();
            }
        };

        public final void scheduleUpdate() {
            if (!pending) {
                pending = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            // The flag is cleared first so an update can be queued again during this pass.
            pending = false;
            highlightSeekBar.setSelectedMaxValue(videoView.getCurrentPosition());
            // While playing and before the selection end, the position is shown and another update
            // is posted, which keeps the loop running.
            if (videoView.isPlaying() && videoView.getCurrentPosition() < trimSeekBar.getSelectedMaxValue().intValue()) {
                leftPointerText.setText(formatTime(videoView.getCurrentPosition()));
                highlightSeekBar.setVisibility(View.VISIBLE);
                postDelayed(updateTask, 50);
                return;
            } else {
                // Reaching the selection end while still playing stops playback. For example, with
                // a selection of 2000 to 5000 ms and the position at 5010, the player pauses and
                // returns to 2000.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setBackgroundResource(R.drawable.play_but1);
                    videoView.seekTo(trimSeekBar.getSelectedMinValue().intValue());
                    highlightSeekBar.setSelectedMinValue(trimSeekBar.getSelectedMinValue());
                    leftPointerText.setText(formatTime(trimSeekBar.getSelectedMinValue().intValue()));
                    highlightSeekBar.setVisibility(View.INVISIBLE);
                }
            }
            // However the player came to stop, this resets the play icon, hides the highlight bar
            // and shows the selection start. The loop ends because nothing is posted on this path.
            if (!videoView.isPlaying()) {
                playButton.setBackgroundResource(R.drawable.play_but1);
                highlightSeekBar.setVisibility(View.INVISIBLE);
                leftPointerText.setText(formatTime(trimSeekBar.getSelectedMinValue().intValue()));
            }
        }
    }
}
