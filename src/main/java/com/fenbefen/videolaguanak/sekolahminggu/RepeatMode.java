/*
 * Playlist.next() reads it only for moves made with AdvanceMode.AUTOMATIC.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * What playback does after a track ends.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
