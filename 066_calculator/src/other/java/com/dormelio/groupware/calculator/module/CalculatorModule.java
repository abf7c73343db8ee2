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
 * Module to provide support for the calculator.
 */
public class CalculatorModule extends ModuleAdapter
    implements ItemListener, PropertyChangeListener
{
    private I18n i18n = new I18n(this);

    /** Identifying icon of the module. */
    private ImageIcon hdr = null;

    /** Access column allow icon. */
    private ImageIcon access = null;

    /** Active icon. */
    private ImageIcon active = null;

    /** Active off icon. */
    private ImageIcon activeOff = null;

    /** Tool icon shown when the calculator is unlocked. */
    private ImageIcon tool = null;

    /** Lock icon shown when the calculator is locked. */
    private ImageIcon lock = null;

    /** User mode menu for showing calculator. */
    private JCheckBoxMenuItem toolMnu = null;
    
    /** User mode button for showing calculator. */
    private JToggleButton toolBtn = null;

    /** The client list from the application. */
    private ClientList clients = null;

    /** The client being configured. */
    private Client client = null;

    
    /**
     * Creates the calculator module and registers its icons, user info
     * column and menu item.
     */
    public CalculatorModule() {
        super("Calculator");

        VersionManager.getInstance().registerComponent(this);

        registerModuleType(6);
        
        registerTitleAndMnemonic(
            this.i18n.getString(StringsProperties.CALCULATORMODULE_TITLE));

        this.hdr      = this.i18n.getIcon("CalculatorModule.headerIcon");
        this.access   = this.i18n.getIcon("CalculatorModule.accessIcon");
        this.active   = this.i18n.getIcon("CalculatorModule.activeIcon");
        this.activeOff = this.i18n.getIcon("CalculatorModule.activeOffIcon");
        this.tool     = this.i18n.getIcon("CalculatorModule.toolIcon");
        this.lock     = this.i18n.getIcon("CalculatorModule.lockIcon");

        this.toolMnu = new CCheckBoxMenuItem(
            this.i18n.getString(StringsProperties.CALCULATORMODULE_SHOWMENU));
        this.toolBtn = new JToggleButton(this.tool);

        AccessInfoColumn column = new AccessInfoColumn(
            this.i18n.getString(StringsProperties.CALCULATORMODULE_COLUMNDESCRIPTION),
            this.hdr,
            "calculatorAccess",
            "calculatorActive");
        column.setIcons(null, this.access, this.active, this.activeOff, this.hdr);
        column.setHeaderTooltip(this.i18n.getString(StringsProperties.CALCULATORMODULE_COLUMNTOOLTIP), false);
        column.setHeaderTooltip(this.i18n.getString(StringsProperties.CALCULATORMODULE_COLUMNTOOLTIPCHAIR), true);

        this.toolMnu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeState(toolMnu.isSelected());
            }
        });
        this.toolBtn.addItemListener(this);
        this.toolBtn.setToolTipText(this.i18n.getString(StringsProperties.CALCULATORMODULE_SHOWTIP));
        this.toolBtn.setPreferredSize(new Dimension(28, 28));

        registerIcon(this.access);
        registerUserInfoColumn(column);
        registerInterfaceItem(
            1,
            1,
            this.toolMnu);
    }


    //****************************************************************
    // Implementation of Module abstract methods.
    //****************************************************************


    /**
     * Performs configuration without client context. A
     * <code>CalculatorBean</code> is created and saved for access from the
     * module system.
     */
    @Override
    public void configure() {
        setBean(new CalculatorBean());
    }


    /**
     * Configures the module for the given client and application frame.
     * A <code>CalculatorBean</code> is created for the client and frame, and
     * listeners are registered for the shared calculator properties.
     *
     * @param   theClient       the client providing the context for this
     *                          application.
     *
     * @param   theFrame        the top-level application window frame.
     */
    @Override
    public void configure(Client theClient, Frame theFrame) {
        this.client = theClient;
        this.clients = this.client.getClientList();

        CalculatorBean bean = new CalculatorBean();
        bean.setAppFrame(theFrame);
        bean.setClient(this.client);

        setBean(bean);

        // These three names must stay in step with the removals in unconfigure and with the filter
        // in propertyChange.
        this.clients.addPropertyChangeListener("calculatorLocked", this);
        this.clients.addPropertyChangeListener("calculatorVisible", this);
        this.clients.addPropertyChangeListener("chair", this);
    }


    /**
     * Removes the property listeners registered during configuration.
     */
    @Override
    public void unconfigure() {
        // clients is null when only the no-argument configure ran, so there are no listeners to
        // remove.
        if (this.clients != null) {
            this.clients.removePropertyChangeListener("calculatorLocked", this);
            this.clients.removePropertyChangeListener("calculatorVisible", this);
            this.clients.removePropertyChangeListener("chair", this);
        }
    }


    //********************************************************************
    // Implementation of the ItemListener interface.
    //********************************************************************


    /**
     * Handles the selection of the tool button. This shows or hides the
     * calculator.
     *
     * @param   e       the item event that triggered this change.
     */
    public void itemStateChanged(ItemEvent e) {
        boolean visible = e.getStateChange() == ItemEvent.SELECTED;

        changeState(visible);
    }


    /**
     * Utility method to go through the approved channels to change the
     * calculator visibility state. When the local client is the chair, the
     * shared visibility property is updated as well.
     *
     * @param   visible     the new visibility state.
     */
    private void changeState(boolean visible) {
        Chair   ch      = ChairProtocol.getChair(this.client);
        // The shared value is read before the local change so the chair writes only when the
        // result differs from it.
        boolean visible2= this.clients.getProperty("calculatorVisible", false);

        visibilityItemStateChanged(visible);
        // The controls are synchronised from the actual visibility, not from the request.
        visible = isVisible();

        // Calling setSelected on the button fires itemStateChanged, which calls back into
        // changeState. The inequality checks stop that re-entry from looping, because the second
        // pass finds the controls already matching.
        if (this.toolMnu.isSelected() != visible) {
            this.toolMnu.setSelected(visible);
        }
        if (this.toolBtn.isSelected() != visible) {
            this.toolBtn.setSelected(visible);
        }

        String tip;
        if (visible) {
            tip = this.i18n.getString(StringsProperties.CALCULATORMODULE_HIDETIP);
        } else {
            tip = this.i18n.getString(StringsProperties.CALCULATORMODULE_SHOWTIP);
        }
        this.toolMnu.setToolTipText(tip);
        this.toolBtn.setToolTipText(tip);

        // Only the chair writes the shared visibility, and only on a real change. This avoids
        // property-change events that would return through propertyChange.
        if (ch.isMe() && (visible != visible2)) {
            this.clients.setProperty("calculatorVisible", visible);
        }
    }


    //********************************************************************
    // Implementation of the PropertyChangeListener interface.
    //********************************************************************


    /**
     * Reacts to changes in the lock state, shared visibility and chair of
     * the calculator.
     *
     * @param   e       the event causing notification.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String property = e.getPropertyName();

        if (!property.equals("calculatorLocked")
            && !property.equals("calculatorVisible")
            && !property.equals("chair"))
        {
            super.propertyChange(e);
        } else {
            // The state is read on the notifying thread and handed to LockedUI as a snapshot. The
            // Swing components are then updated on the event thread.
            boolean locked  = this.clients.getProperty("calculatorLocked", false);
            boolean visible = this.clients.getProperty("calculatorVisible", false);
            Chair   chair   = ChairProtocol.getChair(this.client);

            class LockedUI implements Runnable {
                private boolean locked;
                private boolean visible;
                private boolean chair;

                public LockedUI(boolean isLocked, boolean isVisible, boolean isChair) {
                    this.locked  = isLocked;
                    this.visible = isVisible;
                    this.chair   = isChair;
                }

                public void run() {
                    // While locked, the local view is forced to follow the shared visibility.
                    if (locked && (toolMnu.isSelected() != visible)) {
                        toolMnu.setSelected(visible);
                        changeState(visible);
                    }

                    // The controls stay usable for the chair even when the calculator is locked.
                    toolMnu.setEnabled(!locked || chair);
                    toolBtn.setEnabled(!locked || chair);

                    // The lock menu item is offered only to the chair. It is removed again when
                    // the chair changes.
                    if (this.chair) {
                        app.addInterfaceItem(
                            CalculatorModule.this,
                            1,
                            3,
                            ((CalculatorBean) getBean()).getLockMenuItem());
                    } else {
                        app.removeInterfaceItem(
                            CalculatorModule.this,
                            1,
                            3,
                            ((CalculatorBean) getBean()).getLockMenuItem());
                    }

                    if (this.locked) {
                        toolBtn.setIcon(lock);
                    } else {
                        toolBtn.setIcon(tool);
                    }
                }
            }

            Debug.swingInvokeLater(new LockedUI(locked, visible, chair.isMe()));
        }
    }


    /**
     * Closes the calculator if the menu item is enabled.
     *
     * @return  <code>true</code> if the calculator was closed.
     */
    @Override
    public boolean requestClose() {
        // A disabled menu means the calculator is locked and the local client is not the chair, so
        // closing is refused and false is returned.
        if (this.toolMnu.isEnabled()) {
            visibilityItemStateChanged(false);
            changeState(false);

            return true;
        }

        return false;
    }
}
