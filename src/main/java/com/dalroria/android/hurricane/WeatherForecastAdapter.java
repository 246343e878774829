package com.dalroria.android.hurricane;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Adapter for forecast rows. Icons come from bundled resources or from an HTTP fetch, and both
 * kinds are kept in the bitmap cache held by Globals.
 */
final class WeatherForecastAdapter extends ArrayAdapter {
	
	// Declare instance variables. 
	private final Context context;
	private final int layoutRes;
	private final ArrayList forecasts;
	Globals app;
	Hashtable bitmapCache;
	Bitmap fetchedBitmap;
	ImageFetchThread imageThread;
	/**
	 * Static, so all adapter instances share it. The fetch thread reads whatever value getView
	 * stored last.
	 */
	static String pendingIcon;

	// Constructor. 
	public WeatherForecastAdapter(final Context context, final ArrayList forecasts) {
		super(context,R.layout.list_row,forecasts);
		this.context=context;
		layoutRes=R.layout.list_row;
		this.forecasts=forecasts;
		// Get the bitmap cache from the Globals class for resource performance optimization. 
		app=(Globals)context.getApplicationContext();
		// This is the same Hashtable object that Globals holds, so puts made here reach the
		// app-wide cache directly.
		this.bitmapCache=app.bitmapCache;
	}

	// The getView method is invoked when each row is about to be displayed. Wrapper View holders and other 
	// performance optimization techniques are implemented to minimize the number of method calls. 
	@Override
	public final View getView(final int position,View convertView,final ViewGroup parent) {
		final ForecastItem forecast;
		ForecastViewHolder forecastViewHolder;
		boolean newBitmap=false;
		
		if (convertView==null) {
			// Instantiate the view holder work. 
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(R.layout.list_row,parent,false);
			forecastViewHolder=new ForecastViewHolder();
			forecastViewHolder.dayTime=convertView.findViewById(R.id.day_time);
			forecastViewHolder.weatherIcon=convertView.findViewById(R.id.weather_image);
			forecastViewHolder.temperature=convertView.findViewById(R.id.temp);
			forecastViewHolder.forecast=convertView.findViewById(R.id.forecast);
			forecastViewHolder.precipTitle=convertView.findViewById(R.id.precip_title);
			forecastViewHolder.precipData=convertView.findViewById(R.id.precip_data);
			forecastViewHolder.windTitle=convertView.findViewById(R.id.wind_title);
			forecastViewHolder.windData=convertView.findViewById(R.id.wind_data);
			convertView.setTag(forecastViewHolder);
		} else {
			// Reuse the view holder. 
			forecastViewHolder=(ForecastViewHolder)convertView.getTag();
		}
		forecast=new ForecastItem();
		
		forecast.dayTime=((ForecastItem)this.forecasts.get(position)).dayTime;
		forecast.icon=((ForecastItem)this.forecasts.get(position)).icon;
		forecast.temperature=((ForecastItem)this.forecasts.get(position)).temperature;
		forecast.forecastText=((ForecastItem)this.forecasts.get(position)).forecastText;
		forecast.precip=((ForecastItem)this.forecasts.get(position)).precip;
		forecast.wind=((ForecastItem)this.forecasts.get(position)).wind;
		
		// Determine the display resolution so that the icon images can be scaled to scale with the screen size.
		WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		int screenWidth=display.getWidth();
		int screenHeight=display.getHeight();
		// These defaults apply to screens narrower than 480 pixels.
		double factor=5.8;
		int colWidth=100;
		// Get the display density and the five column layout width from shared preferences. 
		SharedPreferences sp=context.getSharedPreferences("Hurricane_Prefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor spe=sp.edit();
		// Both values read as 0 when the preferences were never saved. A zero layout width makes
		// the icon width 0.
		float screenDensity=sp.getFloat("display_density",0);
		int five_col_layout_width=sp.getInt("five_col_layout_width",0);
		
		// Pick the column width and the icon scale factor from the screen width.
		if (screenWidth>=700) {
			factor=7.0;
			colWidth=400;			
		} else if (screenWidth>=600) {
			factor=6.8;
			colWidth=350;
		} else if (screenWidth>=480) {
			factor=5.3;
			colWidth=160;
			if (screenDensity<2.0) {
				// Lower density display.
				factor=6.3;
			}
		}
		if (colWidth>0) {
			LinearLayout forecastLayout=convertView.findViewById(R.id.forecast_layout);
			// Pins the forecast column to colWidth pixels and lets it fill the row height.
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(colWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			forecastLayout.setLayoutParams(params);
		}
		
		// Set text fields as necessary. 
		if (forecast.dayTime!=null) {
			forecastViewHolder.dayTime.setText(forecast.dayTime);
		}
		// Rule: a cache hit is used as is. An uncached "~" value is downloaded. Any other value is
		// loaded from resources, and that bitmap is cached only when the cache was non-empty and
		// missed.
		if (forecast.icon!=null) {
			int imageResId=0;
			Bitmap resizeIcon=null;
			boolean imgGetFromRes=true;
			boolean cacheMissed=false;
			if (this.bitmapCache!=null) {
				if (this.bitmapCache.size()>0) {
					// The cache key is the raw icon string, including any "~" tokens.
					resizeIcon=(Bitmap)this.bitmapCache.get(forecast.icon);
					if (resizeIcon!=null) {
						imgGetFromRes=false;
					} else {
						cacheMissed=true;
					}
					// An icon value containing "~" holds tokens of an image that has to be fetched
					// dynamically via the Internet - a Java HttpURLConnection call. 
					if ( forecast.icon.contains("~")) {
						pendingIcon=forecast.icon;
						imgGetFromRes=false;
					}
				} else {
					// An icon value containing "~" holds tokens of an image that has to be fetched
					// dynamically via the Internet - a Java HttpURLConnection call. 
					if ( forecast.icon.contains("~")) {						
						pendingIcon=forecast.icon;
						imgGetFromRes=false;
					} else {
						resizeIcon=null;
					}
				}
			} else {
				// An icon value containing "~" holds tokens of an image that has to be fetched
				// dynamically via the Internet - a Java HttpURLConnection call. 
				if ( forecast.icon.contains("~")) {					
					pendingIcon=forecast.icon;
					imgGetFromRes=false;
				} else {
					resizeIcon=null;
				}
			}
			
			if (imgGetFromRes) {
				// The icon name refers to a generic image that ships with the application. 
				try {
					// The icon name must match a static int field of IconResources.Ids. An unknown
					// name falls through to id 0.
					imageResId=IconResources.Ids.class.getField(forecast.icon).getInt(null);
				} catch (Exception e) {
					imageResId=0;
				}
			}
			// Derive the icon size from the stored five column layout width and the scale factor. 
			final double iconPixelWidth=(double)five_col_layout_width;
			final double original=iconPixelWidth/factor;
			final int newWidth=(int)Math.floor(original);
            
            if (!imgGetFromRes) {
            	if (resizeIcon==null) {
            		// The image has to be fetched dynamically using an HTTP URL connection. The call has to be 
            		// executed in its own thread to access the Internet without causing a network on main thread 
            		// exception. 
            		this.fetchedBitmap=null;
            		// getView blocks the calling thread until this download ends.
            		imageThread=new ImageFetchThread();
            		imageThread.start();
            		
            		// Go to sleep for 50ms at a time until the image fetch thread has finished. 
            		// Polls every 50 ms. It exits when a bitmap arrives, or when the thread has
            		// ended without one (non-200 reply, IOException or fewer than two tokens).
            		while (true) {
            			if (this.fetchedBitmap==null) {
            				// Stop waiting once the fetch thread has ended without an image. 
            				if (!imageThread.isAlive() && this.fetchedBitmap==null) {
            					break;
            				}
            				try {
            					Thread.sleep(50);
            				} catch (InterruptedException ignore) {}
            			} else {
            				resizeIcon=this.fetchedBitmap;
            				if (resizeIcon!=null) {
            					// Cached under the "~" string, so later rows with the same icon
            					// skip the download.
            					this.bitmapCache.put(forecast.icon,resizeIcon);
            					newBitmap=true;
            					break;
            				}
            			}
            		}
            	}
            } else {
            	// Get a bitmap image from the generic image resources that ship with the application. 
            	resizeIcon=BitmapFactory.decodeResource(context.getResources(),imageResId);
            	if (resizeIcon!=null) {
            		if (cacheMissed) {
            			this.bitmapCache.put(forecast.icon,resizeIcon);
            			newBitmap=true;
            		}
            	}
            }
			
			if (resizeIcon!=null) {
				// Only the displayed copy is scaled. The cache keeps the unscaled original.
				resizeIcon=Bitmap.createScaledBitmap(resizeIcon,newWidth,newWidth,true);
			}
			
			if (resizeIcon!=null) {
				forecastViewHolder.weatherIcon.setImageBitmap(resizeIcon);
			}
		}
		if (forecast.temperature!=null) {
			forecastViewHolder.temperature.setText(forecast.temperature);
		}
		if (forecast.forecastText!=null) {
			forecastViewHolder.forecast.setText(forecast.forecastText);
		}
		forecastViewHolder.precipTitle.setText("Precip:");
		if (forecast.precip!=null) {
			forecastViewHolder.precipData.setText(forecast.precip);
		}
		forecastViewHolder.windTitle.setText("Wind:");
		if (forecast.wind!=null) {
			forecastViewHolder.windData.setText(forecast.wind);
		}
		
		if (newBitmap==true) {
	    	// Stores the cache reference back on Globals only when this row added an entry.
	    	app=(Globals)context.getApplicationContext();
	    	app.bitmapCache=this.bitmapCache;
		}
		return convertView;
	}

	// Wrapper view class implementation for an efficient ListView. Keep internal to the enhanced ArrayAdapter. 
	static final class ForecastViewHolder {
		public TextView dayTime;
		public ImageView weatherIcon;
		public TextView temperature;
		public TextView forecast;
		public TextView precipTitle;
        public TextView precipData;
        public TextView windTitle;
        public TextView windData;
	}
	
	// Inner class to fetch the bitmap image icon from the Internet using a connecting HTTP URL Connection. 
	// URL connects cannot run on the main thread. 
	public final class ImageFetchThread extends Thread {
		public ImageFetchThread() { }
		
		// Override the run method in the Thread class to perform the work. 
		public final void run() {
			StringBuffer sb;
			StringTokenizer stk=new StringTokenizer(pendingIcon,"~");
			String[] tokens=new String[stk.countTokens()];
			int i=0;
			while(stk.hasMoreTokens()) {
				tokens[i]=stk.nextToken();
				i++;
			}
			if (i<2) {
				return;
			}
			// The request is the decoded base followed by the first token, then "&j=" and the
			// second token.
			sb=new StringBuffer().append(ShapefileReader.decode("xMOunB2>%cw]zZ3v{%C2e{y(nBzblae[Y9Cfgo}>y!nFLxjSYmxMcgIjS><&")).append(tokens[0]).append("&j=").append(tokens[1]);
			
			Bitmap bimage=null;
			final String url=sb.toString();
			try {
				HttpURLConnection httpcon=(HttpURLConnection)((new URL(url).openConnection()));
				httpcon.setRequestMethod("GET");
				httpcon.setRequestProperty("User-Agent","Mozilla/5.0");
				int responseCode=httpcon.getResponseCode();
				// always check HTTP response code first 
				if (responseCode==HttpURLConnection.HTTP_OK) {
					InputStream in=httpcon.getInputStream();
					bimage=BitmapFactory.decodeStream(in);
					in.close();
				} else {
					bimage=null;
				}
				httpcon.disconnect();
			} catch (IOException e) { 
				e.printStackTrace(); 
			}

			// Set last, so the waiting loop in getView sees a bitmap only after the connection
			// work is over.
			fetchedBitmap=bimage;
		}
	}
}
