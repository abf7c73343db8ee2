/*
 * Command that sets how many participants may talk at once. doexecute first requires the caller to
 * be online and chair, then rejects counts outside 1 to 6 with a parameter error. Finally it asks
 * the AudioBean from the injected provider to apply the count, and a false result becomes a
 * context error.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.SetMaximumTalkersCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class SetMaximumTalkersCmd extends AbstractCommand implements SetMaximumTalkersCommand
{
   /**
    * The default of 1 is used when setTalkerCount is never called.
    */
   private int maximumTalkerCount = 1;
   private I18n i18n = I18n.create(this);

   private Provider<AudioBean> beanProvider;

   /**
    * The provider is supplied by method injection, and doexecute needs it to be set.
    */
   @Inject
   public void initAudioBeanProvider(Provider<AudioBean> provider)
   {
      beanProvider = provider;
   }


public void setTalkerCount(int talkerCount)
{
   maximumTalkerCount = talkerCount;
}


public void doexecute() throws CommandExecutionException
{
   validateIsOnlineAndIsChair();

   // For example, 0 or 7 fails here, with the count placed in the localized message.
   if(maximumTalkerCount < 1 || maximumTalkerCount > 6)
   {
      throw new CommandParameterException(
            "Invalid maximum talkers: "+maximumTalkerCount,
            i18n.getString(StringsProperties.SETMAXIMUMTALKERSCMD_BADPARAMTALKERCOUNTINVALID,
                           new Object[] { Integer.valueOf(maximumTalkerCount) }));
   }

   // The bean is fetched from the provider when the command runs, not when it is injected.
   AudioBean bean = beanProvider.get();
   if (!bean.setMaximumTalkersCmd(maximumTalkerCount))
   {
      throw new CommandContextException(
            "Cannot set maximum talkers to "+maximumTalkerCount,
            i18n.getString(StringsProperties.SETMAXIMUMTALKERSCMD_BADRESULTERROROCCURRED,
                           new Object[] { Integer.valueOf(maximumTalkerCount) }));
   }
}
}
