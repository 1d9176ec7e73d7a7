package com.tellalix.app;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container metadata probe: reads just enough of a Matroska/WebM or MP4 header
 * (AVI is only recognised) to find the video codec, the audio tracks and the
 * duration, and turns that into the JSON verdict built by {@link #toJson}.
 *
 * <p>Input is any {@link Source}, read on demand at a byte offset. A moov atom
 * outside the initial window is fetched on its own (16 MiB cap); a probe that
 * can't reach the track list leaves {@code complete} false instead of throwing.
 */
final class MediaProbe {

    private MediaProbe() {}

    /** Opens a stream on the media at a byte offset; a short read is the end of the file. */
    interface Source {
        InputStream open(long offset) throws IOException;
    }

    /** A decoded audio track. {@code ord} is its position in file order. */
    static final class Track {
        int ord;
        String codec = "";  // canonical name (aac, ac3, eac3, dts, truehd, …, else the lowercased raw tag)
        String raw = "";    // raw tag (Matroska CodecID / MP4 sample-entry type)
        String lang = "";
        String title = "";
        int channels;       // 0 if unknown
        boolean isDefault;
    }

    /** What the probe found. {@code complete} stays false if no Tracks element or moov could be read. */
    static final class Result {
        boolean complete;
        double duration;     // seconds
        String container = "";
        String video = "";   // canonical name; empty when no video stream was found
        int width, height;   // 0 if unknown
        final List<Track> audio = new ArrayList<>();

        /**
         * The first track flagged default wins, else the first in file order; null only when there
         * are no audio tracks.
         */
        Track primary() {
            for (Track t : audio) {
                if (t.isDefault) return t;
            }
            return audio.isEmpty() ? null : audio.get(0);
        }
    }

    // Audio codecs always treated as playable.
    private static final Set<String> ALWAYS = new HashSet<>(Arrays.asList(
            "aac", "mp3", "opus", "vorbis", "flac", "pcm"));

    /** Extra audio codecs reported as playable via {@link #setReportedAudio}, on top of {@link #ALWAYS}. */
    private static volatile Set<String> reported = new HashSet<>();

    static boolean audioPlayable(String codec) {
        return ALWAYS.contains(codec) || reported.contains(codec);
    }

    /** Human label for the source-audio warning shown in the player. */
    static String audioLabel(String codec) {
        switch (codec) {
            case "dts":   return "DTS";
            case "truehd": return "TrueHD";
            case "eac3":  return "E-AC3 (Dolby Digital Plus)";
            case "ac3":   return "AC3 (Dolby Digital)";
            case "wma":   return "WMA";
            case "mp2":   return "MP2";
            default:      return codec.isEmpty() ? "unknown" : codec.toUpperCase(Locale.ROOT);
        }
    }

    /** Replaces the set of extra audio codecs counted as playable by {@link #audioPlayable}. */
    static void setReportedAudio(Set<String> codecs) {
        // The volatile field is swapped whole; callers must not change the passed set afterwards,
        // as audioPlayable reads it without locking.
        reported = codecs;
    }

    /**
     * Whether any decoder on this device handles the codec's MIME type.
     * Unknown codecs return false.
     */
    static boolean deviceHasDecoder(String codec) {
        String mime;
        switch (codec) {
            case "aac":    mime = MediaFormat.MIMETYPE_AUDIO_AAC; break;
            case "mp3":    mime = MediaFormat.MIMETYPE_AUDIO_MPEG; break;
            case "opus":   mime = MediaFormat.MIMETYPE_AUDIO_OPUS; break;
            case "flac":   mime = MediaFormat.MIMETYPE_AUDIO_FLAC; break;
            case "vorbis": mime = MediaFormat.MIMETYPE_AUDIO_VORBIS; break;
            case "ac3":    mime = MediaFormat.MIMETYPE_AUDIO_AC3; break;
            case "eac3":   mime = MediaFormat.MIMETYPE_AUDIO_EAC3; break;
            case "truehd": mime = "audio/true-hd"; break;
            case "dts":    mime = "audio/vnd.dts"; break;
            default:       return false;
        }
        try {
            // Only decoders count; any failure building or querying the list falls through to
            // false.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String t : info.getSupportedTypes()) {
                    if (t.equalsIgnoreCase(mime)) return true;
                }
            }
        } catch (Throwable ignored) {
            // No usable codec list: report no decoder.
        }
        return false;
    }

    /** Same as {@link #toJson(Result, boolean)} for a file that isn't being converted. */
    static JSONObject toJson(Result r) throws JSONException {
        return toJson(r, false);
    }

    /**
     * The JSON verdict: the file's facts ({@code duration}, {@code video},
     * {@code audio}, {@code container}), the {@code direct}/{@code converted} flags,
     * the audio track list and, for an audio track this phone can't play, a
     * {@code warning}.
     *
     * @param converting whether the file is being converted; with unplayable audio
     *                   this sets {@code converted}, and it adds the
     *                   {@code audioTracks} copy of the track list.
     */
    static JSONObject toJson(Result r, boolean converting) throws JSONException {
        JSONObject out = new JSONObject();
        Track primary = r.primary();
        final String ac = primary != null ? primary.codec : "";
        out.put("duration", r.duration);
        out.put("video", r.video);
        out.put("audio", ac);
        out.put("container", r.container);
        // A file without any audio track counts as playable.
        boolean ok = primary == null || audioPlayable(ac);
        // When the probe did not reach the track list, the audio is unknown rather than absent and
        // is still treated as playable so nothing is converted on a guess.
        if (primary == null && !r.complete) {
            ok = true;
        }
        // direct and converted are exact opposites; conversion is reported only when the caller is
        // converting and the primary audio isn't playable.
        out.put("direct", !(converting && !ok));
        out.put("converted", converting && !ok);
        out.put("probed", r.complete);
        // Every audio track, with the file-order index; `audioTracks` mirrors the
        // same array on conversions only.
        JSONArray tracks = new JSONArray();
        for (Track t : r.audio) {
            JSONObject tj = new JSONObject();
            tj.put("ord", t.ord);
            tj.put("codec", t.codec);
            tj.put("raw", t.raw);
            tj.put("lang", t.lang);
            tj.put("title", t.title);
            tj.put("channels", t.channels);
            tj.put("default", t.isDefault);
            tracks.put(tj);
        }
        out.put("audioStreams", tracks);
        if (converting) {
            // The same JSONArray instance is put under both keys, so both serialize identically.
            out.put("audioTracks", tracks);
        }
        out.put("audioPlayable", ok);
        if (primary != null) {
            // Whether an on-device decoder exists for the chosen track.
            out.put("audioDecoder", deviceHasDecoder(ac));
            // The warning appears only when the file plays as is with audio that isn't playable; a
            // converted file gets none.
            if (!ok && !converting) {
                out.put("warning", "The audio in this video (" + audioLabel(ac)
                        + ") can't be played on this phone, so it may be silent.");
            }
        }
        return out;
    }

    /** Initial window read from the file's head. */
    private static final int HEAD = 256 * 1024;   // first pass
    private static final int HEAD_MAX = 3 * 1024 * 1024;  // retry ceiling
    private static final int MOOV_MAX = 16 * 1024 * 1024; // MP4 moov fetch cap

    /**
     * Probe the file behind {@code src}. {@code path} is only used to pick a
     * container by extension when no recognisable signature is found. A short or
     * exotic file just leaves {@code complete} false; {@link IOException} comes
     * from reading the source.
     */
    static Result probe(String path, Source src) throws IOException {
        Result r = new Result();
        byte[] head = readAt(src, 0, HEAD);
        // Fewer than 12 bytes can't hold any of the signatures checked below, so the Result is
        // returned empty with complete false.
        if (head.length < 12) return r;

        if (u8(head, 0) == 0x1A && u8(head, 1) == 0x45 && u8(head, 2) == 0xDF && u8(head, 3) == 0xA3) {
            r.container = "matroska";
            int needed = parseMatroska(head, head.length, r);
            // A second pass happens only once and only up to HEAD_MAX; the extra 1024 bytes cover
            // the next element's header after the needed span. The Result is reused, so values
            // found in the first pass stay unless overwritten.
            if (!r.complete && needed > head.length && needed <= HEAD_MAX) {
                // Reading from offset 0 again keeps parseMatroska's offsets identical to the first
                // pass.
                head = readAt(src, 0, needed + 1024);
                parseMatroska(head, head.length, r);
            }
        } else if (head.length > 8 && head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') {
            r.container = "mp4";
            parseMp4(head, src, r);
        } else if (head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'A' && head[9] == 'V' && head[10] == 'I') {
            r.container = "avi";
        } else {
            String ext = path == null ? "" : path.toLowerCase(Locale.ROOT);
            r.container = ext.endsWith(".webm") ? "webm" : "";
        }
        return r;
    }

    /** Read up to {@code n} bytes starting at {@code offset}. A short result means end-of-file. */
    private static byte[] readAt(Source src, long offset, int n) throws IOException {
        try (InputStream in = src.open(offset)) {
            // A null stream is treated as a read failure, not as an empty file.
            if (in == null) throw new IOException("Stream not active");
            byte[] buf = new byte[n];
            int got = 0;
            while (got < n) {
                int r = in.read(buf, got, n - got);
                if (r <= 0) break;
                got += r;
            }
            // A short read returns a trimmed copy, so callers can use length as the count of bytes
            // actually available.
            return got == n ? buf : Arrays.copyOf(buf, got);
        }
    }

    // ---- low-level big-endian / EBML readers ----

    private static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    /**
     * Read an EBML variable-length integer at {@code pos}. @param raw keep the
     * length-marker bit (true for element IDs, false for sizes). Sets the consumed
     * byte count in {@code outLen[0]}. Returns -1 on a short read, -2 on the
     * unknown-size sentinel. Handles 1..8 byte forms.
     */
    private static long vint(byte[] b, int pos, int end, boolean raw, int[] outLen) {
        if (pos >= end) return -1;
        int first = u8(b, pos);
        int length = 1;
        int mask = 0x80;
        while (length <= 8 && (first & mask) == 0) {
            length++;
            mask >>= 1;
        }
        // Lengths above 8 bytes (a first byte of 0x00) and forms that would run past end both read
        // as a short read (-1), so callers stop walking instead of skipping bytes they can't
        // measure.
        if (length > 8 || pos + length > end) return -1;

        long value;
        boolean allOnes;
        if (raw) {
            value = first;
            allOnes = false;
        } else {
            value = first & (mask - 1);
            // The unknown-size sentinel is a size whose value bits are all ones; for a 1-byte size
            // 0xFF the value bits are 0x7F, and a 2-byte 0x40 0x00 decodes to 0, not unknown.
            allOnes = (first & (mask - 1)) == (mask - 1);
        }
        for (int i = 1; i < length; i++) {
            int nb = u8(b, pos + i);
            value = (value << 8) | nb;
            if (nb != 0xFF) allOnes = false;
        }
        outLen[0] = length;
        // Only sizes can be unknown; with raw set, allOnes starts false so an ID is never reported
        // as -2.
        if (!raw && allOnes) return -2; // unknown size
        return value;
    }

    private static long uint(byte[] b, int pos, int size) {
        long value = 0;
        // At most 8 bytes are combined, so a longer field keeps its first 8 bytes.
        for (int i = 0; i < size && i < 8; i++) {
            value = (value << 8) | u8(b, pos + i);
        }
        return value;
    }

    private static double flt(byte[] b, int pos, int size) {
        long bits = uint(b, pos, size);
        // Only 4- and 8-byte floats are valid; any other size reads as 0.0.
        if (size == 4) return Float.intBitsToFloat((int) bits);
        if (size == 8) return Double.longBitsToDouble(bits);
        return 0.0;
    }

    private static String str(byte[] b, int pos, int size) {
        int stop = pos + size;
        while (stop > pos && b[stop - 1] == 0) stop--; // strip trailing NULs
        return new String(b, pos, stop - pos, StandardCharsets.UTF_8).trim();
    }

    // ---- Matroska ----

    private static final long ID_SEGMENT = 0x18538067L;
    private static final long ID_CLUSTER = 0x1F43B675L;
    private static final long ID_INFO = 0x1549A966L;
    private static final long ID_TIMESCALE = 0x2AD7B1L;
    private static final long ID_DURATION = 0x4489L;
    private static final long ID_TRACKS = 0x1654AE6BL;
    private static final long ID_ENTRY = 0xAEL;
    private static final long ID_TYPE = 0x83L;
    private static final long ID_CODEC = 0x86L;
    private static final long ID_LANG = 0x22B59CL;
    private static final long ID_LANG_IETF = 0x22B59DL;
    private static final long ID_NAME = 0x536EL;
    private static final long ID_DEFAULT = 0x88L;
    private static final long ID_AUDIO = 0xE1L;
    private static final long ID_CHANNELS = 0x9FL;
    private static final long ID_VIDEO = 0xE0L;
    private static final long ID_PIXEL_WIDTH = 0xB0L;
    private static final long ID_PIXEL_HEIGHT = 0xBAL;

    /**
     * Parse the first {@code limit} bytes of {@code b} (the head window; clusters
     * may follow). Returns the head window size needed to reach an element that
     * runs past the window while {@code Tracks} is still unread, otherwise -1.
     */
    private static int parseMatroska(byte[] b, int limit, Result r) {
        int[] len = new int[1];
        int pos = 0;
        long docId = vint(b, pos, limit, true, len);
        if (docId < 0) return -1;
        pos += len[0];
        long docSize = vint(b, pos, limit, false, len);
        if (docSize < 0) return -1;
        int headerEnd = pos + len[0];
        // The header walk is clamped to what was read, so a docSize far larger than the window
        // can't push pos past the buffer.
        int docEnd = (int) Math.min(limit, headerEnd + docSize);

        pos = headerEnd;
        while (pos < docEnd) {
            long id = vint(b, pos, docEnd, true, len);
            if (id < 0) break;
            pos += len[0];
            long size = vint(b, pos, docEnd, false, len);
            if (size < 0) break;
            pos += len[0];
            // 0x4282 is the DocType child; only a value that lies wholly inside the header is
            // read, and anything but "webm" keeps "matroska".
            if (id == 0x4282L && pos + size <= docEnd) {
                r.container = str(b, pos, (int) size).equals("webm") ? "webm" : "matroska";
            }
            pos = (int) Math.min(docEnd, pos + size);
        }

        // The Segment follows the EBML header.
        pos = docEnd;
        long segmentId = vint(b, pos, limit, true, len);
        if (segmentId != ID_SEGMENT) return -1;
        pos += len[0];
        long segSize = vint(b, pos, limit, false, len);
        // -2 (unknown size) is allowed here; only a short read stops the parse.
        if (segSize == -1) return -1;
        pos += len[0];
        // The segment may have unknown size, so its children are walked to the end of the buffer.
        long scale = 1_000_000;
        double dur = 0;
        boolean infoSeen = false;

        while (pos < limit) {
            long id = vint(b, pos, limit, true, len);
            if (id < 0) break;
            pos += len[0];
            long size = vint(b, pos, limit, false, len);
            if (size == -1) break;
            pos += len[0];
            // A child of unknown size or a Cluster ends the walk, since media data follows and
            // Tracks/Info are expected before it.
            if (id == ID_CLUSTER || size < 0) break;
            long end = pos + size;
            if (id == ID_TRACKS || id == ID_INFO) {
                // Tracks or Info cut by the window end: report the byte count needed so probe can
                // re-read that much and parse again from the start.
                if (end > limit) {
                    return (int) Math.min(Integer.MAX_VALUE, end);
                }
                if (id == ID_TRACKS) {
                    parseTracks(b, pos, (int) end, r);
                    r.complete = true;
                } else {
                    int infoEnd = (int) end;
                    for (int p = pos; p < infoEnd; ) {
                        long cid = vint(b, p, infoEnd, true, len);
                        if (cid < 0) break;
                        p += len[0];
                        long csize = vint(b, p, infoEnd, false, len);
                        if (csize < 0) break;
                        p += len[0];
                        int csz = (int) Math.min(csize, infoEnd - p);
                        if (cid == ID_TIMESCALE) scale = uint(b, p, csz);
                        else if (cid == ID_DURATION) dur = flt(b, p, csz);
                        p += csz;
                    }
                    infoSeen = true;
                }
            }
            // Any other element running past the window: once Tracks are parsed there is nothing
            // more to gain, otherwise ask for a larger window to reach a later Tracks.
            if (end > limit) {
                if (r.complete) break;
                return (int) Math.min(Integer.MAX_VALUE, end);
            }
            pos = (int) end;
        }
        // Duration is in TimestampScale units (ns per tick, default 1,000,000): 5400000.0 ticks at
        // the default scale give 5400 seconds.
        if (infoSeen || dur > 0) {
            r.duration = dur * scale / 1_000_000_000.0;
        }
        return -1;
    }

    private static void parseTracks(byte[] b, int pos, int end, Result r) {
        int[] len = new int[1];
        while (pos < end) {
            long id = vint(b, pos, end, true, len);
            if (id < 0) return;
            pos += len[0];
            long size = vint(b, pos, end, false, len);
            if (size < 0) return;
            pos += len[0];
            int entryEnd = (int) Math.min(end, pos + size);
            if (id == ID_ENTRY) parseTrackEntry(b, pos, entryEnd, r);
            pos = entryEnd;
        }
    }

    private static void parseTrackEntry(byte[] b, int pos, int end, Result r) {
        long type = 0;
        String codec = "";
        String lang = "";
        String langIetf = "";
        String name = "";
        // Matroska's FlagDefault defaults to 1, so a track without the element counts as default.
        boolean isDefault = true;
        int channels = 0, width = 0, height = 0;
        int[] len = new int[1];
        while (pos < end) {
            long id = vint(b, pos, end, true, len);
            if (id < 0) break;
            pos += len[0];
            long size = vint(b, pos, end, false, len);
            if (size < 0) break;
            pos += len[0];
            // Element sizes are clamped to the entry end so a bad size can't read past the
            // TrackEntry.
            int esize = (int) Math.min(size, end - pos);

            if (id == ID_TYPE) type = uint(b, pos, esize);
            else if (id == ID_CODEC) codec = str(b, pos, esize);
            else if (id == ID_LANG) lang = str(b, pos, esize);
            else if (id == ID_LANG_IETF) langIetf = str(b, pos, esize);
            else if (id == ID_NAME) name = str(b, pos, esize);
            else if (id == ID_DEFAULT) isDefault = uint(b, pos, esize) != 0;
            else if (id == ID_AUDIO || id == ID_VIDEO) {
                for (int p = pos, last = pos + esize; p < last; ) {
                    long cid = vint(b, p, last, true, len);
                    if (cid < 0) break;
                    p += len[0];
                    long csize = vint(b, p, last, false, len);
                    if (csize < 0) break;
                    p += len[0];
                    int csz = (int) Math.min(csize, last - p);

                    if (id == ID_AUDIO && cid == ID_CHANNELS) channels = (int) uint(b, p, csz);
                    if (id == ID_VIDEO && cid == ID_PIXEL_WIDTH) width = (int) uint(b, p, csz);
                    if (id == ID_VIDEO && cid == ID_PIXEL_HEIGHT) height = (int) uint(b, p, csz);
                    p += csz;
                }
            }
            pos = pos + esize;
        }
        // Track type 2 is audio and 1 is video; only the first video track is kept.
        if (type == 2) {
            Track t = new Track();
            // ord is assigned before add, so it equals the track's index in r.audio.
            t.ord = r.audio.size();
            t.raw = codec;
            t.codec = matroskaAudio(codec);
            // The legacy language wins unless it is missing or "und", then the IETF tag is used; a
            // result of "und" becomes empty.
            String language = !lang.isEmpty() && !lang.equals("und") ? lang : langIetf;
            t.lang = language.equals("und") ? "" : language;
            t.title = name;
            t.channels = channels;
            t.isDefault = isDefault;
            r.audio.add(t);
        } else if (type == 1 && r.video.isEmpty()) {
            r.video = matroskaVideo(codec);
            r.width = width;
            r.height = height;
        }
    }

    static String matroskaAudio(String cid) {
        String upper = cid.toUpperCase(Locale.ROOT);
        if (upper.startsWith("A_AAC")) return "aac";
        if (upper.equals("A_EAC3")) return "eac3";
        if (upper.startsWith("A_AC3")) return "ac3";
        if (upper.startsWith("A_DTS")) return "dts";
        if (upper.equals("A_TRUEHD")) return "truehd";
        if (upper.equals("A_MLP")) return "mlp";
        if (upper.equals("A_OPUS")) return "opus";
        if (upper.equals("A_VORBIS")) return "vorbis";
        if (upper.equals("A_FLAC")) return "flac";
        if (upper.equals("A_MPEG/L3")) return "mp3";
        if (upper.startsWith("A_MPEG/L")) return "mp2";
        if (upper.startsWith("A_PCM")) return "pcm";
        if (upper.startsWith("A_MS/ACM")) return "wma";
        if (upper.startsWith("A_")) return upper.substring(2).toLowerCase(Locale.ROOT);
        return upper.toLowerCase(Locale.ROOT);
    }

    static String matroskaVideo(String cid) {
        String upper = cid.toUpperCase(Locale.ROOT);
        if (upper.equals("V_MPEG4/ISO/AVC")) return "h264";
        if (upper.equals("V_MPEGH/ISO/HEVC")) return "hevc";
        if (upper.equals("V_VP9")) return "vp9";
        if (upper.equals("V_VP8")) return "vp8";
        if (upper.equals("V_AV1")) return "av1";
        if (upper.startsWith("V_MPEG4/ISO/")) return "mpeg4";
        if (upper.startsWith("V_")) return upper.substring(2).toLowerCase(Locale.ROOT);
        return upper.toLowerCase(Locale.ROOT);
    }

    // ---- MP4 / ISO BMFF ----

    /** Walk top-level MP4 boxes from offset 0, fetching the moov body directly if it isn't in the head. */
    private static void parseMp4(byte[] head, Source src, Result r) throws IOException {
        long off = 0;
        // At most 24 top-level boxes are visited before giving up, bounding the number of reads on
        // odd files.
        for (int i = 0; i < 24; i++) {
            byte[] hdrBuf = off + 16 <= head.length
                    ? Arrays.copyOfRange(head, (int) off, (int) off + 16)
                    : readAt(src, off, 16);
            if (hdrBuf.length < 8) return;
            long size = uint(hdrBuf, 0, 4);
            String type = new String(hdrBuf, 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            // A 32-bit size of 1 means the real 64-bit size follows the type; without 16 header
            // bytes the 1 stays and the box is rejected below as smaller than its header.
            if (size == 1 && hdrBuf.length >= 16) {
                size = uint(hdrBuf, 8, 8);
                header = 16;
            }
            // Size 0 (box runs to end of file) and sizes that would overflow the offset stop the
            // walk.
            if (size == 0) return;
            if (size < header || size > Long.MAX_VALUE - off) return;

            if (type.equals("moov")) {
                // A moov over MOOV_MAX is skipped entirely, leaving complete false.
                if (size < header || size > MOOV_MAX) return;
                byte[] body;
                if (off + size <= head.length) {
                    body = Arrays.copyOfRange(head, (int) off + header, (int) (off + size));
                } else {
                    // Reading from off + header gives the body only, matching the copy from head,
                    // so parseMoov always sees child boxes at offset 0.
                    body = readAt(src, off + header, (int) (size - header)); // exact moov, large or not
                }
                parseMoov(body, r);
                r.complete = true;
                return;
            }
            off += size;
        }
    }

    private static void parseMoov(byte[] b, Result r) {
        int pos = 0;
        while (pos + 8 <= b.length) {
            long size = uint(b, pos, 4);
            String type = new String(b, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (size < 8) break;
            int body = pos + 8;
            int end = (int) Math.min(b.length, pos + size);
            if (type.equals("mvhd")) {
                if (body < end) {
                    int ver = u8(b, body);
                    // mvhd version 1 has 64-bit creation and modification times (16 bytes) and
                    // version 0 has 32-bit ones (8 bytes), after the 4-byte version/flags.
                    int p = ver == 1 ? body + 20 : body + 12;
                    if (p + (ver == 1 ? 12 : 8) <= end) {
                        long timescale = uint(b, p, 4);
                        long dur;
                        if (ver == 1) dur = uint(b, p + 4, 8);
                        else dur = uint(b, p + 4, 4);
                        // Duration is ticks over timescale: 270000 ticks at 90 ticks per second
                        // give 3000 seconds.
                        if (timescale > 0) r.duration = dur / (double) timescale;
                    }
                }
            } else if (type.equals("trak")) {
                parseTrak(b, body, end, r);
            }
            pos = end;
        }
    }

    private static void parseTrak(byte[] b, int pos, int end, Result r) {
        String[] handlerLang = new String[]{"", ""};
        String[] sample = new String[]{"", ""};
        int[] channels = new int[1];
        walkTrak(b, pos, end, handlerLang, sample, channels);
        String handler = handlerLang[0];
        String lang = handlerLang[1];
        String type = sample[0];
        String object = sample[1];

        if (handler.equals("soun")) {
            Track t = new Track();
            t.ord = r.audio.size();
            t.raw = type;
            t.codec = mp4Audio(type, object);
            t.lang = lang;
            t.channels = channels[0];
            // MP4 carries no default flag here, so the first audio track is treated as the
            // default.
            t.isDefault = r.audio.isEmpty();
            r.audio.add(t);
        } else if (handler.equals("vide") && r.video.isEmpty()) {
            r.video = mp4Video(type);
        }
    }

    /**
     * Walk a trak's box tree for the handler type, the mdhd language, and the FIRST
     * sample-entry of stsd (its fourcc type + any nested esds object-type), plus the
     * audio sample-entry's channel count. All direct children of the buffer
     * (mdia/minf/stbl are recursed).
     */
    private static void walkTrak(byte[] b, int pos, int end, String[] handlerLang, String[] sample, int[] channels) {
        while (pos + 8 <= end) {
            long size = uint(b, pos, 4);
            String type = new String(b, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (size < 8) return;
            int body = pos + 8;
            int bend = (int) Math.min(end, pos + size);
            switch (type) {
                case "hdlr":
                    // hdlr's handler type sits after version/flags and the 4-byte pre_defined
                    // field.
                    if (body + 12 <= bend) handlerLang[0] = new String(b, body + 8, 4, StandardCharsets.ISO_8859_1);
                    break;
                case "mdhd":
                    // mdhd version 1 puts the language 12 bytes further on, because its times and
                    // duration are 64-bit.
                    int p = body < bend && u8(b, body) == 1 ? body + 32 : body + 20;
                    if (p + 2 <= bend) {
                        // The language is three 5-bit letters, each offset by 0x60: 0x15C7 unpacks
                        // to 'e','n','g'.
                        int packed = (u8(b, p) << 8) | u8(b, p + 1);
                        char[] chars = new char[]{
                                (char) (((packed >> 10) & 0x1F) + 0x60),
                                (char) (((packed >> 5) & 0x1F) + 0x60),
                                (char) ((packed & 0x1F) + 0x60)
                        };
                        handlerLang[1] = new String(chars);
                    }
                    break;
                case "minf":
                case "mdia":
                case "stbl":
                    walkTrak(b, body, bend, handlerLang, sample, channels);
                    break;
                case "stsd":
                    // The first entry follows stsd's version/flags and its 4-byte entry count;
                    // only that entry is read.
                    int entry = body + 8;
                    if (body + 16 <= bend) {
                        long esize = uint(b, entry, 4);
                        sample[0] = new String(b, entry + 4, 4, StandardCharsets.ISO_8859_1);
                        int entryEnd = (int) Math.min(bend, entry + esize);
                        if (entryEnd - entry >= 28) {
                            // In an audio sample entry the channel count sits 16 bytes after the
                            // 8-byte entry header.
                            channels[0] = (u8(b, entry + 8 + 16) << 8) | u8(b, entry + 8 + 17);
                        }
                        sample[1] = esdsObjectType(b, entry, entryEnd);
                    }
                    break;
            }
            pos = bend;
        }
    }

    /** Find an {@code esds} inside a sample entry and return its object-type-indication byte as lowercase hex. */
    private static String esdsObjectType(byte[] b, int entryStart, int entryEnd) {
        // This is a byte scan for the "esds" fourcc; the box body starts 4 bytes after the type,
        // past version/flags.
        for (int i = entryStart; i + 12 < entryEnd; i++) {
            if (b[i] != 'e' || b[i + 1] != 's' || b[i + 2] != 'd' || b[i + 3] != 's') continue;
            int j = i + 8; // skip esds fullbox header
            if (j >= entryEnd || u8(b, j) != 0x03) return "";
            j++;
            while (j < entryEnd && (u8(b, j) & 0x80) != 0) j++;
            j += 4;
            if (j >= entryEnd || u8(b, j) != 0x04) return "";
            j++;
            while (j < entryEnd && (u8(b, j) & 0x80) != 0) j++;
            j++;
            // The byte after the DecoderConfigDescriptor tag and length is the object type
            // indication, given as two lowercase hex digits to match mp4Audio.
            return j < entryEnd ? String.format(Locale.ROOT, "%02x", u8(b, j)) : "";
        }
        return "";
    }

    /** Canonical audio codec for an MP4 sample-entry fourcc, refined by the esds object type. */
    static String mp4Audio(String fourcc, String objectType) {
        switch (fourcc) {
            case "mp4a": {
                // 0x69 and 0x6B are MPEG audio object types, both mapped to mp3.
                if (objectType.equals("69") || objectType.equals("6b")) return "mp3";
                if (objectType.equals("a5")) return "ac3";
                if (objectType.equals("a6")) return "eac3";
                if (objectType.equals("a9")) return "dts";
                // An mp4a with an unrecognised or absent object type is taken as AAC.
                return "aac";
            }
            case "ac-3":   return "ac3";
            case "ec-3":   return "eac3";
            case "mlpa":   return "truehd"; // TrueHD carrier
            case "dtsc": case "dtsh": case "dtsl": case "dtse": return "dts";
            case ".mp3":   return "mp3";
            case "Opus":   return "opus";
            case "fLaC":   return "flac";
            case "twos": case "sowt": case "in24": case "in32":
            case "fl32": case "fl64": case "lpcm": return "pcm";
            case "alac":   return "alac";
            default:       return fourcc.toLowerCase(Locale.ROOT).trim();
        }
    }

    /** Canonical video codec for an MP4 sample-entry fourcc (matches Matroska's names). */
    static String mp4Video(String fourcc) {
        switch (fourcc) {
            case "avc1": case "avc3": return "h264";
            case "hev1": case "hvc1": return "hevc";
            case "vp09":              return "vp9";
            case "av01":              return "av1";
            case "mp4v":              return "mpeg4";
            default:                  return fourcc.toLowerCase(Locale.ROOT).trim();
        }
    }
}
