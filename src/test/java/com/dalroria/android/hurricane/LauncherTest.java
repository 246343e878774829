/*
 * Checks the launcher's license dialog. Agreeing stores bEulaAgree and opens the screen named by
 * the application_view setting, and a second launch then skips the dialog. Declining finishes the
 * launcher without storing anything or starting any activity.
 */
package com.dalroria.android.hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Builds the launcher through setup, then idles the main looper so a posted dialog appears. It
	 * returns the latest alert dialog, which is null when no dialog has been shown since the last
	 * reset.
	 */
	static AlertDialog launch() {
		Robolectric.buildActivity(StormMainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void agreeingStoresItAndOpensTheChosenScreen() {
		// With application_view set to Weather, the screen that opens is expected to be
		// MainActivity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("application_view", "Weather").commit();
		AlertDialog eula = launch();
		assertEquals("End-User License Agreement", shadowOf(eula).getTitle().toString());
		assertTrue(((TextView) eula.findViewById(android.R.id.message)).getText().toString().length() > 100);
		// Before any button is pressed, no activity has been started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Hurricane_Prefs", 0).getBoolean("bEulaAgree", false));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Clearing the recorded dialogs lets the null below prove that the second launch showed
		// none, because bEulaAgree is now stored.
		ShadowAlertDialog.reset();
		assertNull(launch());
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void decliningFinishes() {
		// No application_view is set here; the negative button alone must leave the launcher
		// finishing and start nothing.
		ActivityController<StormMainActivity> launcher = Robolectric.buildActivity(StormMainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.get().isFinishing());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("Hurricane_Prefs", 0).getBoolean("bEulaAgree", false));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
