// Stand-in for the obfuscated class c of AppCompat (the compat activity): a plain
// android.app.Activity whose c() gives a delegate, and the delegate's a() gives the platform
// action bar wrapped in an a (null when the window has no action bar).
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class c extends Activity {
	public final class Delegate {
		public a a() {
			ActionBar actionBar = getActionBar();
			if (actionBar == null) {
				return null;
			}
			return new a(actionBar);
		}
	}

	private final Delegate delegate = new Delegate();

	public Delegate c() {
		return delegate;
	}
}
