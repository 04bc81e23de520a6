/*
 * Shows a searchable list of audio items in a RecyclerView, plays the tapped item through one
 * shared MediaPlayer, and lets the user pick a range to send for processing. Tapping a row loads
 * and starts that item, records it as selectedIndex, and rebinds every row so that only the
 * selected one expands with a range seekbar, play/pause and add buttons. The range listeners write
 * startPosition and endPosition. A 100 ms polling Runnable uses them to pause and rewind playback,
 * and the add button passes them to the CutSongForPreview service with the source path and a temp
 * output path. Filtering rebuilds the shown list from allSongs, stops the player and clears the
 * selection.
 */
package com.valvidor.videotomp3converter.videotomp3.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvania.ffmpeg.CutSongForPreview;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.valvidor.videotomp3converter.videotomp3.DurationFormatter;
import com.valvidor.videotomp3converter.videotomp3.MediaItem;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.StoragePaths;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompAddAudioActivity;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public final class SongAdapter extends RecyclerView.Adapter implements Filterable {

/**
 * The list currently shown, which the filter replaces; allSongs stays the full source list that
 * every filter pass searches.
 */
ArrayList<MediaItem> songs;
public ArrayList<MediaItem> allSongs;
/**
 * Row positions are never negative, so -200 matches no row and leaves every row collapsed.
 */
public int selectedIndex = -200;
/**
 * Created on the thread that builds the adapter and posts the range-checking Runnable to that
 * thread's looper.
 */
public Handler handler = new Handler();
public MediaPlayer mediaPlayer;
Context context;
/**
 * Range bounds in milliseconds, shared by the seekbar listener, the progress checker and the
 * add-audio click; endPosition is reset to the full duration whenever the selected row is bound.
 */
long endPosition;
String playMode = "single";
long startPosition = 0;
DurationFormatter formatter;
private HashMap<String, Boolean> flags;

@Override
public int getItemCount() {
    return songs != null ? songs.size() : 0;
}

@Override
public Filter getFilter() {
    return new Filter() {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // This runs on a worker thread: the shown list changes only in publishResults.
            ArrayList<MediaItem> songs;
            // Matching is a case-insensitive substring test, so "ROCK" and "rock" select the same
            // rows; an empty constraint restores the full list.
            String charString = constraint.toString().toLowerCase();
            if (charString.isEmpty()) {
                songs = allSongs;
            } else {
                ArrayList<MediaItem> filteredList = new ArrayList<>();
                for (MediaItem row : allSongs) {

                    if (row.path.toLowerCase().contains(charString) ||
                            row.title.toLowerCase().contains(charString) ||
                            row.size.toLowerCase().contains(charString)) {
                        filteredList.add(row);
                    }
                }
                songs = filteredList;
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = songs;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Assigns the adapter's field, not the local list from performFiltering, so from here
            // on positions index into the filtered list.
            songs = (ArrayList<MediaItem>) results.values;
            if (songs != null) {
                notifyDataSetChanged();
            }
            try {
                // Positions have just changed, so the player is stopped and reset and the
                // selection cleared; otherwise an old selectedIndex would expand an unrelated row
                // of the new list.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    } catch (Exception e) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                }
            } catch (Exception ignored) {
            }
            selectedIndex = -200;
        }
    };
}

@Override
public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return new SongViewHolder(LayoutInflater.from(context).inflate(R.layout.videotompitem_song, viewGroup, false));

}

@Override
public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {

    final SongViewHolder songHolder = (SongViewHolder) viewHolder;
    try {
        // The item's size text goes into the second text view; if reading the item throws, both
        // views show "Unknown".
        songHolder.artistName.setText(songs.get(i).size);
        songHolder.songName.setText(songs.get(i).title);
    } catch (Exception e) {
        songHolder.songName.setText("Unknown");
        songHolder.artistName.setText("Unknown");
    }

    // Only the selected row gets the seek and add-audio panels, the highlight colour and the
    // player-bound listeners; every other row is collapsed and painted white.
    if (i == selectedIndex) {
        songHolder.seekLayout.setVisibility(View.VISIBLE);
        songHolder.addAudioLayout.setVisibility(View.VISIBLE);
        songHolder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.selected_color));

        CrystalRangeSeekbar rangeSeekbar = (CrystalRangeSeekbar) songHolder.itemView.findViewById(R.id.rangeSeekbar);
        if (mediaPlayer != null) {
            rangeSeekbar.minValue = 0.0F;
            rangeSeekbar.selectedMinValue = 0.0F;
            // MediaPlayer durations are in milliseconds, so the seekbar spans 0 to the full
            // length, e.g. 0 to 215000 for a 3:35 track, with both thumbs at the ends.
            rangeSeekbar.selectedMaxValue = rangeSeekbar.maxValue = mediaPlayer.getDuration();
            endPosition = mediaPlayer.getDuration();
            // Starts the 100 ms polling that enforces the range end while the track plays.
            songHolder.refreshProgress();
        }

        songHolder.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer == null)
                    return;

                // Toggles between pause and start and swaps the icon to match; resuming restarts
                // the range polling, because the checker stops re-posting once it has paused
                // playback.
                if (mediaPlayer.isPlaying()) {
                    songHolder.playPauseButton.setBackgroundResource(R.drawable.play_but1);
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                    songHolder.playPauseButton.setBackgroundResource(R.drawable.pause_but1);
                    songHolder.refreshProgress();
                }
            }
        });

        if (mediaPlayer != null) {
            // Re-set on each bind of the selected row, so the one shared player resets this row's
            // button to the play icon when the track finishes.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    songHolder.playPauseButton.setBackgroundResource(R.drawable.play_but1);
                }
            });
        }

        final TextView minText = (TextView) songHolder.itemView.findViewById(R.id.tv_min);
        final TextView maxText = (TextView) songHolder.itemView.findViewById(R.id.tv_max);
        final TextView diffText = (TextView) songHolder.itemView.findViewById(R.id.tv_diff);
        rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                minText.setText(String.valueOf(formatter.formatDuration(minValue.longValue())));
                maxText.setText(String.valueOf(formatter.formatDuration(maxValue.longValue())));
                // Moving a thumb updates the bounds live; for min 5000 and max 20000 the diff
                // label shows the formatted 15000 ms.
                startPosition = minValue.longValue();
                endPosition = maxValue.longValue();
                diffText.setText(String.valueOf(formatter.formatDuration(endPosition - minValue.intValue())));
            }
        });
        rangeSeekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                if (mediaPlayer != null) {
                    try {
                        // When the user releases a thumb, playback jumps to the range start; a
                        // seek that throws is ignored.
                        mediaPlayer.seekTo(minValue.intValue());
                    } catch (Exception e) {
                    }
                }
            }
        });
    } else {
        songHolder.seekLayout.setVisibility(View.GONE);
        songHolder.addAudioLayout.setVisibility(View.GONE);
        songHolder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
    }

    songHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Stop and reset return the player to its idle state, which setDataSource requires; a
            // failing first attempt is retried once with the same calls.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                } catch (Exception e) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            }
            try {
                // The item's artist field is used as the playback source path here and as the
                // audio path sent for processing.
                mediaPlayer.setDataSource(songs.get(i).artist);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // prepare() is synchronous and blocks this thread until the source is ready; a
                // failure is only printed, and the row is still selected.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            selectedIndex = i;
            // Rebinds every row so the previously expanded row collapses and the new one expands,
            // reading its duration from the player prepared just above.
            notifyItemRangeChanged(0, songs.size());
        }
    });

    songHolder.addAudioLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The adapter's context must be this activity; any other context makes this cast throw
            // ClassCastException.
            videotompAddAudioActivity activity = (videotompAddAudioActivity) context;
            String title = songs.get(i).title;
            String audioPath = songs.get(i).artist;
            String mode = playMode;
            // Bounds travel as decimal millisecond strings, e.g. "5000" and "20000".
            String start = "" + startPosition;
            String end = "" + endPosition;
            activity.operationMode = mode;
            activity.selectedAudioPath = audioPath;
            activity.pendingTitle = title;
            // Pauses preview playback so it does not keep running while the audio is processed.
            if (activity.adapter.mediaPlayer != null && activity.adapter.mediaPlayer.isPlaying()) {
                activity.adapter.mediaPlayer.pause();
            }
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setMessage("Audio Processing...");
            activity.progressDialog.show();
            // The receiver is registered for this action string before the service is started
            // below.
            activity.conversionReceiver = activity.new ConversionResultReceiver();
            activity.receiverFilter = new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast");
            activity.registerReceiver(activity.conversionReceiver, activity.receiverFilter);
            // Clear the file left from a previous run
            try {
                PrintWriter writer = new PrintWriter(new File(CutSongForPreview.getConcatPath()));
                writer.print("");
                writer.close();
            } catch (Exception ignored) {
            }
            Intent intent = new Intent(activity, CutSongForPreview.class);
            intent.putExtra("audioUri", audioPath);
            intent.putExtra("videoUri", activity.videoUri);
            // Takes the text after the last dot of the trimmed path, e.g. "/music/song.mp3" gives
            // "mp3"; with no dot, lastIndexOf returns -1 and the whole trimmed path is used.
            activity.audioExtension = audioPath.trim().substring(audioPath.trim().lastIndexOf(".") + 1, audioPath.trim().length());
            File tempDir;
            // On KitKat and later the temp folder is always on primary external storage; earlier
            // versions use SECONDARY_STORAGE when that variable is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                tempDir = new File(absolutePath + "/VideoToMP3/AddAudioToVideo/.temp");
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
            } else if (System.getenv("SECONDARY_STORAGE") != null) {
                // Prefer secondary storage, falling back to primary when it is short of space or not writable
                String secondaryStorage = System.getenv("SECONDARY_STORAGE");
                tempDir = new File(secondaryStorage + "/VideoToMP3/AddAudioToVideo/.temp");
                // Falls back to primary storage when secondary has under 150,000,000 bytes free,
                // or when the folder there neither exists nor can be created.
                if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000L) {
                    String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    tempDir = new File(absolutePath + "/VideoToMP3/AddAudioToVideo/.temp");
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }
                } else if (!tempDir.exists() && !tempDir.mkdirs()) {
                    String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    tempDir = new File(absolutePath + "/VideoToMP3/AddAudioToVideo/.temp");
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }
                }
            } else {
                String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                tempDir = new File(absolutePath + "/VideoToMP3/AddAudioToVideo/.temp");
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
            }
            // The output path is the temp folder plus "/AdToV." and the source extension, e.g.
            // ".../.temp/AdToV.mp3"; it and the title are stored in static StoragePaths fields.
            StoragePaths.tempFolder = tempDir.getAbsolutePath() + "/AdToV." + activity.audioExtension;
            StoragePaths.fileName = activity.pendingTitle;
            intent.putExtra("startTime", start);
            intent.putExtra("outputPath", StoragePaths.tempFolder);
            intent.putExtra("endTime", end);
            // From Android O on, a foreground-service start is used, and the early return keeps
            // the service from being started a second time below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(activity, intent);
                return;
            }
            activity.startService(intent);
        }
    });

}

public class SongViewHolder extends RecyclerView.ViewHolder {
    TextView songName;
    TextView artistName;
    ImageView thumbnail;
    RelativeLayout rowLayout;
    LinearLayout seekLayout;
    LinearLayout addAudioLayout;
    Button playPauseButton;

    public SongViewHolder(View itemView) {
        super(itemView);
        songName = (TextView) itemView.findViewById(R.id.inflate_allsong_textsongname);
        artistName = (TextView) itemView.findViewById(R.id.inflate_allsong_textsongArtisName);
        thumbnail = (ImageView) itemView.findViewById(R.id.inflate_allsong_imgSongThumb);
        rowLayout = (RelativeLayout) itemView.findViewById(R.id.inflate_allsong_row);
        seekLayout = (LinearLayout) itemView.findViewById(R.id.linear_seek);
        addAudioLayout = (LinearLayout) itemView.findViewById(R.id.linear_add_audio);
        playPauseButton = (Button) itemView.findViewById(R.id.btn_play_pause);
    }

    // Pauses and rewinds to the range start once playback passes the range end
    Runnable progressChecker = new Runnable() {
        @Override
        public void run() {
            try {
                if (mediaPlayer.getCurrentPosition() <= endPosition) {
                    handler.postDelayed(this, 100);
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                        mediaPlayer.seekTo((int) startPosition);
                        playPauseButton.setBackgroundResource(R.drawable.play_but1);
                    }
                }
            } catch (Exception ignored) {
            }

        }
    };

    public void refreshProgress() {
        // Each call queues another check 100 ms later, even if a check is already pending.
        handler.postDelayed(this.progressChecker, 100);
    }
}

/**
 * songs and allSongs start as the same list; the filter later replaces only songs. One MediaPlayer
 * is created here and shared by every row.
 */
public SongAdapter(Context context, ArrayList<MediaItem> songs) {
    super();
    this.context = context;
    this.songs = songs;
    this.allSongs = songs;
    mediaPlayer = new MediaPlayer();
    formatter = new DurationFormatter();
    flags = new HashMap<String, Boolean>();
    flags.put("default", false);
}
}
