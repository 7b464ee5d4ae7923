/*
 * Runs the MIDlet lifecycle and a fixed-rate game loop on its own thread. The first startApp
 * builds the GameScreen and starts run, which loads the game and then, each frame, reads input,
 * advances Display2 with a pause-adjusted clock, renders, and sleeps out the rest of frameDelay;
 * later startApp calls only resume. Shutdown goes through running: stopRunning or destroyApp
 * clears it, the loop ends, and finished lets destroyApp return.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFactory;
import unnamed.Display2;
import unnamed.GameScreen;
import unnamed.SoundTrack;

public class SDKMIDlet extends MIDlet implements Runnable {
	public static SDKMIDlet instance;
	/**
	 * Target frame length in milliseconds; run sleeps so that each frame takes at least this long.
	 */
	private static long frameDelay = 83L;
	private static volatile boolean running = false;
	private volatile boolean finished = false;
	private volatile boolean destroyRequested = false;
	private GameScreen canvas = null;
	public boolean paused;
	private long pauseStartMillis;
	public long pausedMillis;
	private boolean started;

	public SDKMIDlet() {
		System.currentTimeMillis();
		paused = false;
		pauseStartMillis = 0L;
		pausedMillis = 0L;
		started = false;
		instance = this;
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null && running) {
			running = false;
			// Spins until run has called Display2.shutdown and set finished; destroyRequested
			// stops run from calling destroyApp a second time.
			for (destroyRequested = true; !finished;)
				Thread.yield();

		}
		notifyDestroyed();
	}

	protected void pauseApp() {
		if (canvas != null)
			pause();
	}

	protected void startApp() {
		if (canvas == null) {
			BitmapFactory.init(this);
			canvas = new GameScreen();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.setFullScreenMode(true);
			(new Thread(this)).start();
		} else {
			resume();
		}
	}

	public final void resume() {
		if (paused) {
			long now = System.currentTimeMillis();
			// Adds this pause to the total, so the game time frameStart - pausedMillis stays continuous,
			// e.g. a 3000 ms pause removes 3000 from every later timestamp.
			pausedMillis += now - pauseStartMillis;
			GameScreen.resetInput();
			paused = false;
		}
	}

	public final void pause() {
		if (!paused) {
			pauseStartMillis = System.currentTimeMillis();
			if (canvas.renderer != null) {
				Display2.pauseGame();
			}
			paused = true;
			SoundTrack.getInstance().stopCurrent();
		}
	}

	public void run() {
		if (!started) {
			started = true;
			// Set before the load, so a destroyApp during it waits for the loop to end.
			running = true;
			finished = false;
			destroyRequested = false;
			canvas.init();
		}
		while (running) {

			// While paused, run checks again every 500 ms and skips input, update and render.
			if (paused) {
				try {
					Thread.sleep(500L);
				} catch (Exception _ex) {
				}
				continue;
			}

			long frameStart = System.currentTimeMillis();
			long deadline = frameStart + frameDelay;
			canvas.processInput();
			try {
				Display2.update(frameStart - pausedMillis);
			} catch (Exception _ex) {
			}
			canvas.render();
			canvas.flushGraphics();
			long remaining = deadline - System.currentTimeMillis();
			try {

				// Sleeps out what is left of the frame, but at least 1 ms: a 30 ms frame sleeps 53
				// ms, and a 100 ms frame sleeps 1 ms.
				Thread.sleep(remaining >= 1L ? remaining : 1L);
			} catch (InterruptedException e) {
			}
		}
		Display2.shutdown();

		finished = true;
		// When the loop ended through stopRunning, the MIDlet destroys itself; destroyApp then
		// sees running false and goes straight to notifyDestroyed.
		if (!destroyRequested) {
			destroyApp(false);
		}
	}

	public static void stopRunning() {
		running = false;
	}

	public static String getProperty(String key) {
		return instance.getAppProperty(key);
	}
}
