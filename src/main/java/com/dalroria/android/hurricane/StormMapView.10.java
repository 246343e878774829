package com.dalroria.android.hurricane;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {



    Context context;

    Globals globals;

    Downloader downloader;

    final int minZoom;

    final int maxZoom;

    volatile boolean loadFinished;

    final String mapKey;

    static volatile String advisoryTime;

    static volatile String basin;

    static volatile String secondaryKmzUrl;

    com.google.android.gms.maps.c map;


    /**
     * Fetches through Downloader using advisoryTime, unzips the first .kml entry and passes it to
     * parseStyleUrls.
     */
    final class PointLoader extends Thread {
        @Override
        public final void run() {

            ZipEntry entry;

            byte data[] = new byte [2048];
            int count;
            boolean valid = false;
            byte[] styleBytes = null;

            String downloadStatus[] = new String[1];
            downloadStatus[0] = "";

            String part[] = new String[1];

            // All three loaders assign this same field, so a later loader replaces the instance an
            // earlier one created.
            downloader = new Downloader(advisoryTime, part);
            downloader.start();

            // Spins, yielding the CPU, until Downloader reports it has finished; downloader.data
            // is read only after this loop ends.
            while(!Downloader.isFinished())
                Thread.yield();

            ZipInputStream kmz = null;

            byte[] kmzData = downloader.data;

            if ((kmzData != null) && (part[0] != null)) {
                part[0].equals("");
            }

            //----------Attempt to unzip the downloaded .kmz----------
            try {
                // If kmzData is null, this throws inside the try, so valid stays false and the
                // parse step is skipped.
                kmz = new ZipInputStream(new ByteArrayInputStream(kmzData));

                // Only the first entry whose name ends in ".kml" is read, and the break stops the
                // scan there. If no entry matches, styleBytes stays null but valid is still set,
                // so null is passed on.
                while((entry = kmz.getNextEntry()) != null) {
                    if(entry.getName().endsWith(".kml")) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream(5120);
                        try {
                            // A read error partway through keeps the bytes copied so far; the
                            // truncated document is still handed to the parser.
                            while ( (count = kmz.read(data, 0, 2048)) != -1) {
                                bytes.write(data, 0, count);
                            }
                        } catch(IOException e) {
                        }
                        styleBytes = bytes.toByteArray();
                        break;
                    }
                }
                // Reached only when the entry scan completes without an exception.
                valid = true;
            } catch(Exception e) {
            } finally {
                if (kmz != null) {
                    try {
                        kmz.close();
                    } catch (IOException e) {
                    }
                }
            }

            if(valid) {
                parseStyleUrls(styleBytes);
            }

            // Set whether or not parsing happened, so it marks the end of the attempt, not
            // success.
            loadFinished = true;
        }
    }

    /**
     * Same sequence as PointLoader, but fetches secondaryKmzUrl and passes the .kml to
     * parseStormKml.
     */
    final class SecondaryKmzLoader extends Thread {
        @Override
        public final void run() {

            ZipEntry entry;

            byte data[] = new byte [2048];
            int count;
            boolean valid = false;
            byte[] stormBytes = null;

            String downloadStatus[] = new String[1];
            downloadStatus[0] = "";

            String part[] = new String[1];

            downloader = new Downloader(secondaryKmzUrl, part);
            downloader.start();

            while(!Downloader.isFinished())
                Thread.yield();

            ZipInputStream kmz = null;

            byte[] kmzData = downloader.data;

            if ((kmzData != null) && (part[0] != null)) {
                part[0].equals("");
            }

            //----------Attempt to unzip the downloaded .kmz----------
            try {
                kmz = new ZipInputStream(new ByteArrayInputStream(kmzData));

                while((entry = kmz.getNextEntry()) != null) {
                    if(entry.getName().endsWith(".kml")) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream(5120);
                        try {
                            while ( (count = kmz.read(data, 0, 2048)) != -1) {
                                bytes.write(data, 0, count);
                            }
                        } catch(IOException e) {
                        }
                        stormBytes = bytes.toByteArray();
                        break;
                    }
                }
                valid = true;
            } catch(Exception e) {
            } finally {
                if (kmz != null) {
                    try {
                        kmz.close();
                    } catch (IOException e) {
                    }
                }
            }

            if(valid) {
                parseStormKml(stormBytes);
            }

            loadFinished = true;
        }
    }

    /**
     * Same sequence as PointLoader, but fetches basin and passes the .kml to
     * parseStyleCoordinates.
     */
    final class TertiaryKmzLoader extends Thread {
        @Override
        public final void run() {

            ZipEntry entry;

            byte data[] = new byte [2048];
            int count;
            boolean valid = false;
            byte[] styleBytes = null;

            String downloadStatus[] = new String[1];
            downloadStatus[0] = "";

            String part[] = new String[1];

            downloader = new Downloader(basin, part);
            downloader.start();

            while(!Downloader.isFinished())
                Thread.yield();

            ZipInputStream kmz = null;

            byte[] kmzData = downloader.data;

            if ((kmzData != null) && (part[0] != null)) {
                part[0].equals("");
            }

            //----------Attempt to unzip the downloaded .kmz----------
            try {
                kmz = new ZipInputStream(new ByteArrayInputStream(kmzData));

                while((entry = kmz.getNextEntry()) != null) {
                    if(entry.getName().endsWith(".kml")) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream(5120);
                        try {
                            while ( (count = kmz.read(data, 0, 2048)) != -1) {
                                bytes.write(data, 0, count);
                            }
                        } catch(IOException e) {
                        }
                        styleBytes = bytes.toByteArray();
                        break;
                    }
                }
                valid = true;
            } catch(Exception e) {
            } finally {
                if (kmz != null) {
                    try {
                        kmz.close();
                    } catch (IOException e) {
                    }
                }
            }

            if(valid) {
                parseStyleCoordinates(styleBytes);
            }

            loadFinished = true;
        }
    }



    /**
     * -1 means no dialog is tracked; DialogDismisser sets it after each dismissal.
     */
    static volatile int dialogState;// 0 - first dialog
                                    // 1 - info dialog
                                    // 2 - error dialog
                                    // 44 - discussion dialog

    volatile Dialog firstDialog;

    volatile Dialog infoDialog;

    volatile Dialog errorDialog;

    volatile Dialog discussionDialog;

    volatile String bulletin;

    final class DialogDismisser extends Thread {
        @Override
        public final void run() {
            // Each branch sets dialogState to -1, so later checks fail and at most one dialog is
            // dismissed per run.
            if ((dialogState == 0) && (firstDialog != null)) {
                firstDialog.dismiss();
                firstDialog = null;
                dialogState = -1;
            }

            if ((dialogState == 1) && (infoDialog != null)) {
                infoDialog.dismiss();
                infoDialog = null;
                dialogState = -1;
            }

            if ((dialogState == 2) && (errorDialog != null)) {
                errorDialog.dismiss();
                errorDialog = null;
                dialogState = -1;
            }

            if ((dialogState == 44) && (discussionDialog != null)) {
                discussionDialog.dismiss();
                discussionDialog = null;

                // Closing the discussion dialog also turns it off for later runs: the flag is
                // stored in Hurricane_Prefs with mode 0.
                SharedPreferences settings = context.getSharedPreferences("Hurricane_Prefs", 0);
                SharedPreferences.Editor editor = settings.edit();

                editor.putBoolean("show_discussion", false);
                editor.commit();

                // Mirrors the stored flag in the application Globals so the in-memory value
                // matches the preference.
                globals = (Globals) context.getApplicationContext();
                globals.showDiscussion = false;

                // Cleared only after the preference write, unlike the other branches, which clear
                // it right after dismissing.
                dialogState = -1;
            }
        }
    }

}
