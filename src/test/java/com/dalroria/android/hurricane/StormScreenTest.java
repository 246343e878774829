package com.dalroria.android.hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StormScreenTest {
	@Rule
	public StormFeeds feeds = new StormFeeds();

	@Test
	public void loadsFeedsAndShowsBasinSummary() {
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Atlantic   Active: 1  Forming: 1", ShadowToast.getTextOfLatestToast());

		ArrayList items = StormAppCompat.stormItems;
		assertEquals(3, items.size());
		StormItem storm = (StormItem) items.get(1);
		assertEquals("Tropical Storm Ernesto", storm.title);
		assertEquals("AL05", storm.id);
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
		feeds.point(StormFeeds.BASIN_FEEDS[0], "missing.xml");
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("Atlantic   Active: 0  Forming: 1"));
		assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.mapview).isShown());
	}

	@Test
	public void cameraComesBackAfterPreferences() {
		ActivityController<StormAppCompat> controller = Robolectric.buildActivity(StormAppCompat.class).setup();
		com.google.android.gms.maps.c map = ((StormMapView) controller.get().findViewById(R.id.mapview)).map;
		map.a(com.google.android.gms.maps.b.a(new LatLng(20.0, -60.0), 6.0F));
		controller.pause();
		controller.get().getSharedPreferences("Hurricane_Prefs", 0).edit().putBoolean("from_preferences", true).commit();
		controller.resume();
		assertEquals(-60.0, map.a().target.b, 0.001);
		controller.pause().resume();
		assertEquals(-74.0, map.a().target.b, 0.001);
	}

	@Test
	public void mapReachesGlobalsWhenFirstReady() {
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class).create().get();
		assertSame(((StormMapView) screen.findViewById(R.id.mapview)).map, ((Globals) screen.getApplication()).map);
	}

	@Test
	public void onlyTheAreaOfADepressionNearItsPointIsHidden() throws Exception {
		// Depression One sits on the point of outlook area 1; Two is over 1500 km from the nearest point, area 2's.
		String feed = feeds.atlanticFeed().replace("Tropical Storm Ernesto", "Tropical Depression One").replace("25.3, -71.2", "25.2, -65.0");
		String two = feed.substring(feed.indexOf("<item>"), feed.indexOf("</item>") + 8).replace("One", "Two").replace("25.2, -65.0", "15.0, -30.0");
		feeds.write("basin0.xml", feed.replace("</channel>", two + "</channel>"));
		feeds.write("outlook0.kmz", StormFeeds.kmz(StormFeeds.ATLANTIC_KML
				+ StormFeeds.ATLANTIC_KML.replace("<value>1</value>", "<value>2</value>").replace("-6", "-4").replace("-7", "-5")));
		Robolectric.buildActivity(StormAppCompat.class).setup();
		assertEquals(1, StormAppCompat.polygonEntries.size());
		assertEquals(2, ((ForecastSlot) StormAppCompat.polygonEntries.get(0)).entryIndex);
	}

	@Test
	public void textFetchReadsOnlyTheTextOfItsOwnRun() throws Exception {
		feeds.write("short.txt", "Short text");
		StringBuffer output = new StringBuffer();
		TextFetchThread first = new TextFetchThread(output, feeds.server.url("short.txt"), new String[1]);
		TextFetchThread second = new TextFetchThread(new StringBuffer(), feeds.server.url("short.txt"), new String[1]);
		first.start();
		first.join();
		assertEquals("Short text", output.toString());
		assertFalse(second.isDone());
	}

	@Test
	public void fetchRetriedOverHttpsReportsNoFailure() throws Exception {
		String url = feeds.https("Text");
		StringBuffer output = new StringBuffer();
		String[] status = new String[1];
		TextFetchThread text = new TextFetchThread(output, url, status);
		text.start();
		text.join();
		assertEquals("Text", output.toString());
		assertEquals("", status[0]);

		ByteFetchThread bytes = new ByteFetchThread(url, status);
		bytes.start();
		bytes.join();
		assertEquals("Text", new String(bytes.data, StandardCharsets.UTF_8));
		assertEquals("", status[0]);
	}
}
