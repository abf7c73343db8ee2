package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.groupware.module.AccessInfoColumn;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ModuleException;
import com.dormelio.groupware.module.ModuleInapplicableException;
import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * The file transfer module.  Provides a list of files and buttons to send and
 * receive files.
 */
@Singleton
public class TransferModule extends ModuleAdapter implements ConnectionListener, ModulePublisherInfo
{
    public static final I18n i18n = I18n.create(TransferModule.class);
    public static final String MODULE = "Transfer";    
    
    private ImageIcon showIcon = i18n.getIcon("TransferModule.showIcon");
    private ImageIcon colIcon = i18n.getIcon("TransferModule.colIcon");
    private ImageIcon accessIcon = i18n.getIcon("TransferModule.accessIcon");

    private JToggleButton showBtn = new JToggleButton(showIcon);
    private CCheckBoxMenuItem showMenu =
        new CCheckBoxMenuItem(i18n.getString(StringsProperties.TRANSFERMODULE_SHOWMENU));

    private Client client = null;
    private FileTransferClientAPI impl = null;

    private TransferBean bean = null;
    private AccessInfoColumn col = new AccessInfoColumn("File Sharing",
                                                        colIcon, "transfer.file.access", null, 90);
    private DisconnectQueryAPI discQuery = null;
    private Provider<TransferBean> beanProvider;
    /** Constructs the transfer module.  */
    public TransferModule()
    {
        super(MODULE);

        VersionManager.getInstance().registerComponent(this);

        // Create show button
        showBtn.setToolTipText(i18n.getString(StringsProperties.TRANSFERMODULE_SHOWTIP));

        ItemListener showListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                boolean state =
                    (e.getStateChange() == ItemEvent.SELECTED);
                changeState(state);
            }
        };
        showBtn.addItemListener(showListener);

        // Add menu
        showMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The menu item mirrors its check state onto the toggle button, whose listener
                // shows or hides the area.
                showBtn.setSelected(showMenu.isSelected());
            }
        });

        // Configure User List information
        registerIcon(colIcon);
        col.setKey("TransferColumn");
        col.setIcons(null, accessIcon, null, null, colIcon);
        col.setHeaderTooltip(i18n.getString(StringsProperties.TRANSFERMODULE_COLUMNTOOLTIP), false);
        col.setHeaderTooltip(i18n.getString(StringsProperties.TRANSFERMODULE_COLUMNTOOLTIPCHAIR), true);
        registerUserInfoColumn(col);

        // Register the module
        registerModuleType(6);
        registerTitle(i18n.getString(StringsProperties.TRANSFERMODULE_TITLE));

        // Add items to layout
        showBtn.setPreferredSize(new Dimension(28, 28));
        registerInterfaceItem(2, 1, showBtn);
        registerInterfaceItem(1, 1, showMenu);

        // Create a disconnect query listener
        discQuery = new DisconnectQueryAPI()
        {
            public String getProvider()
            {
                return (getModuleName());
            }

            public byte getTier()
            {
                return (32);
            }

            // With no bean the module never holds up a disconnect; otherwise the bean decides.
            public byte mayDisconnect()
            {
                // If our bean is gone we need to go
                if (bean == null)
                    return (0);
                else
                    return (bean.disconnectQuery());
            }
        };
    }

    /**
     * Called by Guice after construction. configure(Client, Frame) needs this provider set, or
     * beanProvider.get() throws.
     */
    @Inject
    public void initTransferBeanProvider(Provider<TransferBean> bp)
    {
        this.beanProvider = bp;
    }
    
    public String getNameOfModule()
    {
        return super.getModuleName();
    }

    public String getDisplayNameOfModule()
    {
        return super.getTitle();
    }

    public Icon getModuleIcon()
    {
        return super.getIcon();
    }

    public void configure(Client client, Frame top) throws ModuleException
    {
        this.client = client;

        // Create our API provider
        this.impl = new ClientAPIImpl(client);
        // Both APIs are published before the bean exists. Until then, mayDisconnect() answers 0.
        Imps.provideAPI(FileTransferClientAPI.class, this.impl);
        Imps.provideAPI(DisconnectQueryAPI.class, this.discQuery);

        // Create bean
        bean = (TransferBean) beanProvider.get();
        bean.setAppFrame(top);
        bean.setClient(client);

        // Configure ourselves
        setBean(bean);

        // Listen for client changes
        if (client != null)
            client.addConnectionListener(this);

        // Set file menu items
        updateFileMenu();
    }

    /**
     * Overrides ModuleAdapter.configure() to throw an exception as the
     * transfer module is not appropriate in a non-networked environment.
     */
    public void configure() throws ModuleException
    {
        // Always fails. This module can only be set up with a Client.
        throw new ModuleInapplicableException(
            "The File Transfer module is not appropriate in a " +
            "non-networked environment.");
    }

    /** Cleans up our associated resources. */
    public void unconfigure()
    {
        // Kill bean
        bean.shutdown();
        setBean(null);
        bean = null;
    }
    
    @Override
    public Object getLayoutHint(int which)
    {
        if (which == 5)
            return (Boolean.FALSE);
        else
            return (super.getLayoutHint(which));
    }

    public void connectionStatusChanged(ConnectionEvent event)
        throws JinxConnectionException
    {
        updateFileMenu();
    }

    /** Updates the FILE menu */
    private void updateFileMenu()
    {
        // The defaults apply when there is no client, so the load menus are removed.
        boolean playback = false;
        boolean connected = false;

        if (client != null) {
            playback = client.isPlayback();
            connected = client.isConnected();
        }

        if (app == null)
            return;
        if (bean == null)
            return;

        Component loadFileMenu = bean.getLoadFileMenu();
        Component loadURLMenu = bean.getLoadURLMenu();

        // The load menus appear only in a live connected session. Playback or disconnection
        // removes them.
        if (!playback && connected) {
            app.addInterfaceItem(this, 1, 5,
                                 loadFileMenu);
            app.addInterfaceItem(this, 1, 5,
                                 loadURLMenu);
        } else {
            app.removeInterfaceItem(this, 1, 5,
                                    loadFileMenu);
            app.removeInterfaceItem(this, 1, 5,
                                    loadURLMenu);
        }
    }

    /**
     * Closes the file transfer module by deselecting the show button, if it
     * is enabled.
     *
     * @return true if it is alright to close.
     */
    public boolean requestClose()
    {
        // Deselecting fires the item listener only if the button was selected; that listener then
        // hides the area through changeState(false). A disabled button refuses the close.
        if (showBtn.isEnabled()) {
            showBtn.setSelected(false);
            return (true);
        } else {
            return (false);
        }
    }

    /** Sets the transfer area to be shown or hidden. */
    private void changeState(boolean state)
    {
        // Set showing
        state = visibilityItemStateChanged(state);

        // Set tooltip
        String tip;
        if (state) {
            tip = i18n.getString(StringsProperties.TRANSFERMODULE_HIDETIP);
        } else {
            tip = i18n.getString(StringsProperties.TRANSFERMODULE_SHOWTIP);
        }
        showBtn.setToolTipText(tip);

        // Update bean
        bean.setShowing(state);
    }

    /**
     * Overides super to provide the commands associated with this module
     *
     * @return an array of the commands
     */
    public Class[] getCommandClasses()
    {
        // These commands are the ones this module exposes. Both need their parameters set before
        // execution.
        return (new Class[]{LoadFileCmd.class, PromptToSaveFileCmd.class});
    }
}
