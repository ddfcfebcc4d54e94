/*
 * Fetches listener counts, bitrate and the current song title for a live stream from its server's
 * status page rather than from the stream. doInBackground derives the status URL from the stream
 * URL, makes one GET, and reads the body through read(), which gives up once the task is
 * cancelled. parse() strips markup, splits the seven fields and decodes character references in
 * the title through unescape() and entity(). Every failure, from a missing argument to a
 * non-numeric field, ends in DownloadResult.empty() rather than an exception.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed with a live stream's URL: reads the Shoutcast v1 status page /7.html at that URL's host
 * and port. Its body is one line,
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle},
 * where only the song title may hold commas. Any failure finishes with DownloadResult.empty().
 */
class MetadataFetchTask extends PlaylistLoadTask<String> {
    /**
     * Applies separately to the connect and to each read call.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    MetadataFetchTask(OnDownloadCallback callback) {
        super(callback);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return DownloadResult.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0].trim());
            String protocol = stream.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return DownloadResult.empty();
            }
            // With no port in the stream URL, getPort() is -1 and the protocol's default port is
            // used; the stream's path and query are replaced by /7.html.
            URL status = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast v1 server sends the status page only to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return DownloadResult.empty();
            }
            String body = read(connection.getInputStream());
            return body != null ? parse(body) : DownloadResult.empty();
        } catch (IOException | RuntimeException e) {
            return DownloadResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The seven values of a status page, or DownloadResult.empty() when it holds no such line.
     */
    static DownloadResult parse(String page) {
        // Strips html tags that wrap the line.
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps later commas in the title: 3,1,10,100,5,128,Song, Part 2 yields six
        // numbers and the title Song, Part 2; a line with fewer than six commas is rejected.
        String[] values = line.split(",", 7);
        if (values.length != 7) {
            return DownloadResult.empty();
        }
        try {
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.streamStatus = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
            result.setSongTitle(unescape(values[6].trim()));
            return result;
        } catch (NumberFormatException e) {
            return DownloadResult.empty();
        }
    }

    /** The body as UTF-8, or null when the task was cancelled. */
    private String read(InputStream in) throws IOException {
        // Cancellation is checked after each chunk, and the stream is closed on every path.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    return null;
                }
                bytes.write(buffer, 0, count);
            }
            // Decoding once at the end keeps a UTF-8 character that is split across two reads
            // intact.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** HTML character references in the song title. */
    private static String unescape(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            // The name must be non-empty and at most nine characters. In Rock &amp; Roll, i = 5
            // and end = 9, the name amp decodes to an ampersand, and scanning resumes at 10.
            String decoded = end > i + 1 && end - i <= 10 ? entity(text.substring(i + 1, end)) : null;
            if (decoded != null) {
                out.append(decoded);
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String entity(String name) {
        if ("amp".equals(name)) {
            return "&";
        } else if ("lt".equals(name)) {
            return "<";
        } else if ("gt".equals(name)) {
            return ">";
        } else if ("quot".equals(name)) {
            return "\"";
        } else if ("apos".equals(name)) {
            return "'";
        } else if (name.startsWith("#")) {
            try {
                // Both #x41 and #65 give 65, the letter A; the catch covers bad digits and code
                // points that Character.toChars rejects.
                int code = name.startsWith("#x") || name.startsWith("#X") ?
                        Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                return new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
