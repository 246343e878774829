/*
 * Drives the storm screen's menu button under Robolectric. It opens and closes the coast gallery,
 * then chooses the second coast and follows the started intent into a new storm screen, checking
 * that screen's toast and map centre.
 */
package com.dalroria.android.hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * Serves the standard feeds and clears the screens' static state before the test.
	 */
	@Rule
	public StormFeeds feeds = new StormFeeds();

	@Test
	public void menuButtonTogglesGalleryAndChoosesCoast() throws Exception {
		StormAppCompat screen = Robolectric.buildActivity(StormAppCompat.class).setup().get();
		Globals globals = (Globals) screen.getApplication();
		View gallery = screen.findViewById(R.id.hscrollview);

		shadowOf(screen).clickMenuItem(R.id.action_menu);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		// Three items, one for each entry of ShapefileReader.coastNames, in that order.
		assertEquals(3, globals.galleryLayout.getChildCount());
		assertEquals("Central Pacific", ((TextView) globals.galleryLayout.getChildAt(2)).getText().toString());
		shadowOf(screen).clickMenuItem(R.id.action_menu);
		assertEquals(View.GONE, gallery.getVisibility());

		shadowOf(screen).clickMenuItem(R.id.action_menu);
		// Index 1 is Eastern Pacific. The click stores current_coast 1, hides the gallery and
		// starts the storm screen with FLAG_ACTIVITY_CLEAR_TOP.
		globals.galleryLayout.getChildAt(1).performClick();
		assertEquals(View.GONE, gallery.getVisibility());
		Intent next = shadowOf(screen).getNextStartedActivity();
		StormAppCompat eastern = Robolectric.buildActivity(StormAppCompat.class, next).setup().get();
		// Runs the new screen's posted work so that its toast has been shown before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("Eastern Pacific   Active: 0  Forming: 0"));
		assertEquals(-122.08, ((StormMapView) eastern.findViewById(R.id.mapview)).map.getCameraPosition().target.longitude, 0.001);
	}
}
