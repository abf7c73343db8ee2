/*
 * Resumes paused application sharing: after the online check, it throws CommandContextException
 * unless the module's bean is hosting, and otherwise clears the bean's paused flag.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ResumeSharingCommand;
import com.google.inject.Inject;

public class ResumeSharingCmd extends AbstractCommand implements ResumeSharingCommand
{
   /** The module whose bean the command drives. */
   @Inject
   private AppShareModule module;

   public void doexecute() throws CommandExecutionException
   {
      // This runs before the bean is read, so an offline error takes precedence over the
      // not-hosting error.
      validateIsOnline();

      AppShareBean bean = module.getAppBean();

      if(!bean.isHosting())
      {
         throw new CommandContextException(
            "Not currently sharing any applications");
      }

      bean.setPaused(false);
   }
}
