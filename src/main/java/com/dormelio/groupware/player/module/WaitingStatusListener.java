package com.dormelio.groupware.player.module;

/**
 * Listener for any changes to the {@link WaitingStatusModel}.
 * 
 *
 */
public interface WaitingStatusListener
{
   public void resumingChanged(boolean resuming);
   
   /**
    * Called only when waiting differs from the last value fired.
    */
   public void waitingChanged(boolean waiting);
}
