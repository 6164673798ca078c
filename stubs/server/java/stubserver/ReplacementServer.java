/*
 * Replacement of the app's backend server for tests and local runs: one JDK HttpServer on 127.0.0.1 over an
 * in-memory H2 database, serving the app's own backend API ("/", BackendApi), the Graph stand-in ("/graph",
 * GraphApi), placeholder images ("/images/", and static maps at "/maps/api/staticmap"). The database is filled from
 * /stubserver/seed.sql (Facebook-side data) and /stubserver/backend.sql (the backend's own tables).
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReplacementServer {
	private static final AtomicInteger instances = new AtomicInteger();

	private HttpServer http;
	private ExecutorService executor;
	private Connection db;
	private BackendApi backend;

	public static ReplacementServer start(int port) throws Exception {
		ReplacementServer s = new ReplacementServer();
		org.h2.Driver.load(); // registers the driver of this class loader (each Robolectric sandbox has one)
		s.db = DriverManager.getConnection("jdbc:h2:mem:stubserver" + instances.incrementAndGet()
				+ ";DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=USER,VALUE;DB_CLOSE_DELAY=-1", "sa", "");
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.load();
		s.backend = new BackendApi(s);
		s.http.createContext("/graph", new GraphApi(s));
		s.http.createContext("/images/", s::image);
		s.http.createContext("/maps/api/staticmap", s::image);
		s.http.createContext("/", s.backend);
		s.executor = Executors.newSingleThreadExecutor();
		s.http.setExecutor(s.executor);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public String graphUrl() {
		return url() + "/graph";
	}

	public Connection db() {
		return db;
	}

	public synchronized void reset() throws Exception {
		try (Statement st = db.createStatement()) {
			st.execute("DROP ALL OBJECTS");
		}
		load();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		try {
			db.close();
		} catch (Exception e) {
		}
	}

	private void load() throws Exception {
		runScript("/stubserver/seed.sql");
		runScript("/stubserver/backend.sql");
		BackendApi.importSeed(db);
	}

	/** Runs a classpath SQL script: statements end with ';' at a line end; "{BASE}" becomes url(). */
	private void runScript(String resource) throws Exception {
		String text;
		try (InputStream in = ReplacementServer.class.getResourceAsStream(resource)) {
			if (in == null)
				throw new IllegalStateException("missing resource " + resource);
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		text = text.replace("{BASE}", url());
		StringBuilder sql = new StringBuilder();
		try (Statement st = db.createStatement()) {
			for (String line : text.split("\r?\n")) {
				if (line.trim().startsWith("--"))
					continue;
				sql.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String s = sql.toString().trim();
					st.execute(s.substring(0, s.length() - 1));
					sql.setLength(0);
				}
			}
			if (sql.toString().trim().length() > 0)
				st.execute(sql.toString());
		}
	}

	/**
	 * Every request to this handler gets the same answer, whatever its path or query says: a 64x64
	 * PNG filled with one colour. The Google Static Maps API instead draws a map at the size,
	 * centre and zoom given in the query, so a stub map never shows the requested size or place.
	 */
	private void image(HttpExchange ex) throws java.io.IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x4A90D9));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getRequestBody().readAllBytes();
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend: " + s.url());
		System.out.println("graph:   " + s.graphUrl());
		Thread.currentThread().join();
	}
}
