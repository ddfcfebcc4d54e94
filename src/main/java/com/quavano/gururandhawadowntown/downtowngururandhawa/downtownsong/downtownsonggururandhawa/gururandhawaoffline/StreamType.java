/*
 * Names the two playback modes for remote tracks and parses a stored preference value back into
 * one of them.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * How remote tracks are played: straight from the network, or downloaded first.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD;

    // Case-insensitive; null or an unknown name gives STREAM.
    public static StreamType fromName(String name) {
        if (name != null) {
            for (StreamType type : values()) {
                // Surrounding spaces are ignored: " download " gives DOWNLOAD.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return STREAM;
    }
}
