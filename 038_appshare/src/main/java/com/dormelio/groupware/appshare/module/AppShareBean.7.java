package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.ProtocolWindow;
import com.dormelio.gui.swing.CPasswordField;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.platform.HotKey;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.Preferences;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This module/bean implements application sharing functionality using the
 * <code>AppSharingHost</code> and <code>AppSharingObserverPanel</code>
 * classes in this package.
 */
public final class AppShareBean
    extends ApplicationBean
    implements ChannelListener,
               ChannelDataListener,
               AppShareMessageHandler,
               TilesEncodingListener,
               CursorMoveListener,
               CursorDefinitionListener,
               CursorChangeListener,
               KeyInputListener,
               ButtonInputListener,
               MouseMoveListener,
               ScrollWheelListener,
               AOIChangeListener,
               ShutDownListener,
               RunningApplictaionListener,
               ModularAppSizeNegotiator
{
    /** Current state of the AppShare module. */
    private int state = 1;

    /** Proxy/token to remember which client, if any, is currently controlling
        the AppShare session. */
    private short controller = -32767;

    /** Proxy/token to remember which client last successfully started an
        application with the shared session. */
    private short remoteStarter = -32767;

    /** Thread used to query the user about remote start or control requests. */
    volatile Thread rmtStartQuery = null;

    /** the I18n instance for this class */
    I18n i18n = new I18n(this);

    /** Connection to the GUI element. */
    AppShareModule appMod = null;

    /** Container of the view of the shared application. */
    AppSharingObserverPanel appView = new AppSharingObserverPanel();

    /** Object that does application window sharing. */
    AppSharingHost appHost = null;

    /** Cache size acknowledged to the server while hosting. */
    private int hostHistoryLen = 0;

    /** Object that handles the sender's window of unacknowledged messages. */
    ProtocolWindow xmitWindow = new ProtocolWindow();
    /** Object that handles the receiver's window of unacknowledged messages. */
    ProtocolWindow recvWindow = new ProtocolWindow();

    /** Manager for subscription services. */
    SubscriptionManager subscription = null;

    /** keep track of the current keys being pressed on the host. */
    ArrayList keysDown = null;

    /** keep track of the current buttons being pressed on the host. */
    boolean[] buttonsDown = null;

    /** keep track of the current modifiers being applied on the host. */
    int modifiersDown = 0;

    /** Keystrokes (modifiers and key code) that are never passed to the
        shared application. */
    IntKeyedCollection filterKeystrokes = null;
    
    //
    // AppShareMessageHandler method implementation
    //

    /**
     *  Implement AppShareMessageHandler for mouse button down input.
     *  @param  msg     a message provided by the AppSharing message transport
     *                  object
     */
    public void handleMouseDown(AppShareMessage.Mouse msg)
    {
        // only interested in this message while sharing a window
        if (state != 8)
            return ;

        // only interested in this message if it came from our controller
        if (msg.getSender() != controller)
            return ;

        // control our host only when we have one
        if (appHost == null)
            return ;

        // extract and process the complete message
        if (AppShareDebug.BUTTON.show())
            Debug.message(this, "handleMouseDown", msg.toString());

        // Buttons are numbered from 1. Only numbers from 1 to buttonsDown.length are tracked, but
        // every button event is still forwarded. An untracked button is therefore not released by
        // releaseRemoteButtons.
        int whichBtn = msg.getButton();
        if (buttonsDown != null
            && whichBtn >= 1 && whichBtn <= buttonsDown.length)
        {
            buttonsDown[whichBtn - 1] = true;
        }
        appHost.buttonInput(new ButtonInputEvent(this, whichBtn, true));
    }

    /**
     *  Implement AppShareMessageHandler for mouse button up input.
     *  @param  msg     a message provided by the AppSharing message transport
     *                  object
     */
    public void handleMouseUp(AppShareMessage.Mouse msg)
    {
        // only interested in this message while sharing a window
        if (state != 8)
            return ;

        // only interested in this message if it came from our controller
        if (msg.getSender() != controller)
            return ;

        // control our host only when we have one
        if (appHost == null)
            return ;

        // extract and process the complete message
        if (AppShareDebug.BUTTON.show())
            Debug.message(this, "handleMouseUp", msg.toString());

        // Same 1-based range as handleMouseDown. Clearing the flag here keeps releaseRemoteButtons
        // from sending a second release.
        int whichBtn = msg.getButton();
        if (buttonsDown != null
            && whichBtn >= 1 && whichBtn <= buttonsDown.length)
        {
            buttonsDown[whichBtn - 1] = false;
        }
        appHost.buttonInput(new ButtonInputEvent(this, whichBtn, false));
    }

    /**
     * Ignore/discard mouse drag message.  This is handled by button down and
     * button up messages.
     */
    public void handleMouseDrag(AppShareMessage.Mouse msg)
    {
        // discard/ignore - we don't want any mouse drag events
    }

    /**
     * Ignore/discard mouse click message.  This is handled by button down and
     * button up messages.
     */
    public void handleMouseClick(AppShareMessage.Mouse msg)
    {
        // discard/ignore - we don't want any mouse click events
    }

    /**
     * Cause any buttons which are still held down to be released.
     */
    private void releaseRemoteButtons()
    {
        if (appHost == null)
            return ;

        if (buttonsDown == null)
            return ;

        // An up event is sent for every button still marked down, numbered ix + 1 to match the
        // 1-based button numbers.
        for (int ix = 0; ix < buttonsDown.length; ++ix)
        {
            if (buttonsDown[ix])
            {
                if (AppShareDebug.BUTTON.show())
                {
                    Debug.message(this, "releaseRemoteButtons",
                        "Forced release of mouse button: " + (ix + 1));
                }
                appHost.buttonInput(new ButtonInputEvent(this, ix + 1, false));
            }
        }
    }

    /**
     * Implement AppShareMessageHandler for key input.
     * @param  msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleKey(AppShareMessage.Key msg)
    {
        if (state != 8)
            return ;

        if (msg.getSender() != controller)
            return ;

        if (appHost == null)
            return ;
            
        // Read once into a local so that the null check and the later add and remove all act on
        // the same list.
        ArrayList keysDown = this.keysDown;
        if (keysDown == null)
            return ;

        // check if the host has enabled the special key filter
        boolean hostFilterEnabled = appMod.getPreferences().getBooleanSetting(
            appMod.getPrefix() + ".keyfilterEnabled", true);

        // The filter defaults to enabled when the preference has never been set.
        if (hostFilterEnabled)
        {
            // some keystrokes (with the current modifiers) are never passed
            // on to the shared application
            if (filterKeystrokes == null)
                loadFilteredKeystrokes();

            IntKeyedCollection tmpFilter = filterKeystrokes;

            // The filter key packs the current modifier mask into the high 16 bits and the key
            // code into the low 16. For example, Control (mask 2) with VK_C (0x43) gives (2 << 16)
            // | 0x43 = 0x20043. The mask used is the one in force before this message, so a
            // modifier key is checked against the modifiers that were already down.
            int id = (modifiersDown << 16) | msg.getKeyCode();
            Object filteredKey = tmpFilter.get(id);
            if (filteredKey != null)
            {
                if (AppShareDebug.KEYS.show())
                {
                    Debug.message(this, "handleKey", "discarding keystroke: "
                        + filteredKey);
                }
                // A filtered keystroke returns before any tracking, so neither its press nor its
                // release is recorded in keysDown or forwarded to the host.
                return ;  // keystroke is filtered
            }
        }

        KeyInputEvent kev = new KeyInputEvent(this, msg.getGlyph(),
                                              msg.getKeyCode(), msg.isDown()); 
        // track the current state of keys that are down
        Object obj = findDownKey(msg.getKeyCode(), msg.getGlyph());
        if (obj != null)
            keysDown.remove(obj);

        if (msg.isDown())
            keysDown.add(kev);

        // track the current state of the virtual modifier keys from AWT
        int mask = 0;
        // These masks have the same values as the AWT InputEvent SHIFT_MASK, CTRL_MASK, META_MASK
        // and ALT_MASK. That lets getKeyModifiersText below decode modifiersDown, and it fixes
        // which bits the filter ids use.
        switch (msg.getKeyCode())
        {
            case KeyEvent.VK_SHIFT:
                mask = 1;
                break;

            case KeyEvent.VK_META:
                mask = 4;
                break;

            case KeyEvent.VK_ALT:
                mask = 8;
                break;

            case KeyEvent.VK_CONTROL:
                mask = 2;
                break;
        }
        if (mask != 0)
        {
            if (msg.isDown())
                modifiersDown |= mask;
            else
                modifiersDown &= ~mask;
        }

        // extract and process the complete message
        if (AppShareDebug.KEYS.show())
        {
            String smods = "";
            if (modifiersDown != 0)
            {
                smods = " vmods=" + Integer.toHexString(modifiersDown)
                        + "=" + KeyEvent.getKeyModifiersText(modifiersDown);
            }

            Debug.message(this, "handleKey", " keyCode=" + msg.getKeyCode()
                + " " + KeyEvent.getKeyText(msg.getKeyCode())
                + " char=0x" + Integer.toHexString(msg.getGlyph())
                + (Character.isISOControl(msg.getGlyph()) ? "" :
                    (" '" + msg.getGlyph() + "'"))
                + (msg.isDown() ? " down" : " up")
                + " (" + keysDown.size() + " keys down)"
                + smods);
        }

        appHost.keyInput(kev);
    }

    /**
     * Search our array for any key event that matches the given key code and
     * Unicode character.
     * @param keyCode the Java virtual key code of the key associated with the
     *            stored key event(s)
     * @param glyph a unicode character
     * @return the stored key event that matches the given key code and Unicode
     *         character,  if found, or <code>null</code>, if no matching key
     *         event is found.
     */
    private Object findDownKey(int keyCode, char glyph)
    {
        if (keysDown == null)
            return null;
            
        Iterator it = keysDown.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            if (obj instanceof KeyInputEvent)
            {
                KeyInputEvent kev = (KeyInputEvent) obj;
                if (kev.getUnicode() == glyph && kev.getKeyCode() == keyCode)
                    return obj;
            }
        }
        return null;
    }

    /**
     * Cause any keys which are still held down to be released.
     */
    private void releaseRemoteKeys()
    {
        if (appHost == null)
            return ;

        if (keysDown == null)
            return ;

        // Entries are taken from the end of the list, so keys are released in reverse order of
        // pressing and earlier-pressed modifiers go up last. Each entry is removed before its
        // release is sent, and the loop ends with the list empty.
        while (keysDown.size() > 0)
        {
            int idx = keysDown.size() - 1;
            Object obj = keysDown.get(idx);
            keysDown.remove(idx);

            if (obj instanceof KeyInputEvent)
            {
                KeyInputEvent kev = (KeyInputEvent) obj;

                if (AppShareDebug.KEYS.show())
                {
                    Debug.message(this, "releaseRemoteKeys",
                        "Forced release of key: KeyCode=" + kev.getKeyCode()
                        + " " + KeyEvent.getKeyText(kev.getKeyCode())
                        + " char=0x" + Integer.toHexString(kev.getUnicode())
                        + (Character.isISOControl(kev.getUnicode()) ? "" :
                            (" '" + kev.getUnicode() + "'"))
                        + (kev.getPressed() ? " down" : " up"));
                }

                // Only the stored glyph and key code are reused; the forced event is always a
                // release.
                appHost.keyInput(new KeyInputEvent(this, kev.getUnicode(),
                                                   kev.getKeyCode(), false));
            }
        }
    }

    /**
     *  Implement AppShareMessageHandler for subscribe messages.
     *  @param msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleSubscribe(AppShareMessage.Subscribe msg)
    {
        // subscribe messages are not handled by the module
    }

    /**
     *  Implement AppShareMessageHandler for client status messages.
     *  @param msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleStatus(AppShareMessage.Status msg)
    {
        // hand off the client status info to the subscription manager
        subscription.update(msg);
    }

    /**
     *  Implement AppShareMessageHandler for window change messages.
     *  @param msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleWindowChange(AppShareMessage.WindowChange msg)
    {
        // ignore/discard if in no state to handle this message;
        // ignore/discard if not from server;
        if (!(    state != 1
           && state != 4
           && state != 5
           && msg.getSender() == 0))
        { return ; }

        // extract and handle message
        if (AppShareDebug.WINDOW.show())
            Debug.message(this, "handleWindowChange", msg.toString());

        // A host resizes its transmit window. An observer syncs its receive window to the server's
        // size and confirms it.
        if (isHosting())
            resizeXmitWindow(msg.getWindowSize());
        else
        {
            int newSize = msg.getWindowSize();

            recvWindow.sync(msg.getSender(), this, newSize);

            // The acknowledgement echoes the incoming command code as its reference, and
            // handleChangeAck switches on that reference. The receive window is synced before
            // replying, so the new size is already in effect when the server sees the ack.
            AppShareMessage reply = new AppShareMessage.ChangeAck(
                    msg.getCommand(), newSize);
            reply.send(msg.getSender(), this);
        }
    }

    /**
     *  Implement AppShareMessageHandler for image cache change messages.
     *  @param msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleCacheChange(AppShareMessage.CacheChange msg)
    {
        // ignore/discard if in no state to handle this message;
        // ignore/discard if not from server;
        if (!(    state != 1
           && state != 4
           && state != 5
           && msg.getSender() == 0))
        { return ; }

        // extract and handle message
        if (isHosting())
        {
            // While hosting, the requested cache size is not applied; the server is told the size
            // this host already has.
            AppShareMessage reply = new AppShareMessage.ChangeAck(
                    msg.getCommand(), hostHistoryLen);
            reply.send(msg.getSender(), this);
        }
        else
        {
            int reqSize = msg.getCacheSize();
            resizeObserverCache(reqSize);
        }
    }

    /**
     *  Implement AppShareMessageHandler for confirmed change messages.
     *  @param msg     a message provided by the AppSharing message transport
     *                 object
     */
    public void handleChangeAck(AppShareMessage.ChangeAck msg)
    {
        // ignore/discard if in no state to handle this message;
        // ignore/discard if not from server;
        if (!(    state != 1
           && state != 4
           && state != 5
           && msg.getSender() == 0))
        { return ; }

        switch (msg.getReference())
        {
            case 25:
                // window change confirmed; only process if this module is
                // sharing an application
                if (isHosting())
                {
                    // The lock keeps reading isOpen, reopening and updating the host window as one
                    // step. wasOpen must be read before reopen() changes it, so setHostWindow can
                    // tell what the window's earlier state was.
                    Debug.lockEnter(this, "handleChangeAck", null, this);
                    synchronized (this)
                    {
                        boolean wasOpen = xmitWindow.isOpen();

                        xmitWindow.reopen(msg.getConfirmSize());

                        setHostWindow(wasOpen, true, xmitWindow);
                    }
                    Debug.lockLeave(this, "handleChangeAck", null, this);
                }
                break;

            case 26:
                // cache change confirmed
                if (!isHosting())
                {
                    int size = msg.getConfirmSize();
                    // The view is only resized when the confirmed size differs from the current
                    // one.
                    if (size != appView.getCacheSize())
                        appView.setCacheSize(size);

                    if (AppShareDebug.CACHE.show())
                        Debug.message(this, "handleChangeAck",
                                      "Resized cache: "+size);
                }
                break;
        }
    }

    /**
     *  Implement AppShareMessageHandler for remote start messages.
     *  @param msg     a message provided by the AppShare message transport
     *                 object
     */
    public void handleRemoteStart(AppShareMessage.RemoteStart msg)
    {
        // examine the message for specific mode of operation requested
        int mode = msg.getStartMode();

        // examine the message for who sent this request
        short sender = msg.getSender();

        // examine the room for our current chair
        Chair chair = ChairProtocol.getChair(clients);        
        
        // ignore/discard if not from a connected participant;
        if (sender == -32767)
            return ;

        // ignore/discard if from the server
        if (sender == 0)
            return ;

        // discard if there is no longer a connected participant matching the
        // sender
        ClientInfo me = clients.getMyClient();
        // Both the sender and this client must still be in the room. Their display names are used
        // in every reply below.
        ClientInfo ci = clients.get(sender);
        if (ci == null || me == null)
            return ;

        String myName = me.getDisplayName();
        String senderName = ci.getDisplayName();
        
        // parse this message as a terminate request if that is the sub-mode
        if (mode == 5)
        {
            // reject unless this is from the remote starter or a chair
            if (sender != remoteStarter && !chair.contains(sender))
                return ;

            // stop sharing
            stop();

            // discard rest of message processing
            return ;
        }
        
        // reject this request if we are still actively dealing with a
        // previous remote start query
        Thread queryThread = rmtStartQuery;
        // Only one query dialog may be pending at a time. Rejections use code 103 for a remote
        // control request (mode 4) and 101 for a remote start.
        if (queryThread != null && queryThread.isAlive())
        {
            AppShareMessage reply;
            reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                mode == 4
                ? 103
                : 101,
                i18n.getMessage("AppShareBean.remoteStartBusy", myName));
            reply.send(sender, this);
            return ;
        }

        // Checked before the sender's access so a client that cannot host never reaches the
        // password or query step.
        if (!canHost())
        {
            AppShareMessage reply;
            reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                mode == 4
                ? 103
                : 101,
                i18n.getMessage("AppShareBean.remoteStartNotCapable", myName));
            reply.send(sender, this);
            return ;
        }

        // reject if the sender does not have app share access
        if (!ci.getProperty("AppShare.access", false))
        {
            AppShareMessage reply;
            reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                mode == 4
                ? 103
                : 101,
                i18n.getMessage("AppShareBean.remoteStartBadRequester"));
            reply.send(sender, this);
            return ;
        }

        String prefix = appMod.getPrefix();
        Preferences prefs = appMod.getPreferences();

        // find out how the host wants us to query before granting control to
        // another participant
        String opt = RemoteControl.getEffectiveOption(prefix, prefs);

        // check against whether handling a remote control request
        if (mode == 4)
        {
            // check if we are not hosting and reject request
            String participant = JinxLabelProps.get(clients,
                "Label.participant");
            if (!isHosting())
            {
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                    103,
                    i18n.getMessage("AppShareBean.remoteControlNotHost",
                        myName));
                reply.send(sender, this);
                return ;   // not sharing
            }

            // check if we are already being controlled and reject request
            if (isShared())
            {
                // attempt to get the controller's name for the message
                String ctrlName = null;
                ClientInfo ctrlInfo = clients.get(controller);
                if (ctrlInfo != null)
                    ctrlName = ctrlInfo.getDisplayName();

                // The controller may have left the room, so there is a placeholder name for the
                // message.
                if (ctrlName == null)
                    ctrlName = "???";

                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                    103,
                    i18n.getMessage("AppShareBean.remoteControlOtherController",
                        myName, participant, ctrlName));
                reply.send(sender, this);
                return ;  // already shared
            }

            // check if we are in a bad state to share and reject request
            if (state != 6)
            {
                // Paused (9) and share setup (7) get their own explanations; any other state other
                // than 6 gets a general one.
                I18nMessage i18nMsg = null;
                switch (state)
                {
                    case 9:
                        i18nMsg = i18n.getMessage("AppShareBean.remoteControlStatePaused",
                            myName);
                        break;

                    case 7:
                        i18nMsg = i18n.getMessage("AppShareBean.remoteControlStateShareSetup",
                            myName, participant);
                        break;

                    default:
                        i18nMsg = i18n.getMessage("AppShareBean.remoteControlBadState",
                            myName);
                        break;
                }

                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                                                        103,
                                                        i18nMsg);
                reply.send(sender, this);
                return ;  // have a bad state
            }

            // perform a remote control operation
            if (opt == "always")
                performRemoteControl(sender, false);
            else if (opt == "password")
            {
                // look for what password the requester sent
                if (!msg.checkFlag(32768))
                {
                    // requester has not yet sent us a password so send the
                    // challenge information that is needed for the currently
                    // stored password and in addition the requested mode
                    AppShareMessage.RemoteReply reply;
                    // Code 105 asks for a password. Info 2 carries the requested mode so the
                    // requester can resend with the password, and the seed is attached only when
                    // one exists.
                    reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                        105,
                        i18n.getMessage("AppShareBean.remoteControlPasswordRequired",
                            myName));
                    reply.addInfo(2,
                        (byte) mode);
                    byte[] seed = RemoteControl.seedPasswordChallenge(sender);
                    if (seed != null && seed.length > 0)
                        reply.addInfo(1,
                                      seed);
                    reply.send(sender, this);
                    return ;  // waiting for user password
                }
                else
                {
                    // check it against our authentication method
                    if (!RemoteControl.authenticate(prefix, prefs, sender,
                        msg.getPassword()))
                    {
                        // deny this request
                        AppShareMessage reply;
                         // Code 104 marks a wrong password for remote control, as distinct from a
                         // refusal (103).
                         reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                            104,
                            i18n.getMessage("AppShareBean.remoteControlInvalidPassword",
                                myName));
                        reply.send(sender, this);
                        return ;  // password was bad
                    }

                    // allow this user to control us
                    performRemoteControl(sender, false);
                }
            }
            else
            {
                // we are in a good remote control state so ask the host about
                // allowing the remote control.
                rmtStartQuery = new Thread("AppSharing RemoteControl Query")
                {
                    // This runs off the message thread because remoteStartQuery blocks on a modal
                    // dialog. Blocking in the handler would stall every other AppShare message.
                    public void run()
                    {
                        if (!remoteStartQuery(
                                "AppShareBean.remoteControlQuery", sender,
                                senderName, false))
                        {
                            AppShareMessage reply;
                            reply = new AppShareMessage.RemoteReply(29,
                                103,
                                i18n.getMessage("AppShareBean.remoteControlRejected",
                                    myName));
                            reply.send(sender, AppShareBean.this);
                            return ;
                        }

                        performRemoteControl(sender, true);
                    }
                };
                // Assigned before start() so that a second request arriving while the dialog is
                // open sees a live thread and is answered as busy.
                rmtStartQuery.start();
                return ;  // returning now allows the message bus to continue
            }
        }
        else  // remote start of an application (not remote control)
        {
            // check if we do not have permission to start applications
            if (!me.getProperty("AppShare.access", false))
            {
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                    101,
                    i18n.getMessage("AppShareBean.remoteStartNotPermitted",
                        myName));
                reply.send(sender, this);
                return ;  // we do not have permission to handle this
            }

            // check if we have received a mode that we don't recognise
            if (mode != 1)
            {
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                    101,
                    i18n.getMessage("AppShareBean.remoteStartBadMode",
                        new Integer(mode)));
                reply.send(sender, this);
                return ;  // don't recognise the mode of start
            }

            // check if our current state allows a remote start
            if (!changeState(1, 4))
            {
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(
                    29,
                    101,
                    i18n.getMessage(
                        "AppShareBean.remoteStartBadState", myName));
                reply.send(sender, this);
                return ;  // we are in the wrong state to handle this
            }

            try
            {
                if (opt == "password")
                {
                    // look for what password the requester sent
                    if (!msg.checkFlag(32768))
                    {
                        // requester has not yet sent us a password so send the
                        // challenge information that is needed for the
                        // currently stored password.
                        AppShareMessage.RemoteReply reply;
                        reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                            105,
                            i18n.getMessage("AppShareBean.remoteStartPasswordRequired",
                                myName));
                        byte[] seed = RemoteControl.seedPasswordChallenge(sender);
                        if (seed != null && seed.length > 0)
                            reply.addInfo(1,
                                          seed);
                        reply.send(sender, this);
                        // The state goes back to 1 while waiting for the password, because the
                        // requester's next message has to claim it again through changeState(1,
                        // 4).
                        changeState(4, 1);
                        return ;  // waiting for user password
                    }
                    else
                    {
                        // check it against our authentication method
                        if (!RemoteControl.authenticate(prefix, prefs, sender,
                            msg.getPassword()))
                        {
                            // deny this request
                            AppShareMessage reply;
                            // A wrong password for a remote start is answered with 102, and the
                            // claimed state is released before returning.
                            reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                                102,
                                i18n.getMessage("AppShareBean.remoteStartInvalidPassword",
                                    myName));
                            reply.send(sender, this);
                            changeState(4, 1);
                            return ;  // password was bad
                        }
                    }
                }

                // With the "password" option, reaching this point means authenticate() succeeded
                // above. Both options start the application at once, and the finally block always
                // restores state 1.
                if (opt == "always" || opt == "password")
                {
                    try
                    {
                        performRemoteStart(msg);
                    }
                    finally
                    {
                        changeState(4, 1);
                    }
                }
                else
                {
                    // we're setup to query, so start up the query thread to
                    // continue processing this request, and return now to allow
                    // the message bus to continue
                    rmtStartQuery = new Thread("AppSharing RemoteStart Query")
                    {
                        public void run()
                        {
                            if (remoteStartQuery(
                                    "AppShareBean.remoteStartQuery", sender,
                                    senderName, false))
                            {
                                try
                                {
                                    performRemoteStart(msg);
                                }
                                finally
                                {
                                    changeState(4, 1);
                                }
                            }
                            else
                            {
                                // The state is released before the rejection is sent.
                                changeState(4, 1);
                                AppShareMessage reply;
                                reply = new AppShareMessage.RemoteReply(msg.getCommand(),
                                    101,
                                    i18n.getMessage("AppShareBean.remoteStartRejected",
                                        myName));
                                reply.send(sender, AppShareBean.this);
                            }
                        }
                    };
                    // The thread is stored before it starts so the busy check above rejects
                    // overlapping requests. From here the state is reset by the thread, not by
                    // this method.
                    rmtStartQuery.start();
                    return ;  // returning now allows the message bus to continue
                }
            }
            catch (Throwable t)
            {
                // Any failure while starting, including Errors, returns the state to 1 so later
                // remote starts are not locked out.
                changeState(4, 1);
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(
                    29,
                    101,
                    i18n.getMessage(
                        "AppShareBean.remoteStartError", t.toString()));
                reply.send(sender, this);
                Debug.exception(this, "handleRemoteStart", t, true);
            }
        }
    }

    /**
     * Ask the user whether to allow a remote user to start an application
     * within their room.
     * @param rootKey the prefix used to lookup resources for the dialog elements.
     * @param sender the session identifier of the remote user who is interested
     *               in starting their application within our room.
     * @param senderName the name of the remote user who is interested in
     *            starting their application.
     * @param alwaysOnTop if the dialog query would appear over the top of other
     *            applications or not.
     * @return <code>true</code> if the user has approved this request, and
     *         <code>false</code> if not.
     */
    final boolean remoteStartQuery(String rootKey, int sender, String senderName,
                                   boolean alwaysOnTop)
    {
        // setup a panel to hold all our components so that they all manage
        // their own sizes properly
        JPanel content = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;  // align all to the left

        // add the prompt label to the panel first
        gbc.gridy = 0;           // we'll line components down the page
        // The prompt spans both columns so its width does not set the label column.
        gbc.gridwidth = 2;       // more than one, so doesn't align with fields
        MultilineLabel prompt = new MultilineLabel(
            i18n.getString(rootKey + "Msg", senderName));
        content.add(prompt, gbc);

        // now add the selection box to allow password to be specified
        gbc.gridy = 1;
        gbc.insets.top = 12;
        gbc.gridwidth = 2;
        final JCheckBox allowAllBox = new JCheckBox(i18n.getString(
            "AppShareBean.remoteStartAllowAllBox"));
        content.add(allowAllBox, gbc);

        // now add a label and field for helping to specify password
        gbc.gridy = 2;
        gbc.insets.top = 6;
        gbc.insets.bottom = 12;  // last row adds some more bottom margin
        gbc.gridwidth = 1;
        // The password row is indented under the checkbox to show that it belongs to that option.
        gbc.insets.left = 20;
        final JLabel passwordLabel = new JLabel(i18n.getString(
            "AppShareBean.remoteStartAllowAllWithPasswordLabel"));
        passwordLabel.setEnabled(false);
        content.add(passwordLabel, gbc);
        // gridx is left as relative, so the field goes to the right of the label in the same row.
        gbc.gridwidth = 1;
        gbc.insets.left = 6;
        final CPasswordField passwordField = new CPasswordField(15);
        passwordField.setEnabled(false);
        content.add(passwordField, gbc);

        // make this password box come alive on selection
        allowAllBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean en = allowAllBox.isSelected();
                passwordLabel.setEnabled(en);
                passwordField.setEnabled(en);
                // Unticking the box clears any typed password so it is not stored by accident.
                if (!en)
                    passwordField.setText("");
            }
        });

        // create the dialog for the user with our panel of objects and use it
        // to query the decision to allow or deny this request
        int which = ModalDialog.showConfirmDialogTimeout(
            120, getAppFrame(),
            content,
            i18n.getString(rootKey+"Title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            i18n.getIcon(rootKey+"Icon"),
            alwaysOnTop
        );

        // the request was not approved
        if (which != JOptionPane.YES_OPTION)
            return false;

        // store the permission to always allow future requests
        if (allowAllBox.isSelected())
        {
            // set the override flag in remote control
            char[] pw = passwordField.getPassword();
            // An empty or absent password turns on unconditional acceptance; a non-empty one turns
            // on password checking.
            String opt = "always";
            if (pw != null && pw.length > 0)
                opt = "password";
            RemoteControl.setOptionOverride(opt);

            // store the override password
            RemoteControl.setPasswordOverride(pw);

            // clear the password buffer
            RemoteControl.zeroArray(pw);
        }

        return true;
    }

    /**
     * Handle the processing of allowing a particular client to have remote
     * control over our AppShareModule.
     * @param sender the client identifier of the participant who should be
     *            granted control of this module if possible.
     * @param prompt <code>true</code> if the host should be prompted before
     *            granting host's local control to the requester, or
     *            <code>false</code> if local control should be granted to the
     *            requester immediately.
     */
    final void performRemoteControl(short sender, boolean prompt)
    {
        try
        {
            HotKey revokeKey = appMod.getRevokeKey();
            // A false return from giveControl and any exception both reach the requester as code
            // 103; an exception is also logged.
            if (!giveControl(sender, revokeKey, prompt))
            {
                AppShareMessage reply;
                reply = new AppShareMessage.RemoteReply(
                    29,
                    103,
                    i18n.getMessage(
                        "AppShareBean.remoteControlError", "giveControl failed"));
                reply.send(sender, this);
            }
        }
        catch (Exception ex)
        {
            AppShareMessage reply;
            reply = new AppShareMessage.RemoteReply(
                29,
                103,
                i18n.getMessage(
                    "AppShareBean.remoteControlError", ex.toString()));
            reply.send(sender, this);

            Debug.exception(this, "performRemoteControl", ex, true);
        }
    }
}
