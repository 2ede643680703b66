/*
 * Parses MP3 tag metadata from an in-memory byte array into an immutable value of four strings.
 * fromBytes passes one four-slot array (title, artist, album, year) first to the ID3v1 reader,
 * then to the ID3v2 reader. Both readers decode and trim through text(). The v2 reader reads its
 * sizes with synchsafe or bigEndian and stops at a frame whose size is zero, negative or runs past
 * the tag.
 */
package com.dev.app.diana.hadda;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The tags of an MP3 file: title, artist, album and year. A tag the file does not hold is "",
 * never null.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from the bytes of a whole MP3 file. The ID3v2 tag at the start (versions 2.3
     * and 2.4: text frames TIT2, TPE1, TALB and TYER, or TDRC whose first four characters are the
     * year) gives each value; the ID3v1 tag in the last 128 bytes gives the values the ID3v2 tag
     * lacks. A file with neither gives four empty strings.
     */
    static TrackInfo fromBytes(byte[] data) {
        // Slot order is title, artist, album, year. ID3v1 must run first: if the calls were
        // swapped, v1 values would overwrite v2 ones.
        String[] tags = {"", "", "", ""};
        readId3v1(data, tags);
        readId3v2(data, tags);
        return new TrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }

    /**
     * ID3v1: "TAG", then title (30 bytes), artist (30), album (30) and year (4), in ISO-8859-1,
     * padded with zeros or spaces.
     */
    private static void readId3v1(byte[] data, String[] tags) {
        // A file shorter than 128 bytes gives a negative start, which is checked before any byte
        // is read.
        int start = data.length - 128;
        if (start < 0 || data[start] != 'T' || data[start + 1] != 'A' || data[start + 2] != 'G') {
            return;
        }
        // The offsets follow the layout: 3 past "TAG", then 3+30 = 33, 33+30 = 63 and 63+30 = 93.
        tags[0] = text(data, start + 3, 30, StandardCharsets.ISO_8859_1);
        tags[1] = text(data, start + 33, 30, StandardCharsets.ISO_8859_1);
        tags[2] = text(data, start + 63, 30, StandardCharsets.ISO_8859_1);
        tags[3] = text(data, start + 93, 4, StandardCharsets.ISO_8859_1);
    }

    /**
     * ID3v2: a ten-byte header ("ID3", version, revision, flags, synchsafe size), an optional
     * extended header, then frames of a four-letter id, a size (synchsafe in 2.4, plain in 2.3),
     * two flag bytes and the body. The frames end at the tag's size or at the zero padding. A text
     * frame's body is an encoding byte then the text; only its first value is kept. Values found
     * here replace the ID3v1 ones; empty ones do not.
     */
    private static void readId3v2(byte[] data, String[] tags) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return;
        }
        int version = data[3];
        // ID3v2.2 has three-letter frame ids and is not read.
        if (version != 3 && version != 4) {
            return;
        }
        // The header's size leaves out its own 10 bytes, hence the 10 +. min stops a truncated
        // file from being read past its end; synchsafe bytes 00 00 02 01 give 257, so frames end
        // at 267.
        int end = Math.min(data.length, 10 + synchsafe(data, 6));
        int pos = 10;
        // Bit 0x40 of the flags byte marks an extended header.
        if ((data[5] & 0x40) != 0) {
            // The 2.4 extended header size counts itself; the 2.3 one does not count its 4 bytes.
            pos += version == 4 ? synchsafe(data, pos) : bigEndian(data, pos) + 4;
        }
        // pos + 10 <= end makes sure a whole frame header fits before its id and size are read.
        while (pos + 10 <= end && data[pos] != 0) {
            String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
            int size = version == 4 ? synchsafe(data, pos + 4) : bigEndian(data, pos + 4);
            int body = pos + 10;
            // Parsing stops at a size that is not positive or runs past the tag, and later frames
            // are dropped; a plain 2.3 size with its top bit set reads negative and stops here.
            if (size <= 0 || body + size > end) {
                break;
            }
            int index;
            switch (id) {
                case "TIT2":
                    index = 0;
                    break;
                case "TPE1":
                    index = 1;
                    break;
                case "TALB":
                    index = 2;
                    break;
                case "TYER":
                case "TDRC":
                    index = 3;
                    break;
                default:
                    index = -1;
                    break;
            }
            // TYER and TDRC share slot 3, so whichever of them comes later with a value wins.
            if (index >= 0) {
                String value = frameText(data, body, size);
                // TDRC holds a timestamp such as "2021-05-01"; its year is the first four
                // characters.
                if (index == 3 && value.length() > 4) {
                    value = value.substring(0, 4);
                }
                if (value.length() > 0) {
                    tags[index] = value;
                }
            }
            // Steps over the header and the body to the next frame.
            pos = body + size;
        }
    }

    /**
     * Encoding byte 0 is ISO-8859-1, 1 UTF-16 with a byte order mark, 2 UTF-16BE and 3 UTF-8.
     */
    private static String frameText(byte[] data, int offset, int length) {
        Charset charset;
        switch (data[offset]) {
            case 1:
                // Java's UTF_16 decoder reads the byte order mark to pick the byte order.
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
                break;
        }
        // The encoding byte is skipped, so the text is the remaining length - 1 bytes.
        return text(data, offset + 1, length - 1, charset);
    }

    /**
     * The text up to its first zero character (a terminator, padding or the separator of further
     * values), without surrounding spaces.
     */
    private static String text(byte[] data, int offset, int length, Charset charset) {
        String text = new String(data, offset, length, charset);
        // The text is decoded before the search, so a two-byte UTF-16 zero is one '\0' character
        // here and is found.
        int zero = text.indexOf('\0');
        return (zero >= 0 ? text.substring(0, zero) : text).trim();
    }

    /**
     * Each byte carries 7 bits and its high bit is ignored: 00 00 01 7F gives 1 × 128 + 127 = 255.
     */
    private static int synchsafe(byte[] data, int offset) {
        return (data[offset] & 0x7f) << 21 | (data[offset + 1] & 0x7f) << 14
                | (data[offset + 2] & 0x7f) << 7 | (data[offset + 3] & 0x7f);
    }

    /**
     * Plain 32-bit big-endian: 00 00 01 00 gives 256.
     */
    private static int bigEndian(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
    }
}
