package com.dormelio.jinx;

/**
 *  A helper class to encapsulate bandwidth limiting clocks.
 */
public class BandwidthLimit
{
   private XmitClock clock;

   /**
    *  Creates a new bandwidth limit.
    *
    * @param bps bandwidth in bits per second
    */
   public BandwidthLimit(long bps)
   {
      this(bps, false);
   } // BandwidthLimit()


   /**
    *  Creates a new bandwidth limit.
    *
    * @param bps   bandwidth in bits per second
    * @param local true if this is a local host bandwidth, false for network
    *              bandwidth
    */
   public BandwidthLimit(long bps, boolean local)
   {
      // Limit changes act on this clock, so holders of getXmitClock() see them.
      clock = XmitClock.getInstance(bps, local);

   } // BandwidthLimit()


   /**
    *  Sets the bandwidth limitation.
    *
    * @param bps bandwidth in bits per second
    */
   public void setLimit(long bps)
   {
      clock.setLimit(bps);
   } // setLimit()


   /**
    *  Gets the bandwidth limitation.  This is generally the bandwidth each
    *  client connection gets by default.
    *
    * @return the bandwidth limitation
    */
   public long getLimit()
   {
      return clock.getLimit();
   } // getLimit()

   
   /**
    * Returns the clock itself, not a copy.
    */
   public XmitClock getXmitClock(){
	   return clock;
   }


} // BandwidthLimit
