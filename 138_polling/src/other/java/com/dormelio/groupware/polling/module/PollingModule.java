/*
 * Adds polling to a conference: the chair picks a mode and chooses whether the results column is
 * shown to everyone, while each participant picks one answer with toggle buttons. Local button and
 * menu actions arrive in itemStateChanged and are written as shared properties, either on the
 * client list or on the local client. Remote property changes arrive in propertyChange, which
 * updates buttons and menus on the Swing thread and then calls updateUI. updateUI adds or removes
 * interface items and the roster column to match the current mode and whether the local user is
 * chair. The recursive flag keeps selection changes made by the code from being handled as user
 * input. configure(Client, Frame) must run first; unconfigure removes the listeners and nulls the
 * references, and the handlers check for that.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

/**
 * PollingModule - Conferencing capability allowing the chair to conduct and
 * record results from polling of a group of individuals.
 */
public class PollingModule extends ModuleAdapter implements PropertyChangeListener, ItemListener, ActionListener
{
    /** I18n resources. */
    private I18n i18n = new I18n (this);

    /**
     * Parent for the summary dialog and the frame it is centered on.
     */
    private Frame appFrame = null;
    private ImageIcon showIcon = null;
    /**
     * Answer buttons; each carries its one answer character as its action command.
     */
    JToggleButton yesButton = null;
    JToggleButton noButton = null;
    JToggleButton aButton = null;
    JToggleButton bButton = null;
    JToggleButton cButton = null;
    JToggleButton dButton = null;
    JToggleButton eButton = null;
    JToggleButton slowerButton = null;
    JToggleButton fasterButton = null;
    JToggleButton showButton = null;

    /**
     * Mode menu items; each carries its mode code as its action command, and menuGrp keeps only
     * one selected.
     */
    JRadioButtonMenuItem noneMenu = null;
    JRadioButtonMenuItem yesNoMenu = null;
    JRadioButtonMenuItem aToCMenu = null;
    JRadioButtonMenuItem aToDMenu = null;
    JRadioButtonMenuItem aToEMenu = null;
    JRadioButtonMenuItem paceMenu = null;

    private JMenuItem showSummary = null;
    private PollInfoColumn column = null;
    private ButtonGroup menuGrp = new ButtonGroup ();
    private Client client = null;
    /**
     * Null whenever the module is not configured; isConfigured and both listener methods test
     * this.
     */
    ClientList clients = null;
    /**
     * Set around code that changes selections itself; itemStateChanged returns early while it is
     * set, so those changes are not republished as user choices.
     */
    volatile boolean recursive = false; // Recursion in progress?
    /**
     * Every answer button, so selecting one can deselect the rest.
     */
    private ArrayList choices = new ArrayList ();
    /**
     * Created the first time the summary is requested, then reused.
     */
    private SummaryDialog stats = null;
    /**
     * Column header icon for each mode except MODE_NONE, which leaves the header as it was.
     */
    private ImageIcon hdrYesNo = i18n.getIcon ("PollingModule.yesNoHeaderIcon");
    private ImageIcon hdrAtoC = i18n.getIcon ("PollingModule.aToCHeaderIcon");
    private ImageIcon hdrAtoD = i18n.getIcon ("PollingModule.aToDHeaderIcon");
    private ImageIcon hdrAtoE = i18n.getIcon ("PollingModule.aToEHeaderIcon");
    private ImageIcon hdrSpeed = i18n.getIcon ("PollingModule.speedHeaderIcon");

    ////////////////////////////////////////////////////////
    public PollingModule ()
    {
        // Module framework initialization
        super ("Polling");
        VersionManager.getInstance ().registerComponent (this);

        // Component menu creation
        showIcon = i18n.getIcon ("PollingModule.showIcon");
        // The visibility toggle is shown only to the chair, through showChairItems.
        showButton = new JToggleButton (showIcon);
        showButton.setToolTipText (i18n.getString ("PollingModule.showTip"));
        showButton.setPreferredSize (new Dimension (28, 28));
        showButton.addItemListener (this);

        // makeChoiceBtn also adds each button to choices and registers this module as its item
        // listener.
        yesButton = makeChoiceBtn ("yes", PollingProtocol.YES);
        noButton = makeChoiceBtn ("no", PollingProtocol.NO);
        aButton = makeChoiceBtn ("a", PollingProtocol.A);
        bButton = makeChoiceBtn ("b", PollingProtocol.B);
        cButton = makeChoiceBtn ("c", PollingProtocol.C);
        dButton = makeChoiceBtn ("d", PollingProtocol.D);
        eButton = makeChoiceBtn ("e", PollingProtocol.E);
        slowerButton = makeChoiceBtn ("slower", PollingProtocol.SLOWER);
        fasterButton = makeChoiceBtn ("faster", PollingProtocol.FASTER);

        // Only the "none" item starts selected, matching the MODE_NONE fallback used when the mode
        // is read.
        noneMenu = makeModeSel ("PollingModule.noneMenu", PollingProtocol.MODE_NONE, true);
        yesNoMenu = makeModeSel ("PollingModule.yesNoMenu", PollingProtocol.MODE_YES_NO, false);
        aToCMenu = makeModeSel ("PollingModule.aToCMenu", PollingProtocol.MODE_A_TO_C, false);
        aToDMenu = makeModeSel ("PollingModule.aToDMenu", PollingProtocol.MODE_A_TO_D, false);
        aToEMenu = makeModeSel ("PollingModule.aToEMenu", PollingProtocol.MODE_A_TO_E, false);
        paceMenu = makeModeSel ("PollingModule.paceMenu", PollingProtocol.MODE_PACING, false);

        showSummary = new JMenuItem (i18n.getString ("PollingModule.showSummary"));
        showSummary.addActionListener (this);

        registerModuleType (1);
    }

    /**
     * Create a choice button.
     *
     * @param name Key part used to look up the button's icon and tooltip.
     * @param value The value selected if the button is pressed.
     */
    private JToggleButton makeChoiceBtn (String name, char value)
    {
        // For example, name "yes" looks up "PollingModule.yesIcon" and "PollingModule.yesTip".
        ImageIcon icon = i18n.getIcon ("PollingModule." + name + "Icon");
        JToggleButton btn = new JToggleButton (icon);
        // The single character becomes the action command, for example "y", which itemStateChanged
        // reads back with charAt(0).
        char[] cmd = new char[]
        {
            value
        };

        btn.setToolTipText (i18n.getString ("PollingModule." + name + "Tip"));
        btn.setActionCommand (new String (cmd));
        btn.setPreferredSize (new Dimension (28, 28));
        choices.add (btn);
        btn.addItemListener (this);

        return btn;
    }

    /**
     * Create a polling mode menu item.
     *
     * @param text Resource key of the menu item label.
     * @param value The polling mode selected by this item.
     * @param dft Whether the item starts out selected.
     */
    private JRadioButtonMenuItem makeModeSel (String text, short value, boolean dft)
    {
        // The label comes from the text resource; the tooltip key is the same for every mode item.
        String msg = i18n.getString (text);
        JRadioButtonMenuItem item = new JRadioButtonMenuItem (msg);

        item.setToolTipText (i18n.getString ("PollingModule.changePollModeTip"));
        // For example, MODE_A_TO_D (3) becomes "3", which itemStateChanged turns back into a
        // short.
        item.setActionCommand (Short.toString (value));
        menuGrp.add (item);
        // The starting selection is set before the listener is added, so it does not trigger
        // itemStateChanged.
        item.setSelected (dft);
        item.addItemListener (this);

        return item;
    }

    ////////////////////////////////////////////////////////
    public void configure () throws ModuleInapplicableException
    {
        // The no-argument form always fails because the module needs a conference client.
        throw new ModuleInapplicableException ("The " + getClass ().getName ()
                + " module is irrelevant outside of a conference.");
    }

    ////////////////////////////////////////////////////////
    public void configure (Client theClient, Frame top)
    {
        // Configure with parameters
        appFrame = top;
        client = theClient;
        // The client list is the shared store for the mode, the visibility and every participant's
        // answer.
        clients = client.getClientList ();
        column = new PollInfoColumn (clients);

        // Send and receive all polling-related traffic
        clients.addPropertyChangeListener ("chair", this);
        clients.addPropertyChangeListener (PollingProtocol.VISIBLE_PROPERTY, this);
        clients.addPropertyChangeListener (PollingProtocol.MODE_PROPERTY, this);
        clients.addClientPropertyChangeListener (PollingProtocol.PROPERTY, this);
    }

    ////////////////////////////////////////////////////////
    public void unconfigure ()
    {
        // Clean up all module initialization
        clients.removePropertyChangeListener ("chair", this);
        clients.removePropertyChangeListener (PollingProtocol.VISIBLE_PROPERTY, this);
        clients.removePropertyChangeListener (PollingProtocol.MODE_PROPERTY, this);
        clients.removeClientPropertyChangeListener (PollingProtocol.PROPERTY, this);

        // Nulling these makes later events and updateUI return early.
        client = null;
        clients = null;
        column = null;
    }

    ////////////////////////////////////////////////////////
    public boolean isConfigured ()
    {
        return clients != null;
    }

    ////////////////////////////////////////////////////////
    public void actionPerformed (ActionEvent e)
    {
        // The user has chosen to show the summary results;
        // locate and show that dialog.
        if (stats == null)
        {
            // The only action source is the summary menu item. The dialog is centered on the
            // frame: a frame at x=100 that is 800 wide, with a dialog 400 wide, gives x = 100 +
            // (800 - 400) / 2 = 300.
            stats = new SummaryDialog (appFrame, clients, i18n.getString ("PollingModule.summaryTitle"));

            Rectangle bounds = appFrame.getBounds ();
            Dimension size = stats.getSize ();
            int x = bounds.x + (bounds.width - size.width) / 2;
            int y = bounds.y + (bounds.height - size.height) / 2;

            stats.setLocation (x, y);
        }

        // Reopening only shows the existing dialog and brings it forward.
        if (!stats.isVisible ())
        {
            stats.setVisible (true);
        }

        stats.toFront ();
    }

    ////////////////////////////////////////////////////////
    public void itemStateChanged (ItemEvent e)
    {
        Object src = e.getSource ();

        // Events that arrive while unconfigured are dropped.
        if (clients == null)
        {
            return;
        }

        // Verify my existence in the client list
        ClientInfo ci = clients.getMyClient ();

        // Nothing is published until the local client appears in the list.
        if (ci == null)
        {
            return;
        }

        // Selection changes made by this method or by propertyChange land here and are ignored.
        if (recursive)
        {
            return;
        }

        // Set before any selection changes, because deselecting the other answer buttons below
        // fires this method again.
        recursive = true;

        // Check for mode menu selection
        if (src instanceof JRadioButtonMenuItem)
        {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) src;
            short mode;

            // Retrieve the new mode selection
            mode = Short.parseShort (item.getActionCommand ());

            // Iterate through all clients, clearing each one's polling state
            Iterator i = clients.iterator ();

            // The new mode is shared on the client list so every participant's interface follows
            // it.
            clients.setProperty (PollingProtocol.MODE_PROPERTY, mode);

            // Every client's answer is reset to NONE so answers from the previous mode do not
            // carry over.
            while (i.hasNext ())
            {
                ClientInfo other = (ClientInfo) i.next ();

                other.setProperty (PollingProtocol.PROPERTY, PollingProtocol.NONE);
            }
        }
        // Check for visibility property changes
        else if (src == showButton)
        {
            // The chair's toggle decides whether non-chair participants see the results column.
            clients.setProperty (PollingProtocol.VISIBLE_PROPERTY, showButton.isSelected ());
        }
        else
        {
            if (e.getStateChange () == ItemEvent.SELECTED)
            {
                JToggleButton btn = (JToggleButton) src;
                // For example, the A button's command "a" gives the answer 'a'.
                char answer = btn.getActionCommand ().charAt (0);

                // Deselect all of the other selectable buttons
                for (Iterator i = choices.iterator (); i.hasNext ();)
                {
                    JToggleButton b = (JToggleButton) i.next ();

                    if (b != btn)
                    {
                        b.setSelected (false);
                    }
                }

                // Publishes the local user's answer as their own client property.
                clients.getMyClient ().setProperty (PollingProtocol.PROPERTY, answer);
            }
            else
            {
                // Turning off the selected button withdraws the answer.
                clients.getMyClient ().setProperty (PollingProtocol.PROPERTY, PollingProtocol.NONE);
            }
        }

        // Cleared on every path that set it, since none of the branches return early.
        recursive = false;
    }

    ////////////////////////////////////////////////////////
    public void propertyChange (PropertyChangeEvent e)
    {
        final String prop = e.getPropertyName ();

        // Answer changes can come from any client; only the local client's own answer affects
        // these buttons.
        if (prop.equals (PollingProtocol.PROPERTY))
        {
            if (clients == null)
            {
                return;
            }

            // See if the message contains polling state change for my own
            // client
            if (clients.getPropertyOwner (e.getSource ()) == clients.getMyAddress ())
            {
                // Button state is changed on the Swing thread; the runnable checks clients again
                // because unconfigure may run before it executes.
                Debug.swingInvokeLater (new Runnable ()
                {
                    public void run ()
                    {
                        if (clients == null)
                        {
                            return;
                        }

                        ClientInfo ci = clients.getMyClient ();
                        if (ci == null)
                        {
                            return;
                        }

                        // Falls back to NONE when the local client has no answer yet.
                        char c = ci.getProperty (PollingProtocol.PROPERTY, PollingProtocol.NONE);

                        // Select the corresponding button
                        recursive = true;
                        // Everything is cleared first; NONE or an unknown character then leaves no
                        // button selected.
                        yesButton.setSelected (false);
                        noButton.setSelected (false);
                        aButton.setSelected (false);
                        bButton.setSelected (false);
                        cButton.setSelected (false);
                        dButton.setSelected (false);
                        eButton.setSelected (false);
                        fasterButton.setSelected (false);
                        slowerButton.setSelected (false);

                        switch (c)
                        {
                            case PollingProtocol.SLOWER:
                                slowerButton.setSelected (true);
                                break;
                            case PollingProtocol.FASTER:
                                fasterButton.setSelected (true);
                                break;
                            case PollingProtocol.YES:
                                yesButton.setSelected (true);
                                break;
                            case PollingProtocol.NO:
                                noButton.setSelected (true);
                                break;
                            case PollingProtocol.A:
                                aButton.setSelected (true);
                                break;
                            case PollingProtocol.B:
                                bButton.setSelected (true);
                                break;
                            case PollingProtocol.C:
                                cButton.setSelected (true);
                                break;
                            case PollingProtocol.D:
                                dButton.setSelected (true);
                                break;
                            case PollingProtocol.E:
                                eButton.setSelected (true);
                                break;
                        }
                        recursive = false;
                    }
                });
            }
        }

        //= = = = = = = = = = = = = = = = = = = =
        // Polling interface visibility
        else if (prop.equals (PollingProtocol.VISIBLE_PROPERTY))
        {
            Debug.swingInvokeLater (new Runnable ()
            {
                public void run ()
                {
                    boolean visible;

                    // When unconfigured, the toggle is shown as off.
                    if (clients == null)
                    {
                        visible = false;
                    }
                    else
                    {
                        visible = clients.getProperty (PollingProtocol.VISIBLE_PROPERTY, false);
                    }

                    // The guard keeps this programmatic change from being written back as the
                    // chair's choice.
                    recursive = true;
                    showButton.setSelected (visible);
                    recursive = false;
                }
            });
        }

        //= = = = = = = = = = = = = = = = = = = =
        // Polling mode change
        else if (prop.equals (PollingProtocol.MODE_PROPERTY))
        {
            Debug.swingInvokeLater (new Runnable ()
            {
                public void run ()
                {
                    short mode;

                    if (clients == null)
                    {
                        mode = PollingProtocol.MODE_NONE;
                    }
                    else
                    {
                        mode = clients.getProperty (PollingProtocol.MODE_PROPERTY, PollingProtocol.MODE_NONE);
                    }

                    recursive = true;
                    // Selecting one item clears the others through menuGrp; an unlisted code
                    // leaves the menu as it is.
                    switch (mode)
                    {
                        case PollingProtocol.MODE_NONE:
                            noneMenu.setSelected (true);
                            break;
                        case PollingProtocol.MODE_YES_NO:
                            yesNoMenu.setSelected (true);
                            break;
                        case PollingProtocol.MODE_A_TO_C:
                            aToCMenu.setSelected (true);
                            break;
                        case PollingProtocol.MODE_A_TO_D:
                            aToDMenu.setSelected (true);
                            break;
                        case PollingProtocol.MODE_A_TO_E:
                            aToEMenu.setSelected (true);
                            break;
                        case PollingProtocol.MODE_PACING:
                            paceMenu.setSelected (true);
                            break;
                    }
                    recursive = false;
                }
            });
        }

        // Runs for every property event, including "chair", directly on the calling thread rather
        // than deferred.
        updateUI ();
    }

    ///////////////////////////////////////////////////////////////
    public void updateUI ()
    {
        // The fields are copied to locals so an unconfigure during this method cannot null them
        // partway through.
        Client c = client;
        ClientList cl = clients;
        PollInfoColumn col = column;

        // app is inherited and may not be set yet; without it nothing can be shown or hidden.
        if (c == null || cl == null || col == null || app == null)
        {
            return;
        }

        // Retrieve the current polling mode and visibility
        short mode = cl.getProperty (PollingProtocol.MODE_PROPERTY, PollingProtocol.MODE_NONE);
        boolean show = cl.getProperty (PollingProtocol.VISIBLE_PROPERTY, false);
        Chair chair = ChairProtocol.getChair (c);

        // For a chair whose toggle is not yet shown, all answer buttons are hidden first, so the
        // chair items are added before any answer buttons.
        if (chair.isMe ())
        {
            // If the show polling toggle is not visible, then there must not
            // be any of the others. This is a bit anomalous looking.
            if (!app.isInterfaceItemVisible (this, showButton))
            {
                showYesNo (false);
                showAtoC (false);
                showD (false);
                showE (false);
                showPace (false);
            }
        }

        // The chair items are added or removed to match whether the local user is chair.
        showChairItems (chair.isMe ());

        // Configure the exact display buttons according to the polling mode
        switch (mode)
        {
            case PollingProtocol.MODE_NONE:
                showYesNo (false);
                showPace (false);
                showAtoC (false);
                showD (false);
                showE (false);
                break;
            case PollingProtocol.MODE_YES_NO:
                showPace (false);
                showAtoC (false);
                showD (false);
                showE (false);
                showYesNo (true);
                break;
            case PollingProtocol.MODE_A_TO_C:
                showYesNo (false);
                showPace (false);
                showD (false);
                showE (false);
                showAtoC (true);
                break;
            case PollingProtocol.MODE_A_TO_D:
                showYesNo (false);
                showPace (false);
                showE (false);
                showAtoC (true);
                showD (true);
                break;
            case PollingProtocol.MODE_A_TO_E:
                showYesNo (false);
                showPace (false);
                showAtoC (true);
                showD (true);
                showE (true);
                break;
            case PollingProtocol.MODE_PACING:
                showYesNo (false);
                showAtoC (false);
                showD (false);
                showE (false);
                showPace (true);
                break;
        }

        // Check if the column header icon must also be changed
        Icon prev = col.getHeaderIcon ();

        switch (mode)
        {
            case PollingProtocol.MODE_YES_NO:
                col.setHeaderIcon (hdrYesNo);
                break;
            case PollingProtocol.MODE_A_TO_C:
                col.setHeaderIcon (hdrAtoC);
                break;
            case PollingProtocol.MODE_A_TO_D:
                col.setHeaderIcon (hdrAtoD);
                break;
            case PollingProtocol.MODE_A_TO_E:
                col.setHeaderIcon (hdrAtoE);
                break;
            case PollingProtocol.MODE_PACING:
                col.setHeaderIcon (hdrSpeed);
                break;
        }

        // If the icon was changed above, then remove and re-add the column.
        if (prev != col.getHeaderIcon ())
        {
            showColumn (false);
        }

        // Make sure column visibility is properly set
        showColumn ((show || chair.isMe ()) && mode != PollingProtocol.MODE_NONE);
    }

    ////////////////////////////////////////////////////////
    private void showChairItems (boolean show)
    {
        if (app == null)
        {
            return;
        }

        // Only make a display change if needed
        if (show == app.isInterfaceItemVisible (this, showButton))
        {
            return;
        }

        if (show)
        {
            app.addInterfaceItem (this, 2, 1, showButton);
            app.addInterfaceItem (this, 1, 3, noneMenu);
            app.addInterfaceItem (this, 1, 3, yesNoMenu);
            app.addInterfaceItem (this, 1, 3, aToCMenu);
            app.addInterfaceItem (this, 1, 3, aToDMenu);
            app.addInterfaceItem (this, 1, 3, aToEMenu);
            app.addInterfaceItem (this, 1, 3, paceMenu);
            app.addInterfaceItem (this, 1, 3, showSummary);
        }
        else
        {
            app.removeInterfaceItem (this, 2, 1, showButton);
            app.removeInterfaceItem (this, 1, 3, noneMenu);
            app.removeInterfaceItem (this, 1, 3, yesNoMenu);
            app.removeInterfaceItem (this, 1, 3, aToCMenu);
            app.removeInterfaceItem (this, 1, 3, aToDMenu);
            app.removeInterfaceItem (this, 1, 3, aToEMenu);
            app.removeInterfaceItem (this, 1, 3, paceMenu);
            app.removeInterfaceItem (this, 1, 3, showSummary);

            // Losing the chair also hides any open summary dialog.
            if (stats != null && stats.isVisible ())
            {
                stats.setVisible (false);
            }
        }
    }

    ////////////////////////////////////////////////////////
    private void showYesNo (boolean show)
    {
        if (app == null)
        {
            return;
        }

        // Only make a display change if needed
        if (show == app.isInterfaceItemVisible (this, yesButton))
        {
            return;
        }

        if (show)
        {
            app.addInterfaceItem (this, 2, 2, yesButton);
            app.addInterfaceItem (this, 2, 2, noButton);
        }
        else
        {
            app.removeInterfaceItem (this, 2, 2, yesButton);
            app.removeInterfaceItem (this, 2, 2, noButton);
        }
    }

    ////////////////////////////////////////////////////////
    private void showAtoC (boolean show)
    {
        if (app == null)
        {
            return;
        }

        // Only make a display change if needed
        if (show == app.isInterfaceItemVisible (this, aButton))
        {
            return;
        }

        if (show)
        {
            app.addInterfaceItem (this, 2, 2, aButton);
            app.addInterfaceItem (this, 2, 2, bButton);
            app.addInterfaceItem (this, 2, 2, cButton);
        }
        else
        {
            app.removeInterfaceItem (this, 2, 2, aButton);
            app.removeInterfaceItem (this, 2, 2, bButton);
            app.removeInterfaceItem (this, 2, 2, cButton);
        }
    }

    ////////////////////////////////////////////////////////
    private void showD (boolean show)
    {
        if (app == null)
        {
            return;
        }

        // Only make a display change if needed
        if (show == app.isInterfaceItemVisible (this, dButton))
        {
            return;
        }

        if (show)
        {
            app.addInterfaceItem (this, 2, 2, dButton);
        }
        else
        {
            app.removeInterfaceItem (this, 2, 2, dButton);
        }
    }

    ////////////////////////////////////////////////////////
    private void showE (boolean show)
    {
        if (app == null)
        {
            return;
        }

        // Only make a display change if needed
        if (show == app.isInterfaceItemVisible (this, eButton))
        {
            return;
        }

        if (show)
        {
            app.addInterfaceItem (this, 2, 2, eButton);
        }
        else
        {
            app.removeInterfaceItem (this, 2, 2, eButton);
        }
    }

    ////////////////////////////////////////////////////////
    private void showPace (boolean show)
    {
        if (app == null)
        {
            return;
        }

        // Only make a display change if needed
        if (show == app.isInterfaceItemVisible (this, slowerButton))
        {
            return;
        }

        if (show)
        {
            app.addInterfaceItem (this, 2, 2, slowerButton);
            app.addInterfaceItem (this, 2, 2, fasterButton);
        }
        else
        {
            app.removeInterfaceItem (this, 2, 2, slowerButton);
            app.removeInterfaceItem (this, 2, 2, fasterButton);
        }
    }

    ////////////////////////////////////////////////////////
    private void showColumn (boolean show)
    {
        // A local copy, because unconfigure can null the field.
        PollInfoColumn col = column;

        if (col == null)
        {
            return;
        }

        if (app == null)
        {
            return;
        }

        // Only make a display change if needed
        if (show == app.isColumnVisible (this, col))
        {
            return;
        }

        if (show)
        {
            app.addColumn (this, col);
        }
        else
        {
            app.removeColumn (this, col);
        }
    }
}
