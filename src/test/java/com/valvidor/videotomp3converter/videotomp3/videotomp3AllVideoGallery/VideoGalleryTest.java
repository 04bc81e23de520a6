/*
 * Runs the gallery screens under Robolectric against a fake media store holding three videos: two
 * under Movies and one half-second clip under Camera. The first test checks the folder list,
 * follows a tap on Movies into the video list, checks its newest-first order, and checks which
 * editing screen a tap starts for each value of the main activity's static operation. The other
 * tests open the Camera list directly and expect a refusal dialog, and type into the search screen
 * and expect the list to narrow and then come back.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.valvidor.videotomp3converter.videotomp3.FakeMediaStore;
import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.TestMedia;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.VideoToMp3Activity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.VideoTrimedActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompAddAudioToVideoActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompMainActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompVideoMuteActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity.videotompBucketActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity.videotompSearchVideoActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity.videotompVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {
    File older;
    File newer;
    File tiny;

    @Before
    public void twoFoldersOfVideos() {
        FakeMediaStore store = FakeMediaStore.install();
        File root = Environment.getExternalStorageDirectory();
        older = TestMedia.video(new File(root, "Movies/beach.mp4"), 2, "aac");
        newer = TestMedia.video(new File(root, "Movies/city.mp4"), 2, "aac");
        // Built with ffmpeg's lavfi test source at 0.5 seconds, so it is the clip the one-second
        // rule must refuse; it is the only file under Camera, which makes Camera the second
        // folder.
        tiny = TestMedia.ffmpeg(new File(root, "Camera/blink.mp4"), "-f", "lavfi", "-i", "testsrc=duration=0.5:size=160x120:rate=10");
        // Adding beach before city matters: the first test expects city.mp4 on top of the Movies
        // list, which alphabetical order would not give.
        store.add(older, false, null);
        store.add(tiny, false, null);
        store.add(newer, false, null);
    }

    /**
     * findViewHolderForAdapterPosition only finds holders of laid-out children, so the list is
     * measured and laid out at 480x800 first; without this it returns null and the callers'
     * itemView access throws.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void aFolderListsItsVideosNewestFirstAndAVideoOpensTheChosenOperation() {
        videotompBucketActivity folders = Robolectric.setupActivity(videotompBucketActivity.class);
        RecyclerView bucketList = folders.findViewById(R.id.rv_bucket);
        // Two folders, Movies and Camera, from the three files; Movies is expected at row 0.
        assertEquals(2, bucketList.getAdapter().getItemCount());
        assertEquals("Movies", ((TextView) row(bucketList, 0).itemView.findViewById(R.id.title)).getText().toString());
        row(bucketList, 0).itemView.performClick();
        Intent opened = shadowOf(folders).getNextStartedActivity();
        assertEquals(videotompVideoActivity.class.getName(), opened.getComponent().getClassName());

        // Built from the intent the folder screen started, so the list sees the same extras a real
        // tap would pass.
        videotompVideoActivity videos = Robolectric.buildActivity(videotompVideoActivity.class, opened).setup().get();
        RecyclerView list = videos.findViewById(R.id.rv_video);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("city.mp4", ((TextView) row(list, 0).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("beach.mp4", ((TextView) row(list, 1).itemView.findViewById(R.id.title)).getText().toString());

        // operations and screens are paired by index.
        String[] operations = {"mp3", "trim", "mute", "addmp3tovideo"};
        Class<?>[] screens = {VideoToMp3Activity.class, VideoTrimedActivity.class, videotompVideoMuteActivity.class, videotompAddAudioToVideoActivity.class};
        for (int i = 0; i < operations.length; i++) {
            // selectedOperation is a static field, so it is set before every click rather than
            // once.
            videotompMainActivity.selectedOperation = operations[i];
            row(list, 0).itemView.performClick();
            Intent screen = shadowOf(videos).getNextStartedActivity();
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            // Only the add-audio screen takes the path under "myaudiopath"; the other three use
            // "videouri", and all four must get city.mp4, which is row 0.
            String pathKey = i == 3 ? "myaudiopath" : "videouri";
            assertEquals(newer.getAbsolutePath(), screen.getStringExtra(pathKey));
        }
    }

    @Test
    public void aVideoShorterThanOneSecondIsRefused() {
        // Skips the folder screen by passing the bucket name straight in; Camera holds only the
        // half-second clip.
        Intent intent = new Intent().putExtra("bucketName", "Camera");
        videotompVideoActivity videos = Robolectric.buildActivity(videotompVideoActivity.class, intent).setup().get();
        videotompMainActivity.selectedOperation = "trim";
        row(videos.findViewById(R.id.rv_video), 0).itemView.performClick();
        // Null means no activity was started; the refusal comes as a dialog instead.
        assertNull(shadowOf(videos).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video should be more than 1 second.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theSearchNarrowsTheListByTitleAndRestoresIt() {
        videotompSearchVideoActivity search = Robolectric.setupActivity(videotompSearchVideoActivity.class);
        RecyclerView list = search.findViewById(R.id.rv_video);
        EditText field = search.findViewById(R.id.edit_query);
        // Search starts with the videos of both folders, three in all.
        assertEquals(3, list.getAdapter().getItemCount());
        // Upper-case "CIT" must still match city.mp4, so the filter ignores case; idling the main
        // looper runs its queued tasks so a posted filter result arrives before the count is read.
        field.setText("CIT");
        shadowOf(search.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("city.mp4", ((TextView) row(list, 0).itemView.findViewById(R.id.title)).getText().toString());
        // Clearing the text must bring back all three rows.
        field.setText("");
        shadowOf(search.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
