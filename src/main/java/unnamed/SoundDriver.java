package unnamed;

/**
 * Front of the shared SoundTrack. Display2 queues a sound by writing pendingId and pendingLoops,
 * and the UpdateThread started here plays it within 100 ms, off the game thread.
 */
public final class SoundDriver {
    /**
     * Static so that isBusy works without a reference. It stays null until a SoundDriver is built,
     * and isBusy is false until then.
     */
    static SoundDriver instance;
    static SoundTrack track;
    // UpdateThread loops while this is set; nothing clears it, since stop() runs at every level
    // start.
    volatile boolean running;
    // resource id waiting to be played, -1 for none
    volatile int pendingId;
    // MMAPI loop count for pendingId: 1 once, -1 forever
    volatile int pendingLoops;
    // the last id UpdateThread started
    volatile int currentId;

    SoundDriver(final Display2 display) {
        instance = this;
        track = SoundTrack.getInstance();
        running = true;
        pendingId = -1;
        pendingLoops = 1;
        currentId = -1;
        // The thread starts only after every field is set, so its first look finds nothing queued.
        new UpdateThread(this).start();
    }

    /**
     * Drops the queued sound and stops the one playing.
     */
    final void stop() {
        pendingId = -1;
        track.stopCurrent();
    }

    /**
     * Stops the looping sound 16 (started with loops -1) if it is the one playing.
     */
    final void halt() {
        // Sound 16 is the one queued to loop, so no other sound is cut short here.
        if (track.currentId == 16) {
            track.stopAll();
        }
    }

    /**
     * Volume 0 to 100, also applied to the sound playing.
     */
    final void setVolume(final int volume) {
        track.setVolume(volume);
    }

    /**
     * Turning sound off also stops the one playing.
     */
    final void setEnabled(final boolean enabled) {
        track.setEnabled(enabled);
    }

    final boolean isEnabled() {
        return track.isEnabled();
    }

    /**
     * True while a sound is queued or playing; Display2.playSound then lets only an equal or
     * higher priority replace it.
     */
    static boolean isBusy() {
        return instance != null && (instance.pendingId != -1 || isPlaying());
    }

    /**
     * True while sound resId is queued or playing, e.g. so a tick sound is not restarted every
     * frame.
     */
    final boolean isActive(final int resId) {
        // currentId keeps the last id after its sound ends, so isPlaying has to confirm it.
        return pendingId == resId || (track.currentId == resId && isPlaying());
    }

    /**
     * Preloads sound resId so a later play does not read the pack. Loading replaces the track's
     * player, so nothing is preloaded while a sound is queued or playing. The player load leaves
     * is closed again (nothing would stop it, as no id is current), and the bytes stay cached.
     */
    final void preload(final short resId) {
        if (pendingId != -1 || isPlaying()) {
            return;
        }
        track.load(resId);
        if (track.getCurrentPlayer() != null) {
            // stopCurrent closes the player of the current id, so the loaded id is made current
            // for that one call.
            track.currentId = resId;
            track.stopCurrent();
        }
    }

    /**
     * Queues sound resId to loop until stopped, like music.
     */
    final void queueLoop(final int resId) {
        // The loop count is written before the id, so it is already in place when pendingId shows
        // the new sound.
        pendingLoops = -1;
        pendingId = resId;
    }

    private static boolean isPlaying() {
        try {
            return track.isPlaying();
        }
        catch (RuntimeException ex) {
            return false;
        }
    }
}
