/*
 * Loads a local file. open wraps it in a buffered DataInputStream and takes the length from the
 * file size and the MIME type from Platform. read copies the requested number of bytes into the
 * ProtocolBuffer; hitting end of file stops the load quietly, while other read errors are
 * reported.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.platform.Platform;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class FileLoader extends AbstractLoader
{

    private File file;
    private DataInputStream istr;

    public FileLoader(int seq, File f, int id, Map attrs, Object lock,
                      LoaderListener lst, TransferLibrary lib)
    {
        super(seq, f.getName(), id, attrs, lock, lst, lib);

        file = f;
    }

    protected boolean open()
        throws IOException
    {
        istr = new DataInputStream(
                new BufferedInputStream(
                        new FileInputStream(file)));

        // The size is fixed here, so if the file grows later, only this many bytes are sent.
        setLength(file.length());
        setMimeType(Platform.getMimeType(file));

        return true;
    }

    protected void close()
    {
        // The null check and reset let close run twice, as AbstractLoader.start does, without
        // closing the stream twice.
        if (istr != null) {
            try {
                istr.close();
            }
            catch (Throwable t) {
            }

            istr = null;
        }
    }

    protected boolean read(ProtocolBuffer buf, int nBytes)
    {
        try {
            buf.readFrom(istr, 0, nBytes);
            return true;
        }
        catch (EOFException eof) {
            return false;
        }
        catch (IOException ex) {
            // reportError also clears the request sequence and aborts the cache stream.
            reportError("FileLoader.readError", ex.toString());

            return false;
        }
    }
}
