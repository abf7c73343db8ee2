package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * Conference module for polling. The chair picks a poll mode per client group (0 none, 1 yes/no, 2
 * A to C, 3 A to D, 4 A to E, 5 pace) and can show or lock the answers. Each participant stores
 * one answer character in its pollingValue property, with a blank meaning no answer. All state
 * lives in client list and group properties, and the controls are redrawn from them on each
 * change.
 */
public class PollingModule
  extends ModuleAdapter
  implements PropertyChangeListener, ClientGroupListener, ImageAcceptAccessibleListener, ItemListener, ActionListener
{
   /**
    * Client property holding each answer control's resource key, such as "yes" or "a", used to
    * rebuild its tool tip key "PollingModule.<key>Tip".
    */
   private static final String BTN_KEY_PROP = "com.dormelio.polling.pollBtnKey";

   private I18n                 i18n              = new I18n(this);
   private Frame                appFrame          = null;

   // Icons and buttons
   private ImageIcon            showIcon          = null;
   private ImageIcon            lockIcon          = null;
   private ImageIcon            publishIcon       = null;
   private JToggleButton        yesButton         = null;
   private JToggleButton        noButton          = null;
   private JToggleButton        aButton           = null;
   private JToggleButton        bButton           = null;
   private JToggleButton        cButton           = null;
   private JToggleButton        dButton           = null;
   private JToggleButton        eButton           = null;
   private JToggleButton        slowerButton      = null;
   private JToggleButton        fasterButton      = null;
   private JToggleButton        showButton        = null;
   private JToggleButton        lockButton        = null;
   private JCheckBoxMenuItem    noneMenu          = null;
   private JCheckBoxMenuItem    yesNoMenu         = null;
   private JCheckBoxMenuItem    aToCMenu          = null;
   private JCheckBoxMenuItem    aToDMenu          = null;
   private JCheckBoxMenuItem    aToEMenu          = null;
   private JCheckBoxMenuItem    paceMenu          = null;

   private Component            glue              = Box.createHorizontalGlue();
   private JButton              publishButton     = null;
   private GridLayout           answerLayout      = null;
   private JPanel               answerPanel       = null;

   // Poll info column and summary menu item
   private PollInfoColumn       column            = null;
   private JMenuItem            showSummary       = null;

   // UI for chairs
   private JCheckBoxMenuItem    showMenu          = null;
   private JCheckBoxMenuItem    lockMenu          = null;
   private JMenuItem            publishMenu       = null;
   private JSeparator           separator1        = new JSeparator();
   private JSeparator           separator2        = new JSeparator();
   private JSeparator           separator3        = new JSeparator();

   // UI for participants
   private JCheckBoxMenuItem    yesMenu           = null;
   private JCheckBoxMenuItem    noMenu            = null;
   private JCheckBoxMenuItem    aMenu             = null;
   private JCheckBoxMenuItem    bMenu             = null;
   private JCheckBoxMenuItem    cMenu             = null;
   private JCheckBoxMenuItem    dMenu             = null;
   private JCheckBoxMenuItem    eMenu             = null;
   private JCheckBoxMenuItem    slowerMenu        = null;
   private JCheckBoxMenuItem    fasterMenu        = null;
   private ButtonGroup          menuGrp           = new ButtonGroup();

   private Client               client            = null;
   private ClientList           clients           = null;

   private SummaryDialog        stats             = null;
   private boolean              statsPositioned   = false;


   public PollingModule()
   {
      super("Polling");

      VersionManager.getInstance().registerComponent(this);

      // Create the buttons
      showIcon = i18n.getIcon("PollingModule.showIcon");
      showButton = new JToggleButton(showIcon);
      showButton.setToolTipText(i18n.getString(StringsProperties.POLLINGMODULE_SHOWTIP));
      showButton.setPreferredSize(new Dimension(28, 28));
      showButton.addActionListener(this);
      showButton.addItemListener(this);
      lockIcon = i18n.getIcon("PollingModule.lockIcon");
      lockButton = new JToggleButton(lockIcon);
      lockButton.setToolTipText(i18n.getString(StringsProperties.POLLINGMODULE_LOCKTIP));
      lockButton.setPreferredSize(new Dimension(28, 28));
      lockButton.addActionListener(this);
      lockButton.addItemListener(this);
      publishIcon = i18n.getIcon("PollingModule.publishIcon");
      publishButton = new JButton(publishIcon);
      publishButton.setToolTipText(i18n.getString(StringsProperties.POLLINGMODULE_PUBLISHTIP));
      publishButton.setPreferredSize(new Dimension(28, 28));
      publishButton.addActionListener(this);

      // Each answer's action command is its single answer character, which actionPerformed stores
      // as pollingValue. The same characters must match the cases in propertyChange.
      yesButton = makeChoiceBtn("yes", 'y');
      noButton = makeChoiceBtn("no", 'n');
      aButton = makeChoiceBtn("a", 'a');
      bButton = makeChoiceBtn("b", 'b');
      cButton = makeChoiceBtn("c", 'c');
      dButton = makeChoiceBtn("d", 'd');
      eButton = makeChoiceBtn("e", 'e');
      slowerButton = makeChoiceBtn("slower", '<');
      fasterButton = makeChoiceBtn("faster", '>');

      answerLayout = new GridLayout();
      answerPanel = new JPanel(answerLayout);

      // Create the menu items
      yesMenu = makeChoiceMenu("yes", 'y');
      noMenu = makeChoiceMenu("no", 'n');
      aMenu = makeChoiceMenu("a", 'a');
      bMenu = makeChoiceMenu("b", 'b');
      cMenu = makeChoiceMenu("c", 'c');
      dMenu = makeChoiceMenu("d", 'd');
      eMenu = makeChoiceMenu("e", 'e');
      slowerMenu = makeChoiceMenu("slower", '<');
      fasterMenu = makeChoiceMenu("faster", '>');

      // The same digit shortcuts are reused across modes, since updateUI shows only one mode's
      // answer items at a time. The menu shortcut key plus 1 is yes, a or slower depending on the
      // mode.
      yesMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));
      noMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));
      aMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));
      bMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));
      cMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));
      dMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));
      eMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));
      slowerMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));
      fasterMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));

      // Create the poll mode menu items
      noneMenu = makeModeSel("none", (short) 0, true);
      yesNoMenu = makeModeSel("yesNo", (short) 1, false);
      aToCMenu = makeModeSel("aToC", (short) 2, false);
      aToDMenu = makeModeSel("aToD", (short) 3, false);
      aToEMenu = makeModeSel("aToE", (short) 4, false);
      paceMenu = makeModeSel("pace", (short) 5, false);

      showSummary = new CMenuItem(i18n.getString(StringsProperties.POLLINGMODULE_SHOWSUMMARY));
      showSummary.setToolTipText(i18n.getString(StringsProperties.POLLINGMODULE_SUMMARYTIP));
      showSummary.addActionListener(this);
      showMenu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.POLLINGMODULE_SHOWANSWERSMENU));
      showMenu.addActionListener(this);
      showMenu.addItemListener(this);
      showMenu.setToolTipText(i18n.getString(StringsProperties.POLLINGMODULE_SHOWTIP));
      lockMenu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.POLLINGMODULE_LOCKANSWERSMENU));
      lockMenu.addActionListener(this);
      lockMenu.addItemListener(this);
      lockMenu.setToolTipText(i18n.getString(StringsProperties.POLLINGMODULE_LOCKTIP));
      publishMenu = new CMenuItem(i18n.getString(StringsProperties.POLLINGMODULE_PUBLISHMENU));
      publishMenu.addActionListener(this);
      publishMenu.setToolTipText(i18n.getString(StringsProperties.POLLINGMODULE_PUBLISHTIP));

      // Disable the publish buttons initially
      publishButton.setEnabled(false);
      // Both publish controls stay disabled until onAccessChange enables them from the summary
      // dialog's canPublish.
      publishMenu.setEnabled(false);

      registerModuleType(1);

      registerTitleAndMnemonic(i18n.getString(StringsProperties.POLLINGMODULE_TITLE));
   }


   public Class[] getCommandClasses()
   {
      return new Class[] {SetPollTypeCmd.class, PublishPollStatisticsToWhiteboardCmd.class,
                          ShowPollResponsesCmd.class, HidePollResponsesCmd.class,
                          LockPollResponsesCmd.class, UnlockPollResponsesCmd.class };
   }


   // Create toggle buttons for the yes, no A, B, C, D, E, faster, slower choices
   private JToggleButton makeChoiceBtn(String key, char value)
   {
      // Create the button with the icon
      ImageIcon icon = i18n.getIcon("PollingModule." + key + "Icon");
      JToggleButton btn = new JToggleButton(icon);

      // Set the tool tip and the action command
      char[] cmd = new char[] {value};
      btn.setToolTipText(i18n.getStringLegacy("PollingModule." + key + "Tip"));
      btn.setActionCommand(new String(cmd));

      // Set the client property for the button to our button key
      btn.putClientProperty(BTN_KEY_PROP, key);

      // Setup the listeners and exit
      btn.setPreferredSize(new Dimension(20, 20));
      btn.addActionListener(this);
      btn.addItemListener(this);
      RollOverBehavior.install(btn, false);
      AccessibilityUtils.initComponent(btn);
      return btn;
   }


   // Create check box menu items for the yes, no A, B, C, D, E, faster, slower choices
   private JCheckBoxMenuItem makeChoiceMenu(String key, char value)
   {
      // Create the menu item with the icon
      ImageIcon icon = i18n.getIcon("PollInfoColumn." + key + "Icon");
      JCheckBoxMenuItem item = new CCheckBoxMenuItem(i18n.getStringLegacy("PollingModule." + key
            + "Menu"), icon);

      // Set the tool tip and the action command
      char[] cmd = new char[] {value};
      item.setToolTipText(i18n.getStringLegacy("PollingModule." + key + "Tip"));
      item.setActionCommand(new String(cmd));

      // Set the client property for the button to our button key
      item.putClientProperty(BTN_KEY_PROP, key);

      // Setup the listeners and exit
      item.addActionListener(this);
      item.addItemListener(this);
      return item;
   }


   // Create check box menu items for the poll mode selection items
   private JCheckBoxMenuItem makeModeSel(String key, short value, boolean dft)
   {
      // Create the menu item
      String msg = i18n.getStringLegacy("PollingModule." + key + "Menu");
      String tip = i18n.getStringLegacy("PollingModule." + key + "ModeTip");
      JCheckBoxMenuItem item = new CCheckBoxMenuItem(msg);

      // Set the tool tip and the action command
      item.setToolTipText(tip);
      // The decimal mode number doubles as the action command. actionPerformed relies on it
      // starting with a digit and parses it back with Short.parseShort; for example "3" is A to D.
      item.setActionCommand(Short.toString(value));

      // Put the menu item into the button group and set the initial state
      menuGrp.add(item);
      // The shared button group keeps a single mode item checked.
      item.setSelected(dft);

      // Setup the action listener and exit
      item.addActionListener(this);
      // Mode items get only the action listener, so itemStateChanged never rewrites their tool
      // tips.
      return item;
   }


   public ClientList getClientList()
   {
      return clients;
   }


   public SummaryDialog getStatsDialog()
   {
      return stats;
   }


   public void configure() throws ModuleInapplicableException
   {
      // This module only works inside a conference, so the no-argument form always refuses.
      throw new ModuleInapplicableException("The " + getClass().getName()
            + " module is irrelevant outside of a conference.");
   }


   /**
    * Every listener added here must be removed in unconfigure, which mirrors this list.
    */
   public void configure(Client theClient, Frame top)
   {
      appFrame = top;
      client = theClient;
      clients = client.getClientList();
      column = new PollInfoColumn(clients);
      clients.addPropertyChangeListener("chair", this);
      clients.addPropertyChangeListener("Label.moderators", this);
      clients.addGroupPropertyChangeListener("pollingVisible", this);
      clients.addGroupPropertyChangeListener("pollingLocked", this);
      clients.addGroupPropertyChangeListener("pollingMode", this);
      clients.addClientPropertyChangeListener("pollingValue", this);
      client.addClientGroupListener(this);
   }


   /**
    * Clearing clients makes isConfigured false, and the event handlers and deferred updates then
    * return early.
    */
   public void unconfigure()
   {
      client.removeClientGroupListener(this);
      clients.removePropertyChangeListener("chair", this);
      clients.removePropertyChangeListener("Label.moderators", this);
      clients.removeGroupPropertyChangeListener("pollingVisible", this);
      clients.removeGroupPropertyChangeListener("pollingLocked", this);
      clients.removeGroupPropertyChangeListener("pollingMode", this);
      clients.removeClientPropertyChangeListener("pollingValue", this);
      client = null;
      clients = null;
      column = null;
   }


   public boolean isConfigured()
   {
      return clients != null;
   }


   public void start()
   {
      // Must follow configure, because the dialog is built on the client list.
      stats = new SummaryDialog(appFrame, clients, i18n.getString(StringsProperties.POLLINGMODULE_SUMMARYTITLE));
      stats.addImageAccessibilityListener(this);
   }


   public void stop()
   {
      // The field is cleared before dispose, so a second call finds null and does nothing.
      SummaryDialog statsDlg = stats;
      stats = null;

      if (statsDlg != null)
      {
         statsDlg.removeImageAccessibilityListener(this);
         statsDlg.dispose();
      }
   }


   /**
    * The summary, show, lock and publish controls are handled first. Anything else is a mode item
    * or an answer. Publishing needs the summary dialog, which exists only between start and stop.
    */
   public void actionPerformed(ActionEvent e)
   {
      // Get the event source object and validate the state of
      // the client list and our client information.
      Object src = e.getSource();

      // Our client list must be set
      if (clients == null)
         return;

      // Get our client information which must be non-null
      ClientInfo ci = clients.getMyClient();
      if (ci == null)
         return;

      // Check if this is the show summary menu item
      if (src == showSummary)
      {
         // Show the summary dialog
         showSummaryDialog();
         return;
      }

      // Check if this is the show answers button or menu item
      if ((src == showButton) || (src == showMenu))
      {
         // Toggle the poll response visibility
         AbstractButton btn = (AbstractButton)src;
         ClientGroup cg = clients.getMyGroup();
         // After a click isSelected already holds the new state, so that state is written as the
         // group's flag.
         setPropertyValueForGroup("pollingVisible", new Boolean(btn.isSelected()), cg);
         return;
      }

      // Check if this is the lock answers button or menu item
      if ((src == lockButton) || (src == lockMenu))
      {
         // Toggle the poll response lock
         AbstractButton btn = (AbstractButton)src;
         ClientGroup cg = clients.getMyGroup();
         setPropertyValueForGroup("pollingLocked", new Boolean(btn.isSelected()), cg);
         return;
      }

      // Check if this is the publish button or menu item
      if ((src == publishButton) || (src == publishMenu))
      {
         // Publish the poll statistics to the whiteboard
         stats.publishStats();
         return;
      }

      // Get the selected button and the answer command
      AbstractButton btn = (AbstractButton)src;
      // Mode items carry their mode number as a decimal action command, while answer items carry a
      // letter or '<' or '>', so a leading digit tells them apart. Only a selected mode item sets
      // the mode.
      char answer = btn.getActionCommand().charAt(0);

      // Check if this is a mode selection button
      if (Character.isDigit(answer))
      {
         // Set the group mode for the selected poll type
         if (btn.isSelected())
         {
            short mode = Short.parseShort(btn.getActionCommand());
            ClientGroup cg = clients.getMyGroup();
            setPropertyValueForGroup("pollingMode", new Short(mode), cg);
         }
      }

      // ... otherwise, check if the button is selected
      else if (btn.isSelected())
         clients.getMyClient().setProperty("pollingValue", answer);

      // ... the button is deselected, so clear the answer
      else
      {
         // Only clear when the stored answer is still the one being deselected, so a different
         // answer stored since then is not wiped. A blank character means no answer throughout
         // this class.
         char was = ci.getProperty("pollingValue", ' ');

         // Only clear the answer if it is the same as the deselected answer
         if (was == answer)
            ci.setProperty("pollingValue", ' ');
      }
   }


   /**
    * The dialog is centered over the application frame only on first display, so later displays
    * keep it wherever it was moved.
    */
   private void showSummaryDialog()
   {
      // Check if this is the first time the dialog is positioned
      if (!statsPositioned)
      {
         // Get the application frame bounds and the dialog size
         Rectangle bounds = appFrame.getBounds();
         Dimension size = stats.getSize();

         // Center the dialog over the application frame
         int x = bounds.x + (bounds.width - size.width) / 2;
         int y = bounds.y + (bounds.height - size.height) / 2;
         // For example, a frame at x 100 and 800 wide with a 400-wide dialog gives x = 100 + (800
         // - 400) / 2 = 300. A dialog wider than the frame gets a negative offset and sits left of
         // the frame's edge.
         stats.setLocation(x, y);

         statsPositioned = true;
      }

      // Make the dialog visible
      if (!stats.isVisible())
         stats.setVisible(true);

      stats.toFront();
   }


   /**
    * Tool tips describe what the next click will do. A selected show control offers hiding, a
    * selected lock offers unlocking, and a selected answer offers clearing with the none tip.
    */
   public void itemStateChanged(ItemEvent e)
   {
      AbstractButton btn = (AbstractButton)e.getSource();
      String tip = null;
      boolean selected = btn.isSelected();

      // Check if this is the show answers button or the menu item
      if ((btn == showMenu) || (btn == showButton))
      {
         // Set the tool tip to indicate if the message is showing or hidden
         if (selected)
            tip = i18n.getString(StringsProperties.POLLINGMODULE_HIDETIP,
                  new Object[] {LabelProps.get(clients, "Label.moderators")});
         else
            tip = i18n.getString(StringsProperties.POLLINGMODULE_SHOWTIP);
      }

      // Check if this is the lock answers button or the menu item
      else if ((btn == lockMenu) || (btn == lockButton))
      {
         // Set the tool tip to indicate if the message is locked or unlocked
         if (selected)
            tip = i18n.getString(StringsProperties.POLLINGMODULE_UNLOCKTIP);
         else
            tip = i18n.getString(StringsProperties.POLLINGMODULE_LOCKTIP);
      }

      // A selected answer shows the "none" tool tip
      else if (selected)
         tip = i18n.getString(StringsProperties.POLLINGMODULE_NONETIP);

      // ... otherwise, restore the answer's own tool tip
      else
      {
         // Rebuilt from the key stored by makeChoiceBtn or makeChoiceMenu; for example "a" gives
         // "PollingModule.aTip".
         String nm = (String)btn.getClientProperty(BTN_KEY_PROP);
         String key = "PollingModule." + nm + "Tip";
         tip = i18n.getStringLegacy(key);
      }

      btn.setToolTipText(tip);
   }


   public void propertyChange(PropertyChangeEvent e)
   {
      // Check if the property name matches
      String prop = e.getPropertyName();

      // A chair change refreshes publish access. It is not part of the else-if chain, so it still
      // reaches updateUI below, as every property does.
      if (prop.equals("chair"))
         onAccessChange();

      if (prop.equals("pollingValue"))
      {
         // Check if we have a client list
         if (clients == null)
            return;

         // Check if the source is our client information
         if (clients.getPropertyOwner(e.getSource()) == clients.getMyAddress())
         {
            // Answer changes from other clients are dropped by the owner check above. The update
            // runs later through Debug.swingInvokeLater, so the client list may have been cleared
            // by then and is checked again.
            Debug.swingInvokeLater(new Runnable()
            {
               public void run()
               {
                  // Check if we have a client list
                  if (clients == null)
                     return;

                  // Get our client information which must be non-null
                  ClientInfo ci = clients.getMyClient();
                  if (ci == null)
                     return;

                  // Get the client's poll answer
                  char c = ci.getProperty("pollingValue", ' ');

                  // Clear the options
                  yesButton.setSelected(false);
                  noButton.setSelected(false);
                  aButton.setSelected(false);
                  bButton.setSelected(false);
                  cButton.setSelected(false);
                  dButton.setSelected(false);
                  eButton.setSelected(false);
                  fasterButton.setSelected(false);
                  slowerButton.setSelected(false);
                  yesMenu.setSelected(false);
                  noMenu.setSelected(false);
                  aMenu.setSelected(false);
                  bMenu.setSelected(false);
                  cMenu.setSelected(false);
                  dMenu.setSelected(false);
                  eMenu.setSelected(false);
                  fasterMenu.setSelected(false);
                  slowerMenu.setSelected(false);

                  // Select the correct button and menu item
                  switch (c)
                  {
                  // A blank or any other character matches no case and leaves every answer
                  // cleared. setSelected fires item events, which only refresh tool tips, but no
                  // action events, so this never writes the answer back.
                  case 'y':
                     yesButton.setSelected(true);
                     yesMenu.setSelected(true);
                     break;
                  case 'n':
                     noButton.setSelected(true);
                     noMenu.setSelected(true);
                     break;
                  case 'a':
                     aButton.setSelected(true);
                     aMenu.setSelected(true);
                     break;
                  case 'b':
                     bButton.setSelected(true);
                     bMenu.setSelected(true);
                     break;
                  case 'c':
                     cButton.setSelected(true);
                     cMenu.setSelected(true);
                     break;
                  case 'd':
                     dButton.setSelected(true);
                     dMenu.setSelected(true);
                     break;
                  case 'e':
                     eButton.setSelected(true);
                     eMenu.setSelected(true);
                     break;
                  case '>':
                     fasterButton.setSelected(true);
                     fasterMenu.setSelected(true);
                     break;
                  case '<':
                     slowerButton.setSelected(true);
                     slowerMenu.setSelected(true);
                     break;
                  }
               }
            });
         }
      }

      // Check if this is a group visibility property change
      else if (prop.equals("pollingVisible"))
      {
         // The value is read back from our own group rather than taken from the event, so a change
         // in another group only re-applies our group's flag.
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               boolean visible = false;

               // Get the group visibility from the client list
               if (clients != null)
               {
                  ClientGroup cg = clients.getMyGroup();
                  if (cg != null)
                     visible = cg.getProperty("pollingVisible", false);
               }

               // Update the show button and menu item
               showButton.setSelected(visible);
               showMenu.setSelected(visible);
            }
         });
      }

      // Check if this is a group lock property change
      else if (prop.equals("pollingLocked"))
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               boolean locked = false;

               // Get the group lock state from the client list
               if (clients != null)
               {
                  ClientGroup cg = clients.getMyGroup();
                  if (cg != null)
                     locked = cg.getProperty("pollingLocked", false);
               }

               // Update the lock button and menu item
               lockButton.setSelected(locked);
               lockMenu.setSelected(locked);
            }
         });
      }

      // Check if this is a group mode property change
      else if (prop.equals("pollingMode"))
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               // Without a client list or group, mode 0 checks the none item.
               short mode = 0;

               // Get the group poll mode from the client list
               if (clients != null)
               {
                  ClientGroup cg = clients.getMyGroup();

                  if (cg != null)
                  {
                     mode = cg.getProperty("pollingMode", (short) 0);
                  }
               }

               // A mode outside 0 to 5 leaves the current menu check unchanged.
               switch (mode)
               {
               case 0:
                  noneMenu.setSelected(true);
                  break;

               case 1:
                  yesNoMenu.setSelected(true);
                  break;

               case 2:
                  aToCMenu.setSelected(true);
                  break;

               case 3:
                  aToDMenu.setSelected(true);
                  break;

               case 4:
                  aToEMenu.setSelected(true);
                  break;

               case 5:
                  paceMenu.setSelected(true);
                  break;
               }
            }
         });
      }

      // Check if this is a change to the moderator label
      else if (prop.equals("Label.moderators"))
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               // Check if we have a client list
               if (clients == null)
                  return;

               // The visibility tool tip messages use the moderator
               // label, so update the hide message tool tips if the
               // results are being shown
               boolean hide = clients.getProperty("pollingVisible", false);

               // Only the hide tip names the moderators, so nothing changes while answers are
               // hidden.
               if (hide)
               {
                  // Set the tool tip to rewrite the moderator referant.
                  String tip = i18n.getString(StringsProperties.POLLINGMODULE_HIDETIP,
                        new Object[] {LabelProps.get(clients, "Label.moderators")});
                  showMenu.setToolTipText(tip);
                  showButton.setToolTipText(tip);
               }
            }
         });
      }

      // When the property owner is in group 0, don't show poll info column
      boolean hideColumn = clients == null
            || (clients.getPropertyGroup(e.getSource()) == 0);
      // Runs for every observed property after the handling above. A property whose owner is in
      // group 0, or a missing client list, asks updateUI to hide the column.
      updateUI(hideColumn);
   }


   public void updateUI(boolean hideColumn)
   {
      Client c = client;
      ClientList cl = clients;
      PollInfoColumn col = column;
      boolean show = false;

      // Without a client, client list, column or app, every polling item and the column are
      // hidden.
      if ((c == null) || (cl == null) || (col == null) || (app == null))
      {
         removeUI();
         showColumn(false);
         return;
      }

      // For a playback client, remove the polling UI and show
      // the column only if answers are visible in our group
      if (client.isPlayback())
      {
         // Playback gets no answer or chair controls. The column follows only our group's visible
         // flag and mode.
         removeUI();

         // Get the group mode and locked status from the client list
         ClientGroup cg = cl.getMyGroup();
         if (cg != null)
         {
            short mode = cg.getProperty("pollingMode", (short) 0);
            setLocked(cg.getProperty("pollingLocked", false));

            // Set the show flag from the client list
            show = cg.getProperty("pollingVisible", false);
            // Visible answers count only while a mode is set; mode 0 means no poll.
            show &= (mode != 0);
         }

         // Hide the column unless we are in a group with values
         if (hideColumn)
            showColumn(false);
         showColumn(show);
         return;
      }

      // When we are the chair but the chair controls are not showing yet, all answer items are
      // removed, so the mode switch below rebuilds the panel from empty.
      Chair chair = ChairProtocol.getChair(c);

      // Check if there weren't any chair controls
      if (chair.isMe() && !app.isInterfaceItemVisible(this, showButton))
         removeUI();

      // Set the visibility of the chair's UI
      showChairItems(chair.isMe());

      // Add the poll answer buttons to the conferencing tool bar
      // and menu if there is a mode set
      ClientGroup cg = cl.getMyGroup();

      if (cg != null)
      {
         short mode = cg.getProperty("pollingMode", (short) 0);
         setLocked(cg.getProperty("pollingLocked", false));

         // Set the show flag from the client list
         show = cg.getProperty("pollingVisible", false);
         // Visible answers count only while a mode is set; mode 0 means no poll.
         show &= (mode != 0);

         // Update the separator line visibility
         app.setInterfaceItemVisible(this, 1, 2, separator3, chair.isMe() && (mode != 0));

         // Update the visibility of the poll item buttons panel
         app.setInterfaceItemVisible(this, 4, 2, answerPanel, (mode != 0));

         // Set the poll mode items visible that make sense for the mode
         switch (mode)
         {
         case 0:
            // Hide all yes, no A, B, C, D, E, faster, slower buttons and menu items
            showYesNo(false);
            showPace(false);
            showAtoC(false);
            showD(false);
            showE(false);

            // Mode none is checked for the menu item
            noneMenu.setSelected(true);
            break;

         // Each case hides the other answer sets before showing its own, so the panel holds only
         // this mode's buttons when the new set is added.
         case 1:
            // Show just the yes and no buttons and menu items
            showPace(false);
            showAtoC(false);
            showD(false);
            showE(false);
            showYesNo(true);

            // Mode yes no is checked for the menu item
            yesNoMenu.setSelected(true);
            break;

         case 2:
            // Show just the A to C buttons and menu items
            showYesNo(false);
            showPace(false);
            showD(false);
            showE(false);
            showAtoC(true);

            // Mode a to c is checked for the menu item
            aToCMenu.setSelected(true);
            break;

         case 3:
            // Show just the A to D buttons and menu items
            showYesNo(false);
            showPace(false);
            showE(false);
            showAtoC(true);
            showD(true);

            // Mode a to d is checked for the menu item
            aToDMenu.setSelected(true);
            break;

         // A to C, then D, then E must run in this order, because showD replaces the A to C filler
         // and showE inserts a new filler by index.
         case 4:
            // Show just the A to E buttons and menu items
            showYesNo(false);
            showPace(false);
            showAtoC(true);
            showD(true);
            showE(true);

            // Mode a to e is checked for the menu item
            aToEMenu.setSelected(true);
            break;

         case 5:
            // Show just the slower and faster buttons and menu items
            showYesNo(false);
            showAtoC(false);
            showD(false);
            showE(false);
            showPace(true);

            // Mode pace is checked for the menu item
            paceMenu.setSelected(true);
            break;
         }

         // Validate the new toolbar
         answerPanel.revalidate();
         answerPanel.repaint();
      }

      // The chair sees the column if any group has a poll mode set
      boolean showChair = false;

      // Check if we are the chair
      if (chair.isMe())
      {
         // Iterate through the client groups to check if any
         // group has a poll mode set
         Iterator i = clients.groupIterator();
         // Stops at the first group with a mode set, since one is enough for the chair to get the
         // column.
         while (i.hasNext() && !showChair)
         {
            ClientGroup grp = (ClientGroup)i.next();
            short mode = grp.getProperty("pollingMode", (short) 0);
            showChair |= (mode != 0);
         }
      }

      // Hide the column unless we are in a group with values
      if (hideColumn)
         showColumn(false);

      // Show the column if answers are visible or the chair needs it
      showColumn(show || showChair);
   }


   private void removeUI()
   {
      showYesNo(false);
      showPace(false);
      showAtoC(false);
      showD(false);
      showE(false);
      showChairItems(false);
      if (app != null)
         app.setInterfaceItemVisible(this, 4, 2, answerPanel, false);
   }


   /**
    * The show button's visibility stands for the whole chair set, so every item here must be
    * toggled together or the early return falls out of step.
    */
   private void showChairItems(boolean show)
   {
      // Exit if there is no application frame yet
      if (app == null)
         return;

      // Unless item visibility is changing, there's nothing
      // more to do
      if (show == app.isInterfaceItemVisible(this, showButton))
         return;

      // Set the visibility for all items, but the
      // publish button is not tied to the group settings,
      // so it is only hidden if we are not the chair
      boolean publish = show;

      // Set the poll show and hide buttons visibility, plus choice visibility
      app.setInterfaceItemVisible(this, 2, 1, showButton, show);
      app.setInterfaceItemVisible(this, 2, 1, lockButton, show);
      app.setInterfaceItemVisible(this, 2, 1, publishButton, publish);

      // Set the poll mode menu items visible
      app.setInterfaceItemVisible(this, 1, 3, noneMenu, show);
      app.setInterfaceItemVisible(this, 1, 3, yesNoMenu, show);
      app.setInterfaceItemVisible(this, 1, 3, aToCMenu, show);
      app.setInterfaceItemVisible(this, 1, 3, aToDMenu, show);
      app.setInterfaceItemVisible(this, 1, 3, aToEMenu, show);
      app.setInterfaceItemVisible(this, 1, 3, paceMenu, show);

      // Set the visibility of the poll options menu items
      app.setInterfaceItemVisible(this, 1, 2, separator1, show);
      app.setInterfaceItemVisible(this, 1, 2, showMenu, show);
      app.setInterfaceItemVisible(this, 1, 2, lockMenu, show);
      app.setInterfaceItemVisible(this, 1, 2, separator2, show);
      app.setInterfaceItemVisible(this, 1, 2, publishMenu, publish);
      app.setInterfaceItemVisible(this, 1, 2, showSummary, show);

      // Hide the statistics dialog when the chair items are hidden
      if (stats.isVisible() && !show)
         stats.setVisible(false);
   }


   public void onAccessChange()
   {
      // Needs the summary dialog from start. The publish button and menu item are always enabled
      // together.
      boolean publish = stats.canPublish();
      publishButton.setEnabled(publish);
      publishMenu.setEnabled(publish);
   }


   /**
    * The yes menu item's visibility stands for the whole yes/no set, buttons included, so a
    * repeated call neither re-adds nor removes the buttons.
    */
   private void showYesNo(boolean show)
   {
      // Exit if there is no application frame
      if (app == null)
         return;

      // Unless item visibility is changing, there's nothing more to do
      if (show == app.isInterfaceItemVisible(this, yesMenu))
         return;

      // Set visibility of the menu items
      app.setInterfaceItemVisible(this, 1, 2, yesMenu, show);
      app.setInterfaceItemVisible(this, 1, 2, noMenu, show);

      // Set visibility of the tool bar buttons
      if (show)
      {
         // Lay the buttons out in two rows
         answerLayout.setRows(2);
         // GridLayout ignores the column count whenever rows is non-zero and derives it from the
         // component count. Two buttons in two rows give one column, four give two, and six give
         // three.
         answerLayout.setColumns(1);

         // Add the yes and no buttons
         answerPanel.add(yesButton);
         answerPanel.add(noButton);
      }
      else
      {
         // Remove the buttons
         answerPanel.remove(yesButton);
         answerPanel.remove(noButton);
      }
   }


   /**
    * The A menu item's visibility marks the A to C set, buttons and filler included, as shown.
    */
   private void showAtoC(boolean show)
   {
      // Exit if there is no application frame
      if (app == null)
         return;

      // Unless item visibility is changing, there's nothing more to do
      if (show == app.isInterfaceItemVisible(this, aMenu))
         return;

      // Set visibility of the menu items
      app.setInterfaceItemVisible(this, 1, 2, aMenu, show);
      app.setInterfaceItemVisible(this, 1, 2, bMenu, show);
      app.setInterfaceItemVisible(this, 1, 2, cMenu, show);

      // Set visibility of the tool bar buttons
      if (show)
      {
         // Set the layout back to two buttons wide
         answerLayout.setRows(2);
         answerLayout.setColumns(2);

         // Add the A, B and C buttons
         answerPanel.add(aButton);
         answerPanel.add(bButton);
         // The filler takes the third cell, so the A to C grid reads a b / filler c.
         answerPanel.add(glue);
         answerPanel.add(cButton);
      }
      else
      {
         // Remove the buttons
         answerPanel.remove(aButton);
         answerPanel.remove(bButton);
         answerPanel.remove(glue);
         answerPanel.remove(cButton);
      }
   }


   /**
    * The D menu item's visibility marks the D button as shown.
    */
   private void showD(boolean show)
   {
      // Exit if there is no application frame
      if (app == null)
         return;

      // Unless item visibility is changing, there's nothing more to do
      if (show == app.isInterfaceItemVisible(this, dMenu))
         return;

      // Set visibility of the menu items
      app.setInterfaceItemVisible(this, 1, 2, dMenu, show);

      // Set visibility of the toolbar buttons
      if (show)
      {
         // Set the layout back to two buttons wide
         answerLayout.setRows(2);
         answerLayout.setColumns(2);

         // Replace the filler with the D button
         answerPanel.remove(glue);
         // With the filler removed the panel holds a, b, c, so d takes the fourth cell: a b / c d.
         answerPanel.add(dButton);
      }
      else
      {
         // Remove the buttons
         answerPanel.remove(dButton);
      }
   }


   /**
    * The E menu item's visibility marks the E button and its filler as shown.
    */
   private void showE(boolean show)
   {
      // Exit if there is no application frame
      if (app == null)
         return;

      // Unless item visibility is changing, there's nothing more to do
      if (show == app.isInterfaceItemVisible(this, eMenu))
         return;

      // Set visibility of the menu items
      app.setInterfaceItemVisible(this, 1, 2, eMenu, show);

      // Set visibility of the toolbar buttons
      if (show)
      {
         // Lay the buttons out three wide
         answerLayout.setRows(2);
         // Inserting at index 3 needs at least three components already in the panel, so showAtoC
         // and showD must run first. After them the panel holds a, b, c, d. The insert gives a, b,
         // c, filler, d, e, which two rows lay out as a b c / filler d e. Container.add throws
         // IllegalArgumentException for an index past the end.
         answerLayout.setColumns(3);

         // Add a filler and the E button
         answerPanel.add(glue, 3);
         answerPanel.add(eButton);
      }
      else
      {
         // Remove the buttons
         answerPanel.remove(glue);
         answerPanel.remove(eButton);
      }
   }


   /**
    * The slower menu item's visibility marks the pace set as shown.
    */
   private void showPace(boolean show)
   {
      // Exit if there is no application frame
      if (app == null)
         return;

      // Unless item visibility is changing, there's nothing more to do
      if (show == app.isInterfaceItemVisible(this, slowerMenu))
         return;

      // Set visibility of the menu items
      app.setInterfaceItemVisible(this, 1, 2, slowerMenu, show);
      app.setInterfaceItemVisible(this, 1, 2, fasterMenu, show);

      // Set visibility of the tool bar buttons
      if (show)
      {
         // Lay the buttons out in two rows
         answerLayout.setRows(2);
         answerLayout.setColumns(1);

         // Add the slower and faster buttons
         answerPanel.add(slowerButton);
         answerPanel.add(fasterButton);
      }
      else
      {
         // Remove the buttons
         answerPanel.remove(slowerButton);
         answerPanel.remove(fasterButton);
      }
   }


   /**
    * Only a real change of the column's visibility is passed on.
    */
   private void showColumn(boolean show)
   {
      // Exit if there is no column yet
      PollInfoColumn col = column;
      if (col == null)
         return;

      // Exit if there is no application frame
      if (app == null)
         return;

      // Unless item visibility is changing, there's nothing more to do
      if (show == app.isColumnVisible(this, col))
         return;

      // Set visibility of the column
      app.setColumnVisible(this, col, show);
   }


   /**
    * Disables every answer button and menu item while locked, so answers cannot be changed from
    * these controls.
    */
   private void setLocked(boolean locked)
   {
      // Set the state of the lock button
      lockButton.setSelected(locked);

      // Set the enabled state of the poll item buttons
      yesButton.setEnabled(!locked);
      noButton.setEnabled(!locked);
      fasterButton.setEnabled(!locked);
      slowerButton.setEnabled(!locked);
      aButton.setEnabled(!locked);
      bButton.setEnabled(!locked);
      cButton.setEnabled(!locked);
      dButton.setEnabled(!locked);
      eButton.setEnabled(!locked);

      // Set the enabled state of the poll item menu items
      yesMenu.setEnabled(!locked);
      noMenu.setEnabled(!locked);
      fasterMenu.setEnabled(!locked);
      slowerMenu.setEnabled(!locked);
      aMenu.setEnabled(!locked);
      bMenu.setEnabled(!locked);
      cMenu.setEnabled(!locked);
      dMenu.setEnabled(!locked);
      eMenu.setEnabled(!locked);
   }


   public void clientGroupCreated(ClientGroupEvent e)
   {
   }


   public void clientGroupDeleted(ClientGroupEvent e)
   {
   }


   public void clientGroupRenamed(ClientGroupEvent e)
   {
   }


   /**
    * Keeps our answer and the show and lock controls in line with the group we now belong to.
    */
   public void clientGroupChanged(ClientGroupEvent e)
   {
      // Reset the client answer value when a group change occurs
      ClientInfo ci = e.getClient();
      // Only our own move resets our answer, since it belonged to the old group's poll. The new
      // group's show and lock flags are then copied onto the buttons and menu items.
      if (ci != null && ci.isMe())
      {
         ci.setProperty("pollingValue", ' ');
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               // The client list must be set
               if (clients == null)
                  return;

               // Get our client group which must be non-null
               ClientGroup cg = clients.getMyGroup();
               if (cg == null)
                  return;

               // Set the visible flag from the group
               boolean show = cg.getProperty("pollingVisible", false);
               showMenu.setSelected(show);
               showButton.setSelected(show);

               // Set the locked flag from the group
               show = cg.getProperty("pollingLocked", false);
               lockMenu.setSelected(show);
               lockButton.setSelected(show);
            }
         });
      }
      // Runs for every group change, ours or not.
      updateUI(false);
   }


   /**
    * Only pollingMode, as a Short, and pollingLocked or pollingVisible, as a Boolean, are written.
    * Any other name is ignored, and a value of the wrong type throws ClassCastException.
    */
   public void setPropertyValueForGroup(String property, Object value, ClientGroup group)
         throws ClassCastException
   {
      // Check that we are setting a valid value for which
      // we know the object and the property type for
      // the poll mode and groups property
      if (property.equals("pollingMode"))
      {
         // Set the property value for the group
         group.setProperty(property, ((Short)value).shortValue());

         // Clear every member's answer when the mode changes
         Iterator i = group.iterator();
         // A mode change clears every member's answer, so no answer from the previous choice set
         // carries into the new one.
         ClientInfo other;
         while (i.hasNext())
         {
            other = (ClientInfo)i.next();
            other.setProperty("pollingValue", ' ');
         }
      }

      // . . . or when the locked or visibility flags are changed, set the group
      // property if the value types are correct
      else if (property.equals("pollingLocked") || property.equals("pollingVisible"))
         group.setProperty(property, ((Boolean)value).booleanValue());
   }
}
