/*
 * Shared wrapper over the "AddAudioVideo" preferences file that stores one int under
 * "Successflag". The instance is built from the first Context passed in; later contexts are not
 * used.
 */
package com.elvania.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefs {
    private static SharedPrefs instance;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;
    private String successKey = "Successflag";
    private String prefName = "AddAudioVideo";
    private SharedPrefs(Context context) {
        this.mPrefs = context.getSharedPreferences(this.prefName, Context.MODE_PRIVATE);
        this.mEditor = this.mPrefs.edit();
    }

    public static SharedPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefs(context);
        }
        return instance;
    }

    public final void setSuccessFlag(int i) {
        // One Editor is reused for every write; commit saves synchronously, and its result is not
        // returned.
        this.mEditor.putInt(this.successKey, i).commit();
    }

    public final int getSuccessFlag() {
        // Returns 0 when the flag was never set.
        return this.mPrefs.getInt(this.successKey, 0);
    }

}
