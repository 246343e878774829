/*
 * Holds ten package-private string fields and no behavior; any field never assigned stays null.
 */
package com.dalroria.android.hurricane;

final class StationInfo {
	String zone;
	String county;
	String forecastUrl;
	String name;
	String state;
	String code;
	String label;
	String points;
	String startCoordinate;
	String url;
}
