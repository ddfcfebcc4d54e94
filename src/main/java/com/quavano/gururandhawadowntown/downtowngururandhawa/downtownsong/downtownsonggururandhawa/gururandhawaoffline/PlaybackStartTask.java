package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

final class PlaybackStartTask implements Runnable {
    final Audio443685 audio;

    final AudioItem item;

    PlaybackStartTask(final Audio443685 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    } // constructor

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Same dialog switch as TrackInfoCallback but without track info. Every field except title
        // and path (shown as the description) is blanked.
        audio.removeDialog(Audio443685.DIALOG_GETTING_TRACK_INFO);
        audio.loadTask = null;

        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.uri;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.showDialog(Audio443685.DIALOG_TRACK_INFO);
    } // method: run

} // class: PlaybackStartTask
