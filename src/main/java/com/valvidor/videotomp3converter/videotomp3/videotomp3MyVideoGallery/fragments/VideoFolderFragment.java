/*
 * Fills a one-column RecyclerView with media store videos whose path contains
 * GalleryTabs.muteVideoPath, skipping zero-size files and showing the newest datetaken first.
 * onCreateView runs the whole sequence: the loader query, one VideoItem with the "V" tag per row,
 * closing the cursor, then attaching a VideoGridAdapter. When no rows match, a separate empty view
 * replaces the list. Both the query context and the adapter context are taken from the static
 * field videotompActivityOutput.instance.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.fragments;

import android.content.CursorLoader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.VideoSettings;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.GalleryTabs;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.VideoItem;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.videotompActivity.videotompActivityOutput;

import java.util.ArrayList;

public final class VideoFolderFragment extends Fragment {
    public com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.adapters.VideoGridAdapter adapter;
    /**
     * Null until a query returns rows; each entry holds a file path and a duration string.
     */
    ArrayList<VideoItem> items;
    /**
     * Of these requested columns, only _data and duration are used to build items.
     */
    String[] projection = {"_id", "_data", "_display_name", "_size", "duration", "datetaken"};
    public RecyclerView recyclerView;

    VideoSettings helper;

    LinearLayout emptyView;

    /**
     * Public no-argument constructor, which the Android framework needs to re-create the fragment
     * after a configuration change or process restart.
     */
    public VideoFolderFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.videotompfragment_video, container, false);
        super.onCreate(savedInstanceState);
        helper = VideoSettings.getInstance(getActivity());

        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);

        // Kept gone from the start; only the no-rows branch makes it visible.
        emptyView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.gridview12);

        Cursor cursor = null;
        try{
            // The loader's query runs immediately on the current thread via loadInBackground. The
            // arguments give the pattern %muteVideoPath% for _data and "0" for the size floor, so
            // only non-empty files under that path match, sorted by datetaken descending.
            cursor = new CursorLoader(videotompActivityOutput.instance, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_data like ? AND _size > ?", new String[]{"%"+ GalleryTabs. muteVideoPath+"%", "0"}, "datetaken DESC").loadInBackground();

            // An absent cursor or an empty result hides the list, shows the empty view, closes any
            // cursor and returns early.
            if (cursor == null || cursor.getCount() <= 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (cursor != null) {
                    cursor.close();
                }
                return view;
            }
            items = new ArrayList<>();
            // Every row is read in cursor order, so list positions follow the query's date order.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int columnIndex = cursor.getColumnIndex("_data");
                String dur = cursor.getString(cursor.getColumnIndex("duration"));
                // Items are built from the file path, the "V" tag and the duration text.
                VideoItem item = new VideoItem(cursor.getString(columnIndex).toString(), "V", dur);
                items.add(item);
            }
        }catch (Exception e){
            // On any error during the query or the row loop, the trace is printed, the cursor is
            // closed and the bare layout is returned.
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return view;
        }

        // Closed once the loop is done, since items already holds copies of the values; close
        // exceptions are ignored.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        try {
            recyclerView.setVisibility(View.VISIBLE);
            new ArrayList<>();
            // A grid with one span is effectively a vertical list, paired with the vertical
            // divider added next.
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(videotompActivityOutput.instance, 1);
            recyclerView.setLayoutManager(mLayoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);
            recyclerView.setHasFixedSize(true);
            // The adapter takes the items list built by the loop.
            adapter = new com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.adapters.VideoGridAdapter(videotompActivityOutput.instance, items);
            recyclerView.setAdapter(adapter);
            try {
                recyclerView.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when setting up the RecyclerView throws; the normal path returns inside the
        // try block.
        return view;
    }
}
