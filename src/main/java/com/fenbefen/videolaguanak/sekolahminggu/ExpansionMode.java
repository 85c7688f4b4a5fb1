/*
 * Chosen when a playlist is built, and only tracks of type "m3u" are affected.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Whether the M3U tracks of a playlist are expanded as soon as it is built (AUTOMATIC) or only on request.
 */
public enum ExpansionMode {
	AUTOMATIC, MANUAL
}
