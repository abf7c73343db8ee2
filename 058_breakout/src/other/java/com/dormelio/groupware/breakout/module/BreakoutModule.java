/*
 * Adds breakout-room controls for the conference chair: moving selected participants into the main
 * room (group id 0) or other groups, creating, renaming and closing groups, sending everyone back,
 * and opening a distribution dialog. Every control exists twice, once in a main-menu tree and once
 * in a popup tree, built in the constructor and kept in step by updateUI (visibility) and
 * updateLabels (texts). configure(Client, Frame) must run before any action, since it creates the
 * BreakoutBean that carries out group operations and subscribes to chair, label and group events.
 * Group events keep a sorted list of room names from which both join menus are rebuilt,
 * overflowing into nested submenus. The current ParticipantSelector, stored by the selection
 * listener, is what the actions read to know who or which groups are selected.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Plays three listener roles: selection changes feed updateUI, property changes feed updateUI or
 * updateLabels, and group events feed the room list, the join-menu rebuilds and the rejoin
 * enabling.
 */
public class BreakoutModule
    extends ModuleAdapter
    implements ParticipantSelectionListener, PropertyChangeListener, ClientGroupListener
{
  private I18n i18n = new I18n(this);

  /**
   * Checked after trimming in both doCreateRoom and doRenameRoom, so a 129-character name is
   * refused with an error dialog while 128 is accepted.
   */
  private final static int MAX_NAME_LENGTH = 128;  // longest allowable room name

  /**
   * Set and cleared only by participantSelectionChanged; the selection counts updateUI reads from
   * it decide which action items are shown.
   */
  private ParticipantSelector selector = null;  // current participant selector, if any

  /**
   * joinMenu and joinPopup are cleared and refilled by rebuildMenu whenever the room list changes.
   */
  private JMenu     joinMenu;                     // top-level menu of joinables
  private JMenuItem joinMainMenu;                 // menu item to join main room
  private JMenuItem joinPrivMenu;                 // menu item to create and join new room
  private JMenuItem openMenu;                     // menu item to create an empty room
  private JMenuItem closeMenu;                    // menu item to delete room(s)
  private JMenuItem renameMenu;                   // menu item to rename a room
  private JMenuItem rejoinMenu;                   // menu item to return users to previous rooms
  private JMenuItem distMenu;                     // menu item to distribute users among rooms

  /**
   * A separate tree is needed because a Swing component can have only one parent, so the popup
   * holds its own copy of every item.
   */
  private JMenu     joinPopup;                    // popup menu of joinables
  private JMenuItem joinMainPopup;                // popup menu item to join main room
  private JMenuItem joinPrivPopup;                // popup menu item to create and join new room
  private JMenuItem openPopup;                    // popup menu item to create an empty room
  private JMenuItem closePopup;                   // popup menu item to delete room(s)
  private JMenuItem renamePopup;                  // popup menu item to rename a room
  private JMenuItem rejoinPopup;                  // popup menu item to return users to previous rooms
  private JMenuItem distPopup;                    // popup menu item to distribute users among rooms

  /**
   * Derived in the constructor from joinPrivMenu's font and applied by addItemToMenu to each room
   * entry.
   */
  private Font italic = null;                     // used for joinables
  private Frame     frame = null;                 // for dialogs
  private Client    client = null;                // our connection
  private ClientList clients = null;              // convenient access
  /**
   * Null until configure(Client, Frame) runs; the rejoin listeners and updateRejoinMenus call it
   * directly.
   */
  private BreakoutBean breakout = null;           // our bean
  /**
   * Created on the first doDistribute and reused after that, so the same dialog object is shown
   * each time.
   */
  private Distributor dist = null;                // distribution panel

  /**
   * Sorted, duplicate-free names of every group except group 0, changed only by addItem and
   * removeItem inside the deferred group-event runnables; both join menus are rebuilt from it.
   */
  private List breakoutRooms = new ArrayList();
  /**
  * The number of menu items to display in a menu before adding a submenu,
  * used when no menu is given or the screen-based limit is overridden.
  * See getMaxMenuItems() and buildMenu() for more information.
  */
  private static final int MAX_MENU_COUNT_DEFAULT = 10;
  /**
   * When true, getMaxMenuItems skips the screen-size calculation and returns
   * MAX_MENU_COUNT_DEFAULT.
   */
  private boolean maxMenuOverride = false;

  /**
   * These seven cache fields start null; getCommandClasses resolves a name through classForName
   * only when it finds the matching field still null, then stores the result.
   */
  static Class createRoomCmdClass;
  static Class returnAllToMainRoomCmdClass;
  static Class returnAllToPreviousRoomsCmdClass;
  static Class createRoomsAndDistributeCmdClass;
  static Class createRoomsAndSplitCmdClass;
  static Class closeRoomCmdClass;
  static Class closeAllRoomsCmdClass;

  /**
   * Builds both menu trees, each item with its own listener delegating to a do* method, then
   * registers with the module framework. Labels are looked up with null in place of a client list
   * because no connection exists yet; updateLabels redoes every text against the real list once
   * configure runs.
   */
  public BreakoutModule()
  {
    super("Breakout");

    // Get all labels first
    String rm = LabelProps.get(null, "Label.Group");
    String rms = LabelProps.get(null, "Label.Groups");
    String part = LabelProps.get(null, "Label.Participants");

    VersionManager.getInstance().registerComponent(this);

    joinMenu = new CMenu(i18n.getString("BreakoutModule.joinMenu", rm));

    joinMainMenu = new CMenuItem(i18n.getString("BreakoutModule.mainRoom"));
    joinMainMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doJoinMain();
      }
    });

    joinPrivMenu = new CMenuItem(i18n.getString("BreakoutModule.privRoom", rm));
    joinPrivMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doJoinPriv();
      }
    });

    // The two fixed join items and the separator form the prefix that rebuildMenu restores after
    // removeAll, ahead of the room entries.
    joinMenu.add(joinMainMenu);
    joinMenu.add(joinPrivMenu);
    joinMenu.addSeparator();

    openMenu = new CMenuItem(i18n.getString("BreakoutModule.createRoom", rm));
    openMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doCreateRoom();
      }
    });

    closeMenu = new CMenuItem(i18n.getString("BreakoutModule.close", rm));
    closeMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doDeleteRoom();
      }
    });

    renameMenu = new CMenuItem(i18n.getString("BreakoutModule.renameRoom", rm));
    renameMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doRenameRoom();
      }
    });

    rejoinMenu = new CMenuItem(i18n.getString("BreakoutModule.rejoin", rm));
    rejoinMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Calls the bean directly, so this item works only after configure(Client, Frame) has
        // created it.
        breakout.rejoin();
      }
    });

    // The distribute text takes two arguments, the plural group label and the participants label,
    // unlike the one-argument items above.
    distMenu =
        new CMenuItem(i18n.getString("BreakoutModule.distribute", rms, part));
    distMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doDistribute();
      }
    });

    joinPopup = new CMenu(i18n.getString("BreakoutModule.joinMenu", rm));

    joinMainPopup = new CMenuItem(i18n.getString("BreakoutModule.mainRoom"));
    joinMainPopup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doJoinMain();
      }
    });

    joinPrivPopup = new CMenuItem(i18n.getString("BreakoutModule.privRoom", rm));
    joinPrivPopup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doJoinPriv();
      }
    });

    joinPopup.add(joinMainPopup);
    joinPopup.add(joinPrivPopup);
    joinPopup.addSeparator();

    openPopup = new CMenuItem(i18n.getString("BreakoutModule.createRoom", rm));
    openPopup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doCreateRoom();
      }
    });

    closePopup = new CMenuItem(i18n.getString("BreakoutModule.close", rm));
    closePopup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doDeleteRoom();
      }
    });

    renamePopup = new CMenuItem(i18n.getString("BreakoutModule.renameRoom", rm));
    renamePopup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doRenameRoom();
      }
    });

    rejoinPopup = new CMenuItem(i18n.getString("BreakoutModule.rejoin", rm));
    rejoinPopup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        breakout.rejoin();
      }
    });

    distPopup = new CMenuItem(i18n.getString("BreakoutModule.distribute", rms, part));
    distPopup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doDistribute();
      }
    });

    // Italic version of the menu font, used for room entries
    Font menuFont = joinPrivMenu.getFont();
    // Keeps the menu font's family and size and changes only the style, so room entries differ
    // from the fixed items just by being italic.
    italic = new Font(menuFont.getName(), Font.ITALIC, menuFont.getSize());

    registerModuleType(1);
    // This registration is what delivers participantSelectionChanged calls and so keeps selector
    // current.
    registerSelectionListener(this);

    registerTitleAndMnemonic(i18n.getString("BreakoutModule.title"));
  }

  /**
   * Returns a new array on every call, filled from the cached classes. A name that cannot be
   * resolved surfaces as NoClassDefFoundError from classForName, not as a checked exception, so
   * callers need no try block.
   */
  public Class[] getCommandClasses()
  {
    return new Class[] {
        (createRoomCmdClass == null
            ? (createRoomCmdClass = classForName(
                "com.dormelio.groupware.breakout.module.CreateRoomCmd"))
            : createRoomCmdClass),
        (returnAllToMainRoomCmdClass == null
            ? (returnAllToMainRoomCmdClass = classForName(
                "com.dormelio.groupware.breakout.module.ReturnAllToMainRoomCmd"))
            : returnAllToMainRoomCmdClass),
        (returnAllToPreviousRoomsCmdClass == null
            ? (returnAllToPreviousRoomsCmdClass = classForName(
                "com.dormelio.groupware.breakout.module.ReturnAllToPreviousRoomsCmd"))
            : returnAllToPreviousRoomsCmdClass),
        (createRoomsAndDistributeCmdClass == null
            ? (createRoomsAndDistributeCmdClass = classForName(
                "com.dormelio.groupware.breakout.module.CreateRoomsAndDistributeCmd"))
            : createRoomsAndDistributeCmdClass),
        (createRoomsAndSplitCmdClass == null
            ? (createRoomsAndSplitCmdClass = classForName(
                "com.dormelio.groupware.breakout.module.CreateRoomsAndSplitCmd"))
            : createRoomsAndSplitCmdClass),
        (closeRoomCmdClass == null
            ? (closeRoomCmdClass = classForName(
                "com.dormelio.groupware.breakout.module.CloseRoomCmd"))
            : closeRoomCmdClass),
        (closeAllRoomsCmdClass == null
            ? (closeAllRoomsCmdClass = classForName(
                "com.dormelio.groupware.breakout.module.CloseAllRoomsCmd"))
            : closeAllRoomsCmdClass)
    };
  }

  /**
   * The no-argument form always throws, so the module can only be set up through configure(Client,
   * Frame) with a live connection.
   */
  public void configure() throws ModuleInapplicableException
  {
    throw new ModuleInapplicableException(
        "The breakout module is irrelevant outside of a conference.");
  }

  /**
   * Stores frame for dialogs, creates and wires the bean, then subscribes to chair changes, group
   * events and six label properties. The closing calls set the menu texts from this client list
   * and set the rejoin items' enabled state before any event arrives.
   */
  public void configure(Client theClient, Frame top)
  {
    frame = top;                                    // save for dialogs

    breakout = new BreakoutBean();                  // make our bean
    breakout.setClient(theClient);                  // hook up things
    breakout.setAppFrame(top);
    setBean(breakout);                              // register with app

    client = theClient;
    clients = client.getClientList();               // save for convenience
    clients.addPropertyChangeListener("chair", this);   // watch for chair changes
    client.addClientGroupListener(this);
    // Lower- and upper-case variants of each label are watched; propertyChange sends every one of
    // these names to updateLabels.
    clients.addPropertyChangeListener("Label.group", this);
    clients.addPropertyChangeListener("Label.Group", this);
    clients.addPropertyChangeListener("Label.groups", this);
    clients.addPropertyChangeListener("Label.Groups", this);
    clients.addPropertyChangeListener("Label.participants", this);
    clients.addPropertyChangeListener("Label.Participants", this);

    updateLabels();
    updateRejoinMenus();                            // adjust menus
  }

  /**
   * Type 1 installs the event's selector, type 2 drops it, and other types leave it as is; in all
   * cases updateUI then runs on the calling thread, unlike propertyChange, which defers its work.
   */
  public void participantSelectionChanged(ParticipantSelectionEvent e)
  {
    switch (e.getType())                            // selection change is of ...
    {
      case 1:                                       // a new source
        selector = e.getParticipantSelector();
        break;

      case 2:                                       // no more source
        selector = null;
        break;

      default:                                      // we don't care
        break;
    }

    updateUI();                                     // fix up interface
  }

  /**
   * Chair changes alter which items are shown, so they re-run updateUI; every other watched
   * property is a label, so updateLabels is enough. Both are deferred through
   * Debug.swingInvokeLater instead of being run inside the listener call.
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    if (e.getPropertyName().equals("chair"))
    {
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          updateUI();
        }
      });
    }
    else
    {
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          updateLabels();
        }
      });
    }
  }

  /**
   * Returns without effect until configure has set clients and the framework has set app, so early
   * selection or chair events change nothing.
   */
  public void updateUI()
  {
    if (clients == null)                            // we're not set up yet
      return;

    if (app == null)                                // we've not been registered
      return;

    Chair chair = ChairProtocol.getChair(clients);  // current chair

    int nUsers = 0;                                 // zero by default
    int nGroups = 0;
    boolean isTransient = false;

    if (selector != null)                           // we've got a selector
    {
      nUsers = selector.getSelectedParticipantCount();
      ClientGroup[] groups = selector.getSelectedGroups();
      nGroups = groups.length;
      // Only the first group's transient flag is read; it is used only by showRename, which
      // already requires exactly one selected group.
      if (nGroups > 0)
          isTransient = groups[0].isTransient();
    }

    // Every flag starts from chair.isMe(), so anyone but the chair sees none of these items.
    // Examples: chair with 3 participants and no groups selected sees join, open, distribute and
    // rejoin; chair with 2 groups and no participants sees close but not rename; rename needs
    // exactly one non-transient group and no participants.
    boolean showChair = chair.isMe();
    boolean showMenu = chair.isMe() && selector != null;
    boolean showJoin = chair.isMe() && (nUsers > 0) && (nGroups == 0) ;
    boolean showClose = chair.isMe() && (nUsers == 0) && (nGroups > 0);
    boolean showRename = chair.isMe() && (nUsers == 0) && (nGroups == 1) && !isTransient;

    // Each item is set in the main tree here and in the popup tree below with the same flag,
    // keeping the two trees in step.
    app.setInterfaceItemVisible(this, 1, 2, openMenu, showMenu);
    app.setInterfaceItemVisible(this, 1, 2, distMenu, showChair);
    app.setInterfaceItemVisible(this, 1, 2, rejoinMenu, showChair);
    app.setInterfaceItemVisible(this, 1, 2, closeMenu, showClose);
    app.setInterfaceItemVisible(this, 1, 2, joinMenu, showJoin);
    app.setInterfaceItemVisible(this, 1, 2, renameMenu, showRename);

    app.setInterfaceItemVisible(this, 3, 2, openPopup, showMenu);
    app.setInterfaceItemVisible(this, 3, 2, distPopup, showChair);
    app.setInterfaceItemVisible(this, 3, 2, rejoinPopup, showChair);
    app.setInterfaceItemVisible(this, 3, 2, closePopup, showClose);
    app.setInterfaceItemVisible(this, 3, 2, joinPopup, showJoin);
    app.setInterfaceItemVisible(this, 3, 2, renamePopup, showRename);

    String desc;
    // Two or more selected groups switch the close text to the plural label, matching the count
    // that doDeleteRoom will act on.
    if (nGroups > 1)
      desc = LabelProps.get(clients, "Label.Groups");
    else
      desc = LabelProps.get(clients, "Label.Group");

    // Get all labels first
    String rms = LabelProps.get(clients, "Label.Groups");
    String part = LabelProps.get(clients, "Label.Participants");

    closePopup.setText(i18n.getString("BreakoutModule.close", desc));
    closeMenu.setText(i18n.getString("BreakoutModule.close", desc));
    distPopup.setText(i18n.getString("BreakoutModule.distribute", rms, part));
    distMenu.setText(i18n.getString("BreakoutModule.distribute", rms, part));

    // Re-evaluates whether anyone is outside the main room each time visibility is recomputed.
    updateRejoinMenus();
  }

  /**
   * Re-renders every menu text from the current label properties. nGroups starts at 1, so with no
   * selector the close items use the singular label; once app is set, the module title becomes the
   * plural group label.
   */
  private void updateLabels()
  {
    int nGroups = 1;

    String rm = LabelProps.get(clients, "Label.Group");
    String rms = LabelProps.get(clients, "Label.Groups");
    String part = LabelProps.get(clients, "Label.Participants");

    if (selector != null)
      nGroups = selector.getSelectedGroupCount();

    joinMenu.setText(i18n.getString("BreakoutModule.joinMenu", rm));
    joinPrivMenu.setText(i18n.getString("BreakoutModule.privRoom", rm));
    openMenu.setText(i18n.getString("BreakoutModule.createRoom", rm));
    rejoinMenu.setText(i18n.getString("BreakoutModule.rejoin", rm));
    distMenu.setText(i18n.getString("BreakoutModule.distribute", rms, part));
    renameMenu.setText(i18n.getString("BreakoutModule.renameRoom", rm));

    joinPopup.setText(i18n.getString("BreakoutModule.joinMenu", rm));
    joinPrivPopup.setText(i18n.getString("BreakoutModule.privRoom", rm));
    openPopup.setText(i18n.getString("BreakoutModule.createRoom", rm));
    rejoinPopup.setText(i18n.getString("BreakoutModule.rejoin", rm));
    distPopup.setText(i18n.getString("BreakoutModule.distribute", rms, part));
    renamePopup.setText(i18n.getString("BreakoutModule.renameRoom", rm));

    if (nGroups > 1)
    {
      closePopup.setText(i18n.getString("BreakoutModule.close", rms));
      closeMenu.setText(i18n.getString("BreakoutModule.close", rms));
    }
    else
    {
      closePopup.setText(i18n.getString("BreakoutModule.close", rm));
      closeMenu.setText(i18n.getString("BreakoutModule.close", rm));
    }

    if (app != null)
      app.setModuleTitle(this, rms);
  }

  /**
   * Moves the selected participants into group 0, the main room, which is also the group the
   * group-event handlers leave out of the room list.
   */
  private void doJoinMain()
  {
    ClientInfo[] who = selector.getSelectedParticipants();

    if (who.length == 0)                            // ignore empty selections
      return;

    // Uses the overload taking a short group id, unlike doJoin, which looks the group up by name.
    breakout.join(clients.getClientGroup((short) 0), who);
  }

  /**
   * Hands the selected participants to create with a null name and true; doCreateRoom, by
   * contrast, passes a typed name, no members and false.
   */
  private void doJoinPriv()
  {
    ClientInfo[] who = selector.getSelectedParticipants();

    if (who.length == 0)                            // ignore empty selections
      return;

    breakout.create(null, who, true);
  }

  /**
   * Handles clicks on the room entries built by addItemToMenu, whose action command is the room
   * name; that name is looked up again at click time. Telephony warnings are shown first, and the
   * join still goes ahead once any warning dialog is closed. Any exception from the lookup or the
   * join is passed to Debug.exception instead of propagating into Swing.
   */
  private void doJoin(ActionEvent e)
  {
    ClientInfo[] who = selector.getSelectedParticipants();

    if (who.length == 0)                            // ignore empty selections
      return;

    try
    {
      ClientGroup grp = clients.getClientGroup(e.getActionCommand());

      warnOnTelephonyError(grp, who);
      breakout.join(grp, who);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "doJoin", ex, true);
    }
  }

  /**
   * Only warns and shows at most one dialog, because each branch that shows one returns. It counts
   * telephony bridges and telephony clients among who and in the target group, then checks in
   * order: telephony clients arriving where no bridge is or comes along; a bridge arriving where
   * no telephony clients are or come along; a bridge leaving telephony clients behind in its
   * current group. Nothing is checked when the bean has no telephony API or it is disabled.
   */
  protected void warnOnTelephonyError(ClientGroup grp, ClientInfo[] who)
  {
    if (who.length == 0)                            // ignore empty selections
      return;

    TelephonyAPI api = breakout.getTelephonyAPI();
    if (api == null || !api.isEnabled())
      return;

    // Audio modes: 3 is a telephony bridge, 2 is a telephony client
    int clientBridge = 0;
    int clientTelephony = 0;
    ClientInfo bridgeCI = null;
    // Example: who holds one mode-3 and two mode-2 entries, so clientBridge is 1, clientTelephony
    // 2 and bridgeCI the mode-3 entry; neither of the two group warnings below fires because both
    // kinds are moving together.
    for (int i = 0; i < who.length; i++)
    {
      int mode = api.getAudioMode(who[i].getAddress());
      if (mode == 3)
      {
        clientBridge += 1;
        bridgeCI = who[i];           // Just choose last one
      }
      else if (mode == 2)
        clientTelephony += 1;
    }

    /* Not moving any bridge or telephony clients */
    if (clientBridge == 0 && clientTelephony == 0)
      return;

    int grpBridges = 0;
    int grpTelephonyClients = 0;
    // A null target group counts as holding no bridges and no telephony clients, so the first two
    // warnings can still fire for it.
    if (grp != null)
    {
      Iterator i = grp.visibleIterator();
      while (i.hasNext())
      {
        Object infoObj = i.next();
        ClientInfo info = (ClientInfo)infoObj;
        int mode = api.getAudioMode(info.getAddress());
        if (mode == 3)
          grpBridges += 1;
        else if (mode == 2)
          grpTelephonyClients += 1;
      }
    }

    // Moving telephony clients into group without bridge
    if (clientTelephony > 0 && clientBridge == 0 && grpBridges == 0)
    {
      ModalDialog.showMessageDialog(frame,
        i18n.getString("BreakoutModule.movingTelephonyClientIntoGrpWithNoBrdge"),
        i18n.getString("BreakoutModule.distributionTelephonyWarnTitle"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // Moving bridge clients into group with no telephony clients
    else if (clientTelephony == 0 && clientBridge > 0 && grpTelephonyClients == 0)
    {
      ModalDialog.showMessageDialog(frame,
        i18n.getString("BreakoutModule.movingTelephonyBridgeIntoGrpWithNoTelephonyClients"),
        i18n.getString("BreakoutModule.distributionTelephonyWarnTitle"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    if (bridgeCI != null)
    {
      // Moved a telephony bridge out of a group that still has telephony clients
      short grpID = bridgeCI.getGroupID();
      // bridgeCI still reports its source group here because doJoin calls this method before
      // breakout.join; with several bridges in who, only the group of the last one found is
      // examined.
      ClientGroup srcGrp = clients.getClientGroup(grpID);
      Iterator i = srcGrp.visibleIterator();
      while (i.hasNext())
      {
        Object infoObj = i.next();
        ClientInfo info = (ClientInfo)infoObj;
        int mode = api.getAudioMode(info.getAddress());
        if (mode == 2)
        {
          // A telephony client in the source group is fine if it is moving too; the first one
          // found that is not in who shows the warning and ends the scan.
          boolean foundInMoveList = false;
          for (int count = 0; count < who.length; count++)
          {
            if (info.equals(who[count]))
              foundInMoveList = true;
          }
          if (foundInMoveList == false)
          {
            ModalDialog.showMessageDialog(frame,
              i18n.getString("BreakoutModule.movingTelephonyBridgeOutOfGrpWithTelephonyClients"),
              i18n.getString("BreakoutModule.distributionTelephonyWarnTitle"), JOptionPane.WARNING_MESSAGE);
            return;
          }
        }
      }
    }
  }

  /**
   * Creates an empty group named by the user. A null dialog result, a name blank after trimming,
   * or one over MAX_NAME_LENGTH aborts, the last with an error dialog. Example: "  Team A  "
   * becomes "Team A" and is passed to create with no members.
   */
  private void doCreateRoom()
  {
    String name = ModalDialog.showInputDialog(frame,
                                              i18n.getString("BreakoutModule.createPrompt", LabelProps.get(clients,
                                                                                                          "Label.group")),
                                              i18n.getString("BreakoutModule.createTitle", LabelProps.get(clients,
                                                                                                         "Label.Group")),
                                              JOptionPane.PLAIN_MESSAGE);

    if (name == null)
      return;

    name = name.trim();                             // strip spaces

    if (name.equals(""))                            // ignore empty names
      return;

    if (name.length() > MAX_NAME_LENGTH)            // reject over long names
    {
      ModalDialog.showMessageDialog(frame,
                                    i18n.getString("BreakoutModule.tooLongMsg"),
                                    i18n.getString("BreakoutModule.tooLongTitle"),
                                    JOptionPane.ERROR_MESSAGE);

      return;
    }

    // An empty array rather than null is passed as the member list.
    ClientInfo[] who = new ClientInfo[0];           // nobody to start with

    breakout.create(name, who, false);              // go for it
  }

  /**
   * Passes every selected group to the bean in a single call; with no group selected it returns
   * without acting.
   */
  private void doDeleteRoom()
  {
    ClientGroup[] which = selector.getSelectedGroups();

    if (which.length == 0)                          // ignore empty selections
      return;

    breakout.delete(which);                         // go for it
  }

  /**
   * Renames only the first selected group, offering its current name as the dialog's initial text;
   * the input goes through the same trim, empty and length checks as doCreateRoom. updateUI shows
   * the rename items only while exactly one non-transient group and no participants are selected.
   */
  private void doRenameRoom()
  {
    ClientGroup[] which = selector.getSelectedGroups();
    String oldName = which[0].getName();

    String name = ModalDialog.showInputDialog(frame,
                                              i18n.getString("BreakoutModule.renamePrompt", LabelProps
                                                             .get(clients, "Label.group")),
                                              i18n.getString("BreakoutModule.renameTitle", LabelProps.get(
                                                  clients, "Label.Group")),
                                              JOptionPane.PLAIN_MESSAGE,
                                              oldName);

    if (name == null)
      return;

    name = name.trim();                             // strip spaces

    if (name.equals(""))                            // ignore empty names
      return;

    if (name.length() > MAX_NAME_LENGTH)            // reject over long names
    {
      ModalDialog.showMessageDialog(frame,
                                    i18n.getString("BreakoutModule.tooLongMsg"),
                                    i18n.getString("BreakoutModule.tooLongTitle"),
                                    JOptionPane.ERROR_MESSAGE);

      return;
    }

    breakout.rename(which[0], name);
  }

  /**
   * Builds the Distributor once, packed and centred on frame, handing it this module and the
   * client list; later calls just show the same instance again.
   */
  private void doDistribute()
  {
    if (dist == null)                               // make dialog if necessary
    {
      dist = new Distributor(frame,
                             i18n.getString("Distributor.title"),
                             this,
                             clients);

      dist.pack();
      dist.setLocationRelativeTo(frame);
    }

    dist.show();                                    // show dialog
  }

  /**
   * Group 0, the main room, is skipped because it has its own fixed menu item. The name is
   * captured now, and the list update and the rebuild of both join menus are deferred together in
   * one runnable.
   */
  public void clientGroupCreated(ClientGroupEvent e)
  {
    final String name = e.getGroupName();

    if (e.getGroupID() == 0)
      return;

    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        addItem(name);
        rebuildMenu(joinMenu, breakoutRooms);
        rebuildMenu(joinPopup, breakoutRooms);
      }
    });
  }

  /**
   * Mirrors clientGroupCreated: removeItem drops the name, and both menus are rebuilt even when
   * the name was not in the list.
   */
  public void clientGroupDeleted(ClientGroupEvent e)
  {
    final String name = e.getGroupName();

    if (e.getGroupID() == 0)
      return;

    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        removeItem(name);
        rebuildMenu(joinMenu, breakoutRooms);
        rebuildMenu(joinPopup, breakoutRooms);
      }
    });
  }

  /**
   * Handled as removal of the previous name plus addition of the new one, so the entry moves to
   * its sorted position; if the new name is already listed, addItem skips it and the list simply
   * loses the old name.
   */
  public void clientGroupRenamed(ClientGroupEvent e)
  {
    final String oldName = e.getPreviousGroupName();
    final String newName = e.getGroupName();

    if (e.getGroupID() == 0)
      return;

    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        removeItem(oldName);
        addItem(newName);
        rebuildMenu(joinMenu, breakoutRooms);
        rebuildMenu(joinPopup, breakoutRooms);
      }
    });
  }

  /**
   * Membership changes can move clients into or out of the main room, so only the rejoin enabling
   * is recomputed; the room list stays as it is.
   */
  public void clientGroupChanged(ClientGroupEvent e)
  {
    updateRejoinMenus();
  }

  /**
   * Posted with SwingUtilities.invokeLater, so the bean query and both setEnabled calls run on the
   * event dispatch thread even when triggered from a group event.
   */
  private void updateRejoinMenus()
  {
    // Enable "rejoin" only while some clients are outside the main room
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        boolean clientsToMove = !breakout.areAllClientsInMainRoom();
        rejoinMenu.setEnabled(clientsToMove);
        rejoinPopup.setEnabled(clientsToMove);
      }
    });
  }

  /**
   * Row height is estimated as twice the font size, and the rows may fill half the screen height.
   * Example: a 1080-pixel-high screen gives 540 pixels; a 12-point font budgets 24 pixels per row,
   * so 540 / 24 = 22 room entries per menu level.
   */
  private int getMaxMenuItems(JMenu menu)
  {
    if (menu == null || maxMenuOverride)
      return MAX_MENU_COUNT_DEFAULT;

    Toolkit toolkit = Toolkit.getDefaultToolkit();

    // Let the menu rows fill at most half of the screen height
    int totalHeight = toolkit.getScreenSize().height;
    int appHeight = totalHeight / 2;
    int menuHeight = menu.getFont().getSize() * 2;
    int maxMenuCount = (int)(appHeight) / menuHeight;
    return maxMenuCount;
  }

  /**
   * Adds up to maxCount room entries to parent and, if more remain, a "more" submenu filled
   * recursively with the rest, using the same limit at every level. Example: 25 rooms with
   * maxCount 10 give 10 entries, then a submenu with 10 more, then a nested submenu with the last
   * 5. The subList views share the room list, which nothing changes during the build.
   */
  private void buildMenu(JMenu parent, List menuItems, int maxCount)
  {
    // The maxCount check also stops the recursion: with a limit of 0, remaining would be the whole
    // list every time and would never shrink.
    if (parent == null || menuItems == null || maxCount < 1)
      return;

    if (menuItems.size() <= maxCount)
    {
      String name;
      Iterator iterator = menuItems.iterator();

      while (iterator.hasNext())
      {
        name = (String)iterator.next();
        addItemToMenu(parent, name);
      }
      return;
    }
    else
    {
      List subset = menuItems.subList(0, maxCount);
      List remaining = menuItems.subList(maxCount, menuItems.size());

      Iterator iterator = subset.iterator();
      String name;
      while (iterator.hasNext())
      {
        name = (String)iterator.next();
        addItemToMenu(parent, name);
      }

      JMenu submenu = new CMenu(i18n.getString("BreakoutModule.moreSubmenu"));
      parent.add(submenu);

      buildMenu(submenu, remaining, maxCount);
    }
  }

  /**
   * The room name doubles as the action command, so doJoin finds whatever group holds that name at
   * the moment of the click.
   */
  private void addItemToMenu(JMenu menu, String name)
  {
    JMenuItem item = new CMenuItem(name);
    item.setActionCommand(name);
    item.setFont(italic);
    item.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doJoin(e);
      }
    });
    menu.add(item);
  }

  /**
   * The limit is computed from menu before it is cleared. The identity check picks the fixed items
   * that belong to this tree, and any menu other than joinMenu gets the popup's items.
   */
  private void rebuildMenu(JMenu menu, List menuItems)
  {
    int maxCount = getMaxMenuItems(menu);
    menu.removeAll();
    if (menu == joinMenu)
    {
      menu.add(joinMainMenu);
      menu.add(joinPrivMenu);
    }
    else
    {
      menu.add(joinMainPopup);
      menu.add(joinPrivPopup);
    }
    menu.addSeparator();
    buildMenu(menu, menuItems, maxCount);
  }

  /**
   * Ignores null, empty and already-listed names, then re-sorts by String natural order, which is
   * case-sensitive, so "Zeta" sorts before "alpha".
   */
  private void addItem(String name)
  {
    if (name != null
        && !"".equals(name)
        && !breakoutRooms.contains(name))
    {
      breakoutRooms.add(name);
      Collections.sort(breakoutRooms);
    }
  }

  /**
   * Ignores null, empty and unlisted names; List.remove(Object) drops the single matching entry,
   * and the re-sort leaves the order unchanged.
   */
  private void removeItem(String name)
  {
    if (name != null
        && !"".equals(name)
        && breakoutRooms.contains(name))
    {
      breakoutRooms.remove(name);
      Collections.sort(breakoutRooms);
    }
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
   * same message, which lets getCommandClasses call this inside its array expression.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
