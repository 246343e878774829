// Stand-in for the Google Play services class GooglePlayServicesUtil (the availability check).
// isGooglePlayServicesAvailable(Context) answers ConnectionResult.SUCCESS: available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
