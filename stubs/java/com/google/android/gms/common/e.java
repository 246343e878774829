// Stand-in for the obfuscated class common.e of Google Play services (the availability check).
// a(Context) answers 0, the code for "available".
package com.google.android.gms.common;

import android.content.Context;

public final class e {
	public static int a(Context context) {
		return 0;
	}
}
