package com.valvidor.videotomp3converter.videotomp3.videotomp3AllVideoGallery;

// Object to hold One Bucket object and other common ad object
public final class BucketItem {

    public String bucketName;
     String folderPath;
    public boolean isAd;

    /**
     * isAd always starts false; only code that sets it later turns this into an ad slot.
     */
    public BucketItem(String bucketName, String folderPath) {
        this.bucketName = bucketName;
        this.folderPath = folderPath;
        this.isAd = false;
    }
}
