/*
 * Shares one presentation state across a conference by storing it in the
 * "presentation.focusedModule" property of this client's group, and mirrors that state into the
 * local layout and user interface. When the chair asks to present or stop, present and
 * presentModule encode the new state into the group property. Property, connection and group
 * events decode the property into pendingState, and runUpdatePendingState then applies it through
 * setState to the PresentationLayoutAPI and refreshes the menus, toolbar buttons and status line
 * in updateUI. configure must run before the event paths can act, and unconfigure detaches them
 * again. The module offers the PresentationModeAPI itself and, through the inner ModuleAPI, to
 * callers that pass objects which are not modules.
 */
package com.dormelio.groupware.presentation.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.PresentableView;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.presentation.PresentationDebug;
import com.dormelio.groupware.presentation.PresentationProtocol;
import com.dormelio.groupware.presentation.PresentationProtocol.PresentationModeState;
import com.dormelio.gui.component.BadgedIcon;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.component.CToolBarToggleButton;
import com.dormelio.gui.DisabledIcon;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringUtils;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import static com.dormelio.groupware.presentation.PresentationProtocol.PRESENTATION_OFF;

/**
 * Provides basic presentation features, making the presentation status of the
 * focused module visible to everybody in the conference. Only the chair is
 * permitted to present.
 */
public class PresentationModule extends ModuleAdapter implements
                                                      ActionListener,
                                                      ConnectionListener,
                                                      ClientGroupListener,
                                                      PresentationModeAPI
{
    public I18n                 i18n                    = I18n.create(this);
    /**
     * Set by configure and cleared by unconfigure; isConfigured reports only whether clients is
     * non-null.
     */
    private Client              client                  = null;
    private ClientList          clients                 = null;
    /**
     * Written only by connectionStatusChanged; it gates showUI in updateUI and the lookup of this
     * client's group in propertyChange.
     */
    private boolean             online                  = false;
    /**
     * Found in configure through Imps.findBest and null when no implementation exists or after
     * unconfigure; most methods then return false or do nothing.
     */
    private PresentationLayoutAPI presentAPI               = null;
    /**
     * Registered on the layout API in configure and removed in unconfigure, so layout-side
     * presentation changes reach this module's own listeners.
     */
    private ChangeListener      presStateListener;
    /**
     * Guards swaps of presentationListeners; the list itself is replaced on each change rather
     * than changed in place.
     */
    private final Object        listenerLock            = new Object();
    private ArrayList           presentationListeners   = null;
    private JCheckBoxMenuItem   showPresentationItem    = null;
    
    private JSeparator          presentSeparator        = null;
    private JMenuItem           presentModuleItem       = null;
    private JMenuItem           stopPresentationItem    = null;
    private BadgedIcon          toolIcon                = null;
    private JToggleButton       presentationTool        = null;
    private JButton             optInTool               = null;
    private JToggleButton       presentationAuxBtn      = null;
    private JPopupMenu          auxMenu                 = null;
    private JMenuItem           auxPresentItem          = null;
    private JMenuItem           auxStopItem             = null;
    private JLabel              statusLabel             = null;
    private Icon                statusIcon              = null;
    private Runnable            runUpdateUI             = null;
    private Component           dialogParent            = null;
    private PresentModuleDialog presentDialog           = null;
    /**
     * The presented module as last applied by setState, or null when nothing is presented;
     * isPresenting is just a null check on it. Volatile because the event listeners clear it
     * directly and the deferred setState sets it.
     */
    private volatile Module     curModule               = null;
    /**
     * The last decoded group property, waiting to be applied; setPresentable also consults it for
     * a module that became presentable late.
     */
    private volatile PresentationModeState pendingState = null;
    /**
     * Applies pendingState as it is at run time, not when it was queued, so several queued runs
     * all apply the latest decoded state.
     */
    private final Runnable      runUpdatePendingState   = new Runnable() {
        public void run() {
            setState(pendingState);
            updateUI();
        }
    };
    
    /**
     * Initializes the capabilities of the module.
     */
    public PresentationModule()
    {
        super("Presentation");
        // The platform menu shortcut mask; each of the three P accelerators below adds different
        // extra modifier bits to it so the keystrokes stay distinct.
        int                     accelMask = Toolkit.getDefaultToolkit().
                                                getMenuShortcutKeyMask();
        
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(1);
        registerTitleAndMnemonic(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_TITLE));
        registerIcon(i18n.getIcon(
                "PresentationModule.presentationIcon"));
        // Refreshes the UI through Debug.swingInvokeLater but notifies this module's own listeners
        // at once, on the thread that reported the change.
        presStateListener = new ChangeListener() {
            public void stateChanged(ChangeEvent ev) {
                Debug.swingInvokeLater(runUpdateUI);
                firePresentationStateListeners();
            }
        };

        presentSeparator = new JSeparator();

        // Toggles presentation engagement for this client; it starts unselected and disabled, and
        // only updateUI enables it once a presentation is running.
        showPresentationItem = new CCheckBoxMenuItem(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_SHOWPRESENTATIONITEM));
        showPresentationItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                1|accelMask));
        showPresentationItem.setToolTipText(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_SHOWPRESENTATIONITEMTIP));
        showPresentationItem.setHorizontalTextPosition(SwingConstants.LEADING);
        showPresentationItem.setSelected(false);
        showPresentationItem.setEnabled(false);
        showPresentationItem.addActionListener(this);
        
        // Hidden until updateUI finds this client online with a layout API and holding the chair.
        presentModuleItem = new CMenuItem(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_PRESENTMODULEITEM));
        presentModuleItem.setToolTipText(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_PRESENTMODULEITEMTIP));
        presentModuleItem.setHorizontalTextPosition(SwingConstants.LEADING);
        presentModuleItem.addActionListener(this);
        presentModuleItem.setVisible(false);
        presentModuleItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                8|accelMask));
        
        // Shown under the same conditions as the present item, but enabled only while a
        // presentation runs.
        stopPresentationItem = new CMenuItem(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_STOPPRESENTATIONITEM));
        stopPresentationItem.setToolTipText(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_STOPPRESENTATIONITEMTIP));
        stopPresentationItem.setHorizontalTextPosition(SwingConstants.LEADING);
        stopPresentationItem.addActionListener(this);
        stopPresentationItem.setVisible(false);
        stopPresentationItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                9|accelMask));
        
        Icon base = i18n.getIcon(
                "PresentationModule.presentationToolIcon");
        // Its badge starts empty; updateUI sets it to the presented module's icon.
        toolIcon = new BadgedIcon(base, null, 1);
        presentationTool = new JToggleButton(toolIcon);
        // Only when the button has no disabled icon of its own is one made from the badged icon.
        if (presentationTool.getDisabledIcon() == null) {
            presentationTool.setDisabledIcon(DisabledIcon.getDisabledIcon(
                                                    toolIcon, presentationTool));
        }
        presentationTool.setPreferredSize(new Dimension(28, 28));
        presentationTool.addActionListener(this);
        presentationTool.setToolTipText(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_PRESENTATIONTOOLTIP));

        // Clicking it engages the running presentation for this client.
        optInTool = new JButton(i18n.getIcon(
                "PresentationModule.optInToolIcon"));
        optInTool.setPreferredSize(new Dimension(28, 28));
        optInTool.addActionListener(this);

        // Its contents are rebuilt by the popup handler each time it is about to show.
        auxMenu = new CPopupMenu();
        auxStopItem = new JMenuItem(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_AUXSTOPITEM));
        auxStopItem.setHorizontalTextPosition(SwingConstants.LEADING);
        auxStopItem.addActionListener(this);
        auxStopItem.setIcon(null);
        auxStopItem.setToolTipText(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_AUXSTOPITEMTIP));
        auxPresentItem = new JMenuItem(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_AUXPRESENTITEM));
        auxPresentItem.addActionListener(this);
        auxPresentItem.setToolTipText(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_AUXPRESENTITEMTIP));
        // Empty and without icon until updateUI finds a presentation running.
        statusLabel = new JLabel("");
        statusLabel.setIcon(null);
        statusIcon = i18n.getIcon(
                "PresentationModule.statusLineIcon");
        // Returning false shows no menu: there is no layout API or this client is not the chair.
        // Otherwise the menu is rebuilt as present item, stop item and, when any module is
        // presentable, a separator and one item per module. Example: with presentable modules A
        // and B while A is presented, stop is enabled with A's icon, the A entry is disabled and
        // the B entry is enabled.
        PopupGestureHandler         popupHandler = new PopupGestureHandler(auxMenu) {
            protected boolean prepareToShow(MouseEvent me) {
                if (presentAPI == null) {
                    return false;
                }
                if (!isPresentationPermitted()) {
                    return false;
                }
                Module                  presented = presentAPI.getPresentedModule();
                Icon                    modIcon = (presented == null ? null
                                                   : presented.getIcon());
                
                // The same popup is reused, so old entries must be cleared or they would pile up
                // on each showing.
                auxMenu.removeAll();
                auxMenu.add(auxPresentItem);
                auxMenu.add(auxStopItem);

                if (presentAPI.isPresenting()) {
                    auxStopItem.setEnabled(true);
                    auxStopItem.setIcon(modIcon);
                } else {
                    auxStopItem.setEnabled(false);
                    auxStopItem.setIcon(null);
                }
                
                Module[]                modList = presentAPI.getPresentable();
                
                // A separator only separates something, so it is added only when at least one
                // module follows.
                if (modList.length > 0) {
                    auxMenu.addSeparator();
                }
                for (int ix = 0; ix < modList.length; ix++) {
                    final Module            m = modList[ix];
                    String                  itemText = i18n.getString(
                                                    StringsProperties.PRESENTATIONMODULE_AUXPRESENTMODULEITEM, 
                                                    new Object[] { m.getTitle() }
                                                );
                    JMenuItem               item = auxMenu.add(itemText);

                    // Compared by identity; the module already presented cannot be chosen again.
                    item.setEnabled(m != presented);
                    item.setToolTipText(i18n.getString(
                                                    StringsProperties.PRESENTATIONMODULE_AUXPRESENTMODULEITEMTIP, 
                                                    new Object[] { m.getTitle() }
                                                ));
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent ev) {
                            // Presents the chosen module without engaging it for this client:
                            // applyToSelf false is remembered for setState.
                            present(m, false);
                        }
                    });
                }
                return true;
            }
        };
        // The mouse handler opens the module menu, while a plain click goes to actionPerformed
        // like the main toolbar toggle.
        presentationAuxBtn = new CToolBarToggleButton(i18n.getIcon(
                                    "PresentationModule.presentationAuxIcon"));
        presentationAuxBtn.addMouseListener(popupHandler);
        presentationAuxBtn.addActionListener(this);
        presentationAuxBtn.setToolTipText(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_PRESENTATIONAUXBTNTIP));

        runUpdateUI = new Runnable() {
            public void run() {
                updateUI();
            }
        };

        // All four menu entries share one slot and are registered in this order.
        registerInterfaceItem(1, 12,
                                presentSeparator);
        registerInterfaceItem(1, 12,
                                showPresentationItem);
        registerInterfaceItem(1, 12,
                                presentModuleItem);
        registerInterfaceItem(1, 12,
                                stopPresentationItem);

        registerInterfaceItem(5, 11, statusLabel);
        // The moduleAPI field is initialized before this constructor body runs, though declared
        // further down, so the second registration never passes null.
        Imps.provideAPI(PresentationModeAPI.class, this);
        Imps.provideAPI(com.dormelio.groupware.imps.module.PresentationModeAPI.class, moduleAPI);
    }
    
    public String toString()
    {
        return (getClass().getName() + " cur=" + curModule + " pending=" +
                pendingState);
    }

    /**
     * Configures the module if there was a choice. There is no choice.
     *
     * @exception ModuleInapplicableException
     *         There's no way to configure the module other than with a pointer
     *         to a current Jinx client.
     */
    public void configure() throws ModuleInapplicableException
    {
        // Always throws: the module has nothing to do without a connected client.
        throw new ModuleInapplicableException(
                "The "
                    + getClass().getName()
                    + " module is irrelevant outside of a conference.");
    }

    /**
     * theClient must be non-null, since its client list is read at once. After this call the chair
     * and group-property changes reach propertyChange and the connection and group events reach
     * their listeners.
     */
    public void configure(Client theClient, Frame top)
    {
        client = theClient;
        clients = client.getClientList();
        clients.addPropertyChangeListener("chair", this);
        clients.addGroupPropertyChangeListener(
                "presentation.focusedModule", this);
        client.addConnectionListener(this);
        client.addClientGroupListener(this);
        dialogParent = top;
        // May be null; the module then stays unavailable and updateUI keeps its interface hidden.
        presentAPI = (PresentationLayoutAPI)
            Imps.findBest(PresentationLayoutAPI.class);
        if (presentAPI != null) {
            presentAPI.setPresentationIcon(getIcon());
            presentAPI.addPresentationStateListener(presStateListener);
        }
    }
    
    /**
     * Undoes configure in reverse order; it dereferences client and clients, so configure must
     * have run first.
     */
    public void unconfigure()
    {
        if (presentAPI != null) {
            presentAPI.removePresentationStateListener(presStateListener);
            presentAPI = null;
        }
        client.removeClientGroupListener(this);
        client.removeConnectionListener(this);
        clients.removeGroupPropertyChangeListener(
                "presentation.focusedModule", this);
        clients.removePropertyChangeListener("chair", this);
        clients = null;
        client = null;
    }

    public boolean isConfigured()
    {
        return clients != null;
    }
    
    protected void installHook()
    {
        super.installHook();
        // Lets application property changes reach propertyChange, which refreshes the UI for
        // "layoutController" among others.
        app.addPropertyChangeListener(this);
    }
    
    protected void uninstallHook()
    {
        // Removed before the superclass hook runs, the reverse of installHook.
        app.removePropertyChangeListener(this);
        super.uninstallHook();
    }
    
    /**
     * Derives every control's state from a few flags: showUI means online with a layout API,
     * presentable means at least one module can be presented, presenting means curModule is set,
     * and engaged means this client is engaged in it. The chair-only controls also need
     * isPermitted. Example: a non-chair client online while module M is shown sees the status line
     * and opt-in tool, while the present and stop items stay hidden.
     */
    public void updateUI()
    {
        ModularApp              app = getApplication();
        LayoutAPI               layoutAPI = (LayoutAPI)
                                    Imps.findBest(LayoutAPI.class);
        boolean                 isPermitted = isPresentationPermitted();
        boolean                 showUI = (presentAPI != null) && online;
        boolean                 presentable = ((presentAPI != null) &&
                                    (presentAPI.getPresentable().length > 0));
        boolean                 presenting = isPresenting();
        boolean                 engaged = isPresentationEngaged();
        Icon                    modIcon = (curModule == null ? null
                                : curModule.getIcon());
        String                  modName = (curModule == null ? ""
                                : curModule.getTitle());
        boolean                 modVisible = (curModule == null ? false
                                : curModule.isContentVisible());
        
        // Check whether the current layout actually shows the content of
        // a visible module.
        boolean                 hasContent = true;
        // hasContent turns false only when a visible module sits in a layout that the layout API
        // says shows no content.
        if (modVisible && (layoutAPI != null)) {
            String                  curLayout = layoutAPI.getCurrentLayout();
            if (!layoutAPI.isContentShown(curLayout)) {
                hasContent = false;
            }
        }
        
        // Enabled while presenting so a click can stop, or when something is presentable so a
        // click can start.
        presentationTool.setEnabled(presenting || presentable);
        presentationTool.setSelected(presenting);
        presentationAuxBtn.setEnabled(presenting || presentable);
        presentationAuxBtn.setSelected(presenting);
        // While presenting, the tooltips and the status line name the presented module; otherwise
        // they fall back to the plain texts and an empty status line.
        if (presenting) {
            presentationTool.setToolTipText(
                    i18n.getString(
                            StringsProperties.PRESENTATIONMODULE_PRESENTATIONTOOLONTIP, 
                            new Object[] { modName }));
            presentationAuxBtn.setToolTipText(
                i18n.getString(
                        StringsProperties.PRESENTATIONMODULE_PRESENTATIONAUXBTNONTIP, 
                        new Object[] { modName }));
            optInTool.setToolTipText(
                    i18n.getString(
                            StringsProperties.PRESENTATIONMODULE_OPTINTOOLTIP, 
                            new Object[] { modName }));
            statusLabel.setText(
                    i18n.getString(
                            StringsProperties.PRESENTATIONMODULE_STATUSLINETEXT, 
                            new Object[] { modName }));
            statusLabel.setIcon(statusIcon);
        } else {
            presentationTool.setToolTipText(
                    i18n.getString(
                            StringsProperties.PRESENTATIONMODULE_PRESENTATIONTOOLTIP));
            presentationAuxBtn.setToolTipText(
                    i18n.getString(
                            StringsProperties.PRESENTATIONMODULE_PRESENTATIONAUXBTNTIP));
            optInTool.setToolTipText("");
            statusLabel.setText("");
            statusLabel.setIcon(null);   
        }
        
        // Compared by identity, so an icon object replaced by an equal one still triggers a
        // repaint.
        if (toolIcon.getBadge() != modIcon) {
            toolIcon.setBadge(modIcon);
            // Only repaint when the badge actually changed.
            presentationTool.repaint();
        }
        // Example: online, presenting, module visible but its layout hiding content, and not
        // engaged gives false; once engaged it is true whatever the layout shows.
        optInTool.setEnabled(showUI && presenting && (modVisible && hasContent || engaged));

        showPresentationItem.setEnabled(showUI && presenting && (modVisible && hasContent || engaged));
        // The check mark shows engagement only while a presentation is running.
        showPresentationItem.setSelected(presenting && engaged);
        showPresentationItem.setIcon(modIcon);
        showPresentationItem.setVisible(showUI);
        
        // The chair can start a presentation only when none is running; non-chair clients never
        // see this item.
        presentModuleItem.setEnabled(showUI && isPermitted && !presenting);
        presentModuleItem.setVisible(showUI && isPermitted);
        
        auxPresentItem.setEnabled(showUI && isPermitted && !presenting);
        
        stopPresentationItem.setIcon(modIcon);
        stopPresentationItem.setEnabled(showUI && isPermitted && presenting);
        stopPresentationItem.setVisible(showUI && isPermitted);
        auxStopItem.setIcon(modIcon);
        auxStopItem.setEnabled(showUI && isPermitted && presenting);

        presentSeparator.setVisible(showUI);
        
        if (app != null) {
            // Toolbar visibility needs the application, so without one the buttons are left as
            // they are. The opt-in tool's visibility skips the hasContent test, so it can be shown
            // yet disabled.
            setItemVisible(app, 2, 2,
                    presentationTool, showUI && isPermitted);
            setItemVisible(app, 2, 2,
                    optInTool, showUI && presenting && (modVisible || engaged));
            setItemVisible(app, 6, 2,
                    presentationAuxBtn, showUI && isPermitted);
        }
        // Going offline closes any open present dialog.
        if (!online) {
            hideDialog();
        }
    }

    /**
     * Removes a component from the UI if it is there, so as to avoid an
     * exception from the {@link ModularApp}, and then adds it if appropriate.
     */
    private void setItemVisible(ModularApp app, int which, int where,
                                Component cmp, boolean vis) {
        // When the item is already visible and should stay so, it is removed first and then added
        // again. Example: wasVis true and vis true gives calls with false then true; in every
        // other case only one call with vis is made.
        boolean         wasVis = app.isInterfaceItemVisible(this, cmp);

        if (wasVis && vis) {
            app.setInterfaceItemVisible(this, which, where, cmp, false);
        }

        app.setInterfaceItemVisible(this, which, where, cmp, vis);
    }
    
    /**
     * Does nothing without a layout API, while a presentation runs, when this client is not the
     * chair, or while a dialog is already showing; otherwise a new dialog is built each time. A
     * null parent comes from the auxiliary toolbar paths.
     */
    private void showDialog(Component parent)
    {
        if (presentAPI == null) {
            return;
        }
        if (presentAPI.isPresenting()) {
            return;
        }
        if (!isPresentationPermitted()) {
            return;
        }
        if ((presentDialog != null) && presentDialog.isVisible()) {
            return;
        }
        
        presentDialog = new PresentModuleDialog(parent, this,
                                                presentAPI);
        presentDialog.pack();
        presentDialog.setPresentationImpl(presentAPI);
        presentDialog.setVisible(true);
    }
    
    void hideDialog() {
        // The field is read into a local and cleared before hiding, so a call made while hiding
        // finds null and returns; a hidden dialog is still disposed.
        final PresentModuleDialog   dlog = presentDialog;
        
        if (dlog == null) {
            return;
        }
        presentDialog = null;
        if (dlog.isVisible()) {
            dlog.setVisible(false);
        }
        dlog.dispose();
    }

    /**
     * These three remember the chair's last own present request so setState can honour its
     * applyToSelf choice when that state comes back through the group property.
     */
    private long                requestedTime = 0;
    private String              requestedName = null;
    private boolean             requestOptIn = false;

    /**
     * A null state or PRESENTATION_OFF clears the presented module. A named state presents that
     * module unless it already is presented. Example: the chair asked for X with applyToSelf false
     * three seconds ago, so optIn is false, X is set with true and nothing is scheduled. Any other
     * client receiving X has no matching request, so optIn is true, X is set with false and, if
     * not engaged, engagement is scheduled on the timer.
     */
    private void setState(PresentationModeState state)
    {
        if (PresentationDebug.MODE.show()) {
            Debug.message(this, "setState", "pendingState=" + pendingState);
        }
        if (state == null) {
            // Without a layout API there is nothing to clear, so only curModule is reset.
            if (presentAPI != null) {
                presentAPI.setPresentedModule(null, false);
                curModule = presentAPI.getPresentedModule();
            } else {
                curModule = null;
            }
        } else {
            if (presentAPI != null) {
                try {
                    if (PRESENTATION_OFF.equals(state)) {
                        presentAPI.setPresentedModule(null, false);
                    } else {
                        String          modName = state.getModuleName();
                        Module          curMod = presentAPI.getPresentedModule();
                        
                        // Returning here skips the curModule refresh and the listener
                        // notification, since nothing changed.
                        if ((curMod != null) && 
                                curMod.getModuleName().equals(modName)) {
                            return;
                        }
                        boolean         optIn = true;
                        // Elapsed milliseconds since the last own request; with no request yet
                        // requestedTime is 0 and requestedName null, so nothing matches.
                        long            dt = System.currentTimeMillis() - requestedTime;
                        // Our own request is only matched if it is
                        // acknowledged within 15 seconds.
                        if ((requestedName != null) && (dt < 15000) &&
                                requestedName.equals(modName)) {
                            // A matched request is consumed, so a later identical state from
                            // elsewhere is treated as foreign.
                            optIn = requestOptIn;
                            requestedName = null;
                            requestedTime = 0;
                        }
                        presentAPI.setPresentedModule(modName, !optIn);
                        if (optIn && !presentAPI.isPresentationEngaged()) {
                            // Give the UI *some* time to breathe.
                            final Runnable          optAction = new Runnable() {
                                public void run() {
                                    presentAPI.setPresentationEngaged(true);
                                }
                            };
                            // Engagement runs from the timer rather than inline, after the layout
                            // has switched modules.
                            LightweightTimer        timer = new LightweightTimer(
                                                                    (byte) 2,
                                                                    optAction);
                            timer.scheduleIn(1000);
                        }
                    }
                } catch (Throwable t) {
                    // Failures are logged only; curModule is still read back from the API below.
                    Debug.exception(this, "setState", t, true,
                                    "Failed to present: " + state);
                }
                // Taken from the layout API rather than the state, so it reflects what is actually
                // presented, which may be null if presenting failed.
                curModule = presentAPI.getPresentedModule();
            }
        }
        firePresentationStateListeners();
    }
    
    // --------------------------------------------------------------------- //
    // - PropertyChangeListener interface                                    //
    // --------------------------------------------------------------------- //
    
    public void propertyChange(PropertyChangeEvent e)
    {
        // Handles three properties: the group presentation property is decoded and applied, while
        // "chair" and "layoutController" only refresh the UI.
        String              prop = e.getPropertyName();

        if (prop.equals("presentation.focusedModule")) {
            // When offline or unconfigured myGroup stays null, and since a PropertyChangeEvent
            // always has a source, every such event is then dropped.
            ClientGroup             myGroup = null;
            if (online && (clients != null)) {
                // For the group ID -32767, group 0 stands in for this client's group. While group
                // 0 is being created (a connection's or a playback's start) it is not in the list
                // yet, and this change is its own.
                if (clients.getMyGroupID() == -32767) {
                    try {
                        // The client list signals an unknown group by throwing
                        // IllegalArgumentException, which the catch below handles.
                        myGroup = clients.getClientGroup((short) 0);
                    } catch (IllegalArgumentException created) {
                        // Falls back to the event's own source when that source is group 0, the
                        // group being created.
                        if ((e.getSource() instanceof ClientGroup)
                                && (((ClientGroup) e.getSource()).getGroupID() == 0)) {
                            myGroup = (ClientGroup) e.getSource();
                        }
                    }
                } else {
                    myGroup = clients.getMyGroup();
                }
            }
            
            // We're only interested in changes to our own group.
            if (e.getSource() != myGroup) {
                return;
            }
            Object                  val = e.getNewValue();
            try {
                // On a decode failure the previous pendingState is kept and nothing is scheduled.
                pendingState = PresentationModeState.decode(val);
            } catch (Throwable t) {
                Debug.exception(this, "propertyChange", t, true,
                                "Failed to decode '" + prop + "' property: " +
                                (val == null ? "N/A" : val.getClass().getName()) +
                                " " + StringUtils.getStringValue(val));
                return;
            }
            if (PresentationDebug.MODE.show()) {
                Debug.message(this, "propertyChange",
                        prop + ": pendingState=" + pendingState);
            }
            
            // Cleared at once so isPresenting reports false before the deferred setState runs.
            if ((pendingState == null) || PRESENTATION_OFF.equals(pendingState)) {
                curModule = null;
            }
            Debug.swingInvokeLater(runUpdatePendingState);
            return;
        }
        if (prop.equals("chair")
                || prop
                        .equals("layoutController")) {
            Debug.swingInvokeLater(runUpdateUI);
            return;
        }
    }
    
    // --------------------------------------------------------------------- //
    // - ConnectionListener interface                                        //
    // --------------------------------------------------------------------- //
    
    public void connectionStatusChanged(ConnectionEvent ev) throws JinxConnectionException
    {
        // Action code 2 is taken as connected; every other action counts as offline.
        boolean                 connected = (ev.getAction() == 2);
        Object                  val = null;

        // Set before decoding, so the UI refresh queued below already sees the new connection
        // status.
        online = connected;
        // Connected: group 0's property is read, and a missing value (or a group not known yet,
        // which the client list reports by throwing) means PRESENTATION_OFF. Disconnected: val
        // stays null and is decoded as is.
        if (connected) {
            ClientGroup                 group = null;
            try {
                // An unknown group 0 throws; the empty catch leaves group null so the state falls
                // back to PRESENTATION_OFF.
                group = clients.getClientGroup((short) 0);
            } catch (IllegalArgumentException unknownGroup) {
            }
            if (group != null) {
                val = group.getProperty("presentation.focusedModule");
            }
            if (val == null) {
                val = PRESENTATION_OFF;
            }
        }
        // When disconnected val stays null and is decoded as is; the check after handles a null or
        // off result alike.
        try {
            pendingState = PresentationModeState.decode(val);
        } catch (Throwable t) {
            Debug.exception(this, "connectionStatusChanged", t, true,
                    "Failed to decode '"
                            + "presentation.focusedModule"
                            + "' property: "
                            + (val == null ? "N/A" : val.getClass().getName())
                            + " " + StringUtils.getStringValue(val));
            return;
        }
        if ((pendingState == null) || PRESENTATION_OFF.equals(pendingState)) {
            if (PresentationDebug.MODE.show()) {
                Debug.message(this, "connectionStatusChanged",
                              "pendingState=" + pendingState);
            }
            curModule = null;
        }
        // Queued even when offline, so setState clears the layout and updateUI hides the dialog.
        Debug.swingInvokeLater(runUpdatePendingState);
    }
    
    // --------------------------------------------------------------------- //
    // - ClientGroupListener interface                                       //
    // --------------------------------------------------------------------- //
    
    public void clientGroupCreated(ClientGroupEvent e)
    {
    }

    /**
     * Group creation, deletion and renaming carry no presentation change; only clientGroupChanged
     * acts.
     */
    public void clientGroupDeleted(ClientGroupEvent e)
    {
    }

    public void clientGroupRenamed(ClientGroupEvent e)
    {
    }

    public void clientGroupChanged(ClientGroupEvent e)
    {
        // Some properties get sent as a group-client pair. If there
        // is a client associated with this event, but it isn't *us*,
        // then we don't care about it.
        ClientInfo              ci = e.getClient();
        // Events tied to another client are dropped. Events with this client are handled for
        // whichever group the event carries; events with no client only for this client's group.
        if ((ci != null) && !ci.isMe()) {
            return;
        }
        ClientGroup             group;
        Object                  val = null;

        // Example: with my group ID 3, a client-less event for group 5 is dropped; with my group
        // ID -32767, only group 0 passes.
        group = e.getGroup();
        if ((ci == null) && (group != null) && (clients != null)
                && (group.getGroupID() != ((clients.getMyGroupID() == -32767)
                                           ? 0 : clients.getMyGroupID()))) {
            return;
        }
        if (group != null) {
            val = group.getProperty("presentation.focusedModule");
        }
        try {
            // A missing property means PRESENTATION_OFF directly, without passing null to decode.
            if (val == null) {
                pendingState = PRESENTATION_OFF;
            } else {
                pendingState = PresentationModeState.decode(val);
            }
        } catch (Throwable t) {
            Debug.exception(this, "clientGroupChanged", t, true,
                    "Failed to decode '"
                            + "presentation.focusedModule"
                            + "' property: "
                            + (val == null ? "N/A" : val.getClass().getName())
                            + " " + StringUtils.getStringValue(val));
            return;
        }
        if ((pendingState == null) || PRESENTATION_OFF.equals(pendingState)) {
            if (PresentationDebug.MODE.show()) {
                Debug.message(this, "clientGroupChanged",
                              "pendingState=" + pendingState);
            }
            curModule = null;
        }
        Debug.swingInvokeLater(runUpdatePendingState);
    }
    
    // --------------------------------------------------------------------- //
    // - ActionListener interface                                            //
    // --------------------------------------------------------------------- //
    
    public void actionPerformed(ActionEvent ev)
    {
        // Dispatches by source component; every control built in the constructor with this as
        // listener is handled here.
        Object                  src = ev.getSource();

        if (src == showPresentationItem) {
            boolean                 optIn = showPresentationItem.isSelected();

            if (presentAPI != null) {
                // Engages only when the box is checked and a presentation runs; unchecking
                // disengages.
                presentAPI.setPresentationEngaged(optIn && presentAPI.isPresenting());
            }
        } else if ((src == stopPresentationItem) || (src == auxStopItem)) {
            // Both stop entries write PRESENTATION_OFF through present(null, false).
            present(null, false);
        } else if (src == presentModuleItem) {
            showDialog(dialogParent);
        } else if (src == auxPresentItem) {
            // The auxiliary menu's dialog gets no parent, unlike the main menu's, which uses the
            // configured frame.
            showDialog(null);
        } else if (src == optInTool) {
            presentAPI.setPresentationEngaged(true);
        } else if ((src == presentationTool) || (src == presentationAuxBtn)) {
            // The click has already flipped the toggle, so its selection is reset to the real
            // state; updateUI sets it when the group state changes. A running presentation is
            // stopped, otherwise the chair gets the present dialog.
            boolean             presenting = isPresenting();
            ((AbstractButton)src).setSelected(presenting);
            if (presenting) {
                present(null, false);
            } else {
                if (isPresentationPermitted()) {
                    showDialog((src == presentationAuxBtn ? null :
                                dialogParent));
                }
            }
        }
    }
    
    // --------------------------------------------------------------------- //
    // - PresentationModeAPI interface                                       //
    // --------------------------------------------------------------------- //
    
    public String getProvider()
    {
        return i18n.getString(
                StringsProperties.PRESENTATIONMODULE_PRESENTATIONMODEAPI_PROVIDERPRESETATIONMODULE);
    }
    
    public byte getTier()
    {
        // Reports the full tier to Imps.
        return IMPS_TIER_FULL;
    }

    public boolean isAvailable()
    {
        return presentAPI != null;
    }

    public boolean isPresentationPermitted()
    {
        // True only when a chair is known for the configured client and that chair is this client;
        // unconfigured gives false.
        Chair                   chair = (client == null ? null : ChairProtocol.getChair(client));
        if (chair == null) {
            return false;
        }
        return chair.isMe();
    }

    public boolean isPresentable(Module mod)
    {
        if (presentAPI == null) {
            return false;
        }
        return presentAPI.isPresentable(mod);
    }

    /**
     * When the chair withdraws the module now presented, the presentation is first stopped for the
     * whole group by writing PRESENTATION_OFF, then the module is withdrawn.
     */
    public void setPresentable(Module mod, boolean pres)
    {
        // Read once: modules are detached two at a time, so unconfigure may clear the field
        // while another module's detach withdraws it here.
        PresentationLayoutAPI api = presentAPI;
        if (api != null) {
            if (!pres && isPresentationPermitted() &&   (mod == api.getPresentedModule())) {
                presentModule(null);
            }
            api.setPresentable(mod, pres);
            // A module the session presented before it was presentable here (a share that this
            // client views only after joining) is presented once it is.
            if (pres && (curModule == null) && (pendingState != null)
                    && mod.getModuleName().equals(pendingState.getModuleName())) {
                Debug.swingInvokeLater(runUpdatePendingState);
            }
        }
    }

    public boolean isPresenting()
    {
        return curModule != null;
    }

    /**
     * A null module stops the presentation; a non-null one starts it, but not while another runs.
     * Both require a layout API and the chair. A module that is not presentable or fails
     * preparation is refused, the latter with an asynchronous message carrying the reason. True
     * means the group property was written, not that the layout changed; curModule follows only
     * when the echoed state is applied.
     */
    public boolean present(Module mod, boolean applyToSelf)
    {
        String                  modName = null;

        if (presentAPI == null) {
            return false;
        }
        // Stopping is allowed while presenting; starting a second presentation is not.
        if ((mod != null) && presentAPI.isPresenting()) {
            return false;
        }

        if (!isPresentationPermitted()) {
            return false;
        }
        
        if (mod != null) {
            // Filled by prepareToPresent with the reason shown when preparation fails.
            StringBuffer            reason = new StringBuffer();

            modName = mod.getModuleName();
            if (!presentAPI.isPresentable(mod)) {
                return false;
            }
            if (!presentAPI.prepareToPresent(mod, reason)) {
                ModalDialog.showMessageDialogAsync(
                        30,
                        getApplication().getMainContainer(),
                        i18n.getString(
                                StringsProperties.PRESENTATIONMODULE_PREPFAILEDMSG, 
                                new Object[] { mod.getTitle(), reason }),
                        i18n.getString(StringsProperties.PRESENTATIONMODULE_PREPFAILEDTITLE),
                        0);
                return false;
            }
            // Recorded before the property is written, so setState can match the returning state
            // within its 15 second window.
            requestedName = modName;
            requestedTime = System.currentTimeMillis();
            requestOptIn = applyToSelf;
        }

        return presentModule(modName);
    }

    public Module getPresentedModule()
    {
        return curModule;
    }
    
    public boolean isPresentationEngaged()
    {
        // Not presenting always means not engaged, whatever the layout API reports.
        if (!isPresenting()) {
            return false;
        }
        if (presentAPI == null) {
            return false;
        }
        return presentAPI.isPresentationEngaged();
    }

    /**
     * Null and already present listeners (by equals) are ignored. The list is replaced, never
     * changed, so an iteration already running keeps its snapshot. Example: [a] plus b gives a new
     * [a, b], while a firing over [a] continues unaffected.
     */
    public void addPresentationStateListener(ChangeListener l)
    {
        if (l == null) {
            return;
        }
        synchronized (listenerLock) {
            if (presentationListeners == null) {
                ArrayList                   copy = new ArrayList();

                copy.add(l);
                presentationListeners = copy;
            } else {
                if (!presentationListeners.contains(l)) {
                    ArrayList                   copy = new ArrayList(
                                                    presentationListeners.size() + 1);

                    copy.addAll(presentationListeners);
                    copy.add(l);
                    presentationListeners = copy;
                }
            }
        }
    }

    /**
     * Copies the list without the listener and swaps it in; an absent listener leaves the list
     * untouched.
     */
    public void removePresentationStateListener(ChangeListener l)
    {
        if (l == null) {
            return;
        }
        synchronized (listenerLock) {
            if ((presentationListeners != null) && presentationListeners.contains(l)) {
                ArrayList                   copy = new ArrayList(
                                                    presentationListeners);

                copy.remove(l);
                presentationListeners = copy;
            }
        }
    }
    
    PresentationLayoutAPI getPresentationLayoutApi() {
        return presentAPI;
    }

    // --------------------------------------------------------------------- //
    // - The newer modules' PresentationModeAPI                              //
    // --------------------------------------------------------------------- //

    private final ModuleAPI     moduleAPI               = new ModuleAPI();

    /**
     * This module's presentation as the newer modules (application sharing, web, chat,
     * multimedia) ask for it: they give and get back their own objects. One that is not a
     * {@link Module} is presented as a {@link PresentableView} holding it, named as it publishes
     * itself ({@link ModulePublisherInfo#getNameOfModule()}, the same at every client), and a
     * presented view gives back the module that holds it.
     */
    private class ModuleAPI implements com.dormelio.groupware.imps.module.PresentationModeAPI
    {
        /**
         * Maps each foreign object to one PresentableView, so repeated calls give the same view
         * and identity comparisons such as the presented-module check in setPresentable hold.
         */
        private final HashMap   views = new HashMap();

        /**
         * Null and modules pass through; any other object is cast to ModulePublisherInfo, which
         * throws ClassCastException for other types.
         */
        private Module asModule(Object mod)
        {
            if ((mod == null) || (mod instanceof Module)) {
                return (Module) mod;
            }
            // Locked so two threads asking for the same object get one shared view.
            synchronized (views) {
                Module              view = (Module) views.get(mod);

                if (view == null) {
                    ModulePublisherInfo     info = (ModulePublisherInfo) mod;

                    view = new PresentableView(mod, info.getNameOfModule(),
                            info.getDisplayNameOfModule(), info.getModuleIcon());
                    views.put(mod, view);
                }
                return view;
            }
        }

        public String getProvider() { return PresentationModule.this.getProvider(); }
        public byte getTier() { return PresentationModule.this.getTier(); }
        public boolean isAvailable() { return PresentationModule.this.isAvailable(); }
        public boolean isPresentationPermitted() { return PresentationModule.this.isPresentationPermitted(); }
        public boolean isPresentable(Object mod) { return PresentationModule.this.isPresentable(asModule(mod)); }
        public void setPresentable(Object mod, boolean pres) { PresentationModule.this.setPresentable(asModule(mod), pres); }
        public boolean isPresenting() { return PresentationModule.this.isPresenting(); }
        public boolean present(Object mod, boolean applyToSelf) { return PresentationModule.this.present(asModule(mod), applyToSelf); }
        public boolean isPresentationEngaged() { return PresentationModule.this.isPresentationEngaged(); }

        public Object getPresentedModule()
        {
            // Read once from the volatile field, then a view is unwrapped to its owner so callers
            // get back their own object.
            Module                  mod = curModule;

            return (mod instanceof PresentableView) ? ((PresentableView) mod).getOwner() : mod;
        }

        public void addPresentationStateListener(ChangeListener l)
        {
            // Wrapped so the listener sees moduleAPI as the source; equality of wrappers lets the
            // remove call below find this wrapper.
            PresentationModule.this.addPresentationStateListener(l == null ? null : new ModuleAPIListener(l));
        }

        public void removePresentationStateListener(ChangeListener l)
        {
            // A new wrapper equals the earlier one when it holds the same listener object, so
            // contains and remove find it.
            PresentationModule.this.removePresentationStateListener(l == null ? null : new ModuleAPIListener(l));
        }
    }

    /**
     * A listener of the newer API, told of a change with that API as the event's source.
     */
    private class ModuleAPIListener implements ChangeListener
    {
        private final ChangeListener    l;

        ModuleAPIListener(ChangeListener l) { this.l = l; }

        /**
         * Passes moduleAPI as the source, so listeners of the newer API see the object they
         * registered with.
         */
        public void stateChanged(ChangeEvent ev) { l.stateChanged(new ChangeEvent(moduleAPI)); }

        /**
         * Compares the wrapped listeners by identity; hashCode delegates to the wrapped listener
         * to stay consistent with it.
         */
        public boolean equals(Object o) { return (o instanceof ModuleAPIListener) && (((ModuleAPIListener) o).l == l); }

        public int hashCode() { return l.hashCode(); }
    }
    
    /**
     * Takes an iterator over the current list under the lock and runs listeners outside it, which
     * works because the lists are never changed once published. One event is shared and made only
     * when a non-null listener exists; a listener that throws is logged and the rest still run.
     */
    protected void firePresentationStateListeners()
    {
        Iterator                    it = null;

        synchronized (listenerLock) {
            if (presentationListeners != null) {
                it = presentationListeners.iterator();
            }
        }
        ChangeEvent                 ev = null;
        
        if (it == null) {
            return;
        }
        while (it.hasNext()) {
            try {
                ChangeListener              l = (ChangeListener)it.next();

                if (l == null) {
                    continue;
                }
                if (ev == null) {
                    ev = new ChangeEvent(this);
                }
                l.stateChanged(ev);
            } catch (Throwable t) {
                Debug.exception(this, "firePresentationStateListeners", t, true);
            }
        }
    }
    
    /**
     * Encodes the state into this client's group property: null means PRESENTATION_OFF, a name
     * means that module. False when unconfigured or the group is unknown; curModule is not changed
     * here but only once the listeners decode the changed property.
     */
    private boolean presentModule(String modName)
    {
        ClientGroup             grp = null;
        PresentationModeState   newState = null;
        if (client == null) {
            return false;
        }
        if (clients == null) {
            return false;
        }

        // Looked up by the client's own group ID; a null result ends the request without writing.
        grp = clients.getClientGroup(client.getGroupID());
        if (grp == null) {
            return false;
        }

        if (modName == null) {
            newState = PresentationProtocol.PRESENTATION_OFF;
        } else {
            newState = new PresentationModeState(modName);
        }
        if (PresentationDebug.MODE.show()) {
            Debug.message(this, "presentModule",
                          "presenting " + modName +
                          " prop={" + newState + "}");
        }
        grp.setProperty("presentation.focusedModule",
                        newState.encode());
        return true;
    }
    
    /**
     * The two command classes this module provides.
     */
    public Class[] getCommandClasses()
    {
        return new Class[] { 
            PresentCmd.class,
            StopPresentingCmd.class
        };
    }
    
    /**
     * Both fields are dereferenced, so this works only while configured.
     */
    ClientGroup getClientGroup() { return clients.getClientGroup(client.getGroupID()); }
    Client getClient() { return client; }
    ClientList getClientList() { return clients; }
}
