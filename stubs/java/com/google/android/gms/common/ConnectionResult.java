// Stand-in for the Google Play services class ConnectionResult: only the result code the app
// compares with, SUCCESS (Play services available).
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
