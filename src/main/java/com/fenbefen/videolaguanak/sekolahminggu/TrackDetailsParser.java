/*
 * Parses an ID3v2 tag from the front of a stream. parse reads the 10-byte header, then exactly the
 * tag's declared size, walks its frames and hands each wanted text frame to text for decoding.
 * syncsafe and bigEndian decode sizes and resync undoes unsynchronisation. The parser keeps no
 * state of its own, so one instance can parse many streams.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the ID3v2 tag (versions 2.2 to 2.4) at the start of a track file: the text frames of title
 * (TIT2/TT2), artist (TPE1/TP1), album (TALB/TAL) and year (TYER/TYE, or the first four characters
 * of TDRC). Only the tag is read from the stream, not the audio after it.
 */
final class TrackDetailsParser {

    /**
     * A file with no ID3v2 tag gives details with empty fields and no tags; otherwise tags names
     * the tag read, e.g. "ID3v2.3".
     */
    TrackDetails parse(InputStream in) throws IOException {
        TrackDetails details = new TrackDetails(this);
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        try {
            // A stream shorter than the 10-byte header ends here with empty details, not an
            // exception.
            data.readFully(header);
        } catch (EOFException e) {
            return details;
        }
        int version = header[3];
        int flags = header[5];
        // Version 2.2 uses the extended-header bit for a compression it never defined.
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 2 || version > 4
                || (version == 2 && (flags & 0x40) != 0)) {
            return details;
        }
        // The declared size leaves out the 10-byte header; if the stream ends first, readFully
        // throws EOFException, which is not caught here and reaches the caller.
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        // Before 2.4 unsynchronisation covers the whole tag; in 2.4 it is undone frame by frame.
        if (version < 4 && (flags & 0x80) != 0) {
            tag = resync(tag, 0, tag.length);
        }
        int pos = 0;
        if ((flags & 0x40) != 0) {
            // Skips the extended header: in 2.3 its big-endian size leaves out its own 4 size
            // bytes, while the 2.4 syncsafe size counts them.
            pos = version == 3 ? 4 + bigEndian(tag, 0, 4) : syncsafe(tag, 0);
        }
        // A 2.2 frame header is a 3-byte ID and a 3-byte size; later versions use a 4-byte ID, a
        // 4-byte size and 2 flag bytes.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        // Compressed, encrypted or grouped frames are skipped.
        int skipFlags = version == 3 ? 0xE0 : 0x4C;
        // Padding (a zero byte where the next frame ID would start) ends the frames.
        while (pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, "ISO-8859-1");
            // In 2.3 a size is plain big-endian and in 2.4 it is syncsafe, so bytes 00 00 01 00
            // mean 256 in a 2.3 frame but 128 in a 2.4 one.
            int size = version == 2 ? bigEndian(tag, pos + 3, 3)
                    : version == 3 ? bigEndian(tag, pos + 4, 4) : syncsafe(tag, pos + 4);
            int frameFlags = version == 2 ? 0 : tag[pos + 9];
            pos += headerLength;
            // A 2.3 size with its top bit set reads as negative; that, or a frame running past the
            // tag, stops the walk and keeps the fields already read.
            if (size < 0 || pos + size > tag.length) {
                break;
            }
            if ((frameFlags & skipFlags) == 0) {
                // In 2.4 a frame is resynchronised when either the tag's flag or the frame's own
                // 0x02 flag is set.
                boolean unsync = version == 4 && ((flags & 0x80) != 0 || (frameFlags & 0x02) != 0);
                byte[] frame = unsync ? resync(tag, pos, pos + size) : Arrays.copyOfRange(tag, pos, pos + size);
                // A 2.4 frame with a data length indicator starts with those four bytes.
                int start = version == 4 && (frameFlags & 0x01) != 0 ? 4 : 0;
                if (id.equals("TIT2") || id.equals("TT2")) {
                    details.title = text(frame, start);
                } else if (id.equals("TPE1") || id.equals("TP1")) {
                    details.artist = text(frame, start);
                } else if (id.equals("TALB") || id.equals("TAL")) {
                    details.album = text(frame, start);
                } else if (id.equals("TYER") || id.equals("TYE")) {
                    details.year = text(frame, start);
                } else if (id.equals("TDRC")) {
                    // A recording time such as "2004-05-06T10:00" gives the year "2004".
                    String time = text(frame, start);
                    details.year = time.length() > 4 ? time.substring(0, 4) : time;
                }
            }
            // Advancing by the declared size, not by the possibly shorter resynchronised copy,
            // keeps pos on the next frame header.
            pos += size;
        }
        // Reached for any valid header, even when no frame was read, so a tag that is all padding
        // still counts as found.
        details.tags.add("ID3v2." + version);
        return details;
    }

    /**
     * The text of a text frame: its first byte names the encoding, the first value (up to a zero
     * character) is returned without surrounding blanks.
     */
    private static String text(byte[] frame, int start) {
        if (frame.length <= start) {
            return "";
        }
        String charset;
        switch (frame[start]) {
            // Java's UTF-16 decoder reads the byte-order mark to choose the byte order; any
            // encoding byte other than 1, 2 or 3 falls back to Latin-1.
            case 1:
                charset = "UTF-16";
                break;
            case 2:
                charset = "UTF-16BE";
                break;
            case 3:
                charset = "UTF-8";
                break;
            default:
                charset = "ISO-8859-1";
                break;
        }
        String value = new String(frame, start + 1, frame.length - start - 1, Charset.forName(charset));
        // Cutting at the first zero character keeps one value when a frame holds several, and
        // drops any trailing zero padding.
        int end = value.indexOf('\0');
        return (end < 0 ? value : value.substring(0, end)).trim();
    }

    /** Four bytes of seven bits each, most significant first. */
    private static int syncsafe(byte[] bytes, int offset) {
        // Each byte gives seven bits with its top bit masked off: bytes 00 00 02 01 give 2 << 7 |
        // 1 = 257.
        return (bytes[offset] & 0x7F) << 21 | (bytes[offset + 1] & 0x7F) << 14
                | (bytes[offset + 2] & 0x7F) << 7 | (bytes[offset + 3] & 0x7F);
    }

    private static int bigEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /** Undoes unsynchronisation: drops each zero byte that follows 0xFF. */
    private static byte[] resync(byte[] bytes, int start, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(end - start);
        for (int i = start; i < end; i++) {
            out.write(bytes[i]);
            // Skipping the zero means advancing i past it; a 0xFF at the end of the range has no
            // next byte to check and is kept.
            if ((bytes[i] & 0xFF) == 0xFF && i + 1 < end && bytes[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }
}
