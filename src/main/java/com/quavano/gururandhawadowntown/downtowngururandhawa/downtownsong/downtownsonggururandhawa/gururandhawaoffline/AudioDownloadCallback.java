package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * Listener bound to one Audio443685 and the item whose download it reports on. The finished result
 * is handed over together with that item.
 */
final class AudioDownloadCallback implements DownloadListener {
    final Audio443685   audio;

    final AudioItem     item;

    AudioDownloadCallback(final Audio443685 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    } // constructor

    /**
     * @see com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.DownloadListener#onDownloadFinished(com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.DownloadResult)
     */
    @Override
    public final void onDownloadFinished(final DownloadResult result) {
        audio.showTrackInfo(item, result);
    } // method: onDownloadFinished

    /**
     * @see com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.DownloadListener#onDownloadStatus(java.lang.String, int)
     */
    @Override
    public final void onDownloadStatus(String downloadUrl, int step) {

        // Only steps -3 and -1 store the URL on audio, as its last bad status page URL; every other
        // step is ignored.
        if (    (step == -3)
                ||
                (step == -1) ) {
            audio.lastBadHtml = downloadUrl;
        }
    } // method: onDownloadStatus

} // class: AudioDownloadCallback
