/*
 * Plugs the video bean into the modular client and keeps its toolbar buttons, menu items and
 * client-list column in step with shared state. configure creates the bean and registers the
 * module for connection events and for the client-list properties "chair" and "videoEnable";
 * install, from the superclass, must come before any expose call because those use app. A "chair"
 * change shows the enable controls only when this client holds the chair, and a "videoEnable"
 * change shows or hides the view controls and column. The enable and view controls each come as a
 * toolbar button plus menu item pair, which itemStateChanged keeps in sync; uninstall removes
 * everything before the superclass uninstall runs.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * Video application module for ModularClient.  See {@link ModuleAdapter}
 * for interface information.
 *
 */
public class VideoModule extends ModuleAdapter implements
    ConnectionListener, ItemListener, PropertyChangeListener
{
	/**
	 * Toggle-button icons: Enable/Show for the unselected state, Disable/Hide for the selected
	 * state.
	 */
	final private ImageIcon DisableIcon;
	final private ImageIcon EnableIcon;
	final private ImageIcon ShowIcon;
	final private ImageIcon HideIcon;
	final private ImageIcon VideoIcon;
    final String ToolbarEnableTip;
    final String ToolbarDisableTip;
    private final String ToolbarShowTip;
    private final String ToolbarHideTip;

    /**
     * Null until configure and again after unconfigure; every method that uses it checks for null
     * first, except install, whose failure is swallowed.
     */
    VideoBean     bean             = null;
    private ClientList clients          = null;
    private I18n       i18n             = new I18n(this);
    /**
     * Re-entry guard: setting the paired control's selection inside itemStateChanged fires
     * itemStateChanged again, and this flag makes that nested call return at once.
     */
    private boolean    itemStateChangedActive = false;
    /**
     * Record which controls are currently added to the app, so the expose methods can ignore
     * repeated requests for the same state.
     */
    private boolean    exposingEnableUI = false;
    private boolean    exposingViewUI   = false;
    JToggleButton        toolbarEnableBtn = null;
    private JToggleButton        toolbarViewBtn   = null;
    private boolean              updateUIActive = false;
    private VideoInfoColumn     videoInfCol      = null;
    JCheckBoxMenuItem viewMenuVideoItem = null;
    private JCheckBoxMenuItem videoMenuEnableItem = null;    // Menu item to enable video collaboration
    private JMenuItem         videoMenuFrameRateItem = null;	// Menu item to launch video frame rate config dialog

    /**
     * Constructor.
     */
    public VideoModule()
    {
        super("Video");

        VersionManager.getInstance().registerComponent(this);

        registerModuleType(5);
        registerTitle(i18n.getString("VideoModule.moduleTitle"));
        DisableIcon = i18n.getIcon("VideoModule.disableIcon");
        HideIcon = i18n.getIcon("VideoModule.hideIcon");
        ShowIcon = i18n.getIcon("VideoModule.showIcon");
        EnableIcon = i18n.getIcon("VideoModule.enableIcon");

        VideoIcon = i18n.getIcon("VideoModule.videoIcon");
        ToolbarDisableTip = i18n.getString("VideoModule.toolbarDisableTip");
        ToolbarEnableTip = i18n.getString("VideoModule.toolbarEnableTip");
        ToolbarHideTip = i18n.getString("VideoModule.toolbarHideTip");
        ToolbarShowTip = i18n.getString("VideoModule.toolbarShowTip");

        // Column header info
        videoInfCol  = new VideoInfoColumn(i18n.getString("VideoModule.vicColumnTitle"),
                                                                                i18n.getIcon("VideoModule.vicHeaderIcon"));
        // Enable button in toolbar
        toolbarEnableBtn = new JToggleButton(EnableIcon);
        // Selected state shows DisableIcon, matching ToolbarDisableTip set whenever the button
        // becomes selected; its tooltip is only set later, by the handlers.
        toolbarEnableBtn.setSelectedIcon(DisableIcon);
        toolbarEnableBtn.setPreferredSize(new Dimension(28, 28));
        toolbarEnableBtn.addItemListener(this);
        // Hide button in toolbar
        toolbarViewBtn = new JToggleButton(ShowIcon);
        toolbarViewBtn.setSelectedIcon(HideIcon);
        toolbarViewBtn.setPreferredSize(new Dimension(28, 28));
        toolbarViewBtn.setToolTipText(ToolbarShowTip);
        toolbarViewBtn.addItemListener(this);

        // View menu item
        viewMenuVideoItem = new JCheckBoxMenuItem(i18n.getString("VideoModule.moduleTitle"));
        viewMenuVideoItem.setToolTipText(i18n.getString("VideoModule.viewMenuVideoTip"));
        viewMenuVideoItem.addItemListener(this);

        // Video menu items
        videoMenuEnableItem = new JCheckBoxMenuItem(i18n.getString("VideoModule.videoMenuEnableItem"));
        videoMenuEnableItem.setToolTipText(i18n.getString("VideoModule.videoMenuEnableTip"));
        videoMenuEnableItem.addItemListener(this);

        videoMenuFrameRateItem = new JMenuItem(i18n.getString("VideoModule.videoMenuFrameRateItem"));
        videoMenuFrameRateItem.setToolTipText(i18n.getString("VideoModule.videoMenuFrameRateTip"));
        videoMenuFrameRateItem.addActionListener(
        		new ActionListener()
        		{
        			public void actionPerformed(ActionEvent ev)
        			{
        		        // Before configure or after unconfigure there is no bean, so a click does
        		        // nothing.
        		        if (bean != null)
        		        {
        		           	bean.showFrameRateDialog();
        		        }
        			}
        		});

        registerIcon(VideoIcon);
    }

    public void configure()
    {
        // Only configure(Client, Frame) is supported; the module needs a client connection.
        throw new RuntimeException("Standalone operation not supported.");
    }

    public void configure(final Client client, Frame top) throws ModuleException
    {
        // The bean is created and set up before the listeners below are registered, so any event
        // that reaches this module finds bean non-null.
        bean = new VideoBean();

        bean.setAppFrame(top);
        bean.videoInit();
        bean.setClient(client);
        bean.setModule(this);

        client.addConnectionListener(this);

        clients = client.getClientList();
        // Only these two properties are watched; propertyChange ignores any other name.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("videoEnable", this);

        setBean(bean);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.jinx.ConnectionListener#connectionStatusChanged(com.dormelio.jinx.ConnectionEvent)
     */
    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Only action 2 counts as connected and is ignored here; every other action resets the
        // enable controls.
        final boolean  connected = (e.getAction() == 2);

        if (!connected)
        {
            // Disable
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // If the button was selected this fires itemStateChanged, which also unchecks
                    // the menu item and writes false to the shared "videoEnable" property.
                    toolbarEnableBtn.setSelected(false);
                    toolbarEnableBtn.setToolTipText(ToolbarEnableTip);
                    exposeEnableUI(false);
                }
            });
        }
    }

    final void exposeEnableUI(boolean expose)
    {
        // Repeated calls with the current state return early, so items are never added or removed
        // twice.
        if (expose == exposingEnableUI)
        {
            return;
        }

        if (expose)
        {
            // show the enable menu item and toolbar button
            app.addInterfaceItem(this, 1, 3,
            		videoMenuEnableItem);

            // Removing and re-adding the view button after adding the enable button leaves Enable
            // placed before Show/Hide.
            if (exposingViewUI)
            {
            	// Place Enable button left of current Hide/Show button
                app.removeInterfaceItem(this, 2,
                    1, toolbarViewBtn);
                app.addInterfaceItem(this, 2,
                		3, toolbarEnableBtn);
                app.addInterfaceItem(this, 2,
                    1, toolbarViewBtn);
            }
            else
            {
            	// Hide option is currently off, add Enable button normally
                app.addInterfaceItem(this, 2,
                		3, toolbarEnableBtn);
            }
        }
        else
        {
            // hide the enable menu item and toolbar button
            app.removeInterfaceItem(this, 1,
            		3, videoMenuEnableItem);
            app.removeInterfaceItem(this, 2,
            		3, toolbarEnableBtn);
        }

        // Updated only after the app calls, so the early-return check matches what is actually
        // shown.
        exposingEnableUI = expose;
    }

    final void exposeViewUI(boolean expose)
    {
        if (expose == exposingViewUI)
        {
            return;
        }
        else if (expose)
        {
            // show the video column, view menu item, frame rate item and toolbar button
            app.addColumn(this, videoInfCol);
            app.addInterfaceItem(this, 2, 1, toolbarViewBtn);
            app.addInterfaceItem(this, 1, 3,
            		videoMenuFrameRateItem);
            app.addInterfaceItem(this, 1, 1, viewMenuVideoItem);

            // The view button's selection survives hiding and showing, so visibility is restored
            // as last chosen; on the first exposure it is false because the button starts
            // unselected.
            boolean moduleVisible = toolbarViewBtn.isSelected();

            viewMenuVideoItem.setSelected(moduleVisible);
            app.setModuleVisible(this, moduleVisible);

            if (bean != null)
            {
                // Assumes the bean is a JComponent whose root pane sits in a JInternalFrame; a
                // null parent skips the resize.
                final JInternalFrame  jif = (JInternalFrame) (((JComponent) bean).getRootPane().getParent());

                if (jif != null)
                {
                    // Shrinking to 0 by 0 before pack forces a fresh layout, then the frame is set
                    // to its preferred size.
                    jif.setSize(0, 0);
                    jif.pack();
                    jif.setSize(jif.getPreferredSize());
                }

                bean.moduleVisibilitySet(moduleVisible);
            }
        }
        else
        {
            // hide the video column, view menu item, frame rate item and toolbar button
            app.removeColumn(this, videoInfCol);
            app.removeInterfaceItem(this, 2, 1,
                toolbarViewBtn);
            app.removeInterfaceItem(this, 1, 3,
            		videoMenuFrameRateItem);
            app.removeInterfaceItem(this, 1, 1,
                viewMenuVideoItem);
            app.setModuleVisible(this, false);

            if (bean != null)
            {
                bean.moduleVisibilitySet(false);
            }
        }

        exposingViewUI = expose;
    }

    /**
     * Do all the stuff needed to display this module in the main app window.
     *
     * @param theApp app
     */
    public void install(ModularApp theApp)
    {
        super.install(theApp);

        try
        {
            // Any failure here, including the NullPointerException when install runs before
            // configure, is caught and ignored, leaving the frame's defaults.
            final JInternalFrame  jif = (JInternalFrame) (((JComponent) bean).getRootPane().getParent());

            jif.setResizable(false);
            jif.setMaximizable(false);
            jif.setLocation(25, 25);
            jif.setLayer(JLayeredPane.PALETTE_LAYER);
        }
        catch (Throwable t)
        {
            // Ignore failures while adjusting the internal frame
        }
    }

    public boolean isNonLinear()
    {
        // Reports false when there is no bean.
        return (bean != null) && bean.isMuted();
    }

    /**
     * Keeps the enable and view controls in sync and applies their state.
     *
     * @param e event
     */
    public void itemStateChanged(ItemEvent e)
    {
        if (itemStateChangedActive)
        {
            return;
        }

        itemStateChangedActive = true;

        // Setting both controls is harmless for the one that fired, since its state already
        // matches and no new event is sent.
        if ((e.getSource() == videoMenuEnableItem) ||
            (e.getSource() == toolbarEnableBtn))
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                toolbarEnableBtn.setSelected(true);
                toolbarEnableBtn.setToolTipText(ToolbarDisableTip);
                videoMenuEnableItem.setSelected(true);
                // Writes the shared client-list property that propertyChange listens to, which
                // then drives exposeViewUI.
                clients.setProperty("videoEnable", true);
            }
            else
            {
                toolbarEnableBtn.setSelected(false);
                toolbarEnableBtn.setToolTipText(ToolbarEnableTip);
                videoMenuEnableItem.setSelected(false);
                clients.setProperty("videoEnable", false);
            }
        }
        else if ((e.getSource() == viewMenuVideoItem) ||
                (e.getSource() == toolbarViewBtn))
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
            	// The frame-rate menu item is present only while the video view is selected.
            	app.addInterfaceItem(this, 1, 3,
                    videoMenuFrameRateItem);
                toolbarViewBtn.setSelected(true);
                toolbarViewBtn.setToolTipText(ToolbarHideTip);
                viewMenuVideoItem.setSelected(true);
                app.setModuleVisible(this, true);

                if (bean != null)
                {
                    bean.moduleVisibilitySet(true);
                }
            }
            else
            {
                app.removeInterfaceItem(this, 1, 3,
                    videoMenuFrameRateItem);
                toolbarViewBtn.setSelected(false);
                toolbarViewBtn.setToolTipText(ToolbarShowTip);
                viewMenuVideoItem.setSelected(false);
                app.setModuleVisible(this, false);

                if (bean != null)
                {
                    bean.moduleVisibilitySet(false);
                }
            }
        }

        itemStateChangedActive = false;
    }

    /**
     * Handle property changes from client list, most notably chairship changes.
     *
     * @param e event
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getPropertyName().equals("chair"))
        {
            // The enable controls follow the chair: shown when this client holds it, removed
            // otherwise.
            Chair  chair = ChairProtocol.getChair(clients);

            exposeEnableUI(chair.isMe());
        }
        else if (e.getPropertyName().equals("videoEnable"))
        {
        	// A cleared property (null new value) counts as disabled.
        	final boolean enabled = (e.getNewValue() == null)? false :
        		((Boolean)e.getNewValue()).booleanValue();
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                	exposeViewUI(enabled);
                	// Changing the selection re-enters itemStateChanged, which also syncs the
                	// enable menu item.
                	toolbarEnableBtn.setSelected(enabled);
                	toolbarEnableBtn.setToolTipText(
                			(enabled? ToolbarDisableTip : ToolbarEnableTip));
                }
            });
        }
    }

    /**
     * Mutes or unmutes the video bean.
     *
     * @param nonlinear nlinear
     */
    public void setNonLinear(boolean nonlinear)
    {
        if (bean != null)
        {
            bean.setMuted(nonlinear);
        }
    }

    /**
     * Cause the video module to update itself to reflect the visiblity state of
     * another window. This allows the user to close the window with the system
     * close gadget and have the view menu checkbox update to reflect that
     * state.
     *
     * @param showWindow show
     */
    public void showVideoWindow(final boolean showWindow)
    {
        // Checked here to avoid posting needless work and again inside run, since the selection
        // may change before the deferred task runs; setSelected then fires itemStateChanged, which
        // updates the toolbar button, frame-rate item and app visibility.
        if (showWindow != viewMenuVideoItem.isSelected())
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    if (showWindow != viewMenuVideoItem.isSelected())
                    {
                    	viewMenuVideoItem.setSelected(showWindow);
                    }
                }
            });
        }
    }

    public void unconfigure()
    {
        if (bean != null)
        {
            // Closed before the field is cleared so later calls see no bean and skip their bean
            // work.
            bean.close();
            bean = null;
        }
    }

    public void uninstall()
    {
        // Both calls are no-ops if already hidden; they run before super.uninstall because they
        // use app.
        exposeEnableUI(false);
        exposeViewUI(false);

        super.uninstall();
    }
}
