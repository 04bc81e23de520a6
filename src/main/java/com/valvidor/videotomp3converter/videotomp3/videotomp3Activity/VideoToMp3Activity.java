/*
 * Converts the audio of one video into an audio file, after the user picks a trim range. The video
 * comes from the intent's data URI, which is resolved to a file path, or from a "videouri" extra.
 * The video plays in a square view. onPrepared builds a range seek bar, and a dialog lets the user
 * type exact start and end times. The trim button opens a second dialog that collects the output
 * format, bitrate preset, effect and tag fields, then starts Video_To_Mp3_ProcessActivity with the
 * range in milliseconds. On Android M and later, the storage permission flow decides when
 * initViews runs, and PlaybackHandler polls the playback position about every 50 ms so playback
 * stops at the range end.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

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
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.MaxIntegerInputFilter;
import com.valvidor.videotomp3converter.videotomp3.SimpleSpinnerAdapter;
import com.valvidor.videotomp3converter.videotomp3.FormatSpinnerAdapter;
import com.valvidor.videotomp3converter.videotomp3.SampleSpinnerAdapter;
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
import java.util.concurrent.TimeUnit;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * The trim range is held in three pairs of values, all in milliseconds. startTime/endTime are the
 * working values that the typed dialog and the range bar edit. savedStart/savedEnd are the last
 * committed pair, which cancel or a rejected OK restores. selectedMin/selectedMax follow the range
 * bar, and they are the fallback when a typed time is rejected.
 */
public class VideoToMp3Activity extends AppCompatActivity {

    static boolean autoSeek = true;
    /**
     * Set in onCreate and set back to null in onDestroy, so it is null after that instance is
     * destroyed.
     */
    public static VideoToMp3Activity instance;
    /**
     * Set to 3 each time the conversion dialog opens, is cancelled or is confirmed; in between,
     * the bitrate spinner may overwrite it with the chosen position.
     */
    public static short defaultQuality = 3;
    /**
     * Bitrate spinner position sent to the processing screen as the bitrate extra; as a static
     * short it starts at 0 until a spinner selection changes it.
     */
    public static short presetQuality;
    ViewGroup seekContainer;
    /**
     * The selected range end in milliseconds, kept in step with the range bar's right thumb; also
     * the value a rejected typed end time falls back to.
     */
    int selectedMax;
    /**
     * The selected range start in milliseconds; the range bar listener compares it with the new
     * thumb values to tell which thumb moved.
     */
    int selectedMin;
    long previousPosition;
    long previousEnd;
    videotompMyVideoView videoView;
    Uri videoUri;
    Button pickOkButton;
    RangeSeekBar<Integer> rangeSeekBar;
    RangeHighlightBar<Integer> playbackSeekBar;
    EditText startHourInput;
    EditText startMillisInput;
    EditText startMinuteInput;
    EditText startSecondInput;
    long pendingStart;
    long pendingEnd;
    public short outputFormat;
    Toolbar toolbar;
    ImageView trimButton;
    TextView rightPointerText;
    TextView midPointerText;
    TextView leftPointerText;
    Button videoPlayButton;
    String videoPath;
    /**
     * Filled by isPermissionGranted with every storage permission not yet held; this exact list is
     * what requestPermissions receives, both at start and from the retry dialog.
     */
    public ArrayList<String> pendingPermissions;
    /**
     * Gets one label for each missing permission for which no rationale should be shown; it only
     * decides which requestPermissions call branch runs.
     */
    public ArrayList<String> permissionMessages;
    public AlertDialog.Builder permissionDialogBuilder;
    private Uri intentUri;
    long endTime;
    long savedEnd;
    /**
     * Video length in milliseconds, taken from MediaPlayer.getDuration on the first prepare; it is
     * the upper bound for typed times and the full span of both seek bars.
     */
    public int videoDuration;
    long startTime;
    long savedStart;
    Button accurateButton;
    /**
     * True means the next onPrepared is the first load and must reset the range to the whole
     * video; onPrepared clears it.
     */
    boolean videoLoaded;
    /**
     * Entries of the format spinner; the selected position, stored in selectedFormat, picks the
     * entry sent as the output format.
     */
    List<String> outputOptions;
    /**
     * Audio codec name of the source; null makes the trim button report that the video has no
     * audio.
     */
    String audioCodec;
    Button cancelButton;
    Button refreshEndButton;
    Button refreshStartButton;
    public short selectedFormat;
    int screenWidth;
    int screenHeight;
    EditText endHourInput;
    EditText endMinuteInput;
    EditText endSecondInput;
    EditText endMillisInput;
    FrameLayout frameLayout;
    long tempStart;
    long tempEnd;
    /**
     * Effect name chosen by the type spinner; it starts as "selectedMute", and the switch in the
     * type listener sets it.
     */
    public String muteSetting;
    List<String> bitrateOptions;
    String pendingTitle;
    TextView statusText;
    List<String> typeOptions;
    int defaultType;
    /**
     * Built in the constructor, so its Handler binds to the thread that creates the activity,
     * which for an activity is the main thread.
     */
    private PlaybackHandler progressHandler;
    /**
     * Set when the user is sent to the app settings screen; onResume then checks the permissions
     * again instead of relying on a permission callback.
     */
    public boolean permissionsPending;

    /**
     * Splits milliseconds into hours, the minutes left after whole hours, and the seconds left
     * after whole minutes. For example, 3,723,500 ms gives 1 hour, 62 − 60 = 2 minutes and 3723 −
     * 3720 = 3 seconds, so "01:02:03". The 500 ms are dropped, and hours do not wrap at 24.
     */
    static public String formatTime(long time) {
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(time), TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)), TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs before onCreate, so these lists and the handler exist before any permission callback or
     * prepare listener can use them.
     */
    public VideoToMp3Activity() {
        super();
        videoLoaded = false;
        outputOptions = new ArrayList<>();
        selectedFormat = 0;
        muteSetting = "selectedMute";
        bitrateOptions = new ArrayList<>();
        pendingTitle = "";
        statusText = null;
        typeOptions = new ArrayList<>();
        defaultType = 1;
        progressHandler = new PlaybackHandler();
        permissionsPending = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds the content, so this call
        // has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videotompactivity_trim);
        instance = this;
        // The shared operation is read later by initViews, the trim button and onPrepared; only
        // "mp3" opens the conversion dialog, and "mute" silences the player.
        videotompMainActivity.selectedOperation = "mp3";
        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Video To Mp3");
        // The toolbar's up arrow goes through onBackPressed, so it behaves like the system back
        // key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
        permissionDialogBuilder = new AlertDialog.Builder(this);
        permissionMessages = new ArrayList<>();
        pendingPermissions = new ArrayList<>();
        permissionsPending = false;
        // Before M, storage permissions are granted at install time, so the views are built at
        // once; from M on, initViews waits until both permissions are held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isPermissionGranted(pendingPermissions, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionMessages.add("Read Files.");
            }
            if (!isPermissionGranted(pendingPermissions, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionMessages.add("Write Files.");
            }
            // Either request branch asks for every collected permission under request code 124,
            // which is the code onRequestPermissionsResult handles; initViews then waits for that
            // callback.
            if (pendingPermissions.size() > 0) {
                if (permissionMessages.size() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), 124);
                    }
                } else {
                    requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), 124);
                }
            } else {
                initViews();
            }
        } else {
            initViews();
        }
    }

    /**
     * Adds the permission to the list when it is not held and returns false only if, in that case,
     * no rationale should be shown. It returns true both when the permission is held and when it
     * is missing but a rationale should be shown. For example, a never-asked READ permission is
     * added and returns false, so "Read Files." is added to the messages.
     */
    private boolean isPermissionGranted(List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code is passed to the superclass, so only this activity's storage
        // request reaches the logic below.
        if (requestCode != 124) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Defaults of PERMISSION_GRANTED count any permission missing from the result as granted,
        // so only explicit denials block.
        HashMap<String, Integer> results = new HashMap<>();
        results.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        results.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        // grantResults lines up by index with permissions, so each requested permission overwrites
        // its default with the real outcome.
        for (int i = 0; i < permissions.length; i++) {
            results.put(permissions[i], grantResults[i]);
        }
        // Only when both storage permissions end up granted are the views built; this is the
        // normal path into initViews on M and later.
        if (results.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && results.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission is Granted.", Toast.LENGTH_SHORT).show();
            initViews();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || shouldShowRequestPermissionRationale(permissions[0])) {

            // "Yes" repeats the original request with the same pendingPermissions list, and "No"
            // closes the activity; the dialog cannot be dismissed any other way.
            permissionDialogBuilder.setMessage("Storage Permission Is Require To Make Videos From Photos.").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), 124);
                    }
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    finish();
                }
            });
            AlertDialog dialog = permissionDialogBuilder.create();
            dialog.setTitle("Permission Required");
            dialog.show();
        } else {
            // This dialog sends the user to this app's detail page in the system settings;
            // "Cancel" only closes it, and initViews is not called.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Storage permission is require to video to mp3.Settings screen.\n\nSelect Permissions -> Enable permission");
            builder.setCancelable(false);
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    // onResume builds the views once the permissions are held.
                    permissionsPending = true;
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The package: URI picks this app's own details page.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // These flags keep the settings screen out of the back stack and recents, so
                    // returning lands back here and runs onResume.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Builds the player screen once storage access is settled. It fills the bitrate list, resolves
     * the video path and audio codec, sizes the video area, and wires the accurate-time dialog,
     * the conversion dialog and tap-to-play. The range bar itself is built later by onPrepared,
     * because it needs the video duration.
     */
    private void initViews() {
        // The order matters. Spinner positions become presetQuality as they are, and
        // bitrateLabel reads that number. VBR and CBR are headings at positions 0 and 7.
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
        videoPlayButton = (Button) findViewById(R.id.videoplaybtn);
        leftPointerText = (TextView) findViewById(R.id.left_pointer);
        midPointerText = (TextView) findViewById(R.id.mid_pointer);
        rightPointerText = (TextView) findViewById(R.id.right_pointer);

        videoLoaded = true;
        // A data URI means another app opened a video here; without one, the caller must pass the
        // path and codec as the "videouri" and "audiocodec" extras.
        intentUri = getIntent().getData();
        if (intentUri != null) {
            videoPath = getFilePath(intentUri);
            videoPath = videoPath.replace("file://", "");
            try {
                // Reads the source's audio codec through FFmpeg. If the native library fails to
                // load or the path is rejected, "mp3" is assumed, while a null result is kept and
                // later blocks conversion.
                FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC);
                retriever.setDataSource(videoPath);
                audioCodec = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC);
                retriever.release();
            } catch (UnsatisfiedLinkError | IllegalArgumentException ee) {
                audioCodec = "mp3";
            }
            if (!videotompMainActivity.selectedOperation.equalsIgnoreCase("mp3")) {
                audioCodec = "mp3";
            }
        } else {
            // In this branch the codec comes only from the caller; if the extra is absent,
            // audioCodec stays null and the trim button refuses to convert.
            videoPath = getIntent().getStringExtra("videouri");
            audioCodec = getIntent().getStringExtra("audiocodec");
        }

        Display display = getWindowManager().getDefaultDisplay();
        // The screen width in pixels becomes the side of the square video area below.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        videoUri = Uri.parse(videoPath);
        frameLayout = (FrameLayout) findViewById(R.id.frmLayout);
        RelativeLayout vidViewll = (RelativeLayout) findViewById(R.id.vidViewll);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vidViewll.getLayoutParams();
        // Width and height are both set to the screen width, so the video container is always a
        // square the width of the screen.
        layoutParams.height = screenWidth;
        layoutParams.width = screenWidth;
        vidViewll.setLayoutParams(layoutParams);
        // Only registers player listeners here; the range bar is created when the player reports
        // it is prepared.
        setupPlayer();

        accurateButton = (Button) findViewById(R.id.accurateBtn);
        // Opens a bottom dialog with separate hour, minute, second and millisecond fields for the
        // start and end times. Each refresh button checks and applies one side, Cancel restores
        // the committed pair, and OK commits the working pair. Playback is paused first so the
        // video frame matches the typed time.
        accurateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    videoPlayButton.setBackgroundResource(R.drawable.play_but1);
                }
                final Dialog dialog = new Dialog(VideoToMp3Activity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.videotompdialog_accuratetime);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // The dialog is anchored at the bottom of the screen.
                layoutParams.gravity = Gravity.BOTTOM;
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
                // The attributes are applied after show(), once the dialog's window exists, so the
                // full-width bottom layout takes effect.
                dialog.getWindow().setAttributes(layoutParams);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                startHourInput = (EditText) dialog.findViewById(R.id.start_time_hh);
                // Each field gets a MaxIntegerInputFilter with its unit's bound (23 hours, 59
                // minutes or seconds, 999 ms) and a length cap of 2 or 3 characters.
                startHourInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(23), new InputFilter.LengthFilter(2)});
                startMinuteInput = (EditText) dialog.findViewById(R.id.start_time_mm);
                startMinuteInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2)});
                startSecondInput = (EditText) dialog.findViewById(R.id.start_time_ss);
                startSecondInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2)});
                startMillisInput = (EditText) dialog.findViewById(R.id.start_time_ms);
                startMillisInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(999), new InputFilter.LengthFilter(3)});
                endHourInput = (EditText) dialog.findViewById(R.id.end_time1);
                endHourInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(23), new InputFilter.LengthFilter(2)});
                endMinuteInput = (EditText) dialog.findViewById(R.id.end_time2);
                endMinuteInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2)});
                endSecondInput = (EditText) dialog.findViewById(R.id.end_time3);
                endSecondInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2)});
                endMillisInput = (EditText) dialog.findViewById(R.id.end_time4);
                endMillisInput.setFilters(new InputFilter[]{new MaxIntegerInputFilter(999), new InputFilter.LengthFilter(3)});
                // Fields are prefilled from the working range. The millisecond fields always start
                // at "000" because formatTime drops milliseconds. For example, 65,400 ms fills
                // "00", "01", "05" and "000".
                String[] split = formatTime(startTime).split(":");
                String[] split2 = formatTime(endTime).split(":");
                startHourInput.setText(split[0]);
                startMinuteInput.setText(split[1]);
                startSecondInput.setText(split[2]);
                startMillisInput.setText("000");
                endHourInput.setText(split2[0]);
                endMinuteInput.setText(split2[1]);
                endSecondInput.setText(split2[2]);
                endMillisInput.setText("000");
                autoSeek = false;
                refreshStartButton = (Button) dialog.findViewById(R.id.btnRefresh1);
                refreshEndButton = (Button) dialog.findViewById(R.id.btnRefresh2);
                // Rebuilds the start as h:m:s:ms text and converts it to milliseconds. For
                // example, "00:01:05:250" gives 0 + 60,000 + 5,000 + 250 = 65,250 ms. A value
                // outside 0 to videoDuration, a start after the end, an empty field or non-numeric
                // text all reset startTime to selectedMin and show the same toast.
                refreshStartButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            autoSeek = false;
                            StringBuilder sb = new StringBuilder();
                            sb.append(startHourInput.getText().toString());
                            sb.append(":");
                            sb.append(startMinuteInput.getText().toString());
                            sb.append(":");
                            sb.append(startSecondInput.getText().toString());
                            sb.append(":");
                            sb.append(startMillisInput.getText().toString());
                            String timeText = sb.toString();
                            // "--" pairs are read as "00", and a leading colon, which an empty
                            // hour field produces, is removed before splitting.
                            timeText = timeText.replace("--", "00");
                            if (timeText.startsWith(":")) {
                                timeText = timeText.substring(1);
                            }
                            String[] split = timeText.split(":");
                            // Each product is computed as an int and then widened; 23 hours give
                            // 82,800,000, which is well inside int range.
                            startTime = (long) (Integer.parseInt(split[0]) * 3600000);
                            startTime = startTime + ((long) (Integer.parseInt(split[1]) * 60000));
                            startTime = startTime + ((long) (Integer.parseInt(split[2]) * 1000));
                            startTime = startTime + ((long) Integer.parseInt(split[3]));
                            if (startTime < 0 || startTime > videoDuration) {
                                startTime = selectedMin;
                                Toast.makeText(VideoToMp3Activity.this, getString(R.string.err_start_less_end), Toast.LENGTH_SHORT).show();
                            } else {
                                // A valid start pauses playback, moves the video to that frame and
                                // pushes the pair to both bars, so the preview shows the typed
                                // start.
                                videoView.pause();
                                videoView.seekTo((int) startTime);
                                leftPointerText.setText(formatTime(startTime));
                                rangeSeekBar.setSelectedMinValue((int) startTime);
                                rangeSeekBar.setSelectedMaxValue((int) endTime);
                                playbackSeekBar.setSelectedMinValue((int) startTime);
                                playbackSeekBar.setSelectedMaxValue((int) endTime);
                            }
                            // Checked after the range test. A start later than the current end is
                            // reset, so for example start 70,000 with end 60,000 falls back to
                            // selectedMin.
                            if (startTime > endTime) {
                                startTime = selectedMin;
                                Toast.makeText(VideoToMp3Activity.this, getString(R.string.err_start_less_end), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            return;
                        } catch (Exception ex) {
                            startTime = selectedMin;
                            Toast.makeText(VideoToMp3Activity.this, getString(R.string.err_start_less_end), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Does the same for the end time: it parses h:m:s:ms, for example "00:00:30:000"
                // gives 30,000 ms. Values outside 0 to videoDuration fall back to selectedMax; if
                // valid, the video seeks to the end frame and both bars are updated.
                refreshEndButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            autoSeek = false;
                            StringBuilder sb = new StringBuilder();
                            sb.append(endHourInput.getText().toString());
                            sb.append(":");
                            sb.append(endMinuteInput.getText().toString());
                            sb.append(":");
                            sb.append(endSecondInput.getText().toString());
                            sb.append(":");
                            sb.append(endMillisInput.getText().toString());
                            String[] split = sb.toString().replace("--", "00").split(":");
                            endTime = (long) (Integer.parseInt(split[0]) * 3600000);
                            endTime += (long) (Integer.parseInt(split[1]) * 60000);
                            endTime += (long) (Integer.parseInt(split[2]) * 1000);
                            endTime = endTime + ((long) Integer.parseInt(split[3]));
                            if (endTime < 0 || endTime > videoDuration) {
                                endTime = selectedMax;
                                Toast.makeText(VideoToMp3Activity.this, getString(R.string.err_end_less_end), Toast.LENGTH_SHORT).show();
                            } else {
                                videoView.pause();
                                videoView.seekTo((int) endTime);
                                rangeSeekBar.setSelectedMinValue((int) startTime);
                                rangeSeekBar.setSelectedMaxValue((int) endTime);
                                playbackSeekBar.setSelectedMaxValue((int) endTime);
                                playbackSeekBar.setSelectedMinValue((int) startTime);
                            }
                            // An end before the start is reset to selectedMax, so a typed end of
                            // 4,000 with a start of 5,000 is discarded.
                            if (endTime < startTime) {
                                endTime = selectedMax;
                                Toast.makeText(VideoToMp3Activity.this, getString(R.string.err_end_more_start), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            endTime = selectedMax;
                            Toast.makeText(VideoToMp3Activity.this, getString(R.string.err_end_more_start), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
                // Cancel throws away both typed values and goes back to the committed pair;
                // setupRange rebuilds the bars from it.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                        startTime = savedStart;
                        endTime = savedEnd;
                        // The assignments inside the arguments also reset selectedMin/selectedMax
                        // to the committed pair, so the range bar listener compares against the
                        // restored thumbs.
                        setupRange(selectedMin = (int) startTime, selectedMax = (int) endTime);
                    }
                });
                pickOkButton = (Button) dialog.findViewById(R.id.pick_ok);
                pickOkButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Commits only a range that has some length and starts inside the video.
                        // For example, 5,000 to 12,000 in a 60,000 ms video is saved, while 12,000
                        // to 5,000 restores the saved pair and shows a toast.
                        if (startTime < endTime && startTime < videoDuration) {
                            selectedMin = (int) startTime;
                            selectedMax = (int) endTime;
                            autoSeek = false;
                            savedStart = startTime;
                            savedEnd = endTime;
                            leftPointerText.setText(formatTime(startTime));
                            setupRange((int) startTime, (int) endTime);
                            dialog.cancel();
                            return;
                        }
                        Toast.makeText(VideoToMp3Activity.this, getString(R.string.err_start_less_end), Toast.LENGTH_SHORT).show();
                        startTime = savedStart;
                        endTime = savedEnd;
                        setupRange((int) startTime, (int) endTime);
                        dialog.dismiss();
                    }
                });
            }
        });
        trimButton = (ImageView) findViewById(R.id.trim_button);
        // Checks that the source has audio, then, for the mp3 operation, builds the conversion
        // dialog. The dialog's spinners write selectedFormat, presetQuality/defaultQuality and
        // muteSetting, and OK copies them with the trim range into the intent for the processing
        // screen.
        trimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                StorageUtils.hasFreeSpace();
                if (audioCodec == null) {
                    Toast.makeText(VideoToMp3Activity.this, "No Audio found in this Video.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog opens only while the shared operation is "mp3"; for any other value a
                // tap does nothing after the audio check.
                if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mp3")) {
                    String inPath = videoPath;
                    View outAudio = getLayoutInflater().inflate(R.layout.videotompconvert_formate_dialog, null);
                    EditText fName = outAudio.findViewById(R.id.cf_filename);
                    EditText cf_title = outAudio.findViewById(R.id.title);
                    EditText cf_artist = outAudio.findViewById(R.id.artist);
                    EditText cf_album = outAudio.findViewById(R.id.album);
                    TextView tvCurrentExt = outAudio.findViewById(R.id.current_ext);
                    // Prefills title, artist and album from the source's tags. If the native
                    // library fails, the fields stay empty and the dialog still opens.
                    try {
                        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                        retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC);
                        retriever.setDataSource(inPath);
                        String title = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_TITLE);
                        String artist = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST);
                        String album = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM);
                        cf_title.setText(title);
                        cf_artist.setText(artist);
                        cf_album.setText(album);
                        retriever.release();
                    } catch (UnsatisfiedLinkError e) {

                    }
                    // Each time the dialog opens, format and quality go back to their defaults, so
                    // choices from an earlier dialog do not carry over.
                    selectedFormat = 0;
                    defaultQuality = 3;
                    try {
                        // Takes the text after the last dot as the extension. For example,
                        // "/x/clip.mp4" shows "Current Video format : mp4", while an extension of
                        // 5 or more characters is cut to its first three and shown without the
                        // label.
                        String currentExt = inPath.trim().substring(inPath.trim().lastIndexOf(".") + 1, inPath.trim().length());
                        if (currentExt.length() < 5) {
                            tvCurrentExt.setText("Current Video format : " + currentExt);
                        } else {
                            currentExt = currentExt.substring(0, 3);
                            tvCurrentExt.setText(currentExt);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String codec = audioCodec;
                    // Maps the codec name to a container name for the copy option; checks run in
                    // order and the last match wins, so "aac" becomes "m4a". A codec name matching
                    // none of these, such as "opus", is kept as it is.
                    if (codec.contains("mp3") || codec.contains("m4a") || codec.contains("aac") || codec.contains("wav") || codec.contains("3gp") || codec.contains("amr")) {
                        if (codec.contains("mp3")) {
                            codec = "mp3";
                        }
                        if (codec.contains("m4a")) {
                            codec = "m4a";
                        }
                        if (codec.contains("aac")) {
                            codec = "m4a";
                        }
                        if (codec.contains("wav")) {
                            codec = "wav";
                        }
                        if (codec.contains("3gp")) {
                            codec = "3gp";
                        }
                        if (codec.contains("amr")) {
                            codec = "amr";
                        }

                    }

                    // When a codec name exists, the list is [" Copy  (codec)", "mp3"], so position
                    // 0 copies the source audio and position 1 converts to mp3. For an aac source
                    // this gives [" Copy  (m4a)", "mp3"].
                    outputOptions.clear();
                    if (codec.isEmpty() || codec == null) {
                        outputOptions.add(0, "mp3");
                    } else {
                        outputOptions.add(0, " Copy  (" + codec + ")");
                        outputOptions.add(1, "mp3");
                    }

                    Spinner formateSpinner = outAudio.findViewById(R.id.spinner1);
                    Spinner bitrateSpinner = outAudio.findViewById(R.id.spinner2);
                    // With a copy entry present, the bitrate spinner starts not clickable; the
                    // format listener then enables it only for a format other than the first.
                    if (outputOptions.size() > 1) {
                        bitrateSpinner.setClickable(false);
                    }
                    formateSpinner.setAdapter(new FormatSpinnerAdapter(VideoToMp3Activity.this, outputOptions));
                    bitrateSpinner.setAdapter(new SampleSpinnerAdapter(VideoToMp3Activity.this, bitrateOptions));

                    Spinner typeSpinner = outAudio.findViewById(R.id.select_type);
                    typeSpinner.setAdapter(new SimpleSpinnerAdapter(VideoToMp3Activity.this, typeOptions));

                    // Stores the chosen bitrate position as both the static preset sent with the
                    // intent and the static default quality; the numbering follows bitrateOptions
                    // and is read by bitrateLabel.
                    bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                            if (audioCodec.equals("aac")) {
                                return;
                            }
                            // Position 0 is the VBR heading and stores 0. Other positions store
                            // their index, so 64k(vbr) at position 2 stores 2. For an aac source
                            // the handler returns early and the values stay unchanged.
                            if (i > 0) {
                                presetQuality = (short) i;
                                defaultQuality = presetQuality;
                            } else {
                                presetQuality = 0;
                                defaultQuality = 0;
                            }
                        }

                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });

                    formateSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                                    // Position 0 stores format 0 and disables the bitrate choice.
                                    // A later position stores its index.
                                    if (i == 0) {
                                        selectedFormat = 0;
                                        bitrateSpinner.setEnabled(false);
                                    } else if (i > 0) {
                                        bitrateSpinner.setEnabled(true);
                                        selectedFormat = (short) i;
                                    }
                                }

                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });


                    typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                            // Maps each type spinner position to an effect name. For example,
                            // position 3 gives "selectedReverb" and position 1 gives
                            // "selectedEarphone". Any position not listed falls back to
                            // "selectedMute", the same as position 0.
                            switch (i) {
                                case 0:
                                    muteSetting = "selectedMute";
                                    return;
                                case 3:
                                    muteSetting = "selectedReverb";
                                    return;
                                case 4:
                                    muteSetting = "selectedChipmunk";
                                    return;
                                case 5:
                                    muteSetting = "selectedEcho";
                                    return;
                                case 6:
                                    muteSetting = "selectedFlanger";
                                    return;
                                case 7:
                                    muteSetting = "selectedHardware_Corrupter";
                                    return;
                                case 8:
                                    muteSetting = "selectedPhaser";
                                    return;
                                case 9:
                                    muteSetting = "selectedLowpass";
                                    return;
                                case 10:
                                    muteSetting = "selectedHighpass";
                                    return;
                                case 11:
                                    muteSetting = "selectedEarrape";
                                    return;
                                case 12:
                                    muteSetting = "selectedSlowed_Music";
                                    return;
                                case 13:
                                    muteSetting = "selectedFast_Music";
                                    return;
                                case 14:
                                    muteSetting = "selectedLow_frequency";
                                    return;
                                case 15:
                                    muteSetting = "selectedStadium";
                                    return;
                                case 16:
                                    muteSetting = "selectedRampUp";
                                    return;
                                case 17:
                                    muteSetting = "selectedBionic_Wookie";
                                    return;
                                case 18:
                                    muteSetting = "selectedDiscussion";
                                    return;
                                case 1:
                                    muteSetting = "selectedEarphone";
                                    return;
                                case 2:
                                    muteSetting = "selectedNewspaper";
                                    return;
                                default:
                                    muteSetting = "selectedMute";
                                    return;
                            }
                        }

                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    // Tapping the name field selects all of its text, so the generated default
                    // name can be replaced in one step.
                    fName.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            fName.selectAll();
                        }
                    });
                    // The default file name ends with the current time in milliseconds, so each
                    // dialog suggests a different name.
                    fName.setText("VideoToMp3" + System.currentTimeMillis());
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(VideoToMp3Activity.this);
                    builder.setView(outAudio);
                    builder.setCancelable(false);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            selectedFormat = 0;
                            defaultQuality = 3;
                        }
                    });
                    // Builds the job for the processing screen: the source path, the chosen format
                    // entry's text, the bitrate position, the tag fields and the trim range. A
                    // blank name is replaced by a generated one, and the format and quality
                    // defaults are reset after the intent is filled.
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            if (formateSpinner == null) {
                                Toast.makeText(VideoToMp3Activity.this, "Please select the Video format", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            pendingTitle = fName.getText().toString().trim();
                            if (pendingTitle.length() < 1) {
                                pendingTitle = "VideoToMp3" + System.currentTimeMillis();
                            }
                            Intent videoToMp3Intent = new Intent(VideoToMp3Activity.this, Video_To_Mp3_ProcessActivity.class);
                            videoToMp3Intent.putExtra(videotompconstants.INTEND_VIDEO_URI, videoPath);
                            // Sends the text of the chosen entry, not its index; for example,
                            // position 1 sends "mp3" and position 0 sends " Copy  (m4a)" for an
                            // aac source.
                            videoToMp3Intent.putExtra(videotompconstants.INTEND_VIDEO_OUTPUT_FORMAT, outputOptions.get(selectedFormat));
                            videoToMp3Intent.putExtra(videotompconstants.INTEND_VIDEO_BITRATE, presetQuality);
                            videoToMp3Intent.putExtra(videotompconstants.INTEND_VIDEO_TITLE, cf_title.getText().toString().trim());
                            videoToMp3Intent.putExtra(videotompconstants.INTEND_VIDEO_ARTIST, cf_artist.getText().toString().trim());
                            videoToMp3Intent.putExtra(videotompconstants.INTEND_VIDEO_ALBUM, cf_album.getText().toString().trim());
                            // The trim range is sent as long milliseconds straight from the
                            // working pair, which the range bar and the accurate dialog keep up to
                            // date.
                            videoToMp3Intent.putExtra(videotompconstants.INTEND_TRIM_START_TIME, startTime);
                            videoToMp3Intent.putExtra(videotompconstants.INTEND_TRIM_END_TIME, endTime);
                            videoToMp3Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            videoToMp3Intent.putExtra("title", pendingTitle);

                            selectedFormat = 0;
                            defaultQuality = 3;
                            startActivity(videoToMp3Intent);
                        }
                    });
                    builder.create().show();

                }
            }
        });
        // Tapping the video area toggles playback like the play button. Exceptions are caught, so
        // a tap before the player has prepared and built the range bar does nothing.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    togglePlayback();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Playback always runs from the range start. A tap while playing pauses and rewinds to the
     * start; a tap while paused seeks to the start, starts the video and begins the polling loop
     * that stops it at the range end.
     */
    public final void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            videoView.seekTo(rangeSeekBar.getSelectedMinValue());
            videoPlayButton.setBackgroundResource(R.drawable.play_but1);
            playbackSeekBar.setVisibility(View.INVISIBLE);
            leftPointerText.setText(formatTime((long) rangeSeekBar.getSelectedMinValue()));
            return;
        }
        videoView.seekTo(rangeSeekBar.getSelectedMinValue());
        videoView.start();
        // The highlight bar's end follows the current position, drawing how far playback has got
        // inside the range.
        playbackSeekBar.setSelectedMaxValue(videoView.getCurrentPosition());
        progressHandler.scheduleUpdate();
        videoPlayButton.setBackgroundResource(R.drawable.pause_but1);
        playbackSeekBar.setVisibility(View.VISIBLE);
        leftPointerText.setText(formatTime((long) rangeSeekBar.getSelectedMinValue()));
    }

    /**
     * Polls the player while it plays. tickRunnable, posted 50 ms later, calls scheduleUpdate,
     * which sends an empty message that handleMessage processes. The scheduled flag allows at most
     * one pending message from scheduleUpdate, so repeated calls do not start several loops at
     * once.
     */
    public final class PlaybackHandler extends Handler {
        private Runnable tickRunnable = new Runnable() {
            public void run() {
                scheduleUpdate();
            }
        };
        private boolean scheduled = false;

        public final void scheduleUpdate() {
            if (!scheduled) {
                scheduled = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            // The flag is cleared first, so the reschedule below can queue the next message.
            scheduled = false;
            playbackSeekBar.setSelectedMaxValue(videoView.getCurrentPosition());
            // Playing inside the range keeps polling. For example, with a range of 10,000–20,000,
            // a position of 19,980 posts another tick, while 20,010 pauses, rewinds to 10,000 and
            // hides the highlight bar.
            if (videoView.isPlaying() && videoView.getCurrentPosition() < rangeSeekBar.getSelectedMaxValue()) {
                leftPointerText.setText(formatTime((long) videoView.getCurrentPosition()));
                playbackSeekBar.setVisibility(View.VISIBLE);
                postDelayed(tickRunnable, 50);
            } else if (videoView.isPlaying()) {
                videoView.pause();
                videoPlayButton.setBackgroundResource(R.drawable.play_but1);
                videoView.seekTo(rangeSeekBar.getSelectedMinValue());
                playbackSeekBar.setSelectedMinValue(rangeSeekBar.getSelectedMinValue());
                leftPointerText.setText(formatTime((long) rangeSeekBar.getSelectedMinValue()));
                playbackSeekBar.setVisibility(View.INVISIBLE);
            }
            // Whenever the player is not playing, for example after a user pause, the play icon,
            // hidden bar and start label are restored and no further tick is posted.
            if (!videoView.isPlaying()) {
                videoPlayButton.setBackgroundResource(R.drawable.play_but1);
                playbackSeekBar.setVisibility(View.INVISIBLE);
                leftPointerText.setText(formatTime((long) rangeSeekBar.getSelectedMinValue()));
            }
        }
    }


    /**
     * Sets the three time labels and rebuilds both bars for the given range. For example, start
     * 5,000 and end 65,000 show "00:00:05", "00:01:05" and "00:01:00". The bars always span 0 to
     * videoDuration, so this must run only after the duration is known, as onPrepared does.
     */
    public final void setupRange(int start, int end) {
        leftPointerText.setText("" + formatTime((long) start));
        rightPointerText.setText("" + formatTime((long) end));
        midPointerText.setText("" + formatTime((long) (end - start)));
        // Old bars are removed from the container before new ones are added, so repeated calls do
        // not stack seek bars.
        if (seekContainer != null) {
            seekContainer.removeAllViews();
            seekContainer = null;
            rangeSeekBar = null;
            playbackSeekBar = null;
        }
        seekContainer = (ViewGroup) findViewById(R.id.seekLayout);
        rangeSeekBar = new RangeSeekBar<>(0, videoDuration, this);
        playbackSeekBar = new RangeHighlightBar<>(0, videoDuration, this);
        // Works out which thumb moved by comparing with the stored selectedMin/selectedMax, keeps
        // the range longer than one second, and seeks the video to the moved thumb. For example,
        // with the end at 10,000 and the start dragged to 9,500, the 500 ms gap is at most 1,000,
        // so the start becomes 9,000.
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeChanged(Object start, Object end) {
                int startTime = (Integer) start;
                int endTime = (Integer) end;
                if (videoView.isPlaying()) {
                    videoView.pause();
                    videoPlayButton.setBackgroundResource(R.drawable.play_but1);
                }
                // An unchanged end means the left thumb moved, so the start is adjusted and shown.
                // If both values differ from the stored ones, neither branch runs: no seek happens
                // and no minimum gap is applied.
                if (selectedMax == endTime) {
                    if (endTime - startTime <= 1000) {
                        startTime = endTime - 1000;
                    }
                    videoView.seekTo(startTime);
                } else if (selectedMin == startTime) {
                    if (endTime - startTime <= 1000) {
                        endTime = startTime + 1000;
                    }
                    videoView.seekTo(endTime);
                }
                rangeSeekBar.setSelectedMaxValue(endTime);
                rangeSeekBar.setSelectedMinValue(startTime);
                leftPointerText.setText(formatTime((long) startTime));
                rightPointerText.setText(formatTime((long) endTime));
                midPointerText.setText(formatTime((long) (endTime - startTime)));
                playbackSeekBar.setSelectedMinValue(startTime);
                playbackSeekBar.setSelectedMaxValue(endTime);
                selectedMin = startTime;
                selectedMax = endTime;
                // Qualified with the activity, because the local startTime and endTime hide the
                // fields; this keeps the working pair sent with the intent in step with the bar.
                VideoToMp3Activity.this.startTime = selectedMin;
                VideoToMp3Activity.this.endTime = selectedMax;
            }
        });
        rangeSeekBar.setSelectedMinValue(start);
        rangeSeekBar.setSelectedMaxValue(end);
        playbackSeekBar.setSelectedMinValue(start);
        playbackSeekBar.setSelectedMaxValue(end);
        seekContainer.addView(rangeSeekBar);
        seekContainer.addView(playbackSeekBar);
        // The playback bar is disabled and hidden until playback starts, so it only shows progress
        // and never takes touches.
        playbackSeekBar.setEnabled(false);
        playbackSeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads the video into the view and wires the prepare, error and play-button listeners. The
     * prepare listener is the point where the duration becomes known and the range bar is first
     * built.
     */
    private void setupPlayer() {
        videoView.setVideoURI(videoUri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                // initViews sets videoLoaded to true before the player is set up. The first prepare
                // then resets the range to the full duration and saves it as the committed pair.
                if (videoLoaded) {
                    selectedMin = 0;
                    startTime = selectedMin;
                    savedStart = startTime;
                    if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mute")) {
                        mediaPlayer.setVolume(0.0f, 0.0f);
                    }
                    selectedMax = mediaPlayer.getDuration();
                    videoDuration = selectedMax;
                    endTime = videoDuration;
                    savedEnd = endTime;
                    setupRange(selectedMin, videoDuration);
                    // A later prepare, after the screen comes back, restores the chosen range.
                    videoLoaded = false;
                    // Starting and then pausing, followed by a seek, leaves the player paused at
                    // 300 ms.
                    videoView.start();
                    videoView.pause();
                    videoView.seekTo(300);
                    return;
                }
                // Any later prepare keeps the user's range: the bars are rebuilt from
                // selectedMin/selectedMax, and the player parks paused at the range start.
                if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mute")) {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                }
                setupRange(selectedMin, selectedMax);
                videoView.start();
                videoView.pause();
                videoView.seekTo(selectedMin);
            }
        });
        // Returning false reports the error as not handled by this listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                return false;
            }
        });
        // The play button shares togglePlayback with the video area, with the same caught
        // exceptions before the player is ready.
        videoPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    togglePlayback();
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so the static field does not keep a destroyed activity reachable.
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs only after the user was sent to the settings screen. If both permissions are now held,
     * the views are built. If write access is still missing, the activity closes. If write access
     * is held but read is not, nothing changes and the flag stays set for the next resume.
     */
    @Override
    public void onResume() {
        if (permissionsPending) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        permissionsPending = false;
                        initViews();
                    }
                } else {
                    finish();
                }
            }
        }
        super.onResume();
    }

    private String getFilePath(Uri uri) {
        try {
            String[] projection = {"_data"};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return String.valueOf(uri);
            }
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            String path = cursor.getString(columnIndex);
            cursor.close();
            // Providers without a file path fall back to a local copy
            if (path != null) {
                return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copyUriToFile(uri);
    }

    /**
     * Copies the URI's content into the app's private files directory, naming the copy after the
     * provider's display name, and returns the copy's path. The display name and size come from
     * the first row of the provider's OpenableColumns.
     */
    private String copyUriToFile(Uri uri) {
        Cursor returnCursor = getApplicationContext().getContentResolver().query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        String size = Long.toString(returnCursor.getLong(sizeIndex));
        returnCursor.close();
        // Only the last path segment of the provider's name is used
        File file = new File(getApplicationContext().getFilesDir(), new File(name).getName());
        try {
            InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(file);
            int read = 0;
            // The buffer is the smaller of the bytes reported available and 1 MiB; for example,
            // 4,096 available bytes give a 4,096-byte buffer, and 5 MiB available gives 1 MiB.
            int maxBufferSize = 1024 * 1024;
            int bytesAvailable = inputStream.available();
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            // An empty buffer would never reach the end of the stream
            final byte[] buffers = new byte[bufferSize > 0 ? bufferSize : maxBufferSize];
            // Reads until read returns -1 and writes only the bytes read in each pass, so a short
            // last read does not write stale buffer data.
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
        }
        return file.getPath();
    }

    /**
     * Maps a bitrate spinner position to a preset label. Positions 0 and 1 both give "8_VBR", 7
     * and 8 both give "32k_CBR", and 10 gives "128k_CBR". Any value outside 0–13 also returns
     * "8_VBR".
     */
    public static String bitrateLabel(short bitrate) {
        String str = "8_VBR";
        if (bitrate == 0 || bitrate == 1) {
            return str;
        }
        if (bitrate == 2) {
            return "6_VBR";
        }
        if (bitrate == 3) {
            return "4_VBR";
        }
        if (bitrate == 4) {
            return "3_VBR";
        }
        if (bitrate == 5) {
            return "2_VBR";
        }
        if (bitrate == 6) {
            return "1_VBR";
        }
        if (bitrate == 7) {
            return "32k_CBR";
        }
        if (bitrate == 8) {
            return "32k_CBR";
        }
        if (bitrate == 9) {
            return "64k_CBR";
        }
        if (bitrate == 10) {
            return "128k_CBR";
        }
        if (bitrate == 11) {
            return "192k_CBR";
        }
        if (bitrate == 12) {
            return "256k_CBR";
        }
        if (bitrate == 13) {
            return "320k_CBR";
        }
        return str;
    }

}
