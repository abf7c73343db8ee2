/*
 * Holds one step of filling a buffer: a type code, the current and total lengths, and the last
 * chunk of bytes with its length. The fireParseError overloads turn the event into a
 * URLFillErrorEvent and pass it to the source's fireURLFillErrorListener. They only do this when
 * the source implements URLFillErrorEventSource and the type is neither BUFFER_RESET nor
 * BUFFER_ABORT; otherwise they return without doing anything.
 */
package com.dormelio.util.event;

import java.util.EventObject;

public class BufferFillEvent extends EventObject
{   public static final int BUFFER_WRITE    = 1;
    public static final int BUFFER_RESET    = 2;
    public static final int BUFFER_DONE     = 3;
    public static final int BUFFER_ABORT    = 4;
    
    private int eventType;
    private long currentLength;
    private long totalLength;
    /**
     * The array passed to the constructor is kept as given, not copied, so lastLength tells how
     * many of its bytes count.
     */
    private byte[] lastBuffer;
    private int lastLength;
    
    public BufferFillEvent(Object src, int type, long current, long total, byte[] data, int len)
    {   super(src);
        
        eventType = type;
        currentLength = current;
        totalLength = total;
        lastBuffer = data;
        lastLength = len;
    }
    
    public int getType()
    {   return eventType;
    }
    
    public long getCurrentLength()
    {   return currentLength;
    }
    
    public long getTotalLength()
    {   return totalLength;
    }
    
    public byte[] getLastBuffer()
    {   return lastBuffer;
    }
    
    public int getLastLength()
    {   return lastLength;
    }
    
    public void fireParseError(int errType, Throwable cause, int dispMask)
    {
    	// A source that cannot take error events makes the call return silently.
    	if(!(getSource() instanceof URLFillErrorEventSource))
    		return;
    		
    	// No error is raised for a reset or an aborted fill.
    	if(eventType == BUFFER_RESET || eventType == BUFFER_ABORT)
    		return;

    	URLFillErrorEventSource url = (URLFillErrorEventSource)getSource();
    	// dispMask is handed over as the set of dispositions the listener may choose from.
    	URLFillErrorEvent ev = new URLFillErrorEvent(url, errType, cause, dispMask);
    	url.fireURLFillErrorListener(ev);
    }
    
    public void fireParseError(int errType, String msg, int dispMask)
    {
    	if(!(getSource() instanceof URLFillErrorEventSource))
    		return;
    		
    	if(eventType == BUFFER_RESET || eventType == BUFFER_ABORT)
    		return;
    	
    	URLFillErrorEventSource url = (URLFillErrorEventSource)getSource();
    	URLFillErrorEvent ev = new URLFillErrorEvent(url, errType, msg, dispMask);
    	url.fireURLFillErrorListener(ev);
    }
    
    /**
     * Takes both a cause and a separate message, so the message need not be the cause's own.
     */
    public void fireParseError(int errType, Throwable cause, String msg, int dispMask)
    {
    	if(!(getSource() instanceof URLFillErrorEventSource))
    		return;
    		
    	if(eventType == BUFFER_RESET || eventType == BUFFER_ABORT)
    		return;
    	
    	URLFillErrorEventSource url = (URLFillErrorEventSource)getSource();
    	URLFillErrorEvent ev = new URLFillErrorEvent(url, errType, cause, msg, dispMask);
    	url.fireURLFillErrorListener(ev);
    }
    
}
