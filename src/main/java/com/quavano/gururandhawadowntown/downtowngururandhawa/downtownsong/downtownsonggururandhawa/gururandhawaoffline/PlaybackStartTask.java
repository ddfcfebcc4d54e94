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
        // and path is blanked.
        audio.removeDialog(3);
        Audio443685.access$5300(audio);

        Audio443685.access$5500(audio);

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio443685.access$5100(audio);
        audio.trackInfoShown = true;

        audio.showDialog(2);
    } // method: run

} // class: PlaybackStartTask
