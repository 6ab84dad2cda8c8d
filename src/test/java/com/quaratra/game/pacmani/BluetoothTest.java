/*
 * Runs Bluetooth games under Robolectric's shadow adapter. Two app instances are started, and the
 * guest discovers the host through a faked ACTION_FOUND broadcast. The test connects the host's
 * server socket itself, then copies each socket's output into the other's input on daemon threads.
 * Sockets and pump threads are recorded so @After can close and stop them, and private link fields
 * are read through the inherited field helper.
 */
package com.quaratra.game.pacmani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Job 15: a Bluetooth game between two app instances, Robolectric's shadows standing in for the radio; a link whose peer closes; a server that cannot listen. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends TwoAppsTestBase {
	private final List<Thread> pumps = new ArrayList<>();
	private final List<BluetoothSocket> sockets = new ArrayList<>();

	/** Copies one fake socket's output into the other's input, one 36-byte record at a time. */
	private void pump(InputStream from, OutputStream to) {
		Thread t = new Thread(() -> {
			// Records are copied whole: readFully blocks until all 36 bytes arrive, so a write
			// never carries half a record.
			byte[] record = new byte[36];
			try {
				DataInputStream in = new DataInputStream(from);
				// The loop ends only when a read or write throws, such as after a socket is
				// closed; the exception is dropped.
				while (true) {
					in.readFully(record);
					to.write(record);
					to.flush();
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		pumps.add(t);
	}

	@After
	public void unbridge() throws Exception {
		for (Thread t : pumps) {
			// After the interrupt, join waits at most five seconds per thread; the pumps are
			// daemons, so one still blocked does not keep the JVM alive.
			t.interrupt();
			t.join(5000);
		}
		for (BluetoothSocket s : sockets) {
			s.close();
		}
	}

	/** Grants the app's permissions and turns the radio on. */
	private static BluetoothAdapter radioOn() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_ADVERTISE);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Only the shadow adapter's state is set; Robolectric has no real radio.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		return adapter;
	}

	@Test
	public void twoAppsPlayARoundOverBluetooth() throws Exception {
		BluetoothAdapter adapter = radioOn();
		BluetoothDevice hostDevice = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(hostDevice).setName("HOST");

		// guest: btn_cliente discovers; the radio finds the host
		startOnLinkScreen(R.id.img_s_bt);
		// Saved now, because the second startOnLinkScreen replaces game and activity with the
		// host's.
		Game guest = game;
		pacmanInverso guestActivity = activity;
		view(R.id.btn_cliente).performClick();
		assertTrue(adapter.isDiscovering());
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, hostDevice);
		// This broadcast is how the guest sees the host; idle then runs the receiver on the main
		// looper.
		activity.sendBroadcast(found);
		idle();

		// host: btn_servidor listens and asks to be discoverable
		startOnLinkScreen(R.id.img_s_bt);
		Game host = game;
		view(R.id.btn_servidor).performClick();
		// Asking to be discoverable starts an activity, whose action and 120-second duration extra
		// are checked.
		Intent discoverable = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		assertEquals(120, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		// discovery ends (its 13 s timer cut short): the guest lists the device and a tap connects
		((Thread) field(guest.btConnection, "discoveryTimer")).interrupt();
		ListView list = guestActivity.findViewById(R.id.lv_emparexados);
		// The list shows device rows only once its adapter has been switched to a DeviceAdapter.
		waitFor(() -> list.getAdapter() instanceof DeviceAdapter);
		assertEquals(1, list.getAdapter().getCount());
		TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_tile_mapa);
		assertEquals("HOST", row.getText().toString());
		list.performItemClick(null, 0, 0);
		waitFor(() -> guest.btConnection.connected);

		// the test joins the guest's socket and the one the host accepts
		BluetoothSocket guestSocket = (BluetoothSocket) field(guest.btConnection, "activeSocket");
		BluetoothServerSocket server = (BluetoothServerSocket) field(host.btConnection, "serverSocket");
		// deviceConnected gives the pending accept a socket from a made-up remote address, which
		// the host treats as its guest.
		BluetoothSocket hostSocket = shadowOf(server).deviceConnected(adapter.getRemoteDevice("66:77:88:99:AA:BB"));
		sockets.add(guestSocket);
		sockets.add(hostSocket);
		// Host writes reach the guest's reads, and the next pump carries the guest's writes back.
		pump(shadowOf(hostSocket).getOutputStreamSink(), shadowOf(guestSocket).getInputStreamFeeder());
		pump(shadowOf(guestSocket).getOutputStreamSink(), shadowOf(hostSocket).getInputStreamFeeder());
		waitFor(() -> host.btConnection.connected);

		// playRound, inherited from the base class, drives a round across both instances.
		playRound(host, activity, guest, guestActivity);
	}

	/** A link with one peer: readBuffer returns the 36 bytes of one record, and the peer closing drops the link. */
	@Test
	public void linkReadsOneRecordAndDropsWhenThePeerCloses() throws Exception {
		BluetoothAdapter adapter = radioOn();
		startApp();
		// A BluetoothManager built directly, without the menu, so only the link is tested.
		BluetoothManager link = new BluetoothManager(activity);
		link.initAdapter();
		link.startAccepting();
		BluetoothServerSocket server = (BluetoothServerSocket) field(link, "serverSocket");
		BluetoothSocket peer = shadowOf(server).deviceConnected(adapter.getRemoteDevice("66:77:88:99:AA:BB"));
		sockets.add(peer);
		waitFor(() -> link.getState() == 4);
		link.startDataThread();

		// A default PlayerState encodes to exactly one 36-byte record.
		shadowOf(peer).getInputStreamFeeder().write(new PlayerState().encode());
		waitFor(() -> !link.bufferEmpty);
		// The 180-byte buffer has room for five records; only one arrived, so 36 bytes are read.
		assertEquals(36, link.readBuffer(180, new byte[180]));

		// Closing the feeder ends the link's input stream, and the wait below requires connected
		// to drop.
		shadowOf(peer).getInputStreamFeeder().close();
		waitFor(() -> !link.connected);
	}

	/** Bluetooth is off: the adapter cannot listen. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowAdapterOff extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			throw new IOException("Bluetooth is off");
		}
	}

	@Test
	@Config(shadows = ShadowAdapterOff.class)
	public void serverThatCannotListenStops() throws Exception {
		radioOn();
		startOnLinkScreen(R.id.img_s_bt);
		view(R.id.btn_servidor).performClick();
		// The test passes only if the accept thread ends within five seconds of the failed listen.
		Thread accept = (Thread) field(game.btConnection, "acceptThread");
		accept.join(5000);
		assertFalse(accept.isAlive());
	}
}
