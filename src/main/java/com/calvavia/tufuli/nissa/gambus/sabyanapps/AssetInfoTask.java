/*
 * Reads the ID3v2 tag at the start of an asset's stream in the background and hands title, artist,
 * album and year to a listener. doInBackground records an I/O failure in the error field, and
 * onPostExecute reads that field to choose between onInfoFailed and onTrackInfo. readTag walks the
 * tag one 10-byte frame header at a time and decodes only T-frames, through text().
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v2 tags (title, artist, album, year) of a bundled asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;
    private String error;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        try (InputStream in = params[0].createInputStream()) {
            // A stream that does not start with ID3 returns null with error unset, so deliver
            // passes null to onTrackInfo rather than reporting a failure.
            return readTag(in);
        } catch (IOException e) {
            // A stream shorter than the 10-byte header or than the declared tag size makes
            // readFully throw an EOFException, which lands here.
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(listener, error, info);
    }

    /** Hands the listener the tags, or the failure when there is one. */
    static void deliver(TrackInfoListener listener, String error, TrackInfo info) {
        if (error != null) {
            listener.onInfoFailed(error);
        } else {
            listener.onTrackInfo(info);
        }
    }

    /**
     * The tags of an ID3v2.3 or v2.4 header at the start of the stream; null when there is none.
     */
    static TrackInfo readTag(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        int version = header[3];
        // Header bytes 6 to 9 hold the tag size as four 7-bit groups, so the size is at most 2^28
        // - 1 bytes and never negative.
        byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);
        TrackInfo info = new TrackInfo();
        int pos = 0;
        // A zero byte where a frame ID should start marks padding, and the loop also stops once
        // fewer than 10 bytes, one frame header, remain.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            // Version 4 stores frame sizes syncsafe, earlier versions as plain 32-bit big-endian;
            // a big-endian size of 2^31 or more turns negative after the int cast and ends the
            // loop at the size check below.
            int size = version >= 4 ? syncsafe(tag, pos + 4) : (int) bigEndian(tag, pos + 4);
            int start = pos + 10;
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            // Only frames whose ID begins with T are decoded; other frames are stepped over by
            // their size.
            String text = id.startsWith("T") ? text(tag, start, size) : null;
            if ("TIT2".equals(id)) {
                info.title = text;
            } else if ("TPE1".equals(id)) {
                info.artist = text;
            } else if ("TALB".equals(id)) {
                info.album = text;
            } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                // TYER and TDRC both fill the year; when a tag has both, the later frame wins.
                info.year = text;
            }
            pos = start + size;
        }
        return info;
    }

    private static int syncsafe(byte[] b, int at) {
        // Example: bytes 00 00 02 01 give (2 << 7) | 1 = 257; the top bit of each byte is dropped.
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static long bigEndian(byte[] b, int at) {
        return (long) (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /** A text frame: an encoding byte, then the text, perhaps ended by a zero. */
    private static String text(byte[] b, int start, int size) {
        // Indexed by the frame's encoding byte: 0 is ISO-8859-1, 1 is UTF-16 with any byte-order
        // mark honoured, 2 is UTF-16BE and 3 is UTF-8; any other value falls back to ISO-8859-1.
        Charset[] charsets = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE,
                StandardCharsets.UTF_8 };
        int encoding = b[start];
        Charset charset = encoding >= 0 && encoding < charsets.length ? charsets[encoding] : StandardCharsets.ISO_8859_1;
        String text = new String(b, start + 1, size - 1, charset);
        // The text stops at the first NUL: a frame of size 5 holding 00 'A' 'B' 00 00 decodes four
        // bytes as "AB\0\0" and returns AB.
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }
}
