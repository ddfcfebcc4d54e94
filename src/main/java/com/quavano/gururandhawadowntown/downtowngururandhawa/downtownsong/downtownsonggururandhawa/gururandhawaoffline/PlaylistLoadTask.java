/*
 * Shares the callback wiring and tag reading of the background tasks that look up track info.
 * Subclasses supply only doInBackground. AsyncTask then calls onPreExecute, doInBackground, and
 * then either onPostExecute or onCancelled, with the first and last on the main thread, so a
 * non-null callback hears of the start before the finish or the cancel. readTags, release and the
 * two private helpers turn a MediaMetadataRetriever that a subclass has opened into a
 * DownloadResult.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info tasks: works out a DownloadResult in the background and hands it to the
 * callback on the main thread. A task that finds nothing, or fails, finishes with
 * DownloadResult.empty(); a cancelled one reports onDownloadCanceled instead.
 */
abstract class PlaylistLoadTask<P> extends AsyncTask<P, Object, DownloadResult> {
    /**
     * May be null; every hook then does nothing.
     */
    private final OnDownloadCallback callback;

    PlaylistLoadTask(OnDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onDownloadStarting(null);
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (callback != null) {
            // A null from doInBackground is swapped for DownloadResult.empty(), so subclasses need
            // not build an empty result themselves.
            callback.onDownloadFinished(result != null ? result : DownloadResult.empty());
        }
    }

    @Override
    protected void onCancelled(DownloadResult result) {
        if (callback != null) {
            // AsyncTask calls this instead of onPostExecute once cancel() was called; result is
            // whatever doInBackground returned and may be null.
            callback.onDownloadCanceled(result);
        }
    }

    /**
     * The tags of the retriever's data source: title, artist, album and year as the song title
     * ("artist - title", then album and year, one per line), and the bitrate in kbps. Empty when
     * the source has none of those tags.
     */
    static DownloadResult readTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);

        StringBuilder songTitle = new StringBuilder();
        // Example: artist "X" and title "Y" give "X - Y"; when only one of them is set it stands
        // alone, since the other is "".
        appendLine(songTitle, artist.length() > 0 && title.length() > 0 ?
                artist + " - " + title : artist + title);
        appendLine(songTitle, album);
        appendLine(songTitle, year);
        // A bitrate alone is not enough for a result, so it is read only after a title exists.
        if (songTitle.length() == 0) {
            return DownloadResult.empty();
        }

        DownloadResult result = new DownloadResult();
        result.setSongTitle(songTitle.toString());
        try {
            String bitrate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // Rounded to the nearest kbps: 127600 gives (127600 + 500) / 1000 = 128.
            if (bitrate.length() > 0) {
                // The tag is in bits per second.
                result.bitrate = (int)((Long.parseLong(bitrate) + 500) / 1000);
            }
        } catch (NumberFormatException e) {
            // No bitrate then.
        }
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free (release() declares IOException from API 29 on).
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become "" so callers can test length() without null checks.
        return value != null ? value.trim() : "";
    }

    private static void appendLine(StringBuilder text, String line) {
        if (line.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
    }
}
