package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.ParticipantGestureListener;
import com.dormelio.classroom.swing.ParticipantsPanel;
import com.dormelio.classroom.swing.components.SButton;
import com.dormelio.classroom.swing.components.SMenuButton;
import com.dormelio.classroom.swing.components.SToggleButton;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.ActionFeatureAdapter;
import com.dormelio.framework.location.ActionFeatureAdapterProvider;
import com.dormelio.framework.location.BooleanFeatureAdapter;
import com.dormelio.framework.location.BooleanFeatureAdapterProvider;
import com.dormelio.framework.location.EnumFeatureAdapter;
import com.dormelio.framework.location.EnumFeatureAdapterProvider;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.framework.location.MenuFactory;
import com.dormelio.framework.location.ParameterSource;
import com.dormelio.framework.location.SelectionParameterSource;
import com.dormelio.framework.location.StringFeatureAdapter;
import com.dormelio.framework.location.StringFeatureAdapterProvider;
import com.dormelio.framework.session.CRAnnotation;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRAnnotationChangeListener;
import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;
import com.dormelio.gui.KeyBindingAdapter;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CRadioButtonMenuItem;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.SwingRunnerSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;

/**
 * This class is the Participant Location Handler
 */
public class ParticipantLocationHandler
    extends AbstractSwingLocationHandler
    implements NotificationHints
{
    /** The location of this location handler: participant. */
    private static final String LOCATION = "participant";

    /**
     * The area for Features in this location: participantArea
     */
    private static final String AREA = "participantArea";

    /**
     * The title bar area of the participant panel: titleBar
     */
    private static final String TITLE_BAR_AREA = "titleBar";

    /**
     * The options menu for the participant panel: optionsMenu
     */
    private static final String OPTIONS_MENU_AREA = "optionsMenu";

    /**
     * The participant actions area in the main session list: participantActions
     */
    private static final String PARTICIPANT_ACTIONS_AREA = "participantActions";

    /**
     * The room name in the title bar that toggles the room menu: roomName
     */
    private static final String ROOM_NAME_AREA = "roomName";

    /**
     * The rooms menu that appears when the room name button is clicked:
     * roomsMenu
     */
    private static final String ROOMS_MENU_AREA = "roomsMenu";

    /**
     * The session actions in the main (non room) content: sessionActions
     */
    private static final String SESSION_ACTIONS_AREA = "sessionActions";

    /**
     * The popup menu in the participant panel: participantMenu
     */
    private static final String PARTICIPANT_MENU_AREA = "participantMenu";

    /**
     * The popup menu in the participant panel: roomMenu
     */
    private static final String ROOM_MENU_AREA = "roomMenu";

    /**
     * Area for participant gesture actions: gestureActions. For example in
     * gesture actions, "participants" and "room" parameters point to one or
     * more participants and one room respectively. Or "participants" point to
     * participants to promote and no "room" parameter, or "participants" point
     * to participants to demote and no "room" parameter.
     */
    private static final String GESTURE_ACTIONS_AREA = "gestureActions";

    /**
     * The section in an options or popup menu: participantMenuSection
     */
    private static final String MENU_SECTION = "participantMenuSection";

    /**
     * A section in the participant menu to contain permission-related items:
     * permissionSection
     */
    private static final String PERMISSION_SECTION = "permissionSection";

    /**
     * A section in the participant menu to contain participant-related items:
     * participantSection
     */
    private static final String PARTICIPANT_SECTION = "participantSection";

    /**
     * A section in an options menu to contain option-related items:
     * optionSection
     */
    private static final String OPTION_SECTION = "optionSection";

    /**
     * A section in the participant menu to contain breakout-related items:
     * breakoutSection
     */
    private static final String BREAKOUT_SECTION = "breakoutSection";

    /**
     * A section in the rooms menu to contain ROOMS-related items:
     * roomsSection
     */
    private static final String ROOMS_SECTION = "roomsSection";

    /**
     * A section in the options or rooms menu to contain session-related items:
     * sessionSection
     */
    private static final String SESSION_SECTION = "sessionSection";

    /**
     * A section in the options menu to contain polling related items:
     * pollingSection
     */
    private static final String POLLING_SECTION = "pollingSection";

    /**
     * A section in the options menu to contain item(s) related to switching the
     * session panel between rooms and session card: panelSection
     */
    private static final String PANEL_SECTION = "panelSection";

    /**
     * The participant gesture action type: participantGestureActionRole. This
     * hint is applied by the participant featureset to its actions so that the
     * participants panel implementation can use the actions in drag-and-drop
     * interactions.
     */
    private static final String ROLE = "participantGestureActionRole";

    /**
     * A participant gesture role that is used to identify actions that support
     * participant motion: moveParticipantsRole
     */
    private static final String MOVE_PARTICIPANTS_ROLE = "moveParticipantsRole";

    /**
     * A participant gesture role that is used to identified actions that support
     * promoting participants: promoteParticipantsRole
     */
    private static final String PROMOTE_PARTICIPANTS_ROLE = "promoteParticipantsRole";

    /**
     * A participant gesture role that is used to identified actions that support
     * demoting participants: demoteParticipantsRole
     */
    private static final String DEMOTE_PARTICIPANTS_ROLE = "demoteParticipantsRole";

    /**
     * A participant gesture role that is used to identified actions that support
     * chatting with a selected set of participants: chatToParticipantsRole
     */
    private static final String CHAT_TO_PARTICIPANTS_ROLE = "chatToParticipantsRole";

    /**
     * A special hint that allows Feature authors to specify the ordering of the
     * Feature in relation to other Features in the same 'area': order.
     */
    private static final String ORDER = "order";

    /**
     * A special hint that allows Feature authors to specify that an item of
     * status maintained by the server about a participant in the current room.
     * The hint value is the annotation as described in the
     * {@link com.dormelio.framework.session.CRAnnotation} interface: badge
     */
    private static final String BADGE = "badge";

    /**
     * Specifies the section that a FeatureSet places an action for the user to
     * click on to bring up next session step UI: sessionCard
     */
    private static final String SESSION_CARD = "sessionCard";

    /** Identifies the Session Card that surfaces polling UI: poll */
    private static final String POLL_CARD = "poll";

    /**
     * A map that holds Feature/FeatureAdapter pairs
     */
    private Map<Feature, FeatureAdapter> adapters = new HashMap<>();

    /**
     * A map that holds Feature/FeatureAdapter pairs for special instances of the
     * basic Feature types that can be rendered to apply globally, like the
     * Permissions panel check boxes
     */
    private Map<Feature, FeatureAdapter> globalPermissionAdapters = new HashMap<>();

    /**
     * Map values to names such that the name is specified by one of the
     * properties of the constants that start with the prefix ROLE in this
     * class.
     */
    private Map<String, ActionFeature> gestureActionFeatures = new HashMap<>();

    /** This holds the AnnotationBadger listeners. */
    private Map<Feature, AnnotationBadger> badgers = new HashMap<>();

    /**
     * This is added as a MetaDataListener for the room name String Feature
     */
    private MetaDataListener roomNameListener;

    /** Maps session card hint values to session cards. */
    private Map<String, ParticipantsPanel.SessionCard> sessionCards = new HashMap<>();

    /**
     * This holds the interested Features bound to their notifications.
     */
    private NotificationSupport notificationSupport = new NotificationSupport();

    /**
     * This holds application specific knowledge of menu section placements, etc.
     * for the options menu.
     */
    private MenuSectionSupport optionsMenuSupport = new MenuSectionSupport();

    /**
     * This holds application specific knowledge of menu section placements, etc.
     * for the rooms menu.
     */
    private MenuSectionSupport roomsMenuSupport = new MenuSectionSupport();

    /**
     * This holds application specific knowledge of menu section placements, etc.
     * for the participant menu.
     */
    private MenuSectionSupport participantMenuSupport = new MenuSectionSupport();

    /**
     * This holds application specific knowledge of menu section placements, etc.
     * for the room menu.
     */
    private MenuSectionSupport roomMenuSupport = new MenuSectionSupport();

    /**
     * Understands how to hook broadcast permission actions to platform-defined
     * controls
     */
    private GlobalPermissionsSupport globalPermissionsSupport = new GlobalPermissionsSupport();

    /** The participants panel */
    private ParticipantsPanel participantsPanel;

    /** The ActionFeatureAdapterProvider */
    private ActionFeatureAdapterProvider actionAdapterProvider;

    /** The BooleanFeatureAdapterProvider */
    private BooleanFeatureAdapterProvider booleanAdapterProvider;

    /** The StringFeatureAdapterProvider */
    private StringFeatureAdapterProvider stringAdapterProvider;

    /** The EnumFeatureAdapterProvider */
    private EnumFeatureAdapterProvider enumerationAdapterProvider;

    /** The session. */
    private CRSession session;

    /** The factory used to create menu items. */
    private MenuFactory factory;

    /** The list of parameter sources we use to resolve expressions. */
    private List<ParameterSource<?>> sources = null;

    /** The localized strings */
    private I18n i18n;

    /** The key binding adapter */
    @SuppressWarnings( { "FieldCanBeLocal" })
    private Provider<KeyBindingAdapter> keyBindingAdapter;

    /**
     * Creates a new instance of ParticipantLocationHandler
     */
    public ParticipantLocationHandler()
    {
        // Populate the session cards map
        sessionCards.put( POLL_CARD, ParticipantsPanel.SessionCard.POLL );

        // Construct the participants panel content listener. The meta-data
        // string name changes as the user switches between rooms and the
        // session.
        roomNameListener = new MetaDataListener()
        {
            // This is registered only on room-name StringFeatures in addRoomAction. Every other
            // metadata change is ignored.
            public void metaDataChanged( final MetaDataEvent e )
            {
                String id = e.getID();
                if ( id.equals( "Feature.name" ) )
                    SwingRunnerSupport.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            // The update runs through invokeLater so the panel is changed on the
                            // event thread. The new name is read from the event captured when the
                            // change was delivered.
                            participantsPanel.setCurrentRoomName( (String) e.getNewValue() );
                        }
                    } );
            }
        };
    }

    @Inject
    public void initBrokerAdapter( final BrokerAdapter brokerAdapter )
    {
        brokerAdapter.addLocationHandler( LOCATION, this );
    }

    @Inject
    public void initCRSession( CRSession session )
    {
        this.session = session;
    }

    @Inject
    public void initMenuItemFactory( MenuFactory factory )
    {
        this.factory = factory;
    }

    @Inject
    public void initSelectionParameterSource( SelectionParameterSource paramSrc )
    {
        // The participant source is added before the room source, so it comes first in the list
        // used to resolve expressions.
        if ( paramSrc != null )
        {
            addParameterSource( paramSrc.getParticipantParameterSource() );
            addParameterSource( paramSrc.getRoomParameterSource() );
        }
    }

    @Inject
    public void initI18n( I18nProvider prov )
    {
        this.i18n = prov.get( this );
    }

    @Inject
    public void initKeyBindingAdapterProvider( Provider<KeyBindingAdapter> kbaa )
    {
        this.keyBindingAdapter = kbaa;
    }

    /**
     * The list is created on first use under the object's lock. If no SelectionParameterSource is
     * injected, or it is null, sources stays null and addMenuItem passes null to the action
     * adapter provider.
     */
    private void addParameterSource( ParameterSource<?> src )
    {
        synchronized( this )
        {
            if ( sources == null )
                sources = new ArrayList<>();

            sources.add( src );
        }
    }

    @Inject
    public void initAdapterProviders( final ActionFeatureAdapterProvider actionAdapterProvider,
                                      final BooleanFeatureAdapterProvider booleanAdapterProvider,
                                      final StringFeatureAdapterProvider stringAdapterProvider,
                                      final EnumFeatureAdapterProvider enumerationAdapterProvider )
    {
        this.actionAdapterProvider = actionAdapterProvider;
        this.booleanAdapterProvider = booleanAdapterProvider;
        this.stringAdapterProvider = stringAdapterProvider;
        this.enumerationAdapterProvider = enumerationAdapterProvider;
    }

    /**
     * The add and remove methods call into participantsPanel, and the menu supports get their
     * menus here. This must therefore run before Features are routed to any panel area.
     */
    public void setParticipantsPanel( ParticipantsPanel participantsPanel )
    {
        this.participantsPanel = participantsPanel;

        // Configure our menu sections
        optionsMenuSupport.setMenu( participantsPanel.getOptionsMenu() );
        // These section names are what a Feature's participantMenuSection hint is matched against.
        // Each menu has its own MenuSectionSupport, so the same name, such as sessionSection, can
        // appear in several menus.
        optionsMenuSupport.addSection( PERMISSION_SECTION );
        optionsMenuSupport.addSection( OPTION_SECTION );
        optionsMenuSupport.addSection( BREAKOUT_SECTION );
        optionsMenuSupport.addSection( SESSION_SECTION );
        optionsMenuSupport.addSection( POLLING_SECTION );
        optionsMenuSupport.addSection( PANEL_SECTION );
        roomsMenuSupport.setMenu( participantsPanel.getRoomsMenu() );
        roomsMenuSupport.addSection( ROOMS_SECTION );
        roomsMenuSupport.addSection( SESSION_SECTION );
        roomsMenuSupport.addSection( BREAKOUT_SECTION );
        participantMenuSupport.setMenu( participantsPanel.getParticipantMenu() );
        participantMenuSupport.addSection( PERMISSION_SECTION );
        participantMenuSupport.addSection( PARTICIPANT_SECTION );
        participantMenuSupport.addSection( BREAKOUT_SECTION );
        participantMenuSupport.addSection( SESSION_SECTION );
        roomMenuSupport.setMenu( participantsPanel.getRoomMenu() );
        roomMenuSupport.addSection( SESSION_SECTION );
        roomMenuSupport.addSection( PARTICIPANT_SECTION );
        roomMenuSupport.addSection( BREAKOUT_SECTION );

        // Listen for changes in display to propagate feature notifications
        participantsPanel.addPropertyChangeListener( "expanded", new PropertyChangeListener()
        {
            // A change of the panel's "expanded" property is passed on as a "displayed"
            // notification, carrying the new value, to the Features registered for that name in
            // addFeatureSwing.
            public void propertyChange( PropertyChangeEvent e )
            {
                notificationSupport.notifyInterestedFeatures( "displayed", e.getNewValue() );
            }
        } );

        // Listen for participant gestures on the panel
        participantsPanel.addParticipantGestureListener( new ParticipantGestureListener()
        {
            // Each gesture returns false when no ActionFeature holds the role. Otherwise it
            // returns whether the fired action succeeded. Only a move passes a "room" parameter.
            // "participants" is a list view backed by the gesture's array.
            public boolean moveParticipants( CRParticipant[] participants, CRRoom room )
            {
                ActionFeature f = gestureActionFeatures.get( MOVE_PARTICIPANTS_ROLE );
                if ( f == null )
                    return ( false );
                Map<String, Object> params = new HashMap<>();
                params.put( "participants", Arrays.asList( participants ) );
                params.put( "room", room );
                return ( f.fireActionFeatureListeners( params ).isSuccessful() );
            }

            public boolean promoteParticipants( CRParticipant[] participants )
            {
                ActionFeature f = gestureActionFeatures.get( PROMOTE_PARTICIPANTS_ROLE );
                if ( f == null )
                    return ( false );
                Map<String, Object> params = new HashMap<>();
                params.put( "participants", Arrays.asList( participants ) );
                return ( f.fireActionFeatureListeners( params ).isSuccessful() );
            }

            public boolean demoteParticipants( CRParticipant[] participants )
            {
                ActionFeature f = gestureActionFeatures.get( DEMOTE_PARTICIPANTS_ROLE );
                if ( f == null )
                    return ( false );
                Map<String, Object> params = new HashMap<>();
                params.put( "participants", Arrays.asList( participants ) );
                return ( f.fireActionFeatureListeners( params ).isSuccessful() );
            }

            public boolean chatToParticipants( CRParticipant[] participants )
            {
                ActionFeature f = gestureActionFeatures.get( CHAT_TO_PARTICIPANTS_ROLE );
                if ( f == null )
                    return ( false );
                Map<String, Object> params = new HashMap<>();
                params.put( "participants", Arrays.asList( participants ) );
                return ( f.fireActionFeatureListeners( params ).isSuccessful() );
            }
        } );
    }

    protected void addFeatureSwing( Feature feature )
    {
        // Manage any potential notification of interest
        Object notification = feature.getHintValue( "notification" );
        // Notification interest is recorded before the area check. A Feature with a "notification"
        // hint but no participantArea hint still receives notifications.
        if ( notification != null )
            notificationSupport.addInterestedFeature( feature, String.valueOf( notification ) );

        // Obtain the area hint to determine if it is one of our areas of
        // interest
        Object area = feature.getHintValue( AREA );
        // Features without an area hint, or with an area not listed below, get no component here.
        // Only String hints equal to one of the area constants match.
        if ( area == null )
            return;

        // Handle the specific area
        if ( area.equals( TITLE_BAR_AREA ) )
            addTitleBarItem( feature );
        else if ( area.equals( OPTIONS_MENU_AREA ) )
            addMenuItem( feature, optionsMenuSupport );
        else if ( area.equals( PARTICIPANT_ACTIONS_AREA ) )
            addParticipantAction( feature );
        else if ( area.equals( ROOM_NAME_AREA ) )
            addRoomAction( feature );
        else if ( area.equals( ROOMS_MENU_AREA ) )
            addMenuItem( feature, roomsMenuSupport );
        else if ( area.equals( SESSION_ACTIONS_AREA ) )
            addSessionAction( feature );
        else if ( area.equals( PARTICIPANT_MENU_AREA ) )
            addMenuItem( feature, participantMenuSupport );
        else if ( area.equals( ROOM_MENU_AREA ) )
            addMenuItem( feature, roomMenuSupport );
        else if ( area.equals( GESTURE_ACTIONS_AREA ) )
            addGestureAction( feature );
    }

    protected void removeFeatureSwing( Feature feature )
    {
        // Check if we are now free of interest in a notification
        Object notification = feature.getHintValue( "notification" );
        // Removal reads the same hints again. A Feature is taken out of the notification set and
        // its area only if its hint values are still those it had when added.
        if ( notification != null )
            notificationSupport.removeInterestedFeature( feature, String.valueOf( notification ) );

        // Obtain the area for the Feature and determine if it is one of our
        // interesting areas.
        Object area = feature.getHintValue( AREA );
        if ( area == null )
            return;

        // Remove the feature from the area
        if ( area.equals( TITLE_BAR_AREA ) )
            removeTitleBarItem( feature );
        else if ( area.equals( OPTIONS_MENU_AREA ) )
            removeMenuItem( feature, optionsMenuSupport );
        else if ( area.equals( PARTICIPANT_ACTIONS_AREA ) )
            removeParticipantAction( feature );
        else if ( area.equals( ROOM_NAME_AREA ) )
            removeRoomAction( feature );
        else if ( area.equals( ROOMS_MENU_AREA ) )
            removeMenuItem( feature, roomsMenuSupport );
        else if ( area.equals( SESSION_ACTIONS_AREA ) )
            removeSessionAction( feature );
        else if ( area.equals( PARTICIPANT_MENU_AREA ) )
            removeMenuItem( feature, participantMenuSupport );
        else if ( area.equals( ROOM_MENU_AREA ) )
            removeMenuItem( feature, roomMenuSupport );
        else if ( area.equals( GESTURE_ACTIONS_AREA ) )
            removeGestureAction( feature );
    }

    /**
     * Add a Feature to the title bar.
     *
     * @param feature the Feature to add
     */
    private void addTitleBarItem( Feature feature )
    {
        // A StringFeature becomes a label, and Action and Boolean Features become buttons. Any
        // other type leaves c null, so nothing is stored or added.
        JComponent c = null;
        FeatureAdapter a = null;

        // Make the adapter based on the Feature type
        if ( feature instanceof StringFeature )
        {
            StringFeature sf = (StringFeature) feature;
            JLabel l = new JLabel();
            StringFeatureAdapter sa = stringAdapterProvider.get( LOCATION, sf, l, null );
            sa.setHasText( true );
            c = l;
            a = sa;
        }
        else if ( feature instanceof ActionFeature )
        {
            ActionFeature af = (ActionFeature) feature;
            SButton b = new SButton();
            ActionFeatureAdapter aa = actionAdapterProvider.get( LOCATION, af, b, null );
            aa.setHasIcon( true );
            aa.setHasToolTip( true );
            c = b;
            a = aa;
        }
        else if ( feature instanceof BooleanFeature )
        {
            BooleanFeature bf = (BooleanFeature) feature;
            SButton b = new SButton();
            BooleanFeatureAdapter ba = booleanAdapterProvider.get( LOCATION, bf, b, null );
            ba.setHasIcon( true );
            ba.setHasToolTip( true );
            c = b;
            a = ba;
        }

        // Maintain the adapter and add the component
        if ( c != null )
        {
            // The adapter is kept only when a component was made, so removeTitleBarItem finds
            // entries only for the three supported types.
            adapters.put( feature, a );
            participantsPanel.addTitleBarItem( c );
        }
    }

    /**
     * Remove a Feature from the title bar.
     *
     * @param feature the Feature to remove
     */
    private void removeTitleBarItem( Feature feature )
    {
        if ( adapters.containsKey( feature ) )
        {
            FeatureAdapter a = adapters.remove( feature );
            participantsPanel.removeTitleBarItem( (JComponent) a.getComponent() );
            a.dispose();
        }
    }

    /**
     * Add a boolean Feature to the set of global permissions.
     *
     * @param feature the Feature to add.
     */
    private void addGlobalPermission( BooleanFeature feature )
    {
        // The JButton built here is never placed in a menu by this class. It is handed to
        // globalPermissionsSupport together with the Feature's order hint.
        if ( feature != null )
        {
            // Build the global permissions adapter
            JButton button = new JButton();
            BooleanFeatureAdapter ba = booleanAdapterProvider.get( LOCATION, feature, button, null );
            ba.setHasIcon( true );

            // Maintain the Feature and FeatureAdapter and add the button to
            // the global permissions menus.
            Float orderHint = feature.getHintValue( ORDER, Float.class );
            float order = orderHint != null ? orderHint : 0f;
            globalPermissionAdapters.put( feature, ba );
            globalPermissionsSupport.add( button, ba, order );
        }
    }

    /**
     * Remove a Feature from the set of global permissions.
     *
     * @param feature to add.
     */
    private void removeGlobalPermission( BooleanFeature feature )
    {
        // This is called for every BooleanFeature removed from a menu. It does nothing unless the
        // Feature was registered as a global permission.
        if ( globalPermissionAdapters.containsKey( feature ) )
        {
            FeatureAdapter a = globalPermissionAdapters.remove( feature );
            JButton c = (JButton) a.getComponent();
            if ( c != null )
                globalPermissionsSupport.remove( c );
            a.dispose();
        }
    }

    /**
     * Add an item Feature to a menu. The item can be one of ActionFeature, a
     * BooleanFeature or StringFeature. The section and order hints are
     * significant.
     *
     * @param feature     the Feature to add
     * @param menuSupport the menu support for the menu
     */
    private void addMenuItem( Feature feature, final MenuSectionSupport menuSupport )
    {
        Container container = null;
        FeatureAdapter a = null;

        // Make the adapter based on the Feature type
        if ( feature instanceof ActionFeature )
        {
            ActionFeature af = (ActionFeature) feature;
            JMenuItem mi = factory.createItem( feature );
            // The parameter sources are passed so the action adapter can resolve participant and
            // room expressions. The interactive substitution text comes from the localized
            // strings.
            ActionFeatureAdapter aa = actionAdapterProvider.get( LOCATION, sources, af, mi, null );
            aa.setInteractiveSubstitution( i18n.getString( StringsProperties.MENUHANDLER_INTERACTIVEITEM ) );
            aa.setHasText( true );
            container = mi;
            a = aa;
        }
        else if ( feature instanceof BooleanFeature )
        {
            BooleanFeature bf = (BooleanFeature) feature;
            JMenuItem mi = factory.createItem( feature );
            BooleanFeatureAdapter ba = booleanAdapterProvider.get( LOCATION, bf, mi, null );
            ba.setHasText( true );

            // The icon, and with it the global-permission and icon-gap handling, applies only when
            // the BooleanFeature supplies at least one icon.
            if ( ( bf.getFalseIcon() != null ) || ( bf.getTrueIcon() != null ) )
            {
                ba.setHasIcon( true );

                // Special case for check boxes: if inside of the global
                // permissions, install the component into the set of special
                // permissions buttons. Note that this PATH test means that not
                // just any check-box will get this treatment.
                if ( mi instanceof JCheckBoxMenuItem && feature.getPath().endsWith( "Global" ) )
                    addGlobalPermission( bf );

                // For check boxes, fix the gap between the check box and the
                // icon so that it works as expected with the transparent icon
                // support.
                //
                // Icon/text gap issue is fixed in Java 1.6.
                if ( mi instanceof JCheckBoxMenuItem && ( Platform.getPlatform() != Platform.PLATFORM_WINDOWS || Platform.getVersion() < 6 ) )
                {
                    // This gap adjustment is applied to check-box items unless the platform
                    // reports 1 and a version of 6 or higher.
                    mi.setHorizontalTextPosition( SwingConstants.LEADING );
                    mi.setIconTextGap( 10 );
                }
            }

            container = mi;
            a = ba;
        }
        else if ( feature instanceof StringFeature )
        {
            StringFeature sf = (StringFeature) feature;
            JMenuItem mi = factory.createItem( feature );
            StringFeatureAdapter sa = stringAdapterProvider.get( LOCATION, sf, mi, null );
            sa.setHasText( true );
            container = mi;
            a = sa;
        }
        else if ( feature instanceof EnumeratedFeature )
        {
            EnumeratedFeature ef = (EnumeratedFeature) feature;

            // Special case for placing rendered choices into the rooms menu
            // directly.
            if ( menuSupport == roomsMenuSupport )
            {
                FlatEnumFeatureAdapter ea = new FlatEnumFeatureAdapter( LOCATION, ef, menuSupport );

                for ( Object val : ef.getEnumerationSet() )
                    if ( val != null )
                        ea.addItem( new CRadioButtonMenuItem(), val );

                // The container stays null because FlatEnumFeatureAdapter adds its items to the
                // menu itself. Adding a container below would put the values into the menu twice.
                container = null;
                a = ea;
            }
            else
            {
                CMenu menu = new CMenu();
                EnumFeatureAdapter ea = enumerationAdapterProvider.get( LOCATION, ef, menu, null );
                ea.setHasText( true );

                // The submenu path skips null enumeration values, as does the rooms-menu path
                // above.
                for ( Object val : ef.getEnumerationSet() )
                    if ( val != null )
                        ea.addItem( new CRadioButtonMenuItem(), val );

                container = menu;
                a = ea;
            }
        }

        // Maintain the adapter
        if ( a != null )
            adapters.put( feature, a );

        // Add the component to the respective menu
        if ( container != null )
        {
            // The section hint goes through String.valueOf, so a Feature with no section hint is
            // filed under the section name "null".
            Object section = feature.getHintValue( MENU_SECTION );
            Float orderHint = feature.getHintValue( ORDER, Float.class );
            float order = orderHint != null ? orderHint : 0f;
            menuSupport.add( (JComponent) container, String.valueOf( section ), order );
        }
    }

    /**
     * Remove an item Feature from a menu.
     *
     * @param feature     the Feature to remove
     * @param menuSupport the menu support for the menu
     */
    private void removeMenuItem( Feature feature, MenuSectionSupport menuSupport )
    {
        if ( adapters.containsKey( feature ) )
        {
            // Get rid of the adapter and remove the component
            FeatureAdapter a = adapters.remove( feature );
            // The component can be null, in which case only the adapter is disposed. The
            // global-permission check still runs afterwards.
            JComponent c = (JComponent) a.getComponent();
            if ( c != null )
                menuSupport.remove( c );
            a.dispose();

            // For Boolean features, check to see if we need to remove them
            // from the special collection of global permissions buttons
            if ( feature instanceof BooleanFeature )
                removeGlobalPermission( (BooleanFeature) feature );
        }
    }

    /**
     * Add an item to the participants pane, usually as a button. For example,
     * this might be a mute or hands-down button for a participant.
     *
     * @param feature the Feature to add
     */
    private void addParticipantAction( Feature feature )
    {
        // Only Boolean and Enumerated Features produce a participant action. For any other type c
        // stays null, and neither an adapter nor a badger is kept.
        JComponent c = null;
        FeatureAdapter a = null;

        // Add the participant action based on the Feature type. Only boolean
        // and enumerated Features are supported here.
        if ( feature instanceof BooleanFeature )
        {
            BooleanFeature bf = (BooleanFeature) feature;
            SToggleButton tb = new SToggleButton();
            BooleanFeatureAdapter ba = booleanAdapterProvider.get( LOCATION, bf, tb, null );
            ba.setHasIcon( true );
            ba.setHasToolTip( true );
            c = tb;
            a = ba;
        }
        else if ( feature instanceof EnumeratedFeature )
        {
            EnumeratedFeature ef = (EnumeratedFeature) feature;
            SMenuButton b = new SMenuButton()
            {
                // Components added to this button are routed into its menu items through addItem.
                // Anything that is not a JComponent is returned without being added.
                @Override
                public Component add( Component component )
                {
                    if ( component instanceof JComponent )
                        super.addItem( (JComponent) component );

                    return component;
                }

                // Overridden to prevent setting the text of the button; only
                // the menu itself is wanted.
                @Override
                public void setText( final String text )
                {
                }
            };
            b.setShowMenuOnHover( true );
            // The tooltip is taken from the Feature's description, since the button shows no text
            // of its own.
            b.setToolTipText( ef.getDescription() );
            EnumFeatureAdapter ea = enumerationAdapterProvider.get( LOCATION, ef, b, null );
            ea.setHasIcon( true );
            ea.setHasText( true );

            for ( Object val : ef.getEnumerationSet() )
                ea.addItem( new CRadioButtonMenuItem(), val );

            c = b;
            a = ea;
        }

        // Register for badge annotation changes
        if ( c instanceof SToggleButton && feature.hasHint( BADGE ) )
        {
            // Badges are attached only to toggle buttons, which means Boolean Features. An
            // Enumerated Feature with a badge hint gets no badger. The badger is registered with
            // the session under the annotation name from the hint.
            String annotation = feature.getHintValue( BADGE, String.class );
            AnnotationBadger b = new AnnotationBadger( (SToggleButton) c, annotation );
            session.addAnnotationChangeListener( annotation, b );
            badgers.put( feature, b );
        }

        // Maintain the adapter and add the component
        if ( c != null )
        {
            adapters.put( feature, a );

            // If the feature includes a Session Card hint, find out which
            // card this action needs to be surfaced under.
            Float orderHint = feature.getHintValue( ORDER, Float.class );
            float order = orderHint != null ? orderHint : 0f;
            // The card stays null when the Feature has no sessionCard hint or when the hint value
            // is not in sessionCards, which currently maps only "poll".
            ParticipantsPanel.SessionCard card = null;
            if ( feature.hasHint( SESSION_CARD ) )
                card = sessionCards.get( feature.getHintValue( SESSION_CARD ).toString() );
            participantsPanel.addParticipantAction( c, order, card );
        }
    }

    /**
     * Remove an item Feature from the participants pane.
     *
     * @param feature the Feature to remove
     */
    private void removeParticipantAction( Feature feature )
    {
        // Remove and unregister our annotation badger
        if ( badgers.containsKey( feature ) )
        {
            // The badger is unregistered using the annotation name it was created with, not the
            // Feature's current hint. This keeps it matched to the name used in
            // addParticipantAction.
            AnnotationBadger b = badgers.remove( feature );
            session.removeAnnotationChangeListener( b.getAnnotation(), b );
        }

        // Remove the feature
        if ( adapters.containsKey( feature ) )
        {
            FeatureAdapter a = adapters.remove( feature );
            participantsPanel.removeParticipantAction( (JComponent) a.getComponent() );
            a.dispose();
        }
    }

    /**
     * Add an item Feature that will be the room action label, which should be a
     * StringFeature.
     *
     * @param feature the Feature to add.
     */
    private void addRoomAction( Feature feature )
    {
        if ( feature instanceof StringFeature )
        {
            // The current name is shown at once, and later "Feature.name" changes reach the panel
            // through roomNameListener. Removing the Feature clears the name to null.
            StringFeature sf = (StringFeature) feature;
            sf.addMetaDataListener( roomNameListener );
            participantsPanel.setCurrentRoomName( sf.getName() );
        }
    }

    /**
     * Remove an item Feature from the room label, which should be a
     * StringFeature.
     *
     * @param feature the Feature to remove.
     */
    private void removeRoomAction( Feature feature )
    {
        if ( feature instanceof StringFeature )
        {
            feature.removeMetaDataListener( roomNameListener );
            participantsPanel.setCurrentRoomName( null );
        }
    }

    /**
     * Add a session Feature.
     *
     * @param feature the Feature to add
     */
    private void addSessionAction( Feature feature )
    {
    }

    /**
     * Remove a session Feature.
     *
     * @param feature the Feature to remove
     */
    private void removeSessionAction( Feature feature )
    {
    }

    /**
     * Add a participant gesture Feature.
     *
     * @param feature the Feature to add
     */
    private void addGestureAction( Feature feature )
    {
        if ( feature instanceof ActionFeature )
        {
            ActionFeature af = (ActionFeature) feature;
            Object role = af.getHintValue( ROLE );
            // The role hint is turned into a string, so an ActionFeature with no role is stored
            // under "null". A second Feature with the same role replaces the first. Removal drops
            // whatever Feature is stored under that role.
            gestureActionFeatures.put( String.valueOf( role ), af );
        }
    }

    /**
     * Remove a participant gesture Feature.
     *
     * @param feature the Feature to remove
     */
    private void removeGestureAction( Feature feature )
    {
        if ( feature instanceof ActionFeature )
        {
            // The role is read again from the Feature's current hint, so removal depends on the
            // hint still matching the value used when the Feature was added.
            Object role = feature.getHintValue( ROLE );
            gestureActionFeatures.remove( String.valueOf( role ) );
        }
    }

    /**
     * Construct an annotation badger to participate in the user features
     * protocol for rendering badges via participant action buttons.
     */
    private class AnnotationBadger
        implements CRAnnotationChangeListener
    {
        /** The toggle button. */
        private SToggleButton toggleButton;

        /** The linked annotation name. */
        private String annotation;

        /**
         * Construct a badger.
         *
         * @param toggleButton the toggle button.
         * @param annotation   the linked annotation.
         */
        public AnnotationBadger( SToggleButton toggleButton, String annotation )
        {
            this.toggleButton = toggleButton;
            // The annotation name is kept so the same name can be used to remove this listener
            // from the session.
            this.annotation = annotation;
        }

        /**
         * Get the linked annotation.
         *
         * @return the annotation associated with this badger.
         */
        public String getAnnotation()
        {
            return ( annotation );
        }

        public void onAnnotationValueChange( final CRAnnotationChangeEvent e )
        {
            CRAnnotation a = e.getNewAnnotation();
            // Annotation changes for every participant arrive here. Only those whose participant
            // reports isMe() update this button, because the badge shows the local user's own
            // state.
            CRParticipant p = session.getParticipantById( a.getID() );

            // Only handle changes related to me
            if ( p.isMe() )
            {
                // Now on the EDT, alter the toggle button
                SwingRunnerSupport.invokeLater( new Runnable()
                {
                    // The button is changed inside invokeLater so the Swing component is touched
                    // on the event thread. The annotation captured from the event is read there,
                    // not on the listener's thread.
                    public void run()
                    {
                        String text = null;
                        Object v = a.getValue();
                        // Only numeric annotation values produce a badge, and zero clears it. For
                        // example, a value of 3 shows "3", while 0, a non-number or null passes
                        // null to setBadgeText, which removes the text.
                        if ( v instanceof Number )
                        {
                            Number n = (Number) v;
                            if ( n.intValue() != 0 )
                                text = n.toString();
                        }
                        toggleButton.setBadgeText( text );
                    }
                } );
            }
        }
    }

    /**
     * This is a special type of enumeration feature adapter that constructs
     * menu items and places them directly in a flat menu.
     */
    private static class FlatEnumFeatureAdapter
        extends FeatureAdapter
        implements ActionListener
    {
        /** The feature */
        private EnumeratedFeature feature;

        /** The menu support */
        private MenuSectionSupport menuSupport;

        /** The map that holds radio buttons and their associated value */
        private Map<JRadioButtonMenuItem, Object> items = new HashMap<>();

        /**
         * Create the feature adapter.
         *
         * @param location    the location
         * @param feature     the feature
         * @param menuSupport the menu support
         */
        public FlatEnumFeatureAdapter( String location, EnumeratedFeature feature, MenuSectionSupport menuSupport )
        {
            // The rooms menu is handed to init as the adapter's component. The adapter listens to
            // the Feature's metadata so the radio items can follow value changes.
            super.init( location, feature, menuSupport.getMenu(), null );
            this.feature = feature;
            this.menuSupport = menuSupport;

            feature.addMetaDataListener( this );
        }

        /**
         * Add an item menu for an enumerated value.
         *
         * @param item  the item
         * @param value the enumerated value to map to the item
         */
        public void addItem( JRadioButtonMenuItem item, Object value )
        {
            // Initialize and maintain the mapping of item to value
            items.put( item, value );
            // Each item is mapped to its value so actionPerformed can look up what was clicked.
            item.addActionListener( this );

            // Determine the text value
            String text = feature.getValueText( value );
            // getValueText takes precedence. When it gives null for a non-null value, the value's
            // toString is used.
            if ( ( text == null ) && ( value != null ) )
                text = value.toString();
            item.setText( text );
            item.setSelected( value.equals( feature.getValue() ) );

            // Add the item to the appropriate section
            Object section = feature.getHintValue( MENU_SECTION );
            Float orderHint = feature.getHintValue( ORDER, Float.class );
            float order = orderHint != null ? orderHint : 0f;
            // Every item of one Feature goes to the same section and order, taken from that
            // Feature's hints.
            menuSupport.add( item, String.valueOf( section ), order );
        }

        /**
         * Cleanup by removing all the items.
         */
        @Override
        public void dispose()
        {
            // This undoes the constructor and addItem. It removes the metadata listener, detaches
            // and removes each radio item, then clears the map so no item stays referenced.
            feature.removeMetaDataListener( this );
            for ( JRadioButtonMenuItem mi : items.keySet() )
            {
                mi.removeActionListener( this );
                menuSupport.remove( mi );
            }

            // Clear the map of items
            items.clear();
        }

        /**
         * Apply the selection of the radio buttons to the enumerated item.
         *
         * @param value the value to select
         */
        private void applySelection( Object value )
        {
            for ( JRadioButtonMenuItem item : items.keySet() )
            {
                // A null value leaves every item deselected. Otherwise exactly the items mapped to
                // an equal value are selected.
                item.setSelected( ( value != null ) && value.equals( items.get( item ) ) );
            }
        }

        /**
         * Handle meta data change notification.
         *
         * @param e the e
         */
        public void doMetaDataChanged( MetaDataEvent e )
        {
            String id = e.getID();
            // Only value changes move the selection. All other metadata events are ignored.
            if ( id.equals( "ValueFeature.value" ) )
                applySelection( e.getNewValue() );
        }

        /**
         * Handle the radio button action.
         *
         * @param e the e
         */
        public void actionPerformed( ActionEvent e )
        {
            // The source is cast directly because this listener is attached only to items created
            // through addItem.
            JRadioButtonMenuItem mi = (JRadioButtonMenuItem) e.getSource();
            Object val = items.get( mi );

            // Force selection back to its original state if the value has
            // changed (meaning there's a full change request sequence
            // occurring) and the user clicks on a different item that
            // is supported for change. If we change the value immediately, when
            // the application handles the request, a no-op will be performed
            // because the requested value already matches the current value of
            // the feature. We need to tell the application about the
            // requested value and do it only if it is supported. In the case
            // where it is not supported, we just do the immediate change.
            if ( !val.equals( feature.getValue() ) )
                if ( feature.isChangeRequestSupported() )
                {
                    // Reverting every radio item to the current value means the clicked item is
                    // not shown as selected yet. The selection only moves once the application
                    // accepts the request and a "ValueFeature.value" event reaches
                    // doMetaDataChanged and applySelection.
                    applySelection( feature.getValue() );
                    feature.requestValue( val );
                }
                else
                    feature.setValue( val );
            else
                // Get the radio button back in its pressed state when the
                // change matched the existing state.
                mi.setSelected( true );
        }

        /**
         * Set whether or not this adapter supports text. Ignored.
         *
         * @param hasText true if this adapter has text, false if not.
         */
        public void setHasText( boolean hasText )
        {
        }

        /**
         * Set whether or not this adapter has a tool tip. Ignored.
         *
         * @param hasTip true if this adapter should have a tool tip, false if
         *               not.
         */
        public void setHasToolTip( boolean hasTip )
        {
        }
    }
}
