/*
 * Robolectric tests, drawn with native graphics, of taps on the storm map and of the file readers
 * behind them. showMap builds the screen, idles the main looper and fixes the camera; tap turns a
 * LatLng into a screen point through the map projection, sends an ACTION_UP there and returns the
 * dialog that shows; close clicks the dialog's close button and waits for the view's dismiss
 * thread. draw and pixel paint the view into a white bitmap and read the colour at a LatLng, so
 * products drawn after a tap can be checked by colour. shp, dbf, placemark and forecastData build
 * the shapefile, dBASE and KML content that is written through the StormFeeds rule.
 */
package com.dalroria.android.hurricane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Taps on the storm map: outlook areas and points, the listed storm (its products), and forecast track points. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StormTapTest {
	/**
	 * STORM is Ernesto's advisory centre; FORECAST is its forecast point at (27, -74), WARNING is
	 * the midpoint of the warning line from (25, -76) to (27, -76), and CONE is the centre of the
	 * cone square spanning -73 to -71 and 27 to 29.
	 */
	static final LatLng STORM = new LatLng(25.3, -71.2);
	static final LatLng FORECAST = new LatLng(27.0, -74.0);
	static final LatLng WARNING = new LatLng(26.0, -76.0);
	static final LatLng CONE = new LatLng(28.0, -72.0);

	@Rule
	public StormFeeds feeds = new StormFeeds();
	/**
	 * Set by showMap and used by every helper that projects positions or draws.
	 */
	StormMapView view;

	void showMap() {
		showMap(null);
	}

	/**
	 * intent is null for a plain launch; the gallery test passes in the intent that the first
	 * screen started.
	 */
	void showMap(Intent intent) {
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		view = (StormMapView) screen.findViewById(R.id.mapview);
		// The camera is fixed at zoom 5, so within a test the projection gives the same screen
		// points for taps and for pixel reads.
		view.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(26.5, -73.0), 5.0F));
	}

	/** Taps the map view at a position, lets the dialog messages run and the tap throttle pass. */
	Dialog tap(LatLng position) {
		// The view drops a tap that comes within 1.25 s of the one before; these stand for slower taps.
		StormMapView.clickPending = false;
		Point point = view.map.getProjection().toScreenLocation(position);
		// Only an ACTION_UP is dispatched, at the projected screen point, with no ACTION_DOWN
		// before it; the dialog found afterwards must be showing, or the tap fails.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	void close(Dialog dialog) throws InterruptedException {
		Button button = (Button) dialog.findViewById(R.id.close_button);
		// The button is marked pressed before performClick, and the view's dismissThread is joined
		// before the idle, so the looper then has all the dismissal work it needs to run.
		button.setPressed(true);
		button.performClick();
		view.dismissThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	int pixel(Bitmap bitmap, LatLng position) {
		Point point = view.map.getProjection().toScreenLocation(position);
		return bitmap.getPixel(point.x, point.y);
	}

	Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// The background is white, so a pixel that stays Color.WHITE was not painted by the view.
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** An ESRI shapefile (.shp) of one shape type (1 point, 3 polyline, 5 polygon); each shape is one part of lon,lat pairs. */
	static byte[] shp(int type, double[]... shapes) {
		// 4096 bytes is the whole capacity; the 100-byte file header is skipped and filled in at
		// the end, once the length is known.
		ByteBuffer b = ByteBuffer.allocate(4096);
		b.position(100);
		for (int r = 0; r < shapes.length; r++) {
			int points = shapes[r].length / 2;
			// Record header, big-endian: a 1-based record number and the content length in 16-bit
			// words. A point is 4 type bytes plus two doubles, 20 bytes or 10 words; a polyline or
			// polygon adds a 32-byte box, part and point counts and one part start, for 48 + 16 ×
			// points bytes, or 24 + 8 × points words.
			b.order(ByteOrder.BIG_ENDIAN).putInt(r + 1).putInt(type == 1 ? 10 : 24 + 8 * points);
			b.order(ByteOrder.LITTLE_ENDIAN).putInt(type);
			if (type != 1)
				b.put(new byte[32]).putInt(1).putInt(points).putInt(0);
			for (double v : shapes[r])
				b.putDouble(v);
		}
		int length = b.position();
		// File header: code 9994 and the total length in words are big-endian, while version 1000
		// and the shape type are little-endian. Example: shp(3, one 2-point line) has an 88-byte
		// record, 188 bytes in all, stored as 94.
		b.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, length / 2);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, type);
		// Only the written bytes are copied out, so the unused tail of the buffer is dropped.
		return Arrays.copyOf(b.array(), length);
	}

	/** A dBASE III table (.dbf) of character fields F0, F1, … with the given widths. */
	static byte[] dbf(int[] widths, String[]... records) {
		// Each record starts with a one-byte deletion flag, hence the 1 +; the header is 32 bytes,
		// plus 32 per field descriptor, plus a 1-byte terminator. Widths {10, 4} give 15-byte
		// records and a 97-byte header.
		int recordLength = 1 + Arrays.stream(widths).sum(), headerLength = 33 + 32 * widths.length;
		ByteBuffer b = ByteBuffer.allocate(headerLength + recordLength * records.length + 1).order(ByteOrder.LITTLE_ENDIAN);
		// Version byte 3, then the last-update year since 1900, month and day, followed by the
		// record count and the header and record lengths, all little-endian.
		b.put(new byte[]{3, 124, 8, 15}).putInt(records.length).putShort((short) headerLength).putShort((short) recordLength);
		for (int f = 0; f < widths.length; f++) {
			// Each descriptor begins at 32 + 32 × f, after the 32-byte main header; the name goes
			// at its start, type 'C' at offset 11 and the width at offset 16.
			b.position(32 + 32 * f);
			b.put(("F" + f).getBytes(StandardCharsets.US_ASCII)).position(32 + 32 * f + 11);
			b.put((byte) 'C').position(32 + 32 * f + 16);
			b.put((byte) widths[f]);
		}
		// 0x0D, as the last header byte, ends the descriptor array.
		b.position(headerLength - 1);
		b.put((byte) 13);
		for (String[] record : records) {
			// ' ' marks the record as not deleted; each value is left-justified and padded with
			// spaces to its width, but never truncated, so every value must fit its width.
			b.put((byte) ' ');
			for (int f = 0; f < widths.length; f++)
				b.put(String.format("%-" + widths[f] + "s", record[f]).getBytes(StandardCharsets.US_ASCII));
		}
		// 0x1A ends the file; the buffer was sized to fit exactly, so array() returns just the
		// table.
		return b.put((byte) 0x1A).array();
	}

	/**
	 * Builds one KML Placemark with a style reference, one geometry element of the given tag
	 * holding the coordinates, then any extra elements such as ExtendedData.
	 */
	static String placemark(String style, String geometry, String coordinates, String data) {
		return "<Placemark><styleUrl>#" + style + "</styleUrl><" + geometry + "><coordinates>" + coordinates + "</coordinates></"
				+ geometry + ">" + data + "</Placemark>\n";
	}

	/**
	 * ExtendedData for a forecast track point, with the gust wrapped as "x (gust)".
	 */
	static String forecastData(String location, String wind, String gust) {
		return "<ExtendedData><Data name=\"storm\"><value>Tropical Storm Ernesto</value></Data><Data name=\"location\"><value>" + location
				+ "</value></Data><Data name=\"maxWnd\"><value>" + wind + "</value></Data><Data name=\"wndGust\"><value>x (" + gust
				+ ")</value></Data><Data name=\"fulldateLbl\"><value>8:00 PM AST Thu Aug 15</value></Data></ExtendedData>";
	}

	@Test
	public void outlookAreaAndPointTapsShowFormingDialog() throws Exception {
		showMap();
		// The outlook area sits at (20, -65) in its basin feed, the outlook point at (25, -65).
		for (LatLng position : new LatLng[]{new LatLng(21.0, -66.0), new LatLng(25.0, -65.0)}) {
			// A tap inside the outlook area and a tap on its point are expected to give the same
			// dialog; close() between the taps also checks that each dialog goes away.
			Dialog dialog = tap(position);
			assertEquals("70% Chance of formation", text(dialog, R.id.title_text));
			assertTrue(text(dialog, R.id.forming_text).startsWith("Central Tropical Atlantic (AL90): Showers and thunderstorms"));
			close(dialog);
		}
	}

	@Test
	public void formingTextWithoutSentenceEndShowsItsFigure() throws Exception {
		// One chance, and no '.' before its "percent".
		feeds.write("outlook.xml", StormFeeds.ATLANTIC_OUTLOOK.replace("organization.", "organization")
				.replace("* Formation chance through 48 hours...medium...40 percent.<br />\n", "").replace("...", " "));
		showMap();
		// Only the end of the title is checked: the 70% figure must still be found without its
		// sentence end.
		assertTrue(text(tap(new LatLng(25.0, -65.0)), R.id.title_text).endsWith(" 70% Chance of formation"));
	}

	@Test
	public void stormTapDrawsKmzProductsAndShowsBulletin() throws Exception {
		// The KMZ products (best track, cone, forecast track, watches/warnings) and a bulletin page.
		feeds.write("best_track.kmz", StormFeeds.kmz("<kml><Document><description><![CDATA[<TD><B>Title:</B> Preliminary Best Track</TD>]]></description>\n"
				+ placemark("ts", "Point", "-69.0,24.0,0", "<stormType>TS</stormType><stormName>ERNESTO</stormName>"
						+ "<intensityMPH>45</intensityMPH><minSeaLevelPres>1002</minSeaLevelPres><dtg>2024081412</dtg>") + "</Document></kml>"));
		feeds.write("cone.kmz", StormFeeds.kmz("<kml><Document>" + placemark("conePoly", "Polygon",
				"-73.0,27.0,0 -71.0,27.0,0 -71.0,29.0,0 -73.0,29.0,0 -73.0,27.0,0", "") + "</Document></kml>"));
		feeds.write("track.kmz", StormFeeds.kmz("<kml><Document>"
				+ placemark("s_point", "Point", "-71.2,25.3,0", forecastData("25.3 N 71.2 W", "60 mph", "75 mph"))
				+ placemark("h_point", "Point", "-74.0,27.0,0", forecastData("27.0 N 74.0 W", "80 mph", "100 mph")) + "</Document></kml>"));
		feeds.write("ww.kmz", StormFeeds.kmz("<kml><Document>" + placemark("HWR", "LineString", "-76.0,25.0,0 -76.0,27.0,0", "")
				+ "</Document></kml>"));
		// The bulletin sits in a <pre> block and ends at $$; the dialog text must contain its body
		// line.
		feeds.write("bulletin.html", "<html><body><pre>\nBULLETIN\nTropical Storm Ernesto Advisory Number 10\n"
				+ "NWS National Hurricane Center Miami FL       AL052024\n\nErnesto moves northwest.\n$$\n</pre></body></html>\n");
		showMap();
		Dialog dialog = tap(STORM);
		assertEquals("Tropical Storm Ernesto", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.storm_information).contains("Ernesto moves northwest."));
		// Once the tap has drawn the products, each is checked by its colour at its own position:
		// the warning line, the cone fill, the forecast point and the best track point at (24,
		// -69).
		Bitmap bitmap = draw();
		assertEquals(Color.RED, pixel(bitmap, WARNING));
		assertEquals(Color.rgb(180, 237, 251), pixel(bitmap, CONE));
		assertEquals(Color.rgb(230, 0, 0), pixel(bitmap, FORECAST));
		assertEquals(Color.rgb(255, 190, 0), pixel(bitmap, new LatLng(24.0, -69.0)));
		close(dialog);
	}

	@Test
	public void shapefileStormTapShowsStormDialogAndTrackPointTapShowsPointDialog() throws Exception {
		// Only the forecast track, shapefile and bulletin links: the drawn products come from the shapefile.
		feeds.write("basin0.xml", feeds.atlanticFeed().replaceAll("<item><title>(Advisory #10 Cone|Preliminary|Advisory #10 Watches)[^\n]*\n", ""));
		// Widths of the 18 forecast point fields; index 6 holds the date, and indexes 7 to 10 hold
		// gust, lat, lon and wind, as forecastPoint fills them.
		int[] widths = {4, 4, 4, 4, 4, 4, 12, 4, 5, 6, 4, 4, 4, 10, 4, 16, 4, 4};
		// The zip carries the cone polygon and the warning line as .shp files, the line's name and
		// HWR type in a 10 + 4 table, and the two forecast points; the square contains CONE and
		// the line passes through WARNING.
		feeds.write("al052024_5day_010.zip", StormFeeds.zip(new String[]{"al052024-010_5day_pgn.shp", "al052024-010_ww_wwlin.shp",
				"al052024-010_ww_wwlin.dbf", "al052024-010_5day_pts.dbf"}, new byte[][]{
						shp(5, new double[]{-73, 27, -73, 29, -71, 29, -71, 27, -73, 27}), shp(3, new double[]{-76, 25, -76, 27}),
						dbf(new int[]{10, 4}, new String[]{"ERNESTO", "HWR"}), dbf(widths, forecastPoint("11 AM Thu", "60", "25.3", "-71.2", "50"),
								forecastPoint("8 PM Thu", "85", "27.0", "-74.0", "70"))}));
		feeds.write("bulletin.html", "<html><body><pre>No bulletin is in effect.</pre></body></html>\n");
		showMap();
		Dialog dialog = tap(STORM);
		assertStormDialog(dialog);
		Bitmap bitmap = draw();
		assertEquals(Color.RED, pixel(bitmap, WARNING));
		assertEquals(Color.rgb(180, 237, 251), pixel(bitmap, CONE));
		assertEquals(Color.rgb(230, 0, 0), pixel(bitmap, FORECAST));
		close(dialog);

		dialog = tap(FORECAST);
		assertEquals("ERNESTO", text(dialog, R.id.title_text));
		assertEquals("Location: 27.0 N, 74.0 W", text(dialog, R.id.point_location));
		// The point's 70 and 85 are shown multiplied by 1.15, for example 70 × 1.15 = 80.5.
		assertEquals("Wind: 80.5   Gust: 97.74", text(dialog, R.id.point_wind));
		assertEquals("8 PM Thu", text(dialog, R.id.point_gust));
		close(dialog);
	}

	@Test
	public void failedDownloadsStillEndInStormDialog() throws Exception {
		// Every product link and the bulletin point at an address where nothing answers.
		feeds.write("basin0.xml", feeds.atlanticFeed().replace(feeds.server.url(""), "http://127.0.0.1:1/"));
		showMap();
		Dialog dialog = tap(STORM);
		assertStormDialog(dialog);
		close(dialog);
	}

	@Test
	public void stormTapOnScreenReopenedFromGalleryShowsStormDialog() throws Exception {
		// The standard feeds serve no advisory page, so the tap shows the storm's details.
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class).setup().get();
		// After the menu click, the first child of Globals.galleryLayout is clicked, and the
		// activity it starts is captured and built by showMap.
		shadowOf(screen).clickMenuItem(R.id.action_menu);
		((Globals) screen.getApplication()).galleryLayout.getChildAt(0).performClick();
		showMap(shadowOf(screen).getNextStartedActivity());
		assertStormDialog(tap(STORM));
	}

	@Test
	public void tablesAreReadByTheirHeaders() throws Exception {
		// Both tables were last updated on the 13th (a carriage-return byte in the header) and right-justify numbers; the
		// watch/warning table has eleven fields and 256 records, each table has a field 200 wide, and the second forecast
		// point has no wind or gust.
		String[][] lines = new String[256][];
		// One array fills all 256 slots, and a count of 256 needs more than one byte of the 4-byte
		// record count. Each record is 1 + 216 = 217 bytes and the header is 33 + 32 × 11 = 385;
		// the last field, 4 wide, holds HWR.
		Arrays.fill(lines, new String[]{"x", "  12", "x", "x", "x", "x", "x", "x", "x", "x", "HWR"});
		byte[] table = dbf(new int[]{1, 4, 200, 1, 1, 1, 1, 1, 1, 1, 4}, lines);
		// Byte 3 is the day of the update date, and 13 equals the 0x0D header terminator.
		table[3] = 13;
		// discussionLines is static, so it is cleared first, leaving only this table's result.
		StormMapView.discussionLines = null;
		StormMapView.parseDiscussionTable(table);
		assertEquals(Collections.nCopies(256, "HWR"), StormMapView.discussionLines);

		showMap();
		// In this points table the lat field is 6 wide and field 15 is 200 wide. The first point's
		// wind 60 and gust 80 become 69.0 and 92.0 (× 1.15); the second point's empty wind and
		// gust become 0.0.
		table = dbf(new int[]{4, 4, 4, 4, 4, 4, 12, 4, 6, 6, 4, 4, 4, 10, 4, 200, 4, 4},
				forecastPoint("11 AM Thu", "  80", "  25.3", " -71.2", "  60"), forecastPoint("8 PM Thu", "", "  27.0", " -74.0", ""));
		table[3] = 13;
		view.parseStormData(table);
		assertArrayEquals(new String[]{"ERNESTO~Location: 25.3 N, 71.2 W~Wind: 69.0   Gust: 92.0~11 AM Thu",
				"ERNESTO~Location: 27.0 N, 74.0 W~Wind: 0.0   Gust: 0.0~8 PM Thu"},
				(String[]) StormMapView.descriptions.get(StormMapView.descriptions.size() - 1));
	}

	@Test
	public void bulletinPageWithoutPreBlockIsCutFromBulletinToItsEnd() throws Exception {
		// Plain-text pages: an earlier product's "$$" before BULLETIN, then a page without BULLETIN.
		showMap();
		// extraInfo points the fetcher at a plain-text page; run() is called on this thread, so
		// the result is ready when it returns.
		StormMapView.extraInfo = feeds.server.url("bulletin.txt");
		feeds.write("bulletin.txt", "Tropical Storm Debby Advisory Number 30\n$$\nBULLETIN\nTropical Storm Ernesto Advisory Number 10\n"
				+ "NWS National Hurricane Center Miami FL       AL052024\n\nErnesto moves northwest.\n$$\n");
		view.new BulletinFetcher().run();
		// Expected: the title, '~', then the text from BULLETIN up to $$, with its first lines
		// joined by spaces; the Debby product and its $$ before BULLETIN are left out.
		assertEquals("Tropical Storm Ernesto~BULLETIN Tropical Storm Ernesto Advisory Number 10 NWS National Hurricane Center Miami FL"
				+ "       AL052024\n\nErnesto moves northwest.\n\n\n", StormMapView.bulletinText);
		// A page without BULLETIN yields an empty bulletinText.
		feeds.write("bulletin.txt", "Tropical Storm Ernesto Advisory Number 10\n\nErnesto moves northwest.\n$$\n");
		view.new BulletinFetcher().run();
		assertEquals("", StormMapView.bulletinText);
	}

	@Test
	public void truncatedShapefileZipEndsItsLoad() throws Exception {
		// The download ends inside the zip's entry, so reading the entry fails.
		showMap();
		byte[] zip = StormFeeds.zip(new String[]{"al052024-010_5day_pgn.shp"}, new byte[][]{shp(5, new double[]{-73, 27, -73, 29, -71, 29, -73, 27})});
		// 30 is the fixed size of a zip local file header, so the copy keeps that header and the
		// entry name plus 20 bytes beyond them.
		feeds.write("al052024_5day_010.zip", Arrays.copyOf(zip, 30 + "al052024-010_5day_pgn.shp".length() + 20));
		StormMapView.conePath = feeds.server.url("al052024_5day_010.zip");
		// loadFinished is reset first so that only this ConeLoader can set it; the 10 s join
		// bounds the wait if the loader never ends.
		view.loadFinished = false;
		Thread loader = view.new ConeLoader();
		loader.start();
		loader.join(10000);
		assertTrue(view.loadFinished);
	}

	/** A 5day_pts record: the fields the code reads (date, gust, lat, lon, wind in kt, name, type), "x" elsewhere. */
	static String[] forecastPoint(String date, String gust, String lat, String lon, String wind) {
		// Positions: 6 date, 7 gust, 8 lat, 9 lon, 10 wind and 13 name, with type labels at 15 and
		// 17; the 18 fields match the width arrays.
		return new String[]{"x", "x", "x", "x", "x", "x", date, gust, lat, lon, wind, "x", "x", "ERNESTO", "x", "Tropical Cyclone", "x", "TS"};
	}

	static void assertStormDialog(Dialog dialog) {
		// The expected values come from the standard basin feed's Ernesto entry.
		assertEquals("Tropical Storm Ernesto", text(dialog, R.id.title_text));
		assertEquals("Location: 25.3 N, 71.2 W", text(dialog, R.id.track_location));
		assertEquals("Movement: NW at 15 mph", text(dialog, R.id.track_movement));
		assertEquals("Maximum Winds: 60 mph", text(dialog, R.id.track_maxwind));
		assertEquals("Pressure: 995 mb", text(dialog, R.id.track_pressure));
		assertEquals("11:00 AM AST Thu Aug 15", text(dialog, R.id.track_date));
	}
}
