/*
 * Base class for tests that launch pacmanInverso under Robolectric. Each test calls startApp
 * first, then play or waitForGame. Between steps it polls, running the main looper each time,
 * until the game's background thread reaches the wanted state.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts pacmanInverso as the app does and stops its threads afterwards. */
public abstract class AppTestBase {
	protected ActivityController<pacmanInverso> controller;
	protected pacmanInverso activity;
	protected Game game;

	/** Starts the activity and waits until the models are loaded and the menu is shown. */
	protected void startApp() {
		controller = Robolectric.buildActivity(pacmanInverso.class).setup();
		activity = controller.get();
		game = activity.game;
		waitFor(() -> game.isRunning && !game.isLoading);
	}

	/** Clicks a menu view (ghost coin, label or img_pac) and waits until the loop thread plays. */
	protected GameLoop play(int viewId) {
		view(viewId).performClick();
		return waitForGame();
	}

	protected GameLoop waitForGame() {
		waitFor(() -> game.currentLayout == R.layout.layout_xogo && activity.gameState.running);
		return activity.gameState;
	}

	/** Parks the loop thread right after a frame's Game.update, as onPause does. */
	protected void park(GameLoop loop) {
		loop.pausedLoop = true;
		// wasPaused shows the loop thread has actually stopped, not only been asked to.
		waitFor(() -> loop.wasPaused);
	}

	protected void waitFor(BooleanSupplier condition) {
		// Twenty-second limit; each round runs pending main-looper tasks, then sleeps 20 ms so
		// other threads can advance.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		// One more idle after the condition holds, so UI work it queued is finished before the
		// assertions.
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	@After
	public void stopApp() {
		if (controller != null) {
			// Runs only when a test has not already shut the activity down and cleared controller.
			controller.pause().stop().destroy();
		}
	}
}
