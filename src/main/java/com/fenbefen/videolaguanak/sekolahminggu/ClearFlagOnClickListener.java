/*
 * Button click listener that clears showingTrackInfo on the owner, whichever button was pressed,
 * marking the track-info dialog as no longer shown.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.DialogInterface;

final class ClearFlagOnClickListener implements DialogInterface.OnClickListener {
    final Audio60022 owner;

    ClearFlagOnClickListener(Audio60022 audio) {
        owner = audio;
    }

    public final void onClick(DialogInterface dialog, int which) {
        owner.showingTrackInfo = false;
    }
}
