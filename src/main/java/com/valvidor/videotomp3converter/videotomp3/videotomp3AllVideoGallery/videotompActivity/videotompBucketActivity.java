/*
 * Lists the folders that hold videos. One MediaStore query over all videos, newest first, is
 * reduced to one entry per bucket name, keeping the folder of that bucket's newest video. The
 * entries fill a grid whose column count comes from the adapter. The toolbar's back arrow just
 * closes the screen.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.BucketItem;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.a.BucketAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The folders that hold videos, one per MediaStore bucket, newest first; a folder opens its videos
 * in videotompVideoActivity.
 */
public class videotompBucketActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videotompactivity_bucket);
        Toolbar toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Video Folders");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // LinkedHashMap keeps insertion order, so buckets stay in the order of their newest video.
        // Later rows of an already seen bucket are ignored.
        LinkedHashMap<String, BucketItem> buckets = new LinkedHashMap<>();
        // Only the bucket name and the file path are read. Sorting by DATE_ADDED DESC makes the
        // first row of each bucket its newest video.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA},
                null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the map empty, so the grid shows no folders.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Videos with no bucket name are skipped. The folder is the parent directory of
                // the first file seen for the bucket; for example, /x/Movies/a.mp4 gives
                // /x/Movies.
                if (name != null && !buckets.containsKey(name)) {
                    buckets.put(name, new BucketItem(name, new File(cursor.getString(1)).getParent()));
                }
            }
            cursor.close();
        }
        BucketAdapter adapter = new BucketAdapter(this, new ArrayList<>(buckets.values()));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_bucket);
        // The column count is read from the adapter's spanCount field.
        recyclerView.setLayoutManager(new GridLayoutManager(this, adapter.spanCount));
        recyclerView.setAdapter(adapter);
    }
}
