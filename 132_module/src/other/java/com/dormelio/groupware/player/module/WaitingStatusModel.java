package com.dormelio.groupware.player.module;

import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Model that handles playback events in order to track changes in what is 
 * playing and whether or not playback is waiting.
 * 
 *
 */
public class WaitingStatusModel implements PlaybackListener
{
   // ------------------------------------------------------------------------
   // Data Members
   // ------------------------------------------------------------------------
   
   private PlayerModule module;

   private long previousPlayingAt = -1;
   /**
    * Starts a second back, already past the 750 ms stuck threshold, so an unchanged position
    * counts as stuck without a wait.
    */
   private long lastPlayingAtChange = System.currentTimeMillis() - 1000;
   
   private ArrayList listeners = new ArrayList();
   
   private boolean previousResuming;
   private boolean previousWaiting;
   
   // ------------------------------------------------------------------------
   // Public Methods
   // ------------------------------------------------------------------------
   
   public WaitingStatusModel(PlayerModule module)
   {
      this.module = module;
   }
   
   public void playbackStatus(PlaybackEvent e)
   {
      // Waiting is evaluated before handleResuming updates previousPlayingAt and
      // lastPlayingAtChange. isPlaybackStuck therefore compares against the previous event.
      handleWaitingStatus(e);
      handleResuming(e.getPlayingAt());
      
      previousPlayingAt = e.getPlayingAt();
   }

   private void handleWaitingStatus(PlaybackEvent e)
   {
      if (module.isPaused() || module.isStopped())
         setWaiting(false);
      
      // A positive position that has not sat unchanged for over 750 ms clears waiting.
      if (e.getPlayingAt() > 0)
      {
         if (!isPlaybackStuck(e.getPlayingAt()))
            setWaiting(false);
      }
      
      // Checked last, so playing and stuck sets waiting even when an earlier check cleared it in
      // this event.
      if (module.isPlaying() && isPlaybackStuck(e.getPlayingAt()))
         setWaiting(true);
   }
   
   void setWaiting(boolean waiting)
   {
      if (waiting == previousWaiting)
         return;
      
      // Listeners are notified before previousWaiting changes, so they see the new value only as
      // the argument.
      fireWaitingChanged(waiting);
      
      previousWaiting = waiting;
   }

   private void handleResuming(long playingAt)
   {
      if (previousPlayingAt != playingAt)
         lastPlayingAtChange = System.currentTimeMillis();
      
      boolean resuming = playingAt > 0;
      // The -1 test makes the first event always fire, so listeners get an initial state even when
      // it equals the default false.
      if (resuming != previousResuming || previousPlayingAt == -1)
         fireResumingChanged(resuming);
      
      previousPlayingAt = playingAt;
      previousResuming = resuming;
   }

   public void addWaitingStatusListener(WaitingStatusListener listener)
   {
      // A listener already registered is not added twice.
      if (listeners.contains(listener))
         return;
      
      /* 
       * Copy on write: the fire methods iterate over the list they
       * obtained, so a new list is installed instead of changing the
       * current one.
       */
      ArrayList newListeners = (ArrayList)listeners.clone();
      newListeners.add(listener);
      
      listeners = newListeners;
   }
   
   public void removeWaitingStatusListener(WaitingStatusListener listener)
   {
      /* 
       * Copy on write: the fire methods iterate over the list they
       * obtained, so a new list is installed instead of changing the
       * current one.
       */
      ArrayList newListeners = (ArrayList)listeners.clone();
      newListeners.remove(listener);
      
      listeners = newListeners;
   }
   
   private void fireResumingChanged(boolean resuming)
   {
      for (Iterator i = listeners.iterator(); i.hasNext();)
         ((WaitingStatusListener)i.next()).resumingChanged(resuming);
   }
   
   private void fireWaitingChanged(boolean waiting)
   {
      for (Iterator i = listeners.iterator(); i.hasNext();)
         ((WaitingStatusListener)i.next()).waitingChanged(waiting);
   }
   
   private boolean isPlaybackStuck(long playingAt)
   {
      // Stuck means the same position for more than 750 ms. While the first event is processed,
      // previousPlayingAt is -1, so it always counts as stuck.
      return
         (playingAt == previousPlayingAt && System.currentTimeMillis() - lastPlayingAtChange > 750) ||
         previousPlayingAt == -1;
   }
}
