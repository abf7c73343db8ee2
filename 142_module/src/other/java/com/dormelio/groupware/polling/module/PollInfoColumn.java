package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * Displays group and client polling information in a column of the participant
 * list.
 *
 */
public class PollInfoColumn extends PropertyInfoColumn
{
    /**
     * An anonymous Object subclass is passed instead of this because the icons below are static
     * and are loaded when the class initialises, before any instance exists.
     */
    private static I18n i18n = new I18n(new Object()
    {
    });

    /** Group polling mode: none. */
    private static final ImageIcon hdrNone =
            i18n.getIcon("PollInfoColumn.noneHeaderIcon");

    /** Group polling mode: yes/no. */
    private static final ImageIcon hdrYesNo =
            i18n.getIcon("PollInfoColumn.yesNoHeaderIcon");

    /** Group polling mode: A to C. */
    private static final ImageIcon hdrAtoC =
            i18n.getIcon("PollInfoColumn.aToCHeaderIcon");

    /** Group polling mode: A to D. */
    private static final ImageIcon hdrAtoD =
            i18n.getIcon("PollInfoColumn.aToDHeaderIcon");

    /** Group polling mode: A to E. */
    private static final ImageIcon hdrAtoE =
            i18n.getIcon("PollInfoColumn.aToEHeaderIcon");

    /** Group polling mode: speed. */
    private static final ImageIcon hdrSpeed =
            i18n.getIcon("PollInfoColumn.speedHeaderIcon");

    /** Client polling state: Yes */
    private static final ImageIcon YES =
            i18n.getIcon("PollInfoColumn.yesIcon");

    /** Client polling state: No */
    private static final ImageIcon NO =
            i18n.getIcon("PollInfoColumn.noIcon");

    /** Client polling state: A */
    private static final ImageIcon A =
            i18n.getIcon("PollInfoColumn.aIcon");

    /** Client polling state: B */
    private static final ImageIcon B =
            i18n.getIcon("PollInfoColumn.bIcon");

    /** Client polling state: C */
    private static final ImageIcon C =
            i18n.getIcon("PollInfoColumn.cIcon");

    /** Client polling state: D */
    private static final ImageIcon D =
            i18n.getIcon("PollInfoColumn.dIcon");

    /** Client polling state: E */
    private static final ImageIcon E =
            i18n.getIcon("PollInfoColumn.eIcon");

    /** Client polling state: Faster */
    private static final ImageIcon FASTER =
            i18n.getIcon("PollInfoColumn.fasterIcon");

    /** Client polling state: Slower */
    private static final ImageIcon SLOWER =
            i18n.getIcon("PollInfoColumn.slowerIcon");

    /** The client list we are watching */
    private ClientList clients = null;

    /**
     * Constructs a new <code>PollInfoColumn</code>.
     *
     * @param clients the client list we should observe
     */
    public PollInfoColumn(ClientList clients)
    {
        // The column watches the per-client "pollingValue" property and renders ImageIcon values.
        super(null, null, "pollingValue", ImageIcon.class, 20);

        setDescription(i18n.getString(
                StringsProperties.POLLINFOCOLUMN_DESCRIPTION));

        // The false tooltip carries the ordinary text and the true one carries the chair text.
        setHeaderTooltip(i18n.getString(
                StringsProperties.POLLINFOCOLUMN_COLUMNTOOLTIP), false);

        setHeaderTooltip(i18n.getString(
                StringsProperties.POLLINFOCOLUMN_COLUMNTOOLTIPCHAIR), true);

        this.clients = clients;
    }

    /**
     * Adds this column as a listener for the specified clients.  In addition
     * to installing this column as a listener for individual client poll info
     * properties, this method also installs this column as a listener for
     * the group polling mode property.
     *
     * @param clients the clients to observe
     * @param lst the listener to receive events
     */
    public void addListeners(ClientList clients, PropertyChangeListener lst)
    {
        super.addListeners(clients, lst);
        // "pollingMode" is a group property, so the inherited per-client registration would not
        // report it. needsRepaint must accept the same name.
        clients.addGroupPropertyChangeListener("pollingMode", lst);
    }

    /**
     * Removes this column as a listener for the specified clients.  In addition
     * to removing this column as a listener for individual client poll info
     * properties, this method also removes this column as a listener for
     * the group polling mode property.
     *
     * @param clients the clients to stop observing
     * @param lst the listener to stop receiving events
     */
    public void removeListeners(ClientList clients, PropertyChangeListener lst)
    {
        // This is done in the reverse order of addListeners. The name must match the one
        // registered there, or the listener stays attached.
        clients.removeGroupPropertyChangeListener("pollingMode", lst);
        super.removeListeners(clients, lst);
    }

    /**
     * Overridden to recognize group polling mode changes.
     *
     * @param name the observed property name
     * @return <code>true</code> if the name represents a group poll mode
     * <code>Property</code>
     */
    public boolean needsRepaint(String name)
    {
        // Without this name, a mode change would update the group property but leave the header
        // and group rows undrawn.
        return name.equals("pollingMode") || super.needsRepaint(name);
    }

    /**
     * Returns polling state information for the specified client.  Null is
     * returned (indicating nothing is to be shown in the column for this user)
     * if the client is not in my group and I am not the chair.  For a group
     * row (no client), the icon of the group's polling mode is returned.
     * <P>
     * This method returns an icon for the following values of the
     * <code>pollingValue</code> property:<BR>
     * <UL>
     * <LI>'y' - Yes (yes_no polling) <CODE>YES</CODE>
     * <LI>'n' - No (yes_no polling) <CODE>NO</CODE>
     * <LI>'a' - A (a_to_c, a_to_d, a_to_e polling) <CODE>A</CODE>
     * <LI>'b' - B (a_to_c, a_to_d, a_to_e polling) <CODE>B</CODE>
     * <LI>'c' - C (a_to_c, a_to_d, a_to_e polling) <CODE>C</CODE>
     * <LI>'d' - D (a_to_d, a_to_e polling) <CODE>D</CODE>
     * <LI>'e' - E (a_to_e polling) <CODE>E</CODE>
     * <LI>' ' - no answer <CODE>null</CODE>
     * <LI>'>' - faster (pacing polling) <CODE>FASTER</CODE>
     * <LI>'<' - slower (pacing polling) <CODE>SLOWER</CODE>
     * </UL>
     *
     * @param ci the client to retrieve polling state information for
     * @param cg the group the client is in
     * @return the object that should be displayed in the column for the
     * specified argument, or <code>null</code> if nothing should be shown
     * in the column for this particular client
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        // A null client marks a group row. Its value is the group's mode icon, and a group without
        // a "pollingMode" property reads as mode 0. If both arguments are null, nothing is shown.
        if(ci == null)
        {
            if(cg != null)
            {
                short mode = cg.getProperty("pollingMode", (short)0);
                return modeToIcon(mode);
            }
            return null;
        }

        Chair chair = ChairProtocol.getChair(clients);
        // Answers from other groups are hidden unless the local user is the chair. Groups are
        // compared by reference.
        if(!(chair.isMe() || cg == clients.getMyGroup()))
        {
            return null;
        }

        // The property must hold a Character, or this cast throws ClassCastException. An unset
        // value shows nothing.
        Character c = (Character)ci.getProperty(property);
        if(c == null)
        {
            return null;
        }

        char chr = c.charValue();
        switch(chr)
        {
            case 'y':
                return YES;
            case 'n':
                return NO;
            case 'a':
                return A;
            case 'b':
                return B;
            case 'c':
                return C;
            case 'd':
                return D;
            case 'e':
                return E;
            case '>':
                return FASTER;
            case '<':
                return SLOWER;
            // A space marks a cleared answer, which is what the click handlers write. It and any
            // unknown code render as blank.
            case ' ':
            default:
                return null;
        }
    }

    /**
     * Invoked when the column header is clicked.  This method clears polling
     * responses from all clients when handled by the chair.  All other clicks
     * are ignored.
     *
     * @param chair true if the current client is the chair; false otherwise
     */
    public void handleHeaderClick(boolean chair)
    {
        if(!chair)
        {
            return;
        }

        // Every client's clear goes into one change set, which is committed once after the loop.
        // An empty list commits an empty set.
        PropertyChangeSet changeSet =
                clients.getConnection().getPropertyChangeSet();
        Iterator i = clients.iterator();
        while(i.hasNext())
        {
            ClientInfo ci = (ClientInfo)i.next();
            ci.setProperty(changeSet, property, ' ');
        }
        changeSet.commit();
    }

    /**
     * Invoked when group rows in the group list are clicked.  This method is
     * implemented to clear client polling states for all clients belonging to
     * the specified group if the current client is the chair.  All other
     * clicks are ignored.
     *
     * @param cg the group that has been clicked
     * @param chair true if the current client is a chair; false otherwise
     */
    public void handleGroupClick(ClientGroup cg, boolean chair)
    {
        if(!chair)
        {
            return;
        }

        PropertyChangeSet changeSet =
                clients.getConnection().getPropertyChangeSet();
        // This is the same reset as a header click, limited to members of the clicked group.
        Iterator i = cg.iterator();
        while(i.hasNext())
        {
            ClientInfo ci = (ClientInfo)i.next();
            ci.setProperty(changeSet, property, ' ');
        }
        changeSet.commit();
    }

    /**
     * Handles column single click events.  If the current client is the chair,
     * then this method clears the clicked client's polling response.
     *
     * @param ci the client that has been clicked
     * @param chair true if the current client is the chair; false otherwise
     */
    public void handleClick(ClientInfo ci, boolean chair)
    {
        if(!chair)
        {
            return;
        }
        // A single client is cleared directly, without a change set.
        ci.setProperty(property, ' ');
    }

    /**
     * Returns an icon for the header of this column.  The icon reflects the
     * current polling mode <code>Property</code> of group 0.
     *
     * @return the icon to show for this column header
     */
    public ImageIcon getHeaderIcon()
    {
        // The header follows the mode of group 0, whichever group the local user is in. With no
        // client list, or no group 0, it falls back to mode 0 and shows the "none" icon.
        short mode = 0;

        if(clients != null)
        {
            try
            {
                ClientGroup cg = clients.getClientGroup((short)0);

                mode = (cg == null) ? 0
                        : cg.getProperty("pollingMode", (short)0);
            }
            catch(IllegalArgumentException iax)
            {
                // If the group lookup rejects the id, the header shows no icon at all rather than
                // the "none" icon.
                return null;
            }
        }

        return modeToIcon(mode);
    }

    /**
     * Converts a multiple choice polling mode code to the header <code>Icon
     * </code> that it represents.
     *
     * @param mode an integer mode code
     * @return an icon representing the polling mode
     */
    private ImageIcon modeToIcon(short mode)
    {
        // These codes must match the values in SetPollTypeCmd's pollingTypeMap: 0 none, 1 yes_no,
        // 2 a_to_c, 3 a_to_d, 4 a_to_e, 5 pacing. Any other code yields no icon.
        switch(mode)
        {
            case 0:
                return hdrNone;
            case 1:
                return hdrYesNo;
            case 2:
                return hdrAtoC;
            case 3:
                return hdrAtoD;
            case 4:
                return hdrAtoE;
            case 5:
                return hdrSpeed;
            default:
                return null;
        }
    }
}
