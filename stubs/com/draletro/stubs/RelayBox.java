/*
 * Stand-in for the 8-relay box, a device at the other end of the app's Bluetooth RFCOMM socket.
 * It is no part of the app: it lets the app's code run under Robolectric, the app's host here.
 * A box is in range from the moment it is made; the app's socket reaches it when it connects to
 * the box's address (the shadow Socket below, named in robolectric.properties).
 */
package com.draletro.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RelayBox {

	static final String STARTUP_CODE = "AF83D2CC";
	static final Map<String, RelayBox> inRange = new ConcurrentHashMap<String, RelayBox>();

	/** Every line the box received, and those it took (the right code). */
	public final List<String> received = new CopyOnWriteArrayList<String>();
	public final List<String> taken = new CopyOnWriteArrayList<String>();
	/** Relay 1 is bit 0 ... relay 8 is bit 7. */
	public volatile int relays;
	public volatile String secureCode = "12345678";
	public volatile String pin = "1234";
	private int index = -1;

	public RelayBox(String address) {
		inRange.put(address, this);
	}

	/** The rolling code for the index sent last: no code is valid before the hello. */
	private String rollingCode() {
		if (index < 0) {
			return "\n";
		}
		byte[] code = secureCode.getBytes();
		int key = code[index] & 0x0F;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			int n = (code[i] & 0x0F) ^ key;
			sb.append((char) (n > 9 ? n + 55 : n + 48));
		}
		return sb.toString();
	}

	/** Takes one command line: AT+&lt;op&gt;&lt;relay&gt;IW&lt;code&gt;. A wrong code is ignored. */
	void take(String line, OutputStream out) throws IOException {
		received.add(line);
		if (line.length() < 7 || !line.startsWith("AT+") || !line.startsWith("IW", 5)) {
			return;
		}
		String op = line.substring(3, 5), code = line.substring(7);
		int bit = 1 << ((line.charAt(4) - '1') & 7);
		if (op.equals("40")) {
			if (!code.equals(STARTUP_CODE)) {
				return;
			}
		} else if (op.equals("88")) {
			if (code.length() < 16 || !code.startsWith(rollingCode())) {
				return;
			}
			secureCode = code.substring(8, 16);
			pin = code.substring(16);
		} else if (!code.equals(rollingCode())) {
			return;
		}
		switch (op.charAt(0)) {
		case '0':
			relays = 0;
			break;
		case '1':
			relays |= bit;
			break;
		case '2':
			relays &= ~bit;
			break;
		case '3':
			relays |= bit;
			status(out);
			relays &= ~bit;
			break;
		}
		taken.add(line);
		status(out);
	}

	/**
	 * Writes a status line: the first two bytes give the eight relays, the third's low nibble the
	 * next index. No byte is a line end.
	 */
	private void status(OutputStream out) throws IOException {
		index = (index + 1) & 7;
		int high = relays >> 1;
		int mask = (high == '\n' || high == '\r') ? 1 : 0;
		out.write(new byte[] { (byte) (mask << 4 | (relays & 1) << 3 | 7), (byte) (high ^ mask), (byte) ('0' + index), '\n' });
		out.flush();
	}

	/** The app's RFCOMM socket: connecting reaches the box in range at the device's address. */
	@Implements(BluetoothSocket.class)
	public static class Socket extends ShadowBluetoothSocket {
		@RealObject
		private BluetoothSocket socket;

		@Override
		@Implementation
		protected void connect() throws IOException {
			// Connecting here only looks up a box by the remote address and ignores the socket's
			// UUID, whereas a real RFCOMM connect first looks up that service on the device.
			final RelayBox box = inRange.get(socket.getRemoteDevice().getAddress());
			if (box == null) {
				throw new IOException("no device answers");
			}
			super.connect();
			Thread link = new Thread(new Runnable() {
				public void run() {
					serve(box);
				}
			});
			link.setDaemon(true);
			link.start();
		}

		/** Passes the app's lines to the box until the app has closed the socket and all it sent is read. */
		private void serve(RelayBox box) {
			PipedInputStream in = getOutputStreamSink();
			StringBuilder line = new StringBuilder();
			try {
				while (isConnected() || in.available() > 0) {
					if (in.available() == 0) {
						Thread.sleep(5);
					} else {
						int c = in.read();
						if (c != '\n') {
							line.append((char) c);
						} else {
							box.take(line.toString(), getInputStreamFeeder());
							line.setLength(0);
						}
					}
				}
				getInputStreamFeeder().close();
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		}
	}
}
