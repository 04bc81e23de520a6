package com.valvidor.videotomp3converter.videotomp3.videotomp3seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video preview of the trim, mute and video-to-mp3 screens.
 */
public class videotompMyVideoView extends VideoView {

    public videotompMyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
