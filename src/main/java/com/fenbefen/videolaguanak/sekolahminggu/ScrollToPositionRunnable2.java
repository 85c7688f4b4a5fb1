/*
 * Scrolls the track-info scroll view to trackInfoScrollY, read when the runnable runs rather than
 * when it is built.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final Audio60022 owner;
    final ScrollView scrollView;

    ScrollToPositionRunnable2(Audio60022 audio, ScrollView scrollview) {
        owner = audio;
        scrollView = scrollview;
    }

    public final void run() {
        scrollView.scrollTo(0, owner.trackInfoScrollY);
    }
}
