/*
 * Runs an ffmpeg executable from the app's native library directory as a child process. A lazily
 * created singleton checks once whether the binary starts and reports a version, and caches that
 * verdict in state. open builds an argument list that copies the first video stream, converts one
 * audio track to stereo AAC, and streams fragmented MP4 from the child's stdout through a
 * ProcessStream. streamStartAt runs a short separate ffmpeg pass to learn the keyframe time a seek
 * will really start from. Running conversions are registered in active by source, and closing a
 * stream kills its process and unregisters it.
 */
package com.tellalix.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remuxes media on the fly: video is stream-copied, the chosen audio track is converted to
 * AAC, and the output is a fragmented MP4 written directly to a pipe.
 */
final class Transcoder {
    private static final String TAG = "Transcoder";

    /**
     * volatile is needed for the double-checked locking in get, so other threads see only a fully
     * constructed instance.
     */
    private static volatile Transcoder instance;

    static Transcoder get(Context context) {
        if (instance == null) {
            synchronized (Transcoder.class) {
                // Only File paths derived from the application context are kept, so the first
                // caller fixes them for the life of the process.
                if (instance == null) instance = new Transcoder(context.getApplicationContext());
            }
        }
        return instance;
    }

    private final File libDir;
    private final File exe;
    private final File disableFlag;
    /** 0 = not tested, 1 = available, 2 = not available. */
    private volatile int state = 0;

    private Transcoder(Context ctx) {
        libDir = new File(ctx.getApplicationInfo().nativeLibraryDir);
        exe = new File(libDir, "libffmpeg_exec.so");
        // If this file exists in the app's files directory, ffmpeg is reported unavailable without
        // ever running the binary.
        disableFlag = new File(ctx.getFilesDir(), "no-ffmpeg");
    }

    /** Whether a usable ffmpeg exists for this device's CPU. Tested once and cached. */
    synchronized boolean available() {
        // Runs under the object lock, so the self-test happens once; a failure is cached as 2 and
        // is not retried while the singleton lives.
        if (state == 0) {
            state = selfTest() ? 1 : 2;
            Log.i(TAG, "ffmpeg " + (state == 1 ? "available" : "NOT available") + " (" + exe + ")");
        }
        return state == 1;
    }

    private boolean selfTest() {
        if (disableFlag.exists()) {
            Log.w(TAG, "ffmpeg disabled by " + disableFlag);
            return false;
        }
        if (!exe.isFile()) {
            Log.w(TAG, "no ffmpeg for this CPU: " + exe);
            return false;
        }
        try {
            // stderr is merged into stdout so the version text is read from one stream, and it is
            // read before waiting so the child cannot block on a full pipe.
            Process p = builder(args("-hide_banner", "-version")).redirectErrorStream(true).start();
            byte[] out = readAll(p.getInputStream(), 16 * 1024);
            if (!waitFor(p, 8000)) { kill(p); return false; }
            String text = new String(out, StandardCharsets.UTF_8);
            // Both a zero exit code and output beginning with the version banner are required.
            boolean ok = p.exitValue() == 0 && text.startsWith("ffmpeg version");
            if (!ok) Log.w(TAG, "ffmpeg self-test failed: " + text);
            return ok;
        } catch (Exception e) {
            Log.w(TAG, "ffmpeg cannot be started: " + e);
            return false;
        }
    }

    private List<String> args(String... more) {
        List<String> a = new ArrayList<>();
        a.add(exe.getAbsolutePath());
        for (String m : more) a.add(m);
        return a;
    }

    private ProcessBuilder builder(List<String> args) {
        ProcessBuilder b = new ProcessBuilder(args);
        // Points the loader at libDir so the executable can find shared libraries packaged beside
        // it.
        b.environment().put("LD_LIBRARY_PATH", libDir.getAbsolutePath());
        b.directory(libDir);
        return b;
    }

    private static void kill(Process p) {
        // From API 26 destroyForcibly is used; on older versions, destroy is followed by a kill of
        // the pid read by reflection, and any failure there is ignored.
        if (Build.VERSION.SDK_INT >= 26) p.destroyForcibly();
        else {
            p.destroy();
            try {
                java.lang.reflect.Field f = p.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                android.os.Process.killProcess(f.getInt(p));
            } catch (Throwable ignored) {}
        }
    }

    private static boolean waitFor(Process p, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // exitValue throws while the process is still running, so this polls every 50 ms and
            // returns false on timeout or interrupt.
            try { p.exitValue(); return true; } catch (IllegalThreadStateException e) {
                if (System.currentTimeMillis() >= end) return false;
                try { Thread.sleep(50); } catch (InterruptedException ie) { return false; }
            }
        }
    }

    private static byte[] readAll(InputStream in, int cap) throws IOException {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Stops at end of stream or once cap bytes are held, and the last write is trimmed: with
        // cap 16384 and 14336 bytes held, a 4096-byte read adds only 2048.
        while ((n = in.read(buf)) > 0 && bo.size() < cap) {
            bo.write(buf, 0, Math.min(n, cap - bo.size()));
        }
        return bo.toByteArray();
    }

    /** Running conversions, keyed by their source. */
    private final ConcurrentHashMap<String, ProcessStream> active = new ConcurrentHashMap<>();

    /**
     * Starts converting {@code src} from {@code startSeconds} and returns a stream of the
     * resulting fragmented MP4.
     *
     * <ul>
     *   <li>{@code -noaccurate_seek -ss before -i} lands on the keyframe at or BEFORE the
     *       target, so no source content is ever lost.</li>
     * </ul>
     */
    InputStream open(String src, double startSeconds, int audioTrack, String videoCodec) throws IOException {
        // Errors only, so stderr stays short enough for ProcessStream's tail buffer.
        List<String> a = args("-hide_banner", "-loglevel", "error");
        // A start of 0 or less adds no seek options at all.
        if (startSeconds > 0) {
            a.add("-noaccurate_seek");
            // fmt uses Locale.ROOT and three decimals, so 12.5 becomes "12.500" with a dot in
            // every locale.
            a.add("-ss"); a.add(fmt(startSeconds));
        }
        a.add("-i"); a.add(src);
        a.add("-map"); a.add("0:v:0");
        // A negative track is clamped to 0, and the trailing "?" makes the mapping optional, so a
        // source without that audio track still gives video-only output.
        a.add("-map"); a.add("0:a:" + Math.max(0, audioTrack) + "?");
        a.add("-sn");
        a.add("-c:v"); a.add("copy");
        // Tags HEVC as hvc1 in the MP4 sample entry instead of ffmpeg's default tag.
        if ("hevc".equals(videoCodec)) { a.add("-tag:v"); a.add("hvc1"); }
        a.add("-c:a"); a.add("aac");
        a.add("-b:a"); a.add("192k");
        a.add("-ac"); a.add("2");
        // async=1 lets the resampler stretch, pad or trim audio to follow its timestamps.
        a.add("-af"); a.add("aresample=async=1");
        // empty_moov writes a header without sample tables and frag_keyframe starts fragments at
        // video keyframes, so the MP4 can be written to a non-seekable pipe.
        a.add("-movflags"); a.add("frag_keyframe+empty_moov+default_base_moof+negative_cts_offsets");
        a.add("-f"); a.add("mp4");
        a.add("pipe:1");

        Log.i(TAG, "convert " + src.substring(src.indexOf("/", 8)) + " start=" + fmt(startSeconds)
                + " audio=" + audioTrack);
        Process p = builder(a).start();
        ProcessStream stream = new ProcessStream(p, src);
        // The new stream is registered before the old one is closed; the old close uses
        // two-argument remove, so it cannot unregister its replacement.
        ProcessStream prev = active.put(src, stream);
        if (prev != null) {
            // Only one conversion per source runs at a time; a new one replaces the older.
            Log.i(TAG, "replacing the earlier conversion of the same file");
            prev.close();
        }
        return stream;
    }

    private static final java.util.regex.Pattern PTS =
            java.util.regex.Pattern.compile("pts_time:\\s*([-\\d.]+)");

    /**
     * Where the output will actually start for a seek to {@code targetSeconds}.
     *
     * With {@code -noaccurate_seek} ffmpeg starts from the preceding keyframe, and with
     * {@code -copyts} that frame keeps its source timestamp, so decoding that one frame
     * reports the source time the seek will begin at. Falls back to {@code targetSeconds}.
     */
    double streamStartAt(String src, double targetSeconds) {
        // Matches open, which does not seek for a non-positive start.
        if (targetSeconds <= 0) return 0;
        try {
            // Decodes a single video frame with its source timestamp kept; showinfo prints its
            // pts_time and the null muxer discards the output.
            Process p = builder(args("-hide_banner", "-copyts", "-noaccurate_seek",
                    "-ss", fmt(targetSeconds), "-i", src, "-map", "0:v:0",
                    "-frames:v", "1", "-vf", "showinfo", "-an", "-f", "null", "-"))
                    .redirectErrorStream(true).start();
            // Watchdog kills the child after 15 s so readAll cannot block forever; as a daemon
            // thread it does not keep the VM alive.
            Thread timeout = new Thread(() -> { if (!waitFor(p, 15000)) kill(p); }, "ffmpeg-keyframe-timeout");
            timeout.setDaemon(true);
            timeout.start();
            String log = new String(readAll(p.getInputStream(), 256 * 1024), StandardCharsets.UTF_8);
            // The child may still be running if readAll stopped at its 256 KB cap.
            kill(p);
            java.util.regex.Matcher m = PTS.matcher(log);
            if (m.find()) {
                double pts = Double.parseDouble(m.group(1));
                // Only times from 0 to target plus 0.5 s are accepted: for a target of 30, 28.4 is
                // returned, while 31 falls back to 30.
                if (!Double.isNaN(pts) && pts >= 0 && pts <= targetSeconds + 0.5) return pts;
            }
        } catch (Exception e) {
            Log.w(TAG, "keyframe lookup failed: " + e);
        }
        return targetSeconds;
    }

    private static String fmt(double s) {
        return String.format(java.util.Locale.ROOT, "%.3f", s);
    }

    /** Owns a process and its output; closing it stops the ffmpeg it spawned. */
    private final class ProcessStream extends InputStream {
        private final Process proc;
        private final InputStream out;
        private final String key;
        /**
         * Holds at most the last 4000 characters of ffmpeg's stderr, for logging on close.
         */
        private final StringBuilder err = new StringBuilder();
        private volatile boolean closed;
        private final long began = System.currentTimeMillis();
        private long bytes;

        ProcessStream(Process proc, String key) {
            this.proc = proc;
            this.out = proc.getInputStream();
            this.key = key;
            // Drains stderr on its own thread so the child cannot stall on a full stderr pipe
            // while stdout is being read.
            Thread t = new Thread(() -> {
                try (InputStream e = proc.getErrorStream()) {
                    byte[] b = new byte[1024];
                    int n;
                    while ((n = e.read(b)) > 0) {
                        synchronized (err) {
                            err.append(new String(b, 0, n, StandardCharsets.UTF_8));
                            if (err.length() > 4000) err.delete(0, err.length() - 4000);
                        }
                    }
                } catch (IOException ignored) {}
            }, "ffmpeg-stderr");
            t.setDaemon(true);
            t.start();
        }

        @Override public int read() throws IOException {
            byte[] b = new byte[1];
            // A return of 0 from the bulk read is treated as end of stream; a byte is returned
            // unsigned, from 0 to 255.
            return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (closed) return -1;
            try {
                int n = out.read(b, off, len);
                if (n > 0) {
                    // Logs startup latency on the first chunk only.
                    if (bytes == 0) Log.i(TAG, "first output after " + (System.currentTimeMillis() - began) + " ms");
                    bytes += n;
                }
                return n;
            } catch (IOException e) {
                // close from another thread makes a pending read fail, and that is reported as end
                // of stream.
                if (closed) return -1; // we closed it on purpose, not a failure
                throw e;
            }
        }

        @Override public void close() {
            // closed is set first so concurrent readers return -1 instead of failing once the
            // process is killed; later calls do nothing.
            if (closed) return;
            closed = true;
            active.remove(key, this);
            kill(proc);
            try { out.close(); } catch (IOException ignored) {}
            String msg;
            // Snapshot under the lock, since the stderr thread may still be appending.
            synchronized (err) { msg = err.toString().trim(); }
            Log.i(TAG, "conversion closed after " + (System.currentTimeMillis() - began) + " ms, " + bytes + " bytes");
            if (!msg.isEmpty()) Log.w(TAG, "ffmpeg: " + msg);
        }
    }
}
