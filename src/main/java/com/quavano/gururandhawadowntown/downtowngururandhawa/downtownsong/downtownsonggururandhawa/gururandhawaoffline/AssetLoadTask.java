/*
 * Reads tag metadata from an asset bundled in the APK, within doInBackground. It reads only the
 * descriptor's byte range, not the whole file that holds it. readTags and release come from
 * PlaylistLoadTask; they turn the retriever into a DownloadResult and free it.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Executed with a bundled track's AssetFileDescriptor: reads the track's own tags. The descriptor
 * is closed when done. No tags, or a failure, finish with DownloadResult.empty().
 */
class AssetLoadTask extends PlaylistLoadTask<AssetFileDescriptor> {

    AssetLoadTask(OnDownloadCallback callback) {
        super(callback);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
        if (files == null || files.length == 0 || files[0] == null) {
            return DownloadResult.empty();
        }
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor points into the
            // larger APK file; without them the retriever would see the whole file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return DownloadResult.empty();
        } finally {
            // Runs on success and failure alike, so the retriever and the descriptor are freed
            // before the result is returned.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
