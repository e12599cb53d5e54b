// Stand-in for the catalog service at catalog.example, which can't be had here. It listens on
// 127.0.0.1 port 80 (stubs/hosts points catalog.example there) and answers
// GET /?channel=C&max_results=N&apk_name=P with a JSON array of {"name", "thumb_url", "apk_name"}:
// the apps of channel C in a catalog file (tab-separated: channel, apk_name, thumbnail, name),
// never P itself, at most N of them. GET /thumbs/F serves the placeholder thumbnail F from
// stubs/catalog, or 404 when there is no such file.
// By hand: java stubs/catalog/CatalogServer.java [catalog file]
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CatalogServer {
	public static final Path DIR = Paths.get("stubs", "catalog");

	// the query of each catalog request, in the order they came
	public final List<String> queries = new CopyOnWriteArrayList<String>();
	private final Path catalog;
	private final HttpServer server;

	private CatalogServer(Path catalog) throws IOException {
		this.catalog = catalog;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static CatalogServer start(Path catalog) throws IOException {
		return new CatalogServer(catalog);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/thumbs/")) {
			Path thumb = DIR.resolve(path.substring("/thumbs/".length()));
			if (Files.isRegularFile(thumb)) {
				send(exchange, 200, "image/png", Files.readAllBytes(thumb));
			} else {
				send(exchange, 404, "text/plain", "no such thumbnail".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		String query = exchange.getRequestURI().getRawQuery();
		queries.add(query);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : (query == null ? "" : query).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		int max = Integer.parseInt(params.getOrDefault("max_results", "50"));
		String thumbBase = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/thumbs/";
		StringBuilder json = new StringBuilder("[");
		int count = 0;
		for (String line : Files.readAllLines(catalog, StandardCharsets.UTF_8)) {
			String[] app = line.split("\t", 4);
			if (line.startsWith("#") || app.length < 4 || !app[0].equals(params.get("channel"))
					|| app[1].equals(params.get("apk_name")) || count == max) {
				continue;
			}
			json.append(count++ == 0 ? "" : ",").append("{\"name\":").append(quote(app[3]))
					.append(",\"thumb_url\":").append(quote(thumbBase + app[2]))
					.append(",\"apk_name\":").append(quote(app[1])).append('}');
		}
		send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Paths.get(args[0]) : DIR.resolve("catalog.tsv"));
		System.out.println("catalog stand-in listening on 127.0.0.1:80");
	}
}
