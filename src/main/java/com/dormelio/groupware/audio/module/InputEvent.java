/*
 * Event of one of five kinds (floor release or request, microphone samples, microphone started or
 * stopped), optionally carrying a sample array.
 */
package com.dormelio.groupware.audio.module;

import java.util.EventObject;

public class InputEvent extends EventObject implements Cloneable {
   public static final byte FLOOR_RELEASE = 1;
   public static final byte FLOOR_REQUEST = 2;
   public static final byte MIKE_SAMPLES = 3;
   public static final byte MIKE_STARTED = 4;
   public static final byte MIKE_STOPPED = 5;
   private byte kind;
   private short[] data;

   public InputEvent(Object source, byte kind, short[] data) {
      super(source);
      this.kind = kind;
      this.data = data;
   }

   /**
    * The sample array is duplicated so the copy can change independently; the source is shared,
    * and a null array stays null.
    */
   public Object clone() {
      InputEvent copy = new InputEvent(this.source, this.kind, null);
      if(this.data != null) {
         copy.data = new short[this.data.length];
         System.arraycopy(this.data, 0, copy.data, 0, this.data.length);
      }

      return copy;
   }

   public short[] getData() {
      // Returns the stored array itself, so callers that change it change the event.
      return this.data;
   }

   public byte getKind() {
      return this.kind;
   }
}
