package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * Groupware module for sharing URLs of many types from all participants.
 * <p/>
 */
public class TransferModule extends ModuleAdapter implements ConnectionListener {
    /**
     * Localization support
     */
    public static final I18n i18n = new I18n(TransferModule.class);

    /**
     * Constant for the name of the module
     */
    public static final String MODULE = "Transfer";

    /**
     * Icon for providing transfer functionality
     */
    private ImageIcon showIcon = i18n.getIcon("TransferModule.showIcon");

    /**
     * Column icon for the access information column
     */
    private ImageIcon colIcon = i18n.getIcon("TransferModule.colIcon");

    /**
     * Access icon for the module
     */
    private ImageIcon accessIcon = i18n.getIcon("TransferModule.accessIcon");

    /**
     * The show button
     */
    private JToggleButton showBtn = new JToggleButton(showIcon);

    /**
     * Menu item for toggle visibility
     */
    private CCheckBoxMenuItem showMenu = new CCheckBoxMenuItem(i18n.getString("TransferModule.showMenu"));

    /**
     * The jinx connection
     */
    private Client client = null;

    /**
     * Client API
     */
    private FileTransferClientAPI impl = null;

    /**
     * The transfer module bean
     */
    private TransferBean bean = null;

    /**
     * User information access column
     */
    private AccessInfoColumn col = new AccessInfoColumn("File Sharing", colIcon, "transfer.file.access", null);

    /**
     * Action to process a close on bean
     */
    private ActionListener closeAction;

    /**
     * Disconnect query API
     */
    private DisconnectQueryAPI discQuery = null;

    /**
     * Frame encompassing the app
     */
    private Frame top = null;

    /**
     * Constructor
     */
    public TransferModule() {
        super(MODULE);
        VersionManager.getInstance().registerComponent(this);

        /*
         * Set the tool tip to the show text initially
         */
        showBtn.setToolTipText(i18n.getString("TransferModule.showTip"));

        /*
         * Listen for visibility changes on the button and the menu
         */
        ItemListener showListener = new ItemListener() {
            // One listener serves both the button and the menu item, so both tooltips and the
            // bean's showing state follow whichever control changed.
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED counts as showing; DESELECTED gives false and switches the tooltip
                // back to the show text.
                boolean state = (e.getStateChange() == ItemEvent.SELECTED);
                String tip;
                if (state) {
                    tip = i18n.getString("TransferModule.hideTip");
                } else {
                    tip = i18n.getString("TransferModule.showTip");
                }

                showBtn.setToolTipText(tip);
                showMenu.setToolTipText(tip);
                visibilityItemStateChanged(state);
                bean.setShowing(state);
            }
        };

        showBtn.addItemListener(showListener);
        showMenu.addItemListener(showListener);

        /*
         * Setup the registered icons in the registry
         */
        registerIcon(colIcon);

        /*
         * Set the icons to use for the user information column
         */
        col.setIcons(null, accessIcon, null, null, colIcon);

        /*
         * Set up the tool tips
         */
        col.setHeaderTooltip(i18n.getString("TransferModule.columnTooltip"), false);
        // The second call, with true, supplies the header tooltip used for the chair; the first
        // covers everyone else.
        col.setHeaderTooltip(i18n.getString("TransferModule.columnTooltipChair"), true);

        /*
         * Register the user information column
         */
        registerUserInfoColumn(col);

        /*
         * Register the module type and title
         */
        registerModuleType(7);
        registerTitle(i18n.getString("TransferModule.title"));

        /*
         * Assign the show button
         */
        showBtn.setPreferredSize(new Dimension(28, 28));
        // The button is fixed at 28 by 28 before it is registered.
        registerInterfaceItem(2, 1, showBtn);

        /*
         * Make the main menu item appear in the main menu
         */
        registerInterfaceItem(1, 1, showMenu);

        /*
         * Make sure that the module can be closed
         */
        closeAction = new ActionListener() {
            // This hides the module and the bean without changing the selection of the show button
            // or the menu item.
            public void actionPerformed(ActionEvent e) {
                visibilityItemStateChanged(false);
                bean.setShowing(false);
            }
        };

        /*
         * Set up the disconnect query API
         */
        discQuery = new DisconnectQueryAPI() {
            public String getProvider() {
                return getModuleName();
            }

            public byte getTier() {
                return 32;
            }

            public byte mayDisconnect() {
                // Before configure and after unconfigure there is no bean, so 0 is returned
                // without asking anything.
                if (bean == null) return 0;
                else return bean.disconnectQuery();
            }
        };
    }

    /**
     * Configure the module for a networked environment
     *
     * @param client the jinx client connection
     * @param top    the frame containing this application
     * @throws ModuleException on failure
     */
    public void configure(Client client, Frame top) throws ModuleException {
        this.client = client;
        this.top = top;

        /*
         * Create the implementation
         */
        impl = new ClientAPIImpl(client);
        // Both APIs are published before the bean exists; mayDisconnect tolerates the null bean in
        // that window.
        Imps.provideAPI(FileTransferClientAPI.class, impl);
        Imps.provideAPI(DisconnectQueryAPI.class, discQuery);

        /*
         * Create the bean and register in the module
         */
        bean = new TransferBean();
        bean.setAppFrame(top);
        bean.setClient(client);
        // The bean must be set before updateFileMenu runs, which returns early without one.
        setBean(bean);

        /*
         * Register as a listener for the client (if we are LIVE)
         */
        if (client != null) {
            // Without a client no listener is added, and updateFileMenu treats the module as
            // offline.
            client.addConnectionListener(this);
        }

        /*
         * Update the File menu so the transfer items are available if needed
         */
        updateFileMenu();
    }

    /**
     * Not supported: the module requires a network connection
     *
     * @throws ModuleException always
     */
    public void configure() throws ModuleException {
        // Only the networked configure(Client, Frame) is usable.
        throw new ModuleInapplicableException("The File Transfer module is not appropriate in a " +
                "non-networked environment.");
    }

    /**
     * Shut down the bean and unregister it from the module
     */
    public void unconfigure() {
        /*
         * Tell the bean to shut down
         */
        bean.shutdown();

        /*
         * Unregister from the module
         */
        setBean(null);
        // Clearing the field makes mayDisconnect answer 0 and updateFileMenu return early from now
        // on.
        bean = null;
    }

    /**
     * Override layout hint 5 to make it false
     *
     * @param which layout hint key
     * @return a layout hint
     */
    public Object getLayoutHint(int which) {
        Object hint = null;
        // Hint 5 is always FALSE here; every other key is delegated unchanged.
        if (which == 5) hint = Boolean.FALSE;
        else hint = super.getLayoutHint(which);
        return hint;
    }

    /**
     * Handle a connection status change event by updating the File menu.
     *
     * @param event connection status event
     * @throws JinxConnectionException on error
     */
    public void connectionStatusChanged(ConnectionEvent event) throws JinxConnectionException {
        updateFileMenu();
    }


    /**
     * Update the File menu to show load file/url options if appropriate (i.e. if
     * the transfer module is loaded and online).
     */
    private void updateFileMenu() {
        boolean playback = false;
        boolean connected = false;

        // A null client counts as neither playback nor connected, which leads to the menu items
        // being removed.
        if (client != null) {
            playback = client.isPlayback();
            connected = client.isConnected();
        }

        // The client is read before these early returns, but the menu is only touched when both
        // app and bean exist.
        if (app == null) return;
        if (bean == null) return;

        Component loadFileMenu = bean.getLoadFileMenu();
        Component loadURLMenu = bean.getLoadURLMenu();

        // Playback counts as offline even while connected, so the load items appear only in a live
        // session.
        if (!playback && connected) {
            //---- Online, add load file/url to the File menu
            app.addInterfaceItem(this, 1, 5,
                    loadFileMenu);
            // Both items go to the same place, keys 1 and 5, and are removed from that same place
            // below.
            app.addInterfaceItem(this, 1, 5,
                    loadURLMenu);

        } else {
            //---- Offline, remove load file/url from the File menu
            app.removeInterfaceItem(this, 1, 5,
                    loadFileMenu);
            app.removeInterfaceItem(this, 1, 5,
                    loadURLMenu);
        }
    }


    /**
     * Process an attempt to close this module within the app. If acceptable, the close can proceed, otherwise the
     * attempt is vetoed and the close aborted.
     *
     * @return true if close request is approved
     */
    public boolean requestClose() {
        // A disabled button vetoes the close; otherwise deselecting it fires the shared listener,
        // which hides the module.
        if (showBtn.isEnabled()) {
            showBtn.setSelected(false);
            return true;
        } else
            return false;
    }

    public Class[] getCommandClasses() {
        // LoadFileCmd is the only command this module exposes.
        return new Class[]{LoadFileCmd.class};
    }
}
