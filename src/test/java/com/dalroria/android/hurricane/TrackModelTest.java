/*
 * Robolectric tests of the track-model setting: each test writes the stormTracking and stormModel
 * preferences and builds the screen, and most then tap the storm and check the type-5 item in
 * StormMapView.stormItems and whether its track is drawn. serve() gives every test a gzipped
 * a-deck, a CSV with the same records and a bulletin page, and some tests add KML model files.
 * Model loaders run on their own threads, so await polls the Globals lists before a test relies on
 * them.
 */
package com.dalroria.android.hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Track models (stormTracking "Track Model"): a tap on the storm adds its model track, which is drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackModelTest {
	/**
	 * STORM is Ernesto's centre, and END (27.3, -75.2) is where the OFCL and AVNO tracks end.
	 */
	static final LatLng STORM = new LatLng(25.3, -71.2);
	static final LatLng END = new LatLng(27.3, -75.2);

	/** An a-deck for AL05 that starts at the storm's advisory centre (so the storm gets the id AL05). */
	static final String ADECK_TEXT = "AL, 05, 2024081512, 03, CARQ,   0, 253N,  712W,  45, 1000,\n"
			+ "AL, 05, 2024081512, 03, AP01,   0, 253N,  712W,  45, 1000,\n"
			+ "AL, 05, 2024081512, 03, AP01,  12, 263N,  732W,  50,  995,\n"
			+ "AL, 05, 2024081512, 03, AP06,   0, 253N,  712W,  45, 1000,\n"
			+ "AL, 05, 2024081512, 03, OFCL,   0, 253N,  712W,  45, 1000,\n"
			+ "AL, 05, 2024081512, 03, OFCL,  12, 273N,  752W,  55,  990,\n";

	/**
	 * One Folder per model, named after "Model ", with its track as a LineString from STORM to END
	 * in lon,lat order.
	 */
	static final String UNIVERSITY_KML = "<kml><Document><description> 1200 UTC 15 August 2024 </description>\n"
			+ "<Folder><name>Model AVNO</name><Placemark><LineString><coordinates>-71.2,25.3,0,-75.2,27.3,0</coordinates></LineString></Placemark></Folder>\n"
			+ "</Document></kml>\n";

	/**
	 * A storm Folder named Storm5 whose description carries the run, with one LineString placemark
	 * per model, each named after its model; only OFCL's line ends at END.
	 */
	static final String SOUTH_KML = "<kml><Document>\n"
			+ "<Folder><LookAt><longitude>-71.2</longitude><latitude>25.3</latitude></LookAt><name>Storm5</name><description>Run 2024081512+00</description>\n"
			+ "<Folder><name>lines</name></Folder><Placemark><name>OFCL</name><LineString><tessellate>1</tessellate><coordinates>-71.2,25.3,0. -75.2,27.3,0.</coordinates></LineString></Placemark>\n"
			+ "<Folder><name>lines</name></Folder><Placemark><name>AP01</name><LineString><tessellate>1</tessellate><coordinates>-71.3,25.4,0. -75.3,27.4,0.</coordinates></LineString></Placemark>\n"
			+ "</Folder>\n</Document></kml>\n";

	@Rule
	public StormFeeds feeds = new StormFeeds();
	/**
	 * These three are set by open() for the current test.
	 */
	StormAppCompat screen;
	StormMapView view;
	Globals globals;

	/**
	 * Runs before each test: the a-deck is gzipped under adeck/, the same records are written as
	 * models.csv, and a plain bulletin page is added.
	 */
	@Before
	public void serve() throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		// The GZIP stream is closed by try-with-resources before its bytes are taken, so the
		// archive is complete.
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(ADECK_TEXT.getBytes(StandardCharsets.UTF_8));
		}
		feeds.write("adeck/aal052024.dat.gz", gz.toByteArray());
		feeds.write("models.csv", ADECK_TEXT);
		feeds.write("bulletin.html", "BULLETIN\nTropical Storm Ernesto Advisory Number 10\nNWS National Hurricane Center Miami FL\n"
				+ "...ERNESTO MOVING NORTHWESTWARD...\n$$\n");
	}

	void open(String model) {
		// Preferences are committed before the activity is built so the screen starts with them;
		// the idle then runs the load work it posted.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("stormTracking", "Track Model").putString("stormModel", model).commit();
		screen = Robolectric.buildActivity(StormAppCompat.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		view = screen.findViewById(R.id.mapview);
		globals = (Globals) screen.getApplication();
	}

	/** Taps the storm and returns the model track (type 5) the map view then holds, or null. */
	StormItem tapStorm() {
		Point p = view.map.getProjection().toScreenLocation(STORM);
		// The tap is a lone ACTION_UP at STORM's projected point, as in the other tap tests.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		for (Object item : StormMapView.stormItems) {
			if (((StormItem) item).type == 5)
				return (StormItem) item;
		}
		return null;
	}

	/** Whether drawing the view paints the pixel three quarters along the track (storm to END). */
	boolean drawsTrack() {
		// The point three quarters of the way from a to b, in integer pixels: a.x 100 and b.x 180
		// give 160. The bitmap is not erased, so any non-zero alpha means the view painted there.
		Point a = view.map.getProjection().toScreenLocation(STORM), b = view.map.getProjection().toScreenLocation(END);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return Color.alpha(bitmap.getPixel(a.x + (b.x - a.x) * 3 / 4, a.y + (b.y - a.y) * 3 / 4)) != 0;
	}

	/** The model loaders run on their own threads after onResume: waits for their list. */
	static ArrayList await(Supplier<ArrayList> list) throws InterruptedException {
		// Polls at most 100 times, 100 ms apart, for about 10 s; it returns whatever the list then
		// holds, which may still be null or empty.
		for (int i = 0; i < 100 && (list.get() == null || list.get().isEmpty()); i++)
			Thread.sleep(100);
		return list.get();
	}

	@Test
	public void automatedTrackFromStormData() {
		open("Automated Tropical Cyclone Forecast");
		// No model track is drawn before the tap; afterwards the item's points must equal
		// Globals.modelTracks[0], lat~lon, with OFCL's 12-hour record 273N 752W read as 27.3~-75.2
		// at the end.
		assertFalse(drawsTrack());
		StormItem track = tapStorm();
		assertNotNull(track);
		assertEquals(feeds.server.url("adeck/aal052024.dat.gz"), track.modelUrl);
		assertEquals(((StationInfo) globals.modelTracks.get(0)).points, track.location);
		assertTrue(track.location.endsWith("OFCL~27.3~-75.2~"));
		assertTrue(drawsTrack());
	}

	@Test
	public void universityTrackFetchedWhereHeadFindsIt() throws Exception {
		// The file name uses the current calendar year; the screen must find only this URL,
		// leaving the late and ensemble lists null.
		String file = "uwm/al05" + Calendar.getInstance().get(Calendar.YEAR) + ".kml";
		feeds.write(file, UNIVERSITY_KML);
		open("University of Wisconsin-Milwaukee");
		assertEquals(Collections.singletonList(feeds.server.url(file)), StormAppCompat.standardModelUrls);
		assertNull(StormAppCompat.lateModelUrls);
		assertNull(StormAppCompat.ensembleModelUrls);
		await(() -> globals.universityTracks);
		assertFalse(drawsTrack());
		StormItem track = tapStorm();
		assertEquals(feeds.server.url(file), track.modelUrl);
		// University points are model~lon~lat, the reverse of the a-deck's lat~lon.
		assertEquals("AVNO~-71.2~25.3~AVNO~-75.2~27.3~", track.location);
		assertTrue(drawsTrack());
	}

	@Test
	public void southTracksFromKmlAndCsv() throws Exception {
		feeds.write("models.kml", SOUTH_KML);
		open("South Florida Water Management District");
		await(() -> globals.southTracks);
		assertFalse(drawsTrack());
		StormItem track = tapStorm();
		// modelUrl is built from the storm Folder's run and storm number; only the OFCL
		// placemark's points reach location, not AP01's.
		assertEquals("2024081512/al05", track.modelUrl);
		assertEquals("OFCL~-71.2~25.3~OFCL~-75.2~27.3~", track.location);
		assertTrue(drawsTrack());

		// "-AAL" reads the CSV tracks; a tap within 1250 ms of the last one is dropped
		await(() -> globals.csvTracks);
		// The preference is changed on the running screen, with no rebuild, before the next tap.
		PreferenceManager.getDefaultSharedPreferences(screen).edit()
				.putString("stormModel", "South Florida Water Management District-AAL").commit();
		Thread.sleep(1300);
		track = tapStorm();
		// CSV points are lat~lon and keep only the CARQ and OFCL records; the AP01 and AP06 lines
		// are left out.
		assertEquals("CARQ~25.3~-71.2~OFCL~25.3~-71.2~OFCL~27.3~-75.2~", track.location);
		// The new track replaces the old one, so there is still a single type-5 item.
		assertEquals(1, StormMapView.stormItems.stream().filter(item -> ((StormItem) item).type == 5).count());
		assertTrue(drawsTrack());
	}

	@Test
	public void csvRecordWithZeroLatitudeAddsNoPoint() throws Exception {
		// The extra OFCL line at tau 24 sits at 0N 0W, and the expected points are the same as
		// those without it.
		feeds.write("models.csv", ADECK_TEXT + "AL, 05, 2024081512, 03, OFCL,  24,   0N,    0W,   0,    0,\n");
		open("Automated Tropical Cyclone Forecast");
		assertEquals("CARQ~25.3~-71.2~OFCL~25.3~-71.2~OFCL~27.3~-75.2~", ((StationInfo) await(() -> globals.csvTracks).get(0)).points);
	}

	@Test
	public void noModelFileLeavesNoTrack() {
		// No uwm file is written, so no model URL is found and the tap adds no track; a dialog
		// still shows, and the screen does not finish.
		open("University of Wisconsin-Milwaukee");
		assertNull(StormAppCompat.standardModelUrls);
		assertNull(tapStorm());
		assertFalse(drawsTrack());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
	}
}
