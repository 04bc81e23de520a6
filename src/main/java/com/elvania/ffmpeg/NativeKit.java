/*
 * Gives one lazily created instance over the native "NativeKit" library, which is loaded when the
 * class initialises. runFfmpeg passes arguments to the native run and returns its boolean.
 */
package com.elvania.ffmpeg;

public final class NativeKit {
    public static NativeKit instance;

    static {
        System.loadLibrary("NativeKit");
    }
    private NativeKit() {
    }

    public static NativeKit getInstance() {
        if (instance == null) {
            instance = new NativeKit();
        }
        return instance;
    }

    private native boolean run(String[] command);

    public final boolean runFfmpeg(String[] cmd) {
        // Puts "ffmpeg" in front as argument zero: {"-i", "a"} becomes {"ffmpeg", "-i", "a"}.
        String[] process = new String[(cmd.length + 1)];
        process[0] = "ffmpeg";
        System.arraycopy(cmd, 0, process, 1, cmd.length);
        return run(process);
    }
}
