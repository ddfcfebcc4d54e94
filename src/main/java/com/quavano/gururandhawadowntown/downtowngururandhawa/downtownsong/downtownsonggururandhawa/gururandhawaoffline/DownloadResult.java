/*
 * A plain holder whose counts and bitrate default to 0 and whose title starts empty; only code in
 * this package can set the title.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * What a track info task found: a live stream's status (the Shoutcast v1 /7.html values) or a
 * file's own tags (song title and bitrate). empty() is the one shared "nothing found" result;
 * callers compare it by reference, so it is never filled in.
 */
public class DownloadResult {
    /**
     * Built once with every field at its default, so a task that finds anything must create its
     * own instance instead of filling this one.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    private String songTitle = "";

    /**
     * Never null; "" when there is none.
     */
    public String getSongTitle() {
        // The setter accepts null, so this check is what keeps the getter from ever returning
        // null.
        return songTitle != null ? songTitle : "";
    }

    void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }
}
