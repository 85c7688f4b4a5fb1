package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Order in which a playlist advances.
 */
public enum ShuffleMode {
	SEQUENTIAL, SHUFFLE
}
