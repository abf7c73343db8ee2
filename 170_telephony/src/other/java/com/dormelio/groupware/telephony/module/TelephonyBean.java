/*
 * Shows a telephony status label and, for moderators only, an action button beside it. Each setter
 * stores its volatile field and queues the shared updater, which runs update on the Swing thread
 * to pick icons, tooltips and button enablement from the current fields. A button click is routed
 * back to the module: a shift-click or an unconfigured idle state asks for setup, a configured
 * idle state sends connect, and a connected state queries and disconnects.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.telephony.TelephonyFlags;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Java Bean that manages UI aspects of telephony control.
 */
public class TelephonyBean
   extends ApplicationBean
   implements ActionListener
{
   private I18n i18n = new I18n(this);

   // States: 1 = disconnected, 2 = connecting, 3 = connected, 4 = disconnecting
   private volatile int state = 1;
   private volatile boolean configured = false;
   private volatile boolean moderator = false;

   private final TelephonyModule telMod;

   private JLabel telStatus = new JLabel();
   private Icon connectingIcon = null;
   private Icon connectedIcon = null;
   private Icon disconnectedIcon = null;
   private JButton telBtn = new JButton();
   private Component spacer = null;

   private Icon connectIcon = null;
   private Icon disconnectIcon = null;
   private Icon configureIcon = null;

   private Runnable updater;

   public TelephonyBean(TelephonyModule module)
   {
      if (module == null)
         throw new IllegalArgumentException("TelephonyModule ref is null");

      telMod = module;
      setLayout(new BorderLayout());

      add(telStatus, BorderLayout.WEST);

      // Load up the icons:
      connectingIcon = i18n.getIcon("TelephonyBean.connectingIcon");

      connectedIcon = i18n.getIcon("TelephonyBean.connectedIcon");

      disconnectedIcon = i18n.getIcon("TelephonyBean.disconnectedIcon");

      connectIcon = i18n.getIcon("TelephonyBean.connectIcon");

      disconnectIcon = i18n.getIcon("TelephonyBean.disconnectIcon");

      configureIcon = i18n.getIcon("TelephonyBean.configureIcon");

      // The label's preferred size takes the wider of the connecting and connected icons and the
      // connecting icon's height. This keeps the label a fixed size as the icon changes.
      int w = connectingIcon.getIconWidth();
      int h = connectingIcon.getIconHeight();
      if (connectedIcon.getIconWidth() > w)
         w = connectedIcon.getIconWidth();

      telStatus.setText(null);
      telStatus.setIcon(disconnectedIcon);
      telStatus.setPreferredSize(new Dimension(w, h));

      // The button is sized to the widest of its three action icons, with the connect icon's
      // height.
      w = connectIcon.getIconWidth();
      h = connectIcon.getIconHeight();
      if (disconnectIcon.getIconWidth() > w)
         w = disconnectIcon.getIconWidth();
      if (configureIcon.getIconWidth() > w)
         w = configureIcon.getIconWidth();

      telBtn.setText(null);
      telBtn.setIcon(configureIcon);
      // The button starts disabled with the configure icon. It is not added to the layout until
      // update runs with moderator set.
      telBtn.setEnabled(false);
      telBtn.setMargin(new Insets(0, 0, 0, 0));
      telBtn.setPreferredSize(new Dimension(w, h));
      telBtn.addActionListener(this);
      RollOverBehavior.install(telBtn, false);

      spacer = Box.createHorizontalStrut(8);

      // Every setter reuses this one Runnable, so a queued update reads the fields when it runs,
      // not when it was queued. Several quick changes may queue several runs, and each run shows
      // the latest values.
      updater = new Runnable()
      {
         public void run()
         {
            update();
         }
      };
   }

   boolean isConfigured()
   {
      return configured;
   }

   void setConfigured(boolean value)
   {
      // An unchanged value returns early, so no update is queued for it.
      if (configured == value)
         return;

      configured = value;
      Debug.swingInvokeLater(updater);
   }

   boolean isModerator()
   {
      return moderator;
   }

   void setModerator(boolean value)
   {
      if (moderator == value)
         return;

      moderator = value;
      Debug.swingInvokeLater(updater);
   }

   int getState()
   {
      return state;
   }

   void setState(int newState)
   {
      if (state == newState)
         return;

      // Only states 1 to 4 are accepted. For example, setState(5) throws before the field or the
      // UI changes.
      if (newState == 4 ||
          newState == 1 ||
          newState == 2 ||
          newState == 3)
      {
         state = newState;
      }
      else
      {
         throw new IllegalArgumentException("Invalid state: " + newState);
      }

      Debug.swingInvokeLater(updater);
   }

   private void update()
   {
      if (TelephonyFlags.UPDATE_UI.show())
         Debug.message(this, "update", "state=" + state +
                                       " configured=" + configured +
                                       " moderator=" + moderator);
      String tip = null;
      String btnTip = null;
      Icon icon = null;
      Icon btnIcon = null;
      boolean btnEnable = false;
      // State 4 (disconnecting) falls into the final else branch. It is shown like state 1, with
      // the connect or configure button enabled.
      if (state == 3)
      {
         icon = connectedIcon;
         tip = i18n.getString(StringsProperties.TELEPHONYBEAN_CONNECTEDSTATUSTIP);
         btnIcon = disconnectIcon;
         btnTip = i18n.getString(StringsProperties.TELEPHONYBEAN_DISCONNECTACTIONBTNTIP);
         btnEnable = true;
      }
      else if (state == 2)
      {
         icon = connectingIcon;
         tip = i18n.getString(StringsProperties.TELEPHONYBEAN_CONNECTINGSTATUSTIP);
         // While connecting, the button shows the connecting icon, has no tooltip and is disabled.
         btnIcon = connectingIcon;
         btnTip = null;
         btnEnable = false;
      }
      else
      {
         icon = disconnectedIcon;
         tip = i18n.getString(StringsProperties.TELEPHONYBEAN_DISCONNECTEDSTATUSTIP);
         if (configured)
         {
            btnIcon = connectIcon;
            btnTip = i18n.getString(StringsProperties.TELEPHONYBEAN_CONNECTACTIONBTNTIP);
         }
         else
         {
            btnIcon = configureIcon;
            btnTip = i18n.getString(StringsProperties.TELEPHONYBEAN_CONFIGUREACTIONBTNTIP);
         }
         btnEnable = true;
      }

      telStatus.setIcon(icon);
      telStatus.setToolTipText(tip);

      if (moderator)
      {
         // The parent check keeps the button and spacer from being added again on each moderator
         // update. The spacer in CENTER puts the 8-pixel strut between the label and the button.
         if (telBtn.getParent() != this)
         {
            add(telBtn, BorderLayout.EAST);
            add(spacer, BorderLayout.CENTER);
         }
         telBtn.setVisible(true);
         telBtn.setIcon(btnIcon);
         telBtn.setToolTipText(btnTip);
         telBtn.setEnabled(btnEnable);
      }
      else
      {
         // When moderator is off, the button is hidden and removed. Removing a component that is
         // not a child of this container does nothing, so repeated updates are harmless.
         telBtn.setEnabled(false);
         telBtn.setVisible(false);
         remove(telBtn);
         remove(spacer);
      }
   }

   public void actionPerformed(ActionEvent ev)
   {
      Object src = ev.getSource();

      if (src == telBtn)
      {
         if (telMod == null)
            return;

         // Shift-click opens setup in any state, even when connected.
         boolean shifted = (ev.getModifiers() & InputEvent.SHIFT_MASK) != 0;

         if (shifted)
         {
            telMod.doSetUp();
         }
         else
         {
            // Without shift, a click in state 2 or 4 does nothing. In state 4 the button is
            // enabled, so that click is silently ignored.
            if (state == 1)
            {
               if (!configured)
               {
                  telMod.doSetUp();
               }
               else // (configured)
               {
                  telMod.sendConnect();
               }
            }
            else if (state == 3)
            {
               telMod.queryAndDisconnect();
            }
         }
      }
   }

   public void setClient(Client theClient)
   {
      // Handing the client to the inherited changeClient is this method's only action.
      changeClient(theClient);
   }
}
