// Stand-in for the obfuscated class e of the Google Maps SDK (the maps initializer).
// Nothing needs initializing here, so a(Context) does nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class e {
	public static void a(Context context) {
	}
}
