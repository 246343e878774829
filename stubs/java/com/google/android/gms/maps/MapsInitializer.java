// Stand-in for the Google Maps SDK class MapsInitializer.
// Nothing needs initializing here, so initialize(Context) only answers ConnectionResult.SUCCESS.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
	public static synchronized int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
