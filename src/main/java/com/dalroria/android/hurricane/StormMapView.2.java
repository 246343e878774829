package com.dalroria.android.hurricane;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A map view that also acts as its own callback. Most state is static and volatile so the loader
 * threads started below can read and write it. The constructor resets only some of these statics,
 * so the rest carry over between instances.
 */
public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {

	static volatile long nextToastTime;

	static volatile int currentCoast;

	static volatile int trackMode;
	static volatile int forecastMode;
	static volatile int currentIndex;
	static volatile int dialogState;

	static volatile double minDistance;
	static volatile double lastMinDistance;

	/**
	 * Entry 0 is set to 0 before any track, cone or area overlay load starts.
	 */
	static volatile int [] colorTable;
	static volatile ArrayList basinList;
	static volatile int selectedKind;

	static volatile String conePath;
	static volatile String secondaryKmzUrl;
	static volatile String trackKmzUrl;
	static volatile String advisoryTime;
	static volatile String extraInfo;
	static volatile String modelId;
	static volatile String stormTrackingPref;
	static volatile String stormLabel;
	static volatile String trackString;
	static volatile String latestMarker;
	static volatile String bulletinText;

	static volatile boolean suppressDialog;
	static volatile boolean showAreas;
	static volatile boolean hasDiscussion;
	static volatile boolean hasSecondaryTrack;
	static volatile boolean fetching;
	static volatile boolean paused;
	static volatile boolean forecastReady;
	static volatile boolean bulletinReady;
	static volatile boolean clickPending;
	static volatile boolean needsRedraw;
	static volatile boolean loaded;
	static volatile boolean animating;

	/**
	 * Items of kind 0 to 3 are hit-tested in cameraListener. Kind 5 is the single track model
	 * entry that is added after a model lookup succeeds.
	 */
	static volatile ArrayList stormItems = null;
	static volatile ArrayList coneList = null;
	static volatile ArrayList tagLabels = null;
	static volatile ArrayList forecastStorms = null;
	static volatile ArrayList trackOverlays = null;
	static volatile ArrayList modelEntries = null;
	static volatile ArrayList pointTexts = null;

	TrackKmzLoader trackLoaderThread;
	com.google.android.gms.maps.c map;
	SecondaryKmzLoader textLoaderThread;
	ConeLoader coneLoaderThread;
	PointLoader pointLoaderThread;
	BulletinFetcher dataLoaderThread;
	DialogDismisser dismissThread;
	StormItem currentEntry;

	volatile boolean loadFinished;
	volatile String selectedText;
	volatile String currentTrackId;
	volatile String bulletin;
	volatile int entryIndex;

	Globals globals;

	private Button closeButton;

	MapLayer mapLayer;

	/**
	 * This equals the default value of the "stormModel" preference, which is read with the same
	 * literal below.
	 */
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
	ArrayList areas = null;
	ArrayList tracks = null;
	ArrayList conePolygons = null;

	volatile Hashtable iconCache = null;

	volatile Dialog firstDialog = null;
	volatile Dialog infoDialog = null;
	volatile Dialog pointDialog = null;
	volatile Dialog discussionDialog = null;

	/**
	 * Dialogs and toasts are requested by sending message codes here: 31 shows a toast; 18/19 show
	 * and hide the forming dialog; 20/21 the storm dialog; 22/23 the point dialog; 42/43 the
	 * information dialog. Any other code is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			String dialogText;
			String titleStringValue;

			int msgType = msg.what;

			switch (msgType) {

			// short toast
			case 31: {
				// A null or empty text shows no toast.
				dialogText = (String) msg.obj;
				if(dialogText != null && !dialogText.equals("")) {
					Toast.makeText(context, dialogText, Toast.LENGTH_SHORT).show();
				}
				break;
			}

			// show the forming dialog
			case 18: {

				// dialogState records which dialog was opened last: 0 is forming, 1 is storm, 2 is
				// point, 44 is information.
				firstDialog = new Dialog(context, R.style.DialogTheme);
				if(firstDialog != null) {
					WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display dispObj = mgr.getDefaultDisplay();
					int rotation = dispObj.getRotation();
					int screenWidth = dispObj.getWidth();
					dialogState = 0;

					WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();

					firstDialog.setContentView(R.layout.forming_dialog);
					firstDialog.setCancelable(true);
					firstDialog.setOnDismissListener(dismissListener);

					StringBuffer theBuffer = new StringBuffer();
					dialogText = (String) msg.obj;
					StringBuffer valorBuffer = new StringBuffer();
					// The title figure is the text between the last '.' before the final "percent"
					// and that word. For example, "Conditions are favorable. 40 percent" gives
					// "40% Chance of formation". Without "percent" the title has no figure.
					int endPos = dialogText.lastIndexOf("percent");
					if(endPos != -1) {
						int startPos = endPos;
						// walk back to the end of the previous sentence
						while(dialogText.charAt(startPos) != '.')
							--startPos;
						valorBuffer.append(dialogText.substring(startPos + 1, endPos).trim());
						valorBuffer.append("%");
					}

					theBuffer.append(valorBuffer.toString());
					theBuffer.append(" Chance of formation");
					titleStringValue = theBuffer.toString();

					TextView titleText = (TextView) firstDialog.findViewById(R.id.title_text);
					// The title takes 63% of the screen width at rotation 0 and 40% otherwise. On
					// a 1080 px wide screen at rotation 0 that is (int) 680.4 = 680 px.
					int titleWidth = (int) (rotation == 0 ? ((double) screenWidth) * 0.63 : ((double) screenWidth) * 0.4);
					titleText.setWidth(titleWidth);
					titleText.setText(titleStringValue);

					// An empty text still builds the dialog but never shows it, so firstDialog
					// stays non-null until code 19 arrives.
					if(dialogText != null && !dialogText.equals("")) {
						TextView formingView = (TextView) firstDialog.findViewById(R.id.forming_text);
						formingView.setMovementMethod(new ScrollingMovementMethod());
						formingView.setText(dialogText);

						closeButton = (Button) firstDialog.findViewById(R.id.close_button);
						closeButton.setOnClickListener(closeClickListener);

						Drawable dialogBg = new ColorDrawable(Color.WHITE);
						// 200 of 255 leaves the white background about 78% opaque, so the map
						// shows through.
						dialogBg.setAlpha(200);

						Window dialogWin = firstDialog.getWindow();
						dialogWin.setGravity(Gravity.TOP);
						dialogWin.setBackgroundDrawable(dialogBg);
						firstDialog.show();
					}
				}
				break;
			}

			// hide the forming dialog
			case 19: {
				// Clearing the reference makes a repeated hide message a no-op.
				if(firstDialog != null) {
					firstDialog.dismiss();
					firstDialog = null;
				}
				break;
			}

			// show the storm dialog
			case 20: {

				infoDialog = new Dialog(context, R.style.DialogTheme);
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
					// Fields are separated by '~': title, location, movement, max wind, pressure
					// and date. StringTokenizer drops empty tokens, so "a~~b" gives two fields and
					// every later field shifts one place earlier.
					StringTokenizer tokenizerObj = new StringTokenizer(stripControlChars(dialogText), "~");
					elementCount = tokenizerObj.countTokens();
					String [] tokenArray = new String[elementCount];
					val = 0;
					while(tokenizerObj.hasMoreTokens()) {
						tokenArray[val++] = tokenizerObj.nextToken();
					}

					((TextView) infoDialog.findViewById(R.id.title_text)).setText(tokenArray[0]);

					// Fields that are missing leave the layout's own text in those views.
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

					closeButton = (Button) infoDialog.findViewById(R.id.close_button);
					closeButton.setOnClickListener(closeClickListener);

					Drawable dialogBg = new ColorDrawable(Color.WHITE);
					dialogBg.setAlpha(200);

					Window dialogWin = infoDialog.getWindow();
					dialogWin.setGravity(Gravity.TOP);
					dialogWin.setBackgroundDrawable(dialogBg);

					Display dispObj = dialogWin.getWindowManager().getDefaultDisplay();
					int dialogWidth = dispObj.getWidth();
					int dialogHeight = dispObj.getHeight();

					// Only a landscape display at least 800 px wide gets a fixed width of 500 px.
					// For example, 1280x720 gives 500, while 720x1280 uses the full 720.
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
					dialogState = 2;
					pointDialog.setContentView(R.layout.point_dialog);
					pointDialog.setCancelable(true);
					pointDialog.setOnDismissListener(dismissListener);

					dialogText = (String) msg.obj;
					int dialogSegmentCount = 0;
					int selectedDialogIndex = 0;
					if(dialogText != null && dialogText.length() > 0) {
						StringTokenizer tokenizerObjNew = new StringTokenizer(stripControlChars(dialogText), "~");
						// Title and location are read with no count check, so the point text must
						// hold at least two '~' fields. Wind and gust are optional.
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

						closeButton = (Button) pointDialog.findViewById(R.id.close_button);
						closeButton.setOnClickListener(closeClickListener);

						Drawable dialogBg = new ColorDrawable(Color.WHITE);
						dialogBg.setAlpha(200);

						Window dialogWin = pointDialog.getWindow();
						dialogWin.setGravity(Gravity.TOP);
						dialogWin.setBackgroundDrawable(dialogBg);

						Display dispObj = dialogWin.getWindowManager().getDefaultDisplay();
						int dialogWidth = dispObj.getWidth();
						int dialogHeight = dispObj.getHeight();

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

					dialogState = 44;
					discussionDialog.setContentView(R.layout.storm_info_dialog);
					discussionDialog.setCancelable(true);

					dialogText = (String) msg.obj;

					if(dialogText != null && dialogText.length() > 0) {
						Window dialogWin = discussionDialog.getWindow();
						// Unlike the storm and point dialogs, this text is not passed through
						// stripControlChars. The dialog also gets no dismiss listener, so closing
						// it leaves suppressDialog unchanged.
						StringTokenizer tokenizerObjNew = new StringTokenizer(dialogText, "~");
						int dialogSegmentCount = tokenizerObjNew.countTokens();
						String [] dialogSegments = new String[dialogSegmentCount];
						int selectedDialogIndex = 0;
						while(tokenizerObjNew.hasMoreTokens()) {
							dialogSegments[selectedDialogIndex++] = tokenizerObjNew.nextToken();
						}

						// The first field is the title and the second is scrollable body text.
						if(dialogSegmentCount > 0) {
							TextView titleView = (TextView) discussionDialog.findViewById(R.id.title_text);
							int titleWidth = (int) (rotation == 0 ? ((double) screenWidth) * 0.63 : ((double) screenWidth) * 0.4);
							titleView.setWidth(titleWidth);
							titleView.setText(dialogSegments[0]);
						}

						if(dialogSegmentCount >= 2) {
							TextView infoView = (TextView) discussionDialog.findViewById(R.id.storm_information);
							infoView.setMovementMethod(new ScrollingMovementMethod());
							infoView.setText(dialogSegments[1]);
						}

						closeButton = (Button) discussionDialog.findViewById(R.id.close_button);
						closeButton.setOnClickListener(closeClickListener);

						Drawable dialogBg = new ColorDrawable(Color.WHITE);
						dialogBg.setAlpha(200);

						dialogWin.setBackgroundDrawable(dialogBg);

						discussionDialog.show();
					}
				}
				break;
			}

			// hide the storm information dialog
			case 43: {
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

	private View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View view) {

			// closeButton holds the button of whichever dialog was built most recently. Dismissal
			// runs on a separate DialogDismisser thread.
			if(closeButton.isPressed()) {
				dismissThread = new DialogDismisser();
				dismissThread.start();
			}
		}

	};

	com.google.android.gms.maps.c.b cameraListener = new com.google.android.gms.maps.c.b() {

		@Override
		public final void a(LatLng cameraPosition) {
			animating = false;
			long currentTime = System.currentTimeMillis();
			// Calls are throttled in pairs. A call with nothing pending arms a 1250 ms window and
			// proceeds. The next call clears the window and is dropped only if it falls inside it.
			// For example, calls at 0, 800 and 2000 ms run, drop and run.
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

			double clickLat = cameraPosition.a;
			double clickLon = cameraPosition.b;
			String modelUrl = "";
			String modelKmz = "";
			String basinID = "";
			String formingText = "";

			// Selection state is reset before every search. The 99999 km start value is larger
			// than every acceptance threshold, so nothing is picked unless some item beats it.
			selectedKind = 0;
			entryIndex = -1;
			minDistance = 99999;
			trackMode = 0;

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

			stormTrackingPref = sharedPref.getString("stormTracking", "Combined");

			stormTrackingPref = stormTrackingPref.trim();

			int szStorms = 0;
			if(stormItems != null && stormItems.size() > 0) {

				szStorms = stormItems.size();
			}

			int nearestIndex = 0;
			String parts2 [] = null;
			double d1 = 0;
			double d2 = 0;
			double deltaLat = 0;
			double deltaLon = 0;

			// find the item closest to the clicked position
			for(int j = 0; j < szStorms; j++) {

				// For kinds 0 and 3, currentIndex is the item's stormIndex into forecastStorms,
				// not its position j in stormItems.
				if(j < stormItems.size())
					currentEntry = (StormItem) stormItems.get(j);

				currentIndex = currentEntry.stormIndex;

				trackString = currentEntry.location;

				if(currentEntry.kind == 0) {

					if(forecastStorms != null && forecastStorms.size() > 0) {
						String _pointString = "";

						if(currentIndex < forecastStorms.size()) {
							_pointString = ((StormPoint) forecastStorms.get(currentIndex)).location;
						}

						// Forecast point locations are "lon~lat": field 0 goes into d2 and is
						// compared with clickLon, and field 1 goes into d1. If parsing fails or a
						// point is missing, d1 and d2 keep the previous item's values, or 0 for
						// the first item.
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
									d1 = Double.parseDouble(parts2[1]);

								d2 = Double.parseDouble(parts2[0]);
							} catch(NumberFormatException ex) {
								// keep the previous coordinates
							}
						}
					}

					deltaLat = Math.toRadians(d1 - clickLat);
					deltaLon = Math.toRadians(d2 - clickLon);
					double startLatRad = Math.toRadians(clickLat);
					double endLatRad = Math.toRadians(d1);

					// This is the haversine great-circle distance with an Earth radius of 6372.8
					// km. One degree of latitude therefore comes to about 111.2 km.
					double haversine = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) + Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2) * Math.cos(startLatRad) * Math.cos(endLatRad);
					double ac2 = 2 * Math.asin(Math.sqrt(haversine));
					double distance = 6372.8 * ac2;

					if(distance < minDistance) {
						minDistance = distance;
						lastMinDistance = distance;
						nearestIndex = currentIndex;
						// For kind 0, nearestIndex holds the forecastStorms index, while
						// entryIndex is fixed at 0 and is not used to find the storm.
						entryIndex = 0;
						selectedKind = 0;
						trackMode = 0;
					}
				} else {
					if(currentEntry.kind == 1) {

						String coneArea = currentEntry.location;
						double distance;
						if(coneArea != null && coneArea.length() > 0) {
							StringTokenizer tokenizer = new StringTokenizer(coneArea, "~");
							String [] originParts = new String[tokenizer.countTokens()];
							int idx = 0;
							while(tokenizer.hasMoreTokens()) {
								originParts[idx++] = tokenizer.nextToken();
							}

							try {
								// The coordinate order is detected from the first field: a field
								// starting with '-' is taken as longitude. For example, both
								// "-75.2~28.1" and "28.1~-75.2" give longitude -75.2 and latitude
								// 28.1.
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
							double ac2 = 2 * Math.asin(Math.sqrt(haversine));
							distance = 6372.8 * ac2;
						} else {
							// A track item with no location gets the 99999 km start value and can
							// never be chosen.
							distance = 99999;
						}

						if(distance < minDistance) {
							minDistance = distance;
							entryIndex = j;
							trackMode = 1;
						}
					} else {
						if(currentEntry.kind == 2) {

							String coneArea = currentEntry.location;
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

								double ac2 = 2 * Math.asin(Math.sqrt(haversine));
								distance = 6372.8 * ac2;
							} else {
								// A cone item with no location counts as 0 km away, so it is
								// chosen unless an earlier item was also at 0.
								distance = 0;
							}

							if(distance < minDistance) {
								minDistance = distance;
								entryIndex = j;
								trackMode = 2;
							}
						}
						else {
							if(currentEntry.kind == 3) {
								if(forecastStorms != null && forecastStorms.size() > 0) {
									String pointString = "";

									if(currentIndex < forecastStorms.size()) {
										pointString = ((StormPoint) forecastStorms.get(currentIndex)).location;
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
								double ac2 = 2 * Math.asin(Math.sqrt(haversine));
								double distance = 6372.8 * ac2;

								if(distance < minDistance) {
									minDistance = distance;
									entryIndex = j;
									trackMode = 3;
								}
								// Any forecast point within 25 km of the best distance so far also
								// takes nearestIndex, so later near-ties win. This always happens
								// for the item that has just become the minimum.
								boolean outsideRange = !(distance < 250);
								boolean nearlyEqual = Math.abs(distance - minDistance) < 25;
								if(nearlyEqual || distance < minDistance && !outsideRange) {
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
			tagLabels = globals.reportHeaders;

			int charIndex;
			int modelIndex;
			// Each kind has its own acceptance radius: track 200 km, cone 100 km, forming storm
			// 1000 km, model point 200 km. A click farther from everything does nothing.
			if(trackMode == 1 && minDistance < 200 || trackMode == 2 && minDistance < 100 || trackMode == 0 && minDistance < 1000 || trackMode == 3 && minDistance < 200) {

				if(entryIndex < stormItems.size()) {
					currentEntry = (StormItem) stormItems.get(entryIndex);
				}

				if(trackMode == 0) {
					currentIndex = nearestIndex;

					int stormNumber;
					if(forecastStorms != null && forecastStorms.size() > 0 && currentIndex < forecastStorms.size()) {
						StormPoint point = (StormPoint) forecastStorms.get(currentIndex);
						basinID = point.basin;
						stormNumber = point.number;
					} else {
						stormNumber = 0;
					}

					if(tagLabels != null && tagLabels.size() > 0) {
						for(int k = 0; k < tagLabels.size(); k++) {
							ReportHeader record = (ReportHeader) tagLabels.get(k);
							// The report text is looked up by basin and storm number. If nothing
							// matches, formingText stays empty and the forming dialog is not
							// shown.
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
					charIndex = 2;
					modelIndex = -1;
				} else if(trackMode != 1) {
					charIndex = 2;
					if(trackMode == 2) {
						// Point texts are two-level: textListIndex selects an array in pointTexts,
						// and textIndex selects the string shown in the point dialog.
						int textList = currentEntry.textListIndex;
						if(pointTexts != null && pointTexts.size() > textList) {
							String [] pointParts = textList < pointTexts.size() ? (String []) pointTexts.get(textList) : parts2;
							int textIndex = currentEntry.textIndex;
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
								StormPoint point = (StormPoint) forecastStorms.get(currentIndex);
								modelIndex = point.modelIndex;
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
						// A model point with a modelIndex turns on animating, which makes the
						// model lookup below run.
						if(modelIndex == -1) {
							animating = false;
						} else {
							animating = true;
						}
						needsRedraw = true;
					} else {
						modelIndex = -1;
					}
				} else {
					SharedPreferences hurricanePrefs = context.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
					boolean messageShown = hurricanePrefs.getBoolean("show_storm_toast", false);
					if(messageShown) {
						SharedPreferences.Editor edit = hurricanePrefs.edit();
						edit.putBoolean("shown_track_model_toast", false);
						edit.commit();
					}

					currentTrackId = currentEntry.advisory;
					showAreas = false;
					hasDiscussion = false;
					hasSecondaryTrack = false;
					fetching = false;
					paused = false;
					forecastReady = false;
					// Each non-empty URL or field marks one load: areaKmz sets hasDiscussion,
					// trackKmz sets hasSecondaryTrack, secondaryKmz sets fetching, conePath sets
					// paused, and advisory sets forecastReady. The stormTracking preference then
					// prunes these flags.
					String string_variable = currentEntry.areaKmz;
					if(string_variable != null && string_variable.length() > 0) {
						hasDiscussion = true;
					}
					string_variable = currentEntry.trackKmz;
					if(string_variable != null && string_variable.length() > 0) {
						hasSecondaryTrack = true;
					}
					string_variable = currentEntry.secondaryKmz;
					if(string_variable != null && string_variable.length() > 0) {
						fetching = true;
					}
					string_variable = currentEntry.conePath;
					if(string_variable != null && string_variable.length() > 0) {
						paused = true;
					}
					string_variable = currentEntry.advisory;
					if(string_variable != null && string_variable.length() > 0) {
						forecastReady = true;
					}

					if(currentEntry.extraInfo != null) {
						extraInfo = currentEntry.extraInfo;
					}
					boolean ignoreLastHour = false;

					// With "Track and Cone", having both area and track KMZ replaces the cone and
					// secondary loads. Otherwise a cone suppresses the secondary load.
					if(stormTrackingPref.equals("Track and Cone")) {
						if(hasDiscussion && hasSecondaryTrack) {
							showAreas = true;
							paused = false;
							fetching = false;
						}else {
							if(paused != false) {
								showAreas = false;
								fetching = false;
							}
						}
					} else {
						// "Combined" works like "Track and Cone" but keeps the secondary load.
						if(stormTrackingPref.equals("Combined")) {
							if(hasDiscussion && hasSecondaryTrack) {
								showAreas = true;
								paused = false;
							} else {
								if(paused) {
									showAreas = false;
								}
							}
						} else {
							// "Best Track" drops the area and cone loads whenever a secondary KMZ
							// exists.
							if(stormTrackingPref.equals("Best Track")) {
								if(fetching) {
									showAreas = false;
									paused = false;
								}
							} else {
								// "Track Model" skips every overlay load and sets ignoreLastHour,
								// which later turns on animating so the model lookup runs.
								if(stormTrackingPref.equals("Track Model")) {
									showAreas = false;
									paused = false;
									fetching = false;
									forecastReady = false;
									needsRedraw = true;

									modelId = "";
									if(entryIndex < stormItems.size()) {
										currentEntry = (StormItem) stormItems.get(entryIndex);
										modelId = currentEntry.modelId;
									}
									if(modelId != null && modelId.length() > 0 && !modelId.startsWith("EP") && !modelId.startsWith("AL")) {
										modelId.startsWith("WP");
									}
									ignoreLastHour = true;
								}
							}
						}
					}

					if(showAreas || paused || fetching) {
						if(colorTable.length > 0) {
							colorTable[0] = 0;
						}
					}

					// The loads run one after another in this order: secondary, track, cone, area,
					// points, then bulletin. They share loadFinished and the static URL fields, so
					// each loader must set loadFinished, or bulletinReady for the bulletin, or the
					// spin below never ends.
					if(fetching) {

						secondaryKmzUrl = "";
						if(entryIndex < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(entryIndex);
							secondaryKmzUrl = currentEntry.secondaryKmz;
						}

						loadFinished = false;
						textLoaderThread = new SecondaryKmzLoader();
						textLoaderThread.start();

						while(!loadFinished) {
							Thread.yield();
						}
					}

					if(showAreas) {
						trackKmzUrl = "";
						if(entryIndex < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(entryIndex);
							trackKmzUrl = currentEntry.trackKmz;
						}

						loadFinished = false;
						trackLoaderThread = new TrackKmzLoader();
						trackLoaderThread.start();

						while(!loadFinished) {
							Thread.yield();
						}
					}

					if(paused) {

						conePath = "";
						if(entryIndex < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(entryIndex);
							conePath = currentEntry.conePath;
						}

						loadFinished = false;
						coneLoaderThread = new ConeLoader();
						coneLoaderThread.start();

						while(!loadFinished) {
							Thread.yield();
						}
					}

					// The area KMZ reuses secondaryKmzUrl and SecondaryKmzLoader, so it has to
					// wait until the earlier secondary load has finished.
					if(showAreas) {
						secondaryKmzUrl = "";
						if(entryIndex < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(entryIndex);
							secondaryKmzUrl = currentEntry.areaKmz;
						}

						loadFinished = false;
						textLoaderThread = new SecondaryKmzLoader();
						textLoaderThread.start();

						while(!loadFinished) {
							Thread.yield();
						}
					}

					if(forecastReady) {
						advisoryTime = "";
						if(entryIndex < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(entryIndex);
							advisoryTime = currentEntry.advisory;
						}

						loadFinished = false;
						pointLoaderThread = new PointLoader();
						pointLoaderThread.start();

						while(!loadFinished) {
							Thread.yield();
						}
					}

					bulletinReady = false;
					dataLoaderThread = new BulletinFetcher();
					dataLoaderThread.start();
					while(!bulletinReady) {
						Thread.yield();
					}

					// A non-empty bulletin opens the information dialog. Otherwise the storm
					// dialog shows the first basinList entry, or nothing if the list is empty.
					if(bulletinText != null && bulletinText.length() > 0) {
						Message textMessage = handler.obtainMessage();
						if(textMessage != null) {
							textMessage.what = 42;
							textMessage.obj = bulletinText;
							handler.sendMessage(textMessage);
						}
					} else {
						selectedText = "";
						if(basinList.size() > 0) {
							selectedText = (String) basinList.get(0);
						}
						Message textMessage = handler.obtainMessage();
						if(textMessage != null) {
							textMessage.what = 20;
							textMessage.obj = selectedText;
							handler.sendMessage(textMessage);
						}
					}

					if(ignoreLastHour) {
						forecastMode = 0;
						animating = true;
						needsRedraw = true;
					}
					charIndex = 2;
					modelIndex = -1;
				}
			} else {
				charIndex = 2;
				modelIndex = -1;
			}

			// The model list is chosen by the prefix of the "stormModel" preference, then by
			// "Ensemble", "Late" or "-AAL" in the name. If no prefix matches, modelEntries keeps
			// its previous list.
			if(animating) {
				SharedPreferences toRet = PreferenceManager.getDefaultSharedPreferences(context);
				String dataString = toRet.getString("stormModel", "Automated Tropical Cyclone Forecast");
				globals = (Globals) context.getApplicationContext();
				if(dataString.startsWith("Automated")) {
					if(dataString.contains("Ensemble"))
						modelEntries = globals.atcfEnsembleModels;
					else
						modelEntries = globals.atcfModels;
				} else {
					if(dataString.startsWith("University")) {
						if(dataString.contains("Late"))
							modelEntries = globals.uwmLateModels;
						else if(dataString.contains("Ensemble"))
							modelEntries = globals.uwmEnsembleModels;
						else
							modelEntries = globals.uwmModels;
					} else {
						if(dataString.startsWith("South")) {
							if(dataString.contains("Ensemble"))
								modelEntries = globals.sfwmdEnsembleModels;
							else if(dataString.contains("-AAL"))
								modelEntries = globals.sfwmdAalModels;
							else
								modelEntries = globals.sfwmdModels;
						}
					}
				}

				String dashStr = "";
				String initStr = "";
				boolean success = false;

				if(trackMode == 3) {
					globals = (Globals) context.getApplicationContext();
					ArrayList tags = globals.modelTags;
					String tagId = "";
					boolean found = false;
					if(tags != null && tags.size() > 0) {
						int count = 0;
						// The tag at position modelIndex supplies the storm id. A modelIndex of
						// -1, or one past the end of the list, never sets found.
						for(int t = 0; t < tags.size(); t++) {
							tagId = ((ModelTag) tags.get(t)).stormId;
							if(count == modelIndex) {
								found = true;
								break;
							}
							count++;
						}
					}

					// Storm ids are compared ignoring case. A match only counts as success if it
					// has a non-empty KMZ.
					if(found && modelEntries != null && modelEntries.size() > 0) {
						for(int i = 0; i < modelEntries.size(); i++) {
							StationInfo sInfo = (StationInfo) modelEntries.get(i);
							if(sInfo.stormId.equalsIgnoreCase(tagId)) {
								dashStr = sInfo.location;
								modelUrl = sInfo.url;
								modelKmz = sInfo.kmz;
								initStr = sInfo.source;

								if(modelKmz != null && modelKmz.length() > 0) {
									success = true;
								}
								break;
							}
						}
					}
				} else {
					if(trackMode == 1 && stormItems != null && stormItems.size() > 0) {
						currentEntry = (StormItem) stormItems.get(entryIndex);
						if(modelEntries != null && modelEntries.size() > 0) {
							for(int i = 0; i < modelEntries.size(); i++) {
								StationInfo sInfo = (StationInfo) modelEntries.get(i);
								if(sInfo.stormId.equalsIgnoreCase(currentEntry.stormId)) {
									dashStr = sInfo.location;
									modelUrl = sInfo.url;
									modelKmz = sInfo.kmz;
									initStr = sInfo.source;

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
						// Any earlier kind 5 entries are removed so that at most one model entry
						// exists. The index only advances when nothing was removed.
						int i = 0;
						while(i < stormItems.size()) {
							currentEntry = (StormItem) stormItems.get(i);
							if(currentEntry.kind == 5) {

								stormItems.remove(i);

							} else{
								++i;
							}

						}
					}

					currentEntry = new StormItem();
					currentEntry.kind = 5;
					currentEntry.modelUrl = modelUrl;
					currentEntry.modelKmz = modelKmz;
					if(currentEntry.kind != 1)
						currentEntry.location = dashStr;

					currentEntry.segmentIndex = 0;
					currentEntry.textIndex = 0;
					stormItems.add(currentEntry);

					String modelNameStr = "";
					SharedPreferences modelPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					String modelString = modelPrefs.getString("stormModel", "Automated Tropical Cyclone Forecast");
					// Each source notice is shown at most once while the Globals flags stay set.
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

					if(needsRedraw) {

						// The model name is 4 characters taken after the last '/'. For URLs
						// containing "aid_public", one extra character is skipped first, so
						// "/aal92" gives "al92". A '9' at position charIndex then gives the toast
						// "Invest: al92 from " followed by initStr.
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

					SharedPreferences hurricanePrefs = context.getSharedPreferences("Hurricane_Prefs", Context.MODE_PRIVATE);
					// The settings hint appears only when tags exist but no track model has been
					// selected.
					boolean hasModels = hurricanePrefs.getBoolean("bHaveTags", false);
					boolean hasTags = hurricanePrefs.getBoolean("bHaveSelectedTrackModel", false);

					if(hasModels && !hasTags) {
						Toast.makeText(context, "Display Track Models in Settings", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	/**
	 * Dismissing any dialog that has this listener clears suppressDialog.
	 */
	private DialogInterface.OnDismissListener dismissListener =
		new DialogInterface.OnDismissListener() {
		@Override
		public final void onDismiss(DialogInterface view) {
			suppressDialog = false;
		}
	};

	Context context;

	public StormMapView(Context context, AttributeSet attribs) {
		super(context, attribs);

		this.context = context;

		stormLabel = "";

		loaded = false;

		// Without this, the View would skip onDraw.
		setWillNotDraw(false);

	}
}
