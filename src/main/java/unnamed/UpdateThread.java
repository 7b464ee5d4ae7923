package unnamed;

final class UpdateThread extends Thread {

    private final SoundDriver owner;

	UpdateThread(SoundDriver driver) {
        owner = driver;
    }

	/**
	 * Runs the queued track request on this thread. play's stop, load and start are kept off the
	 * caller's thread.
	 */
	public final synchronized void run() {

		while (owner.running) {
            int id = owner.pendingId;
            if (id != -1) {
				SoundDriver.track.setLoopCount( owner.pendingLoops);
				SoundDriver.track.play( id);
                owner.currentId =  id;
				// Only the newest request counts. Requests made within the 100 ms gap overwrite
				// each other, and one made while this one started stays queued for the next pass.
				if (owner.pendingId == id) owner.pendingId = -1;
            }

            Thread.yield();

            try {sleep(100L); }
            catch (InterruptedException ex ) {}
        }
    }
}
