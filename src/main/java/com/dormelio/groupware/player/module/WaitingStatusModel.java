package com.dormelio.groupware.player.module;

import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.google.inject.Inject;

/**
 * WaitingStatusModel contains the logic for notifying clients when the player is waiting for data.
 * At the same time it notifies clients when loading resumes, as a side effect.
 * <p>
 * <b>NOTE:</b> This class must be initialized by Guice before it can be used.
 * </p>
 * 
 */
public class WaitingStatusModel implements PlaybackListener
{
   private PlayerModel model;
   private ListenerRegistry<WaitingStatusListener> registry;
   /**
    * -1 means no playback event has been seen yet. isPlaybackStuck treats that as stuck, and
    * handleResuming always fires on it.
    */
   private long previousPlayingAt = -1L;
   /**
    * This starts 1000 ms in the past, already beyond the 750 ms threshold, so an unchanged time
    * counts as stuck without waiting first.
    */
   private long lastPlayingAtChange = System.currentTimeMillis() - 1000;
   private boolean previousResuming;
   private boolean previousWaiting;

   /**
    * Guice method injection. The model and registry stay null until these are called.
    */
   @Inject
   public void initPlayerModel(PlayerModel playerModel)
   {
      this.model = playerModel;
   }

   @Inject
   public void initListenerRegistry(ListenerRegistry<WaitingStatusListener> listenerRegistry)
   {
      this.registry = listenerRegistry;
   }


   /** {@inheritDoc} */
   @Override
   public void playbackStatus(PlaybackEvent event)
   {
      // Waiting must be evaluated before handleResuming, because that method overwrites
      // previousPlayingAt and lastPlayingAtChange, which isPlaybackStuck compares against.
      handleWaitingStatus(event);
      handleResuming(event.getPlayingAt());
      previousPlayingAt = event.getPlayingAt();
   }


   private void handleWaitingStatus(PlaybackEvent event)
   {
      // Later checks override earlier ones: playing and stuck sets waiting to true even after a
      // false above.
      if (model.inState(PlayerModel.STATE.PAUSED) || model.inState(PlayerModel.STATE.STOPPED))
         setWaiting(false);

      // Playback time is advancing, so we're not waiting.
      if (event.getPlayingAt() > 0 && !isPlaybackStuck(event.getPlayingAt()))
         setWaiting(false);

      // If we're playing and the playback time doesn't change for 750 ms, we
      // must be waiting for data to resume.
      if (model.inState(PlayerModel.STATE.PLAYING) && isPlaybackStuck(event.getPlayingAt()))
      {
         setWaiting(true);
      }
   }


   void setWaiting(boolean waiting)
   {
      // Listeners hear only real transitions. previousWaiting starts false, so an initial
      // setWaiting(false) fires nothing.
      if (waiting == previousWaiting)
         return;

      fireWaitingChanged(waiting);
      previousWaiting = waiting;
   }


   private void handleResuming(long playingAt)
   {
      if (previousPlayingAt != playingAt)
         lastPlayingAtChange = System.currentTimeMillis();

      boolean resuming = playingAt > 0;
      // The first event always fires, so listeners get an initial resuming value. Resuming is true
      // only when playingAt is positive.
      if (resuming != previousResuming || previousPlayingAt == -1)
      {
         fireResumingChanged(resuming);
      }
      previousPlayingAt = playingAt;
      previousResuming = resuming;
   }


   public void addWaitingStatusListener(WaitingStatusListener listener)
   {
      if (listener != null)
      {
         registry.add(listener);
      }
   }


   public void removeWaitingStatusListener(WaitingStatusListener listener)
   {
      if (listener != null)
      {
         registry.remove(listener);
      }
   }

   private void fireResumingChanged(final boolean resuming)
   {
      registry.fire(new FiringFunctor<WaitingStatusListener>()
      {

         @Override
         public void fire(WaitingStatusListener listener)
         {
            listener.resumingChanged(resuming);
         }

      });
   }

   private void fireWaitingChanged(final boolean loadingBlocked)
   {
      registry.fire(new FiringFunctor<WaitingStatusListener>()
      {

         @Override
         public void fire(WaitingStatusListener listener)
         {
            listener.waitingChanged(loadingBlocked);
         }
      });
   }

   private boolean isPlaybackStuck(long playingAt)
   {
      // && binds tighter than ||, so this is "same time for over 750 ms" or "no previous event".
      // For example, previous 5000 and now 5000 with the last change 800 ms ago is stuck; with the
      // last change 700 ms ago it is not.
      return (playingAt == previousPlayingAt && System.currentTimeMillis() - lastPlayingAtChange > 750 || previousPlayingAt == -1);
   }
}
