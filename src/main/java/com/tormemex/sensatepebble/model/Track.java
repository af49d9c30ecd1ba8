/*
 * Models one track: its identity, file names and optional URLs and category are fixed at
 * construction, while ownership, downloaded state and price are the only fields that can change
 * afterwards. The constructor sets the initial downloaded state from whether a download URL was
 * supplied, and the Bluetooth text file name is derived on each call from the track's file name.
 */
package com.tormemex.sensatepebble.model;

import androidx.annotation.Nullable;

public class Track {

    private final String id;
    private final String name;
    private final int length;
    private final String fileName;

    @Nullable
    private final String downloadUrl;

    private boolean downloaded = false;

    @Nullable
    private final String previewFileName;

    @Nullable
    private String price;

    @Nullable
    private final String category;

    private final int notificationId;
    @Nullable
    private final String txtDownloadUrl;

    private boolean owned;

    public Track(
            String id,
            String name,
            int length,
            boolean owned,
            String fileName,
            @Nullable String previewFileName,
            @Nullable String downloadUrl,
            @Nullable String txtDownloadUrl,
            @Nullable String category,
            int notificationId) {
        this.id = id;
        this.name = name;
        this.length = length;
        this.owned = owned;
        this.fileName = fileName;
        this.previewFileName = previewFileName;
        this.downloadUrl = downloadUrl;
        this.txtDownloadUrl = txtDownloadUrl;
        this.category = category;
        this.notificationId = notificationId;
        // A track built without a download URL counts as already downloaded; with a URL it starts
        // undownloaded until setDownloaded changes it.
        if (downloadUrl == null){
            downloaded = true;
        }
    }

    public String getName() {
        return name;
    }

    public int getLength() {
        return length;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public void setPrice(@Nullable String price) {
        this.price = price;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Splits on literal dots and keeps only the part before the first dot, so "rain.v2.mp3"
     * becomes "rain.txt" and a name with no dot, such as "rain", becomes "rain.txt".
     */
    public String getBluetoothTxtFilename(){
        return getFileName().split("\\.")[0] + ".txt";
    }
    public String getId() {
        return id;
    }

    @Nullable
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    @Nullable
    public String getPreviewFileName() {
        return previewFileName;
    }

    @Nullable
    public String getTxtDownloadUrl() {
        return txtDownloadUrl;
    }

    @Nullable
    public String getCategory() {
        return category;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getPrice() {
        return "Free";
    }
}
