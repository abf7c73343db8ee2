/*
 * Holds the client id of the current speaker and tells registered FollowTheSpeakerListeners when
 * it is set. Guice injects the listener registry through init and keeps one shared instance;
 * initModuleName supplies the provider name, which stays null until then.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.imps.FollowTheSpeakerAPI;
import com.dormelio.groupware.imps.FollowTheSpeakerListener;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Implementation of the FollowTheSpeakerAPI.
 */
@Singleton
public class FollowTheSpeakerAPIImpl implements FollowTheSpeakerAPI
{
   /**
    * Returned by getSpeaker until the first fireSpeakerChanged call.
    */
   private short speaker = -32767;

   private ListenerRegistry<FollowTheSpeakerListener> listenerRegistry;

   private String moduleName;

   @Inject
   public void init(ListenerRegistry<FollowTheSpeakerListener> listenerRegistry)
   {
      this.listenerRegistry  = listenerRegistry;
   }


   public void initModuleName(String moduleName)
   {
      this.moduleName = moduleName;
   }


   public void addFollowTheSpeakerListener(FollowTheSpeakerListener listener)
   {
      listenerRegistry.add(listener);
   }

   /**
    * Notifes all the listeners of a new selection.
    *
    * @param newSpeaker the new speaker
    */
   public void fireSpeakerChanged(short newSpeaker)
   {
      speaker = newSpeaker;
      // Fires even when the new id equals the old one, since no change check is made.
      listenerRegistry.fire(new FiringFunctor<FollowTheSpeakerListener>()
      {
         public void fire(FollowTheSpeakerListener listener)
         {
            // Reads the field, not the argument, so each listener gets the value stored at the
            // moment it is called.
            listener.speakerChanged(speaker);
         }
      });
   }

   public String getProvider()
   {
      return moduleName;
   }

   public byte getTier()
   {
      // Reported as the basic tier, while the audio API reports the full tier.
      return IMPS_TIER_BASIC;
   }


   /*
    * (non-Javadoc)
    *
    * @see com.dormelio.groupware.imps.FollowTheSpeakerAPI#getSpeaker()
    */
   public short getSpeaker()
   {
      return speaker;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.dormelio.groupware.imps.FollowTheSpeakerAPI#removeFollowTheSpeakerListener
    * (com.dormelio.groupware.imps.FollowTheSpeakerListener)
    */
   public void removeFollowTheSpeakerListener(FollowTheSpeakerListener listener)
   {
      listenerRegistry.remove(listener);
   }

}
