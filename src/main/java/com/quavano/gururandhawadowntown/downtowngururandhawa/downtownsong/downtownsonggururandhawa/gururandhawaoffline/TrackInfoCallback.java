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
        // The progress dialog is dismissed before the track info dialog is shown with the fields
        // set below.
        audio.removeDialog(Audio443685.DIALOG_GETTING_TRACK_INFO);
        audio.loadTask = null;
        audio.trackInfoTitle = item.title;

        // A null result blanks artist, album and year so values from an earlier track never show.
        // Title and path (shown as the description) always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The Shoutcast field is cleared whether or not track info arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.uri;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(Audio443685.DIALOG_TRACK_INFO);
    } // method: onTrackInfo

} // class: TrackInfoCallback
