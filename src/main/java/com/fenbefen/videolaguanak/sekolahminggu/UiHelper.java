/*
 * A static call a screen makes once its content is set; it looks up the standard list id and
 * changes only that list's cache colour hint.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ListView;

/**
 * Sets up a screen's content layout once it is built.
 */
final class UiHelper {

	private UiHelper() {
	}

	/**
	 * The list is drawn over the screen's background image, so it scrolls without a cache colour
	 * that would hide the image.
	 */
	static void init(Activity activity) {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Screens with no such list are left as they are.
		if (list != null)
			list.setCacheColorHint(Color.TRANSPARENT);
	}
}
