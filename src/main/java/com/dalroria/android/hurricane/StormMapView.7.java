package com.dalroria.android.hurricane;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;

public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {

	final int minZoom;

	// ************* Storm Items
	static volatile ArrayList stormItems = null;
	static volatile ArrayList labelNames = null;
	static volatile ArrayList descriptions = null;
	StormItem currentItem;

	// ******** Track's List of List
	ArrayList tracks;

	// ******** Bulletin
	volatile int lastTrackIndex;
	volatile String bulletin;
	static volatile boolean hasDiscussion;

	  final void parseStormData(byte[] data){
		    // discern the two characters that denote an end of line
		  	byte[] eol = {(byte) 0x0D, (byte) 0x20};
		  	String nextLine = new String(eol);
		  	
		  	// a carriage return ends the line holding the field widths
		  	byte[] cr = {(byte) 0x0D};
		  	String headEnd = new String(cr);

			// widths of the fixed-size fields of a record
			int[] dataRecord = new int[30]; 
			
			ArrayList dataIndexesHere = new ArrayList();
			ArrayList longitudes = new ArrayList();
			
			if ((data != null) && (data.length > 0)){
				String str = new String(data);			
				
				// the field widths start at index 48 and repeat every 32 characters
				int i = 48;
				// Without a carriage return the limit is 0, so no widths are read and no records
				// are parsed.
				int endline_prime = str.indexOf(headEnd);
				if (endline_prime == -1)
					endline_prime = 0;
								
				// number of records
				char zend = str.charAt(4);
				
				int headingsHere = 0;
				int h = 0;
				while ((i < endline_prime) && (h < dataRecord.length)){
					headingsHere++;
					// The width is the character's code, not its digit value, so the character '5'
					// would give a width of 53.
					dataRecord[h] = str.charAt(i);
					i += 32;
					h++;
				}
				
				// records start after the end of line
				int init = str.indexOf(nextLine);
				// The +1 lands on the space of the CR-space pair, which the field loop then skips.
				if (init != -1)
					init = init + 1;
				else
					init = 0;
					
				int byteLen = str.length();
				 
				// holds the fields of the current record
				ArrayList one_entry = new ArrayList();
				double wspd = 0, wgst = 0;
				ArrayList descList = null;

				for (int counter = 0; (init < byteLen) && (counter < zend); counter++){
					one_entry.clear();
					
					// Since the fields are fixed-size, jump through
					// them using their widths
					for (int j = 0; j < headingsHere; j++){
						// Only one leading space is skipped before each field; any further spaces
						// stay in the field and are trimmed afterwards.
						if ((init < byteLen) && (str.charAt(init) == ' '))
							init++;
						if (dataRecord[j] + init > byteLen)
							break;
						String one_item = str.substring(init, dataRecord[j] + init);
						init += dataRecord[j];
						one_entry.add(one_item.trim());
					}
					
					// Fields up to index 17 are read below, so a short record stops parsing of all
					// remaining records.
					if ((one_entry.size() < headingsHere) || (one_entry.size() < 18))
						break;
					
					String name_str = (String) one_entry.get(13);
					
					// Latitude String
					String lat_str = (String) one_entry.get(8); 
					
					// Longitude String
					String lon_str = (String) one_entry.get(9);
					longitudes.add(lon_str + "~" + lat_str);
					
					String wind_str = (String) one_entry.get(10);
					String gust_str = (String) one_entry.get(7);
					String sig_str = (String) one_entry.get(17);
					StringBuffer dataAdded = new StringBuffer();
					
					dataAdded.append(name_str);
					dataAdded.append("~Location: ").append(lat_str);
							
					if (lat_str.indexOf('.') == -1)
						dataAdded.append(".0");
					
					// The first character of the longitude is dropped, and " W" is appended after
					// it.
					dataAdded.append(" N, ").append(lon_str.length() > 0 ? lon_str.substring(1) : lon_str);
					if (lon_str.indexOf('.') == -1)
						dataAdded.append(".0");						
					
					dataAdded.append(" W~Wind: ");
					
					// If a number is bad, wspd and wgst keep their values from the previous
					// record.
					try{
						wspd =  Double.parseDouble(wind_str);
						wgst = Double.parseDouble(gust_str);
					}
					catch(NumberFormatException nfe){
					}
					
					// knots to mph, cut to two decimals
					wspd *= 1.15;								
					// This truncates rather than rounds, so "11.4999" becomes "11.49". Shorter
					// strings such as "23.0" are left as they are.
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
					
					if (type_str.equals("Tropical Cyclone")){
						// These thresholds apply to the converted mph value, so 38.5 falls into
						// the last branch.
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

					// A record of any other type adds no label, so the label array can be shorter
					// than the track.
					if (storm_item_type.length() > 0)
						dataIndexesHere.add(storm_item_type);

				}
					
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
				
				// Both lists gain one entry per record, so listSize is the record count either
				// way. It is 0 when there are no records.
				LatLng[] track = new LatLng[listSize];
				String lat_string = "";
				// Initialize longitudes as double
				double lon = 0.0;
				// Initialize latitudes as double
				double lat = 0.0;
				String lon_string = "";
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
				// A track is appended even when it is empty, and lastTrackIndex points at that
				// track.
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
									
				int itemCount = longitudes.size();
				for (int m = 0; m < itemCount; m++){
					this.currentItem = new StormItem();
					StormItem item = this.currentItem;
					item.kind = 2;
					item.label = longsLats[m];
					// the index to the longitudes list not the stormItems list
					item.index = m;												
					if ((descriptions != null) && (descriptions.size() > 0))
						this.currentItem.descriptionIndex = descriptions.size() - 1;													
					// stormItems is never created here, so it must be non-null before any records
					// are parsed.
					stormItems.add(this.currentItem);
				}								
			}
	}

}
