package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's outside servers, on loopback only: the replacement HTTP backend (/golf/...),
 * a SOCKS5 front that hands every connection to that backend whatever address it asked for (nothing is
 * relayed out), and Debian's prosody as the XMPP server (config and group fan-out module in
 * stubs/prosody). A JVM running the app points at them with the system properties
 * socksProxyHost/socksProxyPort (HTTP) and xmpp.host/xmpp.port (XMPP). Run from the project directory.
 */
public final class Backend {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	public final File dir;
	public int httpPort, socksPort, xmppPort;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		return t;
	});
	private final PrintStream logFile;
	private final File[] roots;
	private Store store;
	private Api api;
	private HttpServer http;
	private ServerSocket socks;
	private Process prosody;
	private Xmpp xmpp;
	/** The local ports of the SOCKS front's open connections to the HTTP port: the device's calls. */
	private final Set<Integer> devicePorts = ConcurrentHashMap.newKeySet();

	private Backend(File dir) throws IOException {
		this.dir = dir;
		logFile = new PrintStream(new FileOutputStream(new File(dir, "backend.log")), true, "UTF-8");
		roots = new File[] { new File(dir, "files"), new File("stubs/server-data/files") };
	}

	/** Starts everything in a fresh folder under target/ and returns once all of it answers. */
	public static Backend start() throws Exception {
		Files.createDirectories(Path.of("target"));
		Backend b = new Backend(Files.createTempDirectory(Path.of("target"), "backend-").toFile());
		try {
			b.store = new Store(new File("stubs/server-data/backoffice.json"));
			b.http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 50);
			b.http.createContext("/golf/", b::handle);
			b.http.setExecutor(b.pool);
			b.httpPort = b.http.getAddress().getPort();
			b.startProsody();
			b.xmpp = new Xmpp(b.xmppPort, b::log);
			b.api = new Api(b.store, b.xmpp, b.roots[0], b.roots[1], b::log);
			b.http.start();
			b.socks = new ServerSocket(0, 50, LOOPBACK);
			b.socksPort = b.socks.getLocalPort();
			b.pool.execute(b::acceptSocks);
			b.log("HTTP 127.0.0.1:" + b.httpPort + ", SOCKS5 127.0.0.1:" + b.socksPort + ", XMPP 127.0.0.1:" + b.xmppPort
					+ ", folder " + b.dir);
			return b;
		} catch (Exception e) {
			b.stop();
			throw e;
		}
	}

	/** The last SMS code sent to this mobile number and not used yet (also in the log). */
	public String smsCode(String mobile) {
		synchronized (store) {
			return store.sms.get(mobile);
		}
	}

	public void stop() {
		if (xmpp != null) {
			xmpp.close();
		}
		if (prosody != null) {
			prosody.destroy();
			try {
				prosody.waitFor(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			prosody.destroyForcibly();
		}
		if (http != null) {
			http.stop(0);
		}
		try {
			if (socks != null) {
				socks.close();
			}
		} catch (IOException e) {
			log("socks close: " + e);
		}
		pool.shutdownNow();
		logFile.close();
	}

	public static void main(String[] args) throws Exception {
		Backend b = start();
		Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
		System.out.println("Run the app with -DsocksProxyHost=127.0.0.1 -DsocksProxyPort=" + b.socksPort
				+ " -Dxmpp.host=127.0.0.1 -Dxmpp.port=" + b.xmppPort + " ; Ctrl-C stops.");
		Thread.currentThread().join();
	}

	private synchronized void log(String line) {
		String s = LocalTime.now().withNano(0) + " " + line;
		logFile.println(s);
		System.out.println("[backend] " + s);
	}

	// ---------------------------------------------------------------- prosody

	private void startProsody() throws Exception {
		try (ServerSocket free = new ServerSocket(0, 1, LOOPBACK)) {
			xmppPort = free.getLocalPort();
		}
		File pd = new File(dir, "prosody"), data = new File(pd, "data");
		data.mkdirs();
		String cfg = Files.readString(Path.of("stubs/prosody/prosody.cfg.lua"))
				.replace("@DATA@", data.getAbsolutePath())
				.replace("@PLUGINS@", new File("stubs/prosody").getAbsolutePath())
				.replace("@PORT@", String.valueOf(xmppPort))
				.replace("@BACKEND@", "http://127.0.0.1:" + httpPort + "/golf/interface/");
		Path cfgFile = pd.toPath().resolve("prosody.cfg.lua");
		Files.writeString(cfgFile, cfg);
		File out = new File(pd, "prosody.log");
		prosody = new ProcessBuilder("prosody", "-F", "--config", cfgFile.toString()).redirectErrorStream(true)
				.redirectOutput(out).start();
		Process p = prosody;
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		for (long end = System.currentTimeMillis() + 20000;;) {
			try (Socket s = new Socket(Proxy.NO_PROXY)) {
				s.connect(new InetSocketAddress(LOOPBACK, xmppPort), 500);
				return;
			} catch (IOException e) {
				if (!p.isAlive() || System.currentTimeMillis() > end) {
					throw new IOException("prosody did not start; see " + out);
				}
				Thread.sleep(100);
			}
		}
	}

	// ---------------------------------------------------------------- SOCKS5 front

	private void acceptSocks() {
		while (!socks.isClosed()) {
			try {
				Socket s = socks.accept();
				pool.execute(() -> socks(s));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Answers the SOCKS5 handshake, then joins the connection to the HTTP port, whatever it asked for. */
	private void socks(Socket client) {
		try (client; Socket local = new Socket(Proxy.NO_PROXY)) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			// The version byte and the list of offered methods are read but not checked, and
			// method 0 (no authentication) is always chosen; a SOCKS5 server as the standard
			// describes it answers 0xFF when the client offers no method it supports.
			in.readUnsignedByte();
			in.readFully(new byte[in.readUnsignedByte()]);
			out.write(new byte[] { 5, 0 });
			byte[] head = new byte[4];
			in.readFully(head);
			// Address types other than 1 (IPv4) and 4 (IPv6) are read as a length-prefixed domain
			// name, where a standard SOCKS5 server refuses an unknown type with reply 8; the
			// requested address and port are then thrown away.
			in.readFully(new byte[(head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte()) + 2]);
			boolean connect = head[1] == 1;
			out.write(new byte[] { 5, (byte) (connect ? 0 : 7), 0, 1, 127, 0, 0, 1, 0, 0 });
			if (connect) {
				local.connect(new InetSocketAddress(LOOPBACK, httpPort));
				devicePorts.add(local.getLocalPort());
				try {
					Future<?> back = pool.submit(() -> copy(local, client));
					copy(client, local);
					back.get();
				} finally {
					devicePorts.remove(local.getLocalPort());
				}
			}
		} catch (Exception e) {
			log("socks: " + e);
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// the other side went away
		}
		try {
			to.shutdownOutput();
		} catch (IOException e) {
			// already closed
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/golf/".length());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!path.startsWith("interface/")) {
				file(ex, path);
				return;
			}
			Api.Req req = request(ex, body);
			req.device = devicePorts.contains(ex.getRemoteAddress().getPort());
			Map<String, Object> out = api.call(path.substring("interface/".length()), req);
			logFile.println(LocalTime.now().withNano(0) + " " + path + " -> " + (out == null ? 404 : out.get("result") + " " + out.get("msg")));
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			send(ex, out == null ? 404 : 200, out == null ? null : Api.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			log(ex.getRequestURI() + ": " + e);
			send(ex, 500, null);
		} finally {
			ex.close();
		}
	}

	/** A form post or a multipart upload: text fields, and the one file part if any. */
	private static Api.Req request(HttpExchange ex, byte[] body) {
		Map<String, String> form = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data")) {
			String query = ex.getRequestURI().getRawQuery();
			for (String pair : ((query == null ? "" : query + "&") + new String(body, StandardCharsets.UTF_8)).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			return new Api.Req(form, null, null);
		}
		byte[] delim = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		String fileName = null;
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		Pattern name = Pattern.compile(" name=\"([^\"]*)\""), filename = Pattern.compile("filename=\"([^\"]*)\"");
		for (int at = find(all, delim, 0), next; at >= 0 && (next = find(all, delim, at + delim.length)) >= 0; at = next) {
			int start = at + delim.length + 2, split = find(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(all, start, split - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(all, split + 4, next);
			Matcher n = name.matcher(head), f = filename.matcher(head);
			if (f.find()) {
				fileName = f.group(1);
				// The app writes an extra CRLF after the file bytes.
				int end = content.length;
				file = end >= 2 && content[end - 2] == '\r' && content[end - 1] == '\n' ? Arrays.copyOf(content, end - 2) : content;
			} else if (n.find()) {
				form.put(n.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
		return new Api.Req(form, file, fileName);
	}

	private static int find(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** A stored file under /golf/<path>; a picture also answers without its _m suffix. Range gives 206. */
	private void file(HttpExchange ex, String path) throws IOException {
		File found = null;
		for (File root : roots) {
			for (String p : List.of(path, path.replace("_m", ""))) {
				File f = new File(root, p);
				if (found == null && f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
					found = f;
				}
			}
		}
		if (found == null) {
			send(ex, 404, null);
			return;
		}
		byte[] all = Files.readAllBytes(found.toPath());
		String type = URLConnection.guessContentTypeFromName(found.getName());
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (!range.matches()) {
			send(ex, 200, all);
			return;
		}
		long from = Long.parseLong(range.group(1));
		long to = range.group(2).isEmpty() ? all.length - 1 : Math.min(Long.parseLong(range.group(2)), all.length - 1);
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
			send(ex, 416, null);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
		send(ex, 206, Arrays.copyOfRange(all, (int) from, (int) to + 1));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}
