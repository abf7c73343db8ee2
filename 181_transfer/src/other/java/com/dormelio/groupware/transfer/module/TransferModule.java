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
 * Provides for the sharing of files between participants in a session.
 */
// -----------------------------------------------------------------------------
public class TransferModule extends ModuleAdapter
    implements ConnectionListener
// -----------------------------------------------------------------------------
{
    //------------------------------------------------------------------------------
    // Internationalization

    /**
     * The i18n object.
     */
    public static final I18n i18n =
        new I18n(TransferModule.class);

    //------------------------------------------------------------------------------
    // Module name

    /**
     * The module name.
     */
    public static final String MODULE = "Transfer";

    //------------------------------------------------------------------------------
    // Interface items

    private ImageIcon showIcon = i18n.getIcon("TransferModule.showIcon");
    private ImageIcon colIcon = i18n.getIcon("TransferModule.colIcon");
    private ImageIcon accessIcon =
        i18n.getIcon("TransferModule.accessIcon");

    // -----------------------------------------------------------------------------
    /**
     * A toggle button that controls whether or not the module
     * is shown.
     */
    private JToggleButton showBtn = new JToggleButton(showIcon);

    //------------------------------------------------------------------------------

    /**
     * A menu item that shows the module.
     */
    private CCheckBoxMenuItem showMenu =
        new CCheckBoxMenuItem(i18n.getString("TransferModule.showMenu"));

    //------------------------------------------------------------------------------
    // Internal state

    private Client client = null;
    private FileTransferClientAPI impl = null;
    private TransferBean bean = null;
    private AccessInfoColumn col =
        new AccessInfoColumn(
            "File Sharing",
            colIcon,
            "transfer.file.access",
            null);

    /**
     * The action taken on being closed.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private ActionListener closeAction;

    /**
     * Asks this module whether the session may be disconnected.
     */
    private DisconnectQueryAPI discQuery = null;
    /**
     * The application's top-level frame.
     */
    private Frame top = null;

    //------------------------------------------------------------------------------

    /**
     * Construct this object.
     */
    public TransferModule()
    {
        // Base constructor
        //
        super(MODULE);

        VersionManager.getInstance().registerComponent(this);

        // Create and configure the buttons
        //
        showBtn.setToolTipText(i18n.getString("TransferModule.showTip"));

        // Listen for changes to the button state
        //
        ItemListener showListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // Any change other than SELECTED counts as hiding the module.
                boolean state = e.getStateChange() == ItemEvent.SELECTED;

                changeState(state);
            }
        };
        showBtn.addItemListener(showListener);

        showMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The menu item mirrors its check state onto the toggle button, whose listener
                // shows or hides the module.
                showBtn.setSelected(showMenu.isSelected());
            }
        });

        // Register the column
        //
        registerIcon(colIcon);
        col.setIcons(null, accessIcon, null, null, colIcon);
        col.setHeaderTooltip(
            i18n.getString("TransferModule.columnTooltip"), false);
        // The boolean picks which tooltip is set; the chair text is registered with true and the
        // general text with false.
        col.setHeaderTooltip(
            i18n.getString("TransferModule.columnTooltipChair"), true);
        registerUserInfoColumn(col);

        // Walk through the registration methods
        //
        registerModuleType(7);
        registerTitle(i18n.getString("TransferModule.title"));

        // The desired button size.
        //
        showBtn.setPreferredSize(new Dimension(28, 28));
        registerInterfaceItem(2, 1, showBtn);

        registerInterfaceItem(
            1,
            1,
            showMenu);

        // Action taken when the user closes the module.
        //
        closeAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                visibilityItemStateChanged(false);

                // As in changeState, this depends on bean being set between configure and
                // unconfigure.
                bean.setShowing(false);
            }
        };

        // Add a query for the disconnect from the session.
        discQuery = new DisconnectQueryAPI()
        {
            public String getProvider()
            {
                return getModuleName();
            }

            public byte getTier()
            {
                return 32;
            }

            public byte mayDisconnect()
            {
                // Answers 0 without consulting a bean, so the query stays usable before configure
                // and after unconfigure, when bean is null.
                return bean == null
                    ? 0
                    : bean.disconnectQuery();
            }
        };
    }

    //--------------------------------------------------------------------------

    /**
     * Configure the module with a Client object.
     *
     * @param client The client object for this session; this will be
     *               <code>null</code> if there is no connection to a server.
     * @param top    The application's top-level frame.
     *
     * @throws ModuleException If there is a configuration problem.
     */
    @Override
    public void configure(Client client, Frame top) throws ModuleException
    {
        // The client may be null. In that case no connection listener is added, and updateFileMenu
        // treats the module as disconnected.
        this.client = client;
        this.top = top;

        // Create the server interface and register it
        //
        this.impl = new ClientAPIImpl(client);
        // Both APIs are published before the bean exists. The disconnect query copes with a null
        // bean for this reason.
        Imps.provideAPI(FileTransferClientAPI.class, this.impl);
        Imps.provideAPI(DisconnectQueryAPI.class, discQuery);

        // Create the bean that controls dialogs and interaction
        //
        this.bean = new TransferBean();
        this.bean.setAppFrame(top);
        this.bean.setClient(client);
        // The adapter receives the same bean that the disconnect query and the file menu update
        // read.
        setBean(bean);

        // Add any listeners
        //
        if (client != null)
            client.addConnectionListener(this);

        // Bring the file menu items up to date
        //
        updateFileMenu();
    }

    //--------------------------------------------------------------------------

    /**
     * Configure the module without a network connection; not supported.
     *
     * @throws ModuleException Always.
     */
    @Override
    public void configure() throws ModuleException
    {
        // This module always needs a network connection, so configuring without a client always
        // fails.
        throw new ModuleInapplicableException(
            "The File Transfer module is not appropriate in a " +
                "non-networked environment.");
    }

    //--------------------------------------------------------------------------

    /**
     * Clean up anything that needs to be cleaned up.
     *
     */
    @Override
    public void unconfigure()
    {
        // Cleanup the bean
        //
        bean.shutdown();
        // The adapter's reference is cleared before the field. After this, the disconnect query
        // answers 0 and updateFileMenu returns early.
        setBean(null);
        bean = null;
    }


    //--------------------------------------------------------------------------

    /**
     * Used by the layout manager to get information about the module.
     *
     * @param hint The desired hint.
     *
     * @return The value.
     */
    @Override
    public Object getLayoutHint(int hint)
    {
        // Hint 5 is always answered with FALSE; every other hint falls through to the adapter.
        if (hint == 5)
            return Boolean.FALSE;

        return super.getLayoutHint(hint);
    }

    //--------------------------------------------------------------------------
    // ConnectionListener implementation

    /**
     * Called when the connection state changes.
     *
     * @param e The event.
     *
     * @throws JinxConnectionException if there was a connection problem.
     */
    public void connectionStatusChanged(ConnectionEvent e)
        throws JinxConnectionException
    {
        // Every connection state change re-evaluates the load items, so they follow connects,
        // disconnects and playback.
        updateFileMenu();
    }


    ///------------------------------------------------------------------------------
    /// Adds the load menu items while connected live, removes them otherwise.
    ///

    private void updateFileMenu()
    {
        boolean playback = false;
        boolean connected = false;

        if (client != null)
        {
            playback = client.isPlayback();
            connected = client.isConnected();
        }

        // This can run before the application reference is set or after unconfigure has cleared
        // the bean, so both checks return without touching the menus.
        if (app == null)
        {
            return;
        }

        if (bean == null)
        {
            return;
        }

        Component loadFileMenu = bean.getLoadFileMenu();
        Component loadURLMenu = bean.getLoadURLMenu();

        // The load items appear only on a live connection. Playback, or no connection (which
        // includes a null client), removes them.
        if (playback || !connected)
        {
            app.removeInterfaceItem(this, 1, 5, loadFileMenu);
            app.removeInterfaceItem(this, 1, 5, loadURLMenu);
        }
        else
        {
            app.addInterfaceItem(this, 1, 5, loadFileMenu);
            app.addInterfaceItem(this, 1, 5, loadURLMenu);
        }

    }

    // Hides the module by deselecting the show button, if it is enabled
    public boolean requestClose()
    {
        if (showBtn.isEnabled())
        {
            // Deselecting fires the button's item listener, which hides the module through
            // changeState. If the button is already deselected, no event fires, yet true is still
            // returned.
            showBtn.setSelected(false);

            return true;
        }

        // A disabled show button means the module refuses to close.
        return false;
    }

    //--------------------------------------------------------------------------
    // Shows or hides the module and updates the tooltips

    private void changeState(boolean state)
    {
        String tip;

        if (state == true)
        {
            tip = i18n.getString("TransferModule.hideTip");
        }
        else
        {
            tip = i18n.getString("TransferModule.showTip");
        }

        showBtn.setToolTipText(tip);
        showMenu.setToolTipText(tip);
        visibilityItemStateChanged(state);

        // Requires configure to have run, since bean is null before it and after unconfigure. The
        // tooltip is updated first, so both controls show the action the next click will take.
        bean.setShowing(state);
    }

    //--------------------------------------------------------------------------
    // ModuleAdapter method implementations

    /**
     * Returns an array of all the command classes that this Module utilizes.
     *
     * @return The array of command classes that this module utilizes.
     */
    @Override
    public Class[] getCommandClasses()
    {
        // LoadFileCmd is the only command class this module reports.
        return new Class[] { LoadFileCmd.class };
    }
}
