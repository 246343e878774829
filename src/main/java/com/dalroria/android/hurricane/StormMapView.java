/*
 * Draws tropical storm data over a map and answers taps on it. setStormData turns the given lists
 * into cone polygons, center points and storm ids, and dispatchDraw repaints every overlay from
 * the shared lists on each frame. A tap finds the nearest item; for a storm it starts one loader
 * thread per enabled overlay and spins on loadFinished until that loader ends, so loaders never
 * run at once over the shared URL fields and downloader. Loaders fetch an archive through
 * ByteFetchThread, unzip it and pass the bytes to the parse methods, which append polygons,
 * tracks, icon names, descriptions, watch lines and new kind 2 items to the lists that
 * dispatchDraw reads. Dialogs are built only inside handler, reached by posting a what code, and
 * dialogState records which one is open so DialogDismisser can close it.
 */
package com.dalroria.android.hurricane;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A map view that also acts as its own callback. It paints storm cones, points, watch and warning
 * lines, areas, tracks and labels over the map in dispatchDraw, and draws forecast model tracks,
 * parsed from markerLabel, onto the map canvas.
 *
 * Nearly all state is static and volatile: every instance in the process shares it, and the loader
 * threads started below can read and write it. The constructor resets only some of these statics,
 * so the rest carry over between instances; each call to setStormData replaces it for all of them.
 * The loader threads fill the static fields below and signal completion through the volatile
 * flags. Readers should check a flag before using the matching text or list.
 */
public class StormMapView extends MapView implements OnMapReadyCallback {
	static volatile boolean isLoading;
	static volatile boolean discussionReady;
	/**
	 * Set by setStormData. dispatchDraw then counts frames in stormCount and, once past 40, clears
	 * this flag and shows selectedCoast once as a toast.
	 */
	static volatile boolean toastPending;
	/**
	 * Deadline for the tap debounce in mapClickListener. A tap that arms clickPending sets it 1250
	 * ms ahead.
	 */
	static volatile long nextToastTime;
	static volatile int forecastMode;
	/**
	 * Frame counter for the pending toast; setStormData resets it to 0.
	 */
	static volatile int stormCount;
	/**
	 * Frame counter for the pending reload. Once it passes 12, dispatchDraw sets
	 * globals.reloadPending.
	 */
	static volatile int reloadFrames;
	static volatile int coneCount;
	static volatile int currentCoast;
	/**
	 * Kind (StormItem.type 0 to 3) of the item nearest the last tap. It chooses the distance limit
	 * and the branch of the tap handler that runs.
	 */
	static volatile int trackMode;
	static volatile int selectedIndex;
	static volatile int selectedKind;
	static volatile int trackIndex;
	/**
	 * Distance in km of the nearest kind 0 item found by the last tap.
	 */
	static volatile double lastMinDistance;
	static volatile double lastCenterLat;
	/**
	 * Per-frame flags, one per mergedLines entry, rebuilt as all false at the start of each
	 * dispatchDraw. A merged line is stroked once per frame even when several kind 1 items pass
	 * the colorTable check.
	 */
	static volatile boolean[] textDrawn;
	/**
	 * Per-frame flags, one per areas polygon, rebuilt at the start of each dispatchDraw so each
	 * area is filled once per frame.
	 */
	static volatile boolean[] areaDrawn;
	/**
	 * Per-frame flags sized to conePolygons; each is set as its cone is filled in dispatchDraw.
	 */
	static volatile boolean[] trackDrawn;
	/**
	 * Dialog texts indexed by StormItem.order. When no bulletin is found, the storm dialog shows
	 * the tapped storm's entry.
	 */
	static volatile ArrayList basinList;
	static volatile ArrayList advisoryList;
	/**
	 * Only its size is used here: setStormData sizes colorTable and pointDrawn to it, and
	 * StormItem.order values index those arrays.
	 */
	static volatile ArrayList stormList;
	static volatile int advisoryIndex;
	static volatile String discussionText;
	static volatile String advisoryData;
	static volatile String stormName;
	/**
	 * Archive address for ConeLoader, taken from the tapped storm's shapefileUrl. setStormData
	 * clears it.
	 */
	static volatile String conePath;
	static volatile String basin;
	static volatile String tertiaryKmzUrl;
	static volatile String stationCoords;
	/**
	 * The stormTracking preference, trimmed and read on each tap. Its value (Track and Cone,
	 * Combined, Best Track or Track Model) prunes the overlay flags.
	 */
	static volatile String stormTrackingPref;
	/**
	 * Holds the tapped storm's warningsUrl, which PointLoader downloads.
	 */
	static volatile String advisoryTime;
	static volatile String stormInfo;
	static volatile String model;
	static volatile String modelId;
	static volatile String lastModel;
	static volatile String trackString;
	/**
	 * Searched for inside the model URL while the model toast is built; a match adds the word
	 * latest before initStr.
	 */
	static volatile String latestMarker;
	/**
	 * True when the tapped storm has a coneUrl.
	 */
	static volatile boolean hasConeKmz;
	/**
	 * Cleared by dismissListener and by setStormData.
	 */
	static volatile boolean suppressDialog;
	static volatile boolean minimalMode;
	/**
	 * True only when the tapped storm has both trackUrl and coneUrl and the preference is Track
	 * and Cone or Combined. It gates the cone and track loads and the area drawing.
	 */
	static volatile boolean showAreas;
	static volatile boolean loaded;
	/**
	 * Set by setStormData so that dispatchDraw flags a reload in globals 12 frames later.
	 */
	static volatile boolean hasPendingReload;
	/**
	 * Set on a model tap; it makes the model lookup show a toast naming the model it found.
	 */
	static volatile boolean needsRedraw;
	static volatile boolean failed;
	/**
	 * Set during a tap when a model track should be looked up, and reset at the start of every
	 * tap.
	 */
	static volatile boolean findModelTrack;
	/**
	 * Set by dispatchDraw when a kind 5 entry's modelUrl contains the host fragment tested there.
	 */
	static volatile boolean uwmTrackSeen;
	static volatile boolean showAll;
	private static Semaphore fetchSemaphore = new Semaphore(1);
	static volatile int pendingCount = 0;
	/**
	 * Scratch index shared by the tap loop and dispatchDraw. It holds the current item's
	 * entryIndex into forecastStorms, and later the chosen forecast storm.
	 */
	static volatile int currentIndex = 0;
	static volatile ArrayList stormQueue = null;
	static volatile ArrayList coneLists = null;
	/**
	 * ForecastSlot list. The first coordinate pair of each entry becomes one slot of conePoints.
	 */
	static volatile ArrayList coneList = null;
	/**
	 * globals.advisories, read on each tap. The ReportHeader whose basin and number match the
	 * chosen forecast storm supplies the forming dialog text.
	 */
	static volatile ArrayList tagLabels = null;
	/**
	 * globals.stormEntries: WeatherDetails indexed by StormItem.entryIndex. Each gives a forecast
	 * point its position, chance, basin, number and matched advisory index.
	 */
	static volatile ArrayList forecastStorms = null;
	static volatile ArrayList pendingStorms = null;
	static volatile ArrayList trackOverlays = null;
	static volatile ArrayList overlayList = null;
	/**
	 * ForecastSlot list whose points strings setStormData turns into conePolygons.
	 */
	static volatile ArrayList trackList = null;
	static volatile ArrayList trackQueue = null;
	/**
	 * StationInfo list picked from the stormModel preference during a model lookup. Each entry
	 * pairs a code with a points string, a url and a label.
	 */
	static volatile ArrayList modelEntries = null;
	static volatile ArrayList featureList = null;
	/**
	 * One trimmed string per record of the watch line table, filled by parseDiscussionTable.
	 * ConeLoader pairs these by position with the watch line shape records.
	 */
	static volatile ArrayList discussionLines = null;
	static volatile HashMap styleMap = null;
	static volatile HashMap iconMap = null;
	static volatile HashMap coastMap = null;
	static volatile ArrayList trackPolygons = null;
	/**
	 * '~'-joined segment strings read by dispatchDraw: a segment type token such as TWR, then
	 * longitude and latitude values. parseStyleUrls and ConeLoader each append one string per
	 * load, and setStormData clears the list.
	 */
	static volatile ArrayList mergedLines = null;
	static volatile ArrayList polygonList = null;
	static volatile ArrayList lineList = null;
	/**
	 * globals.shared, refreshed when a pending reload fires.
	 */
	static volatile ArrayList sharedList = null;
	static volatile ArrayList stationList = null;
	static volatile ArrayList forecastList = null;
	static volatile ArrayList selectedLines = null;
	static StringBuffer logBuffer = null;
	StormMapView.TertiaryKmzLoader trackLoaderThread;
	/**
	 * Set in onMapReady. Until then dispatchDraw has no projection and draws no overlays.
	 */
	GoogleMap map;
	/**
	 * Scratch polygon. setStormData fills it while parsing trackList, and dispatchDraw reads it
	 * while filling cones.
	 */
	LatLng[] currentTrack;
	/**
	 * One center per coneList entry, at the same index. An entry with empty or unparsable points
	 * leaves its slot null.
	 */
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
	/**
	 * Storm icon for kind 1 items. It is cleared at the start of each frame and decoded again for
	 * each icon drawn.
	 */
	Bitmap centerIcon;
	Bitmap pointIcon;
	Point originPoint;
	Point offsetPoint;
	SecondaryKmzLoader secondaryLoaderThread;
	PointLoader pointLoaderThread;
	ConeLoader coneLoaderThread;
	/**
	 * Shared by every loader thread. Each loader puts a new ByteFetchThread here, waits on the
	 * static ByteFetchThread.isDone(), then reads downloader.data, so only one loader may run at a
	 * time.
	 */
	ByteFetchThread downloader;
	BulletinFetcher dataLoaderThread;
	DiscussionFetcher discussionThread;
	StormMapView.DialogDismisser dismissThread;
	Object stormData;
	String[] itemLabels;
	volatile boolean[] itemFlags;
	volatile boolean needsInvalidate;
	volatile boolean dataLoaded;
	volatile boolean loadFinished;
	// ******** Bulletin
	volatile String bulletin;
	/**
	 * Text sent with the last point dialog or storm dialog.
	 */
	volatile String selectedText;
	volatile int selectedTrack;
	volatile int currentCoastIndex;
	volatile int dialogMode;
	volatile int frameCount;
	Projection mapComponent;
	volatile Bitmap snapshotBitmap;
	private OnMapReadyCallback mapCallback;
	/**
	 * Close button of the most recently built dialog, replaced whenever a dialog is shown.
	 * closeClickListener tests this field, not the clicked view.
	 */
	private Button closeButton;
	String[] coastNames;
	ArrayList pointSource;
	ArrayList secondaryTracks;
	ArrayList topAreas;
	ArrayList coneSource;
	ArrayList lineSource;
	ArrayList areaSource;
	volatile Dialog errorDialog;
	volatile Dialog progressDialog;
	/**
	 * Context given to the constructor. Every preference, resource and Globals lookup goes through
	 * it.
	 */
	Context context;

	/**
	 * Smallest distance in km found so far by the current tap. It starts at 99999, so the first
	 * item computed with a smaller distance replaces it.
	 */
	static volatile double minDistance;

	/**
	 * The tapped storm's entry (its order) is set to itself before any overlay load starts.
	 */
	static volatile int [] colorTable;

	/**
	 * Address for SecondaryKmzLoader: the tapped storm's bestTrackUrl for the best track load,
	 * then its trackUrl for the track load.
	 */
	static volatile String secondaryKmzUrl;
	/**
	 * The tapped storm's coneUrl, fetched by TertiaryKmzLoader.
	 */
	static volatile String trackKmzUrl;
	/**
	 * Address of the bulletin page. It is replaced only when the tapped storm's linkUrl is not
	 * null, so it can still hold an earlier storm's link.
	 */
	static volatile String extraInfo;
	static volatile String stormLabel;
	/**
	 * Result of BulletinFetcher: the title, '~', the body and two line feeds, or an empty string.
	 */
	static volatile String bulletinText;

	/**
	 * True when the tapped storm has a warningsUrl and the preference keeps it; it starts
	 * PointLoader.
	 */
	static volatile boolean showWarnings;
	/**
	 * Armed by a tap that passes the debounce. The next tap disarms it, and that tap is ignored if
	 * it comes before nextToastTime.
	 */
	static volatile boolean clickPending;

	static volatile ArrayList pointTexts = null;

	/**
	 * Holds the tapped storm's warningsUrl.
	 */
	volatile String currentTrackId;
	/**
	 * Index into stormItems of the nearest item. Kind 0 sets it to 0, and -1 means no item has
	 * been reached yet.
	 */
	volatile int entryIndex;

	ForecastSlot mapLayer;

	final String mapKey = "Automated Tropical Cyclone Forecast";
	final int minZoom = 81920;
	final int maxZoom = 0;
	final int maxZoom2 = 1;

	final int modeNormal = 0;
	final int modeMinimal = 1;

	String [] sourceNames = null;

	ArrayList pendingTracks = null;
	ArrayList pendingCones = null;
	ArrayList pendingPoints = null;
	/**
	 * Polygons (LatLng[]) filled by parseStyleCoordinates and ConeLoader. They are drawn for the
	 * selected storm while showAreas or showShapefile is set, and setStormData clears the list.
	 */
	ArrayList areas = null;
	// ******** Track's List of List
	ArrayList tracks = null;
	/**
	 * One LatLng[] per trackList entry whose points all parse. Kind 0 items fill these in turn.
	 */
	ArrayList conePolygons = null;

	/**
	 * Decoded icons keyed by drawable name, so that dispatchDraw decodes each point icon and label
	 * icon once rather than on every frame.
	 */
	volatile Hashtable iconCache = null;

	/**
	 * The four dialogs handler can show. Each field is replaced when its dialog is shown and set
	 * to null when it is hidden.
	 */
	volatile Dialog firstDialog = null;
	volatile Dialog infoDialog = null;
	volatile Dialog pointDialog = null;
	volatile Dialog discussionDialog = null;

	/**
	 * Set on a tap when the storm has a trackUrl.
	 */
	static volatile boolean hasTrackKmz = false;
	/**
	 * Set on a tap when the storm has a bestTrackUrl and the preference keeps it; it starts the
	 * best track load.
	 */
	static volatile boolean showBestTrack = false;
	/**
	 * Set when the shapefile load runs. While it is set, the first point of each drawn track uses
	 * the initial_point icon.
	 */
	static volatile boolean showShapefile = false;

	/**
	 * Model track text for drawTrack: repeated groups of a tag and two coordinates, joined by '~'.
	 * dispatchDraw sets it from a kind 5 entry's location.
	 */
	static volatile String markerLabel;
	Path modelTrackPath;
	/**
	 * Refreshed from map at the start of each dispatchDraw; drawTrack also projects through it.
	 */
	Projection projection;
	
   /**
    * Outlook text for the current coast. setStormData sets it only while that coast's basinFlags
    * entry is 0, and it is shown once as a toast.
    */
   static volatile String selectedCoast;
   static volatile boolean overlayReady;
   static volatile ArrayList recordValues = null;
   /**
    * One flag per stormList entry, set when that storm's overlays are drawn.
    */
   volatile boolean[] pointDrawn;
   volatile String lastMessage;
   volatile int coastIndex;
   volatile ArrayList pendingTracks2;
   /**
    * Caller's callback, stored by getMapAsync and called at the end of onMapReady.
    */
   private OnMapReadyCallback mapReadyListener;
   ForecastSlot currentTrackSlot;
   ForecastSlot currentCone;

	/**
	 * Set by BulletinFetcher when it returns. The tap handler spins until it is true.
	 */
	static volatile boolean bulletinReady = false;
	/**
	 * Items of kind 0 to 3 are hit-tested in mapClickListener. Kind 5 is the single track model
	 * entry that is added after a model lookup succeeds.
	 */
	static volatile ArrayList stormItems = null;							// all parsed map items
	/**
	 * One array of icon names per parsed file, giving the icon for each track point. dispatchDraw
	 * reads row i for tracks entry i.
	 */
	static volatile ArrayList labelNames = null;							// style names, one array per parsed file
	/**
	 * Kind 2 items hold descriptionSet, the row, and textIndex, the position within that row, of
	 * their point dialog text.
	 */
	static volatile ArrayList descriptions = null;							// descriptions, one array per parsed file
	
	/**
	 * Application object, cast anew before each use. It holds the lists shared with the rest of
	 * the app.
	 */
	Globals globals = null;
	/**
	 * Scratch item shared by the tap handler, dispatchDraw and the parse methods. Its value means
	 * something only right after it is set.
	 */
	StormItem currentEntry = null;
	/**
	 * Index in tracks of the array added last by parseStormKml or parseStormData.
	 */
	volatile int lastTrackIndex = 0;
	
	// ************* Storm Items
	StormItem currentItem;

  /**
   * Set once dispatchDraw has drawn the selected storm's overlays.
   */
  static volatile boolean layersDrawn;
  volatile Bitmap labelIcon;
  Object mapHelper;

    /**
     * Which dialog DialogDismisser closes on the next close press. It becomes -1 once that dialog
     * is gone.
     */
    static volatile int dialogState;// 0 - first dialog
                                    // 1 - info dialog
                                    // 2 - point dialog
                                    // 44 - discussion dialog

	Handler handler = new Handler() {
		// Runs on the looper of the thread that created the view, so dialogs and toasts are built
		// there. msg.what picks the action: 31 a toast; 18 and 19 show and hide the forming
		// dialog; 20 and 21 the storm dialog; 22 and 23 the point dialog; 42 and 43 the
		// information dialog. msg.obj carries the text for the show codes.
		@Override
		public final void handleMessage(Message msg) {
			String dialogText;
			String titleStringValue;

			switch (msg.what) {

			// short toast
			case 31: {
				// A null or empty text shows nothing.
				dialogText = (String) msg.obj;
				if(dialogText != null && !dialogText.equals("")) {
					Toast.makeText(context, dialogText, Toast.LENGTH_SHORT).show();
				}
				break;
			}

			// show the forming dialog
			case 18: {

				// Each show builds a new dialog and stores it here, so firstDialog refers to the
				// latest one.
				firstDialog = new Dialog(context, R.style.DialogTheme);
				if(firstDialog != null) {
					WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display dispObj = mgr.getDefaultDisplay();
					// Rotation and width size the title below.
					int rotation = dispObj.getRotation();
					int screenWidth = dispObj.getWidth();
					// Tells DialogDismisser that the close button should close this dialog.
					dialogState = 0;

					WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();

					firstDialog.setContentView(R.layout.forming_dialog);
					firstDialog.setCancelable(true);
					// Dismissing by any means clears suppressDialog.
					firstDialog.setOnDismissListener(dismissListener);

					StringBuffer theBuffer = new StringBuffer();
					dialogText = (String) msg.obj;
					StringBuffer valorBuffer = new StringBuffer();
					// The title figure is the text between the last '.' before the final "percent"
					// (or the start of the text) and that word. For example, "Conditions are
					// favorable. 40 percent" gives "40% Chance of formation". Without "percent" the
					// title has no figure.
					int endPos = dialogText.lastIndexOf("percent");
					// With no "percent" in the text, valorBuffer stays empty and the title reads "
					// Chance of formation".
					if(endPos != -1) {
						int startPos = endPos;
						// walk back to the end of the previous sentence
						while(startPos >= 0 && dialogText.charAt(startPos) != '.')
							--startPos;
						valorBuffer.append(dialogText.substring(startPos + 1, endPos).trim());
						valorBuffer.append("%");
					}

					theBuffer.append(valorBuffer.toString());
					theBuffer.append(" Chance of formation");
					titleStringValue = theBuffer.toString();

					TextView titleText = firstDialog.findViewById(R.id.title_text);
					// The title takes 63% of the screen width in rotation 0 and 40% in any other
					// rotation. For example, 1080 px in rotation 0 gives 680 px.
					int titleWidth = (int) (rotation == 0 ? ((double) screenWidth) * 0.63 : ((double) screenWidth) * 0.4);
					titleText.setWidth(titleWidth);
					titleText.setText(titleStringValue);

					// The body, the close button and the show call run only for non-empty text. An
					// empty text leaves the dialog built but never shown.
					if(dialogText != null && !dialogText.equals("")) {
						TextView formingView = firstDialog.findViewById(R.id.forming_text);
						// Scrolling lets a long outlook fit inside the dialog.
						formingView.setMovementMethod(new ScrollingMovementMethod());
						formingView.setText(dialogText);

						closeButton = firstDialog.findViewById(R.id.close_button);
						closeButton.setOnClickListener(closeClickListener);

						// White at alpha 200 of 255 lets the map show faintly through the dialog.
						Drawable dialogBg = new ColorDrawable(Color.WHITE);
						dialogBg.setAlpha(200);

						Window dialogWin = firstDialog.getWindow();
						// Shown along the top edge of the screen.
						dialogWin.setGravity(Gravity.TOP);
						dialogWin.setBackgroundDrawable(dialogBg);
						firstDialog.show();
					}
				}
				break;
			}

			// hide the forming dialog
			case 19: {
				if(firstDialog != null) {
					firstDialog.dismiss();
					firstDialog = null;
				}
				break;
			}

			// show the storm dialog
			case 20: {

				infoDialog = new Dialog(context, R.style.DialogTheme);
				// dialogState is set before the text check, so even an empty text makes
				// DialogDismisser target this dialog.
				dialogState = 1;

				if(infoDialog != null) {
					infoDialog.setContentView(R.layout.storm_dialog);
					infoDialog.setCancelable(true);
					infoDialog.setOnDismissListener(dismissListener);
				}

				dialogText = (String) msg.obj;
				int elementCount = 0;
				int val = 0;

				if(dialogText != null && dialogText.length() > 0) {
					// Characters outside printable ASCII are removed before the split. Fields then
					// read as title, location, movement, max wind, pressure and date; missing
					// trailing fields leave those views as the layout defines them.
					StringTokenizer tokenizerObj = new StringTokenizer(stripControlChars(dialogText), "~");
					elementCount = tokenizerObj.countTokens();
					String [] tokenArray = new String[elementCount];
					val = 0;
					while(tokenizerObj.hasMoreTokens()) {
						tokenArray[val++] = tokenizerObj.nextToken();
					}

					((TextView) infoDialog.findViewById(R.id.title_text)).setText(tokenArray[0]);

					if(elementCount >= 2)
						((TextView) infoDialog.findViewById(R.id.track_location)).setText(tokenArray[1]);

					if(elementCount >= 3)
						((TextView) infoDialog.findViewById(R.id.track_movement)).setText(tokenArray[2]);

					if(elementCount >= 4)
						((TextView) infoDialog.findViewById(R.id.track_maxwind)).setText(tokenArray[3]);

					if(elementCount >= 5)
						((TextView) infoDialog.findViewById(R.id.track_pressure)).setText(tokenArray[4]);

					if(elementCount >= 6)
						((TextView) infoDialog.findViewById(R.id.track_date)).setText(tokenArray[5]);

					closeButton = infoDialog.findViewById(R.id.close_button);
					closeButton.setOnClickListener(closeClickListener);

					Drawable dialogBg = new ColorDrawable(Color.WHITE);
					dialogBg.setAlpha(200);

					Window dialogWin = infoDialog.getWindow();
					dialogWin.setGravity(Gravity.TOP);
					dialogWin.setBackgroundDrawable(dialogBg);

					// Display size chooses the dialog width below.
					Display dispObj = dialogWin.getWindowManager().getDefaultDisplay();
					int dialogWidth = dispObj.getWidth();
					int dialogHeight = dispObj.getHeight();

					// Landscape screens at least 800 px wide get a fixed width of 500 px; others
					// use the full width. For example, 1920x1080 gives 500 and 1080x1920 gives
					// 1080.
					dialogWin.setLayout(dialogWidth > dialogHeight && dialogWidth >= 800 ? 500 : dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

					infoDialog.show();
				}
				break;
			}

			// hide the storm dialog
			case 21: {
				if(infoDialog != null) {
					infoDialog.dismiss();
					infoDialog = null;
				}
				break;
			}

			// show the point dialog
			case 22: {

				pointDialog = new Dialog(context, R.style.DialogTheme);

				if(pointDialog != null) {
					// Marks the point dialog as the one DialogDismisser closes.
					dialogState = 2;
					pointDialog.setContentView(R.layout.point_dialog);
					pointDialog.setCancelable(true);
					pointDialog.setOnDismissListener(dismissListener);

					dialogText = (String) msg.obj;
					int dialogSegmentCount = 0;
					int selectedDialogIndex = 0;
					if(dialogText != null && dialogText.length() > 0) {
						// Fields are title, location, wind and gust, split on '~' after
						// non-printable characters are removed. The text needs at least two
						// fields, because the first two are read directly.
						StringTokenizer tokenizerObjNew = new StringTokenizer(stripControlChars(dialogText), "~");
						dialogSegmentCount = tokenizerObjNew.countTokens();
						String [] dialogSegments = new String[dialogSegmentCount];
						selectedDialogIndex = 0;
						while(tokenizerObjNew.hasMoreTokens()) {
							dialogSegments[selectedDialogIndex++] = tokenizerObjNew.nextToken();
						}

						((TextView) pointDialog.findViewById(R.id.title_text)).setText(dialogSegments[0]);

						((TextView) pointDialog.findViewById(R.id.point_location)).setText(dialogSegments[1]);

						if(dialogSegmentCount >= 3)
							((TextView) pointDialog.findViewById(R.id.point_wind)).setText(dialogSegments[2]);

						if(dialogSegmentCount >= 4)
							((TextView) pointDialog.findViewById(R.id.point_gust)).setText(dialogSegments[3]);

						closeButton = pointDialog.findViewById(R.id.close_button);
						closeButton.setOnClickListener(closeClickListener);

						Drawable dialogBg = new ColorDrawable(Color.WHITE);
						dialogBg.setAlpha(200);

						Window dialogWin = pointDialog.getWindow();
						dialogWin.setGravity(Gravity.TOP);
						dialogWin.setBackgroundDrawable(dialogBg);

						Display dispObj = dialogWin.getWindowManager().getDefaultDisplay();
						int dialogWidth = dispObj.getWidth();
						int dialogHeight = dispObj.getHeight();

						// Same width rule as the storm dialog.
						dialogWin.setLayout(dialogWidth > dialogHeight && dialogWidth >= 800 ? 500 : dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

						pointDialog.show();
					}
				}
				break;
			}

			// hide the point dialog
			case 23: {
				if(pointDialog != null) {
					pointDialog.dismiss();
					pointDialog = null;
				}
				break;
			}

			// show the storm information dialog
			case 42: {

				discussionDialog = new Dialog(context, R.style.DialogTheme);
				if(discussionDialog != null) {
					WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display dispObj = mgr.getDefaultDisplay();
					int rotation = dispObj.getRotation();
					int screenWidth = dispObj.getWidth();

					// Marks the information dialog for DialogDismisser; closing it there also
					// turns off the discussion preference.
					dialogState = 44;
					discussionDialog.setContentView(R.layout.storm_info_dialog);
					discussionDialog.setCancelable(true);

					dialogText = (String) msg.obj;

					// Unlike the other dialogs, this text is not stripped. Line feeds in the
					// bulletin or discussion survive and show as line breaks in the scrolling
					// view.
					if(dialogText != null && dialogText.length() > 0) {
						Window dialogWin = discussionDialog.getWindow();
						StringTokenizer tokenizerObjNew = new StringTokenizer(dialogText, "~");
						int dialogSegmentCount = tokenizerObjNew.countTokens();
						String [] dialogSegments = new String[dialogSegmentCount];
						int selectedDialogIndex = 0;
						while(tokenizerObjNew.hasMoreTokens()) {
							dialogSegments[selectedDialogIndex++] = tokenizerObjNew.nextToken();
						}

						// The first '~' field is the title and the second the scrolling body.
						if(dialogSegmentCount > 0) {
							TextView titleView = discussionDialog.findViewById(R.id.title_text);
							int titleWidth = (int) (rotation == 0 ? ((double) screenWidth) * 0.63 : ((double) screenWidth) * 0.4);
							titleView.setWidth(titleWidth);
							titleView.setText(dialogSegments[0]);
						}

						if(dialogSegmentCount >= 2) {
							TextView infoView = discussionDialog.findViewById(R.id.storm_information);
							infoView.setMovementMethod(new ScrollingMovementMethod());
							infoView.setText(dialogSegments[1]);
						}

						closeButton = discussionDialog.findViewById(R.id.close_button);
						closeButton.setOnClickListener(closeClickListener);

						Drawable dialogBg = new ColorDrawable(Color.WHITE);
						dialogBg.setAlpha(200);

						// Gravity is left to the theme here, unlike the storm and point dialogs.
						dialogWin.setBackgroundDrawable(dialogBg);

						discussionDialog.show();
					}
				}
				break;
			}

			// hide the storm information dialog
			case 43: {
				// The hide codes dismiss and forget their dialog if one is open.
				if(discussionDialog != null) {
					discussionDialog.dismiss();
					discussionDialog = null;
				}
				break;
			}

			default:
				break;
			}
		}
	};

	/**
	 * Each press starts a new DialogDismisser thread, which closes the dialog named by
	 * dialogState.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View view) {

			// isPressed is read from the field closeButton, which belongs to the last dialog
			// shown.
			if(closeButton.isPressed()) {
				dismissThread = new DialogDismisser();
				dismissThread.start();
			}
		}

	};

	/**
	 * Handles a map tap. It finds the StormItem nearest the tapped point, then by that item's kind
	 * opens the forming dialog, opens the point dialog, or loads and shows the tapped storm's
	 * overlays. A model track lookup may follow.
	 */
	GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {

		@Override
		public final void onMapClick(LatLng position) {
			// Only this tap can turn the model lookup on.
			findModelTrack = false;
			long currentTime = System.currentTimeMillis();
			// Debounce. A tap with clickPending clear proceeds and arms a 1250 ms window; the next
			// tap disarms it and is dropped if it falls inside the window. With taps at 0, 500 and
			// 2000 ms, the first runs, the second is dropped and the third runs and arms again.
			if(clickPending) {
				clickPending = false;
				if(currentTime <= nextToastTime) {
					return;
				}
			}
			else {
				nextToastTime = currentTime + 1250;
				clickPending = true;
			}

			// The tapped point in degrees, compared against every item's position.
			double clickLat = position.latitude;
			double clickLon = position.longitude;
			String modelUrl = "";
			String modelKmz = "";
			String basinID = "";
			String formingText = "";

			// Selection state for this tap. entryIndex -1 and the 99999 km start mean nothing has
			// been chosen yet.
			selectedKind = 0;
			entryIndex = -1;
			minDistance = 99999;
			trackMode = 0;

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

			stormTrackingPref = sharedPref.getString("stormTracking", "Combined");

			stormTrackingPref = stormTrackingPref.trim();

			// With no items the loop is skipped, trackMode stays 0 and minDistance stays 99999.
			// That fails every limit below, so the tap selects nothing.
			int szStorms = 0;
			if(stormItems != null && stormItems.size() > 0) {

				szStorms = stormItems.size();
			}

			int nearestIndex = 0;
			String parts2 [] = null;
			double pointLat = 0;
			double pointLon = 0;
			double deltaLat = 0;
			double deltaLon = 0;

			// find the item closest to the clicked position
			for(int j = 0; j < szStorms; j++) {

				// For kinds 0 and 3, currentIndex is the item's entryIndex into forecastStorms,
				// not its position j in stormItems.
				if(j < stormItems.size())
					currentEntry = (StormItem) stormItems.get(j);

				currentIndex = currentEntry.entryIndex;

				trackString = currentEntry.coordinates;

				// Kind 0: the distance from the tap to the forecast storm's position in
				// forecastStorms.
				if(currentEntry.type == 0) {

					if(forecastStorms != null && forecastStorms.size() > 0) {
						String _pointString = "";

						// An entryIndex past the end of the list leaves the point string empty, so
						// the previous coordinates are reused.
						if(currentIndex < forecastStorms.size()) {
							_pointString = ((WeatherDetails) forecastStorms.get(currentIndex)).position;
						}

						// Forecast point locations are "lon~lat": field 0 goes into pointLon and is
						// compared with clickLon, and field 1 goes into pointLat. If parsing fails or
						// a point is missing, pointLat and pointLon keep the previous item's values,
						// or 0 for the first item.
						if(_pointString != null && _pointString.length() > 0) {
							StringTokenizer _tokenizer = new StringTokenizer(_pointString, "~");
							int _tkCount = _tokenizer.countTokens();
							parts2 = new String[_tkCount];
							int _idx = 0;
							while(_tokenizer.hasMoreTokens()) {
								parts2[_idx] = _tokenizer.nextToken();
								parts2[_idx] = parts2[_idx].trim();
								++_idx;
							}

							try {
								if(1 < parts2.length)
									pointLat = Double.parseDouble(parts2[1]);

								pointLon = Double.parseDouble(parts2[0]);
							} catch(NumberFormatException ex) {
								// keep the previous coordinates
							}
						}
					}

					// Haversine distance on a sphere of radius 6372.8 km. For a point 1 degree of
					// latitude due north of the tap, deltaLat is 0.01745 rad, the central angle is
					// the same and the distance is about 111.2 km.
					deltaLat = Math.toRadians(pointLat - clickLat);
					deltaLon = Math.toRadians(pointLon - clickLon);
					double startLatRad = Math.toRadians(clickLat);
					double endLatRad = Math.toRadians(pointLat);

					double haversine = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) + Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2) * Math.cos(startLatRad) * Math.cos(endLatRad);
					double centralAngle = 2 * Math.asin(Math.sqrt(haversine));
					// 6372.8 km is the radius used by every distance check in this class.
					double distance = 6372.8 * centralAngle;

					// Kind 0 records nearestIndex as the forecastStorms index and sets entryIndex
					// to 0 rather than j.
					if(distance < minDistance) {
						minDistance = distance;
						lastMinDistance = distance;
						nearestIndex = currentIndex;
						entryIndex = 0;
						selectedKind = 0;
						trackMode = 0;
					}
				} else {
					// Kind 1, a storm, takes its position from its coordinates string. A first
					// field starting with '-' is the longitude; otherwise the second field is. So
					// "25.4~-80.2" and "-80.2~25.4" both give latitude 25.4 and longitude -80.2.
					if(currentEntry.type == 1) {

						String coneArea = currentEntry.coordinates;
						double distance;
						if(coneArea != null && coneArea.length() > 0) {
							StringTokenizer tokenizer = new StringTokenizer(coneArea, "~");
							String [] originParts = new String[tokenizer.countTokens()];
							int idx = 0;
							while(tokenizer.hasMoreTokens()) {
								originParts[idx++] = tokenizer.nextToken();
							}

							try {
								if(originParts[0].charAt(0) == '-') {
									deltaLon = Double.parseDouble(originParts[0]);
									deltaLat = Double.parseDouble(originParts[1]);
								} else {
									deltaLon = Double.parseDouble(originParts[1]);
									deltaLat = Double.parseDouble(originParts[0]);
								}
							} catch(NumberFormatException ex) {
								// keep the previous coordinates
							}
							// deltaLat and deltaLon first hold the parsed degrees and then the
							// radian differences. The stored latitude is converted before it is
							// overwritten, and the formula is symmetric, so the order of the two
							// points does not change the result.
							double startLatRad = Math.toRadians(deltaLat);
							deltaLat = Math.toRadians(clickLat - deltaLat);
							deltaLon = Math.toRadians(clickLon - deltaLon);
							double endLatRad = Math.toRadians(clickLat);
							double haversine = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) + Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2) * Math.cos(startLatRad) * Math.cos(endLatRad);
							double centralAngle = 2 * Math.asin(Math.sqrt(haversine));
							distance = 6372.8 * centralAngle;
						} else {
							// A kind 1 item with no coordinates counts as 99999 km and so is never
							// chosen.
							distance = 99999;
						}

						if(distance < minDistance) {
							minDistance = distance;
							entryIndex = j;
							trackMode = 1;
						}
					} else {
						// Kind 2, a track or warning point, uses the same coordinate rule and
						// formula as kind 1.
						if(currentEntry.type == 2) {

							String coneArea = currentEntry.coordinates;
							double distance;
							if(coneArea != null && coneArea.length() > 0) {
								StringTokenizer tokenizer = new StringTokenizer(coneArea, "~");
								String [] originParts = new String[tokenizer.countTokens()];
								int idx = 0;
								while(tokenizer.hasMoreTokens()) {
									originParts[idx++] = tokenizer.nextToken();
								}
								try {
									if(originParts[0].charAt(0) == '-') {
										deltaLon = Double.parseDouble(originParts[0]);
										deltaLat = Double.parseDouble(originParts[1]);
									} else {
										deltaLon = Double.parseDouble(originParts[1]);
										deltaLat = Double.parseDouble(originParts[0]);
									}
								} catch(NumberFormatException ex) {
									// keep the previous coordinates
								}

								double startLatRad = Math.toRadians(deltaLat);
								deltaLat = Math.toRadians(clickLat - deltaLat);
								deltaLon = Math.toRadians(clickLon - deltaLon);
								double endLatRad = Math.toRadians(clickLat);

								double haversine = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) + Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2) * Math.cos(startLatRad) * Math.cos(endLatRad);

								double centralAngle = 2 * Math.asin(Math.sqrt(haversine));
								distance = 6372.8 * centralAngle;
							} else {
								// A kind 2 item with no coordinates counts as 0 km, which no later
								// item can beat.
								distance = 0;
							}

							if(distance < minDistance) {
								minDistance = distance;
								entryIndex = j;
								trackMode = 2;
							}
						}
						else {
							// Kind 3, a forecast center, takes its position from forecastStorms
							// like kind 0 but parses it into deltaLat and deltaLon. A failed parse
							// keeps whatever those held from the previous item.
							if(currentEntry.type == 3) {
								if(forecastStorms != null && forecastStorms.size() > 0) {
									String pointString = "";

									if(currentIndex < forecastStorms.size()) {
										pointString = ((WeatherDetails) forecastStorms.get(currentIndex)).position;
									}

									if(pointString != null && pointString.length() > 0) {
										StringTokenizer tokenizer = new StringTokenizer(pointString, "~");
										parts2 = new String[tokenizer.countTokens()];
										int idx = 0;
										while(tokenizer.hasMoreTokens()) {
											parts2[idx] = tokenizer.nextToken();
											parts2[idx] = parts2[idx].trim();
											++idx;
										}
										try {
											if(1 < parts2.length) {
												deltaLat = Double.parseDouble(parts2[1]);
											}
											deltaLon = Double.parseDouble(parts2[0]);
										} catch(NumberFormatException ex) {
											// keep the previous coordinates
										}
									}
								}
								double startLatRad = Math.toRadians(deltaLat);
								deltaLat = Math.toRadians(clickLat - deltaLat);
								deltaLon = Math.toRadians(clickLon - deltaLon);
								double endLatRad = Math.toRadians(clickLat);
								double haversine = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) + Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2) * Math.cos(startLatRad) * Math.cos(endLatRad);
								double centralAngle = 2 * Math.asin(Math.sqrt(haversine));
								double distance = 6372.8 * centralAngle;

								// A kind 3 item can take the selection from any closer-looking
								// item, even one beyond 250 km.
								if(distance < minDistance) {
									minDistance = distance;
									entryIndex = j;
									trackMode = 3;
								}
								// The forecast point that has just become the minimum takes
								// nearestIndex when it lies within 250 km.
								if(distance <= minDistance && distance < 250) {
									minDistance = distance;
									nearestIndex = currentIndex;
									bulletin = "";
								}
							}
						}
					}
				}
			}

			currentCoast = context.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).getInt("current_coast", 0);

			globals = (Globals) context.getApplicationContext();
			tagLabels = globals.advisories;

			int charIndex;
			int modelIndex;
			// Each kind has its own limit: 200 km for storms, 100 km for points, 1000 km for kind
			// 0 and 200 km for forecast centers. A tap 150 km from a storm selects it, but the
			// same distance from a kind 2 point selects nothing.
			if(trackMode == 1 && minDistance < 200 || trackMode == 2 && minDistance < 100 || trackMode == 0 && minDistance < 1000 || trackMode == 3 && minDistance < 200) {

				// For kind 0 entryIndex is 0, so this fetches the first item.
				if(entryIndex < stormItems.size()) {
					currentEntry = (StormItem) stormItems.get(entryIndex);
				}

				// Kind 0: find the advisory text for the forecast storm by basin and number, and
				// show it in the forming dialog.
				if(trackMode == 0) {
					currentIndex = nearestIndex;

					int stormNumber;
					if(forecastStorms != null && forecastStorms.size() > 0 && currentIndex < forecastStorms.size()) {
						WeatherDetails point = (WeatherDetails) forecastStorms.get(currentIndex);
						basinID = point.basin;
						stormNumber = point.number;
					} else {
						stormNumber = 0;
					}

					// With no forecast storm, basinID stays empty and stormNumber is 0, so only a
					// record with an empty basin and number 0 can match.
					if(tagLabels != null && tagLabels.size() > 0) {
						for(int k = 0; k < tagLabels.size(); k++) {
							ReportHeader record = (ReportHeader) tagLabels.get(k);
							if(record != null && basinID.equals(record.basin) && stormNumber == record.number) {
								formingText = record.text;
								break;
							}
						}
					}

					// Posted even when no record matched; an empty text then leaves the forming
					// dialog unshown.
					Message msg = handler.obtainMessage();
					if(msg != null) {
						msg.what = 18;
						msg.obj = formingText;
						handler.sendMessage(msg);
					}
					// charIndex is the position in the model name tested for '9' later. modelIndex
					// -1 marks that there is no model point.
					charIndex = 2;
					modelIndex = -1;
				} else if(trackMode != 1) {
					charIndex = 2;
					if(trackMode == 2) {
						// Point texts are two-level: descriptionSet selects an array in descriptions,
						// and textIndex selects the string shown in the point dialog.
						int textList = currentEntry.descriptionSet;
						if(descriptions != null && descriptions.size() > textList) {
							// The size check above ensures this always takes the descriptions row.
							String [] pointParts = textList < descriptions.size() ? (String []) descriptions.get(textList) : parts2;
							int textIndex = currentEntry.textIndex;
							// A textIndex outside the row opens nothing.
							if(textIndex < pointParts.length) {
								selectedText = pointParts[textIndex];
								Message msg = handler.obtainMessage();
								if(msg != null) {
									msg.what = 22;
									msg.obj = selectedText;
									handler.sendMessage(msg);
								}
							}
						}
						modelIndex = -1;
					} else if(trackMode == 3) {
						currentIndex = nearestIndex;

						int stormNumber;
						if(forecastStorms != null && forecastStorms.size() > 0) {
							basinID = "";
							if(currentIndex < forecastStorms.size()) {
								WeatherDetails point = (WeatherDetails) forecastStorms.get(currentIndex);
								// conditionIndex is the stormConditions position that setStormData
								// matched to this point.
								modelIndex = point.conditionIndex;
								basinID = point.basin;
								stormNumber = point.number;
							} else {
								stormNumber = 0;
								modelIndex = -1;
							}
						} else {
							stormNumber = 0;
							modelIndex = -1;
						}

						if(tagLabels != null && tagLabels.size() > 0) {
							for(int k = 0; k < tagLabels.size(); k++) {
								ReportHeader record = (ReportHeader) tagLabels.get(k);
								if(record != null && basinID.equals(record.basin) && stormNumber == record.number) {
									formingText = record.text;
									break;
								}
							}
						}

						Message msg = handler.obtainMessage();
						if(msg != null) {
							msg.what = 18;
							msg.obj = formingText;
							handler.sendMessage(msg);
						}
						forecastMode = 1;
						// A model point with a modelIndex turns on findModelTrack, which makes the
						// model lookup below run.
						if(modelIndex == -1) {
							findModelTrack = false;
						} else {
							findModelTrack = true;
						}
						// Lets the model lookup below show its toast.
						needsRedraw = true;
					} else {
						modelIndex = -1;
					}
				} else {
					// Kind 1, a storm: pick overlays from its URLs and the stormTracking
					// preference, load each in turn, then show its bulletin or dialog text.
					SharedPreferences hurricanePrefs = context.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
					// When show_storm_toast is on, shown_track_model_toast is cleared.
					boolean messageShown = hurricanePrefs.getBoolean("show_storm_toast", false);
					if(messageShown) {
						SharedPreferences.Editor edit = hurricanePrefs.edit();
						edit.putBoolean("shown_track_model_toast", false);
						edit.commit();
					}

					currentTrackId = currentEntry.warningsUrl;
					showAreas = false;
					hasTrackKmz = false;
					hasConeKmz = false;
					showBestTrack = false;
					showShapefile = false;
					showWarnings = false;
					// Each non-empty URL or field marks one load: trackUrl sets hasTrackKmz,
					// coneUrl sets hasConeKmz, bestTrackUrl sets showBestTrack, shapefileUrl sets
					// showShapefile, and warningsUrl sets showWarnings. The stormTracking preference
					// then prunes these flags.
					String url = currentEntry.trackUrl;
					if(url != null && url.length() > 0) {
						hasTrackKmz = true;
					}
					url = currentEntry.coneUrl;
					if(url != null && url.length() > 0) {
						hasConeKmz = true;
					}
					url = currentEntry.bestTrackUrl;
					if(url != null && url.length() > 0) {
						showBestTrack = true;
					}
					url = currentEntry.shapefileUrl;
					if(url != null && url.length() > 0) {
						showShapefile = true;
					}
					url = currentEntry.warningsUrl;
					if(url != null && url.length() > 0) {
						showWarnings = true;
					}

					// A null linkUrl leaves extraInfo as it was.
					if(currentEntry.linkUrl != null) {
						extraInfo = currentEntry.linkUrl;
					}
					// Set only under the Track Model preference.
					boolean trackModelOnly = false;

					// Track and Cone: with both URLs, only the cone areas and the track load.
					// Without both, a shapefile rules out the areas and the best track.
					if(stormTrackingPref.equals("Track and Cone")) {
						if(hasTrackKmz && hasConeKmz) {
							showAreas = true;
							showShapefile = false;
							showBestTrack = false;
						}else {
							if(showShapefile != false) {
								showAreas = false;
								showBestTrack = false;
							}
						}
					} else {
						// Combined: with both URLs the areas replace the shapefile, but the best
						// track still loads. For a storm with track, cone and best track URLs,
						// showAreas and showBestTrack end true and showShapefile false.
						if(stormTrackingPref.equals("Combined")) {
							if(hasTrackKmz && hasConeKmz) {
								showAreas = true;
								showShapefile = false;
							} else {
								if(showShapefile) {
									showAreas = false;
								}
							}
						} else {
							// Best Track: a best track rules out the areas and the shapefile. Any
							// preference not named in these branches leaves the flags as the URLs
							// set them.
							if(stormTrackingPref.equals("Best Track")) {
								if(showBestTrack) {
									showAreas = false;
									showShapefile = false;
								}
							} else {
								// "Track Model" skips every overlay load and sets trackModelOnly,
								// which later turns on findModelTrack so the model lookup runs.
								if(stormTrackingPref.equals("Track Model")) {
									showAreas = false;
									showShapefile = false;
									showBestTrack = false;
									showWarnings = false;
									needsRedraw = true;

									modelId = "";
									if(entryIndex < stormItems.size()) {
										currentEntry = (StormItem) stormItems.get(entryIndex);
										modelId = currentEntry.modelId;
									}
									if(modelId != null && modelId.length() > 0 && !modelId.startsWith("EP") && !modelId.startsWith("AL")) {
										modelId.startsWith("WP");
									}
									trackModelOnly = true;
								}
							}
						}
					}

					// Marks this storm for dispatchDraw, which draws kind 1 overlays only where
					// colorTable[order] equals order. Nothing is marked when no overlay is
					// enabled.
					if(showAreas || showShapefile || showBestTrack) {
						if(colorTable.length > 0) {
							colorTable[currentEntry.order] = currentEntry.order;
						}
					}

					// Overlays load one at a time in this order: best track, cone areas,
					// shapefile, track, warnings. Each load sets its URL field, clears
					// loadFinished, starts its thread and spins. The loaders share downloader and
					// loadFinished, so starting the next one before the last finishes would mix
					// their data.
					if(showBestTrack) {

						secondaryKmzUrl = "";
						if(entryIndex < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(entryIndex);
							secondaryKmzUrl = currentEntry.bestTrackUrl;
						}

						// Cleared before the start so that the wait cannot see a true left by an
						// earlier loader.
						loadFinished = false;
						secondaryLoaderThread = new SecondaryKmzLoader();
						secondaryLoaderThread.start();

						// Busy-waits, yielding, on the calling thread until the loader sets
						// loadFinished at the end of its run.
						while(!loadFinished) {
							Thread.yield();
						}
					}

					// Cone areas: TertiaryKmzLoader parses the coneUrl archive into areas.
					if(showAreas) {
						trackKmzUrl = "";
						if(entryIndex < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(entryIndex);
							trackKmzUrl = currentEntry.coneUrl;
						}

						loadFinished = false;
						trackLoaderThread = new TertiaryKmzLoader();
						trackLoaderThread.start();

						while(!loadFinished) {
							Thread.yield();
						}
					}

					// Shapefile archive: ConeLoader fills areas, watch lines, descriptions, tracks
					// and point items.
					if(showShapefile) {

						conePath = "";
						if(entryIndex < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(entryIndex);
							conePath = currentEntry.shapefileUrl;
						}

						loadFinished = false;
						coneLoaderThread = new ConeLoader();
						coneLoaderThread.start();

						while(!loadFinished) {
							Thread.yield();
						}
					}

					// Track: the same loader as the best track, now given trackUrl.
					if(showAreas) {
						secondaryKmzUrl = "";
						if(entryIndex < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(entryIndex);
							secondaryKmzUrl = currentEntry.trackUrl;
						}

						loadFinished = false;
						secondaryLoaderThread = new SecondaryKmzLoader();
						secondaryLoaderThread.start();

						while(!loadFinished) {
							Thread.yield();
						}
					}

					// Warnings: PointLoader adds the warning line segments to mergedLines.
					if(showWarnings) {
						advisoryTime = "";
						if(entryIndex < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(entryIndex);
							advisoryTime = currentEntry.warningsUrl;
						}

						loadFinished = false;
						pointLoaderThread = new PointLoader();
						pointLoaderThread.start();

						while(!loadFinished) {
							Thread.yield();
						}
					}

					// The bulletin is fetched on every storm tap, whatever the preference, and the
					// tap waits for it too.
					bulletinReady = false;
					dataLoaderThread = new BulletinFetcher();
					dataLoaderThread.start();
					// Waits for BulletinFetcher, which sets bulletinReady when it returns.
					while(!bulletinReady) {
						Thread.yield();
					}

					// A non-empty bulletin opens the information dialog. Otherwise the storm
					// dialog shows the tapped storm's basinList entry (by its order), if any.
					if(bulletinText != null && bulletinText.length() > 0) {
						Message textMessage = handler.obtainMessage();
						if(textMessage != null) {
							textMessage.what = 42;
							textMessage.obj = bulletinText;
							handler.sendMessage(textMessage);
						}
					} else {
						selectedText = "";
						// order indexes basinList; an order past its end leaves the text empty.
						int order = ((StormItem) stormItems.get(entryIndex)).order;
						if(basinList.size() > order) {
							selectedText = (String) basinList.get(order);
						}
						Message textMessage = handler.obtainMessage();
						if(textMessage != null) {
							textMessage.what = 20;
							textMessage.obj = selectedText;
							handler.sendMessage(textMessage);
						}
					}

					// Track Model mode runs the model lookup for this storm after its dialog is
					// posted.
					if(trackModelOnly) {
						forecastMode = 0;
						findModelTrack = true;
						needsRedraw = true;
					}
					charIndex = 2;
					modelIndex = -1;
				}
			} else {
				charIndex = 2;
				modelIndex = -1;
			}

			// Model lookup: choose the track list from the stormModel preference, find this
			// storm's entry, and replace any earlier kind 5 item with a new one that dispatchDraw
			// draws through drawTrack.
			if(findModelTrack) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String dataString = prefs.getString("stormModel", "Automated Tropical Cyclone Forecast");
				globals = (Globals) context.getApplicationContext();
				// Prefix and keywords choose the list. Automated gives forecastTracks with
				// Ensemble, otherwise modelTracks. University gives one of three lists for Late,
				// Ensemble or neither. South gives one of three lists for Ensemble, -AAL or
				// neither. Any other prefix keeps the list from the last lookup.
				if(dataString.startsWith("Automated")) {
					if(dataString.contains("Ensemble"))
						modelEntries = globals.forecastTracks;
					else
						modelEntries = globals.modelTracks;
				} else {
					if(dataString.startsWith("University")) {
						if(dataString.contains("Late"))
							modelEntries = globals.universityLateTracks;
						else if(dataString.contains("Ensemble"))
							modelEntries = globals.universityEnsembleTracks;
						else
							modelEntries = globals.universityTracks;
					} else {
						if(dataString.startsWith("South")) {
							if(dataString.contains("Ensemble"))
								modelEntries = globals.southEnsembleTracks;
							else if(dataString.contains("-AAL"))
								modelEntries = globals.csvTracks;
							else
								modelEntries = globals.southTracks;
						}
					}
				}

				// dashStr, modelUrl and initStr stay empty unless a matching entry is found.
				String dashStr = "";
				String initStr = "";
				boolean success = false;

				// Kind 3: the advisory id at position modelIndex in stormConditions names the
				// model entry.
				if(trackMode == 3) {
					globals = (Globals) context.getApplicationContext();
					ArrayList tags = globals.stormConditions;
					String tagId = "";
					boolean found = false;
					if(tags != null && tags.size() > 0) {
						// count equals t at each step, so the loop stops at t == modelIndex. A
						// modelIndex of -1, or one past the end, leaves found false.
						int count = 0;
						for(int t = 0; t < tags.size(); t++) {
							tagId = ((ConditionText) tags.get(t)).id;
							if(count == modelIndex) {
								found = true;
								break;
							}
							count++;
						}
					}

					// Codes compare without case. The first match wins, and only a non-empty url
					// counts as success.
					if(found && modelEntries != null && modelEntries.size() > 0) {
						for(int i = 0; i < modelEntries.size(); i++) {
							StationInfo sInfo = (StationInfo) modelEntries.get(i);
							if(sInfo.code.equalsIgnoreCase(tagId)) {
								dashStr = sInfo.points;
								modelUrl = sInfo.url;
								modelKmz = sInfo.url;
								initStr = sInfo.label;

								if(modelKmz != null && modelKmz.length() > 0) {
									success = true;
								}
								break;
							}
						}
					}
				} else {
					// Kind 1: the storm's own stormId, assigned in setStormData, names the model
					// entry.
					if(trackMode == 1 && stormItems != null && stormItems.size() > 0) {
						currentEntry = (StormItem) stormItems.get(entryIndex);
						if(modelEntries != null && modelEntries.size() > 0) {
							for(int i = 0; i < modelEntries.size(); i++) {
								StationInfo sInfo = (StationInfo) modelEntries.get(i);
								if(sInfo.code.equalsIgnoreCase(currentEntry.stormId)) {
									dashStr = sInfo.points;
									modelUrl = sInfo.url;
									modelKmz = sInfo.url;
									initStr = sInfo.label;

									if(modelKmz != null && modelKmz.length() > 0) {
										success = true;
									}
									break;
								}
							}
						}
					}
				}

				if(success) {

					if(stormItems == null) {

						stormItems = new ArrayList();
					}

					// drop any previously added track model entries
					if(stormItems != null && stormItems.size() > 0) {
						// Removing at i shifts the rest left, so i advances only when nothing was
						// removed.
						int i = 0;
						while(i < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(i);
							if(currentEntry.type == 5) {

								stormItems.remove(i);

							} else{
								++i;
							}

						}
					}

					// After this at most one kind 5 item exists. Its location holds the model
					// points string that becomes markerLabel when it is drawn.
					currentEntry = new StormItem();
					currentEntry.type = 5;
					currentEntry.modelUrl = modelUrl;
					currentEntry.modelKmz = modelKmz;
					if(currentEntry.type != 1)
						currentEntry.location = dashStr;

					currentEntry.segmentIndex = 0;
					currentEntry.textIndex = 0;
					// Added to the shared list, so dispatchDraw draws it from the next frame.
					stormItems.add(currentEntry);

					String modelNameStr = "";
					SharedPreferences modelPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					String modelString = modelPrefs.getString("stormModel", "Automated Tropical Cyclone Forecast");
					// Each model family's notice toast appears once per process, tracked by a flag
					// on Globals.
					if(modelString.startsWith("University")) {
						globals = (Globals) context.getApplicationContext();
						if(globals.uwmNoticeShown == false) {
							globals.uwmNoticeShown = true;
							Toast.makeText(context, "University of Wisconsin-Milwaukee Models:\nNot to be used in place of official sources!\nweb.uwm.edu/hurricane-models/models/", Toast.LENGTH_LONG).show();
						}
					}
					if(modelString.startsWith("South")) {
						globals = (Globals) context.getApplicationContext();
						if(globals.sfwmdNoticeShown == false) {
							globals.sfwmdNoticeShown = true;
							Toast.makeText(context, "South Florida Water Management District Models:\nNHC Advisories supersede this product.", Toast.LENGTH_LONG).show();
						}
					}

					// The toast names a four-character model name cut after the last '/': two
					// characters after it for URLs with the first fragment, one for the others.
					// When the third character is '9' the name gets an Invest: prefix. For a last
					// segment "al91x" the name is "al91" and the toast begins "Invest: al91 from
					// ".
					if(needsRedraw) {

						StringBuffer buf = new StringBuffer();
						if(modelUrl.indexOf("aid_public") != -1) {
							int startPos = modelUrl.lastIndexOf("/");
							if(startPos != -1) {
								modelNameStr = modelUrl.substring(startPos + 2, startPos + 6);
							} else {
								initStr = "";
								charIndex = 0;
							}
						} else if(modelUrl.indexOf("uwm.edu") != -1) {
							int startPos = modelUrl.lastIndexOf("/");
							if(startPos != -1) {
								modelNameStr = modelUrl.substring(startPos + 1, startPos + 5);
							} else {
								initStr = "";
								charIndex = 0;
							}
						} else {
							int startPos = modelUrl.lastIndexOf("/");
							if(startPos != -1) {
								modelNameStr = modelUrl.substring(startPos + 1, startPos + 5);
								modelUrl.substring(0, startPos).trim();
							} else {
								initStr = "";
								charIndex = 0;
							}
						}
						if(modelNameStr.charAt(charIndex) == '9') {
							buf.append("Invest: ");
						}
						buf.append(modelNameStr);
						buf.append(" from ");

						if(charIndex == 0 && modelUrl.indexOf(latestMarker) != -1) {
							buf.append("latest ");
						}

						buf.append(initStr);

						Toast.makeText(context, buf.toString(), Toast.LENGTH_LONG).show();
					}

					// Reminds the user to enable track models in settings when tags exist but no
					// track model has been chosen.
					SharedPreferences hurricanePrefs = context.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
					boolean hasModels = hurricanePrefs.getBoolean("bHaveTags", false);
					boolean hasTags = hurricanePrefs.getBoolean("bHaveSelectedTrackModel", false);

					if(hasModels && !hasTags) {
						Toast.makeText(context, "Display Track Models in Settings", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	private DialogInterface.OnDismissListener dismissListener =
		new DialogInterface.OnDismissListener() {
		@Override
		public final void onDismiss(DialogInterface view) {
			// A dismissed dialog no longer holds back another one.
			suppressDialog = false;
		}
	};

	/**
	 * Only stormLabel and loaded are reset here. Every other static keeps its value from earlier
	 * instances until setStormData runs.
	 */
	public StormMapView(Context context, AttributeSet attribs) {
		super(context, attribs);

		this.context = context;

		stormLabel = "";

		loaded = false;

		// Clears the will-not-draw flag so the framework does not skip this view's own drawing.
		setWillNotDraw(false);

	}

	// Strip out any character out of ascii printing range
	static String stripControlChars(String original)
	{
		// Put the text in a Buffer
		StringBuffer textBuf = new StringBuffer(original);
		// For example, "A\tB\n" becomes "AB".
		for (int ii=0; ii<textBuf.length(); )
		{
			char cc = textBuf.charAt(ii);
			// if char isn't in range, delete it, don't increment
			// otherwise, just increment.
			if(cc<' ' || cc>'~')
			{
				textBuf.deleteCharAt(ii);
			}
			else
			{
				ii++;
			}
		}
		return textBuf.toString();
	}

	/**
	 * Builds globals.tags: one DayForecast per advisory in stormConditions whose id matches a
	 * storm item, labelled with its name and id, and records in preferences that tags exist. Runs
	 * at the end of setStormData, after storm ids are assigned.
	 */
	private void buildTagList( )
	{
		globals  = (Globals)context.getApplicationContext();
		final ArrayList< ConditionText>  condTxtList = globals.stormConditions;
		if(condTxtList!=null && condTxtList.size()>0)
		{

			ArrayList<DayForecast> tagList = new ArrayList<DayForecast>();

			// keeps its last value when there are no storm items to check
			boolean inStormList = false;

			for (int ii=0; ii< condTxtList.size(); ii++)
			{
				ConditionText condText = condTxtList.get(ii);

				final String id = condText.id;
				final String name = condText.name;

				DayForecast fc = new DayForecast();
				// Codes shorter than three characters leave fc.type at its default.
				if(condText.code!=null && condText.code.length() >2)
				{
					// Invest codes (third character '9') keep the advisory's own type. Other codes
					// take 1 when a kind 1 item carries the same id, since only kind 1 items are
					// checked.
					if(condText.code.charAt(2)== '9' )
					{
						fc.type = condText.type;
					}
					else
					{
						// take the type of the matching storm item, if any
						for (int jj=0;stormItems!=null&&jj<stormItems.size(); jj++)
						{
							StormItem si = (StormItem)stormItems.get(jj);
							if(si.type ==1 && si.id.equals(id))
							{
								fc.type = si.type;
								break;
							}
						}
					}
				}

				final StringBuffer sb = new StringBuffer();

				// The text "null" counts as no name, so the label reads " (id)". With name Alpha
				// and id AL01 it reads "Alpha (AL01)".
				if(name!=null && name.equals("null")==false && name.length()>0)
				{
					sb.append(name);
				}
				sb. append(" (" ).append( id).append(")");
				fc.label = sb.toString();

				fc.id = id;

				// With no items the flag stays false and no tag is kept.
				if(stormItems!=null && stormItems.size()>0)
				{
					inStormList = false;
					for (int jj=0;jj<stormItems.size(); jj++)
					{
						StormItem si = (StormItem)stormItems.get(jj);

						// Kind 1 items match on id and kind 3 items on stormId. Items of any other
						// kind never match.
						if( si.type ==1 ? si.id.equals(id)
						                : si.type==3 && id.equals(si.stormId) )
						{
							inStormList = true;
							break;
						}
					}
				}

				// only tags that are active in the storm list are kept
				if(inStormList)
				{
					tagList.add( fc);
				}

			} // for any ConditionText objects

			// An empty tag list leaves globals.tags and bHaveTags as they were.
			if(tagList.size()>0)
			{
				// Remember that tags are available
				SharedPreferences sprfs =
					context.getSharedPreferences( "Hurricane_Prefs",
				                                Context.MODE_PRIVATE);
				SharedPreferences.Editor ed= sprfs.edit();
				ed.putBoolean( "bHaveTags", true);
				ed.commit();
				// store the tagList in Globals
				globals = (Globals)context.getApplicationContext();
				globals.tags =  tagList;
			}
		}
	}

	/**
	 * Strokes the model tracks held in markerLabel, one color per tag in the order the tags
	 * appear. When the track_model_tags preference is on, it also boxes each multi-point track's
	 * tag at that track's last point.
	 */
	private void drawTrack(Canvas canvas) {
		//MARK: MODEL TRACK
		Paint fillPaint=new Paint();
		Paint fillPaint2=new Paint();
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		boolean modelTags=prefs.getBoolean("track_model_tags", false);
		String modelPref=prefs.getString("stormModel", "Automated Tropical Cyclone Forecast");
		String modelName=prefs.getString("modelHighlight", "National Hurricane Center");
		String modelTag="";
		boolean fillTag=false;
		int startx=0, starty=0;
		// colorCt counts finished tracks and picks each one's color from a palette of 45. Past 44
		// the paint keeps the last color set.
		int colorCt=-1;
		ArrayList<DayForecast> tagsList=null;
		// When markerLabel is empty there is no track, so the final draw below has no path.
		modelTrackPath=null;
		// Groups are a tag and then two coordinates. "A~-80~25~A~-81~26~B~-70~20" gives track A
		// from (25, -80) to (26, -81) and a one-point track B. A is stroked green when B starts
		// and B red at the end; only A gets a tag box, since fillTag needs a second point.
		if (markerLabel!=null && markerLabel.length()>0) {
			String tokens[];
			StringTokenizer st=new StringTokenizer(markerLabel, "~");
			tokens=new String[st.countTokens()];
			int ct=0, ctLocal=0;
			boolean reverse=false;
			while (st.hasMoreTokens()) {
				tokens[ct++]=st.nextToken();
				tokens[ct-1]=tokens[ct-1].trim();
				// A negative first coordinate means longitude comes before latitude
				if (ct==2 && tokens[ct-1].startsWith("-"))
					reverse=true;
			}
			modelTrackPath=new Path();
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setStrokeWidth(3);
			fillPaint2.setAntiAlias(true);
			fillPaint2.setStyle(Paint.Style.STROKE);
			fillPaint2.setColor(Color.argb(255,0,0,255));
			fillPaint2.setStrokeWidth(3);
			// Stands for no previous tag, so the first group never closes a track.
			String compTag="XXXX";
			// ctLocal moves three tokens per group: the tag, then the two numbers read at ctLocal
			// and ctLocal+1.
			while (ctLocal<tokens.length) {
				if (ctLocal<tokens.length)
					modelTag=tokens[ctLocal];
				ctLocal++;
				int j=0;
				while (j<modelTag.length() && !Character.isDigit(modelTag.charAt(j)))	
					j++;
				// The prefix before the first digit is computed but not applied
				modelTag.substring(0, j);
				// A bad number leaves that coordinate at 0.
				double lon, lat;
				lon=lat=0;
				try {
					if (reverse) {
						lon=Double.parseDouble(tokens[ctLocal]);
						lat=Double.parseDouble(tokens[ctLocal+1]);
					} else {
						lon=Double.parseDouble(tokens[ctLocal+1]);
						lat=Double.parseDouble(tokens[ctLocal]);
					}
				}catch (NumberFormatException e) {}
				LatLng gp=new LatLng(lat, lon);
				ctLocal+=2;
				Point screenPoint=new Point(0,0);
				// Uses the projection dispatchDraw fetched for this frame.
				screenPoint=projection.toScreenLocation(gp);
				int x=screenPoint.x, y=screenPoint.y;
				// Same tag as the previous group: extend the track and remember this point as
				// where its tag goes.
				if (compTag.equals(modelTag)) {
					modelTrackPath.lineTo(x,y);
					startx=x;
					starty=y;
					fillTag=true;
				} else {
					// A new tag ends the previous track: store its tag position if it had two or
					// more points, pick its color and stroke it.
					if (!compTag.equals("XXXX")) {
						colorCt++;
						if (tagsList==null)
							tagsList= new ArrayList<DayForecast>();
						if (fillTag) {
							DayForecast df=new DayForecast();
							df.icon=compTag;
							df.minTemp=startx;
							df.maxTemp=starty;
							tagsList.add(df);
						}
						if (colorCt==0)
							fillPaint.setColor(Color.argb(255, 0, 128, 0));
						else if (colorCt==1)
							fillPaint.setColor(Color.argb(255, 255, 0, 0));
						else if (colorCt==2)
							fillPaint.setColor(Color.argb(255, 255, 255, 0));
						else if (colorCt==3)
							fillPaint.setColor(Color.argb(255, 255, 0, 255));
						else if (colorCt==4)
							fillPaint.setColor(Color.argb(255, 210, 105, 30));
						else if (colorCt==5)
							fillPaint.setColor(Color.argb(255, 160, 82, 45));
						else if (colorCt==6)
							fillPaint.setColor(Color.argb(255, 70, 130, 180));
						else if (colorCt==7)
							fillPaint.setColor(Color.argb(255, 0, 100, 0));
						else if (colorCt==8)
							fillPaint.setColor(Color.argb(255, 255, 165, 0));
						else if (colorCt==9)
							fillPaint.setColor(Color.argb(255, 0, 128, 128));
						else if (colorCt==10)
							fillPaint.setColor(Color.argb(255, 127, 255, 0));
						else if (colorCt==11)
							fillPaint.setColor(Color.argb(255, 0, 0, 128));
						else if (colorCt==12)
							fillPaint.setColor(Color.argb(255, 205, 133, 63));
						else if (colorCt==13)
							fillPaint.setColor(Color.argb(255, 255, 255, 255));
						else if (colorCt==14)
							fillPaint.setColor(Color.argb(255, 112, 128, 144));
						else if (colorCt==15)
							fillPaint.setColor(Color.argb(255, 255, 66, 0));
						else if (colorCt==16)
							fillPaint.setColor(Color.argb(255, 0, 250, 154));
						else if (colorCt==17)
							fillPaint.setColor(Color.argb(255, 139, 0, 0));
						else if (colorCt==18)
							fillPaint.setColor(Color.argb(255, 0, 96, 255));
						else if (colorCt==19)
							fillPaint.setColor(Color.argb(255, 255, 20, 147));
						else if (colorCt==20)
							fillPaint.setColor(Color.argb(255, 222, 184, 135));
						else if (colorCt==21)
							fillPaint.setColor(Color.argb(255, 128, 0, 128));
						else if (colorCt==22)
							fillPaint.setColor(Color.argb(255, 0, 0, 0));
						else if (colorCt==23)
							fillPaint.setColor(Color.argb(255, 189, 183, 107));
						else if (colorCt==24)
							fillPaint.setColor(Color.argb(255, 0, 255, 0));
						else if (colorCt==25)
							fillPaint.setColor(Color.argb(255, 255, 215, 0));
						else if (colorCt==26)
							fillPaint.setColor(Color.argb(255, 75, 75, 75));
						else if (colorCt==27)
							fillPaint.setColor(Color.argb(255, 221, 160, 221));
						else if (colorCt==28)
							fillPaint.setColor(Color.argb(255, 240, 128, 128));
						else if (colorCt==29)
							fillPaint.setColor(Color.argb(255, 238, 232, 170));
						else if (colorCt==30)
							fillPaint.setColor(Color.argb(255, 192, 192, 192));
						else if (colorCt==31)
							fillPaint.setColor(Color.argb(255, 165, 42, 42));
						else if (colorCt==32)
							fillPaint.setColor(Color.argb(255, 30, 144, 255));
						else if (colorCt==33)
							fillPaint.setColor(Color.argb(255, 175, 238, 238));
						else if (colorCt==34)
							fillPaint.setColor(Color.argb(255, 255, 99, 71));
						else if (colorCt==35)
							fillPaint.setColor(Color.argb(255, 75, 0, 130));
						else if (colorCt==36)
							fillPaint.setColor(Color.argb(255, 153, 102, 204));
						else if (colorCt==37)
							fillPaint.setColor(Color.argb(255, 64, 224, 208));
						else if (colorCt==38)
							fillPaint.setColor(Color.argb(255, 184, 134, 11));
						else if (colorCt==39)
							fillPaint.setColor(Color.argb(255, 97, 64, 81));
						else if (colorCt==40)
							fillPaint.setColor(Color.argb(255, 0, 61, 0));
						else if (colorCt==41)
							fillPaint.setColor(Color.argb(255, 186, 0, 0));
						else if (colorCt==42)
							fillPaint.setColor(Color.argb(255, 191, 255, 0));
						else if (colorCt==43)
							fillPaint.setColor(Color.argb(255, 42, 42, 42));
						else if (colorCt==44)
							fillPaint.setColor(Color.argb(255, 0, 0, 255));
						// The previous track must be drawn before modelTrackPath is replaced, or its
						// points are lost.
						if (modelTrackPath!=null)
							canvas.drawPath(modelTrackPath, fillPaint);
						modelTrackPath=new Path();
						fillTag=false;
					}
					// Each track starts with moveTo at its first point.
					modelTrackPath.moveTo(x, y);
				}
				// The tag of this group becomes the one the next group is compared with.
				compTag=modelTag;
			}
		}
		if (tagsList==null)
			tagsList= new ArrayList<DayForecast>();
		// The last track's tag is stored only if it had two or more points.
		if (fillTag) {
			DayForecast df=new DayForecast();
			df.icon=modelTag;
			df.minTemp=startx;
			df.maxTemp=starty;
			tagsList.add(df);
		}
		// The last track takes the next palette color.
		colorCt+=1;
		if (colorCt==0)
			fillPaint.setColor(Color.argb(255, 0, 128, 0));
		else if (colorCt==1)
			fillPaint.setColor(Color.argb(255, 255, 0, 0));
		else if (colorCt==2)
			fillPaint.setColor(Color.argb(255, 255, 255, 0));
		else if (colorCt==3)
			fillPaint.setColor(Color.argb(255, 255, 0, 255));
		else if (colorCt==4)
			fillPaint.setColor(Color.argb(255, 210, 105, 30));
		else if (colorCt==5)
			fillPaint.setColor(Color.argb(255, 160, 82, 45));
		else if (colorCt==6)
			fillPaint.setColor(Color.argb(255, 70, 130, 180));
		else if (colorCt==7)
			fillPaint.setColor(Color.argb(255, 0, 100, 0));
		else if (colorCt==8)
			fillPaint.setColor(Color.argb(255, 255, 165, 0));
		else if (colorCt==9)
			fillPaint.setColor(Color.argb(255, 0, 128, 128));
		else if (colorCt==10)
			fillPaint.setColor(Color.argb(255, 127, 255, 0));
		else if (colorCt==11)
			fillPaint.setColor(Color.argb(255, 0, 0, 128));
		else if (colorCt==12)
			fillPaint.setColor(Color.argb(255, 205, 133, 63));
		else if (colorCt==13)
			fillPaint.setColor(Color.argb(255, 255, 255, 255));
		else if (colorCt==14)
			fillPaint.setColor(Color.argb(255, 112, 128, 144));
		else if (colorCt==15)
			fillPaint.setColor(Color.argb(255, 255, 66, 0));
		else if (colorCt==16)
			fillPaint.setColor(Color.argb(255, 0, 250, 154));
		else if (colorCt==17)
			fillPaint.setColor(Color.argb(255, 139, 0, 0));
		else if (colorCt==18)
			fillPaint.setColor(Color.argb(255, 0, 96, 255));
		else if (colorCt==19)
			fillPaint.setColor(Color.argb(255, 255, 20, 147));
		else if (colorCt==20)
			fillPaint.setColor(Color.argb(255, 222, 184, 135));
		else if (colorCt==21)
			fillPaint.setColor(Color.argb(255, 128, 0, 128));
		else if (colorCt==22)
			fillPaint.setColor(Color.argb(255, 0, 0, 0));
		else if (colorCt==23)
			fillPaint.setColor(Color.argb(255, 189, 183, 107));
		else if (colorCt==24)
			fillPaint.setColor(Color.argb(255, 0, 255, 0));
		else if (colorCt==25)
			fillPaint.setColor(Color.argb(255, 255, 215, 0));
		else if (colorCt==26)
			fillPaint.setColor(Color.argb(255, 75, 75, 75));
		else if (colorCt==27)
			fillPaint.setColor(Color.argb(255, 221, 160, 221));
		else if (colorCt==28)
			fillPaint.setColor(Color.argb(255, 240, 128, 128));
		else if (colorCt==29)
			fillPaint.setColor(Color.argb(255, 238, 232, 170));
		else if (colorCt==30)
			fillPaint.setColor(Color.argb(255, 192, 192, 192));
		else if (colorCt==31)
			fillPaint.setColor(Color.argb(255, 165, 42, 42));
		else if (colorCt==32)
			fillPaint.setColor(Color.argb(255, 30, 144, 255));
		else if (colorCt==33)
			fillPaint.setColor(Color.argb(255, 175, 238, 238));
		else if (colorCt==34)
			fillPaint.setColor(Color.argb(255, 255, 99, 71));
		else if (colorCt==35)
			fillPaint.setColor(Color.argb(255, 75, 0, 130));
		else if (colorCt==36)
			fillPaint.setColor(Color.argb(255, 153, 102, 204));
		else if (colorCt==37)
			fillPaint.setColor(Color.argb(255, 64, 224, 208));
		else if (colorCt==38)
			fillPaint.setColor(Color.argb(255, 184, 134, 11));
		else if (colorCt==39)
			fillPaint.setColor(Color.argb(255, 97, 64, 81));
		else if (colorCt==40)
			fillPaint.setColor(Color.argb(255, 0, 61, 0));
		else if (colorCt==41)
			fillPaint.setColor(Color.argb(255, 186, 0, 0));
		else if (colorCt==42)
			fillPaint.setColor(Color.argb(255, 191, 255, 0));
		else if (colorCt==43)
			fillPaint.setColor(Color.argb(255, 42, 42, 42));
		else if (colorCt==44)
			fillPaint.setColor(Color.argb(255, 0, 0, 255));
		// With an empty markerLabel, modelTrackPath is null and nothing is stroked.
		if (modelTrackPath!=null)
			canvas.drawPath(modelTrackPath, fillPaint);			
		if (modelTags) {
			Paint boxPaint=new Paint();
			boxPaint.setColor(Color.LTGRAY);
			Paint textPaint=new Paint();
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(14);
			textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			if (tagsList!=null && tagsList.size()>0) {
				 for (int y=0; y<tagsList.size(); y++) {
					 DayForecast d=tagsList.get(y);
					 d.icon=d.icon.trim();
					 // Box of 50 by 15 px placed 3 px left of and 12 px above the point, with the
					 // text baseline at the point. A tag at (200, 300) gets the box (197,
					 // 288)-(247, 303).
					 int left=d.minTemp-3, top=d.maxTemp-12, right=left+50, bottom=top+15;
					 String tag=d.icon;
					 canvas.drawRect(new Rect(left,top,right,bottom), boxPaint);
					 canvas.drawText(tag, d.minTemp, d.maxTemp, textPaint);
				 }
			}
		}
	}

   // Collects each placemark's style name and its non-zero coordinate values, joined by '~'.
   static void parseStyleUrls(byte[] data) {
      // Each call with non-empty data adds exactly one string to mergedLines, even when no style
      // is found.
      StringBuffer buffer = new StringBuffer();
      if(data != null && data.length > 0) {
         String kml = new String(data);
         int pos = 0;
         while(true) {
            pos = kml.indexOf("<styleUrl>", pos);
            if(pos == -1) {
               break;
            }

            // The name runs from just after "<styleUrl>" (10 characters) to the next '<'.
            int end = kml.indexOf("<", pos + 1);
            if(end != -1) {
               // style name without its leading '#'
               buffer.append(kml.substring(pos + 10, end).substring(1).trim());
               buffer.append("~");
               // The coordinates are the first block after this style, even if that block belongs
               // to a later placemark.
               int coordStart = kml.indexOf("<coordinates>", pos);
               if(coordStart != -1) {
                  int coordEnd = kml.indexOf("</coordinates>", coordStart + 1);
                  // 13 is the length of "<coordinates>".
                  coordStart += 13;
                  String coords = kml.substring(coordStart, coordEnd).trim();
                  // Splitting on commas and spaces flattens each lon,lat,alt triple, and values
                  // equal to "0" are dropped.
                  // "<styleUrl>#TWR</styleUrl>...<coordinates>-80.1,25.2,0
                  // -80.3,25.5,0</coordinates>" adds "TWR~-80.1~25.2~-80.3~25.5~", the segment
                  // form dispatchDraw draws.
                  StringTokenizer tokenizer = new StringTokenizer(coords, ", ");
                  while(tokenizer.hasMoreTokens()) {
                     String value = tokenizer.nextToken().trim();
                     if(!value.equals("0")) {
                        buffer.append(value);
                        buffer.append("~");
                     }
                  }
               }
            }

            // Moves past this tag so that the next search finds the following one.
            pos += 10;
         }

         if(mergedLines == null) {
            mergedLines = new ArrayList();
         }

         mergedLines.add(buffer.toString());
         return;
      }
   }

   // Reads field lengths from the 32-byte header entries, then keeps the last field of each record.
   static void parseDiscussionTable(byte[] data) {
      // A carriage return followed by a space. Records are taken to begin right after its carriage
      // return.
      String headerEnd = new String(new byte[]{13, 32});
      new String(new byte[]{0, 67});
      int[] fieldLengths;
      String value = "";
      if(data != null && data.length > 0) {
         String text = new String(data);
         text.length();
         // Field descriptors are 32 bytes each and start at offset 32, and a field's length byte
         // sits 16 bytes into its descriptor. Reading from 48 in steps of 32 therefore takes one
         // length per field up to the header length, the little-endian 16-bit value at offset 8.
         int pos = 48;
         int headerLength = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
         fieldLengths = new int[headerLength / 32];

         // The record count is the little-endian 32-bit value at offset 4.
         int recordCount = (data[4] & 0xFF) | (data[5] & 0xFF) << 8 | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24;
         int field = 0;
         int fieldCount = 0;
         // Reads one length byte per 32-byte descriptor until the header length is reached.
         while(pos < headerLength) {
            fieldLengths[field] = data[pos] & 0xFF;
            fieldCount++;
            pos += 32;
            field++;
         }

         int recordsStart = text.indexOf(headerEnd);
         int offset;
         if(recordsStart != -1) {
            offset = recordsStart + 1;
         } else {
            offset = 0;
         }

         int record = 0;
         // The fields of each record are cut in order, but only the last field's trimmed text is
         // kept. With field lengths 3 and 5, the record " abcXYZ  " gives "XYZ", since its first
         // byte is skipped.
         while(offset < text.length() && record < recordCount) {
            for(int f = 0; f < fieldCount; f++) {
               // The flag byte that opens every record is skipped before its first field is cut.
               if(f == 0) {
                  offset++;
               }

               String fieldText = text.substring(offset, fieldLengths[f] + offset);
               offset += fieldLengths[f];
               value = fieldText.trim();
            }

            record++;
            if(discussionLines == null) {
               discussionLines = new ArrayList();
            }

            discussionLines.add(value);
         }
      }
   }

   @Override
   public final void onMapReady(GoogleMap googleMap) {
      // Registers the tap handler and a camera listener, then forwards to the callback given to
      // getMapAsync.
      this.map = googleMap;
      this.map.setOnMapClickListener(this.mapClickListener);

      // Each camera move invalidates the view, so the overlays are reprojected along with the map.
      this.map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
         @Override
         public final void onCameraMove() {
            StormMapView.this.invalidate();
         }
      });
      OnMapReadyCallback callback = this.mapReadyListener;
      if(callback != null) {
         callback.onMapReady(this.map);
      }
   }

   @Override
   public final void getMapAsync(OnMapReadyCallback mapCallback) {
      // Stored before this instance is registered, so the forward at the end of onMapReady
      // finds it.
      this.mapReadyListener = mapCallback;
      // This view registers itself, so its onMapReady runs first and then calls the stored
      // callback.
      super.getMapAsync(this);
   }

   /**
    * Resets the shared state, then rebuilds track polygons, cone points and storm ids from the
    * given lists. It waits in two loops, so it returns only after the discussion fetcher signals
    * (when enabled) and globals.entriesReady is set.
    */
   public final void setStormData(ArrayList stormItems, ArrayList trackList, ArrayList coneList, ArrayList stormList, ArrayList advisoryList, ArrayList basinList) {
      // Clearing clickPending lets the next tap pass the debounce.
      clickPending = false;
      hasPendingReload = true;
      failed = false;
      // Arms the one-time toast of selectedCoast and the deferred reload in dispatchDraw.
      toastPending = true;
      reloadFrames = 0;
      stormCount = 0;
      coneCount = 0;
      // Parsed overlays from earlier loads are dropped here. areas and tracks belong to this
      // instance; labelNames and mergedLines are shared by all instances.
      this.areas = null;
      this.tracks = null;
      labelNames = null;
      mergedLines = null;
      lastModel = "";
      selectedIndex = -1;
      needsRedraw = false;
      suppressDialog = false;
      showAll = false;
      PreferenceManager.getDefaultSharedPreferences(this.context).getString("stormModel", "Automated Tropical Cyclone Forecast");
      // Old entries are first set to -1, so no storm keeps its overlays if the table is not
      // replaced below.
      if(colorTable != null && colorTable.length > 0) {
         for(int i = 0; i < colorTable.length; i++) {
            colorTable[i] = -1;
         }
      }

      // A non-empty stormList replaces the table with one entry per storm, all -1, and sizes
      // pointDrawn to match. StormItem.order indexes both.
      if(stormList != null && stormList.size() > 0) {
         int size = stormList.size();
         colorTable = new int[size];

         for(int i = 0; i < size; i++) {
            colorTable[i] = -1;
         }

         this.pointDrawn = new boolean[size];

         for(int i = 0; i < size; i++) {
            this.pointDrawn[i] = false;
         }
      }

      this.dataLoaded = false;
      this.selectedTrack = 0;
      overlayReady = false;
      pendingCount = 0;
      this.coastNames = new String[8];
      // The caller's lists are stored by reference, so the parse methods' later additions to
      // stormItems also land in the caller's list.
      StormMapView.trackList = trackList;
      StormMapView.coneList = coneList;
      StormMapView.stormItems = stormItems;
      StormMapView.stormList = stormList;
      StormMapView.advisoryList = advisoryList;
      StormMapView.basinList = basinList;
      conePath = "";
      secondaryKmzUrl = "";
      basin = "";
      advisoryTime = "";
      this.pendingTracks2 = new ArrayList();
      // This local value shadows the static currentCoast.
      int currentCoast = this.context.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).getInt("current_coast", 0);
      this.coastIndex = 0;
      this.globals = (Globals) this.context.getApplicationContext();
      String[] coasts = this.globals.outlookTexts;
      if(coasts != null) {
         selectedCoast = "";
         int[] coastFlags = this.globals.basinFlags;
         // Each coast's outlook is shown once. A non-empty text whose basinFlags entry is 0
         // becomes selectedCoast and the flag turns to 1, so later calls leave selectedCoast
         // empty. Coasts above 2 never match.
         if(currentCoast == 0) {
            if(!coasts[0].equals("") && coastFlags[0] == 0) {
               coastFlags[0] = 1;
               selectedCoast = coasts[0];
            }
         } else if(currentCoast == 1) {
            if(!coasts[1].equals("") && coastFlags[1] == 0) {
               coastFlags[1] = 1;
               selectedCoast = coasts[1];
            }
         } else if(currentCoast == 2 && !coasts[2].equals("") && coastFlags[2] == 0) {
            coastFlags[2] = 1;
            selectedCoast = coasts[2];
         }

         this.globals.basinFlags = coastFlags;
      }

      // Each trackList entry's points string holds longitude~latitude pairs;
      // "-80~25~-81~26~-79~27" becomes three LatLng points. An entry with a bad number is dropped
      // entirely, because the add sits inside the try.
      if(StormMapView.trackList != null && StormMapView.trackList.size() > 0) {
         this.conePolygons = new ArrayList();
         trackPolygons = new ArrayList();

         for(int i = 0; i < StormMapView.trackList.size(); i++) {
            this.currentTrackSlot = new ForecastSlot();
            this.currentTrackSlot = (ForecastSlot) StormMapView.trackList.get(i);
            String name = this.currentTrackSlot.points;
            if(name != null && name.length() > 0) {
               StringTokenizer tokenizer = new StringTokenizer(name, "~");
               int countTokens = tokenizer.countTokens();
               String[] tokens = new String[countTokens];
               int n = 0;
               while(tokenizer.hasMoreTokens()) {
                  tokens[n] = tokenizer.nextToken();
                  n++;
               }

               // tokens hold longitude/latitude pairs
               this.currentTrack = new LatLng[countTokens / 2];
               int tokenIndex = 0;
               int pointIndex = 0;

               try {
                  while(tokenIndex < countTokens) {
                     double lng = Double.parseDouble(tokens[tokenIndex]);
                     double lat = Double.parseDouble(tokens[tokenIndex + 1]);
                     LatLng point = new LatLng(lat, lng);
                     if(pointIndex < this.currentTrack.length) {
                        this.currentTrack[pointIndex] = point;
                     }

                     tokenIndex += 2;
                     pointIndex++;
                  }

                  this.conePolygons.add(this.currentTrack);
               } catch (NumberFormatException ex) {
               }
            }
         }
      }

      // Only the first pair of each coneList entry is read, giving one center per entry at the
      // same index.
      if(StormMapView.coneList != null && StormMapView.coneList.size() > 0) {
         this.conePoints = new LatLng[StormMapView.coneList.size()];

         for(int i = 0; i < StormMapView.coneList.size(); i++) {
            this.currentCone = new ForecastSlot();
            this.currentCone = (ForecastSlot) StormMapView.coneList.get(i);
            String name = this.currentCone.points;
            if(name != null && name.length() > 0) {
               StringTokenizer tokenizer = new StringTokenizer(name, "~");
               String[] tokens = new String[tokenizer.countTokens()];
               int n = 0;
               while(tokenizer.hasMoreTokens()) {
                  tokens[n] = tokenizer.nextToken();
                  n++;
               }

               try {
                  double lng = Double.parseDouble(tokens[0]);
                  double lat = Double.parseDouble(tokens[1]);
                  LatLng point = new LatLng(lat, lng);
                  this.conePoints[i] = point;
               } catch (NumberFormatException ex) {
               }
            }
         }
      }

      // With show_discussion on, the discussion is fetched and waited for, then posted for the
      // information dialog.
      if(this.context.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).getBoolean("show_discussion", false)) {
         discussionReady = false;
         this.discussionThread = new DiscussionFetcher();
         this.discussionThread.start();

         while(!discussionReady) {
            Thread.yield();
         }

         Message msg = this.handler.obtainMessage();
         if(msg != null) {
            msg.what = 42;
            msg.obj = discussionText;
            this.handler.sendMessage(msg);
         }
      }

      // Requests a frame so the rebuilt cones and centers are drawn.
      this.invalidate();

      this.globals = (Globals) this.context.getApplicationContext();
      // Read here for the invest matching, and read again after globals.entriesReady is set.
      forecastStorms = this.globals.stormEntries;
      new ArrayList();
      this.globals = (Globals) this.context.getApplicationContext();
      ArrayList conditions = this.globals.stormConditions;
      // Assign invest ids (third character '9') to the nearest storm within 300 km.
      if(conditions != null && conditions.size() > 0 && forecastStorms != null && forecastStorms.size() > 0) {
         double minDistance = 0.0;
         int nearestIndex = 0;
         double stormLon = 0.0;
         double stormLat = 0.0;
         double conditionLon = 0.0;
         double conditionLat = 0.0;

         for(int i = 0; i < conditions.size(); i++) {
            ConditionText condition = (ConditionText) conditions.get(i);
            // Only ids whose third character is '9' and that have a position are matched here, and
            // only against storms of type 3.
            if(condition.id.charAt(2) == '9' && condition.location != null && StormMapView.stormItems != null && StormMapView.stormItems.size() > 0) {
               minDistance = 99999.0;

               for(int j = 0; j < StormMapView.stormItems.size(); j++) {
                  StormItem item = (StormItem) StormMapView.stormItems.get(j);
                  if(item.type == 3) {
                     // Positions follow the same rule as the tap handler: a first field starting
                     // with '-' is the longitude; otherwise the first field is the latitude.
                     if(item.coordinates != null && item.coordinates.length() > 0 && !item.coordinates.equals("null")) {
                        StringTokenizer tokenizer = new StringTokenizer(item.coordinates, "~");
                        String[] tokens = new String[tokenizer.countTokens()];
                        int n = 0;
                        while(tokenizer.hasMoreTokens()) {
                           tokens[n] = tokenizer.nextToken();
                           tokens[n] = tokens[n].trim();
                           n++;
                        }

                        try {
                           if(tokens[0].charAt(0) == '-') {
                              stormLon = Double.parseDouble(tokens[0]);
                              stormLat = Double.parseDouble(tokens[1]);
                           } else {
                              stormLat = Double.parseDouble(tokens[0]);
                              stormLon = Double.parseDouble(tokens[1]);
                           }
                        } catch (NumberFormatException ex) {
                        }
                     }

                     if(condition.location != null && condition.location.length() > 0 && !condition.location.equals("null")) {
                        StringTokenizer tokenizer = new StringTokenizer(condition.location, "~");
                        String[] tokens = new String[tokenizer.countTokens()];
                        int n = 0;
                        while(tokenizer.hasMoreTokens()) {
                           tokens[n] = tokenizer.nextToken();
                           tokens[n] = tokens[n].trim();
                           n++;
                        }

                        try {
                           if(tokens[0].charAt(0) == '-') {
                              conditionLon = Double.parseDouble(tokens[0]);
                              conditionLat = Double.parseDouble(tokens[1]);
                           } else {
                              conditionLat = Double.parseDouble(tokens[0]);
                              conditionLon = Double.parseDouble(tokens[1]);
                           }
                        } catch (NumberFormatException ex) {
                        }
                     }

                     // great-circle distance in km
                     double latRadB = Math.toRadians(stormLat);
                     stormLat = Math.toRadians(stormLat - conditionLat);
                     stormLon = Math.toRadians(stormLon - conditionLon);
                     double latRadA = Math.toRadians(conditionLat);
                     double halfLat = stormLat / 2.0;
                     double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
                     double halfLon = stormLon / 2.0;
                     double distance = Math.asin(Math.sqrt(sinLat
                           + Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(latRadA) * Math.cos(latRadB))) * 2.0
                           * 6372.8;
                     if(distance < minDistance) {
                        nearestIndex = j;
                        minDistance = distance;
                     }
                  }
               }

               // The nearest kind 3 item takes this id only within 300 km, and a later id can take
               // the same item.
               if(minDistance < 300.0) {
                  StormItem item = (StormItem) StormMapView.stormItems.get(nearestIndex);
                  item.stormId = condition.id;
                  StormMapView.stormItems.set(nearestIndex, item);
               }
            }
         }
      }

      // Give each storm the id of the nearest advisory in its own basin, within 500 km.
      if(StormMapView.stormItems != null && StormMapView.stormItems.size() > 0) {
         String nearestId = "";
         int found = 0;
         double distance = 0.0;
         double conditionLat = 0.0;
         double conditionLon = 0.0;
         double stormLat = 0.0;
         double stormLon = 0.0;

         for(int i = 0; i < StormMapView.stormItems.size(); i++) {
            StormItem item = (StormItem) StormMapView.stormItems.get(i);
            // Only kinds 1 and 3 that have a position get an advisory id.
            if((item.type == 3 || item.type == 1) && item.coordinates != null) {
               String position = item.coordinates;
               StringTokenizer tokenizer = new StringTokenizer(position, "~");
               String[] tokens = new String[tokenizer.countTokens()];
               int n = 0;
               while(tokenizer.hasMoreTokens()) {
                  tokens[n] = tokenizer.nextToken();
                  n++;
               }

               try {
                  String latText;
                  if(tokens[0].charAt(0) == '-') {
                     stormLon = Double.parseDouble(tokens[0]);
                     latText = tokens[1];
                  } else {
                     stormLon = Double.parseDouble(tokens[1]);
                     latText = tokens[0];
                  }

                  stormLat = Double.parseDouble(latText);
               } catch (NumberFormatException ex) {
               }

               new ArrayList();
               this.globals = (Globals) this.context.getApplicationContext();
               conditions = this.globals.stormConditions;
               double bestDistance;
               if(conditions != null && conditions.size() > 0) {
                  // A fresh search runs for each item, and an advisory with no location counts as
                  // 99999 km.
                  found = 0;
                  bestDistance = 99999.0;

                  for(int j = 0; j < conditions.size(); j++) {
                     ConditionText condition = (ConditionText) conditions.get(j);
                     String headline = condition.id;
                     String areaDesc = condition.location;
                     distance = 99999.0;
                     if(areaDesc != null) {
                        if(areaDesc.length() > 0) {
                           StringTokenizer areaTokenizer = new StringTokenizer(areaDesc, "~");
                           String[] areaTokens = new String[areaTokenizer.countTokens()];
                           int m = 0;
                           while(areaTokenizer.hasMoreTokens()) {
                              areaTokens[m] = areaTokenizer.nextToken();
                              m++;
                           }

                           try {
                              String latText;
                              if(areaTokens[0].charAt(0) == '-') {
                                 conditionLon = Double.parseDouble(areaTokens[0]);
                                 latText = areaTokens[1];
                              } else {
                                 conditionLon = Double.parseDouble(areaTokens[1]);
                                 latText = areaTokens[0];
                              }

                              conditionLat = Double.parseDouble(latText);
                           } catch (NumberFormatException ex) {
                           }

                           // great-circle distance in km
                           double latRadA = Math.toRadians(conditionLat);
                           conditionLat = Math.toRadians(stormLat - conditionLat);
                           conditionLon = Math.toRadians(stormLon - conditionLon);
                           double latRadB = Math.toRadians(stormLat);
                           double halfLat = conditionLat / 2.0;
                           double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
                           double halfLon = conditionLon / 2.0;
                           distance = Math.asin(Math.sqrt(sinLat
                                 + Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(latRadA) * Math.cos(latRadB)))
                                 * 2.0 * 6372.8;
                        }
                     }

                     // on a tie, an id whose third character is '0' is kept
                     if(distance <= bestDistance && !(distance == bestDistance && headline.charAt(2) != '0')) {
                        nearestId = headline;
                        bestDistance = distance;
                        found = 1;
                     }
                  }
               } else {
                  bestDistance = 99999.0;
               }

               // An id is accepted only when it carries the prefix of the storm's own basin. A
               // storm whose basin is none of these three never receives an id.
               if(found != 0 && bestDistance < 500.0 && (item.basin.equals("EAST_PACIFIC") ? nearestId.startsWith("EP")
                     : item.basin.equals("ATLANTIC") ? nearestId.startsWith("AL")
                     : item.basin.equals("CENTRAL_PACIFIC") && nearestId.startsWith("CP"))) {
                  item.stormId = nearestId;
                  StormMapView.stormItems.set(i, item);
               }
            }
         }
      }

      // Polls every 100 ms until globals.entriesReady is set. Interruptions are ignored and polling
      // continues.
      while(!this.globals.entriesReady) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException ex) {
         }
      }

      // Read again after the wait so the list used below is the one present once globals.entriesReady is
      // set.
      forecastStorms = this.globals.stormEntries;
      // Mark the forecast storm nearest (within 400 km) to each invest advisory.
      if(conditions != null && conditions.size() > 0 && forecastStorms != null && forecastStorms.size() > 0) {
         new ArrayList();
         this.globals = (Globals) this.context.getApplicationContext();
         ArrayList latestConditions = this.globals.stormConditions;
         int nearestIndex = 0;
         double distance = 0.0;
         double detailLon = 0.0;
         double detailLat = 0.0;
         double conditionLon = 0.0;
         WeatherDetails nearest = null;
         double conditionLat = 0.0;

         // Only invest advisories (third character '9') are matched here.
         for(int i = 0; i < latestConditions.size(); i++) {
            ConditionText condition = (ConditionText) latestConditions.get(i);
            String headline = condition.id;
            String areaDesc = condition.location;
            if(headline.charAt(2) == '9') {
               double minDistance = 99999.0;

               for(int j = 0; j < forecastStorms.size(); j++) {
                  WeatherDetails detail = (WeatherDetails) forecastStorms.get(j);
                  // Only forecast points (kind 3) take part.
                  if(detail.kind == 3) {
                     distance = 99999.0;
                     if(detail.position != null && detail.position.length() > 0) {
                        StringTokenizer tokenizer = new StringTokenizer(detail.position, "~");
                        String[] tokens = new String[tokenizer.countTokens()];
                        int n = 0;
                        while(tokenizer.hasMoreTokens()) {
                           tokens[n] = tokenizer.nextToken();
                           tokens[n] = tokens[n].trim();
                           n++;
                        }

                        try {
                           if(tokens[0].charAt(0) == '-') {
                              detailLon = Double.parseDouble(tokens[0]);
                              detailLat = Double.parseDouble(tokens[1]);
                           } else {
                              detailLat = Double.parseDouble(tokens[0]);
                              detailLon = Double.parseDouble(tokens[1]);
                           }
                        } catch (NumberFormatException ex) {
                        }

                        if(areaDesc != null && areaDesc.length() > 0) {
                           StringTokenizer areaTokenizer = new StringTokenizer(areaDesc, "~");
                           String[] areaTokens = new String[areaTokenizer.countTokens()];
                           int m = 0;
                           while(areaTokenizer.hasMoreTokens()) {
                              areaTokens[m] = areaTokenizer.nextToken();
                              areaTokens[m] = areaTokens[m].trim();
                              m++;
                           }

                           try {
                              if(areaTokens[0].charAt(0) == '-') {
                                 conditionLon = Double.parseDouble(areaTokens[0]);
                                 conditionLat = Double.parseDouble(areaTokens[1]);
                              } else {
                                 conditionLat = Double.parseDouble(areaTokens[0]);
                                 conditionLon = Double.parseDouble(areaTokens[1]);
                              }
                           } catch (NumberFormatException ex) {
                           }

                           // great-circle distance in km
                           double latRadB = Math.toRadians(detailLat);
                           // As above, the detail latitude is converted before it is overwritten
                           // with the difference.
                           detailLat = Math.toRadians(detailLat - conditionLat);
                           detailLon = Math.toRadians(detailLon - conditionLon);
                           double latRadA = Math.toRadians(conditionLat);
                           double halfLat = detailLat / 2.0;
                           double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
                           double halfLon = detailLon / 2.0;
                           distance = Math.asin(Math.sqrt(sinLat
                                 + Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(latRadA) * Math.cos(latRadB)))
                                 * 2.0 * 6372.8;
                        }
                     }

                     // nearest keeps the closest kind 3 forecast point found across the whole
                     // list.
                     if(distance < minDistance) {
                        nearestIndex = j;
                        minDistance = distance;
                        nearest = detail;
                     }
                  }
               }

               if(minDistance < 400.0) {
                  // conditionIndex receives the index of the matching advisory in stormConditions.
                  nearest.conditionIndex = i;
                  forecastStorms.set(nearestIndex, nearest);
               }
            }
         }
      }

      // Runs last because it matches advisory ids against the stormIds assigned above.
      this.buildTagList();
   }

	/**
	 * Adds one LatLng[] to areas for each <styleUrl> followed by a <coordinates> block, pairing
	 * the flattened longitude and latitude values. Parsing stops at the first style with no block
	 * after it. "-80,25,0 -81,26,0" gives two points; a bad or unpaired last value ends that
	 * polygon and leaves its later slots null.
	 */
	final void parseStyleCoordinates(byte[] data)
	{
		if(data == null || data.length <= 0)
			return;
		String dataStr = new String(data);
		int index = 0; 			// position of the current style
		int s_index = 0;		// start of coordinates
		int e_index = 0;		// end of coordinates
		while(true)
		{
			index = dataStr.indexOf("<styleUrl>", index);
			if(index == -1)
				break;
			// find start of coordinates
			s_index = dataStr.indexOf("<coordinates>", index);
			if(s_index == -1)
				break;
			// find end of coordinates
			e_index = dataStr.indexOf("</coordinates>", s_index+1);
			// get coordinates string and parse
			ArrayList coordArray = new ArrayList();		
			// 13 skips "<coordinates>".
			String chars = dataStr.substring(s_index+13, e_index).trim();
			LatLng[] latLngs = null;
			StringTokenizer tokens = new StringTokenizer(chars, ", ");
			String[] strTokens = new String[tokens.countTokens()];
			while(tokens.hasMoreTokens())
			{
				String cur_tok = tokens.nextToken().trim();
				// Values equal to "0" are dropped before pairing.
				if(!cur_tok.equals("0"))
				coordArray.add(cur_tok);
			}
			// parse longitude/latitude pairs
			int numValues = coordArray.size();	
			int j = 0;
			latLngs = new LatLng[numValues/2];
			for(int i = 0; i < numValues;)
			{
				try
				{
				double lon = Double.parseDouble((String)coordArray.get(i++)); 
				String str_lat = "";
				if(i < coordArray.size())
					str_lat = (String)coordArray.get(i++);
				double lat = Double.parseDouble(str_lat);
				LatLng coord = new LatLng(lat, lon);
				latLngs[j] = coord;
				j++;
				}
				catch(NumberFormatException nfe2)
				{
					break;
				}	
			}
			// add next set of coordinates
			if(areas == null)
				areas = new ArrayList();
			areas.add(latLngs);
			// Advancing one character moves the search past this style, so two styles before one
			// block both take that block.
			index++;
		}
	}

	/**
	 * Reads one storm archive's .kml. It decides from the Title cell whether the file is a best
	 * track, then records each placemark's style name, first position and dialog text. The names
	 * go to labelNames and the texts to descriptions, with one new kind 2 item per text; all
	 * positions go to tracks as one LatLng[].
	 */
	final void parseStormKml(byte[] data)
	{
		int index = 0; 			// position of the current Placemark
		boolean haveWindVal = false;
		boolean haveGustVal = false;
		String stormVal = "";	// parsed style name
		String windVal = "";	// parsed max wind speed
		String gustVal = "";	// parsed wind gust speed
		ArrayList locStrs = new ArrayList();
		ArrayList pos_strings = new ArrayList(); // all storm positions
		ArrayList names = new ArrayList(); // all style names
		int s_index = 0;		// start of coordinates (component)
		int e_index = 0;		// end of coordinates (component)
		String lon = "";		// current longitude
		String lat = "";		// current latitude
		ArrayList values = new ArrayList();		
		ArrayList arr_details = new ArrayList();
		// style codes and their replacements for best-track files
		String[] codeS = new String[] {"pt", "cat5", "db", "cat3", "ss", "lo", "cat4", "cat2", "ts", "cat1", "ex", "tc", "wv", "td", "sd"};
		String[] codeE = new String[] {"ex_nhemi", "cat5_nhemi", "ex_nhemi", "cat3_nhemi", "ts_nhemi",
										"ex_nhemi", "cat4_nhemi", "cat2_nhemi", "ts_nhemi", "cat1_nhemi",
										"ex_nhemi", "ex_nhemi", "ex_nhemi", "td_nhemi", "ex_nhemi"};
		// Starts at the current date; on the table path, each change of day name advances it by
		// one day.
		Calendar calendar = Calendar.getInstance();
	
		boolean forecast = false; // true only for a best-track file
		String current_date = "";	// day of the previous table entry
		if(data != null && data.length > 0)
		{
			String dataStr = new String(data);
			index = dataStr.indexOf("<B>Title:");
			if(index != -1)
			{
				int end   = dataStr.indexOf("</TD>", index);
				if(end != -1)
				{
					// Skips 13 characters from the start of "<B>Title:", then looks for the two
					// phrases. A title with neither keeps forecast false.
					String str = dataStr.substring(index + 13, end);
					if(str.indexOf("Forecast Track") != -1)
						forecast = false;
					else
						if(str.indexOf("Best Track") != -1)
							forecast = true;
				} 
			}
			index = 0;				
			while(true)
			{
				// each Placemark represents one storm data item
				index = dataStr.indexOf("<Placemark", index);
				if(index == -1)
					break;
				// find style name
				int styleIndex = dataStr.indexOf("<styleUrl", index);
				if(styleIndex != -1)
				{
					// The style text runs from the '>' after "<styleUrl" to the next '<'.
					int end = dataStr.indexOf("<", styleIndex+1);
					if(end != -1)
					{
						int temps_index = dataStr.indexOf(">", styleIndex);
						if(temps_index != -1)
							stormVal = dataStr.substring(temps_index+1, end);
						// skip styles starting with #72 or #120
						if(stormVal.startsWith("#72") || stormVal.startsWith("#120"))
						{
							// A skipped placemark adds no name, position or text.
							index++;
							continue;
						}
						if(forecast == true)
						{
							// map best-track style codes to their _nhemi names
							for(int i=0; i < 15; i++)
								if(stormVal.substring(1).equals(codeS[i]))
								{
									stormVal = codeE[i];
									break;
								}
						}
						else
							stormVal = stormVal.substring(1); // remove # prefix
						names.add(stormVal);
						// find coordinates
						s_index = dataStr.indexOf("<coordinates", end);
						if(s_index != -1)
						{
							// found coordinates
							s_index += 12;
							// skip to the first digit or minus sign
							char ch = 'a';
							while(true)
							{
								ch = dataStr.charAt(s_index);
								if(ch == '-' || Character.isDigit(ch))
									break;
								s_index++;
							}
							// Longitude ends at the first comma and latitude at the second, so a
							// position is recorded only when an altitude follows.
							e_index = dataStr.indexOf(",", s_index);
							if(e_index != -1)
							{
								// read longitude
								StringBuffer line = new StringBuffer();
								lon = dataStr.substring(s_index, e_index).trim();
								values.add(lon);
								line.append(lon);
								line.append("~");
								s_index = e_index + 1;
								// read latitude
								e_index = dataStr.indexOf(",", s_index);
								if(e_index != -1)
								{
									lat = dataStr.substring(s_index, e_index).trim();
									values.add(lat);
									line.append(lat);
									pos_strings.add(line.toString());
									// Best track text has the form "type name~Location: lat N, lon
									// W~Wind: x MPH  Pressure: y mb~dtg~". Each tag is searched
									// forward from the coordinates.
									if(forecast == true)
									{
										StringBuffer detail = new StringBuffer();	
										String type = "";
										StringBuffer sz = new StringBuffer();
										// find storm type; the details are read only when it is present
										int tagIndex = dataStr.indexOf("<stormType>", s_index);
										if(tagIndex != -1)
										{
											end = dataStr.indexOf(">", tagIndex+1);
											if(end != -1)
											{
												// An empty tag, with '<' right after '>', adds
												// nothing.
												if(dataStr.charAt(end+1) != '<')
												{
													int t_end = dataStr.indexOf("<", end+1);
													if(t_end != -1)
													{
														type = dataStr.substring(end+1, t_end);
														sz.append(type + " ");
													}												
												}
											}
											type = "";
											// find storm name
											tagIndex = dataStr.indexOf("<stormName>", s_index);
											if(tagIndex != -1)
											{
												end = dataStr.indexOf(">", tagIndex+1);
												if(end != -1)
												{
													if(dataStr.charAt(end+1) != '<')
													{
														int t_end = dataStr.indexOf("<", end+1);
														if(t_end != -1)
														{
															type = dataStr.substring(end+1, t_end);
															sz.append(type);
														}												
													}
												}
											}
											detail.append(sz.toString());
											detail.append("~");
											StringBuffer location = new StringBuffer();
											location.append(lat);
											// Whole degrees gain ".0" and the longitude loses its
											// first character: lat "25" and lon "-80.5" read
											// "Location: 25.0 N, 80.5 W".
											if(lat.indexOf('.') == -1)
												location.append(".0");
											location.append(" N, ");
											location.append(lon.substring(1));
											if(lon.indexOf('.') == -1)
												location.append(".0");
											location.append(" W");
											detail.append("Location: ");
											detail.append(location.toString());
											detail.append("~");
											String wind = "";
											// find wind speed
											tagIndex = dataStr.indexOf("<intensityMPH>", s_index);
											if(tagIndex != -1)
											{
												end = dataStr.indexOf('<', tagIndex+1);
												if(end != -1)
												{
													detail.append("Wind: ");
													// 14 is the length of "<intensityMPH>"; the 17 and 5
													// below skip "<minSeaLevelPres>" and "<dtg>".
													wind = dataStr.substring(tagIndex + 14, end);
													detail.append(wind.toString());
													detail.append(" MPH");
												}
											}
											// find pressure
											tagIndex = dataStr.indexOf("<minSeaLevelPres>", s_index);
											if(tagIndex != -1)
											{
												end = dataStr.indexOf('<', tagIndex+1);
												if(end != -1)
												{		
													detail.append("  Pressure: ");
													wind = dataStr.substring(tagIndex + 17, end);
													detail.append(wind.toString());
													detail.append(" mb");
													detail.append("~");
												}
											}
											// find date
											tagIndex = dataStr.indexOf("<dtg>", s_index);
											if(tagIndex != -1)
											{
												end = dataStr.indexOf('<', tagIndex+1);
												if(end != -1)
												{
													wind = dataStr.substring(tagIndex + 5, end);
													detail.append(wind.toString());
													detail.append("~");
												}
											}
				
											arr_details.add(detail.toString());
										}
									}
									else
									{
										StringBuffer detail = new StringBuffer();	
										String wind = "";
										// get storm name from extended data
										int index2 = dataStr.indexOf("name=\"storm\"", s_index);
										if(index2 != -1)
										{
											index2 = dataStr.indexOf("<value>", index2);
											if(index2 != -1)
											{
												end = dataStr.indexOf('<', index2+1);
												wind = dataStr.substring(index2 + 7, end);
												detail.append(wind.toString());
												detail.append("~");
											}
											// get location from extended data
											index2 = dataStr.indexOf("name=\"location\"", s_index);
											if(index2 != -1)
											{
												index2 = dataStr.indexOf("<value>", index2);
												if(index2 != -1)
												{
													end = dataStr.indexOf('<', index2+1);
													detail.append("Location: ");
													wind = dataStr.substring(index2 + 7, end);
													detail.append(wind.toString());
													detail.append("~");
												}
											}
											// get wind from extended data
											haveWindVal = false;
											index2 = dataStr.indexOf("name=\"maxWnd\"", s_index);
											if(index2 != -1)
											{
												index2 = dataStr.indexOf("<value>", index2);
												if(index2 != -1)
												{
													end = dataStr.indexOf('<', index2+1);
													windVal = dataStr.substring(index2 + 7, end);
													haveWindVal = true;
												}

											}
											// get gust from extended data, the value between parentheses
											haveGustVal = false;
											int gustName = dataStr.indexOf("name=\"wndGust\"", s_index);
											if(gustName != -1)
											{
												index2 = dataStr.indexOf("<value>", gustName);
												if(index2 != -1)
												{
													end = dataStr.indexOf('<', index2+1);
													// The gust is the text inside the first parentheses
													// after the name; for example, a value "45 (50)"
													// gives "50".
													int startGust = dataStr.indexOf('(', gustName);
													if(startGust != -1)
													{
														int endGust = dataStr.indexOf(')', gustName);
														if(endGust != -1)
															gustVal = dataStr.substring(startGust+1, endGust);
													}
													haveGustVal = true;
												}
											}
											if(haveWindVal == true)
											{
												detail.append("Wind: ");
												detail.append(windVal);
												if(haveGustVal == true)
												{
													detail.append("   Gust: ");
													detail.append(gustVal);
												}
												detail.append("~");
											}
											index2 = dataStr.indexOf("name=\"fulldateLbl\"", s_index);
											if(index2 != -1)
											{
												index2 = dataStr.indexOf("<value>", index2);
												if(index2 != -1)
												{
													end = dataStr.indexOf('<', index2+1);
													wind = dataStr.substring(index2 + 7, end);
													detail.append(wind.toString());
												}
											}
											arr_details.add(detail.toString());
										}
										else
										{
											// otherwise read the details from the description table
											if(index != -1)
											{
												int detailIndex = dataStr.indexOf("<table", index);
												if(detailIndex != -1)
												{
													StringBuffer sz = new StringBuffer();
													StringBuffer dayTime = new StringBuffer();
													// look for bold item
													int boldIndex = dataStr.indexOf("<b>", detailIndex);
													
													if(boldIndex != -1)
													{
														// get title (up to paren)
														int paren = dataStr.indexOf("(", boldIndex);
														if(paren != -1)
														{
															String t = dataStr.substring(boldIndex + 3, paren).trim();
															sz.append(t);
															sz.append("~");
															// extract location
															int locIndex = dataStr.indexOf("Location:", boldIndex);
															if(locIndex != -1)
															{
																int locEnd = dataStr.indexOf("<", locIndex);
																if(locEnd != -1)
																{
																	t = dataStr.substring(locIndex, locEnd).trim();
																	sz.append(t);
																	sz.append("~");
																	// find wind
																	int windIndex = dataStr.indexOf("Maximum Wind", boldIndex);
																	if(windIndex != -1)
																	{
																		// wind speed between parentheses
																		int windS = dataStr.indexOf("(", windIndex);
																		if(windS != -1)
																		{
																			int windE = dataStr.indexOf(")", windIndex);
																			if(windE != -1)
																			{
																				sz.append("Wind: ");
																				t = dataStr.substring(windS+1, windE).trim();
																				sz.append(t);
																			}
																		}
																		// gust speed between parentheses
																		int gustIndex = dataStr.indexOf("Wind Gusts", boldIndex);
																		if(gustIndex != -1)
																		{
																			int gustS = dataStr.indexOf("(", gustIndex);
																			if(gustS != -1)
																			{
																				int gustE = dataStr.indexOf(")", gustIndex);
																				if(gustE != -1)
																				{
																					sz.append("   Gusts: ");
																					t = dataStr.substring(gustS+1, gustE).trim();
																					sz.append(t);
																					sz.append("~");
																				}
																			}
																			// find valid at
																			int validIndex = dataStr.indexOf("Valid at", boldIndex);
																			if(validIndex != -1)
																			{
																				// Without a comma, the day stays the previous
																				// entry's.
																				String day = current_date;
																				int vDayIndex = dataStr.indexOf(",", validIndex);
																				if(vDayIndex != -1)
																				{
																					// text up to the comma (not used)
																					dataStr.substring(validIndex + 9, vDayIndex).trim();
																				}
																				// valid time text
																				vDayIndex = dataStr.indexOf("<", validIndex);
																				if(vDayIndex != -1)
																				{
																					String t1 = dataStr.substring(validIndex + 9, vDayIndex).trim();
																					sz.append(t1);
																					sz.append("~");
																					// the day is the word just before the comma
																					vDayIndex = dataStr.indexOf(",", validIndex);
																					if(vDayIndex != -1)
																					{
																						int spaceIndex = vDayIndex;
																						for(; spaceIndex > 0; spaceIndex--)
																							if(dataStr.charAt(spaceIndex) == ' ')
																								break;
																						// The day is the word just before the comma.
																						day = dataStr.substring(spaceIndex, vDayIndex).trim();
																						// step back over the whitespace and the word before it
																						for(spaceIndex--; spaceIndex > 0; spaceIndex--)
																							if(!Character.isWhitespace(dataStr.charAt(spaceIndex)))
																								break;
																						for(; spaceIndex > 0; spaceIndex--) 
																							if(Character.isWhitespace(dataStr.charAt(spaceIndex)))
																								break;
																						// new day?
																						if(!current_date.equals(""))
																							if(!day.equals(current_date))
																							{
																								// day changed: advance the calendar
																								calendar.add(Calendar.DAY_OF_MONTH, 1);
																							}

																						// The calendar starts today and moves forward one
																						// day each time the day word differs from the
																						// previous entry's. Days Mon, Mon, Tue advance it
																						// once.
																						switch(calendar.get(Calendar.DAY_OF_WEEK))
																						{
																						case Calendar.MONDAY:
																							dayTime.append("Mon ");
																							break;
																						case Calendar.TUESDAY:
																							dayTime.append("Tue ");
																							break;
																						case Calendar.WEDNESDAY:
																							dayTime.append("Wed ");
																							break;
																						case Calendar.THURSDAY:
																							dayTime.append("Thur ");
																							break;
																						case Calendar.FRIDAY:
																							dayTime.append("Fri ");
																							break;
																						case Calendar.SATURDAY:
																							dayTime.append("Sat ");
																							break;
																						case Calendar.SUNDAY:
																							dayTime.append("Sun ");
																							break;
																						}
																						
																						dayTime.append(dataStr.substring(validIndex + 9, spaceIndex).trim());
																					}
																				}
																				arr_details.add(sz.toString());
																				current_date = day;
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				index++;				// skip "Placemark"
			}
			// set style names
			String[] out = null;
			// labelNames and descriptions each gain a row only when this file produced names or
			// texts.
			if(names.size() > 0)
			{
				out = new String[names.size()];
				for(int i = 0; i < names.size(); i++)
					out[i] = (String)names.get(i);
				if(labelNames == null)
					labelNames = new ArrayList();
				labelNames.add(out);
			}
	
			// set positions
			String[] positions = null;
			if(pos_strings.size() > 0)
			{
				positions = new String[pos_strings.size()];
				for(int i = 0; i < pos_strings.size(); i++)
					positions[i] = (String)pos_strings.get(i);
			}
			// set description for location
			int count = 0;
			out = null;
			if(arr_details.size() > 0)
			{
				out = new String[arr_details.size()];
				for(int i = 0; i < arr_details.size(); i++)
					out[i] = (String)arr_details.get(i);
				if(descriptions == null)
					descriptions = new ArrayList();
				descriptions.add(out);
			}
			if(out != null)
				if(out.length > 0)
					count = out.length;
	
			// add one storm item per description
			for(int i = 0; i < count; i++)
			{
				currentEntry = new StormItem();
				currentEntry.type = 2;
				currentEntry.coordinates = positions[i];				// longitude~latitude
				currentEntry.textIndex = i;
				if(descriptions != null)
					if(descriptions.size() > 0)
					{
						// Items are created only when this call added a descriptions row, so the
						// last row is always this file's.
						int si = descriptions.size()-1;
						currentEntry.descriptionSet = si;				// index of the description array
					}
				stormItems.add(currentEntry);
			}
			int numValues = values.size();	
			int j = 0;
			// Values pair as longitude, then latitude.
			LatLng[] latLngs = new LatLng[values.size()/2];
			// a value that fails to parse keeps the previous one
			double longitude = 0.0;
			double latitude = 0.0;
			for(int i = 0; i < numValues;)
			{
				try
				{
					longitude = Double.parseDouble((String)values.get(i));
					latitude = Double.parseDouble((String)values.get(i + 1));
				}
				catch (NumberFormatException nfe2)
				{
				}
				LatLng coord = new LatLng(latitude, longitude);
				latLngs[j] = coord;
				i += 2;
				j++;
			}
			if(tracks == null)
				tracks = new ArrayList();
			// Exactly one tracks entry is added per call with data, even when it is empty.
			tracks.add(latLngs);
			lastTrackIndex = tracks.size()-1;
		}
	}

	  /**
	   * Reads the forecast points table (the 5day_pts .dbf entry). For each fixed-width record
	   * with a numeric position it builds a dialog text and an icon name, then appends a
	   * descriptions row, a tracks polygon, a labelNames row and one kind 2 item per position.
	   */
	  final void parseStormData(byte[] data){
		    // discern the two characters that denote an end of line
		  	byte[] eol = {(byte) 0x0D, (byte) 0x20};
		  	String nextLine = new String(eol);

			// widths of the fixed-size fields of a record
			int[] fieldLengths = new int[30]; 
			
			ArrayList dataIndexesHere = new ArrayList();
			ArrayList longitudes = new ArrayList();
			
			if ((data != null) && (data.length > 0)){
				String str = new String(data);			
				
				// the field widths start at index 48 and repeat every 32 characters
				int i = 48;
				// up to the header length, the little-endian 16-bit value at index 8
				int headerLength = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
								
				// number of records, the little-endian 32-bit value at index 4
				int recordCount = (data[4] & 0xFF) | (data[5] & 0xFF) << 8 | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24;
				
				int headingsHere = 0;
				int h = 0;
				while ((i < headerLength) && (h < fieldLengths.length)){
					headingsHere++;
					// The width is the byte's unsigned value, not a digit.
					fieldLengths[h] = data[i] & 0xFF;
					i += 32;
					h++;
				}
				
				// records start after the end of line
				int init = str.indexOf(nextLine);
				if (init != -1)
					init = init + 1;
				else
					init = 0;
					
				int byteLen = str.length();
				 
				// holds the fields of the current record
				ArrayList one_entry = new ArrayList();
				double wspd = 0, wgst = 0;
				ArrayList descList = null;

				// A record whose position fails to parse still counts toward recordCount.
				for (int counter = 0; (init < byteLen) && (counter < recordCount); counter++){
					one_entry.clear();
					
					// Since the fields are fixed-size, jump through
					// them using their widths
					for (int j = 0; j < headingsHere; j++){
						// The flag byte that opens every record is skipped before its first field;
						// a field's padding spaces are trimmed afterwards.
						if (j == 0)
							init++;
						// A field that runs past the end of the data stops the record, and the
						// check below then ends the whole read.
						if (fieldLengths[j] + init > byteLen)
							break;
						String one_item = str.substring(init, fieldLengths[j] + init);
						init += fieldLengths[j];
						one_entry.add(one_item.trim());
					}
					
					// A short record, or one with fewer than 18 fields, ends the read, since
					// fields up to 17 are used.
					if ((one_entry.size() < headingsHere) || (one_entry.size() < 18))
						break;
					
					// Fields used: 13 name, 8 latitude, 9 longitude, 10 wind, 7 gust, 6 appended
					// last, 15 type.
					String name_str = (String) one_entry.get(13);
					
					// Latitude String
					String lat_str = (String) one_entry.get(8); 
					
					// Longitude String
					String lon_str = (String) one_entry.get(9);
					// a record without a readable position is left out
					try{
						Double.parseDouble(lat_str);
						Double.parseDouble(lon_str);
					}
					catch(NumberFormatException nfe){
						continue;
					}
					longitudes.add(lon_str + "~" + lat_str);
					
					String wind_str = (String) one_entry.get(10);
					String gust_str = (String) one_entry.get(7);
					String sig_str = (String) one_entry.get(17);
					StringBuffer dataAdded = new StringBuffer();
					
					dataAdded.append(name_str);
					dataAdded.append("~Location: ").append(lat_str);
							
					if (lat_str.indexOf('.') == -1)
						dataAdded.append(".0");
					
					// The longitude loses its first character: lat "25.1" and lon "-79" read
					// "Location: 25.1 N, 79.0 W".
					dataAdded.append(" N, ").append(lon_str.length() > 0 ? lon_str.substring(1) : lon_str);
					if (lon_str.indexOf('.') == -1)
						dataAdded.append(".0");						
					
					dataAdded.append(" W~Wind: ");
					
					// A blank or bad number counts as 0.
					wspd = 0;
					wgst = 0;
					try{
						wspd =  Double.parseDouble(wind_str);
					}
					catch(NumberFormatException nfe){
					}
					try{
						wgst = Double.parseDouble(gust_str);
					}
					catch(NumberFormatException nfe){
					}
					
					// knots to mph, cut to two decimals
					wspd *= 1.15;								
					// Cut, not rounded: 65 knots becomes 74.75 mph and prints "74.75".
					String nextWind = Double.toString(wspd);
					int val = nextWind.indexOf('.');
					if ((val != -1) && (nextWind.length() > val + 2))
						nextWind = nextWind.substring(0, val + 3);
					
					dataAdded.append(nextWind);
					dataAdded.append("   Gust: ");

					wgst *= 1.15;
					String nextGust = Double.toString(wgst);
					val = nextGust.indexOf('.');
					if ((val != -1) && (nextGust.length() > val + 2))
						nextGust = nextGust.substring(0, val + 3);
					
					dataAdded.append(nextGust);
					dataAdded.append("~");
					dataAdded.append((String) one_entry.get(6));
					if (descList == null)
						descList = new ArrayList();
					descList.add(dataAdded.toString());
					
					String black_circle_white = "m_point";
					String red_drt = "h_point";
					String white_circle_red = "s_point";
					String black_drt_red = "d_point";
					
					String type_str = (String) one_entry.get(15);
					// initialize storm_item_type
					String storm_item_type = "";
					
					// Tropical cyclone icons by mph: over 110 m_point, over 73 h_point, 39 or more
					// s_point, below that d_point. Post-tropical: over 73 xh_point, 39 or more
					// xs_point, below that xd_point. 65 knots (74.75 mph) gives h_point, and other
					// types get no icon name.
					if (type_str.equals("Tropical Cyclone")){
						if (wspd > 110) // a major hurricane
							storm_item_type = black_circle_white;
						else if (wspd > 73) // a hurricane
							storm_item_type = red_drt;
						else if (wspd >= 39) // at or above 39 mph
							storm_item_type = white_circle_red;
						else if (wspd < 39) // at or below 38 mph
							storm_item_type = black_drt_red;
					}
					else if (type_str.equals("Post-Tropical Cyclone")){
						final String ex_hur = "xh_point";
						final String xs_point = "xs_point";
						final String xd_point = "xd_point";
						
						if (wspd > 73) // a hurricane
							storm_item_type = ex_hur;
						else if (wspd >= 39) // at or above 39 mph
							storm_item_type = xs_point;							
						else if (wspd < 39) // at or below 38 mph
							storm_item_type = xd_point;
					}

					if (storm_item_type.length() > 0)
						dataIndexesHere.add(storm_item_type);

				}
					
				// descriptions is created even when this file adds no row.
				if (descriptions == null)
					descriptions = new ArrayList();
				
				int listSize;
				if ((descList != null) && (descList.size() > 0)){
					listSize = descList.size();
					String[] allDescs = new String[listSize]; 
					for (int t = 0; t < listSize; t++)
						allDescs[t] = (String) descList.get(t);
					descriptions.add((String[]) allDescs);
				}
				else
					listSize = 0;
				
				String[] longsLats;
				if (longitudes.size() > 0){
					listSize = longitudes.size();
					longsLats = new String[listSize];
					for (int s = 0; s < listSize; s++)
						longsLats[s] = (String) longitudes.get(s);
				}
				else
					longsLats = null;

				if (tracks == null)
					tracks = new ArrayList();
				
				// Both lists gain one entry per record kept, so listSize is that count either
				// way. It is 0 when there are no records.
				LatLng[] track = new LatLng[listSize];
				String lat_string = "";
				// Initialize longitudes as double
				double lon = 0.0;
				// Initialize latitudes as double
				double lat = 0.0;
				String lon_string = "";
				// Positions are split at '~' back into longitude and latitude; a bad value keeps
				// the previous one.
				for (int t = 0; t < listSize; t++){
					String this_lon_lat = (String) longitudes.get(t);

					int loc = this_lon_lat.indexOf('~'); 
					if (loc != -1){
						lon_string = this_lon_lat.substring(0, loc);
						lat_string = this_lon_lat.substring(loc + 1);
					}
					
					try{
						lon = Double.parseDouble(lon_string);
						lat = Double.parseDouble(lat_string);
					}
					catch(NumberFormatException nfe){
					}

					track[t] = new LatLng(lat, lon);
				}
				tracks.add((LatLng[]) track);
				lastTrackIndex = tracks.size() - 1;
				
				if (labelNames == null)
					labelNames = new ArrayList();
				
				if (dataIndexesHere.size() > 0){
					int indexersLen = dataIndexesHere.size();													
					String[] indexers = new String[indexersLen];
					for (int t = 0; t < indexersLen; t++)
						indexers[t] = (String) dataIndexesHere.get(t);
					labelNames.add((String[]) indexers);						
				}
									
				// One kind 2 item per kept record. Its textIndex m matches its place in the
				// descriptions row just added.
				int itemCount = longitudes.size();
				for (int m = 0; m < itemCount; m++){
					this.currentItem = new StormItem();
					StormItem item = this.currentItem;
					item.type = 2;
					item.coordinates = longsLats[m];
					// the index to the longitudes list not the stormItems list
					item.textIndex = m;												
					if ((descriptions != null) && (descriptions.size() > 0))
						this.currentItem.descriptionSet = descriptions.size() - 1;													
					stormItems.add(this.currentItem);
				}								
			}
	}

  /**
   * Draws the map, then the overlays on top in stormItems order: cones for kind 0, center icons
   * for kind 3, the selected storm's lines, areas, tracks and icons for kind 1, and model tracks
   * for kind 5, followed by label boxes from globals.labels. It ends by invalidating, so it runs
   * again on the next frame.
   */
  @Override
  public void dispatchDraw(Canvas canvas) {
    // The map is drawn first so that the overlays appear above it.
    super.dispatchDraw(canvas);

    canvas.save();
    // Before onMapReady there is no projection; nothing is drawn and no next frame is requested.
    if (map != null) projection = map.getProjection();
    if (projection != null) {

      // If reload is pending, wait a few frames to rule out multiple calls
      if (hasPendingReload) {
        reloadFrames++;
        // The reload fires on the 13th frame after setStormData.
        if (reloadFrames > 12) {
          hasPendingReload = false;

          // Set reload flag
          globals = ((Globals) context.getApplicationContext());
          globals.reloadPending = true;

          // Get the shared items
          sharedList = globals.shared;

          // Check to see if we need to reset the activity's globals object
          if (sharedList == null) {
            globals = ((Globals) context.getApplicationContext());
          }
        }
      }

      // If a toast message is pending, wait several frames to ensure the map has been drawn
      if (toastPending) {
        ++stormCount;
        // The toast shows on the 41st frame.
        if (stormCount > 40) {
          toastPending = false;

          // Present the message in a toast
          if (selectedCoast != null && !selectedCoast.equals(""))
            Toast.makeText(context, selectedCoast, Toast.LENGTH_SHORT).show();
        }
      }

      // Paths and paints are rebuilt on every frame.
      stormPath = null;
      fillPaint = null;
      trackPath = segmentPath = areaPath = null;
      modelTrackPath = null;
      extraPath = null;
      areaPaint = trackPaint = segmentPaint = conePaint = null;
      textPaint = markerPaint = extraPaint = null;

      // Set up array to keep track of cones drawn
      if (conePolygons != null) {
        // The drawn flags start fresh each frame, so each line and area is drawn once per frame.
        trackDrawn = new boolean[conePolygons.size()];
        for (int i = 0; i < trackDrawn.length; ++i) trackDrawn[i] = false;
      }

      // Set up array to keep track of polygons drawn
      if (areas != null) {
        areaDrawn = new boolean[areas.size()];
        for (int i = 0; i < areaDrawn.length; ++i) areaDrawn[i] = false;
      }

      // Set up array to keep track of text drawn
      if (mergedLines != null) {
        textDrawn = new boolean[mergedLines.size()];
        for (int i = 0; i < textDrawn.length; ++i) textDrawn[i] = false;
      }

      originPoint = new Point(0, 0);
      offsetPoint = new Point(0, 0);

      int coneCount = ((stormItems != null && stormItems.size() > 0)? stormItems.size(): 0);

      // Initialize variables
      centerIcon = null;
      int coneIndex = 0;
      int centerIndex = 0;
      int x = 0, y = 0;

      // Draw storms
      for (int stormIndex = 0; stormItems != null && stormIndex < stormItems.size(); ++stormIndex) {

        // Get next entry
        currentEntry = (StormItem) stormItems.get(stormIndex);
        // order ties an item to its colorTable and pointDrawn slots.
        int colorIndex = currentEntry.order;

        currentIndex = currentEntry.entryIndex;

        // Draw track entry
        if (currentEntry.type == 0) {

          // Reset path
          stormPath = new Path();

          // Draw the cones
          if (conePolygons != null && conePolygons.size() > 0) {
            // Kind 0 items fill cones from conePolygons in turn, one per item, wrapping to the
            // first cone after the last.
            int nextConeIndex = coneIndex + 1;

            // Placement is accumulative, so we have to stop it
            if (coneIndex >= conePolygons.size()) coneIndex = 0;

            // Get next cone
            if (coneIndex < conePolygons.size()) {
              currentTrack = (LatLng[]) conePolygons.get(coneIndex);
            }

            // Draw polygonal overlay
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);

            // Set transparency
            int intensity;
            // Color by formation chance: below 40 yellow, 40 to 60 orange, above 60 red, all at
            // alpha 120. A chance of 50 gives orange.
            if (forecastStorms != null && forecastStorms.size() > 0 && currentIndex < forecastStorms.size()) {
              WeatherDetails details = (WeatherDetails) forecastStorms.get(currentIndex);
              intensity = details.chance;
            } else {
              intensity = 0;
            }

            // Lower intensities should be more faded, for now
            if (intensity < 40)
              fillPaint.setARGB(120, 255, 255, 0);
            else if (intensity >= 40 && intensity <= 60)
              fillPaint.setARGB(120, 255, 140, 0);
            else if (intensity > 60)
              fillPaint.setARGB(120, 255, 0, 0);
            fillPaint.setStyle(Paint.Style.FILL);

            // Compute cone polygon
            originPoint = new Point(0, 0);

            // Iterate through cone coordinates
            for (int pointIndex = 0; pointIndex < currentTrack.length; pointIndex++) {
              Point point = projection.toScreenLocation(currentTrack[pointIndex]);
              x = point.x;
              y = point.y;

              // Don't joint the first point
              if (pointIndex == 0)
                stormPath.moveTo(x, y);
              else
                stormPath.lineTo(x, y);
            }

            // Draw the cone
            canvas.drawPath(stormPath, fillPaint);

            //  Mark the cone as drawn
            if (coneIndex < trackDrawn.length)
              trackDrawn[coneIndex] = true;

            coneIndex = nextConeIndex;
          }

        } else if (currentEntry.type == 3) {
          // Kind 3 items draw conePoints in turn, one per item, with a red, orange or yellow icon
          // by the same chance ranges.
          String symbolName = "";

          // Draw the center points
          if (conePoints != null && conePoints.length > 0) {

            // Do we have a hashtable yet?
            if (iconCache == null) {
              // Created lazily on the first frame that needs an icon.
              iconCache = new Hashtable();
            }

            // Get image
            Point point = new Point(0, 0);
            Paint symbolPaint = new Paint();

            // Draw center point
            int nextCenterIndex = centerIndex + 1;

            // Don't advance marker beyond the current track's length
            if (centerIndex >= conePoints.length) centerIndex = 0;

            if (centerIndex < conePoints.length) point = projection.toScreenLocation(conePoints[centerIndex]);
            if (point != null) {
              x = point.x;
              y = point.y;
            }

            // Get the point to draw
            int intensity;
            if (forecastStorms != null && forecastStorms.size() > 0 && currentIndex < forecastStorms.size()) {
              WeatherDetails details = (WeatherDetails) forecastStorms.get(currentIndex);
              intensity = details.chance;
            } else {
              intensity = 0;
            }

            // Determine point color
            if (intensity > 60)
              symbolName = "red_point";
            else if (intensity >= 40 && intensity <= 60)
              symbolName = "orange_point";
            else if (intensity < 40)
              symbolName = "yellow_point";

            // Use specific drawable
            StringBuffer iconResource = new StringBuffer();
            iconResource.append("com.dalroria.android.hurricane:drawable/");
            iconResource.append(symbolName);

            // The full name "package:drawable/name" resolves without a default type or package.
            int drawableId = context.getResources().getIdentifier(iconResource.toString(), null, null);

            // Do we have the icon in the hashtable?
            if (iconCache.containsKey(symbolName)) {
              pointIcon = (Bitmap) iconCache.get(symbolName);

            } else {
              pointIcon = BitmapFactory.decodeResource(context.getResources(), drawableId);

              // Add to cache
              if (pointIcon != null)
                iconCache.put(symbolName, pointIcon);
            }

            if (pointIcon != null) {
              // The icon is centered on the point.
              canvas.drawBitmap(pointIcon, (float) x - (pointIcon.getWidth() / 2),
                      (float) y - (pointIcon.getHeight() / 2), symbolPaint);
            }

            centerIndex = nextCenterIndex;
          }

        } else if (currentEntry.type == 1) {

          // Show image depending on preferences setting
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

          // Which model?
          String modelType = preferences.getString("stormTracking", "Combined");

          // Also created here, because the label loop below reads it even when no kind 3 item came
          // first.
          if (iconCache == null) {
            iconCache = new Hashtable();
          }

          // Kind 1, a storm. Its title picks the storm icon below.
          String statusText = currentEntry.title;

          // Overlays are drawn only for the storm marked in colorTable by a tap, whose entry
          // equals its own index.
          if (colorIndex >= 0 && colorIndex < colorTable.length && colorIndex == colorTable[colorIndex]) {
            if (pointDrawn != null && colorIndex >= 0 && colorIndex < pointDrawn.length)
              pointDrawn[colorIndex] = true;

            originPoint = new Point(0, 0);
            offsetPoint = new Point(0, 0);

            // Watch and warning lines
            if (mergedLines != null && mergedLines.size() > 0) {

              // Every merged line is drawn for the marked storm, whichever load produced it.
              for (int ml = 0; ml < mergedLines.size(); ++ml) {
                if (ml >= textDrawn.length || !textDrawn[ml]) {
                  String mergedLine = (String) mergedLines.get(ml);

                  // Each merged line holds segments: a type token, then longitude and latitude
                  // pairs up to the next token starting with T or H.
                  // "TWR~-80~25~-81~26~HWA~-70~20~-71~21~" strokes a purple 3 px line through two
                  // points and then a light purple 8 px one.
                  StringTokenizer tokenizer = new StringTokenizer(mergedLine, "~");

                  int entrySize = tokenizer.countTokens();
                  String[] tokens = new String[entrySize];

                  int tokenIndex = 0;
                  while (tokenizer.hasMoreTokens()) {
                    tokens[tokenIndex] = tokenizer.nextToken();
                    tokenIndex++;
                  }

                  // Iterate through all segments
                  int tokIndex = 0;
                  while (tokIndex < entrySize) {
                    String token = tokens[tokIndex];

                    // Initialize segment paint
                    segmentPaint = new Paint();
                    // Colors: TWR purple and TWA green-yellow, both 3 px; HWA light purple and HWR
                    // red, both 8 px. Other tokens keep the default black hairline.
                    segmentPaint.setAntiAlias(true);
                    segmentPaint.setStyle(Paint.Style.STROKE);

                    // TS Warning
                    if (token.equals("TWR")) {
                      segmentPaint.setColor(Color.argb(255, 102, 0, 204));
                      segmentPaint.setStrokeWidth(3);

                      // TS Watch
                    } else if (token.equals("TWA")) {
                      segmentPaint.setColor(Color.argb(255, 166, 255, 0));
                      segmentPaint.setStrokeWidth(3);

                      // Hurricane Watch
                    } else if (token.equals("HWA")) {
                      segmentPaint.setColor(Color.argb(255, 215, 175, 235));
                      segmentPaint.setStrokeWidth(8);

                      // Hurricane Warning
                    } else if (token.equals("HWR")) {
                      segmentPaint.setColor(Color.argb(255, 255, 0, 0));
                      segmentPaint.setStrokeWidth(8);
                    }

                    ArrayList<LatLng> fillPoints = new ArrayList<LatLng>();
                    tokIndex++;

                    double latitude = 0, longitude = 0;

                    // Coordinate pairs, up to the next segment type
                    while (tokIndex < entrySize && !(tokens[tokIndex].startsWith("T") || tokens[tokIndex].startsWith("H"))) {
                      try {
                        if (tokIndex < tokens.length) // Longitude
                          longitude = Double.parseDouble(tokens[tokIndex]);
                        if (tokIndex + 1 < tokens.length) // Latitude
                          latitude = Double.parseDouble(tokens[tokIndex + 1]);
                      } catch (NumberFormatException nfe) {
                      }
                      // Each pair becomes a point; a bad number keeps the previous value.
                      fillPoints.add(new LatLng(latitude, longitude));
                      tokIndex += 2;
                    }

                    for (int stIndex = 0; stIndex < fillPoints.size(); stIndex++) {
                      Point point = projection.toScreenLocation(fillPoints.get(stIndex));
                      x = point.x;
                      y = point.y;

                      if (stIndex == 0) {
                        // A new path starts at each segment's first point.
                        segmentPath = new Path();
                        segmentPath.moveTo(x, y);
                      } else
                        segmentPath.lineTo(x, y);
                    }

                    // Draw segment
                    canvas.drawPath(segmentPath, segmentPaint);

                    // Mark entry as drawn
                    if (ml < textDrawn.length)
                      textDrawn[ml] = true;
                  }
                }
              }
            }

            if (showAreas || showShapefile) {

              // Warning areas
              if (areas != null && areas.size() > 0) {

                // Iterate through areas
                for (int areaIndex = 0; areaIndex < areas.size(); areaIndex++) {
                  // Areas use the same per-frame drawn check as merged lines. They are drawn only
                  // while showAreas or showShapefile is set.
                  if (areaIndex >= areaDrawn.length || !areaDrawn[areaIndex]) {
                    areaPath = new Path();

                    // Get next area
                    LatLng[] areaPolygon = (LatLng[]) areas.get(areaIndex);

                    // Set up paint
                    areaPaint = new Paint();
                    areaPaint.setAntiAlias(true);
                    // Areas are light blue at alpha 75.
                    areaPaint.setARGB(75, 0, 194, 241);
                    areaPaint.setStyle(Paint.Style.FILL);

                    // Draw polygon
                    originPoint = new Point(0, 0);
                    for (int coIndex = 0, count = areaPolygon.length;
                         coIndex < count; coIndex++) {
                      // Compute screen position
                      Point point = projection.toScreenLocation(areaPolygon[coIndex]);
                      x = point.x;
                      y = point.y;

                      // Don't joint the first point
                      if (coIndex == 0)
                        areaPath.moveTo(x, y);
                      else
                        areaPath.lineTo(x, y);
                    }

                    // Draw loaded polygon
                    canvas.drawPath(areaPath, areaPaint);

                    if (areaIndex < areaDrawn.length)
                      areaDrawn[areaIndex] = true;
                  }
                }
              }
            }

            // Tracks
            trackPaint = new Paint();
            // Tracks are black at alpha 175, 3 px wide.
            trackPaint.setAntiAlias(true);
            trackPaint.setARGB(175, 0, 0, 0);
            trackPaint.setStrokeWidth(3);
            trackPaint.setStyle(Paint.Style.STROKE);

            // Draw tracks
            if (tracks != null && tracks.size() > 0) {

              for (int areaIndex = 0; areaIndex < tracks.size(); areaIndex++) {

                LatLng[] areaPolygon = (LatLng[]) tracks.get(areaIndex);

                trackPath = new Path();

                // Trace track
                for (int coIndex = 0, count = areaPolygon.length;
                     coIndex < count; coIndex++) {

                  // Compute screen position
                  Point point = projection.toScreenLocation(areaPolygon[coIndex]);
                  x = point.x;
                  y = point.y;

                  // Don't joint the first point
                  if (coIndex == 0)
                    trackPath.moveTo(x, y);
                  else
                    trackPath.lineTo(x, y);
                }

                // Draw loaded polygon
                canvas.drawPath(trackPath, trackPaint);
              }
            }

            // Draw labels
            if (tracks != null && tracks.size() > 0) {
              String[] splitLabels = null;

              for (int areaIndex = 0; areaIndex < tracks.size(); areaIndex++) {

                LatLng[] areaPolygon = (LatLng[]) tracks.get(areaIndex);
                // labelNames row i gives the icon names for tracks entry i.
                if (areaIndex < labelNames.size())
                  splitLabels = (String[]) labelNames.get(areaIndex);

                // A point without its own label reuses the previous one
                String currentLabel = "";

                // Draw labels
                for (int coIndex = 0, count = areaPolygon.length; coIndex < count; coIndex++) {
                  // Compute screen position
                  Point point = projection.toScreenLocation(areaPolygon[coIndex]);
                  x = point.x;
                  y = point.y;

                  // Create marker labels
                  if (splitLabels != null && coIndex < splitLabels.length)
                    currentLabel = splitLabels[coIndex];

                  // While showShapefile is set, the first point of every track uses initial_point in
                  // place of its own label.
                  if (coIndex == 0 && showShapefile) currentLabel = "initial_point";

                  StringBuffer iconResource = new StringBuffer();
                  iconResource.append("com.dalroria.android.hurricane:drawable/");
                  iconResource.append(currentLabel);

                  int drawableId = context.getResources().getIdentifier(iconResource.toString(), null, null);

                  // Do we have the icon in the hashtable?
                  if (iconCache.containsKey(currentLabel)) {
                    // Cached icons are reused; a name with no drawable decodes to null and nothing
                    // is drawn.
                    labelIcon = (Bitmap) iconCache.get(currentLabel);
                  } else {
                    labelIcon = BitmapFactory.decodeResource(context.getResources(), drawableId);

                    // Add to cache
                    if (labelIcon != null)
                      iconCache.put(currentLabel, labelIcon);
                  }

                  // Render the point
                  if (labelIcon != null) {
                    Bitmap icon = labelIcon;
                    canvas.drawBitmap(icon, x - (icon.getWidth() / 2),
                            y - (labelIcon.getHeight() / 2), null);
                  }
                }
              }
            }

            // Set after the overlays of a marked storm are drawn.
            layersDrawn = true;
          }

          // Should we render the storm icons again?
          boolean renderModel = true;
          // The storm icon is hidden while this storm's overlays are on under Track and Cone, Best
          // Track or Combined; otherwise it is drawn.
          if (colorIndex >= 0 && colorIndex < colorTable.length && colorTable[colorIndex] != -1) {
            if (modelType.equals("Track and Cone") || modelType.equals("Best Track") ||
                    modelType.equals("Combined"))
              renderModel = false;
          }

          if (renderModel) {
            // The icon follows the title: Hurricane, Tropical Storm, Remnant or Post-Tropical, and
            // anything else gets a ring.
            String symbolName;

            if (statusText.startsWith("Hurricane"))
              symbolName = "hurr_nhemi";
            else if (statusText.startsWith("Tropical Storm"))
              symbolName = "ts_nhemi";
            else if (statusText.startsWith("Remnant") ||
                    statusText.startsWith("Post-Tropical")) {
              symbolName = "red_x";
            } else {
              symbolName = "red_ring";
            }

            // Start coordinates
            String positionText = currentEntry.coordinates;
            // Here the first field is always the latitude and the second the longitude, with no
            // sign check.
            if (positionText != null && positionText.length() > 0) {
              StringTokenizer tokenizer = new StringTokenizer(positionText, "~");

              String[] tokens = new String[tokenizer.countTokens()];

              int tokenIndex = 0;
              while (tokenizer.hasMoreTokens()) {
                tokens[tokenIndex] = tokenizer.nextToken();
                tokenIndex++;
              }

              try {

                // Render the storm icon
                double longitude = 0.0, latitude = 0.0;
                if (1 < tokens.length)
                  longitude = Double.parseDouble(tokens[1]);
                if (0 < tokens.length)
                  latitude = Double.parseDouble(tokens[0]);

                centerPoint = new LatLng(latitude, longitude);
              } catch (NumberFormatException nfe) {
              }

              Point point = projection.toScreenLocation(centerPoint);
              x = point.x;
              y = point.y;

              // Draw source image
              StringBuffer iconResource = new StringBuffer();
              iconResource.append("com.dalroria.android.hurricane:drawable/");
              iconResource.append(symbolName);

              int drawableId = context.getResources().getIdentifier(iconResource.toString(), null, null);
              // This icon is decoded on every frame, not taken from iconCache.
              centerIcon = BitmapFactory.decodeResource(context.getResources(), drawableId);
            }

            if (centerIcon != null) {
              Bitmap icon = centerIcon;
              canvas.drawBitmap(icon, x - (icon.getWidth() / 2),
                      y - (centerIcon.getHeight() / 2), null);
            }
          }
        } else if (currentEntry.type == 5) {

          // Check for track file
          if (currentEntry.modelUrl.indexOf("uwm.edu") != -1)
            uwmTrackSeen = true;
          // The kind 5 item's model points become drawTrack's input.
          markerLabel = currentEntry.location;

          drawTrack(canvas);
        }
      }

      // Get label info
      globals = ((Globals) context.getApplicationContext());
      // globals.labels holds DayForecast entries whose day holds a coordinate pair and whose icon
      // holds the text.
      ArrayList labels = globals.labels;

      // Draw labels
      if (labels != null && labels.size() > 0) {
        Paint boxPaint = new Paint();
        boxPaint.setColor(Color.argb(255, 240, 255, 255));

        Paint labelTextPaint = new Paint();
        labelTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelTextPaint.setColor(Color.BLACK);
        labelTextPaint.setTextSize(16);
        labelTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        for (int lbIndex = 0; lbIndex < labels.size(); lbIndex++) {
          DayForecast item = (DayForecast) labels.get(lbIndex);

          StringTokenizer tokenizer = new StringTokenizer(item.day, "~");

          String[] tokens = new String[tokenizer.countTokens()];

          int tokenIndex = 0;
          while (tokenizer.hasMoreTokens()) {
            tokens[tokenIndex] = tokenizer.nextToken();
            tokenIndex++;
          }

          // Create coordinates; the negative value is the longitude
          double longitude = 0.0, latitude = 0.0;
          try {
            if (tokens[0].charAt(0) == '-') {
              longitude = Double.parseDouble(tokens[0]);
              latitude = Double.parseDouble(tokens[1]);
            } else {
              longitude = Double.parseDouble(tokens[1]);
              latitude = Double.parseDouble(tokens[0]);
            }
          } catch (NumberFormatException nfe) {
            // A failed parse puts the label at latitude 0, with whatever longitude was read.
            latitude = 0.0;
          }

          LatLng labelPosition = new LatLng(latitude, longitude);

          // Render the label
          Point point = projection.toScreenLocation(labelPosition);
          // The box width grows 12 px per character after the first, less 10, and the box sits 40
          // px left of and 55 px below the point. "Storm" at (500, 400) gives a 38 px box from
          // (460, 455) to (498, 475), with its text at (463, 470).
          int boxWidth = ((item.icon.length() - 1) * 12) - 10;
          int labelX = point.x - 40; // Adjust label offset to center marker point
          int labelY = point.y + 55; // Adjust label offset to center marker point

          Rect rect = new Rect(labelX, labelY, boxWidth + labelX, labelY + 20);
          canvas.drawRect(rect, boxPaint);

          canvas.drawText(item.icon, labelX + 3.0F, labelY + 15.0F, labelTextPaint);
        }
      }

      needsInvalidate = true;

      // Request the next frame
      invalidate();
    }
    // Balances the save at the top of the method.
    canvas.restore();

  }

  /**
   * When the window is hidden, dismisses the forming, storm, error and information dialogs. When
   * it is shown and the model preference differs from globals.lastModel or tracking is not Track
   * Model, it records the model and removes every kind 5 item, so an old model track is not drawn.
   */
  @Override
  public void onWindowVisibilityChanged(int visibility) {
    if (visibility != View.VISIBLE) {
      if (firstDialog != null) {
        firstDialog.dismiss();
        firstDialog = null;
      }
      if (infoDialog != null) {
        infoDialog.dismiss();
        infoDialog = null;
      }
      if (errorDialog != null) {
        errorDialog.dismiss();
        errorDialog = null;
      }
      if (discussionDialog != null) {
        discussionDialog.dismiss();
        discussionDialog = null;
      }
    } else {

      // Reset tracking if model change occurred
      globals = ((Globals) context.getApplicationContext());
      String modelType = globals.lastModel;

      // Get current preference selection
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      String currentModel = preferences.getString("stormModel", "Automated Tropical Cyclone Forecast");
      String currentSelection = preferences.getString("stormTracking", "Combined");

      if (!currentModel.equals(modelType) || !currentSelection.equals("Track Model")) {

        // Update preferences
        globals.lastModel = currentModel;

        // Remove track model items from the storm items
        int historyIndex = 0;
        // Removing at historyIndex shifts the rest left, so the index advances only when nothing
        // was removed.
        while (stormItems != null && historyIndex < stormItems.size()) {
          StormItem item = (StormItem) stormItems.get(historyIndex);

          if (item.type == 5) {
            stormItems.remove(historyIndex);
            continue;
          }
          historyIndex++;
        }
      }
    }
  }

    /**
     * Downloads the archive at conePath and walks its entries. Forecast polygons go to areas,
     * watch line shapes and their table are paired into one mergedLines string, and the forecast
     * points table goes to parseStormData. loadFinished is set at the end whether or not the read
     * failed.
     */
    final class ConeLoader extends Thread {
        @Override
        public final void run() {
            int count;
            byte[] buf;
            ZipInputStream zipStream;
            boolean found;
            ZipEntry zipEntry;
            String work;
            ByteArrayOutputStream baos;
            byte[] data;
            ArrayList list;
            LatLng[] area;
            int i;
            StringTokenizer st;
            String[] messages;
            String plainPath;
            StringBuffer sb;
            int c;
            int p;
            int s;
            int x;
            int y;

            buf = new byte[2048];
            ArrayList watchLines = null;
            messages = new String[1];
            messages[0] = "";
            String s2 = "";
            String[] m2 = new String[1];
            // m2 receives ByteFetchThread's message text.
            downloader = new ByteFetchThread(conePath, m2);
            downloader.start();
            // Waits on the static done flag before reading downloader.data.
            while (!ByteFetchThread.isDone())
                Thread.yield();
            byte[] coneData = downloader.data;
            if ((coneData != null) && (m2[0] != null))
                m2[0].equals("");
            zipStream = null;
            try {
                zipStream = new ZipInputStream(new ByteArrayInputStream(coneData));
                do {
                    // skip to the next shape or table entry that is read
                    found = false;
                    // Only .dbf entries whose name after the first '_' starts with 5day_pts or
                    // ww_wwlin are read, along with .shp entries other than the 5day_pts and
                    // 5day_lin ones.
                    while ((zipEntry = zipStream.getNextEntry()) != null) {
                        s2 = zipEntry.getName();
                        if (s2.endsWith(".dbf")) {
                            c = s2.indexOf('_');
                            if (c != -1) {
                                plainPath = s2.substring(c + 1);
                                if (plainPath.startsWith("5day_pts") || plainPath.startsWith("ww_wwlin")) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (s2.endsWith(".shp") && !s2.endsWith("5day_pts.shp") && !s2.endsWith("5day_lin.shp")) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        break;
                    baos = new ByteArrayOutputStream(5120);
                    count = 0;
                    // Reads the current entry until read returns -1 at the end of that entry, not
                    // at the end of the zip. A read error ends the whole load below.
                    do {
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        count = zipStream.read(buf, 0, 2048);
                        if (count != -1)
                            baos.write(buf, 0, count);
                    } while (count != -1);
                    data = baos.toByteArray();
                    c = s2.indexOf('_');
                    // Entries are routed by the part of their name after the first '_'.
                    if (c != -1) {
                        plainPath = s2.substring(c + 1);
                        if (plainPath.startsWith("5day_pgn")) {
                            // Each record string from ShapefileReader becomes one polygon.
                            list = ShapefileReader.readRecords(data);
                            if (list != null && list.size() > 0) {
                                for (c = 0; c < list.size(); c++) {
                                    work = (String) list.get(c);
                                    if (work != null && work.length() > 0) {
                                        // the coordinates follow the fourth '~'
                                        p = 0;
                                        s = 0;
                                        do {
                                            p = work.indexOf("~", p);
                                            if (p != -1 && ++s == 4)
                                                break;
                                            p++;
                                        } while (true);
                                        st = new StringTokenizer(work.substring(p + 1), "~");
                                        // Sized for pairs; a bad or unpaired value ends the
                                        // polygon and leaves its later slots null.
                                        area = new LatLng[st.countTokens() / 2];
                                        i = 0;
                                        do {
                                            try {
                                                if (!st.hasMoreTokens())
                                                    break;
                                                double lon = Double.parseDouble(st.nextToken());
                                                if (!st.hasMoreTokens())
                                                    break;
                                                double lat = Double.parseDouble(st.nextToken());
                                                area[i] = new LatLng(lat, lon);
                                                i++;
                                            } catch (NumberFormatException nfe) {
                                                break;
                                            }
                                        } while (true);
                                        if (areas == null)
                                            areas = new ArrayList();
                                        areas.add(area);
                                    }
                                }
                            }
                        } else if (plainPath.equals("ww_wwlin.shp")) {
                            // Kept until every entry is read, since the matching table may come
                            // later in the archive.
                            watchLines = ShapefileReader.readRecords(data);
                        } else if (plainPath.equals("ww_wwlin.dbf")) {
                            StormMapView.parseDiscussionTable(data);
                        } else if (plainPath.equals("5day_pts.dbf")) {
                            StormMapView.this.parseStormData(data);
                        }
                    }
                } while (true);
                // pair each watch/warning line with its discussion line
                if (watchLines != null && watchLines.size() > 0 && discussionLines != null
                        && discussionLines.size() > 0) {
                    sb = new StringBuffer();
                    discussionLines.size();
                    // Watch line x takes discussion line x, or "" past its end. Discussion "TWR"
                    // with record "1~2~3~4~-80~25~-81~26~" adds "TWR~-80~25~-81~26~", and all
                    // lines are joined into one string.
                    for (x = 0, y = 0; x < watchLines.size(); x++, y++) {
                        if (y < discussionLines.size())
                            work = (String) discussionLines.get(y);
                        else
                            work = "";
                        sb.append(work.trim());
                        sb.append("~");
                        work = (String) watchLines.get(x);
                        // The trailing '~' is trimmed so that the appended text ends with exactly
                        // one.
                        if (work.endsWith("~"))
                            work = work.substring(0, work.length() - 1);
                        p = 0;
                        s = 0;
                        do {
                            p = work.indexOf("~", p);
                            if (p != -1 && ++s == 4) {
                                sb.append(work.substring(p + 1).trim());
                                sb.append("~");
                                break;
                            }
                            p++;
                        } while (true);
                    }
                    if (mergedLines == null)
                        mergedLines = new ArrayList();
                    mergedLines.add(sb.toString());
                }
            } catch (Exception e) {
                // Any exception ends the walk; whatever was already parsed stays in the lists.
                Log.d("StormMapView", "Exception: " + e.toString());
            } finally {
                if (zipStream != null)
                    try {
                        zipStream.close();
                    } catch (IOException ioe) {
                    }
            }
            loadFinished = true;
        }
    }

    /**
     * Fetches the bulletin named by extraInfo. bulletinReady is set when it is done, with or
     * without a body.
     */
    final class BulletinFetcher extends Thread {
        @Override
        public final void run() {
            boolean valid;
            StringBuffer sb;
            StringBuffer sb2;
            String string;
            int c;
            String[] m2;
            byte[] data;
            int e;
            int m;
            int p;
            String s2;
            String work;
            char ch;

            // With no link the fetcher is done at once. bulletinText is cleared only further down,
            // so it keeps its earlier value here.
            if ((extraInfo == null) || (extraInfo.length() <= 0)) {
                bulletinReady = true;
                return;
            }
            // Appended after the body at the end.
            string = new String(new byte[]{10, 10}); // double line feed
            byte[] data1 = {10};
            String n = new String(data1);
            sb = new StringBuffer();
            // Cleared before the fetch, so a failed fetch leaves it empty.
            bulletinText = "";
            m2 = new String[1];
            downloader = new ByteFetchThread(extraInfo, m2);
            downloader.start();
            while (!ByteFetchThread.isDone())
                Thread.yield();
            data = downloader.data;
            if ((data != null) && (m2[0] != null))
                m2[0].equals("");
            if ((data != null) && (data.length > 0)) {
                s2 = new String(data);
                // title: the text between BULLETIN and the word advisory
                c = s2.indexOf("BULLETIN", 0);
                if (c != -1) {
                    if (c + 80 < s2.length()) {
                        work = s2.substring(c, c + 80);
                        int h = work.indexOf("Advisory");
                        int t = work.indexOf("ADVISORY");
                        if (h != -1)
                            sb.append(work.substring(8, h).trim());
                        else if (t != -1)
                            sb.append(work.substring(8, t).trim());
                    }
                }
                sb2 = null;
                valid = false;
                // For a _graphics source, the body runs from BULLETIN after <message> up to NEXT
                // ADVISORY. Otherwise it is taken from the <pre> block, or from plain text running
                // from BULLETIN to the next "$$"; a page with neither gives no body.
                if (extraInfo.indexOf("_graphics") != -1) {
                    m = s2.indexOf("<message>", 0);
                    if (m != -1) {
                        p = s2.indexOf("BULLETIN", m);
                        if (p != -1) {
                            e = s2.indexOf("NEXT ADVISORY", p);
                            if (e != -1) {
                                sb2 = new StringBuffer(s2.substring(p, e));
                                valid = true;
                            }
                        }
                    }
                } else {
                    m = s2.indexOf("<pre>", 0);
                    // A page without <pre> takes the text from BULLETIN to the next "$$", or to
                    // the end.
                    if (m == -1 && c != -1) {
                        m = s2.indexOf("$$", c);
                        if (m != -1)
                            sb2 = new StringBuffer(s2.substring(c, m));
                        else
                            sb2 = new StringBuffer(s2.substring(c));
                        valid = true;
                    } else {
                        // Inside <pre> the body runs from BULLETIN to "$$", or to "</pre>" when no
                        // "$$" follows.
                        p = s2.indexOf("BULLETIN", m);
                        if (p != -1) {
                            e = s2.indexOf("$$", p);
                            if (e != -1) {
                                sb2 = new StringBuffer(s2.substring(p, e));
                                valid = true;
                            } else {
                                e = s2.indexOf("</pre>", p);
                                if (e != -1) {
                                    sb2 = new StringBuffer(s2.substring(p, e));
                                    valid = true;
                                }
                            }
                        }
                    }
                }
                if (!valid) {
                    bulletinReady = true;
                    return;
                }
                // Only line feeds after WATCHES, or after DISCUSSION if that is missing, are
                // joined. With neither, e is -1 and every qualifying line feed is joined.
                e = sb2.indexOf("WATCHES", 0);
                if (e == -1)
                    e = sb2.indexOf("DISCUSSION", 0);
                // join wrapped lines after the watches/discussion section starts
                p = 0;
                // A line feed becomes a space unless the character before it is '-', '.' or a line
                // feed, or the one after it is '-' or a line feed. "moving west\nat 10 mph" is
                // joined, while "ends.\nNext" and blank lines stay.
                do {
                    m = sb2.indexOf(n, p);
                    if (m == -1)
                        break;
                    ch = sb2.charAt(m - 1);
                    c = (ch != '-' && ch != '.' && ch != '\n') ? 1 : 0;
                    p = m + 1;
                    if (p < sb2.length()) {
                        ch = sb2.charAt(p);
                        if ((ch == '-') || (ch == '\n')) {
                            c = 0;
                        }
                    }
                    if (c != 0) {
                        if ((m > e) && (m < sb2.length()))
                            sb2.setCharAt(m, ' ');
                    }
                } while (true);

                // Removes only the first link's opening tag, then the next '<' and the three
                // characters after it, its closing tag.
                c = sb2.indexOf("<a");
                if (c != -1) {
                    p = c;
                    do {
                        if (sb2.charAt(p) == '>') {
                            sb2 = sb2.replace(c, p + 1, "");
                            p = sb2.indexOf("<");
                            if (p != -1)
                                sb2 = sb2.replace(p, p + 4, "");
                            break;
                        }
                        p++;
                    } while (true);
                }

                // Published in the title~body form that the information dialog splits.
                bulletinText = (sb.toString() + "~" + sb2.toString() + string);
            }
            bulletinReady = true;
        }
    }

    /**
     * Fetches the discussion page chosen by the discussion_coast preference, takes the title and
     * the <pre> text up to "$$", strips links, joins wrapped lines and publishes title~body in
     * discussionText.
     */
    final class DiscussionFetcher extends Thread {
        private static final String MIA_FL_adr = "https://www.nhc.noaa.gov/text/MIATWDAT.shtml";
        private static final String MIA_FL_EA_adr = "https://www.nhc.noaa.gov/text/MIATWDEP.shtml";

        @Override
        public final void run() {
            byte[] data;
            String doubleLineFeed = new String(new byte[]{10, 10});
            final byte[] data2 = {10};
            String n = new String(data2);
            int stringStart, stringEnd;
            int l, c, e, m;
            char ch;

            StringBuffer sb = new StringBuffer();
            StringBuffer sb2 = null;
            String[] messages = new String[1];
            String adr = "";

            int discussionCoast = context.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).getInt("discussion_coast", 0);
            switch (discussionCoast) {
                case 0:
                    adr = MIA_FL_adr;
                    break;
                case 1:
                    adr = MIA_FL_EA_adr;
                    break;
                // Coast 2 has no page, so the fetch is skipped and discussionReady is set.
                case 2:
                    discussionReady = true;
                    return;
            }
            // A system property named by the address may replace it; otherwise the address itself
            // is used.
            downloader = new ByteFetchThread(System.getProperty(adr, adr), messages);
            downloader.start();
            while (!ByteFetchThread.isDone())
                Thread.yield();
            data = downloader.data;
            if ((data != null) && (messages[0] != null))
                messages[0].equals("");
            if ((data != null) && (data.length > 0)) {
                String s2 = new String(data);
                stringStart = s2.indexOf("<title>", 0);
                if (stringStart != -1) {
                    stringEnd = s2.indexOf("</title>", stringStart);
                    if (stringEnd != -1) {
                        stringStart += 7;
                        sb.append(s2.substring(stringStart, stringEnd).trim());
                    }
                }
                stringStart = s2.indexOf("<pre>", 0);
                if (stringStart != -1) {
                    // Moves 7 characters past the start of "<pre>", then to the first blank line.
                    // The body runs from there to "$$" and so begins with two line feeds.
                    stringStart += 7;
                    stringStart = s2.indexOf(doubleLineFeed, stringStart);
                    if (stringStart != -1) {
                        stringEnd = s2.indexOf("$$", stringStart);
                        if (stringEnd != -1) {
                            sb2 = new StringBuffer(s2.substring(stringStart, stringEnd));
                        }
                    }
                }
            }
            if (sb2 != null) {
                // strip the link tags, keeping their text
                l = 0;
                do {
                    l = sb2.indexOf("<a", l);
                    if (l == -1)
                        break;
                    // The opening tag is removed up to its '>', then the first "</a>" after it,
                    // leaving the link text.
                    c = sb2.indexOf(">", l + 2);
                    if (c != -1) {
                        c++;
                        sb2.delete(l, c);
                        e = sb2.indexOf("</a>", l);
                        if (e != -1)
                            sb2.delete(e, e + 4);
                    }
                    l++;
                } while (true);
                // join wrapped lines into paragraphs
                m = sb2.length();
                // m is read once; setCharAt keeps the length, so it stays correct.
                l = 0;
                do {
                    l = sb2.indexOf(n, l);
                    if (l == -1)
                        break;
                    c = 1;
                    if (l - 1 >= 0) {
                        ch = sb2.charAt(l - 1);
                        if ((ch == '-') || (ch == '.') || (ch == '\n')) {
                            c = 0;
                        }
                    }
                    e = l + 1;
                    if (e < m) {
                        ch = sb2.charAt(e);
                        if ((ch == '-') || (ch == '\n')) {
                            c = 0;
                        }
                    }
                    if (c != 0)
                        sb2.setCharAt(l, ' ');
                    l = e;
                } while (true);
            }
            // Text and flag are published together, and only when a body was found.
            if (sb2 != null) {
                discussionText = (sb.toString() + "~" + sb2.toString());
                discussionReady = true;
            }
        }
    }

    /**
     * Fetches through ByteFetchThread using advisoryTime, unzips the first .kml entry and passes it to
     * parseStyleUrls.
     */
    final class PointLoader extends Thread {
        @Override
        public final void run() {

            ZipEntry entry;

            byte data[] = new byte [2048];
            int count;
            boolean valid = false;
            byte[] styleBytes = null;

            String downloadStatus[] = new String[1];
            downloadStatus[0] = "";

            String part[] = new String[1];

            // part receives ByteFetchThread's message text.
            downloader = new ByteFetchThread(advisoryTime, part);
            downloader.start();

            // Spins, yielding the CPU, until ByteFetchThread reports it has finished; downloader.data
            // is read only after this loop ends.
            while(!ByteFetchThread.isDone())
                Thread.yield();

            ZipInputStream kmz = null;

            byte[] kmzData = downloader.data;

            if ((kmzData != null) && (part[0] != null)) {
                part[0].equals("");
            }

            //----------Attempt to unzip the downloaded .kmz----------
            try {
                // A null download makes ByteArrayInputStream throw. The catch leaves valid false,
                // and nothing is parsed.
                kmz = new ZipInputStream(new ByteArrayInputStream(kmzData));

                while((entry = kmz.getNextEntry()) != null) {
                    // Only the first .kml entry is read.
                    if(entry.getName().endsWith(".kml")) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream(5120);
                        // A read error partway through leaves valid false, so nothing is parsed.
                        while ( (count = kmz.read(data, 0, 2048)) != -1) {
                            bytes.write(data, 0, count);
                        }
                        styleBytes = bytes.toByteArray();
                        break;
                    }
                }
                // valid is true even when there is no .kml entry; parseStyleUrls then receives
                // null and adds nothing.
                valid = true;
            } catch(Exception e) {
            } finally {
                if (kmz != null) {
                    try {
                        kmz.close();
                    } catch (IOException e) {
                    }
                }
            }

            if(valid) {
                parseStyleUrls(styleBytes);
            }

            // Set last, after parsing, so the waiting tap sees the parsed data.
            loadFinished = true;
        }
    }

    /**
     * Same sequence as PointLoader, but it fetches secondaryKmzUrl and passes the first .kml to
     * parseStormKml.
     */
    final class SecondaryKmzLoader extends Thread {
        @Override
        public final void run() {

            ZipEntry entry;

            byte data[] = new byte [2048];
            int count;
            boolean valid = false;
            byte[] stormBytes = null;

            String downloadStatus[] = new String[1];
            downloadStatus[0] = "";

            String part[] = new String[1];

            downloader = new ByteFetchThread(secondaryKmzUrl, part);
            downloader.start();

            while(!ByteFetchThread.isDone())
                Thread.yield();

            ZipInputStream kmz = null;

            byte[] kmzData = downloader.data;

            if ((kmzData != null) && (part[0] != null)) {
                part[0].equals("");
            }

            //----------Attempt to unzip the downloaded .kmz----------
            try {
                kmz = new ZipInputStream(new ByteArrayInputStream(kmzData));

                while((entry = kmz.getNextEntry()) != null) {
                    if(entry.getName().endsWith(".kml")) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream(5120);
                        while ( (count = kmz.read(data, 0, 2048)) != -1) {
                            bytes.write(data, 0, count);
                        }
                        stormBytes = bytes.toByteArray();
                        break;
                    }
                }
                valid = true;
            } catch(Exception e) {
            } finally {
                if (kmz != null) {
                    try {
                        kmz.close();
                    } catch (IOException e) {
                    }
                }
            }

            if(valid) {
                // parseStormKml with null data adds nothing.
                parseStormKml(stormBytes);
            }

            loadFinished = true;
        }
    }

    /**
     * Same sequence as PointLoader, but fetches trackKmzUrl and passes the .kml to
     * parseStyleCoordinates.
     */
    final class TertiaryKmzLoader extends Thread {
        @Override
        public final void run() {

            ZipEntry entry;

            byte data[] = new byte [2048];
            int count;
            boolean valid = false;
            byte[] styleBytes = null;

            String downloadStatus[] = new String[1];
            downloadStatus[0] = "";

            String part[] = new String[1];

            downloader = new ByteFetchThread(trackKmzUrl, part);
            downloader.start();

            while(!ByteFetchThread.isDone())
                Thread.yield();

            ZipInputStream kmz = null;

            byte[] kmzData = downloader.data;

            if ((kmzData != null) && (part[0] != null)) {
                part[0].equals("");
            }

            //----------Attempt to unzip the downloaded .kmz----------
            try {
                kmz = new ZipInputStream(new ByteArrayInputStream(kmzData));

                while((entry = kmz.getNextEntry()) != null) {
                    if(entry.getName().endsWith(".kml")) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream(5120);
                        while ( (count = kmz.read(data, 0, 2048)) != -1) {
                            bytes.write(data, 0, count);
                        }
                        styleBytes = bytes.toByteArray();
                        break;
                    }
                }
                valid = true;
            } catch(Exception e) {
            } finally {
                if (kmz != null) {
                    try {
                        kmz.close();
                    } catch (IOException e) {
                    }
                }
            }

            if(valid) {
                // Appends to this instance's areas.
                parseStyleCoordinates(styleBytes);
            }

            loadFinished = true;
        }
    }

    /**
     * Closes the dialog named by dialogState and sets dialogState to -1. Closing the information
     * dialog also turns off show_discussion and globals.showDiscussion, so setStormData no longer
     * fetches and shows the discussion.
     */
    final class DialogDismisser extends Thread {
        @Override
        public final void run() {
            // Each check needs both the matching state and a live dialog, so a dialog already
            // hidden by a what code is skipped.
            if ((dialogState == 0) && (firstDialog != null)) {
                firstDialog.dismiss();
                firstDialog = null;
                dialogState = -1;
            }

            if ((dialogState == 1) && (infoDialog != null)) {
                infoDialog.dismiss();
                infoDialog = null;
                dialogState = -1;
            }

            if ((dialogState == 2) && (pointDialog != null)) {
                pointDialog.dismiss();
                pointDialog = null;
                dialogState = -1;
            }

            if ((dialogState == 44) && (discussionDialog != null)) {
                discussionDialog.dismiss();
                discussionDialog = null;

                SharedPreferences settings = context.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putBoolean("show_discussion", false);
                editor.commit();

                globals = (Globals) context.getApplicationContext();
                globals.showDiscussion = false;

                dialogState = -1;
            }
        }
    }
}
