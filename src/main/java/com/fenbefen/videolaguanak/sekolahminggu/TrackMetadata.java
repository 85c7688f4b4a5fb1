/*
 * Immutable holder of a live stream server's figures and its current song title. Instances come
 * from the package-private constructor and are read through getters. A screen tells a real answer
 * apart from no answer by comparing the instance with empty().
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * A live stream's figures from its server's statistics page. empty() is one shared instance that
 * stands for no figures; the screens compare against it by reference.
 */
public final class TrackMetadata {
    /**
     * All counts are zero and the title is empty. Because screens compare by reference, a
     * separately built all-zero instance would not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * The six ints are positional, so swapping two still compiles. Their order is current, status,
     * peak, max, unique, then bitrate, which differs from the getters' order.
     */
    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** 1 while the server has a source, 0 when it has none. */
    public int getStreamStatus() {
        return streamStatus;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    /** Bitrate in kbit/s. */
    public int getBitrate() {
        return bitrate;
    }
}
