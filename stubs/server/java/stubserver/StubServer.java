/*
 * Stand-in for the app's backend servers (every host the app's URLs name), which cannot be had.
 * One small HTTP server on 127.0.0.1 port 80, and port 443 with TLS when a keystore is given,
 * holding its state in memory (see Store), seeded from the files in stubs/server/data.
 * Tests and the start example run it in-process: StubServer.start(), then reset() for a clean state.
 * Settings (system properties): stub.server.data (the data folder, default stubs/server/data),
 * stub.server.keystore (PKCS12 keystore, password changeit; missing: HTTP only).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	/** Where the running server is kept for the whole JVM (each Robolectric sandbox loads its own copy of this class). */
	private static final String RUNNING = "stubserver.instance";
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static StubServer instance;

	private final Store store;
	private final Api api;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;

	private StubServer(File dataDir) {
		store = new Store(dataDir);
		api = new Api(store);
	}

	/** Starts the server once per JVM (seeded) and returns it; later calls return the same one. */
	public static synchronized StubServer start() {
		if (instance == null) {
			// a copy of this class loaded by another class loader may hold the ports: stop it
			Object other = System.getProperties().get(RUNNING);
			if (other != null) {
				try {
					other.getClass().getMethod("stop").invoke(other);
				} catch (Exception e) {
					System.err.println("stub server: cannot stop the other copy: " + e);
				}
			}
			StubServer server = new StubServer(new File(System.getProperty("stub.server.data", "stubs/server/data")));
			server.store.seed();
			try {
				server.listen();
			} catch (Exception e) {
				server.stop();
				throw new IllegalStateException("stub server cannot listen on 127.0.0.1:80/443", e);
			}
			System.getProperties().put(RUNNING, server);
			instance = server;
		}
		return instance;
	}

	/** Puts the state back to the seed data. */
	public void reset() {
		store.seed();
	}

	/** Stops listening. */
	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
		http = null;
		https = null;
		System.getProperties().remove(RUNNING, this);
		synchronized (StubServer.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private void listen() throws Exception {
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		InetAddress local = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		http = HttpServer.create(new InetSocketAddress(local, 80), 50);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
		File keystore = new File(System.getProperty("stub.server.keystore", ""));
		if (keystore.isFile()) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ctx));
			https.createContext("/", this::serve);
			https.setExecutor(pool);
			https.start();
		}
	}

	private void serve(HttpExchange ex) {
		Reply reply;
		try {
			reply = route(new Req(ex));
		} catch (Throwable t) {
			t.printStackTrace();
			reply = Reply.text(500, "server error: " + t);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply.body);
			out.close();
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private Reply route(Req r) {
		String path = r.path;
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		Reply reply = null;
		if (path.startsWith("/api/")) {
			reply = api.call(path.substring(5), r);
		} else if (path.equals("/match")) {
			reply = api.match(r);
		} else if (path.equals("/geocoder")) {
			reply = api.geocoder(r);
		} else {
			byte[] file = store.file(path);
			if (file != null) {
				reply = new Reply(200, Reply.typeOf(path), file);
			}
		}
		return reply != null ? reply : Reply.text(404, "not found: " + path);
	}

	/** An answer: status code, content type and body. */
	static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply text(int code, String text) {
			return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static String typeOf(String path) {
			String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
			switch (ext) {
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "png":
				return "image/png";
			case "json":
				return "application/json; charset=utf-8";
			case "html":
				return "text/html; charset=utf-8";
			case "wav":
				return "audio/wav";
			case "mp4":
				return "video/mp4";
			case "zip":
				return "application/zip";
			default:
				return "application/octet-stream";
			}
		}
	}

	/** A request: decoded path, the fields of its query and form or multipart body, and its files. */
	static final class Req {
		final String path;
		final Map<String, String> fields = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Req(HttpExchange ex) throws IOException {
			path = decode(ex.getRequestURI().getRawPath(), false);
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				parseForm(query);
			}
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type;
			Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
			if (type.toLowerCase().startsWith("multipart/") && boundary.find()) {
				parseMultipart(body, boundary.group(1));
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.ISO_8859_1));
			}
		}

		/** A text field, "" when absent. */
		String get(String name) {
			String v = fields.get(name);
			return v == null ? "" : v;
		}

		boolean has(String name) {
			return fields.containsKey(name);
		}

		private void parseForm(String text) {
			for (String pair : text.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(decode(name, true), decode(value, true));
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int p = pos + delim.length;
				if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') {
					break;
				}
				while (p < body.length && (body[p] == '\r' || body[p] == '\n')) {
					p++;
				}
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p);
				if (headEnd < 0) {
					break;
				}
				int end = indexOf(body, next, headEnd + 4);
				if (end < 0) {
					break;
				}
				String head = new String(body, p, headEnd - p, StandardCharsets.UTF_8);
				byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
				String name = param(head, "(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
				String filename = param(head, "(?i)filename=\"([^\"]*)\"");
				String charset = param(head, "(?i)charset=\"?([^\";\\s]+)");
				if (name != null) {
					if (filename != null) {
						files.put(name, data);
					} else {
						Charset cs = StandardCharsets.UTF_8;
						try {
							cs = charset == null ? cs : Charset.forName(charset);
						} catch (Exception e) {
							// unknown charset: UTF-8
						}
						fields.put(name, new String(data, cs));
					}
				}
				pos = end + 2;
			}
		}

		private static String param(String head, String regex) {
			Matcher m = Pattern.compile(regex).matcher(head);
			return m.find() ? m.group(1) : null;
		}

		/** Percent-decodes into UTF-8 text; raw bytes (read as ISO-8859-1 chars) are kept as bytes. */
		static String decode(String s, boolean plusIsSpace) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '%' && isHex(s, i + 1)) {
					out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else if (c == '+' && plusIsSpace) {
					out.write(' ');
				} else if (c < 256) {
					out.write(c);
				} else {
					byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
					out.write(b, 0, b.length);
				}
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}

		private static boolean isHex(String s, int i) {
			return i + 1 < s.length() && Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0;
		}

		private static int indexOf(byte[] data, byte[] key, int from) {
			outer: for (int i = Math.max(from, 0); i <= data.length - key.length; i++) {
				for (int j = 0; j < key.length; j++) {
					if (data[i + j] != key[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
