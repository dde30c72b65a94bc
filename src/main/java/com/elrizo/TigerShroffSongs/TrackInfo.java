package com.elrizo.TigerShroffSongs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Artist, album and year of a downloaded track, from its ID3v1 tag.
 */
final class TrackInfo {
    private static final int TAG_SIZE = 128;

    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the last 128 bytes of the file. Null when they do not start with "TAG".
     */
    static TrackInfo read(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (file.length() < TAG_SIZE) {
                return null;
            }
            byte[] tag = new byte[TAG_SIZE];
            file.seek(file.length() - TAG_SIZE);
            file.readFully(tag);
            if (!"TAG".equals(field(tag, 0, 3))) {
                return null;
            }
            // After "TAG" come the title (30 bytes), artist (30), album (30) and year (4).
            return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
        }
    }

    private static String field(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
