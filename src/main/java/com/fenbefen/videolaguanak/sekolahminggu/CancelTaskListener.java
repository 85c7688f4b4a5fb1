/*
 * On dialog cancel, stops a running track-info task with interruption, drops the pending item and
 * the task reference, and removes dialog 3; does nothing when no task is set.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio60022 owner;

    CancelTaskListener(Audio60022 audio) {
        owner = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        if (owner.trackInfoTask != null) {
            owner.trackInfoTask.cancel(true);
            owner.pendingItem = null;
            owner.trackInfoTask = null;
            owner.removeDialog(3);
        }
    }
}
