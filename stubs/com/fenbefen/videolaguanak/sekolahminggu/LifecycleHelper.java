// Stand-in for the ad and analytics runtime, which is not part of this project: every call does
// nothing.
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The ad and analytics runtime's hooks into a screen's lifecycle, as the screens call them.
 */
final class LifecycleHelper {

	private LifecycleHelper() {
	}

	static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	static void onStart(Activity activity) {
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
