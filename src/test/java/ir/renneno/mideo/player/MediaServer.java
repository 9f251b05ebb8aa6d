/*
 * Each request is logged, then answered from the classpath resource under /media with a 200 and
 * the whole body, or a 404 with no body. Range headers are never honoured, and close stops the
 * server at once.
 */
package ir.renneno.mideo.player;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the test media of src/test/resources/media on 127.0.0.1, marked not to be stored,
 * and records the paths asked for. dash/long.mpd is the DASH clip's manifest made 1:02:05 long.
 */
class MediaServer implements AutoCloseable {

    /**
     * A copy-on-write list, since handlers run on the server's thread while the test thread reads
     * it.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    MediaServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = read(path.replace("long.mpd", "clip.mpd"));
            if (body != null && path.endsWith("long.mpd")) {
                // Only the quoted duration changes, PT2.5S to PT1H2M5S (3725 seconds); the
                // segments stay the clip's.
                body = new String(body).replace("\"PT2.5S\"", "\"PT1H2M5S\"").getBytes();
            }
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            // Length -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    static byte[] read(String path) throws IOException {
        try (InputStream in = MediaServer.class.getResourceAsStream("/media" + path)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
