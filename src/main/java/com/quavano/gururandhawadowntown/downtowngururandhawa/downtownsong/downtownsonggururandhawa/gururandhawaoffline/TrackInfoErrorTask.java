package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio443685 audio;

    TrackInfoErrorTask(final Audio443685 audio) {
        super();
        this.audio = audio;
    } // constructor

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Dismisses the progress dialog, then reports the failure in a long toast. Audio443685
        // serves as the toast's Context.
        audio.removeDialog(Audio443685.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    } // method: run
} // class: TrackInfoErrorTask
