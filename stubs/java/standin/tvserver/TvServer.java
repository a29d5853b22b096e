// Stand-in TV server for tests and the README: it answers the protocol of
// com.bravara.dvblink_common.AdviserDataProvider from state loaded from stubs/data/tvserver.xml.
package standin.tvserver;

import com.bravara.dvblink_common.AdviserDataProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The protocol: POST /?command=Name with the request's XML as body and HTTP Basic credentials;
 * the answer is 401 for wrong credentials, else 200 with the status code (0 = ok) in the
 * X-Status-Code header and the result's XML as body. GET /images/NAME serves the images of the
 * data folder; GET /stream (live, until stopped) and /recorded (its seconds at STREAM_BYTES_PER_SECOND,
 * from a "Range: bytes=N-" offset), also with ".m3u8" before the query (an HLS playlist of one
 * segment), serve a byte stream; the transcoder's URL parameters are checked (400 when wrong).
 * Run (after mvn -q -o compile): java -cp target/classes:XSTREAM_JARS standin.tvserver.TvServer [port]
 * (default 8100; see README). The data folder is stubs/data, or the system property tvserver.data;
 * -Dtvserver.timeshift=false makes a server without time shifting.
 */
public class TvServer {
	static final InetAddress LOOPBACK = loopback();
	public static final int DEFAULT_PORT = 8100;
	/** Bytes a second of the streams served: the nominal rate the player stand-ins read at. */
	public static final int STREAM_BYTES_PER_SECOND = 256 * 1024;

	private static HttpServer server_;
	private static ExecutorService executor_;
	private static TvState state_;
	private static Announcer announcer_;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Stand-in TV server on http://127.0.0.1:" + getPort() + "/ (user \"" + state_.data.user + "\")");
	}

	/** Starts the server on 127.0.0.1:port (0 = a free port), with the data of stubs/data. */
	public static synchronized void start(int port) throws IOException {
		stop();
		File dir = new File(System.getProperty("tvserver.data", "stubs/data"));
		state_ = new TvState(TvData.load(dir), dir);
		server_ = HttpServer.create(new InetSocketAddress(LOOPBACK, port), 0);
		executor_ = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "tvserver");
			t.setDaemon(true);
			return t;
		});
		server_.setExecutor(executor_);
		server_.createContext("/", TvServer::handle);
		server_.start();
		announcer_ = new Announcer(state_.data, getPort());
		announcer_.start();
	}

	public static synchronized void stop() {
		if (announcer_ != null)
			announcer_.close();
		if (server_ != null)
			server_.stop(0);
		if (executor_ != null)
			executor_.shutdownNow();
		announcer_ = null;
		server_ = null;
		executor_ = null;
	}

	public static synchronized int getPort() {
		return server_ == null ? -1 : server_.getAddress().getPort();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()) && path.equals("/")) {
				if (!authorized(ex)) {
					send(ex, 401, null, new byte[0], null);
					return;
				}
				String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
				int status = 0;
				String xml;
				try {
					xml = state_.command(query.get("command"), body, hostOf(ex), ex.getLocalAddress().getPort());
				} catch (TvState.Failure f) {
					status = f.code;
					xml = "";
				}
				send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), Integer.toString(status));
			} else if ("GET".equals(ex.getRequestMethod())) {
				get(ex, path, query);
			} else {
				send(ex, 405, null, new byte[0], null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, new byte[0], null);
		} finally {
			ex.close();
		}
	}

	private static void get(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		if (path.startsWith("/images/")) {
			File f = state_.image(path.substring("/images/".length()));
			if (f == null)
				send(ex, 404, null, new byte[0], null);
			else
				send(ex, 200, "image/png", Files.readAllBytes(f.toPath()), null);
			return;
		}
		boolean hls = path.endsWith(".m3u8");
		String name = hls ? path.substring(0, path.length() - 5) : path;
		String channel = query.get("channel"), handle = query.get("handle");
		long seconds = -1;
		if (name.equals("/stream"))
			seconds = state_.liveStreamSeconds(channel, handle);
		else if (name.equals("/recorded"))
			seconds = state_.recordedSeconds(query.get("object"));
		if (seconds < 0) {
			send(ex, 404, null, new byte[0], null);
		} else if (!transcoderParametersOk(query, hls)) {
			send(ex, 400, null, new byte[0], null);
		} else if (hls) {
			// one segment: the same stream without ".m3u8"
			String uri = ex.getRequestURI().toString().replaceFirst("\\.m3u8", "");
			String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + Math.max(1, seconds) +
				"\n#EXTINF:" + Math.max(1, seconds) + ",\n" + uri + "\n#EXT-X-ENDLIST\n";
			send(ex, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8), null);
		} else if (name.equals("/stream")) {
			// live: it goes on until the stream is stopped (by its handle) or the client leaves
			ex.getResponseHeaders().set("Content-Type", "video/mp2t");
			ex.sendResponseHeaders(200, 0);
			writeStream(ex.getResponseBody(), 0, -1, () -> state_.liveStreamSeconds(channel, handle) >= 0);
		} else {
			// recorded: its seconds at the players' rate, from the offset of a "Range: bytes=N-"
			long length = seconds * STREAM_BYTES_PER_SECOND, from = 0;
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null && range.matches("bytes=\\d+-"))
				from = Math.min(length, Long.parseLong(range.substring(6, range.length() - 1)));
			ex.getResponseHeaders().set("Content-Type", "video/mp2t");
			if (range != null)
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
			ex.sendResponseHeaders(range != null ? 206 : 200, length - from);
			writeStream(ex.getResponseBody(), from, length, () -> true);
		}
	}

	/** The transcoder's parameters, when a URL has them: a known transcoder (hls for ".m3u8"), a client and a size. */
	static boolean transcoderParametersOk(Map<String, String> q, boolean hls) {
		String t = q.get("transcoder");
		if (t == null)
			return !hls;
		for (String k : new String[] {"width", "height", "bitrate"})
			if (!String.valueOf(q.get(k)).matches("[1-9]\\d*"))
				return false;
		return (hls ? t.equals("hls") : t.matches("h264ts|mp4|hls")) && q.get("client_id") != null && !q.get("client_id").isEmpty();
	}

	/** MPEG transport stream null packets from byte offset from to to (-1: while alive): a byte stream that carries no video. */
	static void writeStream(OutputStream os, long from, long to, BooleanSupplier alive) {
		byte[] block = transportStream(16);
		try (OutputStream out = os) {
			for (long pos = from; (to < 0 || pos < to) && alive.getAsBoolean(); ) {
				int o = (int)(pos % block.length), n = (int)(to < 0 ? block.length - o : Math.min(block.length - o, to - pos));
				out.write(block, o, n);
				pos += n;
			}
		} catch (IOException e) {
			// the client has gone
		}
	}

	/** count MPEG transport stream null packets (their continuity counters run through 16). */
	static byte[] transportStream(int count) {
		byte[] b = new byte[count * 188];
		for (int i = 0; i < count; i++) {
			int o = i * 188;
			b[o] = 0x47;
			b[o + 1] = 0x1f;
			b[o + 2] = (byte)0xff;
			b[o + 3] = (byte)(0x10 | (i & 0x0f));
			for (int j = 4; j < 188; j++)
				b[o + j] = (byte)0xff;
		}
		return b;
	}

	private static boolean authorized(HttpExchange ex) {
		String expected = "Basic " + Base64.getEncoder().encodeToString(
			(state_.data.user + ":" + state_.data.password).getBytes(StandardCharsets.UTF_8));
		return expected.equals(ex.getRequestHeaders().getFirst("Authorization"));
	}

	private static String hostOf(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty())
			return ex.getLocalAddress().getAddress().getHostAddress();
		int colon = host.lastIndexOf(':');
		return colon > host.lastIndexOf(']') ? host.substring(0, colon) : host;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0)
					m.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
			}
		return m;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body, String status) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		if (status != null)
			ex.getResponseHeaders().set(AdviserDataProvider.STATUS_HEADER, status);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
	}

	private static InetAddress loopback() {
		try {
			return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0; )
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}
