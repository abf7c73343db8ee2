package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;

/**
 *  A queue of asynchronous write operations.
 */
public class AsyncWriteQueue
    extends AsyncIOAdapter
{
   /**
    *  A listener for events related to the write queue.
    */
   public interface WriteQueueListener
   {
      /**
       *  This listener method is invoked when a write for a message has
       *  failed.
       *
       * @param queue the write queue instance
       * @param err   the failure exeception
       */
      void writeFailed(AsyncWriteQueue queue, IOException err);


      /**
       *  This listener method is invoked after the last message has finished
       *  writing.  This is called when the last byte of data on the queue is
       *  actually sent.
       *
       * @param queue the write queue instance
       */
      void writeIdle(AsyncWriteQueue queue);
   }

   // Head of the the buffer queue
   private AsyncWriteBuffer head = null;

   // Tail of the buffer queue
   private AsyncWriteBuffer tail = null;

   // The endpoint to send send to
   private AsyncEndpoint endpoint;

   // A listener to notify when idle and for errors
   private WriteQueueListener listener;

   // Lock guarding the head and tail of the queue
   private Object lock = new Object();


   /**
    *  Creates a new asynchronous write queue.
    *
    * @param ep  asynchronous client endpoint that will send the data
    * @param lst listener to notify when idle
    */
   public AsyncWriteQueue(AsyncEndpoint ep, WriteQueueListener lst)
   {
      // The endpoint is used for every flush, and the listener is called on failure and when the
      // queue drains.
      endpoint = ep;
      listener = lst;
   }


   /**
    *  Queues the buffer for writing, or sends it immediately if no write is
    *  currently in progress.
    *
    * @param buf buffer to send
    */
   public void send(AsyncWriteBuffer buf)
   {
      // Stays null while a write is in progress, so processQueue below does nothing and this
      // buffer waits for writeComplete to reach it.
      AsyncWriteBuffer toSend = null;

      synchronized (lock)
      {
         if (head == null)
         {
            //
            // No current head of queue, so this is the new head.
            // Since it's empty we should send it as well
            //
            head = buf;
            toSend = buf;
            if (DebugFlags.ASYNC_WRITES.show())
               LogSupport.message(this, "send",
                  "Sending " + buf.size() + " bytes");
         }
         else
         {
            //
            // Current pending transmissions, so we must add the buffer
            // on the end of the current queue
            //
            tail.setNext(buf);
            if (DebugFlags.ASYNC_WRITES.show())
               LogSupport.message(this, "send",
                  "Queued " + buf.size() + " bytes");
         }
         // This is our new tail
         tail = buf;
         // Clear any link the buffer arrived with, so the tail always ends the chain and finish()
         // sees null after it.
         buf.setNext(null);
      }
      // Runs outside the lock, so flushing and listener callbacks never hold it.
      processQueue(toSend);

   } // send()


   /**
    *  Determines if the queue is empty or not.
    *
    * @return true if the queue is empty
    */
   public boolean isEmpty()
   {
      synchronized (lock)
      {
         return head == null;
      }

   } // isEmpty()


   /**
    *  Notifies queue processing that the one of the operations has completed.
    *  If there are oustanding buffers they will be finished and the queue
    *  works its way through processing.
    *
    * @param req completed request
    */
   public void writeComplete(AsyncIORequest req)
   {
      try
      {
         req.finishRequest();
      }
      catch (IOException iox)
      {
         // Write failed
         listener.writeFailed(this, iox);
         // On failure the head buffer is neither finished nor disposed, and later buffers stay
         // queued.
         return;
      }

      // Finish the currently pending buffer, and send any others.
      AsyncWriteBuffer buf = finish();
      processQueue(buf);

   } // writeComplete()


   /**
    *  Process the queue of buffers, attempting to flush output from each until
    *  one of them doesn't finish by accepting bytes.  Synchronization is not
    *  an issue here as this is only invoked in response (directly or
    *  indirectly) to there being an empty transmission side.
    *
    * @param toSend the first buffer in the queue to attempt to send from
    */
   private void processQueue(AsyncWriteBuffer toSend)
   {
      try
      {
         // flush returns true only when the endpoint took every byte. False means a write is
         // pending, and its writeComplete resumes the queue.
         while (toSend != null && toSend.flush(endpoint, this))
         {
            // All bytes were flushed from the current buffer -
            // remove it from the list and send the next one.
            toSend = finish();
         }
      }
      catch (IOException iox)
      {
         // Write failed
         listener.writeFailed(this, iox);
      }

   } // processQueue()


   /**
    *  Finishes the current buffer at the front of the queue and notifies the
    *  listener if there are no remaining buffers.
    *
    * @return next buffer, or <code>null</code> if none remains
    */
   private AsyncWriteBuffer finish()
   {
      AsyncWriteBuffer curr;
      AsyncWriteBuffer next;

      synchronized (lock)
      {
         // save the current and the next
         curr = head;
         // Precondition: head is non-null. This runs only after the head buffer's data was fully
         // written.
         next = head.getNext();

         // adjust the head/tail
         head = next;
         if (head == null)
            tail = null;
      }

      // Called outside the lock, so a send() from the listener can install a new head.
      if (next == null)
         listener.writeIdle(this);

      if (DebugFlags.ASYNC_WRITES.show())
      {
         if (next == null)
            LogSupport.message(this, "finish",
               "Sent " + curr.size() + " bytes (idle).");
         else
            LogSupport.message(this, "finish",
               "Sent " + curr.size() + " bytes.");
      }

      // Disposed last because curr.size() is read for logging just above.
      curr.dispose();

      return next;

   } // finish()

} // AsyncWriteQueue
