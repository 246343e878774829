/*
 * Plain data holder with no methods; unset strings are null and unset ints are 0.
 */
package com.dalroria.android.hurricane;

final class DayForecast {
	String day;
	int minTemp;
	int maxTemp;
	String text;
	String icon;
	int type;
	String label;
	String id;
}
