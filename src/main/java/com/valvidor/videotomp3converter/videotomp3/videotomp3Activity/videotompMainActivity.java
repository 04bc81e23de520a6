/*
 * Launcher screen. Each operation button stores its name in the static selectedOperation and opens
 * the video folder list, while My Studio opens the output gallery directly. On Android 6.0 and
 * later it asks at start for whichever of the two storage permissions are not yet granted.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.valvidor.videotomp3converter.videotomp3.R;
import com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery.videotompActivity.videotompBucketActivity;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.videotompActivity.videotompActivityOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: one button for each operation, which opens the video folders, and My Studio.
 */
public class videotompMainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The operation the chosen video goes to: "mp3", "trim", "mute" or "addmp3tovideo", as
     * MediaLauncher matches them. The operation screens set it again for themselves.
     */
    public static String selectedOperation = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videotompactivity_main);
        setSupportActionBar(findViewById(R.id.htab_toolbar));
        // All five buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        for (int id : new int[]{R.id.btn_mp3, R.id.btn_trim, R.id.btn_mute, R.id.btn_add_audio, R.id.btn_my_studio}) {
            findViewById(id).setOnClickListener(this);
        }
        // Storage is asked for with code 124, as the operation screens do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> missing = new ArrayList<>();
            for (String permission : new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            // An empty request is skipped, so a user who has granted both permissions sees no
            // dialog.
            if (!missing.isEmpty()) {
                requestPermissions(missing.toArray(new String[missing.size()]), 124);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each of the four operation cases sets selectedOperation and breaks out to open the
        // folder list. The default case, reached by My Studio among the registered ids, opens the
        // output gallery and returns before that line.
        switch (view.getId()) {
            case R.id.btn_mp3:
                selectedOperation = "mp3";
                break;
            case R.id.btn_trim:
                selectedOperation = "trim";
                break;
            case R.id.btn_mute:
                selectedOperation = "mute";
                break;
            case R.id.btn_add_audio:
                selectedOperation = "addmp3tovideo";
                break;
            default:
                startActivity(new Intent(this, videotompActivityOutput.class));
                return;
        }
        startActivity(new Intent(this, videotompBucketActivity.class));
    }
}
