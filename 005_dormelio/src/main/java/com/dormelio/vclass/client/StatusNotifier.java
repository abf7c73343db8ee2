package com.dormelio.vclass.client;

import java.io.IOException;
import java.net.URL;

/**
 * Thread that fetches the given statistics URL once, ignoring any
 * errors.
 */
class StatusNotifier
    extends Thread
{

    //~ Instance fields --------------------------------------------------------

    /** The url. */
    URL url;

    //~ Constructors -----------------------------------------------------------

    /**
     * Constructor.
     *
     * @param   stat  The url to ping
     */
    public StatusNotifier(URL stat)
    {
        url = stat;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * The thread.
     */
    public void run()
    {
        try {
            // The URL is fetched once per start. An IOException is ignored; any other exception
            // ends the thread.
            url.getContent();
        } catch (IOException e) {
            // Just pitch.
        }
    }
}
