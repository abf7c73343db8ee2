package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.PropertyStore;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

public class PollingModule
 extends ModuleAdapter
 implements PropertyChangeListener, ItemListener, ActionListener
{
    /** <code>I18n</code> resource reference */
    private I18n i18n = new I18n(this);

    /** The window on which this module's data is displayed */
    private Frame appFrame = null;

    /** Icon for the show toggle button */
    private ImageIcon showIcon = null;

    /** Toggle button: Agree with chair */
    JToggleButton yesButton = null;

    /** Toggle button: Disagree with chair */
    JToggleButton noButton  = null;

    /** Toggle button: Vote A */
    JToggleButton aButton = null;

    /** Toggle button: Vote B */
    JToggleButton bButton = null;

    /** Toggle button: Vote C */
    JToggleButton cButton = null;

    /** Toggle button: Vote D */
    JToggleButton dButton = null;

    /** Toggle button: Vote E */
    JToggleButton eButton = null;

    /** Toggle button: Slower */
    JToggleButton slowerButton = null;

    /** Toggle button: Faster */
    JToggleButton fasterButton = null;

    /** Toggle button: Show polling answers to all */
    JToggleButton showButton = null;

    /** Radio button: No polling */
    JRadioButtonMenuItem noneMenu = null;

    /** Radio button: Yes/No polling */
    JRadioButtonMenuItem yesNoMenu = null;

    /** Radio button: A to C polling */
    JRadioButtonMenuItem aToCMenu = null;

    /** Radio button: A to D polling */
    JRadioButtonMenuItem aToDMenu = null;

    /** Radio button: A to E polling */
    JRadioButtonMenuItem aToEMenu = null;

    /** Radio button: Pace polling */
    JRadioButtonMenuItem paceMenu = null;

    /** Menu item: Show polling summary dialog */
    private JMenuItem showSummary = null;

    /** The polling column */
    private PollInfoColumn column = null;

    /** Button group for the polling menu items (to get radio behavior) */
    private ButtonGroup menuGrp = new ButtonGroup();

    /** The client instance */
    private Client client = null;

    /** The conference's client list */
    ClientList clients = null;

    /** Guards against handling state change events as user activation */
    volatile boolean recursive = false;

    /**
     * Container for polling toggle buttons, used for making the radio
     * selection logic easier.
     */
    private ArrayList choices = new ArrayList();

    /** The polling summary dialog */
    private SummaryDialog stats = null;

    /** The icon to use for the header of the polling column for Yes/No mode */
    private ImageIcon hdrYesNo = i18n.getIcon("PollingModule.yesNoHeaderIcon");

    /** The icon to use for the header of the polling column for A to C mode */
    private ImageIcon hdrAtoC = i18n.getIcon("PollingModule.aToCHeaderIcon");

    /** The icon to use for the header of the polling column for A to D mode */
    private ImageIcon hdrAtoD = i18n.getIcon("PollingModule.aToDHeaderIcon");

    /** The icon to use for the header of the polling column for A to E mode */
    private ImageIcon hdrAtoE = i18n.getIcon("PollingModule.aToEHeaderIcon");

    /** The icon to use for the header of the polling column for Pace mode */
    private ImageIcon hdrSpeed = i18n.getIcon("PollingModule.speedHeaderIcon");

    /*************************************************************************/

    /**
     * Creates a new <code>PollingModule</code> instance.
     */
    public PollingModule()
    {
        super("Polling");

        VersionManager.getInstance().registerComponent(this);

        showIcon = i18n.getIcon("PollingModule.showIcon");

        showButton = new JToggleButton(showIcon);
        showButton.setToolTipText(i18n.getString("PollingModule.showTip"));
        showButton.setPreferredSize(new Dimension(28, 28));
        showButton.addItemListener(this);

        // These command characters must match the cases in the pollingValue switch in
        // propertyChange.
        yesButton = makeChoiceBtn("yes", 'y');
        noButton  = makeChoiceBtn("no",  'n');
        aButton   = makeChoiceBtn("a",   'a');
        bButton   = makeChoiceBtn("b",   'b');
        cButton   = makeChoiceBtn("c",   'c');
        dButton   = makeChoiceBtn("d",   'd');
        eButton   = makeChoiceBtn("e",   'e');
        slowerButton = makeChoiceBtn("slower", '<');
        fasterButton = makeChoiceBtn("faster", '>');

        // Mode numbers 0 to 5 must match the pollingMode cases in propertyChange and updateUI.
        // Only noneMenu starts selected.
        noneMenu  = makeModeSel("PollingModule.noneMenu", (short)0, true);
        yesNoMenu = makeModeSel("PollingModule.yesNoMenu", (short)1, false);
        aToCMenu  = makeModeSel("PollingModule.aToCMenu", (short)2, false);
        aToDMenu  = makeModeSel("PollingModule.aToDMenu", (short)3, false);
        aToEMenu  = makeModeSel("PollingModule.aToEMenu", (short)4, false);
        paceMenu  = makeModeSel("PollingModule.paceMenu", (short)5, false);

        showSummary = new JMenuItem(i18n.getString("PollingModule.showSummary"));
        showSummary.addActionListener(this);

        registerModuleType(1);
    }

    /*************************************************************************/

    /**
     * Creates a polling choice toggle button.
     *
     * @param       baseName        resource name prefix
     * @param       cmd             the button's action command
     *
     * @return      the created button
     */
    private JToggleButton makeChoiceBtn(String baseName, char cmd)
    {
        // Resources are named from the prefix; for example, "yes" reads "PollingModule.yesIcon"
        // and "PollingModule.yesTip".
        ImageIcon icon = i18n.getIcon(
            "PollingModule." + baseName + "Icon");

        JToggleButton btn = new JToggleButton(icon);

        btn.setToolTipText(i18n.getString
            ("PollingModule." + baseName + "Tip"));

        // The one-character command is the pollingValue sent for this choice.
        btn.setActionCommand(new String(new char[]{cmd}));
        btn.setPreferredSize(new Dimension(28, 28));

        // Every choice button goes into choices, which itemStateChanged uses to deselect the
        // others.
        choices.add(btn);
        btn.addItemListener(this);

        return btn;
    }

    /*************************************************************************/

    /**
     * Creates a polling mode selection menu item.
     *
     * @param       baseName        resource name of the item text
     * @param       cmd             the item's action command
     * @param       dft             <code>true</code> if this item should be
     *                              selected by default
     *
     * @return      the created menu item
     */
    private JRadioButtonMenuItem makeModeSel(String baseName, short cmd,
                                             boolean dft)
    {
        String  msg = i18n.getString(baseName);
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(msg);

        item.setToolTipText(i18n.getString("PollingModule.changePollModeTip"));
        // The mode number is stored as text and parsed back in itemStateChanged.
        item.setActionCommand(Short.toString(cmd));

        menuGrp.add(item);
        // Selected before the listener is attached, so the default selection sends no event to
        // this module. The button group makes the mode items mutually exclusive.
        item.setSelected(dft);
        item.addItemListener(this);

        return item;
    }

    /*************************************************************************/

    /**
     * Rejects use of the module without a conference.
     *
     * @exception   ModuleInapplicableException always
     */
    public void configure() throws ModuleInapplicableException
    {
        // A conference is required, so this form of configure always fails.
        throw new ModuleInapplicableException("The " + this.getClass().getName()
            + " module is irrelevant outside of a conference.");
    }

    /*************************************************************************/

    /**
     * Configures the module to the server connection and top-level UI
     * component.
     *
     * @param       theClient       the application client
     * @param       top             the top-level UI component
     */
    public void configure(Client theClient, Frame top)
    {
        appFrame = top;

        client = theClient;
        // The client must also be a Connection, and its client list must be a PropertyStore.
        clients = (ClientList)((Connection)client).getClientList();

        column = new PollInfoColumn(clients);

        PropertyStore _ps = (PropertyStore)clients;
        // These three conference-wide properties must match the names removed in unconfigure.
        _ps.addPropertyChangeListener("chair", this);
        _ps.addPropertyChangeListener("pollingVisible", this);
        _ps.addPropertyChangeListener("pollingMode", this);

        // Each client's pollingValue is watched, but propertyChange reacts only to this client's
        // own.
        clients.addClientPropertyChangeListener("pollingValue",
            this);
    }

    /*************************************************************************/

    /**
     * Unconfigures the module.
     */
    public void unconfigure()
    {
        PropertyStore _ps = (PropertyStore)clients;

        _ps.removePropertyChangeListener("chair", this);
        _ps.removePropertyChangeListener("pollingVisible", this);
        _ps.removePropertyChangeListener("pollingMode", this);

        clients.removeClientPropertyChangeListener("pollingValue",
            this);

        // Clearing clients makes isConfigured return false, and it makes the handlers and deferred
        // runnables stop early. appFrame and stats are kept.
        client = null;
        clients = null;
        column = null;
    }

    /*************************************************************************/

    /**
     * Accessor for checking if the module is configured.
     */
    public boolean isConfigured()
    {
        return clients != null;
    }

    /*************************************************************************/

    /**
     * Handles the show-summary action.
     *
     * @param       ae              the event
     */
    public void actionPerformed(ActionEvent ae)
    {
        // The dialog is built once and centred on the frame only the first time. For example, a
        // frame at x=100 that is 800 wide with a 400-wide dialog gives x = 100 + (800 - 400) / 2 =
        // 300. A dialog larger than the frame gets a negative offset.
        if (stats == null)
        {
            stats = new SummaryDialog(appFrame, clients,
                i18n.getString("PollingModule.summaryTitle"));
            Rectangle bounds = appFrame.getBounds();
            Dimension size = stats.getSize();
            int x = bounds.x + (bounds.width - size.width) / 2;
            int y = bounds.y + (bounds.height - size.height) / 2;

            stats.setLocation(x, y);
        }

        if (!stats.isVisible())
            stats.setVisible(true);

        stats.toFront();
    }

    /*************************************************************************/

    /**
     * Handles choice button and mode menu item state changes.
     *
     * @param       e               the item event
     */
    public void itemStateChanged(ItemEvent e)
    {
        Object source = e.getSource();

        // Input is ignored until the module is configured and this client is known.
        if (clients == null)
            return;

        ClientInfo ci = (ClientInfo)clients.getMyClient();
        if (ci == null)
            return;

        if (recursive)
            return;

        // Echo guard: while set, selection changes made by this module are ignored, and the
        // deferred runnables in propertyChange set it too. It is not reset if a step below throws.
        recursive = true;

        if (source instanceof JRadioButtonMenuItem)
        {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem)source;
            // The action command holds the mode number 0 to 5 from makeModeSel, so it always
            // parses as a short. It matches the cases in updateUI and the pollingMode runnable.
            short mode = Short.parseShort(item.getActionCommand());

            Iterator i = clients.iterator();
            // Changing the mode clears every client's answer, including this one, to ' ', so no
            // answer from the previous mode carries over.
            clients.setProperty("pollingMode", mode);
            while (i.hasNext())
            {
                ClientInfo other = (ClientInfo)i.next();
                other.setProperty("pollingValue", ' ');
            }
        }
        else if (source == showButton)
            clients.setProperty("pollingVisible", showButton.isSelected());
        else if (e.getStateChange() == ItemEvent.SELECTED)
        {
            JToggleButton btn = (JToggleButton)source;
            char answer = btn.getActionCommand().charAt(0);

            // De-select all of the other toggle buttons
            Iterator i = choices.iterator();
            while (i.hasNext())
            {
                JToggleButton b = (JToggleButton)i.next();
                if (b != btn)
                    b.setSelected(false);
            }

            clients.getMyClient().setProperty("pollingValue", answer);
        }
        else
            clients.getMyClient().setProperty("pollingValue", ' ');

        recursive = false;
    }

    /*************************************************************************/

    /**
     * Handles property change notifications.
     *
     * @param       e               the property change event
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();

        if (prop.equals("pollingValue"))
        {
            if (clients == null)
                return;

            // Only a change to this client's own pollingValue updates the toggle buttons. Other
            // clients' answers do not touch them.
            if (clients.getPropertyOwner(e.getSource()) == clients.getMyAddress())
            {
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        // Re-checked on the deferred run because unconfigure may have cleared
                        // clients in the meantime.
                        if (clients == null)
                            return;

                        ClientInfo ci = clients.getMyClient();
                        if (ci == null)
                            return;

                        // A missing value counts as ' ', which selects no button.
                        char c = ((AbstractPropertyStore)ci).getProperty(
                            "pollingValue", ' ');
                        recursive = true;

                        yesButton.setSelected(false);
                        noButton.setSelected(false);
                        aButton.setSelected(false);
                        bButton.setSelected(false);
                        cButton.setSelected(false);
                        dButton.setSelected(false);
                        eButton.setSelected(false);
                        fasterButton.setSelected(false);
                        slowerButton.setSelected(false);

                        // All toggles were cleared above, so ' ' or any unknown character leaves
                        // none selected. The characters match the action commands given in the
                        // constructor.
                        switch (c)
                        {
                            case 'y': yesButton.setSelected(true);
                                      break;
                            case 'n': noButton.setSelected(true);
                                      break;
                            case 'a': aButton.setSelected(true);
                                      break;
                            case 'b': bButton.setSelected(true);
                                      break;
                            case 'c': cButton.setSelected(true);
                                      break;
                            case 'd': dButton.setSelected(true);
                                      break;
                            case 'e': eButton.setSelected(true);
                                      break;
                            case '>': fasterButton.setSelected(true);
                                      break;
                            case '<': slowerButton.setSelected(true);
                                      break;
                            default: break;
                        }

                        recursive = false;
                    }
                });
            }
        }
        else if (prop.equals("pollingVisible"))
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // When unconfigured, the show button is unselected.
                    boolean visible = clients == null ? false :
                        ((AbstractPropertyStore)clients).getProperty("pollingVisible",
                        false);
                    recursive = true;

                    showButton.setSelected(visible);

                    recursive = false;
                }
            });
        }
        else if (prop.equals("pollingMode"))
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // When unconfigured or unset, mode 0 is used, which selects noneMenu.
                    short mode = clients == null ? 0 :
                        ((AbstractPropertyStore)clients).getProperty("pollingMode",
                        (short)0);
                    recursive = true;

                    switch (mode)
                    {
                        case 0: noneMenu.setSelected(true);
                                break;
                        case 1: yesNoMenu.setSelected(true);
                                break;
                        case 2: aToCMenu.setSelected(true);
                                break;
                        case 3: aToDMenu.setSelected(true);
                                break;
                        case 4: aToEMenu.setSelected(true);
                                break;
                        case 5: paceMenu.setSelected(true);
                                break;
                        default: break;
                    }

                    recursive = false;
                }
            });
        }

        // Runs right away for every property, including "chair", before the deferred runnables
        // above have synced the buttons.
        updateUI();
    }

    /*************************************************************************/

    /**
     * Updates all of the UI that is not handled automatically.
     */
    public void updateUI()
    {
        // Local copies, so an unconfigure that nulls the fields partway through cannot cause a
        // null dereference here.
        Client c = client;
        ClientList cl = clients;
        PollInfoColumn col = column;

        if (c == null || cl == null || col == null || (app == null))
            return;

        short mode = cl.getProperty("pollingMode", (short)0);
        boolean show = cl.getProperty("pollingVisible", false);
        Chair chair = ChairProtocol.getChair(c);

        // Hide all choice buttons while the chair items are not yet shown
        if (chair.isMe() && !app.isInterfaceItemVisible(this, showButton))
        {
            showYesNo(false);
            showAtoC(false);
            showD(false);
            showE(false);
            showPace(false);
        }

        showChairItems(chair.isMe());

        // Each case hides the other groups before showing its own. Modes 3 and 4 add D and E on
        // top of A to C. A mode outside 0 to 5 leaves the buttons unchanged.
        switch (mode)
        {
            case 0:
                showYesNo(false);
                showPace(false);
                showAtoC(false);
                showD(false);
                showE(false);
                break;

            case 1:
                showPace(false);
                showAtoC(false);
                showD(false);
                showE(false);
                showYesNo(true);
                break;

            case 2:
                showYesNo(false);
                showPace(false);
                showD(false);
                showE(false);
                showAtoC(true);
                break;

            case 3:
                showYesNo(false);
                showPace(false);
                showE(false);
                showAtoC(true);
                showD(true);
                break;

            case 4:
                showYesNo(false);
                showPace(false);
                showAtoC(true);
                showD(true);
                showE(true);
                break;

            case 5:
                showYesNo(false);
                showAtoC(false);
                showD(false);
                showE(false);
                showPace(true);
                break;
        }

        Icon prev = col.getHeaderIcon();

        // Mode 0 and unknown modes keep the previous header icon. For mode 0 the column is hidden
        // below anyway.
        switch (mode)
        {
            case 1: col.setHeaderIcon(hdrYesNo);
                    break;
            case 2: col.setHeaderIcon(hdrAtoC);
                    break;
            case 3: col.setHeaderIcon(hdrAtoD);
                    break;
            case 4: col.setHeaderIcon(hdrAtoE);
                    break;
            case 5: col.setHeaderIcon(hdrSpeed);
                    break;
            default: break;
        }

        // Remove the column when its header icon changed, so it is re-added
        if (prev != col.getHeaderIcon())
            showColumn(false);

        // The chair sees the column in any mode other than 0. Other users see it only while
        // pollingVisible is true.
        showColumn((show || chair.isMe()) && mode != 0);
    }

    /*************************************************************************/

    /**
     * Shows or hides the UI items that are available to the chair user.
     *
     * @param       show            <code>true</code> if the items should
     *                              be shown
     */
    private void showChairItems(boolean show)
    {
        // showButton's visibility stands for the whole set of chair items, so they are added or
        // removed together and never twice.
        if ((app == null) || (show == app.isInterfaceItemVisible(this, showButton)))
            return;

        if (show)
        {
            app.addInterfaceItem(this, 2, 1, showButton);

            app.addInterfaceItem(this, 1, 3, noneMenu);
            app.addInterfaceItem(this, 1, 3, yesNoMenu);
            app.addInterfaceItem(this, 1, 3, aToCMenu);
            app.addInterfaceItem(this, 1, 3, aToDMenu);
            app.addInterfaceItem(this, 1, 3, aToEMenu);
            app.addInterfaceItem(this, 1, 3, paceMenu);
            app.addInterfaceItem(this, 1, 3, showSummary);
        }
        else
        {
            app.removeInterfaceItem(this, 2, 1, showButton);

            app.removeInterfaceItem(this, 1, 3, noneMenu);
            app.removeInterfaceItem(this, 1, 3, yesNoMenu);
            app.removeInterfaceItem(this, 1, 3, aToCMenu);
            app.removeInterfaceItem(this, 1, 3, aToDMenu);
            app.removeInterfaceItem(this, 1, 3, aToEMenu);
            app.removeInterfaceItem(this, 1, 3, paceMenu);
            app.removeInterfaceItem(this, 1, 3, showSummary);

            // Losing the chair items also closes the summary dialog. It stays in memory and is
            // reused by actionPerformed.
            if (stats != null && stats.isVisible())
                stats.setVisible(false);
        }
    }

    /*************************************************************************/

    /**
     * Shows or hides the UI items that are available in Yes/No mode.
     *
     * @param       show            <code>true</code> if the items should
     *                              be shown
     */
    private void showYesNo(boolean show)
    {
        // yesButton's visibility stands for the yes/no pair, so both buttons are added or removed
        // only when the state really changes.
        if ((app == null) || (show == app.isInterfaceItemVisible(this, yesButton)))
            return;

        if (show)
        {
            app.addInterfaceItem(this, 2, 2, yesButton);
            app.addInterfaceItem(this, 2, 2, noButton);
        }
        else
        {
            app.removeInterfaceItem(this, 2, 2, yesButton);
            app.removeInterfaceItem(this, 2, 2, noButton);
        }
    }

    /*************************************************************************/

    /**
     * Shows or hides the UI items that are available in A to C mode.
     *
     * @param       show            <code>true</code> if the items should
     *                              be shown
     */
    private void showAtoC(boolean show)
    {
        // aButton stands for A to C as a group. D and E have their own checks, so modes 3 and 4
        // can add them on their own.
        if ((app == null) || (show == app.isInterfaceItemVisible(this, aButton)))
            return;

        if (show)
        {
            app.addInterfaceItem(this, 2, 2, aButton);
            app.addInterfaceItem(this, 2, 2, bButton);
            app.addInterfaceItem(this, 2, 2, cButton);
        }
        else
        {
            app.removeInterfaceItem(this, 2, 2, aButton);
            app.removeInterfaceItem(this, 2, 2, bButton);
            app.removeInterfaceItem(this, 2, 2, cButton);
        }
    }

    /*************************************************************************/

    /**
     * Shows or hides the UI items that are available in A to D mode.
     *
     * @param       show            <code>true</code> if the items should
     *                              be shown
     */
    private void showD(boolean show)
    {
        if ((app == null) || (show == app.isInterfaceItemVisible(this, dButton)))
            return;

        if (show)
            app.addInterfaceItem(this, 2, 2, dButton);
        else
            app.removeInterfaceItem(this, 2, 2, dButton);
    }

    /*************************************************************************/
    /**
     * Shows or hides the UI items that are available in A to E mode.
     *
     * @param       show            <code>true</code> if the items should
     *                              be shown
     */
    private void showE(boolean show)
    {
        if ((app == null) || (show == app.isInterfaceItemVisible(this, eButton)))
            return;

        if (show)
            app.addInterfaceItem(this, 2, 2, eButton);
        else
            app.removeInterfaceItem(this, 2, 2, eButton);
    }

    /*************************************************************************/

    /**
     * Shows or hides the UI items that are available in Pace mode.
     *
     * @param       show            <code>true</code> if the items should
     *                              be shown
     */
    private void showPace(boolean show)
    {
        // slowerButton stands for the pace pair.
        if ((app == null)
         || (show == app.isInterfaceItemVisible(this, slowerButton)))
            return;

        if (show)
        {
            app.addInterfaceItem(this, 2, 2, slowerButton);
            app.addInterfaceItem(this, 2, 2, fasterButton);
        }
        else
        {
            app.removeInterfaceItem(this, 2, 2, slowerButton);
            app.removeInterfaceItem(this, 2, 2, fasterButton);
        }
    }

    /*************************************************************************/

    /**
     * Shows or hides the column.
     *
     * @param   show <code>true</code> if the column should be made visible
     */
    private void showColumn(boolean show)
    {
        PollInfoColumn col = column;

        if (col == null)
            return;

        if (app == null)
            return;

        // Adding or removing happens only when the visibility really changes, so the column is
        // never added twice.
        if (show == app.isColumnVisible(this, col))
            return;

        if (show)
            app.addColumn(this, col);
        else
            app.removeColumn(this, col);
    }
}
