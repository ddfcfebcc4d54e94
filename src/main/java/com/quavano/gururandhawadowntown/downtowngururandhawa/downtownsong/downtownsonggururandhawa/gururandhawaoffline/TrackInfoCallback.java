package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio443685 audio;

    final AudioItem item;

    TrackInfoCallback(final Audio443685 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    } // constructor

    /**
     * @see com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.TrackInfoListener#onTrackInfo(com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.TrackInfo)
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the fields set below.
        audio.removeDialog(3);
        Audio443685.access$5300(audio);
        audio.infoTitle = item.title;

        // A null result blanks artist, album and year so values from an earlier track never show.
        // Title and path always come from the item.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }

        // The comment field is cleared whether or not track info arrived.
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio443685.access$5100(audio);
        audio.trackInfoShown = true;
        Audio443685.access$5500(audio);
        audio.showDialog(2);
    } // method: onTrackInfo

} // class: TrackInfoCallback
