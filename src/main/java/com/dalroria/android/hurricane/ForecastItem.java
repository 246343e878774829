package com.dalroria.android.hurricane;

/**
 * One forecast period of the weather screen. Every field is null until set.
 */
final class ForecastItem {
	String dayTime;
	String icon;
	String temperature;
	String forecastText;
	String precip;
	String wind;
}
