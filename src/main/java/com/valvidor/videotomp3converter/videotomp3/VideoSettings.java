/*
 * A lazily created singleton over the private "videosettings" preferences. The first Context
 * passed is the one kept for the object's lifetime; later Contexts are ignored.
 */
package com.valvidor.videotomp3converter.videotomp3;

import android.content.Context;
import android.content.SharedPreferences;

public final class VideoSettings {
  private static VideoSettings instance;
  public String viewTypeKey = "viewType";
  private String prefsName = "videosettings";
  private SharedPreferences preferences;
  /**
   * Changes made through this public editor take effect only once a caller commits or applies
   * them.
   */
  public SharedPreferences.Editor editor;

  private VideoSettings(Context ctx) {
    this.preferences = ctx.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    this.editor = this.preferences.edit();
  }

  public static VideoSettings getInstance(Context ctx) {
    if (instance == null) {
      instance = new VideoSettings(ctx);
    }

    return instance;
  }

  public final int getViewType() {
    // Returns 1 when no view type has been stored.
    return preferences.getInt(this.viewTypeKey, 1);
  }
}
