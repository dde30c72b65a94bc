/*
 * Runs a JDK HttpServer on the loopback address with port 0, so the system picks a free port,
 * which url reads back. A single handler answers every path by its file name. Handlers run on a
 * cached thread pool, so a slow response does not hold up other requests, and close stops the
 * server and then that pool.
 */
package com.elrizo.TigerShroffSongs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The songs the tests' playlists point at, served on this machine's loopback address:
 * song.mp3 and other.mp3 (a song with an ID3v1 tag), slow.mp3 (the same, in small pieces over
 * seconds), missing.mp3 (404) and page.mp3 (an HTML page).
 */
final class SongServer implements AutoCloseable {
    /**
     * Built once and shared by every server, so every song response carries the same bytes.
     */
    static final byte[] SONG = song();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    SongServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The path without its leading slash is the song name; any name other than the
                // special ones gets the song.
                String name = exchange.getRequestURI().getPath().substring(1);
                // A HEAD request gets the same headers with length -1, which tells the server that
                // no body follows.
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                try (OutputStream out = exchange.getResponseBody()) {
                    if (name.equals("missing.mp3")) {
                        exchange.sendResponseHeaders(404, -1);
                    } else if (name.equals("page.mp3")) {
                        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                        byte[] page = "<html><body>Not a song</body></html>".getBytes(StandardCharsets.UTF_8);
                        exchange.sendResponseHeaders(200, head ? -1 : page.length);
                        out.write(head ? new byte[0] : page);
                    } else {
                        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                        exchange.sendResponseHeaders(200, head ? -1 : SONG.length);
                        // The song is written in 256-byte pieces. For slow.mp3 each piece is
                        // flushed and followed by a 100 ms pause, so 4224 bytes take 17 pieces and
                        // about 1.7 seconds.
                        for (int i = 0; i < SONG.length && !head; i += 256) {
                            out.write(SONG, i, Math.min(256, SONG.length - i));
                            if (name.equals("slow.mp3")) {
                                out.flush();
                                sleep(100);
                            }
                        }
                    }
                } catch (IOException e) {
                    // The client went away, as a cancelled download does.
                }
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    String url(String name) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/"
                + name;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag, which shutdownNow sets, makes each later sleep return
            // at once, so the remaining pieces are written without waiting.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 4 KiB of sound followed by an ID3v1 tag: title, artist, album and year.
     */
    private static byte[] song() {
        // 4096 bytes of sound, then the 128-byte ID3v1 block with TAG at offset 0, title at 3,
        // artist at 33, album at 63 and year at 93 within the block; unused bytes stay zero.
        byte[] song = new byte[4096 + 128];
        Arrays.fill(song, 0, 4096, (byte) 0x55);
        String[] fields = {"TAG", "Title Song", "Some Singer", "Film Album", "2016"};
        int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < fields.length; i++) {
            byte[] field = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(field, 0, song, 4096 + offsets[i], field.length);
        }
        return song;
    }

    @Override
    public void close() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
        executor.shutdownNow();
    }
}
