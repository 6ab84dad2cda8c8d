/*
 * Checks that a sound an actor asks for is played through the app's SoundPool only once the pool
 * reports it loaded. The private static Game.soundPool is read by reflection, and its Robolectric
 * shadow records which resources were played.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

/** Job 11: an actor's pending sound reaches the SoundPool, which plays it once loaded. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest extends AppTestBase {

	@Test
	public void pacmanEatingADotPlaysWaka() throws Exception {
		startApp();
		GameLoop loop = play(R.id.cocoRojo);
		Field field = Game.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) field.get(null));

		// On the mapa.map start every way leads over a dot first: the frame that eats it asks
		// for the waka sound and loads it; the dot leaves the count a frame later.
		waitFor(() -> loop.enemyCount < loop.board.dotCount);
		// With the loop parked, the waka sound must not have played yet, because the pool has not
		// reported the resource loaded.
		park(loop);
		assertFalse(pool.wasResourcePlayed(R.raw.pacman_waka_waka));

		// Reporting the load and then unparking the loop lets later frames play the pending sound.
		pool.notifyResourceLoaded(R.raw.pacman_waka_waka, true);
		loop.pausedLoop = false;
		waitFor(() -> pool.wasResourcePlayed(R.raw.pacman_waka_waka));
	}
}
