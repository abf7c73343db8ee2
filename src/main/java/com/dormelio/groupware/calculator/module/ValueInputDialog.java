package com.dormelio.groupware.calculator.module;

import com.dormelio.groupware.calculator.Function;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.LinkedList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Modal dialog box that queries for a numeric expression. The expression may use the variables
 * <i>pi</i> and <i>e</i>. Pressing the OK button causes the expression to be evaluated and the
 * numeric result retrieved via {@link #getInputValue}. The marked result flag also retrieved by that
 * method is set if the corresponding checkbox was checked. If the contents of the input field are
 * blank, or if an error is encountered while parsing the expression, an appropriate error dialog is
 * presented. Pressing Cancel causes the dialog to go away and {@link #getInputValue} to return null.
 *
 * <P>
 * The input field keeps a history of the expressions entered.
 *
 * <P>
 * A static method is provided for displaying a shared instance of this dialog to collect input,
 * creating it on first use, and returning the value entered.
 *
 */
public class ValueInputDialog extends EasyDialog implements ActionListener {
  public static final int HISTORY_LIMIT = 10;
  I18n i18n = I18n.create(this);
  HistoryInputField expression = new HistoryInputField();
  JPanel dialog = new JPanel();
  JPanel buttons = new JPanel();
  BorderLayout dialogLayout = new BorderLayout();
  JButton okButton = null;
  JButton cancelButton = null;
  JPanel inputArea = new JPanel();
  JLabel promptLabel = new JLabel();
  JLabel iconLabel = new JLabel();
  JCheckBox markResult = new JCheckBox();
  GridBagLayout inputLayout = new GridBagLayout();
  ImageIcon icon = null;
  LinkedList history = new LinkedList();
  DefaultComboBoxModel model = new DefaultComboBoxModel();
  InputValue value = null;
  /**
   * Function is built with these names, and evalExpression must set each of them by name; a name
   * added here also needs a setVariable call there.
   */
  static final String[] vars = new String[] { "pi", "e" };
  /**
   * Shared instance for showInputDialog. It is created on the first call and reused afterwards,
   * keeping the owner frame chosen on that first call.
   */
  static ValueInputDialog dlg = null;
  JPanel controls = new JPanel();
  GridLayout buttonGridLayout = new GridLayout();

  /**
   * Creates the input dialog. If the prompt parameter is null, then no prompt string is set and the
   * internal default is used.
   *
   * @param parent owner frame
   * @param prompt prompt text, or null for the default
   * @param title dialog title
   * @param modal true for a modal dialog
   */
  public ValueInputDialog(Frame parent, String prompt, String title, boolean modal) {
    super(parent, title, modal);

    // A failure here is only logged, so the constructor can return a partly built dialog.
    try {
      jbInit();
    }
    catch (Exception e) {
      LogSupport.exception(this, "ValueInputDialog", e, true);
    }

    // This runs after jbInit because jbInit installs the default prompt, which would otherwise
    // overwrite the caller's text.
    if (prompt != null) {
      promptLabel.setText(prompt);
    }
  }

  /**
   * Determines if the marked flag is controllable by setting its active state to the indicated
   * flag. If the flag is not controllable, it is also set to not marked.
   *
   * @param canMark enables the mark flag input if true
   */
  public void setMarkEnabled(boolean canMark) {
    markResult.setEnabled(canMark);

    if (!canMark) {
      markResult.setSelected(false);
    }
  }

  /**
   * Returns the active status of the marked flag checkbox. If true, then the mark checkbox can be
   * toggled.
   *
   * @return true if mark checkbox is active
   */
  public boolean isMarkEnabled() {
    return markResult.isEnabled();
  }

  /**
   * Sets the prompt text to the indicated string.
   *
   * @param prompt prompt to use in the dialog window
   */
  public void setPrompt(String prompt) {
    promptLabel.setText(prompt);
  }

  /**
   * Returns the current prompt text.
   *
   * @return current prompt
   */
  public String getPrompt() {
    return promptLabel.getText();
  }

  /**
   * Initializes the dialog components.
   *
   * @throws Exception if initialization fails
   */
  private void jbInit() throws Exception {
    icon = i18n.getIcon("ValueInputDialog.icon");
    // Closing from the window frame counts as a cancel, so getInputValue returns null afterwards.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        value = null;
        expression.hidePopup();
      }
    });

    // The close operation does nothing, so the dialog is never disposed and the shared instance
    // stays reusable; the listener below only hides it.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        setVisible(false);
      }
    });

    okButton = makeButton(1);
    cancelButton = makeButton(0);
    inputArea.setLayout(inputLayout);
    promptLabel.setText(i18n.getString(StringsProperties.VALUEINPUTDIALOG_DEFAULTPROMPT));
    iconLabel.setIcon(icon);
    markResult.setText(i18n.getString(StringsProperties.VALUEINPUTDIALOG_MARKOPTION));
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    buttons.setLayout(buttonGridLayout);
    buttonGridLayout.setHgap(5);
    setContent(dialog);
    dialog.setLayout(dialogLayout);
    okButton.setText(i18n.getString(StringsProperties.VALUEINPUTDIALOG_OK));
    cancelButton.setText(i18n.getString(StringsProperties.VALUEINPUTDIALOG_CANCEL));
    // Column 0 holds the icon spanning rows 0 to 2. Column 1 holds the prompt, the expression
    // field and the checkbox in rows 0, 1 and 2.
    inputArea.add(expression,
      new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(6, 0, 6, 15), 0, 0));
    inputArea.add(markResult,
      new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(6, 0, 3, 0), 0, 0));
    inputArea.add(iconLabel,
      new GridBagConstraints(0, 0, 1, 3, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.VERTICAL, new Insets(0, 15, 0, 15), 0, 0));
    inputArea.add(promptLabel,
      new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    addActionButton(okButton, true);
    addCancelButton(cancelButton);
    dialog.add(inputArea, BorderLayout.CENTER);
    // Packs only after every component is added, so the size fits the finished layout.
    pack();
  }

  /**
   * Dispatches the OK- or Cancel-button events that have been sent to this listener.
   *
   * @param e the button event
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      evalExpression();
    }
    else if (e.getSource() == cancelButton) {
      cancelButton_actionPerformed(e);
    }
    else {
      LogSupport.error(this, "actionPerformed", "Unexpected event - " + e);
    }
  }

  /**
   * Called after the OK button has been pressed. Attempts to parse the contents of the expression
   * input field and evaluates the expression. If the expression is blank, an error dialog is
   * presented. If an error occurs while parsing the expression, an error dialog is presented with
   * the message set to the error. In the event the expression is successfully evaluated, its value
   * will be retrievable, along with the marked flag.
   */
  void evalExpression() {
    String current = (String) expression.getSelectedItem();
    boolean found = false;

    // Null or whitespace-only input shows the blank-input error and leaves the dialog open.
    if ((current != null) && !current.trim().equals("")) {
      Function expr;

      try {
        expr = new Function(current, vars);
      }
      catch (ParseException ex) {
        ModalDialog.showMessageDialog(this, ex.getMessage(),
          i18n.getString(StringsProperties.VALUEINPUTDIALOG_BADINPUTTITLE), JOptionPane.ERROR_MESSAGE);

        // The dialog stays open so the text can be corrected; a parse failure is not added to the
        // history and leaves value as it was.
        return;
      }

      // Only expressions that parse are added to the history.
      expression.addInputHistory(current);

      // "e" must be set before "pi", because the result is taken from the return value of the
      // final setVariable call.
      expr.setVariable("e", Math.E);
      value = new InputValue();
      value.setMark = markResult.isSelected();
      // setting the last variable yields the evaluated result
      value.value = expr.setVariable("pi", Math.PI);
      expression.hidePopup();
      setVisible(false);
    }
    else {
      ModalDialog.showMessageDialog(this, i18n.getString(StringsProperties.VALUEINPUTDIALOG_BLANKINPUT),
        i18n.getString(StringsProperties.VALUEINPUTDIALOG_BADINPUTTITLE), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Returns the most recent evaluation of the input value expression and the state of the mark flag.
   *
   * @return current input value, or null if the dialog was cancelled
   */
  public InputValue getInputValue() {
    return value;
  }

  /**
   * Utility method to obtain the parent component's parent frame.
   *
   * @param parentComponent component whose frame is wanted
   *
   * @return Window
   */
  static Window getWindowForComponent(Component parentComponent) {
    // With no parent, JOptionPane's shared root frame becomes the owner.
    if (parentComponent == null) {
      return JOptionPane.getRootFrame();
    }

    // Only a Frame ends the walk; a Dialog or any other window is passed up to its own parent, and
    // the chain ends at the root frame if no Frame is found.
    if (parentComponent instanceof Frame) {
      return (Window) parentComponent;
    }

    return getWindowForComponent(parentComponent.getParent());
  }

  /**
   * Called when the cancel button is pressed. Hides the dialog and nulls out the returned value in
   * case it has been previously set.
   *
   * @param e the button event
   */
  void cancelButton_actionPerformed(ActionEvent e) {
    value = null;
    expression.hidePopup();
    setVisible(false);
  }

  /**
   * Simulates the operation of the JOptionPane.showInputDialog() static methods to query the user for
   * a input value and indicate whether to mark or not.
   *
   * @param parent component that specifies the frame on which to display the dialog
   * @param msg message used by the dialog to prompt the user for input
   * @param title the containing window title
   * @param canMark if true, enables the mark option checkbox
   *
   * @return the input value if Cancel not pressed, null otherwise
   */
  static InputValue showInputDialog(Component parent, String msg, String title,
    boolean canMark) {
    Window parentWindow = getWindowForComponent(parent);

    if (dlg == null) {
      if (parentWindow instanceof Frame) {
        dlg = new ValueInputDialog((Frame) parentWindow, msg, title, true);
      }
      else {
        dlg = new ValueInputDialog(null, msg, title, true);
      }
    }
    else {
      // On reuse, a null msg passed to setPrompt clears the prompt instead of restoring the
      // default.
      dlg.setTitle(title);
      dlg.setPrompt(msg);
    }

    // Passing false also clears any mark left checked from an earlier use.
    dlg.setMarkEnabled(canMark);
    dlg.setLocationRelativeTo(parent);
    // The dialog is modal, so show() blocks until OK, Cancel or a window close hides it; only then
    // is the value read.
    dlg.show();

    return dlg.getInputValue();
  }

  /**
   * Defines a structure returned by this dialog that consists of an evaluated numeric expression and
   * a marked result flag.
   */
  public class InputValue {
    public boolean setMark;

    public double value;
  }
}
