package standin.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the remote media servers the app's track list points at: the server of the remote
 * files and the live stream's (Shoutcast v1) server, which can't be had here. An HTTP server on
 * loopback (JDK only) that serves
 * <ul>
 * <li>{@code /media/<name>}: the files of its folder, with their content type and length;</li>
 * <li>{@code /live}: the live file as an endless audio/ogg stream (sent in a loop, each connection
 * ended after a time limit);</li>
 * <li>{@code /7.html}: the Shoutcast v1 status line
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
 * from its own state.</li>
 * </ul>
 * Settings (a properties file, by default stubs/mediaserver.properties; relative paths are from
 * the working directory): port (0 = any free one), folder, live (a file name in the folder),
 * maxlisteners, bitrate (kbps; also the pace of /live), songtitle (default: the live file's name
 * without its extension), livelimitseconds.
 * Run: {@code java standin.media.MediaServer [properties file]}; it runs until killed.
 */
public final class MediaServer {
    public static final String DEFAULT_PROPERTIES = "stubs/mediaserver.properties";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final File liveFile;
    private final String songTitle;
    private final int maxListeners;
    private final int bitrate;
    private final long liveLimitMillis;

    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> listenerAddresses =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile boolean running = true;

    private MediaServer(Properties settings) throws IOException {
        folder = new File(settings.getProperty("folder", "stubs/media"));
        String live = settings.getProperty("live", "").trim();
        liveFile = live.length() > 0 ? new File(folder, live) : null;
        String title = settings.getProperty("songtitle", "").trim();
        songTitle = title.length() > 0 || liveFile == null ? title : titleOf(liveFile.getName());
        maxListeners = intSetting(settings, "maxlisteners", 32);
        bitrate = intSetting(settings, "bitrate", 32);
        liveLimitMillis = intSetting(settings, "livelimitseconds", 120) * 1000L;

        int port = intSetting(settings, "port", 8765);
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Each /live listener holds a thread while it lasts, so the others need their own.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "media-server-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/media/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        server.createContext("/live", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveLive(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveStatus(exchange);
            }
        });
        server.start();
    }

    public static MediaServer start(Properties settings) throws IOException {
        return new MediaServer(settings);
    }

    public static MediaServer start(File propertiesFile) throws IOException {
        Properties settings = new Properties();
        InputStream in = new FileInputStream(propertiesFile);
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        return start(settings);
    }

    /** The port it listens on (the one chosen when the settings say 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Ends every connection and frees the port. */
    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = start(new File(args.length > 0 ? args[0] : DEFAULT_PROPERTIES));
        System.out.println("Media server on http://localhost:" + server.port() + "/ serving "
                + server.folder.getAbsolutePath());
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        try {
            if (!isGet(exchange)) {
                sendError(exchange, 405);
                return;
            }
            String name = exchange.getRequestURI().getPath().substring("/media/".length());
            File file = new File(folder, name);
            if (name.length() == 0 || name.startsWith(".") || name.contains("/")
                    || name.contains("\\") || !file.isFile()) {
                sendError(exchange, 404);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
        } finally {
            exchange.close();
        }
    }

    /**
     * Sends the live file over and over, paced at the bitrate, until the listener leaves, the time
     * limit passes or the server stops.
     */
    private void serveLive(HttpExchange exchange) throws IOException {
        try {
            if (!isGet(exchange) || !"/live".equals(exchange.getRequestURI().getPath())) {
                sendError(exchange, isGet(exchange) ? 404 : 405);
                return;
            }
            if (liveFile == null || !liveFile.isFile()) {
                sendError(exchange, 404);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            // The stream starts with a plain HTTP 200 and sends no icy- headers or in-stream
            // metadata, whereas a Shoutcast v1 server answers a listener with an ICY 200 OK status
            // line and icy- headers.
            exchange.sendResponseHeaders(200, 0);

            // Listeners past maxlisteners are still let in, because the setting is only reported
            // in the status line, whereas a full Shoutcast server turns new listeners away.
            int listeners = currentListeners.incrementAndGet();
            try {
                int peak;
                while ((peak = peakListeners.get()) < listeners
                        && !peakListeners.compareAndSet(peak, listeners)) {
                    // Another listener moved the peak; look again.
                }
                // Addresses are never removed from this set, so the uniquelisteners field counts
                // every address seen since the server started, unlike Shoutcast, which counts only
                // the distinct addresses connected now.
                listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());

                OutputStream out = exchange.getResponseBody();
                // A tenth of a second of audio at the bitrate per write.
                byte[] buffer = new byte[Math.max(64, Math.max(1, bitrate) * 1000 / 8 / 10)];
                long endTime = System.currentTimeMillis() + liveLimitMillis;
                while (running && System.currentTimeMillis() < endTime) {
                    InputStream in = new FileInputStream(liveFile);
                    try {
                        int read;
                        while (running && System.currentTimeMillis() < endTime
                                && (read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                            out.flush();
                            Thread.sleep(100);
                        }
                    } finally {
                        in.close();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                // The listener left.
            } finally {
                currentListeners.decrementAndGet();
            }
        } finally {
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        try {
            if (!isGet(exchange)) {
                sendError(exchange, 405);
                return;
            }
            int streamStatus = running && liveFile != null && liveFile.isFile() ? 1 : 0;
            String page = "<html><body>" + currentListeners.get() + "," + streamStatus + ","
                    + peakListeners.get() + "," + maxListeners + "," + listenerAddresses.size()
                    + "," + bitrate + "," + escape(songTitle) + "</body></html>";
            byte[] body = page.getBytes(Charset.forName("UTF-8"));
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static boolean isGet(HttpExchange exchange) {
        return "GET".equals(exchange.getRequestMethod());
    }

    private static void sendError(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    /** "live_stream.ogg" -> "live stream". */
    private static String titleOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return (dot > 0 ? fileName.substring(0, dot) : fileName).replace('_', ' ');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int intSetting(Properties settings, String key, int defaultValue) {
        String value = settings.getProperty(key);
        try {
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
