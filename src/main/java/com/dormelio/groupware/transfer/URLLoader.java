/*
 * Fetches a URL's content for the AbstractLoader machinery. open() starts a timer, opens the
 * connection, rejects HTTP status codes of 400 or above, and works out a file name, length and
 * MIME type. read() then copies bytes from the input stream into protocol buffers, and close()
 * releases them. The timer and open() share the state field under this object's lock, so a timeout
 * that fires before the connection is marked connected makes open() give up and return false.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.compatibility.TempFile;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.platform.Platform;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.io.FileSysUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Map;

public class
URLLoader
    extends AbstractLoader
{
    private URL url;
    private URLConnection connection = null;
    private DataInputStream input = null;
    private LightweightTimer timeout = null;
    private byte state = ST_IDLE;
    private File spool = null;
    private FileOutputStream spoolStream = null;
    private static final long TIMEOUT = 15000;
    private static final byte ST_IDLE = 0;			// Not started
    private static final byte ST_OPENING = 1;		// Attempting to open
    private static final byte ST_TIMEOUT = 2;		// In timeout handler
    private static final byte ST_CONNECTED = 3;		// Opened before timeout

    public
    URLLoader(int req, int uid, Map attrs, Object lock, URL url,
		LoaderListener lst, TransferLibrary lib, short notify)
    {
	super(req, url.toString(), uid, attrs, lock, lst, lib, notify);
	this.url = url;
    }

    public
    URLLoader(int req, int uid, Map attrs, Object lock, URL url,
		LoaderListener lst, TransferLibrary lib)
    {
	super(req, url.toString(), uid, attrs, lock, lst, lib);
	this.url = url;
    }

    protected boolean
    open()
	throws IOException
    {
	boolean doLoad = true;

	timeout = new LightweightTimer(new Runnable() {
	    public void
	    run()
	    {
		timeout();
	    }
	});

	long length;
	String type;
	try {
	    synchronized (this) {
		timeout.scheduleIn(TIMEOUT);
		state = ST_OPENING;
	    }
	    connection = url.openConnection();
	    if (connection instanceof HttpURLConnection) {
		HttpURLConnection hc = (HttpURLConnection) connection;
		int code = hc.getResponseCode();
		if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
		    throw new IOException(code + ": " + hc.getResponseMessage());
		}
	    }

	    length = connection.getContentLength();
	    type = connection.getContentType();
	    if (type != null) {
		// Drops parameters from the content type, so "text/html; charset=UTF-8" becomes
		// "text/html"; a type that starts with ';' is left as is.
		int semi = type.indexOf(';');
		if (semi > 0) {
		    type = type.substring(0, semi);
		}
	    }

	    // Takes the last path segment without its query, so "/docs/a%20b.pdf?x=1" gives "a b.pdf"
	    // after decoding, and "/dir/" gives "index.html".
	    String file = url.getFile();
	    int q = file.lastIndexOf('?');
	    if (q > 0) {
		file = file.substring(0, q);
	    }
	    int sep = file.lastIndexOf('/');
	    if (sep >= 0) {
		file = file.substring(sep + 1);
	    }
	    if (file.length() == 0) {
		file = "index.html";
	    } else {
		file = URLDecoder.decode(file, "UTF-8");
	    }

	    if (type == null || type.equals("text/plain") ||
	        type.equals("application/octet-stream")) {
		String guess = Platform.getMimeType(file);
		if (guess != "application/octet-stream") {
		    type = guess;
		}
	    } else {
		// When the server gives a specific type that differs from the guess made from the name,
		// the file name gets the server type's extension through FileSysUtils.setExtensionDefault.
		String mime = Platform.getMimeType(file);
		if (!mime.equalsIgnoreCase(type) &&
		    !mime.equals("application/octet-stream")) {
		    String mimeSuffix = Platform.getSuffix(type);
		    if (mimeSuffix.length() > 0) {
			file = FileSysUtils.setExtensionDefault(file, mimeSuffix);
		    }
		}
	    }
	    setName(file);

	} catch (IOException ex) {
	    // If the timeout has already fired, it has reported its own error, so the exception is
	    // swallowed and open() returns false instead of throwing.
	    boolean rethrow;
	    synchronized (this) {
		rethrow = state == ST_OPENING;
	    }
	    if (rethrow) {
		throw ex;
	    } else {
		return false;
	    }
	} finally {
	    // The timer is cancelled on success and on failure alike.
	    timeout.cancel();
	}
	// The timer may have fired after the connection opened but before the cancel, so the state is
	// checked once more under the lock.
	synchronized (this) {
	    if (state == ST_TIMEOUT) {
		return false;
	    }
	    state = ST_CONNECTED;
	}

	input = new DataInputStream(connection.getInputStream());

	// getContentLength() gives -1 when the length is unknown, and the length must be set before
	// loading.
	if (length == -1) {		// Unknown length: spool to a temporary file
	    byte[] buffer = new byte[8192];
	    int nRead;

	    spool = TempFile.get("transfer", "spool");
	    TempFile.deleteOnExit(spool);
	    spoolStream = new FileOutputStream(spool);
	    length = 0;
	    while ((nRead = input.read(buffer)) >= 0) {
		spoolStream.write(buffer, 0, nRead);
		length += nRead;
		// The quota is checked after each chunk. A refusal stops spooling, and open() returns
		// false with no input stream reopened.
		if (!listener.quotaCheck(this)) {
		    doLoad = false;
		    break;
		}
	    }
	    try {
		input.close();
	    } catch (IOException ex) {
	    }
	    try {
		spoolStream.close();
	    } catch (IOException ex) {
	    }
	    if (doLoad) {
		// The body is read again from the spool file.
		input = new DataInputStream(new FileInputStream(spool));
	    }
	}

	setLength(length);
	setMimeType(type);

	return doLoad;
    }

    /**
     * Runs on the timer. It has no effect once open() has marked the connection connected.
     */
    private void
    timeout()
    {
	synchronized (this) {
	    if (state == ST_CONNECTED) {
		return;
	    }
	    state = ST_TIMEOUT;
	}
	reportError("Transfer.timedOut", "");
    }

    protected void
    close()
    {
	if (input != null) {
	    try {
		input.close();
	    } catch (Throwable t) {
	    }
	    input = null;
	    connection = null;
	    // The spool file is deleted here only when an input stream was still open.
	    if (spool != null) {
		spool.delete();
		spool = null;
	    }
	}
    }

    private void
    setup(URL url)
	throws IOException
    {
	this.url = url;
    }

    protected boolean
    read(ProtocolBuffer buf, int nBytes)
    {
	try {
	    buf.readFrom(input, 0, nBytes);
	    return true;
	} catch (IOException ex) {
	    reportError("AbstractLoader.readError", ex.toString());
	    return false;
	}
    }

}
