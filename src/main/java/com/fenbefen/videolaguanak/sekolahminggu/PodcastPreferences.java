/*
 * Reads the player type from the app's default shared preferences under PLAYER_TYPE; the class has
 * no instances.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the app's default shared preferences.
 */
final class PodcastPreferences {

	/** Key of the player type: the name of a PlayerType constant. */
	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** How tracks are played; STREAM unless the preference says otherwise. */
	static PlayerType getPlayerType(Context context) {
		// A missing key gives STREAM; a stored string that is not the name of a PlayerType
		// constant makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
