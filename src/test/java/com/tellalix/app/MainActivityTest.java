/*
 * Robolectric tests tying MainActivity's lifecycle to the process-wide TorrentEngine: finishing
 * the activity during a conversion must stop the stream server, its ffmpeg child and the
 * singleton, while recreating the activity must keep the engine.
 */
package com.tellalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Links the host's ffmpeg and clears the statics that earlier tests left.
        app = Host.app();
    }

    @Test
    public void startCreatesTheBridgeWithNativePlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Plugin plugin = activity.getBridge().getPlugin("Native");
        assertTrue(plugin instanceof NativePlugin);
        // The bridge hands each plugin the activity that built it, not the application.
        assertSame(activity, plugin.getContext());
    }

    @Test
    public void leavingTheAppShutsTheEngineAndItsConversions() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TorrentEngine engine = TorrentEngine.get(app);
        // A source that never answers keeps the conversion's ffmpeg running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            JSObject data = new JSObject();
            data.put("url", "http://127.0.0.1:" + silent.getLocalPort() + "/stalled.mkv");
            // Only url is sent, so start, audio and video take their defaults.
            String url = controller.get().getBridge().call("Native", "convert", data).getResolved().getString("url");
            HttpURLConnection player = (HttpURLConnection) new URL(url).openConnection();
            // The headers go out once the conversion stream opens, before any media has been read.
            assertEquals(200, player.getResponseCode());
            // Finds the conversion's ffmpeg among this JVM's children by the source in its command
            // line; get throws if there is none.
            ProcessHandle ffmpeg = ProcessHandle.current().children()
                    .filter(p -> p.info().commandLine().orElse("").contains("stalled.mkv")).findFirst().get();

            // Finishing first marks the destroy as an exit, not a recreation, and the engine is
            // expected to stop only then.
            controller.get().finish();
            controller.pause().stop().destroy();

            // If ffmpeg has not exited after five seconds, this throws and fails the test.
            ffmpeg.onExit().get(5, java.util.concurrent.TimeUnit.SECONDS);
            assertFalse(ffmpeg.isAlive());
            try {
                ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
                fail("the stream server still answers");
            } catch (ConnectException expected) {
            }
            // shutdown cleared the singleton, so get starts a new engine.
            assertNotSame(engine, TorrentEngine.get(app));
        }
    }

    @Test
    public void recreatingTheActivityKeepsTheEngine() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TorrentEngine engine = TorrentEngine.get(app);
        // recreate destroys the activity without finishing it, which must leave the engine alone.
        controller.recreate();
        assertSame(engine, TorrentEngine.get(app));
    }
}
