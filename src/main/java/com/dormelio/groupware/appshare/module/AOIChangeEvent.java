package com.dormelio.groupware.appshare.module;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.EventObject;

/**
 * Event sent by an <code>AOIController</code> to listeners when an AOI request
 * is made or released.
 */
public final class AOIChangeEvent extends EventObject
{
   // ------------------------------------------------------------------------
   // Members
   // ------------------------------------------------------------------------

   /** Area of interest identifier. */
   private byte id;

   /** Area of interest bounds. */
   private Rectangle bounds;

   // ------------------------------------------------------------------------
   // Constructor
   // ------------------------------------------------------------------------

   /**
    * Create an AOI request event.
    *
    * @param src the event source
    * @param id the area of interest identifier code (0..255)
    * @param bounds the bounds of the area of interest
    */
   public AOIChangeEvent(Object src, int id, Rectangle bounds)
   {
      super(src);

      // Values outside 0..255 are rejected here, before the byte cast below can hide them.
      if (id < 0 || id > 255) {
         throw new IllegalArgumentException(
            "Area ID code out of range 0..255: " + id);
      }

      // The byte cast keeps the low 8 bits, so 128..255 come back from getID as negative bytes.
      // For example, 200 is stored as -56. Callers mask with 0xFF to get the 0..255 code back.
      this.id = (byte)(id & 0xFF);
      this.bounds = bounds;
   }

   // ------------------------------------------------------------------------
   // Event Methods
   // ------------------------------------------------------------------------

   /**
    * Get the ID code of this AOI event.
    *
    * @return AOI ID code (0..255)
    */
   public byte getID()
   {
      return id;
   }

   /**
    * The short cast truncates coordinates outside -32768..32767. For example, 40000 becomes
    * -25536. The same applies to the three getters below.
    */
   public short getX()
   {
      return (short)bounds.x;
   }

   public short getY()
   {
      return (short)bounds.y;
   }

   public short getWidth()
   {
      return (short)bounds.width;
   }

   public short getHeight()
   {
      return (short)bounds.height;
   }

   public Point getLocation()
   {
      return bounds.getLocation();
   }

   public Dimension getSize()
   {
      return bounds.getSize();
   }

   /**
    * This returns the same Rectangle passed to the constructor, with no copy. A null bounds is
    * accepted there, but then every accessor here throws NullPointerException.
    */
   public Rectangle getBounds()
   {
      return bounds;
   }

}
