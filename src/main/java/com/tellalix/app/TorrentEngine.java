package com.tellalix.app;

import android.content.Context;
import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's shared engine, one per process: runs the loopback stream server that hands the
 * player its streams, among them the audio conversions made by {@link Transcoder}.
 */
final class TorrentEngine {
    private static final String TAG = "TorrentEngine";

    /**
     * Volatile so the unlocked check never sees a half-built engine from another thread.
     */
    private static volatile TorrentEngine instance;

    static TorrentEngine get(Context context) {
        if (instance == null) {
            synchronized (TorrentEngine.class) {
                // The application context lets the engine outlive the activity; recreating the
                // activity keeps it.
                if (instance == null) instance = new TorrentEngine(context.getApplicationContext());
            }
        }
        return instance;
    }

    /** What a conversion URL streams once the player asks for it. */
    private static final class Conversion {
        final String src;
        final double start;
        final int audio;
        final String video;

        Conversion(String src, double start, int audio, String video) {
            this.src = src;
            this.start = start;
            this.audio = audio;
            this.video = video;
        }
    }

    private final Context context;
    /** Conversions by their URL path. */
    private final Map<String, Conversion> conversions = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    /** Conversion streams being sent, closed on shutdown so their ffmpeg stops. */
    private final Set<InputStream> streaming = ConcurrentHashMap.newKeySet();
    /**
     * Port 0 lets the system pick a free port; getListeningPort reads it back for the URLs.
     */
    private final NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
        @Override public Response serve(IHTTPSession session) {
            // The request path is the key, so an unknown or replaced conversion path gets 404.
            Conversion c = conversions.get(session.getUri());
            if (c == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            InputStream in;
            try {
                in = Transcoder.get(context).open(c.src, c.start, c.audio, c.video);
            } catch (Exception e) {
                Log.w(TAG, "conversion failed to start: " + e);
                // getMessage may be null, which String.valueOf turns into text.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
            }
            // Recorded before the response goes out, so shutdown can close it even mid-send.
            streaming.add(in);
            // Closing the response (the stream ended or the player dropped it) closes the conversion.
            return newChunkedResponse(Response.Status.OK, "video/mp4", new FilterInputStream(in) {
                @Override public void close() throws IOException {
                    streaming.remove(in);
                    super.close();
                }
            });
        }
    };

    private TorrentEngine(Context context) {
        this.context = context;
        try {
            // Daemon threads, so the server never keeps the process alive.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new IllegalStateException("stream server cannot start", e);
        }
        Log.i(TAG, "stream server on port " + server.getListeningPort());
    }

    /**
     * A loopback URL that streams {@code src}'s video with its audio track {@code audio} converted,
     * from {@code start} seconds; it replaces an earlier conversion URL of the same source.
     */
    String conversionUrl(String src, double start, int audio, String video) {
        // Only the path is dropped; a stream already being sent from the old URL keeps running.
        conversions.values().removeIf(c -> c.src.equals(src));
        // Ids are never reused within an engine, so a stale URL cannot reach a newer conversion.
        String path = "/convert/" + nextId.incrementAndGet();
        conversions.put(path, new Conversion(src, start, audio, video));
        return "http://127.0.0.1:" + server.getListeningPort() + path;
    }

    /** Stops the stream server and whatever it is streaming; the next {@link #get} starts anew. */
    void shutdown() {
        synchronized (TorrentEngine.class) {
            // Cleared only if still current, so shutting down an old engine never drops a newer
            // one.
            if (instance == this) instance = null;
        }
        server.stop();
        // The raw streams are closed directly; the concurrent key set lets responses remove
        // themselves while this loop runs.
        for (InputStream in : streaming) {
            try { in.close(); } catch (IOException ignored) {}
        }
        Log.i(TAG, "stream server stopped");
    }
}
