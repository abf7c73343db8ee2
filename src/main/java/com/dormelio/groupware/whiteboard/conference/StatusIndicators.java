package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.compatibility.CThread;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardChairListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.jinx.ClientList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**

<P>StatusIndicators tracks when a participant changes status.  It
   manages when to send a change of status, and accumulates up to a
   half second of changes into a single communication to the
   whiteboard chairs.

<P>This class has a timestamp queue that controls when and in what order
   things continue.

<P>NB: The timestamps are kept in System time.  The timestamp mechanism
   used here is simply to throttle the actions of this client.

 *
 */

public class StatusIndicators
    implements Runnable, WhiteboardChairListener
{

    // ==============================================================
    // declarations for StatusIndicators
    // ==============================================================

    // time in milliseconds
    static final long
	PENDING_DELAY       = 500L,
	QUEUE_DELAY         = 500L,
	JITTER_DELAY        = 500L,
    TRIGGER_PULSE_STRETCH_TIME = 250L,
    MAX_TIME            = Long.MAX_VALUE / 2;

    public static final boolean DEBUG=false;

    /**
	The STATUS_EMPTY_STATE indicates that the client has nothing to do.
    */
    public static final int STATUS_EMPTY_STATE      = 0;

    /**
	The STATUS_CHANGED_STATE indicates that the client has a status change waiting on its timer.
    */
    static final int STATUS_CHANGED_STATE      = 1;

    /**
	The ACCUMULATE_CHANGE_STATE indicates that the change is posted in the queue.
    */
    static final int ACCUMULATE_CHANGE_STATE  = 2;

    /**
	The SEND_STATUS_STATE indicates that the participant's status has been sent.
    */
    static final int SEND_STATUS_STATE         = 3;

    /**
	The WAIT_STATUS_STATE indicates that the participant has sent data to the destination Clients.
    */
    static final int WAIT_STATUS_STATE         = 4;

    /**
	The DEJITTER_STATUS_STATE indicates that the participant is removing potential annoying status updates.
    */
    static final int DEJITTER_STATUS_STATE     = 5;


    volatile LinkedList clientTimerList = new LinkedList();
    volatile LinkedList queueTimerList = new LinkedList();
    volatile HashMap sentMap = new HashMap();

    volatile boolean timerStarted = false;
    volatile boolean timerPaused = false;
    /**
     * MAX_TIME here means no batch is pending. The first queued change sets the deadline, and
     * every later change joins that same batch until emitQueue() resets it.
     */
    long queueTimer = MAX_TIME;

    Thread timerThread = null;

    WhiteboardContext context = null;

    public StatusIndicators( WhiteboardContext context )
    {
	this.context = context;
    }

    public void noteStatusChange( Short clientID )
    {
	ParticipantData data = context.getDataExporter().getParticipantData( clientID );
	// Unknown or offline participants are ignored, so no timer or queue entry is ever made for
	// them.
	if( data == null || !data.isOnline() ) return;
	processStatusChange( clientID, data );
    }

    void processStatusChange( Short clientID, ParticipantData data )
    {
	switch( data.getStatusState() ){

	case STATUS_EMPTY_STATE:
	    // When a change occurs, note it with a time.
	    // Time ends up as (System.currentTimeMillis() + delay) for the timer.
	    if( data.getCurrentStatus() == TriggerTransfer.EMPTY_STATUS ) break;
	    moveToState( STATUS_CHANGED_STATE, clientID, data );
	    setClientTimer( clientID, QUEUE_DELAY, data );
	    break;

	case STATUS_CHANGED_STATE:
	    // Only a return to the empty status is handled here.
	    // When the timer times out, run() will move the change into the queue.
	    if( data.getCurrentStatus() == TriggerTransfer.EMPTY_STATUS ){
		removeClient( clientID );
		moveToEmptyState( clientID, data );
	    }
	    break;

	case ACCUMULATE_CHANGE_STATE:
	    // If the status is back to empty and matches what was sent, drop the pending update.
	    if( data.getCurrentStatus() == data.getSentStatus() && data.getCurrentStatus() == TriggerTransfer.EMPTY_STATUS ){
		removeClient( clientID );
		moveToEmptyState( clientID, data );
	    }
	    break;

	case SEND_STATUS_STATE:
	    if( data.getCurrentStatus() == TriggerTransfer.EMPTY_STATUS ){
		removeClient( clientID );
		moveToEmptyState( clientID, data );
	    }
	    else
		moveToState( WAIT_STATUS_STATE, clientID, data );
	// SEND_STATUS_STATE has no break and falls through to here, so a change made right after a
	// send is compared with the sent status at once.
	case WAIT_STATUS_STATE:
	    if( data.getCurrentStatus() == data.getSentStatus() ) break;
	    // Changes without FLAG_RED_ON wait JITTER_DELAY first, so a flicker that returns to the
	    // sent status is dropped. Red-on changes go straight into the batch.
	    if( (data.getCurrentStatus() & TriggerTransfer.FLAG_RED_ON) == 0 ){
	    	// No flashy information about urgent change.
		moveToState( DEJITTER_STATUS_STATE, clientID, data );
		setClientTimer( clientID, JITTER_DELAY, data );
		break;
	    }
	    // red is on, accumulate the change in the queue.
	    moveToState( ACCUMULATE_CHANGE_STATE, clientID, data );
	    addQueueElement( clientID, QUEUE_DELAY, data );
	    break;

	case DEJITTER_STATUS_STATE:
	    // We are waiting to see if this is an annoying update.
	    if( data.getCurrentStatus() == data.getSentStatus() ){
		// The status is back to what was sent, so throw out the pending timer.
		removeClient( clientID );
		moveToState( WAIT_STATUS_STATE, clientID, data );
	    }
	    break;

	}
    }

    private void moveToEmptyState( Short clientID, ParticipantData data )
    {
	moveToState( STATUS_EMPTY_STATE, clientID, data );
    	// Dropping the client from sentMap keeps its last status out of the replay that
    	// emitSentToChair() sends to a joining chair.
    	synchronized( sentMap ){
	    sentMap.remove( clientID );
	}
    }

    void setClientTimer( Short clientID, long time, ParticipantData data )
    {
	if( clientID == null ) return;
	// Every client delay in use is 500 ms, so appending keeps the list in deadline order. run()
	// relies on this when it stops at the first future element.
	TimerElement timerElement = new TimerElement( clientID, System.currentTimeMillis() + time, data );
	synchronized( clientTimerList ){
	    clientTimerList.addLast( timerElement );
	}
	startTimer( clientID );
    }

    public void removeAddress( short address )
    {
	// Entries are keyed by client id, so the network address is mapped to an id first.
	Short clientID = context.getIDProcessor().getClientId( new Short( address ) );
	if( clientID != null ){
	    removeClient( clientID );
    	    synchronized( sentMap ){
		sentMap.remove( clientID );
	    }
	}
    }

    public void removeClient( Short clientID )
    {
	removeClient( clientID, clientTimerList );
	removeClient( clientID, queueTimerList );
    }

    private void removeClient( Short clientID, List queue )
    {
	synchronized( queue ){
	    Iterator iterList = queue.iterator();
	    while( iterList.hasNext() ){
		TimerElement timerElement = (TimerElement)iterList.next();
		// Null elements and elements with a null client id are removed along with the matching
		// ones.
		if( timerElement != null && timerElement.getClientId() != null
		    && !timerElement.getClientId().equals(clientID) )
		    continue;			// not the same client
		iterList.remove();
	    }
	}
    }

    private void startTimer( Short clientID )
    {
	// The thread is created only once. Later calls only wake it when run() has paused with nothing
	// to wait for.
	if( timerStarted == false || timerPaused == true ){
	    timerStarted = true;
	    if( timerThread == null ){
		timerThread = new CThread( this, "WhiteboardStatus Timer");
		timerThread.setDaemon(true);
		timerThread.setPriority(Thread.NORM_PRIORITY);
		timerPaused = false;
		timerThread.start();
	    }
	    else if( timerPaused == true ){
		timerPaused = false;
		// run() waits on the timerThread monitor, so the notify must hold the same lock.
		synchronized( timerThread ){
		    timerThread.notifyAll();
		}
	    }
	}
    }

    public void shutdown()
    {
	if( timerThread != null ){
	    synchronized( timerThread ){
		Thread thread = timerThread;
		timerThread = null;
		timerStarted = false;
		timerPaused = false;
		thread.notifyAll();
	    }
	}
	synchronized( queueTimerList ){
	    queueTimerList.clear();
	}
	synchronized( clientTimerList ){
	    clientTimerList.clear();
	}
	synchronized( sentMap ){
	    sentMap.clear();	   
	}
    }

    /**
    A new status change has arrived.
    Accumulate it on the end of the queue.
    */
    void addQueueElement( Short clientID, long time, ParticipantData data )
    {
	if( clientID == null ) return;
	// Only the first change after an emit sets the deadline. For example, a change at t=1000 sets
	// 1500, and a change at t=1300 is still sent at 1500 rather than at 1800.
	synchronized( queueTimerList ){
	    if( queueTimer == MAX_TIME )
		queueTimer = System.currentTimeMillis() + time;
	    TimerElement timerElement = new TimerElement( clientID, queueTimer, data );
	    queueTimerList.addLast( timerElement );
	}
	startTimer( clientID );
    }

    void removeQueueElement( Short clientID )
    {
	synchronized( queueTimerList ){
	    removeClient( clientID, queueTimerList );
	}
    }

    public void run()
    {
	long currentPackage = MAX_TIME;
	long now;
	// The loop ends when shutdown() or an interrupt clears timerStarted.
	while( timerStarted ){
	    now = System.currentTimeMillis();
	    currentPackage = MAX_TIME;
	    // process every client timer element that is due
	    while( true ){
		TimerElement element;
		synchronized( clientTimerList ){
		    if( clientTimerList.isEmpty() ) break;
		    element = (TimerElement) clientTimerList.removeFirst();
		    currentPackage = element.getTime();
		    // currentPackage keeps this future time so the sleep below ends when the element is
		    // due.
		    if( currentPackage > now ){
			// this element refers to future events.  Post it back to the front
			// of the list.
			clientTimerList.addFirst( element );
			break;
		    }
		}

		Short clientID = element.getClientId();
		ParticipantData data = element.getData();
		// The state is read when the timer fires, not when it was set. Any state not listed here
		// lets the element expire with no effect.
		switch( data.getStatusState() ){
		case STATUS_CHANGED_STATE:
		    moveToState( ACCUMULATE_CHANGE_STATE, clientID, data );
		    addQueueElement( clientID, QUEUE_DELAY, data );
		    break;
		// A client timer that fires while its data is already batched sends the whole batch early.
		case ACCUMULATE_CHANGE_STATE:
		    emitQueue();
		    break;
		case DEJITTER_STATUS_STATE:
		    // At timer timeout, move the change into the queue.
		    moveToState( ACCUMULATE_CHANGE_STATE, clientID, data );
		    addQueueElement( clientID, QUEUE_DELAY, data );
		    break;
		}
		// Reset so that an emptied list leaves no deadline to sleep toward.
		currentPackage = MAX_TIME;
	    }

	    long sleepy;
	    synchronized( queueTimerList ){
		if( !queueTimerList.isEmpty() ){
		    if( queueTimer <= now ) emitQueue();
		}
		else
		    queueTimer = MAX_TIME;
		// if queueTimer is sooner, sleep so you can send it
		if( currentPackage >= queueTimer && !queueTimerList.isEmpty() )
		    sleepy = queueTimer;
		else
		    sleepy = currentPackage;
	    }

	    try {
		now = System.currentTimeMillis();
		// With no deadline the thread marks itself paused. MAX_TIME - now is still positive, so
		// the wait lasts until startTimer() notifies.
		if( sleepy >= MAX_TIME )
		    timerPaused = true;
		long delay;
		if( ((delay = sleepy - now) > 0L) ){
		    synchronized( timerThread ){
			// A change queued after the lists were read must not be slept through.
			if( sleepy >= MAX_TIME && hasPendingTimers() )
			    timerPaused = false;
			else
			    timerThread.wait( delay );
		    }
		}
	    }
	    catch( InterruptedException ie ){
		WBUtils.timedLog( "InterruptedException", ie.toString() );
		timerStarted = false;	   
		break;
	    }
	}
    }

    private boolean hasPendingTimers()
    {
	synchronized( clientTimerList ){
	    if( !clientTimerList.isEmpty() ) return true;
	}
	synchronized( queueTimerList ){
	    return !queueTimerList.isEmpty();
	}
    }

    private void moveToState( int stateAway, Short clientID, ParticipantData data )
    {
	data.setStatusState( stateAway );
    }

    private void emitQueue()
    {
	TriggerTransfer triggerComm = null;
	synchronized( queueTimerList ){
	    if( !queueTimerList.isEmpty() ){
		triggerComm = new TriggerTransfer( context );
		queueTimer = MAX_TIME;
		for( Iterator iterQueue = queueTimerList.iterator(); iterQueue.hasNext(); ) {
		    TimerElement timerElement = (TimerElement) iterQueue.next();
		    iterQueue.remove();
		    Short clientID = timerElement.getClientId();
		    ParticipantData data = timerElement.getData();
		    // The sent status is recorded before sending, and sentMap keeps the latest data per
		    // client so that a chair joining later gets the same view.
		    data.setSentStatus( data.getCurrentStatus() );
		    triggerComm.addTrigger( clientID, data.getSentStatus() );
		    synchronized( sentMap ){
			sentMap.put( clientID, data );
		    }
		    moveToState( SEND_STATUS_STATE, clientID, data );
		}
	    }
	}

	// now outside of synchronized( queueTimerList ){...}
	if( triggerComm != null ){
	    ClientList clientList = context.getClientList();
	    LinkedList targetList = new LinkedList();
	    if( clientList != null ){
		
		// Send to the current whiteboard chairs
		Short address;
		Iterator iter = context.getChairManager().chairJinxIterator();
		while (iter.hasNext())
		{
		    address = (Short)iter.next();
		    targetList.add( address );
		}
		// Targets are the chairs at the time of sending. A chair that joins later is covered by
		// emitSentToChair().
		short[] targets = new short[targetList.size()];
		int index = 0;
		iter = targetList.iterator();
		while (iter.hasNext())
		{
		    address = (Short)iter.next();
		    targets[index++] = address.shortValue();
		}
		context.getDataProcessor().sendDirective( (byte) 5, triggerComm, targets );
	    }
	}
    }

    /**
       Send what we have sent, to a chair which is joining.
    */
    private void emitSentToChair( Short address )
    {
	TriggerTransfer triggerComm = null;
	synchronized( sentMap ){
	    if( !sentMap.isEmpty() ){
		triggerComm = new TriggerTransfer( context );
		Iterator iter = sentMap.values().iterator();
		ParticipantData data;
		while( iter.hasNext() ){
		    data = (ParticipantData) iter.next();
		    // The replay sends each client's current status and records it as sent.
		    data.setSentStatus( data.getCurrentStatus() );
		    triggerComm.addTrigger( data.getClientId(), data.getSentStatus() );
		}
	    }
	}
	if( triggerComm != null ){
	    context.getDataProcessor().sendDirective( (byte) 5, triggerComm, address.shortValue() );
	}
    }

    public void onWhiteboardChairChange( Short clientId, Short jinxAddress,
					 boolean add, boolean chairOfRecord )
    {
	if( add ){
	    emitSentToChair( jinxAddress );
	}
    }

    /**

    <P>A timed entry in the client timer list or the queue timer list.

     *
     */

    class TimerElement implements Comparable
    {
	private Short clientId;
	private long time;
	private ParticipantData data;

	public TimerElement( Short clientId, long time, ParticipantData data )
	{
	    this.clientId = clientId;
	    this.time = time;
	    this.data = data;
	}

	public Short getClientId()
	{
	    return clientId;
	}

	public long getTime()
	{
	    return time;
	}

	public ParticipantData getData()
	{
	    return data;
	}

	// Client id is the only pertinent factor.
	public int compareTo( Object object )
	{
	    // Only the client id decides the order, and the argument must be a Short. The difference
	    // of two shorts always fits in an int.
	    return WBUtils.comparison( clientId.shortValue() - ((Short)object).shortValue() );
	}

	public String toString()
	{
	    return new StringBuffer( "TimerElement: client: " ).append( clientId ).append( ", time: " ).append( WBUtils.decodeTime( time ) ).toString();
	}
    }
}
