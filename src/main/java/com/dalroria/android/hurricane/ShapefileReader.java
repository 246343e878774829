package com.dalroria.android.hurricane;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Static helpers: the feed addresses, the outlook text format, the ESRI shapefile records and the
 * coast gallery of the storm screen.
 */
final class ShapefileReader {
	// The coasts in current_coast order.
	static final String[] coastNames = {"Atlantic", "Eastern Pacific", "Central Pacific"};

	/**
	 * Returns the address that the setting named by the hidden string assigns to it (a system
	 * property whose key is that string), or "" where none is set.
	 */
	static String decode(String hidden) {
		return System.getProperty(hidden, "");
	}

	/**
	 * Joins the lines of one outlook entry into single-spaced text.
	 */
	static String formatAdvisory(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Reads the records of an ESRI shapefile (.shp), one string per record:
	 * "number~shapeType~parts~points~lon~lat~lon~lat~...". Null shapes are left out.
	 */
	static ArrayList readRecords(byte[] data) {
		ArrayList records = new ArrayList();
		if (data == null || data.length < 100)
			return records;
		ByteBuffer bb = ByteBuffer.wrap(data);
		int pos = 100;
		while (pos + 12 <= data.length) {
			bb.order(ByteOrder.BIG_ENDIAN);
			int number = bb.getInt(pos);
			int length = bb.getInt(pos + 4) * 2;
			int content = pos + 8;
			pos = content + length;
			if (pos > data.length)
				break;
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int shapeType = bb.getInt(content);
			StringBuilder sb = new StringBuilder();
			int parts = 1;
			int points = 1;
			int first = content + 4;
			if (shapeType == 1) {
				// A point: x and y follow the type.
			} else if (shapeType == 3 || shapeType == 5) {
				// A polyline or polygon: box, part count, point count, part starts, points.
				parts = bb.getInt(content + 36);
				points = bb.getInt(content + 40);
				first = content + 44 + 4 * parts;
			} else {
				continue;
			}
			sb.append(number).append('~').append(shapeType).append('~').append(parts).append('~').append(points).append('~');
			for (int i = 0; i < points; i++) {
				sb.append(bb.getDouble(first + 16 * i)).append('~');
				sb.append(bb.getDouble(first + 16 * i + 8)).append('~');
			}
			records.add(sb.toString());
		}
		return records;
	}

	/**
	 * Fills the gallery with the coasts and shows it.
	 */
	static void showGallery(final Context context) {
		Globals globals = (Globals) context.getApplicationContext();
		refreshGallery(context);
		globals.galleryScrollView.setVisibility(View.VISIBLE);
		globals.galleryVisible = true;
		globals.galleryExpanded = true;
	}

	/**
	 * Hides the gallery.
	 */
	static void hideGallery(final Context context) {
		Globals globals = (Globals) context.getApplicationContext();
		globals.galleryScrollView.setVisibility(View.GONE);
		globals.galleryVisible = false;
		globals.galleryExpanded = false;
	}

	/**
	 * Fills the gallery again: one item a coast, menu_item_width wide. Choosing one stores it as
	 * current_coast, hides the gallery and opens the storm screen again on that coast.
	 */
	static void refreshGallery(final Context context) {
		Globals globals = (Globals) context.getApplicationContext();
		final SharedPreferences prefs = context.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
		LinearLayout layout = globals.galleryLayout;
		layout.removeAllViews();
		for (int i = 0; i < coastNames.length; i++) {
			final int coast = i;
			TextView item = new TextView(context);
			item.setText(coastNames[i]);
			item.setTextColor(Color.WHITE);
			item.setBackgroundColor(coast == prefs.getInt("current_coast", 0) ? Color.rgb(0, 90, 160) : Color.rgb(40, 40, 40));
			item.setGravity(Gravity.CENTER);
			item.setPadding(8, 16, 8, 16);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					prefs.edit().putInt("current_coast", coast).commit();
					hideGallery(context);
					Intent intent = new Intent(context, StormAppCompat.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			});
			layout.addView(item, new LinearLayout.LayoutParams(prefs.getInt("menu_item_width", 200), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
