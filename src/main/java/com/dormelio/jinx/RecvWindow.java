package com.dormelio.jinx;

import com.dormelio.util.LightweightTimer;

/**
 * This class defines a sliding window to adapt the acknowledgements sent to a
 * sender to how fast data is received.  The window size is measured in bytes
 * and adapted between a minimum and a maximum.
 */
public class RecvWindow
{

  /**
   * Measuring length in msecs.
   */
  private long msec;

  /**
   * Minimal window size.
   */
  private int min;

  /** Maximal window size. */
  private int max;

  /**
   * Estimated window size which fits best.  Changes with packets received,
   * which are used to adapt this size to what is wanted and received.
   */
  private int size;

  /**
   * Recent number of bytes received, used to compare with estimated window
   * size.
   */
  private int recv;

  /**
   * System time when the last logical window was left.
   */
  private long last = -1L;

  /**
   * Listener asked to send acknowledgements.
   */
  private RecvWindowListener listener = null;

  /**
   * User context to remember what this window might be used for.
   */
  private Object context = null;

  /**
   * Lightweight timer for reliable sending of feedback ack.
   */
  private LightweightTimer ackTimer;

  /**
   * Window constructor initializes the sliding window.
   *
   * @param msec the measurement interval in msec
   * @param min  the minimal window size
   * @param max  the maximal window size
   * @param lst  the listener asked to send acknowledgements
   * @param ctx  the user context passed to the listener
   */
  public RecvWindow(long msec, int min, int max,
                    RecvWindowListener lst, Object ctx)
  {
    this.msec = msec;
    this.min = min;
    this.max = max;
    listener = lst;
    context = ctx;
    // The start is weighted toward min: min 3000 and max 9000 give (3000+3000+9000)/3 = 5000.
    this.size = (min + min + max) / 3;
    this.recv = 0;

    // Ensure the ack gets sent (on timer thread)
    ackTimer = new LightweightTimer(LightweightTimer.CONTEXT_WORKER,
            new Runnable() {
              public void run()
              {
                boolean send = false;
                synchronized (RecvWindow.this) {
                  // An ack made in the meantime resets recv to 0, so the timer then sends nothing.
                  send = recv > 0;
                }
                if (send)
                  listener.sendAck(RecvWindow.this, context);
              }
            });
  }

  /**
   * Acknowledge the bytes received since the last acknowledgement and adapt
   * the window size to the observed receive rate.
   *
   * @return the number of bytes acknowledged
   */
  public int ack()
  {
    int nAck;

    synchronized (this) {
      long now = System.currentTimeMillis();
      // Clamped to 1..msec. The 1 avoids division by zero, and on the first call (last is -1)
      // now-last is huge, so msec is used.
      long interval = Math.max(1, Math.min(msec, (now - last)));

      nAck = recv;
      recv = 0;

      ackTimer.cancel();

      if (nAck > 0) {
        // Scales bytes to one full interval: 4000 bytes over 500 ms with msec 1000 gives 8000. The
        // product is long because msec is long.
        int computed = (int) ((nAck * msec) / interval);

        // Trim the window size by the bounds defined for this window
        computed = Math.min(max, Math.max(computed, min));

        // Average with previous window size
        size = (computed + size) / 2;

        // Reset the window period for the next interval
        last = now;
      }
    }

    return nAck;
  }

  /**
   * Record received bytes.  An ack is requested immediately once more than
   * half the window has been received, otherwise it is scheduled on a timer.
   *
   * @param nBytes number of bytes received
   */
  public void recv(int nBytes)
  {
    // notify listener to send ack immediately, we are running out of window
    boolean send = false;
    synchronized (this) {
      recv += nBytes;
      if (recv > size / 2)
        // shout immediately for more data, don't miss any update
        send = true;
      else if (nBytes == recv)
        ackTimer.scheduleIn(msec / 2); // has to ack within 1/2 window
    }

    // Called outside the lock so the listener can call ack without holding this window's monitor.
    if (send)
      listener.sendAck(this, context);
  }

  /**
   * Getter for the current receiver window size.
   */
  public int getWindowSize()
  {
    return size;
  }

  public void reset()
  {
    // Size is kept, so the next window starts from the adapted estimate.
    recv = 0;
    last = -1L;
  }
}
