/*
 * Base for tests that run two app instances in one JVM and let them talk over a link.
 * startOnLinkScreen is called once per instance, host first; the second call moves the host's
 * controller into first, so AppTestBase's game and activity then refer to the guest. playRound
 * drives one full network round by clicking views and waiting on both sides' state, and stopFirst
 * tears down the kept instance after each test.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/**
 * Two app instances in one JVM: the first started is kept in {@link #first}, the second is
 * AppTestBase's current one. After the link is up, {@link #playRound} runs the messages of a
 * network game through both apps' own code.
 */
abstract class TwoAppsTestBase extends AppTestBase {
	protected ActivityController<pacmanInverso> first;

	/** Starts an app instance and opens the multiplayer screen with the given link choice of pop_pvsp. */
	protected void startOnLinkScreen(int choiceId) {
		// On the first call no controller exists yet, so first stays null and only the second
		// instance moves the earlier one aside.
		if (controller != null) {
			first = controller;
		}
		startApp();
		view(R.id.btn_mp).performClick();
		game.menuView.findViewById(choiceId).performClick();
		idle();
		assertEquals(R.layout.layout_mp, game.currentLayout);
	}

	@After
	public void stopFirst() {
		if (first != null) {
			// The kept instance goes through pause, stop and destroy so it does not outlive the
			// test.
			first.pause().stop().destroy();
		}
	}

	/**
	 * Reads a private field by name from the owner's runtime class only, so a field declared in a
	 * superclass is not found; any reflection failure fails the test with an AssertionError.
	 */
	protected static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Scans the loop's command queue while holding the loop's monitor and matches every field;
	 * offsets are compared with ==, so values such as 3.5 and 7.25 must arrive unchanged.
	 */
	private static boolean queued(GameLoop loop, MoveState sent) {
		synchronized (loop) {
			for (MoveState m : loop.queuedCommands) {
				if (m.kind == sent.kind && m.actorId == sent.actorId
						&& m.direction == sent.direction && m.offsetX == sent.offsetX && m.offsetY == sent.offsetY
						&& m.counter == sent.counter) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Handshake (8), picks (4), setup (5), ready (0), start (11), a move during play, round over
	 * (14) and back to the pick screen (3, then the host's fresh 8).
	 */
	protected void playRound(Game host, Activity hostActivity, Game guest, Activity guestActivity) {
		// handshake and its echo: both show the character pick
		waitFor(() -> hostActivity.findViewById(R.id.ll_item_seleccion).getVisibility() == View.VISIBLE
				&& guestActivity.findViewById(R.id.ll_item_seleccion).getVisibility() == View.VISIBLE);

		// picks: host red, guest Pac-Man; then setup, ready and start
		hostActivity.findViewById(R.id.img_mp_rojo).performClick();
		// The guest sees the host's pick as localSelection 1 before it makes its own pick.
		waitFor(() -> guest.localSelection == 1);
		guestActivity.findViewById(R.id.img_mp_pac).performClick();
		waitFor(() -> host.currentLayout == R.layout.layout_xogo && guest.currentLayout == R.layout.layout_xogo
				&& host.gameState.running && guest.gameState.running);
		// The host records the guest's pick as 100, and only the guest plays in bonus mode.
		assertEquals(100, host.remoteSelection);
		assertEquals(host.selectedMap, guest.selectedMap);
		assertFalse(host.gameState.bonusMode);
		assertTrue(guest.gameState.bonusMode);

		// a move during play reaches the other side's queue (its loop parked so the queue stays)
		guest.gameState.pausedLoop = true;
		waitFor(() -> guest.gameState.wasPaused);
		MoveState move = new MoveState();
		move.kind = 0;
		move.actorId = 100;
		move.direction = 4;
		move.offsetX = 3.5F;
		move.offsetY = 7.25F;
		move.counter = 1234;
		host.sendMessage(host.buildMessage(move));
		waitFor(() -> queued(guest.gameState, move));
		guest.gameState.pausedLoop = false;

		// the host's round ends and tells the guest (14); both go back to the pick screen and tell
		// each other (3), and the host's fresh handshake clears both finished picks
		host.gameState.threshold = 1000;
		waitFor(() -> host.currentLayout == R.layout.layout_mp && guest.currentLayout == R.layout.layout_mp
				&& !(Boolean) field(host, "mpSelectionDone") && !(Boolean) field(guest, "mpSelectionDone"));
		// The guest ends the round dying, and both loops end stopped.
		assertTrue(guest.gameState.dying);
		assertTrue(host.gameState.stopped);
		assertTrue(guest.gameState.stopped);
	}
}
