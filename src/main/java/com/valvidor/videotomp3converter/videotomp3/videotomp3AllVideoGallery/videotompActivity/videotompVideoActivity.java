/*
 * Lists the videos of one media bucket, whose name arrives as the "bucketName" intent extra and
 * also becomes the toolbar title. onCreate queries MediaStore for the name, path, duration and
 * size of each video in that bucket. It wraps each row in a VideoFile inside a VideoEntry and
 * hands the filled list to AllVideosAdapter, shown in a one-column RecyclerView. The toolbar's up
 * arrow closes the screen, and the search icon opens videotompSearchVideoActivity.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.VideoSettings;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.VideoEntry;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.VideoFile;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.a.AllVideosAdapter;

import java.util.ArrayList;

public class videotompVideoActivity extends AppCompatActivity {
    AllVideosAdapter adapter;
    String bucketName;
    /**
     * Column order matters here: the cursor loop reads values through projection[0] to
     * projection[3], so reordering this array changes which value lands in each VideoFile field.
     */
    private final String[] projection = new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};
    RecyclerView recyclerView;
    private ImageView searchImage;
    VideoSettings settings;
    Toolbar toolbar;
    /**
     * Filled once in onCreate before the adapter is built, and the adapter receives this same list
     * object.
     */
    ArrayList<VideoEntry> videos = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = VideoSettings.getInstance(this);
        setContentView(R.layout.videotompactivity_video);

        // Null when the extra is absent; the same value serves as the toolbar title and as the
        // only selection argument of the query.
        bucketName = getIntent().getStringExtra("bucketName");
        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(bucketName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        final String selectedBucket = bucketName;
        // Emptied first so the list holds only rows from the query below.
        videos.clear();
        // Newest videos of the bucket first: iterate the date-ordered cursor backwards
        Cursor query = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "bucket_display_name =?", new String[]{selectedBucket}, MediaStore.Video.Media.DATE_ADDED);
        // An empty result makes moveToLast return false, so the loop is skipped and the adapter
        // gets an empty list. With videos added in the order A, B, C, the loop adds C, then B,
        // then A.
        if (query.moveToLast()) {
            do {
                VideoFile videoFile = new VideoFile();
                String data = query.getString(query.getColumnIndex(projection[1]));
                String name = query.getString(query.getColumnIndex(projection[0]));
                String duration = query.getString(query.getColumnIndex(projection[2]));
                String size = query.getString(query.getColumnIndex(projection[3]));
                StringBuilder logBuilder = new StringBuilder();
                logBuilder.append("getVideos: name=");
                logBuilder.append(name);
                logBuilder = new StringBuilder();
                logBuilder.append("getVideos: path=");
                logBuilder.append(data);
                logBuilder = new StringBuilder();
                logBuilder.append("duration=");
                logBuilder.append(duration);
                logBuilder = new StringBuilder();
                logBuilder.append("getVideos: path=");
                logBuilder.append(size);
                videoFile.title = name;
                videoFile.path = data;
                videoFile.duration = duration;
                videoFile.dateAdded = size;
                videos.add(new VideoEntry(videoFile));
            } while (query.moveToPrevious());
        }
        // Closed only after every row has been copied into a VideoFile, so nothing later reads
        // from the cursor.
        query.close();
        recyclerView = (RecyclerView) findViewById(R.id.rv_video);
        adapter = new AllVideosAdapter(this, videos);
        searchImage = (ImageView) findViewById(R.id.img_search);
        // A span count of 1 turns the grid into a single column, and divider orientation 1 is
        // vertical, which draws a line between rows.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this.adapter);
        this.searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outer activity is taken as the Context because "this" inside the listener is
                // the anonymous OnClickListener.
                videotompVideoActivity activity = videotompVideoActivity.this;
                activity.startActivity(new Intent(activity, videotompSearchVideoActivity.class));
            }
        });
    }
}
