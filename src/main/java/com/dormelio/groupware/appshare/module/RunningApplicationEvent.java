package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

public class RunningApplicationEvent extends EventObject
{
   private Object[] appInfoList;

   /**
    * Constructor for the RunningApplicationEvent object
    *
    * @param src       the source of the event
    * @param appInfo   the list of application information
    */
   public RunningApplicationEvent(Object src, Object[] appInfo)
   {
      super(src);
      appInfoList = appInfo;
   }

   /**
    * Return the number of applications in the list
    *
    * @return The number of applications in the list
    */
   public int getCount()
   {
      return appInfoList.length;
   }

   /**
    * Gets a list of applications
    *
    * @return   Application information list
    */
   public Object[] getAppList()
   {
      return appInfoList;
   }

   /**
    * Gets the appInfo attribute of the RunningApplicationEvent object
    *
    * @param which the index of the application
    * @return   The appInfo value
    */
   public Object getAppInfo(int which)
   {
      return appInfoList[which];
   }

   /**
    * Gets the appName attribute of the RunningApplicationEvent object
    *
    * @param which the index of the application
    * @return   The appName value
    */
   public String getAppName(int which)
   {
      if(appInfoList[which] instanceof ApplicationInformation)
      {
         ApplicationInformation info =
            (ApplicationInformation) appInfoList[which];

         return info.getAppName();
      }

      return appInfoList[which].toString();
   }

   /**
    * Write out a string representation of the event.
    *
    * @return A string representation of the RunningApplicationEvent object
    */
   public String toString()
   {
      StringBuffer result = new StringBuffer();

      for(int ix = 0; ix < appInfoList.length; ix++)
      {
         if(ix > 0)
         {
            result.append(", ");
         }

         result.append(getAppName(ix));
      }

      return getClass().getName() + ": { " + result.toString() + " }";
   }
}
