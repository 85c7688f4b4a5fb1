/*
 * Tags each playlist move as user-requested or end-of-track driven.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Why a playlist moves to another track: the user asked (MANUAL) or a track ended (AUTOMATIC).
 */
public enum AdvanceMode {
	MANUAL, AUTOMATIC
}
