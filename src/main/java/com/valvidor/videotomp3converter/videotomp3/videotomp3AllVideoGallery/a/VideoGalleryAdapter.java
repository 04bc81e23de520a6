/*
 * A searchable grid of videos. allVideos keeps the full list and filteredVideos the list currently
 * shown; both start as the same list passed in. getFilter narrows allVideos by a case-insensitive
 * title match on a worker thread, and publishResults swaps filteredVideos and refreshes the grid.
 * Binding, count and tap handling all read filteredVideos, while the view type is looked up in the
 * separate entries list. A tap re-reads the file's duration and launches MediaLauncher only for
 * clips of at least one second.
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.MediaLauncher;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.VideoEntry;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.VideoFile;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity.videotompSearchVideoActivity;

import java.util.ArrayList;
import java.util.List;

public final class VideoGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Used only for view types and the column count; titles, paths and durations come from
     * filteredVideos.
     */
    ArrayList<VideoEntry> entries;
    public int spanCount = 2;
    int screenHeight, screenWidth;
    private int adViewType = 2;
    private int postViewType = 1;
    /**
     * Replaced, not edited, by publishResults; an empty search puts the allVideos list itself
     * back.
     */
    public List<VideoFile> filteredVideos;
    /**
     * Source for every search; filtering reads it but never changes it.
     */
    public List<VideoFile> allVideos;
    public videotompSearchVideoActivity activity;

    public VideoGalleryAdapter(List<VideoFile> actualPostList, videotompSearchVideoActivity context, ArrayList<VideoEntry> output) {
        this.entries = output;
        filteredVideos = actualPostList;
        this.activity = context;
        allVideos = actualPostList;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        // Column count follows the entries size at construction: 4 or more entries give 3 columns,
        // otherwise 2.
        if (entries.size() >= 4) {
            spanCount = 3;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type uses the same card layout, so the cast during binding always holds.
        return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.videotompmedia_item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == adViewType) {
        } else {
            final VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // Reads the filtered list, so after a search position 0 is the first match rather than
            // the first video.
            videoHolder.title.setText(filteredVideos.get(position).title);
            try {
                // A null or non-numeric duration string throws here, and the catch leaves the
                // duration blank.
                long milliSeconds = Long.parseLong(filteredVideos.get(position).duration);
                int totalSeconds = (int) (milliSeconds / 1000L);
                int hours = totalSeconds / 3600;
                // For 59999 ms: 59 s, which gives 0 h, 0 min and 59 s, shown by the second format
                // as 0:59.
                int minutes = totalSeconds / 60 - hours * 60;
                int seconds = totalSeconds - hours * 3600 - minutes * 60;
                // An hour with no extra minutes still takes the three-part form: 3600000 ms shows
                // 1:00:00.
                videoHolder.duration.setText(hours == 0 && minutes != 0 ? String.format("%02d:%02d", minutes, seconds)
                        : minutes == 0 && hours == 0 ? String.format("%d:%02d", minutes, seconds)
                        : String.format("%d:%02d:%02d", hours, minutes, seconds));
            } catch (Exception exception) {
                videoHolder.duration.setText("");
            }
            Glide.with(activity).load("file://" + filteredVideos.get(position).path).override(270, 180).into(videoHolder.thumbnail);

            videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays 0 when the file cannot be read, so the tap then shows the dialog.
                    long timeInmillisec = 0;
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        // Uses the position captured at bind time to index the filtered list as it
                        // is when tapped.
                        retriever.setDataSource(filteredVideos.get(position).path);
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // Released before parsing, so a bad duration string still frees the
                        // retriever.
                        retriever.release();
                        timeInmillisec = Long.parseLong(duration);
                    } catch (Exception e) {
                    }
                    // Clips of exactly 1000 ms launch; anything shorter, or a failed read, shows
                    // the dialog.
                    if (timeInmillisec >= 1000) {
                        MediaLauncher.launchForMediaType(filteredVideos.get(position).path, activity);
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle("Info");
                        alertDialog.setMessage("Video should be more than 1 second.");
                        // Not cancelable, so only Ok dismisses it.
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
    public int getItemViewType(int position) {
        // The type comes from entries at this position, not from filteredVideos.
        if (entries.get(position).isAd) {
            return adViewType;
        } else {
            return postViewType;
        }
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list and returns 0 while it is null.
        return filteredVideos != null ? filteredVideos.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // This runs on a worker thread: the shown list changes only in publishResults.
                List<VideoFile> filteredVideos;
                // The query is used as typed; only the comparison below lowercases it, so case
                // never affects a match.
                String charString = constraint.toString();
                if (charString.isEmpty()) {

                    // An empty query returns the full list object itself, not a copy.
                    filteredVideos = allVideos;
                } else {
                    ArrayList<VideoFile> filteredList = new ArrayList<>();
                    // Scans in original order, so matches keep that order; for example, cat
                    // matches both My Cat and Concatenate.
                    for (VideoFile row : allVideos) {

                        // case-insensitive title match
                        if (row.title.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    filteredVideos = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredVideos;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread, so the list swap and the full refresh happen together
                // before the next bind.
                filteredVideos = (ArrayList<VideoFile>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Caches the title, duration and thumbnail views found once when a card is inflated.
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
