/*
 * Sets up the raise-hand module: a status button that shows the raised-hand count, the hand
 * column, and the menu items that come and go with the service. Guice builds the instance and runs
 * its injected methods; configure(Client, Frame) then takes a HandBean from the provider, binds it
 * to the client and frame, registers a HandInfoColumn on the bean's channel, and subscribes to the
 * COUNT_PROPERTY and "chair" properties. propertyChange adds or removes interface items when the
 * count property appears or disappears, updates the count text and flashing icon, and shows
 * chair-only items when the chair changes. The status button's popup is rebuilt from the client
 * list each time it opens, ordered by hand position.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ParticipantInfoColumn;
import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ShortList;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * HandModule is the jinx top level container for our service. It also
 * acts as a container for most of the interface elements used by this module.
 */
@Singleton
public class HandModule
   extends ModuleAdapter
   implements PropertyChangeListener, ModulePublisherInfo
{
   /**
    * Assigned in configure(Client, Frame).
    */
   private ParticipantInfoColumn col = null;
   private I18n              i18n             = I18n.create(this);
   /**
    * True while the client list carries COUNT_PROPERTY: set when the old value is null, cleared
    * when the new value is null. Chair changes read it to decide whether to show chair-only items.
    */
   private   boolean         hasService     = false;
   private   ImageIcon       statusIcon = i18n.getIcon(StringsProperties.HANDMODULE_AUXSTATUSICON);
   private   ImageIcon       statusActiveIcon = i18n.getIcon(StringsProperties.HANDMODULE_AUXSTATUSACTIVEICON);
   private   ImageIcon       statusAlarmIcon = i18n.getIcon(StringsProperties.HANDMODULE_AUXSTATUSALARMICON);
   /**
    * Chair-only button whose text is the raised-hand count; its icon flashes while hands are
    * raised.
    */
   private   JButton         auxStatus      = new RollOverButton();
   private   JPopupMenu      auxPopupMenu   = new CPopupMenu();
   private   LightweightTimer flasher = null;

   private HandPublisher msgPublisher;
   private Provider<HandBean> beanProvider;

   /**
    * Provides creation and initialization of everything.
    */
   @Inject
   public HandModule()
   {
      super("Hand");

      VersionManager.getInstance().registerComponent(this);
      registerModuleType(1);

      registerTitleAndMnemonic(i18n.getString(StringsProperties.HANDMODULE_TITLE));
      registerIcon(i18n.getIcon("HandModule.moduleIcon"));

      // Swaps only between the active and alarm icons. Once the plain statusIcon is restored, a
      // tick does nothing, so a tick after cancel cannot bring flashing back.
      Runnable flasherAction = new Runnable()   {
         public void run()
         {
            if (auxStatus.getIcon() == statusActiveIcon)
            {
               auxStatus.setIcon(statusAlarmIcon);
            }
            else if (auxStatus.getIcon() == statusAlarmIcon)
            {
               auxStatus.setIcon(statusActiveIcon);
            }
         }
      };
      flasher = new LightweightTimer((byte) 2, flasherAction);

      auxStatus.setToolTipText(i18n.getString(StringsProperties.HANDMODULE_AUXSTATUSTIP));
      auxStatus.setIcon(statusIcon);
      auxStatus.setText("0");
      auxStatus.setIconTextGap(0);
      Font auxFont = auxStatus.getFont();
      // The count text is drawn 1.5 points smaller than the button's default font.
      auxStatus.setFont(auxFont.deriveFont(auxFont.getSize() - 1.5f));
      // A click acknowledges the raised hands: it stops the flashing and restores the plain icon
      // on the Swing thread. The next count change above zero starts flashing again.
      auxStatus.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ev)
         {
            flasher.cancel();
            SwingRunnerSupport.invokeLater(new Runnable() {
               public void run()
               {
                  auxStatus.setIcon(statusIcon);
               }
            });
         }
      });

      auxStatus.addMouseListener(new PopupGestureHandler(auxPopupMenu)
      {
         @SuppressWarnings("unchecked")
         protected boolean prepareToShow(MouseEvent me)
         {
            boolean showMenu = false;

            // The menu is rebuilt on every popup gesture, so earlier entries are cleared first.
            auxPopupMenu.removeAll();

            // Falls back to NONE when the list has no count, so no menu is built.
            int count = getBean().getClientList().getProperty(HandProtocol.COUNT_PROPERTY,
                        HandProtocol.NONE);

            if (count > 0)
            {
               // At most 10 entries are listed; clients at positions above 10 are left out.
               if (count > 10)
                  count = 10;

               // Slots are indexed by position minus one, so entries come out in hand order
               // whatever order the group iterator returns.
               JMenu[] itemList = new JMenu[count];

               // Run thru the clients and place them in the menuItemList by their raised
               // status.

               Iterator i = getBean().getClientList().getMyGroup().iterator();

               while (i.hasNext())
               {
                  final ClientInfo ci = (ClientInfo)i.next();
                  if (!ci.isVisible())
                  {
                     continue;
                  }
                  // Position 1 maps to slot 0; NONE gives -1 and is skipped, and so is any
                  // position beyond the capped count.
                  int ix = ci.getProperty(HandProtocol.PROPERTY, HandProtocol.NONE) - 1;

                  if (ix >= 0 && ix < count)
                  {
                     JMenu submenu = new JMenu(i18n.getString(StringsProperties.HANDMODULE_AUXPOPUPMENUITEM,
                           new Object[] { ci.getDisplayName(), ShortList.get((short)(ix + 1)) }));

                     JMenuItem subitem = new JMenuItem(
                           i18n.getString(StringsProperties.HANDMODULE_AUXLOWERMENU));
                     // The client is captured as final so this item lowers that client's hand
                     // through the bean.
                     subitem.addActionListener(new ActionListener()
                     {
                        public void actionPerformed(ActionEvent ev)
                        {
                           ((HandBean)getBean()).lowerHand(ci);
                        }
                     });
                     submenu.add(subitem);

                     itemList[ix] = submenu;
                  }
               }

               // Only the chair gets the lower-all entry, placed above the per-client list.
               if(ChairProtocol.getChair(getBean().getClientList()).isMe())
               {
                  JMenuItem lowerAll = auxPopupMenu.add(
                        i18n.getString(StringsProperties.HANDMODULE_AUXMENULOWERALL));
                  lowerAll.addActionListener(new ActionListener()
                  {
                     public void actionPerformed(ActionEvent ev)
                     {
                        ((HandBean)getBean()).lowerAllHands();
                     }
                  });
                  auxPopupMenu.addSeparator();
               }

               // Now add the menu items to the popup menu in order of their
               // hand index.
               for (int ix = 0; ix < itemList.length; ix++)
               {
                  // Slots stay null for gaps or invisible clients. showMenu becomes true only once
                  // a client entry is added, so a chair's lower-all item alone leaves the method
                  // returning false.
                  if (itemList[ix] != null)
                  {
                     auxPopupMenu.add(itemList[ix]);
                     showMenu = true;
                  }
               }
            }
            return showMenu;
         }
      });


   }

   /**
    * Guice runs this and initHandBeanProvider after construction and before the instance is handed
    * out, so both are set before either configure method runs.
    */
   @Inject
   public void initHandPublisher(HandPublisher pub)
   {
      this.msgPublisher = pub;
   }

   @Inject
   public void initHandBeanProvider(Provider<HandBean> bp)
   {
      this.beanProvider = bp;
   }

   public String getNameOfModule()
   {
      return super.getModuleName();
   }

   public String getDisplayNameOfModule()
   {
      return super.getTitle();
   }

   public Icon getModuleIcon()
   {
      return super.getIcon();
   }

   /**
    * Early initialization necessary to provide the moderator with an adequate
    * menu structure.
    */
   @Override
   public void configure()
   {
      // Gives the module a bean before any client exists; configure(Client, Frame) later replaces
      // it with a bean taken from the provider.
      HandBean bean = beanProvider.get();
      bean.setHandModule(this);
      setBean(bean);
   }

   /**
    * JFW Module configuration method.
    *
    * @param client A JFW Client.
    *
    */
   @Override
   public void configure(Client client, Frame top)
   {
      HandBean hand = beanProvider.get();
      hand.setHandModule(this);
      hand.setAppFrame(top);
      hand.setClient(client);
      setBean(hand);

      // Created after setClient so the bean can supply its channel, and the column publishes
      // through the same publisher as the module.
      col = new HandInfoColumn(hand.getChannel(), msgPublisher);
      registerUserInfoColumn(col, false);

      // add a listener for the count property
      client.getClientList().addPropertyChangeListener(HandProtocol.COUNT_PROPERTY, this);
      client.getClientList().addPropertyChangeListener("chair", this);
   }

   /**
    * Returns the command classes defined for the raise hand service.
    */
   public Class[] getCommandClasses()
   {
      // The commands this service registers with the framework.
      return (new Class[] { LowerHandCmd.class, RaiseHandCmd.class, SetStatusCmd.class,
                            ShowEmotionCmd.class });
   }

   /**
    * Default start method called when module loaded.
    */
   @Override
   public void start()
   {
      HandBean hand = (HandBean)getBean();

      // Requires a configure method to have run first, since getBean must return a HandBean.
      hand.start(this);
   }

   /**
    * Called when the count or chair property changes. We add the raise hand
    * interface style commands if we become the chair.
    */
   @SuppressWarnings("unchecked")
   public void propertyChange(PropertyChangeEvent e)
   {
      // Any of these menus may be null, and each is checked before it is added or removed below.
      HandBean  hb = (HandBean)getBean();
      JMenuItem hm = hb.getRaiseHandMenu();
      JMenuItem am = hb.getAwayMenu();
      JMenuItem ar = hb.getAutoRaiseMenu();
      JMenu     em = hb.getEmoticonMenu();

      Chair chair = ChairProtocol.getChair(getBean().getClientList());

      if (e.getPropertyName().equals(HandProtocol.COUNT_PROPERTY))
      {
         if (e.getOldValue() == null)
         {
            hasService = true;
            setColumnVisible(true);
            setVisible(true);

            // In playback the user menus are not added, but the column and the chair's status
            // button still are.
            if ((hb != null) && !hb.isPlayback())
            {
               if (hm != null)
                  app.addInterfaceItem(this, 1,
                                       9, hm);

               if (em != null)
                  app.addInterfaceItem(this, 1,
                                       9, em);

               if (am != null)
                  app.addInterfaceItem(this, 1,
                                       9, am);

               if (chair.isMe() && (ar != null))
                  app.addInterfaceItem(this, 1,
                                       3, ar);

            }

            if (chair.isMe())
               app.addInterfaceItem(this, 6,
                                    2,
                                    auxStatus);
         }
         else if (e.getNewValue() == null)
         {
            hasService = false;
            setColumnVisible(false);
            setVisible(false);

            if (hm != null)
               app.removeInterfaceItem(this, 1,
                                       9, hm);

            if (em != null)
               app.removeInterfaceItem(this, 1,
                                       9, em);

            if (am != null)
               app.removeInterfaceItem(this, 1,
                                       9, am);

            if (ar != null)
               app.removeInterfaceItem(this, 1,
                                       3, ar);

            // The status button is removed whether or not this client is the chair.
            app.removeInterfaceItem(this, 6,
                                    2,
                                    auxStatus);
         }

         // Example: count 3 sets the text to "3", switches to the active icon and flashes every
         // 1000 ms; count 0 cancels the flashing and restores the plain icon on the Swing thread.
         // When the property is removed, the text keeps its last value.
         if ((e.getNewValue() != null) && (e.getNewValue() instanceof Number))
         {
            final int newValue = ((Number)e.getNewValue()).intValue();
            auxStatus.setText("" + newValue);

            if (newValue > 0)
            {
               auxStatus.setIcon(statusActiveIcon);
               flasher.scheduleEvery(1000L);
            }
            else
            {
               flasher.cancel();
               SwingRunnerSupport.invokeLater(new Runnable() {
                  public void run()
                  {
                     auxStatus.setIcon(statusIcon);
                  }
               });
            }
         }

      }
      else if (e.getPropertyName().equals("chair"))
      {
         // A chair change shows or hides the chair-only items, and hasService keeps them hidden
         // while the service is absent.
         boolean showAutoRaise = hasService && chair.isMe() && (ar != null);
         boolean showAuxStatus = hasService && chair.isMe();

         app.setInterfaceItemVisible(this, 1,
                                     3, ar,
                                     showAutoRaise);
         app.setInterfaceItemVisible(this, 6,
                                     2,
                                     auxStatus, showAuxStatus);
      }
   }

}
