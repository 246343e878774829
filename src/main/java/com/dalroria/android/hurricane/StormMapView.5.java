package com.dalroria.android.hurricane;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Nearly all state is static and shared by every instance. Each call to setStormData replaces it
 * for all of them.
 */
public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {
   static volatile boolean hasPendingReload;
   static volatile boolean failed;
   static volatile boolean toastPending;
   static volatile int selectedIndex;
   static volatile int reloadFrames;
   static volatile int stormCount;
   static volatile int coneCount;
   static volatile int pendingCount;
   static volatile int[] colorTable;
   static volatile ArrayList stormList;
   static volatile ArrayList advisoryList;
   static volatile ArrayList basinList;
   static volatile String conePath;
   static volatile String secondaryKmzUrl;
   static volatile String basin;
   static volatile String advisoryTime;
   static volatile String discussionText;
   static volatile String lastModel;
   static volatile String selectedCoast;
   static volatile boolean overlayReady;
   static volatile boolean paused;
   static volatile boolean fetching;
   static volatile boolean forecastReady;
   static volatile boolean bulletinReady;
   static volatile boolean isLoading;
   static volatile boolean discussionReady;
   static volatile boolean showAll;
   static volatile boolean suppressDialog;
   static volatile boolean needsRedraw;
   static volatile boolean clickPending;
   static volatile ArrayList stormItems = null;
   static volatile ArrayList forecastStorms = null;
   static volatile ArrayList pendingStorms = null;
   static volatile ArrayList trackList = null;
   static volatile ArrayList coneList = null;
   static volatile ArrayList recordValues = null;
   static volatile ArrayList labelNames = null;
   static volatile ArrayList trackPolygons = null;
   static volatile ArrayList mergedLines = null;
   com.google.android.gms.maps.c map;
   LatLng[] currentTrack;
   LatLng[] conePoints;
   DiscussionFetcher discussionThread;
   String[] coastNames;
   volatile boolean[] pointDrawn;
   volatile boolean dataLoaded;
   volatile String lastMessage;
   volatile int coastIndex;
   volatile int selectedTrack;
   volatile ArrayList pendingTracks2;
   Globals globals;
   private com.google.android.gms.maps.f mapReadyListener;
   ForecastSlot currentTrack2;
   ForecastSlot currentCone;
   final String mapKey;
   final int minZoom;
   final int maxZoom2;
   ArrayList areas;
   ArrayList tracks;
   ArrayList conePolygons;
   Handler handler;
   com.google.android.gms.maps.c.b cameraListener;
   Context context;

   // Collects each placemark's style name and its non-zero coordinate values, joined by '~'.
   static void parseKmlPlacemarks(byte[] data) {
      StringBuffer buffer = new StringBuffer();
      if(data != null && data.length > 0) {
         String kml = new String(data);
         int pos = 0;
         while(true) {
            pos = kml.indexOf("<styleUrl>", pos);
            if(pos == -1) {
               break;
            }

            int end = kml.indexOf("<", pos + 1);
            if(end != -1) {
               // style name without its leading '#'
               buffer.append(kml.substring(pos + 10, end).substring(1).trim());
               buffer.append("~");
               int coordStart = kml.indexOf("<coordinates>", pos);
               if(coordStart != -1) {
                  int coordEnd = kml.indexOf("</coordinates>", coordStart + 1);
                  // 13 is the length of "<coordinates>". In the same way, the 10 used with
                  // "<styleUrl>" is that tag's length.
                  coordStart += 13;
                  String coords = kml.substring(coordStart, coordEnd).trim();
                  StringTokenizer tokenizer = new StringTokenizer(coords, ", ");
                  while(tokenizer.hasMoreTokens()) {
                     String value = tokenizer.nextToken().trim();
                     // Only the exact token "0" is dropped. For example, "-80.1,25.3,0
                     // -81.0,26.0,0" becomes "-80.1~25.3~-81.0~26.0~" after the style name.
                     if(!value.equals("0")) {
                        buffer.append(value);
                        buffer.append("~");
                     }
                  }
               }
            }

            pos += 10;
         }

         if(mergedLines == null) {
            mergedLines = new ArrayList();
         }

         // One string covering every placemark in the document is added per call. Null or empty
         // data adds nothing and leaves mergedLines untouched.
         mergedLines.add(buffer.toString());
         return;
      }
   }

   // Reads field lengths from the 32-byte header entries, then keeps the last field of each record.
   static void parseDbfRecords(byte[] data) {
      String headerEnd = new String(new byte[]{13, 32});
      new String(new byte[]{0, 67});
      byte[] terminator = {13};
      String terminatorText = new String(terminator);
      // No more than ten field descriptors fit here, so a header with more fields runs past this
      // array.
      int[] fieldLengths = new int[10];
      String value = "";
      if(data != null && data.length > 0) {
         String text = new String(data);
         text.length();
         // Field descriptors are 32 bytes each and start at offset 32, and a field's length byte
         // sits 16 bytes into its descriptor. Reading from 48 in steps of 32 therefore takes one
         // length per field until the header terminator is reached.
         int pos = 48;
         int headerLength = text.indexOf(terminatorText);
         if(headerLength == -1) {
            headerLength = 0;
         }

         // The record count comes only from the single character at offset 4.
         char recordCount = text.charAt(4);
         int field = 0;
         int fieldCount = 0;
         while(pos < headerLength) {
            fieldLengths[field] = text.charAt(pos);
            fieldCount++;
            pos += 32;
            field++;
         }

         // headerEnd is the header terminator followed by the first record's space. The offset
         // lands on that space, which the loop below steps over.
         int recordsStart = text.indexOf(headerEnd);
         int offset;
         if(recordsStart != -1) {
            offset = recordsStart + 1;
         } else {
            offset = 0;
         }

         int record = 0;
         while(offset < text.length() && record < recordCount) {
            for(int f = 0; f < fieldCount; f++) {
               // A space at the current position is skipped before each field is cut. This covers
               // the flag byte that opens every record.
               if(text.charAt(offset) == ' ') {
                  offset++;
               }

               String fieldText = text.substring(offset, fieldLengths[f] + offset);
               offset += fieldLengths[f];
               value = fieldText.trim();
            }

            record++;
            if(recordValues == null) {
               recordValues = new ArrayList();
            }

            // Only the trimmed text of the last field in each record is kept. For example, with
            // lengths {4, 10} and the record " ABCDname      ", "ABCD" is cut and then replaced,
            // so only "name" is added.
            recordValues.add(value);
         }
      }
   }

   @Override
   public final void a(com.google.android.gms.maps.c googleMap) {
      // The map is stored before the listeners are installed, and the stored callback is forwarded
      // last, so it receives a fully set up map.
      this.map = googleMap;
      com.google.android.gms.maps.c mapView = this.map;
      com.google.android.gms.maps.c.b listener = this.cameraListener;

      try {
         if(listener == null) {
            mapView.a.a((com.google.android.gms.maps.a.h) null);
         } else {
            mapView.a.a(new com.google.android.gms.maps.k(listener));
         }
      } catch (RemoteException ex) {
         // The method declares no checked exceptions, so the remote failure is rethrown inside an
         // unchecked one.
         throw new com.google.android.gms.maps.model.b(ex);
      }

      this.map.a(new com.google.android.gms.maps.c.a() {
         @Override
         public final void a() {
            // Redraws this view whenever the listener fires.
            StormMapView.this.invalidate();
         }
      });
      com.google.android.gms.maps.f callback = this.mapReadyListener;
      if(callback != null) {
         callback.a(this.map);
      }
   }

   @Override
   public final void a(com.google.android.gms.maps.f mapCallback) {
      // Stored before this instance is registered, so the forward at the end of the other a method
      // finds it.
      this.mapReadyListener = mapCallback;
      super.a(this);
   }

   /**
    * Resets the shared state, then rebuilds track polygons, cone points and storm ids from the
    * given lists. It waits in two loops, so it returns only after the discussion fetcher signals
    * (when enabled) and globals.ready is set.
    */
   public final void setStormData(ArrayList stormItems, ArrayList trackList, ArrayList coneList, ArrayList stormList, ArrayList advisoryList, ArrayList basinList) {
      clickPending = false;
      hasPendingReload = true;
      failed = false;
      toastPending = true;
      reloadFrames = 0;
      stormCount = 0;
      coneCount = 0;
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
      // The old table is cleared even when no storms are given. Its previous length is kept, with
      // every entry set to -1.
      if(colorTable != null && colorTable.length > 0) {
         for(int i = 0; i < colorTable.length; i++) {
            colorTable[i] = -1;
         }
      }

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
      int currentCoast = this.context.getSharedPreferences("Hurricane_Prefs", 0).getInt("current_coast", 0);
      this.coastIndex = 0;
      this.globals = (Globals) this.context.getApplicationContext();
      String[] coasts = this.globals.coasts;
      if(coasts != null) {
         selectedCoast = "";
         int[] coastFlags = this.globals.coastFlags;
         if(currentCoast == 0) {
            // A coast is chosen only when its name is non-empty and its flag is still 0. Setting
            // the flag to 1 means each coast is picked at most once across calls.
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

         this.globals.coastFlags = coastFlags;
      }

      if(StormMapView.trackList != null && StormMapView.trackList.size() > 0) {
         this.conePolygons = new ArrayList();
         trackPolygons = new ArrayList();

         for(int i = 0; i < StormMapView.trackList.size(); i++) {
            this.currentTrack2 = new ForecastSlot();
            this.currentTrack2 = (ForecastSlot) StormMapView.trackList.get(i);
            String name = this.currentTrack2.name;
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
                     // LatLng takes latitude first, so each pair is swapped here. For example,
                     // "-80.1~25.3~-81.0~26.0" yields (25.3, -80.1) and (26.0, -81.0).
                     LatLng point = new LatLng(lat, lng);
                     if(pointIndex < this.currentTrack.length) {
                        this.currentTrack[pointIndex] = point;
                     }

                     tokenIndex += 2;
                     pointIndex++;
                  }

                  // A parse failure skips this add, so one bad number drops the whole track.
                  this.conePolygons.add(this.currentTrack);
               } catch (NumberFormatException ex) {
               }
            }
         }
      }

      if(StormMapView.coneList != null && StormMapView.coneList.size() > 0) {
         // There is one slot per cone entry. An entry with an empty name or an unparsable number
         // leaves its slot null.
         this.conePoints = new LatLng[StormMapView.coneList.size()];

         for(int i = 0; i < StormMapView.coneList.size(); i++) {
            this.currentCone = new ForecastSlot();
            this.currentCone = (ForecastSlot) StormMapView.coneList.get(i);
            String name = this.currentCone.name;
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

      if(this.context.getSharedPreferences("Hurricane_Prefs", 0).getBoolean("show_discussion", false)) {
         discussionReady = false;
         this.discussionThread = new DiscussionFetcher();
         this.discussionThread.start();

         // Spins until the fetcher sets discussionReady, and the calling thread is held until
         // then.
         while(!discussionReady) {
            Thread.yield();
         }

         Message msg = this.handler.obtainMessage();
         if(msg != null) {
            // Message 42 carries the discussion text to the handler.
            msg.what = 42;
            msg.obj = discussionText;
            this.handler.sendMessage(msg);
         }
      }

      this.invalidate();

      this.globals = (Globals) this.context.getApplicationContext();
      forecastStorms = this.globals.weatherDetails;
      new ArrayList();
      this.globals = (Globals) this.context.getApplicationContext();
      ArrayList conditions = this.globals.conditionTexts;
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
            // Only ids whose third character is '9' are matched here, and only against storms of
            // type 3.
            if(condition.headline.charAt(2) == '9' && minDistance < 300.0 && StormMapView.stormItems != null && StormMapView.stormItems.size() > 0) {
               minDistance = 99999.0;

               for(int j = 0; j < StormMapView.stormItems.size(); j++) {
                  StormItem item = (StormItem) StormMapView.stormItems.get(j);
                  if(item.type == 3) {
                     if(item.position != null && item.position.length() > 0 && !item.position.equals("null")) {
                        StringTokenizer tokenizer = new StringTokenizer(item.position, "~");
                        String[] tokens = new String[tokenizer.countTokens()];
                        int n = 0;
                        while(tokenizer.hasMoreTokens()) {
                           tokens[n] = tokenizer.nextToken();
                           tokens[n] = tokens[n].trim();
                           n++;
                        }

                        try {
                           // Positions arrive in either order, and a leading '-' marks the first
                           // value as longitude. Both "-80.5~25.7" and "25.7~-80.5" give latitude
                           // 25.7 and longitude -80.5.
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

                     if(condition.areaDesc != null && condition.areaDesc.length() > 0 && !condition.areaDesc.equals("null")) {
                        StringTokenizer tokenizer = new StringTokenizer(condition.areaDesc, "~");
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
                     stormLat = Math.toRadians(stormLat - conditionLat);
                     stormLon = Math.toRadians(stormLon - conditionLon);
                     double latRadA = Math.toRadians(conditionLat);
                     double latRadB = Math.toRadians(stormLat);
                     double halfLat = stormLat / 2.0;
                     double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
                     double halfLon = stormLon / 2.0;
                     // 6372.8 is the earth radius in km, so the result is in km.
                     double distance = Math.asin(Math.sqrt(sinLat
                           + Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(latRadA) * Math.cos(latRadB))) * 2.0
                           * 6372.8;
                     if(distance < minDistance) {
                        nearestIndex = j;
                        minDistance = distance;
                     }
                  }
               }

               if(minDistance < 300.0) {
                  StormItem item = (StormItem) StormMapView.stormItems.get(nearestIndex);
                  item.stormId = condition.headline;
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
            if(item.type == 3 || item.type == 1) {
               String position = item.position;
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
               conditions = this.globals.conditionTexts;
               double bestDistance;
               if(conditions != null && conditions.size() > 0) {
                  found = 0;
                  bestDistance = 99999.0;

                  for(int j = 0; j < conditions.size(); j++) {
                     ConditionText condition = (ConditionText) conditions.get(j);
                     String headline = condition.headline;
                     String areaDesc = condition.areaDesc;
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
                           conditionLat = Math.toRadians(stormLat - conditionLat);
                           conditionLon = Math.toRadians(stormLon - conditionLon);
                           double latRadA = Math.toRadians(conditionLat);
                           double latRadB = Math.toRadians(stormLat);
                           double halfLat = conditionLat / 2.0;
                           double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
                           double halfLon = conditionLon / 2.0;
                           distance = Math.asin(Math.sqrt(sinLat
                                 + Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(latRadA) * Math.cos(latRadB)))
                                 * 2.0 * 6372.8;
                        } else {
                           distance = 0.0;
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
               // storm whose ocean is none of these three never receives an id.
               if(found != 0 && bestDistance < 500.0 && (item.ocean.equals("EAST_PACIFIC") ? nearestId.startsWith("EP")
                     : item.ocean.equals("ATLANTIC") ? nearestId.startsWith("AL")
                     : item.ocean.equals("CENTRAL_PACIFIC") && nearestId.startsWith("CP"))) {
                  item.stormId = nearestId;
                  StormMapView.stormItems.set(i, item);
               }
            }
         }
      }

      // Polls every 100 ms until globals.ready is set. Interruptions are ignored and polling
      // continues.
      while(!this.globals.ready) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException ex) {
         }
      }

      // Read again after the wait so the list used below is the one present once globals.ready is
      // set.
      forecastStorms = this.globals.weatherDetails;
      // Mark the forecast storm nearest (within 400 km) to each invest advisory.
      if(conditions != null && conditions.size() > 0 && forecastStorms != null && forecastStorms.size() > 0) {
         new ArrayList();
         this.globals = (Globals) this.context.getApplicationContext();
         ArrayList latestConditions = this.globals.conditionTexts;
         int nearestIndex = 0;
         double distance = 0.0;
         double detailLon = 0.0;
         double detailLat = 0.0;
         double conditionLon = 0.0;
         WeatherDetail nearest = null;
         double conditionLat = 0.0;

         for(int i = 0; i < latestConditions.size(); i++) {
            ConditionText condition = (ConditionText) latestConditions.get(i);
            String headline = condition.headline;
            String areaDesc = condition.areaDesc;
            if(headline.charAt(2) == '9') {
               double minDistance = 99999.0;

               for(int j = 0; j < forecastStorms.size(); j++) {
                  WeatherDetail detail = (WeatherDetail) forecastStorms.get(j);
                  // Only forecast entries whose count is 3 take part.
                  if(detail.count == 3) {
                     if(detail.title != null && detail.title.length() > 0) {
                        StringTokenizer tokenizer = new StringTokenizer(detail.title, "~");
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
                           detailLat = Math.toRadians(detailLat - conditionLat);
                           detailLon = Math.toRadians(detailLon - conditionLon);
                           double latRadA = Math.toRadians(conditionLat);
                           double latRadB = Math.toRadians(detailLat);
                           double halfLat = detailLat / 2.0;
                           double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
                           double halfLon = detailLon / 2.0;
                           distance = Math.asin(Math.sqrt(sinLat
                                 + Math.sin(halfLon) * Math.sin(halfLon) * Math.cos(latRadA) * Math.cos(latRadB)))
                                 * 2.0 * 6372.8;
                        }
                     }

                     if(distance < minDistance) {
                        nearestIndex = j;
                        minDistance = distance;
                        nearest = detail;
                     }
                  }
               }

               if(minDistance < 400.0) {
                  // pageSize receives the index of the matching advisory in conditionTexts.
                  nearest.pageSize = i;
                  forecastStorms.set(nearestIndex, nearest);
               }
            }
         }
      }

      // Runs only after every id assignment above has finished.
      this.buildTagList();
   }

}
