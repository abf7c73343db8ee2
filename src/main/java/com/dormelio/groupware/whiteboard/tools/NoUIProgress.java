package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

/**
 * NoUIProgress is an empty class that implements the ProgressUpdate interface.  It is used to satisfy
 * the parameters of decentralized factory classes in situations where there is no
 * suitable implementation of the interface to pass in.
 */
public class NoUIProgress implements ProgressUpdate
{

    public void setValue(WBElement element) {}

    public void setValue(int value) {}

    /**
     * Nothing is tracked, so this always reports zero, and every setter discards its argument.
     */
    public int getValue()
    {
        return 0;
    }

    public void setMaximum(int maximum) {}

    public void incrementMaximum(int maximum) {}

    public void setFilename(String filename) {}

}
