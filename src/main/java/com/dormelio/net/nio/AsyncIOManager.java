package com.dormelio.net.nio;

import com.dormelio.net.NetTuning;
import com.dormelio.util.CircularWorkQueue;
import com.dormelio.util.WorkerPool;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A central class responsible for managing all NIO asynchronous I/O on this JVM. This centralization
 * of asynchronous I/O enables Java to use fewer threads to accomplish I/O related tasks.
 * 
 */
public class AsyncIOManager {
  /** The global instance of this iomanager. */
  private static Object instanceLock = new Object();
  /**
   * Created lazily by getInstance under instanceLock. It stays null if construction throws, so a
   * later call tries again.
   */
  private static AsyncIOManager instance = null;

  /** The queue used for pending actions */
  private AtomicReference<IOStateAction> pending = new AtomicReference<IOStateAction>(null);

  /** The selector */
  private Selector selector = null;

  /** The thread used to invoke the selector */
  private Thread dispatcher = null;

  /** The queue used for actions */
  private CircularWorkQueue queue;

  /** The worker pool used for performing actions */
  private WorkerPool pool;

  /** The next time to perform time-out checks */
  private long checkTime;

  /** Set to true to perform a dump */
  private volatile boolean dump;

  // Stats
  private long nAccept;
  private long nConnect;
  private long nRead;
  private long nWrite;

  /**
   * Create an instance of the async I/O manager.
   * 
   * @throws IOException
   */
  private AsyncIOManager()
    throws IOException
  {
    // Initially false
    dump = false;
    
    // Initial stats of 0
    nAccept = 0;
    nConnect = 0;
    nRead = 0;
    nWrite = 0;

    // Create the queue
    queue = new CircularWorkQueue( NetTuning.AsyncIODispatchQueueSize.getIntValue() );
    // Every accept, connect, read, write and timeout proc runs on this pool, never on the
    // dispatcher thread, so a slow proc cannot stall select.
    pool = new WorkerPool( "AsyncIODispatchWorker", queue, NetTuning.AsyncIODispatchPoolSize.getIntValue() );

    // Open the NIO selector
    selector = Selector.open();

    // Start the thread
    dispatcher = new Thread( new Runnable() {
      @Override
      public void run() {
        runDispatcher();
      }
    }, "AsyncIO Dispatcher" );
    // Daemon thread, so the endless dispatch loop does not keep the JVM alive.
    dispatcher.setDaemon( true );
    dispatcher.start();
  }

  /**
   * Perform time-out checks on all the keys currently stored in the dispatcher.
   * 
   * @param clk
   *          the current time as returned from {@link System#currentTimeMillis()}.
   */
  private void checkTimeouts( long clk ) {
    Iterator<SelectionKey> it = selector.keys().iterator();
    while ( it.hasNext() ) {
      SelectionKey key = it.next();
      // Every registered key must carry an AsyncIOState attachment, or this cast fails.
      AsyncIOState state = (AsyncIOState) key.attachment();
      long timeout = state.getTimeout();
      int ops = 0;
      try {
        ops = key.interestOps();
      } catch ( CancelledKeyException ckx ) {
        continue;
      }

      // If there is a time-out marked and it has expired...
      if ( ((ops & SelectionKey.OP_READ) != 0) && (timeout > 0) && (timeout <= clk) ) {
        // Clearing read interest before the timeout proc is queued makes a timeout fire only once,
        // until read interest is added again.
        ops = ops & ~(SelectionKey.OP_READ); // Clear the read mask
        try {
          key.interestOps( ops );
        } catch ( CancelledKeyException ckx ) {
          // Ignored
        }
        queue.execute( state.getTimeoutProc() );
      }
    }
  }

  /**
   * Runs the dispatcher thread.
   */
  void runDispatcher() {
    checkTime = System.currentTimeMillis() + NetTuning.AsyncIOTimeoutCheckInterval.getIntValue();
    while ( true ) {
      try {
        long now = System.currentTimeMillis();
        long delay = checkTime - now;

        // On extremely rare occasions, the delay might be zero; this makes sure
        // that, if it is, a timeout check is not done on every loop
        if ( delay <= 0 ) {
          // Selector.select(0) would block with no limit, and a negative delay is rejected.
          // Expired checks therefore wait one more second at most before running.
          delay = 1000;
        }

        // Call the selector
        selector.select( delay );
        if ( dump ) {
          doDump();
        }

        Set<SelectionKey> selected = selector.selectedKeys();
        Iterator<SelectionKey> it = selected.iterator();
        while ( it.hasNext() ) {
          SelectionKey key = it.next();
          AsyncIOState state = (AsyncIOState) key.attachment();
          it.remove(); // Be sure to remove to make room for future I/O otherwise repeat

          // Lock the key
          try {
            if ( key.isValid() ) {
              // Clear ready flags; future re-enablings will be post-work-processing
              synchronized ( key ) {
                // Ready ops are removed from interest so the selector does not report them again
                // while a worker handles them. The proc must re-enable them through addOp.
                int ready = key.readyOps();
                int interest = key.interestOps();
                interest &= ~ready;
                key.interestOps( interest );
              }

              // Handle the ready operations
              if ( key.isAcceptable() ) {
                // One key can queue several procs in one pass, for example both a read and a
                // write.
                queue.execute( state.getAcceptProc() );
                nAccept++;
              }

              if ( key.isConnectable() ) {
                queue.execute( state.getConnectProc() );
                nConnect++;
              }

              if ( key.isReadable() ) {
                queue.execute( state.getReadProc() );
                nRead++;
              }

              if ( key.isWritable() ) {
                queue.execute( state.getWriteProc() );
                nWrite++;
              }
            }
          } catch ( CancelledKeyException ccx ) {
            // Ignored; the key was cancelled while being processed.
          }
        }

        // Run the pending work
        IOStateAction work = pending.getAndSet( null );
        // Pending is a LIFO stack taken whole by getAndSet. Actions run on this thread in the
        // reverse of the order they were queued.
        while ( work != null ) {
          IOStateAction action = work;
          work = work.getNext();

          action.execute();
        }

        // Perform regular timeout checks on the normal interval
        if ( now >= checkTime ) {
          checkTime = now + NetTuning.AsyncIOTimeoutCheckInterval.getIntValue();
          checkTimeouts( now );
        }
      } catch ( IOException iox ) {
        // Log the failure and keep dispatching.
        LogSupport.exception( this, "runDispatcher", iox, true );
      }
    }
  }

  /**
   * Wakeup the thread that is waiting for some I/O event. Wakeup is usually only useful for when
   * you add a new operation and you need to bring it into effect immediately. When this method is
   * not called, {@link Selector#select()} would block with a timeout of
   * {@link NetTuning#AsyncIOTimeoutCheckInterval}.
   */
  void wakeup() {
    selector.wakeup();
  }

  /**
   * Queue an action.
   * 
   * @param action
   *          the current action.
   */
  private void queue( IOStateAction action ) {
    // Lock-free push that retries until the head did not change between reading it and swapping it
    // in.
    do {
      action.setNext( pending.get() );
    } while ( !pending.compareAndSet( action.getNext(), action ) );
  }

  /**
   * Register a channel with the selector.
   * 
   * @param chnl
   *          the current channel
   * @param state
   *          the current state
   * @throws ClosedChannelException
   *           if the channel has been closed.
   * @throws IOException
   *           if an I/O error occurs.
   */
  void register( SelectableChannel chnl, AsyncIOState state )
    throws ClosedChannelException, IOException
  {
    IORegisterAction reg = new IORegisterAction( this, chnl, state );
    queue( reg );
    // The register action is pushed before register() is called on it. The dispatcher executes it
    // on its next pass.
    reg.register();
  }

  /**
   * Unregister the key for the channel.
   * 
   * @param state
   *          the current state
   */
  void unregister( AsyncIOState state ) {
    SelectionKey key = state.getKey();
    if ( key != null ) {
      IOCancelAction cancel = new IOCancelAction( key );
      queue( cancel );
      cancel.cancel();
    }
  }

  /**
   * Add an operation to the current event mask.
   * 
   * @param state
   *          the current state
   * @param mask
   *          the new mask to add.
   */
  void addOp( AsyncIOState state, int mask ) {
    SelectionKey key = state.getKey();
    IOChangeOpAction chg = IOChangeOpAction.addOpInstance( key, mask );
    queue( chg );
    chg.change();
  }

  /**
   * Remove an operation from the current event mask.
   * 
   * @param state
   *          the current state
   * @param mask
   *          the new mask to remove.
   */
  void removeOp( AsyncIOState state, int mask ) {
    SelectionKey key = state.getKey();
    IOChangeOpAction chg = IOChangeOpAction.removeOpInstance( key, mask );
    queue( chg );
    chg.change();
    chg.dispose();
  }

  /**
   * Get the selector for the async I/O manager
   * 
   * @return the selector
   */
  Selector getSelector() {
    return selector;
  }

  /**
   * Run a new asynchronous I/O process.
   * 
   * @param r
   *          the new asynchronous runnable
   */
  void run( Runnable r ) {
    queue.execute( r );
  }

  /**
   * Request a dump of all state.
   */
  public void dump() {
    // The flag is volatile, and the wakeup makes the dump happen now rather than after the current
    // select delay.
    dump = true;
    selector.wakeup();
  }

  /**
   * Get the global instance of the async I/O Manager.
   * 
   * @return the global async I/O manager
   * @throws IOException
   *           if the selector cannot be formed
   */
  public static AsyncIOManager getInstance()
    throws IOException
  {
    AsyncIOManager mgr = null;

    synchronized ( instanceLock ) {
      if ( instance == null ) {
        instance = new AsyncIOManager();
      }
      mgr = instance;
    }

    return mgr;
  }
  
  /**
   * Return false if there was an error retrieving the manager.
   * 
   * @return false if can't be created or retrieved
   */
  public static boolean isAvailable() {
    try {
      // The first call creates the manager, its selector and its dispatcher thread as a side
      // effect.
      return getInstance() != null;
    } catch (IOException iox) {
      return false;
    }
  }

  /**
   * Perform a dump.
   */
  private void doDump() {
    // The flag is reset before dumping, so a request that arrives during the dump triggers another
    // one.
    dump = false;
    LogSupport.message( this, "doDump", selector.keys().size() + " keys:" );
    Iterator<SelectionKey> it = selector.keys().iterator();
    while ( it.hasNext() ) {
      SelectionKey key = it.next();
      AsyncIOState state = (AsyncIOState) key.attachment();

      if ( !key.isValid() ) {
        LogSupport.message( this, "doDump",
            "    " + System.identityHashCode( state ) + " - " + key.channel().getClass().getName() + ": invalid" );
        continue;
      }

      LogSupport.message( this, "doDump",
          "    " + System.identityHashCode( state ) + " - " + key.channel().getClass().getName() + ": interest="
              + key.interestOps() + ", ready=" + key.readyOps() );
    }
    
    // The counters are only written by the dispatcher thread, and this also runs on it.
    LogSupport.message( this, "doDump", "Stats: a="+nAccept+",c="+nConnect+",r="+nRead+",w="+nWrite );
  }
}
