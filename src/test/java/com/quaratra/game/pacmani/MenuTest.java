/*
 * Drives the menu screen through its views and checks the game fields each control sets:
 * difficulty, map choice, the option check boxes, and the Pac-Man button's bonus game and reset
 * prompt. Some tests first write pm.rcd in the app's record format, so the menu starts with known
 * best entries or a level in progress. @After shuts the activity down and joins the loop thread,
 * so no test leaves that thread running.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2, 3, 4 and 6 from the menu, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {

	/** Job 2: btn_dificultad cycles Fácil, Medio, Difícil with limit, scale, colour and records. */
	@Test
	public void difficultyButtonCycles() throws Exception {
		// Written before startApp, so the menu reads these records at launch.
		writeRecords(0);
		startApp();
		Button button = view(R.id.btn_dificultad);
		// The first click leaves the starting Fácil, so the expected values begin with Medio and
		// end back at Fácil.
		String[] labels = { activity.getString(R.string.medio), activity.getString(R.string.dificil),
				activity.getString(R.string.facil) };
		String[] limits = { "30", "40", "15" };
		float[] scales = { 1.0f, 1.1f, 0.9f };
		int[] colours = { 0xffffff00, 0xffff0000, 0xff00ff00 };
		// Row 0 of each records list holds the best name writeRecords gave that difficulty.
		String[] best = { "Mid", "Hard", "Easy" };
		for (int i = 0; i < 3; i++) {
			button.performClick();
			assertEquals(labels[i], button.getText().toString());
			assertEquals(limits[i], ((TextView) view(R.id.tv_cocolimite)).getText().toString());
			assertEquals(scales[i], game.difficultyScale, 1e-6);
			assertEquals(colours[i], ((ColorDrawable) view(R.id.rlrecord).getBackground()).getColor());
			ListView records = view(R.id.lvrecord);
			assertTrue(records.getAdapter().getItem(0).toString().startsWith(best[i]));
		}
	}

	/** Rule of job 2: the chosen difficulty reaches the game as dot limit and speeds. */
	@Test
	public void difficultyScalesTheGameItStarts() {
		startApp();
		view(R.id.btn_dificultad).performClick();
		// Two clicks from Fácil reach Difícil, the 1.1 scale.
		view(R.id.btn_dificultad).performClick();
		view(R.id.cocoRojo).performClick();
		waitForGame();
		GameLoop loop = activity.gameState;
		// Difícil's dot limit, shown as 40 in the cycling test.
		assertEquals(40, loop.threshold);
		// Ghost and player speeds are 0.8 times the scale, 0.88; the bonus speed is 1.2 divided by
		// it, about 1.091.
		assertEquals(0.8f * 1.1f, loop.speedGhost, 1e-5);
		assertEquals(0.8f * 1.1f, loop.speedPlayer, 1e-5);
		assertEquals(1.2f / 1.1f, loop.speedBonus, 1e-5);
	}

	/** Job 3: sp_mapas lists random, sequential and the maps; a picked map is the one loaded. */
	@Test
	public void pickedMapIsLoaded() {
		startApp();
		Spinner maps = view(R.id.sp_mapas);
		// Two fixed choices plus mapa.map and mapa2.map.
		assertEquals(4, maps.getAdapter().getCount());
		assertEquals(activity.getString(R.string.aleatorio), row(maps, 0));
		assertEquals(activity.getString(R.string.secuencial), row(maps, 1));
		assertEquals("mapa.map", row(maps, 2));
		assertEquals("mapa2.map", row(maps, 3));
		// Position 1, sequential, is selected at launch.
		assertEquals(1, maps.getSelectedItemPosition());
		maps.setSelection(3);
		idle();
		// After the two fixed choices, selectedMap is the position minus 2: position 3 gives 1,
		// and position 0 gives the -2 checked below.
		assertEquals(1, game.selectedMap);
		view(R.id.cocoVerde).performClick();
		waitForGame();
		assertEquals(0, tunnelTile(activity.gameState)); // mapa2.map has a tunnel where mapa.map has a wall
	}

	/** Rule of job 3: random picks among the maps; sequential follows the level. */
	@Test
	public void randomAndSequentialMapChoice() {
		startApp();
		Spinner maps = view(R.id.sp_mapas);
		GameLoop loop = activity.gameState;
		game.currentLevel = 1;
		// prepare is called directly on the idle loop; with sequential selected, the current level
		// picks the map.
		loop.prepare();
		assertEquals(0, tunnelTile(loop)); // sequential, level 1: the second map
		game.currentLevel = 0;
		loop.prepare();
		assertEquals(4, tunnelTile(loop)); // sequential, level 0: the first map
		maps.setSelection(0);
		idle();
		assertEquals(-2, game.selectedMap);
		Set<Integer> seen = new HashSet<>();
		// At most 40 tries to see both maps, stopping as soon as both tunnel values have appeared.
		for (int i = 0; i < 40 && seen.size() < 2; i++) {
			loop.prepare();
			seen.add(tunnelTile(loop));
		}
		assertEquals(2, seen.size());
	}

	/** Job 4: btn_info opens linfo; its check boxes set the four options; btn_okinfo closes it. */
	@Test
	public void optionsPopupSetsFlags() {
		startApp();
		view(R.id.btn_info).performClick();
		idle();
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		assertSame(popup, game.infoPopup);
		View content = popup.getContentView();
		// showExtras starts true, so clicking cb_mapa turns it off while the other three check
		// boxes turn their flags on.
		assertTrue(game.showExtras);
		((CheckBox) content.findViewById(R.id.cbautoregen)).performClick();
		((CheckBox) content.findViewById(R.id.cbxirotest)).performClick();
		((CheckBox) content.findViewById(R.id.cb_mapa)).performClick();
		((CheckBox) content.findViewById(R.id.cb_1persona)).performClick();
		assertTrue(game.autoRegen);
		assertTrue(game.iRotateTest);
		assertFalse(game.showExtras);
		assertTrue(game.isHardMode);
		content.findViewById(R.id.btn_okinfo).performClick();
		assertFalse(popup.isShowing());
		assertNull(game.infoPopup);
	}

	/** Job 6: at level 0 img_pac starts the bonus game at once, the player on Pac-Man. */
	@Test
	public void pacStartsBonusGame() {
		startApp();
		view(R.id.img_pac).performClick();
		waitForGame();
		GameLoop loop = activity.gameState;
		assertTrue(loop.bonusMode);
		assertSame(loop.pacman, game.trackedCreature);
		// 55 - 15 = 40, where 15 is the dot limit shown for Fácil.
		assertEquals(55 - 15, loop.threshold);
	}

	/** Job 6: with progress pending, lay_reset asks; cancel keeps it, OK resets and starts. */
	@Test
	public void pacWithProgressAsksReset() throws Exception {
		writeRecords(3);
		startApp();
		// A saved level in progress locks the difficulty button.
		assertFalse(view(R.id.btn_dificultad).isEnabled());
		view(R.id.img_pac).performClick();
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_ups_reset).performClick();
		assertFalse(popup.isShowing());
		assertEquals(3, game.currentLevel);
		assertEquals(R.layout.layout_menu, game.currentLayout);

		view(R.id.img_pac).performClick();
		popup = latestPopup();
		popup.getContentView().findViewById(R.id.btn_ok_reset).performClick();
		assertFalse(popup.isShowing());
		waitForGame();
		assertEquals(0, game.currentLevel);
		assertTrue(activity.gameState.bonusMode);
		assertSame(activity.gameState.pacman, game.trackedCreature);
	}

	/** Job 5: after a bonus round, the red label asks through lay_reset, as the coins and the other labels do. */
	@Test
	public void redLabelAfterBonusRoundAsksReset() {
		startApp();
		game.isSingleMode = true; // as pm.rcd keeps it after a bonus round
		view(R.id.tvr).performClick();
		PopupWindow popup = latestPopup();
		// The popup is open while the layout is still the menu, so no game has started.
		assertTrue(popup != null && popup.isShowing());
		assertEquals(R.layout.layout_menu, game.currentLayout);
	}

	@After
	public void stopAndJoin() throws Exception {
		if (controller != null) {
			// Read before destroy, which ends the loop thread.
			Thread loop = activity.renderThread;
			controller.pause().stop().destroy();
			controller = null;
			if (loop != null) {
				loop.join(5000);
				assertFalse(loop.isAlive());
			}
		}
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String row(Spinner spinner, int position) {
		View row = spinner.getAdapter().getView(position, null, spinner);
		return ((TextView) row.findViewById(R.id.tv_tile_mapa)).getText().toString();
	}

	/** Tile x 0, line 6 of the map file: a wall (4) in mapa.map, a tunnel floor (0) in mapa2.map. */
	private static int tunnelTile(GameLoop loop) {
		return loop.board.grid[0][3].spriteType;
	}

	/** Writes pm.rcd as the app does: a best entry per difficulty, then the level in progress. */
	private static void writeRecords(int currentLevel) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String[] names = { "Easy", "Mid", "Hard" };
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("pm.rcd", Context.MODE_PRIVATE))) {
			// Five rows, each holding one entry per difficulty: fifteen entries in all.
			for (int i = 0; i < 5; i++) {
				for (int d = 0; d < 3; d++) {
					String name = i == 0 ? names[d] : "---";
					// Each name is stored as its length in an int, then that many two-byte chars.
					out.writeInt(name.length());
					out.writeChars(name);
					// Only row 0 is filled, with level 7 and difficulty d; the rest keep the
					// ScoreEntry defaults of -1.
					out.writeInt(i == 0 ? 7 : -1);
					out.writeInt(i == 0 ? d : -1);
				}
			}
			// After the entries come the level in progress, another int and a boolean.
			out.writeInt(currentLevel);
			out.writeInt(0);
			out.writeBoolean(false);
		}
	}
}
