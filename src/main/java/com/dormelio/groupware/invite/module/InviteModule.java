package com.dormelio.groupware.invite.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxServerProps;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * The invite to hold meeting module.
 */
@Singleton
public class InviteModule extends AbstractClientModule
  implements ModulePublisherInfo, PropertyChangeListener, PreferencesPanelOwner
{
  /**
   * The unique name of this module.
   */
  public static final String MODULE_NAME = "invite";//$NON-NLS-1$

  /**
   * Localization support
   */
  private I18n i18n = I18n.create(this);

  /**
   * The jinx clientInfo and clients objects
   */
  Client client = null;
  /**
   * client and clients are set in attach and cleared in detach. The session label and display-name
   * getters dereference them, so those getters work only while attached.
   */
  ClientList clients = null;

  /**
   * The configuration property prefix.
   */
  private final String prefix = getClass().getName();


  /**
   * The client provider
   */
  private ClientProvider clientProvider;

  /**
   * The feature broker for registering features into the menus and panels.
   */
  private FeatureBroker broker;

  /**
   * Supplies the invite options preferences panel whenever the preferences feature asks for its
   * component.
   */
  private Provider<InviteOptionsPrefsPanel> inviteOptionsPrefsProvider;


  /**
   * The url for the participant entrance
   */
  private String guestLink = "";

  /**
   * The session password
   */
  private String sessionPassword = "";

  /**
   * Set only from "chair" property events. Together with a non-empty guest link, it decides
   * whether the invite menu item is published.
   */
  private boolean amChair = false;

  /**
   * The publisher's invite feature.
   */
  private ActionFeature inviteParticipantFeature;

  //Preference panel
  private ComponentFeature inviteOptionsPrefsFeature;

  /**
   * The parent window provider.
   */
  private DialogParentProvider parentProvider;


  /**
   * Global preferences
   */
  private Preferences preferences;

  /**
   * Construtor.
   */
  @Inject
  public InviteModule()
  {
  }

  /**
   * Register the component with the registrar.
   *
   * @param cr the component registrar.
   */
  @Inject
  protected void initVersionManager(ComponentRegistrar cr)
  {
    cr.registerComponent(this);
  }

  /**
   * Called when this module is being instantiated.  The Guice injector will
   * provide a ClientProvider instance to this method.
   *
   * @param cp the client provider.
   */
  @Inject
  public void initClientProvider(ClientProvider cp)
  {
    clientProvider = cp;
  }

  /**
   * Called when this module is being instantiated.  The Guice injector will
   * provide a FeatureBroker instance to this method.
   *
   * @param broker the feature broker.
   */
  @Inject
  public void initFeatureBroker(FeatureBroker broker)
  {
    this.broker = broker;
  }

  /**
   * Called when this module is being instantiated.  The Guice injector will
   * provide a DialogParentProvider instance to this method.
   *
   * @param dpp the dialog parent provider.
   */
  @Inject
  public void initParentProvider(DialogParentProvider dpp)
  {
    parentProvider = dpp;
  }



  /**
   * Called when this module is being instantiated.  The Guice injector will
   * provide a Preferences instance to this method.
   *
   * @param prefs the global preferences.
   */
  @Inject
  public void initPreferences(Preferences prefs)
  {
    this.preferences = prefs;
  }

  /**
   * Called when the module is being instantiated.  The
   * InviteOptionsprefsProvider instance is provided by the Guice injector.
   *
   * @param inviteProvider the provider of the invite options preferences panel.
   */
  @Inject
  public void initInviteOptionsPrefsProvider(
    Provider<InviteOptionsPrefsPanel> inviteProvider)
  {
    this.inviteOptionsPrefsProvider = inviteProvider;
  }

  /**
   * The name of this module.
   *
   * @return The unique name of this module.
   */
  public String getNameOfModule()
  {
    return(MODULE_NAME);
  }

  /**
   * Returns the friendly display name of this module
   *
   * @return the friendly display name of this module
   */
  public String getDisplayNameOfModule()
  {
    return i18n.getString(StringsProperties.INVITEMODULE_NAME);
  }

  /**
   * Get the icon for this module.
   *
   * @return The icon for this module.
   */
  public Icon getModuleIcon()
  {
    return(i18n.getIcon("InviteModule.icon"));
  }


  /**
   * Gets the configuration property prefix.
   *
   * @return  The configuration property prefix.
   */
  public String getPrefix()
  {
    return(prefix);
  }


  /**
   * Gets the title that is to appear on the frame's title.
   *
   * @return  the title.
   */
  public String getTitle()
  {
    return(getDisplayNameOfModule());
  }


  /**
   * Gets the icon for this panel.
   *
   * @return  the panel icon.
   */
  public Icon getIcon()
  {
    return(getModuleIcon());
  }

  /**
   * Get the current global preferences
   * @return Global preferences
   */
  public Preferences getPreferences()
  {
    return preferences;
  }

  /**
   * Get the guest link
   * @return the guest link, or an empty string
   */
  public String getGuestLink()
  {
    return guestLink;
  }

  /**
   * Get the session password, if any
   * @return the session password, or an empty string
   */
  public String getSessionPassword()
  {
    return sessionPassword;
  }

  /**
   * Set the guest link; null is stored as an empty string
   * @param s the guest link
   */
  private void setGuestLink(String s)
  {
    // Null is stored as "", so getGuestLink never returns null and callers can append it directly.
    guestLink = (s == null ? "" : s);
  }

  /**
   * Set the session password; null is stored as an empty string
   * @param s the session password
   */
  private void setSessionPassword(String s)
  {
    // An empty value counts as no password, and the dialog then omits the password line.
    sessionPassword = (s == null ? "" : s);
  }

  /**
   * Whether a guest link is known.
   * @return true if the guest link is not empty
   */
  public boolean isGuestLinkAvailable()
  {
    return (guestLink != null && guestLink.length() > 0);
  }


  /**
   * Whether a session password is known.
   * @return true if the session password is not empty
   */
  public boolean isSessionPasswordAvailable()
  {
    return (sessionPassword != null && sessionPassword.length() > 0);
  }


  /**
   * Get the server's label for a session
   * @return the session label
   */
  public String getSessionLabel()
  {
    // "Label.session" and "Label.Session" differ only in case. The lower-case label goes into the
    // message text; the capitalized one goes into the email subject.
    return JinxServerProps.get(clients, "Label.session");
  }


  /**
   * Get the server's capitalized label for a session.
   * @return the capitalized session label
   */
  public String getSessionTitleLabel()
  {
    return JinxServerProps.get(clients, "Label.Session");
  }

  /**
   * Get the display name of the current conference
   * @return the conference display name
   */
  public String getSessionDisplayName()
  {
    // Throws NullPointerException if called while detached, because client is null then.
    return client.getConferenceName().getDisplayName();
  }

  /**
   * Handle property events
   *
   * @param e   The property event instance
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    // Every listened property, including the two label properties that have no branch here, falls
    // through to recompute whether the invite feature is published. The casts assume string
    // values; a null guestLink or sessionPassword is stored as "".
    String prop = e.getPropertyName();

    if (prop.equals("chair"))
      amChair = ChairProtocol.getChair(client).isMe();

    else if (prop.equals("guestLink"))
      setGuestLink((String) e.getNewValue());

    else if (prop.equals("sessionPassword"))
      setSessionPassword((String) e.getNewValue());

    // The invite item is published only for the chair, and only once a guest link is known.
    broker.setFeaturePublished(inviteParticipantFeature,
                               (amChair && isGuestLinkAvailable()));
  }



  /**
   * Invite the attendee
   */
  private void doInviteParticipant()
  {
    String userPluralLabel = JinxServerProps.get(clients, "Label.Participants");
    // Each invitation builds a new dialog, which reads the current link, password and labels. The
    // dialog disposes itself on close.
    new InviteDialog(parentProvider.getDialogParent(),
                     i18n.getString(StringsProperties.INVITEMODULE_DIALOGTITLE,
                                    new Object[] { userPluralLabel }),
                     this).setVisible(true);
  }

  /**
   * This method is called to start up the module.
   */
  public void start()
  {
    // Do nothing
  }

  /**
   * Attach to a session
   */
  public void attach()
  {
    client = clientProvider.get();
    clients = client.getClientList();

    // detach must remove listeners under the same property names, so add or drop a name in both
    // places.
    clients.addPropertyChangeListener("chair", this);
    clients.addPropertyChangeListener("guestLink", this);
    clients.addPropertyChangeListener("sessionPassword", this);
    // Label changes carry no state here; they only trigger the publish check in propertyChange.
    clients.addPropertyChangeListener("Label.participant", this);
    clients.addPropertyChangeListener("Label.session", this);
  }

  /**
   * Detach from a session
   */
  public void detach()
  {
    clients.removePropertyChangeListener("chair", this);
    clients.removePropertyChangeListener("guestLink", this);
    clients.removePropertyChangeListener("sessionPassword", this);
    clients.removePropertyChangeListener("Label.participant", this);
    clients.removePropertyChangeListener("Label.session", this);

    // Cleared only after the listeners are removed, since removal needs clients.
    clients = null;
    client = null;
  }


  /**
   * This method is called to stop a module.
   */
  public void stop()
  {
    // Do nothing
  }


  /**
   * Sets up the UI entries related to this module.  This is called when the main window holding the UI entries is ready to have them added.
   */
  public void setupUI()
  {
    String featurePath = "/invite/inviteParticipantMenuItem";
    String featureName = i18n.getString(StringsProperties.INVITEMODULE_INVITEATTENDEE);
    // Do not provide an icon
    inviteParticipantFeature =
      broker.createActionFeature(this, featurePath, featureName, null);
    inviteParticipantFeature.setInteractive(true);
    inviteParticipantFeature.addActionFeatureListener(new ActionFeatureListener()
    {
      public void actionPerformed(ActionFeatureEvent event)
      {
        doInviteParticipant();
      }
    });

    // The broker obtains the panel through the provider only when it asks for the component.
    inviteOptionsPrefsFeature =
      broker.createComponentFeature(this,
                                    "/invite/prefs/inviteOptions",
                                    new ComponentProvider()
    {
      public Component get(ComponentFeature feature)
      {
        return inviteOptionsPrefsProvider.get();
      }
    },
    i18n.getString(StringsProperties.INVITEOPTIONS_TITLE),
    i18n.getString(StringsProperties.INVITEOPTIONS_TITLE));
    // Only the preferences feature is added here. The invite feature's visibility is set by
    // propertyChange.
    broker.addFeature(inviteOptionsPrefsFeature);
  }

  /**
   * Removes UI entries related to this module by unpublishing its features.
   */
  public void cleanupUI()
  {
    // Unpublishes both features. A later property event can republish the invite item.
    broker.setFeaturePublished(inviteParticipantFeature, false);
    broker.setFeaturePublished(inviteOptionsPrefsFeature, false);
  }
}
