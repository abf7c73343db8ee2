/*
 * Wires a captioning bean into the groupware application as a module with two mutually exclusive
 * toggles, one for viewing captions and one for sending them. Each toggle is both a toolbar button
 * and a menu item, and one listener per toggle keeps the pair in step. configure must run first:
 * it stores the client, subscribes to client-list and bean property changes, and installs the
 * bean. Every toggle change goes through changeMode, which moves the shared mode field between 0,
 * 1 and 2 under modeLock and publishes matching caption.viewing and caption.sending properties.
 * propertyChange shows or hides interface items as the chair, availability, size and
 * caption.access values change.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

public class CaptionModule extends ModuleAdapter
{
  public final static String MODULE_NAME = "Captioning";

  public static I18n i18n =
    new I18n(CaptionModule.class);

  /**
   * Suffix added to the module's preference prefix; with prefix "caption" the stored key is
   * "caption.showCaptions".
   */
  public final static String SHOW_PROP = ".showCaptions";

  private JToggleButton         showBtn = new JToggleButton(i18n.getIcon("CaptionModule.showBtn"));
  private JToggleButton         sendBtn = new JToggleButton(i18n.getIcon("CaptionModule.sendBtn"));
  private JCheckBoxMenuItem     showColumnMenu =
    new CCheckBoxMenuItem(i18n.getString("CaptionModule.showColumnMenu"));
  private JCheckBoxMenuItem     showMenu =
    new CCheckBoxMenuItem(i18n.getString("CaptionModule.showMenu"));
  private JCheckBoxMenuItem     sendMenu =
    new CCheckBoxMenuItem(i18n.getString("CaptionModule.sendMenu"));
  private CaptionColumn         column = new CaptionColumn();

  /**
   * Shared by showBtn and showMenu, so a change on either control is applied once and mirrored
   * onto the other.
   */
  private ItemListener          showListener = null;
  private ItemListener          sendListener = null;
  /**
   * Serializes changeMode so a check of mode and the update that follows it cannot interleave with
   * another transition.
   */
  private Object                modeLock = new Object();
  /**
   * 0 means neither viewing nor sending, 1 viewing, 2 sending, matching the client properties
   * changeMode sets; it changes only when app.setModuleVisible accepts the new visibility.
   */
  private int                   mode = 0;
  private Client                client = null;
  private ClientList            clients = null;
  private ClientListener        clientListener = null;
  /**
   * Cleared after the first move to a non-zero mode, so the bean's preferred size is requested
   * only once.
   */
  private boolean               firstShow = true;


    public CaptionModule()
    {
        super(MODULE_NAME);

        VersionManager.getInstance().registerComponent(this);
        
        registerTitleAndMnemonic(i18n.getString("CaptionModule.emptyTitle"));
        registerModuleType(7);

        // Create the item listeners for the show and send controls:
        showListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                boolean value = (e.getStateChange() == ItemEvent.SELECTED);
                String tip;
                if (value) {
                    tip = i18n.getString("CaptionModule.hideTip");
                    // Turning viewing on clears the send controls first; their listener then runs
                    // changeMode(2, 0), so a mode of 2 drops to 0 before viewing is requested
                    // below.
                    if (sendMenu.isSelected()) {
                        sendMenu.setSelected(false);
                    }
                    if (sendBtn.isSelected()) {
                        sendBtn.setSelected(false);
                    }
                }
                else {
                    tip = i18n.getString("CaptionModule.showTip");
                }
                // Passing the current mode as the source state makes the switch to viewing
                // unconditional. When turning off, or when the client is not connected,
                // changeMode(1, 0) acts only if mode is still 1, so a sending state is left alone.
                // client is the one stored by configure.
                if (value && client.isConnected()) {
                    changeMode(mode, 1);
                }
                else {
                    changeMode(1, 0);
                }
                // Setting the twin control re-fires this listener with the same state; these
                // equality checks stop that echo after one round.
                if (showMenu.isSelected() != value) {
                    showMenu.setSelected(value);
                }
                if (showBtn.isSelected() != value) {
                    showBtn.setSelected(value);
                }
                showMenu.setToolTipText(tip);
                showBtn.setToolTipText(tip);
            }
        };
        sendListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                boolean value = (e.getStateChange() == ItemEvent.SELECTED);
                String tip;
                if (value) {
                    // Turning sending on clears the view controls first; their listener runs
                    // changeMode(1, 0), so a viewing mode of 1 returns to 0 before
                    // changeMode(mode, 2).
                    if (showMenu.isSelected()) {
                        showMenu.setSelected(false);
                    }
                    if (showBtn.isSelected()) {
                        showBtn.setSelected(false);
                    }
                    changeMode(mode, 2);
                    tip = i18n.getString("CaptionModule.sendHideTip");
                }
                else {
                    // Leaves mode only if it is currently 2, so deselecting send while viewing has
                    // no effect on the mode.
                    changeMode(2, 0);
                    tip = i18n.getString("CaptionModule.sendShowTip");
                }
                if (sendMenu.isSelected() != value) {
                    sendMenu.setSelected(value);
                }
                if (sendBtn.isSelected() != value) {
                    sendBtn.setSelected(value);
                }
                sendMenu.setToolTipText(tip);
                sendBtn.setToolTipText(tip);
            }
        };


        // Register callbacks with components:
        showBtn.setPreferredSize(new Dimension(28, 28));
        // Button and menu item share one listener, so either control drives the same transition.
        showBtn.addItemListener(showListener);
        showMenu.addItemListener(showListener);
        showBtn.setToolTipText(i18n.getString("CaptionModule.showTip"));
        showMenu.setToolTipText(i18n.getString("CaptionModule.showTip"));

        sendBtn.setPreferredSize(new Dimension(28, 28));
        sendBtn.addItemListener(sendListener);
        sendMenu.addItemListener(sendListener);
        sendBtn.setToolTipText(i18n.getString("CaptionModule.sendShowTip"));
        sendMenu.setToolTipText(i18n.getString("CaptionModule.sendShowTip"));

        // Toggle the caption column from its menu item:
        showColumnMenu.setToolTipText(i18n.getString("CaptionModule.showColumnTip"));
        // Shows or hides the caption column and swaps its tooltip; the change is ignored while app
        // is null.
        showColumnMenu.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
              if (app != null)
              {
                boolean sel;
                String tip;

                if (e.getStateChange() == ItemEvent.SELECTED) {
                  sel = true;
                  tip = i18n.getString("CaptionModule.hideColumnTip");
                }
                else {
                  sel = false;
                  tip = i18n.getString("CaptionModule.showColumnTip");
                }
                app.setColumnVisible(CaptionModule.this, column, sel);
                showColumnMenu.setToolTipText(tip);
              }
            }
         });
    }


    /**
     * Stores the client and its client list, which propertyChange and changeMode use later, then
     * creates the bean. The bean's "available" and "size" changes are routed to propertyChange.
     */
    public void configure(Client theClient, Frame top)
        throws ModuleException
    {
        CaptionBean cb = new CaptionBean();

        // Save the client and listen for changes:
        this.client = theClient;
        this.clients = client.getClientList();
        // Both subscriptions deliver to this module's propertyChange: caption.access as a
        // per-client property and chair as a list property.
        clients.addClientPropertyChangeListener("caption.access", this);
        clients.addPropertyChangeListener("chair", this);
        clients.addClientListener(clientListener = new ClientListener()
        {
            public void onAddClient(ClientEvent e)
            {
                // Only the event for this client's own address counts. Joining shows the show menu
                // item and reapplies viewing if the button is already on; leaving hides the item.
                if (e.getAddress() == client.getAddress()) {
                    app.setInterfaceItemVisible(CaptionModule.this, 1,
                                                1, showMenu, true);
                    if (showBtn.isSelected()) {
                        changeMode(mode, 1);
                    }
                }
            }

            public void onRemoveClient(ClientEvent e)
            {
                if (e.getAddress() == client.getAddress()) {
                    app.setInterfaceItemVisible(CaptionModule.this, 1,
                                                1, showMenu, false);
                    // Passing mode as the source state forces a reset to 0 whatever the current
                    // mode.
                    changeMode(mode, 0);
                }
            }
        });

        // Configure and initialize the bean:
        cb.setClient(client);
        cb.setAppFrame(top);
        cb.addPropertyChangeListener("available", this);
        cb.addPropertyChangeListener("size", this);

        // Store the bean:
        setBean(cb);
    }


    /**
     * Always refuses the argument-free form; this module is set up only through configure(Client,
     * Frame).
     */
    public void configure()
        throws ModuleException
    {
        throw new ModuleInapplicableException();
    }


    /**
     * Detaches every listener attached through clients and drops the bean; clients is null
     * afterwards, so configure must run again before propertyChange or changeMode are used.
     */
    public void unconfigure()
    {
        clients.removeClientPropertyChangeListener("caption.access", this);
        clients.removeClientPropertyChangeListener("caption.sending", this);
        clients.removePropertyChangeListener("chair", this);
        clients.removeClientListener(clientListener);
        clientListener = null;
        clients = null;
        setBean(null);
    }


    public void start()
    {
    }


    public void propertyChange(PropertyChangeEvent pce)
    {
        final short addr = clients.getMyAddress();
        final ClientInfo ci = clients.getMyClient();
        final String pName = pce.getPropertyName();

        // Only the chair sees the caption column menu item; everyone else has it hidden.
        if (pName.equals("chair"))
        {
            // Only the chair gets the caption column menu item
            Chair chair = ChairProtocol.getChair(clients);
            app.setInterfaceItemVisible(CaptionModule.this, 1,
                                        3, showColumnMenu, chair.isMe());
        }
        else if (pName.equals("available")) {
            // Availability is applied through Debug.swingInvokeLater and read from the bean when
            // the Runnable runs, not taken from the event.
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    CaptionBean cb = (CaptionBean)getBean();
                    boolean show = cb.isAvailable();

                    app.setInterfaceItemVisible(CaptionModule.this, 2 ,
                                                1, showBtn, show);
                }
            });
        }
        else if (pName.equals("size")) {
            // Asks the application to resize the module to the bean's new size, then lays the bean
            // out again.
            if (app != null) {
                app.requestSize(this, (Dimension)pce.getNewValue(), false);
                getBean().invalidate();
                getBean().validate();
            }
        }
        else if (pName.equals("caption.access") &&
                 clients.getPropertyOwner(pce.getSource()) == addr)
        {
            // Reached only when the caption.access change belongs to this client's own address;
            // the value is read from the local ClientInfo with false as default.
            final boolean pValue = ci.getProperty(pName, false);

            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    // Deselecting send first makes its listener run changeMode(2, 0), so any
                    // sending stops whether access was granted or revoked.
                    sendBtn.setSelected(false);
                    app.setInterfaceItemVisible(CaptionModule.this, 2 ,
                                                1, sendBtn, pValue);
                    app.setInterfaceItemVisible(CaptionModule.this, 1,
                                                1, sendMenu, pValue);
                }
            });
        }
    }


    public boolean requestClose()
    {
        // Deselecting the toggles fires their listeners, which return the mode to 0 before the
        // module closes; the close is never vetoed.
        if (showBtn.isSelected()) {
            showBtn.setSelected(false);
        }
        if (sendBtn.isSelected()) {
            sendBtn.setSelected(false);
        }

        return true;
    }


// Support methods

    private void changeMode(int from, int to)
    {
        // Performs a transition only when mode equals the from value, so a stale request is
        // ignored: with mode 2, changeMode(1, 0) does nothing. The bean mode and client properties
        // are set before the visibility check, and mode itself is updated only if
        // app.setModuleVisible returns true.
        CaptionBean cb = (CaptionBean)getBean();

        synchronized (modeLock) {
            if (mode == from) {
                cb.setMode(to);

                ClientInfo ci = clients.getMyClient();
                // With no local ClientInfo the properties are skipped, but the bean and visibility
                // still change.
                if (ci != null) {
                    // Each branch clears the other flag before setting its own, so this code never
                    // leaves both flags true.
                    if (to == 2) {
                        ci.setProperty("caption.viewing", false);
                        ci.setProperty("caption.sending", true);
                    }
                    else if (to == 1) {
                        ci.setProperty("caption.sending", false);
                        ci.setProperty("caption.viewing", true);
                    }
                    else {
                        ci.setProperty("caption.viewing", false);
                        ci.setProperty("caption.sending", false);
                    }
                }

                if (app.setModuleVisible(this, to != 0)) {
                    mode = to;
                    // On the first move into viewing or sending, the module is sized to the bean's
                    // preferred size.
                    if (mode != 0 && firstShow) {
                        app.requestSize(this, cb.getPreferredSize(), false);
                        firstShow = false;
                    }
                }
            }
        }
     }


   /**
    *  Returns the object that provides information to the component's layout manager about
    *  this component's properties and its relationship to other components in the component
    *  group.
    *
    *@param  which  the requested hint
    *@return        Object the requested hint value or null if none
    */
   public Object getLayoutHint(int which)
   {
       switch (which) {
           case 5: return Boolean.FALSE;
           case 7: return Boolean.TRUE;
           case 9: return Boolean.FALSE;
       }
       
       return super.getLayoutHint(which);
   }


    /**
     * Save all settings, including whether captions are shown, under the key
     * prefix + SHOW_PROP.
     * @param prefix  the module's preference key prefix
     * @param preferences  the Preferences to save settings in
     */
    public void savePreferences(String prefix, Preferences preferences)
    {
      super.savePreferences(prefix, preferences);

      // showMenu is used because the show listener keeps it equal to showBtn.
      preferences.setSetting(prefix + SHOW_PROP, showMenu.isSelected());
    }


    /**
     * Load all settings, including whether captions are shown.
     * @param prefix  the module's preference key prefix
     * @param preferences  the Preferences to load settings from
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
      boolean show;

      super.loadPreferences(prefix, preferences);

      show = preferences.getBooleanSetting(prefix + SHOW_PROP, false);
      // When the stored value differs from the current state, setSelected fires showListener, so a
      // stored true enters viewing through the same path as a click.
      showMenu.setSelected(show);
    }
}
