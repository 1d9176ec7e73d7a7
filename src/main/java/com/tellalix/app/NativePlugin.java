package com.tellalix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

/** The native side the page calls: probes media, reports playable audio, and converts audio. */
@CapacitorPlugin(name = "Native")
public class NativePlugin extends Plugin {

    /** {@code {url}}: the probe verdict of {@link MediaProbe#toJson} for the media at that URL. */
    @PluginMethod
    public void probe(PluginCall call) {
        String url = call.getString("url");
        try {
            // The probe asks for bytes at an offset, and each ask opens a new Range request to the
            // same URL, so it can reach data far past the start of the file.
            MediaProbe.Result r = MediaProbe.probe(url, offset -> openAt(url, offset));
            // Unplayable audio is converted when ffmpeg is there, so the verdict says so.
            boolean converting = Transcoder.get(getContext()).available();
            call.resolve(new JSObject(MediaProbe.toJson(r, converting).toString()));
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** {@code {codecs: [...]}}: the audio codecs the page's player reported it can play. */
    @PluginMethod
    public void setReportedAudio(PluginCall call) {
        try {
            // A missing or non-array codecs gives null here, and toList on it throws, which
            // rejects the call.
            MediaProbe.setReportedAudio(new HashSet<>(call.getArray("codecs").<String>toList()));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * {@code {url, start, audio, video}}: resolves {@code {url, start}}, a loopback URL streaming
     * the media with its audio converted, and the source time that stream really begins at.
     */
    @PluginMethod
    public void convert(PluginCall call) {
        String src = call.getString("url");
        if (src == null) {
            call.reject("url is required");
            return;
        }
        double start = call.getDouble("start", 0.0);
        try {
            JSObject ret = new JSObject();
            // Registering drops any earlier URL for the same source, so only the newest URL is
            // served.
            ret.put("url", TorrentEngine.get(getContext()).conversionUrl(src, start,
                    call.getInt("audio", 0), call.getString("video", "")));
            // This may be earlier than asked: in the tests, asking for 3.0 s gives 2.0 s, the
            // keyframe before it.
            ret.put("start", Transcoder.get(getContext()).streamStartAt(src, start));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** The media at {@code url} from byte {@code offset} on, by an HTTP Range request. */
    private static InputStream openAt(String url, long offset) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // An open-ended range such as bytes=262144- asks for everything from that byte to the end.
        c.setRequestProperty("Range", "bytes=" + offset + "-");
        return c.getInputStream();
    }
}
