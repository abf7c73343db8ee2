package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.ParticipantInfoKeepOnTopFilter;
import com.dormelio.groupware.ParticipantKeepOnTopColumn;
import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.groupware.StatusImageFilter;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.StringUtils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * Participant list column showing each client's audio state as an icon. Rows are ordered by audio
 * mode, and keep-on-top filters are offered when telephony is enabled.
 */
public class AudioInfoColumn extends AccessInfoColumn implements SortableInfoColumn, ParticipantKeepOnTopColumn {

    private I18n i18n = new I18n(this);
    
    // icon specifications
    private static final int COLUMN_WIDTH = 20;

    private static final int OFF_ICON = 0;
    private static final int OFF_ACTIVE_ICON = 1;
    private static final int ON_ICON = 2;
    private static final int ON_ACTIVE_ICON = 3;
    private static final int TELEPHONY_ACTIVE_ICON = 4;
    private static final int TELEPHONY_INACTIVE_ICON = 5;
    private static final int ICON_TYPES = 6;

    private static final int COLORLESS_ICON = 0;
    private static final int RED_ICON = 1;
    private static final int YELLOW_ICON = 2;
    private static final int RED_YELLOW_ICON = 3;
    private static final int ICON_COLORS = 4;

    private static final int STATUS_HEIGHT = 5;
    private static final int STATUS_WIDTH = 5;
    private static final int RED_X_OFFSET = 0;
    private static final int RED_Y_OFFSET = 5;
    private static final int YELLOW_X_OFFSET = 0;
    private static final int YELLOW_Y_OFFSET = 0;

    private ParticipantKeepTeleconferenceAlwaysFirst alwaysfirstFilter;
    private ParticipantKeepTeleconferenceAlwaysLast alwaysLastFilter;
    private ParticipantKeepTeleconferenceFirstWhenMutedFilter firstWhenMutedFilter;
    private ParticipantInfoKeepOnTopFilter[] participantKeepOnTopArray;
    private StatusImageFilter redFilter = new StatusImageFilter(0xffff0000, RED_X_OFFSET, RED_Y_OFFSET, STATUS_WIDTH, STATUS_HEIGHT);
    private StatusImageFilter yellowFilter = new StatusImageFilter(0xffffa000, YELLOW_X_OFFSET, YELLOW_Y_OFFSET, STATUS_WIDTH, STATUS_HEIGHT);

    private String description = null;
    private ImageIcon header = null;
    private String accessProp = null;
    private String activeProp = null;
    private String statusYellowProp = null;
    private String statusRedProp = null;
    private String audioModeProp = null;
    private String floorProp = null;
    /**
     * The array is indexed [colour][type]. Row 0 (colourless) comes from setIcons, and rows 1 to 3
     * are tinted copies of it.
     */
    private ImageIcon[][] icons = new ImageIcon[ICON_COLORS][ICON_TYPES];
    private ImageIcon grpIcon = null;
    private int sortOrder = -1;
    private AudioModule module = null;
    /**
     * Holds the clients whose audio mode is 3 (bridge). Every read and every listener update locks
     * this list.
     */
    private ArrayList bridgeList = new ArrayList();
    PropertyChangeListener audioModeForBridgingListener = null;
    static Class booleanClass;
    static Class imageIconClass;

    /**
     * Creates a new AudioInfoColumn
     *
     * @param desc the description for the column, used in menus
     * @param hdr the image header for the column
     * @param access the property name for the access flag
     * @param active the property name for the active flag (may be null if not
     *    needed)
     * @param module the audio module providing audio modes and telephony
     */
    public AudioInfoColumn(String desc, ImageIcon hdr, String access, String active,
                           AudioModule module)
    {
        super(desc, hdr, access, active);

        this.description = desc;
        this.header = hdr;
        this.accessProp = access;
        this.activeProp = active;
        // These property names are fixed and do not depend on the constructor arguments.
        this.statusYellowProp = "audioYellowStatus";
        this.statusRedProp = "audioRedStatus";
        this.audioModeProp = "TelephonyAPI.audioMode";
        this.floorProp = "audioFloor";

        setHeaderTooltip(i18n.getString("AudioInfoColumn.columnTooltip"), false);
        setHeaderTooltip(i18n.getString("AudioInfoColumn.columnTooltipChair"), true);

        this.module = module;

        // setup filter
        alwaysfirstFilter = new ParticipantKeepTeleconferenceAlwaysFirst(module);
        alwaysfirstFilter.setName(i18n.getString("ParticipantKeepTeleconferenceAlwaysFirst.keepTeleconferenceOnTop"));
        alwaysfirstFilter.setDescription(i18n.getString("ParticipantKeepTeleconferenceAlwaysFirst.keepTeleconferenceOnTopDesc"));
        // Only the always-first filter starts active. The array order is first, last,
        // first-when-muted.
        alwaysfirstFilter.setActive(true);

        alwaysLastFilter = new ParticipantKeepTeleconferenceAlwaysLast(module);
        alwaysLastFilter.setName(i18n.getString("ParticipantKeepTeleconferenceAlwaysLast.keepTeleconferenceOnBottom"));
        alwaysLastFilter.setDescription(i18n.getString("ParticipantKeepTeleconferenceAlwaysLast.keepTeleconferenceOnBottomDesc"));

        firstWhenMutedFilter = new ParticipantKeepTeleconferenceFirstWhenMutedFilter(module);
        firstWhenMutedFilter.setName(i18n.getString("ParticipantKeepTeleconferenceFirstWhenMuted.keepTeleconferenceOnTopWhenMuted"));
        firstWhenMutedFilter.setDescription(i18n.getString("ParticipantKeepTeleconferenceFirstWhenMuted.keepTeleconferenceOnTopWhenMutedDesc"));

        participantKeepOnTopArray = new ParticipantInfoKeepOnTopFilter[3];
        participantKeepOnTopArray[0] = alwaysfirstFilter;
        participantKeepOnTopArray[1] = alwaysLastFilter;
        participantKeepOnTopArray[2] = firstWhenMutedFilter;
    }

    public void setIcons(ImageIcon off, ImageIcon off_active,
       ImageIcon on, ImageIcon active, ImageIcon grp,
       ImageIcon telephony_inactive, ImageIcon telephony_active)
    {
        this.icons[COLORLESS_ICON][OFF_ICON] = off;
        this.icons[COLORLESS_ICON][OFF_ACTIVE_ICON] = off_active;
        this.icons[COLORLESS_ICON][ON_ICON] = on;
        this.icons[COLORLESS_ICON][ON_ACTIVE_ICON] = active;
        this.icons[COLORLESS_ICON][TELEPHONY_ACTIVE_ICON] = telephony_active;
        this.icons[COLORLESS_ICON][TELEPHONY_INACTIVE_ICON] = telephony_inactive;

        this.grpIcon = grp;

        // For each type with a colourless icon, the red, yellow and red-yellow variants are built.
        // A null input leaves all of its variants null.
        for(int iconType = OFF_ICON; iconType < ICON_TYPES; iconType++)
        {
            for(int iconColor = RED_ICON; iconColor < ICON_COLORS; iconColor++)
            {
                ImageIcon newIcon = this.icons[COLORLESS_ICON][iconType];

                if(newIcon != null)
                {
                    ImageProducer orig = newIcon.getImage().getSource();
                    FilteredImageSource src;
                    Image im;

                    switch(iconColor)
                    {
                        case RED_ICON:
                            src = new FilteredImageSource(orig, this.redFilter);
                            im = Toolkit.getDefaultToolkit().createImage(src);
                            this.icons[iconColor][iconType] = new ImageIcon(im);

                            break;
                        case YELLOW_ICON:
                            src = new FilteredImageSource(orig, this.yellowFilter);
                            im = Toolkit.getDefaultToolkit().createImage(src);
                            this.icons[iconColor][iconType] = new ImageIcon(im);

                            break;
                        case RED_YELLOW_ICON:
                            // Red-yellow applies the yellow filter, then applies the red filter to
                            // that result, so both marks end up on one image.
                            src = new FilteredImageSource(orig, this.yellowFilter);
                            im = Toolkit.getDefaultToolkit().createImage(src);
                            newIcon = new ImageIcon(im);
                            orig = newIcon.getImage().getSource();
                            src = new FilteredImageSource(orig, this.redFilter);
                            im = Toolkit.getDefaultToolkit().createImage(src);
                            this.icons[iconColor][iconType] = new ImageIcon(im);

                            break;
                        default:
                            this.icons[iconColor][iconType] = newIcon;

                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the class of the values in this column: Boolean when no icons
     * have been set, ImageIcon otherwise. The class is loaded on first use.
     *
     * @return the appropriate class for the value types.
     */
    public Class getValueClass()
    {
        // Without an ON icon the column holds plain Booleans. This matches getValue, which returns
        // the access flag in that case.
        if(this.icons[COLORLESS_ICON][ON_ICON] == null)
        {
            return booleanClass == null
                ? (booleanClass = loadClass("java.lang.Boolean"))
                : booleanClass;
        }

        return imageIconClass == null ? (imageIconClass = loadClass("javax.swing.ImageIcon")) : imageIconClass;
    }

    /**
     * Returns the value for a given row in this column. Without icons this is
     * the access flag; otherwise it is the icon combining the access, active
     * and status flags of the user, or of the bridge in the user's group for
     * telephony users. Rows without client info get the group icon.
     *
     * @param ci the client info for the row requested (may be null)
     * @param cg the (optional) group info for the given row (may be null)
     * @return the value for a given row in this column
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        int iconType = OFF_ICON;
        int iconColor = COLORLESS_ICON;

        if(ci != null)
        {
            if(this.icons[COLORLESS_ICON][ON_ICON] == null)
            {
                return (Boolean)ci.getProperty(this.accessProp);
            }

            // VoIP (1) unless the module reports another audio mode
            int mode = 1;
            // If the lookup throws, mode stays 1 and the row is drawn as an ordinary VoIP user.
            try
            {
                mode = module.getAudioMode(ci.getAddress());
            }
            catch(Throwable t)
            {
            }
            // Modes 0 and 1 use the user's own flags. Any other mode takes its active and status
            // flags from the bridge client in the same group.
            if(mode == 1 ||
                mode == 0)
            {
                // Active sets bit 1 and access sets bit 2, so the type is 0 (off), 1 (off active),
                // 2 (on) or 3 (on active).
                if(this.icons[COLORLESS_ICON][ON_ACTIVE_ICON] != null && this.activeProp != null)
                {
                    if(ci.getProperty(this.activeProp, false))
                    {
                        iconType |= OFF_ACTIVE_ICON;
                    }
                }

                if(ci.getProperty(this.accessProp, false))
                {
                    iconType |= ON_ICON;
                }

                // The colour bits combine the same way: red 1 | yellow 2 = 3, which selects the
                // red-yellow row.
                if(ci.getProperty(this.statusRedProp, false))
                {
                    iconColor |= RED_ICON;
                }

                if(ci.getProperty(this.statusYellowProp, false))
                {
                    iconColor |= YELLOW_ICON;
                }
            }
            else
            {
                // With no group or no bridge found, the row shows the colourless inactive
                // telephony icon.
                iconType = TELEPHONY_INACTIVE_ICON;
                
                ClientInfo bridgeCI = findBridgeClientInThisGroup(cg);
                if(bridgeCI != null)
                {
                    if(bridgeCI.getProperty(this.activeProp, false))
                    {
                        iconType = TELEPHONY_ACTIVE_ICON;
                    }

                }

                if(bridgeCI != null)
                {
                    if(bridgeCI.getProperty(this.statusRedProp, false))
                    {
                        iconColor |= RED_ICON;
                    }

                    if(bridgeCI.getProperty(this.statusYellowProp, false))
                    {
                        iconColor |= YELLOW_ICON;
                    }
                }
            }

        }
        else
        {
            return grpIcon;
        }

        // This can be null when setIcons was not given the icon for this type.
        return this.icons[iconColor][iconType];
    }

    /**
     * Returns the first bridge client whose group ID matches the group. Returns null when there is
     * no telephony API or the group is null.
     */
    private ClientInfo findBridgeClientInThisGroup(ClientGroup cg)
    {
        ClientInfo bridgeCI = null;
        ClientInfo ci;

        // The lock stops the audio mode listener from changing the list during the scan.
        synchronized(bridgeList)
        {
            TelephonyAPI api = module.getTelephonyAPI();
            if(api == null || cg == null)
            {
                return bridgeCI;
            }

            short grpID = cg.getGroupID();
            Iterator i = bridgeList.iterator();
            while(i.hasNext())
            {
                ci = (ClientInfo)i.next();
                if(ci.getGroupID() == grpID)
                {
                    bridgeCI = ci;
                    break;
                }
            }
        }

        return bridgeCI;
    }

    /**
     * Tracks bridge clients. A new audio mode of 3 adds the source client, and any other value
     * removes it.
     */
    void addBridgeListeners()
    {
        TelephonyAPI api = module.getTelephonyAPI();
        if(api == null)
        {
            return;
        }

        if(audioModeProp == null)
        {
            return;
        }
        audioModeForBridgingListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if(audioModeProp != null
                    && evt.getPropertyName().equals(audioModeProp))
                {
                    Object mode = evt.getNewValue();
                    // audio mode 3 marks a bridge client
                    if(mode != null && mode instanceof Integer &&
                        ((Integer)mode).intValue() ==
                        3)
                    {
                        Object source = evt.getSource();
                        if(source instanceof ClientInfo)
                        {
                            //make sure the bridgeList collection isn't being iterated during the update
                            synchronized(bridgeList)
                            {
                                // The contains check keeps each client in the list at most once.
                                if(bridgeList.contains(source) == false)
                                {
                                    bridgeList.add(source);
                                }
                            }
                        }
                    }
                    else
                    {
                        Object source = evt.getSource();
                        if(source instanceof ClientInfo)
                        {
                            //make sure the bridgeList collection isn't being iterated during the update
                            synchronized(bridgeList)
                            {
                                if(bridgeList.contains(source) == true)
                                {
                                    bridgeList.remove(source);
                                }
                            }
                        }
                    }
                }
            }
        };

        // The listener is registered before the list is rebuilt from the current clients. If there
        // is no client list, the old contents are kept.
        api.addPropertyChangeListener(audioModeProp, audioModeForBridgingListener);
        ClientList clients = module.getClients();
        if(clients == null)
        {
            return;
        }

        bridgeList.clear();

        Iterator iter = clients.iterator();
        while(iter.hasNext())
        {
            ClientInfo info = (ClientInfo)iter.next();
            if(api.getAudioMode(info.getAddress()) ==
                3)
            {
                if(!bridgeList.contains(info))
                {
                    bridgeList.add(info);
                }
            }
        }
    }

    /**
     * Only the listener is removed; bridgeList keeps its current entries.
     */
    void removeBridgeListeners()
    {
        TelephonyAPI api = module.getTelephonyAPI();
        if(api == null)
        {
            return;
        }

        api.removePropertyChangeListener(audioModeProp, audioModeForBridgingListener);
    }

    /**
     * returns true if the column needs to be repainted for a given property
     * change
     *
     * @param prop the property changing
     */
    public boolean needsRepaint(String prop)
    {

        // does it match the access property?
        if(prop.equals(this.accessProp))
        {
            return true;
        }

        // does it match the active property?
        if((this.activeProp != null) && (prop.equals(this.activeProp)))
        {
            return true;
        }

        // does it match the red status property?
        if((this.statusRedProp != null) && (prop.equals(this.statusRedProp)))
        {
            return true;
        }

        // does it match the yellow status property?
        if((this.statusYellowProp != null) && (prop.equals(this.statusYellowProp)))
        {
            return true;
        }

        if((this.audioModeProp != null) && (prop.equals(this.audioModeProp)))
        {
            return true;
        }

        return false;
    }

    /**
     * returns true if the column needs to be re-sorted for a given property
     * change
     *
     * @param prop the property changing
     * @param address the address of the property change
     */
    public boolean needsResort(String prop, short address)
    {
        // A resort is needed only when the floor or audio mode changes on a bridge address.
        // Without a telephony API it is never needed.
        if(StringUtils.isEqual(floorProp, prop) || StringUtils.isEqual(audioModeProp, prop))
        {
            TelephonyAPI api = module.getTelephonyAPI();
            if(api == null)
            {
                return false;
            }

            if(api.isBridge(address))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * adds listeners for the column property values and status values so
     * changes can be tracked
     *
     * @param clients the client list that this column is in
     * @param lst the property change listener (to add) that will be listening
     * for changes
     */
    public void addListeners(ClientList clients, PropertyChangeListener lst)
    {
        super.addListeners(clients, lst);
        if(this.statusRedProp != null)
        {
            clients.addClientPropertyChangeListener(this.statusRedProp, lst);
        }
        
        if(this.statusYellowProp != null)
        {
            clients.addClientPropertyChangeListener(this.statusYellowProp, lst);
        }

        TelephonyAPI api = module.getTelephonyAPI();
        if(api != null && this.audioModeProp != null)
        {
            api.addPropertyChangeListener(this.audioModeProp, lst);
        }
        
    }

    /**
     * removes listeners for the column property values and status values
     *
     * @param clients the client list that this column is in
     * @param lst the property change listener (to remove) that has been
     * listening for changes
     */
    public void removeListeners(ClientList clients, PropertyChangeListener lst)
    {
        // Removal runs in reverse order to addListeners: this class's listeners first, then the
        // superclass ones.
        if(this.statusRedProp != null)
        {
            clients.removeClientPropertyChangeListener(this.statusRedProp, lst);
        }
        
        if(this.statusYellowProp != null)
        {
            clients.removeClientPropertyChangeListener(this.statusYellowProp, lst);
        }

        TelephonyAPI api = module.getTelephonyAPI();
        if(api != null && this.audioModeProp != null)
        {
            api.removePropertyChangeListener(this.audioModeProp, lst);
        }

        super.removeListeners(clients, lst);
    }

    /**
     * Add a listener for property changes that affect sorting
     *
     * @param clients the clients list that this column is in
     * @param listener the sort change listener.
     */
    public void addSortPropertyChangeListener(final ClientList clients, final PropertyChangeListener listener)
    {
        if(this.audioModeProp != null)
        {
            TelephonyAPI api = module.getTelephonyAPI();
            if(api != null)
            {
                api.addPropertyChangeListener(this.audioModeProp, listener);
            }
        }

        if(this.floorProp != null)
        {
            clients.addClientPropertyChangeListener(this.floorProp, listener);
        }
    }

    /**
     * Remove a listener for property changes that affect sorting
     *
     * @param clients the clients list that this column is in
     * @param listener the sort change listener.
     */
    public void removeSortPropertyChangeListener(final ClientList clients,
                                                 final PropertyChangeListener listener)
    {
        if(this.audioModeProp != null)
        {
            TelephonyAPI api = module.getTelephonyAPI();
            if(api != null)
            {
                api.removePropertyChangeListener(this.audioModeProp, listener);
            }
        }

        if(this.floorProp != null)
        {
            clients.removeClientPropertyChangeListener(this.floorProp, listener);
        }
    }

    /**
     * registers a listener for any property changes that require reordering the
     * list due to keep on top position properties
     * 
     * @param clients the client list instance in which to register the listener
     * @param listener the property change listener to register for property
     * changes that determine keep on top position of clients.
     */
    public void addKeepOnTopPropertyChangeListener(ClientList clients, PropertyChangeListener listener)
    {
        // The listener is registered only while the first-when-muted filter is active. The
        // hard-coded name matches floorProp.
        if(firstWhenMutedFilter.isActive())
        {
            clients.addPropertyChangeListener("audioFloor", listener);
        }
    }

    /**
     * removes a listener for any property changes that require reordering the
     * list due to keep on top position properties
     * 
     * @param clients the client list instance in which the listener is registered
     * @param listener the property change listener to remove for keep on top
     * properties
     */
    public void removeKeepOnTopPropertyChangeListener(ClientList clients, PropertyChangeListener listener)
    {
        // Removal does not check the filter. A listener added while the filter was active is still
        // removed after the filter is switched off.
        clients.removePropertyChangeListener("audioFloor", listener);
    }

    /**
     * Sets the sort order for this column
     *
     * @param sortOrder the sort order.
     */
    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the sort order for this column
     *
     * @return the sort order.
     */
    public int getSortOrder()
    {
        return this.sortOrder;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dormelio.groupware.SortableInfoColumn#isDefaultSortColumn()
     */
    public boolean isDefaultSortColumn()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dormelio.groupware.SortableInfoColumn#getSortDescription()
     */
    public String getSortDescription()
    {
        return i18n.getString("AudioInfoColumn.sortDescription");
    }

    /* (non-Javadoc)
     * @see com.dormelio.groupware.SortableInfoColumn#getSortedIterator(com.dormelio.jinx.ClientList, java.util.Iterator)
     */
    public synchronized Iterator getSortedIterator(ClientList clientList, Iterator currentSortedIterator)
    {
        // Without a module or telephony API, the incoming order is returned unchanged. With a null
        // incoming iterator, the visible clients are used.
        if(this.module == null || this.module.getTelephonyAPI() == null)
        {
            return currentSortedIterator;
        }
        
        if(currentSortedIterator == null)
        {
            currentSortedIterator = clientList.visibleIterator();
        }
        
        //tracks position in list where VoIP clients are inserted
        int topVoipPosition = 0;
        
        //tracks position in list where Telephony clients are inserted
        int middleTelephonyPosition = 0;
        
        // Each group keeps its incoming relative order. Example input: A(1) B(2) C(3) D(1) E(2)
        // F(0). Output: A D B E C F.
        ArrayList returnMap = new ArrayList();
        
        /* sorting algorithm:  
            Place VoIP clients (mode 1) at top of map
            Place clients in audio mode 2 immediately under any VoIP participants
            Place clients in audio mode 3 (bridge) at bottom of list
            Clients in any other mode go at the bottom too
            */
        for(Iterator i=currentSortedIterator; i.hasNext();)
        {
            ClientInfo ci = (ClientInfo) i.next();
            int sortOrder = this.module.getAudioMode(ci.getAddress());
            
            if(1 == sortOrder)
            {
                returnMap.add(topVoipPosition, ci);
                topVoipPosition++;
                // Moving the VoIP boundary also moves the mode 2 insertion point, so mode 2
                // clients stay below every VoIP client.
                middleTelephonyPosition++;
            }
            else if(2 == sortOrder)
            {
                returnMap.add(middleTelephonyPosition, ci);
                middleTelephonyPosition++;
            }
            else
            {
                returnMap.add(ci);
            }
        }

        return returnMap.iterator();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dormelio.groupware.ParticipantKeepOnTopColumn#getFilters()
     */
    public ParticipantInfoKeepOnTopFilter[] getFilters()
    {
        // Returns null when telephony is disabled, so callers must handle a null array.
        if(module == null || !module.isTelephonyEnabled())
        {
            return null;
        }

        return participantKeepOnTopArray;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dormelio.groupware.ParticipantKeepOnTopColumn#isFilterActive(com
     * .dormelio.groupware.ParticipantInfoKeepOnTopFilter)
     */
    public boolean isFilterActive(ParticipantInfoKeepOnTopFilter f)
    {
        if(!(f instanceof AudioKeepOnTopFilter))
        {
            return false;
        }

        return ((AudioKeepOnTopFilter)f).isActive();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dormelio.groupware.ParticipantKeepOnTopColumn#setFilterActive(com
     * .dormelio.groupware.ParticipantInfoKeepOnTopFilter, boolean)
     */
    public void setFilterActive(ParticipantInfoKeepOnTopFilter f, boolean active)
    {
        if(!(f instanceof AudioKeepOnTopFilter))
        {
            return;
        }

        // At most one filter is active at a time. Activating f turns off the other two, and
        // deactivating f leaves all three off.
        for(int i = 0; i < participantKeepOnTopArray.length; i++)
        {
            AudioKeepOnTopFilter curFilter = (AudioKeepOnTopFilter)participantKeepOnTopArray[i];
            curFilter.setActive(curFilter == f ? active : false);
        }
    }

    public boolean isEnabled()
    {
        if(module == null || !module.isTelephonyEnabled())
        {
            return false;
        }

        return true;
    }

    /**
     * Loads the given class
     *
     * @param className the class name
     * @return the class
     */
    static Class loadClass(String className)
    {
        // A missing class is rethrown as an Error, so callers do not catch a checked exception.
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
} // AudioInfoColumn
