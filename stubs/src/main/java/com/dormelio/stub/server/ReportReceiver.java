/*
 * Stand-in for the receiver of the program's error reports, which is not in
 * the repository: it takes a report as ExTRA.send puts it (an http PUT of the
 * report's XML), keeps it in the folder the "server.reports" setting names
 * ("reports" by default) and answers with the report's serial number as the
 * first line, which ExTRA.send reads back. The conference server's stand-in
 * hands it the PUT requests that reach its port (see Handshake).
 */
package com.dormelio.stub.server;

import com.dormelio.util.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps each report as "report-<serial>.xml", counting on from the reports
 * already in the folder.
 */
class ReportReceiver
{
    private static int serial = 0;

    private ReportReceiver()
    {
    }

    /**
     * Reads the body of a PUT request, keeps it and answers with its serial.
     *
     * @param head the request's head, up to its empty line
     * @param istr the body's stream
     * @param ostr the answer's stream
     * @throws IOException if the request cannot be read or answered
     */
    static void receive(String head, InputStream istr, OutputStream ostr) throws IOException
    {
        int length = -1;
        String[] lines = head.split("\r\n");
        for (int i = 1; i < lines.length; i++)
        {
            if (lines[i].toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(lines[i].substring(15).trim());
        }
        String status = "411 Length Required";
        String body = "No content length\r\n";
        if (length >= 0)
        {
            status = "200 OK";
            body = keep(istr.readNBytes(length)) + "\r\n";
        }
        byte[] data = body.getBytes("UTF-8");
        ostr.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + data.length
            + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        ostr.write(data);
        ostr.flush();
    }

    /**
     * Writes a report under the next serial that no file in the folder has.
     *
     * @return the serial
     */
    private static synchronized int keep(byte[] report) throws IOException
    {
        File dir = new File(System.getProperty("server.reports", "reports"));
        dir.mkdirs();
        File file;
        do
            file = new File(dir, "report-" + (++serial) + ".xml");
        while (file.exists());
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(report);
        }
        finally
        {
            out.close();
        }
        Debug.message(ReportReceiver.class, "keep", "Error report kept in " + file);
        return serial;
    }
}
