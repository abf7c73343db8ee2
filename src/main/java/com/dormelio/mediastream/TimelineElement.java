package com.dormelio.mediastream;

/**
 * One period of a {@link Timeline}: enabled from <code>timeEnabled</code>
 * up to, not including, <code>timeDisabled</code>. A period that has not
 * been disabled lasts for ever.
 */
public class TimelineElement
{
   long timeEnabled;
   long timeDisabled = Long.MAX_VALUE;

   public TimelineElement(long timeEnabled) {
      this.timeEnabled = timeEnabled;
   }

   public long getTimeEnabled() {
      return timeEnabled;
   }

   public void setTimeEnabled(long timeEnabled) {
      this.timeEnabled = timeEnabled;
   }

   public long getTimeDisabled() {
      return timeDisabled;
   }

   public void setTimeDisabled(long timeDisabled) {
      this.timeDisabled = timeDisabled;
   }

   /**
    * @return true if the time falls within this period
    */
   public boolean isEnabled(long time) {
      return timeEnabled <= time && time < timeDisabled;
   }
}
