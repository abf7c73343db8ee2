package com.dormelio.groupware.audio.module;

import com.dormelio.framework.session.CRAbstractPermissionDelegate;

/**
 * Implementation for getting and setting values relating to audio
 * floor control.
 */
public class AudioPermissionDelegate extends CRAbstractPermissionDelegate
{
   protected String getPermissionName()
   {
      return "AudioPermission";
   }

   public String getPropertyName() {
      // The same "audioFloor" name is the client property LoadTestResponder listens to for floor
      // changes.
      return "audioFloor";
   }
}
