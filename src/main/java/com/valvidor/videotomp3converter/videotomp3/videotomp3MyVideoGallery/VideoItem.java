/*
 * Row model for the gallery adapters, holding a file path, display name, duration string in
 * milliseconds, media id, and a header mark that the adapters map to a separate view type.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery;

public final class VideoItem {
    public String duration;
    public boolean header;
    public long mediaId;
    public String name = "";
    public String path = null;

    public VideoItem(String filePath, String filename, long mId, String dur) {
        path = filePath;
        name = filename;
        header = false;
        mediaId = mId;
        duration = dur;
    }

    /**
     * Leaves mediaId at its default of 0, and VideoListAdapter still passes that to the album-art
     * lookup.
     */
    public VideoItem(String filePath, String filename, String dur) {
        path = filePath;
        name = filename;
        header = false;
        duration = dur;
    }
}
