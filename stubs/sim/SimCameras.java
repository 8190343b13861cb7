// Stands in for the cameras on the network: the simulated cameras of stubs/sim/cameras.txt and their LAN discovery responder.
package sim;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimCameras {
	private static volatile Map<String, SimCamera> cameras;

	/** Loads the data file (system property sim.cameras, default stubs/sim/cameras.txt), switches every camera on and starts the LAN responder. */
	public static synchronized void switchOn() {
		if (cameras == null) {
			Map<String, SimCamera> m = new LinkedHashMap<>();
			try {
				for (String line : Files.readAllLines(Paths.get(System.getProperty("sim.cameras", "stubs/sim/cameras.txt")))) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#"))
						m.put(line.split("\\s+")[0], new SimCamera(m.size() + 1, line.split("\\s+")));
				}
			} catch (IOException e) {
				throw new IllegalStateException("sim: cannot read the camera data file", e);
			}
			cameras = m;
			Thread t = new Thread(SimCameras::respond, "sim-lan-responder");
			t.setDaemon(true);
			t.start();
		}
		for (SimCamera c : cameras.values())
			c.setOnline(true);
	}

	/** Switches every camera off: their links close and their streams stop. */
	public static synchronized void switchOff() {
		if (cameras != null)
			for (SimCamera c : cameras.values())
				c.setOnline(false);
	}

	public static SimCamera get(String uid) {
		Map<String, SimCamera> m = cameras;
		return m == null || uid == null ? null : m.get(uid);
	}

	/** Answers the 32-byte discovery request on UDP 8633 of lan.broadcast with one 100-byte reply per camera that is on, to the sender's port 8634. */
	private static void respond() {
		String host = System.getProperty("lan.broadcast", "127.0.0.1");
		try (DatagramSocket s = new DatagramSocket(null)) {
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(InetAddress.getByName(host), 8633));
			byte[] buf = new byte[256];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				if (!new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1).startsWith("TUTK_DEVICE_DISCOVERY"))
					continue;
				for (SimCamera c : cameras.values())
					if (c.isOnline()) {
						byte[] r = c.discoveryReply();
						s.send(new DatagramPacket(r, r.length, p.getAddress(), 8634));
					}
			}
		} catch (IOException e) {
			System.err.println("sim: LAN responder on " + host + ":8633 stopped: " + e);
		}
	}
}
