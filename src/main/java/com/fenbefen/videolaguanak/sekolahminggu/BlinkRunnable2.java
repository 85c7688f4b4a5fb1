package com.fenbefen.videolaguanak.sekolahminggu;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    final Audio60022 owner;

    BlinkRunnable2(Audio60022 audio) {
        owner = audio;
    }

    /**
     * Each run shows or hides timeCurrent by blinkVisible, then flips the flag, so repeated posts
     * make it blink. Does nothing while timeCurrent is null.
     */
    public final void run() {
        if (owner.timeCurrent != null) {
            if (owner.blinkVisible) {
                owner.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                owner.timeCurrent.setVisibility(View.INVISIBLE);
            }
            owner.blinkVisible = !owner.blinkVisible;
        }
    }
}
