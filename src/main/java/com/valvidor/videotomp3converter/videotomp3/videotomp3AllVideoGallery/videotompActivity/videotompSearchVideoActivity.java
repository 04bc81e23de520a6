/*
 * Loads every video from MediaStore, newest first, into two parallel lists: VideoFile rows and
 * VideoEntry wrappers of the same objects. Both lists go to VideoGalleryAdapter. Each change to
 * the search field is handed to the adapter's filter, which narrows what the list shows. The
 * toolbar's back arrow closes the screen.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.VideoEntry;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.VideoFile;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.a.VideoGalleryAdapter;

import java.util.ArrayList;

/**
 * All videos, newest first, narrowed by title as a search is typed.
 */
public class videotompSearchVideoActivity extends AppCompatActivity {
    /**
     * The adapter is kept in a field so the text watcher can call its filter.
     */
    VideoGalleryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videotompactivity_search_video);
        Toolbar toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ArrayList<VideoFile> videos = new ArrayList<>();
        ArrayList<VideoEntry> entries = new ArrayList<>();
        // The columns are read by position, so getString(0), getString(1) and getString(2) must
        // follow the projection's order: DISPLAY_NAME, DATA, DURATION.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION},
                null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        // A null cursor leaves both lists empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VideoFile video = new VideoFile();
                video.title = cursor.getString(0);
                video.path = cursor.getString(1);
                // The duration is kept as the provider's string and is not parsed. A row with no
                // duration stores null.
                video.duration = cursor.getString(2);
                videos.add(video);
                // Each VideoEntry wraps the VideoFile just added. Both lists therefore hold the
                // same videos in the same order, at the same index.
                entries.add(new VideoEntry(video));
            }
            cursor.close();
        }
        adapter = new VideoGalleryAdapter(videos, this, entries);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_video);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        ((EditText) findViewById(R.id.edit_query)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on each keystroke. Android's Filter does its work on a worker
                // thread and posts the result back, so typing does not block the list.
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
