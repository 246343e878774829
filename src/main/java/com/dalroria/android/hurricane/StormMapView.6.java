package com.dalroria.android.hurricane;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f 
{
	static volatile boolean hasDiscussion = false;
	static volatile boolean bulletinReady = false;
	static volatile ArrayList stormItems = null;							// all parsed map items
	static volatile ArrayList labelNames = null;							// style names, one array per parsed file
	static volatile ArrayList descriptions = null;							// descriptions, one array per parsed file
	
	Globals globals = null;
	StormItem currentEntry = null;
	ArrayList tracks = null;
	ArrayList areas = null;
	final int minZoom;
	com.google.android.gms.maps.c map;
	volatile String bulletin;
	volatile int lastTrackIndex = 0;
	
	/**
	 * Builds one LatLng array per <styleUrl> in a KML body and appends it to areas. Null or empty
	 * data changes nothing.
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
			// 13 is the length of "<coordinates>". Tokens split on commas and spaces, and every
			// "0" token is dropped, so "-80.1,25.2,0 -80.5,25.9,0" gives two points.
			String chars = dataStr.substring(s_index+13, e_index).trim();
			LatLng[] latLngs = null;
			StringTokenizer tokens = new StringTokenizer(chars, ", ");
			String[] strTokens = new String[tokens.countTokens()];
			while(tokens.hasMoreTokens())
			{
				String cur_tok = tokens.nextToken().trim();
				if(!cur_tok.equals("0"))
				coordArray.add(cur_tok);
			}
			// parse longitude/latitude pairs
			int numValues = coordArray.size();	
			int j = 0;
			latLngs = new LatLng[numValues/2];
			// An odd value count or a bad number stops the loop and leaves the remaining slots of
			// latLngs null.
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
			// Stepping one past the current <styleUrl> makes the next search find the following
			// one. areas gets one array per style found.
			index++;
		}
	}

	/**
	 * Parses one storm KML file. It adds the file's style names, its descriptions, one StormItem
	 * per description and one track of positions. Null or empty data changes nothing.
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
					// "Forecast Track" is tested first, so a title naming both leaves forecast
					// false.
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
					// stormVal is the text between '>' and the next '<'. If no '>' is found, the
					// value from the previous Placemark is kept.
					int end = dataStr.indexOf("<", styleIndex+1);
					if(end != -1)
					{
						int temps_index = dataStr.indexOf(">", styleIndex);
						if(temps_index != -1)
							stormVal = dataStr.substring(temps_index+1, end);
						// skip styles starting with #72 or #120
						if(stormVal.startsWith("#72") || stormVal.startsWith("#120"))
						{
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
						// The name is added before coordinates are looked for, so labelNames can
						// hold more entries than there are positions.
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
							// Latitude also ends at a comma, so each coordinate needs a third
							// component (lon,lat,alt). The first two values are stored as
							// "lon~lat", for example "-80.5~25.0".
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
												// An element whose next character is '<' is empty
												// and adds nothing.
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
											if(lat.indexOf('.') == -1)
												location.append(".0");
											location.append(" N, ");
											// The first character of the longitude, expected to be
											// the minus sign, is dropped and the value is labelled
											// W. For example, lat "25" and lon "-80.5" give "25.0
											// N, 80.5 W".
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
													// 14 is the length of "<intensityMPH>". Likewise 17,
													// 5 and 7 below skip "<minSeaLevelPres>", "<dtg>"
													// and "<value>".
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
													// The "~" separator follows the pressure, so a wind
													// value without a pressure runs into the date field.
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
													// after the wndGust name. haveGustVal is set once a
													// <value> is found, even without parentheses.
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
																						// The day word is the text between the last space
																						// before the comma and the comma, so "... Sat, ..."
																						// gives "Sat".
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

																						// The weekday comes from the calendar, not from the
																						// text. The first entry counts as today, and each
																						// change of day word adds exactly one day, however
																						// far apart the days are.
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
				// Stepping one character past the current Placemark lets the next search find the
				// following one.
				index++;				// skip "Placemark"
			}
			// set style names
			String[] out = null;
			if(names.size() > 0)
			{
				out = new String[names.size()];
				for(int i = 0; i < names.size(); i++)
					out[i] = (String)names.get(i);
				// labelNames and descriptions each grow only when their file gave entries, so the
				// same file can sit at different indexes in the two lists.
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
				currentEntry.itemType = 2;
				// Details and positions are matched by index. positions always has at least as
				// many entries as details, but the match holds only while every stored position
				// also produced a detail. A best-track Placemark without <stormType> keeps its
				// position and drops its detail.
				currentEntry.position = positions[i];				// longitude~latitude
				currentEntry.itemIndex = i;
				if(descriptions != null)
					if(descriptions.size() > 0)
					{
						int si = descriptions.size()-1;
						// This is the index of the array appended just above, because count is
						// non-zero only when this call added a descriptions array.
						currentEntry.descriptionSet = si;				// index of the description array
					}
				// stormItems is never created here, so it must exist before this method runs
				// whenever a file yields details.
				stormItems.add(currentEntry);
			}
			int numValues = values.size();	
			int j = 0;
			LatLng[] latLngs = new LatLng[values.size()/2];
			// a value that fails to parse keeps the previous one
			double longitude = 0.0;
			double latitude = 0.0;
			for(int i = 0; i < numValues;)
			{
				try
				{
					// Values are stored longitude first, but LatLng takes latitude first.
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
			// A track is added on every call with data, even an empty one, and lastTrackIndex
			// always points at it.
			tracks.add(latLngs);
			lastTrackIndex = tracks.size()-1;
		}
	}

}
