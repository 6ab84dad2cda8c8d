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
	private GameLoop loop;

	/** Clicks a ghost coin or label on the menu and waits until the loop thread plays. */
	private void playAs(int viewId) {
		startApp();
		loop = play(viewId);
	}

	/**
	 * Takes the power pellets off the board, so that Pac-Man cannot eat the steered ghost, then
	 * waits until the player's ghost, with no input, has run up to the top wall and stands still.
	 */
	private Actor waitUntilPlayerStands() {
		park(loop);
		for (Actor a : loop.actors) if (a.type == 17) a.currentTile.behaviors.remove(a);
		loop.pausedLoop = false;
		Actor me = game.trackedCreature;
		float[] last = {-1, -1};
		waitFor(() -> {
			float x = me.position.position.x, y = me.position.position.y;
			boolean still = y > 8 && x == last[0] && y == last[1] && !me.directionLocked && !me.onPath;
			last[0] = x;
			last[1] = y;
			return still;
		});
		return me;
	}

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
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		game.glSurface.view.dispatchTouchEvent(e);
		e.recycle();
	}

	private void key(int action, int code) {
		KeyEvent e = new KeyEvent(action, code);
		if (action == KeyEvent.ACTION_DOWN) activity.onKeyDown(code, e);
		else activity.onKeyUp(code, e);
	}

	@Test
	public void coinPicksGhostAndLoopPlaysTheRound() {
		playAs(R.id.cocoAzul);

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
		assertEquals(44, loop.board.dotCount);

		// The loop ticks the actors: the player's ghost leaves its home, Pac-Man's AI runs off its
		// start tile and eats dots, lowering the dot counter.
		Actor me = game.trackedCreature;
		float homeY = me.position.position.y;
		float startX = loop.pacman.position.position.x, startY = loop.pacman.position.position.y;
		waitFor(() -> loop.enemyCount < 42 && me.position.position.y > homeY + 1);
		assertTrue(loop.pacman.position.position.x != startX || loop.pacman.position.position.y != startY);
		assertEquals(R.layout.layout_xogo, game.currentLayout);
	}

	@Test
	public void screenHalvesTurnPlayerGhostAndReleasedItRunsOn() {
		playAs(R.id.tvr);
		Actor me = waitUntilPlayerStands();
		assertEquals(0, me.direction);
		float right = game.screenSize.x * 0.75f, left = game.screenSize.x * 0.25f;

		// Right half: a right turn; released, the ghost runs on to the right.
		touch(MotionEvent.ACTION_DOWN, right);
		waitFor(() -> me.directionLocked);
		touch(MotionEvent.ACTION_UP, right);
		waitFor(() -> !me.directionLocked);
		float x = me.position.position.x;
		waitFor(() -> me.position.position.x > x + 0.7f);
		assertEquals(1, me.direction);

		// Both halves: a half turn back; released, it runs on to the left.
		touch(MotionEvent.ACTION_DOWN, left);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), left, right);
		waitFor(() -> me.directionLocked);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), left, right);
		touch(MotionEvent.ACTION_UP, left);
		waitFor(() -> !me.directionLocked);
		float x2 = me.position.position.x;
		waitFor(() -> me.position.position.x < x2 - 0.7f);
		assertEquals(3, me.direction);
	}

	@Test
	public void dpadKeysTurnPlayerGhostLeftAndBack() {
		playAs(R.id.cocoVerde);
		Actor me = waitUntilPlayerStands();
		assertEquals(0, me.direction);

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		waitFor(() -> me.directionLocked);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		waitFor(() -> !me.directionLocked);
		assertEquals(3, me.direction);
		float x = me.position.position.x;
		waitFor(() -> me.position.position.x < x - 0.7f);

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		waitFor(() -> me.directionLocked);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
		waitFor(() -> !me.directionLocked);
		float x2 = me.position.position.x;
		waitFor(() -> me.position.position.x > x2 + 0.7f);
		assertEquals(1, me.direction);
	}
}
