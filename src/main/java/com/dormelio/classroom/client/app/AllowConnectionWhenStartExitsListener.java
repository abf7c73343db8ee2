package com.dormelio.classroom.client.app;

import com.dormelio.classroom.moduleloading.LoadingStatus;
import com.dormelio.framework.moduleloading.states.ModulesState;
import com.dormelio.framework.moduleloading.states.ModulesStateListener;
import com.dormelio.framework.moduleloading.states.ModulesStateSrc;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Holds the loading status while the modules run their start state. Modules
 * connect only once the loading status is ready, so no connection is made
 * before every module has started.
 */
@Singleton
public class AllowConnectionWhenStartExitsListener implements ModulesStateListener
{
   private LoadingStatus loadingStatus;
   private ModulesStateSrc stateSrc;
   private boolean holding = false;

   @Inject
   public AllowConnectionWhenStartExitsListener(LoadingStatus loadingStatus,
      ModulesStateSrc stateSrc)
   {
      this.loadingStatus = loadingStatus;
      this.stateSrc = stateSrc;
   }

   public synchronized void moduleStateChanged(ModulesState state)
   {
      if (!holding && state.equals(stateSrc.getState("start", ModulesState.Status.ENTERING)))
      {
         holding = true;
         loadingStatus.increment();
      }
      else if (holding && state.equals(stateSrc.getState("start", ModulesState.Status.EXITING)))
      {
         holding = false;
         loadingStatus.decrement();
      }
   }
}
