/*
 * Stand-in for the book service that the app asks at the hosts its code names (content.reader.example,
 * api.reader.example, books.example, ...). That service can't be had, so this small server answers the app's
 * requests from the data it holds (stubs/server/data: users, books with chapters, covers and prices, the store
 * page) and what the app sends it. The app reaches it as its HTTP proxy: plain requests come with their whole
 * URL, https ones as CONNECT host:443, answered over TLS with a certificate that the server makes itself.
 * Each area of the service is a class of this package that registers its requests here.
 * Alone: java -cp target/classes server.BookServer [port]
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class BookServer {
	/** What answers one kind of request. */
	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	private static class Route {
		final Map<String, String> required;
		final Handler handler;

		Route(Map<String, String> required, Handler handler) {
			this.required = required;
			this.handler = handler;
		}

		boolean matches(Request request) {
			for (Map.Entry<String, String> entry : required.entrySet()) {
				if (!entry.getValue().equals(request.param(entry.getKey()))) {
					return false;
				}
			}
			return true;
		}
	}

	private static final String HOSTS = "dns:reader.example,dns:api.reader.example,dns:content.reader.example";
	private static final char[] STORE_PASSWORD = "bookserver".toCharArray();
	private static BookServer running;

	public final Data data;
	private final Map<String, List<Route>> routes = new ConcurrentHashMap<String, List<Route>>();
	private final Map<String, Handler> prefixes = new LinkedHashMap<String, Handler>();
	private final ServerSocket socket;
	private final File trustStore;
	private SSLContext tls;

	/** The server of the data in dataDir, keeping its state (accounts, keys) in stateDir, on the port (0: any free one). */
	public BookServer(File dataDir, File stateDir, int port) throws IOException {
		data = new Data(dataDir, stateDir);
		new StartService(this);
		new StoreService(this);
		new ReadingService(this);
		new AccountService(this);
		new PersonalService(this);
		new MessageService(this);
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		trustStore = new File(stateDir, "trust.p12");
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "book-server");
		accept.setDaemon(true);
		accept.start();
	}

	/** The data that ships with the project: stubs/server/data under the working folder (the project's root). */
	public static File defaultDataDir() {
		return new File("stubs/server/data").getAbsoluteFile();
	}

	/** Where the server keeps what changes: target/book-server. */
	public static File defaultStateDir() {
		return new File("target/book-server").getAbsoluteFile();
	}

	/**
	 * Starts the server once for this JVM and points the JVM's HTTP and HTTPS traffic at it through the standard
	 * proxy settings, trusting the server's certificate through the standard trust-store setting. (Once for each
	 * class loader, in fact: Robolectric loads this class anew for each kind of sandbox, so each call points the JVM
	 * at the server whose data the caller sees.)
	 */
	public static synchronized BookServer startForApp() throws Exception {
		if (running == null) {
			running = new BookServer(defaultDataDir(), defaultStateDir(), 0);
		}
		running.useAsProxy();
		return running;
	}

	public void useAsProxy() throws Exception {
		String port = String.valueOf(getPort());
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", port);
		tls();
		System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	/**
	 * Registers the handler of the requests to a script (the last part of the path) with one selector value. The value
	 * may go on with more parameters that the request must hold too ("7001&acttype=18"); such a handler goes before
	 * the one of the plain value.
	 */
	public void on(String script, String selector, Object value, Handler handler) {
		String[] parts = String.valueOf(value).split("&");
		String key = script.toLowerCase(Locale.ROOT) + "?" + selector + "=" + parts[0];
		Map<String, String> required = new LinkedHashMap<String, String>();
		for (int k = 1; k < parts.length; k++) {
			required.put(parts[k].substring(0, parts[k].indexOf('=')), parts[k].substring(parts[k].indexOf('=') + 1));
		}
		List<Route> list = routes.get(key);
		if (list == null) {
			list = new CopyOnWriteArrayList<Route>();
			routes.put(key, list);
		}
		list.add(required.isEmpty() ? list.size() : 0, new Route(required, handler));
	}

	/** Registers the handler of every path that starts with the prefix (files, covers). */
	public void onPath(String prefix, Handler handler) {
		synchronized (prefixes) {
			prefixes.put(prefix.toLowerCase(Locale.ROOT), handler);
		}
	}

	/** The link under which the app fetches a file of the server, on a host that the code names. */
	public static String link(String path) {
		return "http://content.reader.example" + path;
	}

	Reply answer(Request request) throws Exception {
		String script = request.path.substring(request.path.lastIndexOf('/') + 1);
		for (String selector : new String[] {"act", "qt"}) {
			List<Route> list = routes.get(script + "?" + selector + "=" + request.param(selector));
			for (Route route : list == null ? new ArrayList<Route>() : list) {
				if (route.matches(request)) {
					return route.handler.handle(request);
				}
			}
		}
		synchronized (prefixes) {
			for (Map.Entry<String, Handler> entry : prefixes.entrySet()) {
				if (request.path.startsWith(entry.getKey())) {
					return entry.getValue().handle(request);
				}
			}
		}
		return Reply.notFound();
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(client, null);
					}
				}, "book-server-client");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!socket.isClosed()) {
					log("accept failed: " + e);
				}
			}
		}
	}

	/** Answers the requests of one connection; tunnelHost is the host of a CONNECT whose TLS this is. */
	private void serve(Socket client, String tunnelHost) {
		try {
			client.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			while (true) {
				String line = readLine(in);
				if (line == null || line.isEmpty()) {
					break;
				}
				if (line.split(" ", -1).length != 3) {
					// method, target and version, as HTTP has them: a target with a space in it is not a request
					log("bad request line: " + line);
					out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					break;
				}
				int first = line.indexOf(' ');
				int last = line.lastIndexOf(' ');
				String method = line.substring(0, first);
				String target = last > first ? line.substring(first + 1, last) : line.substring(first + 1);
				Map<String, String> headers = new LinkedHashMap<String, String>();
				for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
					int colon = header.indexOf(':');
					if (colon > 0) {
						headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
					}
				}
				if ("CONNECT".equals(method)) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(client,
							client.getInetAddress().getHostAddress(), client.getPort(), true);
					secure.setUseClientMode(false);
					serve(secure, target.substring(0, target.lastIndexOf(':') < 0 ? target.length() : target.lastIndexOf(':')));
					return;
				}
				String host = tunnelHost;
				if (target.startsWith("http://") || target.startsWith("https://")) {
					int start = target.indexOf("//") + 2;
					int slash = target.indexOf('/', start);
					host = slash < 0 ? target.substring(start) : target.substring(start, slash);
					target = slash < 0 ? "/" : target.substring(slash);
				} else if (host == null) {
					host = headers.containsKey("host") ? headers.get("host") : "";
				}
				byte[] body = readBody(in, headers);
				Request request = new Request(method, host.replaceAll(":\\d+$", ""), target, headers, body);
				Reply reply;
				try {
					reply = answer(request);
				} catch (Exception e) {
					log("failed: " + request + ": " + e);
					e.printStackTrace();
					reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
				log(request + " -> " + reply.status + " (" + reply.body.length + " bytes)");
				reply.write(out, request);
				if ("close".equalsIgnoreCase(headers.get("connection"))) {
					break;
				}
			}
		} catch (SocketException e) {
			// The app closed the connection.
		} catch (Exception e) {
			log("connection ended: " + e);
		} finally {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
					size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
				copy(in, body, size);
				readLine(in);
			}
			while (!readLine(in).isEmpty()) {
				// trailer lines
			}
		} else if (headers.containsKey("content-length")) {
			copy(in, body, Integer.parseInt(headers.get("content-length")));
		}
		return body.toByteArray();
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, int size) throws IOException {
		byte[] buffer = new byte[8192];
		while (size > 0) {
			int read = in.read(buffer, 0, Math.min(size, buffer.length));
			if (read < 0) {
				throw new IOException("body cut short");
			}
			out.write(buffer, 0, read);
			size -= read;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				return line.size() == 0 ? null : line.toString("UTF-8");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	/** The server's TLS: a key and self-signed certificate for the https hosts, made once with the JDK's keytool. */
	private synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File keyStore = new File(trustStore.getParentFile(), "server.p12");
			if (!keyStore.exists()) {
				trustStore.getParentFile().mkdirs();
				Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
						"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=reader.example", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
						"-keystore", keyStore.getPath(), "-storepass", new String(STORE_PASSWORD))
						.redirectErrorStream(true).start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				trustStore.delete();
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(keyStore);
			try {
				keys.load(in, STORE_PASSWORD);
			} finally {
				in.close();
			}
			if (!trustStore.exists()) {
				Certificate certificate = keys.getCertificate("server");
				KeyStore trust = KeyStore.getInstance("PKCS12");
				trust.load(null, null);
				trust.setCertificateEntry("book-server", certificate);
				OutputStream out = new FileOutputStream(trustStore);
				try {
					trust.store(out, STORE_PASSWORD);
				} finally {
					out.close();
				}
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, STORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			// The JDK's TLS classes set themselves up on their first engine, asking the first security provider for
			// their curves: that is done here, before Robolectric puts Conscrypt first (which knows fewer curves).
			context.createSSLEngine();
			tls = context;
		}
		return tls;
	}

	static void log(String text) {
		System.out.println("[book-server] " + text);
	}

	public static void main(String[] args) throws Exception {
		BookServer server = new BookServer(defaultDataDir(), defaultStateDir(), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.tls();
		log("listening on localhost:" + server.getPort() + "; point the app's http.proxyHost/https.proxyHost at it"
				+ " and its javax.net.ssl.trustStore at " + server.trustStore.getAbsolutePath() + " (password bookserver)");
		Thread.currentThread().join();
	}
}
