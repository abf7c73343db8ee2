/*
 * Protects the whiteboard: after checking that the caller is online and chairing, it asks the
 * module's whiteboard bean to turn protection on, and raises a context error with a localized
 * message when the bean refuses.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ProtectWhiteboardCommand;
import com.dormelio.groupware.Module;
import com.dormelio.util.I18n;

/**
 * Command to protect the whiteboard
 */
public class ProtectWhiteboardCmd extends AbstractCommand implements
      ProtectWhiteboardCommand
{
   private I18n i18n = I18n.create(this);

   public ProtectWhiteboardCmd(Module module)
   {
      super(module);
   }

   public void doexecute() throws CommandExecutionException
   {
      validateIsOnlineAndIsChair();
      // The cast assumes this module's bean is a WhiteboardBean; any other bean type fails here
      // with a ClassCastException.
      WhiteboardBean wb = (WhiteboardBean) module.getBean();
      if (!wb.protectWhiteboardCmd(true))
      {
         throw new CommandContextException("Cannot protect Whiteboard right now", i18n
               .getString(StringsProperties.PROTECTWHITEBOARDCMD_BADCONTEXTCANNOTPROTECT));
      }
   }

}
