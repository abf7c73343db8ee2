package com.dormelio.util;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;

/**
 * Utility class to display dialogs requesting passwords from the user.
 *
 * 
 */
public class PasswordDialog {

   static I18n i18n = new I18n(new Object(){});

   /**
    * Instruct the dialog to show a password input to the user and
    * return the password entered.
    *
    * @param parent the component relative to which the dialog should
    *   be positioned
    * @param prompt the prompt describing the reason the password is
    *   needed
    * @param title the title of the dialog to be displayed
    * @return the password entered, as an array of chars, or
    *    <code>null</code> on cancel.
    */
   public static char[] showPasswordDialog(Component parent, String prompt, String title) {

      // Create the JPasswordField component
      final JPasswordField pw = new JPasswordField();
      // and remove the ENTER key binding
      pw.getKeymap().removeKeyStrokeBinding(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

      // Construct the option pane contents
      Object[] message = {
         prompt,
         pw
      };
      // Construct an option pane and prepare a dialog box container
      final JOptionPane pane = new JOptionPane(message,
            JOptionPane.QUESTION_MESSAGE,
            JOptionPane.OK_CANCEL_OPTION,
            null,
            null,
            // the password field is the initial value
            pw);
      // createDialog builds a modal dialog, so show() blocks until the user closes it.
      final JDialog dialog = pane.createDialog(parent, title);
      // Request default focus when the dialog is activated
      dialog.addWindowListener(new WindowAdapter() {
         // Runs on every activation, so focus returns to the field whenever the dialog comes back
         // to the front.
         public void windowActivated(WindowEvent we) {
            pw.requestFocus();
         }
      });

      // Show the dialog
      dialog.show();
      // getValue is an Integer only when a button was pressed; closing the window leaves option at
      // -1, so null is returned.
      int option = -1;
      Object selectedValue = pane.getValue();
      if (selectedValue instanceof Integer)
          option = ((Integer)selectedValue).intValue();
      if (option == JOptionPane.OK_OPTION) {
          // The caller receives the characters as an array and can clear it after use; an empty
          // entry gives an empty array, not null.
          return pw.getPassword();
      } else {
          return null;
      }
   }

   /**
    * Instruct the dialog to show a two different password inputs to the user and
    * validate that they are the same, returning that password.
    *
    * @param parent the component relative to which the dialog should
    *   be positioned
    * @param prompt1 the first prompt describing the reason the password is
    *   needed
    * @param prompt2 the second prompt describing the reason the password is
    *   needed
    * @param title the title of the dialog to be displayed
    * @return the password entered, as an array of chars, or
    *    <code>null</code> on cancel.
    */
   public static char[] showNewPasswordDialog(Component parent, String prompt1,
      String prompt2, String title) {

      // Create the JPasswordField components
      final JPasswordField pw1 = new JPasswordField();
      // and modify the ENTER key behavior
      pw1.getKeymap().removeKeyStrokeBinding(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      final JPasswordField pw2 = new JPasswordField();
      // and modify the ENTER key behavior
      pw2.getKeymap().removeKeyStrokeBinding(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

      // The fields are made once outside the loop, so their text carries into the next round after
      // a mismatch; each round builds a fresh pane and dialog.
      while (true) {
         // Construct the option pane contents
         Object[] message = {
            prompt1,
            pw1,
            prompt2,
            pw2
         };
         // Construct an option pane and prepare a dialog box container
         final JOptionPane pane = new JOptionPane(message,
               JOptionPane.QUESTION_MESSAGE,
               JOptionPane.OK_CANCEL_OPTION,
               null,
               null,
               // this causes the default button to be the 1st one...
               null);
         final JDialog dialog = pane.createDialog(parent, title);
         // Request default focus when the dialog is activated
         dialog.addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent we) {
               pw1.requestFocus();
            }
         });

         // Show the dialog
         dialog.show();
         int option = -1;
         Object selectedValue = pane.getValue();
         if (selectedValue instanceof Integer)
             option = ((Integer)selectedValue).intValue();
         if (option == JOptionPane.OK_OPTION) {
            char [] pass1 = pw1.getPassword();
            char [] pass2 = pw2.getPassword();
            boolean match = true;
            // Arrays of different length never match; two empty entries match and return an empty
            // array.
            if (pass1.length == pass2.length) {
                for (int i=0; i<pass1.length; i++) {
                    if (pass1[i] != pass2[i]) {
                        match = false;
                        break;
                    }
                }
            } else {
                match = false;
            }
            if (match) {
                return pass1;
            } else {
                // After the error the dialog is shown again; only Cancel or closing the window
                // leaves the loop.
                JOptionPane.showMessageDialog(parent,
                    i18n.getString("PasswordDialog.passwordMismatch"), //$NON-NLS-1$
                    title, JOptionPane.ERROR_MESSAGE);
                continue;
            }
         }
         // Reached on Cancel or close, never after a mismatch.
         return null;
      }
   }
}
