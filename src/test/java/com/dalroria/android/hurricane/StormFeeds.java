/*
 * A JUnit rule that builds a local copy of the storm screen's feeds for each test. before()
 * creates the temporary folder, starts a FeedServer on it, clears the screens' static fields and
 * writes the standard feeds. Each address the app reads through ShapefileReader.decode becomes a
 * system property, keyed by the hidden string, whose value is this server's address for a file.
 * after() stops the servers, restores the default socket factory if https() was used, and deletes
 * the folder. Tests can write more files and point more keys before they start a screen.
 */
package com.dalroria.android.hurricane;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.junit.rules.TemporaryFolder;

/**
 * Test feeds for the storm screen, as a rule: writes the standard feeds into a temporary folder
 * that the stub feed server serves, and points each hidden feed address at it through decode's
 * setting.
 */
final class StormFeeds extends TemporaryFolder {
	/**
	 * These strings serve only as system property keys passed to point(). Each must equal,
	 * character for character, the string the app passes to decode.
	 */
	static final String OUTLOOK = "xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk2xJz.uoKy-<&y";
	static final String ADECK = "xMOunB2>%cw]}#AzFiJjzF@@(e[Y9Cfjw%jw?NObwm6p#vR/:*fczwW";
	/**
	 * Indexed like current_coast. standard() points slot 0 at the Atlantic storm feed and outlook
	 * KMZ, and slots 1 and 2 at feeds with no storms.
	 */
	static final String[] BASIN_FEEDS = {"xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk20ueN--NCX}mt",
			"xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk20ueOe(NCX}mt", "xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk20ueN@-LCX}mt"};
	static final String[] BASIN_KMZ = {"xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfl?bKCw/cEBA.UgvrurryI!wu",
			"xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfl?bKCw/cEBA.UgAa9leyI!wu", "xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfl?bKCw/cEBA.Ugv@L<^e]brI"};
	static final String CSV = "xMOunB2>%cvq{gbe]$SGzdCniz*0^Pw{n95fjO{qzeTqBx(do>wPGIGwNPW]wPxCjvqEMrCYU5J";
	static final String KML = "xMOunB2>%cvq{gbe]$SGzdCniz*0^Pw{n95fjO{qzeTqBx(do>wPGIGwNPW]wPxCyy&sApflqkNA=2e(y?$.tzepsq";
	static final String MODEL_CHECK = "xMOunB2>%cCv+koB:4WPwN]{pxMXuox>7N?wI4+qwmYN#fkUSrwO=Av";

	/**
	 * An RSS outlook with one item for each coast, each entry in CDATA with <br /> breaks. The
	 * Atlantic item lists one area with 40 and 70 percent formation chances. The Eastern Pacific
	 * item holds the sentence that MapViewTest expects as a toast.
	 */
	static final String ATLANTIC_OUTLOOK = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>NHC</title>\n"
			+ "<item>\n<title>NHC Atlantic Outlook</title>\n<description><![CDATA[Tropical Weather Outlook<br />\n"
			+ "<br />1. Central Tropical Atlantic (AL90):<br />\nShowers and thunderstorms are showing signs of organization.<br />\n"
			+ "* Formation chance through 48 hours...medium...40 percent.<br />\n* Formation chance through 7 days...high...70 percent.<br />\n"
			+ "]]></description>\n</item>\n<item>\n<title>NHC Eastern North Pacific Outlook</title>\n<description><![CDATA[Tropical Weather Outlook<br />\n"
			+ "<br />Tropical cyclone formation is not expected during the next 7 days.<br />\n]]></description>\n</item>\n"
			+ "<item>\n<title>CPHC Central North Pacific Outlook</title>\n<description><![CDATA[Tropical Weather Outlook<br />\n"
			+ "<br />No tropical cyclones are expected during the next 7 days.<br />\n]]></description>\n</item>\n</channel></rss>\n";

	/**
	 * One outlook area and one point, both tagged Disturbance 1 and 70 percent. The area is a
	 * square from longitude -70 to -60 and latitude 20 to 30 whose ring closes on its first
	 * corner; the point is at -65, 25.
	 */
	static final String ATLANTIC_KML = "<kml><Document>\n"
			+ "<Placemark><name>Area 1</name><styleUrl>#area</styleUrl><Polygon><outerBoundaryIs><LinearRing><coordinates>-70.0,20.0,0 -70.0,30.0,0 -60.0,30.0,0 -60.0,20.0,0 -70.0,20.0,0</coordinates></LinearRing></outerBoundaryIs></Polygon>"
			+ "<ExtendedData><Data name=\"Disturbance\"><value>1</value></Data><Data name=\"5day_percentage\"><value>70</value></Data></ExtendedData></Placemark>\n"
			+ "<Placemark><name>Point 1</name><styleUrl>#pt</styleUrl><Point><coordinates>-65.0,25.0,0</coordinates></Point>"
			+ "<ExtendedData><Data name=\"Disturbance\"><value>1</value></Data><Data name=\"5day_percentage\"><value>70</value></Data></ExtendedData></Placemark>\n"
			+ "</Document></kml>\n";

	/**
	 * A basin feed whose only item says no storms are active.
	 */
	static final String NO_STORMS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>NHC (Pacific)</title>"
			+ "<item><title>There are no tropical cyclones at this time.</title><link>x</link></item></channel></rss>";

	/**
	 * Six comma-separated rows for storm AL 05 at a single time, under four model names: CARQ,
	 * AP01, AP06 and OFCL. AP01 and OFCL each have one row at 0 and one at 12.
	 */
	static final String ADECK_TEXT = "AL, 05, 2024081512, 03, CARQ,   0, 245N,  763W,  45, 1000,\n"
			+ "AL, 05, 2024081512, 03, AP01,   0, 246N,  764W,  45, 1000,\n"
			+ "AL, 05, 2024081512, 03, AP01,  12, 255N,  775W,  50,  995,\n"
			+ "AL, 05, 2024081512, 03, AP06,   0, 247N,  765W,  45, 1000,\n"
			+ "AL, 05, 2024081512, 03, OFCL,   0, 245N,  763W,  45, 1000,\n"
			+ "AL, 05, 2024081512, 03, OFCL,  12, 258N,  780W,  55,  990,\n";

	/**
	 * The rule's temporary folder, which FeedServer serves files from.
	 */
	File folder;
	FeedServer server;
	/**
	 * Null until https() runs; after() checks this to decide whether to stop the server and
	 * restore defaultFactory.
	 */
	HttpsServer httpsServer;
	/**
	 * The default factory of HttpsURLConnection from before https() replaced it.
	 */
	SSLSocketFactory defaultFactory;

	@Override
	protected void before() throws Throwable {
		// TemporaryFolder.before creates the folder, so getRoot works only after this call.
		super.before();
		folder = getRoot();
		server = new FeedServer(folder);
		// The statics are cleared before the feeds are written, so each test starts the way a new
		// process would.
		resetStatics();
		standard();
	}

	@Override
	protected void after() {
		server.stop();
		if (httpsServer != null) {
			httpsServer.stop(0);
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		}
		// The folder is deleted last, after the servers that read from it have stopped.
		super.after();
	}

	/** The static lists and flags of the screens outlive an activity; a new process starts clean. */
	static void resetStatics() {
		StormAppCompat.stormItems = null;
		StormAppCompat.stormDetails = null;
		StormAppCompat.polygonEntries = null;
		StormAppCompat.pointEntries = null;
		StormAppCompat.stormIds = null;
		StormAppCompat.stormCodes = null;
		StormAppCompat.advisoryItems = null;
		StormAppCompat.stormEntries = null;
		StormAppCompat.stormList = null;
		StormAppCompat.standardModelUrls = null;
		StormAppCompat.ensembleModelUrls = null;
		StormAppCompat.lateModelUrls = null;
		// Set to a fresh array of three zeros, one slot for each basin, rather than to null.
		StormAppCompat.basinFeedFailed = new int[]{0, 0, 0};
		StormAppCompat.stormName = null;
		StormAppCompat.stormId = null;
		StormAppCompat.nhcFeedLoaded = false;
		StormAppCompat.forecastLoaded = false;
	}

	void write(String path, byte[] data) throws IOException {
		File file = new File(folder, path);
		// Creates any missing parent folders, so a path such as adeck/index.html can be written
		// directly.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	void write(String path, String text) throws IOException {
		write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] zip(String[] names, byte[][] contents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The try block closes the stream, which writes the archive's central directory, so
		// toByteArray afterwards sees a complete zip.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The loop runs over names, so contents must have at least as many entries or indexing
			// it throws.
			for (int i = 0; i < names.length; i++) {
				zip.putNextEntry(new ZipEntry(names[i]));
				zip.write(contents[i]);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	static byte[] kmz(String kml) throws IOException {
		// A KMZ here is a zip holding a single entry, doc.kml.
		return zip(new String[]{"doc.kml"}, new byte[][]{kml.getBytes(StandardCharsets.UTF_8)});
	}

	/**
	 * Serves the text over https only, with a key made for 127.0.0.1 that the app's connections trust, and returns its
	 * http address: a plain http request there fails, the https one with the same host and port reads the text.
	 */
	String https(String text) throws Exception {
		// The key store file is placed in the temporary folder and is deleted with it.
		File keys = new File(folder, "keys.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass",
				"secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret".toCharArray());
		// The same store also serves as the trust store, so the generated key is the one that is
		// trusted.
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Every request path gets status 200, the exact body length and the same text.
		httpsServer.createContext("/", exchange -> {
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		httpsServer.start();
		// The previous default is kept for after(). The new factory applies to every
		// HttpsURLConnection opened in the process from here on.
		defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// The handler registered at / answers any path, so /feed reaches it. The scheme is http
		// even though the server speaks only TLS.
		return "http://127.0.0.1:" + httpsServer.getAddress().getPort() + "/feed";
	}

	/** Points the hidden address at a path of the served folder. */
	void point(String hidden, String path) {
		// From here on, decode(hidden) returns this server's address for the path.
		System.setProperty(hidden, server.url(path));
	}

	/** The Atlantic basin feed: one storm, with its product links pointing at this server. */
	String atlanticFeed() {
		// MapViewTest looks for the storm icon at the storm's center, 25.3, -71.2. Each product
		// item links by name to a file on this server.
		return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:nhc=\"https://example.test\"><channel><title>NHC (Atlantic)</title>\n"
				+ "<item><title>Summary for Tropical Storm Ernesto (AT5/AL052024)</title><link>" + server.url("bulletin.html") + "</link>"
				+ "<nhc:center>25.3, -71.2</nhc:center><nhc:movement>NW at 15 mph</nhc:movement><nhc:wind>60 mph</nhc:wind>"
				+ "<nhc:pressure>995 mb</nhc:pressure><nhc:datetime>11:00 AM AST Thu Aug 15</nhc:datetime></item>\n"
				+ "<item><title>Advisory #10 Forecast Track [kmz]</title><link>" + server.url("track.kmz") + "</link></item>\n"
				+ "<item><title>Advisory #10 Cone of Uncertainty [kmz]</title><link>" + server.url("cone.kmz") + "</link></item>\n"
				+ "<item><title>Advisory #10 Forecast [shp]</title><link>" + server.url("al052024_5day_010.zip") + "</link></item>\n"
				+ "<item><title>Preliminary Best Track Points [kmz]</title><link>" + server.url("best_track.kmz") + "</link></item>\n"
				+ "<item><title>Advisory #10 Watches/Warnings [kmz]</title><link>" + server.url("ww.kmz") + "</link></item>\n"
				+ "</channel></rss>\n";
	}

	/** Writes the feeds of one Atlantic storm and one Atlantic outlook area, and points the app at them. */
	StormFeeds standard() throws IOException {
		// The listing line carries the date of the day the test runs, in yyyy-MM-dd form.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		write("outlook.xml", ATLANTIC_OUTLOOK);
		write("adeck/index.html", "<html><body><pre><a href=\"aal052024.dat.gz\">aal052024.dat.gz</a>       " + today
				+ " 06:05  12K\n</pre></body></html>\n");
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		// Closing the GZIP stream writes its trailer, so gz holds complete data when it is read
		// below.
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(ADECK_TEXT.getBytes(StandardCharsets.UTF_8));
		}
		write("adeck/aal052024.dat.gz", gz.toByteArray());
		// basin0 gets the Atlantic storm; basins 1 and 2 get feeds with no storms.
		write("basin0.xml", atlanticFeed());
		write("basin1.xml", NO_STORMS);
		write("basin2.xml", NO_STORMS);
		write("outlook0.kmz", kmz(ATLANTIC_KML));
		// The same model rows, also served uncompressed as a CSV file.
		write("models.csv", ADECK_TEXT);
		point(OUTLOOK, "outlook.xml");
		point(ADECK, "adeck/");
		for (int i = 0; i < 3; i++) {
			point(BASIN_FEEDS[i], "basin" + i + ".xml");
			point(BASIN_KMZ[i], "outlook" + i + ".kmz");
		}
		point(CSV, "models.csv");
		point(KML, "models.kml");
		point(MODEL_CHECK, "uwm/");
		// Returns the rule so that calls can be chained.
		return this;
	}

}
