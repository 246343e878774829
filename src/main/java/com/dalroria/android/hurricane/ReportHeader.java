/*
 * Plain data holder with no methods; unset strings are null and unset ints are 0.
 */
package com.dalroria.android.hurricane;

final class ReportHeader {
	String title;
	String url;
	int intervalSeconds;
	String basin;
	String text;
	int number;
}
