/*
 * Runs real rounds on the loop thread with its own AI and steers them only at chosen frames. start
 * appends a probe actor to loop.actors; the probe ticks after the others and parks the loop in the
 * first frame where the condition held in parkAt is true. runUntil hands the condition to the
 * probe and waits until it has fired and the loop reports wasPaused. While the loop is parked,
 * place moves actors and the test edits counters before resuming. The tests cover round endings,
 * power pellets, fruit and lives, the chicken, queued move messages, Pac-Man's evasion and segment
 * distance.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8 (rules of a round) and the rules it rests on. The loop thread runs the game; a test parks
 * it (pausedLoop) only to place actors or set counters, and the loop's own code decides.
 */
@RunWith(RobolectricTestRunner.class)
public class RoundRulesTest extends AppTestBase {
	private GameLoop loop;
	/**
	 * Written by the test thread and read by the loop thread in the probe's tick, hence volatile;
	 * null means no park is pending.
	 */
	private volatile BooleanSupplier parkAt;

	/** Pac-Man is alive (start siren over, not dying) and not turning. */
	private boolean pacmanAlive() {
		Actor pac = loop.pacman;
		return pac.alive && !pac.spawned && !pac.caught && !pac.directionLocked;
	}

	/** While parked: a running power mode has run out and no ghost is frightened. */
	private void endPowerMode() {
		loop.powerMode = false;
		// Only the flags are cleared; the loop is parked, so nothing sets them again meanwhile.
		for (Actor g : loop.ghosts) g.scared = false;
	}

	/** Starts a round and parks it; a probe ticking after every actor then parks the loop in runUntil. */
	private GameLoop start(int viewId) {
		loop = play(viewId);
		park(loop);
		Actor probe = new Actor() {
			@Override
			public void onTick(long time) {
				// The condition is read once into a local, so a concurrent change of parkAt cannot
				// mix two conditions within one tick.
				BooleanSupplier ready = parkAt;
				if (ready != null && ready.getAsBoolean()) {
					// parkAt is cleared before pausing, so the condition fires only once and
					// runUntil can see that it has fired.
					parkAt = null;
					loop.pausedLoop = true;
				}
			}

			@Override
			public void collectSprites(ArrayList<AnimatedSprite> a, ArrayList<AnimatedSprite> b) {
			}
		};
		probe.position.position.set(-100, -100, 0); // never the nearest actor
		// Appended last, so it ticks after every other actor of the frame.
		loop.actors.add(probe);
		return loop;
	}

	/**
	 * Lets the loop run and parks it at the end of the first frame whose actors' ticks leave ready
	 * true, so the state is checked as the app's code set it, before the AI moves on.
	 */
	private void runUntil(BooleanSupplier ready) {
		parkAt = ready;
		resumeLoop();
		// Both checks are needed: a null parkAt only means the probe asked for a park, while
		// wasPaused means the loop has actually stopped.
		waitFor(() -> parkAt == null && loop.wasPaused);
	}

	private void resumeLoop() {
		loop.pausedLoop = false;
	}

	/**
	 * Moves an actor while parked. Its contact segment (what Pac-Man's eatItems measures) is moved
	 * along: otherwise it stays where the actor last walked until its own next tick, after Pac-Man's.
	 */
	private void place(Actor a, float x, float y) {
		a.currentTile.behaviors.remove(a);
		a.position.position.set(x, y, 0);
		loop.board.placeActor(a);
		// A zero-length segment at the new point, recomputed, so a contact test in the next frame
		// measures the actor where it was put.
		a.contactSegment.start.set(x, y, 0);
		a.contactSegment.end.set(x, y, 0);
		a.contactSegment.recompute();
	}

	private Actor firstOfType(int type) {
		// Caught actors are skipped, so an eaten dot, pellet or fruit is never returned.
		for (Actor a : loop.actors) if (a.type == type && !a.caught) return a;
		return null;
	}

	/** A frightened ghost the computer drives, not turning (a turn leaves its contact segment behind). */
	private Actor frightenedGhost() {
		for (Actor g : loop.ghosts) if (g.scared && !g.caught && !g.directionLocked && g != game.trackedCreature) return g;
		return null;
	}

	private int dotsOnBoard() {
		int n = 0;
		// Counts type 16 and 17 actors, the dots and the power pellets.
		for (Actor a : loop.actors) if (a.type == 16 || a.type == 17) n++;
		return n;
	}

	private void waitForMenu() {
		// Both the menu layout and a stopped loop, so the round has fully ended.
		waitFor(() -> game.currentLayout == R.layout.layout_menu && !loop.running);
	}

	// Job 8: Pac-Man eats dots; caught by the player's ghost on his last life, he dies, the round is
	// won and the menu comes back at the next level.
	@Test
	public void ghostCatchingPacmanOnHisLastLifeWinsTheRound() {
		startApp();
		start(R.id.cocoRojo);
		Actor pac = loop.pacman;
		Actor me = game.trackedCreature;
		// The park comes when some dots are gone, Pac-Man is alive and the ghost is not turning,
		// so the placement below is not undone by a turn.
		runUntil(() -> loop.enemyCount < 42 && pacmanAlive() && !me.directionLocked);
		endPowerMode();
		// enemyCount equals exactly the dots and pellets still on the board.
		assertEquals(dotsOnBoard(), loop.enemyCount);
		// Lives 0 is his last life; the catch drops it to -1, which wins the round.
		pac.lives = 0;
		place(me, pac.position.position.x, pac.position.position.y);
		resumeLoop();

		waitForMenu();
		assertEquals(-1, pac.lives);
		// The win raises the level from 0 to 1, and the level label ends with it.
		assertEquals(1, game.currentLevel);
		assertTrue(((TextView) view(R.id.tvnivel)).getText().toString().endsWith("1"));
	}

	@Test
	public void ghostModeRoundIsLostWhenDotsFallBelowTheLimit() {
		startApp();
		game.currentLevel = 2;
		loop = play(R.id.tvv);
		// At level 2 the dot limit is 15 - 2 = 13.
		assertEquals(15 - 2, loop.threshold);
		park(loop);
		// With enemyCount at the limit and eatenMark 1, the next frame loses the round; the level
		// drops to 0 and the 2 reached is left pending for a name.
		loop.enemyCount = loop.threshold;
		loop.eatenMark = 1;
		resumeLoop();

		waitForMenu();
		assertEquals(0, game.currentLevel);
		assertEquals(2, game.pendingScore);
	}

	@Test
	public void bonusModeRoundIsWonOnTheDotLimitAndLostOnPacmansLastLife() {
		startApp();
		loop = play(R.id.img_pac);
		// img_pac starts bonus mode, with Pac-Man as the player's creature.
		assertTrue(loop.bonusMode);
		assertSame(loop.pacman, game.trackedCreature);
		park(loop);
		// One under the dot limit wins in bonus mode, raising the level to 1.
		loop.enemyCount = loop.threshold - 1;
		resumeLoop();
		waitForMenu();
		assertEquals(1, game.currentLevel);

		loop = play(R.id.img_pac);
		assertTrue(loop.bonusMode);
		park(loop);
		// Lives at -1 lose the second round; the level 1 reached becomes the pending score and the
		// level resets to 0.
		loop.pacman.lives = -1;
		resumeLoop();
		waitForMenu();
		assertEquals(0, game.currentLevel);
		assertEquals(1, game.pendingScore);
	}

	@Test
	public void powerPelletFrightensGhostsOneEatenGoesHomeAndPowerTimesOut() {
		startApp();
		start(R.id.tvr);
		Actor pac = loop.pacman;
		// With no ghost eaten, none is heading home when they are placed.
		runUntil(() -> pacmanAlive() && loop.ghosts.stream().noneMatch(g -> g.caught));
		endPowerMode();
		// The ghosts wait at home while Pac-Man is put on a power pellet.
		for (Actor g : loop.ghosts) place(g, 3.5f, 5.5f);
		Actor pellet = firstOfType(17);
		place(pac, pellet.position.position.x, pellet.position.position.y);
		// Dot count before the pellet is eaten, to compare against afterwards.
		int dots = loop.enemyCount;

		// The pellet is eaten: power mode, every ghost frightened in the same frame.
		runUntil(() -> loop.powerMode);
		assertTrue(pellet.caught);
		assertFalse(pac.caught);
		assertTrue(loop.ghosts.stream().allMatch(g -> g.scared));

		// Pac-Man meets a frightened ghost: it is eaten.
		runUntil(() -> loop.powerMode && !pac.directionLocked && !pac.caught && frightenedGhost() != null);
		Actor ghost = frightenedGhost();
		place(ghost, pac.position.position.x, pac.position.position.y);
		runUntil(() -> ghost.caught);
		assertFalse(pac.caught);
		// The eaten pellet has left the actor list by then.
		assertFalse(loop.actors.contains(pellet));
		assertTrue(loop.enemyCount < dots);

		// Its eyes find the way home: in the frame it is no longer eaten, it is in the ghost house.
		runUntil(() -> !ghost.caught);
		float x = ghost.position.position.x, y = ghost.position.position.y;
		// The house box is x from 2.5 to 5.5 and y from 4.5 to 7.5, around the (3.5, 5.5) the
		// ghosts were placed at.
		assertTrue("eyes at " + x + ", " + y, x > 2.5f && x < 5.5f && y > 4.5f && y < 7.5f);

		// Time runs out (if it has not yet): power mode ends and no ghost is frightened.
		loop.startTime -= loop.pauseTime;
		runUntil(() -> !loop.powerMode);
		assertTrue(loop.ghosts.stream().noneMatch(g -> g.scared));
	}

	@Test
	public void fruitGivesDotsAndALifeAndAGhostTakesALife() {
		startApp();
		start(R.id.cocoNaranxa);
		Actor pac = loop.pacman;
		// The fruit is looked up before the round runs, while it is not yet caught and so still
		// found by firstOfType.
		Actor fruit = firstOfType(20);
		runUntil(this::pacmanAlive);
		// The ghosts wait at home; Pac-Man (3 lives, whatever he lost so far) is put on the fruit,
		// which shows as it would after its delay, as the rarest kind: 6 dots and a life.
		for (Actor g : loop.ghosts) place(g, 3.5f, 5.5f);
		// Lives 3 and eatenMark 0 give a known base, so the fruit's 6 dots and 1 life show as
		// exactly 6 and 4.
		pac.lives = 3;
		loop.eatenMark = 0;
		fruit.variant = 3;
		fruit.caught = false;
		fruit.alive = true;
		place(pac, fruit.position.position.x, fruit.position.position.y);
		runUntil(() -> fruit.caught);
		assertEquals(6, loop.eatenMark);
		assertEquals(4, pac.lives);

		Actor ghost = loop.ghosts.get(0);
		// Ghost 0 must be neither turning nor eaten, so place moves its contact segment onto
		// Pac-Man.
		runUntil(() -> pacmanAlive() && !ghost.directionLocked && !ghost.caught);
		endPowerMode();
		place(ghost, pac.position.position.x, pac.position.position.y);
		resumeLoop();
		// The contact takes exactly one life, from 4 down to 3.
		waitFor(() -> pac.lives < 4);
		assertEquals(3, pac.lives);
	}

	@Test
	public void chickenAppearsFleesFromAGhostAndIsGone() {
		startApp();
		game.currentLevel = 15; // the dot limit is 0 from level 15 on the easy level
		start(R.id.cocoAzul);
		assertEquals(0, loop.threshold);
		Actor hero = firstOfType(26);
		// The chicken, type 26, starts hidden.
		assertFalse(hero.alive);
		// Pac-Man has eaten half the dots: the chicken comes out on an empty tile.
		loop.enemyCount = loop.board.dotCount / 2 - 1;
		runUntil(() -> hero.alive);
		assertFalse(hero.currentTile.active);

		place(loop.ghosts.get(0), hero.position.position.x, hero.position.position.y);
		resumeLoop();
		// The flags come in order: frightened by the ghost, then caught, then dead and gone from
		// its tile.
		waitFor(() -> hero.scared);
		waitFor(() -> hero.caught);
		waitFor(() -> hero.dead);
		assertFalse(hero.currentTile.behaviors.contains(hero));
	}

	@Test
	public void queuedMovesOfEachKindReachTheActors() {
		startApp();
		loop = play(R.id.cocoVerde);
		Actor me = game.trackedCreature;
		Actor red = loop.ghosts.get(0);
		Actor hero = firstOfType(26);
		// Waits until the green ghost is on the top row and off any path, so the queued turn at
		// (6.5, 8.5) lies on its row.
		waitFor(() -> me.position.position.y == 8.5f && !me.onPath);
		park(loop);
		int dots = loop.enemyCount;
		Actor dot = firstOfType(16);
		float dx = dot.position.position.x, dy = dot.position.position.y;
		// move takes kind, actor, value, x and y; encodeTurn(3, 2) packs the turn's value, after
		// which the ghost is expected at x 6.5 facing 3.
		loop.enqueue(move(0, 3, MoveState.encodeTurn(3, 2), 6.5f, 8.5f)); // the green ghost turns
		loop.enqueue(move(1, 1, -1, 0, 0));                             // the red ghost is eaten
		loop.enqueue(move(1, 12, dots, dx, dy));                        // a dot is eaten
		loop.enqueue(move(5, 100, 1, 0, 0));                            // Pac-Man's lives
		loop.enqueue(move(6, 100, 4, 0, 0));                            // fruit credit
		loop.enqueue(move(7, -1, 11, 0.5f, 0.5f));                      // a dot is dropped
		loop.enqueue(move(3, 5, -1, 5.5f, 2.5f));                       // the chicken appears
		loop.enqueue(move(4, 100, -1, 0, 0));                           // the chicken flees
		resumeLoop();
		// Waits for the dot's removal, then parks the loop to read all the other effects in one
		// stopped state.
		waitFor(() -> dot.removed);
		park(loop);
		assertFalse(loop.actors.contains(dot));
		assertEquals(6.5f, me.position.position.x, 0.01f);
		assertEquals(3, me.direction);
		assertTrue(red.caught);
		assertEquals(1, loop.pacman.lives);
		assertEquals(4, loop.eatenMark);
		// The dropped dot lands on the tile at (0.5, 0.5).
		assertTrue(loop.board.tileAt(new CollisionMath.Vec3(0.5f, 0.5f, 0)).behaviors.stream().anyMatch(a -> a.type == 16));
		assertTrue(hero.alive && hero.scared);
		resumeLoop();

		// Kind 2 ends the round, and the level is left at 0.
		loop.enqueue(move(2, 0, -1, 0, 0));                             // the round is over
		waitForMenu();
		assertEquals(0, game.currentLevel);
	}

	/** A queued message as the actors make them (Actor.makeLook). */
	private MoveState move(int kind, int actor, int value, float x, float y) {
		// Any actor's makeLook builds the message; Pac-Man's is used here.
		return loop.pacman.makeLook(kind, actor, value, x, y);
	}

	@Test
	public void pacmanTurnsAwayFromAGhostAhead() {
		startApp();
		start(R.id.cocoRojo);
		Actor pac = loop.pacman;
		Actor me = game.trackedCreature;
		runUntil(() -> me.position.position.y == 8.5f && !me.onPath && pacmanAlive());
		endPowerMode();
		// The other ghosts wait at home; the player's ghost stands three tiles left of Pac-Man,
		// who runs left towards it along the top row.
		for (Actor g : loop.ghosts) if (g != me) place(g, 3.5f, 5.5f);
		place(me, 3.5f, 8.5f);
		place(pac, 6.5f, 8.5f);
		pac.direction = 3;
		pac.velocity.copyFrom(Directions.LEFT);
		// nextDirection, turnSide, onPath and recentTiles are reset, so no earlier plan steers him
		// and only the ghost ahead decides his move.
		pac.nextDirection = -1;
		pac.turnSide = 0;
		pac.onPath = false;
		pac.recentTiles.clear();
		// The park comes at his first change of direction, or once he passes x 5.6, 0.9 units
		// along, so running straight on fails the assert below.
		runUntil(() -> pac.direction != 3 || pac.position.position.x < 5.6f);
		// He turns to direction 2 instead of running into the ghost.
		assertEquals(2, pac.direction);
	}

	/** Contact of two moves whose lines cross outside both: the nearest point may be the second move's start. */
	@Test
	public void segmentDistanceMeasuresBothMovesEnds() {
		CollisionMath.Segment s1 = new CollisionMath.Segment(new CollisionMath.Vec3(0, 0, 0), new CollisionMath.Vec3(10, 0, 0));
		CollisionMath.Segment s2 = new CollisionMath.Segment(new CollisionMath.Vec3(5, 1, 0), new CollisionMath.Vec3(20, 2, 0));
		// s1 runs along x from 0 to 10, while s2 starts at (5, 1), right above it, and climbs
		// away; their lines cross at x = -10, outside both, so the nearest pair is s2's start and
		// (5, 0), distance 1, in either argument order.
		assertEquals(1.0f, CollisionMath.segmentSegmentDistance(s1, s2), 1e-4);
		assertEquals(1.0f, CollisionMath.segmentSegmentDistance(s2, s1), 1e-4);
	}
}
