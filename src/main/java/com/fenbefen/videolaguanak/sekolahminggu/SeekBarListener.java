/*
 * Seeks the audio service only for user drags and only when it is playing this screen's playlist;
 * the time label follows the thumb in both cases, so a drag on another playlist changes the label
 * without seeking.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio60026 owner;

    SeekBarListener(Audio60026 audio) {
        owner = audio;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && owner.audioService != null) {
            if (owner.isServicePlayingPlaylist()) {
                owner.audioService.seekTo(progress);
            }
            owner.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
