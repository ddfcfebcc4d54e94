/*
 * Runs on the IntentService worker thread, one start intent at a time. onHandleIntent checks the
 * type, item and storage, picks a file name, fills the file by an HTTP download or an asset copy,
 * registers it with MediaStore and makes it the default. Every early exit and every caught failure
 * ends in sendError. Only a successful MediaStore insert marks the copy as kept; otherwise the
 * finally block deletes it. The static helpers derive the folder, paths, names and MIME type from
 * strings, while copyAsset, download and writeTo do the I/O.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public folder of a sound type, registers it with MediaStore and makes
 * it that type's default sound. The outcome is sent as a local broadcast: RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action below is this prefix plus a short name.
     */
    private static final String PREFIX =
            "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.SetRingtoneService.";

    // Extras of the start intent.
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /**
     * Assets folder of the playlist; blank or absent means the assets root (see assetPath).
     */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * A RingtoneManager TYPE_ value: ringtone, notification or alarm.
     */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    // Broadcast actions and their extras (RINGTONE_TYPE is shared with the start intent).
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    /**
     * The content URI of the new MediaStore row, as a string.
     */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    /**
     * Connect and read limits for download; a stalled server then ends in an IOException and an
     * error broadcast instead of holding the worker.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // -1 matches no RingtoneManager type, so a missing extra fails at directoryFor.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        File file = null;
        boolean registered = false;
        try {
            String dirName = directoryFor(type);
            if (dirName == null) {
                sendError(type, "Invalid ringtone type: " + type);
                return;
            }
            // Each check returns before any file exists, so the finally block has nothing to
            // delete on these exits.
            if (item == null || item.uri == null || item.uri.trim().length() == 0) {
                sendError(type, "No track to set");
                return;
            }
            if (item.type != null && item.type.isLive()) {
                sendError(type, "A live stream can't be set as a sound");
                return;
            }
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                sendError(type, "External storage is not available");
                return;
            }

            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // isDirectory is tested first because mkdirs returns false for a folder that already
            // exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                sendError(type, "Could not create " + dir.getPath());
                return;
            }
            String uri = item.uri.trim();
            // Remote when the item reports itself cacheable or the uri is an http(s) URL; anything
            // else is read as an asset path.
            boolean remote = item.isCacheable() || isHttp(uri);
            String segment = lastSegment(uri, remote);
            // The name depends only on the title and extension, so setting the same track twice
            // writes over the first copy, since FileOutputStream truncates it. The MediaStore row
            // of that copy is removed below.
            file = new File(dir, fileName(item.title, segment));
            if (remote) {
                download(uri, file);
            } else {
                copyAsset(assetPath(folder, uri), file);
            }

            String path = file.getAbsolutePath();
            // A blank title falls back to the file name without its extension: "sound.mp3" gives
            // "sound".
            String title = item.title != null && item.title.trim().length() > 0
                    ? item.title.trim() : baseName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(extension(file.getName())));
            // Exactly one of the three flags is true, matching the folder chosen by directoryFor.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // A row left by an earlier copy of the same file would block the insert.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            try {
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{path});
            } catch (RuntimeException e) {
                // Not fatal: the insert below decides.
            }
            // A null Uri from insert counts as failure; registered is still false then, so finally
            // deletes the copy.
            Uri soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null) {
                sendError(type, "MediaStore did not register " + path);
                return;
            }
            registered = true;

            // If this throws, the file stays, because registered is already true and the
            // MediaStore row points at it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            Intent result = new Intent(ACTION_RINGTONE_SET);
            // A receiver's IntentFilter must list CATEGORY_DEFAULT too, or intent matching rejects
            // this broadcast.
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, soundUri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException e) {
            // Covers a missing asset, an HTTP status outside 2xx and timeouts; a null message
            // shows as "null".
            sendError(type, "Could not copy the track: " + e.getMessage());
        } catch (RuntimeException e) {
            // SecurityException (no storage or write-settings right) and other provider errors.
            sendError(type, e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // A partial or unregistered copy is of no use.
            if (!registered && file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Every failure goes through here with the requested type, so a receiver can tell which sound
     * failed, even for an invalid type.
     */
    private void sendError(int type, String message) {
        Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_RINGTONE_TYPE, type);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    // The public folder for a RingtoneManager type, or null for any other value.
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private static boolean isHttp(String uri) {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    // Assets live under the playlist's folder when it has one, else at the assets root.
    private static String assetPath(String folder, String uri) {
        if (folder == null || folder.trim().length() == 0) {
            return uri;
        }
        String trimmed = folder.trim();
        // Example: folder " songs// " and uri "a.mp3" give "songs/a.mp3"; a folder of only slashes
        // gives the bare uri.
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.length() == 0 ? uri : trimmed + "/" + uri;
    }

    // The last path segment of the uri; a URL's query and fragment are dropped first.
    private static String lastSegment(String uri, boolean remote) {
        if (remote) {
            String segment = Uri.parse(uri).getLastPathSegment();
            return segment != null ? segment : "";
        }
        int slash = uri.lastIndexOf('/');
        return slash >= 0 ? uri.substring(slash + 1) : uri;
    }

    // The item's title made safe for a file name (else the segment's name), with the segment's
    // extension.
    private static String fileName(String title, String segment) {
        String ext = extension(segment);
        // Characters that file systems reject, and control characters, become underscores: "Live:
        // A/B" becomes "Live_ A_B".
        String base = title != null
                ? title.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim() : "";
        if (base.length() == 0) {
            base = baseName(segment).trim();
        }
        // A name that is empty or would start with a dot is prefixed: "" becomes "sound" and
        // ".hidden" becomes "sound.hidden".
        if (base.length() == 0 || base.startsWith(".")) {
            base = "sound" + base;
        }
        // The extension is added unless the name already ends with it in any case: title
        // "Song.MP3" with segment "a.mp3" stays "Song.MP3".
        if (ext.length() > 0
                && !base.toLowerCase(Locale.US).endsWith("." + ext.toLowerCase(Locale.US))) {
            base = base + "." + ext;
        }
        return base;
    }

    // The extension without its dot, or "".
    private static String extension(String name) {
        // dot > 0 treats a leading dot as part of the name, and a trailing dot gives no extension:
        // ".mp3" and "a." both give "".
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        // "a.b.mp3" gives "a.b"; a name whose only dot comes first stays whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String mimeType(String ext) {
        String lower = ext.toLowerCase(Locale.US);
        // MimeTypeMap keys are lowercase extensions without the dot; an unknown or empty extension
        // falls back to the generic audio type.
        String mime = lower.length() > 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(lower) : null;
        return mime != null ? mime : "audio/*";
    }

    private void copyAsset(String assetPath, File target) throws IOException {
        InputStream in = getAssets().open(assetPath);
        try {
            writeTo(in, target);
        } finally {
            in.close();
        }
    }

    private static void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // Reading the status sends the request; a non-2xx code throws before target is opened,
            // so no file is created.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                writeTo(in, target);
            } finally {
                in.close();
            }
        } finally {
            // Runs even when the status check throws.
            connection.disconnect();
        }
    }

    private static void writeTo(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream, writing only
            // the n bytes read each time.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
