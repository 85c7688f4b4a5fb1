/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; it touches
 * views, so it must run on the main thread.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {
    final Audio60022 owner;

    ShowTrackErrorRunnable(Audio60022 audio) {
        owner = audio;
    }

    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
