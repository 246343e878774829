package com.dalroria.android.hurricane;

/**
 * Field holder with no behaviour. Unset ints are 0 and isLoaded is false.
 */
final class WeatherDetails {
	String title;
	String subtitle;
	String message;

	int startIndex;
	int count;
	int total;
	int pageSize;
	boolean isLoaded;
}
