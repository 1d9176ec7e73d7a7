package com.tellalix.app;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the tests: the app's package would ship ffmpeg as libffmpeg_exec.so in its
 * native library folder; here that folder links it to Debian's ffmpeg. Also makes the test media
 * with that ffmpeg and serves it over loopback, with Range support, as a media server would.
 */
final class Host {
    static final File MEDIA = new File("target/media").getAbsoluteFile();

    private Host() {}

    /** Points the app at the host's ffmpeg and forgets what an earlier test left in statics. */
    static Application app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path lib = Paths.get("target/host-lib").toAbsolutePath();
        Files.createDirectories(lib);
        Path exe = lib.resolve("libffmpeg_exec.so");
        // NOFOLLOW_LINKS counts a link even if its target is missing; otherwise createSymbolicLink
        // would throw on the existing link.
        if (!Files.exists(exe, LinkOption.NOFOLLOW_LINKS)) Files.createSymbolicLink(exe, Paths.get("/usr/bin/ffmpeg"));
        app.getApplicationInfo().nativeLibraryDir = lib.toString();
        // Clearing the singleton makes the next Transcoder.get build one for this test's
        // application and library folder.
        Field transcoder = Transcoder.class.getDeclaredField("instance");
        transcoder.setAccessible(true);
        transcoder.set(null, null);
        // An empty set means the player has reported no codecs, whatever an earlier test reported.
        MediaProbe.setReportedAudio(new HashSet<>());
        return app;
    }

    /** A few seconds of lavfi test media made by ffmpeg with {@code args}, made once. */
    static File media(String name, String... args) throws Exception {
        File out = new File(MEDIA, name);
        // An existing file is reused as is, so changing the args needs target/media deleted.
        if (out.isFile()) return out;
        MEDIA.mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=duration=4:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=4"));
        cmd.addAll(Arrays.asList(args));
        // Written under .part and moved only on success, so a failed run never leaves a file the
        // check above would reuse.
        cmd.add(out.getPath() + ".part");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + cmd);
        Files.move(Paths.get(out.getPath() + ".part"), out.toPath());
        return out;
    }

    /** The matroska file the jobs use: h264 with keyframes 2 s apart, an AC3 and an AAC track. */
    static File twoTracks() throws Exception {
        // At 25 frames per second, -g 50 puts a keyframe every 2 s.
        return media("two.mkv", "-map", "0:v", "-map", "1:a", "-map", "1:a", "-c:v", "libx264", "-g", "50",
                "-c:a:0", "ac3", "-c:a:1", "aac", "-metadata:s:a:0", "language=eng",
                "-metadata:s:a:0", "title=Surround", "-disposition:a:0", "default", "-disposition:a:1", "0",
                "-f", "matroska");
    }

    /** Serves {@link #MEDIA} on loopback, answering Range requests; returns its base URL. */
    static String serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] data = Files.readAllBytes(new File(MEDIA, ex.getRequestURI().getPath()).toPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only the first number of bytes=N-... is used; any end given is ignored and the rest
            // of the file sent.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            // A start at or past the end, including 0 for an empty file, gets 416 with no body.
            if (from >= data.length) {
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().add("Accept-Ranges", "bytes");
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            // The body length is data.length - from: a 1000-byte file from byte 200 sends 800
            // bytes.
            ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data, from, data.length - from);
            } catch (java.io.IOException dropped) {
                // The client read what it needed and hung up.
            }
        });
        // A cached pool, so a client that stops reading does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Probes bytes held in memory. */
    static MediaProbe.Result probe(String path, byte[] data) throws Exception {
        return MediaProbe.probe(path, offset -> {
            // An offset past the end gives an empty stream, not an error; the min also keeps the
            // int cast in range.
            int from = (int) Math.min(offset, data.length);
            return new ByteArrayInputStream(data, from, data.length - from);
        });
    }

    static byte[] readAll(InputStream in) throws Exception {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }
}
