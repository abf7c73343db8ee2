/*
 * Builds a preferences panel where the user picks one of three remote-control modes (prompt me,
 * with password, always) and types a password. createContent lays out the radios, the password
 * field and a message label. Each radio handler then re-enables the field, refreshes the message
 * and marks the panel modified. populate copies the stored option and password into the widgets,
 * and apply writes them back. reset stores the prompt option with the default password. The widget
 * fields are created only in createContent, so it must run before populate, apply or any handler.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.swing.CPasswordField;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RemoteControlPrefsPanel extends AbstractPreferencesPanel
{
   private I18n i18n;
   private JRadioButton promptMeRadio;

   /**
    * Create a new remote control panel with the given owner.
    *
    * @param owner the owner of this panel
    * @param i18n  the module's Class-specific I18n object
    */
   @Inject
   public RemoteControlPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
   {
      // The title is looked up through the parameter because this.i18n is not yet assigned when
      // super runs.
      super(owner, i18n.getString("RemoteControl.title"));
      this.i18n = i18n;
   }

   /**
    * The GridBagLayout panel p sits at NORTH and holds a column (gridx 0) of the label, the prompt
    * radio, the password row and the always radio. The message label fills CENTER.
    */
   protected void createContent()
   {
      // This panel uses BorderLayout
      setLayout(new BorderLayout(0, 6));

      JPanel p = new JPanel(new GridBagLayout());

      add(p, BorderLayout.NORTH);

      final int kIndent = 20;

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridx = 0;
      gbc.insets.bottom = 6;

      JLabel l = new JLabel(i18n.getString("RemoteControl.permitRemoteControlLabel"));

      p.add(l, gbc);

      // A left inset of 20 indents the radios under the label. gbc is reused, so its insets carry
      // over to every later add.
      gbc.insets.left = 20;
      promptMeRadio =
         new JRadioButton(i18n.getString("RemoteControl.permitPromptMe"));
      promptMeRadio.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doPromptMeRadio();
         }
      });
      p.add(promptMeRadio, gbc);

      gbc.insets.left = 20;

      // The password radio and its field share a nested panel so that the field sits on the same
      // row as its radio.
      JPanel passwordPanel = new JPanel(new GridBagLayout());

      p.add(passwordPanel, gbc);

      GridBagConstraints gbc2 = new GridBagConstraints();

      withPasswordRadio =
         new JRadioButton(i18n.getString("RemoteControl.permitWithPassword"));
      withPasswordRadio.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doWithPasswordRadio();
         }
      });
      passwordPanel.add(withPasswordRadio, gbc2);

      // gbc2 keeps its default relative gridx, so the field goes right of the radio, 6 pixels
      // away.
      gbc2.insets.left = 6;
      passwordField = new CPasswordField(15);
      // All three document callbacks only mark the panel modified, so every inserted or removed
      // character counts as a change.
      passwordField.getDocument().addDocumentListener(new DocumentListener()
         {
            public void insertUpdate(DocumentEvent e)
            {
               doPasswordField();
            }

            public void removeUpdate(DocumentEvent e)
            {
               doPasswordField();
            }

            public void changedUpdate(DocumentEvent e)
            {
               doPasswordField();
            }
         });
      passwordPanel.add(passwordField, gbc2);

      gbc.insets.left = 20;
      alwaysRadio =
         new JRadioButton(i18n.getString("RemoteControl.permitAlways"));
      alwaysRadio.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doAlwaysRadio();
         }
      });
      p.add(alwaysRadio, gbc);

      // The glue in column 1 has weight 1 and takes the spare width, which keeps the column-0
      // controls at their preferred size on the left.
      gbc.gridx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;

      p.add(Box.createHorizontalGlue(), gbc);

      // The group keeps at most one radio selected. None is selected until populate runs, so the
      // final enablePasswordField call leaves the field disabled.
      ButtonGroup grp = new ButtonGroup();

      grp.add(alwaysRadio);
      grp.add(withPasswordRadio);
      grp.add(promptMeRadio);
      messageField = new MultilineLabel();
      add(messageField, BorderLayout.CENTER);
      // The label's default foreground is saved so displayMessage can restore it after showing the
      // warning color.
      normalColor = messageField.getForeground();
      enablePasswordField();
   }

   private void enablePasswordField()
   {
      // The field is editable only while the password mode is selected.
      passwordField.setEnabled(withPasswordRadio.isSelected());
   }

   private void displayMessage()
   {
      // Only the always mode shows text, in warningColor. The other two modes clear the text and
      // restore normalColor. With no radio selected, the label is left as it is.
      if(alwaysRadio.isSelected())
      {
         messageField.setForeground(warningColor);
         messageField.setText(
            i18n.getString("RemoteControl.permitAlwaysWarning"));
      }
      else if(withPasswordRadio.isSelected())
      {
         messageField.setForeground(normalColor);
         messageField.setText("");
      }
      else if(promptMeRadio.isSelected())
      {
         messageField.setForeground(normalColor);
         messageField.setText("");
      }
   }

   private void doAlwaysRadio()
   {
      enablePasswordField();
      displayMessage();
      setModified(true);
   }

   private void doWithPasswordRadio()
   {
      enablePasswordField();
      displayMessage();
      setModified(true);
   }

   private void doPasswordField()
   {
      setModified(true);
   }

   private void doPromptMeRadio()
   {
      enablePasswordField();
      displayMessage();
      setModified(true);
   }

   protected void populate(Preferences preferences)
   {
      String prefix = getOwnerPrefix();
      String opt = RemoteControl.getOption(prefix, preferences);

      // The option is compared by identity (==) against the RemoteControl constants. Any other
      // returned value, null included, selects prompt me.
      if(opt == RemoteControl.REMOTE_CONTROL_ALWAYS)
      {
         alwaysRadio.setSelected(true);
      }
      else if(opt == RemoteControl.REMOTE_CONTROL_PASSWORD)
      {
         withPasswordRadio.setSelected(true);
      }
      else
      {
         promptMeRadio.setSelected(true);
      }

      // A null or empty password clears the field. Otherwise the chars are copied into a String
      // for the field, and the array is then passed to zeroArray.
      char[] pw = RemoteControl.getPassword(prefix, preferences);

      if(pw == null || pw.length == 0)
      {
         passwordField.setText("");
      }
      else
      {
         passwordField.setText(new String(pw));
      }

      RemoteControl.zeroArray(pw);

      // setSelected fires no action events, so the radio handlers do not run here. The field state
      // and the message are therefore refreshed explicitly.
      enablePasswordField();
      displayMessage();
   }

   protected void apply(Preferences preferences)
   {
      String prefix = getOwnerPrefix();
      // Prompt is the default and stays unless the always or password radio is selected.
      String opt = RemoteControl.REMOTE_CONTROL_PROMPT;

      if(alwaysRadio.isSelected())
      {
         opt = RemoteControl.REMOTE_CONTROL_ALWAYS;
      }
      else if(withPasswordRadio.isSelected())
      {
         opt = RemoteControl.REMOTE_CONTROL_PASSWORD;
      }

      char[] pw = null;

      // The field is read only in password mode. In the other modes pw stays null, and that null
      // is what gets stored as the password.
      if(opt == RemoteControl.REMOTE_CONTROL_PASSWORD)
      {
         pw = passwordField.getPassword();
      }

      // In password mode with an empty field, nothing is written, so the stored option and
      // password keep their previous values.
      if(opt != RemoteControl.REMOTE_CONTROL_PASSWORD ||
         (pw != null && pw.length != 0))
      {
         RemoteControl.setOption(prefix, preferences, opt);
         RemoteControl.setPassword(prefix, preferences, pw);
      }

      RemoteControl.zeroArray(pw);
   }

   protected void reset(Preferences preferences)
   {
      String prefix = getOwnerPrefix();

      // Only the preferences are written here, not the widgets.
      RemoteControl.setOption(prefix, preferences,
                              RemoteControl.REMOTE_CONTROL_PROMPT);
      RemoteControl.setPassword(prefix, preferences,
                                RemoteControl.REMOTE_CONTROL_PASSWORD_DEFAULT);
   }

   private JRadioButton alwaysRadio;
   private JRadioButton withPasswordRadio;
   private CPasswordField passwordField;
   private MultilineLabel messageField;
   /**
    * Dark red, used only for the always-mode warning text.
    */
   private Color warningColor = new Color(192, 0, 0);
   private Color normalColor;
}
