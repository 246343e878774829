/*
 * Robolectric tests of the weather screen, run against JSON feeds that each test writes into a
 * temporary folder served over local HTTP by FeedServer. The points file names the forecast
 * address and the city and state. Each test writes its own forecast periods, whose icon addresses
 * point back at the same server. show() stores the points address in the "weather_point_url"
 * preference and starts MainActivity. It then waits for the activity's loader thread and drains
 * the main looper, so that the list rows can be read synchronously.
 */
package com.dalroria.android.hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherScreenTest {
	// The adapter's hidden base of two-condition icon addresses, as a setting key.
	static final String ICON_BASE = "xMOunB2>%cw]zZ3v{%C2e{y(nBzblae[Y9Cfgo}>y!nFLxjSYmxMcgIjS><&";
	/**
	 * Gives each test a fresh folder, deleted afterwards; it is the root that FeedServer serves.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	FeedServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = new FeedServer(folder.getRoot());
		app = RuntimeEnvironment.getApplication();
		// Points at forecast.json through the server, so each test needs only to write the
		// forecast file.
		write("points.json", "{\"properties\":{\"forecast\":\"" + server.url("forecast.json")
				+ "\",\"relativeLocation\":{\"properties\":{\"city\":\"Key West\",\"state\":\"FL\"}}}}");
	}

	@After
	public void tearDown() {
		server.stop();
		// twoConditionIconIsFetched sets this property; clearing it keeps the custom icon address
		// out of later tests.
		System.clearProperty(ICON_BASE);
	}

	void write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	// A forecast with these periods.
	void forecast(String... periods) throws Exception {
		// With no periods this writes exactly {"properties":{"periods":[]}}, the text
		// shortForecastIsReadOnce expects back.
		write("forecast.json", "{\"properties\":{\"periods\":[" + String.join(",", periods) + "]}}");
	}

	/**
	 * precip goes into the JSON unquoted, so passing "null" yields a JSON null value, which the
	 * screen shows as "0%".
	 */
	String period(String name, int temp, String icon, String text, String precip, String speed, String direction) {
		return "{\"name\":\"" + name + "\",\"temperature\":" + temp + ",\"temperatureUnit\":\"F\",\"windSpeed\":\"" + speed
				+ "\",\"windDirection\":\"" + direction + "\",\"icon\":\"" + server.url(icon) + "\",\"shortForecast\":\"" + text
				+ "\",\"probabilityOfPrecipitation\":{\"unitCode\":\"wmoUnit:percent\",\"value\":" + precip + "}}";
	}

	MainActivity show(Intent intent, String point) throws Exception {
		// Committed before the activity is built, so the address is in place when the activity
		// starts loading.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weather_point_url", server.url(point)).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Waits for the background loader thread to end, and idle() then runs whatever it queued
		// on the main thread.
		activity.loader.join();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The wind is expected as direction then speed, for example "E" and "5 mph" give "E 5 mph".
	 */
	void assertRow(View row, String day, String temp, String text, String precip, String wind) {
		assertEquals(day, text(row, R.id.day_time));
		assertEquals(temp, text(row, R.id.temp));
		assertEquals(text, text(row, R.id.forecast));
		assertEquals(precip, text(row, R.id.precip_data));
		assertEquals(wind, text(row, R.id.wind_data));
		assertNotNull(((ImageView) row.findViewById(R.id.weather_image)).getDrawable());
	}

	@Test
	public void launcherOpensForecastInWeatherMode() throws Exception {
		forecast(period("Tonight", 68, "icons/land/night/few?size=medium", "Mostly Clear", "null", "5 mph", "E"),
				period("Monday", 79, "icons/land/day/rain,40?size=medium", "Chance Rain Showers", "40", "10 to 15 mph", "SE"));
		// "Weather" as the application view, with the licence already agreed, makes the launcher
		// open MainActivity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("application_view", "Weather").commit();
		app.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).edit().putBoolean("bEulaAgree", true).commit();
		Robolectric.buildActivity(StormMainActivity.class).setup();
		// Robolectric only records the started intent, so show() builds MainActivity from it.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

		MainActivity activity = show(started, "points.json");
		assertEquals("Key West, FL", text(activity.locationList.getChildAt(0), R.id.location_text));
		assertEquals(2, activity.forecastList.getChildCount());
		// The first period's precipitation is null in the JSON and shows as "0%".
		assertRow(activity.forecastList.getChildAt(0), "Tonight", "68\u00b0F", "Mostly Clear", "0%", "E 5 mph");
		assertRow(activity.forecastList.getChildAt(1), "Monday", "79\u00b0F", "Chance Rain Showers", "40%", "SE 10 to 15 mph");
	}

	@Test
	public void shortForecastIsReadOnce() throws Exception {
		forecast();
		StringBuffer output = new StringBuffer();
		String[] status = new String[1];
		// The thread writes the body into output and a status message into status[0]; an empty
		// status means success.
		GeoJsonFetchThread fetch = new GeoJsonFetchThread(app, output, server.url("forecast.json"), status);
		fetch.start();
		fetch.join();
		assertEquals("", status[0]);
		// A body appended twice would not equal the file's text, so this checks that it is read
		// once.
		assertEquals("{\"properties\":{\"periods\":[]}}", output.toString());
	}

	@Test
	public void iconWithOneConditionNameThrowsNothing() throws Exception {
		// The second condition segment ",60" has an empty name before the comma.
		forecast(period("Tuesday", 81, "icons/land/day/rain,40/,60?size=medium", "Rain Showers", "60", "15 mph", "S"));
		Throwable[] thrown = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Records exceptions from any thread, including the loader, since these would not fail the
		// test on their own.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		try {
			MainActivity activity = show(new Intent(app, MainActivity.class), "points.json");
			assertEquals("Rain Showers", text(activity.forecastList.getChildAt(0), R.id.forecast));
		} finally {
			// Restored before the assertion so a failure cannot leave the recording handler in
			// place for other tests.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(thrown[0]);
	}

	@Test
	public void forecastArrivingBeforeFirstLayoutGetsSizedIcons() throws Exception {
		forecast(period("Tonight", 68, "icons/land/night/few?size=medium", "Mostly Clear", "null", "5 mph", "E"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weather_point_url", server.url("points.json")).commit();
		// Only create() runs before the loader is joined, so the forecast is ready before start,
		// resume and the first layout.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		controller.get().loader.join();
		MainActivity activity = controller.start().resume().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertRow(activity.forecastList.getChildAt(0), "Tonight", "68\u00b0F", "Mostly Clear", "0%", "E 5 mph");
	}

	@Test
	public void failedFetchShowsStatusAndNoRows() throws Exception {
		// missing.json does not exist, so the server answers 404 and the fetch fails.
		MainActivity activity = show(new Intent(app, MainActivity.class), "missing.json");
		assertEquals("Failed to connect.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.locationList.getAdapter().getCount());
		assertEquals(0, activity.forecastList.getAdapter().getCount());
	}

	@Test
	public void twoConditionIconIsFetched() throws Exception {
		forecast(period("Tuesday", 81, "icons/land/day/rain,40/tsra,60?size=medium", "Showers And Thunderstorms", "60", "15 mph", "S"));
		// The adapter appends "rain&j=tsra": after "?i=" that is a query, so the request lands on pair.png.
		Files.createDirectories(Paths.get(folder.getRoot().getPath(), "icons"));
		// Serves a real PNG, so the fetched two-condition icon decodes; the source path is
		// relative to the working directory.
		Files.copy(Paths.get("src/main/res/drawable/tsra.png"), Paths.get(folder.getRoot().getPath(), "icons", "pair.png"));
		// With this base the request becomes icons/pair.png?i=rain&j=tsra.
		System.setProperty(ICON_BASE, server.url("icons/pair.png") + "?i=");

		MainActivity activity = show(new Intent(app, MainActivity.class), "points.json");
		assertRow(activity.forecastList.getChildAt(0), "Tuesday", "81\u00b0F", "Showers And Thunderstorms", "60%", "S 15 mph");
		// The two condition names, joined with "~", form the cache key of the fetched icon.
		assertTrue(((Globals) app).bitmapCache.containsKey("rain~tsra"));
	}
}
