package com.dalroria.android.hurricane;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Semaphore;

// Reads the text at a URL, retrying over https when an http URL yields nothing. 
public final class TextFetchThread extends Thread {
	/**
	 * Set once this fetch has run.
	 */
	volatile boolean done;
	String url;
	String[] status;
	StringBuffer output;
	private static Semaphore fetchLock=new Semaphore(1);

	public TextFetchThread(final StringBuffer output,final String url,final String[] status) {
		this.output=output;
		this.url=url;
		this.status=status;
		done=false;
	}

	public boolean isDone() {
		return done;
	}

	@Override
	public final void run() {
		try {
			fetchLock.acquire();
		} catch (InterruptedException ie) {
			;			
		}
		InputStreamReader isr=null;
		int charsRead = 0;
		StringBuffer sb;
		char[] charChunk=null;

		final int charChunkSize=1024;
		charChunk=new char[charChunkSize];

		// An empty string means the last attempt threw no exception. Both catch blocks set "Failed to connect.".
		status[0]="";
		
		if (this.url!=null) {
			if (!this.url.equals("")) {
				// Create reference variables outside try block for use in finally block. 
				URLConnection conn=null;
	
				// Read the text at the URL. 
				while (true) {
					try {
						status[0]="";
						// Connect and read the response. 
						conn=new URL(this.url).openConnection();
						conn.setUseCaches(false);
						// Use a read timeout for cphc URLs. 
						if (this.url.indexOf("cphc")!=-1) {
							conn.setReadTimeout(6500);
						}		
						isr=new InputStreamReader(conn.getInputStream());
						while (true) {
							charsRead=isr.read(charChunk,0,charChunkSize);
							if (charsRead==-1) {
								break;
							}
							this.output.append(charChunk,0,charsRead);
							charChunk=new char[charChunkSize];
						}
					} catch (IOException e) {
						Log.d("HTTPGetRetryThread","Exception: "+e.toString());
						status[0]="Failed to connect.";					
					} catch (Exception e) {
						Log.d("HTTPGetRetryThread","Exception: "+e.toString());
						status[0]="Failed to connect.";					
					} finally {
		    			//close input stream
						if (isr!=null) {
							try {
								isr.close();
								isr=null;
							} catch (IOException ignore) { }
						}
						// The retry test looks at the caller's whole buffer. If the buffer already
						// held text before this run, an empty http response is not retried over
						// https.
						sb=this.output;
						if (sb==null || sb.length()==0) {
							if (url.startsWith("http:")) {
								charChunk=new char[charChunkSize];
		
								final StringBuffer changeUrl;
								final int pos;
								
								// Swaps the scheme and keeps everything from the colon on. The
								// retried URL starts with "https:", so this branch runs at most
								// once.
								changeUrl=new StringBuffer("https");
								pos=this.url.indexOf(":");
								if (pos!=-1) {
									this.url=changeUrl.append(this.url.substring(pos)).toString();
								} else {
									break;
								}
								if (conn!=null) {
									conn=null;
								} else {
									continue;
								}
							} else {
								break;
							}
						} else {
							break;
						}
					}
				}						
			}
		}		
		done=true;
		fetchLock.release();
	}
}
