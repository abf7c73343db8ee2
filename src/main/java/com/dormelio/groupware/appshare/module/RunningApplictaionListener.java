package com.dormelio.groupware.appshare.module;

/**
 * The RunningApplictaionListener interface allows application components to
 * register to receive notification of changes to the list of running
 * applications.
 */
public interface RunningApplictaionListener
{
   /**
    * Report a change to the running application list. The list is enclosed in
    * the event information as an array of application information objects.
    * 
    * @param evt the event containing the encoded running applications list.
    */
   public void runningApplicationsChanged(RunningApplicationEvent evt);
}
