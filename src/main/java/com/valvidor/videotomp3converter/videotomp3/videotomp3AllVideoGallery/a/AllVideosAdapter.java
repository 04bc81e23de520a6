/*
 * Shows a list of VideoEntry items as a grid of cards, each with a title, a formatted duration and
 * a thumbnail that Glide loads from the file path. The constructor reads the screen size and picks
 * the column count. RecyclerView then calls getItemViewType, onCreateViewHolder and
 * onBindViewHolder for each position. Tapping a card reads the real duration from the file. Only a
 * clip of at least one second is handed to MediaLauncher; shorter or unreadable files show an info
 * dialog instead.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.MediaLauncher;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.VideoEntry;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity.videotompVideoActivity;

import java.util.ArrayList;

public final class AllVideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept as passed, so its size is getItemCount and its order is the
     * display order.
     */
    ArrayList<VideoEntry> items;
    public int spanCount = 2;
    int screenHeight, screenWidth;
    /**
     * View type constants: entries flagged isAd map to 2 and all others map to 1.
     */
    private int adViewType = 2;
    private int postViewType = 1;
    public videotompVideoActivity activity;

    public AllVideosAdapter(videotompVideoActivity activity, ArrayList<VideoEntry> items) {
        this.items = items;
        this.activity = activity;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        // Decided once from the size at construction: 3 items give 2 columns and 4 give 3, and
        // later size changes do not update it.
        if (items.size() >= 4) {
            spanCount = 3;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the same video card layout, so even ad positions receive a
        // VideoViewHolder.
        return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.videotompmedia_item_list, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position).isAd) {
            return adViewType;
        } else {
            return postViewType;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Ad rows get no data bound here.
        if (holder.getItemViewType() == adViewType) {
        } else {
            final VideoViewHolder videoHolder = (VideoViewHolder) holder;
            videoHolder.title.setText(items.get(position).video.title);
            try {
                // Duration is stored as a millisecond string; a null or non-numeric value throws,
                // and the catch then clears the text.
                long milliSeconds = Long.parseLong(items.get(position).video.duration);
                int totalSeconds = (int) (milliSeconds / 1000L);
                int hours = totalSeconds / 3600;
                // Minutes within the hour, then seconds within the minute: 3725000 ms gives 3725
                // s, which is 1 h, 2 min and 5 s.
                int minutes = totalSeconds / 60 - hours * 60;
                int seconds = totalSeconds - hours * 3600 - minutes * 60;
                // Three shapes: under an hour with minutes shows 02:05 for 125 s, under a minute
                // shows 0:05 for 5 s, and any hour count shows a form like 1:02:05.
                videoHolder.duration.setText(hours == 0 && minutes != 0 ? String.format("%02d:%02d", minutes, seconds)
                        : minutes == 0 && hours == 0 ? String.format("%d:%02d", minutes, seconds)
                        : String.format("%d:%02d:%02d", hours, minutes, seconds));
            } catch (Exception exception) {
                videoHolder.duration.setText("");
            }
            Glide.with(activity).load("file://" + items.get(position).video.path).override(270, 180).into(videoHolder.thumbnail);
            videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays 0 if the file cannot be opened or reports no duration, which routes
                    // the tap to the dialog below.
                    long timeInmillisec = 0;
                    try {
                        // The duration is read again from the file at tap time, not taken from the
                        // stored string, using the position captured at bind.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(items.get(position).video.path);
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // Released before parsing, so a bad duration string still frees the
                        // retriever.
                        retriever.release();
                        timeInmillisec = Long.parseLong(duration);
                    } catch (Exception e) {
                    }
                    // 1000 ms is the threshold: a 999 ms clip or a failed read shows the dialog
                    // instead of launching.
                    if (timeInmillisec >= 1000) {
                        MediaLauncher.launchForMediaType(items.get(position).video.path, activity);
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle("Info");
                        alertDialog.setMessage("Video should be more than 1 second.");
                        // Not cancelable, so only the Ok button closes it.
                        alertDialog.setCancelable(false);
                        alertDialog.
                                setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.cancel();
                                            }
                                        });
                        alertDialog.create().show();
                    }

                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three child views once per inflated card, so binding does not search the view
     * tree again.
     */
    public final class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView duration;
        public ImageView thumbnail;

        public VideoViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            thumbnail = (ImageView) view.findViewById(R.id.image);
            duration = (TextView) view.findViewById(R.id.duration);
        }
    }
}
