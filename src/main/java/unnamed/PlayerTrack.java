/*
 * Plays sounds through the MIDP media API as the concrete SoundTrack. createPlayer builds a Player
 * from the cached bytes, load realizes and prefetches it, and startPlayback sets the loop count,
 * rewinds, starts the player and applies the volume. stopPlayback releases the player and sets
 * currentId back to -1.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class PlayerTrack extends SoundTrack {
	PlayerTrack() {
		// Passing null lists the content types for all protocols; the x-wav flag picks the WAV
		// content type used by createPlayer.
		String types[] = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < types.length; i++) {
			if (types[i].equals("audio/x-wav")) {
				xWavSupported = true;
				return;
			}
		}
	}

	public final void setVolume(int percent) {
		super.setVolume(percent);
		if (currentId == -1) {
			return;
		}
		Player player;
		if ((player = (Player) getCurrentPlayer()) == null) {
			return;
		} else {
			VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
			if (volumeControl != null)
				volumeControl.setLevel(volume);
			return;
		}
	}

	protected final Object createPlayer(byte[] data) {
		String contentType = null;
		// The first byte picks the content type. Any other first byte returns null, and a failed
		// player creation also returns null.
		switch (data[0]) {
			case 77: // 'M'
				contentType = "audio/midi";
				break;
			case 35: // '#'
				contentType = "audio/amr";
				break;
			case 82: // 'R'
				if (xWavSupported) {
					contentType = "audio/x-wav";
				} else {
					contentType = "audio/wav";
				}
				break;
		}
		if (contentType == null)
			return null;
		else {
			ByteArrayInputStream input = null;
			Player player = null;
			try {
				input = new ByteArrayInputStream(data);
				player = Manager.createPlayer(input, contentType);
				input.close();
			} catch (Exception exception) {
			}
			return player;
		}
	}

	public final void load(int resId) {
		super.load(resId);
		try {
			Player player = (Player) getCurrentPlayer();
			// Realizing and prefetching here leaves less work for start; a failure leaves the
			// player in its current state and is ignored.
			player.realize();
			try {
				player.prefetch();
			} catch (Exception exception) {
			}
		} catch (Exception exception) {
		}
	}

	protected final void startPlayback(int resId) {
		Object player = null;
		if ((player = getCurrentPlayer()) == null) {
			return;
		}
		try {
			((Player) (player)).setLoopCount(loopCount);
			((Player) (player)).setMediaTime(0L);
		} catch (Exception exception) {
		}
		try {
			((Player) (player)).start();
			VolumeControl volumeControl = (VolumeControl) ((Player) (player)).getControl("VolumeControl");
			// A player without a volume control plays at its own level.
			if (volumeControl != null)
				volumeControl.setLevel(getVolume());
			// currentId is set only when start succeeds, so a failed start counts as not playing.
			currentId = resId;
		} catch (Exception exception) {
		}
	}

	protected final void stopPlayback(int resId) {
		if (currentId == -1) {
			return;
		}
		Player player;
		if ((player = (Player) getCurrentPlayer()) == null) {
			return;
		}
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			if (player.getState() == Player.PREFETCHED) {
				player.deallocate();
			}
			player.close();
			// An exception before this point returns early, so currentId keeps its value and the
			// sound still counts as current.
			currentPlayer = null;
		} catch (Exception exception) {
			return;
		}
		currentId = -1;
	}

	public final void vibrate(int millis) {
		// Vibrates through the Display of BitmapFactory.midlet for the given number of
		// milliseconds.
		Display.getDisplay(BitmapFactory.midlet).vibrate(millis);
	}

	protected final boolean isPlaying() {
		if (currentId == -1) {
			return false;
		}
		Player player;
		if ((player = (Player) getCurrentPlayer()).getState() == Player.STARTED) {
			return true;
		} else {
			return false;
		}
	}
}
