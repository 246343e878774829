package com.dalroria.android.hurricane;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Map view whose loader threads fill the static fields below and signal completion through the
 * volatile flags. Readers should check a flag before using the matching text or list.
 */
public class StormMapView extends com.google.android.gms.maps.d implements com.google.android.gms.maps.f {

    static volatile int[] colorTable;
    static volatile String conePath;
    static volatile String extraInfo;
    static volatile String discussionText;
    static volatile String bulletinText;
    static volatile ArrayList discussionLines = null;
    static volatile ArrayList mergedLines = null;
    static volatile boolean discussionReady, bulletinReady;

    Context context;
    Globals globals;
    ArrayList areas;
    ByteFetchThread downloader;
    ForecastSlot currentCone;
    volatile String bulletin;
    volatile boolean loadFinished;
    final int minZoom;
    final String mapKey;

    /**
     * Downloads the zip at conePath and builds the polygon areas and the watch/warning lines from
     * its entries. loadFinished is set at the end even when parsing throws, because that
     * assignment sits after the finally block.
     */
    final class ConeLoader extends Thread {
        @Override
        public final void run() {
            int count;
            byte[] buf;
            ZipInputStream zipStream;
            boolean found;
            ZipEntry zipEntry;
            String work;
            ByteArrayOutputStream baos;
            byte[] data;
            ArrayList list;
            LatLng[] loc2;
            int i;
            StringTokenizer st;
            String[] messages;
            String plainPath;
            StringBuffer sb;
            int c;
            int p;
            int s;
            int x;
            int y;

            buf = new byte[2048];
            ArrayList sphList2 = null;
            messages = new String[1];
            messages[0] = "";
            String s2 = "";
            String[] m2 = new String[1];
            downloader = new ByteFetchThread(conePath, m2);
            downloader.start();
            // ByteFetchThread.isDone() is static, so this spins with yield until the fetch reports
            // done, and only then reads downloader.data.
            while (!ByteFetchThread.isDone())
                Thread.yield();
            byte[] coneData = downloader.data;
            if ((coneData != null) && (m2[0] != null))
                m2[0].equals("");
            zipStream = null;
            try {
                zipStream = new ZipInputStream(new ByteArrayInputStream(coneData));
                do {
                    // skip to the next shape or table entry that is read
                    found = false;
                    // Entries are read in zip order. A .dbf entry is taken only when the name
                    // after its first '_' starts with 5day_pts or ww_wwlin. Any .shp entry is
                    // taken except 5day_pts.shp and 5day_lin.shp.
                    while ((zipEntry = zipStream.getNextEntry()) != null) {
                        s2 = zipEntry.getName();
                        if (s2.endsWith(".dbf")) {
                            c = s2.indexOf('_');
                            if (c != -1) {
                                plainPath = s2.substring(c + 1);
                                if (plainPath.startsWith("5day_pts") || plainPath.startsWith("ww_wwlin")) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (s2.endsWith(".shp") && !s2.endsWith("5day_pts.shp") && !s2.endsWith("5day_lin.shp")) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        break;
                    baos = new ByteArrayOutputStream(5120);
                    count = 0;
                    // Reads the current entry until read returns -1 at the end of that entry, not
                    // at the end of the zip.
                    do {
                        try {
                            count = zipStream.read(buf, 0, 2048);
                        } catch (IOException ioe) {
                        }
                        if (count != -1)
                            baos.write(buf, 0, count);
                    } while (count != -1);
                    data = baos.toByteArray();
                    c = s2.indexOf('_');
                    if (c != -1) {
                        plainPath = s2.substring(c + 1);
                        // ShapefileReader returns one '~'-separated string per polygon record. The
                        // coordinates follow the fourth '~'.
                        if (plainPath.startsWith("5day_pgn")) {
                            list = ShapefileReader.readRecords(data);
                            if (list != null && list.size() > 0) {
                                for (c = 0; c < list.size(); c++) {
                                    work = (String) list.get(c);
                                    if (work != null && work.length() > 0) {
                                        // the coordinates follow the fourth '~'
                                        p = 0;
                                        s = 0;
                                        // Leaves p on the fourth '~'. For
                                        // "a~b~c~d~-80.1~25.2~-81.0~26.0" the text after it yields
                                        // two points.
                                        do {
                                            p = work.indexOf("~", p);
                                            if (p != -1 && ++s == 4)
                                                break;
                                            p++;
                                        } while (true);
                                        st = new StringTokenizer(work.substring(p + 1), "~");
                                        // Tokens come in longitude, latitude order, so the array
                                        // holds half the token count. An odd trailing token is
                                        // dropped. A bad number stops the loop and leaves the
                                        // remaining slots null.
                                        loc2 = new LatLng[st.countTokens() / 2];
                                        i = 0;
                                        do {
                                            try {
                                                if (!st.hasMoreTokens())
                                                    break;
                                                double d1 = Double.parseDouble(st.nextToken());
                                                if (!st.hasMoreTokens())
                                                    break;
                                                double d2 = Double.parseDouble(st.nextToken());
                                                // LatLng takes latitude first, so the pair is
                                                // swapped: "-80.1~25.2" becomes LatLng(25.2, -80.1).
                                                loc2[i] = new LatLng(d2, d1);
                                                i++;
                                            } catch (NumberFormatException nfe) {
                                                break;
                                            }
                                        } while (true);
                                        if (areas == null)
                                            areas = new ArrayList();
                                        areas.add(loc2);
                                    }
                                }
                            }
                        } else if (plainPath.equals("ww_wwlin.shp")) {
                            sphList2 = ShapefileReader.readRecords(data);
                        } else if (plainPath.equals("ww_wwlin.dbf")) {
                            StormMapView.parseDiscussionTable(data);
                        } else if (plainPath.equals("5day_pts.dbf")) {
                            StormMapView.this.parseStormData(data);
                        }
                    }
                } while (true);
                // pair each watch/warning line with its discussion line
                if (sphList2 != null && sphList2.size() > 0 && discussionLines != null
                        && discussionLines.size() > 0) {
                    sb = new StringBuffer();
                    discussionLines.size();
                    // x and y advance together, so discussion line y pairs with watch line x. When
                    // there are fewer discussion lines, the pair gets empty text. The result is
                    // one string of "text~coords~" pairs, added as a single entry.
                    for (x = 0, y = 0; x < sphList2.size(); x++, y++) {
                        if (y < discussionLines.size())
                            work = (String) discussionLines.get(y);
                        else
                            work = "";
                        sb.append(work.trim());
                        sb.append("~");
                        work = (String) sphList2.get(x);
                        // A trailing '~' is dropped so the appended segment does not end in two
                        // separators.
                        if (work.endsWith("~"))
                            work = work.substring(0, work.length() - 1);
                        p = 0;
                        s = 0;
                        do {
                            p = work.indexOf("~", p);
                            if (p != -1 && ++s == 4) {
                                sb.append(work.substring(p + 1).trim());
                                sb.append("~");
                                break;
                            }
                            p++;
                        } while (true);
                    }
                    if (mergedLines == null)
                        mergedLines = new ArrayList();
                    mergedLines.add(sb.toString());
                }
            } catch (Exception e) {
                Log.d("StormMapView", "Exception: " + e.toString());
            } finally {
                if (zipStream != null)
                    try {
                        zipStream.close();
                    } catch (IOException ioe) {
                    }
            }
            loadFinished = true;
        }
    }

    /**
     * Fetches the bulletin named by extraInfo. bulletinReady is set only when extraInfo is empty
     * or a body was extracted.
     */
    final class BulletinFetcher extends Thread {
        @Override
        public final void run() {
            boolean valid;
            StringBuffer sb;
            StringBuffer sb2;
            String string;
            int c;
            String[] m2;
            byte[] data;
            int e;
            int m;
            int p;
            String s2;
            String work;
            char ch;

            if ((extraInfo == null) || (extraInfo.length() <= 0)) {
                bulletinReady = true;
                return;
            }
            string = new String(new byte[]{10, 10}); // double line feed
            byte[] data1 = {10};
            String n = new String(data1);
            sb = new StringBuffer();
            bulletinText = "";
            m2 = new String[1];
            downloader = new ByteFetchThread(extraInfo, m2);
            downloader.start();
            while (!ByteFetchThread.isDone())
                Thread.yield();
            data = downloader.data;
            if ((data != null) && (m2[0] != null))
                m2[0].equals("");
            if ((data != null) && (data.length > 0)) {
                s2 = new String(data);
                // title: the text between BULLETIN and the word advisory
                c = s2.indexOf("BULLETIN", 0);
                if (c != -1) {
                    // The title is looked for only in the 80 characters from BULLETIN, and only
                    // when that many follow it. The 8 skips the word BULLETIN. "BULLETIN Hurricane
                    // X Advisory Number 5" gives "Hurricane X".
                    if (c + 80 < s2.length()) {
                        work = s2.substring(c, c + 80);
                        int h = work.indexOf("Advisory");
                        int t = work.indexOf("ADVISORY");
                        if (h != -1)
                            sb.append(work.substring(8, h).trim());
                        else if (t != -1)
                            sb.append(work.substring(8, t).trim());
                    }
                }
                sb2 = null;
                valid = false;
                // For a _graphics source, the body runs from BULLETIN after <message> up to NEXT
                // ADVISORY. Otherwise it is taken from the <pre> block, or from plain text ending
                // at "$$".
                if (extraInfo.indexOf("_graphics") != -1) {
                    m = s2.indexOf("<message>", 0);
                    if (m != -1) {
                        p = s2.indexOf("BULLETIN", m);
                        if (p != -1) {
                            e = s2.indexOf("NEXT ADVISORY", p);
                            if (e != -1) {
                                sb2 = new StringBuffer(s2.substring(p, e));
                                valid = true;
                            }
                        }
                    }
                } else {
                    m = s2.indexOf("<pre>", 0);
                    if (m == -1) {
                        m = s2.indexOf("$$");
                        if (m != -1)
                            sb2 = new StringBuffer(s2.substring(c, m));
                        else
                            sb2 = new StringBuffer(s2.substring(c));
                        valid = true;
                    } else {
                        p = s2.indexOf("BULLETIN", m);
                        if (p != -1) {
                            e = s2.indexOf("$$", p);
                            if (e != -1) {
                                sb2 = new StringBuffer(s2.substring(p, e));
                                valid = true;
                            } else {
                                e = s2.indexOf("</pre>", p);
                                if (e != -1) {
                                    sb2 = new StringBuffer(s2.substring(p, e));
                                    valid = true;
                                }
                            }
                        }
                    }
                }
                if (!valid)
                    return;
                // Only newlines after WATCHES, or else after DISCUSSION, are joined. If neither
                // word is found, e is -1 and every qualifying newline is joined.
                e = sb2.indexOf("WATCHES", 0);
                if (e == -1)
                    e = sb2.indexOf("DISCUSSION", 0);
                // join wrapped lines after the watches/discussion section starts
                p = 0;
                do {
                    m = sb2.indexOf(n, p);
                    if (m == -1)
                        break;
                    ch = sb2.charAt(m - 1);
                    // A newline becomes a space unless it follows '-', '.' or another newline, or
                    // is followed by '-' or a newline. This keeps blank lines and lines that start
                    // with '-'.
                    c = (ch != '-' && ch != '.' && ch != '\n') ? 1 : 0;
                    p = m + 1;
                    if (p < sb2.length()) {
                        ch = sb2.charAt(p);
                        if ((ch == '-') || (ch == '\n')) {
                            c = 0;
                        }
                    }
                    if (c != 0) {
                        if ((m > e) && (m < sb2.length()))
                            sb2.setCharAt(m, ' ');
                    }
                } while (true);

                // Removes only the first <a ...> tag. The four characters starting at the next '<'
                // are also removed, which covers "</a>" when that comes next.
                c = sb2.indexOf("<a");
                if (c != -1) {
                    p = c;
                    do {
                        if (sb2.charAt(p) == '>') {
                            sb2 = sb2.replace(c, p + 1, "");
                            p = sb2.indexOf("<");
                            if (p != -1)
                                sb2 = sb2.replace(p, p + 4, "");
                            break;
                        }
                        p++;
                    } while (true);
                }

                // Stored as "title~body" followed by two line feeds.
                bulletinText = (sb.toString() + "~" + sb2.toString() + string);
                bulletinReady = true;
            }
        }
    }

    /**
     * Fetches the weather discussion for the coast chosen in preferences and stores it as
     * "title~body".
     */
    final class DiscussionFetcher extends Thread {
        private static final String MIA_FL_adr = "https://www.nhc.noaa.gov/text/MIATWDAT.shtml";
        private static final String MIA_FL_EA_adr = "https://www.nhc.noaa.gov/text/MIATWDEP.shtml";

        @Override
        public final void run() {
            byte[] data;
            String doubleLineFeed = new String(new byte[]{10, 10});
            final byte[] data2 = {10};
            String n = new String(data2);
            int stringStart, stringEnd;
            int l, c, e, m;
            char ch;

            StringBuffer sb = new StringBuffer();
            StringBuffer sb2 = null;
            String[] messages = new String[1];
            String adr = "";

            // discussion_coast 0 and 1 select the two pages. 2 marks the discussion ready without
            // downloading anything.
            int focused_country = context.getSharedPreferences("Hurricane_Prefs", 0).getInt("discussion_coast", 0);
            switch (focused_country) {
                case 0:
                    adr = MIA_FL_adr;
                    break;
                case 1:
                    adr = MIA_FL_EA_adr;
                    break;
                case 2:
                    discussionReady = true;
                    return;
            }
            downloader = new ByteFetchThread(adr, messages);
            downloader.start();
            while (!ByteFetchThread.isDone())
                Thread.yield();
            data = downloader.data;
            if ((data != null) && (messages[0] != null))
                messages[0].equals("");
            if ((data != null) && (data.length > 0)) {
                String s2 = new String(data);
                stringStart = s2.indexOf("<title>", 0);
                if (stringStart != -1) {
                    stringEnd = s2.indexOf("</title>", stringStart);
                    if (stringEnd != -1) {
                        stringStart += 7;
                        sb.append(s2.substring(stringStart, stringEnd).trim());
                    }
                }
                stringStart = s2.indexOf("<pre>", 0);
                if (stringStart != -1) {
                    // The body starts at the first blank line after <pre>, so the header lines
                    // before it are skipped.
                    stringStart += 7;
                    stringStart = s2.indexOf(doubleLineFeed, stringStart);
                    if (stringStart != -1) {
                        stringEnd = s2.indexOf("$$", stringStart);
                        if (stringEnd != -1) {
                            sb2 = new StringBuffer(s2.substring(stringStart, stringEnd));
                        }
                    }
                }
            }
            if (sb2 != null) {
                // strip the link tags, keeping their text
                l = 0;
                // Deletes each opening link tag and the next "</a>" but keeps the link text
                // between them.
                do {
                    l = sb2.indexOf("<a", l);
                    if (l == -1)
                        break;
                    c = sb2.indexOf(">", l + 2);
                    if (c != -1) {
                        c++;
                        sb2.delete(l, c);
                        e = sb2.indexOf("</a>", l);
                        if (e != -1)
                            sb2.delete(e, e + 4);
                    }
                    l++;
                } while (true);
                // join wrapped lines into paragraphs
                m = sb2.length();
                l = 0;
                do {
                    l = sb2.indexOf(n, l);
                    if (l == -1)
                        break;
                    c = 1;
                    if (l - 1 >= 0) {
                        ch = sb2.charAt(l - 1);
                        if ((ch == '-') || (ch == '.') || (ch == '\n')) {
                            c = 0;
                        }
                    }
                    e = l + 1;
                    if (e < m) {
                        ch = sb2.charAt(e);
                        if ((ch == '-') || (ch == '\n')) {
                            c = 0;
                        }
                    }
                    if (c != 0)
                        sb2.setCharAt(l, ' ');
                    // Continues searching just past the newline that was handled.
                    l = e;
                } while (true);
            }
            // discussionReady is set only when a body was found between <pre> and "$$".
            if (sb2 != null) {
                discussionText = (sb.toString() + "~" + sb2.toString());
                discussionReady = true;
            }
        }
    }
}
