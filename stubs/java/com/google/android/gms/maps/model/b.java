// Stand-in for the obfuscated class model.b of the Google Maps SDK: an unchecked exception
// that carries a RemoteException (the app rethrows a failed listener call in it).
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class b extends RuntimeException {
	public b(RemoteException cause) {
		super(cause);
	}
}
