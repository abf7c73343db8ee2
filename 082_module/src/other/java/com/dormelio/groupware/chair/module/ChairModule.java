/*
 * Adds moderator (chair) controls to a conference client: menu and popup items to give or take the
 * chair and to remove participants, plus a checkbox that mirrors the shared "chair.locked"
 * property. After configure(Client, Frame) creates the ChairBean and subscribes to the client
 * list, both property changes and participant selection events lead to updateUI. updateUI works
 * out which actions fit the current selection and adds or removes the items to match.
 * actionPerformed checks the selection again before handing the work to ChairBean, and the
 * recursive flag, shared by itemStateChanged and propertyChange, keeps the checkbox from writing
 * back a lock state it has just received.
 */
package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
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

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Moderator module
 */
public class ChairModule extends ModuleAdapter
  implements ActionListener, ItemListener, PropertyChangeListener,
  ParticipantSelectionListener
{
  /**
   * Passed as the timeout argument of postNotification when the moderator-granted notification is
   * posted.
   */
  private final static int CHAIR_CONFIRM_TIMEOUT = 8;
  
  I18n i18n = new I18n(this);
  JMenuItem remove = new CMenuItem();
  JMenuItem give = new CMenuItem();
  JMenuItem take = new CMenuItem();
  JMenuItem removePopup = new CMenuItem();
  JMenuItem givePopup = new CMenuItem();
  JMenuItem takePopup = new CMenuItem();
  JCheckBoxMenuItem unlocked = new CCheckBoxMenuItem();
  ChairBean chairBean = null;
  /**
   * client and clients stay null until configure(Client, Frame) runs, so the listeners below
   * depend on that call having happened first.
   */
  Client client = null;
  ClientList clients = null;
  String title = i18n.getString(StringsProperties.CHAIRMODULE_TITLE);
  /**
   * Set by a selection event of type 1 and cleared by type 2; while it is null every action sees
   * an empty selection.
   */
  ParticipantSelector selector = null;
  /**
   * True while the checkbox is being set from a property change, so that itemStateChanged ignores
   * the ItemEvent this causes instead of writing the same value back to the client list.
   */
  boolean recursive = false;
  
  /**
   * Used both to register the notification in the constructor and as the key when
   * postModeratorGranted posts it, so the two must match.
   */
  private final String MODERATOR_GRANTED_NOTIFICATION =
    i18n.getString(StringsProperties.CHAIRMODULE_MODERATORGRANTEDNOTIFICATION);

  /**
   * Constructor, register title, mnemonic and listeners
   */
  public ChairModule()
  {
    super("Chair");
    VersionManager.getInstance().registerComponent(this);
    registerModuleType(1);
    registerTitleAndMnemonic(title);
    registerSelectionListener(this);
    remove.addActionListener(this);
    give.addActionListener(this);
    take.addActionListener(this);
    removePopup.addActionListener(this);
    givePopup.addActionListener(this);
    takePopup.addActionListener(this);
    // Checked means unlocked, matching a client list whose "chair.locked" property defaults to
    // false.
    unlocked.setState(true);
    unlocked.addItemListener(this);
    
    registerNotification(MODERATOR_GRANTED_NOTIFICATION, true);
  }

  /**
   * Chair module relevent only within a conference
   * 
   * @throws ModuleInapplicableException
   */
  public void configure() throws ModuleInapplicableException
  {
    // The module only applies inside a conference, so the no-argument form always refuses and only
    // configure(Client, Frame) sets it up.
    throw new ModuleInapplicableException("The "+getClass().getName()+" module is irrelevant "+
                                          "outside of a conference.");
  }

  /**
   * Chair within a conference Locate the client
   * 
   * @param client client runtime
   * @param top parent frame
   */
  public void configure(Client client,Frame top)
  {
    chairBean = new ChairBean(this);	
    chairBean.setAppFrame(top);
    chairBean.setClient(client);
    setBean(chairBean);
    this.client = client;
    this.clients = client.getClientList();
    // Registers for the lock and label properties that propertyChange handles, and for "chair",
    // which only triggers the updateUI call at the end of propertyChange.
    clients.addPropertyChangeListener("chair",this);
    clients.addPropertyChangeListener("chair.locked",this);
    clients.addPropertyChangeListener("Label.Moderator",this);
    clients.addPropertyChangeListener("Label.Participants",this);
    clients.addPropertyChangeListener("Label.Participant",this);
    clients.addPropertyChangeListener("Label.Session",this);
    // Sets the initial menu texts and title from the labels already present, without waiting for a
    // label property to change.
    updateLabels();
  }

  /**
   * Get the module title
   *
   * @return the title of the module (shown in the application window)
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * Set the module title
   * 
   * @param newTitle the title of the module (shown in the application window)
   */
  public void setTitle(String newTitle)
  {
    title = newTitle;
    // Before the module is attached to an application only the field changes; the new title is not
    // pushed anywhere.
    if (app != null) {
      app.setModuleTitle(this,title);
    }
  }

  /**
   * Respond to button press
   * 
   * @param e event
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    ClientInfo[] who = null;
    Object src = e.getSource();
    // Looked up once per action; the take and remove checks below use it to refuse acting on the
    // chair of record.
    Chair ofRecord = ChairProtocol.getChairOfRecord(clients);

    if (selector != null) {
      who = selector.getSelectedParticipants();
    }
    // A selector may return null; an empty array keeps every length check below valid.
    if (who == null) {
      who = new ClientInfo[0];
    }
    // Remove and removePopup take the else branch; give and take are handled here, and any other
    // source falls through and does nothing.
    if ((src != remove) && (src != removePopup)) {
      if ((src == give) || (src == givePopup)) {
        // With nothing selected a message is shown and ChairBean is never called.
        if (who.length < 1) {
          ModalDialog.showMessageDialogAsync(-1,remove,
            i18n.getString(StringsProperties.CHAIRMODULE_GIVESELECTREQD,
            new Object[] {LabelProps.get(clients,"Label.moderator"),
            LabelProps.get(clients,"Label.participant")}),
            i18n.getString(StringsProperties.CHAIRMODULE_GIVETITLE,new Object[] {LabelProps.get(clients,"Label.moderator")}),
            JOptionPane.OK_OPTION);
          return;
        }
        chairBean.giveChair(who,true);
      }
      else if ((src == take) || (src == takePopup)) {
        if (who.length < 1) {
          ModalDialog.showMessageDialogAsync(-1,remove,
            i18n.getString(StringsProperties.CHAIRMODULE_TAKESELECTREQD,
            new Object[] {LabelProps.get(clients,"Label.moderator"),
						LabelProps.get(clients,"Label.participant")}),
						i18n.getString(StringsProperties.CHAIRMODULE_TAKETITLE,new Object[] {LabelProps.get(clients,"Label.moderator")}),
						JOptionPane.OK_OPTION);
          return;
        }
      	//  We don't want anyone confused about who is COR, so its impossible to take COR away
      	//  from someone.  
      	for (int ix=0; ix<who.length; ix++) {
      		if (ofRecord.contains(who[ix].getAddress())) {
      		ModalDialog.showMessageDialogAsync(-1,remove,
      				i18n.getString(StringsProperties.CHAIRMODULE_TAKECHAIROFRECORD,
							new Object[] {LabelProps.get(clients,"Label.moderator"),who[ix].getDisplayName()}),
							i18n.getString(StringsProperties.CHAIRMODULE_TAKETITLE,new Object[] {LabelProps.get(clients,"Label.moderator")}),
							JOptionPane.OK_OPTION);
      		// One protected participant cancels the whole take, so the chair is not taken from any
      		// of the others selected.
      		return;
      	}
      	}
        chairBean.takeChair(who);
      }
    }
    else {
      if (who.length == 0) {
        ModalDialog.showMessageDialogAsync(-1,remove,
          i18n.getString(StringsProperties.CHAIRMODULE_REMOVESELECTREQD,
          new Object[] {LabelProps.get(clients,"Label.participant")}),
					i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE,new Object[] {LabelProps.get(clients,"Label.participant")}),
					JOptionPane.OK_OPTION);
        return;
      }
      // Checks each selected participant before anything is removed: if one participant is the
      // local user, that alone stops the whole removal and only a message is shown.
      for (int i = 0; i < who.length; ++i) {
        if (who[i].isMe()) {
          ModalDialog.showMessageDialogAsync(-1,remove,
            i18n.getString(StringsProperties.CHAIRMODULE_SELFREMOVE),
            i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE,new Object[] {LabelProps.get(clients,"Label.participant")}),
            JOptionPane.OK_OPTION);
          return;
        }
      	else if (ofRecord.contains(who[i].getAddress())) {
      		ModalDialog.showMessageDialogAsync(-1,remove,
              i18n.getString(StringsProperties.CHAIRMODULE_REMOVECHAIROFRECORD,
              new Object[] {LabelProps.get(clients,"Label.moderator"),who[i].getDisplayName()}),
              i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE,new Object[] {LabelProps.get(clients,"Label.moderator")}),
              JOptionPane.OK_OPTION);
              return;
      	}
      }
      chairBean.removeParticipants(who,true);
    }
  }

  /**
   * Respond to checkbox press (set the locked property)
   * 
   * @param e event
   */
  @Override
  public void itemStateChanged(ItemEvent e)
  {
    if (recursive) {
      return;
    }
    recursive = true;
    // Inverts the checkbox: unchecking gives newLocked = true, and when the list still holds
    // false, "chair.locked" becomes true.
    boolean newLocked = (!unlocked.getState());
    boolean wasLocked = clients.getProperty("chair.locked",false);
    // Writing only on a real difference avoids a property change event that would merely echo the
    // current state.
    if (newLocked != wasLocked) {
      clients.setProperty("chair.locked",newLocked);
    }
    recursive = false;
  };

  /**
   * Property change listener
   * 
   * @param e the event
   */
  @Override
  public void propertyChange(PropertyChangeEvent e)
  {
    String nm = e.getPropertyName();
    if (nm.equals("chair.locked")) {
      // Read before the Runnable is queued and captured as final, so the checkbox gets the value
      // seen when this event arrived.
      final boolean open = (!clients.getProperty("chair.locked",false));
      Debug.swingInvokeLater(new Runnable() {
        public void run()
        {
          // setState fires itemStateChanged at once on the same thread, so the guard must be set
          // around this call to stop it.
          recursive = true;
          unlocked.setState(open);
          recursive = false;
        }
      });
    }
    else if (nm.equals("Label.Moderator") ||
             nm.equals("Label.Participants") ||
             nm.equals("Label.Participant") ||
             nm.equals("Label.Session")) {
      updateLabels();
    }
    // Every listened property, including "chair", ends in a full UI refresh, since any of them can
    // change which actions are enabled.
    updateUI();
    super.propertyChange(e);
  }

  /**
   * Handle changes in the selection (disable menu options as appropriate)
   * 
   * @param e the participant selection event
   */
  public void participantSelectionChanged(ParticipantSelectionEvent e)
  {
    switch (e.getType()) {
      case 1:
        selector = e.getParticipantSelector();
        break;
      case 2:
        selector = null;
        break;
    }
    // Runs for every event type, including ones that leave the selector unchanged.
    updateUI();
  }

  /**
   * Update the user interface depending on the selection and attendee role
   */
  public void updateUI()
  {
    // All reads and menu changes happen inside the Runnable handed to Debug.swingInvokeLater, so
    // the selection is taken when it runs, not when updateUI is called.
    Debug.swingInvokeLater(new Runnable() {
      public void run()
      {
        Chair chair = ChairProtocol.getChair(client);
        Chair ofRecord = ChairProtocol.getChairOfRecord(clients);
        ClientInfo[] who = (selector != null
            ? selector.getSelectedParticipants() : new ClientInfo[0]);
        if (who == null) {
          who = new ClientInfo[0];
        }
        boolean hasGroupSelected = (selector != null
            ? selector.getSelectedGroupCount() > 0 : false);
        boolean hasBridgeSelected = false;
        TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
        if ((telephony != null) && (who != null)) {
          // Stops at the first selected participant whose telephony audio mode equals 3; with no
          // TelephonyAPI found the flag stays false.
          for (int ix = 0; !hasBridgeSelected && (ix < who.length); ++ix) {
            hasBridgeSelected = (telephony.getAudioMode(who[ix].getAddress()) == 3);
          }
        }
        
        // For example, with two participants selected and only one of them in the chair,
        // containsEvery is false and containsAny is true, so give is enabled. Take is also enabled
        // unless one of the two is the chair of record.
        boolean canGive = (who.length >= 1) &&
                          !hasBridgeSelected && !hasGroupSelected &&
                          !chair.containsEvery(who);
        boolean canTake = (who.length >= 1) && chair.containsAny(who) &&
                          !hasGroupSelected && !ofRecord.containsAny(who);
        boolean canRemove = (who.length > 0) && !hasBridgeSelected &&
                            !hasGroupSelected && chair.isMe();

        // Removal also excludes the local user and the chair of record, the same rules
        // actionPerformed applies when the item is used.
        if (canRemove) {
          // See if any selected are the COR or me
          for (int i = 0; i < who.length; ++i) {
            if (who[i].isMe() || ofRecord.contains(who[i].getAddress())) {
              canRemove = false;
              break;
            }
          }
        }

        remove.setEnabled(who.length > 0);
        give.setEnabled(canGive);
        take.setEnabled(canTake);
        remove.setEnabled(canRemove);
        // Without an application the enabled states are still set, but no items are added or
        // removed.
        if (app == null) {
          return;
        }

        // The give, take, remove and unlocked items are added with arguments 1, 2 only while this
        // client holds the chair and are taken away otherwise.
        if (chair.isMe()) {
          String chairDesc = LabelProps.get(clients,"Label.Moderator");
          app.addInterfaceItem(ChairModule.this,1,2,give);
          app.addInterfaceItem(ChairModule.this,1,2,take);
          app.addInterfaceItem(ChairModule.this,1,2,remove);
          app.addInterfaceItem(ChairModule.this,1,2,unlocked);
          app.setModuleTitle(ChairModule.this,chairDesc);
        }
        else {
          app.removeInterfaceItem(ChairModule.this,1,2,give);
          app.removeInterfaceItem(ChairModule.this,1,2,take);
          app.removeInterfaceItem(ChairModule.this,1,2,remove);
          app.removeInterfaceItem(ChairModule.this,1,2,unlocked);
        }
        // Popup items, added with arguments 3, 2, are shown only when the action applies to the
        // current selection.
        if (chair.isMe() && canGive) {
          app.addInterfaceItem(ChairModule.this,3,2,givePopup);
        }
        else {
          app.removeInterfaceItem(ChairModule.this,3,2,givePopup);
        }
        if (chair.isMe() && canTake) {
          app.addInterfaceItem(ChairModule.this,3,2,takePopup);
        }
        else {
        	app.removeInterfaceItem(ChairModule.this,3,2,takePopup);
        }
        // The remove popup item is removed every time and added back only when canRemove holds.
        app.removeInterfaceItem(ChairModule.this,3,2,removePopup);
        if (canRemove) {
          app.addInterfaceItem(ChairModule.this,3,2,removePopup);
        }
      }
    });
  }

  /**
   * Set labels we display
   */
  private void updateLabels()
  {
    Runnable run = new Runnable() {
      public void run()
      {
        setTitle(LabelProps.get(clients,"Label.Moderator"));
        remove.setText(i18n.getString(StringsProperties.CHAIRMODULE_REMOVEMENU,new Object[] {LabelProps.get(clients,"Label.Participant")}));
        give.setText(i18n.getString(StringsProperties.CHAIRMODULE_GIVECHAIRMENU,new Object[] {LabelProps.get(clients,"Label.Moderator")}));
        take.setText(i18n.getString(StringsProperties.CHAIRMODULE_TAKECHAIRMENU,new Object[] {LabelProps.get(clients,"Label.Moderator")}));
        removePopup.setText(i18n.getString(StringsProperties.CHAIRMODULE_REMOVEMENU,new Object[] {LabelProps.get(clients,"Label.Participant")}));
        givePopup.setText(i18n.getString(StringsProperties.CHAIRMODULE_GIVECHAIRMENU,new Object[] {LabelProps.get(clients,"Label.Moderator")}));
        takePopup.setText(i18n.getString(StringsProperties.CHAIRMODULE_TAKECHAIRMENU,new Object[] {LabelProps.get(clients,"Label.Moderator")}));
        unlocked.setText(i18n.getString(StringsProperties.CHAIRMODULE_ALLOWNEWPARTICIPANTS,
        		new Object[] {LabelProps.get(clients,"Label.Participants"),
        		LabelProps.get(clients,"Label.Session")}));

      }
    };
    // Runs at once on the event dispatch thread, as when called from a listener already there;
    // otherwise it is queued, because these setters touch Swing components.
    if (SwingUtilities.isEventDispatchThread()) {
      run.run();
    }
    else {
      Debug.swingInvokeLater(run);
    }
  }

  /**
   * Posts under the notification key registered in the constructor, with CHAIR_CONFIRM_TIMEOUT as
   * its timeout.
   */
  void postModeratorGranted(String title, String message)
  {
    postNotification(MODERATOR_GRANTED_NOTIFICATION, title, message,
        CHAIR_CONFIRM_TIMEOUT);
  }
}
