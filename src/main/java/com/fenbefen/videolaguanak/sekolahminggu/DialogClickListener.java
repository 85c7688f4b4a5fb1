/*
 * Clears showingTrackInfo when any button of the dialog is clicked. Because which is ignored,
 * every button has the same effect.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio103399 audio;

    DialogClickListener(Audio103399 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
