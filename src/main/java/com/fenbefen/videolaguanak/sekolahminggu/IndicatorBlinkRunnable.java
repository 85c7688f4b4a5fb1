package com.fenbefen.videolaguanak.sekolahminggu;

import android.view.View;

final class IndicatorBlinkRunnable implements Runnable {
    final Audio60026 owner;

    IndicatorBlinkRunnable(Audio60026 audio) {
        owner = audio;
    }

    /**
     * Each run shows or hides currentTimeView by actionPending, then flips the flag, so repeated
     * posts make it blink. Does nothing while the view is null.
     */
    public final void run() {
        boolean z = false;
        if (owner.currentTimeView != null) {
            if (owner.actionPending) {
                owner.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                owner.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audio60026 audio = owner;
            if (!owner.actionPending) {
                z = true;
            }
            audio.actionPending = z;
        }
    }
}
