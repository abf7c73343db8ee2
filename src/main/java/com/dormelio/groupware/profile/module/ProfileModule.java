package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.profile.Profile;
import com.dormelio.groupware.profile.ProfileItem;
import com.dormelio.groupware.profile.ProfileItemFactory;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.groupware.profile.ProfileProtocol;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * This module adds personal profile data exchange to Kona, allowing
 * participants to join a profile distribution channel on which they may send
 * and receive profile data to and from other clients connected to the same
 * channel.
 */
public class ProfileModule
	extends ModuleAdapter
	implements ActionListener, ChannelListener, ChannelDataListener,
		ParticipantListener, ParticipantSelectionListener, ItemListener
{
	// Constants.............................................................

	private static final String PROFILE_NAME = "My Profile.xml";

	/**
	 * Older profile file name, read from the user's home directory only when the file under the
	 * preferences directory does not exist yet.
	 */
	private static final String OLD_PROFILE_NAME = ".vclass.profile";

	// Instance variables....................................................

	private static I18n i18n = I18n.create(
		(ProfileModule.profileModuleClass == null ?
		(ProfileModule.profileModuleClass = classForName(
		"com.dormelio.groupware.profile.module.ProfileModule")) :
		ProfileModule.profileModuleClass)
	);
	private Frame top;
	private Client client;
	private ClientList clients;
	private Profile myProfile;
	private ProfileLibrary lib = null;

	private JMenu distMenu;
	private JCheckBoxMenuItem noneBtn;
	private JCheckBoxMenuItem modBtn;
	private JCheckBoxMenuItem allBtn;
	private ButtonGroup distGrp;

	private ProfileEditor editor = null;
	private File profilePath = null;
	private URL profileURL = null;

	private Channel channel = null;
	private ProfileItemFactory factory = new ModuleProfileItemFactory();

	private JMenuItem viewPopup;
	private JMenuItem editPopup;
	private JMenuItem sendWorkPopup;
	private JMenuItem sendHomePopup;
	private JMenuItem viewMenu;
	private JMenuItem sendWorkMenu;
	private JMenuItem sendHomeMenu;
	private ParticipantSelector selector = null;

	private MyProfilePrefsPanel profilePrefsPanel;

	// Constructors..........................................................

	/**
	 * Default constructor.
	 */
	public ProfileModule()
	{
		// Registers the factory globally, so every Profile parsed afterwards, including ones
		// received on the channel, builds items through ModuleProfileItemFactory.
		super("Profile");

		// Register this module as versioned component
		VersionManager.getInstance().registerComponent(this);

		// Hook up the factory to allow item-specific handling
		Profile.setProfileItemFactory(factory);

		// Register the module title, mnemonic and icon
		registerTitleAndMnemonic(i18n.getString("ProfileModule.title"));
		registerIcon(i18n.getIcon("Profile.icon"));

		// Hook up this module as the ParticipantSelectionListener
		registerSelectionListener(this);
	}

	// ModuleAdapter implementation..........................................

	public void configure(Client client,
		Frame top)
		throws ModuleException
	{
		this.client = client;
		this.top = top;

		// Try to get (create) the profile distribution channel
		try
		{
			// If the channel can't be acquired, configuration stops here and lib stays null, so
			// isConfigured reports false.
			channel = client.acquireChannel("profile",
				(byte)4, this, this);
			channel.setProtocol(new ProfileProtocol());
			channel.addParticipantListener(this);
		}
		catch (JinxChannelException cx)
		{
			Debug.exception(this, "configure", cx, true);
			return;
		}

		// Set up the profile storage library
		try
		{
			lib = new ProfileLibrary();
		}
		catch (Throwable t)
		{
			lib = null;
			Debug.error(this, "configure", "Failed to initialize profile image"
				+ " server.\n" + Debug.getStackTrace(t));
		}
		if (lib != null)
		{
			lib.setChannel(channel);
			// The data API is published only when the library was created, and unconfigure revokes
			// it with the same class and instance.
			Imps.provideAPI(profileDataAPIClass == null ?
				(profileDataAPIClass = classForName(
				"com.dormelio.groupware.imps.ProfileDataAPI")) :
				profileDataAPIClass, lib);
		}

		// Set up event handlers
		clients = client.getClientList();
		// Chair changes are handled on the notifying thread; only distribution changes below are
		// moved to the Swing thread, because they update the check box items.
		clients.addPropertyChangeListener("chair",
			new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					chairChanged(e);
				}
			});
		clients.addPropertyChangeListener("profile.distribution",
			new PropertyChangeListener()
			{
				public void propertyChange(final PropertyChangeEvent e)
				{
					Runnable r = new Runnable()
					{
						public void run()
						{
							distributionChanged(e);
						}
					};
					Debug.swingInvokeLater(r);
				}
			});

		clients.addPropertyChangeListener("Label.Moderators",
			new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					labelChanged(e);
				}
			});

		// Build the UI
		editPopup = new CMenuItem(i18n.getString("ProfileModule.edit"));
		editPopup.addActionListener(this);
		viewPopup = new CMenuItem(i18n.getString("ProfileModule.view"));
		viewPopup.addActionListener(this);
		sendWorkPopup = new CMenuItem(i18n.getString("ProfileModule.sendWork"));
		sendWorkPopup.addActionListener(this);
		sendHomePopup = new CMenuItem(i18n.getString("ProfileModule.sendHome"));
		sendHomePopup.addActionListener(this);

		viewMenu = new CMenuItem(i18n.getString("ProfileModule.view"));
		viewMenu.addActionListener(this);
		sendWorkMenu = new CMenuItem(i18n.getString("ProfileModule.sendWork"));
		sendWorkMenu.addActionListener(this);
		sendHomeMenu = new CMenuItem(i18n.getString("ProfileModule.sendHome"));
		sendHomeMenu.addActionListener(this);

		distMenu = new CMenu(i18n.getString("ProfileModule.distMenu"));
		noneBtn =
			new CCheckBoxMenuItem(i18n.getString("ProfileModule.distNone"));
		modBtn =
			new CCheckBoxMenuItem(i18n.getString("ProfileModule.distMod",
			LabelProps.get(clients, "Label.Moderators")));
		allBtn =
			new CCheckBoxMenuItem(i18n.getString("ProfileModule.distAll"));

		noneBtn.addItemListener(this);
		modBtn.addItemListener(this);
		allBtn.addItemListener(this);
		distGrp = new ButtonGroup();
		distGrp.add(noneBtn);
		distGrp.add(modBtn);
		distGrp.add(allBtn);
		distMenu.add(noneBtn);
		distMenu.add(modBtn);
		distMenu.add(allBtn);
	}

	public void configure()
		throws ModuleException
	{
	}

	public boolean isConfigured()
	{
		return lib != null;
	}

	public void unconfigure()
	{
		if (lib != null)
		{
			Imps.revokeAPI(profileDataAPIClass == null ?
				(profileDataAPIClass = classForName(
				"com.dormelio.groupware.imps.ProfileDataAPI")) :
				profileDataAPIClass, lib);
			lib.shutdown();
			lib = null;
		}
	}

	public void start()
	{
		if (!isConfigured())
		{
			return;
		}

		// Get profile (from local file or remote URL)
		try
		{
			if (profileURL != null)
			{
				myProfile = new Profile(profileURL);
			}
			else
			{
				// Try our new name
				profilePath = new File(app.getPreferencesDir(),
					Platform.cleanFilename(PROFILE_NAME, true));
				File f = profilePath;
				if (!f.exists())
				{
					// Try the old name
					f = new File(System.getProperty("user.home"),
						OLD_PROFILE_NAME);
				}
				myProfile = new Profile(f);
			}
		}
		catch (Exception iox)
		{
			// Any load failure, local or remote, leaves the user with an empty profile rather than
			// failing start.
			myProfile = new Profile();
		}

		// Show all the UI
		viewMenu.setEnabled(false);
		app.setInterfaceItemVisible(this, 1, 2, viewMenu, true);

		profilePrefsPanel = new MyProfilePrefsPanel(this, i18n);
		app.addInterfaceItem(this, 6, 3, profilePrefsPanel);
	}

	public boolean checkArgument(String arg,
		Iterator argIter)
	{
		// The profile option may appear once and must be followed by a well-formed URL; otherwise
		// an IllegalArgumentException is thrown.
		if (arg.equals(i18n.getString("ProfileModule.profileArg")))
		{
			if (profileURL != null)
			{
				throw new IllegalArgumentException(i18n.getString(
					"ProfileModule.multipleURLs", arg));
			}
			else if (argIter.hasNext())
			{
				String url = (String)argIter.next();
				try
				{
					profileURL = new URL(url);
					return true;
				}
				catch (MalformedURLException mux)
				{
					throw new IllegalArgumentException(
						i18n.getString("ProfileModule.badURL", url));
				}
			}
			else
			{
				throw new IllegalArgumentException(i18n.getString(
					"ProfileModule.missingURL"));
			}
		}
		else
		{
			return false;
		}
	}

	/***** Profile APIs ****/

	boolean isProfileStoredRemotely()
	{
		return profileURL != null;
	}

	/**
	 * Return the user's own profile.
	 *
	 * @return the user's profile
	 */
	Profile getMyProfile()
	{
		return myProfile;
	}

	/**
	 * Commit any changes to the user's own profile back to its storage
	 * location.
	 *
	 * @exception java.io.IOException if profile data can't be saved.
	 */
	void saveMyProfile()
		throws IOException
	{
		// First, send the updated profile to other clients
		sendProfile();
		// Write changes
		if (profileURL == null)
		{
			// A profile loaded from a URL is never written back; only a local profile is saved.
			myProfile.save(profilePath);
		}
		if (lib != null && channel != null && channel.isUp())
		{
			// An empty profile removes this client's entry from the library instead of storing an
			// empty one; sendProfile also sends nothing for it.
			if (myProfile.isEmpty())
			{
				lib.deleteProfile(client.getAddress());
			}
			else
			{
				lib.addProfile(client.getAddress(), myProfile);
			}
		}
	}


	/**
	 * Set who may view the profiles of others, as the chair's distribution menu does: 0 for
	 * nobody, 1 for the moderators, 3 for everyone.
	 *
	 * @param mode the distribution mode
	 * @return <code>false</code> if this client is not the chair or the mode is none of these
	 */
	boolean setViewableProfileModeCmd(byte mode)
	{
		if (clients == null || !ChairProtocol.getChair(clients).isMe()
			|| (mode != 0 && mode != 1 && mode != 3))
		{
			return false;
		}
		if (mode != clients.getProperty("profile.distribution", mode))
		{
			clients.setProperty("profile.distribution", mode);
		}
		return true;
	}

	/**
	 * The engine commands of this module.
	 */
	public Class[] getCommandClasses()
	{
		return new Class[] { SetViewableProfilesCmd.class };
	}


	/***** Channel and channel data listeners/APIs ****/

	private void sendProfile()
	{
		if (channel == null)
		{
			return;
		}
		if (!channel.isUp())
		{
			return;
		}
		if (myProfile.isEmpty())
		{
			return;
		}
		// Command 1 carries the sender's address as a short followed by the profile, the same
		// layout onChannelData reads for command 1.
		ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
			(short)0, (byte)1);
		try
		{
			DataOutputStream ostr = cde.write();
			ostr.writeShort(client.getAddress());
			myProfile.send(ostr);
			ostr.close();
			channel.onChannelData(cde);
		}
		catch (IOException iox)
		{
			Debug.exception(this, "sendProfile", iox, true);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();

		// The editor is built on the first action of any kind and reused afterwards.
		if (editor == null)
		{
			editor = new ProfileEditor(top);
			editor.pack();
			editor.setLocationRelativeTo(top);
		}

		if (src == editPopup)
		{
			app.setInterfaceItemVisible(this, 6, 3, profilePrefsPanel, true);
		}
		else if (src == viewPopup || src == viewMenu)
		{
			ClientInfo[] ci = selector.getSelectedParticipants();

			if (lib != null && ci != null && ci.length == 1)
			{
				short addr = ci[0].getAddress();

				lib.getProfileImage(addr, ProfileItemID.PHOTO.getName());
				Profile p = lib.getProfile(addr);
				if (p != null)
				{
					editor.show(p);
				}
			}
		}
		else if (src == sendHomePopup || src == sendWorkPopup
			|| src == sendHomeMenu || src == sendWorkMenu)
		{
			ClientInfo[] ci = selector.getSelectedParticipants();
			ProfileItemID id;
			if (src == sendWorkPopup || src == sendWorkMenu)
			{
				id = ProfileItemID.WORK_EMAIL;
			}
			else
			{
				id = ProfileItemID.HOME_EMAIL;
			}

			if (ci == null || ci.length != 1)
			{
				return;
			}
			short addr = ci[0].getAddress();
			if (lib == null || !lib.hasProfileInfo(addr, id.getName()))
			{
				return;
			}
			// The address comes straight from the selected participant's profile text;
			// hasProfileInfo above has already ensured the item exists.
			String url = "mailto:" + lib.getProfileText(addr, id.getName());
			try
			{
				BrowserUtil.gotoURL(url);
			}
			catch (IOException iox)
			{
				Debug.exception(this, "actionPerformed", iox, true);
			}
		}
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() != ItemEvent.SELECTED)
		{
			return;
		}
		// The chair is looked up before the isMe check, so a null chair would fail here.
		Chair chair = ChairProtocol.getChair(clients);
		Object src = e.getSource();

		// Only the chair can mess with the distribution setting.
		if (!chair.isMe())
		{
			return;
		}

		int i;
		if (src == noneBtn)
		{
			i = 0;
		}
		else if (src == modBtn)
		{
			i = 1;
		}
		else if (src == allBtn)
		{
			// Only 0, 1 and 3 are ever written; distributionChanged maps them back to none,
			// moderators and all.
			i = 3;
		}
		else
		{
			return;
		}

		// Writes only when the value differs, so the setSelected calls in distributionChanged,
		// which fire this listener again, do not set the property again.
		if (i != clients.getProperty("profile.distribution", (byte)0))
		{
			clients.setProperty("profile.distribution", (byte)i);
		}
	}

	public void channelStateChanged(ChannelEvent e)
	{
		switch (e.getState())
		{
			// Our own profile goes into the local library as well as onto the channel, because
			// incoming copies carrying our own address are ignored.
			case 1:
				// Broadcast our own profile out so it gets to other clients
				if (lib != null && !myProfile.isEmpty())
				{
					lib.addProfile(client.getAddress(), myProfile);
					sendProfile();
				}
				break;
			case 2:
				// Delete any fetched profile data
				if (lib != null && client != null)
				{
					lib.deleteProfile(client.getAddress());
				}
				break;
		}
	}

	public void onChannelData(ChannelDataEvent e)
	{
		DataInputStream istr;
		Profile p;

		// Only messages whose source address is 0 are accepted; anything else is logged and
		// dropped.
		if (e.getSourceAddress() != 0)
		{
			Debug.error(this, "onChannelData", "Invalid profile message source: "
				+ e.getSourceAddress());
			return;
		}

		if (lib == null)
		{
			return;
		}

		switch (e.getCommand())
		{
			case 1:

				try
				{
					final short addr;

					istr = e.read();
					addr = istr.readShort();
					p = new Profile(istr);
					istr.close();

					// Our own broadcast echoed back is skipped; the library already holds it.
					if (addr != client.getAddress())
					{
						lib.addProfile(addr, p);
					}
				}
				catch (IOException iox)
				{
					Debug.exception(this, "onChannelData", iox, true);
				}
				// The menu refresh is posted even when the message could not be read.
				Runnable r = new Runnable()
				{
					public void run()
					{
						updateMenuItems();
					}
				};
				Debug.swingInvokeLater(r);
				break;

			case 3:

				try
				{
					istr = e.read();
					final short addr = istr.readShort();
					ProfileItem item = factory.getInstance(istr);
					istr.close();

					lib.updateProfileItem(addr, item);
				}
				catch (IOException iox)
				{
					Debug.exception(this, "onChannelData", iox, true);
				}
				break;
		}
	}

	/*
	 * No-op to keep the rest of Kona from bothering us with uninteresting
	 * events.
	 */
	public void joinChannel(ParticipantEvent e)
	{
	}

	public void leaveChannel(ParticipantEvent e)
	{
		if (lib != null)
		{
			lib.deleteProfile(e.getAddress());
		}
	}

	/**
	 * Tracks the chair role and manages the set of cached profiles held by
	 * clients based on the user's state and profile distribution policy.
	 *
	 * @param e chair property-changed event
	 */
	private void chairChanged(PropertyChangeEvent e)
	{
		byte dist = clients.getProperty("profile.distribution", (byte)0);
		Chair was = new Chair(client, e.getOldValue()), is =
			new Chair(client, e.getNewValue());

		// The distribution menu is shown only to clients that are now the chair.
		app.setInterfaceItemVisible(this, 1, 3, distMenu, is.isMe());

		// Only the moderators-only setting (1) needs cleanup when the chair changes; with none
		// nothing is cached and with all everything is kept.
		if (dist != 1)
		{
			return;
		}

		if (lib == null)
		{
			return;
		}

		// Clean up profiles cached from previous chair
		for (Iterator i = was.iterator(); i.hasNext();)
		{
			ClientInfo ci = (ClientInfo)i.next();
			if (ci == null)
			{
				continue;
			}
			else if (ci.isMe() || is.contains(ci.getAddress()))
			{
				continue;
			}

			lib.deleteProfile(ci.getAddress());
		}
	}

	/**
	 * Tracks changes in the profile distribution setting, activating or
	 * deactivating the profile library based on which clients are to get
	 * profiles.
	 *
	 * @param e profile.distribution property-change event
	 */
	private void distributionChanged(PropertyChangeEvent e)
	{
		boolean updateLib = false;
		byte dist = clients.getProperty("profile.distribution", (byte)0);
		Chair chair = ChairProtocol.getChair(clients);

		// A value outside 0, 1 and 3 leaves the check boxes unchanged and skips cleanup.
		switch (dist)
		{
			case 0:
				noneBtn.setSelected(true);
				updateLib = true;
				break;
			case 1:
				modBtn.setSelected(true);
				updateLib = true;
				break;
			case 3:
				allBtn.setSelected(true);
				updateLib = false;
				break;
		}

		// Clear any profiles that shouldn't be cached
		if (lib != null && updateLib)
		{
			for (Iterator i = clients.visibleIterator(); i.hasNext();)
			{
				ClientInfo ci = (ClientInfo)i.next();
				short addr = ci.getAddress();

				if (ci.isMe())
				{
					; // ignore ourselves
				}
				else
				{
					switch (dist)
					{
						// With the all setting (3) updateLib is false, so nothing is deleted.
						case 0:	// None: delete everything
							lib.deleteProfile(addr);
							break;
						case 1:	// Moderators: delete everything but chair
							if (!chair.contains(addr))
							{
								lib.deleteProfile(addr);
							}
							break;
					}
				}
			}
		}

		// Update Profile>View... menu item
		updateMenuItems();
	}

	/**
	 * Update all the menu items related to the profile viewer.
	 */
	private void updateMenuItems()
	{
		// Selection events can arrive before the module is attached to an application.
		if (app == null)
		{
			return;
		}
		boolean canView = false;
		boolean canEdit = false;
		boolean canMailToHome = false;
		boolean canMailToWork = false;

		if (lib != null)
		{
			if (selector != null && selector.getSelectedParticipantCount() == 1)
			{
				ClientInfo[] ci = selector.getSelectedParticipants();
				if (ci != null && ci.length == 1)
				{
					// For our own entry, a local profile can be edited; a remote one can only be
					// viewed.
					if (ci[0].isMe())
					{
						/*
						 * If profile data is being stored remotely, don't allow
						 * editing from inside Kona.
						 */
						if (profileURL == null)
						{
							canEdit = true;
						}
						else
						{
							canView = true;
						}
					}
					else if (lib.hasProfile(ci[0].getAddress()))
					{
						canView = true;

						short addr = ci[0].getAddress();

						if (lib.getProfileText(addr, "email.home") != null)
						{
							canMailToHome = true;
						}
						if (lib.getProfileText(addr, "email.work") != null)
						{
							canMailToWork = true;
						}
					}
				}
			}
		}

		// Popup items are hidden when unavailable, while the menu view item is only disabled.
		app.setInterfaceItemVisible(this, 3, 2, viewPopup, canView);
		app.setInterfaceItemVisible(this, 3, 2, editPopup, canEdit);
		app.setInterfaceItemVisible(this, 3, 2, sendWorkPopup, canMailToWork);
		app.setInterfaceItemVisible(this, 3, 2, sendHomePopup, canMailToHome);
		viewMenu.setEnabled(canView);
		app.setInterfaceItemVisible(this, 1, 2, sendWorkMenu, canMailToWork);
		app.setInterfaceItemVisible(this, 1, 2, sendHomeMenu, canMailToHome);
	}

	/**
	 * Update the label of the moderators distribution menu item.
	 *
	 * @param e moderator label property-change event
	 */
	private void labelChanged(PropertyChangeEvent e)
	{
		modBtn.setText(i18n.getString("ProfileModule.distMod",
			LabelProps.get(clients, "Label.Moderators")));
	}

	/****  Participant Selection APIs ****/
	public void participantSelectionChanged(ParticipantSelectionEvent e)
	{
		// Type 1 installs the selector and type 2 clears it; any other type keeps the current one
		// but still refreshes the menus.
		switch (e.getType())
		{
			case 1:
				selector = e.getParticipantSelector();
				break;
			case 2:
				selector = null;
				break;
		}
		updateMenuItems();
	}

	// Static methods........................................................

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	static Class profileModuleClass;

	static Class profileDataAPIClass;
}
