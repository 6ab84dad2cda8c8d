/*
 * Checks, under Robolectric, that the app start picks seasonal or normal assets from the current
 * date, and that a level built in season places a web actor in the maze. Both tests start the app
 * through AppTestBase, then read the shared Game state and the models in the static
 * Game.meshCache.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 17: the start picks the season from the device clock. The JDK calendar reads the real
 * clock (Robolectric's clock shadows do not reach it), so the expectation follows the job's rule
 * on today's date: from 24 October to 2 November the seasonal wall texture and models, else the
 * normal ones. The webs are checked with the season state the start sets in season.
 */
@RunWith(RobolectricTestRunner.class)
public class SeasonTest extends AppTestBase {

	@Test
	public void startAppliesTodaysSeason() {
		startApp();
		Calendar today = new GregorianCalendar();
		int year = today.get(Calendar.YEAR);
		// Both bounds are strict and the boundary dates fall at midnight: 25 October at noon is
		// after 24 October 00:00 and before 2 November 00:00, so season is true, while 2 November
		// at noon fails the before check.
		boolean season = today.after(new GregorianCalendar(year, Calendar.OCTOBER, 24))
				&& today.before(new GregorianCalendar(year, Calendar.NOVEMBER, 2));

		assertEquals(season ? 1 : 0, game.seasonState);
		assertEquals(season ? R.drawable.pared1 : R.drawable.tx_wall, texture(4));
		// Slots 16 and 59 swap tx_candy and tx_dot between the two states, as slots 17 and 57 swap
		// tx_pumpkin and tx_pellet.
		assertEquals(season ? R.drawable.tx_candy : R.drawable.tx_dot, texture(16));
		assertEquals(season ? R.drawable.tx_dot : R.drawable.tx_candy, texture(59));
		assertEquals(season ? R.drawable.tx_pumpkin : R.drawable.tx_pellet, texture(17));
		assertEquals(season ? R.drawable.tx_pellet : R.drawable.tx_pumpkin, texture(57));
	}

	/** In season a new level hangs spider webs between matching wall pieces: mapa2.map has one. */
	@Test
	public void seasonHangsWebsInTheMaze() {
		startApp();
		// The season is forced before the map is chosen so the level built from that choice is
		// built in season, whatever today's date is.
		game.seasonState = 1;
		((Spinner) view(R.id.sp_mapas)).setSelection(3);
		idle();
		// The web is expected as the last behavior on grid cell [7][8], with type 29.
		ArrayList<Actor> tile = play(R.id.cocoRojo).board.grid[7][8].behaviors;
		assertEquals(29, tile.get(tile.size() - 1).type);
	}

	/**
	 * Returns the texture resource id of the model held in the given mesh cache slot.
	 */
	private static int texture(int slot) {
		return Game.meshCache.getModel(slot).getTextureId();
	}
}
