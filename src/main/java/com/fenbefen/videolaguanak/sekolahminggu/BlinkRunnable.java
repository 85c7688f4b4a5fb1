/*
 * Performs one step of blinking the current-time label: each run shows or hides it according to
 * blinkVisible and then flips the flag, so repeated runs alternate.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio103399 audio;

    BlinkRunnable(Audio103399 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Does nothing until the label view exists. It does not repost itself, so whatever
        // schedules it controls the blink rate.
        if (audio.timeCurrent != null) {
            if (audio.blinkVisible) {
                audio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrent.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
