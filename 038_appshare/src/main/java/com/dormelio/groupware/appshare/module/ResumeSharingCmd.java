package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ResumeSharingCommand;
import com.dormelio.groupware.Module;

public class ResumeSharingCmd extends AbstractCommand implements ResumeSharingCommand
{
   public ResumeSharingCmd(Module module)
   {
      super(module);
   }

   public void doexecute() throws CommandExecutionException
   {
      validateIsOnline();

      AppShareBean bean = (AppShareBean) module.getBean();

      if(!bean.isHosting())
      {
         throw new CommandContextException(
            "Not currently sharing any applications");
      }

      bean.setPaused(false);
   }
}
