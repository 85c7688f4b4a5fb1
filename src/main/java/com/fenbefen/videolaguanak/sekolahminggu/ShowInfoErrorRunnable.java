/*
 * Removes dialog 3 and shows a long toast that the track info could not be read. The activity
 * serves as the toast's context.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.widget.Toast;

final class ShowInfoErrorRunnable implements Runnable {
    final Audio103399 audio;

    ShowInfoErrorRunnable(Audio103399 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
