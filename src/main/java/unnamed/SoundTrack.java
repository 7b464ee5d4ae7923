package unnamed;

import java.util.Vector;

/**
 * A shared player for a single track, with raw bytes cached by id. This base class is silent, and
 * the shared instance is a PlayerTrack.
 */
public class SoundTrack {
	private static int defaultVolume = 100;
	private static final SoundTrack instance = new PlayerTrack();
	protected Object currentPlayer;
	protected int volume;
	protected boolean supported;
	protected int currentId;
	protected int loopCount;
	private boolean enabled;
	private Vector cachedData;
	private Vector cachedIds;

	public static final SoundTrack getInstance() {
		return instance;
	}

	public final void setLoopCount2(int i) {
		loopCount = i;
	}

	public void setVolume(int i) {
		// Volume is kept scaled by defaultVolume. With the default of 100, the percent passes
		// through unchanged.
		volume = (defaultVolume * i) / 100;
	}

	public final int getVolume() {
		return (volume * 100) / defaultVolume;
	}

	public void load(int i) {
		// Reloading the playing id is skipped, so the live player stays.
		if (currentId == i) {
			return;
		}
		byte abyte0[];
		// Bytes are cached per id and never evicted, so every sound loaded stays in memory.
		if (cachedIds.contains(new Integer(i))) {
			abyte0 = (byte[]) (byte[]) cachedData.elementAt(cachedIds.indexOf(new Integer(i)));
		} else {
			abyte0 = Display2.readBytes(i);
			cachedData.addElement(abyte0);
			cachedIds.addElement(new Integer(i));
		}
		currentPlayer = createPlayer(abyte0);
	}

	public final void play(int i) {
		if (enabled) {
			isPlaying();
			// Stops the current track before the new player replaces currentPlayer. Once replaced,
			// it could no longer be stopped.
			stopPlayback(currentId);
			load(i);
			startPlayback(i);
		}
	}

	public final void stopAll() {
		stopPlayback(16);
	}

	public final void stopCurrent() {
		if (currentId == -1) {
			return;
		} else {
			stopPlayback(currentId);
			return;
		}
	}

	public void vibrate2(int i) {
	}

	public final void setEnabled(boolean flag) {
		enabled = flag;
		if (!flag)
			stopCurrent();
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * currentId -1 means nothing is playing, and the play, stop and volume paths check it.
	 */
	protected SoundTrack() {
		volume = defaultVolume;
		supported = false;
		currentId = -1;
		loopCount = 1;
		enabled = true;
		new Vector();
		cachedData = new Vector();
		cachedIds = new Vector();
	}

	protected Object createPlayer(byte[] abyte0) {
		return null;
	}

	protected boolean isPlaying() {
		return false;
	}

	protected void startPlayback(int i) {
	}

	protected final Object getCurrentPlayer() {
		return currentPlayer;
	}

	protected void stopPlayback(int i) {
	}
}
