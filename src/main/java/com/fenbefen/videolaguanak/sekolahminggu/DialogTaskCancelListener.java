/*
 * When the dialog is cancelled, stops the running track-info loader with interruption, forgets the
 * pending item and removes dialog 3.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.DialogInterface;

final class DialogTaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio103399 audio;

    DialogTaskCancelListener(Audio103399 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no loader running the cancel does nothing, and dialog 3 is left alone.
        if (audio.trackInfoLoader != null) {
            audio.trackInfoLoader.cancel(true);
            audio.pendingItem = null;
            audio.trackInfoLoader = null;
            audio.removeDialog(3);
        }
    }
}
