package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.MediaData;
import com.dormelio.groupware.whiteboard.dataModel.MediaEvent;
import com.dormelio.groupware.whiteboard.dataModel.MediaID;
import com.dormelio.groupware.whiteboard.dataModel.MediaItem;
import com.dormelio.groupware.whiteboard.dataModel.MediaListener;
import com.dormelio.groupware.whiteboard.dataModel.ObjectIDs;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.util.Debug;

import java.io.DataOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * <b>Title:</b> ParticipantData
 * &nbsp;&nbsp;&nbsp;<b>Description:</b> Container for the screens that need to
 * be sent to
 * a particular client. The container holds an instance of ScreenExportData for
 * each screen and a list of deleted UIDs that need to be sent to the client.
 */
public class ParticipantData implements MediaListener
   {
   private HashMap containersToSend = new HashMap();
   private HashMap screensWithData = new HashMap();
   private LinkedList newDeletionsList = new LinkedList();
   private LinkedList pendingDeletionsList = new LinkedList();
   private HashMap pendingProxies = new HashMap();
   private LinkedList pendingProxyReceipts = new LinkedList();
   private DataCodec dataCodec = null;
   private Short clientId = null;
   private short clientAddress = -Short.MAX_VALUE;
   ScreenModel lastBestScreen = null;
   
   private HashMap mediaByScreen = null;          // key = ScreenModel, value = List of MediaRefs
   private HashMap screenByMedia = null;          // key = mediaId, value = Set of ScreenModels
   private LinkedList mediaToMove = new LinkedList();
   private HashSet mediaToMoveSet = new HashSet();
   private HashMap mediaSent = new HashMap();     // key = mediaId, value = ref count
   private HashMap mediaBeingSent = new HashMap();// key = mediaId, value = ref count
   private ScreenModel screenWithMedia = null;
   
   private byte currentStatus = 5;
   private byte sentStatus = 5;
   private int statusState = 0;
   private long redStatusTime = 0;
   private long yellowStatusTime = 0;
   private HashSet itemsInTransit = new HashSet();
   private HashSet inTransitScreenUIDs = new HashSet();
   private boolean transitEntriesValid = false;
   private Runnable pulseEndTrigger;
   private int timerDepth = 0;
   private boolean viewedScreenWithMedia = false;
   private WhiteboardContext context = null;
   
   //~ Constructors *************************************************************
   
   /**
    * Creates a new ParticipantData class.
    *
    * @param    context            pointer to the current context
    * @param    screensToSend      The screens that need to be sent.
    * @param    toolsToSend        Top level tools that need to be sent.
    * @param    proxySet           The object IDs the client already holds as proxies.
    * @param    clientId           client identifier
    */
   public ParticipantData(WhiteboardContext context,  Collection screensToSend,
                  Collection toolsToSend, Collection proxySet, Short clientId)
   {
      this.context = context;
      // The given id is mapped through clientOfId, and every later status and screen lookup uses
      // the mapped value.
      this.clientId = context.getIDProcessor().clientOfId(clientId);
      pulseEndTrigger = new Runnable()
         {
         public void run()
         {
         // Raising timerDepth while the trigger runs stops getStatusFlags from scheduling it
         // again, which ends the pulse.
         timerDepth++;
         noteStatusChange();
         timerDepth--;
         }
         };
      initialize(screensToSend, toolsToSend, proxySet);
      // The media listener is registered after initialize. dispose removes it again.
      context.getMediaCache().addMediaListener(this);
   }
   
   /**
    * This is inverse initialization method; it subtracts the data that we
    * expect the client to have, leaving the data that still needs to be sent.
    *
    * @param    screensToSend      The screens that need to be sent.
    * @param    toolsToSend        Top level tools that need to be sent.
    * @param    proxySet           A set of the object UIDs to use as proxies on
    *                              the client.
    */
   public void initialize(Collection screensToSend, Collection toolsToSend, Collection proxySet)
   {
      try
      {
      Debug.lockEnter(this, "ParticipantData.toString", "DataModel", context.getDataModel());
      synchronized(context.getDataModel())
        {
        // During playback nothing is queued for the client.
        if (screensToSend != null && !context.isPlayback())
        {
            Iterator iter = screensToSend.iterator();
            while (iter.hasNext())
            {
                ScreenModel screen = (ScreenModel)iter.next();
                containersToSend.put(screen.getObjectID(), screen);
            }
        }
        // Containers are all queued first, so the proxy test below can see whether a tool's parent
        // will be sent anyway.
        if (toolsToSend != null && !context.isPlayback())
        {
            Iterator iter = toolsToSend.iterator();
            while (iter.hasNext())
            {
                AbstractToolModel tool = (AbstractToolModel)iter.next();
                if (tool.isContainer())
                {
                    containersToSend.put(tool.getObjectID(), tool);
                }
            }
            /*
             *  Place the tools into the proper ScreenExportData.
             */
            iter = toolsToSend.iterator();
            while (iter.hasNext())
            {
                AbstractToolModel tool = (AbstractToolModel)iter.next();
                /*
                 * If the tool's parent will be sent, no need to send a proxy.
                 */
                boolean sendProxy = !containersToSend.containsKey(tool.getParent().getObjectID()) && !proxySet.contains(
                        new ObjectIDs(tool.getObjectID(), tool.getRevision()));
                getScreenExportData(tool, true).addTool(tool, sendProxy);
            }
        }
      }
      } finally
        {
        Debug.lockLeave(this, "ParticipantData.toString", "DataModel", context.getDataModel());
        }
   }
   /**
    * This will mark all media on the current conference to be re-sent.
   *
   */
   public void clearMediaCounts()
   {
   try
        {
        Debug.lockEnter(this, "ParticipantData.toString", "DataModel", context.getDataModel());
        synchronized(context.getDataModel())
           {
           mediaBeingSent.clear();
           mediaSent.clear();
           }
        } finally
          {
          Debug.lockLeave(this, "ParticipantData.toString", "DataModel", context.getDataModel());
          }
   }
   /**
    * <p>
    * Connecting clients have an existing list of media items which should
    * be used in place of the cleared out sent map.
    * </p>
    * @param    mediaMap                the map of media already sent
    */
   public void initializeMedia(HashMap mediaMap)
   {
   // The caller's map is used as is, not copied, so later updates here also show up in it.
   mediaSent = mediaMap;
   mediaBeingSent.clear();
   }
   
   /**
    * Called when the client comes online. It is used to get the client
    * address for the clientId and to reset the status and transit data.
    */
   public void onLine()
   {
   try
        {
        Debug.lockEnter(this, "ParticipantData.toString", "DataModel", context.getDataModel());
        synchronized(context.getDataModel())
           {
           try
              {
              // If the lookup fails, the previous address is kept. Before any successful lookup
              // that is -32767.
              clientAddress = context.getIDProcessor().getClientAddress(clientId).shortValue();
              } catch(Exception e)
                {
                Debug.error(this, "onLine", "Unknown clientAddress: " + clientAddress + " for clientId: " + clientId);
                }
           context.getACLManager().reEvaluateAllTerms();
           invalidateLastBest(null);
           currentStatus = 5;
           sentStatus = 5;
           statusState = 0;
           yellowStatusTime = 0;
           redStatusTime = 0;
           // A pulse left over from the previous session is cancelled, so it cannot fire after the
           // status reset.
           if(pulseEndTrigger != null)
              {
              try
                 {
                 context.getTimedExecution().removeRunnable(pulseEndTrigger);
                 } catch(Exception ex)
                   {
                   ex.printStackTrace();
                   }
              }
           // Marked valid with empty sets, so no rebuild is done from items of the previous
           // session.
           transitEntriesValid = true;
           // Flush itemsInTransit
           inTransitScreenUIDs.clear();
           itemsInTransit.clear();
           // turn on the codec
           if(getDataCodec() != null)
              {
              getDataCodec().onLine(true);
              }
           }
        } finally
          {
          Debug.lockLeave(this, "ParticipantData.toString", "DataModel", context.getDataModel());
          }
   
   }
   
   /**
    * Called when the client goes offline. It flushes itemData and stops the
    * dataCodec.
    */
   public void offLine()
   {
   synchronized(context.getDataModel())
      {
      if(getDataCodec() != null)
         {
         getDataCodec().onLine(false);
         }
      // mediaSent is deliberately kept across offLine, while in-flight media, proxies and all
      // other queues are cleared.
      pendingDeletionsList.clear();
      newDeletionsList.clear();
      containersToSend.clear();
      screensWithData.clear();
      pendingProxies.clear();
      pendingProxyReceipts.clear();
      mediaToMove.clear();
      mediaToMoveSet.clear();
      mediaBeingSent.clear();
      if(screenByMedia != null)
         {
         screenByMedia.clear();
         screenByMedia = null;
         mediaByScreen.clear();
         mediaByScreen = null;
         }
      invalidateLastBest(null);
      transitEntriesValid = true;
      inTransitScreenUIDs.clear();
      itemsInTransit.clear();
      }
   
   }
   
   /**
    * @return true if the client is online
    */
   public boolean isOnline()
   {
   return getDataCodec() != null && getDataCodec().isOnline();
   }
   
   /**
    * Adds a delete to the removal list and removes the item from anywhere
    * else it might exist.
    *
    * @param    node                the WBNode to be removed from this client
    * @param    supressDelete       set to true if this delete should not be sent
    */
   public void addDeletion(WBNode node, boolean supressDelete)
   {
   synchronized(context.getDataModel())
      {
      removeItem(node);
      // don't bother with creating a deletion UID for noDelete cases
      if((!(node instanceof GroupToolModel))
         && !supressDelete && !clientId.equals(node.getOriginator()))
         {
         // if offline then just clear the deletion list
         if(!isOnline())
            {
            newDeletionsList.clear();
            } else
              {
              try
                 {
                 newDeletionsList.add(new DeleteUID(node, context));
                 } catch(Exception ex)
                   {
                   Debug.exception(this, "addDeletion", ex, true, "adding deletion for: " + node);
                   }
              }
         noteStatusChange();
         }
      }
   
   }
   
   /**
    * Add a proxy receipt to the list for this screen.
    *
    * @param    proxyReceipt        The proxy receipt data object.
    */
   public void addProxyReceipt(ProxyReceipt proxyReceipt)
   {
   synchronized(context.getDataModel())
      {
      pendingProxyReceipts.add(proxyReceipt);
      dataCodec.doWork();
      }
   
   }
   
   /**
    * This is an unconditional add
    * @param    mediaID        the mediaId to add
    * @param    initialRefCount the ref count to use if the media is not known yet
    */
   public void addToMediaSent(MediaID mediaID, RefCount initialRefCount)
   {
   synchronized(context.getDataModel())
      {
      // An existing count is raised in whichever map holds it, and the entry stays in that map. A
      // new entry always goes into mediaSent, starting from initialRefCount when one is given.
      RefCount refCount = (RefCount)mediaBeingSent.get(mediaID);
      if(refCount == null)
         {
         refCount = (RefCount)mediaSent.get(mediaID);
         }
      if(refCount == null)
         {
         if(initialRefCount != null)
            {
            refCount = initialRefCount;
            } else
              {
              refCount = new RefCount();
              }
         mediaSent.put(mediaID, refCount);
         } else
           {
           refCount.increment();
           }
      }
   
   }
   
   /**
    * Add a media item to the list that needs to be sent and associate it
    * with the screen on which it was found.
    *
    * @param    screen             The screen on which the media item was found.
    * @param    mediaData          The media data object.
    */
   public void addMedia(ScreenModel screen, MediaData mediaData)
   {
   synchronized(context.getDataModel())
      {
      // Media the client already has only gains a reference count and is never queued again.
      RefCount refCount = (RefCount)mediaSent.get(mediaData.getMediaID());
      if(refCount != null)
         {
         refCount.increment();
         return;
         }
      MediaID mediaID = mediaData.getMediaID();
      // check if we've already added this
      refCount = (RefCount)mediaBeingSent.get(mediaID);
      if(refCount == null)
         {
         refCount = new RefCount();
         mediaBeingSent.put(mediaID, refCount);
         } else
           {
           refCount.increment();
           }
      // create the map of screens and media
      if(screenByMedia == null)
         {
         screenByMedia = new HashMap();
         }
      if(mediaByScreen == null)
         {
         mediaByScreen = new HashMap();
         }
      // create the set of screens for this media
      HashSet screens = (HashSet)screenByMedia.get(mediaID);
      if(screens == null)
         {
         screens = new HashSet();
         screenByMedia.put(mediaID, screens);
         }
      screens.add(screen);
      // create the forward map
      LinkedList mediaList = (LinkedList)mediaByScreen.get(screen);
      if(mediaList == null)
         {
         mediaList = new LinkedList();
         mediaByScreen.put(screen, mediaList);
         }
      // MediaRef equality is by media ID, so the same media appears once per screen list and once
      // in mediaToMove.
      MediaRef ref = new MediaRef(context, mediaID);
      if(!mediaList.contains(ref))
         {
         mediaList.add(ref);
         }
      // Both lists are kept ordered by weightedLength, so getBestItem can simply take the first
      // entry.
      Collections.sort(mediaList);
      // create the mediaToMove list if needed
      if(!mediaToMoveSet.contains(ref))
         {
         mediaToMove.add(ref);
         mediaToMoveSet.add(ref);
         Collections.sort(mediaToMove);
         }
      // Forces getBestItem to choose the media screen again, now that the lists have changed.
      screenWithMedia = null;
      }
   // endsync
   
   }
   
   /**
    * Remove the MediaID from the being sent list.
    *
    * @param    mediaData       The mediaData corresponding to the received
    *                           media.
    */
   public void mediaReceived(MediaData mediaData)
   {
   synchronized(context.getDataModel())
      {
      MediaID mediaID = mediaData.getMediaID();
      mediaReceived(mediaID, false, false);
      }
   
   }
   
   /**
    * <p>
    * This forces the Client to show that he knows about the supplied MEdiaiD
    * </p>
    * <p>
    * It will assume a MediaRefCount equal to 0 and will have to be flushed
    * once after the REALLY correct MediaRefCount is received or added.
    * </p>
    * @param    mediaID        the MedaId of the media in question
   * @param    forceSent        Force the mediaId to be on the sent list.
   * @param    zeroRefCount     If the media is being sent then set the
   *                           ref count to zero, it will get counted by
   *                           the flush.
    */
   public void mediaReceived(MediaID mediaID, boolean forceSent, boolean zeroRefCount)
   {
   int count = 0;
   synchronized(context.getDataModel())
      {
      // The in-flight count moves into mediaSent. With forceSent the count is replaced: by the
      // media cache's count, or by 0 when zeroRefCount is set. That count must later be corrected
      // with flushMediaSent.
      RefCount refCount = (RefCount)mediaBeingSent.remove(mediaID);
      if(refCount != null || forceSent)
         {
         if(forceSent)
            {
            if(!zeroRefCount)
               {
               /**
                * correct the refCount.
                * NOTE: to be correct the clients total count must be
                * flushed ( flushMediaSent(mediaID) ) once afterwards
                * for each time it is known to have been received.
                **/
               count = context.getMediaCache().getRefCount(mediaID);
               }
            refCount = new RefCount(count);
            }
         RefCount oldRefCount;
         // A leftover entry in mediaSent is reported as an error only for ordinary receipts.
         // Forced ones are expected to overwrite it.
         if((oldRefCount = (RefCount)mediaSent.put(mediaID, refCount)) != null && !forceSent)
            {
            Debug.error(this, "mediaReceived", "clientId: " + clientId + ", calls mediaReceived when mediaSent has ref: "
               + refCount);
            }
         }
      }
   //endsync
   
   }
   
   /**
    * Remove the media from the map.
    *
    * @param    mediaData       the mediaData to remove
    *
    * @return   whether or not the media was removed
    */
   public boolean removeMedia(MediaData mediaData)
   {
   boolean result = false;
   
   // This null check runs before the lock is taken. Once no media is tracked, false is returned at
   // once.
   if(screenByMedia == null)
      {
      return false;
      }
   synchronized(context.getDataModel())
      {
      MediaID mediaID = mediaData.getMediaID();
      MediaRef mediaRef = new MediaRef(context, mediaID);
      if(mediaRef.item == null)
         {
         return false;
         }
      // get it out of the forward map
      HashSet screens = (HashSet)screenByMedia.get(mediaID);
      if(screens == null)
         {
         return false;
         }
      result = screenByMedia.remove(mediaID) != null;
      // update all screens carrying this media
      Iterator iter = screens.iterator();
      try
        {
        while(iter.hasNext())
           {
           ScreenModel screen = (ScreenModel)iter.next();
           LinkedList mediaList = (LinkedList)mediaByScreen.get(screen);
           if(mediaList != null)
              {
              result |= mediaList.remove(mediaRef);
              // A screen with no media left is dropped from mediaByScreen. Screens still holding
              // other media keep their list.
              if(mediaList.isEmpty())
                 {
                 mediaList = null;
                 if(mediaByScreen.remove(screen) == null)
                    {
                    Debug.message(this, "removeMedia", "screen not removed from mediaByScreen: " + screen);
                    } else
                      {
                      result = true;
                      }
                 }
              // else two screens might carry the same media reference
              }
           }
        } catch(Exception e)
          {
          Debug.exception(this, "removeMedia", e, true, "removing: " + mediaData);
          }
      result |= mediaToMove.remove(mediaRef);
      mediaToMoveSet.remove(mediaRef);
      // The map is set to null when it empties. addMedia recreates it, and the early return above
      // relies on it being null.
      if(screenByMedia.isEmpty())
         {
         screenByMedia = null;
         }
      if(mediaByScreen == null)
         {
         mediaByScreen = null;
         }
      }
   return result;
   // endsync
   
   }
   
   /**
    * This method receives the media items that were being cached and
    * moved due to clients loading data.
    *
    * @param    event           The media event denoting the type of event
    *                           that occurred.
    *
    * @return   Always return false.
    */
   public boolean onMedia(MediaEvent event)
   {
   synchronized(context.getDataModel())
      {
      // For event type 2 the media is forgotten in every map, so it would be queued again in full
      // if it were added again.
      if(event.getEventType() == 2)
         {
         MediaData mediaData = event.getMediaItem().getMediaData();
         removeMedia(mediaData);
         mediaBeingSent.remove(mediaData.getMediaID());
         mediaSent.remove(mediaData.getMediaID());
         }
      }
   // Always returns false, whatever the event.
   return false;
   
   }
   
   /**
    * Always returns null.
    *
    * @return   null
    */
   public ScreenModel getMediaScreen()
   {
   return null;
   
   }
   
   /**
    * Decrement the ref count of the media and drop it once the count
    * runs out.
    *
    * @param    mediaID   the id of the media
    */
   void flushMediaSent(MediaID mediaID)
   {
   synchronized(context.getDataModel())
      {
      // look in mediaSent first
      RefCount refCount = (RefCount)mediaSent.get(mediaID);
      if(refCount != null)
         {
         if(refCount.decrement())
            {
            if(mediaSent.remove(mediaID) == null)
               {
               Debug.message(this, "flushMediaSent", "mediaId not removed from mediaSent: " + mediaID);
               }
            }
         return;
         }
      // now look in mediaBeingSent.
      refCount = (RefCount)mediaBeingSent.get(mediaID);
      if(refCount != null)
         {
         if(refCount.decrement())
            {
            if(mediaBeingSent.remove(mediaID) == null)
               {
               Debug.message(this, "flushMediaSent", "mediaId not removed from mediaSent: " + mediaID);
               }
            }
         }
      }
   
   }
   
   /**
    * Get the screens for a mediaID.
    *
    * @param    mediaID       mediaID of the media to look for
    *
    * @return   A set of screens.
    */
   public HashSet getScreensForMedia(MediaID mediaID)
   {
   synchronized(context.getDataModel())
      {
      if(mediaID == null || screenByMedia == null)
         {
         return null;
         }
      return (HashSet)screenByMedia.get(mediaID);
      }
   
   }
   
   /**
    * Return true if no screens are currently in transit.
    *
    * @return   transit data empty status
    */
   public boolean transitDataIsEmpty()
   {
   synchronized(context.getDataModel())
      {
      return inTransitScreenUIDs.isEmpty();
      }
   
   }
   
   /**
    * Get the current status bits.
    *
    * @return   the current status bit flags
    */
   public byte getCurrentStatus()
   {
   return currentStatus;
   
   }
   
   /**
    * Get the last status bits sent.
    *
    * @return   the last sent status bit flags
    */
   public byte getSentStatus()
   {
   return sentStatus;
   
   }
   
   /**
    * Set the last status bits sent.
    *
    * @param    sentStatus        the last sent status bit flags
    */
   public void setSentStatus(byte sentStatus)
   {
   this.sentStatus = sentStatus;
   }
   /**
    * Refresh the current status from this client's participant data.
    *
    */
   public void updateCurrentStatus()
   {
   currentStatus = getStatusFlags(clientId);
   }
   
   /**
    * Reset the sent status and refresh the current status.
    *
    */
   public void clearStatus()
   {
   sentStatus = 5;
   updateCurrentStatus();
   }
   /**
    * The State of the status bits, where in the pulse are they? OFF? ON?
    * @return    the state of the status bits
    */
   public int getStatusState()
   {
   return statusState;
   }
   
   /**
    * @param    statusState        the new status state
    */
   public void setStatusState(int statusState)
   {
   this.statusState = statusState;
   }
   
   /**
    * Check for completion of the first phase of the export, sending
    * the proxies.
    *
    * @return   true if proxies have been sent.
    */
   public boolean proxiesComplete()
   {
   // Returns true immediately when there are no proxies or receipts, without taking the lock.
   if(pendingProxies.isEmpty() && pendingProxyReceipts.isEmpty())
      {
      return true;
      }
   // Guards against spinning forever. After 1000 passes all pending proxies are dropped, which
   // empties pendingProxies and ends the outer loop.
   int loopLimit = 0;
   ProxyTransfer proxyTransfer = null;
   synchronized(context.getDataModel())
      {
      while(!pendingProxies.isEmpty())
         {
         if(++loopLimit > 1000)
            {
            Debug.message(this, "ProxiesComplete", "ParticipantData.proxiesComplete: loop limit");
            loopLimit = 0;
            Debug.log(this, "proxiesComplete", toString());
            pendingProxies.clear();
            }
         // Works on a snapshot because entries are removed from pendingProxies inside this loop.
         Object[] sExports = pendingProxies.values().toArray();
         for(int sIndex = 0; sIndex < sExports.length; sIndex++)
            {
            ScreenExportData sExport = (ScreenExportData)sExports[sIndex];
            if(!sExport.getScreenProxies().isEmpty())
               {
               Iterator screenIter = sExport.getScreen().iterateScreens();
               while(screenIter.hasNext())
                  {
                  WBNode proxyScreen = (WBNode)screenIter.next();
                  Integer nodeIndex = sExport.getScreenProxyIndex(proxyScreen);
                  // A node listed as a screen proxy is sent with its current index in its parent,
                  // not the stored value. Nodes not listed are skipped.
                  if(nodeIndex != null)
                     {
                     nodeIndex = new Integer(proxyScreen.getIndex());
                     }
                  if(nodeIndex != null)
                     {
                     if(proxyTransfer == null)
                        {
                        proxyTransfer = new ProxyTransfer(context);
                        }
                     proxyTransfer.addScreen(proxyScreen, nodeIndex);
                     if(sExport.getScreenProxies().remove(proxyScreen) == null)
                        {
                        Debug.message(this, "ProxiesComplete",
                           "ParticipantData.proxiesComplete did not contain screen proxy: " + proxyScreen);
                        }
                     }
                  }
               }
            if(!sExport.getToolProxies().isEmpty())
               {
               Iterator toolIter = sExport.getScreen().iterateTools();
               while(toolIter.hasNext() && !sExport.getToolProxies().isEmpty())
                  {
                  WBNode proxyTool = (WBNode)toolIter.next();
                  // This first pass only handles tools directly on a screen. Tools inside groups
                  // are left for the pass below.
                  if(proxyTool.getParent() instanceof ScreenModel)
                     {
                     Integer nodeIndex = sExport.getToolProxyIndex(proxyTool);
                     if(nodeIndex != null)
                        {
                        nodeIndex = new Integer(proxyTool.getIndex());
                        }
                     if(nodeIndex != null)
                        {
                        if(proxyTransfer == null)
                           {
                           proxyTransfer = new ProxyTransfer(context);
                           }
                        proxyTransfer.addTool(proxyTool, nodeIndex);
                        if(sExport.getToolProxies().remove(proxyTool.getObjectID()) == null)
                           {
                           Debug.message(this, "ProxiesComplete",
                              "ParticipantData.proxiesComplete did not contain tool proxy: " + proxyTool);
                           }
                        }
                     }
                  }
               Object[] toolProxies = sExport.getToolProxies().keySet().toArray();
               for(int index = 0; index < toolProxies.length; index++)
                  {
                  try
                    {
                    // Remaining proxies are tools nested in groups. If the group container has
                    // been sent, every listed tool in that group goes out together. Otherwise they
                    // are dropped from the list and arrive with the group.
                    WBNode tool = (WBNode)context.getObjectManager().getObjectFromMap((Long)toolProxies[index]);
                    if(tool.getParent() instanceof GroupToolModel)
                       {
                       GroupToolModel groupTool = (GroupToolModel)tool.getParent();
                       if(isContainerSent(tool))
                          {
                          Iterator groupIter = groupTool.iterateTools();
                          while(groupIter.hasNext())
                             {
                             WBNode proxyTool = (WBNode)groupIter.next();
                             Integer nodeIndex = sExport.getToolProxyIndex(proxyTool);
                             if(nodeIndex != null)
                                {
                                nodeIndex = new Integer(proxyTool.getIndex());
                                }
                             if(nodeIndex != null)
                                {
                                if(proxyTransfer == null)
                                   {
                                   proxyTransfer = new ProxyTransfer(context);
                                   }
                                proxyTransfer.addTool(proxyTool, nodeIndex);
                                if(sExport.getToolProxies().remove(proxyTool.getObjectID()) == null)
                                   {
                                   Debug.message(this, "ProxiesComplete",
                                      "ParticipantData.proxiesComplete did not contain group proxy: " + proxyTool);
                                   }
                                }
                             }
                          }
                       sExport.getToolProxies().remove(tool.getObjectID());
                       }
                    } catch(Exception ex)
                      {
                      Debug.exception(this, "proxiesComplete", ex, true);
                      // A proxy that throws is still removed, so one bad entry cannot keep the
                      // screen pending.
                      if(sExport.getToolProxies().remove(toolProxies[index]) == null)
                         {
                         Debug.message(this, "proxiesComplete", "tool not removed from toolProxies: "
                            + toolProxies[index]);
                         }
                      }
                  }
               }
               if(!sExport.getScreenProxies().isEmpty())
                  {
                  Debug.message(this, "ProxiesComplete", "ScreenProxies is not empty");
                  }
               if(!sExport.getToolProxies().isEmpty())
                  {
                  Debug.message(this, "ProxiesComplete", "ToolProxies is not empty");
                  }
               if(pendingProxies.remove(sExport.getScreen()) == null)
                  {
                  Debug.message(this, "proxiesComplete", "screen not removed from pendingProxies: "
                     + sExport.getScreen());
                  }
            if(proxyTransfer != null)
               {
               // The second argument is true only when this was the last pending proxy screen, so
               // the final transfer is flagged as the end of the batch.
               dataCodec.forceItemData(proxyTransfer, pendingProxies.isEmpty());
               proxyTransfer = null;
               }
            sExport.cleanExportData();
            }
         }
      // Receipts go out in arrival order. Only the last one is flagged as the end of the batch.
      while(!pendingProxyReceipts.isEmpty())
         {
         ProxyReceipt proxyReceipt = (ProxyReceipt)pendingProxyReceipts.removeFirst();
         dataCodec.forceItemData(proxyReceipt, pendingProxyReceipts.isEmpty());
         }
      } // endsync
   return true;
   
   }
   
   /**
    * Check for completion of the second phase of the export, sending
    * the deletions.
    *
   * @param    dataBlock       dataBlock to be loaded with the deletions
    *
    * @return   true if deletions have been sent.
    */
   public boolean deletionsComplete(DataBlock dataBlock)
   {
   synchronized(context.getDataModel())
      {
      if(newDeletionsList.isEmpty())
         {
         noteStatusChange();
         return true;
         }
      short entryCount = 0;
      // Nothing is written unless there is room for the header plus at least some entries.
      // Returning false here leaves every deletion queued for the next block.
      if(dataBlock.isFull(20))
         {
         return false;
         }
      DataBlock.DataBlockEntry entry = dataBlock.getDataBlockEntry();
      // Each block entry starts with the marker -32767, followed by a count that is patched in
      // once it is known. Each deletion then adds a short client id plus an int sequence, 6 bytes
      // in all, decoded from the UID.
      entry.putShort((short)-32767);
      int countIndex = entry.putShort(entryCount);
      Iterator iter = newDeletionsList.iterator();
      // The loop stops as soon as the block cannot take another entry. Deletions that did not fit
      // stay in newDeletionsList for the next call.
      while(iter.hasNext() && !dataBlock.isFull(8))
         {
         // clientId + objectUID
         DeleteUID dUID = (DeleteUID)iter.next();
         entry.putShort(ObjectUID.decodeClientId(dUID.getUID().longValue()));
         entry.putInt(ObjectUID.decodeSequence(dUID.getUID().longValue()));
         entryCount++;
         iter.remove();
         // Sent deletions wait in pendingDeletionsList until acknowledgeDeletion sees their UID
         // and revision. ressurectDeletions moves them back to be sent again.
         pendingDeletionsList.add(dUID);
         }
      // Overwrites the zero placeholder written at countIndex with the real number of entries.
      entry.putShort(entryCount, countIndex);
      // return true if we didn't send anything this time
      return entryCount == 0;
      }
   
   }
   
   /**
    * Tell the client to delete all items on this list.
    *
    * @param    ostr            The ostr that has been connected to this client.
    */
   public void sendDeletions(WBOutputStream ostr)
   {
   synchronized(context.getDataModel())
      {
      try
        {
        // Unacknowledged deletions are queued again before writing, so this batch repeats them.
        // The count written first always equals the number of entries that follow.
        ressurectDeletions();
        ostr.writeShort(newDeletionsList.size());
        Iterator iter = newDeletionsList.iterator();
        while(iter.hasNext())
           {
           DeleteUID dUID = (DeleteUID)iter.next();
           dUID.objectToStream(ostr);
           iter.remove();
           pendingDeletionsList.add(dUID);
           }
        newDeletionsList.clear();
        } catch(Exception e)
          {
          Debug.exception(this, "sendDeltions", e, true);
          }
      }
   
   }
   
   /**
    * <p>
    * This method is useful when a to be deleted item is not contained
    * within the the players known screens which means that the client
    * will not need to disconnect its dataCodec.
    * </p>
    * @param    ostr            The ostr that has been connected to this client.
    */
   public static void sendEmptyDeletions(DataOutputStream ostr)
   {
   try
     {
     // A zero count is a complete empty deletion list, read back by receiveEmptyDeletions or
     // receiveDeletions.
     ostr.writeShort(0);
     } catch(Exception ex)
       {
       // The class object is looked up once and cached in participantDataClass for later logging
       // from static methods.
       Debug.exception(participantDataClass == null ? participantDataClass =
          classForName("com.dormelio.groupware.whiteboard.conference.ParticipantData") : participantDataClass,
          "sendEmptyDeletions", ex, true);
       }
   
   }
   
   /**
    * Receive the notification of deletion throughout the newwork.
    *
    * @param    istr            The stream from which to read data.
   * @param    process         whether or not to really process the deletes
    */
   public void receiveDeletions(WBInputStream istr, boolean process)
   {
   DeleteUID dUID = null;
   synchronized(context.getDataModel())
      {
      // Codecs stay blocked while nodes are removed and are unblocked in the finally, even if
      // reading fails part way.
      context.getDataExporter().blockCodecs();
      try
        {
        short deleteCount = WBUtils.readShort(istr, "ParticipantData.receiveDeletions reads delete count address("
           + clientAddress() + ")");
        // Every entry is read even when process is false, so the stream stays aligned for the data
        // that follows.
        for(int i = 0; i < deleteCount; i++)
           {
           dUID = new DeleteUID(istr);
           if(process)
              {
              Long uid = dUID.getUID();
              WBNode node = (WBNode)context.getObjectManager().getObjectFromMap(uid);
              if(node != null)
                 {
                 node.setNodeReparenting(false);
                 // Setting the originator to the sending client means addDeletion, reached through
                 // node removal, will not echo this deletion back to that client.
                 node.setOriginator(istr.getOriginatorId());
                    
                 // Screen roots are removed through the data model as a whole screen group. Other
                 // nodes are detached from their parent only when they have a board parent.
                 if(node instanceof ScreenRoot)
                    {
                    context.getDataModel().removeScreenGroup((ScreenRoot)node);
                    } else if(node.getBoardParent() != null)
                       {
                       node.getParent().remove(node);
                       } else
                         {
                         Debug.message(this, "receiveDeletions", "node: " + WBUtils.objectName(node) + ", with null boardParent.");
                         }
                 node.delete();
                 }
              }
           }
           // acknowledge the last deletion read
           if(deleteCount > 0)
              {
              context.getDataProcessor().sendDirective((byte)5,
                 new AcknowledgeDeletion(context, dUID.getUID(), dUID.getRevision()), istr.getCde().getSourceAddress());
              }
        } catch(Exception e)
          {
          Debug.exception(this, "receiveDeletions", e, true);
          } finally
            {
            context.getDataExporter().unblockCodecs();
            }
        } // endsync
   
   }
   
   /**
    * Receive the notification of deletion from a conversation through
    * the network.
    *
    * @param    istr            The stream from which to read data.
   * @param    process          whether or not to really process the deletes
    */
   public static void receiveEmptyDeletions(WBInputStream istr, boolean process)
   {
   DeleteUID dUID = null;
   try
     {
     short deleteCount = WBUtils.readShort(istr, "ParticipantData.receiveEmptyDeletions reads delete count");
     // Entries are read and discarded only to consume the stream. The last one is still
     // acknowledged so the sender can clear its pending list.
     for(int i = 0; i < deleteCount; i++)
        {
        dUID = new DeleteUID(istr);
        }
     if(deleteCount > 0)
        {
        // acknowledge the last deletion read
        istr.getContext().getDataProcessor().sendDirective((byte)5,
           new AcknowledgeDeletion(istr.getContext(), dUID.getUID(), dUID.getRevision()), istr.getCde().getSourceAddress());
        }
     } catch(Exception ex)
       {
       Debug.exception(participantDataClass == null ? participantDataClass =
          classForName("com.dormelio.groupware.whiteboard.conference.ParticipantData") : participantDataClass,
          "receiveEmptyDeletions", ex, true);
       }
   
   }
   
   /**
    * Receive the notification of deletion from archive through the network.
    *
    * @param    istr            The stream from which to read data.
    * @param    buf             The buffer that receives the description.
    */
   public static void receiveDeletionsString(WBInputStream istr, StringBuffer buf)
   {
   try
     {
     short deleteCount = WBUtils.readShort(istr, "ParticipantData.receiveDeletions reads delete count");
     for(int i = 0; i < deleteCount; i++)
        {
        DeleteUID dUID = new DeleteUID(istr);
        Long uid = dUID.getUID();
        WBNode node = (WBNode)istr.getContext().getObjectManager().getObjectFromMap(uid);
        buf.append("\n  Delete: Rev: " + dUID.getRevision() + ", " + WBUtils.objectName(uid, istr.getContext()));
        }
     } catch(Exception ex)
       {
       Debug.exception(participantDataClass == null ? participantDataClass =
          classForName("com.dormelio.groupware.whiteboard.conference.ParticipantData") : participantDataClass,
          "receiveDeletionsString", ex, true);
       }
   
   }
   
   /**
    * Remove the pending deletions up to and including the acknowledged UID.
    *
    * @param    uid             The objectUID to be removed
    * @param    revision        The revision of the acknowledged deletion
    *
    */
   public void acknowledgeDeletion(Long uid, short revision)
   {
   synchronized(context.getDataModel())
      {
      // Everything up to and including the matching entry is dropped, since only the last deletion
      // of a batch is acknowledged. If no entry matches, the whole pending list is emptied.
      Iterator iter = pendingDeletionsList.iterator();
      while(iter.hasNext())
         {
         DeleteUID dUID = (DeleteUID)iter.next();
         // participantData presumes that while the delete is pending, any revisions 
         // to the UID will be suppressed.  Hence, the revision numbers should always match.
         iter.remove();
         if(dUID.getUID().longValue() == uid.longValue() && dUID.revision == revision)
            {
            break;
            }
         }
      }
   
   }
   
   /**
    * When we don't get the ack, back up one and do it again, since the client
    * has already processed this deletion directive one time.
    *
    * dUID can be more than one, because previous retries of delete
    * directives may have already been processed, and therefore queued up more
    * acks.
    */
   public void ressurectDeletions()
   {
   synchronized(context.getDataModel())
      {
      if(pendingDeletionsList.isEmpty())
         {
         return;
         }
      // Pending deletions are appended after any new ones, so the client may receive deletions it
      // has already processed.
      Iterator iter = pendingDeletionsList.iterator();
      while(iter.hasNext())
         {
         DeleteUID dUID = (DeleteUID)iter.next();
         newDeletionsList.add(dUID);
         }
      pendingDeletionsList.clear();
      }
   
   }
   
   /**
    * Get the dataCodec associated with this participant.
    *
    * @return   the client data codec
    */
   public DataCodec getDataCodec()
   {
   // The codec is created on first use. isOnline and offLine therefore create it if it does not
   // exist yet.
   if(dataCodec == null)
      {
      dataCodec = new DataCodec(this, context);
      }
   return dataCodec;
   
   }
   
   /**
    * The clientAddress of this participant.
    *
    * @return   the client Address
    */
   public short getClientAddress()
   {
   return clientAddress;
   
   }
   
   /**
    * The clientId of this participant.
    *
    * @return   clientId
    */
   public Short getClientId()
   {
   return clientId;
   
   }
   
   /**
    * Compute the status bit flags for the given client, scheduling the
    * pulse end trigger while a pulse is active.
    *
    * @param    clientId        the client in question
    *
    * @return   the status bit flags
    */
   public byte getStatusFlags(Short clientId)
   {
   // Status bits are built up from 5, which is bits 1 and 4. Bit 1 is always set further down. Bit
   // 4 is set for every screen the client is viewing, and bit 8 when one of those screens is in
   // transit. The reset value 5 in onLine and clearStatus matches this starting value.
   byte result = 5;
   ScreenModel currentScreen = null;
   boolean addRunnable = false;
   
   synchronized(context.getDataModel())
      {
      Set screenUIDSet = context.getDataExporter().getViewedScreens().getScreensForClient(clientId);
      if(screenUIDSet != null)
      {
      Iterator screenUIDListIterator = screenUIDSet.iterator();
      while(screenUIDListIterator.hasNext())
         {
         Long currentScreenUID = (Long)screenUIDListIterator.next();
         result |= 4;
         try
         {
         currentScreen = (ScreenModel)context.getObjectManager().getObjectFromMap(currentScreenUID);
         if(currentScreen != null && currentScreen instanceof ScreenRoot)
            {
            currentScreen = ((ScreenRoot)currentScreen).getScreenDelegate();
            }
         if(isScreenInTransit(currentScreen))
            {
            result |= 8;
            // A transit hit pushes the red deadline 250 ms ahead. The 4|8 bits then stay lit for
            // at least that long after the transit ends, so short transfers still show on the
            // status.
            redStatusTime = System.currentTimeMillis() + 250L;
            }
         } catch(Exception ex)
           {
           }
         }
      }
      // timerDepth is non-zero only while pulseEndTrigger runs. On that pass the red and yellow
      // deadlines are ignored and no new trigger is scheduled, which is how a pulse ends instead
      // of re-arming itself forever.
      if(System.currentTimeMillis() < redStatusTime && timerDepth == 0)
         {
         result |= 0xc;
         addRunnable = true;
         }
      result |= 1;
      // Bit 2 is set while anything is still in transit, deletions are queued, or hasMoreWork
      // reports pending containers, screens, media or proxy receipts.
      if(!(transitDataIsEmpty() && newDeletionsList.isEmpty()) || hasMoreWork())
         {
         result |= 2;
         // 3 adds bit 1, which is already set, so in effect this repeats bit 2.
         if(transitDataIsEmpty() || hasMoreWork() || !newDeletionsList.isEmpty())
            {
            result |= 3;
            }
         // Pending work keeps the yellow bits (1|2) lit for another 250 ms after the work clears.
         yellowStatusTime = System.currentTimeMillis() + 250L;
         }
      if(System.currentTimeMillis() < yellowStatusTime && timerDepth == 0)
         {
         result |= 3;
         addRunnable = true;
         }
      if(addRunnable)
         {
         // The trigger fires 500 ms after the later deadline. For example, a transit seen at time
         // t gives a red deadline of t+250 and a trigger at t+750. By then both deadlines have
         // passed and the recomputed flags drop the pulse bits.
         long fireTime = 500L;
         if(yellowStatusTime > redStatusTime)
            {
            fireTime += yellowStatusTime;
            } else
              {
              fireTime += redStatusTime;
              }
         // pulseEndTrigger is passed twice. onLine removes it by the same object, so the same
         // Runnable instance must be used here and there.
         context.getTimedExecution().addRunnable(new Date(fireTime), pulseEndTrigger, pulseEndTrigger);
         }
      return result;
      }
   }
   
   /**
    * Add this item to the transit list for status determination.
    *
    * @param    item        the item added to transit
    */
   public void noteDataInTransit(ItemData item)
      {
      if(item != null)
         {
         // Unlike doneDataInTransit, the add itself happens outside the data model lock.
         itemsInTransit.add(item);
         invalidateTransitEntries();
         }
      }
   
   /**
    * Remove this item from the transit list.
    *
    * @param    item        the item to be removed
    */
   public void doneDataInTransit(ItemData item)
      {
      if(item != null)
         {
         synchronized(context.getDataModel())
            {
            if(itemsInTransit.remove(item))
               {
               invalidateTransitEntries();
               }
            }
         }
      }
   
   /**
    * Mark the cached ScreenUID lists as in need of being rebuilt.
    */
   public void invalidateTransitEntries()
   {
   synchronized(context.getDataModel())
      {
      transitEntriesValid = false;
      noteStatusChange();
      }
   
   }
   
   /**
    * Flush the transit Data.
    */
   public void removeTransitRefs()
   {
   synchronized(context.getDataModel())
      {
      itemsInTransit.clear();
      inTransitScreenUIDs.clear();
      }
   }
   
   /**
    * Long screenUIDs are really mediaIDs. They need to be converted
    * so that all the screens that contain that medium can be correctly
    * marked as "in transit."
    */
   private void rebuildScreensInTransit()
   {
   HashSet newInTransitScreenUIDs = new HashSet();
   Iterator iter = itemsInTransit.iterator();
   while(iter.hasNext())
      {
      ItemData item = (ItemData)iter.next();
      Long uid = item.getScreenUID();
      // A UID with the top bit set is a media ID, not a screen UID. Each screen the media cache
      // links to it is marked in transit instead.
      if((uid.longValue() & 0x8000000000000000L) == 0)
      {
      newInTransitScreenUIDs.add(uid);
      } else
      {
      Collection screens = context.getMediaCache().getScreenUIDSet(uid);
      Iterator screenIter = screens.iterator();
      while(screenIter.hasNext())
         {
         Long screenUID = (Long)screenIter.next();
         newInTransitScreenUIDs.add(screenUID);
         }
      }
   }
   // A fresh set replaces the old one, so the old set is never seen half-rebuilt.
   inTransitScreenUIDs = newInTransitScreenUIDs;
   transitEntriesValid = true;
   
   }
   
   /**
    * Return true if the passed screen is in transit to the client.
    *
    * @param    screen      the screen in question
    *
    * @return   whether or not the screen is in transit
    */
   public boolean isScreenInTransit(ScreenModel screen)
      {
      return context.getDataExporter() == null ? false : isScreenInTransit(screen.getObjectID());
      }   
   
   /**
    * Return true if the passed screen is in transit to the client.
    *
    * @param    screenUID     the screen ID in question
    *
    * @return   whether or not the screen is in transit
    */
   public boolean isScreenInTransit(Long screenUID)
   {
   boolean contains;
   synchronized(context.getDataModel())
      {
      // The set is rebuilt lazily, only when an item entered or left transit since the last check.
      if(!transitEntriesValid)
         {
         rebuildScreensInTransit();
         }
      contains = inTransitScreenUIDs.contains(screenUID);
      }
   return contains;
   
   }
   
   /**
    * If this participant has held out on sending his data to the status object,
    * now it's time to send it.
    *
    */
   public void noteStatusChange()
   {
   synchronized(context.getDataModel())
      {
      if(context.getStatus() != null)
         {
         updateCurrentStatus();
         context.getStatus().noteStatusChange(clientId);
         }
      }
   
   }
   
   /**
    * The Containers that need to be initialized in a ScreenExport.
    *
    * @return   the map of containers to send
    */
   public HashMap getContainersToSend()
   {
   return containersToSend;
   
   }
   
   /**
    * Does the client have this container yet?
    *
    * @param    container       the container in question
    *
    * @return   whether or not the container has been sent
    */
   public boolean isContainerSent(WBNode container)
   {
   boolean isSent;
   synchronized(context.getDataModel())
      {
      // True for any container not queued in containersToSend, including ones that were never
      // queued at all.
      isSent = !containersToSend.containsKey(container.getObjectID());
      }
   return isSent;
   
   }
   
   /**
    * Does the client have this media yet?
    *
    * @param    mediaID       the media in question
    *
    * @return   whether or not the media has been sent
    */
   public boolean isMediaSent(MediaID mediaID)
   {
   boolean result;
   synchronized(context.getDataModel())
      {
      result = mediaSent.containsKey(mediaID);
      }
   return result;
   
   }
   
   /**
    * The ScreensWithProxies
    *
    * @return   the map of screens with proxies
    */
   public HashMap getScreensWithProxies()
   {
   return pendingProxies;
   }
   
   /**
    * Get the screenExportData that has proxies in it.
    *
    * @param    screen
    *
    * @return   the export data
    */
   public ScreenExportData getScreenProxyData(WBNode screen)
   {
   return (ScreenExportData)pendingProxies.get(screen);
   }
   
   /**
    * Add the ScreensWithProxies
    *
    * @param    screen
    * @param    sExport
    */
   public void addScreensWithProxies(WBNode screen, ScreenExportData sExport)
   {
   // Only screens are accepted as keys. Anything else is ignored after a stack dump.
   if(screen instanceof ScreenModel)
      {
      synchronized(context.getDataModel())
         {
         pendingProxies.put(screen, sExport);
         }
      } else
        {
        Thread.dumpStack();
        }
   }
   
   /**
    * Get the ScreenExportData for this screen
    *
    * @param    node
    * @param    create
    *
    * @return   the export data
    */
   public ScreenExportData getScreenExportData(WBNode node, boolean create)
   {
   synchronized(context.getDataModel())
      {
      ScreenModel screen;
      if(node instanceof ScreenModel)
         {
         screen = (ScreenModel)node;
         } else
           {
           // Non-screen nodes are filed under their screen parent, so one ScreenExportData holds
           // all work for a screen.
           screen = node.findScreenParent();
           }
      ScreenExportData screenExportData = (ScreenExportData)screensWithData.get(screen);
      if(screenExportData == null && create)
         {
         screenExportData = new ScreenExportData(context, this, screen);
         screensWithData.put(screen, screenExportData);
         // A new entry changes hasMoreWork, so the status is refreshed.
         updateCurrentStatus();
         }
      return screenExportData;
      }
   
   }
   
   /**
    * Remove the screen export data for this screen
    *
    * @param    screen
    *
    * @return   if it was removed
    */
   public boolean removeScreenExportData(ScreenModel screen)
   {
   return screensWithData.remove(screen) != null;
   
   }
   
   /**
    * dispose of this participant
    *
    */
   public void dispose()
   {
   synchronized(context.getDataModel())
      {
      context.getMediaCache().removeMediaListener(this);
      containersToSend.clear();
      screensWithData.clear();
      dataCodec.dispose();
      newDeletionsList.clear();
      pendingDeletionsList.clear();
      mediaToMove.clear();
      mediaToMoveSet.clear();
      pendingProxyReceipts.clear();
      if(screenByMedia != null)
         {
         screenByMedia.clear();
         screenByMedia = null;
         mediaByScreen.clear();
         mediaByScreen = null;
         }
      }
   }
   
   /**
    * @return whether or not this client has anything left to do
    */
   public boolean hasMoreWork()
   {
   boolean result;
   synchronized(context.getDataModel())
      {
      // Proxies still pending and deletions awaiting acknowledgement do not count as remaining
      // work here.
      result = !containersToSend.isEmpty() || !screensWithData.isEmpty() || !newDeletionsList.isEmpty()
         || !mediaToMove.isEmpty() || !pendingProxyReceipts.isEmpty();
      }
   return result;
   
   }
   
   /**
    * @return the stat of the hasMoreWork Logic
    */
   public String hasMoreWorkString()
   {
   return "hasMoreWork: containersToSend.isEmpty: " + containersToSend.isEmpty() + ", screensWithData.isEmpty: "
      + screensWithData.isEmpty() + ", newDeletions.isEmpty: " + newDeletionsList.isEmpty() + ", mediaToMove.isEmpty: "
      + mediaToMove.isEmpty() + ", pendingProxyReceipts: " + pendingProxyReceipts.isEmpty() + "\n" + toString();
   
   }
   
   //~ Methods ******************************************************************
   
   /**
    * Decides what is the next best item to send to this client.
    *
    * @param    dataBlock     the dataBlock to load
    *
    * @return   the best item to send
    */
   RegisteredTemplate getBestItem(DataBlock dataBlock)
   {
   RegisteredTemplate result = null;
   ScreenModel bestScreen = null;
   boolean haveData = false;
   synchronized(context.getDataModel())
      {
      // if the lastBestScreen has been removed,
      // don't use it otherwise, it will cause subsequent work to
      // be skipped
      if(lastBestScreen != null)
         {
         // A previous best screen is reused while it still has data or an unsent container.
         // Otherwise it is forgotten, so work elsewhere is not skipped.
         haveData = screensWithData.containsKey(lastBestScreen);
         if(!haveData && !containersToSend.containsKey(lastBestScreen))
            {
            lastBestScreen = null;
            }
         }
      // Clean up any old screenWithMedia's
      if(screenWithMedia != null && !mediaByScreen.containsKey(screenWithMedia))
         {
         screenWithMedia = null;
         }
      boolean hasWork = !screensWithData.isEmpty();
      boolean hasContainer = !containersToSend.isEmpty();
      // First priority is to send data on the lastBestScreen again.
      if(lastBestScreen != null)
         {
         bestScreen = lastBestScreen;
         } else
           {
           // With no previous screen, any screen found from here on is assumed to have data. This
           // is cleared below when the choice falls to a container-only screen.
           haveData = true;
           if(hasWork)
              {
              // If this client is a viewer, send the client's screen first
              bestScreen = getClientScreenWithData();
              }
           }
      // If that does not apply, look for the best screen based upon
      // screen distance from the current screen
      if(bestScreen == null && (hasWork || hasContainer))
         {
         viewedScreenWithMedia = false;
         if(hasWork)
            {
            bestScreen = getClosestWorkScreen();
            }
         // When media was found next to a viewed screen, selection stops here and falls through to
         // the media branch below.
         if(bestScreen == null && !viewedScreenWithMedia)
            {
            // No work near the current screen.
            // Close all the containers and get the best of them.
            if(hasContainer)
               {
               // this one doesn't restart at the top unless all containers are sent.
               bestScreen = getBestNoWorkScreen();
               }
            if(bestScreen == null)
               {
               // Still no screen selected.  Now let's send someones edits, if
               // any, according to the order in which they were done.
               if(hasWork)
                  {
                  bestScreen = getNextWorkScreen();
                  }
               // No more workScreens to send, lets close up the rest of the containers
               if(bestScreen == null)
                  {
                  if(hasContainer)
                     {
                     bestScreen = getNextNoWorkScreen();
                     }
                  // Only a container is left to send for this screen, so the screen itself goes
                  // out, not a tool from it.
                  haveData = false;
                  }
               } else
                 {
                 haveData = false;
                 }
            }
         }
      if(bestScreen != null)
         {
         // With data, attribute changes go before tools. Either way, any unsent ancestor is sent
         // first.
         if(haveData)
            {
            ScreenExportData screenExportData = (ScreenExportData)screensWithData.get(bestScreen);
            if(screenExportData == null)
               {
               Debug.message(this, "getBestItem", toString());
               throw new RuntimeException("ParticipantData.getBestItem address("
                     + clientAddress() + "): screen with data has no data: "
                     + WBUtils.objectName(bestScreen));
               }
            // Get the best attribute change from this screen
            RegisteredTemplate bestTemplate = screenExportData.getBestAttributeChange();
            // If no attributes, get the best tool instead
            if(bestTemplate == null)
               {
               bestTemplate = screenExportData.getBestTool();
               if(bestTemplate == null)
                  {
                  Debug.message(this, "getBestItem", "getBestItem: " + toString());
                  // The empty export data is cleaned before throwing, so the next call does not
                  // pick it again.
                  screenExportData.cleanExportData();
                  throw new RuntimeException("Cannot find tool on screen with data.");
                  }
               }
            // Figure out if any container of this item needs to be sent too.
            result = makeAncestorLive(bestTemplate);
            } else
              {
              result = makeAncestorLive(bestScreen);
              }
         } else
           {
           MediaRef ref = null;
           // Decide which media to move to this client; pick by proximity
           if(screenWithMedia == null)
              {
              screenWithMedia = getClosestMediaScreen();
              }
           if(screenWithMedia != null)
              {
              LinkedList mediaList = (LinkedList)mediaByScreen.get(screenWithMedia);
              if(mediaList != null)
                 {
                 // Media lists are kept sorted by weightedLength, so the first entry has the
                 // smallest length per reference.
                 ref = (MediaRef)mediaList.getFirst();
                 }
              }
           // If that fails, just pick one
           if(ref == null)
              {
              // Pick the first media to send from the list
              if(!mediaToMove.isEmpty())
                 {
                 ref = (MediaRef)mediaToMove.getFirst();
                 } else
                   {
                   Debug.message(this, "getBestItem", "Ran out of work:\n" + toString());
                   }
              }
           // If no media is queued, ref is still null. The exception this causes is caught and
           // null is returned.
           try
             {
             result = context.getMediaCache().getMediaItem(ref.getMediaID()).getMediaData();
             } catch(Exception e)
               {
               Debug.message(this, "getBestItem", "ParticipantData.getBestItem, "
                   + "exception in getting MediaItem data: " + e.getMessage()
                   + "\n" + toString());
               }
           } // end of Media stuff
      } // end synchronized
   return result;
   
   }
   
   /**
    * This method is used to make sure that we don't try to write a child before
    * the parent. This can occur when a child is added to the dataModel before the
    * write of the parent occurs.
    *
    * @param    item
    */
   public void invalidateLastBest(RegisteredTemplate item)
   {
   synchronized(context.getDataModel())
      {
      // A null item clears both selections. Otherwise only a selection identical to the removed
      // item is cleared.
      if(item == null)
         {
         lastBestScreen = null;
         screenWithMedia = null;
         } else
           {
           if(lastBestScreen == item)
              {
              lastBestScreen = null;
              }
           if(screenWithMedia == item)
              {
              screenWithMedia = null;
              }
           }
      }
   
   }
   
   /**
    * The screen that is currently being viewed by the client, provided that
    * it has data.
    *
    * @return   the users current ScreenModel
    */
   private ScreenModel getClientScreenWithData()
   {
     Long currentScreenUID;
     ScreenModel screen = null;
     // Get the list of screens this client is currently on.
     Set clientsScreens = context.getDataExporter().getClientsScreens(clientId);
     if (clientsScreens == null)
         return null;
     Iterator iter = clientsScreens.iterator();
     while (iter.hasNext())
     {
         currentScreenUID = (Long)iter.next();
         try
         {
             screen = (ScreenModel)context.getObjectManager().getObjectFromMap(currentScreenUID);
         } catch (Exception ex) {}
         if (screen != null && screensWithData.containsKey(screen))
         {
             return screen;
         }
     }
     // Otherwise, none
     return null;
   }
   
   /**
    * @return the closest screen that needs to be updated to this client
    */
   private ScreenModel getClosestWorkScreen()
   {
   // Only called with the data model lock held, from getBestItem. It walks and may modify the
   // shared viewed-screen list.
   ScreenModel bestScreen = null;
   float bestSpan = Float.MAX_VALUE;
   
   Iterator iter = context.getDataExporter().getViewedScreens().getViewedScreens().iterator();
   while(iter.hasNext())
      {
      ViewedScreens.ScreenViewerList screenList = (ViewedScreens.ScreenViewerList)iter.next();
      ScreenModel screen = screenList.getScreen();
      if(screen != null && screen.getParent() != null)
         {
         // current screen is always top priority
         if(screensWithData.containsKey(screen))
            {
            return screen;
            }
         if(context.getController() == null)
            {
            }
         // multiply each span either by weight or inverse weight
         int myIndex = screen.getIndex();
         float screenWeight = (float)screenList.size();
         float prevSpan = Float.MAX_VALUE;
         float postSpan = Float.MAX_VALUE;
         int prevIndex = myIndex - 1;
         int postIndex = myIndex + 1;
         
         WBNode siblingParent = screen.getParent();
         // Only one screen before the viewed one is checked (prevIndex >= myIndex - 1), but up to
         // three screens after it (postIndex <= myIndex + 3). Work further away than that is left
         // to getNextWorkScreen.
         for(; prevIndex >= 0 && prevIndex >= myIndex - 1; prevIndex--)
            {
            Object object = siblingParent.getChildAt(prevIndex);
            if(mediaByScreen != null && mediaByScreen.containsKey(object))
               {
               // This records that media sits next to a viewed screen. getBestItem then skips
               // container and distant-work selection so that media is sent first.
               viewedScreenWithMedia |= true;
               }
            if(screensWithData.containsKey(object))
               {
               // A screen before the viewed one costs three times as much per step as one after
               // it, and more viewers shrink the span. Example: viewed index 5 with 2 viewers.
               // Data on index 4 gives (5-4)*3/2 = 1.5. Data on index 7 gives (7-5)*1/2 = 1.0, so
               // index 7 wins.
               prevSpan = (float)(myIndex - prevIndex) * 3 / screenWeight;
               break;
               }
            }
         for(; postIndex < siblingParent.getChildCount() && postIndex <= myIndex + 3; postIndex++)
            {
            Object object = siblingParent.getChildAt(postIndex);
            if(mediaByScreen != null && mediaByScreen.containsKey(object))
               {
               viewedScreenWithMedia |= true;
               }
            if(screensWithData.containsKey(object))
               {
               postSpan = (float)(postIndex - myIndex) * 1 / screenWeight;
               break;
               }
            }
         // A tie between prevSpan and postSpan goes to the following screen, because the test is
         // strict. A screen is only chosen when its span beats bestSpan across all viewed screens.
         if(prevSpan < postSpan)
            {
            if(prevSpan < bestSpan)
               {
               Object object = siblingParent.getChildAt(prevIndex);
               if(object instanceof ScreenModel)
                  {
                  bestSpan = prevSpan;
                  bestScreen = (ScreenModel)object;
                  } else
                    {
                    Debug.message(this, "getClosestWorkScreen", "getClosestWorkScreen sees prev: " + object);
                    }
               }
            } else if(postSpan < bestSpan)
              {
              Object object = siblingParent.getChildAt(postIndex);
              if(object instanceof ScreenModel)
                 {
                 bestSpan = postSpan;
                 bestScreen = (ScreenModel)object;
                 } else
                   {
                   Debug.message(this, "getClosestWorkScreen", "getClosestWorkScreen sees next: " + object);
                   }
              }
         } else if(screen != null && screen.getParent() == null)
           {
           Debug.message(this, "getClosestWorkScreen", "null parent for viewed Screen: " + screen);
           // Viewed screens with no parent have been detached from the board. They are dropped
           // from the viewed list here so later passes skip them.
           iter.remove();
           }
      }
   return bestScreen;
   
   }
   
   /**
    * @return the closest viewed screen that has media to send to this client
    */
   private ScreenModel getClosestMediaScreen()
   {
   ScreenModel bestScreen = null;
   float bestSpan = Float.MAX_VALUE;
   // Returns null unless no media screen is already chosen and some media is still queued against
   // a screen.
   if(screenWithMedia == null && mediaByScreen != null && !mediaByScreen.isEmpty())
      {
      Iterator iter = context.getDataExporter().getViewedScreens().getViewedScreens().iterator();
      while(iter.hasNext())
         {
         ViewedScreens.ScreenViewerList screenList = (ViewedScreens.ScreenViewerList)iter.next();
         ScreenModel screen = screenList.getScreen();
         if(screen != null && screen.getParent() != null)
            {
            // current screen is always top priority
            if(mediaByScreen.containsKey(screen))
               {
               return screen;
               }
            if(context.getController() == null)
               {
               }
            // multiply each span either by weight or inverse weight
            int myIndex = screen.getIndex();
            float screenWeight = (float)screenList.size();
            float prevSpan = Float.MAX_VALUE;
            float postSpan = Float.MAX_VALUE;
            int prevIndex = myIndex - 1;
            int postIndex = myIndex + 1;
            
            WBNode siblingParent = screen.getParent();
            // Same one-back, three-forward window and the same 3:1 weighting as
            // getClosestWorkScreen, but applied to screens that hold queued media.
            for(; prevIndex >= 0 && prevIndex >= myIndex - 1; prevIndex--)
               {
               Object object = siblingParent.getChildAt(prevIndex);
               if(mediaByScreen.containsKey(object))
                  {
                  prevSpan = (float)(myIndex - prevIndex) * 3 / screenWeight;
                  break;
                  }
               }
            for(; postIndex < siblingParent.getChildCount() && postIndex <= myIndex + 3; postIndex++)
               {
               Object object = siblingParent.getChildAt(postIndex);
               if(mediaByScreen.containsKey(object))
                  {
                  postSpan = (float)(postIndex - myIndex) * 1 / screenWeight;
                  break;
                  }
               }
            if(prevSpan < postSpan)
               {
               if(prevSpan < bestSpan)
                  {
                  bestSpan = prevSpan;
                  bestScreen = (ScreenModel)siblingParent.getChildAt(prevIndex);
                  }
               } else if(postSpan < bestSpan)
                 {
                 bestSpan = postSpan;
                 bestScreen = (ScreenModel)siblingParent.getChildAt(postIndex);
                 }
            }
         }
      return bestScreen;
      }
   return null;
   
   }
   
   /**
    * @return the best screen that needs to be updated to this client
    */
   private ScreenModel getBestNoWorkScreen()
   {
   ScreenModel screen = null;
   Iterator iter = context.getDataExporter().getViewedScreens().viewedScreenListIterator();
   while(iter.hasNext())
      {
      screen = (ScreenModel)iter.next();
      // Picks the first viewed screen, in list order, whose container the client lacks.
      if(screen != null && !isContainerSent(screen))
         {
         return screen;
         }
      }
   return null;
   
   }
   
   /**
    * @return the next screen that need updating in this client regardless of
    *         how far away from the current screen it is.
    */
   private ScreenModel getNextWorkScreen()
   {
   ScreenModel screen = null;
   ScreenModel bestScreen = null;
   int bestScreenIndex = Integer.MAX_VALUE;
   Iterator iter = screensWithData.keySet().iterator();
   while(iter.hasNext())
      {
      screen = (ScreenModel)iter.next();
      if(screen != null)
         {
         int index = screen.getIndex();
         // Negative indices are skipped, and the lowest non-negative index wins regardless of
         // distance.
         if(index >= 0 && index < bestScreenIndex)
            {
            bestScreenIndex = index;
            bestScreen = screen;
            }
         }
      }
   return bestScreen;
   
   }
   
   /**
    * @return the next screen to sent to this client (only consider empty full
    *         screens.)
    */
   private ScreenModel getNextNoWorkScreen()
   {
   WBNode container = null;
   ScreenModel bestScreen = null;
   int bestScreenIndex = Integer.MAX_VALUE;
   Iterator iter = containersToSend.values().iterator();
   while(iter.hasNext())
      {
      container = (WBNode)iter.next();
      // Only screen containers are considered here. Tool containers go out through
      // makeAncestorLive.
      if(container instanceof ScreenModel)
         {
         int index = container.getIndex();
         if(index >= 0 && index < bestScreenIndex)
            {
            bestScreenIndex = index;
            bestScreen = (ScreenModel)container;
            }
         }
      }
   return bestScreen;
   
   }
   
   /**
    * Remove a specified item from the participantData object.
    *
    * @param    item        The item to remove.
   * @return   whether or not the item was found and removed
    */
   public boolean removeItem(RegisteredTemplate item)
   {
   ScreenModel screen = null;
   boolean result = false;
   synchronized(context.getDataModel())
      {
      try
        {
        // Requires the data model lock, which is taken just above. The export data for a screen is
        // dropped once its last attribute change is removed.
        if(item instanceof AttributeChange)
           {
           AttributeChange attributeChange = (AttributeChange)item;
           if(attributeChange == null || attributeChange.getParent() == null || attributeChange.getParent().getParent()
              == null)
              {
              Debug.message(this, "removeItem", toString());
              return false;
              }
           Object mapObject = context.getObjectManager().getObjectFromMap(attributeChange.getToolUID());
           if(mapObject instanceof AbstractToolModel)
              {
              screen = ((AbstractToolModel)mapObject).findScreenParent();
              } else if(mapObject instanceof ScreenModel)
                {
                screen = (ScreenModel)mapObject;
                } else
                  {
                  Debug.message(this, "ProxiesComplete", "ParticipantData.removeItem address(" + clientAddress()
                     + "): " + "attribute parent is not tool or screen: " + WBUtils.objectName(item));
                  }
           ScreenExportData screenExportData = (ScreenExportData)screensWithData.get(screen);
           if(screenExportData != null)
              {
              result = screenExportData.removeAttributeChange(attributeChange);
              screenExportData.cleanExportData();
              // if there is no one left in this ScreenExportData then remove it too.
              if(!screenExportData.hasWork())
                 {
                 removeScreenExportData(screen);
                 updateCurrentStatus();
                 }
              }
           } else if(item instanceof WBNode)
              {
              WBNode wbNode = (WBNode)item;
              // Removing a tool does not drop an emptied ScreenExportData. Only the
              // attribute-change path does that.
              if(wbNode.isTool())
                 {
                 screen = wbNode.findScreenParent();
                 // remove from the list of items to be sent.
                 ScreenExportData screenExportData = (ScreenExportData)screensWithData.get(screen);
                 if(screenExportData != null)
                    {
                    result = screenExportData.removeTool(wbNode);
                    screenExportData.cleanExportData();
                    }
                 } else if(wbNode instanceof AbstractToolModel)
                    {
                    Debug.message(this, "removeitem", "tool item is not classified as a tool" + wbNode);
                    }
              // remove from the list of containers to send.
              if(wbNode.isContainer())
                 {
                 // Removing a container from containersToSend is what makes isContainerSent report
                 // it as sent.
                 containersToSend.remove(wbNode.getObjectID());
                 }
              } else if(item instanceof MediaData)
                 {
                 // The count is moved into mediaSent before the media is unlinked from its
                 // screens.
                 mediaReceived((MediaData)item);
                 result = removeMedia((MediaData)item);
                 } else
                   {
                   throw new RuntimeException("ParticipantData.removeItem address(" + clientAddress()
                      + ") to be removed is: " + item.getClass().getName());
                   }
        } catch(Exception e)
          {
          Debug.exception(this, "removeItem", e, true);
          }
      // Runs even after an exception, so a removed item can never stay selected as the last best
      // screen or media screen.
      invalidateLastBest(item);
      // if we're done with this screen then clear the lastBestScreen
      // this way, the next call will go through the selection process again
      return result;
      }
   
   }
   
   /**
    * @param    template  the item to make a container of
    *
    * @return   the ancestor that needs to be written.
    */
   private RegisteredTemplate makeAncestorLive(RegisteredTemplate template)
   {
   RegisteredTemplate result = null;
   if(template == null)
      {
      Debug.message(this, "makeAncestorLive", "Supplied template is null."
         + "ParticipantData:\n" + toString());
      throw new RuntimeException("Null template supplied to makeAncestorLive");
      }
   if(template instanceof WBNode)
      {
      WBNode node = (WBNode)template;
      // Climbs to the highest ancestor the client does not yet have, stopping at a ScreenRoot, so
      // a parent is always written before its children.
      while(!(node instanceof ScreenRoot) && node.getParent() != null && !isContainerSent(node.getParent()))
         {
         node = node.getParent();
         }
      result = node;
      } else if(template instanceof AttributeChange)
        {
        result = template;
        // An attribute change goes out only once its tool's chain of containers is on the client.
        // Otherwise the unsent ancestor is returned in its place.
        WBNode node = (WBNode)makeAncestorLive(((AttributeChange)template).getParent());
        if(!isContainerSent(node))
           {
           result = node;
           }
        }
   return result;
   
   }
   
   /**
    * @return client address for debugging
    */
   private Short clientAddress()
   {
   return context.getIDProcessor().getClientAddress(clientId);
   
   }
   
   /**
    * Dump this out for debugging.
    *
    * @return    The debugging string.
    */
   public String toString()
      {
      StringBuffer buf = new StringBuffer();
      Collection wbNodes;
      Iterator iter;
      // Takes the data model lock so the dump is consistent. Logging it from a thread that holds
      // another lock follows the same lock order as the other methods.
      Debug.lockEnter(this, "ParticipantData.toString", "DataModel", context.getDataModel());
         synchronized(context.getDataModel())
            {
            buf.append("\nParticipantData address(" + clientAddress() + ") - Containers To Send (" + containersToSend.size() + ")" + ":\n");
            wbNodes = containersToSend.values();
            iter = wbNodes.iterator();
            while(iter.hasNext())
               {
               buf.append("    " + (WBNode)iter.next());
               }
            buf.append("\nParticipantData - Screens With Data(" + screensWithData.size() + "):\n");
            wbNodes = screensWithData.values();
            iter = wbNodes.iterator();
            while(iter.hasNext())
               {
               buf.append("\n    " + (ScreenExportData)iter.next());
               }
            if(buf.length() > 0)
               {
               buf.append("\n");
               }
            buf.append("\nnewDeletionsList(" + newDeletionsList.size() + "):\n");
            iter = newDeletionsList.iterator();
            while(iter.hasNext())
               {
               DeleteUID dUID = (DeleteUID)iter.next();
               buf.append(dUID + "\n");
               }
            buf.append("\nParticipantData - Media to Move List(" + mediaToMove.size() + "):\n");
            iter = mediaToMove.iterator();
            while(iter.hasNext())
               {
               buf.append("  Media: " + ((MediaRef)iter.next()));
               }
            buf.append("\nParticipantData - Media to Move Set(" + mediaToMoveSet.size() + "):\n");
            iter = mediaToMoveSet.iterator();
            while(iter.hasNext())
               {
               buf.append("  Media: " + ((MediaRef)iter.next()));
               }
            if(screenByMedia != null)
               {
               buf.append("\nParticipantData - screens by media(" + screenByMedia.size() + "):\n");
               iter = screenByMedia.entrySet().iterator();
               while(iter.hasNext())
               {
               Map.Entry entry = (Map.Entry)iter.next();
               HashSet screens = (HashSet)entry.getValue();
               buf.append("   Media: " + (MediaID)entry.getKey() + "\n");
               Iterator iter2 = screens.iterator();
               while(iter2.hasNext())
                  {
                  buf.append("      Screen: " + (ScreenModel)iter2.next());
                  }
               }
               } else
                 {
                 buf.append("\nParticipantData - screens by media - EMPTY\n");
                 }
            if(screenByMedia != null)
               {
               buf.append("\nParticipantData - media by screen(" + mediaByScreen.size() + "):\n");
               iter = mediaByScreen.entrySet().iterator();
               while(iter.hasNext())
               {
               Map.Entry entry = (Map.Entry)iter.next();
               LinkedList medias = (LinkedList)entry.getValue();
               buf.append("   Screen: " + (ScreenModel)entry.getKey());
               Iterator iter2 = medias.iterator();
               while(iter2.hasNext())
                  {
                  buf.append("      Media: " + (MediaRef)iter2.next());
                  }
               }
               } else
                 {
                 buf.append("\nParticipantData - media by screen - EMPTY\n");
                 }
            buf.append("\nParticipantData - media sent(" + mediaSent.size() + "):\n");
            iter = mediaSent.entrySet().iterator();
            while(iter.hasNext())
               {
               Map.Entry entry = (Map.Entry)iter.next();
               buf.append("  MediaSent: " + (MediaID)entry.getKey() + ", has refCount: " + entry.getValue() + "\n");
               }
            buf.append("\nParticipantData - Media Being Sent(" + mediaBeingSent.size() + "):\n");
            iter = mediaBeingSent.entrySet().iterator();
            while(iter.hasNext())
               {
               Map.Entry entry = (Map.Entry)iter.next();
               buf.append("  MediaBeingSent: " + (MediaID)entry.getKey() + ", has refCount: " + entry.getValue() + "\n");
               }
            buf.append("\nParticipantdata = pendingProxies(" + pendingProxies.size() + "):\n");
            iter = pendingProxies.entrySet().iterator();
            while(iter.hasNext())
               {
               buf.append("   Proxy: " + iter.next() + "\n");
               }
            if(buf.length() > 0)
               {
               buf.append("\n");
               }
            buf.append("\nParticipantdata = pendingProxyReceipts(" + pendingProxyReceipts.size() + "):\n");
            iter = pendingProxyReceipts.iterator();
            while(iter.hasNext())
               {
               buf.append("   ProxyReceipt: " + iter.next() + "\n");
               }
            if(buf.length() > 0)
               {
               buf.append("\n");
               }
            buf.append("\nParticipantData - ItemsInTransit(" + itemsInTransit.size() + ")\n");
            iter = itemsInTransit.iterator();
            while(iter.hasNext())
               {
               ItemData itemData = (ItemData)iter.next();
               buf.append("  " + itemData);
               }
            buf.append("\nParticipantData - InTransitScreenUIDs(" + inTransitScreenUIDs.size() + ")\n");
            int lineLimit = 0;
            iter = inTransitScreenUIDs.iterator();
            while(iter.hasNext())
               {
               Long screenUID = (Long)iter.next();
               buf.append(WBUtils.uniqueLongID(screenUID));
               if(iter.hasNext() || lineLimit < 12)
                  {
                  buf.append(", ");
                  lineLimit++;
                  } else
                    {
                    buf.append("\n");
                    lineLimit = 0;
                    }
               }
            buf.append("\n");
            }
      Debug.lockLeave(this, "ParticipantData.toString", "DataModel", context.getDataModel());
      return buf.toString();
   
   }
   
   /**
    * Validate all the persistent products of the DataContainer
    */
   public boolean validate(Short participantId)
   {
   boolean valid = true;
   
   // validate containersToSend
   Iterator iter = containersToSend.entrySet().iterator();
   while(iter.hasNext())
      {
      Map.Entry entry = (Map.Entry)iter.next();
      Long objectUID = (Long)entry.getKey();
      WBNode wbNode = (WBNode)entry.getValue();
      try
        {
        // Each key must map back through the object manager to the very object stored as its
        // value.
        RegisteredTemplate template = (RegisteredTemplate)context.getObjectManager().getObjectFromMap(objectUID);
        if(template == null)
           {
           Validator.log("Validate containersToSend(" + participantId.shortValue() + "): null template for Container: "
              + WBUtils.objectName(wbNode));
           valid = Validator.setValid(valid, false);
           } else if(template != wbNode)
             {
             Validator.log("Validate containersToSend(" + participantId.shortValue()
                + "): key reference does not equal value's Container: " + WBUtils.objectName(wbNode));
             valid = Validator.setValid(valid, false);
             } else
               {
               valid &= wbNode.validate();
               }
        } catch(Exception e)
          {
          Validator.log("Exception(" + participantId.shortValue() + "): " + e.getMessage()
             + "while evaluation ObjectID of Screen in ScreensToSend.");
          valid = Validator.setValid(valid, false);
          }
      } // end of containersToSend validation
   // validate screensWithData; includes validation of toolsToSend
   iter = screensWithData.entrySet().iterator();
   while(iter.hasNext())
      {
      Map.Entry entry = (Map.Entry)iter.next();
      WBNode wbNode = (ScreenModel)entry.getKey();
      ScreenExportData screenExportData = (ScreenExportData)entry.getValue();
      if(screenExportData == null)
         {
         Validator.log("Validate ScreensWithData(" + participantId.shortValue()
            + "): null ScreenExportData for Screen: " + WBUtils.objectName(entry.getValue()));
         valid = Validator.setValid(valid, false);
         } else
           {
           valid &= screenExportData.validate(participantId, (ScreenModel)wbNode);
           }
      }
   return valid;
   
   }
/**
 * Reference to a cached media item, ordered by its weighted length.
 */
class MediaRef implements Comparable
   {
   /**
    * Order depends on the media's length divided by its cache reference count plus one. Media
    * missing from the cache sorts last.
    */
   private MediaItem item;
   
   public MediaRef(WhiteboardContext context, MediaID mediaID)
      {
      item = context.getMediaCache().getMediaItem(mediaID);
      if(item == null)
         {
         Debug.message(this, "MediaRef", "ParticipantData: MediaId: " + mediaID + ", cannot be found in cache: "
             + context.getMediaCache());
         }
      }
   
   @Override
   public boolean equals(Object object)
      {
      if(object instanceof MediaRef)
         {
         // A reference whose item is missing equals nothing, not even itself.
         if(item == null)
            {
            return false;
            }
         return item.getMediaData().getMediaID().equals(((MediaRef)object).getMediaID());
         }
      return false;
      }
   public int compareTo(Object object)
      {
      if(object instanceof MediaRef)
         {
         return weightedLength() - ((MediaRef)object).weightedLength();
         }
      throw new ClassCastException("Cannot cast: " + object + ", to MediaRef.");
      }
   public int hashCode()
      {
      return getMediaID() == null ? 0 : getMediaID().hashCode();
      }
   int weightedLength()
      {
      // Example: length 9000 with reference count 2 gives 9000 / 3 = 3000. A missing item gives
      // Integer.MAX_VALUE.
      return item != null ? item.getMediaData().getMediaID().getLength()
         / (item.getRefCount() + 1) : Integer.MAX_VALUE;
      }
   MediaID getMediaID()
      {
      return item != null ? item.getMediaData().getMediaID() : null;
      }
   public boolean inCache()
      {
      return item != null;
      }
   @Override
   public String toString()
      {
      if(item == null)
         {
         return " Null Item";
         }
      return item.toString();
      }
   }
   
   static Class participantDataClass;
   
   static Class classForName(String className)
   {
   try
     {
     return Class.forName(className);
     } catch(ClassNotFoundException e)
       {
       // The checked exception is turned into an error, so static callers need no handler.
       throw new NoClassDefFoundError(e.getMessage());
       }
   }
}
