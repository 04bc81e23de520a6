/*
 * Lists audio entries from the device media store whose file path contains
 * GalleryTabs.videoToMp3Path, newest first, in a single-column RecyclerView. onCreateView does all
 * the work in one pass: it inflates the layout, queries MediaStore through a CursorLoader called
 * synchronously, copies each row into a VideoItem, closes the cursor, then hands the list to a
 * VideoListAdapter. The query context and adapter context both come from the static
 * videotompActivityOutput.instance, so that activity must already exist when this fragment builds
 * its view.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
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

public final class AudioListFragment extends Fragment {

    VideoSettings helper;
    LinearLayout emptyView;
    public com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.adapters.VideoListAdapter adapter;
    /**
     * Raw list that holds VideoItem objects tagged "A"; it stays null unless the query returns at
     * least one row.
     */
    ArrayList items;
    RecyclerView recyclerView;

    /**
     * Columns requested from the audio table; only _data, duration and album_id are read back when
     * items are built.
     */
    String[] projection = {"_id", "_data", "_display_name", "_size", "date_added", "duration", "album_id"};

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.videotompfragment_audio, container, false);
        helper = VideoSettings.getInstance(getActivity());
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        // Hidden up front so that it shows only when the query returns no rows; after an exception
        // the layout comes back with this view still gone.
        emptyView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.gridview12);
        Cursor cursor = null;

        try {
            // loadInBackground is called directly, so the query runs on the thread that calls
            // onCreateView. The path is wrapped in % wildcards, so for a path value P the LIKE
            // pattern is %P% and matches P anywhere in _data. The second argument "0" drops
            // zero-byte entries, and rows come sorted by date_added, newest first.
            cursor = new CursorLoader(videotompActivityOutput.instance, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "_data like ? AND _size > ?", new String[]{"%"+ GalleryTabs.videoToMp3Path+"%", "0"}, "date_added DESC").loadInBackground();

            // A null cursor or zero rows swaps the list for the empty view and returns early,
            // closing the cursor first when there is one.
            if (cursor == null || cursor.getCount() <= 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (cursor != null) {
                    cursor.close();
                }
                return view;
            }
            items = new ArrayList<>();
            // Rows are read by position from 0 to getCount()-1, so items keeps the date_added DESC
            // order of the query.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int columnIndex = cursor.getColumnIndex("_data");
                // Duration is read as text and passed to VideoItem unchanged.
                String dur = cursor.getString(cursor.getColumnIndex("duration"));
                // The "A" tag and the album_id set these items apart from the video fragments,
                // which build VideoItem with "V" and no album id.
                VideoItem item = new VideoItem(cursor.getString(columnIndex).toString(), "A", cursor.getLong(cursor.getColumnIndex("album_id")), dur);
                items.add(item);
            }
        }catch (Exception e){
            // Any failure while querying or reading rows prints the trace, closes the cursor and
            // returns the layout with no adapter attached.
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return view;
        }

        // The cursor can be closed here because every needed value has already been copied into
        // items; errors from close are ignored.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        try {
            recyclerView.setVisibility(View.VISIBLE);
            new ArrayList<>();
            // A span count of 1 makes the grid a single vertical column, which matches the
            // vertical divider added below.
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(videotompActivityOutput.instance, 1);
            recyclerView.setLayoutManager(mLayoutManager);
            // Declares that adapter changes do not alter the RecyclerView's own size, so it can
            // skip re-measuring itself.
            recyclerView.setHasFixedSize(true);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);
            // The adapter receives the items list built above.
            adapter = new com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.adapters.VideoListAdapter(videotompActivityOutput.instance, items);

            recyclerView.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
            return view;
        }

        try {
            recyclerView.notify();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
}
