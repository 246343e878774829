/*
 * Serves a prepared copy of the feed folder, points the address settings (system properties read
 * by ShapefileReader.decode) and the weather point setting at that server, then opens either the
 * storm screen directly or the licence dialog and the activity its agreement starts. idle() lets
 * the main looper run what other threads have posted, so it follows the steps that queue UI
 * updates.
 */
package com.dalroria.android.hurricane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does, under Robolectric, against the feeds in stubs/feeds served on
 * this machine (not one of the tests): mvn test -Dtest=StartApp [-Dscreen=storm] [-Dtap=true].
 * Prints the licence dialog, agrees as the user would, then prints the screen that opened, its
 * dialogs and toasts, and saves screenshots in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		File feeds = new File("target/feeds");
		FeedServer server = new FeedServer(feeds);
		copy(new File("stubs/feeds"), feeds, server.url(""));
		try (BufferedReader lines = Files.newBufferedReader(new File("stubs/feeds/addresses.txt").toPath())) {
			for (String line; (line = lines.readLine()) != null; )
				System.setProperty(line.substring(0, line.indexOf('\t')), server.url(line.substring(line.indexOf('\t') + 1)));
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("weather_point_url", server.url("weather/points.json")).commit();

		Activity shown;
		if ("storm".equals(System.getProperty("screen"))) {
			shown = Robolectric.buildActivity(StormAppCompat.class).setup().get();
		} else {
			Robolectric.buildActivity(StormMainActivity.class).setup();
			idle();
			AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("Dialog: " + shadowOf(eula).getTitle());
			System.out.println(((TextView) eula.findViewById(android.R.id.message)).getText());
			System.out.println("Pressing \"I Agree\"");
			eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		// Joining the loader makes sure its post to the forecast list is queued before the idle
		// below runs it, so its toast or rows show in the output.
		if (shown instanceof MainActivity)
			((MainActivity) shown).loader.join();
		if (shown instanceof StormAppCompat && Boolean.getBoolean("tap")) {
			for (Object item : StormMapView.stormItems) {
				StormItem storm = (StormItem) item;
				if (storm.type == 1) {
					System.out.println("Tapping " + storm.title);
					String[] at = storm.coordinates.split("~");
					StormMapView mapView = (StormMapView) shown.findViewById(R.id.mapview);
					// The coordinates are read as latitude~longitude, and the screen point comes
					// from the same projection that MapView uses to turn an ACTION_UP back into a
					// position.
					Point point = mapView.map.getProjection().toScreenLocation(new LatLng(Double.parseDouble(at[0]), Double.parseDouble(at[1])));
					long now = SystemClock.uptimeMillis();
					mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, point.y, 0));
					break;
				}
			}
		}
		idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
				save(dialog.getWindow().getDecorView(), "target/start-dialog.png");
			}
		}
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		save(shown.getWindow().getDecorView(), "target/start.png");
		System.out.println("Screenshot: target/start.png");
		server.stop();
	}

	static void idle() {
		SystemClock.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + " | ";
		StringBuilder sb = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	static void save(View view, String path) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Copies the feeds, with {server} put for this server's address, *.dat gzipped, *.kml zipped
	 * to *.kmz, and a listing of the a-decks dated today. */
	static void copy(File from, File to, String server) throws Exception {
		to.mkdirs();
		StringBuilder listing = new StringBuilder("<html><body><pre>");
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				copy(file, target, server);
				continue;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String name = file.getName();
			if (name.endsWith(".xml") || name.endsWith(".json") || name.endsWith(".html") || name.endsWith(".kml"))
				data = new String(data, StandardCharsets.UTF_8).replace("{server}", server).getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (name.endsWith(".dat")) {
				name += ".gz";
				try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
					gz.write(data);
				}
				data = bytes.toByteArray();
				listing.append("<a href=\"").append(name).append("\">").append(name).append("</a>       ")
						.append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append(" 06:05  12K\n");
			} else if (name.endsWith(".kml") && !name.startsWith("doc")) {
				name = name.replace(".kml", ".kmz");
				try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
					zip.putNextEntry(new ZipEntry("doc.kml"));
					zip.write(data);
				}
				data = bytes.toByteArray();
			}
			Files.write(new File(to, name).toPath(), data);
		}
		if (listing.indexOf("href") != -1)
			Files.write(new File(to, "index.html").toPath(), (listing + "</pre></body></html>\n").getBytes(StandardCharsets.UTF_8));
	}
}
