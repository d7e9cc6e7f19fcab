/*
 * Stand-in for the SDK's ad server (an ad service, not rebuilt here). It listens on 127.0.0.1 in
 * plain HTTP; the SDK's fixed https URLs stay, and the newest AdServer sets the JVM's https
 * handler so that requests for https://www.adserver.example/... come here (requests for any other
 * https host fail: there is no network). It answers on the path:
 *   /sdk/fetchAd, /sdk_sandbox/fetchAd            the ads in ads.json beside this file
 *   /sdk/eventTracking, /sdk_sandbox/eventTracking records the event's query, answers 200
 *   /creatives/NAME                               the image file NAME beside this file
 *   anything else                                 404
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class AdServer implements HttpHandler {

	private static final File DATA = new File("stubs/adserver");
	private static final String HOST = "www.adserver.example";
	private static volatile AdServer sRouted;

	/** The query of each event received, oldest first. */
	public final List<Map<String, String>> events = new CopyOnWriteArrayList<Map<String, String>>();

	private final HttpServer mServer;
	private volatile byte[] mAds;

	public AdServer(int port) throws IOException {
		mAds = Files.readAllBytes(new File(DATA, "ads.json").toPath());
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		if (sRouted == null)
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					return !protocol.equals("https") ? null : new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL url) throws IOException {
							if (!url.getHost().equals(HOST))
								throw new IOException("no network here for " + url);
							return new URL("http", "127.0.0.1", sRouted.getPort(), url.getFile()).openConnection();
						}
					};
				}
			});
		sRouted = this;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Replaces the ads that fetchAd answers with the given JSON array. */
	public void setAds(String json) {
		mAds = json.getBytes();
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/sdk/fetchAd") || path.equals("/sdk_sandbox/fetchAd")) {
			body = mAds;
		} else if (path.equals("/sdk/eventTracking") || path.equals("/sdk_sandbox/eventTracking")) {
			Map<String, String> query = new LinkedHashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
			events.add(query);
			System.out.println("ad server: event " + query);
			body = new byte[0];
		} else if (path.startsWith("/creatives/")) {
			File image = new File(DATA, path.substring("/creatives/".length()));
			if (image.isFile())
				body = Files.readAllBytes(image.toPath());
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
