/*
 * Holds the state that the launcher, weather, storm and map screens and their loader threads read
 * and write across activities, as fields of the one Application object, for as long as the process
 * lives. Every field except bitmapCache starts at its Java default (null, false or 0) and stays
 * there until some code sets it.
 */
package com.dalroria.android.hurricane;

import android.app.Application;
import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The application object: state shared by the screens and their loader threads for the life of
 * the process.
 */
public class Globals extends Application {
	// Launcher
	volatile Context activityContext;
	volatile boolean startApp;
	volatile boolean fadeOut;
	volatile boolean stormMode;
	volatile int displayHeight;
	volatile int displayWidth;

	// Weather icons, shared by the forecast rows.
	volatile Hashtable bitmapCache = new Hashtable();

	// Storm screen
	volatile GoogleMap map;
	volatile LatLng mapCenter;
	volatile float mapZoom;
	volatile int screenWidth;
	volatile boolean stormSelected;
	volatile boolean modelSelected;
	volatile String selectedStormKey;
	volatile String selectedModelKey;
	volatile boolean entriesReady;
	volatile boolean stormsMatched;
	volatile boolean disclaimerShown;
	volatile boolean messagesSuppressed;
	volatile boolean forecastsFetched;
	volatile boolean kmzFetched;
	/**
	 * volatile makes each new table, array or list reference visible to other threads at once. It
	 * covers only the reference, not later writes into the object, so a loader has to fill an
	 * object completely before it stores it here.
	 */
	volatile Hashtable dataTable;
	volatile Hashtable forecastTable;
	volatile Hashtable stationTable;
	volatile int[] trackIndexes;
	volatile int[] stormIndexes;
	volatile int[] coneIndexes;
	volatile int[] pointIndexes;
	volatile int[] polygonIndexes;
	volatile int[] warningIndexes;
	volatile int[] modelIndexes;
	volatile int[] labelIndexes;
	volatile int[] basinFlags;
	volatile int[] basinTypes;
	volatile String[] outlookTexts;
	/**
	 * Raw ArrayList and Hashtable fields carry no element type, so every reader casts what it
	 * takes out; only stormConditions is typed.
	 */
	volatile ArrayList advisories;
	volatile ArrayList stormEntries;
	volatile ArrayList<ConditionText> stormConditions;
	volatile int atlanticActive;
	volatile int atlanticForming;
	volatile int eastPacificActive;
	volatile int eastPacificForming;
	volatile int centralPacificActive;
	volatile int centralPacificForming;

	// Track models
	volatile ArrayList forecastTracks;
	volatile ArrayList modelTracks;
	volatile ArrayList universityTracks;
	volatile ArrayList universityLateTracks;
	volatile ArrayList universityEnsembleTracks;
	volatile ArrayList southTracks;
	volatile ArrayList southEnsembleTracks;
	volatile ArrayList csvTracks;
	volatile boolean uwmNoticeShown;
	volatile boolean sfwmdNoticeShown;
	volatile String lastModel;

	// Map view
	volatile ArrayList tags;
	volatile ArrayList labels;
	volatile ArrayList shared;
	volatile boolean reloadPending;
	volatile boolean showDiscussion;

	// Coast gallery
	volatile boolean galleryVisible;
	/**
	 * ShapefileReader sets both flags true in showGallery and both false in hideGallery, so those
	 * two calls keep them equal.
	 */
	volatile boolean galleryExpanded;
	/**
	 * showGallery, hideGallery and refreshGallery use these two views without a null check, so
	 * both must be set before any of those calls runs. refreshGallery empties galleryLayout and
	 * then adds one TextView for each coast.
	 */
	volatile LinearLayout galleryLayout;
	volatile HorizontalScrollView galleryScrollView;
}
