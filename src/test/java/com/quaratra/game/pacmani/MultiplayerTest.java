/*
 * Walks the multiplayer menu path twice, once for each link kind, through the shared chooseLink
 * helper. Tapping btn_mp shows pop_pvsp in the info popup, a choice closes it and switches to
 * layout_mp, and btn_atras brings back layout_menu. The Bluetooth choice leaves wifi mode off and
 * creates an available btConnection. The wifi choice sets isWifiMode and a wifiConnection, and the
 * way back clears both again.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: btn_mp opens the link choice, each choice opens layout_mp, btn_atras returns to the menu. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest extends AppTestBase {

	/** Taps btn_mp, checks that pop_pvsp is shown and taps the given link choice in it. */
	private void chooseLink(int choiceId) {
		view(R.id.btn_mp).performClick();
		idle();
		assertTrue(game.infoPopup.isShowing());
		// Finding img_s_bt in menuView shows the popup's content is there, so the given choice can
		// be looked up in the same view.
		assertNotNull(game.menuView.findViewById(R.id.img_s_bt));
		game.menuView.findViewById(choiceId).performClick();
		idle();
		assertFalse(game.infoPopup.isShowing());
		assertEquals(R.layout.layout_mp, game.currentLayout);
	}

	@Test
	public void linkChoiceOpensMultiplayerScreenAndBackReturns() {
		// The permission is granted before the app starts, so every check of it, at start-up or on
		// the choice, sees it granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		startApp();

		chooseLink(R.id.img_s_bt);
		assertFalse(game.isWifiMode);
		assertNotNull(game.btConnection);
		assertTrue(game.btConnection.available);
		view(R.id.btn_atras).performClick();
		idle();
		assertEquals(R.layout.layout_menu, game.currentLayout);
		// The menu's button must be reachable again, so the second choice starts from the restored
		// menu.
		assertNotNull(view(R.id.btn_mp));

		chooseLink(R.id.img_s_wf);
		assertTrue(game.isWifiMode);
		assertNotNull(game.wifiConnection);
		view(R.id.btn_atras).performClick();
		idle();
		assertEquals(R.layout.layout_menu, game.currentLayout);
		assertFalse(game.isWifiMode);
		assertEquals(null, game.wifiConnection);
	}
}
