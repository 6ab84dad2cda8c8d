/*
 * Checks that an app whose asset store holds none of its model files ends up needing a reload and
 * cannot start a round. The activity is built and set up by hand with an asset manager taken from
 * the system resources. The test waits until the game runs and loading is over, then taps the red
 * coin. It expects the menu to stay and no render thread to exist.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Rule of job 1: a model file that is missing fails the load, and no game starts. */
@RunWith(RobolectricTestRunner.class)
public class ModelLoadTest extends AppTestBase {

	/** The app as it is, reading an asset store that holds none of its files. */
	public static class NoAssetsActivity extends pacmanInverso {
		@Override
		public AssetManager getAssets() {
			// Resources.getSystem() carries only the platform's own resources, so opening any
			// model file of the app from this manager fails.
			return Resources.getSystem().getAssets();
		}
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void missingModelFileStopsGameStart() {
		// The raw ActivityController cast is why the unchecked and rawtypes warnings are
		// suppressed; setup() runs the activity through its start-up callbacks.
		controller = (ActivityController) Robolectric.buildActivity(NoAssetsActivity.class).setup();
		activity = controller.get();
		game = activity.game;
		// needsReload is read only once loading has finished, so the flag reflects the outcome of
		// the load.
		waitFor(() -> game.isRunning && !game.isLoading);
		assertTrue(game.needsReload);
		// A second load, through a fresh GameModels on the same activity, fails as well.
		assertFalse(new GameModels(activity).loadModels());

		view(R.id.cocoRojo).performClick();
		idle();
		// The click must leave the game stopped on the menu layout, with no render thread created.
		assertFalse(game.isRunning);
		assertEquals(R.layout.layout_menu, game.currentLayout);
		assertNull(activity.renderThread);
	}
}
