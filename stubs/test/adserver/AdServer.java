/*
 * Stand-in for the ad server, which is an ad service and is not rebuilt here: a plain
 * HTTP server on 127.0.0.1 that answers the three paths AdData asks for. The library's
 * request URLs stay as they are; useAsProxy() points the JVM's standard proxy settings
 * (http.proxyHost / http.proxyPort) at it. Zones 1 to 999 each have one ad, others none.
 * Each line is adId|imageURL|clickURL|copy; a banner's image is a PNG that it makes.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class AdServer {
	private static final int ZONES = 999;
	private static final int BANNER_COLOR = 0xFF2E7D32;

	private final HttpServer server;
	private final byte[] banner;
	/** When set, banner images are gone: their path answers 404. */
	public volatile boolean imagesGone;
	/** What each request asked for: its URL, then its User-Agent. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public AdServer() throws IOException {
		BufferedImage image = new BufferedImage(320, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(BANNER_COLOR));
		g.fillRect(0, 0, 320, 48);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		banner = png.toByteArray();

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Sends the JVM's plain HTTP requests through this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String url = exchange.getRequestURI().toString();
		requests.add(url + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
		Map<String, Integer> query = query(exchange.getRequestURI().getRawQuery());
		StringBuilder reply = new StringBuilder();
		byte[] body = null;
		switch (exchange.getRequestURI().getPath()) {
		case "/ads/android.php":
			reply.append(hasAd(query.get("z")) ? bannerLine(query.get("z")) : "0\n");
			break;
		case "/ads/android_text.php":
			reply.append(hasAd(query.get("z")) ? textLine(query.get("z")) : "0\n");
			break;
		case "/ads/multi_fetch.php":
			// Each zone has one ad: a banner line, then a text line, where asked for.
			if (query.getOrDefault("nb", 0) > 0 && hasAd(query.get("bz")))
				reply.append(bannerLine(query.get("bz")));
			if (query.getOrDefault("nt", 0) > 0 && hasAd(query.get("tz")))
				reply.append(textLine(query.get("tz")));
			break;
		case "/banner.png":
			if (!imagesGone) {
				body = banner;
				break;
			}
			// gone: falls through to 404
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		if (body == null) body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean hasAd(Integer zone) {
		return zone != null && zone >= 1 && zone <= ZONES;
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private String bannerLine(int zone) {
		return zone + "|" + base() + "/banner.png|" + base() + "/click?z=" + zone + "|Banner of zone " + zone + "\n";
	}

	private String textLine(int zone) {
		return zone + "||" + base() + "/click?z=" + zone + "|Tea &amp; cake in zone " + zone + ", &#65533;2\n";
	}

	private static Map<String, Integer> query(String rawQuery) {
		Map<String, Integer> values = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				try {
					values.put(nameValue[0], Integer.valueOf(nameValue[1]));
				} catch (RuntimeException notANumber) {
					// l=lang-COUNTRY and v=1.1 are not zone counts
				}
			}
		}
		return values;
	}
}
