package com.dalroria.android.hurricane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the feed servers that the app reads, which can't be reached here: serves the files
 * of one folder over HTTP on 127.0.0.1 (GET, and HEAD for the model check), 404 for anything else.
 * A folder's address serves its index.html, as a directory listing.
 */
public final class FeedServer {
	static {
		// Closes a connection that sends no HTTP request within a second, such as the apps' https
		// retry against this plain HTTP server, so that the retry fails instead of waiting.
		System.setProperty("sun.net.httpserver.maxReqTime", "1");
	}

	final HttpServer server;
	final File folder;

	public FeedServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** The address of a file in the folder, by its path below it. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (file.isDirectory())
			file = new File(file, "index.html");
		boolean found = (method.equals("GET") || method.equals("HEAD")) && file.isFile()
				&& file.getCanonicalPath().startsWith(folder.getCanonicalPath());
		byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.sendResponseHeaders(found ? 200 : 404, method.equals("HEAD") || body.length == 0 ? -1 : body.length);
		if (method.equals("GET") && body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
