/*
 * Lets the user choose a start and end point in one video, preview that span, and hand it to a
 * conversion service. onCreate first checks storage permissions on Android 6 and later. Once they
 * are held, initViews resolves the video path and audio codec, sizes the player and wires the
 * buttons. The player's prepare callback builds the range bars, and the drag listener and the
 * exact-time dialog keep the shared fields startMillis, endMillis, selectedStartMs and
 * selectedEndMs in step. The trim button sends the start and the span length to the service and
 * opens the progress screen.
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
import android.provider.MediaStore;
import android.provider.OpenableColumns;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvidor.videotomp3converter.videotomp3.MaxIntegerInputFilter;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.StorageUtils;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Service.videotompVideoToMp3Service;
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

public class VideoTrimedActivity extends AppCompatActivity
{
    /**
     * Request code that every requestPermissions call here uses; onRequestPermissionsResult hands
     * any other code to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 124;
    /**
     * Set in onCreate and cleared in onDestroy, so it points at this activity only while it
     * exists.
     */
    public static VideoTrimedActivity activeInstance;
    static boolean autoSeekEnabled = true;
    long pendingSeekPosition;
    videotompMyVideoView videoView;
    Uri videoUri;
    Button pickOkButton;
    RangeSeekBar<Integer> rangeSeekBar;
    RangeHighlightBar<Integer> overlaySeekBar;
    EditText startHourInput;
    EditText startMillisInput;
    EditText startMinuteInput;
    EditText startSecondInput;
    long savedStartMillis;
    long savedEndMillis;
    Toolbar toolbar;
    ImageView trimButton;
    TextView rightPointerText;
    TextView midPointerText;
    TextView leftPointerText;
    Button playPauseButton;
    String videoPath;
    public ArrayList<String> pendingPermissions;
    public ArrayList<String> missingPermissionMessages;
    public AlertDialog.Builder permissionDialogBuilder;
    private Uri intentData;
    /**
     * End of the selection in ms. The trim button and the exact-time dialog read it, and both the
     * drag listener and the dialog write it.
     */
    long endMillis;
    long lastEndMillis;
    /**
     * Length of the video in ms, as MediaPlayer reports it in the first prepare; both range bars
     * span 0 to this value.
     */
    public int videoDuration;
    /**
     * Start of the selection in ms, kept in step with endMillis by the same writers.
     */
    long startMillis;
    long prevStartMillis;
    Button accurateButton;
    /**
     * Audio codec passed to the service; when it is null, the trim button shows a toast instead of
     * starting the conversion.
     */
    String audioCodec;
    Button cancelButton;
    Button refreshEndButton;
    Button refreshStartButton;
    int screenWidth;
    int screenHeight;
    EditText endHourInput;
    EditText endMinuteInput;
    EditText endSecondInput;
    EditText endMillisInput;
    FrameLayout frameLayout;
    long cachedStartMillis;
    long cachedEndMillis;
    ViewGroup seekLayout;
    /**
     * Last selection pair the drag listener accepted. It compares a new drag with this pair to
     * tell which thumb moved, and any later prepare rebuilds the bars from it.
     */
    int selectedEndMs;
    int selectedStartMs;
    long cachedDuration;
    /**
     * Set by initViews; the first onPrepared sees true, selects the whole video and clears it, and
     * later prepares take the other branch.
     */
    boolean isInitialized = false;

    /**
     * Created in a field initializer on the main thread, so its messages run on the UI thread and
     * may touch the views.
     */
    private VideoTrimedActivity.PlaybackProgressHandler progressHandler = new VideoTrimedActivity.PlaybackProgressHandler();
    /**
     * Set when the user leaves for the app settings screen; onResume then checks the grants again.
     */
    public boolean permissionsPending = false;
    /**
     * Drops milliseconds and does not wrap hours at 24. For example, 3,725,250 ms gives "01:02:05"
     * and 90,000,000 ms gives "25:00:00"; minutes and seconds are remainders after the larger
     * units.
     */
    public static String formatTime(long ts)
    {
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(ts), TimeUnit.MILLISECONDS
                .toMinutes(ts) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ts)),
                TimeUnit.MILLISECONDS.toSeconds(ts) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ts)));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView installs the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videotompactivity_trim);
        activeInstance = this;
        // Shared operation flag. While it holds "trim", the codec check in initViews replaces any
        // extracted codec with "mp3".
        videotompMainActivity.selectedOperation = "trim";
        this.toolbar = ((Toolbar)findViewById(R.id.htab_toolbar));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Trim Video");
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                VideoTrimedActivity.this.onBackPressed();
            }
        });
        this.permissionDialogBuilder = new AlertDialog.Builder(this);
        this.missingPermissionMessages = new ArrayList<String>();
        this.pendingPermissions = new ArrayList<String>();
        this.permissionsPending = false;
        // Below Android 6 the permissions are granted at install, so control falls straight
        // through to initViews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A label is added only when addPermissionIfNeeded returns false, which means the
            // permission is not granted and the system offers no rationale for it.
            if (!addPermissionIfNeeded(this.pendingPermissions, "android.permission.READ_EXTERNAL_STORAGE"))
                this.missingPermissionMessages.add("Read Files.");
            if (!addPermissionIfNeeded(this.pendingPermissions, "android.permission.WRITE_EXTERNAL_STORAGE"))
                this.missingPermissionMessages.add("Write Files.");
            // When any permission is missing, the method returns without building views;
            // onRequestPermissionsResult calls initViews once both are granted.
            if (this.pendingPermissions.size() > 0)
            {
                // Both branches send the same request.
                if (this.missingPermissionMessages.size() > 0)
                {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(this.pendingPermissions.toArray(new String[this.pendingPermissions.size()]), PERMISSION_REQUEST_CODE);
                    return;
                }
                requestPermissions(this.pendingPermissions.toArray(new String[this.pendingPermissions.size()]), PERMISSION_REQUEST_CODE);
                return;
            }
        }
        initViews();
    }

    /**
     * Returns true when the permission is already granted or the platform is older than Android 6.
     * Otherwise it appends the permission to the list and returns whether a rationale should be
     * shown, so false means a first request or "don't ask again".
     */
    private boolean addPermissionIfNeeded(List<String> pendingPermissions, String permission)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
        {
            pendingPermissions.add(permission);
            return shouldShowRequestPermissionRationale(permission);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != PERMISSION_REQUEST_CODE)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Both entries start as granted, so a permission that was not part of this request counts
        // as held. For example, if only WRITE was requested and denied, READ stays granted and the
        // check fails on WRITE alone.
        Map<String, Integer> perms = new HashMap<>();
        perms.put("android.permission.READ_EXTERNAL_STORAGE", Integer.valueOf(PackageManager.PERMISSION_GRANTED));
        perms.put("android.permission.WRITE_EXTERNAL_STORAGE", Integer.valueOf(PackageManager.PERMISSION_GRANTED));
        for (int i = 0; i < permissions.length; i++)
        {
            perms.put(permissions[i], Integer.valueOf(grantResults[i]));
        }
        if (((Integer)perms.get("android.permission.READ_EXTERNAL_STORAGE")).intValue() == PackageManager.PERMISSION_GRANTED && ((Integer)perms.get("android.permission.WRITE_EXTERNAL_STORAGE")).intValue() == PackageManager.PERMISSION_GRANTED)
        {
                Toast.makeText(this, "Permission is Granted.", Toast.LENGTH_SHORT).show();
                initViews();
                return;
        }
            // Only the first requested permission is tested. No rationale after a denial means the
            // user chose not to be asked again, so the only route left is the app settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Storage permission is require to " + "video to mp3" + ".Settings screen.\n\nSelect Permissions -> Enable permission");
                builder.setCancelable(false);
                builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // onResume builds the views once the permissions are held.
                        permissionsPending = true;
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "Permission Dined by user" + " :-(" : "Permision Denied.", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // A rationale is still allowed, so the dialog reuses the builder from onCreate.
                // "Yes" requests the same pending list again and "No" closes the activity.
                VideoTrimedActivity.this.permissionDialogBuilder.setMessage("Storage Permission Is Require To Make Videos From Photos.").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            VideoTrimedActivity.this.requestPermissions(VideoTrimedActivity.this.pendingPermissions.toArray(new String[VideoTrimedActivity.this.pendingPermissions.size()]), PERMISSION_REQUEST_CODE);
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                        VideoTrimedActivity.this.finish();
                    }
                });
                AlertDialog dialog = VideoTrimedActivity.this.permissionDialogBuilder.create();
                dialog.setTitle("Permission Required");
                dialog.show();
            }
    }

    private void initViews()
    {
        this.videoView = ((videotompMyVideoView)findViewById(R.id.video_view));
        this.playPauseButton = ((Button)findViewById(R.id.videoplaybtn));
        this.leftPointerText = ((TextView)findViewById(R.id.left_pointer));
        this.midPointerText = ((TextView)findViewById(R.id.mid_pointer));
        this.rightPointerText = ((TextView)findViewById(R.id.right_pointer));
        // Must be set before the video is prepared, so that the first onPrepared selects the whole
        // video.
        isInitialized = true;
        this.intentData = getIntent().getData();
        if (this.intentData != null)
        {
            this.videoPath = resolveVideoPath(this.intentData);
            String resolvedPath = videoPath.replace("file://", "");
            this.videoPath = resolvedPath;
            try
            {
                FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                retriever.extractMetadata("audio_codec");
                retriever.setDataSource(this.videoPath);
                // The trim button reads a null result here as a video without audio.
                this.audioCodec = retriever.extractMetadata("audio_codec");
                retriever.release();
            }
            catch (UnsatisfiedLinkError | IllegalArgumentException e)
            {
                this.audioCodec = "mp3";
            }
            if (!videotompMainActivity.selectedOperation.equalsIgnoreCase("mp3"))
            {
                this.audioCodec = "mp3";
            }
        }
        else
        {
            // Without intent data, the caller supplies the path and codec as extras; a missing
            // "audiocodec" extra leaves the codec null.
            this.videoPath = getIntent().getStringExtra("videouri");
            this.audioCodec = getIntent().getStringExtra("audiocodec");
        }
        Display display = getWindowManager().getDefaultDisplay();
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();
        this.videoUri = Uri.parse(this.videoPath);
        this.frameLayout = ((FrameLayout)findViewById(R.id.frmLayout));
        RelativeLayout videoLayout = (RelativeLayout)findViewById(R.id.vidViewll);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)videoLayout.getLayoutParams();
        // The video area is made square, with each side equal to the screen width.
        lp.width = screenWidth;
        lp.height = screenWidth;
        videoLayout.setLayoutParams(lp);
        // Needs videoView, videoUri and playPauseButton, which are all set above, because it
        // attaches listeners to them and loads the video.
        setupVideoPlayer();
        this.accurateButton = ((Button)findViewById(R.id.accurateBtn));
        this.accurateButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                // Playback is paused first so that the progress loop stops moving the left pointer
                // while times are typed in.
                if (VideoTrimedActivity.this.videoView.isPlaying())
                {
                    VideoTrimedActivity.this.videoView.pause();
                    VideoTrimedActivity.this.playPauseButton.setBackgroundResource(R.drawable.play_but1);
                }
                final Dialog dialog = new Dialog(VideoTrimedActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.videotompdialog_accuratetime);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                // The window's current attributes are copied and then changed to full width at the
                // bottom. They are applied after show, once the window exists.
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.BOTTOM;
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
                dialog.getWindow().setAttributes(layoutParams);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                startHourInput = ((EditText)dialog.findViewById(R.id.start_time_hh));
                // Each field gets MaxIntegerInputFilter with that field's top value and a
                // LengthFilter of 2 digits, or 3 digits for milliseconds.
                startHourInput.setFilters(new InputFilter[] { new MaxIntegerInputFilter(23), new InputFilter.LengthFilter(2) });
                startMinuteInput = ((EditText)dialog.findViewById(R.id.start_time_mm));
                startMinuteInput.setFilters(new InputFilter[] { new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2) });
                startSecondInput = ((EditText)dialog.findViewById(R.id.start_time_ss));
                startSecondInput.setFilters(new InputFilter[] { new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2) });
                startMillisInput = ((EditText)dialog.findViewById(R.id.start_time_ms));
                startMillisInput.setFilters(new InputFilter[] { new MaxIntegerInputFilter(999), new InputFilter.LengthFilter(3) });
                endHourInput = ((EditText)dialog.findViewById(R.id.end_time1));
                endHourInput.setFilters(new InputFilter[] { new MaxIntegerInputFilter(23), new InputFilter.LengthFilter(2) });
                endMinuteInput = ((EditText)dialog.findViewById(R.id.end_time2));
                endMinuteInput.setFilters(new InputFilter[] { new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2) });
                endSecondInput = ((EditText)dialog.findViewById(R.id.end_time3));
                endSecondInput.setFilters(new InputFilter[] { new MaxIntegerInputFilter(59), new InputFilter.LengthFilter(2) });
                endMillisInput = ((EditText)dialog.findViewById(R.id.end_time4));
                endMillisInput.setFilters(new InputFilter[] { new MaxIntegerInputFilter(999), new InputFilter.LengthFilter(3) });
                // The fields are prefilled from the current selection. Since formatTime drops
                // milliseconds, both millisecond fields start at "000"; for example, an end of
                // 70,500 ms shows as 00:01:10 and 000.
                String formattedStartTime = formatTime((int)startMillis);
                String formattedEndTime = formatTime((int)endMillis);
                String[] split = formattedStartTime.split(":");
                String[] split1 = formattedEndTime.split(":");
                startHourInput.setText(split[0]);
                startMinuteInput.setText(split[1]);
                startSecondInput.setText(split[2]);
                startMillisInput.setText("000");
                endHourInput.setText(split1[0]);
                endMinuteInput.setText(split1[1]);
                endSecondInput.setText(split1[2]);
                endMillisInput.setText("000");
                autoSeekEnabled = false;
                refreshStartButton = (Button)dialog.findViewById(R.id.btnRefresh1);
                refreshEndButton = (Button)dialog.findViewById(R.id.btnRefresh2);
                refreshStartButton.setOnClickListener(new View.OnClickListener()
                {
                    public final void onClick(View view)
                    {
                    }
                });
                refreshEndButton.setOnClickListener(new View.OnClickListener()
                {
                    public final void onClick(View view)
                    {
                    }
                });
                cancelButton = (Button)dialog.findViewById(R.id.btnCancel);
                // Cancel discards the typed values and redraws the three time labels from the
                // thumbs the range bar still holds.
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    public final void onClick(View view)
                    {
                        VideoTrimedActivity.this.leftPointerText.setText("" + VideoTrimedActivity.formatTime(VideoTrimedActivity.this.rangeSeekBar.getSelectedMinValue().intValue()));
                        VideoTrimedActivity.this.rightPointerText.setText("" + VideoTrimedActivity.formatTime(VideoTrimedActivity.this.rangeSeekBar.getSelectedMaxValue().intValue()));
                        VideoTrimedActivity.this.midPointerText.setText("" + VideoTrimedActivity.formatTime(VideoTrimedActivity.this.rangeSeekBar.getSelectedMaxValue().intValue() - VideoTrimedActivity.this.rangeSeekBar.getSelectedMinValue().intValue()));
                        VideoTrimedActivity.this.overlaySeekBar.setEnabled(false);
                        VideoTrimedActivity.this.overlaySeekBar.setVisibility(View.INVISIBLE);
                        dialog.dismiss();
                    }
                });
                pickOkButton = (Button)dialog.findViewById(R.id.pick_ok);
                pickOkButton.setOnClickListener(new View.OnClickListener()
                {
                    public final void onClick(final View view)
                    {
                        String startStr1 = startHourInput.getText().toString();
                        String startStr2 = startMinuteInput.getText().toString();
                        String startStr3 = startSecondInput.getText().toString();
                        String startStr4 = startMillisInput.getText().toString();

                        String endStr1 = endHourInput.getText().toString();
                        String endStr2 = endMinuteInput.getText().toString();
                        String endStr3 = endSecondInput.getText().toString();
                        String endStr4 = endMillisInput.getText().toString();

                        // The zero check is textual. The hour, minute and second fields must read
                        // exactly "00", and the millisecond field may be "000", "00", "0" or
                        // empty.
                        if (startStr1.equalsIgnoreCase("00") &&
                                startStr2.equalsIgnoreCase("00") &&
                                startStr3.equalsIgnoreCase("00") &&
                                (startStr4.equalsIgnoreCase("000") ||
                                        startStr4.equalsIgnoreCase("00") ||
                                        startStr4.equalsIgnoreCase("0") || startStr4.isEmpty()))
                        {
                            Toast.makeText(getApplicationContext(), "Starting Time Can not be Zero", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (endStr1.equalsIgnoreCase("00") &&
                                endStr2.equalsIgnoreCase("00") &&
                                endStr3.equalsIgnoreCase("00") &&
                               ( endStr4.equalsIgnoreCase("000") ||
                                        endStr4.equalsIgnoreCase("00") ||
                                        endStr4.equalsIgnoreCase("0")|| endStr4.isEmpty()))
                        {
                            Toast.makeText(getApplicationContext(), "Ending Time Can not be Zero", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Start and end count as the same only when all four fields match as text.
                        if (startStr1.equalsIgnoreCase(endStr1) && startStr2.equalsIgnoreCase(endStr2) && startStr3.equalsIgnoreCase(endStr3) && startStr4.equalsIgnoreCase(endStr4))
                        {
                            Toast.makeText(getApplicationContext(), "Starting and ending Time can't be Same", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The parts are added up in int, which is at most 23*3600+59*60+59 =
                        // 86,399 s, and only then widened to long for the ×1000. For example,
                        // 01:02:05 and 250 gives 3,725,250 ms.
                        // An empty field counts as 0, as the zero checks above take it.
                        long startTime = (long) (Integer.parseInt("0" + startStr1) * 3600 + Integer.parseInt("0" + startStr2) * 60 + Integer.parseInt("0" + startStr3)) * 1000 + Long.parseLong("0" + startStr4);
                        long endTime = (long) (Integer.parseInt("0" + endStr1) * 3600 + Integer.parseInt("0" + endStr2) * 60 + Integer.parseInt("0" + endStr3)) * 1000 + Long.parseLong("0" + endStr4);
                        // Both bars get the same thumbs, so the highlight overlay starts over the
                        // new span.
                        rangeSeekBar.setSelectedMinValue((int) startTime);
                        rangeSeekBar.setSelectedMaxValue((int) endTime);
                        overlaySeekBar.setSelectedMinValue((int) startTime);
                        overlaySeekBar.setSelectedMaxValue((int) endTime);
                        // The trim button reads the span from these, and the drag listener tells
                        // the moved thumb by the selected pair.
                        startMillis = startTime;
                        endMillis = endTime;
                        selectedStartMs = (int) startTime;
                        selectedEndMs = (int) endTime;
                        leftPointerText.setText("" + formatTime(startTime));
                        rightPointerText.setText("" + formatTime(endTime));
                        midPointerText.setText("" + formatTime(endTime - startTime));

                        // The preview is parked at the new start and paused, so the next play runs
                        // from there.
                        videoView.seekTo((int)startTime);
                        videoView.pause();
                        playPauseButton.setBackgroundResource(R.drawable.play_but1);
                        overlaySeekBar.setEnabled(false);
                        overlaySeekBar.setVisibility(View.INVISIBLE);
                        playPauseButton.setBackgroundResource(R.drawable.play_but1);
                        playPauseButton.setVisibility(View.VISIBLE);
                        // A failed check above returns before this point, so the dialog stays open
                        // for the user to correct the values.
                        if (view == pickOkButton) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        this.trimButton = ((ImageView)findViewById(R.id.trim_button));
        this.trimButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                StorageUtils.hasFreeSpace();

                // Without a codec no service is started, and the user stays on this screen.
                if (audioCodec == null)
                {
                    Toast.makeText(VideoTrimedActivity.this, "No Audio found in this Video.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The service receives the selection start and its length, not the end
                    // position: both as HH:MM:SS with milliseconds dropped. For example, start
                    // 10,500 and end 70,000 give "00:00:10" and "00:00:59".
                    // Length of the selection in ms. It is also sent raw to the progress screen as
                    // "totalTime".
                    long selectionLength = endMillis - startMillis;
                    String startTime1 = formatTime(startMillis);
                    String endTime1 = formatTime(selectionLength);
                    Intent serviceIntent = new Intent(VideoTrimedActivity.this, videotompVideoToMp3Service.class);
                    serviceIntent.putExtra("startTime", startTime1);
                    serviceIntent.putExtra("videoUri", videoPath);
                    serviceIntent.putExtra("endTime", endTime1);
                    // The service also receives the operation flag, the resolved video path, the
                    // codec and the progress file path from videotompProgressActivity.
                    serviceIntent.putExtra("isFrom", videotompMainActivity.selectedOperation);
                    serviceIntent.putExtra("audioCodec", audioCodec);
                    serviceIntent.putExtra("inputPath", videotompProgressActivity.getProgressFilePath());
                    // From Android 8 on, an app may start a service this way only if the service
                    // then moves itself to the foreground; older versions use a plain
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                    Intent progressIntent = new Intent(VideoTrimedActivity.this, videotompProgressActivity.class);
                    progressIntent.putExtra("totalTime", selectionLength+"");
                    progressIntent.putExtra("checkprogress", false);
                    startActivity(progressIntent);
                    // The activity closes so that Back from the progress screen does not return to
                    // this trim screen.
                    finish();
                }
            }
        });
        this.frameLayout.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                // Until the first prepare, rangeSeekBar is still null; togglePlayback then throws,
                // and that exception is caught and dropped here.
                try
                {
                    togglePlayback();
                    return;
                }
                catch (Exception ignored) {}

            }
        });
    }
    /**
     * Pausing also rewinds to the selection start, so each play always starts from the left thumb.
     * Starting seeks there first and begins the progress loop that stops at the right thumb. Both
     * paths reset the left label to the selection start.
     */
    public final void togglePlayback()
    {
        if (this.videoView.isPlaying())
        {
            videoView.pause();
            videoView.seekTo(rangeSeekBar.getSelectedMinValue());
            playPauseButton.setBackgroundResource(R.drawable.play_but1);
            overlaySeekBar.setVisibility(View.INVISIBLE);
            leftPointerText.setText(formatTime(rangeSeekBar.getSelectedMinValue()));
        }
        else
        {
            videoView.seekTo(rangeSeekBar.getSelectedMinValue());
            videoView.start();
            // The overlay's end is placed at the current position at once, and the handler then
            // moves it every 50 ms.
            overlaySeekBar.setSelectedMaxValue(videoView.getCurrentPosition());
            progressHandler.scheduleUpdate();
            playPauseButton.setBackgroundResource(R.drawable.pause_but1);
            overlaySeekBar.setVisibility(View.VISIBLE);
            leftPointerText.setText(formatTime(rangeSeekBar.getSelectedMinValue()));
        }
    }
    /**
     * Writes the labels for the given span and then builds a new pair of bars from 0 to
     * videoDuration, so videoDuration must already be set. The prepare callback calls it both for
     * the first load and for any later one.
     */
    public final void initRangeSeekBar(int start, int end)
    {
        leftPointerText.setText("" + formatTime(start));
        rightPointerText.setText("" + formatTime(end));
        midPointerText.setText("" + formatTime(end - start));

        // Views from an earlier call are removed first, so that repeated prepares do not stack
        // several bars in the layout.
        if (seekLayout != null)
        {
            seekLayout.removeAllViews();
            seekLayout = null;
            rangeSeekBar = null;
            overlaySeekBar = null;
        }

        seekLayout = (ViewGroup) findViewById(R.id.seekLayout);

        rangeSeekBar = new RangeSeekBar<>(0, videoDuration, this);
        overlaySeekBar = new RangeHighlightBar<>(0, videoDuration, this);

        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public final void onRangeChanged(Object start1, Object end1)
            {
                int startTime = (int) start1;
                int endTime = (int) end1;

                int startTime1 = startTime;
                int endTime1 = endTime;

                // A drag pauses playback, so the progress loop ends on its next tick.
                if (videoView.isPlaying())
                {
                    videoView.pause();
                    playPauseButton.setBackgroundResource(R.drawable.play_but1);
                }
                // Keep at least one second between the two thumbs
                if (selectedEndMs == endTime)
                {
                    if (endTime - startTime <= 1000)
                        startTime1 = endTime - 1000;
                    videoView.seekTo(startTime1);
                }
                else if (selectedStartMs == startTime)
                {
                    if (endTime - startTime <= 1000)
                        endTime1 = startTime + 1000;
                    videoView.seekTo(endTime1);
                }
                // The adjusted values are written back to the bar, the labels and the overlay, so
                // every display shows the same span.
                rangeSeekBar.setSelectedMaxValue(endTime1);
                rangeSeekBar.setSelectedMinValue(startTime1);
                leftPointerText.setText(formatTime(startTime1));
                rightPointerText.setText(formatTime(endTime1));
                midPointerText.setText(formatTime(endTime1 - startTime1));
                overlaySeekBar.setSelectedMinValue(startTime1);
                overlaySeekBar.setSelectedMaxValue(endTime1);
                selectedStartMs = startTime1;
                selectedEndMs = endTime1;

                // These mirror the accepted pair in the long fields that the trim button and the
                // exact-time dialog read.
                startMillis = selectedStartMs;
                endMillis = selectedEndMs;
            }
        });
        this.rangeSeekBar.setSelectedMinValue(start);
        this.rangeSeekBar.setSelectedMaxValue(end);
        this.overlaySeekBar.setSelectedMinValue(start);
        this.overlaySeekBar.setSelectedMaxValue(end);
        // The overlay is added after the range bar, so it is drawn on top. It is disabled and
        // hidden because it only marks progress during playback.
        this.seekLayout.addView(this.rangeSeekBar);
        this.seekLayout.addView(this.overlaySeekBar);
        this.overlaySeekBar.setEnabled(false);
        this.overlaySeekBar.setVisibility(View.INVISIBLE);
    }

    private void setupVideoPlayer()
    {
        videoView.setVideoURI(videoUri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public final void onPrepared(MediaPlayer mp) {
                // First prepare: the selection covers the whole video, and both the selected pair
                // and the ms fields are reset to match.
                if (VideoTrimedActivity.this.isInitialized)
                {
                    selectedStartMs = 0;
                    startMillis = 0;
                    prevStartMillis = startMillis;
                    // For the mute operation, the preview player is silenced on each prepare.
                    if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mute"))
                        mp.setVolume(0.0F, 0.0F);
                    selectedEndMs = mp.getDuration();
                    videoDuration = mp.getDuration();
                    endMillis = videoDuration;
                    lastEndMillis = endMillis;
                    initRangeSeekBar(0, videoDuration);
                    // A later prepare restores the chosen selection.
                    VideoTrimedActivity.this.isInitialized = false;
                    // Starting and pausing at once leaves the player ready to show a frame after
                    // the seek below.
                    VideoTrimedActivity.this.videoView.start();
                    VideoTrimedActivity.this.videoView.pause();

                    VideoTrimedActivity.this.videoView.seekTo(300);
                } else {
                    if (videotompMainActivity.selectedOperation.equalsIgnoreCase("mute"))
                        mp.setVolume(0.0F, 0.0F);
                    // Later prepares rebuild the bars from the last accepted pair and park the
                    // preview at its start.
                    initRangeSeekBar(selectedStartMs, selectedEndMs);
                    VideoTrimedActivity.this.videoView.start();
                    VideoTrimedActivity.this.videoView.pause();

                    VideoTrimedActivity.this.videoView.seekTo(selectedStartMs);
                }

            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Returning false leaves the error unhandled here, so VideoView falls back to its
                // default error handling.
                return false;
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                try
                {
                   // Tapping the play button runs the same toggle as tapping the video area, with
                   // exceptions also dropped.
                   togglePlayback();
                }
                catch (Exception ignored) {}

            }
        });
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        activeInstance = null;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // After a return from settings: with both grants, the views are built; without WRITE, the
        // activity closes; with WRITE but not READ, nothing happens and the flag stays set for the
        // next resume.
        if (this.permissionsPending && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    this.permissionsPending = false;
                    initViews();
                }
            } else {
                finish();
            }
        }
        super.onResume();
    }
    /**
     * Moves the playback indicator while the video plays and stops playback at the end of the selection.
     */
    public final class PlaybackProgressHandler extends Handler
    {
        /**
         * True while a message is queued, so repeated scheduleUpdate calls never start a second
         * polling loop; handleMessage clears it first.
         */
        private boolean scheduled = false;

        /**
         * Posted 50 ms after each tick that keeps going, and it re-enters through scheduleUpdate
         * so that the flag is honoured.
         */
        private Runnable updateRunnable = new Runnable()
        {
            @Override
            public final void run()
            {
                scheduleUpdate();
            }
        };

        public final void scheduleUpdate()
        {
            if (!scheduled)
            {
                scheduled = true;
                sendEmptyMessage(0);
            }
        }

        /**
         * Each tick moves the overlay's end to the current position. While playback runs before
         * the right thumb, it updates the left label and reposts itself. For example, with a
         * selection ending at 10,000 and a tick at 10,020, it pauses, rewinds to the left thumb
         * and hides the overlay. Once playback has stopped, the loop ends without reposting.
         */
        @Override
        public final void handleMessage(Message message)
        {
            scheduled = false;
            overlaySeekBar.setSelectedMaxValue(videoView.getCurrentPosition());
            if (videoView.isPlaying() && videoView.getCurrentPosition() < rangeSeekBar.getSelectedMaxValue())
            {
                leftPointerText.setText(formatTime(videoView.getCurrentPosition()));
                overlaySeekBar.setVisibility(View.VISIBLE);
                postDelayed(updateRunnable, 50L);
                return;
            }
            else if (videoView.isPlaying())
            {
                videoView.pause();
                playPauseButton.setBackgroundResource(R.drawable.play_but1);
                videoView.seekTo(rangeSeekBar.getSelectedMinValue());
                overlaySeekBar.setSelectedMinValue(rangeSeekBar.getSelectedMinValue());
                leftPointerText.setText(formatTime(rangeSeekBar.getSelectedMinValue()));
                overlaySeekBar.setVisibility(View.INVISIBLE);
            }

            // This also covers a pause from elsewhere, which restores the play icon and the start
            // label.
            if (!videoView.isPlaying())
            {
                playPauseButton.setBackgroundResource(R.drawable.play_but1);
                overlaySeekBar.setVisibility(View.INVISIBLE);
                leftPointerText.setText(formatTime(rangeSeekBar.getSelectedMinValue()));
                return;
            }
        }
    }

    /**
     * This function will return file path from file uri.
     *
     * @param uri uri of file
     */
    private String resolveVideoPath(Uri uri) {
        try {
            // The query asks for the shared MediaStore data column. A null cursor makes the URI
            // text itself the path; a missing column throws and ends in a local copy, like a null
            // value.
            String[] filePathColumn = new String[]{MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor == null)
                return uri + "";
            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            cursor.moveToFirst();
            String path = cursor.getString(columnIndex);
            cursor.close();
            // Providers without a file path fall back to a local copy
            return path != null ? path : copyUriToFile(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return copyUriToFile(uri);
        }
    }
    /**
     * Reads the display name from the provider and copies the stream into the app's private files
     * directory under that name. The name is reduced to its last path segment, and an existing
     * file with that name is overwritten. The path is returned after the try block whatever its
     * outcome.
     */
    private String copyUriToFile(Uri uri){
        Cursor returnCursor = getApplicationContext().getContentResolver().query(uri, null, null, null, null);
    /*
     * Get the column indexes of the data in the Cursor,
     * move to the first row in the Cursor and get the data.
     * */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String name = (returnCursor.getString(nameIndex));
        Long.toString(returnCursor.getLong(sizeIndex));
        returnCursor.close();
        File file = new File(getApplicationContext().getFilesDir(), new File(name).getName());
        try {
            InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(file);
            int read = 0;
            int maxBufferSize = 1 * 1024 * 1024;
            int bytesAvailable = inputStream.available();

            // The buffer follows available() but stays between 1 KiB and 1 MiB. For example, 0
            // gives 1,024 bytes and 5 MiB gives 1,048,576 bytes.
            int bufferSize = Math.max(Math.min(bytesAvailable, maxBufferSize), 1024);

            final byte[] buffers = new byte[bufferSize];
            // The buffer size only affects speed; the loop reads until end of stream.
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
        }
        return file.getPath();
    }
}
