/*
 * Listens for UDP datagrams on BEACON_PORT in a service and republishes each valid camera beacon
 * as a broadcast intent. onStartCommand binds the socket and starts one listener thread. That
 * thread loops on receive and hands each datagram to onBeacon, which checks the size and the
 * little-endian magic before building the extras. onDestroy closes the socket, which ends the
 * loop.
 */
package com.cyveren.Icam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

// hears the cameras' beacons and tells OV780wifi of each camera with the broadcast com.cyveren.Icam.devbd
public class OVBroadcast extends Service {
	static final int BEACON_PORT = 6678;
	static final int LOCAL_CAMERA_MAGIC = 1111578191;
	static final int CAMERA_PORT = 1000;

	private DatagramSocket mSocket;
	private Thread mThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reuse the running listener instead of binding a second socket.
		if (mThread == null) {
			try {
				mSocket = new DatagramSocket(null);
				mSocket.setReuseAddress(true);
				mSocket.bind(new InetSocketAddress(BEACON_PORT));
			} catch (SocketException e) {
				Log.e("OVBroadcast", "cannot listen on port " + BEACON_PORT, e);
				// No thread is started, so mThread stays null and the next start command tries to
				// bind again.
				return START_STICKY;
			}
			mThread = new Thread() {
				@Override
				public void run() {
					listen(mSocket);
				}
			};
			mThread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mSocket != null) {
			// Closing makes a blocked receive throw and isClosed return true, so the listener
			// thread leaves its loop.
			mSocket.close();
		}
		mThread = null;
		super.onDestroy();
	}

	private void listen(DatagramSocket socket) {
		byte[] buf = new byte[512];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		while (!socket.isClosed()) {
			try {
				// receive shrinks the packet length to the size of the last datagram, so it is
				// reset before each call.
				packet.setLength(buf.length);
				socket.receive(packet);
				onBeacon(buf, packet.getLength());
			} catch (IOException e) {
				// Any other I/O error is logged and the loop goes on receiving while the socket is
				// open.
				Log.d("OVBroadcast", "stopped listening: " + e);
			}
		}
	}

	// the local-camera record (magic, address octets, a zero-terminated name of at most 16 bytes: the MAC),
	// then the camera's logged-in and low-battery flags
	void onBeacon(byte[] data, int length) {
		// 26 bytes: 4 of magic, 4 of address, 16 of name, then the two flag bytes at 24 and 25.
		if (length < 26) {
			return;
		}
		int magic = (data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);
		if (magic != LOCAL_CAMERA_MAGIC) {
			return;
		}
		int ip = (data[4] & 0xff) | ((data[5] & 0xff) << 8) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 24);
		int nameLength = 0;
		// Stops at the first zero byte or after 16 bytes, whichever comes first.
		while (nameLength < 16 && data[8 + nameLength] != 0) {
			nameLength++;
		}
		// The first 26 bytes are the beacon; the remaining 10 stay zero.
		byte[] record = new byte[36];
		System.arraycopy(data, 0, record, 0, 26);

		Intent intent = new Intent("com.cyveren.Icam.devbd");
		intent.putExtra("ipaddr", String.format("%d.%d.%d.%d:%d", data[4] & 0xff, data[5] & 0xff,
				data[6] & 0xff, data[7] & 0xff, CAMERA_PORT));
		intent.putExtra("ip", ip);
		intent.putExtra("name", new String(data, 8, nameLength));
		intent.putExtra("bCamLogin", data[24] != 0);
		intent.putExtra("bLowBattery", data[25] != 0);
		intent.putExtra("avol", 0);
		intent.putExtra("port", CAMERA_PORT);
		intent.putExtra("type", (byte) 0);
		intent.putExtra("status", (byte) 13);
		intent.putExtra("remote", 0);
		intent.putExtra("rec", 0);
		intent.putExtra("data", record);
		intent.putExtra("userflag", new byte[8]);
		sendBroadcast(intent);
	}
}
