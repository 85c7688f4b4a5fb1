/*
 * Clears the activity's showingTrackInfo flag when this dialog is cancelled, for example by a back
 * press.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio103399 audio;

    DialogCancelListener(Audio103399 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
