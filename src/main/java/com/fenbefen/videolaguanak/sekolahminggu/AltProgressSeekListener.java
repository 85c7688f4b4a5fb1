/*
 * Sends the user's drags on the progress bar to Audio60022. The service seeks only when the
 * activity's playlist is the one playing, but the time label always follows the thumb.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.widget.SeekBar;

final class AltProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio60022 audio;

    AltProgressSeekListener(Audio60022 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Changes made by code, such as the periodic progress tick, have fromUser false and are
        // ignored.
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
    }
}
