package com.brilaRia.donbigg;

import java.nio.charset.Charset;

/**
 * The tags of a track's file: artist, album and genre, from its ID3v2 tag (text frames TPE1, TALB,
 * TCON). Tags the file lacks are "".
 */
class TrackInfo {
    String artist = "";
    String album = "";
    String genre = "";

    /** The tags of the fetched file, or null where it has no ID3v2 tag. */
    static TrackInfo read(FetchResult result) {
        byte[] data = result.data;
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') return null;
        int version = data[3];
        if (version < 3) return null;
        TrackInfo info = new TrackInfo();
        int end = Math.min(data.length, 10 + syncsafe(data, 6));
        for (int pos = 10; pos + 10 <= end && data[pos] != 0; ) {
            String id = new String(data, pos, 4, Charset.forName("ISO-8859-1"));
            int size = version >= 4 ? syncsafe(data, pos + 4) : (data[pos + 4] & 0xff) << 24
                    | (data[pos + 5] & 0xff) << 16 | (data[pos + 6] & 0xff) << 8 | data[pos + 7] & 0xff;
            pos += 10;
            if (size <= 0 || pos + size > end) break;
            if (id.equals("TPE1")) info.artist = text(data, pos, size);
            else if (id.equals("TALB")) info.album = text(data, pos, size);
            else if (id.equals("TCON")) info.genre = text(data, pos, size);
            pos += size;
        }
        return info;
    }

    private static int syncsafe(byte[] data, int pos) {
        return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7 | data[pos + 3] & 0x7f;
    }

    /** A text frame: an encoding byte, then the text. */
    private static String text(byte[] data, int pos, int size) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = data[pos];
        String charset = encoding >= 0 && encoding < 4 ? charsets[encoding] : charsets[0];
        return new String(data, pos + 1, size - 1, Charset.forName(charset)).replace("\0", "").trim();
    }
}
