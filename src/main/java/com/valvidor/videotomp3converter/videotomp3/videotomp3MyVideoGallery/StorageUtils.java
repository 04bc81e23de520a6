package com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public final class StorageUtils {
    /**
     * Uses 1024-based units with two decimals, e.g. 1536 gives "1.50 KB" and 5242880 gives "5.00
     * MB". Values under 1024, negatives included, print as raw bytes.
     */
    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + " Byte";
        } else if (size < 1048576) {
            // Exact unit sizes print without decimals, as "1 KB" rather than "1.00 KB".
            if (size == 1024) {
                return "1 KB";
            }
            return df.format((float) (size / 1024.0d)) + " KB";
        } else if (size < 1073741824) {
            if (size == 1048576) {
                return "1 MB";
            }
            return df.format((float) (size / 1048576.0d)) + " MB";
        } else if (size == 1073741824) {
            return "1 GB";
        } else {
            return df.format((float) (size / 1.073741824E9d)) + " GB";
        }
    }

    // True when more than 200 MB are free on the storage in use
    public static boolean hasFreeSpace() {
        long freeMegabytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Free space is counted in MB: 51200 blocks of 4096 bytes give 200, which is not
            // enough, because more than 200 is required.
            freeMegabytes = (((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize())) / 1048576;
            if (freeMegabytes <= 200) {
                return false;
            }
        } else {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                // This check counts decimal bytes (200,000,000), not 1048576-byte megabytes.
                if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() > 200000000) {
                    return true;
                }
            }
            // Otherwise, or with no secondary storage, the check falls back to primary storage, and
            // any failure reading it counts as no space.
            try {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                freeMegabytes = (((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize())) / 1048576;
                if (freeMegabytes <= 200) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * An output file name made from the input's name, the tag and the time, keeping the input's
     * extension (mp4 when it has none): "/v/clip.mp4" with "mute" gives "clip_mute_<millis>.mp4".
     */
    public static String trimerName(String path, String tag) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 ? name.substring(dot + 1) : "mp4";
        String base = dot > 0 ? name.substring(0, dot) : name;
        return base + "_" + tag + "_" + System.currentTimeMillis() + "." + extension;
    }

    /**
     * The folder of muted videos under external storage, made if missing.
     */
    public static String getStorageFolderMute() {
        return getStorageFolder(GalleryTabs.muteVideoPath);
    }

    /**
     * A folder under external storage, by a relative path such as GalleryTabs.trimVideoPath,
     * made if missing.
     */
    public static String getStorageFolder(String relativePath) {
        File folder = new File(Environment.getExternalStorageDirectory(), relativePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }
}
