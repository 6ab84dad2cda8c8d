/*
 * Links two devices over TCP on a fixed port, either listening as host (startServer) or connecting
 * to host (startClient), each on its own thread. The network thread copies incoming bytes into the
 * 2048-byte ring receiveBuffer, sets state (4 connected, 5 data, -1 error) and runs callback; the
 * game drains the ring with readBytes. Outgoing bytes go through enqueue into the ring
 * writeBuffer, and a SenderThread started on the first enqueue writes them to the stream.
 * resetAndEnableWifi clears both rings and turns Wi-Fi on, remembering its earlier state, and
 * disconnect sets stopped to end every loop and turns Wi-Fi back off if it was off before.
 */
package com.quaratra.game.pacmani;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Client/server socket manager
 *
 */

public class SocketLink 
{
	/**
	 * Created lazily by enqueue and set to null by resetAndEnableWifi and disconnect, so the next
	 * enqueue after either starts a new sender.
	 */
	private SenderThread sender;
	private Thread serverThread;
	private Thread clientThread;
	public Runnable callback;
	private Socket socket;
	private ServerSocket serverSocket;
	private DataOutputStream output;
	private DataInputStream input;
	// 4 = connected, 5 = data received, -1 = error
	private int state = 0;
	private boolean ready = false;
	private final int port = 15290;
	private final long timeout = 1000;
	private WifiManager wifiManager = null;
	/**
	 * Captured in resetAndEnableWifi and compared in disconnect.
	 */
	private int previousWifiState = 0;
	/**
	 * Read by the loops of the sender, server and client threads; the start methods clear it and
	 * disconnect sets it.
	 */
	private volatile boolean stopped=false;
	
	public boolean active=false;
	private boolean busy=false;
	private long timestamp=0;
	private boolean hasData=false;
	/**
	 * Bytes queued but not yet written; enqueue adds and the sender subtracts, both while holding
	 * the lock on this object.
	 */
	private volatile int pendingBytes=0;
	private byte[] readBuffer=new byte[2048];
	private byte[] writeBuffer=new byte[2048];
	protected byte[] receiveBuffer=new byte[2048];
	private int writeIndex=0;
	/**
	 * receiveHead is where the network thread writes and receiveTail where readBytes reads; equal
	 * values mean no unread data, and both wrap to 0 at 2048.
	 */
	private int receiveHead=0;
	private int receiveTail=0;
	private int sendIndex=0;
	private Activity activity;
	public String host="";
	
	protected boolean serverMode = false;
	protected boolean clientMode = false;	
	/**
	 * Cleared after the first Wi-Fi change, so later resetAndEnableWifi calls still reset the
	 * buffers but return false.
	 */
	public boolean wifiChangeAllowed = true;	

	// 0 = not connected, 4 = connected, -1 = error
	public int status = 0;

	
	public SocketLink(Activity activity)
	{
		super();
		this.activity=activity;
	}

	/**
	 * Failures are only logged, and the sender subtracts the bytes from pendingBytes either way.
	 */
	private void sendPacket(byte[] buffer, int length)
	{
		try
		{
			output.write(buffer, 0, length);
			Log.e("envioando "+this,"paquete "+length);
			output.flush();
		}
		catch(IOException e)
		{
			Log.e("envio","fallo "+e.toString());
		}
	}

	public int getState()
	{

		try
		{
			return state;
		}
		catch(Exception e)
		{
			return 5;
		}
	}

	/**
	 * Copies from receiveTail until maxBytes or the head is reached and returns the count; with
	 * head 10, tail 7 and maxBytes 5 it copies 3 bytes and returns 3. buffer needs room for
	 * maxBytes.
	 */
	public int readBytes(int maxBytes, byte[] buffer)
	{
		int bytesRead=0;
		for(int i=0;i<maxBytes;i++)
		{
			if(receiveTail==receiveHead)
			{
				//No hay mas datos
				break;
			}
			buffer[i]=receiveBuffer[receiveTail++];
			bytesRead++;
			if(receiveTail>=receiveBuffer.length) receiveTail=0;
		}
		return bytesRead;
	}

	public synchronized void setReady(boolean ready)
	{
		this.ready=ready;
	}
	
	/**
	 * Wraps at the end of the ring: with writeIndex 2047, three bytes land at 2047, 0 and 1,
	 * leaving writeIndex at 2.
	 */
	protected void enqueue(byte[] data)
	{
		synchronized(this)
		{
			if(sender==null)
			{
				sender=new SenderThread();
				sender.start();
			}
			for(int i=0;i<data.length;i++)
			{
				writeBuffer[writeIndex]=data[i];
				writeIndex++;
				if(writeIndex>=writeBuffer.length) writeIndex=0;
			}
			pendingBytes+=data.length;
			hasData=true;
		}
	}

	/**
	 * Returns true only when a Wi-Fi manager is available and changes are still allowed.
	 */
	public boolean resetAndEnableWifi()
	{
		writeIndex=0;
		receiveHead=0;
		receiveTail=0;
		sendIndex=0;
		hasData=false;
		pendingBytes=0;
		clientMode = false;
		serverMode = false;
		sender = null;
		active=false;
		ready=false;
		busy=false;
		wifiManager=(WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifiManager!=null && wifiChangeAllowed)
		{
			previousWifiState=wifiManager.getWifiState();
			wifiManager.setWifiEnabled(true);
			wifiChangeAllowed = false;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Closing the sockets makes a thread blocked in accept or read fail with an exception, so its
	 * catch block can still set status -1 and run the callback with state -1 after this method
	 * returns.
	 */
	public void disconnect()
	{
		
	    status = 0;

		stopped = true;

		if(wifiManager!=null && previousWifiState==WifiManager.WIFI_STATE_DISABLED)
		{
			wifiManager.setWifiEnabled(false);
		}
		
		active = false;
		clientMode = false;
		serverMode = false;

		if(serverSocket!=null)
		{
			try
			{
				serverSocket.close();
			}
			catch(IOException ioe)
			{
			}
		}

		if(socket!=null)
		{
			try
			{
				socket.close();
			}
			catch(IOException ioe)
			{
			}
		}
		
		// Each interrupt sits in its own try because a thread that was never started is still
		// null.
		try
		{
			sender.interrupt();
		}
		catch(Exception e){}
		try
		{
			clientThread.interrupt();
		}
		catch(Exception e){}
		
		try
		{
			serverThread.interrupt();			
		}
		catch(Exception e){}


		
		busy=false;
		ready=false;		
		
		sender = null;
	}

	/**
	 * Closes each non-null stream and socket, ignoring errors, without touching stopped, status or
	 * the Wi-Fi state.
	 */
	public void closeStreams()
	{
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
	}
	private class SenderThread extends Thread
	{
		public byte[] buffer=new byte[2048];
		public int length=0;
		private Runnable loop=new Runnable()
		{
			public void run()
			{
				// Polls without sleeping; length is a snapshot of pendingBytes, so bytes enqueued
				// during the copy stay counted for the next pass.
				while(!stopped)
				{
			    		//Si hay algo que enviar
					if(pendingBytes>0)
					{
						length=pendingBytes;
						for(int i=0;i<length;i++)
						{
							buffer[i]=writeBuffer[sendIndex++];
							if(sendIndex>=writeBuffer.length) sendIndex=0;
						}
						sendPacket(buffer,length);
						synchronized (SocketLink.this) { pendingBytes -= length; }
					}
				}
			}
		};
		
		public void run()
		{
			loop.run();
		}
	}



	/**
	 * Returns true at API level M or below or when the permission is not denied. Otherwise it
	 * shows a dialog whose button requests the permission with request code 1 and returns false,
	 * so the caller has to check again later.
	 */
	public boolean checkLocationPermission()
	{
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
		{
			 TextView mensaje=(TextView)(new AlertDialog.Builder(activity)
	            .setTitle(activity.getString(R.string.titulo_permisow))
	            .setMessage(Html.fromHtml("<p>"+activity.getString(R.string.permiso_localizacionw)+"</p>", Html.FROM_HTML_MODE_LEGACY))
	            .setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener()
				{public void onClick(DialogInterface dialog, int whichButton)
				{
					if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					{
						activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}})
	            .show().findViewById(android.R.id.message));
			 mensaje.setMovementMethod(LinkMovementMethod.getInstance());
			 return false;
		}
		else
		{
			return true;
		}
	}

	public String getLocalIp()
	{
		if(wifiManager!=null)
		{		
			 int ip = wifiManager.getConnectionInfo().getIpAddress();
			  try {
			   // The Wi-Fi address is stored with its first octet in the lowest byte, so writing
			   // it little-endian restores address order: 0x0501A8C0 becomes C0 A8 01 05, which is
			   // 192.168.1.5. The result is also kept in host.
			   host = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ip).array()).getHostAddress();
			  } catch (UnknownHostException e1) {
			  }
			  return host;
		}
		else
		{
			return "";
		}
	}
	
	public void startServer()
	{
		    serverThread = new Thread(serverTask);
			serverMode = true;	
			// stopped is cleared before the thread starts so its read loop runs.
			stopped = false;
			active = true;
			serverThread.start();
	}

	public void startClient()
	{
			clientThread = new Thread(clientTask);
			clientMode = true;
			stopped = false;
			active = true;
			clientThread.start();		
	}
	
	/**
	 * Accepts one connection, reports it with state 4, then loops on reads until stopped. End of
	 * stream, a read error or closing the socket from disconnect all lead to the catch, which
	 * reports state -1. On a normal exit it closes with a one-second linger.
	 */
	private Runnable serverTask=new Runnable()
	{
		public void run()
		{	
		    try 
		    {
	              status = 0;
		          serverSocket=new ServerSocket(port);
		          socket=serverSocket.accept();
				  input=new DataInputStream(socket.getInputStream());
				  output=new DataOutputStream(socket.getOutputStream());
				  // ready and state are set only when a callback is present, and the callback runs
				  // before status becomes 4.
				  if(callback!=null)
				  {
					  setReady(true);
					  state=4;
					  callback.run();
				  }

				  status = 4;

				  while(!stopped)
				  {
				      int bytesRead=input.read(readBuffer);
				      // The guest closed the connection: reported as an error below.
				      if(bytesRead<0) throw new IOException("end of stream");
				      if(bytesRead>0)
				      {
				          for(int i=0;i<bytesRead; i++)
						{
							receiveBuffer[receiveHead++]=readBuffer[i];
							if(receiveHead>=receiveBuffer.length) receiveHead=0;
						}
				          if(callback!=null)
						{
							Log.e("Recibindo","fio Server"+bytesRead);
							setReady(true);
							state=5;
							callback.run();
						}
					}

				  }
				  Log.e("Salindo","fio Server");
				  input.close();
				  output.close();
				  socket.setSoLinger(true , 1);
				  socket.close();
				  serverSocket.close();
		    }
		    catch(Exception e)
		    {
		    	Log.e("Hostia","servidor "+e.toString());
			    status = -1;
			  if(callback!=null)
			  {
				  setReady(true);
				  state=-1;
				  callback.run();
				
				
			  }
		    }
		}
	};

	/**
	 * Resolves host and connects on the same port; unlike the server, status becomes 4 before the
	 * callback runs. Errors and end of stream report state -1 as in the server.
	 */
	private Runnable clientTask=new Runnable()
	{
		public void run()
		{
					status = 0;
					try
					{
						
						InetAddress serverAddr=InetAddress.getByName(host);
						socket=new Socket(serverAddr,port);
						input=new DataInputStream(socket.getInputStream());
						output=new DataOutputStream(socket.getOutputStream());
						status = 4;
						if(callback!=null)
						{
							setReady(true);
							state=4;
							callback.run();
						}
						
						while(!stopped)
						{
							int bytesRead=input.read(readBuffer);
							// The host closed the connection: reported as an error below.
							if(bytesRead<0) throw new IOException("end of stream");
							if(bytesRead>0)
							{
								for(int i=0;i<bytesRead; i++)
								{
									receiveBuffer[receiveHead++]=readBuffer[i];
									if(receiveHead>=receiveBuffer.length) receiveHead=0;
								}
								if(callback!=null)
								{
									setReady(true);
									state=5;
									callback.run();
								}
							}
						}
						input.close();
						output.close();
						socket.setSoLinger(true , 1);
						socket.close();

					    Log.e("fio Cliente","sale");

				}
				catch (Exception e)
				{
					status = -1;
					if(callback!=null)
					{
						setReady(true);
						state=-1;
						callback.run();
					}
				    Log.e("fio","Cliente "+e.toString());
				}
		}
	};

}
