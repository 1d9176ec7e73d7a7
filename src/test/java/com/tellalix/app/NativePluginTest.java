/*
 * Drives NativePlugin's methods through the bridge that MainActivity builds, on media made by the
 * host's ffmpeg and served over loopback with Range support. Each test gets a fresh activity, a
 * new file server and reset statics, while the media files are made once and reused. The probe and
 * convert helpers go through call, which returns the PluginCall so that tests can read what was
 * resolved or rejected.
 */
package com.tellalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page's calls into NativePlugin, through the bridge that MainActivity creates. */
@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
    private Application app;
    private Bridge bridge;
    private String mkv;

    @Before
    public void setUp() throws Exception {
        app = Host.app();
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        mkv = Host.serve() + Host.twoTracks().getName();
    }

    private PluginCall call(String method, String json) throws Exception {
        // A method that throws escapes as a RuntimeException, while a rejection shows only through
        // getRejected.
        return bridge.call("Native", method, new JSObject(json));
    }

    private JSObject probe(String url) throws Exception {
        PluginCall call = call("probe", new JSONObject().put("url", url).toString());
        assertNull(call.getRejected());
        return call.getResolved();
    }

    @Test
    public void probeReportsTheTracksAndThatAc3IsConverted() throws Exception {
        JSObject verdict = probe(mkv);
        assertEquals("matroska", verdict.getString("container"));
        assertEquals("h264", verdict.getString("video"));
        assertEquals("ac3", verdict.getString("audio"));
        assertEquals(4.0, verdict.getDouble("duration"), 0.1);
        // setUp links ffmpeg, so the verdict has converted set to true and gives no warning.
        assertTrue(verdict.getBoolean("converted"));
        assertFalse(verdict.has("warning"));
        JSONArray tracks = verdict.getJSONArray("audioTracks");
        assertEquals(2, tracks.length());
        assertEquals("eng", tracks.getJSONObject(0).getString("lang"));
        assertEquals("Surround", tracks.getJSONObject(0).getString("title"));
        assertEquals("aac", tracks.getJSONObject(1).getString("codec"));
        assertEquals(1, tracks.getJSONObject(1).getInt("ord"));
    }

    @Test
    public void withoutFfmpegAc3WarnsUntilThePlayerReportsIt() throws Exception {
        // The test needs this file to be new, and while it is present converted is expected to be
        // false.
        assertTrue(new File(app.getFilesDir(), "no-ffmpeg").createNewFile());
        JSObject verdict = probe(mkv);
        assertFalse(verdict.getBoolean("converted"));
        assertTrue(verdict.getString("warning").contains("AC3 (Dolby Digital)"));

        // Host.app empties the reported codecs in setUp, so this report lasts only for this test.
        assertNotNull(call("setReportedAudio", "{\"codecs\": [\"ac3\"]}").getResolved());
        verdict = probe(mkv);
        assertTrue(verdict.getBoolean("audioPlayable"));
        assertFalse(verdict.has("warning"));
    }

    @Test
    public void probeFetchesAnMp4MoovThatFollowsTheMediaData() throws Exception {
        // Lossless video with every frame a keyframe makes the file large, and ffmpeg's mp4 muxer
        // writes moov after the media data by default.
        File mp4 = Host.media("late.mp4", "-c:v", "libx264", "-qp", "0", "-g", "1", "-c:a", "aac", "-f", "mp4");
        byte[] head = java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(mp4.toPath()), 256 * 1024);
        // There is no moov in the first 256 KiB, so the probe must fetch it with a later Range
        // request.
        assertFalse(new String(head, StandardCharsets.ISO_8859_1).contains("moov"));
        JSObject verdict = probe(Host.serve() + mp4.getName());
        assertTrue(verdict.getBoolean("probed"));
        assertEquals("mp4", verdict.getString("container"));
        assertEquals("h264", verdict.getString("video"));
        assertEquals("aac", verdict.getString("audio"));
    }

    @Test
    public void aFailedReadRejectsTheProbe() throws Exception {
        // An empty URL cannot be opened, and the rejection is recorded even when the exception has
        // no message.
        assertNotNull(call("probe", "{\"url\": \"\"}").getRejected());
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Binding a socket and then closing it leaves a loopback port with nothing listening,
            // so connecting to it is refused.
            closed = s.getLocalPort();
        }
        String refused = call("probe", "{\"url\": \"http://127.0.0.1:" + closed + "/a.mkv\"}").getRejected();
        // The rejection carries the connect error's message, which also serves as the failure
        // text.
        assertTrue(refused, refused.contains("refused"));
    }

    @Test
    public void convertStreamsAFragmentedMp4WithAacAudio() throws Exception {
        JSObject first = call("convert", new JSONObject().put("url", mkv).put("start", 0)
                .put("audio", 0).put("video", "h264").toString()).getResolved();
        JSObject second = call("convert", new JSONObject().put("url", mkv).put("start", 0)
                .put("audio", 0).put("video", "h264").toString()).getResolved();
        // The stream begins exactly at 0 seconds, which is the first keyframe.
        assertEquals(0.0, second.getDouble("start"), 0);
        HttpURLConnection player = (HttpURLConnection) new URL(second.getString("url")).openConnection();
        assertEquals("video/mp4", player.getContentType());
        byte[] mp4 = Host.readAll(player.getInputStream());
        assertTrue(new String(mp4, StandardCharsets.ISO_8859_1).contains("moof"));
        MediaProbe.Result r = Host.probe("", mp4);
        assertEquals("h264", r.video);
        assertEquals("aac", r.primary().codec);
        // The second convert of the source replaced the first.
        try {
            // The replaced path is gone from the engine's map, so the server answers 404, which
            // HttpURLConnection throws as FileNotFoundException.
            Host.readAll(new URL(first.getString("url")).openStream());
            throw new AssertionError("the replaced conversion still streams");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void convertStartsAtTheKeyframeBeforeTheAskedTime() throws Exception {
        JSObject ret = call("convert", new JSONObject().put("url", mkv).put("start", 3.0)
                .put("audio", 0).put("video", "h264").toString()).getResolved();
        // twoTracks puts a keyframe every 50 frames, which is 2 s at 25 fps, so an asked start of
        // 3.0 falls back to 2.0.
        assertEquals(2.0, ret.getDouble("start"), 0.05);
    }
}
