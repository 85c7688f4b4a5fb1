/*
 * Performs one tick of the progress display: copies the service position into the seek bar and the
 * time label. While the service plays, it reposts itself one second later, so the loop stops by
 * itself once playback stops.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

final class ProgressUpdateRunnable implements Runnable {
    final Audio103399 audio;

    ProgressUpdateRunnable(Audio103399 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService == null) {
            return;
        }
        if (audio.seekBar == null) {
            return;
        }
        int position = audio.audioService.getPosition();
        // A position of -1 shows 0:00 instead of a formatted time.
        if (position != -1) {
            audio.seekBar.setProgress(position);
            audio.setCurrentTime(TimeFormatter.format(position));
        } else {
            audio.seekBar.setProgress(position);
            audio.setCurrentTime("0:00");
        }
        if (audio.audioService.isPlaying()) {
            // The repost uses the activity's progressRunnable field, and nothing is scheduled when
            // playback isn't running.
            audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
        }
    }
}
