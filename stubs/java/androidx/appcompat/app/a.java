// Stand-in for the obfuscated class a of AppCompat (the action bar). It wraps the platform
// action bar. The app calls a() and b() without arguments and ignores any result; what they
// were cannot be told from the code, so here a() shows the bar and b() shows the title.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

public final class a {
	private final ActionBar actionBar;

	a(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** Shows the action bar. */
	public void a() {
		actionBar.show();
	}

	/** Shows the title in the action bar. */
	public void b() {
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/** Sets the action bar's background. */
	public void a(Drawable background) {
		actionBar.setBackgroundDrawable(background);
	}
}
