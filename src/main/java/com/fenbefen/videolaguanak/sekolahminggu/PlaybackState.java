/*
 * PlaylistStore saves these by name and reads them back with valueOf, so renaming a constant makes
 * older saved playlists fail to load.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * State of the player and of a playlist that it plays.
 */
public enum PlaybackState {
	Stopped, Preparing, Playing, Paused
}
