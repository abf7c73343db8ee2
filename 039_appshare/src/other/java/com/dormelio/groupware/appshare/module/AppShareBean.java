package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.groupware.appshare.ProtocolWindow;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ModalDialog;
import com.dormelio.util.PriorityQueue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Application sharing bean, handling both hosting and viewing of shared
 * applications.
 */
public final class AppShareBean
   extends ApplicationBean
   implements ChannelListener, ChannelDataListener, AppShareMessageHandler,
      TilesEncodingListener, CursorMoveListener, CursorDefinitionListener,
      CursorChangeListener, KeyInputListener, ButtonInputListener,
      MouseMoveListener, AOIChangeListener, ShutDownListener,
      ModularAppSizeNegotiator
{
   /** Spacebar is the default revoke key. */
   public static final int ESCAPE_KEY_CODE = KeyEvent.VK_SPACE;
   /** Control is the default revoke key modifier. */
   public static final int ESCAPE_KEY_MASK = KeyEvent.CTRL_MASK;

   /** Length of the long-range statistics window (10 seconds). */
   public static final long STATS_LONG_INTERVAL = 10000;
   /** Length of the short-range statistics window (2 seconds). */
   public static final long STATS_SHORT_INTERVAL = 2000;
   /** How long to wait between stats updates (1 second). */
   public static final long STATS_UPDATE_INTERVAL = 1000;

   public static final Color BACKGROUND_COLOR = Color.darkGray;

   /** Default cache size. */
   public static final int DEFAULT_CACHE_SIZE = 20 * 1024;
   /** Maximum cache size (may be changed using the system property
         com.dormelio.appshare.cache). */
   public static final int MAX_CACHE_SIZE =
      Integer.getInteger("com.dormelio.appshare.cache", DEFAULT_CACHE_SIZE);
   /** Default window size. */
   public static final int DEFAULT_WINDOW_SIZE = 8 * 1024;

   /** Maximum size for a single assembly buffer for outgoing messages. */
   public static final int ASSEMBLY_SIZE = 500;
   /**
    * Maximum delay between timer firings when assembly buffer isn't empty.
    * Value in milliseconds.
    */
   public static final long ASSEMBLY_DELAY_LIMIT = 25;
   /**
    * Maximum delay before the latest cursor position is sent.
    * Value in milliseconds.
    */
   public static final long CURSOR_DELAY_LIMIT = 25;
   /**
    * Delay before a changed AOI is processed.
    * Value in milliseconds.
    */
   public static final long AOI_DELAY_LIMIT_EAGER = 250;
   /**
    * Delay before a shrunken AOI is sent.  Value in milliseconds.
    */
   public static final long AOI_DELAY_LIMIT_LAZY = 6000;

   /** Invalid state. */
   public static final int STATE_INVALID = 0;
   /** Not hosting, not viewing. */
   public static final int STATE_IDLE = 1;
   /** Not hosting, viewing. */
   public static final int STATE_ONLINE = 2;
   /** Not hosting, controlling. */
   public static final int STATE_CONTROL = 3;
   /** Selecting applications to share. */
   public static final int STATE_SELECTING = 4;
   /** Hosting, waiting for permission. */
   public static final int STATE_HOST_REQ = 5;
   /** Hosting, not sharing. */
   public static final int STATE_HOST = 6;
   /** Hosting, setting up sharing. */
   public static final int STATE_SHARE_SETUP = 7;
   /** Hosting, sharing. */
   public static final int STATE_SHARED = 8;
   /** Hosting, paused. */
   public static final int STATE_PAUSE = 9;
   /** The largest legal state value. */
   private static final int LAST_STATE_VALUE = 9;

   /** Property listener notification string for changed states */
   public static final String STATE_PROPERTY = "state";
   /** Property listener notification string for changed shared area. */
   public static final String SIZE_PROPERTY = "size";
   /** Property listener notification string for changed scale. */
   public static final String SCALE_PROPERTY = "scale";
   /** Property listener notification string for when the remote start state
    * changes. */
   public static final String RMT_START_PROPERTY = "remoteStarter";

   /** Protocol version handled */
   private static final int PROTOCOL_VERSION = 2;

   /**
    * Measured once, on first need in negotiateResize, and shared by all instances; -1 means not
    * yet measured.
    */
   private static int vScrollBarWidth = -1;
   private static int hScrollBarHeight = -1;

   /**
    * Only values 1 to LAST_STATE_VALUE are ever stored, because changeState ignores anything else.
    * The is* queries read it without the lock.
    */
   int state = STATE_IDLE;
   private volatile boolean flushing = false;
   // -32767 marks "no client" for the address fields below.
   short controller = -32767;
   private short host = -32767;
   private short remoteStarter = -32767;
   /**
    * Set only when a prompt thread is started for a remote start or control request. While that
    * thread is alive, further remote start requests are refused as busy.
    */
   volatile Thread rmtStartQuery = null;

   I18n i18n = new I18n(this);

   AppShareModule appMod = null;

   CPropertyChangeSupport changeSupport = new CPropertyChangeSupport(this);

   JScrollPane appViewScroller = new JScrollPane();
   BorderLayout appViewLayout = new BorderLayout();
   AppSharingObserverPanel appView = new AppSharingObserverPanel();
   AppSharingHost appHost = null;

   short bgColor = 0;
   private int hostHistoryLen = 0;

   ProtocolWindow xmitWindow = new ProtocolWindow();
   ProtocolWindow recvWindow = new ProtocolWindow();
   WindowStats xmitShortAvg = new WindowStats(STATS_SHORT_INTERVAL);
   WindowStats xmitLongAvg = new WindowStats(STATS_LONG_INTERVAL);

   short lastX = 0;
   short lastY = 0;
   /**
    * Stays -1 until the host reports its first area change; the ID is carried in the next AOI move
    * message.
    */
   volatile byte aoiID = -1;
   volatile Rectangle aoiRect = null;
   volatile Rectangle aoiPrev = null;
   volatile long aoiTime = 0;

   /**
    * A single encoding must not exceed ASSEMBLY_SIZE+100 bytes. The spare bytes hold one chunk
    * that alone passes the limit, and tilesEncoded sends such a chunk at once.
    */
   byte[] assemblyBuf = new byte[ASSEMBLY_SIZE+100];
   int nAssembled = 0;
   LightweightTimer tileTask = null;
   LightweightTimer cursorTask = null;
   LightweightTimer aoiTask = null;
   LightweightTimer statsTask = null;
   PriorityQueue msgQueue = null;
   AppShareMessage pendingMsg = null;

   SubscriptionManager subscription = null;

   AppShareMessageHandler handler = this;

   volatile ShareSelectDialog selector = null;
   /**
    * The shared area on the host. startHosting sets it, and AOIChanged updates it in place, so the
    * same object is the one given to appHost.showRegion.
    */
   Rectangle region = null;
   Object[] sharedApps = null;
   volatile boolean initialSizing = false;
   boolean alwaysAllowRemoteStart = false;

   /**
    * Bean constructor.
    */
   public AppShareBean()
   {
      try
      {
         Class cls = null;
         if (Platform.getPlatform() == 1) // Windows
         {
            cls = Class.forName(
               "com.dormelio.groupware.appshare.module.windows." +
               "WinAppSharingHost");
         }
         else if (Platform.getOS() == 202) // Mac OS X
         {
            cls = Class.forName(
               "com.dormelio.groupware.appshare.module.macosx." +
               "MacXAppSharingHost");
         }
         else if (Platform.getOS() == 209
                  || Platform.getOS() == 210) // X11 based systems
         {
            cls = Class.forName(
               "com.dormelio.groupware.appshare.module.x11." +
               "X11AppSharingHost");
         }
         if (AppShareDebug.HOST.show()) Debug.message(this, "<init>",
            "Host class for " + Platform.getInfo() + ": " + cls);
         // appHost stays null when no host class matches the platform or loading it fails;
         // canHost() then reports false.
         if (cls != null) appHost = (AppSharingHost)cls.newInstance();
      }
      catch (Exception ex)
      {
         // Load failures are only logged, and only when host debugging is on. The bean can still
         // act as a viewer.
         if (AppShareDebug.HOST.show()) Debug.message(this, "<init>",
            Debug.getStackTrace(ex));
      }

      // Packs the background into 15-bit RGB, 5 bits per channel with red highest. Color.darkGray
      // is 64,64,64, so each channel is 64>>3 = 8 and bgColor = (8<<10)|(8<<5)|8 = 8456.
      short bgR = (short)((BACKGROUND_COLOR.getRed() >> 3) & 0x1F);
      short bgG = (short)((BACKGROUND_COLOR.getGreen() >> 3) & 0x1F);
      short bgB = (short)((BACKGROUND_COLOR.getBlue() >> 3) & 0x1F);
      bgColor = (short)((bgR << 10) | (bgG << 5) | bgB);

      appView.addButtonInputListener(this);
      appView.addKeyInputListener(this);
      appView.addMouseMoveListener(this);

      // Sends a partly filled tile assembly at most ASSEMBLY_DELAY_LIMIT ms after the first bytes
      // were buffered.
      tileTask = new LightweightTimer(new Runnable()
      {
         public void run()
         {
            sendAssembled();
         }
      });
      // Coalesces viewer mouse moves into at most one MouseMove per CURSOR_DELAY_LIMIT ms,
      // carrying the newest position.
      cursorTask = new LightweightTimer(new Runnable()
      {
         public void run()
         {
            sendCursorPosition();
         }
      });
      aoiTask = new LightweightTimer(new Runnable()
      {
         public void run()
         {
            sendAOI();
         }
      });
      // Runs every STATS_UPDATE_INTERVAL while hosting and publishes the host's up-to-date level.
      statsTask = new LightweightTimer(new AppShareBean$4(this));
      // Incoming messages and the channel-up Query are run through this queue by processMessage.
      msgQueue = new PriorityQueue("AppSharing Message Processor",
         new PriorityQueue.Processor()
         {
            public void process(Object data)
            {
               processMessage(data);
            }
         });

      try
      {
         jbInit();
      }
      catch (Exception e)
      {
         Debug.exception(this, "AppShareBean", e, true);
      }
   }

   private void jbInit()
      throws Exception
   {
      setPreferredSize(new Dimension(400, 300));
      setLayout(appViewLayout);
      appViewScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
      appView.setBackground(BACKGROUND_COLOR);
      add(appViewScroller, BorderLayout.CENTER);
      appViewScroller.getViewport().add(appView);
      appViewScroller.setCursor(Cursor.getPredefinedCursor(
         Cursor.DEFAULT_CURSOR));

      addComponentListener(new ComponentAdapter()
      {
         public void componentResized(ComponentEvent ce)
         {
            appView.setScaleSize(appViewScroller.getWidth(),
               appViewScroller.getHeight());
         }
      });
      // Sets the scale size once, before any resize event has arrived.
      appView.setScaleSize(appViewScroller.getWidth(),
            appViewScroller.getHeight());
   }

   /**
    * Adds the bean to an already connected client.
    *
    * @param   theClient The client to use for transmission of sharing messages.
    */
   public void setClient(Client theClient)
   {
      setClient(theClient, new AppShareProtocol(), this, this, null);
      subscription = new SubscriptionManager(clients);
   }

   /**
    * Sets the module using this bean.
    *
    * @param   mod The module using this bean.
    */
   public void setModule(AppShareModule mod)
   {
      appMod = mod;
   }

   /**
    * Sets the colour compression level.
    *
    * @param   level The new level.
    * @see   AppSharingHost#setColorReduction(int)
    */
   public void setColorCompression(int level)
   {
      if (appHost != null) appHost.setColorReduction(level);
   }

   public int getScalePercent()
   {
      if (appView == null) return 100;
      else return appView.getScalePercent();
   }

   /**
    * Changes whether the image observer in the module window reallocates
    * itself to fit in the visible area or merely crops the image. Scrolling
    * will be enabled only when scaling is disabled.
    *
    * @param scalingValue If <code>true</code> the image observer will be
    *       resized to fit in the available area, otherwise it will be
    *       cropped.
    */
   public void setScaling(boolean scalingValue)
   {
      if (appView != null)
      {
         appView.setScaling(scalingValue);
      }
      if (appViewScroller != null)
      {
         // Scroll bars are offered only while scaling is off. When scaling turns on, both bars go
         // back to their minimum so the view is not left panned.
         appViewScroller.setHorizontalScrollBarPolicy(scalingValue ?
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER :
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
         appViewScroller.setVerticalScrollBarPolicy(scalingValue ?
            JScrollPane.VERTICAL_SCROLLBAR_NEVER :
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
         if (scalingValue)
         {
            JScrollBar sb = appViewScroller.getHorizontalScrollBar();
            if (sb != null) sb.setValue(sb.getMinimum());
            sb = appViewScroller.getVerticalScrollBar();
            if (sb != null) sb.setValue(sb.getMinimum());
         }
      }
   }

   /**
    * Reports whether the image observer is automatically scaling.
    *
    * @return If <code>true</code> then scaling is enabled and scrolling
    *       is disabled, otherwise scaling is disabled and scrolling is
    *       enabled, allowing the image observer to be panned.
    */
   public boolean isScaling()
   {
      if (appView != null) return appView.isScaling();
      else return false;
   }

   /**
    * Add the specified property change listener.
    *
    * @param   l    The listener.
    */
   public void addPropertyChangeListener(PropertyChangeListener l)
   {
      changeSupport.addPropertyChangeListener(l);
   }

   /**
    * Remove the specified property change listener.
    *
    * @param   l    The listener.
    */
   public void removePropertyChangeListener(PropertyChangeListener l)
   {
      changeSupport.removePropertyChangeListener(l);
   }

   /**
    * Add a property change listener for a specific, named property.
    *
    * @param   nm Name of the specific property of interest.
    * @param   l  The <code>PropertyChangeListener</code> to add.
    */
   public void addPropertyChangeListener(String nm, PropertyChangeListener l)
   {
      changeSupport.addPropertyChangeListener(nm, l);
   }

   /**
    * Remove a property change listener for a specific, named property.
    *
    * @param   nm Name of the specific property of interest.
    * @param   l  The <code>PropertyChangeListener</code> to remove.
    */
   public void removePropertyChangeListener(String nm, PropertyChangeListener l)
   {
      changeSupport.removePropertyChangeListener(nm, l);
   }

   /**
    * Returns the current state of the module.
    *
    * @return  One of the state constants.
    */
   public int getState()
   {
      return state;
   }

   /**
    * Returns the currently defined area of interest.
    *
    * @return A Rectangle describing the area of interest.
    */
   public Rectangle getAOI()
   {
      // Returns a copy, or an empty rectangle before any area is known, so callers cannot change
      // the bean's own rectangle.
      if (aoiRect == null) return new Rectangle();
      else return new Rectangle(aoiRect);
   }

   /**
    * Called to begin the process of selecting an application in which to
    * begin hosting.  Should only be called after the user has requested to
    * host.
    */
   public void requestToHost()
   {
      // Only an idle bean may start selecting; in any other state the call is ignored.
      if (state != STATE_IDLE) return;
      AppShareController ctl = new AppShareController()
      {
         public boolean region(Rectangle bounds)
         {
            return startHosting(null, bounds, false);
         }
         public boolean apps(Object[] apps, boolean skipMenu)
         {
            return startHosting(apps, null, skipMenu);
         }
      };
      // The compare-and-set keeps a second caller from opening another selector.
      if (changeState(STATE_IDLE, STATE_SELECTING))
      {
         ShareSelectDialog tmpdlog = new ShareSelectDialog(getAppFrame(),
               "Application Sharing", appHost, ctl);
         selector = tmpdlog;
         tmpdlog.setVisible(true);
      }
   }

   /**
    * Sends a start request to the other conference participants.
    *
    * @param appList The set of applications to use.
    * @param initAOI The initial area of interest.
    * @param exclude Whether to exclude the menu bar when sharing an application.
    * @return The send status.
    */
   final boolean startHosting(Object[] appList, Rectangle initAOI, boolean exclude)
   {
      // Uses the speed-derived window when the client knows its maximum transmit speed, and
      // DEFAULT_WINDOW_SIZE otherwise.
      int window = DEFAULT_WINDOW_SIZE;
      int speed = getClient().getMaxXmitSpeed();
      if (speed >= 0) window = AppShareProtocol.getWindowSize(speed);
      Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
      AppShareMessage.Start msg = new AppShareMessage.Start(PROTOCOL_VERSION,
         Platform.getPlatform(), MAX_CACHE_SIZE, window, scr.width, scr.height,
         bgColor);
      // The initial area is clipped to the screen. Example: a 1024x768 screen and a region of
      // (900,700,300,200) give (900,700,124,68).
      if (initAOI == null)
      {
         initAOI = new Rectangle(0, 0, scr.width, scr.height);
      }
      else
      {
         initAOI = initAOI.intersection(new Rectangle(0, 0, scr.width, scr.height));
      }
      // An area wholly off screen sends nothing and leaves the state at STATE_SELECTING.
      if (initAOI.isEmpty())
      {
         return false;
      }
      msg.addAOI(0, initAOI.x, initAOI.y, initAOI.width, initAOI.height);
      // aoiPrev is the baseline that sendAOI diffs later area changes against.
      aoiPrev = new Rectangle(initAOI);
      // Nothing is sent unless the bean is still selecting. If a Start arrived meanwhile, the bean
      // is already in STATE_ONLINE and this returns false.
      boolean result = changeState(STATE_SELECTING, STATE_HOST_REQ);
      if (result)
      {
         region = new Rectangle(initAOI);
         sharedApps = appList;
         // Cleared here. performRemoteStart sets it only after this method succeeds, so the order
         // of those two steps matters.
         remoteStarter = -32767;
         // Menu bar exclusion applies only to application sharing, and only where the host
         // supports it.
         if (appList != null && appHost.isExcludeMenuBarSupported())
         {
            appHost.setExcludeMenuBar(exclude);
         }
         if (AppShareDebug.AOI.show() || AppShareDebug.START.show())
            Debug.message(this, "sendStart", "Sending: " + msg.toString());
         // The answer is a StartAck from address 0, handled by handleStartAck.
         msg.send((short)0, handler);
      }
      return result;
   }

   /**
    * Called to stop hosting an application.
    *
    * @param reason Used to differentiate between hard shutdown and requested
    * disconnection from AppSharing services.
    */
   public void stopHosting(int reason)
   {
      // The selector is closed even when not yet hosting, so stopping during selection or the
      // request also removes the dialog. Disposal waits for the Swing thread.
      final ShareSelectDialog tmpdlog = selector;
      if (tmpdlog != null)
      {
         selector = null;
         Debug.swingInvokeAndWait(new Runnable()
         {
            public void run()
            {
               tmpdlog.dispose();
            }
         });
      }
      if (!isHosting()) return;
      subscription.shutdown(this);
      clients.deleteProperty("AppSharing.hostUpToDate");
      // Stop is sent only over a live channel; local cleanup runs either way.
      if (getChannel().isUp())
      {
         AppShareMessage msg = new AppShareMessage.Stop();
         msg.send((short)0, this);
      }
      // All four timers are cancelled; otherwise their Runnables would keep sending or publishing
      // after hosting ends.
      tileTask.cancel();
      cursorTask.cancel();
      statsTask.cancel();
      aoiTask.cancel();
      changeState(STATE_IDLE);
      controller = -32767;
      host = -32767;
      remoteStarter = -32767;
      hostHistoryLen = 0;
      // appHost.stop runs after the state is idle, so any tile, cursor or AOI callbacks it
      // triggers are dropped by their state checks.
      appHost.stop(reason);
      appHost.removeTilesEncodingListener(this);
      appHost.removeCursorChangeListener(this);
      appHost.removeCursorDefinitionListener(this);
      appHost.removeCursorMoveListener(this);
      appHost.removeAOIChangeListener(this);
      appHost.removeShutDownListener(this);
   }

   /**
    * Called by the module to set the "pause" mode (freezing output
    * on the sharing host).
    *
    * @param   pause If <code>true</code> then the host is frozen, otherwise
    *          output is sent regularly.
    */
   public void setPaused(boolean pause)
   {
      Debug.lockEnter(this, "setPaused", null, this);
      try
      {
         synchronized (this)
         {
            // Nothing to do when already in the requested mode. This also returns for pause=false
            // on a bean that is not hosting.
            if (isPaused() == pause) return;
            if (!isHosting()) return;
            if (pause)
            {
               // Pausing first takes control back, so remote input is ignored while paused.
               takeControl();
               changeState(STATE_PAUSE);
               // Sending is toggled only while the transmit window is open. A closed window has
               // already paused sending, and setHostWindow resumes it when an acknowledgement
               // reopens the window after the pause ends.
               if (xmitWindow.isOpen())
               {
                  if (AppShareDebug.HOST_WIN.show()) Debug.message("Paused (" +
                     "b=" + xmitWindow.getBytes() +
                     ",a=" + xmitWindow.getAcked() +
                     ",s=" + xmitWindow.getSpan() +
                     ",w=" + xmitWindow.getSize() + ")");
                  appHost.pauseSending();
               }
            }
            else
            {
               // Resuming returns to STATE_HOST, not STATE_SHARED, because pausing revoked
               // control.
               changeState(STATE_PAUSE, STATE_HOST);
               if (xmitWindow.isOpen())
               {
                  if (AppShareDebug.HOST_WIN.show()) Debug.message("Resume (" +
                     "b=" + xmitWindow.getBytes() +
                     ",a=" + xmitWindow.getAcked() +
                     ",s=" + xmitWindow.getSpan() +
                     ",w=" + xmitWindow.getSize() + ")");
                  appHost.resumeSending();
               }
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "setPaused", null, this);
      }
   }

   /**
    * When set to <code>true</code> then remote start and remote control
    * requests will automatically be accepted; when set to <code>false</code>
    * the local user is asked before requests are accepted.
    *
    * @param val If <code>true</code> then remote start and control requests
    * are automatically accepted; otherwise this module will prompt
    * the local user before approving or denying the request.
    */
   public void setRemoteStartAlwaysAllow(boolean val)
   {
      alwaysAllowRemoteStart = val;
   }

   /**
    * Called to send a remote start or stop request.
    *
    * @param to The client to receive the request.
    * @param mode Indicates either a starting mode or a stop request.
    * @param   flags  The flags to send with the request (see AppShareMessage
    *          flag constants).
    */
   public void sendRemoteStart(short to, byte mode, short flags)
   {
      AppShareMessage msg = new AppShareMessage.RemoteStart(mode, flags);
      msg.send(to, this);
   }

   /**
    * Called to send a remote stop request to the current host. If the host
    * is not yet known it is looked up in the client list.
    */
   public void sendRemoteStop()
   {
      // The host address is cached after the first lookup. The stop request is dropped when no
      // host is found.
      if (host == -32767) host = findHostAddress();
      if (host == -32767) return;
      // Start mode 5 requests a stop.
      sendRemoteStart(host, (byte)5, (short)0);
   }

   /**
    * Gives controlling rights of the application to the selected client.
    *
    * @param to The client to receive rights.
    * @param revokeKey The hotkey to include in the message, or null for none.
    * @param prompt Whether to prompt for local approval or not.
    * @return True if the request was made, after which changes to the
    * application state must be monitored through the state property.
    */
   public boolean giveControl(short to, HotKey revokeKey, boolean prompt)
   {
      final ClientInfo ci = clients.get(to);
      if (!isHosting()) return false;
      // Giving control to the current controller is refused.
      if (controller == to) return false;
      if (ci == null) return false;
      // Any existing controller is revoked first, so the state is STATE_HOST for the
      // compare-and-set below.
      takeControl();
      if (changeState(STATE_HOST, STATE_SHARE_SETUP))
      {
         // The prompt thread grants control only after its dialog closes. This method returns true
         // before that happens, with the state held at STATE_SHARE_SETUP.
         if (prompt && revokeKey != null && revokeKey.isValid())
         {
            Thread t = new AppShareBean$10(this, ci, revokeKey, to,
               "AppShare Revocation Prompter");
            t.start();
         }
         else
         {
            try
            {
               // Control is announced both to the new controller and to address 0.
               AppShareMessage msg = new AppShareMessage.Control(to);
               msg.send(to, this);
               msg.send((short)0, this);
               controller = to;
               appHost.setSharing(true);
               changeState(STATE_SHARE_SETUP, STATE_SHARED);
            }
            finally
            {
               // After a grant the state is STATE_SHARED and this does nothing; it only reverts a
               // failure part way through to STATE_HOST.
               changeState(STATE_SHARE_SETUP, STATE_HOST);
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Local user revokes control from the remote user.
    */
   public void takeControl()
   {
      // Acts only while shared, so setPaused and giveControl can call it in any state.
      if (changeState(STATE_SHARED, STATE_HOST))
      {
         appHost.setSharing(false);
         AppShareMessage msg = new AppShareMessage.Revoke();
         msg.send(controller, this);
         msg.send((short)0, this);
         controller = -32767;
      }
   }

   /**
    * Remote user releases control to the local user.
    */
   public void releaseControl()
   {
      // Only a viewer holding control can release it. Input is switched off before the host is
      // told.
      if (changeState(STATE_CONTROL, STATE_ONLINE))
      {
         appView.enableInput(false);
         AppShareMessage msg = new AppShareMessage.Release();
         msg.send(host, this);
         msg.send((short)0, this);
      }
   }

   /**
    * Queries if sharing has been paused.
    *
    * @return True if sharing is stopped.
    */
   public boolean isPaused()
   {
      return state == STATE_PAUSE;
   }

   /**
    * Queries if currently viewing another client's application.
    *
    * @return True if not controlling, hosting or idle.
    */
   public boolean isViewing()
   {
      return state == STATE_ONLINE || state == STATE_CONTROL;
   }

   /**
    * Queries if currently hosting an application.
    *
    * @return True if not viewing or in another invalid state.
    */
   public boolean isHosting()
   {
      return state == STATE_HOST || state == STATE_PAUSE ||
         state == STATE_SHARED || state == STATE_SHARE_SETUP;
   }

   /**
    * Queries if the local machine is currently controlling an application,
    * either as a viewer with control or as the host.
    *
    * @return True if in a controlling state.
    */
   public boolean isControlling()
   {
      return state == STATE_CONTROL || state == STATE_SHARED ||
             state == STATE_SHARE_SETUP || state == STATE_HOST;
   }

   /**
    * Queries if an application hosted locally is currently being shared
    * with a remote controller.
    *
    * @return If <code>true</code> then control of the hosted application
    * has been given to a remote user.
    */
   public boolean isShared()
   {
      return state == STATE_SHARED;
   }

   /**
    * Queries as to whether or not this client was the source of a remote
    * start message.
    *
    * @return True if this client sent a remote start request.
    */
   public boolean isRemoteStarter()
   {
      ClientInfo ci = clients.getMyClient();
      if (ci == null) return false;
      // Addresses below 2, including the -32767 marker, never count as a remote starter.
      if (remoteStarter < 2) return false;
      else return remoteStarter == ci.getAddress();
   }

   /**
    * Returns true if an application selection dialog is active,
    * waiting for a selection to be made.
    *
    * @return True if waiting for a selection, or false.
    */
   public boolean isSelecting()
   {
      return state == STATE_SELECTING;
   }

   /**
    * Queries if the platform supports application sharing as a host. This
    * depends on a host implementation class being available for the
    * platform.
    *
    * @return   If <code>true</code> then this client can host applications.
    */
   public boolean canHost()
   {
      // A host that reports capabilities of 0 cannot host.
      return appHost != null && appHost.getCapabilities() != 0;
   }

   //**************************************************************************
   //
   // ChannelListener, ChannelDataListener methods.
   //

   /**
    * Called when the channel state changes. When the channel comes up the
    * message queue is cleared and the server is queried.
    *
    * @param e The channel event.
    */
   public void channelStateChanged(ChannelEvent e)
   {
      // When the channel comes up, queued messages from before are discarded, and a Query to
      // address 0 is queued at priority 0.
      if (e.getState() == 2) // channel up
      {
         msgQueue.clear();
         msgQueue.process(new Runnable()
            {
               public void run()
               {
                  AppShareMessage msg = new AppShareMessage.Query();
                  msg.send((short)0, AppShareBean.this);
               }
            }, (byte)0);
      }
   }

   /**
    * Called by the group, when it receives channel data addressed to us.
    * The data is expected to be an instance of the AppShareMessage class.
    *
    * @param event The channel data event.
    */
   public void onChannelData(ChannelDataEvent event)
   {
      AppShareMessage msg = AppShareMessage.construct(event, this);
      queueMessage(msg);
   }

   private void queueMessage(AppShareMessage msg)
   {
      if (msg.getCommand() == 8) // ordered, processed at higher priority
      {
         msgQueue.process(msg, (byte)1);
      }
      else if (msg.getCommand() == 1) // multiple messages bundled
      {
         AppShareMessage.Multiple mm = (AppShareMessage.Multiple)msg;
         // Bundles are unpacked so each inner message gets its own priority and goes through the
         // coalescing in processMessage.
         for (int ix = 0; ix < mm.getCount(); ix++) queueMessage(mm.getMessage(ix));
      }
      else msgQueue.process(msg);
   }

   final void processMessage(Object data)
   {
      if (data instanceof AppShareMessage)
      {
         AppShareMessage msg = (AppShareMessage)data;
         // Every message counts toward the receive window, including one that is held or later
         // dropped below.
         recvWindow.receive(msg);
         if (msg.getCommand() == 8)
         {
            // Only the latest such message is kept while others are pending.
            if (!msgQueue.isEmpty())
            {
               if (AppShareDebug.AOI.show() && pendingMsg != null) Debug.message(this,
                  "processMessage", "Discarding: " + pendingMsg);
               pendingMsg = msg;
            }
            else
            {
               if (AppShareDebug.AOI.show() && pendingMsg != null) Debug.message(this,
                  "processMessage", "Discarding: " + pendingMsg);
               // With nothing queued behind it, the older held message is dropped and this one is
               // dispatched at once.
               pendingMsg = null;
               msg.dispatch();
            }
         }
         else
         {
            // A held message is dispatched before any other command, so the two keep their
            // relative order.
            if (pendingMsg != null)
            {
               AppShareMessage tmp = pendingMsg;
               pendingMsg = null;
               tmp.dispatch();
            }
            msg.dispatch();
         }
      }
      else if (data instanceof Runnable)
      {
         // Runnables, such as the channel-up Query, run on the queue thread in order with
         // messages.
         Runnable r = (Runnable)data;
         r.run();
      }
      else
      {
         Debug.message(this, "process",
            "Discarding invalid message type " +
            data.getClass().getName() + ": " + data);
      }
   }

   //**************************************************************************
   //
   // AppShareMessageHandler methods.
   //

   /**
    * Sends a message over the channel.
    *
    * @param msg The message to send.
    */
   public void sendMessage(ChannelDataEvent msg)
   {
      fireChannelData(msg);
   }

   /**
    * Handler for application sharing start messages. This indicates that
    * another client is about to share an application and will be handled
    * according to which state the local client is in.
    *
    * @param msg The start request.
    */
   public void handleStart(AppShareMessage.Start msg)
   {
      // Start is accepted only from address 0.
      if (msg.getSender() != 0) return;
      // The format must match PROTOCOL_VERSION exactly; anything else is ignored with no reply.
      if (msg.getFormat() != PROTOCOL_VERSION)
      {
         if (AppShareDebug.REASON.show()) Debug.message(this, "handleStart",
            "Rejecting app share START for unsupported version. " +
            "Expecting " + PROTOCOL_VERSION + ", received " +
            msg.getFormat());
         return;
      }
      boolean start = false;
      Debug.lockEnter(this, "handleStart", null, this);
      synchronized (this)
      {
         // A Start is accepted while idle, selecting, or waiting for our own hosting permission,
         // so another host's session overrides ours. The check is made under the lock, but the
         // state change below is not.
         start = state == STATE_IDLE || state == STATE_HOST_REQ ||
            state == STATE_SELECTING;
      }
      Debug.lockLeave(this, "handleStart", null, this);
      if (start)
      {
         changeState(STATE_ONLINE);
         // Any open selector is closed, since this bean is now a viewer.
         final ShareSelectDialog tmpDlg = selector;
         if (tmpDlg != null)
         {
            selector = null;
            Debug.swingInvokeAndWait(new Runnable()
            {
               public void run()
               {
                  tmpDlg.dispose();
               }
            });
         }
         // Both sides are capped. The cache is min(MAX_CACHE_SIZE, requested), e.g. 20480 when the
         // host asks for 40960. The window is the host's size or our speed-derived size, whichever
         // is smaller.
         int speed = client.getMaxXmitSpeed();
         int window = msg.getWindowSize();
         int reqCache = Math.min(MAX_CACHE_SIZE, msg.getCacheSize());
         if (speed >= 0)
         {
            window = Math.min(window, AppShareProtocol.getWindowSize(speed));
         }
         // Per-session viewer state is reset before the acknowledgement is sent.
         flushing = false;
         controller = -32767;
         host = -32767;
         lastX = 0;
         lastY = 0;
         Debug.lockEnter(this, "handleStart", null, this);
         synchronized (this)
         {
            recvWindow.reset(window);
            xmitWindow.reset(window);
         }
         Debug.lockLeave(this, "handleStart", null, this);
         // If the queue thread was interrupted, the start is abandoned without a StartAck and the
         // state stays STATE_ONLINE. This check clears the interrupt flag.
         if (Thread.interrupted()) return;
         AppShareMessage reply = new AppShareMessage.StartAck(reqCache, window);
         reply.send(msg.getSender(), this);
         Rectangle region = null;
         // The shared area is the union of all AOIs; for example, (0,0,100,100) and
         // (200,50,100,100) give (0,0,300,150). With no AOIs, the host's full screen size is used.
         if (msg.getNumAOI() > 0)
         {
            for (int i = 0; i < msg.getNumAOI(); i++)
            {
               AppShareMessage.AoiInfo info = msg.getAOI(i);
               Rectangle rect = new Rectangle(info.x, info.y, info.w, info.h);
               if (region == null) region = rect;
               else region = region.union(rect);
            }
         }
         else
         {
            region = new Rectangle(0, 0, msg.getWidth(), msg.getHeight());
         }
         int prevScale = appView.getScalePercent();
         // The canvas takes the confirmed cache size, not the host's request.
         appView.canvasDefined(new CanvasDefinitionEvent(
            this, region.x, region.y,
            region.width, region.height, msg.getBaseColour(), reqCache));
         aoiRect = region;
         // The size is reported as a change from an empty Dimension.
         changeSupport.firePropertyChange(SIZE_PROPERTY,
            new Dimension(), region.getSize());
         changeSupport.firePropertyChange(SCALE_PROPERTY,
            prevScale, appView.getScalePercent());
         initialSizing = true;
         resizeObserver(region.getSize());
      }
   }

   /**
    * Message handler method called in response to this client sharing an
    * application by sending a start request.
    *
    * @param msg The start ack or nack response.
    */
   public void handleStartAck(AppShareMessage.StartAck msg)
   {
      if (msg.getSender() != 0) return;
      if (msg.isGranted())
      {
         // A grant is used only while we still await it. Otherwise it is answered with Stop and
         // the bean forced to idle.
         if (changeState(STATE_HOST_REQ, STATE_HOST))
         {
            // Both windows use the granted size, and the host history length is the granted cache
            // size.
            recvWindow.reset(msg.getWindowSize());
            xmitWindow.reset(msg.getWindowSize());
            hostHistoryLen = msg.getCacheSize();
            statsTask.scheduleEvery(STATS_UPDATE_INTERVAL);
            lastX = 0;
            lastY = 0;
            nAssembled = 0;
            controller = -32767;
            host = -32767;
            // Listeners are registered before the region or applications are shown, so callbacks
            // caused by showing reach this bean.
            appHost.addTilesEncodingListener(this);
            appHost.addCursorChangeListener(this);
            appHost.addCursorDefinitionListener(this);
            appHost.addCursorMoveListener(this);
            appHost.addAOIChangeListener(this);
            appHost.addShutDownListener(this);
            appHost.setHistoryCount(hostHistoryLen);
            appHost.setBackgroundColor(BACKGROUND_COLOR);
            appHost.setAppFrame(getAppFrame());
            // If showing fails, the listeners are removed, a Stop is sent, and the bean returns to
            // idle.
            try
            {
               if (sharedApps == null)
               {
                  appHost.showRegion(region);
               }
               else
               {
                  appHost.showApplications(sharedApps);
               }
            }
            catch (RuntimeException ex)
            {
               if (AppShareDebug.HOST.show()) Debug.message(this, "handleStartAck",
                  Debug.getStackTrace(ex));
               appHost.removeTilesEncodingListener(this);
               appHost.removeCursorChangeListener(this);
               appHost.removeCursorDefinitionListener(this);
               appHost.removeCursorMoveListener(this);
               appHost.removeAOIChangeListener(this);
               appHost.removeShutDownListener(this);
               AppShareMessage reply = new AppShareMessage.Stop();
               reply.send((short)0, this);
               changeState(STATE_IDLE);
               statsTask.cancel();
               return;
            }
            // For a remote start, control passes to the requester once hosting is up, with a
            // prompt unless alwaysAllowRemoteStart is set.
            if (remoteStarter != -32767)
            {
               final HotKey revokeKey = appMod.getRevokeKey();
               giveControl(remoteStarter, revokeKey,
                  !alwaysAllowRemoteStart);
               // Reply to the remote start request (29) with success (1).
               AppShareMessage reply = new AppShareMessage.RemoteReply(
                  29, 1, "");
               reply.send(remoteStarter, this);
            }
            subscription.subscribe(1, this);
         }
         else
         {
            // The grant arrived too late, e.g. after this bean became a viewer, so the session is
            // stopped.
            AppShareMessage reply = new AppShareMessage.Stop();
            reply.send((short)0, this);
            changeState(STATE_IDLE);
         }
      }
      else
      {
         // A denial returns to idle only from STATE_HOST_REQ; any state reached meanwhile is kept.
         changeState(STATE_HOST_REQ, STATE_IDLE);
         if (AppShareDebug.REASON.show() && msg.hasReason()) Debug.message(this,
            "handleStartAck", "Hosting request denied by service: " +
               msg.getReason());
      }
   }

   /**
    * Handles message that kill the sharing of the currently shared application.
    *
    * @param msg The stop message.
    */
   public void handleStop(AppShareMessage.Stop msg)
   {
      if (msg.getSender() != 0) return;
      // A host tears down its session, while a viewer disables input and drops the view. In both
      // cases the selector is closed and all addresses are cleared.
      if (isHosting())
      {
         subscription.shutdown(this);
         clients.deleteProperty("AppSharing.hostUpToDate");
         appHost.stop(1);
         tileTask.cancel();
         cursorTask.cancel();
         statsTask.cancel();
         aoiTask.cancel();
         appHost.removeTilesEncodingListener(this);
         appHost.removeCursorChangeListener(this);
         appHost.removeCursorDefinitionListener(this);
         appHost.removeCursorMoveListener(this);
         appHost.removeAOIChangeListener(this);
         appHost.removeShutDownListener(this);
      }
      else if (isViewing())
      {
         appView.enableInput(false);
         appView.shutdown();
         // With aoiRect null, negotiateResize accepts any offer.
         aoiRect = null;
      }
      final ShareSelectDialog tmpdlog = selector;
      if (tmpdlog != null)
      {
         selector = null;
         Debug.swingInvokeAndWait(new Runnable()
         {
            public void run()
            {
               tmpdlog.dispose();
            }
         });
      }
      controller = -32767;
      host = -32767;
      remoteStarter = -32767;
      hostHistoryLen = 0;
      // Entering idle also clears the flushing flag.
      changeState(STATE_IDLE);
   }

   /**
    * Handles message indicating that our view needs to be raised.
    *
    * @param msg The front message.
    */
   public void handleFront(AppShareMessage.Front msg)
   {
   }

   /**
    * Handles messages requesting that the host flush its output, clearing
    * a path for later messages.
    *
    * @param msg The flush request.
    */
   public void handleFlush(AppShareMessage.Flush msg)
   {
      if (msg.getSender() != 0) return;
      // Ignored unless hosting.
      if (isHosting())
      {
         appHost.flush();
      }
   }

   /**
    * Handles messages acknowledging flush requests.
    *
    * @param msg The flush ack.
    */
   public void handleFlushAck(AppShareMessage.FlushAck msg)
   {
      if (msg.getSender() != 0) return;
      // Applies only to a viewer waiting on a flush it requested. History is purged and tile data
      // is accepted again.
      if (isHosting()) return;
      if (!flushing) return;
      appView.purgeHistory();
      flushing = false;
   }

   /**
    * Handles AOI move messages for the viewer.
    *
    * @param msg The AOI move message.
    */
   public void handleAOIMove(AppShareMessage.AOIMove msg)
   {
      if (msg.getSender() != 0) return;
      // Area moves apply only while viewing.
      if (state != STATE_ONLINE && state != STATE_CONTROL) return;
      if (appView != null)
      {
         if (AppShareDebug.AOI.show()) Debug.message(this, "handleAOIMove",
            "New AOI: " + msg.getBounds());
         Rectangle bounds = msg.getBounds();
         int prevScale = appView.getScalePercent();
         // If the view cannot take the new area, a Flush to address 0 is sent. The new area is
         // still recorded.
         boolean ok = appView.areaChanged(bounds);
         if (!ok)
         {
            if (AppShareDebug.AOI.show()) Debug.message(this, "handleAOIMove",
               "Display failed to update, sending FLUSH.");
            AppShareMessage.Flush flush = new AppShareMessage.Flush();
            flush.send((short)0, this);
         }
         changeSupport.firePropertyChange(SCALE_PROPERTY,
            prevScale, appView.getScalePercent());
         aoiRect = bounds;
         resizeObserver(bounds.getSize());
      }
   }

   /**
    * Handles removal of an AOI.
    *
    * @param msg The AOI removal message.
    */
   public void handleAOIRemove(AppShareMessage.AOIRemove msg)
   {
   }

   /**
    * Handles addition of an AOI.
    *
    * @param msg The AOI add message.
    */
   public void handleAOIAdd(AppShareMessage.AOIAdd msg)
   {
   }

   /**
    * Handle tile data messages. These request updates to specific portions
    * of the currently displayed image via instructions stored in a byte array
    * that is passed to the renderer.
    *
    * @param msg The screen data message.
    */
   public void handleScreenData(AppShareMessage.ScreenData msg)
   {
      if (msg.getSender() != 0) return;
      if (!isViewing()) return;
      // Tile data is dropped while a flush requested after a decoding failure is outstanding.
      if (flushing) return;
      try
      {
         appView.tilesEncoded(new TilesEncodingEvent(this, msg.getTileData()));
      }
      catch (Throwable t)
      {
         // Any failure handling tile data asks the sender for a flush, and tile data is dropped
         // until handleFlushAck clears the flag.
         Debug.exception(this, "handleScreenData", t, true,
            "Processing tile data:\n" + msg.getAsString(true));
         AppShareMessage whine = new AppShareMessage.Flush();
         whine.send(msg.getSender(), this);
         flushing = true;
      }
   }

   /**
    * Handles acknowledgements of sent screen data, updating the transmit
    * window.
    *
    * @param msg The screen data ack.
    */
   public void handleScreenDataAck(AppShareMessage.ScreenDataAck msg)
   {
      if (msg.getSender() != 0) return;
      Debug.lockEnter(this, "handleScreenDataAck", null, this);
      synchronized (this)
      {
         boolean wasOpen = xmitWindow.isOpen();
         boolean isOpen = xmitWindow.acknowledge(msg);
         if (AppShareDebug.HOST_WIN.show()) Debug.message("ACK    (" +
            "b=" + xmitWindow.getBytes() +
            ",a=" + xmitWindow.getAcked() +
            ",s=" + xmitWindow.getSpan() +
            ",w=" + xmitWindow.getSize() +
            ",t=" + xmitWindow.getCurrentTimeClosed() + ")" +
            " [was=" + wasOpen + ",is=" + isOpen +
            ",n=" + msg.getBytes() + "]");
         // Sending is paused or resumed only when the acknowledgement moves the window between
         // closed and open.
         setHostWindow(wasOpen, isOpen, xmitWindow);
      }
      Debug.lockLeave(this, "handleScreenDataAck", null, this);
   }

   /**
    * Called to handle the cursor update message.
    *
    * @param msg The cursor message.
    */
   public void handleCursor(AppShareMessage.Cursor msg)
   {
      if (msg.getSender() != 0) return;
      if (!isViewing()) return;
      // A cursor ID may come with an image, which is defined before it is selected. The position
      // is applied in every case.
      if (msg.hasID())
      {
         if (msg.hasImage())
         {
            appView.cursorDefined(new CursorDefinitionEvent(
               this,
               msg.getID(),
               msg.getWidth(),
               msg.getHeight(),
               msg.getHotSpotX(),
               msg.getHotSpotY(),
               msg.getImageDataShort()));
         }
         appView.cursorChanged(new CursorChangeEvent(this, msg.getID()));
      }
      appView.cursorMoved(new CursorMoveEvent(this, msg.getX(), msg.getY()));
   }

   /**
    * Handles control grants from the sharing host.
    *
    * @param msg The control message.
    */
   public void handleControl(AppShareMessage.Control msg)
   {
      ClientInfo ci = clients.get(msg.getSender());
      // Control is accepted only from a client flagged AppShare.host in our own group, only for
      // our address, and only while viewing without control.
      if (ci == null || !ci.getProperty("AppShare.host", false)) return;
      if (ci.getGroupID() != client.getGroupID()) return;
      if (msg.getUser() != client.getAddress()) return;
      if (changeState(STATE_ONLINE, STATE_CONTROL))
      {
         // Recorded so that keys, buttons and moves are sent to this host.
         host = msg.getSender();
         appView.enableInput(true);
      }
   }

   /**
    * Handles release of control from the remote user or from the sharing host
    *
    * @param msg The release message.
    */
   public void handleRelease(AppShareMessage.Release msg)
   {
      // Release is accepted from address 0 or the current controller; anyone else is ignored.
      if (msg.getSender() != 0 &&
         msg.getSender() != controller) return;
      if (changeState(STATE_SHARED, STATE_HOST))
      {
         appHost.setSharing(false);
         controller = -32767;
      }
   }

   /**
    * Handles control revocation from the local user or from the sharing host.
    *
    * @param msg The revoke message.
    */
   public void handleRevoke(AppShareMessage.Revoke msg)
   {
      // Revoke is accepted from address 0 or the host that granted control.
      if (msg.getSender() != 0 &&
         msg.getSender() != host) return;
      if (changeState(STATE_CONTROL, STATE_ONLINE))
      {
         appView.enableInput(false);
      }
   }

   /**
    * Handles mouse moves from the controller.
    *
    * @param msg The mouse move message.
    */
   public void handleMouseMove(AppShareMessage.MouseMove msg)
   {
      // Remote input is applied only while shared, and only from the current controller.
      if (state != STATE_SHARED) return;
      if (msg.getSender() != controller) return;
      if (AppShareDebug.CURSOR.show()) Debug.message(this, "handleMouseMove", msg.toString());
      appHost.mouseMoved(new MouseMoveEvent(this, msg.getX(), msg.getY()));
   }

   /**
    * Handles mouse button presses from the controller.
    *
    * @param msg The mouse press message.
    */
   public void handleMouseDown(AppShareMessage.Mouse msg)
   {
      if (state != STATE_SHARED) return;
      if (msg.getSender() != controller) return;
      if (AppShareDebug.CURSOR.show()) Debug.message(this, "handleMouseDown", msg.toString());
      appHost.buttonInput(new ButtonInputEvent(this, msg.getButton(), true));
   }

   /**
    * Handles mouse button releases from the controller.
    *
    * @param msg The mouse release message.
    */
   public void handleMouseUp(AppShareMessage.Mouse msg)
   {
      if (state != STATE_SHARED) return;
      if (msg.getSender() != controller) return;
      if (AppShareDebug.CURSOR.show()) Debug.message(this, "handleMouseUp", msg.toString());
      appHost.buttonInput(new ButtonInputEvent(this, msg.getButton(), false));
   }

   /**
    * Handles move of the cursor while a button is held down.
    *
    * @param msg The mouse drag message.
    */
   public void handleMouseDrag(AppShareMessage.Mouse msg)
   {
   }

   /**
    * Handles mouse clicks.
    *
    * @param msg The mouse click message.
    */
   public void handleMouseClick(AppShareMessage.Mouse msg)
   {
   }

   /**
    * Handles a key input event.
    *
    * @param msg The keyboard event message.
    */
   public void handleKey(AppShareMessage.Key msg)
   {
      if (state != STATE_SHARED) return;
      if (msg.getSender() != controller) return;
      if (AppShareDebug.KEYS.show()) Debug.message(this, "handleKey", "KeyCode=" +
         msg.getKeyCode() + " " + KeyEvent.getKeyText(msg.getKeyCode()) +
         " char=0x" + Integer.toHexString(msg.getGlyph()) +
         (Character.isISOControl(msg.getGlyph()) ? "" :
            " '" + msg.getGlyph() + "'") +
         (msg.isDown() ? " down" : " up"));
      appHost.keyInput(new KeyInputEvent(
         this,
         msg.getGlyph(),
         msg.getKeyCode(),
         msg.isDown()));
   }

   /**
    * Handles subscription messages.
    *
    * @param msg The subscription message.
    */
   public void handleSubscribe(AppShareMessage.Subscribe msg)
   {
   }

   /**
    * Handles status messages by passing them to the subscription manager.
    *
    * @param msg The status message.
    */
   public void handleStatus(AppShareMessage.Status msg)
   {
      subscription.update(msg);
   }

   /**
    * Window size change message.
    *
    * @param msg The window change message.
    */
   public void handleWindowChange(AppShareMessage.WindowChange msg)
   {
      // Ignored before a session exists or while our own hosting request is pending; the same
      // holds for the cache change and change ack handlers.
      if (state == STATE_IDLE || state == STATE_SELECTING ||
          state == STATE_HOST_REQ)
      {
         return;
      }
      if (msg.getSender() != 0) return;
      if (isHosting())
      {
         // A host closes its window and forwards the change to address 0. Sending resumes when the
         // ChangeAck reopens the window.
         resizeXmitWindow(msg.getWindowSize());
      }
      else
      {
         // A viewer resizes its receive window and confirms the size, quoting the request's
         // command.
         int newSize = msg.getWindowSize();
         recvWindow.sync(msg.getSender(), this, newSize);
         AppShareMessage reply = new AppShareMessage.ChangeAck(
            msg.getCommand(), newSize);
         reply.send(msg.getSender(), this);
      }
   }

   /**
    * Cache size change message.
    *
    * @param msg The cache change message.
    */
   public void handleCacheChange(AppShareMessage.CacheChange msg)
   {
      if (state == STATE_IDLE || state == STATE_SELECTING ||
          state == STATE_HOST_REQ)
      {
         return;
      }
      if (msg.getSender() != 0) return;
      if (isHosting())
      {
         // The host's history length is fixed for the session, so the host only confirms the
         // current value.
         AppShareMessage reply = new AppShareMessage.ChangeAck(
            msg.getCommand(), hostHistoryLen);
         reply.send(msg.getSender(), this);
      }
      else
      {
         // A viewer grows its cache if needed and confirms the size to address 0.
         int reqSize = msg.getCacheSize();
         resizeObserverCache(reqSize);
      }
   }

   /**
    * Change reply message.
    *
    * @param msg The change ack message.
    */
   public void handleChangeAck(AppShareMessage.ChangeAck msg)
   {
      if (state == STATE_IDLE || state == STATE_SELECTING ||
          state == STATE_HOST_REQ)
      {
         return;
      }
      if (msg.getSender() != 0) return;
      switch (msg.getReference())
      {
         case 25: // window change
         {
            if (isHosting())
            {
               Debug.lockEnter(this, "handleWindowChange", null, this);
               synchronized (this)
               {
                  boolean wasOpen = xmitWindow.isOpen();
                  // The confirmed size reopens the window, which is treated as open whatever its
                  // previous state.
                  xmitWindow.reopen(msg.getConfirmSize());
                  setHostWindow(wasOpen, true, xmitWindow);
               }
               Debug.lockLeave(this, "handleWindowChange", null, this);
            }
            break;
         }
         case 26: // cache change
         {
            if (!isHosting())
            {
               int size = msg.getConfirmSize();
               if (size != appView.getCacheSize())
               {
                  appView.setCacheSize(size);
               }
               if (AppShareDebug.CACHE.show()) Debug.message(this, "handleChangeAck",
                  "Resized cache: " + size);
            }
            break;
         }
      }
   }

   /**
    * Handles remote start/stop request messages. A stop request shuts down
    * hosting if it came from the remote starter or a chair. A start request
    * is checked against the local state and access rights, and after an
    * optional prompt of the local user either control is given to the
    * requester (if already hosting) or hosting is started.
    *
    * @param msg The start or stop request.
    */
   public void handleRemoteStart(AppShareMessage.RemoteStart msg)
   {
      final byte mode = msg.getStartMode();
      final short sender = msg.getSender();
      final Chair chair = ChairProtocol.getChair(clients);
      // The no-client marker and address 0 are never accepted as the source of remote requests.
      if (sender == -32767) return;
      if (sender == 0) return;
      ClientInfo me = clients.getMyClient();
      ClientInfo ci = clients.get(sender);
      if (ci == null) return;
      if (me == null) return;
      String myName = me.getName();
      final String senderName = ci.getName();
      if (mode == 5) // stop request
      {
         //
         // The receiver of a stop message is the host, which should shut down.
         //
         if (sender == remoteStarter || chair.contains(sender))
         {
            // stopHosting runs on a new thread, started from the Swing thread, not on the message
            // queue. Stop requests from anyone else are dropped without a reply.
            Debug.swingInvokeLater(new Runnable()
            {
               public void run()
               {
                  Thread t = new Thread("AppSharing RemoteStop Handler")
                  {
                     public void run()
                     {
                        stopHosting(AppShareMessage.StopReason.REMOTE_STOP);
                     }
                  };
                  t.start();
               }
            });
         }
         return;
      }
      // Only one prompt may be open at a time; a request arriving meanwhile is refused as busy.
      final Thread queryThread = rmtStartQuery;
      if (queryThread != null && queryThread.isAlive())
      {
         AppShareMessage reply = new AppShareMessage.RemoteReply(msg.getCommand(),
            101,
            i18n.getString("AppShareBean.remoteStartBusy", myName));
         reply.send(sender, this);
         return;
      }
      // Each refusal replies with code 101 and a localized reason. The checks run in this order,
      // so the first one that fails is reported.
      if (!canHost())
      {
         AppShareMessage reply = new AppShareMessage.RemoteReply(msg.getCommand(),
            101,
            i18n.getString("AppShareBean.remoteStartNotCapable", myName));
         reply.send(sender, this);
         return;
      }
      // Both the requester and this client need AppShare.access.
      if (!ci.getProperty("AppShare.access", false))
      {
         AppShareMessage reply = new AppShareMessage.RemoteReply(msg.getCommand(),
            101,
            i18n.getString("AppShareBean.remoteStartBadRequester"));
         reply.send(sender, this);
         return;
      }
      if (!me.getProperty("AppShare.access", false))
      {
         AppShareMessage reply = new AppShareMessage.RemoteReply(msg.getCommand(),
            101,
            i18n.getString("AppShareBean.remoteStartNotPermitted", myName));
         reply.send(sender, this);
         return;
      }
      // A control request (mode 4) to a bean already hosting gives control instead of starting. It
      // prompts on a separate thread unless alwaysAllowRemoteStart is set.
      if (state == STATE_HOST && mode == 4) // already hosting, control request
      {
         if (!alwaysAllowRemoteStart)
         {
            rmtStartQuery = new Thread("AppSharing RemoteControl Query")
            {
               public void run()
               {
                  performRemoteControl(sender,
                     !alwaysAllowRemoteStart);
               }
            };
            rmtStartQuery.start();
         }
         else
         {
            performRemoteControl(sender, false);
         }
         return;
      }
      // Otherwise the bean must be idle. Entering STATE_SELECTING lets the compare-and-set in
      // startHosting succeed.
      if (!changeState(STATE_IDLE, STATE_SELECTING))
      {
         AppShareMessage reply = new AppShareMessage.RemoteReply(
            29,
            101,
            i18n.getString("AppShareBean.remoteStartBadState", myName));
         reply.send(sender, this);
         return;
      }
      try
      {
         if (!alwaysAllowRemoteStart)
         {
            rmtStartQuery = new Thread("AppSharing RemoteStart Query")
            {
               public void run()
               {
                  try
                  {
                     if (!remoteStartQuery("AppShareBean.remoteStartQuery",
                        sender, senderName))
                     {
                        AppShareMessage reply = new AppShareMessage.RemoteReply(
                           msg.getCommand(), 102, "");
                        reply.send(sender, AppShareBean.this);
                        return;
                     }
                     performRemoteStart(msg);
                  }
                  finally
                  {
                     // Returns to idle if hosting did not start. After a successful start the
                     // state is STATE_HOST_REQ and this does nothing.
                     changeState(STATE_SELECTING, STATE_IDLE);
                  }
               }
            };
            rmtStartQuery.start();
         }
         else
         {
            try
            {
               performRemoteStart(msg);
            }
            finally
            {
               changeState(STATE_SELECTING, STATE_IDLE);
            }
         }
      }
      catch (Throwable t)
      {
         // Reached when the prompt thread fails to start or a direct start throws. The bean
         // returns to idle and the requester is told.
         changeState(STATE_SELECTING, STATE_IDLE);
         AppShareMessage reply = new AppShareMessage.RemoteReply(
            29,
            101,
            i18n.getString("AppShareBean.remoteStartError", t.toString()));
         reply.send(sender, this);
         Debug.exception(this, "handleRemoteStart", t, true);
      }
   }

   final boolean remoteStartQuery(String rootKey, int sender, String senderName) 
   {
      int which = ModalDialog.showConfirmDialogTimeout(
         120,
         this,
         i18n.getString(rootKey + "Msg", senderName),
         i18n.getString(rootKey + "Title"),
         JOptionPane.YES_NO_OPTION,
         JOptionPane.QUESTION_MESSAGE,
         i18n.getIcon(rootKey + "Icon"));
      // Any answer but Yes, including a timeout, counts as refusal.
      if (which != JOptionPane.YES_OPTION) return false;
      return true;
   }
   
   final void performRemoteControl(short sender, boolean prompt)
   {
      try
      {
         final HotKey revokeKey = appMod.getRevokeKey();
         // A refused grant or an exception replies with code 103.
         if (!giveControl(sender, revokeKey, prompt))
         {
            AppShareMessage reply = new AppShareMessage.RemoteReply(
               29,
               103,
               i18n.getString("AppShareBean.remoteControlError", ""));
            reply.send(sender, this);
         }
      }
      catch (Exception ex)
      {
         AppShareMessage reply = new AppShareMessage.RemoteReply(
            29,
            103,
            i18n.getString("AppShareBean.remoteControlError", ex.toString()));
         reply.send(sender, this);
         Debug.exception(this, "performRemoteControl", ex, true);
      }
   }
   
   final void performRemoteStart(AppShareMessage.RemoteStart msg) 
   {

      try
      {
         // Flag 2 asks to exclude the menu bar.
         if (!startHosting(msg.getApps(), msg.getRegion(),
            msg.checkFlag((short)2)))
         {
            AppShareMessage reply = new AppShareMessage.RemoteReply(
               msg.getCommand(),
               101,
               i18n.getString("AppShareBean.remoteStartError", ""));
            reply.send(msg.getSender(), this);
            return;
         }
         // Set only after startHosting returns true, because startHosting clears remoteStarter.
         // handleStartAck later gives this sender control.
         remoteStarter = msg.getSender();
      }
      catch (Exception ex)
      {
         AppShareMessage reply = new AppShareMessage.RemoteReply(
            msg.getCommand(),
            101,
            i18n.getString("AppShareBean.remoteStartError", ex.toString()));
         reply.send(msg.getSender(), this);
         Debug.exception(this, "performRemoteStart", ex, true);
      }
   }

   /**
    * Handles replies to a remote start request sent by this client. A
    * successful reply from a host records that host and this client as the
    * remote starter; any other reply is reported to the user.
    *
    * @param msg The remote start reply.
    */
   public void handleRemoteReply(AppShareMessage.RemoteReply msg)
   {
      short sender = msg.getSender();
      // Only replies to request 29 are handled.
      if (msg.getRequest() != 29) return;
      if (msg.getResponse() == 1)
      {
         ClientInfo ci = clients.get(sender);
         // Success counts only from a client flagged AppShare.host. The host is recorded, and this
         // client becomes the remote starter.
         if (ci == null || !ci.getProperty("AppShare.host", false))
         {
            return;
         }
         host = sender;
         ci = clients.getMyClient();
         if (ci != null) remoteStarter = ci.getAddress();
         changeSupport.firePropertyChange(RMT_START_PROPERTY, false, true);
         return;
      }
      // Any response code other than 101, 102 or 104 is treated as a failed control request.
      final String title = msg.getResponse() == 102 ?
             i18n.getString("AppShareBean.remoteStartRefusedTitle") : 
             msg.getResponse() == 101 ?
                i18n.getString("AppShareBean.remoteStartFailedTitle") :
             msg.getResponse() == 104 ?
                i18n.getString("AppShareBean.remoteControlRefusedTitle") :
                i18n.getString("AppShareBean.remoteControlFailedTitle");
      final AppShareMessage.RemoteReply rmsg = msg;
      // The dialog runs on its own thread so message processing is not held while it is open.
      Thread t = new Thread("AppSharing RemoteReply Handler")
      {
         public void run()
         {
            int icon;
            String msg;
            if (rmsg.getResponse() == 102)
            {
               icon = JOptionPane.INFORMATION_MESSAGE;
               msg = rmsg.getText().length() > 0 ?
                  rmsg.getText() :
                  i18n.getString("AppShareBean.remoteStartRefusedMessage");
            }
            else if (rmsg.getResponse() == 101)
            {
               icon = JOptionPane.WARNING_MESSAGE;
               msg = rmsg.getText().length() > 0 ?
                  rmsg.getText() :
                  i18n.getString("AppShareBean.remoteStartFailedMessage");
            }
            else if (rmsg.getResponse() == 104)
            {
               icon = JOptionPane.INFORMATION_MESSAGE;
               msg = rmsg.getText().length() > 0 ?
                  rmsg.getText() :
                  i18n.getString("AppShareBean.remoteControlRefusedMessage");
            }
            else
            {
               icon = JOptionPane.ERROR_MESSAGE;
               // For other codes the reply's text is not used; the title is passed into the
               // message.
               msg = i18n.getString("AppShareBean.remoteControlFailedMessage", title);
            }
            ModalDialog.showMessageDialogTimeout(120, getAppFrame(), msg,
               title, icon);
         }
      };
      t.start();
   }

   //**************************************************************************
   //
   // TilesEncodingListener methods.
   //

   /**
    * Called to send encoded tile information (range lengths and data) to
    * the other peers in this conference.
    *
    * @param e The tiles encoding event.
    */
   public void tilesEncoded(TilesEncodingEvent e)
   {
      if (!isHosting()) return;
      byte[] encoded = e.getEncoding();
      Debug.lockEnter(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
      synchronized (assemblyBuf)
      {
         // Appending would pass ASSEMBLY_SIZE, so the buffered bytes are sent first. With an empty
         // buffer nothing is sent, and the chunk is copied alone.
         if (nAssembled+encoded.length > ASSEMBLY_SIZE && nAssembled > 0)
         {
            tileTask.cancel();
            sendAssembled();
         }
         System.arraycopy(encoded, 0, assemblyBuf, nAssembled, encoded.length);
         nAssembled += encoded.length;
         // Only a lone chunk above ASSEMBLY_SIZE reaches this branch, and it is sent at once.
         // Otherwise the timer started by the first buffered bytes bounds the delay.
         if (nAssembled > ASSEMBLY_SIZE)
         {
            sendAssembled();
         }
         else if (!tileTask.isScheduled())
         {
            tileTask.scheduleIn(ASSEMBLY_DELAY_LIMIT);
         }
      }
      Debug.lockLeave(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
   }

   /**
    * Discards pending buffered tiles, acknowledging the flush if requested.
    *
    * @param e The tiles encoding event.
    */
   public void flushBufferedTiles(TilesEncodingEvent e)
   {
      Debug.lockEnter(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
      synchronized (assemblyBuf)
      {
         // Buffered bytes are dropped unsent, and the pending timed send is cancelled.
         nAssembled = 0;
         tileTask.cancel();
         if (e.getAcknowledge())
         {
            AppShareMessage msg = new AppShareMessage.FlushAck();
            msg.send((short)0, this);
         }
      }
      Debug.lockLeave(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
   }

   final void sendAssembled()
   {
      Debug.lockEnter(this, "sendAssembled", "assemblyBuf", assemblyBuf);
      synchronized(assemblyBuf)
      {
         // An explicit send makes the pending timed send redundant.
         tileTask.cancel();
         if (nAssembled > 0)
         {
            AppShareMessage msg = new AppShareMessage.ScreenData(assemblyBuf, 0, nAssembled);
            // Sent through the window so its bytes are charged against it.
            sendWindowed(msg);
            nAssembled = 0;
         }
      }
      Debug.lockLeave(this, "sendAssembled", "assemblyBuf", assemblyBuf);
   }

   //**************************************************************************
   //
   // CursorMoveListener methods.
   //

   /**
    * Issued when the cursor moves on the host.
    *
    * @param e The new cursor position.
    */
   public void cursorMoved(CursorMoveEvent e)
   {
      if (!isHosting()) return;
      // The position is kept because cursor definition and change messages repeat it.
      lastX = e.getX();
      lastY = e.getY();
      if (AppShareDebug.CURSOR.show()) Debug.message(this, "cursorMoved", " => " + lastX + "," + lastY);
      AppShareMessage msg = new AppShareMessage.Cursor(lastX, lastY);
      sendWindowed(msg);
   }

   //**************************************************************************
   //
   // CursorDefinitionListener methods.
   //

   /**
    * Issued when a cursor image is defined.
    *
    * @param e The new cursor image definition.
    */
   public void cursorDefined(CursorDefinitionEvent e)
   {
      if (!isHosting()) return;
      AppShareMessage msg =
         new AppShareMessage.Cursor(lastX, lastY, e.getIndex(),
            e.getWidth(), e.getHeight(), 1,
            e.getHotspotX(), e.getHotspotY(), e.getPixels());
      sendWindowed(msg);
   }

   //**************************************************************************
   //
   // CursorChangeListener methods.
   //

   /**
    * Issued when the cursor image is changed.
    *
    * @param   e The current cursor image definition.
    */
   public void cursorChanged(CursorChangeEvent e)
   {
      if (!isHosting()) return;
      AppShareMessage msg = new AppShareMessage.Cursor(lastX, lastY,
         e.getIndex());
      sendWindowed(msg);
   }

   //**************************************************************************
   //
   // KeyInputListener methods.
   //

   /**
    * Called by the app-share view to notify of a window input event.
    *
    * @param   e The keyboard event.
    */
   public void keyInput(KeyInputEvent e)
   {
      // Viewer input goes only to a known host while holding control. It is sent directly, not
      // through the transmit window.
      if (state != STATE_CONTROL) return;
      if (host == -32767) return;
      AppShareMessage msg = new AppShareMessage.Key(
         e.getKeyCode(), e.getUnicode(), e.getPressed());
      msg.send(host, this);
   }

   //**************************************************************************
   //
   // ButtonInputListener methods.
   //

   /**
    * Called by the app-share view to notify of a window input event.
    *
    * @param   e The mouse button event.
    */
   public void buttonInput(ButtonInputEvent e)
   {
      if (state != STATE_CONTROL) return;
      if (host == -32767) return;
      // A pending move is dropped because the button message carries the latest position.
      cursorTask.cancel();
      AppShareMessage msg;
      if (e.getPressed())
      {
         msg = new AppShareMessage.MouseDown(e.getButton(),
            false, false, false, false, lastX, lastY);
      }
      else
      {
         msg = new AppShareMessage.MouseUp(e.getButton(),
            false, false, false, false, lastX, lastY);
      }
      msg.send(host, this);
   }

   //**************************************************************************
   //
   // MouseMoveListener methods.
   //

   /**
    * Called by the image viewer whenever the mouse cursor moves.
    *
    * @param e The mouse position data.
    */
   public void mouseMoved(MouseMoveEvent e)
   {
      if (state != STATE_CONTROL) return;
      if (host == -32767) return;
      lastX = e.getX();
      lastY = e.getY();
      // Only the first move schedules the timer; later moves just update the position it will
      // send.
      if (!cursorTask.isScheduled())
      {
         cursorTask.scheduleIn(CURSOR_DELAY_LIMIT);
      }
   }

   //**************************************************************************
   //
   // AOIChangeListener methods.
   //

   /**
    * Called by the host whenever the shared area changes.
    *
    * @param e The area change data.
    */
   public void AOIChanged(AOIChangeEvent e)
   {
      // Area changes are handled while hosting, except during STATE_SHARE_SETUP.
      if (state != STATE_HOST && state != STATE_SHARED &&
          state != STATE_PAUSE)
      {
         return;
      }
      Rectangle bounds = e.getBounds();
      // A change equal to the current region is ignored. Otherwise the region is updated in place.
      if (bounds.equals(region)) return;
      aoiID = e.getID();
      aoiRect = bounds;
      Rectangle prev = aoiPrev;
      region.setBounds(bounds);
      // Starts the clock for the lazy send that sendAOI checks.
      aoiTime = System.currentTimeMillis();
      aoiTask.scheduleIn(AOI_DELAY_LIMIT_EAGER);
   }

   void sendAOI()
   {
      // aoiRect and aoiTime are read once, so an AOIChanged during this run cannot mix two areas.
      final Rectangle aoiNew = aoiRect;
      final long t0 = aoiTime;
      if (aoiNew.equals(aoiPrev)) return;
      Rectangle intersection = aoiPrev.intersection(aoiNew);
      long dt = System.currentTimeMillis()-t0;
      // A recent shrink is sent lazily; only the uncovered parts are resent.
      if (dt < AOI_DELAY_LIMIT_LAZY-100L && intersection.equals(aoiNew))
      {
         // A shrink checked within AOI_DELAY_LIMIT_LAZY-100 ms of the change is deferred a further
         // AOI_DELAY_LIMIT_LAZY ms. Example: a shrink first checked at 250 ms waits; at about 6250
         // ms, dt has passed 5900 and the move is sent. The 100 ms slack keeps timer jitter from
         // deferring it twice.
         aoiTask.scheduleIn(AOI_DELAY_LIMIT_LAZY);
         if (AppShareDebug.AOI.show()) Debug.message(this, "AOIChanged",
            "Queuing lazy AOI: " + aoiNew);
         ArrayList resend = new ArrayList(8);
         computeExcludedRects(aoiPrev, aoiNew, resend);
         computeExcludedRects(aoiNew, aoiPrev, resend);
         // aoiPrev is left as it is, so the deferred run diffs against the same baseline.
         resendRects(resend);
         return;
      }
      // Tiles buffered for the old area are sent before the move.
      sendAssembled();
      AppShareMessage msg = new AppShareMessage.AOIMove(aoiID,
         (short)aoiNew.x, (short)aoiNew.y, (short)aoiNew.width,
         (short)aoiNew.height);
      msg.send((short)0, this);
      if (AppShareDebug.AOI.show()) Debug.message(this, "sendAOI",
         "Sending AOI Change: " + msg);
      ArrayList resend = new ArrayList(8);
      // Both differences are resent: the parts only in the old area and the parts only in the new
      // one.
      computeExcludedRects(aoiPrev, aoiNew, resend);
      computeExcludedRects(aoiNew, aoiPrev, resend);
      resendRects(resend);
      // The baseline moves only when a move is actually sent.
      aoiPrev = aoiNew;
   }

   private void resendRects(ArrayList v)
   {
      for (Iterator it = v.iterator(); it.hasNext(); )
      {
         // A failed resend is logged, and the remaining rectangles are still sent.
         try
         {
            Rectangle r = (Rectangle)it.next();
            if (AppShareDebug.AOI.show()) Debug.message(this, "resendRects", "[" +
               r.x + "," + r.y + " " + r.width + "x" + r.height + "]");
            appHost.resend(r);
         }
         catch (Throwable t)
         {
            Debug.exception(this, "resendRects", t, true);
         }
      }
   }

   /**
    * Adds to list the parts of oldRect that lie outside newRect. Top and bottom strips span
    * oldRect's width; left and right strips are cut to the vertical overlap so corners are not
    * added twice. Example: old (0,0,100,100) and new (20,30,50,50) give top (0,0,100,30), bottom
    * (0,80,100,20), left (0,30,20,50) and right (70,30,30,50), 7500 pixels in all.
    */
   private void computeExcludedRects(Rectangle oldRect, Rectangle newRect,
                                     ArrayList list)
   {
      if (oldRect.intersects(newRect))
      {
         int px1 = oldRect.x, px2 = oldRect.x+oldRect.width;
         int py1 = oldRect.y, py2 = oldRect.y+oldRect.height;
         int ax1 = newRect.x, ax2 = newRect.x+newRect.width;
         int ay1 = newRect.y, ay2 = newRect.y+newRect.height;
         if (ay1 > py1) // top
         {
            list.add(new Rectangle(px1, py1, px2-px1, ay1-py1));
         }
         if (ay2 < py2) // bottom
         {
            list.add(new Rectangle(px1, ay2, px2-px1, py2-ay2));
         }
         if (ax1 > px1) // left
         {
            int y1 = Math.max(py1, ay1), y2 = Math.min(py2, ay2);
            list.add(new Rectangle(px1, y1, ax1-px1, y2-y1));
         }
         if (ax2 < px2) // right
         {
            int y1 = Math.max(py1, ay1), y2 = Math.min(py2, ay2);
            list.add(new Rectangle(ax2, y1, px2-ax2, y2-y1));
         }
      }
      else if (!oldRect.isEmpty())
      {
         // The rectangles do not intersect, so all of oldRect is added unless it is empty.
         list.add(oldRect);
      }
   }

   //**************************************************************************
   //
   // ShutDownListener methods.
   //

   /**
    * Called when the currently shared application exits.
    *
    * @param e The shutdown event.
    */
   public void shutDown(ShutDownEvent e)
   {
      stopHosting(e.getReason());
   }

   //**************************************************************************
   //
   // Helper methods.
   //

   public String getKeyDescription(int code, int mask)
   {
      // Joins the modifiers and the key with '-'. The default ESCAPE_KEY_CODE and ESCAPE_KEY_MASK
      // give "Ctrl-Space" in an English locale.
      String mods = KeyEvent.getKeyModifiersText(mask);
      if (mods.length() > 0)
      {
         return mods + '-' + KeyEvent.getKeyText(code);
      }
      return KeyEvent.getKeyText(code);
   }

   /**
    * Sends the last cursor position to the host.
    */
   void sendCursorPosition()
   {
      // Rechecked because the state or host may have changed after the timer was scheduled.
      if (state != STATE_CONTROL) return;
      if (host == -32767) return;
      AppShareMessage msg = new AppShareMessage.MouseMove(lastX, lastY);
      msg.send(host, this);
   }

   private void resizeXmitWindow(int size)
   {
      // Only a host may resize. The window is forced closed to stop sending until a ChangeAck
      // reopens it.
      if (!isHosting()) throw new IllegalStateException(
         "Must be hosting to resize host xmit window.");
      Debug.lockEnter(this, "resizeXmitWindow", null, this);
      synchronized (this)
      {
         boolean wasOpen = xmitWindow.isOpen();
         xmitWindow.forceClose();
         setHostWindow(wasOpen, false, xmitWindow);
      }
      Debug.lockLeave(this, "resizeXmitWindow", null, this);
      AppShareMessage msg = new AppShareMessage.WindowChange(size);
      msg.send((short)0, this);
   }

   private void setHostWindow(boolean wasOpen, boolean isOpen,
      ProtocolWindow window)
   {
      // Only transitions between open and closed matter.
      if (wasOpen == isOpen)
      {
         return;
      }
      xmitShortAvg.setOpen(wasOpen);
      xmitLongAvg.setOpen(wasOpen);
      // While paused, only setPaused pauses and resumes the host.
      if (isHosting() && !isPaused())
      {
         if (isOpen)
         {
            if (AppShareDebug.HOST_WIN.show()) Debug.message("Opened (" +
               "b=" + window.getBytes() +
               ",a=" + window.getAcked() +
               ",s=" + window.getSpan() +
               ",w=" + window.getSize() +
               ",t=" + window.getCurrentTimeClosed() + ")");
            appHost.resumeSending();
         }
         else
         {
            if (AppShareDebug.HOST_WIN.show()) Debug.message("Closed (" +
               "b=" + window.getBytes() +
               ",a=" + window.getAcked() +
               ",s=" + window.getSpan() +
               ",w=" + window.getSize() +
               ",t=" + window.getCurrentTimeClosed() + ")");
            appHost.pauseSending();
         }
      }
      else
      {
         if (AppShareDebug.HOST_WIN.show()) Debug.message(
            "Window not changed due to state=" + state);
      }
   }

   private void resizeObserverCache(int size)
   {
      // The host's cache is fixed for the session. A viewer only grows its cache here; a smaller
      // request leaves the cache as it is but is still confirmed with the requested size.
      if (isHosting()) throw new IllegalStateException(
         "Cannot resize host cache.");
      if (appView == null) throw new IllegalStateException(
         "AppSharing is not active.");
      if (size > appView.getCacheSize()) appView.setCacheSize(size);
      AppShareMessage reply = new AppShareMessage.CacheChange(size);
      reply.send((short)0, this);
   }

   private void sendWindowed(AppShareMessage msg)
   {
      // The window is charged under the lock before the message goes out; the send itself happens
      // outside the lock.
      Debug.lockEnter(this, "sendWindowed", null, this);
      synchronized (this)
      {
         boolean wasOpen = xmitWindow.isOpen();
         boolean isOpen = xmitWindow.transmit(msg);
         setHostWindow(wasOpen, isOpen, xmitWindow);
      }
      Debug.lockLeave(this, "sendWindowed", null, this);
      msg.send((short)0, this);
   }

   private void resizeObserver(final Dimension siz)
   {
      // Revalidates and repaints the scroller on the Swing thread.
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            appViewScroller.revalidate();
            appViewScroller.repaint();
         }
      });
   }

   /**
    * Calculates the allowable size based on inputs from the ModularWindow.
    * When scaling, the offer is reduced to keep the shared area's aspect
    * ratio; otherwise room for a scroll bar is added where needed.
    *
    * @param offer The offered size.
    * @return The resulting size.
    */
   public Dimension negotiateResize(Dimension offer)
   {
      // With no view or no known area, any offer is accepted.
      if (appView == null) return offer;
      if (aoiRect == null) return offer;
      Dimension req = aoiRect.getSize();
      Dimension result = offer;
      if (AppShareDebug.SIZE.show()) Debug.message(this, "negotiateResize",
         "Offering " + offer + " for " + req);
      if (appView.isScaling())
      {
         // A zero offer is accepted as is, which avoids dividing by zero.
         if (offer.width == 0 || offer.height == 0) return offer;
         double scaleX = (double)req.width/offer.width;
         double scaleY = (double)req.height/offer.height;
         // Scaling keeps the area's aspect ratio inside the offer. Example: area 800x600 and offer
         // 400x400 give scaleX 2 and scaleY 1.5, so the result is 400x300.
         if (scaleX > scaleY)
         {
            result = new Dimension(offer.width,
               (int)(req.height/scaleX+0.5));
         }
         else
         {
            result = new Dimension((int)(req.width/scaleY+0.5),
               offer.height);
         }
      }
      else
      {
         // Without scaling, an area too big both ways scrolls both ways. Too wide or too tall
         // alone adds room for that one scroll bar; e.g. area 800x300 in a 400x400 offer gives 400
         // by 300 plus the bar height. An area that fits leaves the offer unchanged.
         if (req.width > offer.width && req.height > offer.height)
         {
            result = offer;
         }
         else if (req.width > offer.width)
         {
            if (hScrollBarHeight < 0)
               hScrollBarHeight = new JScrollBar(JScrollBar.HORIZONTAL).
                  getPreferredSize().height;
            result = new Dimension(
               offer.width, req.height+hScrollBarHeight);
         }
         else if (req.height > offer.height)
         {
            if (vScrollBarWidth < 0)
               vScrollBarWidth = new JScrollBar(JScrollBar.VERTICAL).
                  getPreferredSize().width;
            result = new Dimension(
               req.width+vScrollBarWidth, offer.height);
         }
      }
      if (AppShareDebug.SIZE.show()) Debug.message(this, "negotiateResize",
         (result.equals(offer) ? "Accepting " : "Countering ") + result);
      return result;
   }

   private short findHostAddress()
   {
      short myGrp;
      // Returns the first client in our group flagged AppShare.host, or -32767 when there is none
      // or our own client is unknown.
      ClientInfo ci = clients.getMyClient();
      if (ci == null) return -32767;
      myGrp = ci.getGroupID();
      for (Iterator it = clients.iterator(); it.hasNext(); )
      {
         ci = (ClientInfo)it.next();
         if (ci.getGroupID() != myGrp) continue;
         if (ci.getProperty("AppShare.host", false))
         {
            return ci.getAddress();
         }
      }
      return -32767;
   }

   /**
    * Updates the global state, ignoring states outside the legal range.
    *
    * @param newState  The new global state.
    */
   final void changeState(int newState)
   {
      int origState = state;
      Debug.lockEnter(this, "changeState", null, this);
      synchronized (this)
      {
         int oldState = state;
         // Values outside 1..LAST_STATE_VALUE, including STATE_INVALID, are ignored. The event is
         // fired under the lock, even when the state does not change.
         if (newState > 0 && newState <= LAST_STATE_VALUE)
         {
            state = newState;
            if (newState == STATE_IDLE) flushing = false;
            changeSupport.firePropertyChange(STATE_PROPERTY, oldState, newState);
         }
      }
      Debug.lockLeave(this, "changeState", null, this);
      if (AppShareDebug.STATE.show()) Debug.message(this, "changeState",
         "State changed from " + origState + " to " + state);
   }

   /**
    * Updates the global state, ensuring that the change is only made if the
    * current state is the expected one and both states are legal.
    *
    * @param fromState The expected current state.
    * @param toState The new global state.
    * @return True if the state change was executed.
    */
   final boolean changeState(int fromState, int toState)
   {
      boolean changed = false;
      int origState = state;
      Debug.lockEnter(this, "changeState", null, this);
      synchronized (this)
      {
         // Compare-and-set: fails when either state is out of range or the current state differs.
         // The nested call reenters the same monitor.
         if (fromState > 0 && fromState <= LAST_STATE_VALUE &&
             toState > 0 && toState <= LAST_STATE_VALUE &&
             state == fromState)
         {
            changeState(toState);
            changed = true;
         }
      }
      Debug.lockLeave(this, "changeState", null, this);
      if (AppShareDebug.STATE.show()) Debug.message(this, "changeState",
         "State change " + (changed ? "successful" : "unsuccessful") +
            " from " + origState + " to " + toState + " if " + fromState);
      return changed;
   }
}
