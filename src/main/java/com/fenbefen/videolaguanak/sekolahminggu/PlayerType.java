/*
 * PodcastPreferences stores one of these by name and reads it back with valueOf; isStream tells
 * the two apart.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * How a track is played: as a live stream, or as a file (an asset or a remote file).
 */
public enum PlayerType {
	STREAM, FILE;

	/** True for a live stream. */
	public boolean isStream() {
		return this == STREAM;
	}
}
