/*
 * Reads the player's stream-or-download choice from the default shared preferences, falling back
 * to streaming whenever the context, the stored value or its type is unusable.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app-wide player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    /**
     * Preference key whose value is a StreamType name; StreamType.fromName parses it, ignoring
     * case and surrounding spaces.
     */
    public static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    // The stored name of a StreamType ("STREAM" or "DOWNLOAD"); STREAM when unset or unknown.
    @SuppressWarnings("deprecation")
    public static StreamType getStreamType(Context context) {
        // Without a context there are no preferences to read.
        if (context == null) {
            return StreamType.STREAM;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = null;
        try {
            name = preferences.getString(KEY_STREAM_TYPE, null);
        } catch (ClassCastException e) {
            // Stored as something other than a string: use the default.
        }
        return StreamType.fromName(name);
    }
}
