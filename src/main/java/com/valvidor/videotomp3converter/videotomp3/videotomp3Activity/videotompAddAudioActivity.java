/*
 * Lists the device's music from MediaStore in a RecyclerView that can be filtered by typing, then,
 * once an audio path arrives through onActivityResult, shows a dialog for choosing an operation
 * mode and returns the audio path, title, video URI and mode to the caller with RESULT_OK. The
 * selected audio path is kept in the static StoragePaths.tempFolder, which onCreate clears,
 * onActivityResult fills and the Select button reads. The adapter's mediaPlayer is paused in
 * onPause and stopped and released in onDestroy. A nested BroadcastReceiver acts on the first
 * conversion status broadcast only: success opens the same dialog, and failure deletes the output
 * at tempFolder and ends the activity.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvania.ffmpeg.SharedPrefs;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.SourceMode;
import com.valvidor.videotomp3converter.videotomp3.MediaItem;
import com.valvidor.videotomp3converter.videotomp3.StoragePaths;
import com.valvidor.videotomp3converter.videotomp3.adapter.SongAdapter;

import java.io.File;
import java.util.ArrayList;

public class videotompAddAudioActivity extends AppCompatActivity {

    /**
     * Holds the MediaStore query result until buildSongList reads it and closeCursor closes it.
     */
    private Cursor cursor = null;
    public SongAdapter adapter;
    RecyclerView songList;
    /**
     * Sent back as the "operation" extra; it stays "single" unless a radio button in the trim
     * dialog changes it.
     */
    public String operationMode = "single";
    ArrayList<MediaItem> songs = new ArrayList<>();
    /**
     * buildSongList looks up these columns by name, so the query must keep requesting every column
     * it reads.
     */
    private final String[] projection = new String[]{"_id", "artist", "title", "_data", "_display_name", "duration"};

    EditText searchField;
    RelativeLayout errorLayout;

    public int screenWidth;
    public int screenHeight;
    private android.support.v7.widget.Toolbar toolbar;

    public String pendingVideoPath;
    /**
     * The conversion receiver shows this as the dialog title on success.
     */
    public String pendingTitle;

    public String videoUri;
    public String selectedAudioPath;
    public String audioExtension;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.videotompactivity_add_audio);
        // Clearing the shared path stops the Select button from returning a path left over from an
        // earlier visit.
        StoragePaths.tempFolder = "";// clear any previous selection
        songList = (RecyclerView) this.findViewById(R.id.recycler_allSongs);
        searchField = (EditText) this.findViewById(R.id.edit_query);
        errorLayout = (RelativeLayout) this.findViewById(R.id.relative_layout_error);
        songList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // Kept only to be handed back unchanged in the result intent.
        videoUri = getIntent().getStringExtra("videoUri");
        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add Audio");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        //show mp3 files...
        int sourceType = SourceMode.Type.SONGS;
        // sourceType is fixed to SONGS just above, so this branch is the one taken: every external
        // row with is_music != 0, sorted by title_key.
        if (sourceType == SourceMode.Type.SONGS) {
            cursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "is_music != 0", null, "title_key");
            songs = buildSongList(cursor);
        } else if (sourceType == SourceMode.Type.GENRE) {
            cursor = this.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", -1L), projection, null, null, null);
            songs = buildSongList(cursor);
        } else if (sourceType == SourceMode.Type.ARTIST) {
            String selection = "artist_id=" + -1 + " AND " + "is_music" + "=1";
            cursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "title_key");
            songs = buildSongList(cursor);
        } else if (sourceType == SourceMode.Type.ALBUM) {
            String selection = "album_id=" + -1 + " AND " + "is_music" + "=1";
            cursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "title_key");
            songs = buildSongList(cursor);
        }
        // With no rows the error layout is shown and no adapter is created, so adapter stays null.
        if (songs.size() > 0) {

            if (adapter != null)
                songList.setAdapter(adapter);
            else {
                adapter = new SongAdapter(videotompAddAudioActivity.this, songs);
                songList.setAdapter(adapter);
            }

        } else {
            errorLayout.setVisibility(View.VISIBLE);
        }

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // With an empty list adapter is null, and the resulting exception is swallowed
                    // here, so typing does nothing.
                    adapter.getFilter().filter(s.toString());
                } catch (Exception e) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The player is stopped first while it is still playing, then released. A null
            // adapter throws into the catch below.
            if (adapter.mediaPlayer != null && adapter.mediaPlayer.isPlaying()) {
                adapter.mediaPlayer.stop();
            }
            // Checked on its own so a player that is no longer playing is still released.
            if (adapter.mediaPlayer != null) {
                adapter.mediaPlayer.release();
            }
            if (conversionReceiver != null)
                unregisterReceiver(conversionReceiver);
        } catch (Exception e) { // either player was stopped ...
        }


    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Playback is paused, not released; a null adapter throws into the catch below.
            if (adapter.mediaPlayer != null && adapter.mediaPlayer.isPlaying()) {
                adapter.mediaPlayer.pause();
            }
        } catch (Exception e) { // either player was stopped ...
        }

    }



    /**
     * Builds one MediaItem per cursor row and always closes the cursor before returning. A null or
     * empty cursor gives an empty list; if a read throws partway, the rows added so far are still
     * returned, e.g. three good rows and a failing fourth give a list of three. Only the field
     * cursor is closed, which works because onCreate always passes that same field.
     */
    private ArrayList<MediaItem> buildSongList(Cursor mCursor) {
        ArrayList<MediaItem> mItems = new ArrayList();
        if (mCursor != null) {
            try {

                // getCount is checked so column lookups and the loop run only when rows exist.
                if (mCursor.getCount() > 0) {
                    int songid = mCursor.getColumnIndex("_id");
                    int gArtist = mCursor.getColumnIndex("artist");
                    int gAlbum = mCursor.getColumnIndex("album_id");
                    int gTitle = mCursor.getColumnIndex("title");
                    int audiodata = mCursor.getColumnIndex("_data");
                    int pathindex = mCursor.getColumnIndex("_display_name");
                    int duration = mCursor.getColumnIndex("duration");
                    MediaItem mediaItem;
                    // moveToNext starts from before the first row, so the first call lands on row
                    // 0 and the loop ends after the last row.
                    while (mCursor.moveToNext()) {
                        int id = mCursor.getInt(songid);
                        String mArtist = mCursor.getString(gArtist);
                        String mTitle = mCursor.getString(gTitle);
                        String path = mCursor.getString(pathindex);
                        String durtion = mCursor.getString(duration);
                        String filePath = mCursor.getString(audiodata);
                        mediaItem = new MediaItem(id, gAlbum, mArtist, mTitle, filePath, path, durtion, mArtist);
                        mItems.add(mediaItem);
                    }
                }
            } catch (Exception e) {
                // The cursor is closed here and again just below; the second close happens inside
                // closeCursor's own try.
                closeCursor();
                e.printStackTrace();
            }
        }
        closeCursor();
        return mItems;
    }


    /**
     * Close errors are ignored and the field is not set to null.
     */
    private void closeCursor() {
        if (this.cursor != null) {
            try {
                this.cursor.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Shows a dialog that the user cannot dismiss with back or outside touches. Its radio group
     * sets operationMode, Select returns the result and finishes, and Cancel only dismisses the
     * dialog and leaves the list open.
     */
    public final void showTrimDialog(String songTitle) {
        final Dialog dialog = new Dialog(videotompAddAudioActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.videotompdialog_trim_audio);

        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
        Button btnSelect = (Button) dialog.findViewById(R.id.btn_select);
        TextView tvSongTitle = (TextView) dialog.findViewById(R.id.tv_songname);
        tvSongTitle.setText(songTitle);
        // The width is set after setContentView so the dialog fills the screen width and keeps its
        // content height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String option = "id" + checkedId;
                // Choosing radioButton2, for example, sets "multiple"; any other id leaves the
                // mode unchanged.
                if (checkedId == R.id.radioButton1) {
                    operationMode = "single";
                } else if (checkedId == R.id.radioButton2) {
                    operationMode = "multiple";
                } else if (checkedId == R.id.radioButton3) {
                    operationMode = "segment";
                }
            }
        });


        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reusing the launching intent returns its original extras together with the four
                // added below.
                Intent intent = getIntent();
                // The audio path comes from the shared field filled in onActivityResult.
                intent.putExtra("audioUri", StoragePaths.tempFolder);
                intent.putExtra("audioTitle", StoragePaths.fileName);
                intent.putExtra("videoUri", videoUri);
                intent.putExtra("operation", operationMode);

                setResult(Activity.RESULT_OK, intent);
                finish();

            }
        });


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 750 is handled; its "audioUrl" path is stored
        // and also used as the dialog title.
        if (resultCode == RESULT_OK && requestCode == 750) {
            String audioPath = data.getStringExtra("audioUrl");
            StoragePaths.tempFolder = audioPath;
            showTrimDialog(audioPath);

        }
    }

    //for ffmpeg finish / broadcast receiver
    public IntentFilter receiverFilter;
    /**
     * Dismissed by the receiver once a success broadcast arrives.
     */
    public ProgressDialog progressDialog;
    /**
     * onDestroy unregisters this when it is not null.
     */
    public ConversionResultReceiver conversionReceiver;

    /**
     * Acts on conversion status broadcasts, using the activity's fields for the dialog, shared
     * path and result.
     */
    public final class ConversionResultReceiver extends BroadcastReceiver {
        /**
         * Counts handled broadcasts so only the first one runs either branch.
         */
        public int handledCount = 0;
        SharedPrefs ffmpegHelper;

        @Override
        public void onReceive(Context context, Intent intent) {

            ffmpegHelper = SharedPrefs.getInstance(context);
            // Written on every broadcast, even ignored ones; the first broadcast then overwrites
            // it with 1 on success or 0 on failure.
            ffmpegHelper.setSuccessFlag(100);
            if (handledCount == 0) {
                handledCount++;
                // Any status other than "success" takes the failure branch.
                if (intent.getStringExtra("status").equals("success")) {
                    try {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        showTrimDialog(pendingTitle);
                        // Set only after the dialog is shown; if an exception occurs earlier, the
                        // flag stays 100.
                        ffmpegHelper.setSuccessFlag(1);
                    } catch (Exception e) {

                    }
                } else {
                    // The failed output's path is kept for the removal before it is cleared.
                    String failedPath = StoragePaths.tempFolder;
                    StoragePaths.tempFolder = "";
                    // Deletes the file at the failed path from storage.
                    File file = new File(failedPath);
                    file.delete();
                    // Also removes the matching video MediaStore row, matched on its _data path.
                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{
                            failedPath

                    });
                    ffmpegHelper.setSuccessFlag(0);
                    Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File.", Toast.LENGTH_LONG).show();
                    // This sets the broadcast's result code, not the activity's; finish() then
                    // ends the activity without a setResult call, so the caller gets the default
                    // canceled result.
                    setResultCode(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        }


    }


}
