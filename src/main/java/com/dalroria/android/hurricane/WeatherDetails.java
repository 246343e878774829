package com.dalroria.android.hurricane;

/**
 * One placemark of a tropical outlook: a polygon (kind 0) or a point (kind 3). Unset ints are 0
 * and isListed is false.
 */
final class WeatherDetails {
	String position;
	String outline;
	String basin;

	int number;
	int kind;
	int chance;
	int conditionIndex;
	boolean isListed;
}
