package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.imps.Impls;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Default single-string table cell renderer for session attendee content. This
 * class uses character highlight to help distinguish various types of
 * attendees.
 * 
 */
@Singleton
public class ParticipantInfoTextRenderer implements TableCellRenderer
{
    private I18n i18n;
    private DefaultTableCellRenderer parent;
    /** char to mark chair names */
    private String chairDesc = null;
    /** char to mark "my" name */
    private String myDesc = null;
    /** char to mark "audio setup" state */
    private String audioSetupDesc = null;
    /** char to mark "stepped away" */
    private String awayDesc = null;
    /** char to mark telephone bridge names */
    private String bridgeDesc = null;
    /** char to mark "has profile" */
    private String profileDesc = null;
    /** icon for group spacers */
    private ImageIcon groupIcon = null;
    /** icon for ordinary members */
    private ImageIcon memberIcon = null;
    /** icon for last member in group */
    private ImageIcon lastMemberIcon = null;

    /** Profile data API for the session. */
    private ProfileDataAPI profile = null;

    private ColorClerk colors;
    private FontClerk fontClerk;
    private ChairProtocol chairProtocol;
    private Impls impls;

    @Inject
    public ParticipantInfoTextRenderer(DefaultTableCellRenderer parent,ColorClerk colors,I18n i18n) 
    {
        this.parent=parent;
        this.colors=colors;
        myDesc = i18n.getString(StringsProperties.PARTICIPANTINFOTEXTRENDERER_ME);
        audioSetupDesc = i18n.getString(StringsProperties.PARTICIPANTINFOTEXTRENDERER_AUDIOSETUP);
        awayDesc = i18n.getString(StringsProperties.PARTICIPANTINFOTEXTRENDERER_AWAY);
        bridgeDesc = i18n.getString(StringsProperties.PARTICIPANTINFOTEXTRENDERER_BRIDGE);
        profileDesc = i18n.getString(StringsProperties.PARTICIPANTINFOTEXTRENDERER_PROFILE);
        // icons
        groupIcon = i18n.getIcon(StringsProperties.PARTICIPANTINFOTEXTRENDERER_GROUP);
        memberIcon = i18n.getIcon(StringsProperties.PARTICIPANTINFOTEXTRENDERER_MEMBER);
        lastMemberIcon = i18n.getIcon(StringsProperties.PARTICIPANTINFOTEXTRENDERER_LASTMEMBER);
        updateColors();
    }

    @Inject
    public void initImpls(Impls impls)
    {
        this.impls=impls;
    }
    
    @Inject
    public void initChairProtocol(ChairProtocol cp)
    {
        this.chairProtocol=cp;
    }
    
    @Inject
    public void initFontClerk(FontClerk fc)
    {
        this.fontClerk=fc;
    }
    

    /**
     * Set the character used to identify moderator names
     * 
     * @param desc
     */
    public void setModeratorDescription(String desc)
    {
        // Until this is set, chairs get no qualifier in getAnnotatedName.
        chairDesc = desc;
    }

    /**
     * This handles updating colors for module renderers.
     */
    public void updateColors()
    {
        colors.update();
    }

    ColorClerk getColors()
    {
        return colors;
    }

    /**
     * Set the ProfileDataAPI implementation used to
     * determine the availability of profile data
     * 
     * @param api the ProfileDataAPI implementation to set
     */
    public void setProfileDataAPI(ProfileDataAPI api)
    {
        profile = api;
    }

    /**
     * Look at the supplied base name, and characteristics of the client, and
     * figure out what should be displayed. This method can be
     * used independent of the main rendering method, to ensure consistency in
     * the way personal information is decorated.
     * 
     * @param base - base name to display
     * @param ci - client information
     * @return the decorated string
     */
    public String getAnnotatedName(String base, ClientInfo ci)
    {
        String name = base;
        String qualifiers = null;
        // Needs initChairProtocol to have run, and ci must belong to a client list.
        Chair chair = chairProtocol.fetchChair(ci.getClientList());
        boolean isChair = chair.contains(ci.getAddress());
        boolean isAway = ci.getProperty("participant.steppedAway", false);
        boolean isSettingUpAudio = ci.getProperty("participant.settingUpAudio", false);

        // Away takes precedence over audio setup, and only one of the two is shown. If awayDesc is
        // null, an away client falls through to the audio setup check.
        if (isAway && awayDesc != null)
            qualifiers = awayDesc;
        else if (isSettingUpAudio)
            qualifiers = audioSetupDesc;
        if (isChair && chairDesc != null)
            qualifiers = append(qualifiers, chairDesc);
        if (ci.isMe() && myDesc != null)
            qualifiers = append(qualifiers, myDesc);
        if (isBridge(ci) && bridgeDesc != null)
            qualifiers = append(qualifiers, bridgeDesc);
        if (profile != null && profile.hasProfile(ci.getAddress()))
            qualifiers = append(qualifiers, profileDesc);

        // Example: base "Host" with away text "A" and chair text "C" gives "Host (A, C)". With no
        // qualifiers the base is returned unchanged.
        if (qualifiers != null)
            name += " (" + qualifiers + ")";
        return name;
    }

    /**
     * Find out if the client represents a telephone audio bridge
     * 
     * @param ci the client
     * @return boolean true if client represents an audio bridge
     */
    private boolean isBridge(ClientInfo ci)
    {
        // Looked up on every call. With no telephony implementation, no client counts as a bridge.
        TelephonyAPI telephony = (TelephonyAPI)impls.findBest(TelephonyAPI.class);
        if (telephony != null) return telephony.isBridge(ci.getAddress());
        return false;
    }

    /**
     * Append one string to another with a ", " separator
     * 
     * @param target
     * @param s
     * @return append result
     */
    private String append(String target, String s)
    {
        if (target == null) return s;
        // Reassigning the parameter has no effect outside; only the returned string matters.
        return target += ", " + s;
    }

    public Component getTableCellRendererComponent(JTable tbl, Object value, boolean sel,
            boolean focus, int row, int col)
    {
        // The table model must be a ParticipantTableModel and value must be a String, or the casts
        // throw.
        ParticipantTableModel model = (ParticipantTableModel)tbl.getModel();
        Object obj = model.getClientOrGroup(row);
        // Any value other than 0 keeps the icon. Rows that are neither a client nor a group leave
        // icon null anyway. Members of group 0 get no icon.
        short groupID = -32767;
        boolean isChair = false;
        boolean isAway = false;
        boolean isSettingUpAudio = false;
        boolean me = false;
        String name = (String)value;
        ImageIcon icon = null;

        // update colors in case of changes
        updateColors();

        if (obj instanceof ClientInfo)
        {
            ClientInfo ci = (ClientInfo)obj;

            // State is read here for colors and fonts. getAnnotatedName reads it again for the
            // text.
            Chair chair = chairProtocol.fetchChair(ci.getClientList());
            isChair = chair.contains(ci.getAddress());
            isAway = ci.getProperty("participant.steppedAway", false);
            isSettingUpAudio = ci.getProperty("participant.settingUpAudio", false);
            me = ci.isMe();
            groupID = ci.getGroupID();
            name = getAnnotatedName(name, ci);
            // A member whose following row yields no client gets the last-member icon.
            if (model.getClient(row + 1) == null)
                icon = lastMemberIcon;
            else
                icon = memberIcon;
        }
        else if (obj instanceof ClientGroup)
        {
            ClientGroup cg = (ClientGroup)obj;
            groupID = cg.getGroupID();
            icon = groupIcon;
        }
        // The delegate must return a JLabel. The annotated name is passed instead of value so the
        // delegate shows it.
        JLabel c = (JLabel)parent.getTableCellRendererComponent(
                tbl, name, sel, focus, row, col);

        // foreground color (and objects may be me as well)
        if (!isAway && !isSettingUpAudio)
        {
            // Away or audio-setup coloring overrides the "me" coloring. Unselected away rows use
            // getMyColor.
            if (me)
            {
                if (sel)
                    c.setForeground(colors.getSelectME());
                else
                    c.setForeground(colors.getNormalME());
            }
            else
            {
                if (sel)
                    c.setForeground(colors.getSelectFG());
                else
                    c.setForeground(colors.getNormalFG());
            }
        }
        else
        {
            if (sel)
                c.setForeground(colors.getSelectAway());
            else
                c.setForeground(colors.getMyColor());
        }

        // alternating row background color
        if (!sel && (row % 2) == 0)
            c.setBackground(colors.getAlternBG());
        else if (sel)
            c.setBackground(colors.getSelectBG());
        else
            c.setBackground(colors.getNormalBG());

        // style
        if (isChair)
        {
            // The font is set only for chairs or for away and audio-setup rows. Other rows keep
            // the font the parent renderer applied.
            if (!isAway && !isSettingUpAudio)
                c.setFont(fontClerk.getChairFont());
            else
                c.setFont(fontClerk.getChairAwayFont());
        }
        else
        {
            // might be stepped away or setting up audio only
            if (isAway || isSettingUpAudio)
                c.setFont(fontClerk.getAwayFont());
        }

        // no icon for members of group 0
        if (groupID != 0)
            c.setIcon(icon);
        else
            c.setIcon(null);
        return c;
    }
}
