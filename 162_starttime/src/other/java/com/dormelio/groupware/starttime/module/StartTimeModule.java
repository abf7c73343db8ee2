package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.util.VersionManager;

import java.awt.Frame;

/**
 * Module to specify and manage the start time for a session.
 */
public class StartTimeModule extends ModuleAdapter {
   /**
    * Creates a new instance and registers the module's title, version and type.
    */
   public StartTimeModule() {
      super("StartTime");
      registerTitle(getModuleName());
      VersionManager.getInstance().registerComponent(this);
      registerModuleType(1);
   }

   /**
    * Unable to configure the start time in offline mode.
    */
   public void configure() throws ModuleInapplicableException {
      // This always throws, because a start time only exists with a connected client.
      throw new ModuleInapplicableException("StartTime module is not applicable offline.");
   }

   /**
    * Creates the component that displays the session time and provides it as the session time API.
    */
   public void configure(Client theClient, Frame top) {
      // The bean is bound to the frame and client before it is registered and published as
      // SessionTimeAPI. Callers get Long.MIN_VALUE until the first start time arrives.
      StartTimeBean stb = new StartTimeBean();

      stb.setAppFrame(top);
      stb.setClient(theClient);

      setBean(stb);
      registerInterfaceItem(5, 11, stb);

      Imps.provideAPI(SessionTimeAPI.class, stb);
   }
}
