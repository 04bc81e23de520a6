/*
 * Binds VideoItem rows to cards showing a thumbnail, file name, on-disk size and formatted
 * duration. Items marked as header get view type 2 and are left unbound, while all others get type
 * 1. The card layout depends on VideoSettings.getViewType: a list row for 1 and a grid cell
 * otherwise. Both layouts share one holder class because they use the same view ids. Tapping a
 * card plays the video, while delete and share go through the static
 * videotompActivityOutput.instance with the tag "V".
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.VideoSettings;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompVideoPlayActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.GalleryTabs;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.StorageUtils;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.VideoItem;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.videotompActivity.videotompActivityOutput;

import java.io.File;
import java.util.List;

public final class VideoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType returns 2 for header rows and 1 for ordinary rows, and onBindViewHolder
     * skips binding for type 2.
     */
    private int headerViewType = 2;
    public Context context;
    LayoutInflater inflater;
    private int itemViewType = 1;
    int columnCount = 2;
    /**
     * Stays 2 when the list is empty; otherwise videotompActivityOutput.pickRandomCount replaces
     * it in the constructor.
     */
    public int outputCount = 2;
    public List<VideoItem> videos;

    /**
     * Each of the seven views is looked up once here, so both inflated layouts must provide every
     * one of these ids.
     */
    public final class GridItemHolder extends RecyclerView.ViewHolder {
        TextView durationText;
        ImageButton deleteButton;
        ImageView thumbnail;
        RelativeLayout nameParent;
        TextView nameText;
        TextView sizeText;
        ImageButton shareButton;

        public GridItemHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            deleteButton = (ImageButton) itemView.findViewById(R.id.delete_img);
            shareButton = (ImageButton) itemView.findViewById(R.id.share_img);
            nameParent = (RelativeLayout) itemView.findViewById(R.id.videonameparent);
            nameText = (TextView) itemView.findViewById(R.id.videoname);
            sizeText = (TextView) itemView.findViewById(R.id.videoSize);
            durationText = (TextView) itemView.findViewById(R.id.videoDuration);
        }
    }

    VideoSettings settings;

    public VideoGridAdapter(Context con, List<VideoItem> vids) {
        // Keeps the caller's list object itself, so item count and binding both read from that
        // shared list.
        videos = vids;
        context = con;
        settings = VideoSettings.getInstance(context);
        inflater = LayoutInflater.from(context);
        columnCount = 1;
        if (videos.size() > 0) {
            outputCount = videotompActivityOutput.pickRandomCount(videos);
        }
    }

    @Override
    public final int getItemCount() {
        return videos.size();
    }

    @Override
    public final int getItemViewType(int position) {
        if (videos.get(position).header) {
            return headerViewType;
        }
        return itemViewType;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // View type 1 shows a list row, anything else a grid cell
        if (settings.getViewType() == 1) {
            return new GridItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.videotomplist_item_video, parent, false));
        }
        return new GridItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.videotompoutput_grid_adapter, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() != headerViewType) {
            final GridItemHolder itemHolder = (GridItemHolder) holder;
            // Size comes from the file on disk at bind time, not from MediaStore. File.length
            // returns 0 for a missing file, which formatSize shows as "0 Byte".
            itemHolder.sizeText.setText(StorageUtils.formatSize(new File(videos.get(position).path).length()));
            itemHolder.nameText.setText(new File(videos.get(position).path).getName());
            // duration must be a decimal string of milliseconds, because parseInt throws on null
            // or non-numeric text and this adapter does not catch it.
            long time = Integer.parseInt(videos.get(position).duration);
            int duration = (int) (time / 1000);
            int hours = duration / 3600;
            // Worked example: 3725000 ms gives 3725 s, so hours is 1, mins is 62 - 60 = 2, and
            // secs is 3725 - 3600 - 120 = 5.
            int mins = (duration / 60) - (hours * 60);
            int secs = (duration - (hours * 3600)) - (mins * 60);
            String durationLabel;
            // Under an hour with at least one minute gives mm:ss, such as "02:05". Under a minute
            // gives "0:ss", such as "0:07". From one hour up gives h:mm:ss, such as "1:02:05".
            if (hours == 0 && mins != 0) {
                durationLabel = String.format("%02d:%02d", mins, secs);
            } else if (mins == 0 && hours == 0) {
                durationLabel = String.format("%d:%02d", mins, secs);
            } else {
                durationLabel = String.format("%d:%02d:%02d", hours, mins, secs);
            }

            itemHolder.durationText.setText(durationLabel);
            // Glide loads the thumbnail from the video file path, decoded at 270 by 180 pixels.
            Glide.with(context).load(videos.get(position).path).override(270, 180).into(itemHolder.thumbnail);
            // Both the whole card and the name area open the player, passing the path under the
            // "myvideopath" extra; the position captured at bind time chooses the item.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    String videoPath = videos.get(position).path;
                    Intent intent = new Intent(context, videotompVideoPlayActivity.class);
                    intent.putExtra("myvideopath", videoPath);
                    context.startActivity(intent);
                }
            });
            itemHolder.nameParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    String videoPath = videos.get(position).path;
                    Intent intent = new Intent(context, videotompVideoPlayActivity.class);
                    intent.putExtra("myvideopath", videoPath);
                    context.startActivity(intent);
                }
            });
            itemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // While GalleryTabs.flag equals "true", the click only calls refresh and no
                    // dialog appears.
                    if (GalleryTabs.flag.equals("true")) {
                        GalleryTabs.refresh();
                        return;
                    }
                    // Depends on videotompActivityOutput.instance already being set; "V" marks the
                    // file as a video, where VideoListAdapter passes "A".
                    videotompActivityOutput.instance.showDeleteDialog(videos.get(position).path, "V");
                }
            });
            itemHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    videotompActivityOutput.instance.shareFile(videos.get(position).path, "V");
                }
            });
        }
    }

    @Override
    public final long getItemId(int position) {
        // The id is simply the position, so it names a slot in the list rather than a particular
        // video.
        return (long) position;
    }
}
