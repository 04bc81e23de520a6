/*
 * Shows the user's converted output as a tabbed gallery. A TabLayout and a ViewPager drive each
 * other, so picking a tab or swiping a page keeps both on the same index. The live activity is
 * published in the static instance field, which the delete, share and resume paths use to reach
 * the pager adapter and to start activities; it is set in onCreate and cleared in onDestroy.
 * Deleting removes the file from disk, then its MediaStore row, then triggers a rescan and an
 * adapter refresh. Sharing looks up a content URI in the MediaStore table matching the type code
 * (V video, A audio, anything else image) and hands it to a chooser.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.videotompActivity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.VideoSettings;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.adapters.GalleryPagerAdapter;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.GalleryTabs;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.VideoItem;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class videotompActivityOutput extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Holds the delete confirmation dialog so both button handlers can dismiss it; each
     * showDeleteDialog call replaces it with a new one.
     */
    private AlertDialog dialog;

    /**
     * The default of 2 is overwritten in onCreate from the og_column_count_outputlist integer
     * resource; being static, it keeps the value loaded by the latest instance.
     */
    public static int columnCount = 2;
    /**
     * Only points at a live activity between onCreate and onDestroy, which is when the delete,
     * share and resume code reads it.
     */
    public static videotompActivityOutput instance;
    public TabLayout tabLayout;
    public ViewPager pager;
    GalleryPagerAdapter pagerAdapter;

    public static Uri getAlbumArtUri(Long albumId) {
        Uri albumArtUri = null;
        try {
            albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        } catch (Error | Exception e) {
            // if there is some error
        }
        return albumArtUri;
    }

    VideoSettings prefs;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because window features must be set before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videotompactivity_output);

        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; the navigation listener below finishes the activity instead of
        // navigating to a parent.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.my_studio_name);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                videotompActivityOutput.this.finish();
            }
        });

        columnCount = getResources().getInteger(R.integer.og_column_count_outputlist);
        tabLayout = ((TabLayout) findViewById(R.id.tabLayout));
        instance = this;
        this.prefs = VideoSettings.getInstance(this);
        // commit() writes 1 under prefs.viewTypeKey synchronously before the tabs are built.
        this.prefs.editor.putInt(this.prefs.viewTypeKey, 1).commit();
        // Titles must be initialised before the loop, because both the tab count and the adapter's
        // page count come from GalleryTabs.titles.size(), keeping tab index i and page index i
        // aligned.
        GalleryTabs.initTitles();
        for (int i = 0; i < GalleryTabs.titles.size(); i++) {
            this.tabLayout.addTab(this.tabLayout.newTab().setText(GalleryTabs.titles.get(i).toString()));
        }
        this.tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        // Registered only after the tabs exist, since adding the first tab selects it and the
        // listener would then use pager before it is assigned.
        this.tabLayout.addOnTabSelectedListener(this);
        this.pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager(), GalleryTabs.titles.size());
        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pager.setBackgroundColor(Color.parseColor("#FFFFFF"));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            boolean scrolled;
            int scrollPosition;

            @Override
            public final void onPageSelected(final int n) {
                // Mirrors a swipe onto the tab strip; selecting the tab calls onTabSelected, which
                // sets the pager to the page it is already on, so the exchange stops there.
                tabLayout.getTabAt(n).select();
            }
            @Override
            public final void onPageScrolled(final int scrollPosition, final float positionOffset, final int positionOffsetPixels) {
                this.scrollPosition = scrollPosition;
                this.scrolled = (positionOffset != 0.0f || positionOffsetPixels != 0);
            }

            @Override
            public final void onPageScrollStateChanged(final int n) {
            }
        });
    }

    @Override
    public final void onTabSelected(final TabLayout.Tab tab) {
        // Moves the pager to the tapped tab's index, which matches the page index because both are
        // built from the same title list.
        this.pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public final void onTabUnselected(final TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(final TabLayout.Tab tab) {
    }

    /**
     * type picks the confirmation text: V for video, A for audio, any other value for image.
     * Nothing is removed until Yes is pressed.
     */
    public final void showDeleteDialog(final String path, final String type) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("deleteVideo Video");
        if (type.equals("V")) {
            builder.setMessage("Are You Sure Want To deleteVideo Video?");
        } else if (type.equals("A")) {
            builder.setMessage("Are You Sure Want To deleteVideo Audio?");
        } else {
            builder.setMessage("Are You Sure Want To deleteVideo Image?");
        }
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                final File file = new File(path);
                // A file that cannot be removed takes the "Does Not" branch below.
                if (file.exists() && file.delete()) {
                    final ContentResolver contentResolver = getApplicationContext().getContentResolver();
                    String canonicalPath;
                    try {
                        // MediaStore rows are matched on the _data column, so the row lookup first
                        // uses the canonical path, falling back to the absolute path if resolving
                        // it throws.
                        canonicalPath = file.getCanonicalPath();
                    }
                    catch (IOException ex) {
                        canonicalPath = file.getAbsolutePath();
                    }
                    final Uri contentUri = MediaStore.Files.getContentUri("external");
                    final int delete = contentResolver.delete(contentUri, "_data=?", new String[] { canonicalPath });
                    // Retry with the absolute path when the canonical one matched no MediaStore row
                    if (0 == delete) {
                        final String absolutePath = file.getAbsolutePath();
                        // A second query only helps when the two strings differ, for example when
                        // the path passes through a symbolic link; if they are equal the first
                        // query already tried it.
                        if (!absolutePath.equals(canonicalPath)) {
                            contentResolver.delete(contentUri, "_data=?", new String[] { absolutePath });
                        }
                    }
                    Toast.makeText(getApplicationContext(), "Video deleteVideo Successfully...", Toast.LENGTH_SHORT).show();
                    // Rescanning the removed path lets the media scanner drop any entry the delete
                    // queries missed; the completion callback does nothing.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public final void onScanCompleted(final String s, final Uri uri) {
                        }
                    });
                    // Refreshes the pager through the static instance so the gallery pages stop
                    // listing the deleted file.
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            videotompActivityOutput.instance.pagerAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Video Does Not deleteVideo...", Toast.LENGTH_SHORT).show();
                }
                // Reached on both the success and the failure branch, so the dialog always closes
                // after Yes.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                dialog.dismiss();
            }
        });
        (this.dialog = builder.create()).show();
    }

    /**
     * The lookup and chooser launch run in a Runnable posted to the calling thread's Looper, so
     * they happen after the current message finishes.
     */
    public final void shareFile(final String filePath, final String type) {
        new Handler().post(new Runnable() {
            @Override
            public final void run() {
                String s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.SUBJECT", "Video To MP3");
                if (type.equals("V")) {
                    s = videotompActivityOutput.getVideoUri(videotompActivityOutput.instance, filePath);
                    intent.setType("video/mp4");
                }
                else if (type.equals("A")) {
                    s = videotompActivityOutput.getAudioUri(videotompActivityOutput.instance, filePath);
                    intent.setType("audio/mp3");
                }
                else {
                    s = videotompActivityOutput.getImageUri(videotompActivityOutput.instance, filePath);
                    intent.setType("image/jpeg");
                }
                // A file with no MediaStore row has nothing to share.
                if (s == null) {
                    Toast.makeText(getApplicationContext(), "File not found", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The content URI string from the lookup becomes the EXTRA_STREAM the receiving
                // app reads.
                intent.putExtra("android.intent.extra.STREAM", Uri.parse(s));
                try {
                    // ActivityNotFoundException is caught and ignored, so when no app can receive
                    // the file nothing is shown.
                    videotompActivityOutput.instance.startActivity(Intent.createChooser(intent, "Upload file via:"));
                }
                catch (ActivityNotFoundException ex) {}
            }
        });
    }
    public static String getVideoUri(final Context context, final String s) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri contentUri = MediaStore.Video.Media.getContentUri("external");
        final String[] array = { "_id" };
        final Cursor cursor = contentResolver.query(contentUri, array, "_data=?", new String[] { s }, null);
        final long long1 = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(array[0])) : -1L;
        cursor.close();
        // No row, or a stored id of -1, returns null instead of a URI string.
        if (long1 == -1L) {
            return null;
        }
        return contentUri.toString() + "/" + long1;
    }

    /**
     * Same lookup as getVideoUri, run against the external audio table.
     */
    public static String getAudioUri(final Context context, final String s) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri contentUri = MediaStore.Audio.Media.getContentUri("external");
        final String[] array = { "_id" };
        final Cursor cursor = contentResolver.query(contentUri, array, "_data=?", new String[] { s }, null);
        final long long1 = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(array[0])) : -1L;
        cursor.close();
        if (long1 == -1L) {
            return null;
        }
        return contentUri.toString() + "/" + long1;
    }

    /**
     * Same lookup as getVideoUri, run against the external images table.
     */
    public static String getImageUri(final Context context, final String s) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri contentUri = MediaStore.Images.Media.getContentUri("external");
        final String[] array = { "_id" };
        final Cursor cursor = contentResolver.query(contentUri, array, "_data=?", new String[] { s }, null);
        final long long1 = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(array[0])) : -1L;
        cursor.close();
        if (long1 == -1L) {
            return null;
        }
        return contentUri.toString() + "/" + long1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the reference keeps the static field from holding a destroyed activity.
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        // Refreshes the pages each time the activity returns to the foreground, so files added or
        // removed elsewhere show up; any exception is printed and resume still proceeds.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    videotompActivityOutput.instance.pagerAdapter.notifyDataSetChanged();
                }
            });
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }
    /**
     * Draws a value from 1 to 3 and redraws until it does not exceed list.size(); with two items
     * the result is 1 or 2, with three or more any of 1 to 3.
     */
    public static int pickRandomCount(final List<VideoItem> list) {
        int nextInt;
        do {
            nextInt = new Random().nextInt(3) + 1;
        } while (list.size() < nextInt);
        return nextInt;
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
