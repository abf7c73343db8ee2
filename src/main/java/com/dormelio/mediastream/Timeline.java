/*
 * Holds a list of enable and disable intervals and answers whether a time falls in one of them.
 * addEnable appends an interval and addDisable closes the newest interval that began at or before
 * the given time. checkAndFollowTimeline discards intervals that have ended, while timelineEnabled
 * searches from the newest interval and keeps the last one it examined in element for the next
 * call. Changes to the list lock on the list itself.
 */
package com.dormelio.mediastream;

import java.util.ArrayList;

public class Timeline implements Cloneable {
   /**
    * Cached interval for timelineEnabled, cleared whenever intervals are removed.
    */
   private TimelineElement element = null;
   private long firstTime = 0L;
   private ArrayList timeline = new ArrayList();

   public void addEnable(long timeEnabled) {
      synchronized (timeline) {
         timeline.add(timeline.size(), new TimelineElement(timeEnabled));
      }
   }

   /**
    * Scans from the newest interval; the first one whose enable time is at or before the given
    * time gets this disable time, replacing any earlier one. If no interval qualifies, nothing
    * changes.
    */
   public void addDisable(long timeDisabled) {
      synchronized (timeline) {
         for (int i = timeline.size() - 1; i >= 0; --i) {
            TimelineElement e = (TimelineElement)timeline.get(i);
            if (e.getTimeEnabled() <= timeDisabled) {
               e.setTimeDisabled(timeDisabled);
               break;
            }
         }
      }
   }

   /**
    * The copy has its own list but shares the interval objects, so time changes made through one
    * timeline show in the other. The cached element is not copied.
    */
   public Object clone() throws CloneNotSupportedException {
      Timeline newTimeline = new Timeline();
      newTimeline.firstTime = this.firstTime;
      for (int i = 0; i < this.timeline.size(); ++i)
         newTimeline.timeline.add(this.timeline.get(i));
      return newTimeline;
   }

   /**
    * Removes intervals from the front while their disable time is at or before the given time.
    * With [10,20) and [30,40), time 25 removes the first and returns false because 30 > 25. An
    * empty list gives false.
    */
   public boolean checkAndFollowTimeline(long time) {
      synchronized (timeline) {
         while (!timeline.isEmpty()) {
            TimelineElement e = (TimelineElement)timeline.get(0);
            if (e.timeDisabled > time)
               return (e.timeEnabled <= time);
            e = null;
            timeline.remove(0);
         }
         return false;
      }
   }

   /**
    * Long.MAX_VALUE stands for no interval, so it compares as later than any real time.
    */
   public long getFirstEnableTime() {
      synchronized (timeline) {
         if (timeline.isEmpty())
            return Long.MAX_VALUE;
         return ((TimelineElement)timeline.get(0)).timeEnabled;
      }
   }

   public long getFirstDisableTime() {
      synchronized (timeline) {
         if (timeline.isEmpty())
            return Long.MAX_VALUE;
         return ((TimelineElement)timeline.get(0)).timeDisabled;
      }
   }

   public TimelineElement removeFirst() {
      synchronized (timeline) {
         if (timeline.isEmpty())
            return null;
         element = null;
         return (TimelineElement)timeline.remove(0);
      }
   }

   /**
    * Drops intervals that both start and end before firstTime and moves earlier starts up to it.
    * With firstTime 15, [10,12) is removed and [10,20) becomes [15,20).
    */
   public void setFirstTime(long firstTime) {
      this.firstTime = firstTime;
      synchronized (timeline) {
         for (int i = timeline.size() - 1; i >= 0; --i) {
            TimelineElement e = (TimelineElement)timeline.get(i);
            if (e.getTimeDisabled() < firstTime && e.getTimeEnabled() < firstTime) {
               timeline.remove(i);
               element = null;
            }
            else if (e.getTimeEnabled() <= firstTime)
               e.setTimeEnabled(firstTime);
         }
      }
   }

   /**
    * Tries the cached interval first and then scans from the newest. element is left at the last
    * interval examined, whether or not it matched.
    */
   public boolean timelineEnabled(long time) {
      if (element != null && element.isEnabled(time))
         return true;
      synchronized (timeline) {
         for (int i = timeline.size() - 1; i >= 0; --i) {
            element = (TimelineElement)timeline.get(i);
            if (element.isEnabled(time))
               return true;
            if (element.getTimeEnabled() > time)
               return false;
         }
         return false;
      }
   }
}
