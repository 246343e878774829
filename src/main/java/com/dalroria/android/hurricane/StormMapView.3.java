package com.dalroria.android.hurricane;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;

public class StormMapView extends com.google.android.gms.maps.d
	implements com.google.android.gms.maps.f
{

	Globals globals;
	Context context;

	final String mapKey;

	final int minZoom;


	static volatile ArrayList stormItems = null;
	static volatile boolean hasDiscussion = false;
	static volatile boolean fetching = false;
	static volatile boolean paused = false;

	// Strip out any character out of ascii printing range
	static String stripControlChars(String original)
	{
		// Put the text in a Buffer
		StringBuffer textBuf = new StringBuffer(original);
		for (int ii=0; ii<textBuf.length(); )
		{
			// The kept range is space through tilde, so tabs, newlines and all non-ASCII
			// characters are removed too.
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

	private void buildTagList( )
	{
		globals  = (Globals)context.getApplicationContext();
		final ArrayList< ConditionText>  condTxtList = globals.conditionTexts;
		if(condTxtList!=null && condTxtList.size()>0)
		{

			ArrayList<DayForecast> tagList = new ArrayList<DayForecast>();

			// keeps its last value when there are no storm items to check
			boolean inStormList = false;

			for (int ii=0; ii< condTxtList.size(); ii++)
			{
				ConditionText condText = condTxtList.get(ii);

				final String ew = condText.id;
				final String sep = condText.name;

				DayForecast fc = new DayForecast();
				if(condText.code!=null && condText.code.length() >0)
				{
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
							if(si.kind ==1 && si.id.equals(ew))
							{
								fc.type = si.type;
								break;
							}
						}
					}
				}

				final StringBuffer sb = new StringBuffer();

				// The literal text "null" counts as no name, so the label then begins with the
				// space before the id.
				if(sep!=null && sep.equals("null")==false && sep.length()>0)
				{
					sb.append(sep);
				}
				// For name Alpha and id AL01 the label is "Alpha (AL01)".
				sb. append(" (" ).append( ew).append(")");
				fc.label = sb.toString();

				fc.id = ew;

				if(stormItems!=null && stormItems.size()>0)
				{
					inStormList = false;
					for (int jj=0;jj<stormItems.size(); jj++)
					{
						StormItem si = (StormItem)stormItems.get(jj);

						// Kind 1 items match on id and kind 3 items on altId. Items of any other
						// kind never match.
						if( si.kind ==1 ? si.id.equals(ew)
						                : si.kind==3 && si.altId.equals(ew) )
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

			// When no tags match, both the preference flag and globals.tags keep their earlier
			// values.
			if(tagList.size()>0)
			{
				// Remember that tags are available
				SharedPreferences sprfs =
					context.getSharedPreferences( "Hurricane_Prefs",
				                                Context.MODE_PRIVATE);
				SharedPreferences.Editor ed= sprfs.edit();
				ed.putBoolean( "bHaveTags", true);
				// commit writes synchronously, so the flag is stored before the tags are
				// published.
				ed.commit();
				// store the tagList in Globals
				globals = (Globals)context.getApplicationContext();
				globals.tags =  tagList;
			}
		}
	}


}
