package com.dormelio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Header names are keyed through HttpHeaderComparator. That comparator decides which names count
 * as the same header and the order in which encodeHeaders writes them. Insertion order is not
 * kept.
 */
public class HttpHeaders {

    /**
     * Associative array of headers in a java collections map.
     */
    protected TreeMap headers = new TreeMap(new HttpHeaderComparator());
    /**
     * Set the value of a header. If a header with the same key already
     * exists, it is overridden.
     * @param name the header field name
     * @param value the header field value as a string
     */
    public void setHeader(String name, String value) {
        // Replaces any earlier value. parseHeaders instead joins repeated names.
        headers.put(name, value);
    }

    /**
     * Retrieves the value of a header.
     * @param name the header name
     * @return the field value as a string, or null if the field does not exist
     */
    public String getHeader(String name) {
        return ((String)headers.get(name));
    }

    /**
     * Retrieves the value of a header.
     * @param name the header name
     * @param dft  the default value of the header if it is not present in the
     * list of headers.
     * @return the field value as a string
     */
    public String getHeader(String name, String dft) {
        String value = getHeader(name);
        if (value == null)
            value = dft;
        return (value);
    }

    /**
     * Reads headers from a stream and adds them to the map of header
     * entries.
     * @param istr Stream to read the headers from
     * @param debug Display the headers on the console while parsing.
     * @exception IOException thrown on any stream exception
     */
    protected void parseHeaders(DataInputStream istr, boolean debug)
        throws IOException
    {

        String head;
        String name = null;
        // Stops at the first empty line, which ends the header block, or at end of stream.
        while ((head = istr.readLine()) != null) {
            if (head.length() == 0)
                break;
            if (debug)
                Debug.message(this, "<init>", head);
            char c = head.charAt(0);
            // A line starting with a space or tab continues the previous header, joined by one
            // space. "X: a" then "  b" gives "a b".
            if (c == ' ' || c == '\t') {
                if (name == null)
                    throw new IOException("Invalid contination.");
                String value = (String) headers.get(name);
                value += " " + head.trim();
                headers.put(name, value);
            } else {
                int colon = head.indexOf(':');
                // colon > 0 rejects lines with no colon and lines that start with one.
                if (colon > 0) {
                    name = head.substring(0, colon).trim();
                    String value = head.substring(colon + 1).trim();
                    String prev = (String) headers.get(name);
                    // Repeated headers are joined with ", ". "Accept: a" then "Accept: b" gives
                    // "a, b".
                    if (prev != null)
                        value = prev + ", " + value;
                    headers.put(name, value);
                } else
                    throw new IOException(
                        "Invalid request header '" + head + "'");
            }
        }

    }
    /**
     * Writes the headers to the stream.
     * @param ostr Stream to write the headers to
     * @exception IOException thrown on any stream exception
     */
    protected void writeHeaders(DataOutputStream ostr)
            throws IOException
    {
        String hdrs = encodeHeaders();
        byte bytes[] = null;
        try {
            // Falls back to the platform default charset when "ASCII7" is not supported.
            bytes = hdrs.getBytes("ASCII7");
        } catch (Exception ex) {
            bytes = hdrs.getBytes();
        }
        ostr.write(bytes);
    }


    /**
     * Returns the headers as a string.
     * @return the headers as a string
     */
    protected String encodeHeaders() {
        StringBuffer buf = new StringBuffer();
        encodeHeaders(buf);
        return (buf.toString());
    }

    /**
     * Appends the headers as a string.
     * @param buf   Buffer to use for writing the encoded headres into.
     */
    protected void encodeHeaders(StringBuffer buf) {
        Iterator i = headers.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            String value = (String) headers.get(key);
            // Each header is written as "Name: value\r\n". No closing blank line is added here.
            // HttpRequest.toString appends it.
            buf.append(key); buf.append(": "); buf.append(value);
            buf.append("\r\n");
        }
    }
}
