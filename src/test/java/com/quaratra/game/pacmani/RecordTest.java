/*
 * Checks the high-score records kept by Game. A lost round that qualifies asks for a name, saves
 * it to pm.rcd and still lists it after the activity is restarted. saveRecord inserts into one
 * difficulty's table in descending level order. saveScores and loadScores round-trip every table
 * together with the menu state. Private members of Game are reached by reflection through call and
 * table, so the tests read and write the very arrays the game uses, indexed by difficulty and then
 * rank.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12 (high score) and the rules it rests on: the record table order and the pm.rcd file. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AppTestBase {

	private Object call(String name) throws Exception {
		// getDeclaredMethod finds only parameterless methods declared on Game itself;
		// setAccessible lets private ones be invoked.
		Method m = Game.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(game);
	}

	private ScoreEntry[][] table() throws Exception {
		Field f = Game.class.getDeclaredField("scoreTable");
		f.setAccessible(true);
		// Returns the game's own array, so entries changed through it are the game's entries.
		return (ScoreEntry[][]) f.get(game);
	}

	private String firstRecordRow() {
		// The list's first row shows the top entry as the name, then "nivel", then the level.
		return (String) ((ListView) view(R.id.lvrecord)).getAdapter().getItem(0);
	}

	/** Job 12: a lost round that makes the table asks a name, saves it, lists it and reloads it. */
	@Test
	public void lostRoundRecordsTheNameAcrossRestarts() throws Exception {
		startApp();
		GameLoop loop = play(R.id.cocoRojo);

		// Pac-Man eats the dots down to the limit: the ghost loses the round at level 0.
		park(loop);
		// One under the threshold makes the next frame end the round as lost, at level 0.
		loop.enemyCount = loop.threshold - 1;
		loop.pausedLoop = false;
		// The menu and the popup asking for a name appear together once the round ends.
		waitFor(() -> game.currentLayout == R.layout.layout_menu && game.infoPopup != null && game.infoPopup.isShowing());

		((EditText) game.menuView.findViewById(R.id.et_i)).setText("Ana");
		((Button) game.menuView.findViewById(R.id.btn_ok)).performClick();
		idle();
		assertFalse(game.infoPopup.isShowing());
		assertTrue(activity.getFileStreamPath("pm.rcd").exists());
		assertEquals("Ana nivel 0", firstRecordRow());

		// The activity is torn down completely, so the second startApp must read the table back
		// from pm.rcd.
		controller.pause().stop().destroy();
		startApp();
		assertEquals("Ana nivel 0", firstRecordRow());
	}

	/** A score goes in above the first lower level, the rest shift down; hasLowRecord offers it. */
	@Test
	public void recordTableKeepsItsOrder() throws Exception {
		startApp();
		ScoreEntry[] easy = table()[0];
		// Difficulty 0 is filled with levels 9, 7, 5, 3, 1 in rank order.
		int[] levels = { 9, 7, 5, 3, 1 };
		for (int i = 0; i < 5; i++) {
			easy[i].name = "P" + levels[i];
			easy[i].level = levels[i];
		}

		game.pendingScore = 5;
		// 5 beats the lowest entry, 1, so hasLowRecord is true.
		assertTrue((Boolean) call("hasLowRecord"));
		game.saveRecord("New");
		// 5 ties P5 and goes below it, above the first lower level, 3; P3 moves down to the last
		// rank and P1 falls off.
		String[] names = { "P9", "P7", "P5", "New", "P3" };
		int[] shifted = { 9, 7, 5, 5, 3 };
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], easy[i].name);
			assertEquals(shifted[i], easy[i].level);
		}
		assertEquals(0, easy[3].difficulty);
		// saveRecord resets pendingScore to -1, which no longer qualifies.
		assertEquals(-1, game.pendingScore);
		assertFalse((Boolean) call("hasLowRecord"));

		game.pendingScore = 3;
		// 3 only ties the lowest level, now 3, and does not qualify: a score must be strictly
		// higher.
		assertFalse((Boolean) call("hasLowRecord"));
		game.pendingScore = 12;
		assertTrue((Boolean) call("hasLowRecord"));
		game.saveRecord("Top");
		// 12 goes in at rank 0 and the rest shift down: 12, 9, 7, 5, 5.
		assertEquals("Top", easy[0].name);
		assertEquals("P9", easy[1].name);
		assertEquals(5, easy[4].level);
		// Difficulty 1's table is untouched; its first level is still -1.
		assertEquals(-1, table()[1][0].level);
	}

	/** saveScores writes every difficulty's table and the menu state; loadScores reads it back. */
	@Test
	public void recordFileRoundTrip() throws Exception {
		startApp();
		ScoreEntry[][] scores = table();
		for (int d = 0; d < 3; d++) {
			for (int i = 0; i < 5; i++) {
				// Each difficulty's last name is empty and the others hold non-ASCII letters, so
				// both kinds must survive the file.
				scores[d][i].name = i == 4 ? "" : "Íñigo " + d + i;
				scores[d][i].level = 10 * d + i;
				scores[d][i].difficulty = d;
			}
		}
		game.currentLevel = 4;
		game.selectedDifficulty = 2;
		activity.gameState.bonusMode = true;
		game.saveScores();

		for (ScoreEntry[] row : scores) {
			for (ScoreEntry entry : row) {
				entry.name = "x";
				// Every entry is overwritten with "x" and -7, so only loadScores can bring the
				// saved values back.
				entry.level = entry.difficulty = -7;
			}
		}
		game.currentLevel = 0;
		game.selectedDifficulty = 0;
		call("loadScores");

		for (int d = 0; d < 3; d++) {
			for (int i = 0; i < 5; i++) {
				assertEquals(i == 4 ? "" : "Íñigo " + d + i, scores[d][i].name);
				assertEquals(10 * d + i, scores[d][i].level);
				assertEquals(d, scores[d][i].difficulty);
			}
		}
		assertEquals(4, game.currentLevel);
		assertEquals(2, game.selectedDifficulty);
		// bonusMode, saved as true, comes back as isSingleMode.
		assertTrue(game.isSingleMode);
	}
}
