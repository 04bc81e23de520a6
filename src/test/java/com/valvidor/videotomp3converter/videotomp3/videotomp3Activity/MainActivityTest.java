/*
 * Checks the launcher's buttons. Each of the four operation buttons shows its label, sets the
 * static selectedOperation and starts the video folder screen, and My Studio starts the output
 * screen. The three arrays line up by index, so one loop covers each button with its label and
 * operation.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity.videotompBucketActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.videotompActivity.videotompActivityOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachOperationOpensTheVideoFoldersAndMyStudioOpensTheTabs() {
        videotompMainActivity main = Robolectric.setupActivity(videotompMainActivity.class);
        int[] buttons = {R.id.btn_mp3, R.id.btn_trim, R.id.btn_mute, R.id.btn_add_audio};
        String[] labels = {"Video to MP3", "Trim Video", "Mute Video", "Add Audio to Video"};
        String[] operations = {"mp3", "trim", "mute", "addmp3tovideo"};
        for (int i = 0; i < buttons.length; i++) {
            Button button = main.findViewById(buttons[i]);
            assertEquals(labels[i], button.getText().toString());
            button.performClick();
            // selectedOperation is static, so it keeps the value of the last click until the next
            // one.
            assertEquals(operations[i], videotompMainActivity.selectedOperation);
            // getNextStartedActivity takes the intent off the queue, so each loop round sees only
            // its own button's screen.
            assertEquals(videotompBucketActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        Button studio = main.findViewById(R.id.btn_my_studio);
        assertEquals("My Studio", studio.getText().toString());
        studio.performClick();
        // My Studio skips the folders and opens the output screen directly, whatever operation was
        // chosen last.
        assertEquals(videotompActivityOutput.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
