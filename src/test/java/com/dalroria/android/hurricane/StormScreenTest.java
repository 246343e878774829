/*
 * Robolectric tests of the storm map screen as it loads its feeds through the StormFeeds rule: the
 * basin summary toast, the storm items and Globals lists built from basin, outlook and a-deck
 * feeds, how advisories are matched to storms and outlook points, the camera after a return from
 * preferences, and the two fetch threads. Feeds are rewritten or repointed before the activity is
 * built. Tests that check loaded data idle the main looper after setup(), so that work posted
 * during the load has run before they assert.
 */
package com.dalroria.android.hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StormScreenTest {
	/**
	 * JUnit builds a new test instance for each test, so each test gets its own StormFeeds; write,
	 * point and server.url change or locate what the screen downloads.
	 */
	@Rule
	public StormFeeds feeds = new StormFeeds();

	@Test
	public void loadsFeedsAndShowsBasinSummary() {
		// setup() runs create, start and resume, and the idle then runs what the load posted, so
		// the summary toast exists; the standard Atlantic feeds give one active storm and one
		// forming area.
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Atlantic   Active: 1  Forming: 1", ShadowToast.getTextOfLatestToast());

		// stormItems is a static list on StormAppCompat and is read after this screen's load; item
		// 0 has type 0, item 1 is Ernesto and item 2 is an outlook point.
		ArrayList items = StormAppCompat.stormItems;
		assertEquals(3, items.size());
		StormItem storm = (StormItem) items.get(1);
		assertEquals("Tropical Storm Ernesto", storm.title);
		assertEquals("AL05", storm.id);
		// Storm coordinates are lat~lon (25.3~-71.2), while the outlook point in item 2 is lon~lat
		// (-65.0~25.0).
		assertEquals("25.3~-71.2", storm.coordinates);
		assertEquals(0, ((StormItem) items.get(0)).type);
		assertEquals("-65.0~25.0", ((StormItem) items.get(2)).coordinates);
		Globals globals = (Globals) screen.getApplication();
		assertEquals("AL05", globals.stormConditions.get(0).id);
		assertEquals(1, ((ReportHeader) globals.advisories.get(0)).number);
		assertEquals(2, globals.stormEntries.size());
	}

	@Test
	public void unreachableBasinFeedShowsFailedToConnect() {
		// Repointing the first basin feed at a missing file makes its load fail: the summary still
		// appears with zero active storms, the failure toast comes after it, and the map stays
		// shown.
		feeds.point(StormFeeds.BASIN_FEEDS[0], "missing.xml");
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("Atlantic   Active: 0  Forming: 1"));
		assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.mapview).isShown());
	}

	@Test
	public void cameraComesBackAfterPreferences() {
		// There is no looper idle here: the camera is moved right after setup() and checked across
		// the pause/resume cycles.
		ActivityController<StormAppCompat> controller = Robolectric.buildActivity(StormAppCompat.class).setup();
		GoogleMap map = ((StormMapView) controller.get().findViewById(R.id.mapview)).map;
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20.0, -60.0), 6.0F));
		controller.pause();
		// from_preferences is written to Hurricane_Prefs between pause and resume; that resume is
		// expected to keep the camera the test set, at longitude -60.
		controller.get().getSharedPreferences("Hurricane_Prefs", 0).edit().putBoolean("from_preferences", true).commit();
		controller.resume();
		assertEquals(-60.0, map.getCameraPosition().target.longitude, 0.001);
		// A second pause/resume without writing the flag again moves the camera to longitude -74,
		// so the flag is expected to act on one resume only.
		controller.pause().resume();
		assertEquals(-74.0, map.getCameraPosition().target.longitude, 0.001);
	}

	@Test
	public void advisoriesGoToTheStormsAndOutlookPointsTheyAreNear() throws IOException {
		// AL05 starts 483 km west of Ernesto, AL91 383 km east of the Atlantic outlook point (and 300 km or more from
		// every point), EP92 292 km east of a Central Pacific outlook point (whose basin gives it no other id); EP93 has
		// no position.
		feeds.write("outlook.xml", StormFeeds.ATLANTIC_OUTLOOK.replace("No tropical cyclones are expected during the next 7 days.",
				"1. Far east of Hawaii:<br />\n* Formation chance through 7 days...low...20 percent."));
		// The Atlantic KML is cut to start at its first Point placemark, and that point is moved
		// from lon,lat (-65, 25) to (-140, 25); it is then served as a second outlook feed.
		feeds.write("outlook2.kmz", StormFeeds.kmz("<kml><Document>\n" + StormFeeds.ATLANTIC_KML.substring(
				StormFeeds.ATLANTIC_KML.indexOf("<Placemark><name>Point")).replace("-65.0,25.0", "-140.0,25.0")));
		// a-deck positions are tenths of degrees: 253N, 760W is (25.3, -76.0), Ernesto's latitude
		// but 4.8 degrees further west, about 483 km at that latitude; EP93's only record is an
		// AP01 line.
		adecks("aal052024.dat.gz", StormFeeds.ADECK_TEXT.replace("245N,  763W", "253N,  760W"),
				"aal912024.dat.gz", "AL, 91, 2024081512, 03, CARQ,   0, 250N,  612W,  25, 1010,\n",
				"aep922024.dat.gz", "EP, 92, 2024081512, 03, CARQ,   0, 250N, 1371W,  25, 1010,\n",
				"aep932024.dat.gz", "EP, 93, 2024081512, 03, AP01,   0, 160N, 1100W,  25, 1010,\n");
		Globals globals = open();
		assertEquals("AL05", ((StormItem) StormAppCompat.stormItems.get(1)).stormId);
		assertEquals("EP92", ((StormItem) StormAppCompat.stormItems.get(3)).stormId);
		// Each invest marks the outlook point it is near with its place among the advisories.
		assertEquals(1, ((WeatherDetails) globals.stormEntries.get(1)).conditionIndex);
		assertEquals(2, ((WeatherDetails) globals.stormEntries.get(2)).conditionIndex);
	}

	@Test
	public void investWithoutPositionMarksNoOutlookPoint() throws IOException {
		// AL92's a-deck has only ensemble members, so its advisory has no position: AL91's mark on the point stays.
		adecks("aal912024.dat.gz", "AL, 91, 2024081512, 03, CARQ,   0, 250N,  612W,  25, 1010,\n",
				"aal922024.dat.gz", "AL, 92, 2024081512, 03, AP01,   0, 160N,  450W,  25, 1010,\n");
		Globals globals = open();
		// AL92 is the second advisory, and its null location leaves stormEntries[1] at 0, AL91's
		// place.
		assertNull(globals.stormConditions.get(1).location);
		assertEquals(0, ((WeatherDetails) globals.stormEntries.get(1)).conditionIndex);
	}

	@Test
	public void mapReachesGlobalsWhenFirstReady() {
		// Only create() runs, with no start or resume, and that alone must make the view's map and
		// Globals.map the same object.
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class).create().get();
		assertSame(((StormMapView) screen.findViewById(R.id.mapview)).map, ((Globals) screen.getApplication()).map);
	}

	@Test
	public void onlyTheAreaOfADepressionNearItsPointIsHidden() throws Exception {
		// Depression One sits on the point of outlook area 1; Two is over 1500 km from the nearest point, area 2's.
		String feed = feeds.atlanticFeed().replace("Tropical Storm Ernesto", "Tropical Depression One").replace("25.3, -71.2", "25.2, -65.0");
		// The whole first <item> is copied, through the 7-character </item> plus one character
		// after it (the +8); the copy is renamed Depression Two, moved to (15.0, -30.0) and
		// appended before </channel>.
		String two = feed.substring(feed.indexOf("<item>"), feed.indexOf("</item>") + 8).replace("One", "Two").replace("25.2, -65.0", "15.0, -30.0");
		feeds.write("basin0.xml", feed.replace("</channel>", two + "</channel>"));
		// The outlook KMZ holds the Atlantic KML twice; the second copy becomes area 2, with every
		// "-6" turned into "-4" and every "-7" into "-5" in its text, which rewrites its
		// coordinates.
		feeds.write("outlook0.kmz", StormFeeds.kmz(StormFeeds.ATLANTIC_KML
				+ StormFeeds.ATLANTIC_KML.replace("<value>1</value>", "<value>2</value>").replace("-6", "-4").replace("-7", "-5")));
		Robolectric.buildActivity(StormAppCompat.class).setup();
		// Only area 1 is hidden by the depression on its point, so one polygon entry is left, and
		// it refers to area 2.
		assertEquals(1, StormAppCompat.polygonEntries.size());
		assertEquals(2, ((ForecastSlot) StormAppCompat.polygonEntries.get(0)).entryIndex);
	}

	@Test
	public void textFetchReadsOnlyTheTextOfItsOwnRun() throws Exception {
		feeds.write("short.txt", "Short text");
		StringBuffer output = new StringBuffer();
		// The second thread is never started, and its isDone() must still be false after the first
		// one finishes, so the done state is expected to belong to each thread.
		TextFetchThread first = new TextFetchThread(output, feeds.server.url("short.txt"), new String[1]);
		TextFetchThread second = new TextFetchThread(new StringBuffer(), feeds.server.url("short.txt"), new String[1]);
		first.start();
		first.join();
		assertEquals("Short text", output.toString());
		assertFalse(second.isDone());
	}

	@Test
	public void fetchRetriedOverHttpsReportsNoFailure() throws Exception {
		// feeds.https gives the URL the text is fetched from; each fetcher must deliver the body
		// and leave the status slot it is given as the empty string.
		String url = feeds.https("Text");
		StringBuffer output = new StringBuffer();
		String[] status = new String[1];
		TextFetchThread text = new TextFetchThread(output, url, status);
		text.start();
		text.join();
		assertEquals("Text", output.toString());
		assertEquals("", status[0]);

		// The status array is the one the text fetch already left empty, and ByteFetchThread's
		// result is read from its data field after join.
		ByteFetchThread bytes = new ByteFetchThread(url, status);
		bytes.start();
		bytes.join();
		assertEquals("Text", new String(bytes.data, StandardCharsets.UTF_8));
		assertEquals("", status[0]);
	}

	/**
	 * Builds and resumes the screen, runs the posted load work on the main looper and returns the
	 * application as Globals.
	 */
	Globals open() {
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (Globals) screen.getApplication();
	}

	/** Serves these a-decks (file name, text, ...) as today's on the a-deck index. */
	void adecks(String... files) throws IOException {
		// The date is today's in yyyy-MM-dd format, and every index line uses the same date.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		StringBuilder index = new StringBuilder("<html><body><pre>");
		// Arguments come as name/text pairs, so i steps by 2; an odd count throws
		// ArrayIndexOutOfBoundsException on files[i + 1].
		for (int i = 0; i < files.length; i += 2) {
			index.append("<a href=\"" + files[i] + "\">" + files[i] + "</a>       " + today + " 06:05  12K\n");
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			// try-with-resources closes the GZIP stream, which writes its trailer, before
			// gz.toByteArray() is read; reading inside the block would give an incomplete archive.
			try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
				out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
			}
			feeds.write("adeck/" + files[i], gz.toByteArray());
		}
		// The index is written once, after the loop, and lists every pair.
		feeds.write("adeck/index.html", index + "</pre></body></html>\n");
	}
}
