/*
 * Static, stateless helpers the screens share for their action bar and options menu. getThemeId
 * reads the theme from the manifest, and the styling calls take that id to set the title, display
 * options and background. handleOptionsItem routes menu picks, so all calls can come in any order.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' theme and action bar: the theme they use, the app title the action bar shows, and
 * the items of the default options menu.
 */
final class ThemeHelper {

	private ThemeHelper() {
	}

	/** The theme of the application, as the manifest sets it. */
	static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * Sets the action bar's display options (as ActionBarHelper.getStyle gives them), with the
	 * home icon as an "up" button or not.
	 */
	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int displayOptions) {
		// The OR adds the up bit to the given options and never clears one; with homeAsUp false
		// the options pass through unchanged.
		actionBar.setDisplayOptions(homeAsUp ? (displayOptions | ActionBar.DISPLAY_HOME_AS_UP) : displayOptions);
	}

	/** Shows the app title in the action bar. */
	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		actionBar.setTitle(getAppTitle(activity, themeId));
	}

	/** Gives the action bar the background of the theme's action bar style. */
	static void applyActionBarTheme(ActionBar actionBar, int themeId) {
		// Wrapping the action bar's themed context in themeId makes the lookup resolve against
		// that theme rather than the context's own.
		final Context context = new ContextThemeWrapper(actionBar.getThemedContext(), themeId);
		// Reads only android:background from the style that the theme names as its actionBarStyle.
		final TypedArray style = context.obtainStyledAttributes(null, new int[] { android.R.attr.background },
				android.R.attr.actionBarStyle, 0);
		final Drawable background = style.getDrawable(0);
		style.recycle();
		// With no background in the style, the action bar keeps the one it has.
		if (background != null)
			actionBar.setBackgroundDrawable(background);
	}

	/** The title the screens show for the app (every theme shows the app name). */
	static String getAppTitle(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Handles the items of the default options menu: About shows dialog 0, which the screens
	 * create with AboutDialogFactory.
	 *
	 * @return  true when the item was handled.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
