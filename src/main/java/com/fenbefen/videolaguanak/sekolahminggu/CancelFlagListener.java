/*
 * Dialog cancel listener that clears the owner's showingTrackInfo flag, so a cancelled track-info
 * dialog no longer counts as shown.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener {
    final Audio60022 owner;

    CancelFlagListener(Audio60022 audio) {
        owner = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        owner.showingTrackInfo = false;
    }
}
