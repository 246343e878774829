/*
 * Fetches a URL with a GET request on a background thread, asking for GeoJSON, and appends the
 * reply body to the caller's buffer once, after all attempts. Up to six attempts are made, and a
 * failed attempt is followed by a sleep before the next. status[0] ends up empty on success or
 * holding the last failure text. The done flag is static and shared by every instance: each
 * constructor clears it and the end of run sets it.
 */
package com.dalroria.android.hurricane;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// Threaded fetching.
public final class GeoJsonFetchThread extends Thread {
	static volatile boolean done;
	StringBuffer output;
	String[] status;
	Context context;
	String url;
	
	public GeoJsonFetchThread(final Context context,final StringBuffer output,final String url,final String[] status) {
		done=false;
		this.output=output;
		this.context=context;
		this.url=url;
		this.status=status;
	}

	public static boolean isDone() {
		return done;
	}

	@Override
	public final void run() {
		BufferedReader in=null;
		final StringBuffer response=new StringBuffer();
		final Context context=this.context.getApplicationContext();
		String inputLine;
		HttpURLConnection con;
		status[0]="";
		// Each failure sleeps, then adds 250 ms, so six failures wait 2000, 2250, 2500, 2750, 3000
		// and 3250 ms, which includes a sleep after the final attempt.
		int waitTime=2000;
		int maxAttempts=6;
		
		for (int i=0;i<maxAttempts;i++) {
			// Cleared on each pass, so only the last attempt's failure message and text survive.
			status[0]="";
			response.setLength(0);
			try {
				con=((HttpURLConnection)new URL(url).openConnection());
				con.setRequestMethod("GET");
				con.setRequestProperty("Accept","application/geo+json");
				con.setRequestProperty("User-Agent","com.example.android.weather");
				int responseCode=con.getResponseCode();
				// always check HTTP response code first 
				if (responseCode==HttpURLConnection.HTTP_OK) {
					in=new BufferedReader(new InputStreamReader(con.getInputStream()));
					try {
						while ((inputLine=in.readLine())!=null) {
							// readLine strips line terminators, so the lines are joined with no
							// separators.
							response.append(inputLine);
						}
					} catch(IOException e) {
						// A read that fails partway counts as a failed attempt; the partial text
						// is cleared on the next pass, but survives if this was the last attempt.
						status[0]="Server connection failed.\nTry again later.";
					}
				} else {
					status[0]="Server connection failed.\nTry again later.";
				}
			} catch (IOException e) { 
				status[0]="Server connection failed.\nTry again later.";
			} finally {
				if (in!=null) {
					try {
						in.close();
						in=null;
					} catch (IOException ignore) { }
				}
			}
			if (status[0].equals("")) {
				break;				
			} else {
				try { 
					Thread.currentThread().sleep(waitTime);
				} catch (InterruptedException ignoredException) { }
				waitTime+=250;
			}
		}

		// Runs even when every attempt failed, so output may receive an empty or partial body;
		// check status[0] first.
		output.append(response.toString());
		// This volatile write comes after the append, so a thread that reads done as true also
		// sees the appended text.
		GeoJsonFetchThread.done=true;
	}
}
