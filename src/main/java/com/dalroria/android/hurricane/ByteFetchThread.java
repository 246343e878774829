package com.dalroria.android.hurricane;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Semaphore;

// Downloads the bytes at a URL, retrying over https when an http URL yields nothing. 
public final class ByteFetchThread extends Thread {
	/**
	 * Static, so it tracks whichever instance last started or finished. Constructing any new
	 * instance resets it to false.
	 */
	static volatile boolean done;
	String url;
	String[] status;
	/**
	 * One permit shared by every instance serialises downloads within this class.
	 */
	private static Semaphore fetchLock=new Semaphore(1);
    byte[] data;

	public ByteFetchThread(final String url,final String[] status) {
		this.url=url;
		this.status=status;
		done=false;
	}

	public static boolean isDone() {
		return done;
	}

	@Override
	public final void run() {
		try {
			fetchLock.acquire();
		} catch (InterruptedException ie) {
			;			
		}
		ByteArrayOutputStream bao;
		byte[] byteChunk=null;

		bao=new ByteArrayOutputStream(1024);
		byteChunk=new byte[2048];

		// An empty string means the last attempt threw no exception. Any exception sets "Failed to connect.".
		status[0]="";
		
		if (this.url!=null) {
			if (!this.url.equals("")) {
				// Create reference variables outside try block for use in finally block. 
				URLConnection conn=null;
				InputStream is=null;					
			
				// Read the data at the URL. 
				while (true) {
					try {
						status[0]="";
						bao.reset();
						// Connect and read the response. 
						conn=new URL(this.url).openConnection();
						is=conn.getInputStream();
						int bytesInByteBuffer;

						while ((bytesInByteBuffer=is.read(byteChunk,0,byteChunk.length)) != -1) {
							bao.write(byteChunk, 0, bytesInByteBuffer);
						}
						bao.flush();
						byte[] bytes=bao.toByteArray();    			
		    			this.data=bytes;
					} catch (Exception e) {
						Log.d("HTTPGetBRetryThread","HTTPGetBThread(), Exception: "+e.toString());
						status[0]="Failed to connect.";					
					} finally {
		    			//close input stream
						if (is!=null) {
							try {
								is.close();
								is=null;
							} catch (IOException ignore) { }
						}
						if (data==null || data.length==0) {
							if (url.startsWith("http:")) {
								final StringBuffer changeUrl;
								final int pos;
								
								changeUrl=new StringBuffer("https");
								pos=this.url.indexOf(":");
								if (pos!=-1) {
									this.url=changeUrl.append(this.url.substring(pos)).toString();
								} else {
									break;
								}
								// Both branches go round the loop again.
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
		// Set before the permit is released, so a waiting instance cannot reset it first.
		done=true;
		fetchLock.release();
	}
}
