/*
 * Keeps this participant's own profile, shares it over a "profile" channel, and holds other
 * participants' profiles in a ProfileLibrary, pruned to match the group's distribution setting and
 * chair. configure acquires the channel, builds the library and menus and hooks client-list
 * property listeners. checkArgument must run before start for a profile URL to be used; start then
 * loads the own profile from that URL or from a local file. Outgoing profiles are sent as data
 * with command 1, and incoming command 1 and 3 data from address 0 add whole profiles or single
 * items to the library. Menu and popup visibility is recomputed from the current participant
 * selection on selection and distribution changes.
 */
package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.imps.ProfileDataAPI;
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
 * Participant profile module
 * <p>
 */
public class ProfileModule
        extends ModuleAdapter
        implements ActionListener, ChannelListener, ChannelDataListener,
                   ParticipantListener, ParticipantSelectionListener,
                   ItemListener {

    /** Profile file names, current and legacy */
    private static final String PROFILE_NAME = "My Profile.xml";
    /**
     * Legacy name, looked up in the user's home directory only when the current-name file is
     * missing from the preferences directory.
     */
    private static final String OLD_PROFILE_NAME = ".vclass.profile";

    /** Toolkit specific version of the resource localization class */
    private static I18n i18n = new I18n(ProfileModule.class);

    /** Toolkit frame for event parenting */
    private Frame top;

    /** Client interface */
    private Client client;

    /** Client list access */
    private ClientList clients;

    /**
     * Set by start; any load failure there substitutes an empty Profile, so it is non-null once
     * start has run.
     */
    private Profile myProfile;
    /**
     * Profiles of participants keyed by short address; null until configure succeeds and again
     * after unconfigure, which isConfigured and most handlers test before acting.
     */
    private ProfileLibrary lib = null;
    /**
     * Distribution menu holding the three check items below, shown only while this client is the
     * chair (see chairChanged).
     */
    private JMenu distMenu;
    private JCheckBoxMenuItem noneBtn;
    private JCheckBoxMenuItem modBtn;
    private JCheckBoxMenuItem allBtn;
    private ButtonGroup distGrp;
    /**
     * Created lazily by the first actionPerformed call, whichever item fired it.
     */
    private ProfileEditor editor = null;
    /**
     * Save target, assigned in start only when no profile URL was given.
     */
    private File profilePath = null;
    /**
     * Set by checkArgument; when non-null the profile is read from it, never saved locally, and
     * editing of the own profile is replaced by viewing.
     */
    private URL profileURL = null;
    private Channel channel = null;
    /**
     * Installed as the Profile item factory in the constructor and also used directly to decode
     * single items in onChannelData.
     */
    private ProfileItemFactory factory = new ModuleProfileItemFactory();
    private JMenuItem viewPopup;
    private JMenuItem editPopup;
    private JMenuItem sendWorkPopup;
    private JMenuItem sendHomePopup;
    private JMenuItem viewMenu;
    private JMenuItem sendWorkMenu;
    private JMenuItem sendHomeMenu;

    /**
     * Assigned by a type 1 selection event and cleared by type 2.
     */
    private ParticipantSelector selector = null;

    private MyProfilePrefsPanel profilePrefsPanel;


    public ProfileModule () {
        super("Profile");
        VersionManager.getInstance().registerComponent(this);
        // Static setter, so the factory applies to every Profile built afterwards, including those
        // decoded from channel data.
        Profile.setProfileItemFactory(factory);
        registerTitleAndMnemonic(i18n.getString("ProfileModule.title"));
        registerIcon(i18n.getIcon("Profile.icon"));
        registerSelectionListener(this);

    }


    public void configure (Client client, Frame top) throws ModuleException {
        this.client = client;
        this.top = top;
        try {
            // This module is both the state and data listener of the channel; if acquiring it
            // fails, configure returns before the library is built, so lib stays null and the
            // module reports itself unconfigured.
            channel = client.acquireChannel("profile", (byte) 4,
                                            this, this);
            channel.setProtocol(new ProfileProtocol());
            channel.addParticipantListener(this);
        } catch (JinxChannelException cx) {
            Debug.exception(this, "configure", cx, true);
            return;
        }

        // Any Throwable from library construction is caught and leaves lib null; unlike a channel
        // failure, configuration continues and the listeners and menus below are still created.
        try {
            lib = new ProfileLibrary();
        } catch (Throwable t) {
            lib = null;
            Debug.error(this, "configure",
                        "Failed to initialize profile image server.\n"
                        + Debug.getStackTrace(t));
        }
        if (lib != null) {
            // The library receives the channel before it is published through Imps as the
            // ProfileDataAPI provider.
            lib.setChannel(channel);
            Imps.provideAPI(ProfileDataAPI.class, lib);
        }

        //-- Register for group change events
        clients = client.getClientList();
        // Each of the three client-list properties is routed to its own private handler below.
        clients.addPropertyChangeListener("chair",
                                          new PropertyChangeListener() {
            public void propertyChange (PropertyChangeEvent e) {
                chairChanged(e);
            }
        });

        clients.addPropertyChangeListener("profile.distribution",
                                          new PropertyChangeListener() {
            public void propertyChange (PropertyChangeEvent e) {
                distributionChanged(e);
            }
        });

        clients.addPropertyChangeListener("Label.Moderators",
                                          new PropertyChangeListener() {
            public void propertyChange (PropertyChangeEvent e) {
                labelChanged(e);
            }
        });

        //-- Create the pop menu items
        editPopup = new CMenuItem(i18n.getString("ProfileModule.edit"));
        editPopup.addActionListener(this);
        viewPopup = new CMenuItem(i18n.getString("ProfileModule.view"));
        viewPopup.addActionListener(this);
        sendWorkPopup = new CMenuItem(i18n.getString("ProfileModule.sendWork"));
        sendWorkPopup.addActionListener(this);
        sendHomePopup = new CMenuItem(i18n.getString("ProfileModule.sendHome"));
        sendHomePopup.addActionListener(this);

        //-- Create the menu items
        viewMenu = new CMenuItem(i18n.getString("ProfileModule.view"));
        viewMenu.addActionListener(this);
        sendWorkMenu = new CMenuItem(i18n.getString("ProfileModule.sendWork"));
        sendWorkMenu.addActionListener(this);
        sendHomeMenu = new CMenuItem(i18n.getString("ProfileModule.sendHome"));
        sendHomeMenu.addActionListener(this);
        distMenu = new CMenu(i18n.getString("ProfileModule.distMenu"));
        noneBtn = new CCheckBoxMenuItem(i18n.getString("ProfileModule.distNone"));
        // The moderator label is inserted into this item's text; labelChanged rebuilds the text
        // when the label property changes.
        modBtn = new CCheckBoxMenuItem(i18n.getString("ProfileModule.distMod",
                LabelProps.get(clients, "Label.Moderators")));
        allBtn = new CCheckBoxMenuItem(i18n.getString("ProfileModule.distAll"));
        noneBtn.addItemListener(this);
        modBtn.addItemListener(this);
        allBtn.addItemListener(this);
        // The group keeps at most one of the three items selected; deselecting the previous one
        // fires a DESELECTED event that itemStateChanged ignores.
        distGrp = new ButtonGroup();
        distGrp.add(noneBtn);
        distGrp.add(modBtn);
        distGrp.add(allBtn);
        distMenu.add(noneBtn);
        distMenu.add(modBtn);
        distMenu.add(allBtn);

    }


    public void configure () throws ModuleException {
        //-- Nothing to do here.
    }


    public boolean isConfigured () {
        return lib != null;
    }


    /**
     * Revokes the Imps registration first, then shuts the library down and clears it; a second
     * call finds lib null and does nothing.
     */
    public void unconfigure () {
        if (lib != null) {
            Imps.revokeAPI(ProfileDataAPI.class, lib);
            lib.shutdown();
            lib = null;
        }
    }


    public void start () {
        try {
            if (profileURL != null) {
                myProfile = new Profile(profileURL);
            } else {
                // profilePath always names the current file, even when the legacy file is what
                // gets read, so a later saveMyProfile writes under the new name.
                profilePath = new File(app.getPreferencesDir(),
                                       Platform.cleanFilename(PROFILE_NAME,
                                                              true));
                File f = profilePath;
                if (!f.exists()) {
                    f = new File(System.getProperty("user.home"),
                                 OLD_PROFILE_NAME);
                }
                myProfile = new Profile(f);
            }

        } catch (Exception iox) {
            myProfile = new Profile();
        }

        // Starts disabled; selection and distribution handlers enable it when exactly one viewable
        // participant is selected.
        viewMenu.setEnabled(false);
        app.setInterfaceItemVisible(this, 1, 2, viewMenu,
                                    true);
        
        profilePrefsPanel = new MyProfilePrefsPanel(this, i18n);
        app.addInterfaceItem(this, 6, 3, profilePrefsPanel);
    }

    /**
     * Check a commmand line argument to see if it is one of the ones we handle.
     *
     * @param   arg   argument to check
     * @param   argIter iterator for remaining argumnents
     * @return  true if we handled this argument, false if not
     */
    public boolean checkArgument (String arg, Iterator argIter) {
        // Consumes the following argument as the profile URL and returns true; a second
        // occurrence, a missing value or a malformed URL throws IllegalArgumentException with a
        // localized message, and any other argument returns false untouched.
        if (arg.equals(i18n.getString("ProfileModule.profileArg"))) {
            if (profileURL != null) {
                throw new IllegalArgumentException(i18n.getString("ProfileModule.multipleURLs",
                                                                  arg));
            }

            if (argIter.hasNext()) {
                String url = (String) argIter.next();
                try {
                    profileURL = new URL(url);
                    return true;

                } catch (MalformedURLException mux) {
                    throw new IllegalArgumentException(i18n.getString("ProfileModule.badURL",
                                                                          url));
                }
            } else {
                throw new IllegalArgumentException(i18n.getString("ProfileModule.missingURL"));
            }
        }
        return false;
    }


    /**
     * True when the profile came from a URL given on the command line, in which case saveMyProfile
     * skips the local file.
     */
    boolean isProfileStoredRemotely() {
        return profileURL != null;
    }


    Profile getMyProfile () {
        return myProfile;
    }


    /**
     * Order matters: the profile is broadcast first, then written locally unless remote, then this
     * client's own library entry is replaced; an empty profile deletes the entry instead. If the
     * local save throws, the broadcast has already happened and the library update is skipped.
     */
    void saveMyProfile () throws IOException {
        sendProfile();
        if (profileURL == null) {
            myProfile.save(profilePath);
        }
        if (lib != null && channel != null && channel.isUp()) {
            if (myProfile.isEmpty()) {
                lib.deleteProfile(client.getAddress());
            } else {
                lib.addProfile(client.getAddress(), myProfile);
            }
        }
    }


    /**
     * Returns silently without a channel, with the channel down, or with an empty profile, so
     * others never receive an empty profile.
     */
    private void sendProfile () {
        if (channel == null) {
            return;
        }
        if (!channel.isUp()) {
            return;
        }
        if (myProfile.isEmpty()) {
            return;
        }
        // The message carries this client's short address followed by the serialized profile,
        // matching the layout onChannelData reads for command 1.
        ChannelDataEvent cde =
                ChannelDataEvent.getInstance(this,
                                             (short) 0,
                                             (byte) 1);
        try {
            DataOutputStream ostr = cde.write();
            ostr.writeShort(client.getAddress());
            myProfile.send(ostr);
            ostr.close();
            // Handed to the channel for delivery; a write failure is only logged.
            channel.onChannelData(cde);

        } catch (IOException iox) {
            Debug.exception(this, "sendProfile", iox, true);
        }
    }


    /** Implements ActionListener interface for profile button presses */
    public void actionPerformed (ActionEvent e) {
        Object src = e.getSource();
        // The editor is packed and centred on the frame once, then reused for every later view.
        if (editor == null) {
            editor = new ProfileEditor(top);
            editor.pack();
            editor.setLocationRelativeTo(top);
        }

        if (src == editPopup) {
            // Editing the own profile opens the preferences panel rather than the ProfileEditor.
            app.setInterfaceItemVisible(this, 6, 3, profilePrefsPanel, true);

        } else if (src == viewPopup || src == viewMenu) {
            //-- View the profile of the selected user
            ClientInfo[] ci = selector.getSelectedParticipants();
            // Acts only when exactly one participant is selected; the photo item is requested for
            // that address, then the editor shows the library's profile if one is held.
            if (lib != null && ci != null && ci.length == 1) {
                short addr = ci[0].getAddress();
                lib.getProfileImage(addr, ProfileItemID.PHOTO.getName());
                Profile p = lib.getProfile(addr);
                if (p != null) {
                    editor.show(p);
                }
            }
        } else if (src == sendHomePopup || src == sendWorkPopup ||
                   src == sendHomeMenu || src == sendWorkMenu) {
            //-- Open a mail to the selected user's profile e-mail address
            ClientInfo[] ci = selector.getSelectedParticipants();
            // Work items choose WORK_EMAIL, home items HOME_EMAIL; the mail link is opened only
            // when the library holds that item for the participant.
            ProfileItemID id;
            if (src == sendWorkPopup || src == sendWorkMenu) {
                id = ProfileItemID.WORK_EMAIL;
            } else {
                id = ProfileItemID.HOME_EMAIL;
            }
            if (ci != null && ci.length == 1) {
                short addr = ci[0].getAddress();
                if (lib != null) {
                    if (lib.hasProfileInfo(addr, id.getName())) {
                        // The link is "mailto:" followed by the stored text; a failure to open it
                        // is logged.
                        String url = "mailto:" + lib.getProfileText(addr, id.getName());
                        try {
                            BrowserUtil.gotoURL(url);
                        } catch (IOException iox) {
                            Debug.exception(this, "actionPerformed", iox, true);
                        }
                    }
                }
            }
        }
    }


    /** Implements ItemListener interface for menu selects */
    public void itemStateChanged (ItemEvent e) {
        // Only selections count; deselections caused by the button group are ignored.
        if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }

        Chair chair = ChairProtocol.getChair(clients);
        Object src = e.getSource();
        // A non-chair client's selection returns here, so the shared property is never changed by
        // it.
        if (!chair.isMe()) {
            //-- Attempted selection from other than chair - don't allow this to be registered
            return;
        }

        // Item-to-value mapping is none 0, moderators 1, all 3, the same values
        // distributionChanged maps back to items.
        int i;
        if (src == noneBtn) {
            i = 0;
        } else if (src == modBtn) {
            i = 1;
        } else if (src == allBtn) {
            i = 3;
        } else {
            return;
        }

        // Writes only when the value differs, reading -1 when unset; for example a first choice of
        // allBtn compares 3 with -1 and stores 3, while reselecting the stored value writes
        // nothing.
        if (i != clients.getProperty("profile.distribution",
                                     (byte) -1)) {
            clients.setProperty("profile.distribution", (byte) i);
        }

    }


    /**  A ChannelListener for the profile channel - listens for channel up and down */
    public void channelStateChanged (ChannelEvent e) {
        // State 1 adds the own profile to the library before broadcasting it, and an empty profile
        // does neither; other states are ignored.
        switch (e.getState()) {
            case 1:
                //-- We just joined the channel - so send our profile to everyone
                if (lib != null) {
                    if (!myProfile.isEmpty()) {
                        lib.addProfile(client.getAddress(), myProfile);
                        sendProfile();
                    }

                }
                break;

            case 2:
                //-- We just left the channel - so get rid of our own profile
                if (lib != null && client != null) {
                    // Removes only this client's own entry; entries for others are removed by
                    // leaveChannel.
                    lib.deleteProfile(client.getAddress());
                }
                break;
        }
    }


    /**
     * Callback for data messages sent to the profile channel
     */
    public void onChannelData (ChannelDataEvent e) {
        //-- We only allow data messages from the server
        short sa = e.getSourceAddress();
        if (sa != 0) {
            Debug.error(this, "onChannelData",
                        "Invalid profile message source: " + sa);
            return;
        }

        //-- If the library is not initialized there is nothing to do
        if (lib == null) {
            return;
        }

        short addr;
        switch (e.getCommand()) {
            // Payload is a sender address followed by a full profile; the own address is skipped
            // because the own entry is maintained locally by channelStateChanged and
            // saveMyProfile.
            case 1:
                //-- A profile has been received
                try {
                    DataInputStream istr = e.read();
                    addr = istr.readShort();
                    Profile p = new Profile(istr);
                    istr.close();
                    if (addr != client.getAddress()) {
                        lib.addProfile(addr, p);
                    }
                } catch (IOException iox) {
                    // A decode failure is logged and leaves the library unchanged.
                    Debug.exception(this, "onChannelData", iox, true);
                }

                break;

            // A single item for any address, the own one included, is merged into the library;
            // command values other than 1 and 3 are ignored.
            case 3:
                //-- A profile item has been received
                try {
                    DataInputStream istr = e.read();
                    addr = istr.readShort();
                    ProfileItem item = factory.getInstance(istr);
                    istr.close();
                    lib.updateProfileItem(addr, item);

                } catch (IOException iox) {
                    Debug.exception(this, "onChannelData", iox,
                                    true);
                }
                break;
        }
    }


    /**
     * No action on join; profiles enter the library only through channel data or this client's own
     * updates.
     */
    public void joinChannel (ParticipantEvent e) {

    }


    /**
     * Drops the leaving participant's profile so the library holds no entry for an absent address.
     */
    public void leaveChannel (ParticipantEvent e) {
        if (lib != null) {
            lib.deleteProfile(e.getAddress());
        }
    }


    /** Process an event from the <code>ClientList</code> */
    private void chairChanged (PropertyChangeEvent e) {
        // Reads the distribution with 0 as default, and shows the distribution menu only when the
        // new chair is this client.
        byte dist = clients.getProperty("profile.distribution",
                                        (byte) 0);
        Chair was = new Chair(client, e.getOldValue());
        Chair is = new Chair(client, e.getNewValue());
        app.setInterfaceItemVisible(this, 1, 3, distMenu, is.isMe());

        //-- Check the situation to see if we need to do anything
        if (dist != 1) {
            return;
        }
        if (lib == null) {
            return;
        }

        // Only under distribution 1 are profiles kept just for chair members, so those who were in
        // the old chair but not the new one are deleted; null entries and self are skipped. For
        // example, chair {A,B} becoming {B} deletes A's profile and keeps B's.
        Iterator i = was.iterator();
        while (i.hasNext()) {
            ClientInfo ci = (ClientInfo) i.next();
            if (ci == null || ci.isMe() || is.contains(ci.getAddress())) {
                continue;
            }
            lib.deleteProfile(ci.getAddress());
        }

    }


    /** Process an event from the <code>ClientList</code> */
    private void distributionChanged (PropertyChangeEvent e) {
        boolean updateLib = false;
        byte dist = clients.getProperty("profile.distribution",
                                        (byte) 0);
        Chair chair = ChairProtocol.getChair(clients);

        // Syncs the check items to the shared value; a value other than 0, 1 or 3 selects nothing
        // and leaves updateLib false.
        switch (dist) {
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

        // Under 0 every other visible participant's profile is deleted; under 1 only those outside
        // the chair are, so with A in the chair and C not, C's is deleted and A's kept. Under 3
        // nothing is removed, and the own profile is never removed here.
        if (lib != null && updateLib) {
            Iterator i = clients.visibleIterator();
            while (i.hasNext()) {
                ClientInfo ci = (ClientInfo) i.next();
                short addr = ci.getAddress();
                if (!ci.isMe()) {
                    switch (dist) {
                        case 0:
                            lib.deleteProfile(addr);
                            break;

                        case 1:
                            if (!chair.contains(addr)) {
                                lib.deleteProfile(addr);
                            }
                            break;
                    }
                }
            }
        }

        // Library contents may have changed, so the menus are refreshed for a single selection;
        // for the own entry the current view enablement is kept and the edit popup is left as it
        // is.
        if (app != null && selector != null && selector.getSelectedParticipantCount() == 1) {
            boolean canView = false, canMailToHome = false, canMailToWork = false;
            ClientInfo[] ci = selector.getSelectedParticipants();
            if (ci != null && ci.length == 1) {
                if (ci[0].isMe()) {
                    canView = viewMenu.isEnabled();
                } else if (lib.hasProfile(ci[0].getAddress())) {
                    canView = true;
                    short addr = ci[0].getAddress();
                    if (lib.getProfileText(addr, "email.home") != null) {
                        canMailToHome = true;
                    }
                    if (lib.getProfileText(addr, "email.work") != null) {
                        canMailToWork = true;
                    }
                }
            }
            app.setInterfaceItemVisible(this, 3, 2, viewPopup, canView);
            app.setInterfaceItemVisible(this, 3, 2, sendWorkPopup, canMailToWork);
            app.setInterfaceItemVisible(this, 3, 2, sendHomePopup, canMailToHome);
            viewMenu.setEnabled(canView);
            app.setInterfaceItemVisible(this, 1, 2, sendWorkMenu, canMailToWork);
            app.setInterfaceItemVisible(this, 1, 2, sendHomeMenu, canMailToHome);
        }

    }


    /** Process an event from the <code>ClientList</code> */
    private void labelChanged (PropertyChangeEvent e) {
        // Only the moderator item's text depends on the label, so only it is rebuilt.
        modBtn.setText(i18n.getString("ProfileModule.distMod",
                                          LabelProps.get(clients,
                                                         "Label.Moderators")));
    }


    /** Set the participant selector */
    public void participantSelectionChanged
            (ParticipantSelectionEvent e) {

        // Returns before any menu update while the library is missing.
        if (lib == null) {
            return;
        }
        boolean canView = false, canEdit = false, canMailToHome = false,
                canMailToWork = false;

        // Type 1 stores the selector and type 2 clears it; with all flags still false, both hide
        // every item below. Type 3 recomputes the flags for a single selection.
        switch (e.getType()) {
            case 1:
                selector = e.getParticipantSelector();
                break;

            case 2:
                selector = null;
                break;

            case 3:
                if (selector.getSelectedParticipantCount() == 1) {
                    ClientInfo[] ci = selector.getSelectedParticipants();
                    if (ci != null && ci.length == 1) {
                        // Self is editable when the profile is local, and only viewable when it
                        // came from a URL.
                        if (ci[0].isMe()) {
                            if (profileURL == null) {
                                canEdit = true;
                            } else {
                                canView = true;
                            }
                        } else if (lib.hasProfile(ci[0].getAddress())) {
                            canView = true;
                            short addr = ci[0].getAddress();
                            if (lib.getProfileText(addr, "email.home") != null) {
                                canMailToHome = true;
                            }
                            if (lib.getProfileText(addr, "email.work") != null) {
                                canMailToWork = true;
                            }
                        }
                    }
                }
                break;
        }

        // Every item is updated on every event, so flags left false hide or disable the matching
        // items.
        app.setInterfaceItemVisible(this, 3, 2,
                                    viewPopup, canView);
        app.setInterfaceItemVisible(this, 3, 2,
                                    editPopup, canEdit);
        app.setInterfaceItemVisible(this, 3, 2,
                                    sendWorkPopup, canMailToWork);
        app.setInterfaceItemVisible(this, 3, 2,
                                    sendHomePopup, canMailToHome);
        viewMenu.setEnabled(canView);
        app.setInterfaceItemVisible(this, 1, 2,
                                    sendWorkMenu, canMailToWork);
        app.setInterfaceItemVisible(this, 1, 2,
                                    sendHomeMenu, canMailToHome);
    }


}
