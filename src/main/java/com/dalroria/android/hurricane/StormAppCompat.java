/*
 * Runs a satellite map activity that collects tropical storm data from several network sources and
 * turns it into the rows the map shows. onCreate starts background loader threads for the outlook
 * feed, a dated file listing, compressed track files, three basin feeds, KMZ outlook archives and
 * a CSV file. It then polls volatile static flags such as nhcFeedLoaded, dateListLoaded and
 * stormsLoaded until the ones it needs are set. The loaders write into static lists and Globals
 * fields. onResume waits on forecastLoaded and kmzLoaded, merges storms, outlook polygons and
 * outlook points into stormItems, counts them per basin, posts toasts through messageHandler and
 * hands the lists to mapView. Order between loaders matters: DateListLoader fills stormCodes for
 * StormDataLoader, and CsvFeedLoader copies start coordinates from the model tracks
 * StormDataLoader publishes.
 */
package com.dalroria.android.hurricane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static fields hold data shared with the loader threads and kept across activity instances in one
 * process. Instance fields hold the map, the lists built from the basin feeds and the loader
 * threads. The loaders are inner classes, so they write the instance fields of the activity that
 * started them.
 */
public class StormAppCompat extends AppCompatActivity {

    /******************************************************************************
     * Boolean Member Declarations
     *****************************************************************************/
    static volatile boolean kmzLoaded;
    static volatile boolean initialized;
    /**
     * Handshake flag for ModelAvailabilityChecker. onResume clears it, starts the checker and
     * polls every 250 ms until the checker sets it at the end of its run, so the University model
     * loaders find their URL lists filled.
     */
    static volatile boolean modelsChecked;
    /**
     * Cleared when onCreate starts StormDataLoader or when onResume starts a track model loader,
     * and set again when that loader finishes. onResume sets it true before choosing a loader, so
     * it stays true when the needed tracks are already in Globals.
     */
    static volatile boolean loadComplete;
    /**
     * One-shot request, made by onResume after returning from the preferences screen, to center on
     * savedCenter. setUpMap uses it once and clears it, so later map callbacks fall back to
     * centerLatitude and centerLongitude.
     */
    static volatile boolean useSavedCenter;
    /**
     * Set by StormDataLoader after its loop, also when there were no storm codes, and polled by
     * onCreate and onResume. It is cleared only in onCreate just before that loader starts, so
     * when the loader is skipped the waits pass on the value left by an earlier run in the
     * process.
     */
    static volatile boolean stormsLoaded;
    /**
     * Set by CsvFeedLoader only after a successful download and parse; a failed download leaves it
     * as it was.
     */
    static volatile boolean csvLoaded;

    /**
     * Reset to an empty string at the start of every onResume.
     */
    static volatile String previousTitle;
    /**
     * Basin of the outlook point that onResume matched to a listed storm within 350 km, or empty
     * when nothing matched. The summary toast lowers that basin's forming count by one.
     */
    static volatile String selectedBasin;
    /**
     * Text inside the first parentheses after the first title tag of the most recently parsed
     * basin feed.
     */
    static volatile String feedTitle;
    /**
     * Working name and id of the storm parseRssItems is assembling. flushCurrentStorm reads both,
     * so they must still hold the finished storm's values when it is called. Being static, they
     * carry over from one basin feed to the next.
     */
    static volatile String stormName;
    static volatile String stormId;
    static volatile String placeholderValue;
    /**
     * Written by parseKmlFolders as first~second from the second Folder's coordinates and read by
     * the University model loaders right after each parseKmlFolders call. A file with fewer than
     * two coordinate Folders leaves the previous file's value in place.
     */
    static volatile String firstCoordinate;

    /******************************************************************************
     * Integer Member Declarations
     *****************************************************************************/
    static volatile int atlanticForming;
    /**
     * With atlanticForming and the four fields below, these hold per-basin totals. Forming counts
     * outlook polygon rows (type 0) and active counts storm rows (type 1) in stormItems. onResume
     * recomputes them, copies them to Globals, then reads them back for the selected coast.
     */
    static int atlanticActive;
    static volatile int eastPacificForming;
    static int eastPacificActive;
    static volatile int centralPacificForming;
    static int centralPacificActive;

    /**
     * lastStormIndex and lastCoastIndex are set to -1 in onCreate, and lastSelectedRow and
     * lastSelectedColumn are set to -1 on every onResume.
     */
    static volatile int lastStormIndex;
    static volatile int lastCoastIndex;
    static volatile int lastSelectedRow;
    static volatile int lastSelectedColumn;
    /**
     * Loop index of StormDataLoader over stormCodes. It is static and volatile, so other threads
     * see its progress while the loader runs.
     */
    static volatile int currentStormIndex;
    /**
     * Loop index of onResume over stormTitles, used while s_semaTitleLoading is held.
     */
    static volatile int stormIndex;

    /******************************************************************************
     * Double Member Declarations
     *****************************************************************************/
    static double centerLatitude;
    /**
     * Camera target that setUpMap uses when useSavedCenter is false. onCreate zeroes both, and
     * setUpMap treats a latitude of exactly 0.0 as no center and leaves the camera alone. onResume
     * sets a center that depends on the coast before it requests the map again.
     */
    static double centerLongitude;

    /******************************************************************************
     * Float Member Declarations
     *****************************************************************************/
    static volatile float zoomLevel;

    /**
     * Map center copied from Globals, where onPause stored it, when onResume returns from the
     * preferences screen.
     */
    static LatLng savedCenter;

    /**
     * Set by ForecastFeedLoader once all three basin feeds are done, failed ones included.
     * onResume waits on it whenever stormItems has no rows to keep.
     */
    static volatile boolean forecastLoaded;
    /**
     * True when stormItems still has rows after onResume drops the type 2 rows. onResume then
     * skips the forecast wait and keeps those rows instead of rebuilding the list.
     */
    static volatile boolean hasSavedStorms;
    /**
     * Set by onResume when there are no saved rows. parseRssItems clears it when the first item of
     * a feed is not one of the two titles it checks for.
     */
    static volatile boolean needsRefresh;
    /**
     * parseRssItems sets this when a Summary item opens a storm. It clears it when a following
     * ATCF XML Prototype item names a different storm, which opens a new record.
     */
    static volatile boolean summaryActive;
    static volatile boolean summaryPending;
    /**
     * True once parseRssItems has a storm record open. The start of the next storm, or the end of
     * the feed, flushes the open record into the lists.
     */
    static volatile boolean hasCurrentStorm;
    static volatile boolean mapLoaded;
    /**
     * Set by NhcFeedLoader at the end of its run, whether or not the download worked. onCreate
     * waits on it before it copies advisoryItems into Globals and before it starts KmzLoader,
     * which reads the basin types that loader writes.
     */
    static volatile boolean nhcFeedLoaded;
    /**
     * Recomputed in each onResume from basinFeedFailed for the selected coast. When it is set, a
     * Failed to connect toast is posted.
     */
    static volatile boolean connectionFailed;
    /**
     * Set by DateListLoader on every exit path, so the wait in onCreate ends even when the listing
     * could not be fetched.
     */
    static volatile boolean dateListLoaded;

    /**
     * One permit. StormDataLoader holds it for its whole run, so a second StormDataLoader waits
     * until the first has filled the static lists and released it.
     */
    private static Semaphore s_semaStormLoading = new Semaphore(1);
    private static Semaphore s_semaModelLoading = new Semaphore(1);
    /**
     * One permit, held by onResume while it walks stormTitles to build storm rows.
     */
    private static Semaphore s_semaTitleLoading = new Semaphore(1);

    /**
     * Rows the map shows, built in onResume: type 0 for outlook polygons, 1 for active storms and
     * 3 for outlook points. Type 2 rows are removed at the start of each onResume. The list is
     * static, so its rows survive a new activity instance and are reused when any remain.
     */
    static ArrayList stormItems = null;
    /**
     * Detail text of each named storm, added by flushCurrentStorm in the same calls that add to
     * stormTitles.
     */
    static ArrayList stormDetails = null;
    /**
     * One ForecastSlot per outlook polygon of stormEntries that is not flagged as listed, rebuilt
     * on every onResume.
     */
    static ArrayList polygonEntries = null;
    /**
     * One ForecastSlot per outlook point of stormEntries that is not flagged as listed, rebuilt on
     * every onResume.
     */
    static ArrayList pointEntries = null;
    /**
     * Storm ids such as AL05 taken from feed titles. One is added only when a flushed storm has
     * both a name and an id.
     */
    static ArrayList stormIds = null;
    static ArrayList stormNames = null;
    static ArrayList forecastTitles = null;
    static ArrayList stormSummaries = null;
    /**
     * File names from the dated listing, tomorrow's first and then today's. StormDataLoader
     * downloads one file per entry.
     */
    static ArrayList stormCodes = null;
    static ArrayList stormRegions = null;
    /**
     * One ReportHeader per numbered outlook entry, filled by parseAdvisories and copied to Globals
     * in onCreate.
     */
    static ArrayList advisoryItems = null;
    /**
     * One WeatherDetails per outlook polygon (kind 0) and point (kind 3) from the KMZ archives.
     * parsePlacemarks appends them, pruneNearbyStorms thins them and onResume flags the ones
     * matched to listed storms.
     */
    static ArrayList stormEntries = null;
    static ArrayList stormTracks = null;
    /**
     * Addresses of University track files that answered a HEAD request with HTTP 200, filled by
     * ModelAvailabilityChecker. The next two lists hold the ensemble and the late variants in the
     * same way.
     */
    static ArrayList standardModelUrls = null;
    static ArrayList ensembleModelUrls = null;
    static ArrayList lateModelUrls = null;
    /**
     * Created empty by DateListLoader. StormDataLoader reads an entry only when one exists at the
     * current index.
     */
    static ArrayList stormSuffixes = null;
    /**
     * One ConditionText per downloaded storm file whose other-model section was found. It is
     * published as globals.stormConditions, and onResume names and prunes it.
     */
    static ArrayList<ConditionText> stormList = null;
    static String[] stormLabels = new String[15];
    // Set to 1 for a basin whose forecast feed could not be fetched
    static int[] basinFeedFailed = {0, 0, 0};

    /**
     * Storm record that parseRssItems is filling. onResume later reuses the field to hold the
     * stormRecords entry for the title it is processing.
     */
    CurrentConditions currentStorm;
    /**
     * Map view from the layout. onCreate, onResume, onLowMemory, onSaveInstanceState and onDestroy
     * forward the activity lifecycle to it.
     */
    StormMapView mapView;
    ActionBar actionBar;
    DelayedToastThread toastThread;
    ForecastFeedLoader forecastThread;
    TextFetchThread fetchThread;
    NhcFeedLoader nhcThread;
    StormDataLoader stormThread;
    DateListLoader dateListLoader;
    KmzLoader kmzThread;
    ModelAvailabilityChecker modelChecker;
    StandardModelLoader standardThread;
    KmlFeedLoader kmlThread;
    EnsembleModelLoader ensembleThread;
    LateModelLoader lateThread;
    CsvFeedLoader csvThread;
    /**
     * Split on ~ by onResume when no rows are kept.
     */
    volatile String savedTokens;
    /**
     * Compared with modeTrack and modeDisturbance when onResume picks the center for a coast.
     */
    int displayMode;
    /**
     * Product links collected by parseRssItems across all three basin feeds. Each list gets one
     * entry per matching feed item.
     */
    ArrayList trackUrls;
    ArrayList coneUrls;
    ArrayList shapeUrls;
    ArrayList bestTrackUrls;
    ArrayList watchUrls;
    /**
     * Set in setUpMap once the map is ready and null until then, so onPause and onResume skip
     * their camera work before that.
     */
    private GoogleMap map;
    Projection projection;
    Context appContext;
    Globals globals;

    /******************************************************************************
     * Global           Declarations
     *****************************************************************************/
    final int modeStorm = 1;
    final int modeDisturbance = 2;
    final int modeTrack = 3;

    /**
     * Names of the storms flushed by parseRssItems. onResume pairs index i here with coordinates
     * and stormIds at the same index.
     */
    ArrayList stormTitles = null;
    ArrayList recentList = null;
    ArrayList archiveList = null;
    ArrayList pendingList = null;
    /**
     * Center of each storm as lat~lon, taken from the feed or from the linked file, added whenever
     * a center is parsed.
     */
    ArrayList coordinates = null;
    /**
     * One CurrentConditions per flush, also for a flush without a storm name.
     */
    ArrayList stormRecords = null;
    ArrayList auxRecords = null;
    AlertDialog alertDialog = null;
    AlertDialog errorDialog = null;
    String[] dialogItems = null;
    /**
     * Default of the stormModel preference. It starts with Automated, the branch of onResume that
     * starts no loader.
     */
    final String defaultStormModel = "Automated Tropical Cyclone Forecast";
    final int stateOff = 0;
    final int stateOn = 1;

    /**
     * Built with the activity, so it runs on the looper of the thread that created the activity,
     * and loader threads can post toasts through it. Codes 29 and 34 show a short toast of a
     * CharSequence, and 31 a long toast of a String. Any other code, and null or empty text, show
     * nothing.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            int what = message.what;
            CharSequence text;
            if (what == 29) {
                StormAppCompat.this.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
                text = (CharSequence) message.obj;
            } else if (what == 31) {
                String longText = (String) message.obj;
                if (longText != null && !longText.equals("")) {
                    Toast.makeText(StormAppCompat.this.appContext, longText, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (what == 34) {
                text = (CharSequence) message.obj;
            } else {
                return;
            }
            if (text == null || text.equals("")) {
                return;
            }
            Toast.makeText(StormAppCompat.this.appContext, text, Toast.LENGTH_SHORT).show();
        }
    };

    /******************************************************************************
     * Called once the map is available: configures it and moves the camera
     *****************************************************************************/
    private void setUpMap(GoogleMap newMap) {
        // The map is also stored in Globals so other classes reach the same instance.
        globals = (Globals) getApplicationContext();
        globals.map = newMap;
        map = newMap;

        UiSettings mapSettings = map.getUiSettings();
        mapSettings.b();
        mapSettings.d();
        mapSettings.a();
        mapSettings.c();
        map.b();
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        // Camera choice: a pending saved center is used once and its flag is cleared. Otherwise a
        // latitude of 0.0 means no center has been chosen and the camera stays where it is. For
        // example, with coast 1 and displayMode neither 2 nor 3, onResume sets 23.48, -122.08 and
        // the camera moves there.
        boolean hasCenter = true;
        LatLng newCenter;

        if (useSavedCenter) {
            newCenter = savedCenter;
            useSavedCenter = false;
        } else {
            if (centerLatitude == 0.0) {
                hasCenter = false;
            }
            newCenter = new LatLng(centerLatitude, centerLongitude);
        }
        if (hasCenter) {
            // Zoom is fixed at 5 here, whatever zoomLevel holds.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(newCenter, 5.0F));
        }
    }

    /**
     * Resets the Globals selection state, builds the map view and starts the loaders. It blocks
     * until the outlook feed is done, then until the date listing is done (only when no storm
     * conditions exist), then until the storm data is done, sleeping between checks. Only then
     * does it start the CSV loader.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;

        // bHaveTags is reset on every create. onResume shows its one-time track model hint only
        // when this flag is true.
        SharedPreferences.Editor prefsEditor = appContext.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("bHaveTags", false);
        prefsEditor.commit();

        // A zero center keeps setUpMap from moving the camera until onResume chooses a center for
        // the coast.
        centerLatitude = 0.0;
        centerLongitude = 0.0;
        globals = (Globals) appContext.getApplicationContext();
        // Selections are cleared with the same xxxx key later stored in placeholderValue, and
        // every index array starts empty, so the map code begins with nothing selected.
        globals.stormSelected = false;
        globals.selectedStormKey = "xxxx";
        globals.modelSelected = false;
        globals.selectedModelKey = "xxxx";
        globals.entriesReady = false;
        globals.dataTable = new Hashtable<>();
        globals.trackIndexes = new int[0];
        globals.stormIndexes = new int[0];
        globals.coneIndexes = new int[0];
        globals.pointIndexes = new int[0];
        globals.polygonIndexes = new int[0];
        globals.warningIndexes = new int[0];
        globals.modelIndexes = new int[0];
        globals.labelIndexes = new int[0];
        globals.dataTable = new Hashtable<>();
        globals.forecastTable = new Hashtable<>();
        globals.stationTable = new Hashtable<>();
        lastStormIndex = -1;
        lastCoastIndex = -1;
        summaryActive = false;
        mapLoaded = false;

        placeholderValue = "xxxx";
        initialized = true;

        // One flag per basin, in the order Atlantic, East Pacific, Central Pacific that the rest
        // of the class uses.
        globals.basinFlags = new int[]{0, 0, 0};

        // The layout must be set before the view lookups below.
        setContentView(R.layout.nu_mapview);

        actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowTitleEnabled(true);
            // Alpha 128 of 255 gives a half-transparent black bar over the map.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));
        }

        /******************************************************************************
         * Display it on screen
         *****************************************************************************/
        mapView = findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);

        // The maps initializer must run before any camera update is built
        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
        }

        // setUpMap runs when the map is ready. onResume requests the map again, so setUpMap can
        // run twice, and each run reads the center fields anew.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public final void onMapReady(GoogleMap newMap) {
                setUpMap(newMap);
            }
        });

        /******************************************************************************
         * Check if data is loaded; if not, load it
         *****************************************************************************/
        globals = (Globals) appContext.getApplicationContext();
        // The outlook loader runs only when Globals has no advisories. When it is skipped, the
        // wait on nhcFeedLoaded below ends only if the flag is still true from an earlier run in
        // this process.
        ArrayList advisoriesCopy = globals.advisories;

        if (advisoriesCopy == null || advisoriesCopy.size() <= 0) {
            nhcFeedLoaded = false;

            nhcThread = new NhcFeedLoader();
            nhcThread.start();
        }

        ArrayList conditionsCopy = globals.stormConditions;

        // Storm data depends on the dated file listing: StormDataLoader walks stormCodes, which
        // DateListLoader fills. So the listing is awaited in 100 ms steps before the data loader
        // starts.
        if (conditionsCopy == null || conditionsCopy.size() <= 0) {
            dateListLoaded = false;

            dateListLoader = new DateListLoader();
            dateListLoader.start();

            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (!dateListLoaded);

            loadComplete = false;
            stormsLoaded = false;

            stormThread = new StormDataLoader();
            stormThread.start();
        }

        globals = (Globals) appContext.getApplicationContext();
        // The basin feeds are fetched once per process. ForecastFeedLoader sets
        // globals.forecastsFetched when it has finished.
        if (!globals.forecastsFetched) {
            forecastThread = new ForecastFeedLoader();
            forecastThread.start();
        }

        // This wait makes advisoryItems ready before it is copied to Globals, and makes the
        // outlook basin types ready before KmzLoader reads globals.basinTypes.
        while (!nhcFeedLoaded) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        globals = (Globals) appContext.getApplicationContext();
        globals.advisories = advisoryItems;

        // KMZ outlooks are fetched once per process. When they were already fetched, kmzLoaded is
        // set here so the wait in onResume passes at once.
        if (!globals.kmzFetched) {
            kmzLoaded = false;
            kmzThread = new KmzLoader();
            kmzThread.start();
        } else {
            kmzLoaded = true;
        }

        /******************************************************************************
         * Wait for the storm data to load
         *****************************************************************************/
        do {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
            }
        } while (!stormsLoaded);

        // Started only after stormsLoaded, because parseStormCsv copies start coordinates from
        // globals.modelTracks, which StormDataLoader publishes.
        csvThread = new CsvFeedLoader();
        csvThread.start();
    }

    /******************************************************************************
     * onCreateOptionsMenu()
     *****************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return true;
    }

    /******************************************************************************
     * onDestroy() method
     *****************************************************************************/
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /******************************************************************************
     * onOptionsItemSelected()
     *****************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        globals = (Globals) getApplicationContext();
        // The menu item toggles the gallery by globals.galleryExpanded: a collapsed gallery is
        // shown and an expanded one is hidden.
        boolean bExpanded = globals.galleryExpanded;

        if (id == R.id.action_menu) {
            if (!bExpanded) {
                ShapefileReader.showGallery(appContext);
            } else {
                ShapefileReader.hideGallery(appContext);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /******************************************************************************
     * onPause method
     *****************************************************************************/
    @Override
    public void onPause() {
        super.onPause();
        if (map != null) {
            // The camera target and zoom go to Globals, so onResume can restore them when it comes
            // back from the preferences screen.
            CameraPosition cameraPosition = map.getCameraPosition();
            LatLng center = cameraPosition.target;
            float zoom = cameraPosition.zoom;
            globals = (Globals) appContext.getApplicationContext();
            globals.mapCenter = center;
            globals.mapZoom = zoom;
        }
    }

    /******************************************************************************
     * onResume method
     *****************************************************************************/
    @Override
    public void onResume() {
        // Rebuilds the rows the map shows and posts the basin summary. The steps run in order:
        // gallery and preferences, the optional model loader, the storm-to-outlook matching, the
        // KMZ wait, the row lists, the per-basin counts, the toasts, the map request, invest
        // pruning, and finally the hand-off to mapView.
        super.onResume();
        Log.d("StormAppCompat", "\n\nonResume()");

        // Selection state is reset. The outlook matching below fills selectedBasin again.
        selectedBasin = "";
        lastSelectedRow = -1;
        lastSelectedColumn = -1;

        mapView = findViewById(R.id.mapview);

        globals = (Globals) appContext.getApplicationContext();
        System.gc();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen width in pixels is published to other classes through Globals.
        globals.screenWidth = metrics.widthPixels;

        // Gallery state from Globals decides the call. Visible and collapsed shows it, visible and
        // expanded refreshes it, hidden and expanded hides it, and hidden and collapsed needs no
        // call.
        boolean bGalleryOn = globals.galleryVisible;
        boolean bExpanded = globals.galleryExpanded;

        HorizontalScrollView scrollView = findViewById(R.id.hscrollview);
        if (bGalleryOn) {
            scrollView.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.GONE);
        }
        LinearLayout layout = findViewById(R.id.hsvgallery);
        // The gallery views go into Globals before the ShapefileReader calls below, which take
        // only the context.
        globals.galleryLayout = layout;
        globals.galleryScrollView = scrollView;

        if (bGalleryOn) {
            if (!bExpanded) {
                ShapefileReader.showGallery(appContext);
            } else {
                ShapefileReader.refreshGallery(appContext);
            }
        } else if (bExpanded) {
            ShapefileReader.hideGallery(appContext);
        }

        SharedPreferences savedPrefs2 = getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
        // Coast selects the basin for the centers and the summary: 0 Atlantic, 1 East Pacific, 2
        // Central Pacific. DateListLoader writes 1 when it lists a file whose code begins with
        // ep0.
        int coast = savedPrefs2.getInt("current_coast", 0);
        savedPrefs2.edit();

        // Type 2 rows are removed in place. i only advances when the row is kept, because remove
        // shifts the next row into slot i. Rows of types 2, 2, 1 leave only the type 1 row after
        // three passes.
        previousTitle = "";
        if (stormItems != null && stormItems.size() > 0) {
            int i = 0;
            while (i < stormItems.size()) {
                if (((StormItem) stormItems.get(i)).type == 2) {
                    stormItems.remove(i);
                    continue;
                }
                i++;
            }
        }
        hasSavedStorms = false;

        if (stormItems != null && stormItems.size() > 0) {
            hasSavedStorms = true;
        }

        // With no rows to keep, the lists are rebuilt from the basin feeds, so onResume waits in
        // 100 ms steps until ForecastFeedLoader has finished all three.
        if (!hasSavedStorms) {
            needsRefresh = true;
            globals = (Globals) getApplicationContext();
            while (!forecastLoaded) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        // stormModel names the track model family and variant, and stormTracking says whether
        // track models are shown. Their defaults are defaultStormModel and Combined.
        SharedPreferences stormPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String stormModel = stormPrefs.getString("stormModel", defaultStormModel);
        String tracking = stormPrefs.getString("stormTracking", "Combined");

        // Choosing Track Model is remembered in Hurricane_Prefs. The flag later keeps the one-time
        // track model hint from appearing.
        if (tracking.equals("Track Model")) {
            SharedPreferences.Editor prefsEditor = getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("bHaveSelectedTrackModel", true);
            prefsEditor.commit();
        }

        // Set before the branch below and cleared only when a model loader is started, so it stays
        // true when the needed tracks are already in Globals.
        loadComplete = true;

        // Only the Track Model setting loads model tracks. The prefix picks the family, and a Late
        // or Ensemble substring picks the variant, with Late checked first. Automated models start
        // no loader here.
        if (stormModel.startsWith("Automated") && tracking.equals("Track Model")) {
            stormModel.contains("Ensemble");
        } else if (stormModel.startsWith("University") && tracking.equals("Track Model")) {
            ArrayList stormcopy;
            if (stormModel.contains("Late")) {
                stormcopy = globals.universityLateTracks;
            } else if (stormModel.contains("Ensemble")) {
                stormcopy = globals.universityEnsembleTracks;
            } else {
                stormcopy = globals.universityTracks;
            }

            // Equivalent to null or empty: only a missing or empty list triggers the availability
            // check and the download.
            if (stormcopy == null || stormcopy != null && stormcopy.size() == 0) {
                modelsChecked = false;
                loadComplete = false;
                modelChecker = new ModelAvailabilityChecker();
                modelChecker.start();

                // The model loaders download from the URL lists the checker fills, so they start
                // only after modelsChecked is set. The loader that follows then runs on without
                // being awaited.
                while (!modelsChecked) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                }

                if (stormModel.contains("Late")) {
                    lateThread = new LateModelLoader();
                    lateThread.start();
                } else if (stormModel.contains("Ensemble")) {
                    ensembleThread = new EnsembleModelLoader();
                    ensembleThread.start();
                } else {
                    standardThread = new StandardModelLoader();
                    standardThread.start();
                }
            }
        } else if (stormModel.startsWith("South") && tracking.equals("Track Model")) {
            ArrayList stormcopy;
            if (stormModel.contains("Ensemble")) {
                stormcopy = globals.southEnsembleTracks;
            } else {
                stormcopy = globals.southTracks;
            }
            // One KmlFeedLoader run fills both the standard and the ensemble South lists, so it
            // starts whenever the selected list is empty.
            if (stormcopy == null || stormcopy != null && stormcopy.size() == 0) {
                loadComplete = false;
                kmlThread = new KmlFeedLoader();
                kmlThread.start();
            }
        }

        // Runs on every onResume that has titles: each listed system is located and matched
        // against outlook points. items is reused for every split, so a coordinate without ~ keeps
        // the pair from the previous split.
        if (stormTitles != null && stormTitles.size() > 0) {
            String[] items = new String[2];
            int nPointIndex = 0;
            int nPolygonIndex = 0;
            boolean bWithin350 = false;
            boolean bMatched = false;
            double dCenterLat = 0.0;
            double dCenterLon = 0.0;

            // The label lets a completed polygon match skip straight to the next title.
            titles:
            for (int i = 0; i < stormTitles.size(); i++) {
                String rec1 = (String) stormTitles.get(i);

                // Each listed system of these kinds is matched to the nearest outlook point. A
                // match within 350 km flags that point, and the polygon with the same basin and
                // disturbance number, as listed, so both are left out of the outlook lists built
                // below.
                if ((rec1.startsWith("Subtropical Cyclone") ||
                        rec1.startsWith("Tropical Depression") ||
                        rec1.startsWith("Subtropical Depression") ||
                        rec1.startsWith("Subtropical Storm") ||
                        rec1.startsWith("Tropical Cyclone") ||
                        rec1.startsWith("Potential Tropical Cyclone") ||
                        rec1.startsWith("Tropical Disturbance")) && i >= 0 && i < coordinates.size()) {

                    // coordinates is read at the title's index; the size check in the condition
                    // above keeps that index in range.
                    String coord = (String) coordinates.get(i);
                    int idx = coord.indexOf("~");
                    if (idx != -1) {
                        items[0] = coord.substring(0, idx);
                        items[1] = coord.substring(idx + 1);
                    }
                    try {
                        String latText;
                        // The value whose first character is - is taken as longitude, so
                        // 25.4~-71.2 gives latitude 25.4 and longitude -71.2. A value that does
                        // not parse leaves the earlier center values in place.
                        if (items[0].charAt(0) == '-') {
                            dCenterLon = Double.parseDouble(items[0]);
                            latText = items[1];
                        } else {
                            dCenterLon = Double.parseDouble(items[1]);
                            latText = items[0];
                        }
                        dCenterLat = Double.parseDouble(latText);
                    } catch (NumberFormatException err) {
                    }

                    if (stormEntries != null && stormEntries.size() > 0) {
                        String subBasin = "";
                        // 99999 km stands for no point found yet. The strict comparison below
                        // keeps the first of two equally near points.
                        double dPrevKm = 99999.0;
                        int nClosest = 0;
                        int nSubNum = 0;

                        for (int j = 0; j < stormEntries.size(); j++) {
                            WeatherDetails entry = (WeatherDetails) stormEntries.get(j);
                            // Only outlook points, kind 3, are candidates for the match.
                            if (entry.kind == 3) {
                                String rec = entry.position;
                                String basin = entry.basin;
                                int num = entry.number;
                                int x = rec.indexOf("~");
                                if (x != -1) {
                                    items[0] = rec.substring(0, x);
                                    items[1] = rec.substring(x + 1);
                                }
                                // When a point's coordinates do not parse, its latitude falls back
                                // to 0.0.
                                double dLon = 0.0;
                                double dLat;
                                try {
                                    if (items[0].charAt(0) == '-') {
                                        dLon = Double.parseDouble(items[0]);
                                        dLat = Double.parseDouble(items[1]);
                                    } else {
                                        dLon = Double.parseDouble(items[1]);
                                        dLat = Double.parseDouble(items[0]);
                                    }
                                } catch (NumberFormatException err) {
                                    dLat = 0.0;
                                }
                                // Haversine distance in km
                                double latDistance = Math.toRadians(dLat - dCenterLat);
                                double lonDistance = Math.toRadians(dLon - dCenterLon);
                                double centerLatRad = Math.toRadians(dCenterLat);
                                double pointLatRad = Math.toRadians(dLat);
                                double halfLat = latDistance / 2.0;
                                double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
                                double halfLon = lonDistance / 2.0;
                                // With the 6372.8 km radius, one degree of latitude difference is
                                // about 111.2 km, so two points 3 degrees apart north to south are
                                // about 333.7 km apart.
                                double dKm = Math.asin(Math.sqrt(sinLat
                                        + Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(centerLatRad) * Math.cos(pointLatRad)))
                                        * 2.0 * 6372.8;

                                if (dKm < dPrevKm) {
                                    nClosest = j;
                                    subBasin = basin;
                                    nSubNum = num;
                                    dPrevKm = dKm;
                                }
                            }
                        }
                        // 350 km is the match radius: a 3 degree gap of about 333.7 km matches,
                        // while 3.2 degrees, about 355.9 km, does not. Without a match, the
                        // closest index falls back to the point index kept from an earlier match.
                        if (dPrevKm < 350.0) {
                            selectedBasin = subBasin;
                            bWithin350 = true;
                            bMatched = true;
                        } else {
                            bWithin350 = false;
                            nClosest = nPointIndex;
                        }
                        // A polygon with the same basin and disturbance number completes the
                        // match. nPolygonIndex and nPointIndex hold a single pair, so a later
                        // title's match replaces an earlier one before the flagging loop below.
                        if (bWithin350) {
                            for (int j = 0; j < stormEntries.size(); j++) {
                                WeatherDetails entry = (WeatherDetails) stormEntries.get(j);
                                if (entry.kind == 0 && entry.basin.equals(subBasin) && entry.number == nSubNum) {
                                    nPolygonIndex = j;
                                    nPointIndex = nClosest;
                                    bMatched = true;
                                    continue titles;
                                }
                            }
                        }
                        // Reached when no polygon completed the match; the point index is still
                        // recorded.
                        nPointIndex = nClosest;
                    }
                }
            }
            if (bMatched) {
                // The polygon and point of the matched disturbance are flagged as listed
                for (int j = 0; j < stormEntries.size(); j++) {
                    WeatherDetails e = (WeatherDetails) stormEntries.get(j);
                    if (j == nPolygonIndex || j == nPointIndex) {
                        e.isListed = true;
                    }
                }
                // The flagged entries are written back to Globals for the map code.
                globals = (Globals) getApplicationContext();
                globals.stormEntries = stormEntries;
            }
        }

        // Returning from the preferences screen restores the camera saved in onPause; otherwise
        // the center comes from the coast and displayMode. from_preferences is cleared first, so
        // the restore happens only once.
        SharedPreferences prefsSettings = getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);

        if (prefsSettings.getBoolean("from_preferences", false)) {
            SharedPreferences.Editor prefsEditor = prefsSettings.edit();
            prefsEditor.putBoolean("from_preferences", false);
            prefsEditor.commit();
            globals = (Globals) appContext.getApplicationContext();
            savedCenter = globals.mapCenter;
            zoomLevel = 5.0F;
            zoomLevel = globals.mapZoom;
            useSavedCenter = true;
        } else {
            // Track and disturbance modes use the first center of each coast, and other modes the
            // second; for coast 0 in another mode the center is 28.85, -74.0. A coast outside 0 to
            // 2 leaves the previous center.
            if (coast == 0) {
                if (displayMode == modeTrack || displayMode == modeDisturbance) {
                    centerLatitude = 30.688;
                    centerLongitude = -72.049;
                } else {
                    centerLatitude = 28.85;
                    centerLongitude = -74.0;
                }
                zoomLevel = 5.0F;
            } else if (coast == 1) {
                if (displayMode == modeTrack || displayMode == modeDisturbance) {
                    centerLatitude = 27.91;
                    centerLongitude = -119.553;
                } else {
                    centerLatitude = 23.48;
                    centerLongitude = -122.08;
                }
                zoomLevel = 5.0F;
            } else if (coast == 2) {
                if (displayMode == modeTrack || displayMode == modeDisturbance) {
                    centerLatitude = 19.656;
                    centerLongitude = -155.677;
                } else {
                    centerLatitude = 19.69;
                    centerLongitude = -152.5;
                }
                zoomLevel = 5.0F;
            }
        }

        // Both outlook lists are rebuilt from stormEntries on every resume.
        StringBuffer sbMessage = null;
        polygonEntries = null;
        pointEntries = null;
        // stormEntries is complete only after KmzLoader has run, so the lists below wait for
        // kmzLoaded in 250 ms steps.
        while (!kmzLoaded) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }

        // Globals gets the entries and entriesReady before the row lists are built.
        globals = (Globals) appContext.getApplicationContext();
        globals.stormEntries = stormEntries;
        globals.entriesReady = true;
        if (stormEntries != null && stormEntries.size() > 0) {
            // Both counters start at -1 so the first pre-increment gives 0. For entry kinds 3
            // (listed), 0, 3, the listed point uses number 0 and is skipped, the polygon gets 0
            // and the next point gets 1.
            int pt_track_count = -1;
            int pt_nRecs = -1;

            // Polygon numbers count only entries not flagged as listed. Point numbers count every
            // point, flagged or not, because pt_track_count is raised before the skip.
            for (int i = 0; i < stormEntries.size(); i++) {
                WeatherDetails e = (WeatherDetails) stormEntries.get(i);
                if (e.kind == 0) {
                    if (e.isListed) {
                        continue;
                    }
                    ++pt_nRecs;
                    if (polygonEntries == null) {
                        polygonEntries = new ArrayList<>();
                    }
                    ForecastSlot r = new ForecastSlot();
                    r.points = e.outline;
                    r.basin = e.basin;
                    r.entryIndex = i;
                    r.number = pt_nRecs;
                    polygonEntries.add(r);
                } else if (e.kind == 3) {
                    ++pt_track_count;
                    if (e.isListed) {
                        continue;
                    }
                    if (pointEntries == null) {
                        pointEntries = new ArrayList<>();
                    }
                    ForecastSlot r = new ForecastSlot();
                    r.points = e.position;
                    r.basin = e.basin;
                    r.entryIndex = i;
                    r.number = pt_track_count;
                    pointEntries.add(r);
                }
            }
        }

        // Rows are rebuilt only when none were kept: polygons first, then active storms, then
        // points, each group in its own list order.
        if (!hasSavedStorms) {
            if (savedTokens != null && !savedTokens.equals("")) {
                StringTokenizer tokenizer = new StringTokenizer(savedTokens, "~");
                String[] items2 = new String[tokenizer.countTokens()];
                int a = 0;
                while (tokenizer.hasMoreTokens()) {
                    items2[a] = tokenizer.nextToken();
                    a++;
                }
            }

            stormItems = new ArrayList<>();

            StormItem record;

            if (polygonEntries != null && polygonEntries.size() > 0) {
                for (int i = 0; i < polygonEntries.size(); i++) {
                    record = new StormItem();
                    record.type = 0;
                    // order and index are the polygon's position in polygonEntries, and entryIndex
                    // points back into stormEntries.
                    record.order = i;
                    record.index = i;
                    ForecastSlot r = (ForecastSlot) polygonEntries.get(i);
                    record.entryIndex = r.entryIndex;
                    record.basin = r.basin;
                    stormItems.add(record);
                }
            }
            if (stormTitles != null && stormTitles.size() > 0) {
                try {
                    // The permit is held while stormIndex walks stormTitles and is released after
                    // the loop.
                    s_semaTitleLoading.acquire();
                } catch (InterruptedException ex) {
                }

                stormIndex = 0;
                while (stormIndex < stormTitles.size()) {
                    // stormRecords gets an entry on every flush, but stormTitles only when the
                    // storm had a name, so index i pairs them only when every flushed storm was
                    // named. If stormRecords is shorter, currentStorm keeps the previous record.
                    if (stormRecords != null && stormRecords.size() > 0 && stormIndex < stormRecords.size() && stormIndex >= 0) {
                        currentStorm = (CurrentConditions) stormRecords.get(stormIndex);
                    }
                    record = new StormItem();
                    // Every URL field starts empty, so only non-empty URLs from the storm record
                    // replace it.
                    record.trackUrl = "";
                    record.coneUrl = "";
                    record.warningsUrl = "";
                    record.shapefileUrl = "";
                    record.bestTrackUrl = "";
                    record.trackUrl = "";
                    record.linkUrl = "";
                    record.coordinates = "";

                    if (stormIndex >= 0 && stormIndex < stormTitles.size()) {
                        record.name = (String) stormTitles.get(stormIndex);
                        record.title = (String) stormTitles.get(stormIndex);
                    }
                    record.type = 1;
                    record.order = stormIndex;
                    if (coordinates != null && stormIndex >= 0 && stormIndex < coordinates.size()) {
                        record.coordinates = (String) coordinates.get(stormIndex);
                    }
                    // The id decides the basin by its prefix: EP12 gives code ep12 and basin
                    // EAST_PACIFIC. Any other prefix leaves basin unset.
                    if (stormIds != null && stormIndex >= 0 && stormIndex < stormIds.size()) {
                        record.id = (String) stormIds.get(stormIndex);
                        // Basin for forecast tags
                        record.code = record.id.toLowerCase();

                        if (record.id.startsWith("AL")) {
                            record.basin = "ATLANTIC";
                        } else if (record.id.startsWith("EP")) {
                            record.basin = "EAST_PACIFIC";
                        } else if (record.id.startsWith("CP")) {
                            record.basin = "CENTRAL_PACIFIC";
                        }
                    }
                    record.index = stormIndex;
                    // URLs are copied only when non-empty, so the empty defaults above remain for
                    // products the storm lacks.
                    if (currentStorm.linkUrl != null && currentStorm.linkUrl.length() > 0) {
                        record.linkUrl = currentStorm.linkUrl;
                    }
                    if (currentStorm.trackUrl != null && currentStorm.trackUrl.length() > 0) {
                        record.trackUrl = currentStorm.trackUrl;
                    }
                    if (currentStorm.coneUrl != null && currentStorm.coneUrl.length() > 0) {
                        record.coneUrl = currentStorm.coneUrl;
                    }
                    if (currentStorm.bestTrackUrl != null && currentStorm.bestTrackUrl.length() > 0) {
                        record.bestTrackUrl = currentStorm.bestTrackUrl;
                    }
                    if (currentStorm.shapefileUrl != null && currentStorm.shapefileUrl.length() > 0) {
                        record.shapefileUrl = currentStorm.shapefileUrl;
                    }
                    if (currentStorm.warningsUrl != null && currentStorm.warningsUrl.length() > 0) {
                        record.warningsUrl = currentStorm.warningsUrl;
                    }
                    stormItems.add(record);
                    stormIndex++;
                }
            }
            s_semaTitleLoading.release();
            // Point rows keep the point's lon~lat text as their coordinates.
            if (pointEntries != null && pointEntries.size() > 0) {
                for (int i = 0; i < pointEntries.size(); i++) {
                    record = new StormItem();
                    record.type = 3;
                    record.index = i;
                    ForecastSlot r = (ForecastSlot) pointEntries.get(i);
                    record.entryIndex = r.entryIndex;
                    record.coordinates = r.points;
                    record.basin = r.basin;
                    stormItems.add(record);
                }
            }
        }
        // Counts are rebuilt from the rows and copied to Globals. Point rows, type 3, count toward
        // neither total.
        if (stormItems != null && stormItems.size() > 0) {
            atlanticForming = 0;
            atlanticActive = 0;
            eastPacificForming = 0;
            eastPacificActive = 0;
            centralPacificForming = 0;
            centralPacificActive = 0;
            for (int i = 0; i < stormItems.size(); i++) {
                StormItem si = (StormItem) stormItems.get(i);
                if (si.type == 0) {
                    if (si.basin.equals("ATLANTIC")) {
                        atlanticForming++;
                    } else if (si.basin.equals("EAST_PACIFIC")) {
                        eastPacificForming++;
                    } else if (si.basin.equals("CENTRAL_PACIFIC")) {
                        centralPacificForming++;
                    }
                } else if (si.type == 1) {
                    if (si.basin.equals("ATLANTIC")) {
                        atlanticActive++;
                    } else if (si.basin.equals("EAST_PACIFIC")) {
                        eastPacificActive++;
                    } else if (si.basin.equals("CENTRAL_PACIFIC")) {
                        centralPacificActive++;
                    }
                }
            }
            globals = (Globals) appContext.getApplicationContext();
            globals.atlanticForming = atlanticForming;
            globals.eastPacificForming = eastPacificForming;
            globals.centralPacificForming = centralPacificForming;
            globals.atlanticActive = atlanticActive;
            globals.eastPacificActive = eastPacificActive;
            globals.centralPacificActive = centralPacificActive;
        }

        double dLat2 = 0.0;
        // The camera is moved to 0, 0 at zoom 5 before the projection is taken.
        if (map != null) {
            LatLng newCenter = new LatLng(0.0, 0.0);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(newCenter, 5.0F));
            projection = map.getProjection();
        }

        globals = (Globals) appContext.getApplicationContext();
        // Outlook text per basin, set by NhcFeedLoader.
        String[] forecastList = globals.outlookTexts;

        connectionFailed = false;

        // For the selected coast the counts are read back from Globals, and a basin matched during
        // the outlook matching loses one forming disturbance, but not below 0. Atlantic forming 2
        // with selectedBasin ATLANTIC shows 1; forming 0 would give -1 and is set back to 0.
        if (coast == 0) {
            globals = (Globals) appContext.getApplicationContext();
            atlanticForming = globals.atlanticForming;
            atlanticActive = globals.atlanticActive;

            if (selectedBasin != null && selectedBasin.length() > 0 && selectedBasin.equals("ATLANTIC")
                    && --atlanticForming < 0) {
                atlanticForming = 0;
            }
            // The summary reads, for example, Atlantic   Active: 1  Forming: 2.
            sbMessage = new StringBuffer();
            sbMessage.append("Atlantic   Active: ");
            sbMessage.append(atlanticActive);
            sbMessage.append("  Forming: ");
            sbMessage.append(atlanticForming);

            // basinFeedFailed marks a basin whose forecast feed failed. For the Central Pacific the
            // outlook text must also be empty.
            if (basinFeedFailed[0] == 1) {
                connectionFailed = true;
            }
            if (forecastList != null && forecastList.length > 0) {
                forecastList[0].equals("");
            }
        } else if (coast == 1) {
            globals = (Globals) appContext.getApplicationContext();
            eastPacificForming = globals.eastPacificForming;
            eastPacificActive = globals.eastPacificActive;

            if (selectedBasin != null && selectedBasin.length() > 0 && selectedBasin.equals("EAST_PACIFIC")
                    && --eastPacificForming < 0) {
                eastPacificForming = 0;
            }
            sbMessage = new StringBuffer();
            sbMessage.append("Eastern Pacific   Active: ");
            sbMessage.append(eastPacificActive);
            sbMessage.append("  Forming: ");
            sbMessage.append(eastPacificForming);

            if (basinFeedFailed[1] == 1) {
                connectionFailed = true;
            }
            if (forecastList != null && forecastList.length > 0) {
                forecastList[1].equals("");
            }
        } else if (coast == 2) {
            globals = (Globals) appContext.getApplicationContext();
            centralPacificForming = globals.centralPacificForming;
            centralPacificActive = globals.centralPacificActive;

            if (selectedBasin != null && selectedBasin.length() > 0 && selectedBasin.equals("CENTRAL_PACIFIC")
                    && --centralPacificForming < 0) {
                centralPacificForming = 0;
            }
            sbMessage = new StringBuffer();
            sbMessage.append("Central Pacific   Active: ");
            sbMessage.append(centralPacificActive);
            sbMessage.append("  Forming: ");
            sbMessage.append(centralPacificForming);

            if (basinFeedFailed[2] == 1 && forecastList != null && forecastList.length > 0 && forecastList[2].equals("")) {
                connectionFailed = true;
            }
            if (forecastList != null && forecastList.length > 0) {
                forecastList[2].equals("");
            }
        }
        // Toasts are posted through messageHandler; code 29 carries the basin summary as a short
        // toast.
        if (!globals.messagesSuppressed) {
            Message msg = messageHandler.obtainMessage();
            if (msg != null) {
                msg.what = 29;
                msg.obj = sbMessage.toString();
                messageHandler.sendMessage(msg);
            }

            // The tap hint appears only when the selected coast has an active storm,
            // show_storm_toast is on (its default is false) and tracking is not Track Model.
            // DelayedToastThread posts it 4 seconds later.
            if (coast == 0 && atlanticActive > 0 ||
                    coast == 1 && eastPacificActive > 0 ||
                    coast == 2 && centralPacificActive > 0) {
                boolean bShowToast = prefsSettings.getBoolean("show_storm_toast", false);
                String stormTracking = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext())
                        .getString("stormTracking", "Combined");

                if (!stormTracking.trim().equals("Track Model") && bShowToast) {
                    toastThread = new DelayedToastThread("Tap storm object to show details");
                    toastThread.start();
                }
            }
            if (connectionFailed) {
                Message msg2 = messageHandler.obtainMessage();
                if (msg2 != null) {
                    msg2.what = 34;
                    msg2.obj = "Failed to connect";
                    messageHandler.sendMessage(msg2);
                }
            }

            globals = (Globals) appContext.getApplicationContext();
        }

        // The track model hint shows at most once, because shown_track_model_toast is written
        // before the message is posted.
        SharedPreferences savedPrefs3 = appContext.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
        if (savedPrefs3.getBoolean("bHaveTags", false)
                && !savedPrefs3.getBoolean("bHaveSelectedTrackModel", false)
                && !savedPrefs3.getBoolean("shown_track_model_toast", false)) {
            SharedPreferences.Editor prefsEditor = savedPrefs3.edit();
            prefsEditor.putBoolean("shown_track_model_toast", true);
            prefsEditor.commit();

            Message msg2 = messageHandler.obtainMessage();
            if (msg2 != null) {
                msg2.what = 34;
                msg2.obj = "Display Track Models in Settings";
                messageHandler.sendMessage(msg2);
            }
        }

        /******************************************************************************
         * Display it on screen
         *****************************************************************************/
        mapView = findViewById(R.id.mapview);

        // The maps initializer must run before any camera update is built
        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
        }

        // A second map request after the lists are built; setUpMap then uses the center chosen
        // above.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public final void onMapReady(GoogleMap newMap) {
                setUpMap(newMap);
            }
        });

        /******************************************************************************
         * Wait for the storm data to load
         *****************************************************************************/
        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        } while (!stormsLoaded);

        // Runs once per process: stormsMatched is set at once, so later resumes skip the naming
        // and the invest pruning.
        globals = (Globals) appContext.getApplicationContext();
        if (!globals.stormsMatched) {
            globals.stormsMatched = true;

            globals = (Globals) appContext.getApplicationContext();
            stormList = globals.stormConditions;
            boolean bChanged = false;

            // Give each active storm's condition record the storm's name
            if (stormItems != null && stormItems.size() > 0 && stormList != null && stormList.size() > 0) {
                for (int i = 0; i < stormItems.size(); i++) {
                    StormItem si = (StormItem) stormItems.get(i);
                    if (si.type == 1) {
                        String id = si.id;
                        String title = si.name;
                        for (int j = 0; j < stormList.size(); j++) {
                            ConditionText cond = stormList.get(j);

                            // Condition ids, upper-cased file codes such as AL05, are compared
                            // with the row ids from the feed. The condition's name becomes the
                            // last word of the title, so Tropical Storm Alpha gives Alpha. A title
                            // without a space leaves the condition unnamed, and the search goes
                            // on.
                            if (cond.id.equals(id)) {
                                int x = title.lastIndexOf(" ");
                                if (x != -1) {
                                    cond.name = title.substring(x + 1);
                                    stormList.set(j, cond);
                                    bChanged = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // A code with 9 as its third character, such as al91, marks an invest, as
            // StormDataLoader names them. Each other storm is compared with every invest, and the
            // nearest invest within 325 km is removed.
            if (stormList != null && stormList.size() > 0) {
                double dLon1 = 0.0;
                double dLat1 = 0.0;
                double dLon2 = 0.0;
                int nPrevIndex = 0;

                for (int i = 0; i < stormList.size(); i++) {
                    ConditionText storm = stormList.get(i);
                    if (storm.code.charAt(2) != '9') {
                        double dPrevKm = 99999.0;

                        for (int j = 0; j < stormList.size(); j++) {
                            ConditionText other = stormList.get(j);
                            if (other.code.charAt(2) == '9' && storm.location != null && other.location != null) {
                                StringTokenizer tokenizer = new StringTokenizer(storm.location, "~");
                                String[] items = new String[tokenizer.countTokens()];
                                int a = 0;
                                while (tokenizer.hasMoreTokens()) {
                                    items[a] = tokenizer.nextToken();
                                    a++;
                                }
                                // Locations are a~b pairs. The value starting with - is longitude,
                                // and a failed parse keeps the previous values.
                                try {
                                    if (items[0].charAt(0) == '-') {
                                        dLon1 = Double.parseDouble(items[0]);
                                        dLat1 = Double.parseDouble(items[1]);
                                    } else {
                                        dLon1 = Double.parseDouble(items[1]);
                                        dLat1 = Double.parseDouble(items[0]);
                                    }
                                } catch (NumberFormatException err) {
                                }

                                StringTokenizer tokenizer2 = new StringTokenizer(other.location, "~");
                                String[] items2 = new String[tokenizer2.countTokens()];
                                a = 0;
                                while (tokenizer2.hasMoreTokens()) {
                                    items2[a] = tokenizer2.nextToken();
                                    a++;
                                }
                                try {
                                    if (items2[0].charAt(0) == '-') {
                                        dLon2 = Double.parseDouble(items2[0]);
                                        dLat2 = Double.parseDouble(items2[1]);
                                    } else {
                                        dLon2 = Double.parseDouble(items2[1]);
                                        dLat2 = Double.parseDouble(items2[0]);
                                    }
                                } catch (NumberFormatException err) {
                                }

                                // Haversine distance in km between the storm and the invest
                                double latDistance = Math.toRadians(dLat1 - dLat2);
                                double lonDistance = Math.toRadians(dLon1 - dLon2);
                                double lat2Rad = Math.toRadians(dLat2);
                                double lat1Rad = Math.toRadians(dLat1);
                                double halfLat = latDistance / 2.0;
                                double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
                                double halfLon = lonDistance / 2.0;
                                double dKm = Math.asin(Math.sqrt(sinLat
                                        + Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(lat2Rad) * Math.cos(lat1Rad)))
                                        * 2.0 * 6372.8;

                                if (dKm < dPrevKm) {
                                    nPrevIndex = j;
                                    dPrevKm = dKm;
                                }
                            }
                        }
                        // An invest close to a named storm is dropped
                        if (dPrevKm < 325.0) {
                            // 325 km: an invest 2.5 degrees of latitude away, about 278.1 km, is
                            // removed, while one 3 degrees away, about 333.7 km, is kept.
                            stormList.remove(nPrevIndex);
                            bChanged = true;
                        }
                    }
                }
                // Globals gets the named and pruned list only when something changed.
                if (bChanged) {
                    globals = (Globals) appContext.getApplicationContext();
                    globals.stormConditions = stormList;
                }
            }
        }

        // All row lists go to the map view before its onResume call.
        mapView.setStormData(stormItems, polygonEntries, pointEntries, stormTitles, coordinates, stormDetails);
        mapView.onResume();

        // Only an application_view other than the default value gets the disclaimer toast, and
        // only once per process through globals.disclaimerShown.
        String appSetting = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext())
                .getString("application_view", "Hurricane Sentinel");
        if (appSetting.equals("Hurricane Sentinel")) {
            return;
        }

        globals = (Globals) appContext.getApplicationContext();
        boolean bDisclaimerShown = globals.disclaimerShown;
        Log.d("StormAppCompat", "\n\n(getDisclaimerShown())bDisclaimerShown: " + bDisclaimerShown);
        if (!bDisclaimerShown) {
            globals.disclaimerShown = true;
            Toast toast = Toast.makeText(appContext, "Disclaimer: The data displayed here are informational only and should NOT be used for making life and death decisions. Always use official sources - the National Hurricane Center and the National Weather Service - when preparing for any potential storm impact.", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /******************************************************************************
     * onSaveInstanceState()
     *****************************************************************************/
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /******************************************************************************
     * onStart()
     *****************************************************************************/
    @Override
    public void onStart() {
        super.onStart();

        // menuMode 1 is written on every start.
        SharedPreferences.Editor prefsEditor = getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).edit();
        prefsEditor.putInt("menuMode", 1);
        prefsEditor.commit();

        Message msg5 = messageHandler.obtainMessage();
        if (msg5 != null) {
            msg5.what = 15;
            messageHandler.sendMessage(msg5);
        }
    }

    /******************************************************************************
     * onStop()
     *****************************************************************************/
    @Override
    public void onStop() {
        super.onStop();
    }

    /******************************************************************************
     * parseKmlFolders method
     *
     * Reads the advisory time into advisoryTime[0] and returns the LineString
     * coordinates of every Folder as name~lon~lat~ triples
     *****************************************************************************/
    protected static String parseKmlFolders(String[] advisoryTime, String sData) {
        // advisoryTime[0] gets the time text as "HHMM UTC YYYYMMDD" when the description reads
        // "HHMM UTC DD Month YYYY". It is left unchanged when there is no description or no "UTC"
        // after it. Returns "" for empty input or when no Folder yields coordinates.
        String[] monthNames = {"June", "July", "August", "September", "October", "November"};
        // monthNumbers is parallel to monthNames. Only June to November are known, and any other
        // month adds no month digits.
        String[] monthNumbers = {"06", "07", "08", "09", "10", "11"};
        StringBuffer sbPlacemarks = new StringBuffer();

        // Empty input returns an empty string and leaves advisoryTime untouched.
        if (sData.length() <= 0) {
            return "";
        }
        int idx = sData.indexOf("<description>");
        int nStartIndex;

        if (idx != -1) {
            // From the character before UTC, the scan walks back over whitespace and then over the
            // word before it, so x ends just before the time text.
            nStartIndex = sData.indexOf("UTC", idx);
            if (nStartIndex != -1) {
                int x = nStartIndex - 1;

                while (Character.isWhitespace(sData.charAt(x))) {
                    --x;
                }
                while (!Character.isWhitespace(sData.charAt(x))) {
                    --x;
                }
                int nEnd = sData.indexOf("<", nStartIndex);

                if (nEnd != -1) {
                    // The slice ends one character before the next <, so the character just before
                    // that tag is dropped.
                    String dateText = sData.substring(x + 1, nEnd - 1);
                    StringTokenizer tokenizer = new StringTokenizer(dateText, " ");
                    String[] items = new String[tokenizer.countTokens()];
                    int a = 0;
                    while (tokenizer.hasMoreTokens()) {
                        items[a] = tokenizer.nextToken();
                        items[a] = items[a].trim();
                        a++;
                    }
                    StringBuffer buf = new StringBuffer();

                    // Tokens are time, UTC, day, month name and year, in that order; the output
                    // reorders them, so September contributes 09 between the year and the day.
                    buf.append(items[0]);
                    buf.append(" UTC ");
                    if (4 < items.length) {
                        buf.append(items[4]);
                    }
                    for (a = 0; a < 6; ++a) {
                        if (items[3].equals(monthNames[a]) && a < 6) {
                            buf.append(monthNumbers[a]);
                            break;
                        }
                    }
                    if (2 < items.length) {
                        buf.append(items[2]);
                    }
                    advisoryTime[0] = buf.toString();
                }
            }
        } else {
            // Without a description the Folder search starts at the beginning. With a description
            // but no UTC, nStartIndex stays -1, which indexOf treats like 0.
            nStartIndex = 0;
        }
        //
        // Now get the Folder records
        //
        String folderName = "";
        // nCount counts Folders from 0, so the second Folder is nCount 1.
        int nCount = -1;
        while (true) {
            ++nCount;
            // Each pass handles the next Folder. Its name, LineString and coordinates are searched
            // from the Folder's start with no end bound, so a Folder without its own LineString
            // takes the next one found.
            int nStart = sData.indexOf("<Folder>", nStartIndex);
            if (nStart == -1) {
                break;
            }
            int idxName = sData.indexOf("<name>", nStart);
            if (idxName != -1) {
                int nEnd = sData.indexOf("<", idxName + 6);
                if (nEnd != -1) {
                    // A Folder without a name keeps the previous Folder's name.
                    folderName = sData.substring(idxName + 12, nEnd).trim();
                }
            }
            int idxLine = sData.indexOf("<LineString>", nStart);
            if (idxLine != -1) {
                int idxCoords = sData.indexOf("<coordinates>", idxLine);
                if (idxCoords != -1) {
                    idxCoords += 13;
                    int idxEnd = sData.indexOf("</coordinates>", idxCoords);
                    if (idxEnd != -1) {
                        String folderContent = sData.substring(idxCoords, idxEnd);
                        // Coordinates are split on commas only. Each output step uses tokens a and
                        // a+1 and skips a+2, so tokens -70.1, 25.3, 0, -71.0, 26.1, 0 in Folder X
                        // give X~-70.1~25.3~X~-71.0~26.1~.
                        StringTokenizer tokenizer = new StringTokenizer(folderContent, ",");
                        int count = tokenizer.countTokens();
                        String[] items = new String[count];
                        int a = 0;

                        while (tokenizer.hasMoreTokens()) {
                            items[a] = tokenizer.nextToken();
                            items[a] = items[a].trim();
                            a++;
                        }
                        //
                        // Content of the second Folder marks the starting coordinate
                        //
                        if (nCount == 1) {
                            firstCoordinate = new StringBuffer().append(items[0]).append("~").append(items[1]).toString();
                        }
                        for (a = 0; a < count; a += 3) {
                            sbPlacemarks.append(folderName);
                            sbPlacemarks.append("~");
                            if (a < items.length) {
                                sbPlacemarks.append(items[a]);
                            }
                            sbPlacemarks.append("~");
                            if ((a + 1) < items.length) {
                                sbPlacemarks.append(items[a + 1]);
                            }
                            sbPlacemarks.append("~");
                        }
                    }
                }
            }
            // Searching from one past this Folder's start moves on to the following Folder.
            nStartIndex = nStart + 1;
        }
        if (sbPlacemarks.length() > 0) {
            return sbPlacemarks.toString();
        }
        return "";
    }

    /******************************************************************************
     * parsePlacemarks
     *
     * Called by KmzLoader. Handles both Polygon and Point placemarks
     *****************************************************************************/
    protected static void parsePlacemarks(String sData, String basin) {
        // Appends to the static stormEntries one WeatherDetails per Polygon (kind 0) and per
        // Point (kind 3). Each has basin, number = disturbance number and chance =
        // 5-day percentage. A polygon entry holds lon~lat~... in outline and its
        // midpoint in position; a point entry holds lon~lat in position. onResume relies on these kind
        // values.
        String disturbance = "";
        // s holds the first coordinate pair in slots 0 and 1 and the opposite pair in 2 and 3. s,
        // percent, disturbance, flon1 and flat1 carry over between placemarks, so a placemark
        // missing a value reuses an earlier one.
        String[] s = {"", "", "", ""};

        if (sData.length() <= 0) {
            return;
        }
        double flon1 = 0.0;
        StringBuffer sbCoordinates1 = null;
        WeatherDetails e = null;
        double flat1 = 0.0;
        String percent = "";
        int nStartIndex = 0;

        while (true) {
            int nPlacemark = sData.indexOf("<Placemark>", nStartIndex);
            if (nPlacemark == -1) {
                return;
            }
            // A placemark without a closing tag ends the parse.
            int nEndIndex = sData.indexOf("</Placemark", nPlacemark);
            if (nEndIndex == -1) {
                return;
            }
            // A placemark is processed only while a styleUrl end tag appears somewhere after its
            // start.
            if (sData.indexOf("</styleUrl", nPlacemark) != -1) {
                int nPolygon = sData.indexOf("<Polygon>", nPlacemark);
                // The Polygon must start inside this placemark.
                if (nPolygon != -1 && nPolygon < nEndIndex) {
                    int idx = sData.indexOf("<coordinates>", nPolygon);
                    if (idx != -1) {
                        int idxEnd = sData.indexOf("</coordinates", idx);
                        if (idxEnd != -1) {
                            String item = sData.substring(idx + 13, idxEnd).trim();
                            sbCoordinates1 = new StringBuffer();
                            // Splitting on commas and spaces gives lon, lat and altitude tokens
                            // for each vertex.
                            StringTokenizer tokenizer = new StringTokenizer(item, ", ");
                            int count = tokenizer.countTokens();
                            String[] coords = new String[count];
                            int a = 0;

                            while (tokenizer.hasMoreTokens()) {
                                coords[a] = tokenizer.nextToken();
                                coords[a] = coords[a].trim();
                                a++;
                            }
                            //
                            // Copy the first coordinate pair - it is always lon, lat
                            //
                            s[0] = coords[0];
                            s[1] = coords[1];
                            // Worked: the ring -70,20,0 -65,25,0 -60,30,0 -65,15,0 -70,20,0 has 15
                            // tokens and nHalf 7. Zeros sit at 2, 5, 8, 11 and 14; the first past
                            // 7 is at 8, so s[2] and s[3] become -65 and 15, the vertex after it.
                            int nHalf = count / 2;
                            boolean bSecondPair = false;

                            for (a = 0; a < count; a++) {
                                // Zero and empty tokens are left out of the outline, so altitudes
                                // of 0 never reach outline.
                                if (!coords[a].equals("0") && !coords[a].equals("")) {
                                    if (a < coords.length) {
                                        sbCoordinates1.append(coords[a]);
                                    }
                                    sbCoordinates1.append("~");
                                } else if (a > nHalf && !bSecondPair) {
                                    //
                                    // The first zero past the halfway mark is followed by the opposite pair
                                    //
                                    if ((a + 1) < coords.length) {
                                        s[2] = coords[a + 1];
                                    }
                                    if ((a + 2) < coords.length) {
                                        s[3] = coords[a + 2];
                                    }
                                    bSecondPair = true;
                                }
                            }
                        }
                    }
                    //
                    // Midpoint of the two pairs is the position shown on the map
                    //
                    try {
                        flon1 = Double.parseDouble(s[0]);
                        flat1 = Double.parseDouble(s[1]);
                        double flon2 = Double.parseDouble(s[2]);
                        double flat2 = Double.parseDouble(s[3]);

                        // Worked: a first pair of -70.0, 20.0 and an opposite pair of -60.0, 30.0
                        // give a position of -65.0~25.0. If s[2] or s[3] does not parse, the
                        // exception comes after the first pair was read, so the position keeps the
                        // first pair unaveraged.
                        flon1 = (flon1 + flon2) / 2.0;
                        flat1 = (flat1 + flat2) / 2.0;
                    } catch (NumberFormatException err) {
                        Log.d("StormAppCompat", "Exception");
                    }
                    // position is lon~lat from String.valueOf, so the ring above gives -67.5~17.5.
                    StringBuffer sbCoordinates2 = new StringBuffer().append(String.valueOf(flon1)).append("~")
                            .append(String.valueOf(flat1));

                    // The percentage and disturbance number are searched from the polygon's start
                    // with no end bound, so a placemark lacking them takes the next ones in the
                    // file.
                    idx = sData.indexOf("5day_percentage", nPolygon);
                    if (idx != -1) {
                        int vIdx = sData.indexOf("<value>", idx);
                        if (vIdx != -1) {
                            int tIdx = sData.indexOf("</value", vIdx);
                            if (tIdx != -1) {
                                percent = sData.substring(vIdx + 7, tIdx);
                            }
                        }
                    }
                    idx = sData.indexOf("Disturbance", nPolygon);
                    if (idx != -1) {
                        int vIdx = sData.indexOf("<value>", idx);
                        if (vIdx != -1) {
                            int tIdx = sData.indexOf("</value", vIdx);
                            if (tIdx != -1) {
                                disturbance = sData.substring(vIdx + 7, tIdx);
                            }
                        }
                    }
                    // A number that does not parse stops the filling at that field, and the partly
                    // filled entry is still appended.
                    try {
                        e = new WeatherDetails();
                        e.kind = 0;
                        e.number = Integer.parseInt(disturbance);
                        e.chance = Integer.parseInt(percent);
                        e.position = sbCoordinates2.toString();
                        e.outline = sbCoordinates1.toString();
                        e.basin = basin;
                        e.isListed = false;
                        e.conditionIndex = -1;
                    } catch (NumberFormatException err) {
                        Log.d("StormAppCompat", "Exception");
                    }
                    if (stormEntries == null) {
                        stormEntries = new ArrayList<>();
                    }
                    stormEntries.add(e);
                }
                //
                // Storm has a Point element. Record it in the storm model list.
                //
                int nPoint = sData.indexOf("<Point>", nPlacemark);
                if (nPoint != -1 && nPoint < nEndIndex) {
                    int idx = sData.indexOf("<coordinates>", nPoint);
                    if (idx != -1) {
                        int idxEnd = sData.indexOf("</coordinates", idx);
                        if (idxEnd != -1) {
                            String item = sData.substring(idx + 13, idxEnd).trim();
                            sbCoordinates1 = new StringBuffer();
                            // Point coordinates split on commas give lon and lat as the first two
                            // tokens.
                            StringTokenizer tokenizer = new StringTokenizer(item, ",");
                            String[] items = new String[tokenizer.countTokens()];
                            int a = 0;
                            while (tokenizer.hasMoreTokens()) {
                                items[a] = tokenizer.nextToken();
                                items[a] = items[a].trim();
                                a++;
                            }
                            sbCoordinates1.append(items[0]);
                            sbCoordinates1.append("~");
                            sbCoordinates1.append(items[1]);
                        }
                    }
                    idx = sData.indexOf("5day_percentage", nPoint);
                    if (idx != -1) {
                        int vIdx = sData.indexOf("<value>", idx);
                        if (vIdx != -1) {
                            int tIdx = sData.indexOf("</value", vIdx);
                            if (tIdx != -1) {
                                percent = sData.substring(vIdx + 7, tIdx);
                            }
                        }
                    }
                    idx = sData.indexOf("Disturbance", nPoint);
                    if (idx != -1) {
                        int vIdx = sData.indexOf("<value>", idx);
                        if (vIdx != -1) {
                            int tIdx = sData.indexOf("</value", vIdx);
                            if (tIdx != -1) {
                                disturbance = sData.substring(vIdx + 7, tIdx);
                            }
                        }
                    }
                    try {
                        e = new WeatherDetails();
                        e.kind = 3;
                        e.number = Integer.parseInt(disturbance);
                        e.chance = Integer.parseInt(percent);
                        e.position = sbCoordinates1.toString();
                        e.basin = basin;
                        e.isListed = false;
                        e.conditionIndex = -1;
                    } catch (NumberFormatException err) {
                        Log.d("StormAppCompat", "Exception");
                    }
                    if (stormEntries == null) {
                        stormEntries = new ArrayList<>();
                    }
                    stormEntries.add(e);
                }
            }
            // The next search starts five characters past where this placemark's closing tag
            // begins.
            nStartIndex = nEndIndex + 5;
        }
    }

    /******************************************************************************
     * parseTrackLines
     *
     * Builds the track point strings from the CSV track data:
     * s[0] gets the AP members, s[1] the other models
     *****************************************************************************/
    static void parseTrackLines(String sData, String[] s) {
        // Empty input leaves both slots of s unchanged.
        if (sData.length() <= 0) {
            return;
        }
        String line = "";
        String stormBasin = "";

        // The first field is the basin code, used below to find where each record starts.
        int idx1 = sData.indexOf(",");
        if (idx1 != -1) {
            stormBasin = sData.substring(0, idx1);
        }
        StringBuffer sbCoordinates1 = new StringBuffer();

        // The last AP06 token anchors the AP section. Walking back over commas isolates the field
        // two places before it, the third field of its record; that text bounds the lines to scan
        // and begins s[0].
        int nLineIndex = sData.lastIndexOf("AP06");
        int nStart;
        //
        // Get the forecast track points for this dataset
        //
        if (nLineIndex != -1) {
            while (sData.charAt(nLineIndex) != ',') {
                --nLineIndex;
            }
            do {
                --nLineIndex;
            } while (sData.charAt(nLineIndex) != ',');
            int nIndex1 = nLineIndex - 1;

            while (sData.charAt(nIndex1) != ',') {
                --nIndex1;
            }
            String item = sData.substring(nIndex1 + 1, nLineIndex).trim();
            sbCoordinates1.append(item);
            sbCoordinates1.append("~");

            // The scanned span runs from the start of the line holding the field's first
            // occurrence to the end of the line holding its last occurrence, or to the last
            // character when no newline follows.
            int idx = sData.indexOf(item);
            int nEnd;
            if (idx != -1) {
                while (true) {
                    if (idx < 0) {
                        nStart = 0;
                        break;
                    }
                    if (sData.charAt(idx) == '\n') {
                        nStart = idx + 1;
                        break;
                    }
                    --idx;
                }
                nEnd = sData.lastIndexOf(item);
                if (nEnd != -1) {
                    boolean bFound = false;
                    for (; nEnd < sData.length(); nEnd++) {
                        if (sData.charAt(nEnd) == '\n') {
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound) {
                        nEnd = sData.length() - 1;
                    }
                } else {
                    nEnd = 0;
                }
            } else {
                nEnd = 0;
                nStart = 0;
            }
            line = sData.substring(nStart, nEnd);

            StringTokenizer tokenizer = new StringTokenizer(line, ",");
            int count = tokenizer.countTokens();
            String[] coords = new String[count];
            int a = 0;

            while (tokenizer.hasMoreTokens()) {
                coords[a] = tokenizer.nextToken();
                coords[a] = coords[a].trim();
                a++;
            }
            boolean bProcessCarq = true;

            // a sits on a record's basin token, so a+4 is its model name, a+6 its latitude and a+7
            // its longitude. After each record, a moves on to the next token equal to the basin.
            a = 0;
            while (true) {
                a += 4;
                if (a >= count) {
                    break;
                }
                // && binds tighter than ||, so AP members and AC00 are always taken but CARQ only
                // the first time.
                if (coords[a].startsWith("AP") ||
                        coords[a].equals("AC00") ||
                        coords[a].equals("CARQ") && bProcessCarq) {
                    if (coords[a].equals("CARQ")) {
                        bProcessCarq = false;
                    }
                    String num = coords[a + 2];
                    int jdx = num.length();

                    // A latitude starting with 0 is skipped together with its longitude.
                    if (!num.startsWith("0")) {
                        sbCoordinates1.append(coords[a]);
                        sbCoordinates1.append("~");

                        // Tenths of a degree: the last digit is the hemisphere letter
                        StringBuffer sbTemp = new StringBuffer();
                        // Worked: latitude 251N becomes 25.1, and longitude 0712W, which lacks E,
                        // becomes -071.2, so the record adds AP01~25.1~-071.2~.
                        sbTemp.append(num.substring(0, jdx - 2));
                        sbTemp.append(".");
                        sbTemp.append(num.substring(jdx - 2, jdx - 1));
                        sbTemp.append("~");
                        num = coords[a + 3];
                        jdx = num.length();
                        //
                        // Western longitudes are negative
                        //
                        if (num.indexOf("E") == -1) {
                            sbTemp.append("-");
                        }
                        sbTemp.append(num.substring(0, jdx - 2));
                        sbTemp.append(".");
                        sbTemp.append(num.substring(jdx - 2, jdx - 1));
                        sbTemp.append("~");
                        sbCoordinates1.append(sbTemp.toString());
                    }
                }
                //
                // Cycle to the next record by finding stormBasin
                //
                while (a < count && (a < 0 || a >= coords.length || !coords[a].equals(stormBasin))) {
                    a++;
                }
            }
            // s[0] holds the anchor field followed by name~lat~lon~ triples.
            s[0] = sbCoordinates1.toString();
        } else {
            nStart = 0;
        }

        // The second section collects every model except AP members and AC00 from the latest
        // records.
        StringBuffer sbCoordinates2 = new StringBuffer();
        int nLast = sData.lastIndexOf(stormBasin);
        if (nLast != -1) {
            // Fixed offsets from the last basin token pick the third field, which holds only while
            // the leading fields have fixed widths. Backing up 8 characters from its first
            // occurrence reaches the start of a record such as AL, 05, .
            int idx = sData.indexOf(",", nLast + 3);
            if (idx != -1) {
                int idx2 = sData.indexOf(",", nLast + 10);
                if (idx2 != -1) {
                    String item = sData.substring(idx + 1, idx2).trim();
                    sbCoordinates2.append(item);
                    sbCoordinates2.append("~");
                    int idx3 = sData.indexOf(item);
                    if (idx3 != -1) {
                        nStart = idx3 - 8;
                        line = sData.substring(nStart);
                    }
                }
            }
        }
        //
        // Limit the lines to the most recent forecast of the storm
        //
        if (sData.length() - nStart < 75000) {
            // When fewer than 75000 characters remain, the start moves 300 characters back and the
            // span is narrowed to the records from the first to the last occurrence of the field
            // found there, ending before the next basin token. Otherwise line keeps its earlier
            // value.
            nStart -= 300;
            int idx = sData.indexOf(stormBasin, nStart);
            if (idx != -1) {
                idx += 3;
                int idx2 = sData.indexOf(",", idx);
                if (idx2 != -1) {
                    int idx3 = idx2 + 1;
                    int idx4 = sData.indexOf(",", idx3);
                    if (idx4 != -1) {
                        String item = sData.substring(idx3, idx4).trim();
                        int nFirst = sData.indexOf(item);
                        if (nFirst != -1) {
                            nFirst -= 8;
                            int nLastItem = sData.lastIndexOf(item);
                            if (nLastItem != -1) {
                                int nNext = sData.indexOf(stormBasin, nLastItem);
                                if (nNext != -1) {
                                    line = sData.substring(nFirst, nNext - 1);
                                }
                            }
                        }
                    }
                }
            }
        }
        StringTokenizer tokenizer = new StringTokenizer(line, ",");
        int count = tokenizer.countTokens();
        String[] coords = new String[count];
        int a = 0;

        while (tokenizer.hasMoreTokens()) {
            coords[a] = tokenizer.nextToken();
            coords[a] = coords[a].trim();
            a++;
        }
        a = 0;
        while (true) {
            a += 4;
            if (a >= count) {
                break;
            }
            // Here CARQ is taken on every record.
            if (!coords[a].startsWith("AP") && !coords[a].equals("AC00")) {
                String num = coords[a + 2];
                int jdx = num.length();

                if (!num.startsWith("0")) {
                    sbCoordinates2.append(coords[a]);
                    sbCoordinates2.append("~");

                    StringBuffer sbTemp2 = new StringBuffer();
                    sbTemp2.append(num.substring(0, jdx - 2));
                    sbTemp2.append(".");
                    sbTemp2.append(num.substring(jdx - 2, jdx - 1));
                    sbTemp2.append("~");
                    num = coords[a + 3];
                    jdx = num.length();
                    if (num.indexOf("E") == -1) {
                        sbTemp2.append("-");
                    }
                    sbTemp2.append(num.substring(0, jdx - 2));
                    sbTemp2.append(".");
                    sbTemp2.append(num.substring(jdx - 2, jdx - 1));
                    sbTemp2.append("~");
                    sbCoordinates2.append(sbTemp2.toString());
                }
            }
            while (a < count && (a < 0 || a >= coords.length || !coords[a].equals(stormBasin))) {
                a++;
            }
        }
        // s[1] begins with the field from the last record.
        s[1] = sbCoordinates2.toString();
    }

    /******************************************************************************
     * removeControlChars
     *
     * Clears control characters from the HTML text body
     *****************************************************************************/
    static StringBuffer removeControlChars(StringBuffer sb) {
        if (sb.length() > 0) {
            int i = sb.length();
            char ch;

            // Walking backward means a deletion never shifts a character not yet visited.
            // Printable ASCII and tab stay, so A\r\nB becomes AB, and line breaks go too.
            while (--i >= 0) {
                ch = sb.charAt(i);
                if ((ch >= 32 && ch <= 126) || ch == 9) {
                    continue;
                }
                sb.deleteCharAt(i);
            }
        }
        return sb;
    }

    /******************************************************************************
     * parseAdvisories
     *
     * Called from NhcFeedLoader thread
     *****************************************************************************/
    static void parseAdvisories(String sData, String sBasin) {
        // Entries are found by the markers 1. to 5. in order, so at most five are read.
        String[] items = {"1.", "2.", "3.", "4.", "5."};
        int num = 0;

        // CR LF is inserted before the first and the last * of each formatted entry.
        String lineBreak = new String(new byte[]{13, 10});
        new String(new byte[]{13, 10, 13, 10});

        // Without a 1. marker the text holds no entries.
        int nIndex = sData.indexOf("1.");
        if (nIndex == -1) {
            return;
        }
        String entryNumber = "1";
        while (true) {
            // An entry's text runs from after its number to its first *, followed by the starred
            // text up to percent and a period, and the same again for a second *.
            int nStartIndex = sData.indexOf("*", nIndex);
            if (nStartIndex != -1) {
                StringBuffer sb = new StringBuffer();
                // Skips the two characters of the number marker.
                nIndex += 2;
                sb.append(sData.substring(nIndex, nStartIndex).trim().replace("<br />", ""));
                int nPercent = sData.indexOf("percent", nStartIndex);
                if (nPercent != -1) {
                    nPercent += 7;
                    sb.append(sData.substring(nStartIndex - 1, nPercent).replace("<br />", ""));
                    sb.append(".");
                }
                int nStar2 = sData.indexOf("*", nStartIndex + 1);
                if (nStar2 != -1) {
                    nStartIndex = sData.indexOf("percent", nStar2);
                    if (nStartIndex != -1) {
                        sb.append(sData.substring(nStar2 - 1, nStartIndex + 7).replace("<br />", ""));
                        sb.append(".");
                    }
                }
                if (advisoryItems == null) {
                    advisoryItems = new ArrayList<>();
                }
                ReportHeader header = new ReportHeader();
                header.basin = sBasin;
                String item = ShapefileReader.formatAdvisory(sb.toString());

                StringBuffer sbText = new StringBuffer(item);
                int nStar = sbText.indexOf("*");
                if (nStar != -1) {
                    sbText.insert(nStar, lineBreak);
                }
                nStar = sbText.lastIndexOf("*");
                if (nStar != -1) {
                    sbText.insert(nStar, lineBreak);
                }
                header.text = sbText.toString();
                try {
                    // The entry number is the character at the marker, so 3. gives 3.
                    header.number = Integer.parseInt(entryNumber);
                } catch (NumberFormatException err) {
                    Log.d("StormAppCompat", "Exception");
                }
                advisoryItems.add(header);
            }
            // The next marker is searched from the last index used, so entries must appear in
            // increasing order.
            if (++num < 5) {
                nIndex = sData.indexOf(items[num], nStartIndex);
            } else {
                nIndex = -1;
            }
            if (nIndex == -1) {
                return;
            }
            entryNumber = Character.toString(sData.charAt(nIndex));
        }
    }

    /******************************************************************************
     * toStormCode()
     *****************************************************************************/
    private static String toStormCode(String s) {
        StringBuffer sb = new StringBuffer();

        if (s != null && s.length() > 0) {
            // Everything from the sixth character on is taken as a number. 1 to 48 give al with
            // two digits, so 5 and 05 both become al05. 80 to 99 give al9 plus the last digit, so
            // 91 gives al91. 180 to 199 give ep9 plus the last digit, so 190 gives ep90. Any other
            // value from 101 up gives ep plus all but the first digit, so 112 gives ep12. Anything
            // else gives an empty string.
            String temp = s.substring(5);
            int num = 0;
            try {
                num = Integer.parseInt(temp);
            } catch (NumberFormatException nuf) {
            }

            if (num > 0 && num < 49) {
                sb.append("al");
                if (temp.length() != 2) {
                    sb.append("0");
                }
                sb.append(temp);
            } else {
                if (num >= 80 && num <= 99) {
                    sb.append("al");
                    sb.append("9");
                    temp = temp.substring(1);
                    sb.append(temp);
                } else if (num >= 180 && num <= 199) {
                    sb.append("ep");
                    sb.append("9");
                    temp = temp.substring(2);
                    sb.append(temp);
                } else if (num >= 101) {
                    sb.append("ep");
                    temp = temp.substring(1);
                    sb.append(temp);
                }
            }
        }
        // parseKmlLookAt skips a station whose code comes back empty.
        return sb.toString();
    }

    /******************************************************************************
     * stripNonPrintable
     *
     * Removes all non-printable characters from the passed String
     *****************************************************************************/
    private static String stripNonPrintable(String s) {
        StringBuffer sb = new StringBuffer(s);
        int i = 0;
        while (i < sb.length()) {
            char c = sb.charAt(i);
            // Unlike removeControlChars, tabs are removed too. The index advances only past kept
            // characters, since a deletion shifts the next one into place.
            if (c >= 32 && c <= 126) {
                ++i;
            } else {
                sb.deleteCharAt(i);
            }
        }
        return sb.toString();
    }

    /******************************************************************************
     * pruneNearbyStorms
     *
     * Drops Central Pacific entries that duplicate a nearby East Pacific entry
     *****************************************************************************/
    protected static void pruneNearbyStorms() {
        // Only entries of the same kind are compared: points within 200 km, and polygons, by their
        // midpoint, within 500 km. Positions are read as lon~lat. i only advances when nothing was
        // removed, because remove shifts the next entry into slot i.
        if (stormEntries != null && stormEntries.size() > 0) {
            double dLon2 = 0.0;
            double dLat1 = 0.0;
            double dLat2 = 0.0;
            double dLon1 = 0.0;
            int i = 0;

            while (i < stormEntries.size()) {
                WeatherDetails entry = (WeatherDetails) stormEntries.get(i);
                boolean bAdjusted = false;

                if (entry.basin.equals("CENTRAL_PACIFIC")) {
                    String entryPosition = entry.position;
                    int idx = entryPosition.indexOf("~");
                    if (idx != -1) {
                        // If the position has no "~" or does not parse, the previous entry's
                        // coordinates stay in dLon1 and dLat1.
                        try {
                            dLon1 = Double.parseDouble(entryPosition.substring(0, idx));
                            dLat1 = Double.parseDouble(entryPosition.substring(idx + 1));
                        } catch (NumberFormatException err) {
                        }
                    }
                    for (int j = 0; j < stormEntries.size(); j++) {
                        WeatherDetails other = (WeatherDetails) stormEntries.get(j);
                        // East Pacific entries are never removed; each Central Pacific entry is
                        // compared with every East Pacific entry of its own kind.
                        if (other.basin.equals("EAST_PACIFIC") && other.kind == entry.kind) {
                            String otherPosition = other.position;
                            int idx2 = otherPosition.indexOf("~");
                            if (idx2 != -1) {
                                try {
                                    // A position that fails to parse keeps the previous East
                                    // Pacific coordinates.
                                    dLon2 = Double.parseDouble(otherPosition.substring(0, idx2));
                                    dLat2 = Double.parseDouble(otherPosition.substring(idx2 + 1));
                                } catch (NumberFormatException err) {
                                }
                            }
                            double latDistance = Math.toRadians(dLat1 - dLat2);
                            double lonDistance = Math.toRadians(dLon1 - dLon2);
                            double lat2Rad = Math.toRadians(dLat2);
                            double lat1Rad = Math.toRadians(dLat1);
                            double halfLat = latDistance / 2.0;
                            double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
                            double halfLon = lonDistance / 2.0;
                            // A point 1.5 degrees of latitude away, about 166.8 km, is removed. A
                            // polygon midpoint 4 degrees away, about 444.9 km, is removed too, but
                            // one 5 degrees away, about 556.1 km, is kept.
                            double dKm = Math.asin(Math.sqrt(sinLat
                                    + Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(lat2Rad) * Math.cos(lat1Rad)))
                                    * 2.0 * 6372.8;

                            if (entry.kind == 3 && dKm < 200.0 || entry.kind == 0 && dKm < 500.0) {
                                stormEntries.remove(i);
                                bAdjusted = true;
                                break;
                            }
                        }
                    }
                }
                if (!bAdjusted) {
                    i++;
                }
            }
        }
    }

    /*******************************************************************************
     * flushCurrentStorm()
     *******************************************************************************/
    private void flushCurrentStorm() {
        // A storm with a name adds its name to stormTitles and its detail text to stormDetails,
        // plus its id to stormIds when one is set. Every call adds the record to stormRecords.
        // stormTitles must already exist, which parseRssItems ensures.
        if (stormName != null && stormName.length() > 0) {
            if (stormId != null && stormId.length() > 0) {
                if (stormIds == null) {
                    stormIds = new ArrayList<>();
                }
                stormIds.add(stormId);
            }
            stormTitles.add(stormName);
            if (stormDetails == null) {
                stormDetails = new ArrayList<>();
            }
            stormDetails.add(currentStorm.detail);
        }
        if (stormRecords == null) {
            stormRecords = new ArrayList<>();
        }
        stormRecords.add(currentStorm);
    }

    /*******************************************************************************
     * parseKmlLookAt()
     *
     * Parses the track lines of the KML file; each LookAt starts a new storm
     *******************************************************************************/
    protected final void parseKmlLookAt(String sData) {
        // Each LookAt starts a storm: its name gives the storm code through toStormCode and its
        // description the label. Placemarks are found by </Folder><Placemark>, and their
        // coordinates are sorted into AP member text and other text.
        String folderName = "";
        String idn = "";
        // Published as globals.southTracks: one entry per storm, made when the first AP placemark
        // follows non-AP ones.
        ArrayList apStations = new ArrayList<>();
        // Published as globals.southEnsembleTracks: one entry per storm, made when a placemark
        // lies past the next LookAt.
        ArrayList stationList = new ArrayList<>();

        if (sData.length() <= 0) {
            return;
        }
        int idx = sData.indexOf("<LookAt>");
        StringBuffer sbApCoords = null;
        StringBuffer sbCoords;
        StringBuffer sbTrack;
        int nSearchIndex;
        int nNextIndex;

        if (idx != -1) {
            new StringBuffer();
            int nNameIndex = sData.indexOf("<name>", idx);
            if (nNameIndex != -1) {
                int nEndIndex = sData.indexOf("</name>", nNameIndex);
                if (nEndIndex != -1) {
                    folderName = sData.substring(nNameIndex + 6, nEndIndex);
                }
            }
            // Up to five descriptions are tried. The label is the text from the first space to the
            // first + of the first description that has both.
            int i = 0;
            while (true) {
                ++i;
                int nDesc = sData.indexOf("<description>", nNameIndex);
                if (nDesc != -1) {
                    idx = sData.indexOf("</description>", nDesc);
                    if (idx != -1) {
                        nDesc += 13;
                        String desc = sData.substring(nDesc, idx);
                        if (desc.length() > 1) {
                            int nPlus = desc.indexOf("+");
                            if (nPlus != -1) {
                                int nSpace = desc.indexOf(" ");
                                if (nSpace != -1) {
                                    idn = desc.substring(nSpace, nPlus).trim();
                                    break;
                                }
                            }
                        }
                    }
                }
                if (i > 4) {
                    break;
                }
                nNameIndex = idx;
            }
            // nNextIndex is where the following storm starts, or the end of the text.
            idx = sData.indexOf("<LookAt>", idx + 2);
            if (idx != -1) {
                nNextIndex = idx;
            } else {
                nNextIndex = sData.length();
            }
            // Without such a placemark the search starts at the beginning.
            int nFolder = sData.indexOf("</Folder><Placemark>", nNameIndex);
            nSearchIndex = nFolder == -1 ? 0 : nFolder;
            sbApCoords = new StringBuffer();
            sbCoords = new StringBuffer();
            sbTrack = new StringBuffer();
        } else {
            sbCoords = null;
            sbTrack = null;
            nNextIndex = 0;
            folderName = "";
            nSearchIndex = 0;
        }
        int nCoordsEnd = 0;
        String lastName = "";
        // startCoord is shared by every station made for the current storm.
        String startCoord = "";
        int nCount = -1;

        while (true) {
            ++nCount;
            int nPlacemark = sData.indexOf("</Folder><Placemark>", nSearchIndex);
            if (nPlacemark == -1) {
                break;
            }
            // A placemark past the next LookAt closes the current storm: its track plus the AP
            // coordinates become a station. The name, label and buffers are then set up for the
            // next storm, and nCount goes back to -1.
            if (nPlacemark > nNextIndex) {
                //
                // A new storm begins: store the collected track
                //
                if (sbApCoords != null && sbApCoords.length() > 0) {
                    sbTrack.append(sbApCoords.toString());
                }
                StationInfo station = new StationInfo();
                station.points = sbTrack.toString();
                station.startCoordinate = startCoord;
                station.label = idn;
                StringBuffer sbStation = new StringBuffer();
                if (idn != null && idn.length() > 0) {
                    sbStation.append(idn);
                }
                sbStation.append("/");
                // The station's url is the label, a /, and the code, such as X/al05.
                String code = toStormCode(folderName);
                if (code != null && code.length() > 0) {
                    station.url = sbStation.append(code).toString();
                    station.code = code;
                    stationList.add(station);
                }
                int nName = sData.indexOf("<name>", nNextIndex);
                if (nName != -1) {
                    int nEndIndex = sData.indexOf("</name>", nName);
                    if (nEndIndex != -1) {
                        folderName = sData.substring(nName + 6, nEndIndex);
                    }
                }
                int i = 0;
                while (true) {
                    ++i;
                    int nDesc = sData.indexOf("<description>", nName);
                    if (nDesc != -1) {
                        idx = sData.indexOf("</description>", nDesc);
                        if (idx != -1) {
                            nDesc += 13;
                            String desc = sData.substring(nDesc, idx);
                            if (desc.length() > 1) {
                                int nPlus = desc.indexOf("+");
                                if (nPlus != -1) {
                                    int nSpace = desc.indexOf(" ");
                                    if (nSpace != -1) {
                                        idn = desc.substring(nSpace, nPlus).trim();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (i > 4) {
                        break;
                    }
                    nName = idx;
                }
                idx = sData.indexOf("<LookAt>", nPlacemark);
                nNextIndex = idx != -1 ? idx : sData.length();
                sbApCoords = new StringBuffer();
                sbCoords = new StringBuffer();
                sbTrack = new StringBuffer();
                nCount = -1;
            }
            int nNameIdx = sData.indexOf("<name>", nPlacemark);
            if (nNameIdx != -1) {
                int nNameStart = nNameIdx + 6;
                idx = sData.indexOf("</name>", nNameStart);
                if (idx != -1) {
                    String rec1 = sData.substring(nNameStart, idx);
                    // The change from non-AP to AP names closes the non-AP track: sbTrack plus the
                    // collected non-AP coordinates become an apStations entry when the code is not
                    // empty, and sbTrack starts again.
                    if (rec1.startsWith("AP") && !lastName.startsWith("AP")) {
                        if (sbCoords != null && sbCoords.length() > 0) {
                            sbTrack.append(sbCoords.toString());
                        }
                        StationInfo station = new StationInfo();
                        station.points = sbTrack.toString();
                        station.startCoordinate = startCoord;
                        station.label = idn;
                        StringBuffer sbStation = new StringBuffer();
                        if (idn != null && idn.length() > 0) {
                            sbStation.append(idn);
                        }
                        sbStation.append("/");
                        String code = toStormCode(folderName);
                        if (code != null && code.length() > 0) {
                            station.url = sbStation.append(code).toString();
                            station.code = code;
                            apStations.add(station);
                        }
                        sbTrack = new StringBuffer();
                    }
                    int nTessellate = sData.indexOf("<tessellate>", nNameIdx);
                    if (nTessellate != -1) {
                        int nCoords = sData.indexOf("<coordinates>", nTessellate);
                        if (nCoords != -1) {
                            nCoordsEnd = sData.indexOf("</coordinates>", nCoords + 6);
                            if (nCoordsEnd != -1) {
                                nCoords += 13;
                                String folderContent = sData.substring(nCoords, nCoordsEnd);
                                // Coordinate text of 18 characters or fewer is skipped.
                                if (folderContent.length() > 18) {
                                    StringTokenizer tokenizer = new StringTokenizer(folderContent, ",");
                                    int count = tokenizer.countTokens();
                                    String[] items = new String[count];
                                    int a = 0;

                                    while (tokenizer.hasMoreTokens()) {
                                        items[a] = tokenizer.nextToken();
                                        // A token starting with 0. loses those two characters, so
                                        // 0.5 becomes 5.
                                        if (items[a].startsWith("0.")) {
                                            items[a] = items[a].substring(2);
                                        }
                                        items[a] = items[a].trim();
                                        a++;
                                    }
                                    // The first placemarks of a storm, while nCount is below 3,
                                    // set startCoord from their first pair, with the later one
                                    // winning.
                                    if (nCount < 3) {
                                        startCoord = new StringBuffer().append(items[0]).append("~").append(items[1]).toString();
                                    }
                                    // Pairs are read two tokens at a time, and an empty token ends
                                    // the placemark. Names made of AP and a digit go to the AP
                                    // buffer as name~a~b~, all others to the general buffer.
                                    for (a = 0; a < count; a += 2) {
                                        if (a < items.length && items[a].equals("")) {
                                            break;
                                        }
                                        if (rec1.startsWith("AP") && Character.isDigit(rec1.charAt(2))) {
                                            sbApCoords.append(rec1);
                                            sbApCoords.append("~");
                                            if (a < items.length) {
                                                sbApCoords.append(items[a]);
                                            }
                                            sbApCoords.append("~");
                                            if ((a + 1) < items.length) {
                                                sbApCoords.append(items[a + 1]);
                                            }
                                            sbApCoords.append("~");
                                        } else {
                                            sbCoords.append(rec1);
                                            sbCoords.append("~");
                                            if (a < items.length) {
                                                sbCoords.append(items[a]);
                                            }
                                            sbCoords.append("~");
                                            if ((a + 1) < items.length) {
                                                sbCoords.append(items[a + 1]);
                                            }
                                            sbCoords.append("~");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    lastName = rec1;
                }
            }
            // The next search starts just past this placemark's coordinates; nCoordsEnd keeps its
            // previous value when a placemark has none.
            nSearchIndex = nCoordsEnd + 2;
        }
        // A list replaces the Globals one only when it has entries; KmlFeedLoader has already set
        // both to empty lists.
        if (apStations.size() > 0) {
            globals = (Globals) appContext.getApplicationContext();
            globals.southTracks = apStations;
        }
        if (stationList.size() > 0) {
            globals = (Globals) appContext.getApplicationContext();
            globals.southEnsembleTracks = stationList;
        }
    }

    /******************************************************************************
     * parseRssItems()
     *
     * Fills the storm lists from the feed and builds the CurrentConditions
     * object of each storm
     ******************************************************************************/
    protected final void parseRssItems(StringBuffer sBuf) {
        // Called once per basin feed by ForecastFeedLoader. All results append to the shared
        // lists, and each storm is flushed when the next one starts or when the feed ends.
        String[] fetchStatus = {""};
        String xml = sBuf.toString();

        // A fresh record with empty URLs, so the URL checks in onResume never meet null.
        currentStorm = new CurrentConditions();
        currentStorm.shapefileUrl = "";
        currentStorm.trackUrl = "";
        currentStorm.coneUrl = "";
        currentStorm.warningsUrl = "";
        currentStorm.bestTrackUrl = "";
        currentStorm.linkUrl = "";

        // The lists are created once and then appended to by every basin feed.
        if (stormTitles == null) {
            stormTitles = new ArrayList<>();
        }
        if (coordinates == null) {
            coordinates = new ArrayList<>();
        }
        if (trackUrls == null) {
            trackUrls = new ArrayList<>();
        }
        if (coneUrls == null) {
            coneUrls = new ArrayList<>();
        }
        if (shapeUrls == null) {
            shapeUrls = new ArrayList<>();
        }
        if (bestTrackUrls == null) {
            bestTrackUrls = new ArrayList<>();
        }
        if (watchUrls == null) {
            watchUrls = new ArrayList<>();
        }
        new StringBuffer();
        int idx = xml.indexOf("<title>");

        if (idx != -1) {
            int nOpen = xml.indexOf('(', idx);
            if (nOpen != -1) {
                int nClose = xml.indexOf(')', nOpen);
                if (nClose != -1) {
                    feedTitle = xml.substring(nOpen + 1, nClose).trim();
                }
            }
        }
        // Per-feed state; stormName and stormId are not reset here and carry over from the
        // previous feed.
        summaryActive = false;
        summaryPending = false;
        String s_link = "";
        hasCurrentStorm = false;
        String s_fetchedUrl = "";
        String nextId = "";
        StringBuffer sb = null;
        String lastLat = "";
        String nextName = "";
        int nItem = 0;
        String lastLon = "";
        int nCount = 0;

        while (true) {
            // Tag searches start at the item with no end bound, so a tag missing from one item is
            // taken from a later item.
            nItem = xml.indexOf("<item>", nItem);
            if (nItem == -1) {
                break;
            }
            int nTitle = xml.indexOf("<title>", nItem);
            if (nTitle != -1) {
                int nTitleEnd = xml.indexOf("</title>", nTitle);
                if (nTitleEnd != -1) {
                    nTitle += 7;
                    String title1 = stripNonPrintable(xml.substring(nTitle, nTitleEnd));

                    // Only the first item is tested: one of the two titles sets stormName to the
                    // title, and anything else clears needsRefresh.
                    if (nCount == 0) {
                        if (!title1.startsWith("There are no") && !title1.startsWith("The Atlantic hurricane")) {
                            needsRefresh = false;
                        } else {
                            stormName = title1;
                        }
                    }
                    // A Summary title opens a new storm, flushing any open one first.
                    int nSummary = title1.indexOf("Summary");
                    if (nSummary != -1) {
                        if (hasCurrentStorm) {
                            flushCurrentStorm();
                        } else {
                            hasCurrentStorm = true;
                        }
                        currentStorm = new CurrentConditions();
                        currentStorm.shapefileUrl = "";
                        currentStorm.trackUrl = "";
                        currentStorm.coneUrl = "";
                        currentStorm.warningsUrl = "";
                        currentStorm.bestTrackUrl = "";
                        currentStorm.linkUrl = "";
                        summaryActive = true;

                        // The name is the text after for up to (, replaced by the text after the
                        // first - when there is one. Summary for Tropical Storm Alpha
                        // (AT5/AL05nnnn) gives Tropical Storm Alpha.
                        int nFor = title1.indexOf("for");
                        if (nFor != -1) {
                            int nParen = title1.indexOf("(");
                            if (nParen != -1) {
                                stormName = title1.substring(nFor + 3, nParen).trim();
                            }
                        }
                        int nDash = title1.indexOf("-");
                        if (nDash != -1) {
                            int nParen = title1.indexOf("(");
                            if (nParen != -1) {
                                stormName = title1.substring(nDash + 1, nParen).trim();
                            }
                        }
                        // The id runs from after the first / that follows Summary to four
                        // characters before ), so /AL05nnnn) gives AL05.
                        int nSlash = title1.indexOf('/', nSummary);
                        if (nSlash != -1) {
                            int nClose = title1.indexOf(")", nSlash);
                            if (nClose != -1) {
                                stormId = title1.substring(nSlash + 1, nClose - 4);
                            }
                        }
                        int nLink = xml.indexOf("<link>", nItem);
                        if (nLink != -1) {
                            int nLinkEnd = xml.indexOf("</link>", nLink);
                            if (nLinkEnd != -1) {
                                s_link = xml.substring(nLink + 6, nLinkEnd).trim();
                            }
                        }
                        if (s_link != null && s_link.length() > 0) {
                            currentStorm.linkUrl = s_link;
                        }
                        StringBuffer sbCenter = new StringBuffer();
                        sb = new StringBuffer();
                        // The center is lat, lon after the tag, and coordinates gets lat~lon. A
                        // comma right after the tag means no center and no location line. No comma
                        // at all keeps the previous lastLat and lastLon.
                        int nCenter = xml.indexOf("<nhc:center>", nItem);
                        if (nCenter != -1) {
                            int nComma = xml.indexOf(",", nCenter);
                            boolean bHaveCenter;
                            if (nComma != -1) {
                                int nLatStart = nCenter + 12;
                                if (nLatStart == nComma) {
                                    bHaveCenter = false;
                                } else {
                                    // Offsets such as 12 here, and 14, 10, 14 and 14 below, are
                                    // the lengths of the opening tags they skip.
                                    lastLat = xml.substring(nLatStart, nComma).trim();
                                    sbCenter.append(lastLat);
                                    int nTag = xml.indexOf("<", nCenter + 1);
                                    if (nTag != -1) {
                                        sbCenter.append("~");
                                        lastLon = xml.substring(nComma + 1, nTag).trim();
                                        sbCenter.append(lastLon);
                                        coordinates.add(sbCenter.toString());
                                    }
                                    bHaveCenter = true;
                                }
                            } else {
                                bHaveCenter = true;
                            }
                            // The detail line is fields joined by ~: name, Location, Movement,
                            // Maximum Winds, Pressure and the time. Latitude 25 prints as 25.0 N
                            // and longitude -71.2 as 71.2 W, since its first character is dropped.
                            if (bHaveCenter) {
                                sb = new StringBuffer();
                                sb.append(stormName);
                                sb.append("~Location: ");
                                sb.append(lastLat);
                                if (lastLat.indexOf('.') == -1) {
                                    sb.append(".0");
                                }
                                sb.append(" N, ");
                                sb.append(lastLon.substring(1));
                                if (lastLon.indexOf('.') == -1) {
                                    sb.append(".0");
                                }
                                sb.append(" W");
                            }
                            sb.append("~Movement: ");
                            int nMove = xml.indexOf("<nhc:movement>", nItem);
                            if (nMove != -1) {
                                int nEnd = xml.indexOf("<", nMove + 1);
                                if (nEnd != -1) {
                                    sb.append(xml.substring(nMove + 14, nEnd));
                                    sb.append("~");
                                }
                            }
                            sb.append("Maximum Winds: ");
                            int nWind = xml.indexOf("<nhc:wind>", nItem);
                            if (nWind != -1) {
                                int nEnd = xml.indexOf("<", nWind + 1);
                                if (nEnd != -1) {
                                    sb.append(xml.substring(nWind + 10, nEnd));
                                    sb.append("~");
                                }
                            }
                            sb.append("Pressure: ");
                            int nPressure = xml.indexOf("<nhc:pressure>", nItem);
                            if (nPressure != -1) {
                                int nEnd = xml.indexOf("<", nPressure + 1);
                                if (nEnd != -1) {
                                    sb.append(xml.substring(nPressure + 14, nEnd));
                                    sb.append("~");
                                }
                            }
                            int nDate = xml.indexOf("<nhc:datetime>", nItem);
                            if (nDate != -1) {
                                int nEnd = xml.indexOf("<", nDate + 1);
                                if (nEnd != -1) {
                                    sb.append(stripNonPrintable(xml.substring(nDate + 14, nEnd)));
                                }
                            }
                        }
                    }
                    // An ATCF XML Prototype item names a storm after the -. A name different from
                    // the open storm's starts a new record, whose id is the four characters after
                    // the / that follows the dash.
                    if (title1.indexOf("ATCF XML Prototype") != -1) {
                        int nDash = title1.indexOf("-");
                        if (nDash != -1) {
                            int nParen = title1.indexOf("(", nDash);
                            if (nParen != -1) {
                                nextName = title1.substring(nDash + 1, nParen).trim();
                                if (!nextName.equals(stormName)) {
                                    summaryActive = false;
                                    int nSlash = title1.indexOf("/", nDash);
                                    if (nSlash != -1) {
                                        nextId = title1.substring(nSlash + 1, nSlash + 5);
                                    }
                                }
                            }
                        }
                        if (!summaryActive) {
                            if (hasCurrentStorm) {
                                // The flush runs before stormName and stormId change, so the
                                // finished storm is stored under its own name. sb becomes null so
                                // that the new storm's linked file is fetched below.
                                flushCurrentStorm();
                                hasCurrentStorm = true;
                                stormName = nextName;
                                stormId = nextId;
                                sb = null;
                            } else {
                                hasCurrentStorm = true;
                            }
                            currentStorm = new CurrentConditions();
                            currentStorm.shapefileUrl = "";
                            currentStorm.trackUrl = "";
                            currentStorm.coneUrl = "";
                            currentStorm.warningsUrl = "";
                            currentStorm.bestTrackUrl = "";
                            currentStorm.linkUrl = "";
                        }
                        // Fallbacks for when the name or the id is still empty; stormId may hold
                        // the text null.
                        if (stormName == null || stormName.equals("")) {
                            int nDash2 = title1.indexOf("-");
                            if (nDash2 != -1) {
                                int nParen = title1.indexOf("(");
                                if (nParen != -1) {
                                    stormName = title1.substring(nDash2 + 1, nParen).trim();
                                }
                            }
                        }
                        if (stormId == null || stormId.equals("null") || stormId.length() <= 0) {
                            int nSlash = title1.indexOf('/');
                            if (nSlash != -1) {
                                int nClose = title1.indexOf(")", nSlash);
                                if (nClose != -1) {
                                    stormId = title1.substring(nSlash + 1, nClose - 4);
                                }
                            }
                        }
                        // Only a storm without a detail line fetches the linked file; the Summary
                        // path has already built sb.
                        if (sb == null) {
                            sb = new StringBuffer();
                            int nLink = xml.indexOf("<link>", nItem);
                            if (nLink != -1) {
                                int nLinkEnd = xml.indexOf("</link>", nLink);
                                if (nLinkEnd != -1) {
                                    StringBuffer sbFetchedContent = new StringBuffer();
                                    String[] status = new String[1];

                                    s_fetchedUrl = xml.substring(nLink + 6, nLinkEnd).trim();
                                    // The linked file is fetched and waited out on this thread
                                    // before parsing.
                                    fetchThread = new TextFetchThread(sbFetchedContent, s_fetchedUrl, status);
                                    fetchThread.start();

                                    // Thread.yield loops until the fetch reports done; an empty
                                    // status then means success.
                                    while (!fetchThread.isDone()) {
                                        Thread.yield();
                                    }
                                    if (status[0] == null || status[0].equals("")) {
                                        StringBuffer sbCenter = new StringBuffer();
                                        int kIndex = sbFetchedContent.indexOf("<centerLocLatitude>");
                                        if (kIndex != -1) {
                                            int nIndex2 = sbFetchedContent.indexOf("<", kIndex + 2);
                                            if (nIndex2 != -1) {
                                                // Offsets 19, 20, 16, 20, 14 and 25 in this block
                                                // are the lengths of the opening tags they follow.
                                                lastLat = sbFetchedContent.substring(kIndex + 19, nIndex2).trim();
                                                sbCenter.append(lastLat);

                                                int kIndex2 = sbFetchedContent.indexOf("<centerLocLongitude>");
                                                if (kIndex2 != -1) {
                                                    int nIndex3 = sbFetchedContent.indexOf("<", kIndex2 + 1);
                                                    if (nIndex3 != -1) {
                                                        sbCenter.append("~");
                                                        lastLon = sbFetchedContent.substring(kIndex2 + 20, nIndex3).trim();
                                                        sbCenter.append(lastLon);
                                                        coordinates.add(sbCenter.toString());
                                                    }
                                                }
                                            }
                                        }
                                        sb = new StringBuffer();
                                        sb.append(stormName);
                                        sb.append("~Location: ");
                                        sb.append(lastLat);
                                        if (lastLat.indexOf('.') == -1) {
                                            sb.append(".0");
                                        }
                                        sb.append(" N, ");
                                        sb.append(lastLon.substring(1));
                                        if (lastLon.indexOf('.') == -1) {
                                            sb.append(".0");
                                        }
                                        sb.append(" W");

                                        int kIndex2 = sbFetchedContent.indexOf("<systemSpeedMph>");
                                        if (kIndex2 != -1) {
                                            int nIndex2 = sbFetchedContent.indexOf("<", kIndex2 + 1);
                                            if (nIndex2 != -1) {
                                                String str = sbFetchedContent.substring(kIndex2 + 16, nIndex2).trim();
                                                sb.append("~Movement: ");
                                                sb.append(str);
                                                sb.append(" Mph");
                                            }
                                        }
                                        kIndex2 = sbFetchedContent.indexOf("<systemIntensityMph>");
                                        if (kIndex2 != -1) {
                                            int nIndex2 = sbFetchedContent.indexOf("<", kIndex2 + 1);
                                            if (nIndex2 != -1) {
                                                String str = sbFetchedContent.substring(kIndex2 + 20, nIndex2).trim();
                                                sb.append("~Maximum Winds: ");
                                                sb.append(str);
                                                sb.append(" Mph");
                                            }
                                        }
                                        kIndex2 = sbFetchedContent.indexOf("<systemMslpMb>");
                                        if (kIndex2 != -1) {
                                            int nIndex2 = sbFetchedContent.indexOf("<", kIndex2 + 1);
                                            if (nIndex2 != -1) {
                                                String str = sbFetchedContent.substring(kIndex2 + 14, nIndex2).trim();
                                                sb.append("~Pressure : ");
                                                sb.append(str);
                                                sb.append(" Mb");
                                            }
                                        }
                                        kIndex2 = sbFetchedContent.indexOf("<messageDateTimeLocalStr>");
                                        if (kIndex2 != -1) {
                                            int nIndex2 = sbFetchedContent.indexOf("<", kIndex2 + 1);
                                            if (nIndex2 != -1) {
                                                String str = sbFetchedContent.substring(kIndex2 + 25, nIndex2).trim();
                                                sb.append("~");
                                                sb.append(str);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A linked file whose address contains _graphics becomes the storm's link
                        // when none was set.
                        if ((currentStorm.linkUrl == null || currentStorm.linkUrl.length() <= 0)
                                && s_fetchedUrl.indexOf("_graphics") != -1) {
                            currentStorm.linkUrl = s_fetchedUrl;
                        }
                    }
                    // Product links are recognized by their title text. Each sets a field of the
                    // open storm and appends to its list; Best Track Points and Track Points [kmz]
                    // both fill bestTrackUrl.
                    if (title1.indexOf("Forecast Track") != -1) {
                        int kIndex = xml.indexOf("<link>", nItem);
                        if (kIndex != -1) {
                            int iIndex = xml.indexOf("</link>", kIndex);
                            if (iIndex != -1) {
                                String str = stripNonPrintable(xml.substring(kIndex + 6, iIndex));
                                currentStorm.trackUrl = str;
                                trackUrls.add(str);
                            }
                        }
                    }
                    if (title1.indexOf("Cone of Uncertainty") != -1) {
                        int kIndex = xml.indexOf("<link>", nItem);
                        if (kIndex != -1) {
                            int iIndex = xml.indexOf("</link>", kIndex);
                            if (iIndex != -1) {
                                String str = stripNonPrintable(xml.substring(kIndex + 6, iIndex));
                                currentStorm.coneUrl = str;
                                coneUrls.add(str);
                            }
                        }
                    }
                    if (title1.indexOf("Forecast [shp]") != -1) {
                        int kIndex = xml.indexOf("<link>", nItem);
                        if (kIndex != -1) {
                            int iIndex = xml.indexOf("</link>", kIndex);
                            if (iIndex != -1) {
                                String str = stripNonPrintable(xml.substring(kIndex + 6, iIndex));
                                currentStorm.shapefileUrl = str;
                                shapeUrls.add(str);
                            }
                        }
                    }

                    int fIndex = title1.indexOf("Best Track Points");
                    int tIndex = title1.indexOf("Track Points [kmz]");
                    if (fIndex != -1 || tIndex != -1) {
                        int kIndex = xml.indexOf("<link>", nItem);
                        if (kIndex != -1) {
                            int iIndex = xml.indexOf("</link>", kIndex);
                            if (iIndex != -1) {
                                String str = stripNonPrintable(xml.substring(kIndex + 6, iIndex));
                                currentStorm.bestTrackUrl = str;
                                bestTrackUrls.add(str);
                            }
                        }
                    }
                    if (title1.indexOf("Watches/Warnings [kmz]") != -1) {
                        int kIndex = xml.indexOf("<link>", nItem);
                        if (kIndex != -1) {
                            int iIndex = xml.indexOf("</link>", kIndex);
                            if (iIndex != -1) {
                                String str = stripNonPrintable(xml.substring(kIndex + 6, iIndex));
                                currentStorm.warningsUrl = str;
                                watchUrls.add(str);
                            }
                        }
                    }
                }
            }
            // The storm's detail text goes with it into stormDetails when it is flushed.
            if (sb != null) {
                currentStorm.detail = sb.toString();
            }
            // Moving one character past the item's start makes the next search find the following
            // item.
            ++nItem;
            ++nCount;
        }
        // The last open storm is flushed after the final item.
        if (hasCurrentStorm) {
            flushCurrentStorm();
        }
    }

    /******************************************************************************
     * parseStormCsv()
     *
     * Parses the CSV text into the displayed track model lines
     *****************************************************************************/
    protected final void parseStormCsv(String response) {
        // Responses of 50 characters or fewer are ignored.
        if (response.length() <= 50) {
            return;
        }
        // hmStorms maps basin, number and third field to the storm's track text. hmStormDetails
        // keeps, for each basin and number, the highest value of that third field.
        HashMap<String, StringBuffer> hmStorms = new HashMap<>();
        HashMap<String, Integer> hmStormDetails = new HashMap<>();
        StringTokenizer tokenizer = new StringTokenizer(response, ",");
        int count = tokenizer.countTokens();
        String[] items = new String[count];
        int a = 0;

        while (tokenizer.hasMoreTokens()) {
            items[a] = tokenizer.nextToken();
            items[a] = items[a].trim();
            a++;
        }

        // Only the last two characters of the first token are kept, so anything in front of the
        // first basin code is dropped.
        String initBasin = items[0];
        items[0] = initBasin.substring(initBasin.length() - 2);
        StringBuffer temp = null;
        int j = 0;
        StringBuffer itemStrings1;
        boolean bDone;

        // Each record starts at j with basin, number and a third field. The model is at j+4, the
        // latitude at j+6 and the longitude at j+7, as in parseTrackLines, with the same tenths
        // conversion.
        do {
            StringBuffer sbBasin = new StringBuffer();
            sbBasin.append(items[j]);
            sbBasin.append(items[j + 1]);
            StringBuffer sbCode = new StringBuffer();
            sbCode.append(items[j]);
            sbCode.append(items[j + 1]);
            sbCode.append(items[j + 2]);
            String basinKey = sbBasin.toString();
            String stormCode = sbCode.toString();
            int num = 0;

            try {
                num = Integer.parseInt(items[j + 2]);
            } catch (NumberFormatException nuf) {
            }
            // Keep the highest storm number per basin
            if (!hmStormDetails.containsKey(basinKey) || num > hmStormDetails.get(basinKey)) {
                // A third field that does not parse counts as 0.
                hmStormDetails.put(basinKey, num);
            }

            if (hmStorms.containsKey(stormCode)) {
                itemStrings1 = hmStorms.get(stormCode);
            } else {
                itemStrings1 = new StringBuffer();
            }
            // AP members and AC00 are left out, and such a record creates no map entry.
            if (!items[j + 4].startsWith("AP") && !items[j + 4].equals("AC00")) {
                String lat = items[j + 6];
                int n = lat.length();
                if (!lat.startsWith("0")) {
                    temp = new StringBuffer();
                    temp.append(items[j + 4]);
                    temp.append("~");
                    temp.append(lat.substring(0, n - 2));
                    temp.append(".");
                    temp.append(lat.substring(n - 2, n - 1));
                    temp.append("~");
                    String lon = items[j + 7];
                    int m = lon.length();
                    if (lon.indexOf("E") == -1) {
                        temp.append("-");
                    }
                    temp.append(lon.substring(0, m - 2));
                    temp.append(".");
                    temp.append(lon.substring(m - 2, m - 1));
                    temp.append("~");
                    itemStrings1.append(temp.toString());
                }
                hmStorms.put(stormCode, itemStrings1);
            }
            j += 8;
            // After the 8 fixed fields, the scan moves to the next token that is EP, AL or CP;
            // reaching the end ends the outer loop.
            if (j > count) {
                break;
            }
            while (true) {
                if (++j >= count) {
                    bDone = true;
                    break;
                }
                if (items[j].equals("EP") || items[j].equals("AL") || items[j].equals("CP")) {
                    bDone = false;
                    break;
                }
            }
        } while (!bDone);

        globals = (Globals) appContext.getApplicationContext();

        ArrayList modelList = globals.modelTracks;
        ArrayList csvTracks = new ArrayList<>();

        // For each basin and number, only the records with the highest third field are published,
        // looked up again by basin, number and that value as text.
        for (Map.Entry<String, Integer> entry : hmStormDetails.entrySet()) {
            String basinKey = entry.getKey();
            Integer stormNumber = entry.getValue();

            StringBuffer sb = new StringBuffer();
            sb.append(basinKey);
            sb.append(stormNumber.toString());

            if (hmStorms.containsKey(sb.toString())) {
                itemStrings1 = hmStorms.get(sb.toString());
            } else {
                itemStrings1 = new StringBuffer();
            }

            StationInfo stationRecord = new StationInfo();
            stationRecord.label = stormNumber.toString();
            stationRecord.points = itemStrings1.toString();
            // url is the value, a /, and the lower-case basin and number. code is that lower-case
            // key, such as al05, which matches the model track codes.
            StringBuffer sbUrl = new StringBuffer().append(stormNumber.toString()).append("/");
            String stormCode = basinKey.toLowerCase();
            stationRecord.code = stormCode;
            stationRecord.url = sbUrl.append(stormCode).toString();

            //
            // Take the start coordinate from the matching model track
            //
            if (modelList != null && modelList.size() > 0) {
                for (a = 0; a < modelList.size(); ++a) {
                    StationInfo testRecord = (StationInfo) modelList.get(a);
                    if (testRecord.code.equals(stormCode)) {
                        stationRecord.startCoordinate = testRecord.startCoordinate;
                        break;
                    }
                }
            }
            csvTracks.add(stationRecord);
        }
        // globals.csvTracks is replaced only when there is at least one record.
        if (csvTracks.size() > 0) {
            globals.csvTracks = csvTracks;
        }
    }

    /******************************************************************************
     * Inner class handles downloading the storm CSV file (Track Models)
     *****************************************************************************/
    final class CsvFeedLoader extends Thread {

        /**
         * Downloads the whole body into memory, then parses it on this thread. After any download
         * exception nothing is parsed and csvLoaded keeps its value.
         */
        @Override
        public final void run() {
            BufferedInputStream inputStream = null;

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int byteCount;
            boolean bError = false;
            byte[] response = null;

            try {
                URL url = new URL(ShapefileReader.decode("xMOunB2>%cvq{gbe]$SGzdCniz*0^Pw{n95fjO{qzeTqBx(do>wPGIGwNPW]wPxCjvqEMrCYU5J"));
                URLConnection httpConn = url.openConnection();
                httpConn.setUseCaches(false);
                outputStream.reset();
                inputStream = new BufferedInputStream(httpConn.getInputStream());

                while ((byteCount = inputStream.read(buffer, 0, 4096)) != -1) {
                    outputStream.write(buffer, 0, byteCount);
                }
            } catch (Exception ex) {
                Log.d("StormAppCompat", "Exception: " + ex.toString());
                bError = true;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            if (!bError) {
                try {
                    outputStream.flush();
                    response = outputStream.toByteArray();
                } catch (IOException ignore) {
                }
                // new String decodes with the platform's default charset.
                parseStormCsv(new String(response));
                csvLoaded = true;
            }
        }
    }

    /******************************************************************************
     * Inner class handles downloading the track KML file
     *****************************************************************************/
    final class KmlFeedLoader extends Thread {

        @Override
        public final void run() {
            BufferedInputStream inputStream = null;

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int byteCount;
            boolean bError = false;
            byte[] response = null;

            // Both South lists are reset to empty before the download, so a failed download leaves
            // them empty. loadComplete is set only on success.
            globals = (Globals) appContext.getApplicationContext();
            globals.southTracks = new ArrayList<>();
            globals.southEnsembleTracks = new ArrayList<>();

            try {
                URL url = new URL(ShapefileReader.decode("xMOunB2>%cvq{gbe]$SGzdCniz*0^Pw{n95fjO{qzeTqBx(do>wPGIGwNPW]wPxCyy&sApflqkNA=2e(y?$.tzepsq"));
                URLConnection httpConn = url.openConnection();
                httpConn.setUseCaches(false);
                outputStream.reset();
                inputStream = new BufferedInputStream(httpConn.getInputStream());

                while ((byteCount = inputStream.read(buffer, 0, 4096)) != -1) {
                    outputStream.write(buffer, 0, byteCount);
                }
            } catch (Exception ex) {
                Log.d("StormAppCompat", "Exception: " + ex.toString());
                bError = true;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            if (!bError) {
                try {
                    outputStream.flush();
                    response = outputStream.toByteArray();
                } catch (IOException ignore) {
                }
                parseKmlLookAt(new String(response));
                loadComplete = true;
            }
        }
    }

    /******************************************************************************
     * Inner class handles downloading LATE (University Track models)
     *****************************************************************************/
    final class LateModelLoader extends Thread {

        /**
         * Downloads each University late-model file in turn with one reused buffer, parses it with
         * parseKmlFolders and builds one StationInfo per file. Files that fail are skipped.
         */
        @Override
        public final void run() {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            String[] advisoryTime = {""};
            // The Globals list is emptied first and replaced at the end. When every download
            // fails, the local list is still null and null is stored.
            globals = (Globals) appContext.getApplicationContext();
            globals.universityLateTracks = new ArrayList<>();

            // With no URLs the loop is skipped and loadComplete is not set here.
            if (lateModelUrls != null && lateModelUrls.size() > 0) {
                String basin = "";
                ArrayList lateModelList = null;
                BufferedInputStream inputStream = null;
                byte[] response = null;
                int byteCount;

                for (int i = 0; i < lateModelUrls.size(); ++i) {
                    String s = (String) lateModelUrls.get(i);
                    boolean bError = false;

                    try {
                        URLConnection httpConn = new URL(s).openConnection();
                        httpConn.setUseCaches(false);
                        outputStream.reset();
                        inputStream = new BufferedInputStream(httpConn.getInputStream());

                        while ((byteCount = inputStream.read(buffer, 0, 4096)) != -1) {
                            outputStream.write(buffer, 0, byteCount);
                        }
                    } catch (Exception ex) {
                        Log.d("StormAppCompat", "Exception: " + ex.toString());
                        bError = true;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                                inputStream = null;
                            } catch (IOException ignore) {
                            }
                        }
                    }
                    if (!bError) {
                        try {
                            outputStream.flush();
                            response = outputStream.toByteArray();
                        } catch (IOException ignore) {
                        }
                        String s_folderContent = parseKmlFolders(advisoryTime, new String(response));
                        if (lateModelList == null) {
                            lateModelList = new ArrayList<>();
                        }
                        StationInfo stationRecord = new StationInfo();
                        stationRecord.points = s_folderContent;
                        stationRecord.url = s;
                        stationRecord.label = advisoryTime[0];
                        // The code is the four characters after the last /, such as al05.
                        int idx = s.lastIndexOf("/");
                        if (idx != -1) {
                            basin = s.substring(idx + 1, idx + 5);
                        }
                        stationRecord.code = basin;
                        // firstCoordinate is static and was set by the parseKmlFolders call just
                        // above. label is advisoryTime[0], which keeps the previous file's time
                        // when a file has none.
                        stationRecord.startCoordinate = firstCoordinate;
                        lateModelList.add(stationRecord);
                    }
                }

                globals = (Globals) appContext.getApplicationContext();
                globals.universityLateTracks = lateModelList;
                loadComplete = true;
            }
        }
    }

    /******************************************************************************
     * Inner class handles downloading ENSEMBLE (University Track models)
     *****************************************************************************/
    final class EnsembleModelLoader extends Thread {

        /**
         * Same flow as LateModelLoader, for the ensemble URLs, publishing
         * globals.universityEnsembleTracks.
         */
        @Override
        public final void run() {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            String[] advisoryTime = {""};
            globals = (Globals) appContext.getApplicationContext();
            globals.universityEnsembleTracks = new ArrayList<>();

            if (ensembleModelUrls != null && ensembleModelUrls.size() > 0) {
                String basin = "";
                ArrayList ensembleModelList = null;
                BufferedInputStream inputStream = null;
                byte[] response = null;
                int byteCount;

                for (int i = 0; i < ensembleModelUrls.size(); ++i) {
                    String s = (String) ensembleModelUrls.get(i);
                    boolean bError = false;

                    try {
                        URLConnection httpConn = new URL(s).openConnection();
                        httpConn.setUseCaches(false);
                        outputStream.reset();
                        inputStream = new BufferedInputStream(httpConn.getInputStream());

                        while ((byteCount = inputStream.read(buffer, 0, 4096)) != -1) {
                            outputStream.write(buffer, 0, byteCount);
                        }
                    } catch (Exception ex) {
                        Log.d("StormAppCompat", "Exception: " + ex.toString());
                        bError = true;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                                inputStream = null;
                            } catch (IOException ignore) {
                            }
                        }
                    }
                    if (!bError) {
                        try {
                            outputStream.flush();
                            response = outputStream.toByteArray();
                        } catch (IOException ignore) {
                        }
                        String s_folderContent = parseKmlFolders(advisoryTime, new String(response));
                        if (ensembleModelList == null) {
                            ensembleModelList = new ArrayList<>();
                        }
                        StationInfo stationRecord = new StationInfo();
                        stationRecord.points = s_folderContent;
                        stationRecord.url = s;
                        stationRecord.label = advisoryTime[0];
                        int idx = s.lastIndexOf("/");
                        if (idx != -1) {
                            basin = s.substring(idx + 1, idx + 5);
                        }
                        stationRecord.code = basin;
                        // Set by the parseKmlFolders call just above, as in LateModelLoader.
                        stationRecord.startCoordinate = firstCoordinate;
                        ensembleModelList.add(stationRecord);
                    }
                }

                globals = (Globals) appContext.getApplicationContext();
                globals.universityEnsembleTracks = ensembleModelList;
                loadComplete = true;
            }
        }
    }

    /******************************************************************************
     * Inner class handles downloading STANDARD (University Track models)
     *****************************************************************************/
    final class StandardModelLoader extends Thread {

        /**
         * Same flow as LateModelLoader, for the standard URLs, publishing
         * globals.universityTracks.
         */
        @Override
        public final void run() {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            String[] advisoryTime = {""};
            globals = (Globals) appContext.getApplicationContext();
            globals.universityTracks = new ArrayList<>();

            if (standardModelUrls != null && standardModelUrls.size() > 0) {
                String basin = "";
                ArrayList standardModelList = null;
                BufferedInputStream inputStream = null;
                byte[] response = null;
                int byteCount;

                for (int i = 0; i < standardModelUrls.size(); ++i) {
                    String s = (String) standardModelUrls.get(i);
                    boolean bError = false;

                    try {
                        URLConnection httpConn = new URL(s).openConnection();
                        httpConn.setUseCaches(false);
                        outputStream.reset();
                        inputStream = new BufferedInputStream(httpConn.getInputStream());

                        while ((byteCount = inputStream.read(buffer, 0, 4096)) != -1) {
                            outputStream.write(buffer, 0, byteCount);
                        }
                    } catch (Exception ex) {
                        Log.d("StormAppCompat", "Exception: " + ex.toString());
                        bError = true;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                                inputStream = null;
                            } catch (IOException ignore) {
                            }
                        }
                    }
                    if (!bError) {
                        try {
                            outputStream.flush();
                            response = outputStream.toByteArray();
                        } catch (IOException ignore) {
                        }
                        String s_folderContent = parseKmlFolders(advisoryTime, new String(response));
                        if (standardModelList == null) {
                            standardModelList = new ArrayList<>();
                        }
                        StationInfo stationRecord = new StationInfo();
                        stationRecord.points = s_folderContent;
                        stationRecord.url = s;
                        stationRecord.label = advisoryTime[0];
                        int idx = s.lastIndexOf("/");
                        if (idx != -1) {
                            basin = s.substring(idx + 1, idx + 5);
                        }
                        stationRecord.code = basin;
                        // Set by the parseKmlFolders call just above, as in LateModelLoader.
                        stationRecord.startCoordinate = firstCoordinate;
                        standardModelList.add(stationRecord);
                    }
                }

                globals = (Globals) appContext.getApplicationContext();
                globals.universityTracks = standardModelList;
                loadComplete = true;
            }
        }
    }

    /******************************************************************************
     * Downloads the compressed track data of every listed storm
     *****************************************************************************/
    final class StormDataLoader extends Thread {

        /**
         * Holds s_semaStormLoading for its whole run. For each file in stormCodes it downloads the
         * gzip file, splits it with parseTrackLines and builds forecast and model StationInfo
         * records, then publishes them to Globals.
         */
        @Override
        public final void run() {
            try {
                s_semaStormLoading.acquire();
            } catch (InterruptedException ex) {
            }

            byte[] buffer = new byte[4096];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            globals = (Globals) appContext.getApplicationContext();
            // modelList gets the other-model tracks from slot 1, and forecastList the AP tracks
            // from slot 0.
            ArrayList modelList = new ArrayList<>();
            ArrayList forecastList = new ArrayList<>();
            // The Globals lists are emptied at the start and replaced after the loop.
            globals.forecastTracks = new ArrayList<>();
            globals.modelTracks = new ArrayList<>();

            PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext())
                    .getString("stormModel", defaultStormModel).trim();

            stormList = new ArrayList<>();
            currentStormIndex = 0;

            if (stormCodes != null && stormCodes.size() > 0) {
                String num = "";
                ToneGenerator tg = null;
                int a = 0;
                int byteCount;

                // A beep follows each file while storm_loading_beeps is on, which is the default.
                if (PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext())
                        .getBoolean("storm_loading_beeps", true)) {
                    tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                }
                while (currentStormIndex < stormCodes.size()) {
                    String[] items = new String[2];
                    ConditionText stormStation = new ConditionText();

                    StringBuffer modelBuf = new StringBuffer();
                    // The file name is appended to the decoded base address.
                    modelBuf.append(ShapefileReader.decode("xMOunB2>%cw]}#AzFiJjzF@@(e[Y9Cfjw%jw?NObwm6p#vR/:*fczwW"));
                    String fileName = "";
                    if (currentStormIndex >= 0 && currentStormIndex < stormCodes.size()) {
                        fileName = (String) stormCodes.get(currentStormIndex);
                    }
                    modelBuf.append(fileName);

                    if (stormSuffixes != null && stormSuffixes.size() > 0 && currentStormIndex < stormSuffixes.size()) {
                        String suffix = (String) stormSuffixes.get(currentStormIndex);
                        if (suffix != null && suffix.length() > 0 && (!suffix.contains(".") || !suffix.contains("M"))) {
                            try {
                                Integer.parseInt(suffix);
                            } catch (NumberFormatException err) {
                            }
                        }
                    }
                    //
                    // Save the storm number for later use
                    //
                    String code = fileName.substring(1, 5);
                    // Characters 1 to 4 of the file name form the storm code; 9 as its third
                    // character marks an invest, which is named INVEST.
                    stormStation.code = code;
                    stormStation.id = code.toUpperCase();
                    if (code.charAt(2) == '9') {
                        stormStation.name = "INVEST";
                    }
                    String modelUrl = modelBuf.toString();
                    GZIPInputStream inputStream2 = null;
                    try {
                        URLConnection httpConn = new URL(modelBuf.toString()).openConnection();
                        httpConn.setUseCaches(false);
                        // The body is decompressed as gzip while it is read.
                        inputStream2 = new GZIPInputStream(httpConn.getInputStream());
                        outputStream.reset();
                        while ((byteCount = inputStream2.read(buffer, 0, 4096)) != -1) {
                            outputStream.write(buffer, 0, byteCount);
                        }
                    } catch (Exception ex) {
                        // A failed download is only logged; the empty buffer then skips the parse
                        // below.
                        Log.d("StormAppCompat", "Exception: " + ex.toString());
                    } finally {
                        if (inputStream2 != null) {
                            try {
                                inputStream2.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                    byte[] response = null;
                    try {
                        outputStream.flush();
                        response = outputStream.toByteArray();
                        outputStream.reset();
                    } catch (IOException ignore) {
                    }
                    if (response != null && response.length > 0) {
                        // items[0] gets the AP forecast text and items[1] the other-model text.
                        parseTrackLines(new String(response), items);

                        for (int k = 0; k < 2; ++k) {
                            StationInfo stationRecord = new StationInfo();
                            String s = items[k];

                            if (s != null && s.length() > 0) {
                                int idx = s.indexOf("~");
                                if (idx != -1) {
                                    // label is the text before the first ~. startCoordinate is the
                                    // lat~lon of the first point, so F~M~25.1~-71.2~ gives
                                    // 25.1~-71.2.
                                    stationRecord.label = s.substring(0, idx);
                                    idx++;
                                    int idx1 = s.indexOf("~", idx);
                                    if (idx1 != -1) {
                                        idx1++;
                                        int idx2 = s.indexOf("~", idx1);
                                        if (idx2 != -1) {
                                            idx2++;
                                            a = s.indexOf("~", idx2);
                                            if (a != -1) {
                                                stationRecord.startCoordinate = s.substring(idx1, a);
                                            }
                                        }
                                    }
                                    // The AP record's points start after its first point. The
                                    // other-model record keeps the first point, and its start
                                    // coordinate becomes the storm's location for invest matching.
                                    if (k == 0) {
                                        stationRecord.points = s.substring(a + 1);
                                    } else {
                                        stationRecord.points = s.substring(idx);
                                        stormStation.location = stationRecord.startCoordinate;
                                        stormList.add(stormStation);
                                    }
                                }
                                stationRecord.url = modelUrl;
                                int slash = modelUrl.lastIndexOf("/");
                                if (slash != -1) {
                                    // The code is four characters starting two past the last /,
                                    // the same characters as fileName.substring(1, 5).
                                    num = modelUrl.substring(slash + 2, slash + 6);
                                }
                                stationRecord.code = num;
                                if (k == 0) {
                                    forecastList.add(stationRecord);
                                } else {
                                    modelList.add(stationRecord);
                                }
                            }
                        }
                    }

                    if (tg != null) {
                        tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                    }
                    ++currentStormIndex;
                }
                globals = (Globals) appContext.getApplicationContext();
                globals.forecastTracks = forecastList;
                globals.modelTracks = modelList;
                globals.stormConditions = stormList;
                loadComplete = true;
            }
            // Both flags are set even with no storm codes, so the waits in onCreate and onResume
            // end.
            loadComplete = true;
            stormsLoaded = true;

            s_semaStormLoading.release();
        }
    }

    /******************************************************************************
     * Inner class reads the list of storm data files dated today or tomorrow
     *****************************************************************************/
    final class DateListLoader extends Thread {

        /**
         * Fetches the listing page and collects, into stormCodes, the names of files dated
         * tomorrow and then today. dateListLoaded is set on every path.
         */
        @Override
        public final void run() {
            new StringBuffer(4096);
            String[] tmpStatus = {""};
            String[] result = {"", "", ""};
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            byte[] response = null;
            BufferedInputStream inputStream = null;
            int n;

            try {
                URL url = new URL(ShapefileReader.decode("xMOunB2>%cw]}#AzFiJjzF@@(e[Y9Cfjw%jw?NObwm6p#vR/:*fczwW"));
                URLConnection httpConn = url.openConnection();
                httpConn.setUseCaches(false);
                inputStream = new BufferedInputStream(httpConn.getInputStream());
                outputStream.reset();
                while ((n = inputStream.read(buffer, 0, 4096)) != -1) {
                    outputStream.write(buffer, 0, n);
                }
            } catch (IOException ex) {
                Log.d("StormAppCompat", "(IOException)Exception: " + ex.toString());
                // On failure stormCodes is not replaced.
                tmpStatus[0] = "Failed to connect.";
            } catch (Exception ex) {
                Log.d("StormAppCompat", "(Exception)Exception: " + ex.toString());
                tmpStatus[0] = "Failed to connect.";
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            if (tmpStatus[0] == null || tmpStatus[0].equals("")) {
                try {
                    outputStream.flush();
                    response = outputStream.toByteArray();
                } catch (IOException ignore) {
                }
                if (response != null && response.length > 0) {
                    String res = new String(response);
                    Calendar now = Calendar.getInstance();
                    int year = now.get(Calendar.YEAR);
                    int month = now.get(Calendar.MONTH);
                    int day = now.get(Calendar.DAY_OF_MONTH);
                    now.get(Calendar.HOUR_OF_DAY);

                    StringBuffer sbStart = new StringBuffer();
                    sbStart.append(year);
                    sbStart.append("-");
                    // Calendar months count from 0, so month < 9 means the printed month is below
                    // 10: month 8 prints 09 and month 9 prints 10.
                    if (month < 9) {
                        sbStart.append("0");
                    }
                    sbStart.append(month + 1);
                    sbStart.append("-");
                    if (day < 10) {
                        sbStart.append("0");
                    }
                    sbStart.append(day);

                    // Tomorrow comes from a second calendar, so Calendar handles month and year
                    // rollover.
                    Calendar tomorrow = Calendar.getInstance();
                    tomorrow.add(Calendar.DATE, 1);
                    int yearEnd = tomorrow.get(Calendar.YEAR);
                    int monthEnd = tomorrow.get(Calendar.MONTH);
                    int dayEnd = tomorrow.get(Calendar.DAY_OF_MONTH);

                    StringBuffer sbEnd = new StringBuffer();
                    sbEnd.append(yearEnd);
                    sbEnd.append("-");
                    if (monthEnd < 9) {
                        sbEnd.append("0");
                    }
                    sbEnd.append(monthEnd + 1);
                    sbEnd.append("-");
                    if (dayEnd < 10) {
                        sbEnd.append("0");
                    }
                    sbEnd.append(dayEnd);

                    stormCodes = new ArrayList<>();
                    stormSuffixes = new ArrayList<>();
                    // The first pass searches for tomorrow's date and the second for today's; each
                    // search resumes from k.
                    String sDate = sbEnd.toString();
                    int k = 0;
                    int nPass = 0;
                    boolean bEast = false;

                    //
                    // Files dated tomorrow are collected first, then those dated today
                    //
                    while (true) {
                        k = res.indexOf(sDate, k);
                        if (k != -1) {
                            int x;
                            // From the date, the scan walks back to the nearest > and then to the
                            // one before it. The name runs from after the earlier > and leaves out
                            // the nearer > and the three characters before it.
                            for (x = k; res.charAt(x) != '>'; x--) {
                            }
                            int y;
                            for (y = x - 1; res.charAt(y) != '>'; y--) {
                            }
                            y++;
                            x -= 3;
                            String fileName = res.substring(y, x);
                            // A name whose characters 1 to 4 begin with ep0 sets bEast, which
                            // makes East Pacific the selected coast.
                            if (fileName.substring(1, 5).startsWith("ep0")) {
                                bEast = true;
                            }
                            res.substring(k + 16, k + 21).trim();
                            stormCodes.add(fileName);
                        } else {
                            // At the end of the second pass the coast is written and the loader
                            // finishes.
                            if (nPass > 0) {
                                if (bEast) {
                                    SharedPreferences.Editor prefsEditor = StormAppCompat.this.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE).edit();
                                    prefsEditor.putInt("current_coast", 1);
                                    prefsEditor.commit();
                                }
                                dateListLoaded = true;
                                return;
                            }
                            sDate = sbStart.toString();
                            nPass++;
                        }
                        k++;
                    }
                }
                dateListLoaded = true;
                return;
            }
            dateListLoaded = true;
        }
    }

    /******************************************************************************
     * Inner class reads the NHC outlook feed
     *****************************************************************************/
    final class NhcFeedLoader extends Thread {

        /**
         * Reads the outlook feed once, classifies each basin's item, splits the entries that have
         * formation chances and keeps the outlook text for each basin in Globals.
         */
        @Override
        public final void run() {
            new StringBuffer(4096);
            String[] tmpStatus = {""};
            String[] result = {"", "", ""};
            String code = "";
            // Per basin: 0 nothing found, 1 advisories mentioned, 2 formation chance, 3 both.
            // KmzLoader downloads only for 2 or 3.
            int[] basinTypes = {0, 0, 0};
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            BufferedInputStream inputStream = null;
            int n;

            try {
                URL url = new URL(ShapefileReader.decode("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk2xJz.uoKy-<&y"));
                URLConnection httpConn = url.openConnection();
                httpConn.setUseCaches(false);
                outputStream.reset();
                inputStream = new BufferedInputStream(httpConn.getInputStream());

                while ((n = inputStream.read(buffer, 0, 4096)) != -1) {
                    outputStream.write(buffer, 0, n);
                }
            } catch (IOException ex) {
                Log.d("StormAppCompat", "(IOException)Exception: " + ex.toString());
                tmpStatus[0] = "Failed to connect.";
            } catch (Exception ex) {
                Log.d("StormAppCompat", "(Exception)Exception: " + ex.toString());
                tmpStatus[0] = "Failed to connect.";
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            if (tmpStatus[0] == null || tmpStatus[0].equals("")) {
                byte[] response = null;
                try {
                    outputStream.flush();
                    response = outputStream.toByteArray();
                } catch (IOException ignore) {
                }
                if (response != null && response.length > 0) {
                    String res = new String(response);
                    int k = 0;
                    n = 0;

                    while (true) {
                        k = res.indexOf("<item>", k);
                        if (k == -1) {
                            break;
                        }
                        int nTitle = res.indexOf("<title>", k);
                        if (nTitle == -1) {
                            break;
                        }
                        nTitle += 7;
                        int nTitleEnd = res.indexOf("</title", nTitle);
                        if (nTitleEnd != -1) {
                            String nhcTitle = res.substring(nTitle, nTitleEnd);
                            // The title picks the basin index; other titles keep the previous
                            // index and basin code.
                            if (nhcTitle.startsWith("NHC Atlantic")) {
                                code = "ATLANTIC";
                                n = 0;
                            } else if (nhcTitle.startsWith("NHC Eastern")) {
                                code = "EAST_PACIFIC";
                                n = 1;
                            } else if (nhcTitle.startsWith("CPHC Central")) {
                                code = "CENTRAL_PACIFIC";
                                n = 2;
                            }
                        }
                        int nDesc = res.indexOf("<description>", k);
                        if (nDesc != -1) {
                            int nDescEnd = res.indexOf("</description>", nDesc);
                            if (nDescEnd != -1) {
                                String chance = res.substring(nDesc + 13, nDescEnd).trim();
                                // dvisories matches both Advisories and advisories.
                                if (chance.indexOf("dvisories") != -1 && n >= 0 && n < 3) {
                                    basinTypes[n] = 1;
                                }
                                // A description with a formation chance raises the type and is
                                // split into entries by parseAdvisories.
                                if (chance.indexOf("Formation chance") != -1) {
                                    if (n >= 0 && n < 3) {
                                        if (basinTypes[n] == 1) {
                                            basinTypes[n] = 3;
                                        } else {
                                            basinTypes[n] = 2;
                                        }
                                    }
                                    parseAdvisories(chance, code);
                                } else {
                                    // Otherwise the text ending in days is kept: the scan walks
                                    // back from days.<br /> to a > that has another > seven
                                    // characters before it, and the text runs from after it up to
                                    // and including days.
                                    int nDays = chance.indexOf("days.<br />");
                                    if (nDays != -1) {
                                        int idx;
                                        for (idx = nDays; chance.charAt(idx) != '>' || chance.charAt(idx - 7) != '>'; idx--) {
                                        }
                                        idx++;
                                        nDays += 4;
                                        String text = chance.substring(idx, nDays).trim().replace("<br />", "");
                                        if (n >= 0 && n < 3) {
                                            result[n] = text;
                                        }
                                    }
                                }
                            }
                        }
                        k += 6;
                    }
                    nhcFeedLoaded = true;
                    globals = (Globals) appContext.getApplicationContext();
                    globals.outlookTexts = result;
                    globals.basinTypes = basinTypes;
                    return;
                }
            }
            // A failed or empty download still sets the flag, so the wait in onCreate ends.
            nhcFeedLoaded = true;
        }
    }

    /******************************************************************************
     * Reads the forecast feed of each of the three basins
     *****************************************************************************/
    protected final class ForecastFeedLoader extends Thread {

        /**
         * Fetches the three basin feeds one after another on this thread, waiting out each fetch
         * before the next. parseRssItems appends their items in basin order 0, 1, 2. A failed
         * fetch marks basinFeedFailed[i]. forecastLoaded is set once all three are done, even after
         * failures.
         */
        @Override
        public final void run() {
            String[] status = {""};
            String s = "";

            // Index i is the same index onResume checks in basinFeedFailed for coast i.
            for (int i = 0; i < 3; ++i) {
                if (i == 0) {
                    s = ShapefileReader.decode("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk20ueN--NCX}mt");
                } else if (i == 1) {
                    s = ShapefileReader.decode("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk20ueOe(NCX}mt");
                } else if (i == 2) {
                    s = ShapefileReader.decode("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfk20ueN@-LCX}mt");
                }

                StringBuffer sBuf = new StringBuffer(4096);
                String[] tmpStatus = new String[1];

                fetchThread = new TextFetchThread(sBuf, s, tmpStatus);
                fetchThread.start();

                while (!fetchThread.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException err) {
                    }
                }

                boolean bError = false;
                if (tmpStatus[0] != null && !tmpStatus[0].equals("")) {
                    // Mark the basin whose feed failed
                    if (basinFeedFailed != null && basinFeedFailed.length > 0 && i >= 0 && i < basinFeedFailed.length) {
                        basinFeedFailed[i] = 1;
                    }
                    bError = true;
                }
                if (!bError) {
                    // Control characters, line breaks included, are removed before parsing.
                    sBuf = removeControlChars(sBuf);
                    parseRssItems(sBuf);
                }
            }
            globals = (Globals) appContext.getApplicationContext();
            globals.forecastsFetched = true;

            forecastLoaded = true;
        }
    }

    /******************************************************************************
     * Downloads the KMZ outlook of each basin that has a formation chance
     *****************************************************************************/
    protected final class KmzLoader extends Thread {

        /**
         * Only basins with basinTypes 2 or 3, which have a formation chance, are fetched. Only the
         * first archive entry ending in ".kml" is parsed. pruneNearbyStorms runs once after all
         * basins. kmzLoaded and kmzFetched are then set even if downloads failed, so Globals
         * marks the outlook as fetched either way.
         */
        @Override
        public final void run() {
            ByteArrayOutputStream os = new ByteArrayOutputStream(2048);
            byte[] buffer = new byte[2048];
            // Reads globals.basinTypes through the activity's globals field, which onCreate sets
            // before this thread starts.
            int[] basinTypes = globals.basinTypes;
            String basin = "";
            URL forecastUrl = null;
            BufferedInputStream is = null;
            byte[] response = null;
            ZipInputStream zin = null;
            int n;

            // Basin indexes follow NhcFeedLoader: 0 ATLANTIC, 1 EAST_PACIFIC, 2 CENTRAL_PACIFIC.
            for (int i = 0; i < 3; ++i) {
                if (basinTypes != null && basinTypes.length > 0
                        && (i < basinTypes.length && basinTypes[i] == 3 || i < basinTypes.length && basinTypes[i] == 2)) {
                    boolean bError = false;
                    try {
                        if (i == 0) {
                            basin = "ATLANTIC";
                            forecastUrl = new URL(ShapefileReader.decode("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfl?bKCw/cEBA.UgvrurryI!wu"));
                        } else if (i == 1) {
                            basin = "EAST_PACIFIC";
                            forecastUrl = new URL(ShapefileReader.decode("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfl?bKCw/cEBA.UgAa9leyI!wu"));
                        } else if (i == 2) {
                            basin = "CENTRAL_PACIFIC";
                            forecastUrl = new URL(ShapefileReader.decode("xMOunB2>%cCxXl-zFiJjzF@@(e[Y9Cfl?bKCw/cEBA.Ugv@L<^e]brI"));
                        }
                        URLConnection httpConn = forecastUrl.openConnection();
                        httpConn.setUseCaches(false);
                        is = new BufferedInputStream(httpConn.getInputStream());
                        os.reset();
                        while ((n = is.read(buffer, 0, 2048)) != -1) {
                            os.write(buffer, 0, n);
                        }
                    } catch (IOException ex) {
                        Log.d("StormAppCompat", "(IOException)Exception: " + ex.toString());
                        bError = true;
                    } catch (Exception ex) {
                        Log.d("StormAppCompat", "(Exception)Exception: " + ex.toString());
                        bError = true;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ignore) {
                            }
                            is = null;
                        }
                    }
                    if (!bError) {
                        try {
                            os.flush();
                            response = os.toByteArray();
                        } catch (IOException ignore) {
                        }
                        try {
                            // A new buffer receives the kml text, and it also replaces os for the
                            // next basin's download.
                            os = new ByteArrayOutputStream(6144);
                            zin = new ZipInputStream(new ByteArrayInputStream(response));
                            ZipEntry ze;
                            //
                            // Skip to the kml entry of the archive
                            //
                            do {
                                ze = zin.getNextEntry();
                            } while (ze != null && !ze.getName().endsWith(".kml"));
                            if (ze != null) {
                                while ((n = zin.read(buffer, 0, 2048)) != -1) {
                                    os.write(buffer, 0, n);
                                }
                                // Placemarks are tagged with the basin of this download.
                                parsePlacemarks(new String(os.toByteArray()), basin);
                            }
                        } catch (Exception ex) {
                            Log.d("StormAppCompat", "Exception: " + ex.toString());
                        } finally {
                            if (zin != null) {
                                try {
                                    zin.close();
                                } catch (IOException ignore) {
                                }
                            }
                        }
                    }
                }
            }
            pruneNearbyStorms();
            kmzLoaded = true;
            globals = (Globals) appContext.getApplicationContext();
            globals.kmzFetched = true;
        }
    }

    /******************************************************************************
     * Checks which University track model files exist for the listed storms
     *****************************************************************************/
    protected final class ModelAvailabilityChecker extends Thread {
        /**
         * For each storm in stormList, sends a HEAD request to ask whether the University file for
         * the chosen variant exists, and records the addresses that answer 200.
         */
        @Override
        public final void run() {
            String model = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString("stormModel", defaultStormModel);

            globals = (Globals) appContext.getApplicationContext();

            int year = Calendar.getInstance().get(Calendar.YEAR);

            if (stormList != null && stormList.size() > 0) {
                int responseCode = 0;

                for (int i = 0; i < stormList.size(); ++i) {
                    String stormCode = stormList.get(i).code;
                    StringBuffer sb = new StringBuffer();

                    // The address is the decoded base, the storm code, the current year and a
                    // suffix. With the late variant, storm al05 ends in al05, then the year, then
                    // _late.kml.
                    sb.append(ShapefileReader.decode("xMOunB2>%cCv+koB:4WPwN]{pxMXuox>7N?wI4+qwmYN#fkUSrwO=Av"));
                    sb.append(stormCode);
                    sb.append(year);
                    if (model.contains("Late")) {
                        sb.append("_late.kml");
                    } else if (model.contains("Ensemble")) {
                        sb.append("_ens.kml");
                    } else {
                        sb.append(".kml");
                    }
                    try {
                        // setFollowRedirects is a static setting, so it applies to every
                        // HttpURLConnection in the process.
                        HttpURLConnection.setFollowRedirects(true);
                        HttpURLConnection connection = (HttpURLConnection) new URL(sb.toString()).openConnection();
                        connection.setRequestMethod("HEAD");
                        responseCode = connection.getResponseCode();
                    } catch (Exception ex) {
                        Log.d("StormAppCompat", "Exception: " + ex.toString());
                        // Any exception counts as unavailable.
                        responseCode = 0;
                    }
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        ArrayList urlList;
                        if (model.contains("Late")) {
                            if (lateModelUrls == null) {
                                lateModelUrls = new ArrayList<>();
                            }
                            urlList = lateModelUrls;
                        } else if (model.contains("Ensemble")) {
                            if (ensembleModelUrls == null) {
                                ensembleModelUrls = new ArrayList<>();
                            }
                            urlList = ensembleModelUrls;
                        } else {
                            if (standardModelUrls == null) {
                                standardModelUrls = new ArrayList<>();
                            }
                            urlList = standardModelUrls;
                        }
                        urlList.add(sb.toString());
                    }
                }
            }
            // Set after every storm is checked, also when the list is empty.
            modelsChecked = true;
        }
    }

    /******************************************************************************
     * Shows a toast message after a delay
     *****************************************************************************/
    final class DelayedToastThread extends Thread {

        /**
         * Delay before the message is posted: 4 seconds.
         */
        long delayMillis = 4000L;
        String message;

        public DelayedToastThread(String msg) {
            message = msg;
        }

        @Override
        public final void run() {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
            }
            // The text is posted to messageHandler as code 34, so the toast is shown on the
            // handler's thread rather than on this one.
            Message msg2 = messageHandler.obtainMessage();
            if (msg2 != null) {
                msg2.what = 34;
                msg2.obj = message;
                messageHandler.sendMessage(msg2);
            }
        }
    }
}
