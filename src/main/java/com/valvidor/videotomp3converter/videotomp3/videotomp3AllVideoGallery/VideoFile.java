/*
 * Plain holder for one video's text details: title, display name, file path, date added and
 * duration.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery;

public final class VideoFile {

    public String title;

    public String displayName;

    public String path;

    public String dateAdded;

    public String duration;
}
