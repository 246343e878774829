/*
 * Gates the app's start: on creation it may check Google Play Services, then either shows a
 * license dialog whose text is read from a bundled jar asset, or, once agreement is stored, moves
 * on. startMainActivity stores display size in the Globals application object and picks the next
 * screen. In storm season, unless the chosen view is "Weather", it writes layout metrics to the
 * "Hurricane_Prefs" preferences and opens StormAppCompat; otherwise it opens MainActivity.
 * mAlertDialog is shared by the license dialog, the error dialog and the lifecycle code that
 * dismisses it.
 */
package com.dalroria.android.hurricane;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.jar.JarInputStream;

public class StormMainActivity extends Activity {
	Globals g;
	Context activityContext;
	SQLiteDatabase mDB = null;
	AlertDialog.Builder mAlertBuilder = null;
	AlertDialog alertDialog = null;

	AlertDialog mAlertDialog; 
	static volatile boolean mbEULAAgreed;

	/**
	 * Runs on the looper of the thread that constructs the activity. A message with what 8 carries
	 * an error string for a dialog, and what 12 carries text for a short toast; other what values
	 * are ignored.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 8: {
				// The new dialog replaces any earlier reference in mAlertDialog, which the OK
				// listener and onStop later dismiss. A null or empty string builds the dialog but
				// never shows it.
				mAlertDialog = new AlertDialog.Builder(StormMainActivity.this).create();
				if ( mAlertDialog != null ) {
					mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
					mAlertDialog.setTitle("Error");
					String txt = (String)msg.obj;
					if ( (txt != null) && !txt.equals("") ) {
						if ( mAlertDialog != null ) {
							mAlertDialog.setMessage(txt);
							mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", errorClickListener);
							if ( mAlertDialog != null ) mAlertDialog.setCancelable(true);
							mAlertDialog.show();
						}
					}
				}
			}
			break;

			case 12: {
				// The toast is suppressed while "dontShow" is true; a missing key counts as false.
				if ( !getSharedPreferences("Hurricane_Prefs", Activity.MODE_PRIVATE).getBoolean("dontShow", false) ) {
					CharSequence text = (CharSequence)msg.obj;
					if ( (text != null) && !text.equals("") ) {
						Toast toast = Toast.makeText(StormMainActivity.this, text, Toast.LENGTH_SHORT);
						if ( toast != null ) {
							toast.show();
						}
					}
				}
			}
			break;

			}
		}
	};
	protected DialogInterface.OnClickListener eulaClickListener = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, int which) {
			if ( which == DialogInterface.BUTTON_POSITIVE ) {
				mbEULAAgreed = true;
				// Storing bEulaAgree makes later onCreate runs skip the dialog and call
				// startMainActivity directly. commit writes synchronously, so the flag is saved
				// before the next screen starts.
				SharedPreferences settings = getSharedPreferences("Hurricane_Prefs", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("bEulaAgree", true);
				editor.commit();
				startMainActivity();
			} else if ( which == DialogInterface.BUTTON_NEGATIVE ) {
				// Declining stores nothing, so the dialog appears again on the next launch.
				finish();
			}
		}
	};
	protected DialogInterface.OnClickListener errorClickListener = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, int which) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Dismisses whichever dialog is showing and clears the field so a stale dialog is not
		// reused.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	/**
	 * Needs onCreate to have set activityContext first, because the default preferences are read
	 * through it.
	 */
	final void startMainActivity() {
		Intent intent;
		g = (Globals) getApplicationContext();
		g.activityContext = activityContext;
		g.startApp = true;
		float conv_factor = getResources().getDisplayMetrics().density;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeightInPixels = dm.heightPixels;
		int screenWidthInPixels = dm.widthPixels;
		int dispHeight = dm.heightPixels;
		g.displayHeight = screenHeightInPixels;
		g.displayWidth = screenWidthInPixels;
		g.fadeOut = false;
		g.stormMode = false;
		Calendar  cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, but the comparisons use Calendar constants. Example: May
		// 14 is off-season and leads to MainActivity, while May 15 allows storm mode.
		int currMonth = cal.get(Calendar.MONTH);
		int currDay   = cal.get(Calendar.DAY_OF_MONTH);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext.getApplicationContext());
		// Any view name other than "Weather", including this default, allows storm mode.
		String appView = settings.getString("application_view", "Hurricane Sentinel");
		// Storm mode outside the off-season (December through May 14)
		if ( !appView.equals("Weather") && !((currMonth == Calendar.DECEMBER) || ((currMonth == Calendar.JANUARY || (currMonth == Calendar.FEBRUARY)) || (currMonth == Calendar.MARCH) || (currMonth == Calendar.APRIL)) || ((currMonth == Calendar.MAY) && (currDay < 15))) ) {
			g = (Globals)activityContext.getApplicationContext();
			g.stormMode = true;
			Toast.makeText(activityContext, "Disclaimer: The data displayed here are informational only and should NOT be used for making life and death decisions. " +
					"Always use official sources - the National Hurricane Center and the National Weather Service - when preparing for any potential storm impact.", Toast.LENGTH_LONG).show();
			SharedPreferences prefsGet = this.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefsGet.edit();
			editor = prefsGet.edit();
			// activityId 12 is committed here, then overwritten with 3 by the final commit of this
			// branch.
			editor.putInt("activityId", 12);
			editor.commit();
			// The editor is reused after commit; these values are saved by the next commit.
			editor.putBoolean("show_storm_toast", true);
			editor.putFloat("display_density", conv_factor);
			editor.commit();
			int densityDpi = dm.densityDpi;
			float scale = 2.0f;
			int menuItemWidth = 0;
			if (screenHeightInPixels > screenWidthInPixels) {
				menuItemWidth = screenHeightInPixels;
			}
			else {
				menuItemWidth = screenWidthInPixels;
			}
			// Based on the longer side. Example: 1920x1080 gives 1920/7 = 274, plus 20 = 294.
			menuItemWidth = (menuItemWidth / 7) + 20;
			int size = 0;
			// The first threshold either side passes decides. Example: 1920x1080 gives size 3 and
			// scale 3.0, and 800x480 gives size 1 and scale 1.5.
			if ((screenHeightInPixels > 1500) || (screenWidthInPixels > 1500)) {
				size = 3;
				scale = 3.0f;
			}
			else if ((screenHeightInPixels > 900) || (screenWidthInPixels > 900)) {
				size = 2;
				scale = 2.0f;
			}
			else if ((screenHeightInPixels > 700) || (screenWidthInPixels > 700)) {
				size = 1;
				scale = 1.5f;
			}
			else {
				// The smallest screens get scale 2.0, the same as size 2.
				size = 0;
				scale = 2.0f;
			}
			// Stays -1 for an extra-large or undefined layout, or when reflection fails.
			int adjScreenSize = -1;
			Configuration config = getResources().getConfiguration();
			java.lang.reflect.Field f;
			int layout = 0;

			// Read the screen size class through reflection
			try {
				f = config.getClass().getDeclaredField("screenLayout");
				// The mask keeps only the size bits. On failure layout stays 0, which is
				// SCREENLAYOUT_SIZE_UNDEFINED and matches none of the branches below.
				layout = f.getInt(config) & Configuration.SCREENLAYOUT_SIZE_MASK;
			} catch (Exception x) {
				// NoSuchFieldException/IllegalAccessException for the getDeclaredField method,
				// IllegalArgumentException for the f.getInt method
			}

			if ( layout == Configuration.SCREENLAYOUT_SIZE_SMALL ) {
				adjScreenSize = 0;
			} else if ( layout == Configuration.SCREENLAYOUT_SIZE_NORMAL ) {
				adjScreenSize = 1;
			} else if ( layout == Configuration.SCREENLAYOUT_SIZE_LARGE ) {
				adjScreenSize = 2;
			}
			editor.putInt("current_coast", 0);
			editor.putInt("screen_size", adjScreenSize);
			editor.putInt("menu_item_width", menuItemWidth);
			editor.putFloat("scale", scale);
			// Both branches store the shorter side, because width is shorter in portrait and
			// height in landscape. Any other orientation leaves the earlier stored value.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				editor.putInt("display_width", dm.widthPixels);
			}
			else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				editor.putInt("display_width", dm.heightPixels);
			}
			editor.putInt("display_size", size);
			editor.putInt("menuMode", 1);
			editor.putInt("activityId", 3);
			editor.commit();
			int display_size;
			SharedPreferences settings0 = getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
			display_size = settings0.getInt("display_size", 0);
			intent = new Intent(getBaseContext(), StormAppCompat.class);
			// CLEAR_TOP removes activities above an existing StormAppCompat instance in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			// The non-storm path also adds NEW_TASK, unlike the storm path.
			intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		g = (Globals)getApplicationContext();
		g.activityContext = activityContext;
		setContentView(R.layout.maintwo);
		boolean bSkipGMS = false;
		SharedPreferences settings = getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		// Build.VERSION.SDK is a string, so it is parsed to compare against version codes.
		int currentAPIVersion = Integer.valueOf(Build.VERSION.SDK);
		bSkipGMS = settings.getBoolean("bSkipGoogleTest", false);
		// Once bSkipGoogleTest is true, the Play Services test never runs again.
		if ( !bSkipGMS ) {
			// Below Android M the test runs. On M and above the skip flag is set without testing.
			if (currentAPIVersion < Build.VERSION_CODES.M) {
				Toast toast = Toast.makeText(this, "Testing Google Play Services", Toast.LENGTH_LONG);
				if ( toast != null ) {
					toast.show();
				}
				int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				editor = settings.edit();
				// bGoogleMapsDisabled is reset to false on every test, whatever the result.
				editor.putBoolean("bGoogleMapsDisabled", false);
				editor.commit();
				// 0 means Google Play Services are available
				if (result != ConnectionResult.SUCCESS) {
					StringBuffer sb = new StringBuffer()
							.append("\nAn updated version of Google Play Services ")
							.append("is required for Google Maps V2 API.");
					// The error dialog is queued through the handler, so it shows after onCreate
					// returns. The skip flag stays false, so the test repeats on the next launch.
					Message messageSetAlertDialog = mHandler.obtainMessage();
					if ( messageSetAlertDialog != null ) {
						messageSetAlertDialog.what = 8;
						messageSetAlertDialog.obj = sb.toString();
						mHandler.sendMessage(messageSetAlertDialog);
					}
				} else {
					// A successful test is recorded so later launches skip it.
					editor.putBoolean("bSkipGoogleTest", true);
					editor.commit();
				}
			} else {
				editor = settings.edit();
				editor.putBoolean("bSkipGoogleTest", true);
				editor.commit();
			}
		}
		boolean eulaAgreed = false;
		SharedPreferences agreed = getSharedPreferences("Hurricane_Prefs", 0);
		eulaAgreed = agreed.getBoolean("bEulaAgree", false);
		if ( !eulaAgreed ) {
			mbEULAAgreed = false;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityContext);
			SharedPreferences.Editor se = prefs.edit();
			// Written to the default preferences, not "Hurricane_Prefs".
			se.putBoolean("Show_X_Toast", true);
			se.commit();
			// The buffer caps the license text at 5120 bytes; longer text is cut.
			byte[] buffer = new byte[1024*5];
			for ( int i = 0;  i < (1024*5); i++ ) {
				buffer[i] = 0;
			}
			String strMessage = null;
			int nRead = 1 * (1024*5);
			int nBytesRead = 0;
			int nTotalRead = 0;
			InputStream input = null;
			try {
				// Open the asset stream...
				input = getAssets().open("info.jar");
				JarInputStream mtz = new JarInputStream(input);
				// Positions the stream at the first jar entry, so the reads below return that
				// entry's content.
				mtz.getNextEntry();
				// Read the data into the buffer...
				while (nRead > 0) {
					try {
						nBytesRead = mtz.read(buffer, nTotalRead, nRead);
					} catch (IOException e1) {
						// Do nothing...
					}
					if (nBytesRead == -1) {
						break;
					}
					nTotalRead  += nBytesRead;
					nRead       -= nBytesRead;
				}
			} catch (IOException e) {
				// Missing or unreadable asset: the buffer stays zeroed
			} finally {
				// Close the input stream...
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					// Intentional ignored exception!
				}
			}

			// Decodes with the platform charset. Trailing zero bytes become NUL characters, which
			// trim() strips because it removes characters at or below space.
			strMessage = new String(buffer);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// Without a cancel path, the user must press one of the two buttons.
			alert.setCancelable(false);
			alert.setIcon(0);
			alert.setTitle("End-User License Agreement");
			if( !strMessage.equals("") ) {
				alert.setMessage(strMessage.trim());
				alert.setPositiveButton("I Agree", eulaClickListener);
				alert.setNegativeButton("I Decline", eulaClickListener);
				mAlertDialog = alert.create();
				if ( mAlertDialog != null ) {
					mAlertDialog.show();
				}
			}
		} else {
			eulaAgreed = true;
		}
		// Reached only when agreement was already stored. Otherwise the flow continues from
		// eulaClickListener.
		if ( eulaAgreed ) {
			startMainActivity();
		}
	}
}
