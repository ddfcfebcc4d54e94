/*
 * Defines the four notifications a download task sends as it starts, reports progress, finishes or
 * is cancelled, each with an untyped payload.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * Told about a PlaylistLoadTask's run, on the main thread. The finished result is a DownloadResult.
 */
public interface OnDownloadCallback {
    void onDownloadStarting(Object result);

    void onDownloadFinished(Object result);

    void onDownloadProgress(Object result);

    void onDownloadCanceled(Object result);
}
