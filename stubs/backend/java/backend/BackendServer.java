// Stand-in for the app's backend server (HTTP entry point: serves check.php, account.asp, pub.php,
// update.php, surround.php, rta.php, products.php, billing.php, stats.php and the /ads/ images at the
// root path, on 127.0.0.1 only).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Request bodies are "k=v&k=v" forms whose values the client URL-encodes in UTF-8, so they are
 * split, then decoded. Every reply is one JSON value written in ISO-8859-1 with a
 * Content-Length. All endpoint state is guarded by this instance's monitor.
 */
public class BackendServer {

	public static final int DEFAULT_PORT = 8642;
	/** Directory of the JSON data files; defaults to stubs/backend/data under the working dir. */
	public static final String DATA_PROPERTY = "backend.data";

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static BackendServer sInstance;

	private final HttpServer mHttp;
	private final ExecutorService mExecutor;
	final BackendData mData;
	final Accounts mAccounts;
	final Traffic mTraffic;
	private final List<BackendData.Ad> mAds;
	private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
	private long mClockOffset;

	public static void main(String[] args) {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Backend listening on " + server.baseUrl() + " (data: " + dataDir() + ")");
	}

	/** Starts a fresh server (new in-memory state, data files re-read); port 0 picks a free one. */
	public static synchronized BackendServer start(int port) {
		stop();
		try {
			sInstance = new BackendServer(port, BackendData.load(dataDir()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return sInstance;
	}

	public static synchronized void stop() {
		if (sInstance != null) {
			sInstance.mHttp.stop(0);
			sInstance.mExecutor.shutdownNow();
			sInstance = null;
		}
	}

	static Path dataDir() {
		return Paths.get(System.getProperty(DATA_PROPERTY, "stubs/backend/data"));
	}

	private BackendServer(int port, BackendData data) throws IOException {
		mData = data;
		mAds = new ArrayList<BackendData.Ad>(data.ads);
		mAccounts = new Accounts(this);
		mTraffic = new Traffic(this);
		mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend-stub");
				t.setDaemon(true);
				return t;
			}
		});
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mHttp.createContext("/", this::handle);
		mHttp.setExecutor(mExecutor);
		mHttp.start();
	}

	public int getPort() {
		return mHttp.getAddress().getPort();
	}

	/** For example "http://127.0.0.1:8642/", the value to give the mivovik.server property. */
	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	// ---- test hooks ----

	/** Drops every ad, so pub.php answers error 20 from then on. */
	public synchronized void clearAds() {
		mAds.clear();
	}

	/** Moves this server's clock forward (live alerts and seen devices age with it). */
	public synchronized void advanceClock(long seconds) {
		mClockOffset += seconds;
	}

	/** Server time in Unix seconds. */
	synchronized long now() {
		return System.currentTimeMillis() / 1000L + mClockOffset;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/ads/")) {
				serveImage(ex, path.substring("/ads/".length()));
				return;
			}
			Map<String, String> p = parseBody(ex);
			Object reply;
			synchronized (this) {
				switch (path) {
					case "/account.asp": reply = mAccounts.account(p); break;
					case "/check.php": reply = mAccounts.check(p); break;
					case "/billing.php": reply = mAccounts.billing(p); break;
					case "/products.php": reply = mData.products(country(p)); break;
					case "/pub.php": reply = ads(hostUrl(ex)); break;
					case "/update.php": reply = mTraffic.update(p); break;
					case "/surround.php": reply = mTraffic.surround(p); break;
					case "/rta.php": reply = mTraffic.rta(p); break;
					case "/stats.php": reply = obj("error", 0); break;
					default: reply = null;
				}
			}
			if (reply == null) {
				send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.ISO_8859_1));
			} else {
				send(ex, 200, "application/json; charset=ISO-8859-1", GSON.toJson(reply).getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.ISO_8859_1));
		} finally {
			ex.close();
		}
	}

	/** The query string and the body, split on '&' and each pair's first '=', then URL-decoded. */
	private static Map<String, String> parseBody(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** Base URL as the client reached us (Host header), falling back to the bound address. */
	private String hostUrl(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host) + "/";
	}

	// ---- pub.php and its images ----

	private Map<String, Object> ads(String base) {
		List<Object> pub = new ArrayList<Object>();
		for (BackendData.Ad ad : mAds) {
			pub.add(obj("pubId", ad.id, "pubPath", base + "ads/" + ad.file, "pubRedirection", ad.redirection,
					"pubDuration", ad.duration));
		}
		return obj("error", pub.isEmpty() ? 20 : 0, "pub", pub);
	}

	private void serveImage(HttpExchange ex, String file) throws IOException {
		byte[] png = null;
		synchronized (this) {
			for (BackendData.Ad ad : mAds) {
				if (ad.file.equals(file)) {
					png = mImages.get(file);
					if (png == null) {
						png = drawAd(ad);
						mImages.put(file, png);
					}
				}
			}
		}
		if (png == null) {
			send(ex, 404, "text/plain", ("no image " + file).getBytes(StandardCharsets.ISO_8859_1));
		} else {
			send(ex, 200, "image/png", png);
		}
	}

	/** A 320x240 rectangle in the ad's colour with its label. */
	private static byte[] drawAd(BackendData.Ad ad) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(ad.color));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		try {
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
			g.drawString(ad.label, 20, image.getHeight() / 2);
		} catch (Throwable noFonts) {
			// A JVM without font support still gets the plain rectangle.
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---- helpers shared by the endpoint classes ----

	/** An ordered JSON object from key, value pairs. */
	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	static List<Integer> codes(int code) {
		return Collections.singletonList(code);
	}

	/** The trimmed value, or "" when the key is absent. */
	static String param(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	static Double number(String s) {
		try {
			return s == null || s.isEmpty() ? null : Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static Integer integer(String s) {
		try {
			return s == null || s.isEmpty() ? null : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The request's country in lower case, "fr" when it sends none. */
	static String country(Map<String, String> p) {
		String c = param(p, "country").toLowerCase();
		return c.isEmpty() ? "fr" : c;
	}
}
