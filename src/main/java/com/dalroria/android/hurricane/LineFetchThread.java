/*
 * Performs one GET request for a URL on a background thread and appends every line of the reply to
 * the caller's buffer, with no line breaks and no retry. status[0] is empty on success, or "Failed
 * to connect." after a non-200 reply or an IOException. The static done flag is shared by all
 * instances: constructors clear it and run sets it at the end.
 */
package com.dalroria.android.hurricane;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads the lines at a URL with an HTTP GET request. 
public final class LineFetchThread extends Thread {
	static volatile boolean done;
	String url;
	String[] status;
	StringBuffer output;

	public LineFetchThread(final StringBuffer output,final String url,final String[] status) {
		this.output=output;
		done=false;
		this.url=url;
		this.status=status;
	}

	@Override
	public final void run() {
		
		status[0]="";
		
		BufferedReader in=null;
		String inputLine;
		HttpURLConnection con=null;
	
		try {
			con=((HttpURLConnection)new URL(url).openConnection());
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent","Mozilla/5.0");
			int responseCode=con.getResponseCode();
			// always check HTTP response code first 
			if (responseCode==HttpURLConnection.HTTP_OK) {
				in=new BufferedReader(new InputStreamReader(con.getInputStream()));
				while ((inputLine=in.readLine())!=null) {
					// Appends straight into output, so an IOException partway through leaves
					// partial text in the buffer next to the failure status.
					output.append(inputLine);
				}
			} else {
				status[0]="Failed to connect.";
			}
		} catch (IOException e) { 
			status[0]="Failed to connect.";
			e.printStackTrace(); 
		} finally {
			if (in!=null) {
				try {
					in.close();
				} catch (IOException ig) {
					;
				}
			}
		}
		if (con!=null) {
			con.disconnect();
		}
		done=true;
	}
}
