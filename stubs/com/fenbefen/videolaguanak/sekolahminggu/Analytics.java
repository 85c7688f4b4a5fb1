// Stand-in for the ad and analytics runtime, which is not part of this project: it does nothing.
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * The analytics runtime's entry point, as the About dialog calls it.
 */
final class Analytics {

	private Analytics() {
	}

	static void initialize() {
	}
}
