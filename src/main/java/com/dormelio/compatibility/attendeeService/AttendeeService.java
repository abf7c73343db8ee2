/*
 * Keeps a process-wide registry of named feeds of three kinds, image (type 0), audio (type 1) and
 * text (type 2), and sends each feed's content to the client connections subscribed to it. Each
 * constructor records the feed in static maps by name and by a sequential short index. It then
 * schedules a delayed announcement of the feed to every client already in the client set, while
 * clients added later receive the whole list through addClient. Clients subscribe and unsubscribe
 * by feed name through static methods, which find the instance and keep a per-feed map from
 * connection to FeedSubscription. The send methods copy that map's values under its lock, write to
 * each copy outside the lock, and drop a subscriber whose write fails with an IOException; content
 * is sent only while data capture, set by processArguments, is on.
 */
package com.dormelio.compatibility.attendeeService;

import com.dormelio.thinClient.AttendeeIOPacketUtils;
import com.dormelio.util.LightweightTimer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.ImageIcon;

/**
 * Implements BacklogCallback so that an image feed can act as its own callback, run when a new
 * subscriber joins.
 */
public class AttendeeService implements BacklogCallback
{
   public static final int CONNECT_RETRY_DELAY_SECONDS = 10;

    /**
     *  Data capture is enabled with the "-displayServer" argument and
     *  disabled with "-notServer".
     */
   private static boolean captureData = false;

    /**
     *  Echoing is enabled with the "-serverEcho" argument and disabled
     *  with "-noServerEcho".
     */
   private static boolean echoData = false;

    /**  Server feed registration. */
   private static TreeMap registeredFeedMap = new TreeMap();

   private static AttendeeIO attendeeIO = null;
   /**
    * Besides name lookups, this map is the lock object that guards announcing feeds to clients,
    * the subscriber snapshot in backlogCallback and the cached image root.
    */
   private static HashMap feedIndexByNameMap = new HashMap();
   /**
    * Reverse of the name-to-index map, so an index can be turned back into a feed name and then
    * into the feed itself.
    */
   private static HashMap feedNameByIndexMap = new HashMap();
   /**
    * Next index to hand out. It only counts up, so an index is not handed out again after a feed
    * is unregistered, even when the same name is registered again.
    */
   private static short staticFeedIndex = 0;

   private String feedName;
   private Short feedIndex;
   private byte type;
   /**
    * Subscriptions of this feed, keyed by connection. One connection holds at most one entry per
    * feed, and a second subscribe from it replaces the first entry.
    */
   private HashMap feedSubscribersMap = new HashMap();
   /**
    * Every connection passed to addClient. The set is shared by all feeds and is walked when a new
    * feed is announced.
    */
   private static HashSet clientSet = new HashSet();
   /**
    * Run for each new subscriber that is not reconnecting. It is the instance itself for image
    * feeds, the supplied object for text feeds and null for audio feeds.
    */
   private BacklogCallback callback = null;
   private AttendeeTextInput textInput = null;
   /**
    * Starts equal to the feed name. It is sent to each new subscriber and pushed to current ones
    * when it changes.
    */
   private String title = null;
   private Container container = null;

   /**
    * Looked up from the container on the first getImageRoot call and reused afterwards.
    */
   private LogicalImageRoot logicalRoot = null;
   private byte panelMode;
   private byte layer;
   /**
    * Kept even while capture is off, so that subscriptions made later get the current visibility.
    */
   private boolean visible = true;
   private ImageIcon icon = null;
   /**
    * Applied only to subscriptions created after it is set; existing subscribers are not
    * reconditioned.
    */
   private byte[] conditionData = null;

    /**
     *  Announces this feed to all known clients, scheduled once shortly
     *  after the feed has been registered.
     */
    private LightweightTimer addFeedTimer = new LightweightTimer(new Runnable() {
    public void run()
    {
        try {
            // An IOException from announcing is printed and the announcement is not retried.
            addFeed();
        } catch(IOException ioe) {ioe.printStackTrace();}
    }
    });


    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Convenience method to register an image feed
     *<p>
     *
     *@return the registered module, or null on failure
     */
    
   public static AttendeeService registerImageModule(String feedName,
               Container container, ImageIcon icon, byte panelMode, byte layer)
   {
      // A duplicate name raises a RuntimeException from the constructor, which this catch does not
      // handle, so it reaches the caller instead of producing null.
      try {
         AttendeeService imageFeed = new AttendeeService(feedName, container, icon, panelMode, layer);
         // The container is registered with the repaint manager only after construction succeeds,
         // so a failed constructor leaves no container entry.
         ComponentRepaintManager.getInstance().registerContainer(container, imageFeed);
         return imageFeed;
      } catch(IOException ioe) { ioe.printStackTrace(); return null; }
   }


    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Convenience method to register a text feed
     *<p>
     *
     *@return the registered module, or null on failure
     */
    
   public static AttendeeService registerTextModule(String feedName,
                  BacklogCallback callback, AttendeeTextInput textInput, ImageIcon icon,
                  byte panelMode, byte layer)
   {
      // As with image feeds, only an IOException gives null; a duplicate name throws through to
      // the caller.
      try { return new AttendeeService(feedName, callback, textInput, icon, panelMode, layer); }
      catch(IOException ioe) { ioe.printStackTrace(); return null; }
   }


    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Convenience method to register an audio feed
     *<p>
     *
     *@return the registered module, or null on failure
     */
    
   public static AttendeeService registerAudioModule(String feedName, ImageIcon icon, byte panelMode, byte layer)
   {
      // An audio feed gets no container, text input or callback.
      try { return new AttendeeService(feedName, icon, panelMode, layer); }
      catch(IOException ioe) { ioe.printStackTrace(); return null; }
   }


    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Constructor
     *<p>
     *
     */
   private AttendeeService(String feedName, byte type, ImageIcon icon,
                  byte panelMode, byte layer, Container container) throws IOException
   {
      this.feedName = feedName;
      // The title stays equal to the feed name until setTitle changes it.
      this.title = feedName;
      this.type = type;
      this.icon = icon;
      this.panelMode = panelMode;
      this.layer = layer;
      this.container = container;

        /* Name conflicts are not allowed. */
      if (!registeredFeedMap.containsKey(feedName))
      {
         // TreeMap keeps the feeds sorted by name, which is the order in which emitAllFeeds sends
         // them.
         registeredFeedMap.put(feedName, this);

         // Post-increment, so the first feed gets index 0, the next 1, and so on. Both direction
         // maps receive the same Short, so the name and index lookups round-trip.
         feedIndex = new Short(staticFeedIndex++);
         feedIndexByNameMap.put(feedName, feedIndex);
         feedNameByIndexMap.put(feedIndex, feedName);

            /* Check to see if we are capturing data. */
         if (AttendeeService.isCapturingData())
         {
            attendeeIO.setDefaultAttendeePort();
         }

         // Clients already in the set learn of the feed only when the timer fires. A client added
         // before then also gets it through emitAllFeeds, so it can receive the feed by both
         // paths.
         addFeedTimer.scheduleIn(1000);
      }
      else
      {
         // Thrown before any state is changed, so the feed already registered under that name
         // stays in place.
         throw new RuntimeException("Duplicate feedname: " + feedName);
      }
   }


    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Constructor for image feeds
     *<p>
     *
     */
   private AttendeeService(String feedName, Container container, ImageIcon icon,
                           byte panelMode, byte layer) throws IOException
   {
      // Type 0 marks an image feed. The type code decides which of setText, sendAudio,
      // sendImageTiles and setSizeChanged the feed accepts.
      this(feedName, (byte) 0, icon, panelMode, layer, container);

      // Because an image feed is its own callback, each new subscriber makes backlogCallback
      // replay tiles to all subscribers.
      this.callback = this;
   }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Constructor for audio feeds
     *<p>
     *
     */
   private AttendeeService(String feedName, ImageIcon icon, byte panelMode, byte layer) throws IOException
   {
      // Type 1 marks an audio feed. With no callback set, fireCallbacks does nothing for it.
      this(feedName, (byte) 1, icon, panelMode, layer, null);
   }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Constructor for Text Feeds
     *<p>
     *
     */
   private AttendeeService(String feedName, BacklogCallback callback, AttendeeTextInput textInput,
            ImageIcon icon, byte panelMode, byte layer)
                        throws IOException
   {
      // Type 2 marks a text feed. The supplied callback and input handler are set only after the
      // shared constructor has registered the feed and scheduled its announcement.
      this(feedName, (byte) 2, icon, panelMode, layer, null);

      this.callback = callback;
      this.textInput = textInput;
   }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Unregister this feed
     *<p>
     */
    
   public void unregisterModule()
   {
       synchronized(feedIndexByNameMap)
       {
         // Removes the name and index from the three registry maps. Later lookups by either then
         // miss, and the name may be registered again.
         registeredFeedMap.remove(feedName);
         feedIndexByNameMap.remove(feedName);
         feedNameByIndexMap.remove(feedIndex);
        }
   }

   /***************************/
    /*                         */
    /*  Accessor Methods       */
    /*                         */
   /***************************/

    public String getFeedName(){ return feedName; }
    public Short getFeedIndex(){ return feedIndex; }
    public byte getFeedType(){ return type; }
    public ImageIcon getFeedIcon(){ return icon; }
    public byte getPanelMode(){ return panelMode; }
    public byte getFeedLayer(){ return layer; }

    /**
     * Returns -1 and logs to standard error when the name is unknown, so callers must check for a
     * negative result.
     */
    public static short getFeedIndex(String feedName)
    {
       synchronized(feedIndexByNameMap)
       {
           Short feedIndex = (Short) feedIndexByNameMap.get(feedName);
           if (feedIndex != null)
           {
               return feedIndex.shortValue();
           }
           else
           {
               System.err.println("AttendeeService.getFeedIndex: cannot find index for: " + feedName);
           }
           return -1;
       }
   }

   public static short getFeedType(String feedName)
   {
       synchronized(registeredFeedMap)
       {
           AttendeeService service = (AttendeeService) registeredFeedMap.get(feedName);
           // Widens the byte type code to a short, giving 0, 1 or 2 for feeds built by this class.
           return (short) service.getFeedType();
        }
   }

   public static AttendeeService getFeed(short feedIndex)
   {
       // Resolves the index to a name and then the name to the instance, so both maps must still
       // hold the feed.
       return getFeed(getFeedName(feedIndex));
   }

    public static AttendeeService getFeed(String feedName)
    {
        synchronized(registeredFeedMap)
        {
            AttendeeService service = (AttendeeService) registeredFeedMap.get(feedName);
            return service;
        }
    }

    public static String getFeedName(short feedIndex)
    {
        synchronized(registeredFeedMap)
        {
            // The short is boxed so that it matches the Short keys stored by the constructor.
            return (String) feedNameByIndexMap.get(new Short(feedIndex));
        }
    }

    public static boolean isCapturingData() { return captureData; }
    public static boolean isEchoingData() { return echoData; }



    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Add this feed to all known clients.
     *<p>
     */
    
    private void addFeed() throws IOException
    {
        synchronized(feedIndexByNameMap)
        {
            // Each client gets the same call as addFeed(ClientConnection). An IOException from one
            // client ends the loop and leaves the remaining clients unannounced.
            Iterator iter = clientSet.iterator();
            while (iter.hasNext())
            {
                addFeed((ClientConnection)iter.next());
            }
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Add this feed to one client.
     *<p>
     */
    
    private void addFeed(ClientConnection connection) throws IOException
    {
        synchronized(feedIndexByNameMap)
        {
            // Sends the same five attributes that emitAllFeeds sends for each feed.
            connection.addFeed(getFeedName(), getFeedType(), getFeedIcon(),
                               getPanelMode(), getFeedLayer());
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Remove this feed from all known clients.
     *<p>
     */
    
    private void removedFeed() throws IOException
    {
        synchronized(feedIndexByNameMap)
        {
            Iterator iter = clientSet.iterator();
            while (iter.hasNext())
            {
                ClientConnection connection = (ClientConnection) iter.next();
                connection.removeFeed(getFeedName(), getFeedType(), getPanelMode(), getFeedLayer());
            }
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * A new client is coming on line.  Log it in and send all the feeds.
     *<p>
     *
     */
    
    public static void addClient(ClientConnection connection)
    {
        // The connection joins the set before the feed list is sent. An IOException while sending
        // the list is printed, and the connection stays in the set.
        clientSet.add(connection);
        try
        {
            emitAllFeeds(connection);
        } catch(IOException ioe) { ioe.printStackTrace(); }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Set the feed condition data passed to each new subscription.
     *<p>
     *
     */
    
    public void setConditionData(byte[] conditionData)
    {
        // The array reference is stored as given and is used for subscriptions made from now on.
        this.conditionData = conditionData;
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Subscribe to a feed
     *<p>
     */
    
    private void subscribeToFeed(ClientConnection connection, boolean reconnect)
    {
        // The index comes from the static name lookup rather than from the feedIndex field.
        FeedSubscription subscription = new FeedSubscription(feedName, getFeedIndex(feedName), type, this, connection);

        // The subscription is recorded in this feed's map before the connection learns of it, so a
        // send running at the same time may already include it.
        synchronized(feedSubscribersMap) { feedSubscribersMap.put(connection, subscription); }
        connection.addFeedSubscription(subscription);

        // Visibility, condition data and title are pushed to the new subscriber in that order,
        // before any backlog callback runs.
        connection.setFeedVisible(feedIndex, visible);

            /* Condition the new subscription with the condition data. */
        if (conditionData != null)
        {
                subscription.conditionFeed(feedIndex, conditionData);
        }

        // A failure to send the title is ignored here, and the subscription stays registered.
        try { subscription.emitTitle(title); } catch (IOException ioe){}

        // A reconnecting client skips the callback, so for an image feed its return does not
        // trigger a replay of tiles.
        if (!reconnect) { fireCallbacks(subscription); }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Delete a subscriber
     *<p>
     */
    
    private void unsubscribeFromFeed(ClientConnection connection)
    {
        FeedSubscription subscription = null;
        // The lookup and removal happen under the map lock, while the connection is told outside
        // it. A connection with no subscription causes nothing.
        synchronized (feedSubscribersMap)
        {
            subscription = (FeedSubscription) feedSubscribersMap.get(connection);
            feedSubscribersMap.remove(connection);
        }

        if (subscription != null)
        {
            connection.removeFeedSubscription(subscription);
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Fire content callbacks for a new subscriber.
     *<p>
     */
    
    public void fireCallbacks(FeedSubscription subscription)
    {
        // The callback is null for audio feeds, so nothing happens for them.
        if (callback != null) { callback.backlogCallback(subscription); }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Send a list of all active feeds
     *<p>
     */
    
    private static void emitAllFeeds(ClientConnection connection) throws IOException
    {
        synchronized(registeredFeedMap)
        {
            // The values are copied under the lock, and TreeMap yields them in name order.
            AttendeeService[] maps = new AttendeeService[registeredFeedMap.size()];
            maps = (AttendeeService[]) registeredFeedMap.values().toArray(maps);
            for (int i = 0; i < maps.length; i++)
            {
                connection.addFeed(maps[i].getFeedName(), maps[i].getFeedType(), maps[i].getFeedIcon(),
                        maps[i].getPanelMode(), maps[i].getFeedLayer());
            }
        }
    }


    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Add a subscriber
     *<p>
     */
    
    public static void subscribeFeed(String feedName, ClientConnection connection, boolean reconnect)
    {
        synchronized(registeredFeedMap)
        {
        AttendeeService service = (AttendeeService) registeredFeedMap.get(feedName);
        // An unknown feed name is ignored without error.
        if (service != null)
        {
            // The whole subscription, including the callback it fires, runs while the
            // registeredFeedMap lock is held.
            service.subscribeToFeed(connection, reconnect);
        }
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     * Remove a subscriber
     *<p>
     */
    
    public static void unsubscribeFromFeed(String feedName, ClientConnection connection)
    {
      synchronized(registeredFeedMap)
      {
         AttendeeService service = (AttendeeService) registeredFeedMap.get(feedName);
         if (service != null)
         {
            service.unsubscribeFromFeed(connection);
         }
      }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Called back when a new subscriber joins an image feed.  Replays the
     *  tiles to all current subscribers.
     *<p>
     */
    
    public void backlogCallback(FeedSubscription subscription)
    {
        FeedSubscription[] subscriptions;
        // Takes the registry lock and then the subscriber-map lock, in that order, to copy the
        // subscribers. The replay then runs outside both locks, for every current subscriber.
        synchronized(feedIndexByNameMap)
        {
            synchronized(feedSubscribersMap)
            {
                subscriptions = new FeedSubscription[feedSubscribersMap.size()];
                subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
        }
        for (int i = 0; i < subscriptions.length; i++)
        {
            subscriptions[i].replayTiles();
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Receive text input from an attendee for this feed.
     *<p>
     */
    
    public void acceptSubscriberTextInput(String textInput)
    {
        // Text from subscribers is dropped when no input handler was given, which is always the
        // case for image and audio feeds.
        if (this.textInput != null)
        {
            this.textInput.textInput(textInput);
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Set the feed title and notify all subscribers.
     *<p>
     */
    
    public void setTitle(String title)
    {
        // Returns early when the title is unchanged, meaning equal strings or the same reference,
        // which also covers both being null. Example: with the title "A", setTitle("A") sends
        // nothing.
        if (this.title != null && this.title.equals(title) || this.title == title) return;
        // The new title is stored even when capture is off, so later subscribers receive it
        // through subscribeToFeed.
        this.title = title;

        FeedSubscription[] subscriptions;
        synchronized(feedSubscribersMap)
        {
            // Nothing is sent while capture is off or nobody is subscribed; each send method uses
            // the same guard.
            if (isCapturingData() && !feedSubscribersMap.isEmpty())
            {
                subscriptions = new FeedSubscription[feedSubscribersMap.size()];
                subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
            else
            { return; }
        }

        for (int i = 0; i < subscriptions.length; i++)
        {
            try { subscriptions[i].setTitle(title); }
            catch (IOException ioe)
            {
                // The removal locks the same subscriber map, which is why the send loop works on a
                // copy taken outside that lock.
                unsubscribeFromFeed(subscriptions[i].getConnection());
                ioe.printStackTrace();
            }
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Set the text for a text feed and notify all subscribers.
     *<p>
     */
    
    public void setText(String text)
    {
        // Only type 2 feeds accept text; any other feed throws at once, before a subscriber is
        // touched.
        if (this.type != 2)
        {
            throw new RuntimeException("Cannot send text contents to a feed: " + AttendeeIOPacketUtils.FEED_NAMES[this.type]);
        }

        FeedSubscription[] subscriptions;
        synchronized(feedSubscribersMap)
        {
            if (isCapturingData() && !feedSubscribersMap.isEmpty())
            {
                subscriptions = new FeedSubscription[feedSubscribersMap.size()];
                subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
            else
            { return; }
        }

        for (int i = 0; i < subscriptions.length; i++)
        {
            // Every subscriber receives the text with the second argument set to true.
            try { subscriptions[i].setText(text, true); }
            catch (IOException ioe)
            {
                unsubscribeFromFeed(subscriptions[i].getConnection());
                ioe.printStackTrace();
            }
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Transmit a new audio sample to all listeners
     *<p>
     */
    
    public void sendAudio(byte[] codedAudio)
    {
        // Only type 1 feeds accept audio; any other feed throws at once.
        if (this.type != 1)
        {
            throw new RuntimeException("Cannot send audio contents to a feed: " + AttendeeIOPacketUtils.FEED_NAMES[this.type]);
        }

        FeedSubscription[] subscriptions;
        synchronized(feedSubscribersMap)
        {
            if (isCapturingData() && !feedSubscribersMap.isEmpty())
            {
                subscriptions = new FeedSubscription[feedSubscribersMap.size()];
                subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
            else
            { return; }
        }

        for (int i = 0; i < subscriptions.length; i++)
        {
            try { subscriptions[i].sendAudio(codedAudio); }
            catch (IOException ioe)
            {
                unsubscribeFromFeed(subscriptions[i].getConnection());
                ioe.printStackTrace();
            }
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Receives repainted tiles from the component repaint manager and
     *  sends them to all subscribers.
     *<p>
     */
    
    public void sendImageTiles(Tile[] tileArray)
    {
        // Only type 0 feeds accept image tiles.
        if (this.type != 0)
        {
            throw new RuntimeException("Cannot send image tiles contents to a feed: " + AttendeeIOPacketUtils.FEED_NAMES[this.type]);
        }

        FeedSubscription[] subscriptions;
        synchronized(feedSubscribersMap)
        {
            if (isCapturingData() && !feedSubscribersMap.isEmpty())
            {
                subscriptions = new FeedSubscription[feedSubscribersMap.size()];
                subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
            else
            { return; }
        }

        for (int i = 0; i < subscriptions.length; i++)
        {
            try
            {
                // Each tile number is marked on the subscription first, then output starts once
                // per subscription. Example: a batch of three tiles gives three setTile calls and
                // one startOutput for each subscriber.
                for (int j = 0; j < tileArray.length; j++)
                {
                    subscriptions[i].setTile(tileArray[j].getTileNumber());
                }
                subscriptions[i].startOutput();
            }
            catch (IOException ioe)
            {
                // An IOException drops the subscriber. Any other exception is only printed, and
                // the subscriber still receives later batches.
                unsubscribeFromFeed(subscriptions[i].getConnection());
                ioe.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  Find an image root for the container using this feed.  The root is
     *  looked up once and cached.
     *<p>
     */
    
    public LogicalImageRoot getImageRoot()
    {
        // The lookup and the caching share the registry lock, so only one thread resolves the root
        // at a time.
        synchronized(feedIndexByNameMap)
        {
            if (logicalRoot == null)
            {
                if (container == null)
                   System.err.println("AttendeeService.getImageRoot: " + hashCode() + ", no container: "
                                        + container + ", for: " + feedName);
                // A null result leaves the cache empty, so the lookup is tried again on the next
                // call.
                logicalRoot = ComponentRepaintManager.getInstance().getImageRoot(container);
            }
            return logicalRoot;
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  The size of the feed has changed.  Proceed to emit a new image size to
     *  all subscribers.
     *<p>
     */
    
    public void setSizeChanged(Dimension imageSize)
    {
        // Only image feeds accept size changes.
        if (this.type != 0)
        {
            throw new RuntimeException("Cannot send image tiles contents to a feed: " + AttendeeIOPacketUtils.FEED_NAMES[this.type]);
        }

System.out.println("AttendeeService.setSizeChanged(" + imageSize.width + ", " + imageSize.height+ ")");
        FeedSubscription[] subscriptions;
        synchronized(feedSubscribersMap)
        {
            if (isCapturingData() && !feedSubscribersMap.isEmpty())
            {
                subscriptions = new FeedSubscription[feedSubscribersMap.size()];
                subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
            }
            else
            { return; }
        }

        for (int i = 0; i < subscriptions.length; i++)
        {
            // Unlike the other send loops, none of this loop's exceptions are caught, so an
            // unchecked exception from one subscriber ends the loop for the rest.
            subscriptions[i].setSizeChanged(imageSize);
        }
    }

    /*
     *************************************************************************/
    /*                                                                       */
    /**
     *  The feed visibility has changed.  Notify all subscribers' connections.
     *<p>
     */
    
    public void setFeedVisible(boolean visible)
    {
        // Stored before the capture check, so subscriptions made later send the current state.
        this.visible = visible;

        if (!isCapturingData()) return;

        FeedSubscription[] subscriptions;
        synchronized(feedSubscribersMap)
        {
            // This method has no emptiness check: an empty map gives an empty copy, and the loop
            // does nothing.
            subscriptions = new FeedSubscription[feedSubscribersMap.size()];
            subscriptions = (FeedSubscription[]) feedSubscribersMap.values().toArray(subscriptions);
        }

        for (int i = 0; i < subscriptions.length; i++)
        {
            // The message goes to the subscription's connection, using that subscription's own
            // feed index.
            subscriptions[i].getConnection().setFeedVisible(subscriptions[i].getFeedIndex(), visible);
        }
    }

    /**
     * The frame is minimized unless echoing was turned on with -serverEcho.
     */
    public static void iconifyIfEchoing(Frame frame)
    {
        // Iconify the frame unless server echo is enabled.
        if(!isEchoingData())
            frame.setExtendedState(Frame.ICONIFIED);
    }

   /**
    * Checks one argument against the four flags, ignoring case. A match sets its flag and returns
    * the same index, not the next one; anything else returns -1 and changes nothing. Example: args
    * {"x", "-SERVERECHO"} with index 1 turns echo on and returns 1. When both flags of a pair are
    * given, the last one processed wins.
    */
   public static int processArguments(String[] args, int index)
   {
      int newIndex = -1;
      if (args[index].equalsIgnoreCase("-displayServer"))
      {
         captureData = true;
         newIndex = index;
      }
      else if (args[index].equalsIgnoreCase("-notServer"))
      {
         captureData = false;
         newIndex = index;
      }
      else if (args[index].equalsIgnoreCase("-serverEcho"))
      {
         echoData = true;
         newIndex = index;
      }
      else if (args[index].equalsIgnoreCase("-noServerEcho"))
      {
         echoData = false;
         newIndex = index;
      }

      return newIndex;
   }

}
