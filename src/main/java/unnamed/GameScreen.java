/*
 * A full-screen 176×208 canvas that turns platform key callbacks into per-frame key bit masks and
 * draws each frame through the Display2 renderer. The callbacks OR masks into pressedKeys,
 * releasedKeys and repeatedKeys, and push presses and releases into a 16-slot ring queue.
 * processInput, called once per frame by the game loop, folds these into the static held, new and
 * changed masks tested by isKeyHeld, isKeyPressed and isKeyChanged, then drains the queue. render
 * draws nothing until init has run.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
	extends GameCanvas {
	private static GameScreen instance;
    private ImageRenderer scene;
    public Display2 renderer;
    /**
     * Ring queue shared by enqueueKey, which writes at queueTail, and processInput, which reads
     * from queueHead; equal indices mean the queue is empty.
     */
    private int[] keyTypes;
    private int[] keyCodes;
    private long[] keyTimes;
    private int queueTail;
    private int queueHead;
    private static int currentKeys;
    private static int newKeys;
    private static int changedKeys;
    private static int pressedKeys;
    private static int repeatedKeys;
    private static int releasedKeys;
    private static int inputLockDepth;
    private Graphics graphics;
    private boolean initialized;
    
    public final int getWidth() {
        return 176;
    }

    public final int getHeight() {
        return 208;
    }

	public GameScreen() {
		super(false);
		keyTypes = new int[16];
		keyCodes = new int[16];
		keyTimes = new long[16];
		queueTail = 0;
		queueHead = 0;
		initialized = false;
		setFullScreenMode(true);
		graphics = getGraphics();
		GameScreen.instance = this;
	}

	public final void processInput() {
		if (inputLockDepth > 0) --inputLockDepth;

		final int oldKeys = currentKeys;
		// Applies the events since the last frame: currentKeys becomes (old & ~released) |
		// pressed, so old 1, released 1 and pressed 2 give 2, and newKeys is 2.
		currentKeys &= ~releasedKeys;
		currentKeys |= pressedKeys;

		// keys that went down since the last frame
		newKeys = currentKeys & ~oldKeys;
		changedKeys = newKeys | ( currentKeys & repeatedKeys );

        // Keeps a release only for keys that were also pressed this frame. A tap of mask 16 within
        // one frame leaves currentKeys at 16 now, and with releasedKeys still 16 it is cleared on
        // the next call, so the tap is seen for exactly one frame.
        releasedKeys &= pressedKeys;
        pressedKeys = 0;
		repeatedKeys = 0;

		while (queueTail != queueHead) {
			final int keyType = keyTypes[queueHead];
			// Types 3 and 4 carry a ready mask in keyCode, and other types are mapped from the
			// device code; only presses (type 1) reach Display2.onKeyEvent.
			final int keyMask = (keyTypes[queueHead] == 3 || keyTypes[queueHead] == 4) ? keyCodes[queueHead] : mapKeyToMask(keyCodes[queueHead]);
			++queueHead;

			if (queueHead == 16) queueHead = 0;

            if ( keyType == 1 ) Display2.onKeyEvent( keyMask );
		}
	}

    private static int mapKeyToMask(final int keyCode) {
        if(keyCode == -1 ) return 1;
        if(keyCode == -2 ) return 2;
        if(keyCode == -3 ) return 4;
        if(keyCode == -4 ) return 8;
        if(keyCode == -5 ) return 16;
        if(keyCode == -6 ) return 32;
        if(keyCode == -8 ) return 0x80000;
        if(keyCode == -7 ) return 64;

        // Digit keys take bits from 128 upward: KEY_NUM0 gives 128 and KEY_NUM9 gives 128 << 9,
        // which is 0x10000. Unmapped codes give 0 and set no bit.
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ) return (128         << (keyCode - KEY_NUM0));

        if(keyCode == KEY_STAR ) return 0x20000;
        if(keyCode == KEY_POUND ) return 0x40000;

       return 0;
    }

	public static boolean isKeyHeld( final int flags) {
		return (currentKeys & flags) != 0;
	}

	public static boolean isKeyPressed( final int flags) {
		return (newKeys & flags) != 0;
	}

	public static boolean isKeyChanged( final int flags) {
		return (changedKeys & flags) != 0;
	}

	public static void resetInput() {
		currentKeys = newKeys = changedKeys = pressedKeys = repeatedKeys = releasedKeys = inputLockDepth = 0;
		// Discards queued events by moving the head onto the tail.
		GameScreen.instance.queueTail = GameScreen.instance.queueHead;
	}

	protected final void keyPressed( final int keyCode) {
		if (inputLockDepth > 0) return;

        enqueueKey( 1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedMillis);

		pressedKeys |= mapKeyToMask(keyCode);
	}

	protected final void keyReleased(final int keyCode) {

		if (inputLockDepth > 0) return;

		releasedKeys |= mapKeyToMask(keyCode);
		enqueueKey( 2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedMillis);
	}

	protected final void keyRepeated(final int keyCode) {
		if (inputLockDepth > 0) return;
		repeatedKeys |= mapKeyToMask(keyCode);
	}

	private void enqueueKey(final int keyType, final int keyCode, final long timestamp) {
		keyTypes[queueTail] = keyType;
		keyCodes[queueTail] = keyCode;
		keyTimes[queueTail] = timestamp;
		++queueTail;

		if (queueTail == 16) {
			queueTail = 0;
		}

		// When the tail catches the head, the oldest event is dropped by advancing the head, so
		// the queue keeps the newest 15 events.
		if (queueTail == queueHead) {
			++queueHead;

            if (queueHead == 16) queueHead = 0;
		}
	}

	public final void render() {
        if (renderer == null  || scene == null ) return;

        // If the canvas is hidden while still being drawn, render calls pause and then resume,
        // which stops sound and, if the game was not already paused, runs Display2.pauseGame.
        // paused ends false, so the frame below is still drawn.
        if (!isShown() ) {
            SDKMIDlet.instance.pause();
            SDKMIDlet.instance.resume();
        }

        if (!SDKMIDlet.instance.paused ) {
            scene.target = graphics;
            scene.beginFrame(0, 0, getWidth(), getHeight());

            try{ Display2.render(scene); }
            catch (Exception localException){ }
        }
    }

	public final void init() {

		if (initialized) return;

		renderer = new Display2(this);
		renderer.init();
        scene = BitmapFactory.createRenderer();
        initialized = true;
    }

	protected final void hideNotify() {
		SoundTrack.getInstance().stopCurrent();
		SDKMIDlet.instance.pause();
	}

	protected final void showNotify() {
		SDKMIDlet.instance.resume();
	}

}
