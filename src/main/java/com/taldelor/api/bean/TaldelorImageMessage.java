package com.taldelor.api.bean;

/**
 * An image message: the image and its thumbnail while sending, the thumbnail and the download URL
 * once uploaded or received.
 */
public class TaldelorImageMessage extends TaldelorMessage {

    /**
     * Set only while sending. Received messages carry the thumbnail and download URL instead.
     */
    private byte[] imageData;

    private byte[] thumbnailData;

    /**
     * Null until the image has been uploaded or received.
     */
    private String downloadUrl;

    public TaldelorImageMessage(String id, long time, TaldelorTargetable target, TaldelorUser sender) {
        super(id, time, target, sender);
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public byte[] getThumbnailData() {
        return thumbnailData;
    }

    public void setThumbnailData(byte[] thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
