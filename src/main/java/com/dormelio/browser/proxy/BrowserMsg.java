package com.dormelio.browser.proxy;

/**
 * Log form of the messages exchanged with the browser helper process.
 */
public class BrowserMsg
{
    private BrowserMsg() {}

    public static String toString(Message msg)
    {
        return String.valueOf(msg);
    }
}
