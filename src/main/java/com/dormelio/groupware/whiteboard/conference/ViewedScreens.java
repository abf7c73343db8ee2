package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.Debug;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
  This class is used to maintain the information about what screens are
  being viewed by clients in the meeting.  The client will pass in a list
  of viewing events as recieved from the server.  The viewed lists will then
  be updated and any screens whose viewer count goes to zero are dropped
  from the viewed lists.
 */
public class ViewedScreens
  {
  //**********************************************************************
  // Constants
  //**********************************************************************

  // Set this to true to get debug output for this class.
  // Note: changing the value requires recompiling.
  public static final boolean DEBUG_VIEWED_SCREENS = false;


  //**********************************************************************
  // Public Classes
  //**********************************************************************

  /** This class is an iterator over screen objects. */
  public class ScreenIterator implements Iterator
    {
    /**
     * Elements of the wrapped iterator are ScreenViewerList objects; callers see only the
     * ScreenModel each one resolves to.
     */
    Iterator iter;
    public ScreenIterator(Iterator iter) {
      this.iter = iter;
    }

    /** Returns true if the iteration has more elements. */
    public boolean hasNext() {
      return iter.hasNext();
    }

    /** Returns the next element in the iteration. */
    public Object next(){
      // The result can be null when the list's uid no longer maps to a ScreenModel.
      ScreenViewerList viewerList = (ScreenViewerList)iter.next();
      return viewerList.getScreen();
    }

    /** Removes the last element returned by the iterator. */
    public void remove() {
      // This removes the viewer list only from the wrapped list; viewedByScreen and
      // screensByClientId keep their entries.
      iter.remove();
    }
  }

  /**
    This class extends a LinkedList of clientId's.  It also returns the
    actual ScreenModel object that is being viewed.  Lists compare in
    descending order of their viewer count (thus, sorting puts the most
    important screens first).
   */
  public static class ScreenViewerList extends LinkedList
    implements Comparable
    {
    /**
     * The uid is required. A null uid throws after the fields are assigned, so no list is ever
     * keyed by null.
     */
    public ScreenViewerList(ViewedScreens viewedScreens, Long uid)
      {
      this.viewedScreens = viewedScreens;
      this.uid = uid;
      if (uid == null)
        {
        throw new RuntimeException("create ScreenViewerList with null uid");
        }
      }

    /**
     * The uid is looked up on every call. The result is null when the object is absent, is not a
     * ScreenModel, or the lookup throws; a thrown exception is also logged.
     */
    public ScreenModel getScreen()
      {
      try
        {
        Object object = viewedScreens.context.getObjectManager().getObjectFromMap(uid);
        if (!(object instanceof ScreenModel))
          {
          return null;
          }
        return (ScreenModel) object;
        }
      catch (Exception ex)
        {
        Debug.exception(this, "getScreen", ex, true);
        return null;
        }
      }

    public Long getUID()
      {
      return uid;
      }

    public int compareTo(Object object)
      throws ClassCastException
      {
      if (object instanceof ScreenViewerList)
        {
        // This gives descending order by size. Comparing a list of 3 against one of 5 gives 5 - 3
        // = 2, so the 5-viewer list sorts first. Sizes are never negative, so the difference
        // cannot overflow.
        return ((ScreenViewerList)object).size() - size();
        }
      throw new ClassCastException(
        "ScreenViewerList cannot compare to: " +
          object.getClass().getName());
      }

    //*******************************************************************
    // Private Members
    //*******************************************************************

    Long uid;

    // The owning viewed screens object.
    private final ViewedScreens viewedScreens;
    }

  /** HashMap of linked lists -- one for each viewed screen */
  HashMap viewedByScreen = new HashMap();

  /** Viewer lists of all viewed screens, sorted by importance */
  LinkedList screensByImportance = new LinkedList();

  /** HashMap of sets -- one set of viewed screen uids for each client. */
  HashMap screensByClientId = new HashMap();

  /**
   * The context supplies the data model lock, the object manager used to resolve uids, and the
   * data exporter.
   */
  WhiteboardContext context;

  /** Space to accumulate listeners. */
  LinkedList viewedScreenListeners = new LinkedList();

  //**********************************************************************
  // Public Methods
  //**********************************************************************

  /**
    Create a new viewed screens object.
   *
   * @param context the context reference
   */
  public ViewedScreens(WhiteboardContext context)
    {
    this.context = context;
    }

  /** @return number of unique screens being viewed */
  public int getUniqueScreenCount()
    {
    return viewedByScreen.size();
    }

  /**
    @return number of clients viewing the given screen, -1 if screen is not
            being viewed.
   */
  public int screenViewerCount(Long screenUID)
    {
    // A list held in viewedByScreen is never empty, because removeOneScreen drops it at zero. So
    // -1 is the only "not viewed" answer.
    ScreenViewerList viewersList = (ScreenViewerList)
      viewedByScreen.get(screenUID);
    if (viewersList == null)
      {
      return -1;
      }
    return viewersList.size();
    }

  /**
    @return the list of screens in order of importance.
   */
  List getViewedScreens()
    {
    // This returns the live internal list, not a copy, so callers see each later re-sort and
    // removal.
    return screensByImportance;
    }

  /** @return true if the given screen is being viewed by any clients */
  public boolean isScreenViewed(Long screenUID)
    {
    if (screenUID == null)
      {
      return false;
      }
    return viewedByScreen.containsKey(screenUID);
    }

  /** @return true if the given screen is being viewed by the given client */
  public boolean isScreenViewedByClient(Long screenUID, Short clientId)
    {
    Set clientScreens = (Set) screensByClientId.get(clientId);
    return (clientScreens != null && clientScreens.contains(screenUID));
    }

  /**
    Update the viewed screen list with new viewing information, notify the
    listeners and invalidate the best screen of every screen involved.
   */
  public void processViewList(List viewlist)
    {
    // A set, so each screen touched by several viewings is invalidated only once in step 3.
    HashSet bestSet = new HashSet();

    // Step 1: push all updates into the object
    Iterator iter = viewlist.iterator();
    while (iter.hasNext())
      {
      Viewing viewing = (Viewing) iter.next();
      Short clientId = viewing.getClientId();
      Long joiningUID = viewing.getJoiningUID();
      Long leavingUID = viewing.getLeavingUID();

      // Departures
      if (leavingUID != null)
        {
        // For each viewing the departure is applied before the arrival. When both uids are the
        // same, the viewer count ends where it started.
        removeOneScreen(leavingUID, clientId);
        bestSet.add(leavingUID);
        }

      // Arrivals
      if (joiningUID != null)
        {
        addOneScreen(joiningUID, clientId);
        bestSet.add(joiningUID);
        }
      }

    // Step 2: re-sort the screens by importance
    synchronized (context.getDataModel())
      {
      // Sorting is skipped for 0 or 1 lists. It runs under the data model lock, like every change
      // to the lists.
      if (screensByImportance.size() > 1)
        {
        Collections.sort(screensByImportance);
        }
      }

    // Step 2.5: fire off events for the updates
    iter = viewlist.iterator();
    // Events are sent only after every update and the sort, so listeners see the final state.
    // There is one event per viewing, whether or not the update changed anything.
    while (iter.hasNext())
      {
      Viewing viewing = (Viewing) iter.next();
      Short clientId = viewing.getClientId();
      Long joiningUID = viewing.getJoiningUID();
      Long leavingUID = viewing.getLeavingUID();

      if (leavingUID != null)
        {
        // This is null when the leaving screen lost its last viewer and was dropped.
        ScreenViewerList viewersList = (ScreenViewerList)
          viewedByScreen.get(leavingUID);

        Iterator iter1 = viewedScreenListeners.iterator();
        while (iter1.hasNext())
          {
          ViewedScreensListener listener = (ViewedScreensListener)
            iter1.next();
          listener.onRemoveViewedScreensChange(
            leavingUID, viewersList, clientId);
          }
        }

      if (joiningUID != null)
        {
        ScreenViewerList viewersList = (ScreenViewerList)
          viewedByScreen.get(joiningUID);

        Iterator iter1 = viewedScreenListeners.iterator();
        while (iter1.hasNext())
          {
          ViewedScreensListener listener = (ViewedScreensListener)
            iter1.next();
          listener.onAddViewedScreensChange(
            joiningUID, viewersList, clientId);
          }
        }
      }

    // Step 3: reflect the new information in the global best screens list.
    iter = bestSet.iterator();
    while (iter.hasNext())
      {
      Long screenUID = (Long) iter.next();
      // Best screens are invalidated after listeners have been told about each change.
      context.getDataExporter().invalidateBestScreen(screenUID);
      }

    // A single general change notice follows all the per-viewing events.
    fireViewedChange();
    }

  /** @return an iterator over screen objects */
  public Iterator viewedScreenListIterator()
    {
    return new ScreenIterator(screensByImportance.iterator());
    }

  /**
    @return Set of uids of screens being viewed by the given client.
            Can return null if the client has no screens being viewed.
   */
  public Set getScreensForClient(Short clientId)
    {
    return (Set) screensByClientId.get(clientId);
    }

  /** @return true if viewed screens lists are empty */
  public boolean isEmpty()
    {
    // Empty client sets are always removed, so an empty map means no client is viewing anything.
    return screensByClientId.isEmpty();
    }

  /** This client is gone, update accordingly if we were being viewed. */
  public void removeViewer(Short clientId)
    {
    Set clientsSet = (Set) screensByClientId.get(clientId);
    if (clientsSet != null)
      {
      // The set is copied to an array because each removal edits this same set.
      Object[] screenUIDs = clientsSet.toArray();
      for (int i=0; i<screenUIDs.length; i++)
        {
        while (isScreenViewedByClient((Long) screenUIDs[i], clientId))
          {
          removeViewedScreen((Long) screenUIDs[i], clientId);
          }
        }
      }
    }

  /**
    This client is no longer viewing the screen.  Remove it from the screen
    viewers list.
   */
  public void removeViewedScreen(Long screenUID, Short clientId)
    {
    // Re-sorting and notification happen only when removeOneScreen reports a removal.
    boolean removed = removeOneScreen(screenUID, clientId);
    if (removed)
      {
      synchronized (context.getDataModel())
        {
        if (screensByImportance.size() > 1)
          {
          Collections.sort(screensByImportance);
          }
        }

      ScreenViewerList viewersList = (ScreenViewerList)
        viewedByScreen.get(screenUID);

      Iterator iter = viewedScreenListeners.iterator();
      while (iter.hasNext())
        {
        ViewedScreensListener listener = (ViewedScreensListener)
          iter.next();
        listener.onRemoveViewedScreensChange(
          screenUID, viewersList, clientId);
        }
      }
    }

  /**
   * Returns false for a null uid or a client with no screens. Otherwise it returns true, whether
   * or not screenUID was in the client's set.
   */
  private boolean removeOneScreen(Long screenUID, Short clientId)
    {
    if (screenUID == null)
      {
      return false;
      }

    // Make sure that this client is actually viewing this screenUID.
    Set clientsSet = (Set) screensByClientId.get(clientId);
    if (clientsSet == null)
      {
      return false;
      }

    // Remove the screen from the client's set.
    clientsSet.remove(screenUID);

    // Remove the entry if it is empty for the client.
    if (clientsSet.isEmpty())
      {
      screensByClientId.remove(clientId);
      }

    ScreenViewerList viewersList = (ScreenViewerList)
      viewedByScreen.get(screenUID);
    if (viewersList == null)
      {
      return true;
      }

    // We have a list of clientId's that is viewing this screen.  Remove
    // this given client from that list.
    synchronized (context.getDataModel())
      {
      // LinkedList.remove removes only the first occurrence of clientId.
      viewersList.remove(clientId);

      // If no one is viewing this screen any more, remove it.
      if (viewersList.isEmpty())
        {
        // This keeps the rule that viewedByScreen and screensByImportance hold only non-empty
        // lists.
        viewedByScreen.remove(screenUID);

        // Remove from the ordered list.
        screensByImportance.remove(viewersList);
        }
      }

    // Successfully removed this screenUID for the client.
    return true;
    }

  /**
    This client is now viewing the screen.  Add it to the screen viewers
    list.
   */
  public void addViewedScreen(Long screenUID, Short clientId)
    {
    // addOneScreen returns true for any non-null uid, so listeners hear every add, repeats
    // included.
    boolean added = addOneScreen(screenUID, clientId);
    if (added)
      {
      synchronized (context.getDataModel())
        {
        if (screensByImportance.size() > 1)
          {
          Collections.sort(screensByImportance);
          }
        }

      ScreenViewerList viewersList = (ScreenViewerList)
        viewedByScreen.get(screenUID);

      Iterator iter = viewedScreenListeners.iterator();
      while (iter.hasNext())
        {
        ViewedScreensListener listener = (ViewedScreensListener)
          iter.next();
        listener.onAddViewedScreensChange(screenUID, viewersList, clientId);
        }
      }
    }

  private boolean addOneScreen(Long screenUID, Short clientId)
    {
    if (screenUID == null)
      {
      return false;
      }

    // The client set, viewer map and ordered list are changed together under one lock.
    synchronized (context.getDataModel())
      {
      // Update the screen by client mapping first.
      Set clientsSet = (Set) screensByClientId.get(clientId);
      if (clientsSet == null)
        {
        clientsSet = new HashSet();
        screensByClientId.put(clientId, clientsSet);
        }
      clientsSet.add(screenUID);
      if (clientsSet.size() > 1)
        {
        }

      ScreenViewerList viewersList = (ScreenViewerList)
        viewedByScreen.get(screenUID);
      if (viewersList == null)
        {
        viewersList = new ScreenViewerList(this, screenUID);
        viewedByScreen.put(screenUID, viewersList);

        // The new list is appended at the end; callers re-sort afterwards to restore importance
        // order.
        screensByImportance.add(viewersList);
        }
      // The id is appended even if already present. A repeated add raises the viewer count twice,
      // while the client's set keeps the uid once.
      viewersList.add(clientId);
      }

    // Successfully added this screenUID for the clientId.
    return true;
    }

  /** Remove the given screen from all viewings of the screen. */
  public void removeScreen(Long screenUID)
    {
    ScreenViewerList viewersList = (ScreenViewerList)
      viewedByScreen.get(screenUID);
    if (viewersList != null)
      {
      // The ids are copied first because each removeViewedScreen call shrinks this list, and the
      // last one drops it from the map.
      Short[] clients = new Short[viewersList.size()];
      clients = (Short[]) viewersList.toArray(clients);

      for (int i=0; i<clients.length; i++)
        {
        removeViewedScreen(screenUID, clients[i]);
        }
      }
    }

  /** Reset the info back to an empty state. */
  public void clear()
    {
    // The keys are copied because removeScreen deletes map entries during the loop. Listeners are
    // notified for every removal.
    Long[] screenUIDs = new Long[viewedByScreen.size()];
    screenUIDs = (Long[])viewedByScreen.keySet().toArray(screenUIDs);

    for (int i=0; i<screenUIDs.length; i++)
      {
      removeScreen(screenUIDs[i]);
      }
    }

  /** Convert this object to a string represenation for debugging. */
  public String toString()
    {
    StringBuffer buf = new StringBuffer("\nViewedScreens: viewedByScreen:\n");

    // Also show the info from the main viewed section
    Iterator iter = viewedByScreen.values().iterator();
    while (iter.hasNext())
      {
      ScreenViewerList clientsList = (ScreenViewerList) iter.next();

      buf.append("  Screen: ");
      buf.append(WBUtils.objectName(clientsList.getUID(), context));
      buf.append(", viewed by: ");

      for (Iterator iter2 = clientsList.iterator(); iter2.hasNext();)
        {
        Short clientId = (Short) iter2.next();
        buf.append(clientId);

        if (iter2.hasNext())
          {
          buf.append(", ");
          }
        }
      buf.append("\n");
      }

    // Also show the info from the sorted list.
    buf.append(" screensByImportance:\n");
    iter = screensByImportance.iterator();
    while (iter.hasNext())
      {
      ScreenViewerList clientsList = (ScreenViewerList) iter.next();

      buf.append("  Screen: ");
      buf.append(WBUtils.objectName(clientsList.getUID(), context));
      buf.append(", viewed by: ");

      for (Iterator iter2 = clientsList.iterator(); iter2.hasNext();)
        {
        Short clientId = (Short) iter2.next();
        buf.append(clientId);

        if (iter2.hasNext())
          {
          buf.append(", ");
          }
        }
      buf.append("\n");
      }

    buf.append(" screensByClientId:\n");
    iter = screensByClientId.entrySet().iterator();
    while (iter.hasNext())
      {
      Map.Entry entry = (Map.Entry) iter.next();
      buf.append("  ClientId: ");
      buf.append(entry.getKey());
      buf.append(": ");
      buf.append(((Set)entry.getValue()).size());
      buf.append("\n");
      Iterator iter2 = ((Set)entry.getValue()).iterator();
      while (iter2.hasNext())
        {
        buf.append(WBUtils.objectName((Long) iter2.next(), context));
        if (iter2.hasNext())
          {
          buf.append("\n   ");
          }
        }
      buf.append("\n");
      }

    return buf.toString();
    }

  public void addViewedListener(ViewedScreensListener l)
    {
    // Adding is guarded by the list's lock, and a listener already present is not added again.
    synchronized (viewedScreenListeners)
      {
      if (!viewedScreenListeners.contains(l))
        {
        viewedScreenListeners.add(l);
        }
      }
    }

  public void removeViewedListener(ViewedScreensListener l)
    {
    synchronized (viewedScreenListeners)
      {
      viewedScreenListeners.remove(l);
      }
    }

  public void fireViewedChange()
    {
    synchronized (viewedScreenListeners)
      {
      // onViewedChange runs while the listener lock is held.
      Iterator iter = viewedScreenListeners.iterator();
      while (iter.hasNext())
        {
        ((ViewedScreensListener) iter.next()).onViewedChange();
        }
      }
    }
  }
