/*
 * Runs a local HTTP server, started once per process and shut down by stop(), that sends short
 * plain-text and audio-file responses and streams repeated silent frames on /live until the client
 * disconnects; its statistics page follows the SHOUTCAST comma-separated layout, filled from this
 * process's counters.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the remote servers the tracks name, which can't be had here. On 127.0.0.1:8765 it
 * serves the audio files (slowly) and playlist files under stubs/server/files (/files/NAME), a live MP3
 * stream (/live), and that stream's statistics page (/7.html), computed from its own state:
 * listeners connected now, the peak, the distinct listeners, the listener limit, the bitrate and
 * the song on air. Tests and the start run it.
 */
public final class StandInServer {

    static final int PORT = 8765;
    static final int MAX_LISTENERS = 50;
    static final int BITRATE = 128;
    private static final String[] SONGS = { "Night Drive", "City Lights", "Slow Morning" };
    private static final long SONG_MS = 60000;
    /** One MPEG-1 Layer III frame of silence, 128 kbit/s at 44.1 kHz. */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xff;
        FRAME[1] = (byte) 0xfb;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private static StandInServer running;

    private final HttpServer server;
    private final Path files = Paths.get("stubs/server/files");
    private final long startedAt = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/files/", this::file);
        server.createContext("/live", this::live);
        server.createContext("/7.html", this::statistics);
        server.start();
    }

    static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer();
        }
        return running;
    }

    static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (file.toString().endsWith(".m3u")) {
            send(exchange, 200, "audio/x-mpegurl", Files.readAllBytes(file));
            return;
        }
        // Audio goes out at a modem's pace, 1 KiB every 40 ms, as from a far server.
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += 1024) {
                out.write(body, at, Math.min(1024, body.length - at));
                out.flush();
                Thread.sleep(40);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    /** Streams silence until the listener goes away. */
    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Live Radio");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void statistics(HttpExchange exchange) throws IOException {
        // The song on air is not tracked from the stream. It rotates through the fixed list each
        // minute: after 130000 ms, 130000 / 60000 = 2 and 2 % 3 = 2 give "Slow Morning".
        String song = SONGS[(int) ((System.currentTimeMillis() - startedAt) / SONG_MS % SONGS.length)];
        String body;
        synchronized (this) {
            // The second field is always 1 here, whereas a SHOUTCAST server puts its stream status
            // in that place.
            body = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                    + BITRATE + "," + song;
        }
        send(exchange, 200, "text/html",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
