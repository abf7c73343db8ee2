package com.dormelio.jinx.client;

import com.dormelio.jinx.JinxException;

import java.net.URL;

/**
 * Thrown when a recording cannot be opened for playback.
 */
public class PlaybackException
    extends JinxException
{
    private URL url;

    /**
     * @param url the recording
     * @param msg the reason
     */
    public PlaybackException(URL url, String msg)
    {
        super(msg);
        this.url = url;
    }

    public URL getURL()
    {
        return url;
    }
}
