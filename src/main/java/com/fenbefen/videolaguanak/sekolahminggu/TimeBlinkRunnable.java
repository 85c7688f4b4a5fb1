/*
 * Runs against the Audio60026 screen's current time label and its blinkVisible flag, both shared
 * with that screen. A run does not post itself again, so the label keeps blinking only while the
 * screen keeps posting it.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.view.View;

final class TimeBlinkRunnable implements Runnable {
    final Audio60026 owner;

    TimeBlinkRunnable(Audio60026 audio) {
        owner = audio;
    }

    /**
     * Each run shows or hides currentTimeView by blinkVisible, then flips the flag, so repeated
     * posts make it blink. Does nothing while the view is null.
     */
    public final void run() {
        if (owner.currentTimeView != null) {
            if (owner.blinkVisible) {
                owner.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                owner.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag flips only when the view exists, so a null view leaves the blink phase as
            // it was.
            owner.blinkVisible = !owner.blinkVisible;
        }
    }
}
