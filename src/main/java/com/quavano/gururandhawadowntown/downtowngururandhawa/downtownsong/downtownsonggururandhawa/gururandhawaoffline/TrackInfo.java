/*
 * A plain holder for three tag strings handed to TrackInfoListener.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * A track's tags; any of them may be null.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
