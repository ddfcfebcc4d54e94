/*
 * A one-method callback through which a TrackInfo, or null, is delivered.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * Told of a track's tags; null when there are none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
