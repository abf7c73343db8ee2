package com.dormelio.groupware.imps.whiteboard;

import java.util.Iterator;
import java.util.List;

/**
 * Describes the programming API for a list of whiteboard screens.
 */
public interface WBScreenList extends Iterable<WBScreen>
{

   /**
    * Returns the group ID of this whiteboard screen list. The group ID is
    * unique at any given time, but values may be reused after the group is
    * closed.
    * 
    * @return group ID of this set of screens
    */
   short getGroupID();

   /**
    * Returns the number of screens in this whiteboard screen list.
    * 
    * @return total number of screens in the list
    */
   int getScreenCount();

   /**
    * Returns the whiteboard screen for the specified index, usually reported by
    * getCurrentScreen().
    * 
    * @param idx index of requested screen
    * @return screen corresponding to index idx <code>null</code> if the index
    *         is invalid or permission is denied
    */
   WBScreen getScreen(int idx);

   /**
    * Returns all of the screens in this whiteboard screen list.
    *
    * @return list containing the screens
    */
   List<WBScreen> getScreens();

   /**
    * Returns the index of the current visible whiteboard screen.
    * 
    * @return index of the current whiteboard screen
    */
   int getCurrentScreen();

   /**
    * Returns <code>true</code> if the caller has permission to change pages
    * within this set of screens. This method may be called as a group level
    * call.
    * 
    * @return <code>true</code> if caller has permission to change pages within
    *         this set of screens
    */
   boolean canNavigate();

   /**
    * Returns the iterator containing all of the screens in this whiteboard
    * screen list.
    * 
    * @return iterator containing screen list
    */
   Iterator<WBScreen> iterator();

}
