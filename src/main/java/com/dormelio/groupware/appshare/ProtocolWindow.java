package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;
import com.dormelio.util.StopWatchTimer;

/**
 * This class provides window control for <I>n</I> bytes in one
 * direction and is controlled by ACKs in the opposite direction.
 * ProtocolWindow does not provide direct read/write control of
 * the pipe, so users are responsible for executing window
 * functions and conveying boolean (is-open) information
 * appropriately.
 * <BR>
 * The window also tracks the time it has spent closed.
 */
    
public final class ProtocolWindow
{
    /**
     * The mode is fixed by the first call: receive() makes the window incoming, and every other
     * mutator makes it outgoing. Later use in the other direction is only logged, not refused.
     */
    private static final int    MODE_UNDEFINED = 0;
    private static final int    MODE_OUTGOING = 1;
    private static final int    MODE_INCOMING = -1;

    /**
     * ACKs are sent once the unacknowledged span passes half the window. Example: a window of 8000
     * sends an ACK at 4001 bytes.
     */
    private static final float  ACK_THRESHOLD = (float )0.5;
    
	
	// Current window information
    private int                 mode = MODE_UNDEFINED;
	private volatile long       bytes = 0;
	private volatile long       acked = 0;
	private int                 window =  0;
    private int                 ackDelta = 0;
    
    // Closed window tracking
    private StopWatchTimer      closeTimer = new StopWatchTimer();


    
    public final void
    reset ( int size )
    {
        window = size;
        bytes = 0;
        acked = 0;
        // Example: a size of 8000 gives an ackDelta of 4000.
        ackDelta = (int )( size * ACK_THRESHOLD );
        this.closeTimer.reset();
    }
	

	/*
	 * Forces close of the window.
	 *
	 */
	public final void
	forceClose ()
	{
        if ( mode == MODE_UNDEFINED ) {
            mode = MODE_OUTGOING;
        }
        else if ( mode != MODE_OUTGOING ) {
            Debug.message( this, "transmit", "Incoming window being closed!!!" );
        }
        
        // Block through the next window size plus 1
        boolean         wasOpen = this.isOpen();
        // bytes is raised to at least acked first, so the added amount produces a span of at least
        // 2 * window + 1.
        if ( bytes < acked ) {
            bytes = acked;
        }
        // Example: window 1000, with acked = bytes = 5000, gives bytes = 7001 and a span of 2001.
        // The window then reopens only after 1002 more bytes are ACKed, or on reopen().
        bytes += ( 2 * window + 1 );
        
        // The timer starts only on an open-to-closed change, so closing an already closed window
        // does not restart it.
        if ( wasOpen ) {
            closeTimer.start();
        }
	}
    
    
    public final void
    reopen ( int size )
    {
        if ( mode == MODE_UNDEFINED ) {
            mode = MODE_OUTGOING;
        }
        else if ( mode != MODE_OUTGOING ) {
            Debug.message( this, "transmit", "Incoming window being reopened!!!" );
        }
        
        // Set for the next ACK
        boolean         wasOpen = this.isOpen();
        
        // Any outstanding span is discarded: the span becomes 0 and the window is open.
        bytes = acked;
        window = size;
        ackDelta = (int )( size * ACK_THRESHOLD );
        
        if ( ! wasOpen ) {
            closeTimer.stop();
        }
    }
    
    
    /*
     * Sends an ACK for all currently unacknowledged bytes.
     * If the size parameter is greater than zero, also adjusts the window.
     *
     */
    public final void
    sync ( short to, AppShareMessageHandler h, int size )
    {
        // Everything outstanding is acknowledged in one message and counted as acked, leaving the
        // span at 0.
        int         span = (int )getSpan();
        
        AppShareMessage ack = new AppShareMessage.ScreenDataAck( span );
        
        ack.send( to, h );
        acked += span;
        
        if ( size > 0 ) {
            window = size;
            ackDelta = (int )( size * ACK_THRESHOLD );
        }
    }
                
	
	/**
	 * Returns the total window size in bytes.
	 * 
	 * @return the total general window size
	 */
	public final int
	getSize ()
	{
		return window;
	}
    
    public final int
    getDelta ()
    {
        return ( ackDelta );
    }
	

    
	/**
	 * Returns the total number of bytes sent or received using this window.
	 * 
	 * @return the total number of bytes sent or received
	 */
	public final long
	getBytes ()
	{
		return bytes;
	}
	

    
	/**
	 * Returns the total number of bytes that have been acknowledged.
	 * Bytes acknowledged plus the current span equals the total bytes.
	 * 
	 * @return the total number of bytes acknowledged.
	 */
	public final long
	getAcked ()
	{
		return acked;
	}
    
    
    /*
     * Returns the number of bytes that have been transmitted or received
     * but not yet acknowledged.
     *
     */
    public final long
    getSpan ()
    {
        return ( bytes - acked );
    }
    
    
    /*
     * Returns the number of bytes still available in the window, that is
     * the window size minus the unacknowledged bytes.
     *
     */
    public final int
    getAvail ()
    {
        // Goes negative while the span exceeds the window. Example: after forceClose with window
        // 1000, avail is -1001.
        return ( (int )( (long )window - ( bytes - acked ) ) );
    }
	

    
	/**
     * Returns the total amount of time the window has been /closed/.
	 */
	public final long
	getTimeClosed ()
	{
        return ( closeTimer.getTotalTime() );
	}
    
    
    /*
     * Returns the amount of time the window has been /currently/ closed.
     *
     */
    public final long
    getCurrentTimeClosed ()
    {
        return ( closeTimer.getElapsed() );
    }
	

    /*
     * Counts the bytes of a received message and, once the unacknowledged
     * span exceeds the ACK threshold, sends ACKs for it to the sender.
     * Returns true if ACKs were sent.
     * 
     */
	public final boolean
	receive ( AppShareMessage msg )
	{
        if ( mode == MODE_UNDEFINED ) {
            mode = MODE_INCOMING;
        }
        else if ( mode != MODE_INCOMING ) {
            Debug.message( this, "receive", "Window being used in both directions!!!" );
        }
        
        bytes += ( msg.getWindowLength() );
        
        // If we should send an ACK, send it now
        long        span = getSpan();
        // The span must strictly exceed ackDelta; equality sends nothing.
        if ( span > ackDelta ) {
            // All outgoing ACK values are limited to the maximum
            // 16-bit number that can be represented in each message;
            // this requires /partitioning/ the ACK into several
            // ACK messages...
            if ( span > 0xFFFFL ) {
                // Ceiling division. Example: a span of 140000 needs 3 messages: 65535, 65535 and
                // 8930.
                long        count = ( span + 0xFFFFL - 1L ) / 0xFFFFL;
                Debug.message( this, "receive", "Oversize ACK: " + span
            		+ ", partitioning by "  + 0xFFFF + " (" + count + " messages)" );
            }
            
            while ( span > 0 ) {
                long        nToAck = span;
                if ( nToAck > 0xFFFFL ) {
                    nToAck = 0xFFFFL;
                }
                
                AppShareMessage ack = new AppShareMessage.ScreenDataAck( (int )nToAck );
                
                ack.send( msg.getSender(), msg.getHandler() );
                acked += nToAck;
                
                span -= nToAck;
            }
            
            if ( bytes - acked < 0 ) {
        	    if ( AppShareDebug.WINDOW.show() ) {
        		    Debug.message( this, "receive", "ACK overrun: "
            		    + ( acked - bytes ) + " (ACKed " + acked
            		    + " of " + bytes + " received)" );            	
        	    }
                
                // Clamping keeps the span from going negative.
                acked = bytes;
            }
            
            // We triggered an ACK...
            return ( true );
        }
        
        return ( false );
	}
    

    /*
     * Counts the bytes of a transmitted message and returns whether
     * the window is still open.
     * 
     */
	public final boolean
	transmit ( AppShareMessage msg )
	{
        if ( mode == MODE_UNDEFINED ) {
            mode = MODE_OUTGOING;
        }
        else if ( mode != MODE_OUTGOING ) {
            Debug.message( this, "transmit", "Window being used in both directions!!!" );
        }
        
        // The timer starts only when this message moves the window from open to closed.
        boolean         wasOpen = this.isOpen();
        bytes += ( msg.getWindowLength() );
        
        boolean         nowOpen = isOpen();
        if ( wasOpen && ! nowOpen ) {
            closeTimer.start();
        }
        
        return ( nowOpen );
	}
	

    
	/**
	 * Adds the number of bytes acknowledged by the given ACK message.
	 * 
	 * @param msg the ACK message received.
	 * 
	 * @return <code>true</code> if the window is now open,
	 * <code>false</code> otherwise.
	 */
	public final boolean
	acknowledge ( AppShareMessage.ScreenDataAck msg )
	{
        if ( mode == MODE_UNDEFINED ) {
            mode = MODE_OUTGOING;
        }
        else if ( mode != MODE_OUTGOING ) {
            Debug.message( this, "acknowledge", "Window being used in both directions!!!" );
        }
        
        boolean         wasOpen = this.isOpen();
        acked += ( msg.getBytes() );
        
        // ACKs beyond the bytes sent are clamped. Otherwise the span would go negative and the
        // window would admit more than its size.
        if ( bytes - acked < 0 ) {
        	if ( AppShareDebug.WINDOW.show() ) {
        		Debug.message( this, "acknowledge", "ACK overrun: "
            		+ ( acked - bytes ) + " (ACKed " + acked
            		+ " of " + bytes + " sent)" );
        	}
            
            acked = bytes;
        }
        
        boolean         nowOpen = isOpen();
        // The timer stops only when this ACK reopens a closed window.
        if ( ! wasOpen && nowOpen ) {
        	closeTimer.stop();
        }
        
        return ( nowOpen );
	}
    

    /*
     * Returns true if it is possible to write another byte into
     * the pipe.  The current algorithm returns true if the
     * total number of acknowledged bytes is greater than the
     * total number transmitted minus one window.
     *
     */
	public final boolean
	isOpen ()
	{        
        // A window of 0 or less is never open.
        return ( getSpan() < window );
	}
	
    
	@Override
	public final String
	toString ()
	{
		return ( getClass().getName() + " [" + ( this.isOpen() ? "open" : "closed" )
            + ",window=" + window + ",mode=" + mode + ",span=" + this.getSpan()
            + ",sent=" + bytes + ",acked=" + acked + ",delta=" + ackDelta
            + ",closeTimer={" + closeTimer.getTotalTime() + "}]" );
	}
}
