package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ParticipantInfoKeepOnTopFilter;
import com.dormelio.jinx.ClientInfo;

/**
 * The ParticipantKeepMeOnTopFilter decides whether the current user's
 * information qualifies for the top group of the table to satisfy the
 * KeepOnTop filter.
 * 
 * NOTE DEFAULT is OFF (false)
 * 
 */
public class ParticipantKeepMeOnTopFilter implements ParticipantInfoKeepOnTopFilter
{
   /** true == active, false == inactive */
   private boolean isActive = false;
   /** the name of this filter (for the menu in the UI) */
   private String nameStr ="";
   /**
    * Constructor
    */
   public ParticipantKeepMeOnTopFilter()
   {
       //nothing to do here (for now)
   }

   /**
    * set the Name string for this type of filter
    * @param nameStr
    */
   public void setDescriptionStrings(String nameStr)
   {
       this.nameStr=nameStr;
   }
   /**
    * Is the filter active or not
    * @return true /false
    */
   public boolean isFilterActive()
   {
       return isActive;
   }
   /**
    * set the filter active or inactive
    * @param active
    */
   public void setFilterActive(boolean active)
   {
       isActive=active;
   }
   /**
    * name
    * @return 
    */
   public String getName()
   {
       return nameStr;
   }

   /**
    * The filter's description is its name.
    */
   public String getDescription()
   {
       return nameStr;
   }

   /**
    * Implementation of the interface
    */
   public int getStatus(ClientInfo clientInfo)
   {
       // Off by default, so every client scores 0 until setFilterActive(true) is called.
       if(false==isActive)
           return 0;
       
       // Only the local user's own entry scores 1 and is kept on top. clientInfo must be non-null.
       if(clientInfo.isMe())
           return 1;
       
       return 0;
   }
}
