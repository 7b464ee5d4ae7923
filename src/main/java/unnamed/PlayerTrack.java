package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class PlayerTrack extends SoundTrack {
	/**
	 * If the device lists audio/x-wav, that type is used for RIFF data. Otherwise audio/wav is
	 * used.
	 */
	PlayerTrack() {
		String as[] = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < as.length; i++) {
			if (as[i].equals("audio/x-wav")) {
				supported = true;
				return;
			}
		}
	}

	public final void setVolume(int i) {
		super.setVolume(i);
		if (currentId == -1) {
			return;
		}
		Player player;
		if ((player = (Player) getCurrentPlayer()) == null) {
			return;
		} else {
			VolumeControl volumecontrol1 = (VolumeControl) player.getControl("VolumeControl");
			if (volumecontrol1 != null)
				volumecontrol1.setLevel(volume);
			return;
		}
	}

	protected final Object createPlayer(byte[] abyte0) {
		String s = null;
		// The content type is picked from the first byte of the data. Any other first byte gives
		// no player.
		switch (abyte0[0]) {
			case 77: // 'M'
				s = "audio/midi";
				break;
			case 35: // '#'
				s = "audio/amr";
				break;
			case 82: // 'R'
				if (supported) {
					s = "audio/x-wav";
				} else {
					s = "audio/wav";
				}
				break;
		}
		if (s == null)
			return null;
		else {
			ByteArrayInputStream bytearrayinputstream = null;
			Player player = null;
			try {
				bytearrayinputstream = new ByteArrayInputStream(abyte0);
				// A creation failure is swallowed and leaves the player null.
				player = Manager.createPlayer(bytearrayinputstream, s);
				bytearrayinputstream.close();
			} catch (Exception exception) {
			}
			return player;
		}
	}

	public final void load(int i) {
		super.load(i);
		try {
			Player player = (Player) getCurrentPlayer();
			// Realize and prefetch happen at load time so start has less delay. A null player
			// throws here, and that is swallowed.
			player.realize();
			try {
				player.prefetch();
			} catch (Exception exception) {
			}
		} catch (Exception exception1) {
		}
	}

	protected final void startPlayback(int i) {
		Object obj = null;
		if ((obj = getCurrentPlayer()) == null) {
			return;
		}
		// Loop count and rewind are set in their own try, so a player that refuses them can still
		// start.
		try {
			((Player) (obj)).setLoopCount(loopCount);
			((Player) (obj)).setMediaTime(0L);
		} catch (Exception exception) {
		}
		try {
			((Player) (obj)).start();
			VolumeControl volumecontrol = (VolumeControl) ((Player) (obj)).getControl("VolumeControl");
			// A player without a volume control plays at its own level.
			if (volumecontrol != null)
				volumecontrol.setLevel(getVolume());
			// currentId is set only when start succeeds, so a failed start counts as not playing.
			currentId = i;
		} catch (Exception exception1) {
		}
	}

	protected final void stopPlayback(int i) {
		if (currentId == -1) {
			return;
		}
		Player player;
		if ((player = (Player) getCurrentPlayer()) == null) {
			return;
		}
		try {
			// 400 is Player.STARTED and 300 is Player.PREFETCHED. The player is stepped down
			// before close.
			if (player.getState() == 400) {
				player.stop();
			}
			if (player.getState() == 300) {
				player.deallocate();
			}
			player.close();
			currentPlayer = null;
		} catch (Exception exception) {
			// If closing fails, currentId stays set and a later stop tries again.
			return;
		}
		currentId = -1;
	}

	public final void vibrate2(int i) {
		Display.getDisplay(BitmapFactory.midlet).vibrate(i);
	}

	protected final boolean isPlaying() {
		if (currentId == -1) {
			return false;
		}
		Player obj;
		// Assumes a player exists whenever currentId is set, as startPlayback ensures.
		if (((Player) (obj = (Player) getCurrentPlayer())).getState() == 400) {
			return true;
		} else {
			return false;
		}
	}
}
