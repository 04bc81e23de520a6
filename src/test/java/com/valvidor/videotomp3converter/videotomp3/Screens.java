package com.valvidor.videotomp3converter.videotomp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Steps the tests share: opening a video as the video list does, preparing a VideoView, and
 * waiting for work on other threads.
 */
public final class Screens {

    /** The screen MediaLauncher opens for the video under the given operation. */
    public static Intent launch(File video, String operation) {
        grantStorage();
        com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompMainActivity.selectedOperation = operation;
        Activity host = Robolectric.setupActivity(Activity.class);
        MediaLauncher.launchForMediaType(video.getAbsolutePath(), host);
        return shadowOf(host).getNextStartedActivity();
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Prepares the view's video as the platform would once it has loaded. */
    public static MediaPlayer prepare(VideoView view, File video) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getAbsolutePath());
        player.prepare();
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        return player;
    }

    /** Lays the screen out at 480 x 800 px, so that its views have their sizes. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** Drags across a view from one x to another, as a finger would. */
    public static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The x of a fraction of a bar's content width, inside its padding. */
    public static float at(View bar, double fraction) {
        return (float) (bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
    }

    /** How many of this process's open files are the given file, as Linux lists them. */
    public static int openCount(String path) throws IOException {
        String target = new File(path).getCanonicalPath();
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                count += Files.readSymbolicLink(fd.toPath()).toString().equals(target) ? 1 : 0;
            } catch (IOException closedMeanwhile) {
            }
        }
        return count;
    }

    /** Runs the main looper until the condition holds, for at most 60 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
