package com.dormelio.groupware.calculator.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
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
import javax.swing.JToggleButton;

/**
 * This module provides the interface for the calculator application.  Generate
 * the interface level configuration bean and just ask it what to do from this
 * level.  It is simply the container.
 */
public class CalculatorModule
    extends ModuleAdapter
    implements ItemListener, PropertyChangeListener
{
    /** Localization resources */
    private I18n i18n = new I18n(this);

    /** The header column icon to use */
    private ImageIcon hdr = null;

    /** The access column icon to use */
    private ImageIcon access = null;

    /** The active column participant icon to use */
    private ImageIcon active = null;

    /** The active column participant offline icon to use */
    private ImageIcon activeOff = null;

    /** Calculator toolbar button icon */
    private ImageIcon tool = null;

    /** Calculator toolbar button lock icon */
    private ImageIcon lock = null;

    /** The view menu item to use */
    private JCheckBoxMenuItem toolMnu = null;

    /** The toolbar button to use */
    private JToggleButton toolBtn = null;

    /** The client list for the user */
    private ClientList clients = null;

    /** The client for this user */
    private Client client = null;

    /**
     * Create an instance of the calculator module.
     */
    public CalculatorModule() {
        super("Calculator");

        VersionManager.getInstance().registerComponent(this);

        registerModuleType(7);
        registerTitleAndMnemonic(i18n.getString("CalculatorModule.title"));
        hdr = i18n.getIcon("CalculatorModule.headerIcon");
        access = i18n.getIcon("CalculatorModule.accessIcon");
        active = i18n.getIcon("CalculatorModule.activeIcon");
        activeOff = i18n.getIcon("CalculatorModule.activeOffIcon");
        tool = i18n.getIcon("CalculatorModule.toolIcon");
        lock = i18n.getIcon("CalculatorModule.lockIcon");

        toolMnu = new CCheckBoxMenuItem(i18n.getString(
            "CalculatorModule.showMenu"));

        toolBtn = new JToggleButton(tool);

        AccessInfoColumn col = new AccessInfoColumn(
            i18n.getString("CalculatorModule.columnDescription"), hdr,
            "calculatorAccess", "calculatorActive");

        col.setIcons(null, access, active, activeOff, hdr);
        col.setHeaderTooltip(i18n.getString(
            "CalculatorModule.columnTooltip"), false);
        col.setHeaderTooltip(i18n.getString(
            "CalculatorModule.columnTooltipChair"), true);

        toolMnu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { changeState(toolMnu.isSelected()); }
        });
        toolBtn.addItemListener(this);
        toolBtn.setToolTipText(i18n.getString("CalculatorModule.showTip"));
        toolBtn.setPreferredSize(new Dimension(28, 28));

        registerIcon(access);
        registerUserInfoColumn(col);

        registerInterfaceItem(1, 1, toolMnu);
    }

    /**
     * Complete the construction of the internal components of the module.  This
     * method should be implemented in extenders if the model wishes to keep
     * both the internals and a reference to the module.
     */
    public void configure() {
        // This variant sets no frame, client or listeners, so changeState and propertyChange
        // cannot be used after it alone.
        setBean(new CalculatorBean());
    }

    /**
     * Complete the construction of the internal components of the module.  This
     * method should be implemented in extenders if the model wishes to use this
     * method to create and assign the internals.
     *
     * @param theClient the client for this module
     * @param top the frame where application components will live
     */
    public void configure(Client theClient, Frame top) {
        client = theClient;
        clients = client.getClientList();

        CalculatorBean cb = new CalculatorBean();

        cb.setAppFrame(top);
        cb.setClient(client);

        setBean(cb);

        // These three properties are the ones propertyChange handles itself. unconfigure removes
        // the same set.
        clients.addPropertyChangeListener("calculatorLocked", this);
        clients.addPropertyChangeListener("calculatorVisible", this);
        clients.addPropertyChangeListener("chair", this);
    }

    /**
     * Disconnects the data elements associated with the module so that garbage
     * collection can be performed.
     */
    public void unconfigure() {
        // clients is null when only the no-argument configure() ran, so there are no listeners to
        // remove.
        if (clients != null) {
            clients.removePropertyChangeListener("calculatorLocked", this);
            clients.removePropertyChangeListener("calculatorVisible", this);
            clients.removePropertyChangeListener("chair", this);
        }
    }

    /**
     * Treat the toolbar button a checkbox, but implement an ItemListener.
     *
     * @param e the event for a toolbar button state change
     */
    public void itemStateChanged(ItemEvent e) {

        // DESELECTED and any other state change hide the calculator.
        boolean show = e.getStateChange() == ItemEvent.SELECTED;

        changeState(show);
    }

    /**
     * Cause a state change for the calculator display.
     *
     * @param show if true, display the calculator, hide it otherwise
     */
    private void changeState(final boolean show) {
        // Needs client and clients, which only configure(Client, Frame) sets. Calling this before
        // then throws a NullPointerException.
        final Chair chair = ChairProtocol.getChair(client);
        boolean visible = clients.getProperty("calculatorVisible", false);

        visibilityItemStateChanged(show);
        // The controls follow isVisible() after the request, not the requested value, so they show
        // the state the module actually reached.
        boolean shown = isVisible();

        // Calling setSelected on toolBtn fires itemStateChanged, which calls changeState again.
        // Checking first stops that from repeating once the controls match.
        if (toolMnu.isSelected() != shown) {
            toolMnu.setSelected(shown);
        }

        if (toolBtn.isSelected() != shown) {
            toolBtn.setSelected(shown);
        }

        String tip;

        if (shown) {
            tip = i18n.getString("CalculatorModule.hideTip");
        } else {
            tip = i18n.getString("CalculatorModule.showTip");
        }

        toolMnu.setToolTipText(tip);
        toolBtn.setToolTipText(tip);

        // Only the chair publishes visibility to the shared client list, and only when it differs
        // from the value read before the change. This avoids redundant writes that would come back
        // through propertyChange.
        if (chair.isMe() && shown != visible) {
            clients.setProperty("calculatorVisible", shown);
        }
    }

    /**
     * Check the property change events to see if the module visibility needs to
     * be changed.
     *
     * @param e the current property change event
     */
    public void propertyChange(PropertyChangeEvent e) {
        String nm = e.getPropertyName();

        if (nm.equals("calculatorLocked") || nm.equals("calculatorVisible")
                || nm.equals("chair")) {
            // The lock, visibility and chair state are read now and handed to LockedUI. The
            // Swing-thread update then uses this snapshot, not values read later.
            final boolean locked = clients.getProperty("calculatorLocked",
                false);
            boolean visible = clients.getProperty("calculatorVisible", false);
            final Chair chair = ChairProtocol.getChair(client);

            class LockedUI implements Runnable
            {
                private boolean locked;
                private boolean visible;
                private boolean chair;

                public LockedUI(boolean isLocked, boolean isVisible,
                                boolean isChair)
                {
                    locked = isLocked;
                    visible = isVisible;
                    chair = isChair;
                }

                public void run() {
                    // While locked, every participant's calculator follows the shared visibility
                    // set by the chair.
                    if (locked) {
                        if (toolMnu.isSelected() != visible) {
                            toolMnu.setSelected(visible);
                            changeState(visible);
                        }
                    }

                    // When locked, only the chair can toggle the calculator. Everyone else's menu
                    // item and button are disabled.
                    toolMnu.setEnabled(!locked || chair);
                    toolBtn.setEnabled(!locked || chair);

                    // Only the chair gets the lock menu item
                    if (chair) {
                        // This runs on every matching event, so the lock menu item is added or
                        // removed whenever the chair changes.
                        app.addInterfaceItem(CalculatorModule.this,
                            1, 3,
                            ((CalculatorBean)getBean()).getLockMenuItem());
                    } else {
                        app.removeInterfaceItem(CalculatorModule.this,
                            1, 3,
                            ((CalculatorBean)getBean()).getLockMenuItem());
                    }

                    if (locked) {
                        toolBtn.setIcon(lock);
                    } else {
                        toolBtn.setIcon(tool);
                    }
                }
            }

            Debug.swingInvokeLater(new LockedUI(locked, visible,
                chair.isMe()));
        } else {
            // Properties this module does not track are passed to the superclass.
            super.propertyChange(e);
        }
    }

    /**
     * Handles the request to close the module if the module may be closed.
     *
     * @return a value of true if the window is to be closed, a value of false
     *      if the close is to be canceled.
     */
    public boolean requestClose() {

        // toolMnu is disabled only when the calculator is locked and this user is not the chair.
        // In that case the close is cancelled, so the display stays under the chair's control.
        if (toolMnu.isEnabled()) {
            visibilityItemStateChanged(false);
            changeState(false);

            return true;
        }

        return false;
    }
}
