package com.dormelio.groupware.hand.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ShowEmotionCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

/**
 * This command class is used to show an emotion for the local participant.
 */
public class ShowEmotionCmd extends AbstractCommand implements
   ShowEmotionCommand
{
   private static final long   serialVersionUID = 1L;

   private HandModule          module;
   private String              type = null;
   private Map<String, Integer>  availableTypes = new HashMap<String, Integer>();
   private I18n                i18n = I18n.create(this);

   /**
    * Constructor sets up the available emotion types.
    *
    * @param module the hand module
    */
   @Inject
   public ShowEmotionCmd(HandModule module)
   {
      this.module = module;
      // Each name maps to the code given to setEmotion; codes need not follow put order.
      availableTypes.put("none",       0);
      availableTypes.put("smiling",    1);
      availableTypes.put("laughter",   2);
      availableTypes.put("applause",   3);
      availableTypes.put("confusion",  4);
      availableTypes.put("disapproval",6);
      availableTypes.put("approval",   5);
      availableTypes.put("faster",     8);
      availableTypes.put("slower",     7);
   }

   /**
    * Returns a list of valid type names.
    */
   @Override
   public String[] getAvailableTypes()
   {
      // HashMap keeps no order, so names come back in no fixed order.
      return availableTypes.keySet().toArray(new String[0]);
   }

   /**
    * Sets the emotion type.
    *
    * @param type the emotion type as a case-insensitive string
    */
   @Override
   public void setType(String type)
   {
      // Stored unchecked; null, empty or unknown names fail only at execution.
      this.type = type;
   }

   /**
    * Sets the emotion type of the local participant.
    */
   @Override
   protected void doexecute() throws CommandExecutionException
   {
      // Checked before the type, so an offline caller gets this failure even with a bad type.
      validateIsOnline();

      // Type must be set and the type string must be one of the
      // available types.
      if(type == null || type.length()==0)
         throw new CommandParameterException("Type not set",
            i18n.getString(StringsProperties.SHOWEMOTIONCMD_BADPARAMTYPENOTSET));
      // Keys are all lowercase, so lowercasing here makes the match case-insensitive; any new key
      // must also be lowercase or it can never match.
      Integer emotion = availableTypes.get(type.toLowerCase());
      if(emotion == null)
         throw new CommandParameterException("Invalid type: "+type,
            i18n.getString(StringsProperties.SHOWEMOTIONCMD_BADPARAMTYPEINVALID, new Object[]{type}));
      module.getHandBean().setEmotion(emotion);
   }
}
