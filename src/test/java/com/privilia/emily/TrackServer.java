package com.privilia.emily;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves tracks on 127.0.0.1: a path ending in .html as a page, one with "stream" in it as audio
 * that names itself, anything else as audio.
 */
final class TrackServer implements AutoCloseable {
    static final byte[] AUDIO = new byte[200000];
    static final String PAGE = "<html><body>No audio here</body></html>";
    static final String STREAM_NAME = "Radio Emily";
    final String url;
    private final HttpServer server;

    static {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
    }

    TrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            byte[] body = page ? PAGE.getBytes(StandardCharsets.UTF_8) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            if (path.contains("stream"))
                exchange.getResponseHeaders().set("icy-name", STREAM_NAME);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException e) {
                // the client read the headers and no more
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
