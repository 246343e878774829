/*
 * Maps each weather condition name to the drawable id of the same name, as static final int fields
 * of the nested Ids class.
 */
package com.dalroria.android.hurricane;

/**
 * The drawables of the weather icons, by condition name.
 */
final class IconResources {
	/**
	 * There are thirty-four fields, each named exactly like its drawable. A condition name such as
	 * "rain" or "tsra", taken from a forecast icon address by MainActivity.iconName, therefore
	 * matches a field name. A combined name such as "rain~tsra" cannot be a Java identifier, so no
	 * single field matches it.
	 */
	static final class Ids {
		public static final int skc = R.drawable.skc;
		public static final int few = R.drawable.few;
		public static final int sct = R.drawable.sct;
		public static final int bkn = R.drawable.bkn;
		public static final int ovc = R.drawable.ovc;
		/**
		 * The five wind_ names pair one for one with the five sky names above them: skc, few, sct,
		 * bkn and ovc.
		 */
		public static final int wind_skc = R.drawable.wind_skc;
		public static final int wind_few = R.drawable.wind_few;
		public static final int wind_sct = R.drawable.wind_sct;
		public static final int wind_bkn = R.drawable.wind_bkn;
		public static final int wind_ovc = R.drawable.wind_ovc;
		public static final int snow = R.drawable.snow;
		public static final int rain_snow = R.drawable.rain_snow;
		public static final int rain_sleet = R.drawable.rain_sleet;
		public static final int snow_sleet = R.drawable.snow_sleet;
		public static final int fzra = R.drawable.fzra;
		public static final int rain_fzra = R.drawable.rain_fzra;
		public static final int snow_fzra = R.drawable.snow_fzra;
		public static final int sleet = R.drawable.sleet;
		public static final int rain = R.drawable.rain;
		public static final int rain_showers = R.drawable.rain_showers;
		public static final int rain_showers_hi = R.drawable.rain_showers_hi;
		public static final int tsra = R.drawable.tsra;
		public static final int tsra_sct = R.drawable.tsra_sct;
		public static final int tsra_hi = R.drawable.tsra_hi;
		public static final int tornado = R.drawable.tornado;
		public static final int hurricane = R.drawable.hurricane;
		public static final int tropical_storm = R.drawable.tropical_storm;
		public static final int dust = R.drawable.dust;
		public static final int smoke = R.drawable.smoke;
		public static final int haze = R.drawable.haze;
		public static final int hot = R.drawable.hot;
		public static final int cold = R.drawable.cold;
		public static final int blizzard = R.drawable.blizzard;
		public static final int fog = R.drawable.fog;
	}
}
