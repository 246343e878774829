package com.dalroria.android.hurricane;

/**
 * The drawables of the weather icons, by condition name.
 */
final class IconResources {
	static final class Ids {
		public static final int skc = R.drawable.skc;
	}
}
