/*
 * Manages one peer-to-peer Bluetooth RFCOMM link: the device either listens with AcceptThread or
 * dials a chosen peer with ConnectThread, and both paths end in the same connected state, reported
 * by running callback with state 4. After that, startDataThread starts a ConnectedThread that
 * appends incoming bytes to a shared receive buffer, which callers drain with readBuffer. Outgoing
 * data goes out through sendBytes, either directly or via enqueueMessage and a background
 * QueueReader. Discovery fills the static foundDevices list from a broadcast receiver and from
 * bonded devices, and DiscoveryTimer ends the scan and signals state 6; stop tears all of this
 * down.
 */
package com.quaratra.game.pacmani;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Set;
import java.util.UUID;

public class BluetoothManager {

	/**
	 * Rebuilds an int from four big-endian bytes written by intToBytes, first turning each byte
	 * into its unsigned value 0..255. A first byte of 0xFF makes res negative, and that case is
	 * read as sign-magnitude with the low 24 bits as the magnitude. Example: -5 is sent as FF 00
	 * 00 05, so res becomes 0xFF000005; adding 0x1000000 wraps to 5, and the result is -5.
	 */
	protected static int bytesToInt(byte[] input) {
		char int0;
		if (input[0] >= 0) {
			int0 = (char) input[0];
		} else {
			// Adding 128 twice maps a negative byte to its unsigned value, e.g. -1 becomes 127 and
			// then 255.
			int0 = (char) (input[0] + 128);
			int0 += 128;
		}
		int res = int0;
		res <<= 8;
		char int1;
		if (input[1] >= 0) {
			int1 = (char) input[1];
		} else {
			int1 = (char) (input[1] + 128);
			int1 += 128;
		}
		res += int1;
		res <<= 8;
		char int2;
		if (input[2] >= 0) {
			int2 = (char) input[2];
		} else {
			int2 = (char) (input[2] + 128);
			int2 += 128;
		}
		res += int2;
		res <<= 8;
		char int3;
		if (input[3] >= 0) {
			int3 = (char) input[3];
		} else {
			int3 = (char) (input[3] + 128);
			int3 += 128;
		}
		res += int3;

		if (res < 0) {
			res = 0-(res+0x1000000);
		}
		return res;
	}

	/**
	 * Writes value big-endian as sign-magnitude: the low three bytes carry the magnitude's low 24
	 * bits, and the first byte comes from the sign-extended top of value, so it is 0x00 for small
	 * positives and 0xFF for small negatives. bytesToInt reverses this for magnitudes up to
	 * 0xFFFFFF.
	 */
	protected static byte[] intToBytes(int value) {
		byte[] buffer = new byte[4];
		int absolute = value;
		if (absolute < 0) {
			absolute = Math.abs(absolute);
		} 
		buffer[3] = (byte) (absolute & 0xFF);
		absolute >>= 8;
		buffer[2] = (byte) (absolute & 0xFF);
		absolute >>= 8;
		buffer[1] = (byte) (absolute & 0xFF);
		absolute >>= 8;
		// Uses value, not absolute, so the sign survives in the first byte.
		buffer[0] = (byte) (value >> 24 & 0xFF);

		return buffer;
	}

	private Activity activity;
	/**
	 * Both sides must use this UUID: the server registers it in
	 * listenUsingRfcommWithServiceRecord, and the client looks it up in
	 * createRfcommSocketToServiceRecord.
	 */
	public static final UUID serviceUuid = UUID.fromString("facacada-baca-de2e-bebe-0800200c8a77");
	private final int modeServer = 1;
	private final int modeClient = 2;
	private final String serviceName = "GHOSTVSPAC";
	/**
	 * Static, so it is shared across instances and keeps devices between scans; loadBondedDevices
	 * and the discovery receiver both fill it.
	 */
	public static final ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	private AcceptThread acceptThread;
	private BluetoothServerSocket serverSocket;
	private BluetoothAdapter adapter;
	private ConnectThread connectThread;
	private BroadcastReceiver discoveryReceiver = null;
	private BluetoothDevice selectedDevice;
	private BluetoothSocket clientSocket;
	/**
	 * Socket of the live link, taken from clientSocket or acceptedSocket depending on which side
	 * connected; startDataThread and stop use it.
	 */
	private BluetoothSocket activeSocket;
	private ConnectedThread connectedThread;
	protected DiscoveryTimer discoveryTimer = null;
	public boolean available = false;
	public boolean enabled = false;
	public boolean connected = false;
	public boolean bufferEmpty = true;
	public boolean devicesFound = false;
	public Runnable callback = null;
	boolean ready = false;
	boolean queueRunning = false;
	/**
	 * Set to 4 on connection, 5 when data arrives and 6 when the discovery timer expires; callers
	 * read it through getState when callback runs.
	 */
	private int state = 0;
	private boolean receiverRegistered = false;
	/**
	 * While true, storeReceived does not run the callback again; the callback's owner must call
	 * setNotifying(false) to get the next notification.
	 */
	private boolean notifying = false;
	private BluetoothSocket acceptedSocket = null;

	private boolean stopped = false;
	/**
	 * Write index into buffer; storeReceived wraps it to 0 at 2048, and readBuffer resets it to 0
	 * after each read.
	 */
	private int bufferLength = 0;
	private byte[] buffer;  // guarded by its own lock
	private ArrayList<PendingMessage> messageQueue = new ArrayList<PendingMessage>();
	private QueueReader queueReader;

	/**
	 * Runs on the ConnectedThread. It shares the buffer's lock with readBuffer; the callback runs
	 * outside that lock.
	 */
	private void storeReceived(int length, byte[] input) {
		// Appends at bufferLength under the buffer's lock. When the index reaches 2048 it wraps to
		// 0, so older unread bytes are overwritten from the start.
		synchronized (buffer) {
			for (int i = 0; i < length; i++) {
				buffer[bufferLength] = input[i];
				bufferLength++;
				if (bufferLength >= 2048) {
					bufferLength = 0;
				}
			}
			bufferEmpty = false;
		}
		state = 5;
		// Only one notification is raised until setNotifying(false) is called; if no callback is
		// set, the flag is cleared so that the next arrival tries again.
		if (!notifying) {
			notifying = true;
			if (callback != null) {
				callback.run();
			} else {
				notifying = false;
			}
		}
	}

	/**
	 * Holds a private copy of a queued message, so the caller can reuse its array after
	 * enqueueMessage returns.
	 */
	private class PendingMessage {

		private int index;
		public byte[] data;

		PendingMessage(byte[] message) {
			data = new byte[message.length];
			for (index = 0; index < message.length; index++) {
				data[index] = message[index];
			}
		}

	}

	/**
	 * Single synchronized gate to messageQueue. Mode 1 appends a copy of message and returns null;
	 * mode 2 removes and returns the oldest data, or null when the queue is empty; any other mode
	 * does nothing and returns null. It locks the same object as sendBytes, so a queue change and
	 * a send never run at the same time.
	 */
	public synchronized byte[] exchangeMessage(int mode, byte[] message) {
		byte[] returnValue = null;
		switch (mode) {
			case 1: // store for later sending
				PendingMessage msg = new PendingMessage(message);
				messageQueue.add(msg);
				break;
			case 2: // removes first element and returns it
				if (messageQueue.size() > 0) {
					PendingMessage msg2 = messageQueue.get(0);
					messageQueue.remove(0);
					returnValue = msg2.data;
				}
				break;
		}
		return returnValue;
	}

	/**
	 * Drains messageQueue in FIFO order on its own thread. It polls exchangeMessage(2) in a loop
	 * without sleeping and writes each message with sendBytes until stop sets stopRequested.
	 */
	private class QueueReader extends Thread {

		private byte[] current;
		public boolean stopRequested = false;

		QueueReader() {
			// Setting the outer queueRunning here keeps enqueueMessage from starting a second
			// reader until stop clears it.
			queueRunning = true;
		}

		public void run() {
			while (!stopRequested) {
				current = exchangeMessage(2, null);
				if (current != null) {
					sendBytes(current);
				}
			}
		}

	}

	/**
	 * Copies min(length, bufferLength) bytes from the start of buffer into output and returns that
	 * count; e.g. with 10 bytes stored and length 4, 4 bytes are copied. bufferLength is then
	 * reset to 0 in every case, so stored bytes beyond length are not kept for a later call, and
	 * an empty buffer returns 0.
	 */
	public int readBuffer(int length, byte[] output) {
		int outCount = 0;
		synchronized (buffer) {
			if (bufferLength > 0) {
				for (int i = 0; i < length; i++) {
					output[i] = buffer[i];
					outCount = i + 1;
					if (outCount >= bufferLength) {
						// Setting i to length ends the loop once all stored bytes are copied.
						i = length;
					}
				}
				// The whole buffer is overwritten with -1.
				for (int i2 = 0; i2 < bufferLength; i2++) {
					buffer[i2] = -1;
				}
			}
			bufferLength = 0;
			bufferEmpty = true;
		}
		return outCount;
	}

	public int getState() {
		return state;
	}

	/**
	 * Asks the system to make this device visible for duration seconds; the user answers in a
	 * system dialog, and the result is not tracked here.
	 */
	public void requestDiscoverable(int duration) {
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
		activity.startActivity(discoverableIntent);
	}

	/**
	 * Request code 1 is the enable-Bluetooth request from initAdapter, so enabled then reflects
	 * whether the user agreed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				enabled = (resultCode == Activity.RESULT_OK);
				break;
		}

	}

	/**
	 * Requires initAdapter first, because AcceptThread's constructor opens the server socket on
	 * adapter.
	 */
	public void startAccepting() {
		acceptThread = new AcceptThread();
		acceptThread.start();
	}

	/**
	 * The connection runs on ConnectThread; success is reported through onClientConnected and
	 * callback, while failure ends the thread silently.
	 */
	public void connect(BluetoothDevice device) {
		selectedDevice = device;
		connectThread = new ConnectThread(selectedDevice);
		connectThread.start();
	}

	public void setNotifying (boolean flag) {
		notifying = flag;
	}

	/**
	 * Requires startDataThread to have created connectedThread. It is synchronized on this, like
	 * exchangeMessage, so queued sends and direct sends do not interleave their writes.
	 */
	public synchronized void sendBytes(byte[] data) {
		if (data != null) {
			connectedThread.write(data);
		}
	}

	/**
	 * Starts a 13-second DiscoveryTimer alongside the scan and returns the adapter's result for
	 * starting the scan. Found devices arrive only if registerDiscoveryReceiver was called.
	 */
	public boolean startDiscovery() {
		discoveryTimer = new DiscoveryTimer(13000);
		discoveryTimer.start();

		return adapter.startDiscovery();
	}

	/**
	 * Copies message into the queue and starts the low-priority QueueReader if none is running;
	 * sending then happens asynchronously, in arrival order.
	 */
	public void enqueueMessage(byte[] message) {
		exchangeMessage(1, message);
		if (!queueRunning) {
			queueReader = new QueueReader();
			queueReader.setPriority(Thread.MIN_PRIORITY);
			queueReader.start();
		}
	}

	public BluetoothManager(Activity thisActivity) {
		this.activity = thisActivity;
		// The receive buffer is allocated here, so storeReceived and readBuffer have a non-null
		// lock object from construction onward.
		buffer = new byte[5000];
	}

	/**
	 * Owns the live socket's streams. run loops on blocking reads into a 180-byte chunk and hands
	 * each chunk to storeReceived, while write is called from sendBytes on other threads.
	 */
	private class ConnectedThread extends Thread {
		private BluetoothSocket socket;
		private InputStream inputStream;
		private OutputStream outputStream;

		public ConnectedThread(BluetoothSocket socket) {
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			this.socket = socket;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e1) {
			}

			inputStream = tmpIn;
			outputStream = tmpOut;
		}

		public void run() {
			byte[] incomingBuffer = new byte[180];
			int bytes;

			while (true) {
				try {
					// read blocks until data arrives and returns -1 at end of stream, which ends
					// the loop.
					bytes = inputStream.read(incomingBuffer);
					if (bytes < 0) {
						break;
					}
					// Append the received bytes to the shared buffer
					storeReceived(bytes, incomingBuffer);
				} catch (IOException e) {
					// A read failure, such as a dropped link, ends the thread.
					break;
				}
			}
			// The peer closed or the link dropped.
			connected = false;
		}

		/**
		 * Writes and flushes at once; an IOException is swallowed, so a failed send is not
		 * reported to the caller.
		 */
		public void write(byte[] outgoingBuffer) {
			if (outgoingBuffer != null) {
				try {
					outputStream.write(outgoingBuffer);
					outputStream.flush();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Appends every paired device to foundDevices without checking for duplicates, so calling it
	 * twice lists each device twice.
	 */
	public void loadBondedDevices() {  // Find already paired (bonded) devices
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

		if (pairedDevices.size() > 0) {
			try {
				for (BluetoothDevice device: pairedDevices) {
					foundDevices.add(device);
				}
			} catch (ConcurrentModificationException cme) {
			}
		}
	}

    /**
     * Returns true when discovery may go ahead without asking: below API 23, or when the needed
     * location permission is already granted (coarse for API 23 to 28, fine above 28). Otherwise
     * it shows an explanation dialog whose OK button requests the permission with request code 1,
     * and it returns false. The grant arrives later, so the caller must check again.
     */
    public boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&Build.VERSION.SDK_INT<=Build.VERSION_CODES.P) {
            int permissionCheck=activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
            if (permissionCheck!=PackageManager.PERMISSION_DENIED) {
                return true;
            } else {
                AlertDialog dialog=new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.titulo_permiso))
                    .setMessage(Html.fromHtml("<p>" + activity.getString(R.string.permiso_localizacion) + "</p>"))
                    .setPositiveButton(activity.getString(R.string.ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")!=PackageManager.PERMISSION_GRANTED) {
                            activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"},1);
                        }
                    }
                }).show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.P) {
            return true;
        } else {
            int permissionCheck2 = activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            if (permissionCheck2 != PackageManager.PERMISSION_DENIED) {
                return true;
            } else {
                AlertDialog dialog2=new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.titulo_permiso))
                    .setMessage(Html.fromHtml("<p>" + (activity.getString(R.string.permiso_localizacion) + "</p>"),0))
                    .setPositiveButton(activity.getString(R.string.ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")!=PackageManager.PERMISSION_GRANTED) {
                            activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"},1);
                        }
                    }
                }).show();
                ((TextView) dialog2.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        return false;
    }


	/**
	 * enabled is set true as soon as a default adapter exists. If Bluetooth is off, the enable
	 * request with code 1 lets onActivityResult overwrite enabled with the user's answer. With no
	 * adapter, available and enabled stay false.
	 */
	public void initAdapter() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			enabled = true;
			available = true;
		}

		if (available) {
			if (!adapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(enableBtIntent, 1);
			}
		}

	}

	/**
	 * Registers at most once until stop resets receiverRegistered. The receiver is created on
	 * first use and adds every ACTION_FOUND device to foundDevices, repeats included.
	 */
	public void registerDiscoveryReceiver() {
		if (!receiverRegistered) {
			if (discoveryReceiver == null) {
				discoveryReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (BluetoothDevice.ACTION_FOUND.equals(action)) {
							BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

							try {
								foundDevices.add(device);
							} catch (ConcurrentModificationException cme) {
							}
						}
					}
				};
			}
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			activity.registerReceiver(discoveryReceiver, filter);
			receiverRegistered = true;
		}
	}

	/**
	 * Must follow the connection callback (state 4), because it does nothing unless connected and
	 * activeSocket are set. Only after this call do reads feed readBuffer, and only then does
	 * sendBytes have a thread to write through.
	 */
	public void startDataThread() {
		if (connected) {
			if (activeSocket != null) {
				connectedThread = new ConnectedThread(activeSocket);
				connectedThread.start();
			}
		}
	}

	/**
	 * Runs on ConnectThread, so callback also runs there and not on the UI thread.
	 */
	private void onClientConnected() {
		connected = true;
		activeSocket = clientSocket;
		state = 4;
		if (callback != null) {
			callback.run();
		}
	}

	private void onServerConnected() {
		// Clearing listening keeps AcceptThread from accepting a second peer.
		acceptThread.listening = false;
		connected = true;
		activeSocket = acceptedSocket;
		state = 4;
		if (callback != null) {
			callback.run();
		}
	}

	/**
	 * Stops the queue reader and the discovery timer, closes the sockets, cancels discovery,
	 * unregisters the receiver and turns Bluetooth off. All steps share one try, so the first
	 * exception skips every step after it.
	 */
	public void stop() {
		try {
			if (queueReader != null) {
				queueReader.stopRequested = true;
				queueRunning = false;
			}
			if (discoveryTimer != null) {
				discoveryTimer.cancelled = true;
			}
			// Closing the sockets ends a blocked accept and the ConnectedThread's read.
			if (activeSocket != null) {
				activeSocket.close();
			}
			if (serverSocket != null) {
				serverSocket.close();
			}
			adapter.cancelDiscovery();
			if (receiverRegistered) {
				activity.unregisterReceiver(discoveryReceiver);
			}
			receiverRegistered = false;
			discoveryReceiver = null;
			// disable() switches the device's Bluetooth off, so a later session needs the enable
			// request from initAdapter again.
			adapter.disable();
		} catch(Exception ex) {
		}
	}

	/**
	 * Listens for one incoming RFCOMM connection on serviceName and serviceUuid. The server socket
	 * is opened in the constructor and stored in the outer serverSocket so that stop can close it.
	 */
	private class AcceptThread extends Thread {

		public boolean listening = true;

		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				tmp = adapter.listenUsingRfcommWithServiceRecord(serviceName, serviceUuid);
			} catch (IOException e) {
			}
			serverSocket = tmp;
		}

		public void run() {
			BluetoothSocket socket = null;
			// With no server socket, such as when Bluetooth is off, the thread ends at once.
			while (listening && serverSocket != null) {
				try {
					if (serverSocket != null) {
						// accept blocks until a client connects; closing serverSocket from stop
						// makes it throw, which ends the loop.
						socket = serverSocket.accept();
						acceptedSocket = socket;
					}
				} catch (IOException e) {
					break;
				}
				if (socket != null) {
					onServerConnected();
					try {
						if (serverSocket != null) {
							// Closing the listening socket after one accept leaves the accepted
							// socket open and refuses further peers.
							serverSocket.close();
						}
					} catch (Exception ex) {
					}
					break;
				}
			}
		}
	}

	/**
	 * Sleeps for the timeout, then, unless stop has set cancelled, cancels discovery, sets
	 * devicesFound if any device is listed, sets state 6 and runs callback on this thread.
	 */
	private class DiscoveryTimer extends Thread {

		private boolean running = true;
		public boolean cancelled = false;
		private long timeoutMillis;

		DiscoveryTimer(long time) {
			timeoutMillis = time;
			running = true;
		}

		public void run() {
			try {
				// An interrupted sleep still falls through to the timeout handling.
				Thread.sleep(timeoutMillis);
			} catch (Exception e) { }
			if (!cancelled) {
				adapter.cancelDiscovery();
				if (foundDevices.size() > 0) {
					devicesFound = true;
				}
				state = 6;
				if (callback != null) {
					callback.run();
				}
			}
		}

	}

	/**
	 * A worker thread that initiates a Bluetooth connection.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;

		/**
		 * Creates the socket up front and publishes it as clientSocket, which onClientConnected
		 * later promotes to activeSocket.
		 */
		public ConnectThread(BluetoothDevice device) {
			this.device = device;
			BluetoothSocket temp = null;
			try {
				temp = device.createRfcommSocketToServiceRecord(serviceUuid);
			} catch (IOException e) { }
			socket = temp;
			clientSocket = socket;
		}

		public void run() {
			if (adapter != null) {
				// Discovery is cancelled before connecting, because an ongoing scan slows down the
				// connection attempt.
				adapter.cancelDiscovery();
				try {
					if (socket != null) {
						// connect blocks until the link is up or fails; on failure the socket is
						// closed and run returns without any callback.
						socket.connect();
					}
				} catch (IOException connectException) {
					try {
						if (socket != null) {
							socket.close();
						}
					} catch (IOException closeException) { }
					return;
				}
				onClientConnected();
			}
		}
	}

}
