/*
 * Loads the storm map view under Robolectric with native graphics against the standard feeds and
 * checks what it reads and draws. The cases are the outlook area and point from the Atlantic KMZ,
 * the storm icon, the outlook toast after forty frames, drawing before the storm items exist, and
 * the discussion dialog.
 */
package com.dalroria.android.hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
	// The plain address DiscussionFetcher uses for discussion_coast 0.
	static final String DISCUSSION = "https://www.nhc.noaa.gov/text/MIATWDAT.shtml";
	@Rule
	public StormFeeds feeds = new StormFeeds();

	@After
	public void stop() {
		// System properties are shared by the whole process, so the discussion address set by one
		// test is removed here before it can reach later tests.
		System.clearProperty(DISCUSSION);
	}

	/**
	 * setup runs create through resume. Idling the main looper afterwards runs the work the
	 * loaders posted.
	 */
	StormMapView showMap() {
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (StormMapView) screen.findViewById(R.id.mapview);
	}

	@Test
	public void drawsOutlookAreaPointAndStorm() {
		StormMapView view = showMap();
		// These values come from ATLANTIC_KML: one closed ring of five corners, with the first
		// corner repeated last, and one point at latitude 25, longitude -65.
		assertEquals(1, view.conePolygons.size());
		assertEquals(5, ((LatLng[]) view.conePolygons.get(0)).length);
		assertEquals(1, view.conePoints.length);
		assertEquals(25.0, view.conePoints[0].latitude, 1e-9);
		assertEquals(-65.0, view.conePoints[0].longitude, 1e-9);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE)
				.getBoolean("bHaveTags", false));

		// A view that has not been laid out has zero size, and Bitmap.createBitmap rejects a zero
		// width, so the view is laid out at 1080 by 1920 first.
		view.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// A white background makes the fill's blend predictable and lets an untouched pixel read
		// back as white.
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		// 70 percent: the area is filled red (alpha 120 over white).
		Point inside = view.map.getProjection().toScreenLocation(new LatLng(22.0, -68.0));
		// Red at alpha 120 over white leaves red at 255 and gives green and blue 255 × (255 − 120)
		// / 255 = 135.
		assertEquals(Color.rgb(255, 135, 135), bitmap.getPixel(inside.x, inside.y));
		// Latitude 18 is south of the ring, whose latitudes run from 20 to 30, so the pixel there
		// stays white.
		Point outside = view.map.getProjection().toScreenLocation(new LatLng(18.0, -68.0));
		assertEquals(Color.WHITE, bitmap.getPixel(outside.x, outside.y));
		// The outlook point's red icon and the tropical storm's (orange) icon are drawn at their positions.
		Point point = view.map.getProjection().toScreenLocation(new LatLng(25.0, -65.0));
		assertEquals(Color.RED, bitmap.getPixel(point.x, point.y));
		// The storm's position is the nhc:center value 25.3, -71.2 in StormFeeds.atlanticFeed.
		Point storm = view.map.getProjection().toScreenLocation(new LatLng(25.3, -71.2));
		assertEquals(Color.rgb(255, 190, 0), bitmap.getPixel(storm.x, storm.y));
	}

	@Test
	public void showsAndDrawsBeforeStormItemsAreLoaded() {
		// A new process: the storm items come with onResume, after the window is shown and drawn.
		StormMapView.stormItems = null;
		// The activity goes through create, start and visible without resume, so the window is
		// shown while the storm items are still null. The draw below must not fail in that state.
		ActivityController<StormAppCompat> controller = Robolectric.buildActivity(StormAppCompat.class).create().start().visible();
		StormMapView view = (StormMapView) controller.get().findViewById(R.id.mapview);
		view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		// Resume supplies the items. Once the looper idles, the view holds the same list reference
		// as the screen.
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StormAppCompat.stormItems, StormMapView.stormItems);
	}

	@Test
	public void outlookTextShowsOnFortyFirstFrame() {
		// Coast 1 is Eastern Pacific, whose entry in ATLANTIC_OUTLOOK is the no-formation
		// sentence.
		RuntimeEnvironment.getApplication().getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).edit()
				.putInt("current_coast", 1).commit();
		StormMapView view = showMap();
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// Forty frames pass without that toast. The forty-first frame shows it, and the expected
		// text lacks the sentence's closing period.
		for (int frame = 0; frame < 40; frame++) {
			view.draw(canvas);
		}
		assertNotEquals("Tropical cyclone formation is not expected during the next 7 days", ShadowToast.getTextOfLatestToast());
		view.draw(canvas);
		assertEquals("Tropical cyclone formation is not expected during the next 7 days", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void discussionOpensInInformationDialog() throws Exception {
		// The page's pre block holds header lines, a two-line body containing a link, and a
		// closing $$. The dialog is expected to show only the body, joined onto one line with the
		// link tag removed.
		feeds.write("discussion.html", "<html><head><title>Tropical Weather Discussion</title></head><body><pre>\n"
				+ "AXNT20 KNHC\nTWDAT\n\nTropical waves are moving\nwest across the <a href=\"x\">Atlantic</a>.\n$$\n</pre></body></html>\n");
		// The property key is the plain address that decode looks up, so the fetch goes to the
		// stub server.
		System.setProperty(DISCUSSION, feeds.server.url("discussion.html"));
		RuntimeEnvironment.getApplication().getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("show_discussion", true).putInt("discussion_coast", 0).commit();
		showMap();
		// showMap has already idled the looper, so the dialog opened because of the
		// show_discussion setting is the latest one.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tropical Weather Discussion", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tropical waves are moving west across the Atlantic.",
				((TextView) dialog.findViewById(R.id.storm_information)).getText().toString().trim());
	}
}
