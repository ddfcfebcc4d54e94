/*
 * Package-private callback pair: one call delivers the whole result, and the other reports a URL
 * with a step number.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * Told of a track info download: its finished result, and the URL at each step of it.
 */
interface DownloadListener {
    void onDownloadFinished(DownloadResult result);

    void onDownloadStatus(String downloadUrl, int step);
}
