/*
 * Keys of the extras that carry the conversion choices. Keeping them in one place means the sender
 * and the reader use the same strings.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3Activity;

/**
 * Extra keys from VideoToMp3Activity to Video_To_Mp3_ProcessActivity.
 */
public final class videotompconstants {
    public static final String INTEND_VIDEO_URI = "videoUri";
    public static final String INTEND_VIDEO_OUTPUT_FORMAT = "outputFormat";
    public static final String INTEND_VIDEO_BITRATE = "bitrate";
    public static final String INTEND_VIDEO_TITLE = "tagTitle";
    public static final String INTEND_VIDEO_ARTIST = "tagArtist";
    public static final String INTEND_VIDEO_ALBUM = "tagAlbum";
    /**
     * These two keys hold the start and end of the span. The reader subtracts them to get the
     * length it passes on.
     */
    public static final String INTEND_TRIM_START_TIME = "trimStartTime";
    public static final String INTEND_TRIM_END_TIME = "trimEndTime";
}
