/*
 * Static holder of gallery-wide state: relative folder names under external storage, such as the
 * one StorageUtils.getStorageFolderMute uses, and the tab titles. It also keeps a string flag that
 * the item adapters check before deleting, and a factory that maps pager positions to fragments.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery;

import android.support.v4.app.Fragment;

import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.fragments.AudioListFragment;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.fragments.VideoAlbumFragment;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.fragments.VideoFolderFragment;
import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.fragments.VideoListFragment;

import java.util.ArrayList;

public final class GalleryTabs {
    public static String addAudioPath = "VideoToMP3/AddAudioToVideo";
    /**
     * The item adapters compare this with the string "true". While it holds that value, their
     * delete buttons call refresh instead of opening the delete dialog.
     */
    public static String flag = "false";
    public static String muteVideoPath = "VideoToMP3/MuteVideos";
    public static ArrayList titles = new ArrayList();
    public static String trimVideoPath = "VideoToMP3/TrimVideos";
    public static String videoToMp3Path = "VideoToMP3/VideoTomp3";

    public static void initTitles() {
        // Clearing first stops repeated calls from appending the four titles again.
        titles.clear();
        titles.add("Video to Mp3");
        titles.add("Mute Video");
        titles.add("Trim Video");
        titles.add("Add Audio to Video");
    }

    /**
     * Positions 0 to 3 each return a new fragment instance, and any other position returns null.
     */
    public static Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new AudioListFragment();
            case 1:
                return new VideoFolderFragment();
            case 2:
                return new VideoAlbumFragment();
            case 3:
                return new VideoListFragment();
            default:
                return null;
        }
    }

    public static void refresh() {
    }
}
