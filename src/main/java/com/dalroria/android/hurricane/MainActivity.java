package com.dalroria.android.hurricane;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The weather screen: the place of the point record at the weather_point_url setting, and its
 * forecast periods. Both are fetched and parsed in a loader thread and shown on the UI thread.
 */
public class MainActivity extends Activity {
	ArrayList locations=new ArrayList();
	ArrayList forecasts=new ArrayList();
	ListView locationList;
	ListView forecastList;
	LocationAdapter locationAdapter;
	WeatherForecastAdapter forecastAdapter;
	Thread loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_main);
		locationList=findViewById(R.id.location_list);
		forecastList=findViewById(R.id.forecast_list);
		locationAdapter=new LocationAdapter(this,locations);
		forecastAdapter=new WeatherForecastAdapter(this,forecasts);
		locationList.setAdapter(locationAdapter);
		forecastList.setAdapter(forecastAdapter);
		final String pointUrl=PreferenceManager.getDefaultSharedPreferences(this).getString("weather_point_url","");
		loader=new Thread() {
			public void run() {
				final String[] status=new String[1];
				final ArrayList places=new ArrayList();
				final ArrayList items=new ArrayList();
				StringBuffer point=new StringBuffer();
				StringBuffer forecast=new StringBuffer();
				try {
					LineFetchThread lineThread=new LineFetchThread(point,pointUrl,status);
					lineThread.start();
					lineThread.join();
					if (status[0].equals("")) {
						JSONObject properties=new JSONObject(point.toString()).getJSONObject("properties");
						JSONObject place=properties.getJSONObject("relativeLocation").getJSONObject("properties");
						GeoJsonFetchThread geoThread=new GeoJsonFetchThread(MainActivity.this,forecast,properties.getString("forecast"),status);
						geoThread.start();
						geoThread.join();
						if (status[0].equals("")) {
							places.add(place.getString("city")+", "+place.getString("state"));
							JSONArray periods=new JSONObject(forecast.toString()).getJSONObject("properties").getJSONArray("periods");
							for (int i=0;i<periods.length();i++) {
								JSONObject period=periods.getJSONObject(i);
								ForecastItem item=new ForecastItem();
								item.dayTime=period.getString("name");
								item.icon=iconName(period.getString("icon"));
								item.temperature=period.getString("temperature")+"\u00b0"+period.getString("temperatureUnit");
								item.forecastText=period.getString("shortForecast");
								// A null chance reads as 0.
								item.precip=period.getJSONObject("probabilityOfPrecipitation").optInt("value")+"%";
								item.wind=period.getString("windDirection")+" "+period.getString("windSpeed");
								items.add(item);
							}
						}
					}
				} catch (JSONException e) {
					status[0]=e.getMessage();
				} catch (InterruptedException e) {
					status[0]=e.toString();
				}
				// Posted to the list, so it runs once the list has been laid out and has its width.
				forecastList.post(new Runnable() {
					public void run() {
						if (!status[0].equals("")) {
							Toast.makeText(MainActivity.this,status[0],Toast.LENGTH_LONG).show();
							return;
						}
						// The adapter sizes the icons from this width, so it is stored before any row is drawn.
						getSharedPreferences("Hurricane_Prefs",Context.MODE_PRIVATE).edit().putInt("five_col_layout_width",forecastList.getWidth()).commit();
						locations.addAll(places);
						forecasts.addAll(items);
						locationAdapter.notifyDataSetChanged();
						forecastAdapter.notifyDataSetChanged();
					}
				});
			}
		};
		loader.start();
	}

	// The condition names of an icon address: .../icons/land/day/rain,40?size=medium gives "rain",
	// .../icons/land/day/rain,40/tsra,60?size=medium gives "rain~tsra".
	static String iconName(String icon) {
		String[] parts=icon.substring(icon.indexOf("/icons/")).split("\\?")[0].split("/");
		String name=parts[4].split(",")[0];
		if (parts.length>5) {
			name=name+"~"+parts[5].split(",")[0];
		}
		return name;
	}
}
