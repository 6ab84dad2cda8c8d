/*
 * Starts the app once and checks the state that loading leaves: no reload pending, the menu layout
 * current, and the menu's views filled in and usable.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start loads the models and shows the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
	@Test
	public void startLoadsModelsAndShowsMenu() {
		startApp();
		assertFalse(game.needsReload);
		assertEquals(R.layout.layout_menu, game.currentLayout);
		assertNotNull(view(R.id.viewMenu));
		// tv_cocolimite shows 15 right after the start.
		assertEquals("15", ((TextView) view(R.id.tv_cocolimite)).getText().toString());
		assertNotNull(((ImageView) view(R.id.img_pac)));
		assertTrue(view(R.id.cocoRojo).isClickable());
		assertEquals(View.VISIBLE, view(R.id.tv_fruta).getVisibility());
	}
}
