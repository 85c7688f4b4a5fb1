/*
 * Static helpers only: the private constructor rules out instances, and each call resolves the
 * drawable from the resources when it runs, with no caching.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Shows drawables of the app's resources in image views.
 */
final class ImageHelper {

	private ImageHelper() {
	}

	/** Shows the drawable resource in the view. */
	static void setImage(ImageView view, Resources resources, int resId) {
		view.setImageDrawable(resources.getDrawable(resId));
	}
}
