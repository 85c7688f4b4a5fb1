/*
 * Periodic task for Audio60022: reads the playback position, sets the seek bar and current-time
 * text, and posts positionUpdater again one second later only while the service reports playing.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

final class ProgressUpdater implements Runnable {
    final Audio60022 owner;

    ProgressUpdater(Audio60022 audio) {
        owner = audio;
    }

    public final void run() {
        if (owner.audioService == null) {
            return;
        }
        if (owner.seekBar != null) {
        	int position = owner.audioService.getPosition();
        	// -1 means no position; the label then reads 0:00.
        	if (position != -1) {
        		owner.seekBar.setProgress(position);
        		owner.setCurrentTime(TimeFormatter.format(position));
        	}
        	else {
        		owner.seekBar.setProgress(position);
        		owner.setCurrentTime("0:00");
        	}

        	if (owner.audioService.isPlaying()) {
        		owner.seekBar.postDelayed(owner.positionUpdater, 1000);
            }
        }
    }
}
