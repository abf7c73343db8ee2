/*
 * Provides a Swing caption panel that either shows captions received over a data channel from one
 * chosen sender in the local client group, or lets the local user create captions through a
 * pluggable Captioner. In create mode the captioner writes into a CaptionBuffer, and a repeating
 * timer drains up to BUFFER_SIZE characters per tick and sends them as one UTF string in a
 * ChannelDataEvent. Incoming events are decoded in onChannelData and applied on the Swing thread,
 * where leading backspaces trim the document before the rest is appended. Senders are tracked in a
 * map from group id to the addresses whose "caption.sending" property is true, kept current by
 * property-change and group-move events. SourceUpdate then picks which sender to display from that
 * map and the preference combo. setMode switches between the modes, and the first call also
 * positions the enclosing window below the application frame.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.compatibility.attendeeService.BacklogCallback;
import com.dormelio.compatibility.attendeeService.FeedSubscription;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.caption.CaptionDebug;
import com.dormelio.groupware.caption.CaptionProtocol;
import com.dormelio.gui.component.CToolBarButton;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ShortList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The bean is its own channel state, channel data and property-change listener, and it keeps
 * ItemSelectable listeners in itemListenerList.
 */
public class CaptionBean
        extends ApplicationBean
        implements ChannelListener, ChannelDataListener, BacklogCallback,
        PropertyChangeListener, ItemSelectable
{
    /**
     * Action-map key that links the close accelerator to the hide action in
     * registerCloseWindowAccelerator.
     */
    public static final String HIDE_CAPTION_WINDOW = "hide-caption-window";

    /**
     * loadCaptioner appends "." and a simple class name to this prefix, so "KeyboardCaptioner"
     * resolves to CAPTIONER_BASE + ".KeyboardCaptioner".
     */
    public static final String CAPTIONER_BASE =
            "com.dormelio.groupware.caption.module.captioner";
    /**
     * Simple class names loaded at construction. A name that fails to load is skipped without any
     * message.
     */
    public static final String[] CAPTIONERS =
    {
            "KeyboardCaptioner"
    };

    /**
     * Property NAME fired when the availability of caption sources in the
     * local group changes. The values are <code>Boolean</code>s indicating
     * whether a source is available (<code>TRUE</code>) or not
     * (<code>FALSE</code>).
     */
    public static final String AVAILABLE_PROP = "available";

    /**
     * Size property NAME.
     *
     * @see #setSize
     * @see #getSize
     */
    public static final String SIZE_PROP = "size";

    /**
     * Key suffixes appended to the prefix given to savePreferences and loadPreferences, so prefix
     * "caption" gives "caption.fontSize" and "caption.size".
     */
    public static final String PP_FONT_SIZE = ".fontSize";
    public static final String PP_SIZE      = ".size";

    /**
     * Initial value of mode only. The first setMode call sees it and positions the window before
     * entering the requested mode.
     */
    private static final int MODE_UNINITIALIZED = -1;
    /**
     * Values for setMode: DISPLAY shows captions from sourceAddress, CREATE runs the captioner and
     * the send timer, and NONE runs neither.
     */
    public static final int    MODE_NONE         = 0;
    public static final int    MODE_DISPLAY      = 1;
    public static final int    MODE_CREATE       = 2;

    /**
     * Period passed to sendTimer.scheduleEvery while in create mode.
     */
    public static final long SEND_INTERVAL = 500;
    /**
     * Capacity of the caption buffer and the length of the timer's read array, so one tick sends
     * at most 1024 characters.
     */
    public static final int  BUFFER_SIZE   = 1024;

    /**
     * Filled by the i18n initializer below, which runs while this field is still null and so loads
     * the class by name.
     */
    static Class captionBeanClass;

    // i18n
    static I18n i18n = new I18n( captionBeanClass == null
                                 ? (captionBeanClass = classForName( "com.dormelio.groupware.caption.module.CaptionBean" ))
                                 : captionBeanClass );

    // Shared Objects
    private AttendeeService attendeeServer  = null;
    /**
     * Guarded by synchronizing on the list itself in the add, remove and snapshot methods.
     */
    private List            itemListenerList = new ArrayList();

    // Icons
    private ImageIcon saveIcon = i18n.getIcon( "CaptionBean.saveIcon" );

    // Components
    private JToolBar         toolbar        = new JToolBar();
    private BorderLayout     paneLayout     = new BorderLayout();
    /**
     * Plain attributes for caption text, while cmdAttrs is made italic in the constructor and used
     * for status lines.
     */
    private MutableAttributeSet dftAttrs    = new SimpleAttributeSet();
    private MutableAttributeSet cmdAttrs    = new SimpleAttributeSet();
    private Border           border;
    /**
     * The first entry is the none label, followed by names of remote clients that turned caption
     * sending on. A change of selection queues a SourceUpdate.
     */
    private JComboBox        preference     = new JComboBox();
    private JScrollPane      captionScroller = new JScrollPane();
    private JTextPane        captions       = new JTextPane();
    private JLabel           srcLabel       = new JLabel();
    private JLabel           fontSizeLabel  = new JLabel();
    private JComboBox        fontSizeSelector = new JComboBox();
    private JLabel           captionerLabel = new JLabel();
    private JComboBox        captionerSelector = new JComboBox();
    private JLabel           srcName        = new JLabel();
    private JLabel           prefLabel      = new JLabel();
    private CToolBarButton   saveBtn        = new CToolBarButton();
    /**
     * Maps a Short group id to a HashSet of Short client addresses that are sending captions.
     * ChangeSrcUI deletes a set once it becomes empty, so a key present here means the group has
     * at least one sender.
     */
    private Map              sources        = new HashMap();
    private Map              reverseSourcesLookup = new HashMap();
    /**
     * Last value fired as AVAILABLE_PROP, which lets setAvailable fire only real changes.
     */
    private boolean          available      = false;
    /**
     * Starting directory of the save dialog, replaced by the dialog's directory after each
     * approved save.
     */
    private String           wdir           = System.getProperty( "user.home" );

    // UI Mode:
    int         mode      = MODE_UNINITIALIZED;
    /**
     * Active captioner, chosen in loadCaptioners and replaced when the captioner combo changes.
     */
    private Captioner  captioner = null;
    /**
     * Captioners keyed by name. The comparator orders both the firstKey fallback and the entries
     * in the captioner combo.
     */
    private TreeMap    captioners = new TreeMap( new StringComparator( false, 1 ) );
    /**
     * The captioner writes into this buffer in create mode, and the send timer drains it.
     */
    private CaptionBuffer buffer    = new CaptionBuffer( BUFFER_SIZE );

    private LightweightTimer sendTimer = null;

    // Fields:
    private int     fontSize     = 24;
    private boolean sourceUpdate = false;
    /**
     * -32767 means no source. Only SourceUpdate.setSource changes this value, and in display mode
     * CaptionUI ignores data from any other address.
     */
    private short   sourceAddress = -32767;
    /**
     * Sorted names for the preference combo. PrefAddUI only adds entries, so a name stays listed
     * after that client stops sending.
     */
    private TreeSet prefSet      = new TreeSet( new StringComparator( false, 1 ) );
    /**
     * Makes captioner.setup run only on the first entry into create mode. A captioner switch
     * through the combo calls setup on its own.
     */
    private boolean doSetup      = true;

    /**
     * Creates an instance of a <code>CaptionBean</code>.
     */
    public CaptionBean()
    {
        // Must come before jbInit, which fills the captioner combo and selects
        // captioner.getName(). If no captioner loads, the RuntimeException leaves the constructor
        // uncaught.
        loadCaptioners();
        // Status lines such as "no source" messages are shown in italics.
        StyleConstants.setItalic( cmdAttrs, true );

        try
        {
            // Exceptions from building the UI are logged, not rethrown, so construction continues
            // with whatever was built.
            jbInit();
        }
        catch (Exception ex)
        {
            Debug.error( this, "constructor", ex.getMessage() );
        }

        // The task sends one event per tick and sends nothing when the buffer is empty.
        sendTimer = new LightweightTimer( (byte) 2, new Runnable()
                    {
                        // Reused on every tick and sized to the buffer, so a single read can take
                        // the whole buffer.
                        char[] chars = new char[BUFFER_SIZE];
                        public void run()
                        {
                            // Send whatever captions are currently in the buffer.
                            // Anything arriving later goes out on the next tick.
                            if (!buffer.isEmpty())
                            {
                                // nread is the number of characters copied, used to build the
                                // string from just that prefix of the array.
                                int nread = buffer.read( chars );

                                ChannelDataEvent cde =
                                    ChannelDataEvent.getInstance( this, (short) -4, (byte) 1 );

                                // writeUTF limits a string to 65535 encoded bytes. At most 1024
                                // characters of up to three bytes each is 3072 bytes, well inside
                                // that limit.
                                DataOutputStream ostr = cde.write();
                                try
                                {
                                    String s = new String( chars, 0, nread );
                                    ostr.writeUTF( s );
                                    // The stream is closed before dispatch so the event carries
                                    // the complete string.
                                    ostr.close();

                                    // The filled event goes to the bean's channel for delivery to
                                    // other clients.
                                    getChannel().onChannelData( cde );
                                }
                                catch (IOException iox)
                                {
                                    // The failure is logged and the stream is closed, and the next
                                    // tick carries on with whatever the buffer then holds.
                                    Debug.exception( this, "run", iox, true );

                                    // Close the streams
                                    try
                                    {
                                        ostr.close();
                                    }
                                    catch (IOException ioxx) { }
                                }
                            }
                        }
                    } );

        // Registration happens only while the attendee service is capturing data. Otherwise
        // attendeeServer stays null and setVisible and sendMessage skip it.
        if (AttendeeService.isCapturingData())
        {
            attendeeServer =
                AttendeeService.registerTextModule( "Caption",
                                                    "Caption", this, null,
                                                    i18n.getIcon( "CaptionBean.thinClientIcon" ),
                                                    (byte) 4, (byte) 60 );
            // The feed starts hidden and follows this bean's setVisible from then on.
            attendeeServer.setFeedVisible( false );
        }
    }

   /**
    * Registers an <code>ItemListener</code> object to receive item events
    * from this object.<p>
    *
    * Only the following item events will be fired by this object:
    *
    * <li><code>ItemEvent.DESELECTED</code></li>
    * <li><code>ItemEvent.SELECTED</code></li>
    *
    * @param l  item listener to register
    */
   public void addItemListener(ItemListener l) {

      // Null listeners are ignored, so the list never holds null and fireItemListener can cast
      // each entry.
      if (l==null) return;

      synchronized (itemListenerList) {
         itemListenerList.add(l);
      }

   }


   /*-----------------------------------------------------------------*\
   ||                       ItemSelectable Methods                    ||
   \*-----------------------------------------------------------------*/

   /**
    * Returns an array of item listeners registered with this object.
    * If there are no item listeners, <code>null</code> is returned.<p>
    *
    * Only the following item events will be fired by this object:
    *
    * <li><code>ItemEvent.DESELECTED</code></li>
    * <li><code>ItemEvent.SELECTED</code></li>
    *
    * @return array of item listeners registered with this object
    */
   public Object [] getSelectedObjects() {

      // Returns the registered item listeners, not selected items, or null when there are none.
      // fireItemListener relies on that null.
      Object [] reply = null;

      synchronized (itemListenerList) {

         if (!itemListenerList.isEmpty()) {
            // The copy lets fireItemListener dispatch outside the lock, so a listener can add or
            // remove listeners during dispatch.
            reply = itemListenerList.toArray(new Object[0]);
         }

      }

      return reply;

   }


   /**
    * Unregisters a previously registered <code>ItemListener</code>
    * object from this object.
    *
    * @param l  item listener to unregister
    */
   public void removeItemListener(ItemListener l) {

      if (l==null) return;

      synchronized (itemListenerList) {
         itemListenerList.remove(l);
      }

   }


   /**
    * Sets the visibility state of this component, and of the attendee
    * service feed if one is registered.
    *
    * @param visible  true to show component, false to hide
    */
   public void setVisible(boolean visible) {

      // Keeps the attendee feed's visibility in step with the panel when a feed was registered.
      if (attendeeServer!=null) {
         attendeeServer.setFeedVisible(visible);
      }

      super.setVisible(visible);

   }


    private void loadCaptioners()
    {
        for (int i = 0; i < CAPTIONERS.length; i++)
        {
            loadCaptioner( CAPTIONERS[i] );
        }

        // Adds the dummy captioner only when that debug category is enabled.
        if (CaptionDebug.DUMMY.show())
        {
            loadCaptioner( "DummyCaptioner" );
        }

        // At least one captioner must have loaded, or the bean cannot work in create mode.
        if (captioners.isEmpty())
        {
            throw new RuntimeException( "No Captioners available." );
        }
        // If no loaded captioner calls itself the default, the first name in comparator order is
        // used.
        if (captioner == null)
        {
            captioner = (Captioner) captioners.get( captioners.firstKey() );
        }
    }

    private void loadCaptioner( String name )
    {
        // Any failure, such as a missing class, a failed cast or a constructor that throws, just
        // skips this name.
        try
        {
            Class cls = Class.forName( CAPTIONER_BASE + "." + name );
            // newInstance needs an accessible no-argument constructor in the captioner class.
            Captioner c = (Captioner) cls.newInstance();
            // A second captioner reporting the same name replaces the first in the map.
            captioners.put( c.getName(), c );
            // If several captioners report being the default, the last one loaded wins.
            if (c.isDefaultCaptioner())
            {
                captioner = c;
            }
        }
        catch (Throwable t)
        {
            // Ignoring any failures.
        }
    }

    /**
     * Method to set the currently connected client object.
     * @param theClient
     */
    public void setClient( Client theClient )
    {
        // Hands the client to the superclass together with a new CaptionProtocol and this bean.
        // The group listener below then reads the client field.
        setClient( theClient, new CaptionProtocol(), this, this, this );

        // Listen for moves of other users around groups in order to
        // update the source list.
        client.addClientGroupListener( new ClientGroupListener()
                {
                    public void clientGroupCreated( ClientGroupEvent e ) { }
                    public void clientGroupDeleted( ClientGroupEvent e )
                    {
                        // Drops the deleted group's sender set right away, without going through
                        // ChangeSrcUI on the Swing thread.
                        sources.remove( ShortList.get( e.getGroupID() ) );
                    }
                    public void clientGroupRenamed( ClientGroupEvent e ) { }
                    public void clientGroupChanged( ClientGroupEvent e )
                    {
                        // Group moves can change who is sending in the local group, so they go
                        // through groupChange.
                        groupChange( e.getClient(), e.getPreviousGroupID(), e.getGroupID() );
                    }
                }
        );
    }

    /*------------------------------------------------------------------------*\
    ||                            Event Listeners                             ||
    \*------------------------------------------------------------------------*/

    /**
     * Method called when our data channel changes state.
     * @param e
     */
    public void channelStateChanged( ChannelEvent e )
    {
    }

    /**
     * Method called when we receive new caption messages
     * @param e
     */
    public void onChannelData( ChannelDataEvent e )
    {
        // Each event carries one UTF string, matching the single writeUTF done by the send timer.
        DataInputStream istr = e.read();
        try
        {
            String s = istr.readUTF();

            // Carries the sender address and text to the Swing thread, where all document changes
            // are made.
            class CaptionUI
                    implements Runnable
            {
                short  from;
                String txt;

                public CaptionUI( short frm, String msg ) { from = frm; txt = msg; }

                public void run()
                {
                    // Send the message along to the attendee service if needed.
                    sendMessage( from, txt );

                    // If we aren't in display mode, then get out of here...
                    if (mode != MODE_DISPLAY) return;

                    // If we aren't listening to this source, then get out of here...
                    if (from != sourceAddress) return;

                    // Handle backspaces that were received.
                    StyledDocument doc = captions.getStyledDocument();
                    // Each leading backspace removes the last document character, but never a
                    // newline. For example, a document ending "cat" and the message "\b\bow" give
                    // "c" and then "cow". If the document ends "Hi\n", both backspaces do nothing
                    // and "Hi\now" results, so earlier lines and status messages are not erased.
                    int idx = 0;
                    // Only backspaces at the very start of a message are applied. A backspace
                    // later in the text is inserted as a character.
                    while ((idx < txt.length()) && (txt.charAt( idx ) == '\b'))
                    {
                        if (doc.getLength() > 0)
                        {
                            try
                            {
                                if (!"\n".equals( doc.getText( doc.getLength() - 1, 1 ) ))
                                {
                                    doc.remove( doc.getLength() - 1, 1 );
                                }
                            }
                            catch (BadLocationException blx)
                            {
                                Debug.exception( this, "onChannelData", blx, true );
                            }
                        }
                        idx += 1; // Proceeding through the number of backspaces in the message.
                    }

                    try
                    {
                        // When idx is 0 the substring would be the whole text, so both branches
                        // append everything after the leading backspaces.
                        if (idx == 0)
                        {
                            // No backspaces, just insert the text.
                            doc.insertString( doc.getLength(), txt, dftAttrs );
                        }
                        else
                        {
                            // Had backspaces, only insert the text after the backspaces.
                            doc.insertString( doc.getLength(), txt.substring( idx ), dftAttrs );
                        }
                    }
                    catch (BadLocationException blx)
                    {
                        Debug.exception( this, "run", blx, true );
                    }
                    // Keeps the caret at the end so the view follows the newest text, matching
                    // what the caret listener enforces.
                    captions.setCaretPosition( doc.getLength() );
                }
            }
            // Everything in CaptionUI, including forwarding to the attendee service, runs later on
            // the Swing thread. The sender address is copied from the event now.
            Debug.swingInvokeLater( new CaptionUI( e.getSourceAddress(), s ) );
        }
        catch( IOException iox )
        {
            Debug.exception( this, "onChannelData", iox, true );
        }
        finally
        {
            // The finally block closes the stream whether decoding succeeded or not.
            try { istr.close(); }
            catch (IOException iox ) { }
            istr = null;
        }
    }

    public void propertyChange( PropertyChangeEvent e )
    {
        String pName = e.getPropertyName();

        // What is the property name?
        if (pName.equals( "caption.sending" ))
        {
            // Get the address of the client that is the target of this change.
            short src = clients.getPropertyOwner( e.getSource() );

            ClientInfo ci = clients.get( src );
            // Property changes from clients that are no longer known are ignored.
            if (ci == null) return;

            // Get the current value for this property.
            boolean pValue = ci.getProperty( "caption.sending", false );

            // Update our client tracking list.
            changeSourceAvail( ci.getGroupID(), ci.getAddress(), pValue );

            // If the changed client belongs to our group
            if (ci.getGroupID() == client.getGroupID())
            {
                // Only a change in the local group can change which sender this panel should
                // display.
                Debug.swingInvokeLater( new SourceUpdate() );
            }

            // If this is a change for someone besides the local client and
            // the value is set to TRUE, then lets put together an update
            // for the list of Preferences.
            if (src != client.getAddress())
            {
                Boolean enabled = (Boolean) e.getNewValue();
                // A missing or false new value adds nothing. Turning sending off does not remove a
                // name from the preference list.
                if ((enabled != null) && enabled.booleanValue())
                {
                    String name = ci.getDisplayName();
                    // Rebuilds the preference combo on the Swing thread from the sorted prefSet.
                    class PrefAddUI
                            implements Runnable
                    {
                        String nm;
                        public PrefAddUI( String nm ) { this.nm = nm; }
                        public void run()
                        {
                            // A name already known is ignored, so the combo is rebuilt only when a
                            // new sender name appears.
                            if (prefSet.contains( nm )) return;
                            prefSet.add( nm );
                            // The current choice is saved before the combo is emptied and restored
                            // after the items are re-added.
                            String selected = (String) preference.getSelectedItem();
                            preference.removeAllItems();

                            // The rebuilt list starts with the none label followed by a space,
                            // then the names in prefSet order.
                            preference.addItem( i18n.getString( "CaptionBean.none" ) + " " );
                            Iterator i = prefSet.iterator();
                            while (i.hasNext())
                            {
                                preference.addItem( i.next() );
                            }
                            preference.setSelectedItem( selected );
                        }
                    }

                    Debug.swingInvokeLater( new PrefAddUI( name ) );
                }
            }
        }
    }

    /*------------------------------------------------------------------------*\
    ||                                Accessors                               ||
    \*------------------------------------------------------------------------*/

    public boolean isAvailable()
    {
        return available;
    }

    protected void setMode( int newMode )
    {
        // The value from before this call, and the first call still sees MODE_UNINITIALIZED here.
        int oldMode = mode;

        // First time through, we have some initialization to do.
        if (oldMode == MODE_UNINITIALIZED)
        {
            // Position the window beneath the main window
            Frame frm = getAppFrame();
            // The window's target is just below the application frame, at the frame's left edge
            // and bottom.
            Rectangle rect = frm.getBounds();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

            // Make sure we fit on the screen.
            Point posn = new Point( rect.x, rect.y + rect.height );
            Dimension size = getPreferredSize();
            // Keeps the window on screen horizontally. With a 1280-pixel-wide screen, a width of
            // 640 and x of 900, 900+640 exceeds 1280, so x becomes 640. If the screen is narrower
            // than the width, the width is cut to the screen instead.
            if ((posn.x + size.width) > screen.width)
            {
                if (screen.width < size.width)
                {
                    size.width = screen.width;
                }
                else
                {
                    posn.x = screen.width - size.width;
                }
            }
            // Keeps the window bottom at least 50 pixels above the screen bottom. With a
            // 1024-pixel screen, a height of 200 and y of 900, 1100 exceeds 974, so y becomes 774.
            if ((posn.y + size.height) > (screen.height - 50))
            {
                posn.y = screen.height - size.height - 50;
            }

            // Get the window into position...
            for( Component c = this; c != null; c = c.getParent() )
            {
                if (c instanceof Window)
                {
                    if (c != frm)
                    {
                        Window w = (Window) c;
                        w.setLocation( posn );
                        // pack sizes the window to its preferred size after the move.
                        w.pack();
                    }
                    break;
                }
            }
        }

        // Shutdown the current mode...
        switch( mode )
        {
            case MODE_CREATE:
                if (captioner != null)
                {
                    captioner.stop( captions );
                }
                break;

            default:
                break;
        }

        // Setup the new mode...
        mode = newMode;
        boolean timer = false;
        boolean showSource = false;

        switch (mode)
        {
            case MODE_DISPLAY:
            {
                String msg = null;
                // The sentinel means no sender is selected yet, so the user sees the "no source"
                // message instead of a sender's name.
                if (sourceAddress == -32767)
                {
                    msg = i18n.getString( "CaptionBean.noSrcMsg" );
                }
                else
                {
                    msg = i18n.getString( "CaptionBean.changeSrcMsg", srcName.getText() );
                }
                // Replaces the document with a single italic status line. The work itself is
                // queued to the Swing thread.
                clearDocument( msg );
                showSource = true;
                break;
            }

            case MODE_CREATE:
                clearDocument( i18n.getString( "CaptionBean.enterText" ) );

                // Let the current captioner know that we are starting...
                if (doSetup)
                {
                    captioner.setup( this, captions );
                    doSetup = false;
                }

                // The captioner now feeds the same buffer that the send timer drains.
                captioner.start( captions, buffer );

                timer = true;
                break;

            default:
                break;
        }

        // The timer runs only in create mode, so leaving create mode stops sending.
        if (timer)
        {
            sendTimer.scheduleEvery( SEND_INTERVAL );
        }
        else
        {
            sendTimer.cancel();
        }

        // Only show the source controls in display mode.
        srcLabel.setVisible( showSource );
        srcName.setVisible( showSource );
        prefLabel.setVisible( showSource );
        preference.setVisible( showSource );

        // The captioner chooser appears only in create mode and only when more than one captioner
        // loaded. With just the keyboard captioner it stays hidden.
        captionerLabel.setVisible( (mode == MODE_CREATE) && (captioners.size() > 1) );
        captionerSelector.setVisible( (mode == MODE_CREATE) && (captioners.size() > 1) );
    }

    /**
     * Work is queued to the Swing thread. The whole document is removed, then msg plus a newline
     * is inserted in italics, and a null msg just clears it.
     */
    private void clearDocument( String msg )
    {
        class ClearUI
                implements Runnable
        {
            String msg = null;

            public ClearUI( String msg )
            {
                this.msg = msg;
            }

            public void run()
            {
                StyledDocument doc = captions.getStyledDocument();
                try
                {
                    doc.remove( 0, doc.getLength() );
                    if (msg != null)
                    {
                    doc.insertString( 0, msg + "\n", cmdAttrs );
                }
                }
                catch (BadLocationException blx)
                {
                    Debug.exception( this, "run", blx, true );
                }
            }
        }

        Debug.swingInvokeLater( new ClearUI( msg ) );
    }

    /**
     * Method to set the font size of the caption window.
     * @param sz
     */
    public void setFontSize( int sz )
    {
        // Ignore changes that are just wasting our time.
        if (sz == fontSize) return;

        // Changes the panel height in proportion to the line-height change.
        Font oldFont = captions.getFont();
        Font newFont = new Font( "Dialog", Font.PLAIN, sz );
        FontMetrics oldMetrics = captions.getFontMetrics( oldFont );
        FontMetrics newMetrics = captions.getFontMetrics( newFont );
        Dimension size = captionScroller.getViewport().getSize();
        // For example, with a 90-pixel viewport, an old line height of 30 and a new one of 40, the
        // ratio is 1.333, 90 times that is 120, and delta is 30. The panel's current height then
        // grows by 30.
        double ratio = ((double) newMetrics.getHeight()) / oldMetrics.getHeight();
        int delta = ((int) (size.height * ratio)) - size.height;
        // The new size starts from the actual size, not the preferred size, so only the height
        // changes.
        Dimension oldSize = getSize();
        size = new Dimension( oldSize );

        captions.setFont( newFont );

        size.height += delta;
        setPreferredSize( size );
        // fontSize is set before the combo is updated, so the combo's item event calls back into
        // setFontSize and returns at the equality check.
        fontSize = sz;
        // Listeners get the old and new sizes so they can resize the enclosing window.
        firePropertyChange( SIZE_PROP, oldSize, size );

        // Keeps the combo in step when the size comes from preferences rather than from the combo.
        fontSizeSelector.setSelectedItem( Integer.toString( sz ) );
    }

    /**
     * Method to set the initial size of the frame based on the current font
     * size.
     */
    public void setInitialSize()
    {
        // The difference between the panel's and the text pane's preferred heights is the height
        // of the toolbar and borders.
        Dimension cSize = getPreferredSize();
        Dimension vSize = captions.getPreferredSize();
        FontMetrics metrics = captions.getFontMetrics( captions.getFont() );

        // What should our width and height be?
        int w = 640;
        // Three text lines plus the toolbar and borders. With a 29-pixel line, a 150-pixel panel
        // and a 50-pixel pane, h is 87 + 100 = 187, and the width stays 640.
        int h = (metrics.getHeight() * 3) // Space for the text window (3 lines)
                + (cSize.height - vSize.height);  // Window border and toolbar

        Dimension nSize = new Dimension( w, h );
        setPreferredSize( nSize );
        firePropertyChange( SIZE_PROP, cSize, nSize );
    }

    /**
     * This is the central handler for the lists of available sources.
     * @param grp
     * @param addr
     * @param add
     */
    private void changeSourceAvail( short grp, short addr, boolean add )
    {
        // Don't track the local user...
        if (clients.getMyAddress() == addr) return;

        // Applies the change to the sources map on the Swing thread, where SourceUpdate reads it.
        class ChangeSrcUI
                implements Runnable
        {
            Short   gid;
            Short   uid;
            boolean adding;

            /**
             * Creates an instance of a <code>ChangeSrcUI</code>.
             */
            public ChangeSrcUI( short grp, short addr, boolean add )
            {
                // Keys are the Short objects from ShortList.get, matching the lookups done by
                // SourceUpdate and the group-deletion handler.
                gid = ShortList.get( grp );
                uid = ShortList.get( addr );
                adding = add;
            }

            public void run()
            {
                HashSet srcs = (HashSet) sources.get( gid );
                if (srcs == null)
                {
                    // Removing from a group with no set does nothing, and a set is created only
                    // when adding.
                    if (!adding) return;
                    srcs = new HashSet();
                    sources.put( gid, srcs );
                }

                if (adding)
                {
                    srcs.add( uid );
                }
                else
                {
                    srcs.remove( uid );
                    // Empty sets are removed so that a key present in sources means the group has
                    // a sender, which setAvailable depends on.
                    if (srcs.isEmpty())
                    {
                        sources.remove( gid );
                    }
                }
            }
        }

        Debug.swingInvokeLater( new ChangeSrcUI( grp, addr, add ) );
    }

    private void groupChange( ClientInfo who, short from, short to )
    {
        // The local group id, compared against both ends of the move below.
        short gid = client.getGroupID();

        // If the user is sending, then update if needed
        if (who.getProperty( "caption.sending", false ))
        {
            short addr = who.getAddress();
            changeSourceAvail( from, addr, false );
            changeSourceAvail( to, addr, true );
        }

        // Lastly, if either the from or to is our group, then we need to
        // update the display.
        if ((gid == from) || (gid == to))
        {
            Debug.swingInvokeLater( new SourceUpdate() );
        }
    }

    private void setAvailable( boolean avail )
    {
        // Fires only on a real change, and the old value passed is just the opposite of the new
        // one.
        if (avail != available)
        {
            available = avail;
            firePropertyChange( AVAILABLE_PROP, !avail, avail );
        }
    }

    /*------------------------------------------------------------------------*\
    ||                              Utility Methods                           ||
    \*------------------------------------------------------------------------*/

    /**
     * Starts the output for a new feed subscription.
     * @param subscription
     */
    public void backlogCallback( FeedSubscription subscription )
    {
        // Starts output for the subscription as soon as the attendee service asks for the backlog.
        subscription.startOutput();
    }

    private void sendMessage( short from, String txt )
    {
        // This check is a performance enhancement. If we aren't gathering
        // data into the file, then don't bother spinning the cycles to
        // generate the message and then dump it.
        if (!AttendeeService.isCapturingData()) return;

        if (attendeeServer != null)
        {
            attendeeServer.setText( from, txt );
        }
    }

    /**
     * This generic routine is used for all states of ItemEvent.
     *
     * @param item         item which the state has changed
     * @param stateChange  new state of the item
     */
    final void fireItemListener(ItemSelectable source, int id, Object item,
                                int stateChange) {

       // Works from a snapshot, and a null snapshot means no listeners.
       Object [] listeners = getSelectedObjects();


       // Make sure we have some listeners
      if (listeners!=null) {

         // Dispatch the event to all listeners
         for(int i=0; i < listeners.length; i++) {
            // Each listener gets its own event object.
            ItemEvent event = new ItemEvent(source, id, item, stateChange);

            ((ItemListener)listeners[i]).itemStateChanged(event);

         }
      }

    }

    /**
     * Registers an accelerator that will close the window.
     */
    private void registerCloseWindowAccelerator()
    {
       // WHEN_IN_FOCUSED_WINDOW makes the key work wherever focus is inside the window.
       InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

       // The accelerator shared with CaptionModule is bound here to hiding this panel.
       inputMap.put(CaptionModule.showCaptionAccelerator, HIDE_CAPTION_WINDOW);
       getActionMap().put(HIDE_CAPTION_WINDOW, new AbstractAction() {
           public void actionPerformed(ActionEvent e)
           {
               // Calls this class's setVisible, so the attendee feed is hidden as well.
               setVisible(false);
           }
       });
    }

    // -------------------------------------------------------------------------
    // Initialize GUI
    // -------------------------------------------------------------------------
    private void jbInit()
            throws Exception
    {
        registerCloseWindowAccelerator();

        setLayout( paneLayout );
        border = BorderFactory.createCompoundBorder(
                BorderFactory.createBevelBorder( 1
                                                 , Color.white
                                                 , Color.white
                                                 , new Color( 99, 99, 99 )
                                                 , new Color( 142, 142, 142 ) ),
                BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
        // Starts at 24 points, matching the initial fontSize field.
        captions.setFont( new Font( "Dialog", Font.BOLD, 24 ) );
        captions.setEditable( false );
        captions.setMargin( new Insets( 1, 4, 1, 4 ) );
        // Forces the caret and the selection to the end of the text whenever they move elsewhere.
        captions.addCaretListener( new CaretListener()
            {
                public void caretUpdate( CaretEvent e )
                {
                    int dot = e.getDot();
                    int mark = e.getMark();
                    int len = captions.getDocument().getLength();

                    // For example, a click at offset 5 in a 40-character document sets the caret,
                    // mark and selection back to 40. Setting them to the end fires this listener
                    // again, and the check then stops the repeat.
                    if ((dot != len) || (dot != mark))
                    {
                        captions.setCaretPosition( len );
                        captions.setSelectionStart( len );
                        captions.setSelectionEnd( len );
                    }
                }
            }
        );

        captionScroller.setViewportView( captions );
        // With no horizontal scrolling the text pane wraps at the viewport width, and a vertical
        // bar is always shown.
        captionScroller.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        captionScroller.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
        captionScroller.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );

        srcLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        srcLabel.setText( i18n.getString( "CaptionBean.source" ) );

        fontSizeLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        fontSizeLabel.setText( i18n.getString( "CaptionBean.fontSize" ) );
        fontSizeSelector.setToolTipText( i18n.getString( "CaptionBean.fontTip" ) );
        fontSizeSelector.setEditable( false );
        // Every item is a numeric string, which the item listener below parses with
        // Integer.parseInt.
        fontSizeSelector.addItem( "8" );
        fontSizeSelector.addItem( "9" );
        fontSizeSelector.addItem( "10" );
        fontSizeSelector.addItem( "11" );
        fontSizeSelector.addItem( "12" );
        fontSizeSelector.addItem( "13" );
        fontSizeSelector.addItem( "14" );
        fontSizeSelector.addItem( "16" );
        fontSizeSelector.addItem( "18" );
        fontSizeSelector.addItem( "20" );
        fontSizeSelector.addItem( "24" );
        fontSizeSelector.addItem( "32" );
        // Selected before the listener is added, so building the UI fires no font change.
        fontSizeSelector.setSelectedItem( "24" );
        // Caps the combo at its minimum size so the toolbar does not stretch it.
        fontSizeSelector.setMaximumSize( fontSizeSelector.getMinimumSize() );
        fontSizeSelector.addItemListener( new ItemListener()
            {
                public void itemStateChanged( ItemEvent e )
                {
                    int sz = Integer.parseInt( (String) fontSizeSelector.getSelectedItem() );
                    setFontSize( sz );
                }
            }
        );

        srcName.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder(
                Color.gray, 1 ), BorderFactory.createEmptyBorder( 2, 6, 2, 6 ) ) );
        srcName.setText( i18n.getString( "CaptionBean.none" ) );

        prefLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        prefLabel.setText( i18n.getString( "CaptionBean.preference" ) );
        preference.setToolTipText( i18n.getString( "CaptionBean.prefTip" ) );
        preference.addItem( i18n.getString( "CaptionBean.none" ) );
        preference.setMaximumSize( new Dimension( 0, preference.getMinimumSize().height ) );
        // Any selection change re-runs the choice of source on the Swing thread.
        preference.addItemListener( new ItemListener()
            {
                public void itemStateChanged( ItemEvent e )
                {
                    Debug.swingInvokeLater( new SourceUpdate() );
                }
            }
        );

        saveBtn.setIcon( saveIcon );
        saveBtn.setText( "" );
        saveBtn.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    saveBtn_actionPerformed( e );
                }
            }
        );

        captionerLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        captionerLabel.setText( i18n.getString( "CaptionBean.captionerSelect" ) );
        captionerSelector.setToolTipText( i18n.getString( "CaptionBean.captionerSelTip" ) );
        captionerSelector.setEditable( false );
        // Items follow the captioners map order.
        for (Iterator i = captioners.keySet().iterator(); i.hasNext(); )
        {
            String cName = (String) i.next();
            captionerSelector.addItem( cName );
        }
        // The current captioner is selected before the listener is attached, so startup does not
        // switch captioners.
        captionerSelector.setSelectedItem( captioner.getName() );
        captionerSelector.setMaximumSize( new Dimension( 0, captionerSelector.getMinimumSize().height ) );
        captionerSelector.addItemListener( new ItemListener()
            {
                public void itemStateChanged( ItemEvent e )
                {
                    // A change fires DESELECTED for the old item and SELECTED for the new one, and
                    // only SELECTED switches captioners.
                    if (e.getStateChange() != ItemEvent.SELECTED) return;
                    Captioner c = (Captioner) captioners.get( e.getItem() );
                    // The old captioner is stopped, and the new one is set up and started on the
                    // same buffer. The chooser is visible only in create mode.
                    captioner.stop( captions );
                    captioner = c;
                    captioner.setup( CaptionBean.this, captions );
                    captioner.start( captions, buffer );
                }
            }
        );

        toolbar.setFloatable( false );
        toolbar.setBorder( BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder( 0, 0, 1, 0, Color.LIGHT_GRAY ), toolbar.getBorder() ) );
        toolbar.add( saveBtn );
        toolbar.add( Box.createHorizontalStrut( 6 ) );
        toolbar.add( fontSizeLabel );
        toolbar.add( Box.createHorizontalStrut( 2 ) );
        toolbar.add( fontSizeSelector );
        toolbar.add( Box.createHorizontalStrut( 6 ) );
        toolbar.add( srcLabel );
        toolbar.add( Box.createHorizontalStrut( 2 ) );
        toolbar.add( srcName );
        toolbar.add( Box.createHorizontalStrut( 6 ) );
        toolbar.add( prefLabel );
        toolbar.add( Box.createHorizontalStrut( 2 ) );
        toolbar.add( preference );
        toolbar.add( Box.createHorizontalStrut( 6 ) );
        toolbar.add( captionerLabel );
        toolbar.add( Box.createHorizontalStrut( 2 ) );
        toolbar.add( captionerSelector );
        // The glue pushes all toolbar items to the left.
        toolbar.add( Box.createHorizontalGlue() );

        add( toolbar, BorderLayout.NORTH );
        add( captionScroller, BorderLayout.CENTER );

        // Runs last because the height it computes includes the toolbar added above.
        setInitialSize();
    }

    /**
     * Method to tell us to save our preferences.
     * @param prefix
     * @param preferences
     */
    public void savePreferences( String prefix, Preferences preferences )
    {
        // Saves the actual size, not the preferred size.
        Dimension ws = getSize();
        preferences.setSetting( prefix + PP_FONT_SIZE, fontSize );
        // Stored as "width,height", for example "640,187", which loadPreferences splits on the
        // comma.
        preferences.setSetting( prefix + PP_SIZE, ws.width + ","  + ws.height );
    }

    /**
     * Method to tell us to load our preferences.
     * @param prefix
     * @param preferences
     */
    public void loadPreferences( String prefix, Preferences preferences )
    {
        // Falls back to 24 when no font size is stored.
        int fs = preferences.getIntegerSetting( prefix + PP_FONT_SIZE, 24 );
        String wsStr = preferences.getSetting( prefix + PP_SIZE );

        // The font is applied first, so a stored window size replaces the size setFontSize
        // derived.
        setFontSize( fs );

        if (wsStr != null)
        {
            try
            {
                StringTokenizer parser = new StringTokenizer( wsStr, "," );
                int w = Integer.parseInt( parser.nextToken() );
                int h = Integer.parseInt( parser.nextToken() );

                // If we have entries that make sense...
                if ((w > 50) && (h > 50))
                {
                    Dimension osz = getPreferredSize();
                    Dimension nsz = new Dimension( w, h );
                    setPreferredSize( nsz );
                    firePropertyChange( SIZE_PROP, osz, nsz );
                }
            }
            catch (Throwable t)
            {
                // Malformed values are logged and skipped, for example "640" with no second number
                // or "a,b".
                Debug.error( this, "loadPreferences", "Invalid window size value '" + wsStr +
                             "' in " + prefix + PP_SIZE );
            }
        }
    }

    /**
     * Save button processor.
     */
    void saveBtn_actionPerformed(ActionEvent e) {
        // The dialog opens in the directory of the last save, or the user's home the first time.
        JFileChooser dlg = new CFileChooser( wdir );

        dlg.addChoosableFileFilter( new FileFilter()
            {
                public boolean accept( File f )
                {
                    // Files are matched by a case-sensitive ".txt" suffix.
                    if (f.getName().endsWith( ".txt" )) return true;
                    return false;
                }
                public String getDescription()
                {
                    return i18n.getString( "CaptionBean.fileFilter" );
                }
            }
        );

        if (dlg.showSaveDialog( this ) == JFileChooser.APPROVE_OPTION)
        {
            // Pick up the target file...
            File f = dlg.getSelectedFile();
            // Remembers the directory for the next save.
            wdir = dlg.getCurrentDirectory().getAbsolutePath();

            // If we aren't using "All Files" as the file filter, then we need to
            // ensure that the file has the .txt extension.
            if (dlg.getFileFilter() != dlg.getAcceptAllFileFilter())
            {
                String nm = f.getName();
                int ln = nm.length();
                // When the .txt filter is active, the extension is added unless it is already
                // there in any case. "notes" becomes "notes.txt" and "a.TXT" is kept. Any name
                // shorter than five characters is extended, so ".txt" becomes ".txt.txt".
                if ((ln < 5) || !nm.substring( ln - 4 ).equalsIgnoreCase( ".txt" ))
                {
                    f = new File( f.getAbsolutePath() + ".txt" );
                }
            }

            // If the file exists, then ask the user if we should overwrite.
            if (f.exists())
            {
                // Any answer other than 0 (OK) cancels the save.
                if (ModalDialog.showConfirmDialog(
                    this, i18n.getString( "CaptionBean.existsMsg", f.toString() )
                    , i18n.getString( "CaptionBean.existsTitle" )
                    , JOptionPane.OK_CANCEL_OPTION ) != 0) return;
            }

            try
            {
                // Dump the contens of the text area...
                FileWriter fw = new FileWriter( f );
                // The IOException caught below comes from opening the file, because PrintWriter
                // records write errors instead of throwing them.
                PrintWriter print = new PrintWriter( fw );
                // Writes the whole document, including the italic status lines.
                print.print( captions.getText() );
                print.close();
            }
            catch (IOException iox)
            {
                // If we got errors, then tell the user...
                ModalDialog.showMessageDialogAsync( -1
                    , this
                    , i18n.getString( "CaptionBean.writeErrorMsg", f.toString(), iox.getMessage() )
                    , i18n.getString( "CaptionBean.writeErrorTitle" )
                    , JOptionPane.ERROR_MESSAGE );
            }
        }
    }

    static Class classForName( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch (ClassNotFoundException ex)
        {
            // Converts the checked exception to an error so the method can be used in the static
            // i18n initializer.
            throw new NoClassDefFoundError( ex.getMessage() );
        }
    }

    /**
     * Chooses the displayed sender from the local group's sender set and the preference combo, on
     * the Swing thread.
     */
    class SourceUpdate
            implements Runnable
    {
        public void run()
        {
            Short gid = ShortList.get( client.getGroupID() );
            String pref = (String) preference.getSelectedItem();

            // First update the availability flag.
            HashSet srcs = (HashSet) sources.get( gid );

            boolean invalid = false;
            // The panel is available exactly when the local group has a sender set.
            setAvailable( srcs != null );

            // If we have no sources, then set us to none and return.
            if (srcs == null)
            {
                // With no senders, an existing source is cleared, and an empty choice is left
                // alone.
                if (sourceAddress != -32767) setSource( null );
                return;
            }

            // If we have a current source, check the list of valid sources and
            // if we see that we have them, then we are done...
            if (srcs.contains( ShortList.get( sourceAddress ) ))
            {
                ClientInfo ci = clients.get( sourceAddress );
                if (ci != null)
                {
                    if (pref.equals( ci.getDisplayName() ))
                    {
                        // All is well, keep them as your source.
                        return;
                    }
                }
            }
            else
            {
                // Otherwise, we have an invalid source
                invalid = true;
            }

            // Check to see if the preferred is currently valid.
            ClientInfo ci = clients.getVisible( pref );
            // The preferred client is switched to when it is a current sender in this group, even
            // if the current source is still valid.
            if ((ci != null) && srcs.contains( ShortList.get( ci.getAddress() ) ))
            {
                setSource( ci );
                return;
            }

            // If we didn't have a source, or the source is invalid, then
            // we need to now switch to the first valid source.
            if (!invalid) return;

            // Now, iterate over the list of valid sources and grab the
            // first one that we find.
            for (Iterator i = srcs.iterator(); i.hasNext(); )
            {
                ci = clients.get( (Short) i.next() );
                if (ci != null)
                {
                    setSource( ci );
                    return;
                }
            }
        }

        /**
         * Stores the new address and name. Outside create mode it also appends an italic status
         * line.
         */
        private void setSource( ClientInfo ci )
        {
            String name = i18n.getString( "CaptionBean.none" );
            short addr = -32767;

            String msg;

            if (ci != null)
            {
                name = ci.getDisplayName();
                addr = ci.getAddress();
                msg = i18n.getString( "CaptionBean.changeSrcMsg", name );
            }
            else
            {
                msg = i18n.getString( "CaptionBean.noSrcMsg" );
            }

            sourceAddress = addr;
            srcName.setText( name );

            // In create mode the document holds the user's own captions, so no status line is
            // added.
            if (mode == MODE_CREATE) return;

            try
            {
                StyledDocument doc = captions.getStyledDocument();
                int len = doc.getLength();
                // The line goes on a new line unless the document is empty. "hello" becomes
                // "hello\n" plus the message and a newline.
                if (len != 0)
                {
                    msg = "\n" + msg + "\n";
                }
                else
                {
                    msg = msg + "\n";
                }
                doc.insertString( len, msg, cmdAttrs );
            }
            catch (BadLocationException blx)
            {
                Debug.exception( this, "setSource", blx, true );
            }
        }

    }

}
