package com.fenbefen.videolaguanak.sekolahminggu;

import android.widget.SeekBar;

final class SeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    final Audio60026 owner;

    SeekBarListener(Audio60026 audio) {
        owner = audio;
    }

    /**
     * Only user drags act. Seeking happens only when the service plays this playlist, but the time
     * label updates either way.
     */
    public final void onProgressChanged(SeekBar seekbar, int seekbarposition, boolean seekbarfromuser) {
        if (seekbarfromuser && owner.audioService != null) {
            if (owner.isServicePlayingPlaylist()) {
                owner.audioService.seekTo(seekbarposition);
            }
            owner.setCurrentTime(TimeFormatter.format(seekbarposition));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
