/*
 * Plain data holder with no methods; unset strings are null and unset ints are 0.
 */
package com.dalroria.android.hurricane;

final class ForecastSlot {
	String name;
	String code;
	int width;
	int height;
	String points;
	String basin;
	int entryIndex;
	int number;
}
