/*
 * Builds a participants side bar with a participant console above a participant list, and connects
 * it to the session, the feature broker and the stored preferences. The injected init methods
 * store the collaborators and register listeners. The first addNotify then creates four broker
 * features: two permission entries that stay hidden until the local participant is chair, a
 * show-permissions toggle kept in preferences, and a dock action whose label follows the docked
 * property. addNotify and the docked listener use the injected i18n, broker, preferences and
 * panels, so injection has to finish before the panel is attached. Most public methods forward to
 * the console or the list.
 */
package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.components.SSideBarPanel;
import com.dormelio.classroom.swing.location.ParticipantLocationHandler;
import com.dormelio.classroom.swing.location.ParticipantSessionLocationHandler;
import com.dormelio.classroom.swing.participant.ParticipantConsolePanel;
import com.dormelio.classroom.swing.participant.ParticipantListPanel;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.CRSessionType;
import com.dormelio.framework.session.listener.CRParticipantAdapter;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * This side bar panel implement an interface to work with the participants in
 * the room.
 */
public class ParticipantsPanel extends SSideBarPanel implements TopFocusReceiver
{
    /**
     * Key prefix for this panel's preferences, so the pref key below reads
     * "Gemini.participantsPanel.showAllPermissions".
     */
    private static final String BASE = "Gemini.participantsPanel.";
    private static final String SHOW_ALL_PERMISSIONS_PREF = BASE + "showAllPermissions";
    private static final boolean SHOW_ALL_PERMISSIONS_DEFAULT = false;

    /**
     * Both panels are set by initPanelsAndLocationHandler and stay null until then, so every
     * forwarding method below needs that injection first.
     */
    private ParticipantListPanel listPanel;
    private ParticipantConsolePanel consolePanel;

    private I18n i18n;

    private FeatureBroker featureBroker;
    private Preferences preferences;

    /**
     * The features stay null until the first addNotify; the ChairPermission listener checks for
     * this and returns early.
     */
    private StringFeature sessionPermissionsFeature;
    private StringFeature participantPermissionsFeature;
    private BooleanFeature showMyPermissionsFeature;
    /**
     * dockFeature is also the marker that addNotify uses to create the features only once.
     */
    private ActionFeature dockFeature;

    /**
     * Names the console card that a session display, action or participant action belongs to; POLL
     * is the only card.
     */
    public enum SessionCard
    {
        POLL
    }

    /**
     * Default constructor.
     */
    public ParticipantsPanel()
    {
        // Renames the dock action so it names what the next toggle will do: the detach label while
        // docked, the attach label otherwise. It uses dockFeature and i18n, so it depends on
        // addNotify and initI18n having run.
        addPropertyChangeListener("docked", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                // Unboxes the new value, so the property has to carry a non-null Boolean.
                boolean docked = (Boolean) e.getNewValue();

                if (docked) {
                    dockFeature.setName(i18n.
                            getString(StringsProperties.
                            SIDEBARPANEL_DETACH_PANEL));
                } else {
                    dockFeature.setName(i18n.
                            getString(StringsProperties.
                            SIDEBARPANEL_ATTACH_PANEL));
                }
            }
        });
    }

    @Inject
    public void initPanelsAndLocationHandler(final ParticipantConsolePanel consolePanel, final ParticipantListPanel listPanel,
            final ParticipantSessionLocationHandler participantSessionLocationHandler,
            final ParticipantLocationHandler locationHandler)
    {
        // The console starts hidden and is shown only by the session listener when the local
        // participant joins an online session.
        consolePanel.setVisible(false);
        JPanel c = (JPanel) getContentPane();
        c.setLayout(new BorderLayout());
        // NORTH gives the console its preferred height and CENTER lets the list fill the rest of
        // the content pane.
        c.add(consolePanel, BorderLayout.NORTH);
        c.add(listPanel, BorderLayout.CENTER);
        this.listPanel = listPanel;
        this.consolePanel = consolePanel;
        // Gives the console to the session location handler and registers this panel with the
        // participant location handler.
        participantSessionLocationHandler.setParticipantConsolePanel(consolePanel);
        locationHandler.setParticipantsPanel(this);
    }

    @Inject
    public void initI18n(final I18nProvider provider)
    {
        // Resolves the string bundle for this panel. The title, the feature names and the dock
        // labels all come from it.
        i18n = provider.get(this);
        setTitle(i18n.getString(StringsProperties.PARTICIPANTSPANEL_NAME));
    }

    @Inject
    public void initSession(final CRSession session)
    {
        session.addParticipantListener(new CRParticipantAdapter() {
            @Override
            public void onMeAdded(CRParticipantEvent e)
            {
                // The console is shown only for an ONLINE session type. Any other type keeps it
                // hidden.
                consolePanel.setVisible(session.getSessionType() == CRSessionType.ONLINE);
            }

            @Override
            public void onMeRemoved(CRParticipantEvent e)
            {
                consolePanel.setVisible(false);
            }
        });
        // Reacts only to the "ChairPermission" permission. Each value change publishes both
        // permission features when the local participant is chair and unpublishes them when not.
        // If there is no local participant yet, or addNotify has not created the features, nothing
        // changes and the features keep the unpublished state they were created with.
        session.addPermissionChangeListener("ChairPermission", new CRPermissionChangeListener()
        {
            public void onPermissionValueChange(CRPermissionChangeEvent e)
            {
                CRParticipant me = session.getMe();
                if (me == null || sessionPermissionsFeature == null) return;
                boolean chair = me.isChair();
                featureBroker.setFeaturePublished(sessionPermissionsFeature, chair);
                featureBroker.setFeaturePublished(participantPermissionsFeature, chair);
            }

            // Changes to the permission default are ignored. Only value changes affect publishing.
            public void onPermissionDefaultChange(CRPermissionChangeEvent e)
            {
            }
        });
    }

    @Inject
    public void initFeatureBroker(final FeatureBroker featureBroker)
    {
        this.featureBroker = featureBroker;
    }

    @Inject
    public void initPreferences(final Preferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public void addNotify()
    {
        super.addNotify();

        // Runs on every attach, unlike the feature setup below, which runs only once.
        listPanel.touchUp();

        // create features, once only
        if (dockFeature == null) {
            // Both permission features are created disabled and unpublished. Only the
            // ChairPermission listener publishes them later.
            sessionPermissionsFeature = featureBroker.createStringFeature(this,
                    "/ui/participant/sessionPermissions", false, i18n.getString(StringsProperties.PARTICIPANTSPANEL_SESSION_PERMISSIONS), null, null);
            sessionPermissionsFeature.setEnabled(false);
            featureBroker.addFeature(sessionPermissionsFeature);
            featureBroker.setFeaturePublished(sessionPermissionsFeature, false);

            participantPermissionsFeature = featureBroker.createStringFeature(this,
                    "/ui/participant/participantPermissions", false, i18n.getString(StringsProperties.PARTICIPANTSPANEL_PARTICIPANT_PERMISSIONS), null, null);
            participantPermissionsFeature.setEnabled(false);
            featureBroker.addFeature(participantPermissionsFeature);
            featureBroker.setFeaturePublished(participantPermissionsFeature, false);

            // Reads the stored show-all-permissions choice once, falling back to false.
            boolean value = preferences.getBooleanSetting(SHOW_ALL_PERMISSIONS_PREF, SHOW_ALL_PERMISSIONS_DEFAULT);
            showMyPermissionsFeature = featureBroker.createBooleanFeature(this, "/ui/participant/showMyPermissions", true, value, i18n.getString(StringsProperties.PARTICIPANTSPANEL_SHOW_MY_PERMISSIONS), null);
            showMyPermissionsFeature.setEnabled(true);
            // On every later toggle, pushes the new value to the console and writes it back to
            // preferences so the choice persists.
            showMyPermissionsFeature.addValueChangeListener(new MetaDataListener()
            {
                public void metaDataChanged(MetaDataEvent e)
                {
                    boolean value = (Boolean) e.getNewValue();
                    consolePanel.setShowingAllPermissions(value);
                    preferences.setSetting(SHOW_ALL_PERMISSIONS_PREF, value);
                }
            });
            featureBroker.addFeature(showMyPermissionsFeature);
            featureBroker.setFeaturePublished(showMyPermissionsFeature, true);
            // The listener only sees later changes, so the value read from preferences is applied
            // to the console here.
            consolePanel.setShowingAllPermissions(value);

            // Starts with the detach label. The docked listener replaces it whenever the docked
            // state changes.
            dockFeature = featureBroker.createActionFeature(this, "/ui/participant/dock",
                    i18n.getString(StringsProperties.SIDEBARPANEL_DETACH_PANEL), null);
            dockFeature.addActionFeatureListener(new ActionFeatureListener() {
                public void actionPerformed(ActionFeatureEvent e)
                {
                    // Flips the docked state. The resulting docked property change then relabels
                    // this feature.
                    setDocked(!isDocked());
                }
            });
            featureBroker.addFeature(dockFeature);
            featureBroker.setFeaturePublished(dockFeature, true);
        }
    }

    @Override
    protected void setContentVisible(boolean contentVisible)
    {
        // Only the list follows content visibility. The console's visibility stays under the
        // control of the session listener.
        listPanel.setVisible(contentVisible);
    }

    /**
     * @see TopFocusReceiver#requestTopFocus()
     */
    public boolean requestTopFocus()
    {
        // Focus goes to the list, and its requestFirstFocus result is returned as this panel's
        // answer.
        return listPanel.requestFirstFocus();
    }

    /**
     * Sets the room name shown in the console panel.
     *
     * @param roomName
     */
    public void setCurrentRoomName(String roomName)
    {
        consolePanel.setRoomName(roomName);
    }

    /**
     * Get the rooms menu of the console panel.
     *
     * @return menu
     */
    public JPopupMenu getRoomsMenu()
    {
        return consolePanel.getRoomsMenu();
    }

    /**
     * Get the context menu for the list of participants.
     *
     * @return menu
     */
    public JPopupMenu getParticipantMenu()
    {
        return listPanel.getParticipantMenu();
    }

    /**
     * Get the context menu for rooms in the list.
     *
     * @return menu
     */
    public JPopupMenu getRoomMenu()
    {
        return listPanel.getRoomMenu();
    }

    /**
     * Adds an action component and inserts it according to order relative to its related session card.
     *
     * @param component The component to place.
     * @param order the importance of its vertical position according to related card.
     * @param relatedCard Identify the card type as defined in this class that it is related to.
     */
    public void addParticipantAction(JComponent component, float order, SessionCard relatedCard)
    {
        // The console places the component by its order relative to the given card's related
        // actions.
        consolePanel.addParticipantAction(component, order, relatedCard);
    }

    /**
     * Remove participant specific action component.
     *
     * @param component
     */
    public void removeParticipantAction(JComponent component)
    {
        consolePanel.removeParticipantAction(component);
    }

    /**
     * Adds a display component associated with a session display.
     *
     * @param component
     * @param card
     */
    public void addSessionDisplay(JComponent component, SessionCard card)
    {
        // Display components, session actions and participant actions all live in the console, so
        // they are hidden while the console is hidden.
        consolePanel.addSessionDisplay(component, card);
    }

    /**
     * Removes an display component associated with a session display.
     *
     * @param component
     * @param card
     */
    public void removeSessionDisplay(JComponent component, SessionCard card)
    {
        consolePanel.removeSessionDisplay(component, card);
    }

    /**
     * Adds a session action button associated with a session display.
     *
     * @param button The button
     * @param card The card where it will be visible
     */
    public void addSessionAction(AbstractButton button, SessionCard card)
    {
        consolePanel.addSessionAction(button, card);
    }

    /**
     * Removes a session action buttons from its session display card.
     *
     * @param button
     * @param card
     */
    public void removeSessionAction(AbstractButton button, SessionCard card)
    {
        consolePanel.removeSessionAction(button, card);
    }

    /**
     * Adds a gesture listener for participants in the list.
     *
     * @param l
     */
    public void addParticipantGestureListener(ParticipantGestureListener l)
    {
        // Listeners receive gestures on participant rows in the list panel.
        listPanel.addParticipantGestureListener(l);
    }

    /**
     * Removes a gesture listener for participants in the list.
     *
     * @param l
     */
    public void removeParticipantDragListener(ParticipantGestureListener l)
    {
        // Removes a listener added through addParticipantGestureListener, by delegating to the
        // list.
        listPanel.removeParticipantGestureListener(l);
    }
}
