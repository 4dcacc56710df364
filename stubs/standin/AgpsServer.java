/*
 * STAND-IN for an outside server: a small working replacement of the AssistNow Online server, on
 * loopback only. It reads the request line (user=..;pwd=..;cmd=eph;lat=..;lon=..;pacc=..), checks
 * it, and answers with its header lines and UBX frames built from the request: AID-INI with the
 * requested position and accuracy and the current time, and an AID-EPH frame for each GPS
 * satellite (svid and how-word alone: it holds no ephemeris). A request it can't read gets a
 * one-line error and no frames.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class AgpsServer implements Runnable {
	public static final int PORT = 46434;
	private static final long GPS_EPOCH = 315964800L, LEAP_SECONDS = 18, WEEK = 604800L;
	private final ServerSocket server;

	public AgpsServer() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		Thread t = new Thread(this, "agps-server");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(5000);
				OutputStream out = socket.getOutputStream();
				out.write(answer(readLine(socket.getInputStream())));
				out.flush();
			} catch (IOException e) {
				// closed, or a client that went away
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		return line.toString("US-ASCII").trim();
	}

	static byte[] answer(String request) {
		Map<String, String> fields = new HashMap<>();
		for (String field : request.split(";")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				fields.put(field.substring(0, eq), field.substring(eq + 1));
		}
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		try {
			double lat = Double.parseDouble(fields.get("lat"));
			double lon = Double.parseDouble(fields.get("lon"));
			double pacc = Double.parseDouble(fields.get("pacc"));
			if (!"eph".equals(fields.get("cmd")) || fields.get("user") == null || fields.get("pwd") == null
					|| Math.abs(lat) > 90 || Math.abs(lon) > 180 || pacc < 0)
				throw new IllegalArgumentException();
			frames.write(ubx(0x0B, 0x01, init(lat, lon, pacc)));
			for (int svid = 1; svid <= 32; svid++)
				frames.write(ubx(0x0B, 0x31, le(8).putInt(svid).putInt(0).array()));
		} catch (RuntimeException | IOException e) {
			return ("error: cannot read request '" + request + "'\r\n").getBytes();
		}
		String header = "AssistNow Online stand-in\r\nContent-Length: " + frames.size()
				+ "\r\nContent-Type: application/ubx\r\n\r\n";
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(header.getBytes(), 0, header.length());
		reply.write(frames.toByteArray(), 0, frames.size());
		return reply.toByteArray();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** AID-INI: position as latitude and longitude, its accuracy, and GPS week and time of week. */
	private static byte[] init(double lat, double lon, double pacc) {
		long now = System.currentTimeMillis();
		long gpsMillis = now - GPS_EPOCH * 1000 + LEAP_SECONDS * 1000;
		int flags = 0x01 | 0x02 | 0x20; // position valid, time valid, position given as lat/lon
		return le(48).putInt((int) Math.round(lat * 1e7)).putInt((int) Math.round(lon * 1e7)).putInt(0)
				.putInt((int) Math.round(pacc * 100)).putShort((short) 0)
				.putShort((short) (gpsMillis / 1000 / WEEK)).putInt((int) (gpsMillis % (WEEK * 1000)))
				.putInt(0).putInt(10000).putInt(0).putInt(0).putInt(0).putInt(flags).array();
	}

	/** One UBX frame: 0xB5 0x62, class, id, payload length, payload, Fletcher checksum. */
	static byte[] ubx(int cls, int id, byte[] payload) {
		ByteBuffer frame = le(payload.length + 8).put((byte) 0xB5).put((byte) 0x62).put((byte) cls).put((byte) id)
				.putShort((short) payload.length).put(payload);
		int a = 0, b = 0;
		for (int i = 2; i < payload.length + 6; i++) {
			a = (a + (frame.get(i) & 0xFF)) & 0xFF;
			b = (b + a) & 0xFF;
		}
		return frame.put((byte) a).put((byte) b).array();
	}
}
