/*
 * Returns one fixed set of action bar display flags, home icon plus title, whatever activity or
 * screen kind it is given.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;

/**
 * The action bar style of a kind of screen, as display options for ThemeHelper.setupActionBar.
 */
final class ActionBarHelper {

	/**
	 * The display options for the screen: the home icon and the title. Every kind of screen the
	 * app has ("list") shows both.
	 */
	int getStyle(Activity activity, String kind) {
		return ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
	}
}
