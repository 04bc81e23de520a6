package com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery;

// Object to hold One Video object and other common ad object
public final class VideoEntry {

    public VideoFile video;
    public boolean isAd;

    /**
     * Wraps one video; isAd starts false, so it binds as a normal post.
     */
    public VideoEntry(VideoFile video) {
        this.video = video;
        this.isAd = false;
    }
}
