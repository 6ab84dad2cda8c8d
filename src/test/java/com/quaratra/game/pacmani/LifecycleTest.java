/*
 * Drives the activity's lifecycle through Robolectric's controller. It covers pausing and resuming
 * a running game loop, ending the loop on destroy and passing on a cancelled Bluetooth enable
 * request. It also covers removing the discovery receiver and turning Wi-Fi back off when the
 * Wi-Fi link stops.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 16: pause, resume, destroy and activity results reach the loop and the links. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends AppTestBase {

	/** onPause parks the running loop; onResume restores the game screen and releases it; onDestroy ends it. */
	@Test
	public void pauseParksLoopResumeReleasesDestroyStops() throws Exception {
		startApp();
		GameLoop loop = play(R.id.img_pac);
		// Taken before destroy so the thread can be joined afterwards.
		Thread thread = activity.renderThread;

		controller.pause();
		assertTrue(loop.pausedLoop);
		// TIMED_WAITING: the loop thread is sleeping in its wait, not running frames.
		waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING && game.paused);
		long frame = game.renderStartTime;
		// If a frame ran during this 1.2-second sleep, renderStartTime would have moved.
		Thread.sleep(1200);
		assertEquals(frame, game.renderStartTime);

		controller.resume();
		assertEquals(R.layout.layout_xogo, game.currentLayout);
		// Exactly one child: resume puts the GL view back in linear_gl without leaving a
		// duplicate.
		assertEquals(1, ((FrameLayout) view(R.id.linear_gl)).getChildCount());
		assertFalse(loop.pausedLoop);
		waitFor(() -> game.renderStartTime > frame && !loop.wasPaused);
		// The actors' clock skips the whole pause, not only the loop's last 500 ms wait.
		assertTrue(System.currentTimeMillis() - loop.pacman.now >= 1200);

		controller.pause().stop().destroy();
		// Cleared so that stopApp in @After does not run the lifecycle a second time.
		controller = null;
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertFalse(loop.running);
	}

	/** The Bluetooth enable result reaches the link, and onDestroy stops the link. */
	@Test
	public void bluetoothResultHandedOnAndLinkStopped() {
		startApp();
		openMultiplayer(R.id.img_s_bt);
		BluetoothManager link = game.btConnection;
		// Opening the Bluetooth screen marks the link enabled and requests ACTION_REQUEST_ENABLE;
		// a cancelled result must turn the flag back off.
		assertTrue(link.enabled);
		ShadowActivity shadow = shadowOf(activity);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
		assertFalse(link.enabled);

		Application app = RuntimeEnvironment.getApplication();
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		// Exactly one receiver for ACTION_FOUND exists while the link is alive, and none after
		// onDestroy.
		assertEquals(1, shadowOf(app).getReceiversForIntent(found).size());
		controller.pause().stop().destroy();
		controller = null;
		assertEquals(0, shadowOf(app).getReceiversForIntent(found).size());
	}

	/** onDestroy stops the Wi-Fi link, which turns Wi-Fi off again if it had turned it on. */
	@Test
	public void wifiLinkStoppedOnDestroy() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off, so if it is on after btn_cliente, the link turned it on.
		wifi.setWifiEnabled(false);
		startApp();
		openMultiplayer(R.id.img_s_wf);
		assertNotNull(game.wifiConnection);
		view(R.id.btn_cliente).performClick();
		assertTrue(wifi.isWifiEnabled());
		controller.pause().stop().destroy();
		controller = null;
		assertFalse(wifi.isWifiEnabled());
	}

	/** btn_mp, then the link type in pop_pvsp, opens layout_mp. */
	private void openMultiplayer(int linkButton) {
		// btn_mp opens pop_pvsp as a popup, and the link button inside it is clicked through the
		// latest popup the shadow application recorded.
		view(R.id.btn_mp).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(linkButton).performClick();
		idle();
		assertEquals(R.layout.layout_mp, game.currentLayout);
	}
}
