package com.dalroria.android.hurricane;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A map view that paints storm cones, points, watch and warning lines, areas, tracks and labels
 * over the map in dispatchDraw. Most state is static, so it is shared by every instance.
 */
public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {
  static volatile boolean hasPendingReload;
  static volatile boolean toastPending;
  static volatile boolean uwmTrackSeen;
  static volatile int reloadFrames;
  static volatile int stormCount;
  static volatile int currentIndex;
  static volatile int[] colorTable;
  static volatile boolean[] trackDrawn;
  static volatile boolean[] areaDrawn;
  static volatile boolean[] textDrawn;
  static volatile String markerLabel;
  static volatile String lastModel;
  static volatile String selectedCoast;
  static volatile boolean showAreas;
  static volatile boolean bulletinReady;
  static volatile boolean loaded;
  static volatile boolean fetching;
  static volatile boolean paused;
  static volatile boolean layersDrawn;
  static volatile boolean animating;
  static volatile boolean hasSecondaryTrack;
  static volatile boolean hasDiscussion;
  static volatile ArrayList stormItems = null;
  static volatile ArrayList forecastStorms = null;
  static volatile ArrayList labelNames = null;
  static volatile ArrayList mergedLines = null;
  static volatile ArrayList sharedList = null;
  com.google.android.gms.maps.c map;
  LatLng[] currentTrack;
  LatLng[] conePoints;
  LatLng centerPoint;
  Paint fillPaint;
  Path stormPath;
  Path trackPath;
  Path segmentPath;
  Path areaPath;
  Path conePath2;
  Path extraPath;
  Paint areaPaint;
  Paint trackPaint;
  Paint segmentPaint;
  Paint conePaint;
  Paint extraPaint;
  Paint markerPaint;
  Paint textPaint;
  Bitmap centerIcon;
  Bitmap pointIcon;
  Point originPoint;
  Point offsetPoint;
  StormItem currentEntry;
  volatile boolean[] pointDrawn;
  volatile boolean needsInvalidate;
  Globals globals;
  com.google.android.gms.maps.g projection;
  volatile Bitmap labelIcon;
  MapHelper mapHelper;
  final String mapKey;
  final int minZoom;
  final int maxZoom;
  ArrayList areas;
  ArrayList tracks;
  ArrayList conePolygons;
  volatile Hashtable iconCache;
  volatile Dialog firstDialog;
  volatile Dialog infoDialog;
  volatile Dialog errorDialog;
  volatile Dialog discussionDialog;
  Context context;

  @Override
  public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    // Paired with the restore at the end, so canvas state changes stay inside this method.
    canvas.save();
    if (map != null) projection = map.d();
    if (projection != null) {

      // If reload is pending, wait a few frames to rule out multiple calls
      if (hasPendingReload) {
        reloadFrames++;
        // Act only on the 13th frame with a reload pending, so repeated requests in that window
        // collapse into a single reload flag.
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
        // stormCount is used here as a frame counter: the toast shows on the 41st frame. A null or
        // empty message clears the flag without showing anything.
        if (stormCount > 40) {
          toastPending = false;

          // Present the message in a toast
          if (selectedCoast != null && !selectedCoast.equals(""))
            Toast.makeText(context, selectedCoast, Toast.LENGTH_SHORT).show();
        }
      }

      // Paths and paints are dropped each frame and recreated at each use.
      stormPath = null;
      fillPaint = null;
      trackPath = segmentPath = areaPath = null;
      conePath2 = null;
      extraPath = null;
      areaPaint = trackPaint = segmentPaint = conePaint = null;
      textPaint = markerPaint = extraPaint = null;

      // Set up array to keep track of cones drawn
      if (conePolygons != null) {
        // The drawn-flag arrays are rebuilt every frame, so a mark only suppresses repeats within
        // one frame. They are static and shared by every instance.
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
      for (int stormIndex = 0; stormIndex < stormItems.size(); ++stormIndex) {

        // Get next entry
        currentEntry = (StormItem) stormItems.get(stormIndex);
        int colorIndex = currentEntry.colorIndex;

        currentIndex = currentEntry.index;

        // Draw track entry
        if (currentEntry.type == 0) {

          // Reset path
          stormPath = new Path();

          // Draw the cones
          if (conePolygons != null && conePolygons.size() > 0) {
            // The next index is taken before the wrap below, so once the count passes the list
            // size every later type 0 entry reuses cone 0: with 3 cones, five entries draw cones
            // 0, 1, 2, 0, 0.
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
            // Intensity comes from the forecast at this entry's index. A missing forecast counts
            // as 0.
            if (forecastStorms != null && forecastStorms.size() > 0 && currentIndex < forecastStorms.size()) {
              WeatherDetails details = (WeatherDetails) forecastStorms.get(currentIndex);
              intensity = details.total;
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
              Point point = projection.a(currentTrack[pointIndex]);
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
          String symbolName = "";

          // Draw the center points
          if (conePoints != null && conePoints.length > 0) {

            // Do we have a hashtable yet?
            if (iconCache == null) {
              iconCache = new Hashtable();
            }

            // Get image
            Point point = new Point(0, 0);
            Paint symbolPaint = new Paint();

            // Draw center point
            int nextCenterIndex = centerIndex + 1;

            // Don't advance marker beyond the current track's length
            if (centerIndex >= conePoints.length) centerIndex = 0;

            if (centerIndex < conePoints.length) point = projection.a(conePoints[centerIndex]);
            if (point != null) {
              x = point.x;
              y = point.y;
            }

            // Get the point to draw
            int intensity;
            if (forecastStorms != null && forecastStorms.size() > 0 && currentIndex < forecastStorms.size()) {
              WeatherDetails details = (WeatherDetails) forecastStorms.get(currentIndex);
              intensity = details.total;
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

            // getIdentifier takes the fully qualified "package:type/name" form here and returns 0
            // when no drawable has that name.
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

          if (iconCache == null) {
            iconCache = new Hashtable();
          }

          String statusText = currentEntry.statusText;

          // Layers are drawn only for an entry whose color slot maps to itself in colorTable.
          if (colorIndex >= 0 && colorIndex < colorTable.length && colorIndex == colorTable[colorIndex]) {
            if (pointDrawn != null && colorIndex >= 0 && colorIndex < pointDrawn.length)
              pointDrawn[colorIndex] = true;

            originPoint = new Point(0, 0);
            offsetPoint = new Point(0, 0);

            // Watch and warning lines
            if (mergedLines != null && mergedLines.size() > 0) {

              for (int ml = 0; ml < mergedLines.size(); ++ml) {
                // A line already marked this frame is skipped. An index past textDrawn, which is
                // sized at frame start, is always drawn.
                if (ml >= textDrawn.length || !textDrawn[ml]) {
                  String mergedLine = (String) mergedLines.get(ml);

                  // A merged line is "~"-separated: a type token (TWR, TWA, HWA, HWR) followed by
                  // longitude~latitude pairs up to the next token starting with T or H. For
                  // example "HWR~-80.1~25.7~-80.3~26.0" gives one two-point red segment.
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

                    // Coordinates reset to 0 for each segment. A pair that fails to parse, or a
                    // final pair with no latitude, reuses the last good value in this segment.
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
                      fillPoints.add(new LatLng(latitude, longitude));
                      tokIndex += 2;
                    }

                    for (int stIndex = 0; stIndex < fillPoints.size(); stIndex++) {
                      Point point = projection.a(fillPoints.get(stIndex));
                      x = point.x;
                      y = point.y;

                      if (stIndex == 0) {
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

            if (showAreas || paused) {

              // Warning areas
              if (areas != null && areas.size() > 0) {

                // Iterate through areas
                for (int areaIndex = 0; areaIndex < areas.size(); areaIndex++) {
                  // Areas use the same per-frame drawn check as merged lines. They are drawn only
                  // while showAreas or paused is set.
                  if (areaIndex >= areaDrawn.length || !areaDrawn[areaIndex]) {
                    areaPath = new Path();

                    // Get next area
                    LatLng[] areaPolygon = (LatLng[]) areas.get(areaIndex);

                    // Set up paint
                    areaPaint = new Paint();
                    areaPaint.setAntiAlias(true);
                    areaPaint.setARGB(75, 0, 194, 241);
                    areaPaint.setStyle(Paint.Style.FILL);

                    // Draw polygon
                    originPoint = new Point(0, 0);
                    for (int coIndex = 0, count = areaPolygon.length;
                         coIndex < count; coIndex++) {
                      // Compute screen position
                      Point point = projection.a(areaPolygon[coIndex]);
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
            trackPaint.setAntiAlias(true);
            trackPaint.setARGB(175, 0, 0, 0);
            trackPaint.setStrokeWidth(3);
            trackPaint.setStyle(Paint.Style.STROKE);

            // Draw tracks
            if (tracks != null && tracks.size() > 0) {

              // Tracks and their labels have no drawn flag, so they are drawn again for each
              // qualifying type 1 entry.
              for (int areaIndex = 0; areaIndex < tracks.size(); areaIndex++) {

                LatLng[] areaPolygon = (LatLng[]) tracks.get(areaIndex);

                trackPath = new Path();

                // Trace track
                for (int coIndex = 0, count = areaPolygon.length;
                     coIndex < count; coIndex++) {

                  // Compute screen position
                  Point point = projection.a(areaPolygon[coIndex]);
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
                // A track with no entry in labelNames keeps the label array of the previous track.
                // Points past the array reuse the last label read in this track.
                if (areaIndex < labelNames.size())
                  splitLabels = (String[]) labelNames.get(areaIndex);

                // A point without its own label reuses the previous one
                String currentLabel = "";

                // Draw labels
                for (int coIndex = 0, count = areaPolygon.length; coIndex < count; coIndex++) {
                  // Compute screen position
                  Point point = projection.a(areaPolygon[coIndex]);
                  x = point.x;
                  y = point.y;

                  // Create marker labels
                  if (splitLabels != null && coIndex < splitLabels.length)
                    currentLabel = splitLabels[coIndex];

                  // While paused, the first point of every track uses initial_point in place of
                  // its own label.
                  if (coIndex == 0 && paused) currentLabel = "initial_point";

                  StringBuffer iconResource = new StringBuffer();
                  iconResource.append("com.dalroria.android.hurricane:drawable/");
                  iconResource.append(currentLabel);

                  int drawableId = context.getResources().getIdentifier(iconResource.toString(), null, null);

                  // Do we have the icon in the hashtable?
                  if (iconCache.containsKey(currentLabel)) {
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

            layersDrawn = true;
          }

          // Should we render the storm icons again?
          boolean renderModel = true;
          // The storm icon is skipped only when this color slot is not -1 and the stormTracking
          // setting is one of these three. Any other setting draws it.
          if (colorTable[colorIndex] != -1) {
            if (modelType.equals("Track and Cone") || modelType.equals("Best Track") ||
                    modelType.equals("Combined"))
              renderModel = false;
          }

          if (renderModel) {
            String symbolName;

            // Status prefixes are tested in this order. Any status not matched falls back to
            // red_ring.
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
            String positionText = currentEntry.positionText;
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

                // If parsing fails, centerPoint keeps the value from an earlier entry.
                centerPoint = new LatLng(latitude, longitude);
              } catch (NumberFormatException nfe) {
              }

              Point point = projection.a(centerPoint);
              x = point.x;
              y = point.y;

              // Draw source image
              StringBuffer iconResource = new StringBuffer();
              iconResource.append("com.dalroria.android.hurricane:drawable/");
              iconResource.append(symbolName);

              int drawableId = context.getResources().getIdentifier(iconResource.toString(), null, null);
              // The center icon is decoded on each use and is not put in iconCache.
              centerIcon = BitmapFactory.decodeResource(context.getResources(), drawableId);
            }

            // centerIcon is cleared at the start of each frame. An entry with no position text
            // therefore draws only an icon an earlier entry set in this frame, at the last x, y
            // computed.
            if (centerIcon != null) {
              Bitmap icon = centerIcon;
              canvas.drawBitmap(icon, x - (icon.getWidth() / 2),
                      y - (centerIcon.getHeight() / 2), null);
            }
          }
        } else if (currentEntry.type == 5) {

          // Check for track file
          if (currentEntry.url.indexOf("uwm.edu") != -1)
            uwmTrackSeen = true;
          // markerLabel is set before drawTrack is called, so it holds this entry's label during
          // that call.
          markerLabel = currentEntry.label;

          drawTrack(canvas);
        }
      }

      // Get label info
      globals = ((Globals) context.getApplicationContext());
      // Day labels from Globals are drawn after all storm entries, so they sit on top.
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
            // The coordinates may come in either order. A leading '-' marks the first token as
            // longitude, so "25.7~-80.1" and "-80.1~25.7" both give latitude 25.7 and longitude
            // -80.1.
            if (tokens[0].charAt(0) == '-') {
              longitude = Double.parseDouble(tokens[0]);
              latitude = Double.parseDouble(tokens[1]);
            } else {
              longitude = Double.parseDouble(tokens[1]);
              latitude = Double.parseDouble(tokens[0]);
            }
          } catch (NumberFormatException nfe) {
            // Only latitude is reset on a parse failure. A longitude parsed before the failure is
            // kept.
            latitude = 0.0;
          }

          LatLng labelPosition = new LatLng(latitude, longitude);

          // Render the label
          Point point = projection.a(labelPosition);
          // The box is 12 px per character after the first, less 10. An 8-character label gives 7
          // * 12 - 10 = 74 px wide by 20 px high, placed 40 px left of and 55 px below the point.
          int boxWidth = ((item.icon.length() - 1) * 12) - 10;
          int labelX = point.x - 40; // Adjust label offset to center marker point
          int labelY = point.y + 55; // Adjust label offset to center marker point

          Rect rect = new Rect(labelX, labelY, boxWidth + labelX, labelY + 20);
          canvas.drawRect(rect, boxPaint);

          // The text baseline sits 15 px below the box top, inset 3 px from its left edge.
          canvas.drawText(item.icon, labelX + 3.0F, labelY + 15.0F, labelTextPaint);
        }
      }

      // Requesting another frame keeps dispatchDraw running continuously. The reload and toast
      // frame counters above depend on this. It happens only while a projection is available.
      needsInvalidate = true;

      // Request the next frame
      invalidate();
    }
    canvas.restore();

  }

  @Override
  public void onWindowVisibilityChanged(int visibility) {
    // When the window is hidden, all four dialogs are dismissed and dropped.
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

      // Type 5 entries are removed on every show unless the selection is "Track Model" and the
      // model is unchanged.
      if (!currentModel.equals(modelType) || !currentSelection.equals("Track Model")) {

        // Update preferences
        globals.lastModel = currentModel;

        // Remove track model items from the storm items
        int historyIndex = 0;
        // The index is not advanced after a removal, so the entry shifted into that slot is
        // checked next.
        while (historyIndex < stormItems.size()) {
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
}
