/*
 * Scrolls the info dialog's scroll view to the saved vertical offset trackInfoScrollY; the
 * horizontal offset is always 0.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio103399 audio;
    final ScrollView view;

    ScrollToPositionRunnable(Audio103399 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
