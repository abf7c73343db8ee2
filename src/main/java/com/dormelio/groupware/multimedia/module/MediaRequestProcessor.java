package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.groupware.multimedia.StreamCache;
import com.dormelio.groupware.multimedia.StreamEvent;
import com.dormelio.groupware.multimedia.StreamListener;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.net.Endpoint;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.HttpRequest;
import com.dormelio.util.HttpResponse;
import com.dormelio.util.WorkerThread;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * This class handles requests coming from the web browser to serve multimedia
 * data from the local client.
 */
class MediaRequestProcessor implements Runnable, StreamListener
{
    /** Do not wrap media */
    public final static int NO_WRAPPER = 0;

    /** Use Windows Media Player to play the media. */
    public final static int WINDOWS_MEDIA_WRAPPER = 1;

    /** Use Real Player to play the media. */
    public final static int REAL_WRAPPER = 2;

    /** Use Quicktime to play the media. */
    public final static int QUICKTIME_WRAPPER = 3;

    /** Use Flash to play the media. */
    public final static int FLASH_WRAPPER = 4;

    private ClientMediaLibrary lib;
    private Endpoint ep;
    private Thread thread;
    /**
     * Both streams are set in run. ostr is also written by streamingData, which the stream cache
     * calls while run waits.
     */
    private DataInputStream istr;
    private DataOutputStream ostr;



    /**
     * Inner class describing a byte range.
     */
    class ByteRange
    {
        /** Starting position. */
        public long first;

        /** One past the ending position. */
        public long last;

        /** Size of entire data space. */
        public long all;



        /**
         * Return the length of the range.
         * @return length of the data range.
         */
        public long length()
        {
            // last is exclusive, so first=10 and last=15 give 5 bytes.
            return last - first;
        }



        /**
         * Return a string containing appropriate data for the Content-Range
         * HTTP response header.
         * @return string with parsable range and size information.
         */
        public String toString()
        {
            // Content-Range uses an inclusive end, hence last - 1. For example, first=10, last=15,
            // all=100 gives "bytes 10-14/100".
            return "bytes " + first + "-" + (last - 1) + "/" + all;
        }
    }

    /**
     * Bytes still owed to the browser for the current response. It is -1 until the first response.
     * run waits while it is above zero, and streamingData counts it down under this object's lock.
     */
    private long remaining = -1;
    private Component comp = null;



    /**
     * Create a new object for handling requests on the local media server.
     *
     * @param lib multimedia library with currently available media
     * @param comp component whose size is used to lay out wrapper pages
     * @param ep endpoint connected to the local client making the request
     */
    public MediaRequestProcessor(ClientMediaLibrary lib, Component comp,
            Endpoint ep)
    {
        this.lib = lib;
        this.ep = ep;
        this.comp = comp;

        if (MultimediaDebug.WEB_SERVER.show()) {
            Debug.message(this, "MediaRequestProcessor",
                    "New connection " + ep.getInetAddress() + ":" + ep.getPort() + " -> " +
                    ep.getLocalAddress() + ":" + ep.getLocalPort());
        }

        // Each connection gets its own daemon thread, so the constructor returns at once and an
        // open connection does not keep the JVM alive.
        thread = new WorkerThread(this, "MediaRequestProcessor(" +
                ep.getInetAddress() + ":" + ep.getPort() + ")");
        thread.setDaemon(true);
        thread.start();
    }



    /**
     * Process the media requests.
     */
    public void run()
    {
        // Starts at 10 so that an error reply can still be built if the request fails before its
        // version is read.
        int httpVer = 10;
        HttpRequest req = null;

        try {
            boolean close = false;
            ByteRange range;
            int wrapper = NO_WRAPPER;

            ep.setSoTimeout(60000);
            istr = new DataInputStream(ep.getInputStream());
            ostr = new DataOutputStream(new BufferedOutputStream(ep.getOutputStream()));

            // While the connection isn't closed (due to client request or
            // error), process all requests.
            while (!close) {
                // Reset on every request so a wrapper request does not carry over to the next
                // request on a kept-alive connection.
                wrapper = NO_WRAPPER;
                req = new HttpRequest(istr,
                        MultimediaDebug.WEB_SERVER_HTTP.show());
                httpVer = req.getHttpVersion();

                // Only method code 1 is served. Any other method ends the connection with a 403.
                if (req.getMethod() != 1)
                    throw new InvalidRequestException(this, "Invalid request.");

                // Only absolute paths are accepted.
                String path = req.getURI();

                if (!path.startsWith("/"))
                    throw new InvalidRequestException(this, "Invalid URI.");

                // Check for wrapper
                if (path.startsWith("/wmp_wrapper.html?id=")) {
                    wrapper = WINDOWS_MEDIA_WRAPPER;
                    // The offset is the prefix length, so "/wmp_wrapper.html?id=7" leaves "7".
                    // Anything after the number makes the parse below fail.
                    path = path.substring(21);
                } else if (path.startsWith("/real_wrapper.html?id=")) {
                    wrapper = REAL_WRAPPER;
                    path = path.substring(22);
                } else if (path.startsWith("/qt_wrapper.html?id=")) {
                    wrapper = QUICKTIME_WRAPPER;
                    path = path.substring(20);
                } else if (path.startsWith("/swf_wrapper.html?id=")) {
                    wrapper = FLASH_WRAPPER;
                    path = path.substring(21);
                } else if (path.startsWith("/id")) {
                    // Read the ID out of the media URI.  Requests are of the form
                    // "/id<number>.<suffix>" where the number is the identifier of
                    // the MediaLibraryEntry.
                    int dot = path.indexOf('.');

                    if (dot < 0)
                        throw new InvalidRequestException(this, "Invalid media URL.");

                    // The first dot ends the number, so "/id12.mpg" leaves "12". The suffix itself
                    // is never checked.
                    path = path.substring(3, dot);
                } else {
                    throw new InvalidRequestException(this, "InvalidMedia URL.");
                }

                int id;

                try {
                    // Wrapper and /id requests both reach this parse. A non-numeric or
                    // out-of-range id gets a 403.
                    id = Integer.parseInt(path);
                } catch (Exception ex) {
                    throw new InvalidRequestException(this, "Malformed media id.");
                }

                MediaLibraryEntry ent = lib.get(id);

                if (ent == null)
                    throw new InvalidRequestException(this, "Invalid media id.");

                if (wrapper == NO_WRAPPER) {
                    // Parse out any byte range the client needs.
                    range = getRange(req, ent);

                    StreamCache cache;

                    close = false;

                    HttpResponse resp;

                    // A usable Range header yields a 206 covering only that span. Otherwise the
                    // whole entry is sent as a 200.
                    if (range != null) {
                        // Set before the listener is registered, because streamingData counts it
                        // down from the first callback.
                        remaining = range.length();
                        resp = new HttpResponse(
                                206,
                                "OK",
                                (int) remaining, close, httpVer,
                                MultimediaDebug.WEB_SERVER_HTTP.show());
                        resp.setHeader("Content-Range", range.toString());

                        if (MultimediaDebug.WEB_SERVER.show()) {
                            Debug.message(this, "run",
                                    "GET " + req.getURI() + " " + range.toString());
                        }
                    } else {
                        remaining = ent.getLength();
                        resp = new HttpResponse(
                                200,
                                "OK",
                                (int) remaining, close, httpVer,
                                MultimediaDebug.WEB_SERVER_HTTP.show());

                        if (MultimediaDebug.WEB_SERVER.show())
                            Debug.message(this, "run", "GET " + req.getURI());
                    }

                    // Send all data to the browser
                    resp.setHeader("Content-Type", ent.getMimeType());
                    resp.setHeader("Server", "Dormelio Live! Media Server");

                    Date dt = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

                    // HTTP dates use GMT with English day and month names, hence the fixed zone
                    // and Locale.US.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                    String now = sdf.format(dt);

                    resp.setHeader("Date", now);
                    resp.setHeader("Last-Modified", now);
                    resp.setHeader("Accept-Ranges", "bytes");
                    // The media id is the entity tag. Wrapper pages use "kind.id", so the two tags
                    // never match.
                    resp.setHeader("ETag", "\"" + id + "\"");
                    resp.setHeader("Keep-Alive", "timeout=15, max=100");

                    cache = ent.getCache();
                    // The headers must go out before the listener is added, because streamingData
                    // writes body bytes straight to the same buffered stream.
                    resp.send(ostr);

                    // Get the data to the client
                    if (range != null)
                        cache.addStreamListener(this, range.first, range.last);
                    else
                        cache.addStreamListener(this);

                    // Interrupts are ignored. The loop ends only when streamingData has counted
                    // remaining down to zero, or a failed write has forced it to zero.
                    synchronized (this) {
                        while (remaining > 0) {
                            try {
                                wait();
                            } catch (InterruptedException ix) {
                                // Ignore...
                            }
                        }
                    }

                    // The listener is detached before the next request on this connection reuses
                    // remaining and ostr.
                    cache.removeStreamListener(this);
                    ostr.flush();

                    // Close the connection if the request is finished.
                    close = req.isDone();
                } else {
                    // Write the wrapper for the given media type.
                    if (MultimediaDebug.WEB_SERVER.show())
                        Debug.message(this, "run", "GET " + req.getURI());

                    // The wrapper writes its own headers and body. Its return value decides
                    // whether the connection stays open.
                    close = generateWrapper(ostr, req, wrapper, id, ent.getMimeType());
                    ostr.flush();
                }
            }
        } catch (IOException ex) {
            // Any socket error ends processing of this connection, which is
            // closed below.
        } catch (InvalidRequestException ire) {
            if (MultimediaDebug.WEB_SERVER.show())
                Debug.message(this, "run", "ERROR: " + req);

            // The exception message becomes the status text of a bodiless 403 that also closes the
            // connection. httpVer is the request's version if it was read, otherwise 10.
            HttpResponse resp = new HttpResponse(403,
                    ire.getMessage(), 0, true, httpVer,
                    MultimediaDebug.WEB_SERVER_HTTP.show());

            // A failed send is ignored because the connection is closed below either way.
            try {
                resp.send(ostr);
                ostr.flush();
            } catch (IOException ex) {
                // Do nothing
            }
        }

        // Ensure socket is closed properly
        if (MultimediaDebug.WEB_SERVER.show()) {
            Debug.message(this, "MediaRequestProcessor",
                    "Connection " + ep.getInetAddress() + ":" + ep.getPort() + " -> " +
                    ep.getLocalAddress() + ":" + ep.getLocalPort() + " closed");
        }

        // Reached when the loop ends or after either handled exception. The endpoint is closed in
        // both cases.
        ep.closeForce();
    }



    /**
     * Extract the range specifier from the HTTP header.  Ranges are of the form
     * "bytes=[start]-[end]", comma-separated.  If start is omitted, end is the
     * number of trailing bytes to fetch; if end is omitted, the range runs to
     * the end of the media.  Tokens without a dash are skipped, and several
     * ranges are merged into one covering all of them.
     *
     * @param req HttpRequest to read range data from.
     * @param ent MediaLibraryEntry providing data.
     * @return ByteRange object built from the HTTP request, or null if there
     * is no range parameter specified or it is invalid.
     */
    private ByteRange getRange(HttpRequest req, MediaLibraryEntry ent) {
        // With a length of 100: "bytes=-10" gives 90 to 100, "bytes=10-" gives 10 to 100, and
        // "bytes=10-14" gives 10 to 15, with an exclusive end.
        String hdr = req.getHeader("Range");
        ByteRange range = null;

        if (hdr == null)
            return null;

        if (!hdr.startsWith("bytes="))
            return null;

        // Strips the 6-character "bytes=" prefix. Tokens are not trimmed, so "0-9, 20-29" fails on
        // the second token and the whole header is dropped.
        hdr = hdr.substring(6);

        StringTokenizer parser = new StringTokenizer(hdr, ",");

        while (parser.hasMoreTokens()) {
            // Search for the next comma-delimited token.
            String rg = parser.nextToken();
            int dash = rg.indexOf('-');
            long from, to;

            if (dash < 0) {
                continue;
            } else if (dash == 0) {
                // "-10" case -- fetch the trailing N bytes of the media.
                long num;

                try {
                    num = Long.parseLong(rg.substring(1));
                } catch (NumberFormatException nfx) {
                    // One bad number discards the whole header, including ranges already parsed,
                    // and the full entry is sent.
                    return null;
                }

                to = ent.getLength();
                // With a length of 100, "-10" gives from 90 and to 100. A count above the length
                // makes from negative, and it is clamped to 0 below.
                from = to - num;
            } else if (dash == rg.length() - 1) {
                // "10-" case -- fetch all media after 10 bytes
                long num;

                try {
                    num = Long.parseLong(rg.substring(0, dash));
                } catch (NumberFormatException nfx) {
                    return null;
                }

                from = num;
                to = ent.getLength();
            } else {
                // Full "10-14" case
                try {
                    from = Long.parseLong(rg.substring(0, dash));
                } catch (NumberFormatException nfx) {
                    return null;
                }

                try {
                    // The header's end is inclusive. Adding one makes it exclusive, so "10-14"
                    // becomes 10 to 15.
                    to = Long.parseLong(rg.substring(dash + 1)) + 1;
                } catch (NumberFormatException nfx) {
                    return null;
                }
            }

            // Keep the range within the media; an unsatisfiable range is invalid.
            long length = ent.getLength();

            if (to > length)
                to = length;

            if (from < 0)
                from = 0;

            // An empty or inverted range voids the whole header, and the caller then sends
            // everything as a 200. Examples are "10-5", or a start at or past the end.
            if (from >= to)
                return null;

            // Expand the range to cover everything requested so far.
            if (range == null) {
                // All ranges are merged into one span. For example, "0-9,50-59" becomes 0 to 60,
                // and the gap is sent too.
                range = new ByteRange();

                range.first = from;
                range.last = to;
                range.all = ent.getLength();
            } else {
                if (range.first > from)
                    range.first = from;

                if (range.last < to)
                    range.last = to;
            }
        }

        return range;
    }



    /**
     * Writes out a document expected by the browser allowing the loaded
     * media to be directly embedded into the frame.  The document is targeted
     * at a particular media type so that it may contain flags specific to
     * a particular platform/player.
     *
     * @param ostr data stream to write to
     * @param req request that triggered generation of a wrapper (used for
     * keep-alive data)
     * @param kind media type to target
     * @param id ID of the media being viewed
     * @param mime mime type of the media
     * @return true if the socket should be closed, false if it should remain
     * open
     */
    private boolean generateWrapper(DataOutputStream ostr, HttpRequest req,
            int kind, int id, String mime)
            throws IOException
    {
        StringBuffer buf = new StringBuffer();
        MediaLibraryEntry ent = lib.get(id);
        String suffix = Platform.getSuffix(mime);
        // This relative path has the form that the /id branch of run parses. Only the number
        // before the dot is used there.
        String url = "/id" + id + "." + suffix;
        // Without a component the page assumes 480 pixels. Otherwise it uses the component height
        // less 50.
        int h = 480;

        if (comp != null) {
            Rectangle bounds = comp.getBounds();

            h = bounds.height - 50;
        }

        buf.append("<html>\n");
        buf.append("  <head>\n");
        // The name is escaped for the title. A null name prints as "null".
        buf.append("    <title>" + escapeHtml(ent.getName()) + "</title>\n");
        buf.append("  </head>\n");
        buf.append("  <body style=\"margin: 0px\">\n");

        switch (kind) {
            case WINDOWS_MEDIA_WRAPPER:
                // Only this wrapper uses an absolute loopback URL, built from the port this
                // connection arrived on.
                url = "http://localhost:" + ep.getLocalPort() + url;
                buf.append("    <OBJECT CLASSID=clsid:22d6f312-b0f6-11d0-94ab-0080c74c7e95\n");
                buf.append("            CODEBASE=http://activex.microsoft.com/activex/controls/mplayer/en/nsmp2inf.cab#Version=6,4,7,1112\n");
                buf.append("            ID=MediaPlayer height=100% width=100% type=application/x-oleobject\n");
                buf.append("            standby=\"Loading Microsoft Windows Media Player components...\">\n");
                buf.append("      <PARAM NAME=FileName VALUE=\"" + url+ "\">\n");
                buf.append("      <PARAM NAME=AutoStart VALUE=\"True\">\n");
                buf.append("      <PARAM NAME=ShowDisplay VALUE=\"False\">\n");
                buf.append("      <PARAM NAME=ShowControls VALUE=\"True\">\n");
                buf.append("      <PARAM NAME=ShowStatusBar VALUE=\"False\">\n");
                buf.append("      <EMBED SRC=\"" + url + "\" TYPE=application/x-mplayer2\n");
                buf.append("             pluginspage=\"http://www.microsoft.com/Windows/MediaPlayer/\"");
                buf.append("             name=MediaPlayer AutoStart=1 ShowControls=1 ShowStatusBar=0 ShowDisplay=0 height=100% width=100%/>\n");
                buf.append("    </OBJECT>\n");
                break;
            case REAL_WRAPPER:
                buf.append("  <OBJECT ID=RVOCX CLASSID=clsid:CFCDAA03-8BE4-11CF-B84B-0020AFBBCCFA\n");
                // The height percentage leaves room for the 25-pixel control panel below. With h =
                // 480, integer division gives 455 * 100 / 480 = 94.
                buf.append("            WIDTH=100% HEIGHT=" + ((h - 25) * 100 / h) + "%>\n");
                buf.append("    <PARAM NAME=SRC VALUE=\"" + url + "\">\n");
                buf.append("    <PARAM NAME=CONTROLS VALUE=ImageWindow>\n");
                buf.append("    <PARAM NAME=CONSOLE VALUE=console1>\n");
                buf.append("    <PARAM NAME=AUTOSTART VALUE=true>\n");
                buf.append("    <PARAM NAME=MAINTAINASPECT VALUE=true>\n");
                buf.append("    <PARAM NAME=NOLABELS VALUE=true>\n");
                buf.append("    <embed SRC='" + url + "' type=audio/x-pn-realaudio-plugin\n");
                buf.append("           CONSOLE=console1 CONTROLS=ImageWindow HEIGHT=" + ((h - 25) * 100 / h) + "%\n");
                buf.append("           WIDTH=100% MAINTAINASPECT=true AUTOSTART=true NOLABELS=true NOJAVA=true/>\n");
                buf.append("  </OBJECT>\n");
                // This second object shares console1 with the first one and supplies its control
                // bar.
                buf.append("  <OBJECT ID=RVOCX CLASSID=clsid:CFCDAA03-8BE4-11CF-B84B-0020AFBBCCFA\n");
                buf.append("            WIDTH=100% HEIGHT=25>\n");
                buf.append("    <PARAM NAME=SRC VALUE='" + url + "'>\n");
                buf.append("    <PARAM NAME=CONTROLS VALUE=ControlPanel>\n");
                buf.append("    <PARAM NAME=CONSOLE VALUE=console1>\n");
                buf.append("    <embed SRC='" + url + "' type=audio/x-pn-realaudio-plugin\n");
                buf.append("           CONSOLE=console1 CONTROLS=ControlPanel HEIGHT=25\n");
                buf.append("           WIDTH=100% AUTOSTART=true NOJAVA=true/>\n");
                buf.append("  </OBJECT>\n");
                break;
            case QUICKTIME_WRAPPER:
                buf.append("      <EMBED SRC=\"" + url + "\" TYPE=video/quicktime\n");
                buf.append("             AUTOPLAY=True SCALE=ASPECT HEIGHT=100% WIDTH=100% AUTOHREF=True/>");
                break;
            case FLASH_WRAPPER:
                buf.append("  <OBJECT CLASSDID=\"clsid:D27CDB6E-AE6D-11CF-96B8-44455354000\"\n");
                buf.append("          CODEBASE=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\"\n");
                buf.append("          WIDTH=100% HEIGHT=100%>\n");
                buf.append("    <PARAM NAME=movie VALUE=\"" + url + "\">\n");
                buf.append("    <PARAM NAME=quality VALUE=high>\n");
                buf.append("    <EMBED SRC=\"" + url + "\" QUALITY=high WIDTH=100% HEIGHT=100%\n");
                buf.append("           PLUGINSPAGE=\"http://www.macromedia.com/go/getflashplayer\"\n");
                buf.append("           TYPE=application/x-shockwave-flash/>\n");
                buf.append("  </OBJECT>\n");
                break;
        }

        buf.append("  </body>\n");
        buf.append("</html>\n");

        String html = buf.toString();
        // Content-Length is the length of this array, which is exactly the body written below.
        byte[] bytes = html.getBytes();

        Date dt = new Date();
        HttpResponse resp = new HttpResponse(
                200,
                "OK",
                bytes.length, req.isDone(), req.getHttpVersion(),
                MultimediaDebug.WEB_SERVER_HTTP.show());

        resp.setHeader("Content-Type", "text/html");
        resp.setHeader("Server", "Dormelio Live! Media Server");

        SimpleDateFormat sdf = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        String now = sdf.format(dt);

        resp.setHeader("Date", now);
        resp.setHeader("Last-Modified", now);
        resp.setHeader("Accept-Ranges", "bytes");
        // The tag combines kind and id, so each wrapper page and the media itself carry distinct
        // tags.
        resp.setHeader("ETag", "\"" + kind + "." + id + "\"");
        resp.setHeader("Keep-Alive", "timeout=15, max=100");
        // Headers are sent first, then the body. The caller does the flush.
        resp.send(ostr);
        ostr.write(bytes);

        return req.isDone();
    }



    /**
     * Escape text for inclusion in an HTML document.
     *
     * @param text text to escape, may be null
     * @return escaped text, or null if text is null
     */
    private static String escapeHtml(String text)
    {
        // Null is returned unchanged.
        if (text == null)
            return null;

        StringBuffer out = new StringBuffer(text.length());

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // Only &, <, > and the double quote are replaced. Every other character is copied as
            // is.
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }

        return out.toString();
    }



    /**
     * Called by a stream to transmit data.
     *
     * @param e event with streaming data
     */
    public void streamingData(StreamEvent e)
    {
        ProtocolBuffer buf = e.getBuffer();

        try {
            // The size is read before writeTo, so it counts the bytes handed to the stream.
            long size = buf.getSize();

            // The write is done without this object's lock. Only the count update below is
            // guarded.
            buf.writeTo(ostr);

            synchronized (this) {
                remaining -= size;

                if (MultimediaDebug.WEB_SERVER_DATA.show())
                    Debug.message(this, "streamingData", "Send " + size + " bytes (" + remaining + " remaining)");

                // run is woken only when the count reaches exactly zero.
                if (remaining == 0)
                    notifyAll();
            }
        } catch (IOException ex) {
            // An error occurred writing the stream -- wake up the main thread
            // so it can close the connection without waiting for the
            // remaining writes to finish.
            if (MultimediaDebug.WEB_SERVER.show())
                Debug.message(this, "streamingData", "Write failed - " + ex);

            // On a failed write, the listener is suspended on the event's cache, if there is one,
            // before run is released.
            StreamCache cache = e.getCache();

            if (cache != null)
                cache.suspendStreamListener(this);

            synchronized (this) {
                // Forcing the count to zero ends run's wait for this response.
                remaining = 0;
                notifyAll();
            }
        }

        // The event is disposed on both the success and the failure path.
        e.dispose();
    }
}
