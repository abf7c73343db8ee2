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
 * The AudioInfoColumn controls the display of the audio column of the
 * Participants' Room Info portion of the ParticipantPanel on-screen.
 */
public class AudioInfoColumn
	extends		AccessInfoColumn
    implements  SortableInfoColumn,
                ParticipantKeepOnTopColumn
{
	private I18n i18n = new I18n(this);

	/** The total number of columns this InfoColumn will display */
	private static final int			COLUMN_WIDTH = 20;

	/** The icon for an off (not broadcasting) host */
	private static final int			OFF_ICON = 0;
	/** The icon for an off but active host */
	private static final int			OFF_ACTIVE_ICON = 1;
	/** The icon for an on host */
	private static final int			ON_ICON = 2;
	/** The icon for an on and active host */
	private static final int			ON_ACTIVE_ICON = 3;
    /** The end of the voip icon types */
    private static final int            END_ESP_ICON_TYPES = 4;
    /** The icon for a active telephony host */
    private static final int            TELEPHONY_ACTIVE_ICON = 4;
    /** The icon for an inactive telephony host */
    private static final int            TELEPHONY_INACTIVE_ICON = 5;
    /** the number of potential icons */
    private static final int            ICON_TYPES = 6;

	/** A null icon (just to keep proper width) */
	private static final int			COLORLESS_ICON = 0;
	/** The icon for the red status option */
	private static final int			RED_ICON = 1;
	/** The icon for the yellow status option */
	private static final int			YELLOW_ICON = 2;
	/** The icon for both the red and yellow status options */
	private static final int			RED_YELLOW_ICON = 3;
	/** The number of different icons of each type */
	private static final int			ICON_COLORS = 4;

	/** The height, in pixels, of the red and yellow status indicators */
	private static final int			STATUS_HEIGHT = 5;
	/** The width, in pixels, of the red and yellow status indicators */
	private static final int			STATUS_WIDTH = 5;
	/** The x offset within the icon image to draw the red status marker */
	private static final int			RED_X_OFFSET = 0;
	/** The y offset within the icon image to draw the red status marker */
	private static final int			RED_Y_OFFSET = STATUS_HEIGHT;
	/** The x offset within the icon image to draw the yellow status marker */
	private static final int			YELLOW_X_OFFSET = 0;
	/** The y offset within the icon image to draw the yellow status marker */
	private static final int			YELLOW_Y_OFFSET = 0;

    /** Audio mode values as returned by the telephony API */
    private static final int            AUDIO_MODE_VOIP = 1;
    /**
     * These values are compared with what getAudioMode returns. Any other value counts as neither
     * voip, telephony nor bridging.
     */
    private static final int            AUDIO_MODE_TELEPHONY = 2;
    private static final int            AUDIO_MODE_BRIDGING = 3;

    private ParticipantKeepTeleconferenceAlwaysFirst alwaysfirstFilter;
    private ParticipantKeepTeleconferenceAlwaysLast alwaysLastFilter;
    private ParticipantKeepTeleconferenceFirstWhenMutedFilter firstWhenMutedFilter;

    private ParticipantInfoKeepOnTopFilter[] participantKeepOnTopArray;


	/** The filter used to put a red status marker on an image */
	private StatusImageFilter	redFilter =
										new StatusImageFilter(0xffff0000,
												RED_X_OFFSET, RED_Y_OFFSET,
												STATUS_WIDTH, STATUS_HEIGHT);
	/** The filter used to put a yellow status marker on an image */
	private StatusImageFilter	yellowFilter =
										new StatusImageFilter(0xffffa000,
												YELLOW_X_OFFSET, YELLOW_Y_OFFSET,
												STATUS_WIDTH, STATUS_HEIGHT);

	/** The description of this data column */
	private String				description =				null;
	/** The header icon for this data column */
	private ImageIcon				header =					null;
	/** The client property used for access                      */
	private String				accessProp =				null;
	/**
	 * The client property (so far only used for screen share)
	 * indicating that mouse input is being passed to the presenter's system
	 */
	private String					activeProp =				null;
	/** The client property indicating that the yellow status marker should be on */
	private String					statusYellowProp =			null;
	/** The client property indicating that the red status marker should be on */
	private String					statusRedProp =				null;
    /** This client property indicates that audio output is in bridging mode*/
	private String					audioModeProp =				null;
    /** Array of all possible icons that can be displayed at a given time */
	private ImageIcon[][]			icons =
										new ImageIcon[ICON_COLORS][ICON_TYPES];
	/** The icon used to mark a group */
	private ImageIcon				grpIcon =					null;
	/** Stores indication of first or last in sort order, and which column is current sort column */
	private int sortOrder = -1;
    /** The audio module that is using this column object to display info, can be set to null*/
    private AudioModule module = null;
    /** This keeps track of the list of bridge clients */
    private ArrayList bridgeList = new ArrayList();
    /** this is the property change the listener that watches for the
     * Audio Bridging property */
    PropertyChangeListener audioModeForBridgingListener = null;

    // cached classes returned by getValueClass below
    static private Class booleanClass;
    static private Class imageIconClass;

	/**
	 * Generates an AudioInfoColumn with the given description, header icon, and
	 * access property.
	 *
	 * @param desc the description of this data column
	 * @param hdr the header icon for this data column
	 * @param access the client property used for access
	 * @param active the client property used for display
	 * @param module the audio module using this column
	 */
	public AudioInfoColumn(String desc, ImageIcon hdr, String access, String active, AudioModule module)
	{
		super(desc, hdr, access, active);

		description = desc;
		header = hdr;
		accessProp = access;
		activeProp = active;
		// The status and mode property names are fixed here, while access and active come from the
		// caller.
		statusYellowProp = "audioYellowStatus";
		statusRedProp = "audioRedStatus";
		audioModeProp = "TelephonyAPI.audioMode";
		setHeaderTooltip(i18n.getString("AudioInfoColumn.columnTooltip"), false);
		setHeaderTooltip(i18n.getString("AudioInfoColumn.columnTooltipChair"), true);

        this.module = module;
        alwaysfirstFilter = new  ParticipantKeepTeleconferenceAlwaysFirst(this.module);
        alwaysfirstFilter.setDescription(i18n.getString("ParticipantKeepTeleconferenceAlwaysFirst.keepTeleconferenceOnTop"));
        alwaysLastFilter = new ParticipantKeepTeleconferenceAlwaysLast(this.module);
        alwaysLastFilter.setDescription(i18n.getString("ParticipantKeepTeleconferenceAlwaysLast.keepTeleconferenceOnBottom"));
        firstWhenMutedFilter =  new ParticipantKeepTeleconferenceFirstWhenMutedFilter(this.module);
        firstWhenMutedFilter.setDescription(i18n.getString("ParticipantKeepTeleconferenceFirstWhenMuted.keepTeleconferenceOnTopWhenMuted"));

        // The order is always first, always last, first when muted. setFilterActive walks every
        // entry.
        participantKeepOnTopArray = new ParticipantInfoKeepOnTopFilter[3];
        participantKeepOnTopArray[0] = alwaysfirstFilter;
        participantKeepOnTopArray[1] = alwaysLastFilter;
        participantKeepOnTopArray[2] = firstWhenMutedFilter;
	}

	/**
	 * Sets the normal icons for this column.
	 * <P>
	 * Unlike many other <CODE>InfoColumn</CODE> classes, this one supports the
	 * ability to show colored status markers on the icon; the colored
	 * variants of the voip icons are created here.
	 *
	 * @param off the icon to use when off
	 * @param off_active the icon to use when off but active
	 * @param on the icon to use when on
	 * @param active the icon to use when on and active
	 * @param grp the icon to use for group marker
	 * @param telephony_inactive the icon to use for an inactive telephony client
	 * @param telephony_active the icon to use for an active telephony client
	 */
	public void setIcons(ImageIcon off, ImageIcon off_active, ImageIcon on, ImageIcon active,
            ImageIcon grp, ImageIcon telephony_inactive, ImageIcon telephony_active)
	{
		icons[COLORLESS_ICON][OFF_ICON] = off;
		icons[COLORLESS_ICON][OFF_ACTIVE_ICON] = off_active;
		icons[COLORLESS_ICON][ON_ICON] = on;
		icons[COLORLESS_ICON][ON_ACTIVE_ICON] = active;
        icons[COLORLESS_ICON][TELEPHONY_ACTIVE_ICON] = telephony_active;
        icons[COLORLESS_ICON][TELEPHONY_INACTIVE_ICON] = telephony_inactive;
		grpIcon = grp;

		// Only types 0 to 3 get coloured variants (ICON_TYPES - 2 = 4, the same as
		// END_ESP_ICON_TYPES). getValue shows the telephony icons only with COLORLESS_ICON. A null
		// colourless icon leaves its coloured variants null.
		for (int iconType = 0; iconType < ICON_TYPES - 2; iconType++)
			for (int iconColor = 1; iconColor < ICON_COLORS; iconColor++)
			{
				ImageIcon newIcon = icons[COLORLESS_ICON][iconType];
				if (newIcon != null)
				{
					ImageProducer orig = newIcon.getImage().getSource();

					switch (iconColor)
					{
						case RED_ICON:
							FilteredImageSource src = new FilteredImageSource(orig, redFilter);
							Image im = Toolkit.getDefaultToolkit().createImage(src);
							icons[iconColor][iconType] = new ImageIcon(im);
							break;
						case YELLOW_ICON:
							src = new FilteredImageSource(orig, yellowFilter);
							im = Toolkit.getDefaultToolkit().createImage(src);
							icons[iconColor][iconType] = new ImageIcon(im);
							break;
						// Yellow is drawn first and red over the yellow result. Yellow sits at y 0
						// and red at y 5 (STATUS_HEIGHT), so the two 5x5 markers stack in columns
						// 0 to 4 without overlapping.
						case RED_YELLOW_ICON:
							src = new FilteredImageSource(orig, yellowFilter);
							im = Toolkit.getDefaultToolkit().createImage(src);
							newIcon = new ImageIcon(im);
							orig = newIcon.getImage().getSource();
							src = new FilteredImageSource(orig, redFilter);
							im = Toolkit.getDefaultToolkit().createImage(src);
							icons[iconColor][iconType] = new ImageIcon(im);
							break;
						default:
							icons[iconColor][iconType] = newIcon;
							break;
					}
				}
			}
	}

	/**
	 * Returns the <CODE>Class</CODE> of the icons (for the
	 * <CODE>TableModel</CODE>), either <CODE>java.lang.Boolean</CODE> or
	 * <CODE>javax.swing.ImageIcon</CODE>.
	 *
	 * @return the <CODE>Class</CODE> of the icons displayed in this column,
	 * either <CODE>java.lang.Boolean</CODE> or <CODE>javax.swing.ImageIcon</CODE>
	 */
	public Class getValueClass()
	{
		// Boolean is reported when there is no ON icon, matching getValue, which then returns the
		// raw property. Both classes are looked up once and kept in statics.
		if (icons[COLORLESS_ICON][ON_ICON] == null)
			return booleanClass == null ?
				(booleanClass = classForName("java.lang.Boolean")) :
				booleanClass;

		return imageIconClass == null ?
				(imageIconClass = classForName("javax.swing.ImageIcon")) :
				imageIconClass;
	}

	/**
	 * Returns the value in the column for the given client.
	 *
	 * @param ci the client in whose row the value must be returned, or
	 * <CODE>null</CODE> if this is for the group row
	 * @param cg in implementation that deals with telephony this will be the ci's group
     * @return the value for the given client's row in this column
	 */
	public Object getValue(ClientInfo ci, ClientGroup cg)
	{
        int iconType = OFF_ICON;
        // The colour index is the OR of RED_ICON (1) and YELLOW_ICON (2). With both status
        // properties set it is 3, which is RED_YELLOW_ICON.
        int iconColor = COLORLESS_ICON;

        // If the client info is null, we are a group object, so return the group icon.
		if (ci != null)
		{
            // If we don't have icons show the boolean value of client property
			if (icons[COLORLESS_ICON][ON_ICON] == null)
			{
				// May be null when the client has no value for this property.
				return (Boolean)ci.getProperty(accessProp);
			}

            // Find the audio mode of the particular client.
            int audioMode = AUDIO_MODE_VOIP;
            // Any failure while reading the mode, including one thrown because module is null,
            // shows the client with the voip icons.
            try
            {
                audioMode = module.getAudioMode(ci.getAddress());
            }
            catch (Throwable t)
            {
                // fall back to the default audio mode
            }


            // We are in one of the telephony states.
            if (audioMode != AUDIO_MODE_VOIP)
            {
                // Both telephony and bridging clients take this branch. Their icons exist only
                // uncoloured, so no status markers are shown here.
                iconType = TELEPHONY_INACTIVE_ICON;
                // cg is dereferenced once the telephony API is present, so the group must be
                // passed for non-voip clients.
                ClientInfo bridgeCI = findBridgeClientInThisGroup(cg);

                // if the bridge is in the same group and it is active then we will show a active icon
                if (bridgeCI != null && bridgeCI.getProperty(activeProp, false))
                {
                    iconType = TELEPHONY_ACTIVE_ICON;
                }
                return icons[iconColor][iconType];
            }

            // if we pass down from above means we are not in one of the phone
            // states so we go with the voip states.

            iconType = OFF_ICON;

			// If we have an active icon, check the "active" property
			if (icons[COLORLESS_ICON][ON_ACTIVE_ICON] != null &&
				activeProp != null &&
				ci.getProperty(activeProp, false))
			{
				// Icon indices are combined with bitwise OR. OFF_ACTIVE_ICON is 1, so a later OR
				// with ON_ICON (2) gives ON_ACTIVE_ICON (3).
				iconType |= OFF_ACTIVE_ICON;
			}

			// Check the host's access property
			if (ci.getProperty(accessProp, false))
			{
				iconType |= ON_ICON;
			}

			// Check to see if we should add a red status dot
			if (ci.getProperty(statusRedProp, false))
				iconColor |= RED_ICON;

			// Check to see if we should add a yellow status dot
			if (ci.getProperty(statusYellowProp, false))
				iconColor |= YELLOW_ICON;

			// Return the appropriate icon
			return icons[iconColor][iconType];
		}

		// A null client means the group row.
		return grpIcon;
	}

    private ClientInfo findBridgeClientInThisGroup(ClientGroup cg)
    {
        // bridgeList is also changed by the audio mode listener, so every access holds its lock.
        synchronized(bridgeList)
        {

            TelephonyAPI api = module.getTelephonyAPI();
            if (api == null)
            {
                return null;
            }
            short grpID = cg.getGroupID();
            Iterator i = null;
            ClientInfo info;
            for (i = bridgeList.iterator(); i.hasNext(); )
            {
                info = (ClientInfo)i.next();
                // The first bridging client found in the same group decides the icon.
                if (info.getGroupID() == grpID)
                {
                    return info;
                }
            }

            return null;
        }


    }


    /** adds a listenser also checks the current state of the properties that we need to listen for. */
    void addBridgeListeners()
    {
        TelephonyAPI api = module.getTelephonyAPI();
        if (api == null)
        {
            return;
        }
        if (audioModeProp == null)
        {
            return;
        }

        // A new mode other than bridging, including null or a non-Integer value, removes the
        // source client. Only ClientInfo sources are tracked.
        audioModeForBridgingListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if (audioModeProp != null && evt.getPropertyName().equals(audioModeProp))
                {
                    Object mode = evt.getNewValue();
                    if (mode != null && mode instanceof Integer && ((Integer)mode).intValue() == AUDIO_MODE_BRIDGING)
                    {
                        Object source = evt.getSource();
                        if (source instanceof ClientInfo)
                        {
                            synchronized(bridgeList)
                            {
                                if ( ! bridgeList.contains(source))
                                {
                                    bridgeList.add(source);
                                }
                            }
                        }
                    }
                    else
                    {
                        Object source = evt.getSource();
                        if (source instanceof ClientInfo)
                        {
                            synchronized(bridgeList)
                            {
                                if (bridgeList.contains(source))
                                {
                                    bridgeList.remove(source);
                                }
                            }
                        }
                    }
                }
            }
        };
        // Registered before the scan below, so a change made during the scan still reaches
        // bridgeList. If the client list is null, the listener stays registered and bridgeList
        // keeps its old contents.
        api.addPropertyChangeListener(audioModeProp, audioModeForBridgingListener);
        ClientList clients = module.getClients();
        if (clients == null)
        {
            return;
        }

        // collect the clients that are already bridging
        bridgeList.clear();
        // Rebuilds bridgeList from the current modes; the contains check keeps each client in it
        // once.
        Iterator iter = clients.iterator();
        while (iter.hasNext())
        {
            ClientInfo info = (ClientInfo)iter.next();
            if (api.getAudioMode(info.getAddress()) == AUDIO_MODE_BRIDGING && ! bridgeList.contains(info))
            {
                bridgeList.add(info);
            }
        }
    }

    /** This stops the listening of bridge state changes.*/
    void removeBridgeListeners()
    {
        TelephonyAPI api = module.getTelephonyAPI();
        if (api == null)
        {
            return;
        }
        // bridgeList is left unchanged.
        api.removePropertyChangeListener(audioModeProp, audioModeForBridgingListener);
    }
	/**
	 * Returns whether this property change makes a repaint on this column
	 * necessary.
	 *
	 * @param prop the name of the property that changed in the client
	 *
	 * @return <CODE>true</CODE> if this column should be repainted
	 */
	public boolean needsRepaint(String prop)
	{
		// prop must not be null. accessProp is compared without a null check.
		if (prop.equals(accessProp))
			return true;
		if (null != activeProp && prop.equals(activeProp))
			return true;
		if (null != statusRedProp && prop.equals(statusRedProp))
			return true;
		if (null != statusYellowProp && prop.equals(statusYellowProp))
			return true;
        if(audioModeProp != null && prop.equals(audioModeProp))
        {
            return true;
        }
		return false;
	}

	/**
	 * Adds appropriate <CODE>PropertyChangeListener</CODE>s to the client list.
	 *
	 * @param clients the client list in which to add property change listeners
	 * @param lst the property change listener to add
	 */
	public void addListeners(ClientList clients, PropertyChangeListener lst)
	{
		// The superclass listeners are added first and removed last, so removal runs in reverse
		// order of adding.
		super.addListeners(clients, lst);
		if (null != statusRedProp)
			clients.addClientPropertyChangeListener(statusRedProp, lst);
		if (null != statusYellowProp)
			clients.addClientPropertyChangeListener(statusYellowProp, lst);
        TelephonyAPI api = module.getTelephonyAPI();
        if (api != null && audioModeProp != null)
        {
            // Audio mode changes come from the telephony API rather than the client list, so the
            // listener is registered there.
            api.addPropertyChangeListener(audioModeProp, lst);
        }

	}

	/**
	 * Removes appropriate <CODE>PropertyChangeListener</CODE>s from the client
	 * list.
	 *
	 * @param clients the client list in which to remove property change listeners
	 * @param lst the property change listener to remove
	 */
	public void removeListeners(ClientList clients, PropertyChangeListener lst)
	{
		if (null != statusRedProp)
			clients.removeClientPropertyChangeListener(statusRedProp, lst);
		if (null != statusYellowProp)
			clients.removeClientPropertyChangeListener(statusYellowProp, lst);
        TelephonyAPI api = module.getTelephonyAPI();
        if (api != null && audioModeProp != null)
        {
            api.removePropertyChangeListener(audioModeProp, lst);
        }

		super.removeListeners(clients, lst);
	}

    /** {@inheritdoc} */
    public void addSortPropertyChangeListener(ClientList clients, PropertyChangeListener listener)
    {
        if(audioModeProp != null)
        {
            TelephonyAPI api = module.getTelephonyAPI();
            if(api != null)
            {
                api.addPropertyChangeListener(audioModeProp, listener);
            }
        }
    }

    /** {@inheritdoc} */
    public void removeSortPropertyChangeListener(ClientList clients, PropertyChangeListener listener)
    {
        if(audioModeProp != null)
        {
            TelephonyAPI api = module.getTelephonyAPI();
            if(api != null)
            {
                api.removePropertyChangeListener(audioModeProp, listener);
            }
        }
    }

    /**
	 * Sets the sort order for this column.
	 * @param sortOrder  the position of this column in the sort order
	 * inforamtaion, -1 indicates this column is not a sort column.
	 */
	public void setSortOrder(int sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	/**
	 * @return - the position in the sort order, if the sort order is -1 don't sort with this
	 */
	public int getSortOrder()
	{
		return this.sortOrder;
	}

	/**
	 * @return - true is this is the default sort column.  false if not.
	 */
	public boolean isDefaultSortColumn()
	{
       return false;
	}

	/**
	 * @return - a human readable name for this sort column
	 */
	public String getSortDescription()
	{

        return  i18n.getString("AudioInfoColumn.sortDescription");
	}
    /**
     * Orders the clients by audio mode: voip clients first, then telephony
     * clients, then bridging clients.
     *
     * @param clientList the client list whose visible clients are used if no iterator is given
     * @param currentSortedIterator  the iterator to sort and return, will use the iterator of
     * the client list if null
     * @return an ordered clientInfo iterator
     **/
    public synchronized Iterator getSortedIterator(ClientList clientList , Iterator currentSortedIterator)
      {
      // Without a module or telephony API the incoming iterator comes back untouched, even when it
      // is null.
      if (module == null || module.getTelephonyAPI() == null)
      {
        return currentSortedIterator;
      }

      // The iterator is consumed by the loop below.
      if (currentSortedIterator == null)
      {
        currentSortedIterator = clientList.visibleIterator();
      }

      // Stable three-band partition: voip clients go in at topVoipPosition, telephony clients at
      // middleTelephonyPosition, and bridging clients are appended. For input V1 T1 B1 V2 T2 the
      // list grows [V1], [V1,T1], [V1,T1,B1], [V1,V2,T1,B1] and ends as [V1,V2,T1,T2,B1], keeping
      // the incoming order within each band.
      ArrayList returnMap = new ArrayList();
      int topVoipPosition = 0;
      int middleTelephonyPosition = 0;
      for (Iterator i = currentSortedIterator; i.hasNext(); )
      {
        ClientInfo ci = (ClientInfo)i.next();
        // This local sortOrder holds the audio mode and hides the field of the same name. A client
        // whose mode matches none of the three values is appended at the end like a bridging client.
        int sortOrder = module.getTelephonyAPI().getAudioMode(ci.getAddress());
        if (AUDIO_MODE_VOIP == sortOrder)
        {
          returnMap.add(topVoipPosition, ci);
          topVoipPosition++;
          middleTelephonyPosition++;
        }
        else if (AUDIO_MODE_BRIDGING == sortOrder)
        {
          // bridging clients go to the end
          returnMap.add(ci);
        }
        else if (AUDIO_MODE_TELEPHONY == sortOrder)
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

    /** {@inheritdoc}. */
    public ParticipantInfoKeepOnTopFilter[] getFilters()
    {
        // Null while telephony is disabled. Otherwise the column's own array is returned, so a
        // caller writing into it changes this column's filters.
        if (module == null || ! module.isTelephonyEnabled())
        {
            return null;
        }
        return participantKeepOnTopArray;
    }

    /**
     * This is used to find out if a filter that is part of the filters returned by {@link #getFilters()} is active.
     *
     *
     * @param f the filter to test for active
     * @return true if the filter is active, false if not
     **/
    public boolean isFilterActive(ParticipantInfoKeepOnTopFilter f)
    {
        // Filters of other classes always report inactive.
        if ( ! (f instanceof AudioKeepOnTopFilter))
        {
            return false;
        }
        return ((AudioKeepOnTopFilter)f).isActive();
    }

    /**
     * Sets the active status of the given filter, turning off the other filters of this column.
     *
     * @param f the filter to change the active status of
     * @param active true or false depending on weather or not the filter should be active.
     **/
    public void setFilterActive(ParticipantInfoKeepOnTopFilter f, boolean active)
    {

        if ( ! (f instanceof AudioKeepOnTopFilter))
        {
            return;
        }
        // turn off all of the filter make only the passed in one active
        for (int i = 0; i < participantKeepOnTopArray.length; i++)
        {
            if (participantKeepOnTopArray[i] instanceof AudioKeepOnTopFilter)
            {
                ((AudioKeepOnTopFilter)participantKeepOnTopArray[i]).setActive(false);
            }
        }
        ((AudioKeepOnTopFilter)f).setActive(active);

    }
    /** only enabled if telephony is enabled in the module. */
    public boolean isEnabled()
    {

        if(module == null || ! module.isTelephonyEnabled())
        {
            return false;
        }

        return true;
    }

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Turns the checked lookup failure into an unchecked error, so callers need no catch.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
