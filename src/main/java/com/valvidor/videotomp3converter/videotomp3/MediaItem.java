/*
 * Holds one media entry's fields as given. The one exception is the duration, which arrives in
 * milliseconds and is stored as whole seconds in text form.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.text.TextUtils;

public final class MediaItem {
  public String album;
  public String artist;
  public String durationSeconds;
  public int id;
  public int index;
  public String path;
  public String title;
  public String size;

  public MediaItem(int id, int index, String path, String title, String artist, String album, String durationMillis, String size) {
    this.id = id;
    this.index = index;
    this.path = path;
    this.title = title;
    this.artist = artist;
    this.album = album;

    if (TextUtils.isEmpty(durationMillis)) {
      durationMillis = "0";
    }

    // Integer division truncates, so "125999" becomes "125"; null or empty input yields "0", and
    // other non-numeric text throws NumberFormatException.
    this.durationSeconds = String.valueOf(Long.valueOf(durationMillis) / 1000L);
    this.size = size;
  }
}
