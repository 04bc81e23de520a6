/*
 * Builds the launcher activity, prints its action bar title, then prints the visible view tree
 * depth-first, one line per view. Each line indents two spaces per level and adds a TextView's
 * text in quotes.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvidor.videotomp3converter.videotomp3.videotomp3Activity.videotompMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screen under Robolectric and prints what it shows (README's start
 * command). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        videotompMainActivity main = Robolectric.setupActivity(videotompMainActivity.class);
        System.out.println("Screen: " + main.getSupportActionBar().getTitle());
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children, so only what the
        // screen shows is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels print too.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
