/*
 * Holds twelve package-private string fields and no behavior; any field never assigned stays null.
 */
package com.dalroria.android.hurricane;

final class CurrentConditions {
	String summary;
	String detail;
	String startTime;
	String endTime;
	String type;
	String source;
	String shapefileUrl;
	String trackUrl;
	String coneUrl;
	String warningsUrl;
	String bestTrackUrl;
	String linkUrl;
}
