/*
 * Serves bytes built once at class load, and start binds only on its first call, so any later port
 * is ignored. A stream reply is METAINT zero bytes, then, when metadata is asked for, one byte
 * counting 16-byte units and the zero-padded title (49 bytes give 4 units, so 64 bytes), then
 * METAINT more bytes, after which the reply ends.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the songs' web server and the radio stream, which can't be had here: a small
 * loopback HTTP server serving two audio files (one with an ID3v1 tag, with suffix Range
 * requests), an HTML page, and an ICY stream under /radio/ that sends icy-metaint and a
 * StreamTitle block when asked with Icy-MetaData: 1. Anything else is 404.
 */
public final class StubMusicServer {
	static final int METAINT = 1024;
	static final String NOW_PLAYING = "Orkes Melayu Lawas - Kenangan Lama";
	private static final Map<String, byte[]> FILES = new HashMap<>();
	private static HttpServer server;

	static {
		FILES.put("/songs/kenangan.mp3", audio(id3v1("Kenangan Lama", "Orkes Melayu Lawas", "Tembang Kenangan", "1975")));
		FILES.put("/songs/irama.mp3", audio(new byte[0]));
		FILES.put("/index.html", "<html><body>Stream offline</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	private StubMusicServer() {
	}

	/** Starts the server on the loopback port, once per JVM. */
	public static synchronized void start(int port) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", StubMusicServer::serveFile);
			server.createContext("/radio/", StubMusicServer::serveStream);
			server.start();
		}
	}

	static byte[] file(String path) {
		return FILES.get(path);
	}

	private static byte[] audio(byte[] tag) {
		byte[] bytes = new byte[20000 + tag.length];
		for (int i = 0; i < 20000; i++) {
			bytes[i] = (byte) (i * 7);
		}
		System.arraycopy(tag, 0, bytes, 20000, tag.length);
		return bytes;
	}

	private static byte[] id3v1(String title, String artist, String album, String year) {
		byte[] tag = new byte[128];
		int offset = 0;
		for (String field : new String[] { "TAG", title, artist, album, year }) {
			byte[] text = field.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(text, 0, tag, offset, text.length);
			offset += offset == 0 ? 3 : 30;
		}
		return tag;
	}

	private static void serveFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = FILES.get(path);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.startsWith("bytes=-")) {
			from = Math.max(0, body.length - Integer.parseInt(range.substring(7)));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		}
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, from, body.length - from);
		}
	}

	private static void serveStream(HttpExchange exchange) throws IOException {
		boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		if (metadata) {
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		}
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(new byte[METAINT]);
			if (metadata) {
				byte[] text = ("StreamTitle='" + NOW_PLAYING + "';").getBytes(StandardCharsets.UTF_8);
				int blocks = (text.length + 15) / 16;
				out.write(blocks);
				out.write(Arrays.copyOf(text, blocks * 16));
			}
			out.write(new byte[METAINT]);
		}
	}
}
