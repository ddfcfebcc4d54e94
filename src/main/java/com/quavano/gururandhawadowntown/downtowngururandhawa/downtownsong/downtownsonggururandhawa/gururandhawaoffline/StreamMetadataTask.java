/*
 * Reads the embedded tags of one track in the background and reports them through the inherited
 * callback, using PlaylistLoadTask.readTags on a retriever that it opens and releases in every
 * case.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Executed with a track's URI (a remote file's http(s) URL, or a path): reads the track's own tags.
 * No tags, or a failure, finish with DownloadResult.empty().
 */
class StreamMetadataTask extends PlaylistLoadTask<String> {

    StreamMetadataTask(OnDownloadCallback callback) {
        super(callback);
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        // Only the first argument is used; a missing one yields an empty result.
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return DownloadResult.empty();
        }
        String uri = uris[0].trim();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = uri.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // URLs go through the overload that takes request headers, here none; plain paths
                // use the single-argument form.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable source makes setDataSource throw; the task then finishes with an empty
            // result rather than failing.
            return DownloadResult.empty();
        } finally {
            release(retriever);
        }
    }
}
