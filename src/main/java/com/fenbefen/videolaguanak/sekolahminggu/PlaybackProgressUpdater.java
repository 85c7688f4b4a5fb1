package com.fenbefen.videolaguanak.sekolahminggu;

final class PlaybackProgressUpdater implements Runnable {
    final Audio60026 owner;

    PlaybackProgressUpdater(Audio60026 audio) {
        owner = audio;
    }

    public final void run() {
        if (owner.audioService == null) {
            return;
        }
        if (owner.seekBar != null) {
        	int ap = owner.audioService.getPosition();
        	// A position of -1 still goes to the seek bar, but the label falls back to 0:00.
        	if (ap != -1) {
        		owner.seekBar.setProgress(ap);
        		owner.setCurrentTime(TimeFormatter.format(ap));
        	}
        	else {
        		owner.seekBar.setProgress(ap);
                owner.setCurrentTime("0:00"); //$NON-NLS-1$
        	}

        	// Reposts itself every 1000 ms only while the service is playing; once playback stops
        	// the loop ends.
        	if (owner.audioService.isPlaying()) {
        		owner.seekBar.postDelayed(owner.positionUpdater, 1000);
            }
        }
    }
}
