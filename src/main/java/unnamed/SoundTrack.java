/*
 * Holds the single sound object with its volume, loop count, on/off switch and a cache of sound
 * bytes keyed by resource id. play stops the current sound, loads the requested one and starts it
 * through protected hooks that do nothing here; PlayerTrack, the class of instance, fills them in.
 * currentId is -1 when no sound is current.
 */
package unnamed;

import java.util.Vector;

public class SoundTrack {
	/**
	 * Declared before instance so that it is already 100 when the instance's constructor copies
	 * it; if the two were swapped, volume would start at 0.
	 */
	private static int defaultVolume = 100;
	private static final SoundTrack instance = new PlayerTrack();
	protected Object currentPlayer;
	protected int volume;
	protected boolean xWavSupported;
	protected int currentId;
	protected int loopCount;
	private boolean enabled;
	private Vector cachedData;
	private Vector cachedIds;

	public static final SoundTrack getInstance() {
		return instance;
	}

	public final void setLoopCount(int count) {
		loopCount = count;
	}

	public void setVolume(int percent) {
		// Scales a percentage by defaultVolume: with 100, setVolume(50) stores 50 and getVolume
		// returns 50.
		volume = (defaultVolume * percent) / 100;
	}

	public final int getVolume() {
		return (volume * 100) / defaultVolume;
	}

	public void load(int resId) {
		// Loading the current id again keeps the current player.
		if (currentId == resId) {
			return;
		}
		byte data[];
		// cachedIds and cachedData are parallel Vectors; each id's bytes are read once through
		// Display2.readBytes and then kept, since no method here removes entries.
		if (cachedIds.contains(new Integer(resId))) {
			data = (byte[]) cachedData.elementAt(cachedIds.indexOf(new Integer(resId)));
		} else {
			data = Display2.readBytes(resId);
			cachedData.addElement(data);
			cachedIds.addElement(new Integer(resId));
		}
		currentPlayer = createPlayer(data);
	}

	public final void play(int resId) {
		if (enabled) {
			isPlaying();
			stopPlayback(currentId);
			load(resId);
			startPlayback(resId);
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

	public void vibrate(int millis) {
	}

	public final void setEnabled(boolean on) {
		enabled = on;
		if (!on)
			stopCurrent();
	}

	public final boolean isEnabled() {
		return enabled;
	}

	protected SoundTrack() {
		volume = defaultVolume;
		xWavSupported = false;
		currentId = -1;
		loopCount = 1;
		enabled = true;
		new Vector();
		cachedData = new Vector();
		cachedIds = new Vector();
	}

	protected Object createPlayer(byte[] data) {
		return null;
	}

	protected boolean isPlaying() {
		return false;
	}

	protected void startPlayback(int resId) {
	}

	protected final Object getCurrentPlayer() {
		return currentPlayer;
	}

	protected void stopPlayback(int resId) {
	}
}
