/*
 * Plain data holder with nine package-private fields and no methods; unset strings stay null.
 */
package com.dalroria.android.hurricane;

final class ConditionText {
	String headline;
	String description;
	String instruction;
	String areaDesc;
	String id;
	String code;
	String name;
	String location;
	int type;
}
