/*
 * Stand-in for the WiFi camera (a device, not to be had here). One command starts one camera:
 *   java stubs/camera/CameraStub.java ADDRESS MAC PASSWORD LOWBATTERY
 * for example  java stubs/camera/CameraStub.java 127.0.0.2 0011223344AA admin 0
 * ADDRESS is a loopback address (127.0.0.N), so that several cameras can run at once; LOWBATTERY is 1 or 0.
 * Every second it sends its beacon to OVBroadcast's UDP port on the loopback: the local-camera record
 * (magic, address, MAC) and whether a client is logged in and whether its battery is low. At ADDRESS port
 * 1000 it serves the native library stand-in (stubs/libov780wifi.c, which describes the messages): it
 * streams frames that it makes (moving colour bars at the size and frame rate asked, mirrored and flipped as
 * set) and a 440 Hz tone, and answers the user commands, key/value records (two hex digits of key length,
 * six of value length, the key, the value), as OV780wifi parses them.
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraStub implements Closeable {
	public static final int PORT = 1000;
	// OVBroadcast.BEACON_PORT
	public static final int BEACON_PORT = 6678;
	static final int MAGIC = 1111578191;
	static final int AUDIO_RATE = 8000;
	static final int AUDIO_SAMPLES = 800;
	// the settings that the native library sends ('P')
	static final int SET_RES = 0, SET_FRMRATE = 1, SET_FLIPMIRROR = 8;

	final InetAddress address;
	final String mac;
	final boolean lowBattery;
	public volatile String password;
	public volatile String ssid;
	public volatile int channel = 6;
	public volatile boolean loggedIn;
	public volatile int width = 640, height = 240, fps = 20, flipmirror = 0;

	private volatile boolean running;
	private ServerSocket server;
	private DatagramSocket beacon;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();

	public CameraStub(String address, String mac, String password, boolean lowBattery) throws IOException {
		this.address = InetAddress.getByName(address);
		this.mac = mac;
		this.password = password;
		this.lowBattery = lowBattery;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: CameraStub ADDRESS MAC PASSWORD [LOWBATTERY 0|1]");
			System.exit(2);
		}
		new CameraStub(args[0], args[1], args[2], args.length > 3 && args[3].equals("1")).start();
		Thread.sleep(Long.MAX_VALUE);
	}

	public CameraStub start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, PORT));
		beacon = new DatagramSocket(new InetSocketAddress(address, 0));
		running = true;
		thread(this::sendBeacons);
		thread(this::accept);
		log("listening at " + address.getHostAddress() + ":" + PORT + ", MAC " + mac);
		return this;
	}

	@Override
	public void close() {
		running = false;
		closeQuietly(server);
		closeQuietly(beacon);
		for (Socket s : clients) {
			closeQuietly(s);
		}
	}

	private static Thread thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}

	private void log(String s) {
		System.out.println("camera " + address.getHostAddress() + ": " + s);
	}

	// magic (little-endian), the four address octets, the MAC (zero-terminated in 16 bytes), logged in, low battery
	byte[] beacon() {
		byte[] b = new byte[26];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (MAGIC >> (8 * i));
		}
		System.arraycopy(address.getAddress(), 0, b, 4, 4);
		byte[] name = mac.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(name, 0, b, 8, Math.min(name.length, 16));
		b[24] = (byte) (loggedIn ? 1 : 0);
		b[25] = (byte) (lowBattery ? 1 : 0);
		return b;
	}

	private void sendBeacons() {
		while (running) {
			try {
				byte[] b = beacon();
				beacon.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), BEACON_PORT));
				Thread.sleep(1000);
			} catch (IOException | InterruptedException e) {
				if (running) {
					log("beacon: " + e);
				}
				return;
			}
		}
	}

	private void accept() {
		while (running) {
			try {
				Socket s = server.accept();
				clients.add(s);
				thread(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		log("client " + s.getRemoteSocketAddress());
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			thread(() -> stream(s, out));
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int type = in.readUnsignedByte();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				if (type == 'P' && payload.length >= 9) {
					setting(payload[0], readInt(payload, 1), readInt(payload, 5));
				} else if (type == 'U') {
					String answer = command(new String(payload, StandardCharsets.ISO_8859_1));
					if (answer != null) {
						send(out, 'U', answer.getBytes(StandardCharsets.ISO_8859_1));
					}
				}
			}
		} catch (IOException e) {
		} finally {
			clients.remove(s);
			closeQuietly(s);
		}
	}

	private static int readInt(byte[] b, int at) {
		return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
	}

	private static void send(DataOutputStream out, int type, byte[] payload) throws IOException {
		synchronized (out) {
			out.writeByte(type);
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
		}
	}

	void setting(int setting, int value, int value2) {
		if (setting == SET_RES && value > 0 && value2 > 0) {
			width = value;
			height = value2;
		} else if (setting == SET_FRMRATE && value > 0) {
			fps = value;
		} else if (setting == SET_FLIPMIRROR) {
			flipmirror = value;
		}
	}

	// frames at the frame rate, a tenth of a second of tone ten times a second
	private void stream(Socket s, DataOutputStream out) {
		long nextFrame = System.currentTimeMillis(), nextSound = nextFrame;
		int n = 0;
		long sample = 0;
		try {
			while (!s.isClosed()) {
				long now = System.currentTimeMillis();
				if (now >= nextFrame) {
					send(out, 'V', frame(n++));
					nextFrame += 1000 / fps;
				}
				if (now >= nextSound) {
					send(out, 'A', tone(sample));
					sample += AUDIO_SAMPLES;
					nextSound += 1000L * AUDIO_SAMPLES / AUDIO_RATE;
				}
				Thread.sleep(Math.max(1, Math.min(nextFrame, nextSound) - System.currentTimeMillis()));
			}
		} catch (IOException | InterruptedException e) {
			closeQuietly(s);
		}
	}

	// [width:2][height:2] and RGB565 pixels, little-endian: red runs across and moves with n, green runs down
	byte[] frame(int n) {
		int w = width, h = height, f = flipmirror;
		byte[] p = new byte[4 + w * h * 2];
		p[0] = (byte) (w >> 8);
		p[1] = (byte) w;
		p[2] = (byte) (h >> 8);
		p[3] = (byte) h;
		int i = 4;
		for (int y = 0; y < h; y++) {
			int sy = (f & 2) != 0 ? h - 1 - y : y;
			for (int x = 0; x < w; x++) {
				int sx = (f & 1) != 0 ? w - 1 - x : x;
				int c = ((((sx * 32) / w) + n) & 31) << 11 | ((sy * 64) / h) << 5 | ((n * 2) & 31);
				p[i++] = (byte) c;
				p[i++] = (byte) (c >> 8);
			}
		}
		return p;
	}

	// [rate:4][channels:1] and 16-bit little-endian PCM of a 440 Hz tone
	static byte[] tone(long first) {
		byte[] p = new byte[5 + AUDIO_SAMPLES * 2];
		p[0] = (byte) (AUDIO_RATE >> 24);
		p[1] = (byte) (AUDIO_RATE >> 16);
		p[2] = (byte) (AUDIO_RATE >> 8);
		p[3] = (byte) AUDIO_RATE;
		p[4] = 1;
		for (int k = 0; k < AUDIO_SAMPLES; k++) {
			int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * (first + k) / AUDIO_RATE));
			p[5 + 2 * k] = (byte) v;
			p[6 + 2 * k] = (byte) (v >> 8);
		}
		return p;
	}

	// a user command: key/value records, the first key names it; the answer is the key and Ret with its result
	String command(String text) {
		Map<String, String> records = new HashMap<>();
		String name = null;
		try {
			for (int i = 0; i + 8 <= text.length();) {
				int keyLength = Integer.parseInt(text.substring(i, i + 2), 16);
				int valueLength = Integer.parseInt(text.substring(i + 2, i + 8), 16);
				i += 8;
				String key = text.substring(i, Math.min(i + keyLength, text.length()));
				i += keyLength;
				String value = text.substring(Math.min(i, text.length()), Math.min(i + valueLength, text.length()));
				i += valueLength;
				if (name == null) {
					name = key.trim();
				}
				records.put(key, value);
			}
		} catch (NumberFormatException e) {
		}
		String answer = null;
		if (name == null) {
			return null;
		}
		switch (name) {
		case "Login":
			boolean ok = password.equals(records.get("pw"));
			loggedIn |= ok;
			answer = ret(name, ok ? '1' : '0');
			break;
		case "Logout":
			loggedIn = false;
			answer = ret(name, '1');
			break;
		case "ModifyPW":
			password = records.get("pw");
			answer = ret(name, '1');
			break;
		case "SSID_PW":
			ssid = records.get("SSID");
			answer = ret(name, '1');
			break;
		case "Restart":
		case "Poweroff":
			answer = ret(name, '1');
			break;
		case "CurMirror":
			answer = ret(name, (char) ('0' + flipmirror + 1));
			break;
		case "CurChannel":
			answer = String.format("%02x%06x%s07000001Channel%x", name.length(), 0, name, channel);
			break;
		case "SetChannel":
			channel = Integer.parseInt(records.get("Channel"), 16);
			answer = ret(name, '1');
			break;
		case "IsLowBat":
			answer = ret(name, lowBattery ? 'Y' : 'N');
			break;
		default:
			break;
		}
		log(name + (answer == null ? ": no answer" : ": " + answer.substring(answer.length() - 1)));
		return answer;
	}

	private static String ret(String key, char result) {
		return String.format("%02x%06x%s03000001Ret%c", key.length(), 0, key, result);
	}
}
