// Stand-in for the cloud server (app update description and download, alarm lists): HTTPS on 127.0.0.1 with the key in res/raw/certcloud.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import sim.Alarm;
import sim.SimCamera;
import sim.SimCameras;

public class CloudServer {

	private static final String KEYSTORE_FILE = "src/main/res/raw/certcloud";
	private static final String UPDATE_FILE = "stubs/cloud/update.txt";
	private static final char[] PASSWORD = "KEYSTORE_PASSWORD".toCharArray();

	private static HttpsServer server;
	private static volatile Integer versionCode;

	/** Starts the server once, at the port of the setting network.port (a free one without it), and points the app's settings at it. */
	public static synchronized void start() {
		if (server == null) {
			try {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(KEYSTORE_FILE)) {
					keyStore.load(in, PASSWORD);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, PASSWORD);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(kmf.getKeyManagers(), null, null);
				// sets up the TLS classes now: Robolectric may later put Conscrypt first, which fails their set-up
				sslContext.createSSLEngine();
				HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("network.port", 0)), 0);
				s.setHttpsConfigurator(new HttpsConfigurator(sslContext));
				s.createContext("/", CloudServer::handle);
				// started from a daemon thread, so its dispatcher thread does not keep the JVM alive
				Thread starter = new Thread(s::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
				server = s;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("network.ip", "127.0.0.1");
		System.setProperty("network.port", String.valueOf(port()));
		System.setProperty("alarm.url", "https://127.0.0.1:" + port() + "/getAlarm");
	}

	public static int port() {
		return server.getAddress().getPort();
	}

	/** The versionCode served from now on, instead of the data file's. */
	public static void setVersionCode(int code) {
		versionCode = code;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		// the app may send repeated slashes; the raw target keeps "//download//..." from being read as an authority
		String path = exchange.getRequestURI().toString().replaceAll("/+", "/");
		try {
			Properties update = new Properties();
			try (Reader reader = new InputStreamReader(new FileInputStream(UPDATE_FILE), StandardCharsets.UTF_8)) {
				update.load(reader);
			}
			if (path.equals("/download/tutk/update.txt") || path.equals("/download/tutk/update_en.txt")) {
				JSONObject json = new JSONObject();
				json.put("versionName", update.getProperty("versionName"));
				json.put("versionCode", versionCode != null ? versionCode : Integer.parseInt(update.getProperty("versionCode")));
				json.put("url", "https://127.0.0.1:" + port() + update.getProperty("url"));
				json.put("size", update.getProperty("size"));
				json.put("description", update.getProperty("description"));
				send(exchange, json.toString());
			} else if (path.equals(update.getProperty("url"))) {
				byte[] file = new byte[8 * 1024];
				for (int i = 0; i < file.length; i++) {
					file[i] = (byte) i;
				}
				send(exchange, file);
			} else if (path.equals("/getAlarm") && "POST".equals(exchange.getRequestMethod())) {
				send(exchange, alarms(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** The camera's alarms, newest first, below startIndex when it is above 0, at most queryCount. */
	private static String alarms(JSONObject request) throws Exception {
		String uid = request.getString("uid");
		int startIndex = request.getInt("startIndex");
		int queryCount = request.getInt("queryCount");
		SimCamera camera = SimCameras.get(uid);
		if (camera == null) {
			return "{\"error_code\":1}";
		}
		List<Alarm> alarms = camera.alarms();
		alarms.sort((a, b) -> Integer.compare(b.index, a.index));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray devices = new JSONArray();
		for (Alarm alarm : alarms) {
			if (devices.length() >= queryCount) {
				break;
			}
			if (startIndex > 0 && alarm.index >= startIndex) {
				continue;
			}
			JSONObject device = new JSONObject();
			device.put("index", alarm.index);
			device.put("ch", alarm.ch);
			device.put("uid", uid);
			device.put("time", format.format(new Date(alarm.timeMs)));
			devices.put(device);
		}
		return new JSONObject().put("error_code", 0).put("devices", devices).toString();
	}

	private static void send(HttpExchange exchange, String body) throws IOException {
		send(exchange, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}
}
