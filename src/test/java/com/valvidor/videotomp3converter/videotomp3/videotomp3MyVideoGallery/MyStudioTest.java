/*
 * Checks the output gallery under Robolectric with one file of each kind saved under the
 * VideoToMP3 folders and registered in a fake media store. Each of the four tabs must list only
 * its own file with name, size and duration; rows must start the audio or video player, share the
 * file's media store content URI, report a missing store row instead of sharing, and delete the
 * file only after the user confirms. The @Before method builds the files, grants storage access
 * and starts the activity, so every test begins with the same four files and an open screen.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvidor.videotomp3converter.videotomp3.FakeMediaStore;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.Screens;
import com.valvidor.videotomp3converter.videotomp3.TestMedia;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompAudioPlayActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompVideoPlayActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.videotompActivity.videotompActivityOutput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyStudioTest {
    /**
     * Files are built under the emulated external storage root.
     */
    final File root = Environment.getExternalStorageDirectory();
    File[] files;
    long audioId;
    videotompActivityOutput studio;

    @Before
    public void oneFileOfEachKind() {
        FakeMediaStore store = FakeMediaStore.install();
        // The source video itself is never added to the store; it only feeds the three ffmpeg
        // copies below.
        File video = TestMedia.video(new File(root, "Movies/source.mp4"), 3, "aac");
        // Index i holds the file expected on tab i; -an drops the audio, -t 2 keeps the first two
        // seconds and -c copy copies streams without re-encoding, which gives the 0:03 and 0:02
        // durations checked later.
        files = new File[]{
                TestMedia.song(new File(root, "VideoToMP3/VideoTomp3/tune.mp3"), 5, 440),
                TestMedia.ffmpeg(new File(root, "VideoToMP3/MuteVideos/quiet.mp4"), "-i", video.getAbsolutePath(), "-an", "-c", "copy"),
                TestMedia.ffmpeg(new File(root, "VideoToMP3/TrimVideos/short.mp4"), "-i", video.getAbsolutePath(), "-t", "2", "-c", "copy"),
                TestMedia.ffmpeg(new File(root, "VideoToMP3/AddAudioToVideo/dubbed.mp4"), "-i", video.getAbsolutePath(), "-c", "copy")};
        // Only the mp3 is added with the flag set to true, and its id is kept because the share
        // test builds the expected audio content URI from it.
        audioId = store.add(files[0], true, null);
        for (int i = 1; i < files.length; i++) {
            store.add(files[i], false, null);
        }
        // Granted before setupActivity, so access is in place when the activity starts.
        Screens.grantStorage();
        studio = Robolectric.setupActivity(videotompActivityOutput.class);
    }

    /** Selects the tab and returns its list, laid out. */
    private RecyclerView tab(int position) {
        ((TabLayout) studio.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Idling lets the tab change run before layout. The page is found by comparing fragment
        // classes with a fresh fragment from GalleryTabs.createFragment, so each tab must use its
        // own class; a match without a view is skipped and no match throws AssertionError.
        shadowOf(studio.getMainLooper()).idle();
        Screens.layout(studio);
        Class<?> page = GalleryTabs.createFragment(position).getClass();
        for (Fragment fragment : studio.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == page && fragment.getView() != null) {
                RecyclerView list = fragment.getView().findViewById(R.id.gridview12);
                Screens.layout(studio);
                return list;
            }
        }
        throw new AssertionError("no page " + position);
    }

    /**
     * The id must name a TextView, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eachTabListsItsOwnFileWithNameSizeAndDuration() {
        TabLayout tabs = studio.findViewById(R.id.tabLayout);
        String[] titles = {"Video to Mp3", "Mute Video", "Trim Video", "Add Audio to Video"};
        // Durations are expected as m:ss, e.g. the five-second tune gives 0:05.
        String[] durations = {"0:05", "0:03", "0:02", "0:03"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            RecyclerView list = tab(i);
            assertEquals(1, list.getAdapter().getItemCount());
            View row = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(files[i].getName(), text(row, R.id.videoname));
            // The expected size comes from the app's own formatter applied to the file length, so
            // this checks which formatter is used, not a fixed text.
            assertEquals(StorageUtils.formatSize(files[i].length()), text(row, R.id.videoSize));
            assertEquals(durations[i], text(row, R.id.videoDuration));
        }
    }

    @Test
    public void rowsOpenTheirPlayerShareTheirContentUriAndDeleteAfterAsking() {
        View audioRow = tab(0).findViewHolderForAdapterPosition(0).itemView;
        audioRow.performClick();
        Intent player = shadowOf(studio).getNextStartedActivity();
        assertEquals(videotompAudioPlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(files[0].getAbsolutePath(), player.getStringExtra("FilePath"));

        // After idling, the started activity is a chooser; the real share intent sits in its
        // EXTRA_INTENT.
        audioRow.findViewById(R.id.share_img).performClick();
        shadowOf(studio.getMainLooper()).idle();
        Intent share = shadowOf(studio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/external/audio/media/" + audioId), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // A row the media store no longer has is not shared.
        studio.getContentResolver().delete(android.provider.MediaStore.Files.getContentUri("external"), "_data=?", new String[]{files[0].getAbsolutePath()});
        audioRow.findViewById(R.id.share_img).performClick();
        shadowOf(studio.getMainLooper()).idle();
        assertEquals("File not found", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // Tab 2 is Trim Video, whose only row is short.mp4.
        View videoRow = tab(2).findViewHolderForAdapterPosition(0).itemView;
        videoRow.performClick();
        player = shadowOf(studio).getNextStartedActivity();
        assertEquals(videotompVideoPlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(files[2].getAbsolutePath(), player.getStringExtra("myvideopath"));

        videoRow.findViewById(R.id.delete_img).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping delete alone must not remove the file; only the positive button does.
        assertTrue(files[2].exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(studio.getMainLooper()).idle();
        assertFalse(files[2].exists());
        // An adapter of null counts as an empty list; each tab call reselects the tab and lays it
        // out again.
        assertEquals(0, tab(2).getAdapter() == null ? 0 : tab(2).getAdapter().getItemCount());
    }
}
