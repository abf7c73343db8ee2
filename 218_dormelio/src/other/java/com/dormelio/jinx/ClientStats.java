/*
 * Counts a session's bytes and packets in each direction, times how long it stays connected, and
 * lets a parent instance total its children. connect starts the clock once, and disconnect freezes
 * the duration so that getElapsedTime stops running. accumulate adds only what a child gained
 * since its previous accumulate, using snapshots kept on the child, so repeated calls do not count
 * twice.
 */
package com.dormelio.jinx;

import java.util.HashMap;

/**
 * ClientStats provides means to accumulate statistics on sessions.
 *
 */

public class ClientStats
{
   /**
    * Start time in milliseconds; -1 means not started, and connect sets it only while elapsed is
    * also negative.
    */
   private long connectedTime = -1;
   private long elapsed = -1;
   private long bytesOut = 0;
   private long bytesIn = 0;
   private long packetsOut = 0;
   private long packetsIn = 0;
   
   /**
    * Child-side snapshot of the totals that accumulate last folded into a parent.
    */
   private long prevElapsed = 0;
   private long prevBytesOut = 0;
   private long prevBytesIn = 0;
   private long prevPacketsOut = 0;
   private long prevPacketsIn = 0;
   
   public void connect()
   {
      synchronized (this)
      {
         if (elapsed < 0 && connectedTime < 0)
            connectedTime = System.currentTimeMillis();
      }
   }
   
   public void disconnect()
   {
      synchronized (this)
      {
         if (elapsed < 0 && connectedTime >= 0)
         {
            elapsed = System.currentTimeMillis() - connectedTime;
            connectedTime = -1;
         }
      }
   }
   
   public long getElapsedTime()
   {
      synchronized (this)
      {
         if (elapsed >= 0)
            return elapsed;
         return System.currentTimeMillis() - connectedTime;
      }
   }
   
   /**
    * Each call counts as one packet of n bytes; write works the same way for outgoing data.
    */
   void read(int n)
   {
      bytesIn += n;
      packetsIn += 1;
   }
   
   void write(int n)
   {
      bytesOut += n;
      packetsOut += 1;
   }
   
   public long getBytesOut()
   {
      return bytesOut;
   }
   
   public long getBytesIn()
   {
      return bytesIn;
   }
   
   public long getPacketsOut()
   {
      return packetsOut;
   }
   
   public long getPacketsIn()
   {
      return packetsIn;
   }
   
   public void accumulate(ClientStats child)
   {
      long t = child.getElapsedTime();
      long bo = child.bytesOut;
      long bi = child.bytesIn;
      long po = child.packetsOut;
      long pi = child.packetsIn;

      // Example: the child's bytesIn was 500 at the last accumulate and is 800 now, so the parent
      // gains 300 and prevBytesIn becomes 800.
      elapsed += t - child.prevElapsed;
      bytesIn += bi - child.prevBytesIn;
      bytesOut += bo - child.prevBytesOut;
      packetsIn += pi - child.prevPacketsIn;
      packetsOut += po - child.prevPacketsOut;
      child.prevElapsed = t;
      child.prevBytesIn = bi;
      child.prevBytesOut = bo;
      child.prevPacketsIn = pi;
      child.prevPacketsOut = po;
   }
   
   public String toString()
   {
      long elapsed = getElapsedTime()/1000;
      long kbIn = getBytesIn()/1024;
      long kbOut = getBytesOut()/1024;
      int h = (int)(elapsed / 3600);
      int m = (int)(elapsed / 60) % 60;
      int s = (int)(elapsed % 60);
      
      // Example: 3725 s gives h=1, m=2, s=5, so the result is "1:02:05"; the /10 and %10 digits
      // zero-pad each part, and the hour part is dropped when it is zero.
      String time = (h > 0 ? h + ":" : "") + m/10 + m%10 + ":" + s/10 + s%10;
      return "elapsed " + time + "  sent " + kbOut + "kb in " +
         getPacketsOut() + " packets,  recv " + kbIn + "kb in " + 
         getPacketsIn() + " packets";
   }
   
   public void toArgs(HashMap args)
   {
      // Writes the same figures as toString, as unformatted decimal strings under fixed keys.
      args.put("elapsed", Long.toString(getElapsedTime()/1000));
      args.put("kbIn", Long.toString(getBytesIn()/1024));
      args.put("kbOut", Long.toString(getBytesOut()/1024));
      args.put("pktIn", Long.toString(getPacketsIn()));
      args.put("pktOut", Long.toString(getPacketsOut()));
   }
}
