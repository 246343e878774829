package com.dalroria.android.hurricane;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Draws forecast model tracks, parsed from markerLabel, onto the map canvas.
 */
public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {
	static volatile String markerLabel;
	static volatile boolean fetching;
	static volatile boolean loaded;
	static volatile boolean animating;
	com.google.android.gms.maps.c map;
	Path conePath2;
	com.google.android.gms.maps.g projection;
	final String mapKey;
	final int minZoom;
	Context context;
	
	/**
	 * markerLabel holds repeating triples "tag~coord~coord~", so its token count must be a
	 * multiple of three. Consecutive triples with the same tag form one stroked polyline. Each new
	 * tag starts a new polyline in the next palette colour. When the track_model_tags preference
	 * is set, each track gets a text label at its last point.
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
		int colorCt=-1;
		ArrayList<DayForecast> tagsList=null;
		// When markerLabel is empty, conePath2 keeps the path left by the previous call, and the
		// final draw below paints it again in green.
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
			// A new path is started here so that points from an earlier call are not joined to
			// this one.
			conePath2=new Path();
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setStrokeWidth(3);
			fillPaint2.setAntiAlias(true);
			fillPaint2.setStyle(Paint.Style.STROKE);
			fillPaint2.setColor(Color.argb(255,0,0,255));
			fillPaint2.setStrokeWidth(3);
			// XXXX marks "no previous tag". A real tag spelled XXXX would be taken as a
			// continuation of a track that has no moveTo.
			String compTag="XXXX";
			while (ctLocal<tokens.length) {
				if (ctLocal<tokens.length)
					modelTag=tokens[ctLocal];
				ctLocal++;
				int j=0;
				while (j<modelTag.length() && !Character.isDigit(modelTag.charAt(j)))	
					j++;
				// The prefix before the first digit is computed but not applied
				modelTag.substring(0, j);
				double lon2, lat2;
				lon2=lat2=0;
				// If a coordinate does not parse, that value stays 0, so the point is projected at
				// latitude or longitude zero.
				try {
					if (reverse) {
						lon2=Double.parseDouble(tokens[ctLocal]);
						lat2=Double.parseDouble(tokens[ctLocal+1]);
					} else {
						lon2=Double.parseDouble(tokens[ctLocal+1]);
						lat2=Double.parseDouble(tokens[ctLocal]);
					}
				}catch (NumberFormatException e) {}
				LatLng gp=new LatLng(lat2, lon2);
				// Skips the two coordinates just read, so ctLocal points at the next tag.
				ctLocal+=2;
				Point gp2=new Point(0,0);
				gp2=projection.a(gp);
				int x=gp2.x, y=gp2.y;
				// Same tag as the previous triple means the track continues. The latest point is
				// kept as the label anchor.
				if (compTag.equals(modelTag)) {
					conePath2.lineTo(x,y);
					startx=x;
					starty=y;
					fillTag=true;
				} else {
					// On the first triple there is no earlier track to finish, so only moveTo
					// runs.
					if (!compTag.equals("XXXX")) {
						colorCt++;
						if (tagsList==null)
							tagsList= new ArrayList<DayForecast>();
						// Only tracks with at least two points get a label. A tag that occurs once
						// never sets fillTag.
						if (fillTag) {
							DayForecast df=new DayForecast();
							df.icon=compTag;
							df.minTemp=startx;
							df.maxTemp=starty;
							tagsList.add(df);
						}
						// The colour is chosen before the finished track is drawn. colorCt counts
						// finished tracks, so the first one is green. Past index 44 no branch
						// matches, and the paint keeps the last colour set.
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
						// The previous track must be drawn before conePath2 is replaced, or its
						// points are lost.
						if (conePath2!=null)
							canvas.drawPath(conePath2, fillPaint);
						conePath2=new Path();
						fillTag=false;
					}
					// A single moveTo with no lineTo draws nothing.
					conePath2.moveTo(x, y);
				}
				// compTag is updated only after the comparison, so the next triple is compared
				// against this one.
				compTag=modelTag;
			}
		}
		// The last track never sees a tag change inside the loop, so it is finished here.
		if (tagsList==null)
			tagsList= new ArrayList<DayForecast>();
		if (fillTag) {
			DayForecast df=new DayForecast();
			df.icon=modelTag;
			df.minTemp=startx;
			df.maxTemp=starty;
			tagsList.add(df);
		}
		// The last track takes the next palette index. With only one tag overall, colorCt goes
		// from -1 to 0, so that track is green.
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
		if (conePath2!=null)
			canvas.drawPath(conePath2, fillPaint);			
		if (modelTags) {
			Paint textPaintBlack=new Paint();
			textPaintBlack.setColor(Color.LTGRAY);
			Paint textPaint=new Paint();
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(14);
			textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			if (tagsList!=null && tagsList.size()>0) {
				 for (int y=0; y<tagsList.size(); y++) {
					 DayForecast d=tagsList.get(y);
					 d.icon=d.icon.trim();
					 // The grey box starts 3 px left of the anchor and 12 px above the text
					 // baseline, and is 50×15 px. For an anchor at (100,200) it spans (97,188) to
					 // (147,203). Text at size 14 then sits inside it. Longer tags run past the
					 // right edge of the box.
					 int x1=d.minTemp-3, y1=d.maxTemp-12, x2=x1+50, y2=y1+15;
					 String tag=d.icon;
					 canvas.drawRect(new Rect(x1,y1,x2,y2), textPaintBlack);
					 canvas.drawText(tag, d.minTemp, d.maxTemp, textPaint);
				 }
			}
		}
	}
}
