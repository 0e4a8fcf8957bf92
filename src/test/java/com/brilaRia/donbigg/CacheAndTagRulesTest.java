/*
 * Checks two rules directly, without a screen or service. The cache test fills an AudioCacheMap of
 * capacity 2 and traces which entry leaves at each insert, whether its file on disk goes with it,
 * and when the eviction listener is told. The tag test builds ID3v2.4 bytes by hand and parses
 * them with TrackInfo.read.
 */
package com.brilaRia.donbigg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules that the cache and the track information rest on. */
@RunWith(RobolectricTestRunner.class)
public class CacheAndTagRulesTest {

    @Test
    public void theCacheDropsItsLeastRecentlyUsedItemAndItsFile() throws Exception {
        // Only the first and third listener arguments are recorded, so each eviction that calls
        // back shows up as "uri ok".
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, ok) -> deleted.add(fromUri + " " + ok));
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        // The path is taken from the map itself, so the file sits exactly where eviction looks for
        // it; mkdirs creates any missing parent folder.
        File file = new File(map.getPath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setStatus("b", CacheItem.Status.READY);
        map.getItem("a");
        // After getItem("a") touches a, the order from oldest is b, a. Adding c evicts b, which
        // was never downloaded, so the listener stays silent.
        map.setStatus("c", CacheItem.Status.READY); // b was used least recently
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());
        // The order is now a, c, so d evicts a: its file is deleted and the listener gets "a
        // true".
        map.setStatus("d", CacheItem.Status.READY);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals("[a true]", deleted.toString());
    }

    /**
     * A frame is a 4-byte id, a 4-byte size counting the text plus its encoding byte, 2 zero flag
     * bytes, the encoding byte, then the text. Only the lowest size byte is set, so texts stay
     * short enough that plain and synchsafe sizes agree.
     */
    private static byte[] frame(String id, int encoding, byte[] text) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(id.getBytes("ISO-8859-1"));
        frame.write(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, (byte) encoding});
        frame.write(text);
        return frame.toByteArray();
    }

    @Test
    public void tagsAreReadFromID3v24InTheirEncodings() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Encoding 1 is UTF-16 with a byte order mark, which Java's "UTF-16" writes; encoding 3 is
        // UTF-8.
        byte[] artist = frame("TPE1", 1, "Zoë".getBytes("UTF-16"));
        byte[] genre = frame("TCON", 3, "Rock".getBytes("UTF-8"));
        // The 10-byte header is "ID3", version 4, revision 0, zero flags, then a 4-byte tag size
        // with only the last byte used.
        file.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (artist.length + genre.length)});
        file.write(artist);
        file.write(genre);
        TrackInfo info = TrackInfo.read(new FetchResult("x", file.toByteArray()));
        assertEquals("Zoë", info.artist);
        // A frame that is absent reads as an empty string, not null.
        assertEquals("", info.album);
        assertEquals("Rock", info.genre);

        // Bytes that do not start with an ID3 header give no TrackInfo at all.
        assertNull(TrackInfo.read(new FetchResult("x", "no tag here".getBytes())));
    }
}
