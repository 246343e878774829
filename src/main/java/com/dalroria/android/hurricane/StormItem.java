package com.dalroria.android.hurricane;

/**
 * One object on the storm map. type is 0 for an outlook area, 1 for a listed storm, 2 for a
 * forecast track point, 3 for an outlook point and 5 for a model track.
 */
final class StormItem {
	int type;
	int order;
	int index;
	int entryIndex;
	int descriptionSet;
	int textIndex;
	int segmentIndex;
	String name;
	String title;
	String id;
	String code;
	String stormId;
	String modelId;
	String basin;
	String coordinates;
	String location;
	String trackUrl;
	String coneUrl;
	String warningsUrl;
	String shapefileUrl;
	String bestTrackUrl;
	String linkUrl;
	String modelUrl;
	String modelKmz;
}
