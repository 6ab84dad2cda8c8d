package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: a Wi-Fi game between two app instances over loopback; an address where nothing listens; a peer that closes. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest extends TwoAppsTestBase {

	@Before
	public void loopbackWifi() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
	}

	/** Guest side: btn_cliente, type the host's address into pop_wifi_cliente, OK. */
	private void connectTo(String ip) {
		view(R.id.btn_cliente).performClick();
		idle();
		EditText field = game.menuView.findViewById(R.id.et_ip);
		// The join field arrives holding the device address without its last part, ready for that
		// part to be typed.
		assertEquals("127.0.0.", field.getText().toString());
		field.setText(ip);
		game.menuView.findViewById(R.id.btn_ok_wific).performClick();
		idle();
	}

	@Test
	public void twoAppsPlayARoundOverWifi() {
		startOnLinkScreen(R.id.img_s_wf);
		Game host = game;
		pacmanInverso hostActivity = activity;
		view(R.id.btn_servidor).performClick();
		idle();
		// The host lists its own address, then the wait holds until its server socket is bound to
		// 15290.
		assertTrue(((TextView) view(R.id.tv_txt_devices)).getText().toString().contains("127.0.0.1"));
		waitFor(() -> {
			ServerSocket s = (ServerSocket) field(host.wifiConnection, "serverSocket");
			return s != null && s.getLocalPort() == 15290;
		});

		startOnLinkScreen(R.id.img_s_wf);
		connectTo("127.0.0.1");
		// Play begins only after both links reach status 4.
		waitFor(() -> host.wifiConnection.status == 4 && game.wifiConnection.status == 4);

		playRound(host, hostActivity, game, activity);
	}

	@Test
	public void addressWhereNothingListensRestartsTheLink() {
		startOnLinkScreen(R.id.img_s_wf);
		// The old link is kept so the wait below can tell when the Game has swapped in a new one.
		SocketLink tried = game.wifiConnection;
		// No instance has pressed btn_servidor in this test, so nothing listens on the address and
		// the connect fails.
		connectTo("127.0.0.1");
		waitFor(() -> game.wifiConnection != tried);
		assertEquals(-1, tried.getState());
		assertFalse(game.wifiConnection.active);
		assertEquals(0, game.wifiConnection.status);
	}

	@Test
	public void peerThatClosesRestartsTheLink() throws Exception {
		// host: a guest connects, then shuts its sending end
		startOnLinkScreen(R.id.img_s_wf);
		view(R.id.btn_servidor).performClick();
		idle();
		SocketLink hosting = game.wifiConnection;
		waitFor(() -> field(hosting, "serverSocket") != null);
		// The test itself plays the guest with a raw socket; shutdownOutput ends its stream, so
		// the host's link sees the peer close.
		try (Socket guest = new Socket("127.0.0.1", 15290)) {
			waitFor(() -> hosting.status == 4);
			guest.shutdownOutput();
			waitFor(() -> game.wifiConnection != hosting);
		}
		assertEquals(-1, hosting.getState());

		// guest: the host accepts, then closes its end
		startOnLinkScreen(R.id.img_s_wf);
		SocketLink joining = game.wifiConnection;
		// The test plays the host with a raw ServerSocket bound to loopback on the game port,
		// accepts the app's connection and closes it at once.
		try (ServerSocket host = new ServerSocket(15290, 50, InetAddress.getByName("127.0.0.1"))) {
			connectTo("127.0.0.1");
			host.accept().close();
			waitFor(() -> game.wifiConnection != joining);
		}
		assertEquals(-1, joining.getState());
	}
}
