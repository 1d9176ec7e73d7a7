/*
 * Checks MediaProbe's container rules on hand-built bytes fed from memory through Host.probe:
 * too-short input, naming by header or by file name, and Matroska tracks that lie beyond the first
 * read.
 */
package com.tellalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The container rules that the probe verdict rests on. */
public class MediaProbeTest {

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            // ISO-8859-1 gives one byte per character, and write(int) keeps only an integer's low
            // eight bits.
            if (p instanceof String) out.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
            else if (p instanceof byte[]) out.writeBytes((byte[]) p);
            else out.write((Integer) p);
        }
        return out.toByteArray();
    }

    /** An EBML header of the given DocType. */
    private static byte[] ebml(String docType) {
        // The body is the two-byte DocType ID, a size byte and the text, so its size is the length
        // plus 3; 0x80 marks a one-byte size, so "webm" gives 0x87 and 0x84.
        return bytes(0x1A, 0x45, 0xDF, 0xA3, 0x80 | (docType.length() + 3), 0x42, 0x82, 0x80 | docType.length(), docType);
    }

    @Test
    public void fewerThanTwelveBytesLeaveTheProbeIncomplete() throws Exception {
        // Eleven bytes count as too short, even though they start with the EBML magic.
        MediaProbe.Result r = Host.probe("a.mkv", new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3, 0, 0, 0, 0, 0, 0, 0});
        assertFalse(r.complete);
        assertEquals("", r.container);
    }

    @Test
    public void aviIsOnlyRecognisedAndWebmComesFromItsDocTypeOrName() throws Exception {
        // RIFF, a zero size and the AVI form type name the container but cannot finish the probe.
        MediaProbe.Result avi = Host.probe("a.bin", bytes("RIFF", 0, 0, 0, 0, "AVI LIST"));
        assertEquals("avi", avi.container);
        assertFalse(avi.complete);
        assertEquals("webm", Host.probe("a.bin", bytes(ebml("webm"), new byte[12])).container);
        assertEquals("matroska", Host.probe("a.bin", bytes(ebml("matroska"), new byte[12])).container);
        // With no header to go by, the extension decides, ignoring case, and .mkv alone names no
        // container.
        assertEquals("webm", Host.probe("/b/A.WEBM", new byte[16]).container);
        assertEquals("", Host.probe("a.mkv", new byte[16]).container);
    }

    @Test
    public void matroskaTracksPastTheFirstWindowAreReadOnASecondPass() throws Exception {
        // A 300 KiB Void pushes the Tracks element past the first window.
        int voidSize = 300 * 1024;
        byte[] entry = bytes(0xAE, 0x8D, 0x83, 0x81, 0x02, 0x86, 0x85, "A_AC3", 0x88, 0x81, 0x01);
        byte[] mkv = bytes(ebml("matroska"),
                0x18, 0x53, 0x80, 0x67, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,  // Segment, unknown size
                0xEC, 0x10, voidSize >> 16, (voidSize >> 8) & 0xFF, voidSize & 0xFF, new byte[voidSize],
                0x16, 0x54, 0xAE, 0x6B, 0x80 | entry.length, entry);
        MediaProbe.Result r = Host.probe("a.mkv", mkv);
        assertTrue(r.complete);
        assertEquals(1, r.audio.size());
        assertEquals("ac3", r.audio.get(0).codec);
    }
}
