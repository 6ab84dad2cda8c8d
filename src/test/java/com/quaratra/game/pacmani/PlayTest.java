/*
 * Plays rounds picked from the menu coins and labels while the game loop runs on its own thread.
 * It checks that the chosen ghost becomes the player's creature and that screen halves and D-pad
 * keys steer it. Around every input the loop is parked through pausedLoop, so no frame sees a
 * half-applied input, and the ghost's position and directionLocked flag are polled. turn and
 * waitUntilRunsOn are used in pairs: the first starts a turn and lets it end, the second checks
 * that no input still held bends the ghost again. The asserts fix the direction numbers: 0 is the
 * way it stands at the top wall, 1 right, 3 left.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 (play as a ghost) and 7 (steer). */
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends AppTestBase {
	/**
	 * Loop of the round under test, set by playAs.
	 */
	private GameLoop loop;

	/** Clicks a ghost coin or label on the menu and waits until the loop thread plays. */
	private void playAs(int viewId) {
		startApp();
		loop = play(viewId);
	}

	/**
	 * Takes the power pellets off the board, so that Pac-Man never frightens or eats the steered
	 * ghost, then waits until the player's ghost, with no input, has run up to the top wall and
	 * stands still.
	 */
	private Actor waitUntilPlayerStands() {
		park(loop);
		// Only the tiles' behavior lists change; the pellet actors stay in loop.actors.
		for (Actor a : loop.actors) if (a.type == 17) a.currentTile.behaviors.remove(a);
		loop.pausedLoop = false;
		Actor me = game.trackedCreature;
		// last holds the previous poll's position; it starts at -1, so the first poll never counts
		// as still.
		float[] last = {-1, -1};
		waitFor(() -> {
			float x = me.position.position.x, y = me.position.position.y;
			// Still means the same position on two polls in a row, above y = 8 (the top row sits
			// at y = 8.5 here), and neither turning nor on a path. Example: polls at (4.5, 8.5)
			// and again (4.5, 8.5) give true.
			boolean still = y > 8 && x == last[0] && y == last[1] && !me.directionLocked && !me.onPath;
			last[0] = x;
			last[1] = y;
			return still;
		});
		return me;
	}

	/**
	 * Presses and releases with the loop parked, so its frames never see half a gesture (the
	 * touch listener passes through one-side states while it handles a two-finger event), and
	 * the press lasts only until the turn starts: the loop runs until the player's ghost turns
	 * and is parked again at once, before the turn can end and a held input turn it again. Once
	 * the input's hold time (press times are kept 250 ms ahead) is over, the loop runs on with
	 * nothing pressed.
	 */
	private void turn(Actor me, Runnable press, Runnable release) {
		park(loop);
		press.run();
		loop.pausedLoop = false;
		// A 20 s deadline makes a turn that never starts fail with the ghost's state instead of
		// hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!me.directionLocked) {
			assertTrue("no turn: " + state(me), System.currentTimeMillis() < end);
			try {
				// A 1 ms sleep loop, not waitFor, so the loop is parked as soon as the turn is
				// seen, before it can end.
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		park(loop);
		release.run();
		// The loop stays parked until the wall clock passes both last touch times, so when it runs
		// again no input still counts as held.
		waitFor(() -> System.currentTimeMillis() > Math.max(game.lastLeftTouchTime, game.lastRightTouchTime));
		loop.pausedLoop = false;
		// The turn then ends with nothing pressed.
		waitFor(() -> !me.directionLocked);
	}

	/** Waits until the ghost, released, has run on past the next tile's centre, where a turn still held would have taken it off this row. */
	private void waitUntilRunsOn(Actor me, float dx) {
		float x = me.position.position.x;
		try {
			// The sign of dx picks the test: 1.2 needs x beyond the start x plus 1.2, -1.2 needs x
			// below the start x minus 1.2.
			waitFor(() -> dx > 0 ? me.position.position.x > x + dx : me.position.position.x < x + dx);
		} catch (AssertionError e) {
			// Rethrown with the state string, so a timeout tells where the ghost and Pac-Man were.
			throw new AssertionError("did not run on: " + state(me), e);
		}
	}

	private String state(Actor me) {
		Actor pac = loop.pacman;
		// The five flags are printed run together, in the order spawned, alive, caught, dead,
		// scared.
		return String.format("ghost (%.2f, %.2f) dir %d locked %b flags %b%b%b%b%b, pacman (%.2f, %.2f) lives %d, powerMode %b, layout %d",
				me.position.position.x, me.position.position.y, me.direction, me.directionLocked, me.spawned, me.alive,
				me.caught, me.dead, me.scared, pac.position.position.x, pac.position.position.y, pac.lives, loop.powerMode,
				game.currentLayout);
	}

	/**
	 * Builds one MotionEvent with a pointer per x value, ids 0 to n - 1, all at y = 100, and sends
	 * it through the GL view so the app's own touch handling reads it.
	 */
	private void touch(int action, float... xs) {
		int n = xs.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		long t = SystemClock.uptimeMillis();
		// After the coords come meta state 0, button state 0, x and y precision 1, device 0, edge
		// flags 0, source 0 and flags 0.
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		game.glSurface.view.dispatchTouchEvent(e);
		// The event is recycled only after dispatch has returned.
		e.recycle();
	}

	private void key(int action, int code) {
		KeyEvent e = new KeyEvent(action, code);
		// The activity's key handlers are called directly, so only the app's own handling of the
		// key is exercised.
		if (action == KeyEvent.ACTION_DOWN) activity.onKeyDown(code, e);
		else activity.onKeyUp(code, e);
	}

	@Test
	public void coinPicksGhostAndLoopPlaysTheRound() {
		playAs(R.id.cocoAzul);

		// cocoAzul picks the ghost at index 2 of loop.ghosts, outside bonus mode.
		assertEquals(2, loop.playerType);
		assertFalse(loop.bonusMode);
		FrameLayout gl = view(R.id.linear_gl);
		assertTrue(gl.getChildAt(0) instanceof GLSurfaceView);
		assertSame(game.glSurface.view, gl.getChildAt(0));
		assertTrue(activity.renderThread.isAlive());
		assertEquals(4, loop.ghosts.size());
		assertSame(game.trackedCreature, loop.ghosts.get(2));
		assertEquals(2, game.trackedCreature.variant);
		assertEquals(21, loop.pacman.type);
		// 44 is the dot count of the board loaded for this round.
		assertEquals(44, loop.board.dotCount);

		// The loop ticks the actors: the player's ghost leaves its home, Pac-Man's AI runs off its
		// start tile and eats dots, lowering the dot counter.
		Actor me = game.trackedCreature;
		float homeY = me.position.position.y;
		float startX = loop.pacman.position.position.x, startY = loop.pacman.position.position.y;
		// enemyCount tracks the dots left on the board, so below 42 means Pac-Man has eaten some;
		// homeY + 1 means the ghost has moved at least one unit up from home.
		waitFor(() -> loop.enemyCount < 42 && me.position.position.y > homeY + 1);
		assertTrue(loop.pacman.position.position.x != startX || loop.pacman.position.position.y != startY);
		assertEquals(R.layout.layout_xogo, game.currentLayout);
	}

	@Test
	public void screenHalvesTurnPlayerGhostAndReleasedItRunsOn() {
		playAs(R.id.tvr);
		Actor me = waitUntilPlayerStands();
		assertEquals(0, me.direction);
		// x at a quarter and at three quarters of the screen width lands in the left and right
		// halves.
		float right = game.screenSize.x * 0.75f, left = game.screenSize.x * 0.25f;

		// Right half: a right turn; released, the ghost runs on to the right.
		turn(me, () -> touch(MotionEvent.ACTION_DOWN, right), () -> touch(MotionEvent.ACTION_UP, right));
		// From 0, a right-half touch gives 1.
		assertEquals(1, me.direction);
		waitUntilRunsOn(me, 1.2f);
		assertEquals(1, me.direction);

		// Both halves: a half turn back; released, it runs on to the left.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		turn(me, () -> {
			touch(MotionEvent.ACTION_DOWN, left);
			touch(MotionEvent.ACTION_POINTER_DOWN | second, left, right);
		}, () -> {
			touch(MotionEvent.ACTION_POINTER_UP | second, left, right);
			// The second finger lifts first, then the first one, the reverse of the press order.
			touch(MotionEvent.ACTION_UP, left);
		});
		// Both halves together turn 1 into 3, a half turn.
		assertEquals(3, me.direction);
		waitUntilRunsOn(me, -1.2f);
		assertEquals(3, me.direction);
	}

	/** With the rotate option a turn into a wall becomes a U-turn; where the way back is a wall too, no turn starts. */
	@Test
	public void rotateOptionTakesNoTurnIntoWalls() {
		playAs(R.id.cocoVerde);
		park(loop);
		// The rotate option is switched on while the loop is parked, before the ghost is moved.
		game.iRotateTest = true;
		Actor me = game.trackedCreature;
		// Top left corner of mapa.map, heading right: a left turn faces the top wall, the way back the left one.
		me.currentTile.behaviors.remove(me);
		// The ghost leaves its old tile's list before it moves and is placed again, so the board's
		// tile lists stay in step with its position.
		me.position.position.set(1.5f, 8.5f, 0);
		loop.board.placeActor(me);
		me.direction = 1;
		// Direction and velocity are set together; nextDirection 0 asks for the way that faces the
		// top wall.
		me.velocity.copyFrom(Directions.RIGHT);
		me.directionLocked = false;
		me.nextDirection = 0;
		// updateMotion runs on the test thread while the loop is parked; with both the asked way
		// and the way back blocked, no turn may lock.
		me.updateMotion();
		assertFalse(me.directionLocked);
	}

	/** A released key reaches the framework as a release: back, pressed and released, closes the app. */
	@Test
	public void backKeyReleaseClosesTheApp() {
		startApp();
		// Both the press and the release go through dispatchKeyEvent, as the framework delivers
		// them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dpadKeysTurnPlayerGhostLeftAndBack() {
		playAs(R.id.cocoVerde);
		Actor me = waitUntilPlayerStands();
		assertEquals(0, me.direction);

		int left = KeyEvent.KEYCODE_DPAD_LEFT, back = KeyEvent.KEYCODE_DPAD_DOWN;
		// D-pad left turns 0 into 3; D-pad down, the way back, then turns 3 into 1.
		turn(me, () -> key(KeyEvent.ACTION_DOWN, left), () -> key(KeyEvent.ACTION_UP, left));
		assertEquals(3, me.direction);
		waitUntilRunsOn(me, -1.2f);
		assertEquals(3, me.direction);

		turn(me, () -> key(KeyEvent.ACTION_DOWN, back), () -> key(KeyEvent.ACTION_UP, back));
		assertEquals(1, me.direction);
		waitUntilRunsOn(me, 1.2f);
		assertEquals(1, me.direction);
	}
}
