package com.dalroria.android.hurricane;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

/**
 * Nearly all state is static, so every instance in the process shares it and it stays in place
 * when a new instance is built.
 */
public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {
	/**
	 * Volatile makes each single read or write visible across threads; a read-modify-write such as
	 * ++ on these fields is still not atomic.
	 */
	static volatile boolean isLoading;
	static volatile boolean bulletinReady;
	static volatile boolean discussionReady;
	static volatile boolean toastPending;
	static volatile long nextToastTime;
	static volatile int forecastMode;
	static volatile int stormCount;
	static volatile int reloadFrames;
	static volatile int coneCount;
	static volatile int dialogState;
	static volatile int currentCoast;
	static volatile int trackMode;
	static volatile int selectedIndex;
	static volatile int selectedKind;
	static volatile int trackIndex;
	static volatile double lastMinDistance;
	static volatile double lastCenterLat;
	/**
	 * Volatile covers only the array reference; writes to individual elements get no visibility
	 * guarantee.
	 */
	static volatile int[] colorTable;
	static volatile boolean[] textDrawn;
	static volatile boolean[] areaDrawn;
	static volatile boolean[] trackDrawn;
	static volatile ArrayList basinList;
	static volatile ArrayList advisoryList;
	static volatile ArrayList stormList;
	static volatile int advisoryIndex;
	static volatile String discussionText;
	static volatile String advisoryData;
	static volatile String stormName;
	static volatile String conePath;
	static volatile String basin;
	static volatile String tertiaryKmzUrl;
	static volatile String stationCoords;
	static volatile String stormTrackingPref;
	static volatile String advisoryTime;
	static volatile String stormInfo;
	static volatile String model;
	static volatile String modelId;
	static volatile String lastModel;
	static volatile String trackString;
	static volatile String latestMarker;
	static volatile boolean hasDiscussion;
	static volatile boolean hasSecondaryTrack;
	static volatile boolean fetching;
	static volatile boolean paused;
	static volatile boolean suppressDialog;
	static volatile boolean minimalMode;
	static volatile boolean modeNormal;
	static volatile boolean modeMinimal;
	static volatile boolean showAreas;
	static volatile boolean loaded;
	static volatile boolean hasPendingReload;
	static volatile boolean needsRedraw;
	static volatile boolean failed;
	static volatile boolean animating;
	static volatile boolean uwmTrackSeen;
	static volatile boolean showAll;
	/**
	 * One permit, so only one holder gets past acquire until a release; any thread may release it.
	 */
	private static Semaphore fetchSemaphore = new Semaphore(1);
	static volatile int pendingCount = 0;
	static volatile int currentIndex = 0;
	/**
	 * ArrayList is unsynchronized, and volatile covers only the reference, so the list contents
	 * need their own locking when shared between threads.
	 */
	static volatile ArrayList stormItems = null;
	static volatile ArrayList stormQueue = null;
	static volatile ArrayList coneLists = null;
	static volatile ArrayList coneList = null;
	static volatile ArrayList tagLabels = null;
	static volatile ArrayList forecastStorms = null;
	static volatile ArrayList pendingStorms = null;
	static volatile ArrayList trackOverlays = null;
	static volatile ArrayList overlayList = null;
	static volatile ArrayList trackList = null;
	static volatile ArrayList coneList2 = null;
	static volatile ArrayList trackQueue = null;
	static volatile ArrayList modelEntries = null;
	static volatile ArrayList featureList = null;
	static volatile ArrayList discussionLines = null;
	static volatile HashMap styleMap = null;
	static volatile HashMap iconMap = null;
	static volatile HashMap coastMap = null;
	static volatile ArrayList labelNames = null;
	static volatile ArrayList descriptions = null;
	static volatile ArrayList trackPolygons = null;
	static volatile ArrayList mergedLines = null;
	static volatile ArrayList polygonList = null;
	static volatile ArrayList lineList = null;
	static volatile ArrayList sharedList = null;
	static volatile ArrayList stationList = null;
	static volatile ArrayList forecastList = null;
	static volatile ArrayList selectedLines = null;
	/**
	 * StringBuffer methods are synchronized, so each append runs whole even when several threads
	 * write.
	 */
	static StringBuffer logBuffer = null;
	StormMapView.TertiaryKmzLoader trackLoaderThread;
	com.google.android.gms.maps.c map;
	LatLng[] currentTrack;
	LatLng[] conePoints;
	LatLng centerPoint;
	Paint conePaint;
	Path stormPath;
	Path trackPath;
	Path segmentPath;
	Path extraPath;
	Path areaPath;
	Path outlinePath;
	Paint segmentPaint;
	Paint markerPaint;
	Paint trackPaint;
	Paint areaPaint;
	Paint fillPaint;
	Paint extraPaint;
	Paint textPaint;
	Bitmap centerIcon;
	Bitmap pointIcon;
	Point originPoint;
	Point offsetPoint;
	SecondaryKmzLoader textLoaderThread;
	PointLoader pointLoaderThread;
	ConeLoader coneLoaderThread;
	ByteFetchThread downloader;
	BulletinFetcher dataLoaderThread;
	DiscussionFetcher discussionThread;
	StormMapView.DialogDismisser dismissThread;
	StormData stormData;
	String[] itemLabels;
	/**
	 * As with the static arrays, only the reference is volatile, not the elements.
	 */
	volatile boolean[] itemFlags;
	volatile boolean needsInvalidate;
	volatile boolean dataLoaded;
	volatile boolean loadFinished;
	volatile String bulletin;
	volatile String selectedText;
	volatile String selectedCoast;
	volatile int selectedTrack;
	volatile int currentCoastIndex;
	volatile int dialogMode;
	volatile int frameCount;
	volatile ArrayList pendingTracks;
	Globals globals;
	com.google.android.gms.maps.g mapComponent;
	volatile Bitmap snapshotBitmap;
	private com.google.android.gms.maps.f mapCallback;
	private Button closeButton;
	MapLayer currentTrack2;
	MapLayer currentCone;
	/**
	 * Final fields must be assigned exactly once in every constructor.
	 */
	final String mapKey;
	final int modeNormal2;
	final int modeMinimal2;
	final int minZoom;
	final int maxZoom;
	final int maxZoom2;
	String[] coastNames;
	ArrayList pointSource;
	ArrayList secondaryTracks;
	ArrayList topAreas;
	ArrayList coneSource;
	ArrayList lineSource;
	ArrayList areaSource;
	/**
	 * Each Hashtable call is synchronized, but a check followed by a put can still interleave with
	 * another thread.
	 */
	volatile Hashtable iconCache;
	/**
	 * Volatile only publishes the reference; showing or dismissing a dialog must still happen on
	 * the UI thread.
	 */
	volatile Dialog infoDialog;
	volatile Dialog errorDialog;
	volatile Dialog firstDialog;
	volatile Dialog progressDialog;
	Handler handler;
	private View.OnClickListener closeClickListener;
	com.google.android.gms.maps.c.b cameraListener;
	private DialogInterface.OnDismissListener dismissListener;
	Context context;
}
