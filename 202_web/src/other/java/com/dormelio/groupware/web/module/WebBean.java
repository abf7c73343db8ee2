package com.dormelio.groupware.web.module;

import com.dormelio.browser.BrowserPane;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.PublishUrlAPI;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.groupware.module.Module;
import com.dormelio.groupware.web.BrowserState;
import com.dormelio.groupware.web.BrowserStateListener;
import com.dormelio.groupware.web.WebProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.AccessibleToolBar;
import com.dormelio.gui.component.CToolBarButton;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.browser.BrowserUtil;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.URLString;
import com.dormelio.util.net.VClassURI;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class provides WebTour functionality through a bean.
 * 
 */
@Singleton
public class WebBean
extends ApplicationBean
implements ChannelListener, ChannelDataListener, NavigationListener,
         PropertyChangeListener, ActionListener
{

   /** bean initialization state -- initialization failed */
   public static final byte INIT_FAILED = -1;

   /** bean initialization state -- unknown */
   public static final byte INIT_UNKNOWN = 0;

   /** bean initialization state -- initialized OK */
   public static final byte INIT_OK = 1;

   /** property name -- title string */
   public static final String TITLE_PROP = "title";

   /** property name -- open (state) string */
   public static final String STATE_PROP = "state";

   /** state -- tour is closed */
   public static final int  STATE_CLOSED = 0;

   /** state -- URL is about to be pushed */
   public static final int  STATE_GET_URL = 1;

   /** state -- tour is open */
   public static final int  STATE_OPEN = 2;

   /** state -- tour is open, but in an external web browser */
   public static final int  STATE_EXTERN = 3;

   /** Separator that delimiters protocol from host */
   private static String  SEPARATOR = "://";

   /** Array of Supported Protocols. Order is significant, first is default */
   private static String[]   PROTOCOLS = { "http", "https" };

   static String POPUP_SUPPRESS_PREF = ".popupSuppression";

   private I18n  i18n = I18n.create(this);

   private BrowserPane  pane = null;
   private JToolBar     toolbar = null;
   private JButton      back = null;
   private JButton      forward = null;
   private JTextField   urlField = null;
   private JButton      publishURLButton = null;
   private JCheckBox    guide = new JCheckBox();
   private int       state = STATE_CLOSED;
   private String       title = "";

   /**
    * These flags are volatile because they are read and written both from channel callbacks and
    * from the worker threads started by doPush and doOpen.
    */
   private volatile boolean      nonlinear = false;
   private volatile boolean      amTourGuide = false;
   /**
    * Becomes false when a non-guide navigates on their own, and true again when doOpen follows the
    * tour.
    */
   private volatile boolean      inSync = true;

   /** current {@link BrowserState} */
   private BrowserState          tourNow = new BrowserState();

   /** requested {@link BrowserState} */
   private BrowserState          tourReq = new BrowserState();

   /** currently pushed top-level URL; <code>null</code> if none */
   private String                pushNow = null;

   /** last received top-level URL push request; <code>null</code> if none */
   private String                pushReq = null;

   private PublishUrlAPI publishAPI = null;
   
   private WebPublisher msgPublisher;

   /**
    * Sets a component's enabled state when run. The browser callbacks queue it with
    * SwingRunnerSupport.invokeLater and do not touch Swing from their own thread.
    */
   class EnableTask implements Runnable
   {
      Component   component;
      boolean     enabled;

      public EnableTask(Component comp, boolean enabledState)
      {
         component = comp;
         enabled = enabledState;
      }

      /**
       * Enables the component.
       */
      @Override
      public void run()
      {
         component.setEnabled(enabled);
      }
   }

   
   
   /**
    * Creates a new WebBean.
    */
   public WebBean()
   {
         
      try
      {
         // If the browser cannot be created, pane stays null. getComponent then returns null and
         // getInitState returns INIT_FAILED.
         pane = new BrowserPane();
         setLayout(new BorderLayout());
         add(pane.getComponent(), BorderLayout.CENTER);

         toolbar = new AccessibleToolBar();
         toolbar.setFloatable(false);

         back = new CToolBarButton(i18n.getIcon("WebBean.backIcon"));
         back.setToolTipText(i18n.getString(
            StringsProperties.WEBBEAN_BACKTIP));
         back.addActionListener(this);
         back.setEnabled(false);

         forward = new CToolBarButton(i18n.getIcon("WebBean.fwdIcon"));
         forward.setToolTipText(i18n.getString(
            StringsProperties.WEBBEAN_FWDTIP));
         forward.addActionListener(this);
         forward.setEnabled(false);

         urlField = new JTextField();
         urlField.setMaximumSize(new Dimension(Integer.MAX_VALUE,
            urlField.getPreferredSize().height));
         urlField.addActionListener(this);
         urlField.getDocument().addDocumentListener(
            new DocumentListener()
            {
               @Override
               public void insertUpdate(DocumentEvent e)
               {
                  changedUpdate(e);
               }

               @Override
               public void removeUpdate(DocumentEvent e)
               {
                  changedUpdate(e);
               }

               /**
                * Disable the publish url button until the page title sets it
                * to enabled.
                **/
               @Override
               public void changedUpdate(DocumentEvent e)
               {
                  // Editing the URL field disables publishing until the browser reports a page
                  // title for the new page.
                  publishURLButton.setEnabled(false);
               }
            });

         publishURLButton =
               new CToolBarButton(i18n.getIcon("WebBean.publishURLIcon"));
         publishURLButton.setToolTipText(i18n.getString(
               StringsProperties.WEBBEAN_PUBLISHURLTIP));
         publishURLButton.addActionListener(this);

         guide.setText(i18n.getString(
               StringsProperties.WEBBEAN_TOURGUIDE));
         guide.addActionListener(this);

         toolbar.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                  .createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY), toolbar
                  .getBorder()));
         toolbar.add(back);
         toolbar.add(forward);
         toolbar.add(Box.createHorizontalStrut(4));
         toolbar.add(urlField);
         toolbar.add(Box.createHorizontalStrut(4));
         toolbar.add(publishURLButton);
         toolbar.add(Box.createHorizontalStrut(4));
         toolbar.add(guide);
         add(toolbar, BorderLayout.NORTH);

         // always make it visible so Layout Manager can lay it out properly
         setVisible(true);

         // assume not moderator until we know better
         toolbar.setVisible(false);

         pane.addNavigationListener(this);

         pane.addUIListener(new UIListener()
         {
            /**
             * Updates the title name
             * @param  s  the page title to set
             */
            @Override
            public void setPageTitle(String s)
            {
               setTitle(s);
   
               // Allow publishing only after the page title has been retrieved
               SwingRunnerSupport.invokeLater(new EnableTask(publishURLButton, true));
            }
         
            /**
             * @param url  current URL to update the URL textfield
             */
            @Override
            public void setCurrentURL(final String url)
            {

               /**
                * Class to update the url textfield.
                **/
               class TextUpdate implements Runnable
               {
                  String content;

                  public TextUpdate(String value)
                  {
                     content = value;
                  }

                  @Override
                  public void run()
                  {
                     urlField.setText(content);
                  }
               }

               SwingRunnerSupport.invokeLater(new TextUpdate(url));
            }

            /**
             * Enable the forward button
             */
            @Override
            public void setFwdEnabled(boolean enabled)
            {
               SwingRunnerSupport.invokeLater(new EnableTask(forward, enabled));
            }

            /**
             * Enable the backward button
             */
            @Override
            public void setBackEnabled(boolean enabled)
            {
               SwingRunnerSupport.invokeLater(new EnableTask(back, enabled));
            }

         });
      } catch (InstantiationException ix)
      {
         // browser could not be instantiated
         pane = null;
      }
   }

   @Inject
   public void initWebPublisher(WebPublisher pub)
   {
      msgPublisher = pub;
   }
   
   /**
    * Disposes of the embedded browser.
    */
   @Override
   public void dispose()
   {
      try
      {
         if (pane != null)
         {
            pane.dispose();
         }
      } catch (Throwable t)
      {
         LogSupport.exception(this, "dispose", t, true);
      }
   }

   /**
    * Called to configure this browser component after it has been instantiated
    * and the runtime controlling client has been bound.
    * 
    * @param  prefix  prefix of the setting names
    * @param  prefs  system runtime configuration settings
    */
   @Override
   public void loadPreferences(String prefix, Preferences prefs)
   {
      if (isPopupSuppressionSupported())
      {
         PropertyChangeListener popupSettingListener =
               new PropertyChangeListener()
               {

                  /**
                   * Used to set/unset popup suppression mode when a property change
                   * for the browser popup suppression setting is made.
                   * 
                   * @param ev the property change event
                   */
                  @Override
                  public void propertyChange(PropertyChangeEvent ev)
                  {
                     boolean suppress = true;

                     Object val = ev.getNewValue();

                     // A Boolean value is used as is and any other non-null value is parsed from
                     // its text. A null value keeps suppression on.
                     if (val instanceof Boolean)
                     {
                        suppress = (Boolean) val;
                     } else if (val != null)
                     {
                        suppress = Boolean.parseBoolean(val.toString());
                     }

                     setPopupSuppression(suppress);
                  }
               };

         boolean suppress = true;

         // The listener is added before the current value is read, so a change made in between is
         // not missed. Popups are suppressed by default.
         prefs.addSettingChangeListener(prefix + POPUP_SUPPRESS_PREF,
               popupSettingListener);
         suppress = prefs.getBooleanSetting(prefix + POPUP_SUPPRESS_PREF, true);
         setPopupSuppression(suppress);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.dormelio.browser.NavigationListener#onNavigate (com.dormelio.browser.NavigationEvent)
    */
   @Override
   public void onNavigate(NavigationEvent e)
   {



      // Only the chair who is also the tour guide turns local navigation into network messages.
      // Anyone else who navigates becomes out of sync.
      Chair       chair = ChairProtocol.getChair(clients);
      String      tourNxt = e.getURL();
      String      frm = e.getFrame();

      // about: pages are internal browser pages and are never shared or recorded.
      if (tourNxt.startsWith("about:"))
         return;

      // A null frame means the top level, the same as an empty name.
      if (frm == null)
         frm = "";

      // top-level URL changed?
      if (frm.equals(""))
      {
         // Top-level events that repeat the current URL are ignored, so reloads and echoes are not
         // broadcast again.
         if (!tourNxt.equals(tourNow.get()))
         {

             // top-level URL was changed and we are moderator, do 
            // tour move (this also sends start web tour message)
            if (chair.isMe() && amTourGuide)
               tourMove(tourNxt);

            else
                // top-level URL changed but we are not the moderator,
                // so we are now out of sync with the moderator
               inSync = false;

            // update current top level URL
            tourNow.navigate(tourNxt);
         }

      } else
      // page frame changed
      {
         // page frame changed and we are moderator, so push frame
         if (chair.isMe() && amTourGuide)
            pushFrame(frm, tourNxt);
         else
         // page frame changed but we are not the moderator,
         // so we are now out of sync with the moderator
            inSync = false;

         // update current top level URL and frame
         tourNow.navigate(frm, tourNxt);
      }

   }

   /*
    * (non-Javadoc)
    * @see com.dormelio.browser.NavigationListener#onStop()
    */
   @Override
   public void onStop()
   {
      // Nothing to do
   }

   /**
    * Sets the title name for the application window.
    * @param newTitle   the new title name
    */
   public void setTitle(String newTitle)
   {
      String   oldTitle = title;

      title = newTitle;
      firePropertyChange(TITLE_PROP, oldTitle, newTitle);
   }

   /**
    * Returns the title name for the application window.
    * @return the title name
    */
   public String getTitle()
   {
      return title;
   }

   /**
    * Sets the non-linear browsing mode flag.  In that mode the local browser
    * can navigate to web content without communicating that navigation to
    * other participants in the meeting.
    */
   public void setNonLinear(boolean nl)
   {
      nonlinear = nl;

      // if non-linear browsing was turned off, synchronize our local
      // non-linear browser with the "tour" mode browser that has been
      // idling on the side
      if (!nonlinear)
      {
         // open (or close) the current web tour URL into the local non-linear
         // browser
         tourReq.update(tourNow, new BrowserStateListener()
         {
            @Override
            public void onNavigate(String url)
            {
               doOpen(null, url, true);
            }

            @Override
            public void onFrameNavigate(String frm, String url)
            {
               doOpen(frm, url, true);
            }

            @Override
            public void onStop()
            {
               doClose();
            }
         });

         // also submit the last pushed web URL, if any
         if (pushReq != null && !pushReq.equals(pushNow))
            doPush(pushReq);
      }

   }

   /**
    * Sets the tour state.
    * @param newState   the tour state to set
    */
   public void setState(int newState)
   {
      int   oldState = state;

      state = newState;
      firePropertyChange(STATE_PROP, oldState, newState);
   }

   /**
    * Returns the tour state.
    * @return  the tour state
    */
   public int getState()
   {
      return state;
   }

   /**
    * Called to finish up initializing this bean after the controlling client
    * has been set.
    * 
    * @param theClient the controlling client application
    */
   @Override
   public void setClient(Client theClient)
   {
      setClient(theClient, new WebProtocol(), this, this, null);
      // observe the "chair" property so that we know whether we're the
      // moderator or not
      clients.addPropertyChangeListener("chair", this);
   }

   /**
    * Returns the displayable component for this module.
    * @return  the displayable component for this module
    */
   @Override
   public Component getComponent()
   {
      // A bean without an embedded browser offers no component to display.
      return (pane != null) ? this : null;
   }

   /**
    * Returns state information about whether the browser forming this
    * component has been successfully been instantiated.
    * @return  one of: {@link #INIT_FAILED}, {@link #INIT_UNKNOWN}, or
    * {@link #INIT_OK}
    */
   public byte getInitState()
   {
      return (pane == null) ? INIT_FAILED : pane.getInitState();
   }

   /**
    * Processes channel state events.  Called when the state for the underlying
    * network channel changes.
    * @param e  the channel state event describing the change.
    */
   @Override
   public void channelStateChanged(ChannelEvent e)
   {
      switch (e.getState())
      {
      // Channel state 2 is treated as having left the meeting. All tour, push and guide state is
      // dropped so that nothing carries over into the next meeting.
      case 2:
         // make sure tour state is closed because we're no longer
         // in a meeting
         setState(STATE_CLOSED);
         // clear our notion of tour states because we will be rejoining
         // a new meeting
         tourNow.stop();
         tourReq.stop();
         pushNow = null;
         pushReq = null;
         amTourGuide = false;
         guide.setSelected(false);
         break;

      default:
         // we don't care
         break;
      }
   }

   /**
    * Called when channel data is received from the channel.
    * @param e  the event describing the received data.
    */
   @Override
   public void onChannelData(ChannelDataEvent e)
   {
      // Only the server (address 0) may drive the tour. Anything from another client is logged and
      // dropped before the command is read.
      if (e.getSourceAddress() != 0)
      {
         LogSupport.error(this, "onChannelData", "Web message from source other than server:" + e.getSourceAddress());
         return;
      }

      // Command bytes match the ones written by the senders below: 1 push a top-level URL, 2 open
      // a tour page, 3 stop the tour, 4 open a frame, 5 name the tour guide. Each payload is UTF
      // strings or a short, read in the order they were written.
      switch (e.getCommand())
      {
      case 1:
         // top-level URL was pushed
         try
         {
            DataInputStream   str = e.read();
            // The push is kept even in non-linear mode, so setNonLinear can replay it when that
            // mode is switched off.
            pushReq = str.readUTF();
            str.close();

            // stop tour
            tourReq.stop();

            amTourGuide = false;
            guide.setSelected(false);

            // ...and open URL in browser
            if (!nonlinear)
               doPush(pushReq);

         } catch (IOException ex)
         {
            LogSupport.exception(this, "onChannelData", ex, true);
         }
         break;

      case 2:
         // top-level URL was opened
         try
         {
            DataInputStream   str = e.read();
            String            url = str.readUTF();
            // A tour page replaces any pending push, so a later return from non-linear mode
            // replays the tour and not the stale push.
            pushReq = null;
            str.close();

            // submit new tour location
            tourReq.navigate(url);

            // ...and open URL in browser
            if (!nonlinear)
               doOpen(null, url, true);

         } catch (IOException ex)
         {
            LogSupport.exception(this, "onChannelData", ex, true);
         }
         break;

      case 3:
         // stop tour
         tourReq.stop();

         amTourGuide = false;
         guide.setSelected(false);

         // close browser
         if (!nonlinear)
            doClose();
         break;

      case 4:
         // frame was opened
         try
         {
            DataInputStream   str = e.read();
            String      frm = str.readUTF();
            String      url = str.readUTF();
            str.close();

            // submit new tour location
            tourReq.navigate(frm, url);

            // ...and open frame in browser
            if (!nonlinear)
               doOpen(frm, url, true);

         } catch (Exception ex)
         {
            LogSupport.exception(this, "onChannelData", ex, true);
         }
         break;

      case 5:
         // message identifying current guide was received
         try
         {
            DataInputStream   str = e.read();
            short    addr = str.readShort();
            str.close();

            // The guide flag changes only here, from the server's answer. The checkbox click
            // handler puts the box back to the old value and waits for this message.
            amTourGuide = (addr == client.getAddress());
            guide.setSelected(amTourGuide);

            // If we have just become guide after browsing away on our own, broadcast our current
            // page and frames so that everyone follows us.
            if (amTourGuide && !inSync)
               tourNow.update(null, new BrowserStateListener()
               {
                  @Override
                  public void onNavigate(String url)
                  {
                     tourMove(url);
                  }

                  @Override
                  public void onFrameNavigate(String frm, String url)
                  {
                     pushFrame(frm, url);
                  }

                  @Override
                  public void onStop()
                  {
                     // Nothing to do
                  }
               });

         } catch (Exception ex)
         {
            LogSupport.exception(this, "onChannelData", ex, true);
         }
         break;
      }
   }

   /**
    * Issue a push with the given url
    * @param url url to push to all participants
    */
   private void doPush(String url)
   {
      // close tour on top-level URL push...
      if (!tourNow.isStopped())
         doClose();

      // update current
      pushNow = url;

      /**
       * Class to push web site.
       **/
      class PushThread extends WorkerThread
      {
         private String url;

         public PushThread(String URL)
         {
            super("WebTour PushThread");
            url = URL;
         }

         /**
          * Pushes out a web site.
          */
         @Override
         public void run()
         {
            try
            {
               url = checkURL(url);
               BrowserUtil.gotoURL(url);
               msgPublisher.sendLaunchWebsiteMessage(url);
            } catch (Exception ex)
            {
               ModalDialog.showMessageDialog(
                  getAppFrame(),
                  i18n.getString(
                     StringsProperties.WEBBEAN_CANTLAUNCHBROWSERMSG,
                     new Object[] { url, ex.getMessage() }),
                  i18n.getString(
                     StringsProperties.WEBBEAN_CANTLAUNCHBROWSERTITLE),
                  0);
            }
         }
      }

      (new PushThread(pushNow)).start();
   }

   /**
    * Opens the given frame/URL in the browser.  If the <code>Tour</code> or
    * open <code>state</code> for the Web component is not open, then it is
    * opened.
    * 
    * @param frm  the target frame identifier <code>null</code> is interpreted
    * to mean the top-level web page frame (entire content pane)
    * @param url  the URL of the page
    * @param save  whether to record the location as the current tour state
    */
   private void doOpen(String frm, String url, boolean save)
   {
      // Navigating to the location already recorded for this frame does nothing. This prevents
      // loops when the browser reports back the page we just opened.
      if (!url.equals(tourNow.get(frm)))
      {
         // update current
         inSync = true;
         // The tour state is recorded before the worker runs. That way onNavigate sees the URL as
         // current and does not send it back out as a new move.
         if (save)
            tourNow.navigate(frm, url);

         /**
          * Class to manage web tours.
          **/
         class TourThread extends WorkerThread
         {
            String frm;
            String url;

            public TourThread(String frame, String URL)
            {
               super("WebTour TourThread");
               frm = frame;
               url = URL;
            }

            /**
             * Thread to manage starting and stopping of web tours.
             */
            @Override
            public void run()
            {
               try
               {
                  // The init state is read once here. The wait below reads it again, since the
                  // browser may still be deciding whether it is usable.
                  byte initState = getInitState();
                  // Only do this if we're at the top level
                  if (frm == null)
                  {
                     // Only a top-level open announces the tour start. A frame open just loads
                     // into the embedded browser, and does nothing if that browser failed.
                     url = checkURL(url);
                     if (initState != INIT_FAILED)
                     {
                        pane.openURL(url);
                        // set state to browser embedded but no guarantee it
                        // has been loaded yet
                        setState(STATE_OPEN);
                     } else
                     {
                        BrowserUtil.gotoURL(url);
                        // Set state to STATE_EXTERN since this is the
                        // closest state to how a failed embedded browser works
                        setState(STATE_EXTERN);
                        // No embedded browser will report this navigation, so it is fed to
                        // onNavigate by hand to keep tour state and guide broadcasts in step.
                        onNavigate(new NavigationEvent(this, url));
                     }
                     msgPublisher.sendStartWebTourMessage(url);
                  } else if (initState != INIT_FAILED)
                  {
                     pane.openURL(frm, url);
                  }

                  // If the user has just clicked on 'Push URL' or 'Start Web
                  // Tour' dialogs, we don't know the status of whether the
                  // embedded browser will be used or not.  To find this out,
                  // we synchronously wait here for the status to change.

                  // Wait until the browser decides if it is usable or not
                  if (initState == INIT_UNKNOWN)
                  {
                     // Waits at most 10 seconds for the browser to decide, waking at least once a
                     // second. For example, with 2.5 s left the sleep is 1 s, and with 0.4 s left
                     // it is 0.4 s.
                     long limit = System.currentTimeMillis() + 10000L;
                     long now;

                     do
                     {
                        now = System.currentTimeMillis();
                        long delay = limit - now;

                        if (delay <= 0)
                           break;

                        try
                        {
                           Thread.sleep(Math.min(1000, delay));
                        } catch (InterruptedException ex)
                        {
                           // not interesting, let's loop around and test
                           // again
                        }
                     } while (getInitState() == INIT_UNKNOWN);

                     // If the browser fails while we guide, the tour is closed and the URL is
                     // pushed, so every participant opens it externally.
                     if (getInitState() == INIT_FAILED)
                     {
                        // Browser was not up in 10 seconds, so try
                        // launching external browser for the user
                        if (amTourGuide)
                        {
                           tourClose();
                           pushURL(url);
                           amTourGuide = false;
                           guide.setSelected(false);
                        } else
                        {
                           setState(STATE_EXTERN);
                           BrowserUtil.gotoURL(url);
                        }
                        return;
                     }
                  }
               } catch (Exception ex)
               {
                  ModalDialog.showMessageDialog(
                        getAppFrame(),
                        i18n.getString(
                           StringsProperties.WEBBEAN_CANTLAUNCHBROWSERMSG,
                           new Object[] { url, ex.getMessage()}),
                        i18n.getString(
                           StringsProperties.WEBBEAN_CANTLAUNCHBROWSERTITLE),
                        0);
                  setState(STATE_CLOSED);
               }
            }
         }
         (new TourThread(frm, url)).start();

      }

   }

   /**
    * Closes the browser.
    */

   private void doClose()
   {
      // if no external browser was launched
      if ((state == STATE_OPEN) && (pane != null))
         pane.stop();

      amTourGuide = false;
      // reset our notion of what the current web tour state is
      tourReq.stop();
      tourNow.stop();
      pushReq = null;
      pushNow = null;

      setState(STATE_CLOSED);
      // The stop message is always sent, even when no tour was open.
      msgPublisher.sendStopWebTourMessage();
   }

   /** Method to send a non-hold down push web tour link of choice. */
   public void pushURL()
   {
      PresentationModeAPI presentationAPI =
         Imps.findBest(PresentationModeAPI.class);

      if ((presentationAPI != null) && presentationAPI.isPresenting())
      {
         Module pm = presentationAPI.getPresentedModule();

         if (pm != null)
         {
            // don't allow the webbean/pushurl when one of the presentation
            // class modules is up
            String msg = i18n.getStringLegacy(
               "WebBean.noGoToUrlWhilePresentingMsg", new Object[] { pm.getTitle() });
            String title = i18n.getStringLegacy(
               "WebBean.noGoToUrlWhilePresentingTitle");

            ModalDialog.showMessageDialogAsync(15,
               getAppFrame(), msg, title, 0);

            return;
         }
      }

      // if we currently have a tour or extern browser open, close it
      if (state == STATE_OPEN || state == STATE_EXTERN)
         tourClose();

      // STATE_GET_URL is held only while the dialog is open. The state is set back to closed
      // whatever the user answers.
      setState(STATE_GET_URL);

      String url = ModalDialog.showInputDialog(
         getAppFrame(),
         i18n.getString(StringsProperties.WEBBEAN_ENTERURLPLEASE),
         i18n.getString(StringsProperties.WEBBEAN_ENTERGOTOURLTITLE),
         3);

      setState(STATE_CLOSED);
      if (url == null || url.trim().equals(""))
      {
         return; // Cancelled
      }

      pushURL(url);
   }

   /** Method to send a hold down push web tour link of choice. */
   public void openURL()
   {
      PresentationModeAPI presentationAPI =
         Imps.findBest(PresentationModeAPI.class);

      if ((presentationAPI != null) && presentationAPI.isPresenting())
      {
         Module pm = presentationAPI.getPresentedModule();

         if (pm != null)
         {
            // don't allow starting a web tour when one of the presentation
            // class modules is up
            setState(STATE_GET_URL);
            try
            {
               String msg = i18n.getString(
                  StringsProperties.WEBBEAN_NOTWHILEPRESENTINGMSG,
                  new Object[] { pm.getTitle() });
               String title = i18n.getString(
                  StringsProperties.WEBBEAN_NOTWHILEPRESENTINGTITLE);

               ModalDialog.showMessageDialogAsync(15,
                  getAppFrame(), msg, title, 0);
            } finally
            {
               setState(STATE_CLOSED);
            }
            return;
         }
      }


      // Without an embedded browser a tour cannot be shown, so the request becomes a plain push.
      if (getInitState() == INIT_FAILED)
      {
         // If we're not in a position to present the browser embedded,
         // downgrade this call to a basic pushURL()
         pushURL();
         return;
      }

      setState(STATE_GET_URL);

      String url = ModalDialog.showInputDialog(
         getAppFrame(),
         i18n.getString(StringsProperties.WEBBEAN_ENTERURLPLEASE),
         i18n.getString(StringsProperties.WEBBEAN_ENTERSTARTWEBTOURURLTITLE),
         3);

      if ((url == null) || url.trim().equals(""))
      {
         setState(STATE_CLOSED);
         return; // Cancelled
      }

      if (pane == null)
      {
         setState(STATE_CLOSED);
         pushURL(url);
      } else
      {
         // fall back to a push if the embedded browser failed
         if (pane.getInitState() == INIT_FAILED)
         {
            setState(STATE_CLOSED);
            pushURL(url);
         } else
         {
            openURL(url);
         }
      }
   }

   /**
    * Open URL in the browser.  This will make the other clients open the
    * given url in their browsers.  Current URL becomes the one used.
    * 
    * @param url URL to open
    */
   void openURL(String url)
   {
      // If the user is not a moderator, display a dialog and return
      if (!isModeratorPermissionCheck())
      {
         displayNotModerator();
         setState(STATE_CLOSED);
         return;
      }

      try
      {
         url = checkURL(url);
      } catch (MalformedURLException ex)
      {
         ModalDialog.showMessageDialog(
            getAppFrame(),
            i18n.getString(
               StringsProperties.WEBBEAN_BADURLMSG,
               new Object[] { url, ex.getMessage()}),
            i18n.getString(StringsProperties.WEBBEAN_BADURLTITLE),
            0);
         setState(STATE_CLOSED);
         return;
      }

      // make sure that if we're opening the web tour, we're the guide
      amTourGuide = true;
      guide.setSelected(true);

      // signal the opening of the web tour to the server
      ChannelDataEvent  event = ChannelDataEvent.getInstance(
         this, (short) 0, (byte) 2);
      // Command 2 is sent to the server (address 0). The same command opens the page in
      // onChannelData, both here and on other clients.
      DataOutputStream  str = event.write();

      try
      {
         str.writeUTF(url);
         str.close();
         fireChannelData(event);
      } catch (Exception ex)
      {
         LogSupport.exception(this, "openURL(String)", ex, true);
      }
   }

   /**
    * Navigate browser to the specified URL; tourNow is not affected.
    * 
    * @param url URL to navigate to
    */
   void goToURL(String url)
   {
      pane.openURL(url);
   }

   /**
    * Push URL out.
    * 
    * @param url URL to push
    */
   public void pushURL(String url)
   {
      // If the user is not a chair, display a dialog and return
      if (!isModeratorPermissionCheck())
      {
         displayNotModerator();
         return;
      }

      try
      {
         url = checkURL(url);
      } catch (MalformedURLException ex)
      {
         ModalDialog.showMessageDialog(
            getAppFrame(),
            i18n.getString(
               StringsProperties.WEBBEAN_BADURLMSG,
               new Object[] { url, ex.getMessage()}),
            i18n.getString(StringsProperties.WEBBEAN_BADURLTITLE),
            0);

         return;
      }

      ChannelDataEvent  event = ChannelDataEvent.getInstance(
         this,
         (short) 0,
         (byte) 1);
      DataOutputStream  str = event.write();

      try
      {
         str.writeUTF(url);
         str.close();
         fireChannelData(event);
      } catch (Exception ex)
      {
         LogSupport.exception(this, "pushURL(String)", ex, true);
      }
   }

   /**
    * Send Message to Move Browsers to specified top-level URL, and
    * announce the web tour start.
    * 
    * @param url URL to send browser to
    */
   private void tourMove(String url)
   {
      ChannelDataEvent  event = ChannelDataEvent.getInstance(
         this, (short) 0, (byte) 2);
      DataOutputStream  str = event.write();

      try
      {
         str.writeUTF(url);
         str.close();
         fireChannelData(event);
         // The tour-start message goes out only after the channel event was fired without an
         // exception.
         msgPublisher.sendStartWebTourMessage(url);
      } catch (Exception ex)
      {
         LogSupport.exception(this, "push", ex, true);
      }
   }

   /**
    * Send Message to all Other Browsers to Open Frame.
    * 
    * @param frm name of frame
    * @param url url to open frame to
    */
   private void pushFrame(String frm, String url)
   {
      // Frame messages carry the frame name and then the URL, in the order case 4 of onChannelData
      // reads them.
      ChannelDataEvent  event = ChannelDataEvent.getInstance(this, (short) 0, (byte) 4);
      DataOutputStream  str = event.write();

      try
      {
         str.writeUTF(frm);
         str.writeUTF(url);
         str.close();
      } catch (Exception ex)
      {
         LogSupport.exception(this, "pushFrame", ex, true);
      }
      // The event is fired even if writing the payload failed.
      fireChannelData(event);
   }

   /**
    * Close Tour.
    */
   public void tourClose()
   {
      // If the user is not a chair, display a dialog and return
      if (!isModeratorPermissionCheck())
      {
         displayNotModerator();
         return;
      }

      // Command 3 has no payload. The server's reply stops the tour on every client, including
      // this one.
      ChannelDataEvent event = ChannelDataEvent.getInstance(
         this, (short) 0, (byte) 3);
      fireChannelData(event);
   }

   /**
    * Check URL syntax.  Create and trim up a proper URL String.
    * 
    * @param str User input String to check for correctness.
    * @exception MalformedURLException Thrown if input String create illegal
    * URL.
    * @return the corrected URL
    */
   String checkURL(String str) throws MalformedURLException
   {
      int sep = str.indexOf(SEPARATOR);

      // add default protocol if needed
      if (sep < 0)
         str = PROTOCOLS[0] + SEPARATOR + str;

      URLString   url = new URLString(str);

      // add default path if needed
      if (url.getPath() == null || url.getPath().length() < 1)
         url.setPath("/");

      String      protocol = url.getProtocol();

      // illegal protocol?
      for (int i = 0; i < PROTOCOLS.length; i++)
         if (protocol.equalsIgnoreCase(PROTOCOLS[i]))
            return url.toString();

      throw new MalformedURLException(
         i18n.getString(
            StringsProperties.WEBBEAN_INVALIDPROTOCOL,
            new Object[] { protocol}));
   }

   /*
    * (non-Javadoc)
    * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
    */
   @Override
   public void propertyChange(PropertyChangeEvent e)
   {
      Chair oldChair = new Chair(client, e.getOldValue());
      Chair newChair = new Chair(client, e.getNewValue());

      // Only a change in whether we are the chair matters. Handing the chair between other clients
      // does nothing here.
      if (oldChair.isMe() == newChair.isMe())
         return;

      // Only show the toolbar if this current user is the moderator
      if (toolbar != null)
      {
         // only repaint if the visibility changes
         boolean   refresh = toolbar.isVisible() != newChair.isMe();

         toolbar.setVisible(newChair.isMe());
         if (refresh)
         {
            /* After the toolbar is made visible, allow a short delay before
             * repainting the content so the toolbar buttons are fully drawn.
             */
            Runnable r = new Runnable()
            {
               @Override
               public void run()
               {
                  if (pane != null)
                  {
                     pane.repaintContent();
                  }
               }
            };

            // The content is repainted 200 ms after the toolbar changes, so that the toolbar's
            // buttons are fully drawn first.
            LightweightTimer timer = new LightweightTimer((byte) 2, r);

            timer.scheduleIn(200);
         }
      }

      // Clear the tour guide checkbox once we are no longer the moderator
      if (!newChair.isMe())
      {
         // Someone who loses the chair can no longer guide, so the checkbox is cleared locally.
         if (guide.isSelected())
            guide.setSelected(false);
      }
   }

   /*
    * (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      Object src = e.getSource();

      if (src == urlField)
      {
         String url = urlField.getText();

         try
         {
            // The address bar navigates only the local browser. The result is shared only through
            // onNavigate, and only when we are guide and chair.
            pane.openURL(checkURL(url));
         } catch (MalformedURLException ex)
         {
            String   title = i18n.getString(
                  StringsProperties.WEBBEAN_BADURLTITLE);
            String   msg = i18n.getString(
               StringsProperties.WEBBEAN_BADURLMSG,
               new Object[] { url, ex.getMessage()});

            ModalDialog.showMessageDialogAsync(-1, this, msg,
               title, 0);
         }
      } else if (src == publishURLButton)
      {
         doPublishURL();
      } else if (src == back)
      {
         pane.goBack();
      } else if (src == forward)
      {
         pane.goForward();
      } else if (src == guide)
      {
         // Undo the toggle Swing just made. The box should show the new state only after the
         // server confirms it with command 5.
         guide.setSelected(amTourGuide);
         ChannelDataEvent cde = ChannelDataEvent.getInstance(
               this, (short) 0, (byte) 5);
         try
         {
            DataOutputStream ostr = cde.write();
            // A guide asks to give up the role by sending -32767 in place of an address. Anyone
            // else asks for the role by sending its own client address.
            if (amTourGuide)
               ostr.writeShort(-32767);
            else
               ostr.writeShort(client.getAddress());
            ostr.close();
         } catch (IOException iox)
         {
            LogSupport.exception(this, "actionPerformed", iox, true);
            return;
         }
         fireChannelData(cde);
      }
   }

   /**
    * Returns true only if the client is a moderator
    * @return true if the client is a moderator
    */
   private boolean isModeratorPermissionCheck()
   {
      Chair chair = ChairProtocol.getChair(clients);
      return chair.isMe();
   }

   /** Creates a dialog box saying user is not a moderator. */
   private void displayNotModerator()
   {
      ModalDialog.showMessageDialogAsync(
            -1, getAppFrame(),
            i18n.getString(StringsProperties.WEBBEAN_NOTMODERATORMESSAGE),
            i18n.getString(StringsProperties.WEBBEAN_NOTMODERATORTITLE),
            0);
   }

   /** Attempts to publish the current URL to an appropriate recipient. */
   public void doPublishURL()
   {
      // If the user is not a chair, display a dialog and return
      if (!isModeratorPermissionCheck())
      {
         displayNotModerator();
         return;
      }

      // The lookup is repeated on each call until an implementation is found, and the result is
      // kept after that.
      if (publishAPI == null)
         publishAPI = Imps.findBest(PublishUrlAPI.class);

      if ((publishAPI != null) && (urlField.getText() != null))
      {
         try
         {
            // A URL that VClassURI rejects is logged and not published. No dialog is shown.
            VClassURI uri = new VClassURI(urlField.getText());

            String urlText = uri.toString();
            publishAPI.publishURL(urlText);
         } catch (Exception ex)
         {
            LogSupport.log("Attempted to publish invalid URI: " +
            	urlField.getText());
         }
      }
   }

   /**
    * @return true if the embedded browser supports popup suppression
    */
   boolean isPopupSuppressionSupported()
   {
      // Reports false when no embedded browser exists.
      if (pane == null)
         return false;
      else
         return pane.isPropertySupported("browser.popups");
   }

   /**
    * Sets the suppression of popups from the embedded browser.  If true, then any popups
    * should be suppressed.
    * 
    * @param suppress true if popups should be suppressed, false if not
    */
   private void setPopupSuppression(boolean suppress)
   {
      if (pane == null)
         return;

      if (pane.isPropertySupported("browser.popups"))
      {
         pane.setProperty("browser.popups", suppress);
      }
   }

}
