package com.dormelio.groupware.breakout.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.CreateRoomsAndSplitCommand;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Command that creates breakout rooms and splits the participants into groups of a given size.
 */
public class CreateRoomsAndSplitCmd extends AbstractCommand implements CreateRoomsAndSplitCommand
{
   /**
    * This default fails the check in doexecute, so setBaseRoomName must be called with a non-empty
    * name before execution.
    */
   private String baseRoomName = "";

   /**
    * Used unless setGroupSize is called; it matches the dialog's starting size of 4.
    */
   private int groupSize = 4;

   private boolean includeModerators = false;

   private Provider<BreakoutBean> beanProvider;

   @Inject
   public void initBreakoutBeanProvider(Provider<BreakoutBean> beanProvider)
   {
      this.beanProvider = beanProvider;
   }

   /** Specifies the base name for the new breakout rooms. */
   public void setBaseRoomName(String baseRoomName)
   {
      this.baseRoomName = baseRoomName;
   }

   /** Specifies the desired size of the sub-groups for this breakout. */
   public void setGroupSize(int groupSize)
   {
      this.groupSize = groupSize;
   }

   /**
    * Specifies whether moderators should be included in the split or not. Defaults to false.
    */
   public void setIncludeModerators(boolean includeModerators)
   {
      this.includeModerators = includeModerators;
   }

   /**
    * Validates the parameters and distributes the participants into rooms of the configured size.
    * 
    * @throws CommandExecutionException if not online as chair or a parameter is invalid
    */
   public void doexecute() throws CommandExecutionException
   {
      // Runs before the parameter checks, so a caller who is not online as chair gets that error
      // even when the parameters are also invalid.
      validateIsOnlineAndIsChair();
      if (baseRoomName == null || baseRoomName.length() < 1)
      {
         throw new CommandParameterException("Base room name must not be empty");
      }
      // The dialog applies the same lower bound to its group size field before it calls
      // distNPeople.
      if (groupSize < 2)
      {
         throw new CommandParameterException("Group size must be 2 or more");
      }

      BreakoutBean bbean = beanProvider.get();
      bbean.distNPeople(groupSize, baseRoomName, includeModerators);
   }

}
