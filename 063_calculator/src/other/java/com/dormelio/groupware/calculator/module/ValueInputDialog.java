package com.dormelio.groupware.calculator.module;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.calculator.Function;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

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
 * Dialog for getting a single value from an expression (e.g. to be inserted
 * into a table).
 * 
 */
public class ValueInputDialog
    extends EasyDialog
    implements ActionListener
{
    /**
     * Container class for returned values. A simple <code>double</code> is not
     * sufficient because the dialog may be cancelled, resulting in the
     * <code>null</code> value internally.
     */
    public class InputValue
    {
        public double value;
        public boolean setMark;
    }

    /**
     * The depth of the history kept for the list of (valid) expressions.
     */
    public static final int HISTORY_LIMIT = 10;

    /**
     * Handle to resource strings.
     */
    I18n i18n = new I18n(this);

    /**
     * The expression input field. This is a <code>JComboBox</code> onto which a
     * bit of extra smarts has been layered.
     */
    HistoryInputField expression = new HistoryInputField();

    /**
     * Content area for the dialog, holds the content panel.
     */
    JPanel dialog = new JPanel();

    /**
     * Panel for the buttons down along the bottom of the dialog.
     */
    JPanel buttons = new JPanel();

    /**
     * The layout manager for the dialog itself, use <code>BorderLayout</code>.
     */
    BorderLayout dialogLayout = new BorderLayout();

    /**
     * The dialog OK button.
     */
    JButton okButton = null;

    /**
     * The dialog Cancel button.
     */
    JButton cancelButton = null;

    /**
     * The container for the expression label and entry field.
     */
    JPanel inputArea = new JPanel();

    /**
     * The label describing the expression in the input field.
     */
    JLabel promptLabel = new JLabel();

    /**
     * The label for the dialog icon.
     */
    JLabel iconLabel = new JLabel();

    /**
     * Holds a pseudo-boolean flag for whether to 'mark' the cell value as
     * fixed.
     */
    JCheckBox markResult = new JCheckBox();

    /**
     * Use <code>GridBagLayout</code> for the <code>inputArea</code> panel.
     */
    GridBagLayout inputLayout = new GridBagLayout();

    /**
     * The icon loaded from the resources.
     */
    ImageIcon icon = null;

    /**
     * Small list acting as a history of previously entered expression strings.
     */
    LinkedList history = new LinkedList();

    /**
     * Keeps the expression strings in the combo box drop-down list.
     */
    DefaultComboBoxModel model = new DefaultComboBoxModel();

    /**
     * A handle to the most recently set value.
     */
    InputValue value = null;

    /**
     * Variable names exported to input dialogs.
     */
    static final String[] vars = { "pi", "e" };

    /**
     * Handle to singleton instance for this dialog.
     */
    static ValueInputDialog dlg = null;

    /**
     * Panel for the dialog controls.
     */
    JPanel controls = new JPanel();

    /**
     * The <code>GridLayout</code> instance for the <code>buttons</code> panel.
     */
    GridLayout buttonGridLayout = new GridLayout();

    /**
     * Create an instance of a dialog with a 'mark' option.
     * 
     * @param parent
     *            the parent frame for the dialog.
     * @param prompt
     *            the prompt label text,
     * @param title
     *            the title for the dialog frame.
     * @param modal
     *            whether the dialog is modal.
     */
    public ValueInputDialog(Frame parent, String prompt, String title,
            boolean modal)
    {
        // EasyDialog receives the title and modality; the prompt is applied only after jbInit has
        // set the default prompt.
        super(parent, title, modal);

        // A failure while building the UI is logged, not rethrown, so the constructor still
        // returns a dialog that may be only partly built.
        try
        {
            this.jbInit();
        } catch (Exception ex)
        {
            Debug.exception(this, "ValueInputDialog", ex, true);
        }

        // A null prompt keeps the localized default prompt set in jbInit.
        if (prompt != null)
        {
            promptLabel.setText(prompt);
        }
    }

    /**
     * Enable/disable the 'mark' option.
     * 
     * @param canMark
     *            <code>true</code> to enabled, <code>false</code> to disable.
     */
    public void setMarkEnabled(boolean canMark)
    {
        markResult.setEnabled(canMark);
        // Clearing the check box when disabling it keeps a selection made earlier from reaching
        // InputValue.setMark on a later call.
        if (!canMark)
        {
            markResult.setSelected(false);
        }
    }

    /**
     * Get the current 'mark' option enablement.
     * 
     * @return <code>true</code> if enabled, false otherwise.
     */
    public boolean isMarkEnabled()
    {
        return markResult.isEnabled();
    }

    /**
     * Set the current prompt text.
     * 
     * @param prompt
     *            the new prompt.
     */
    public void setPrompt(String prompt)
    {
        promptLabel.setText(prompt);
    }

    /**
     * Get the current prompt text.
     * 
     * @return the current prompt string.
     */
    public String getPrompt()
    {
        return promptLabel.getText();
    }

    /**
     * Create and arrange components in the user interface. Called from
     * constructor.
     * 
     * @throws Exception on design-time user interface construction errors.
     */
    private void jbInit() throws Exception
    {
        // The icon for the dialog.
        icon = i18n.getIcon("ValueInputDialog.icon");

        // Clear the value and hide the popup if the window is closed.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent we)
            {
                // Closing from the title bar counts as a cancel: getInputValue returns null
                // afterwards.
                value = null;
                expression.hidePopup();
            }
        });

        // Closing is handled by the window listeners.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // With DO_NOTHING_ON_CLOSE set, this listener is the only thing that hides the window when
        // it is closed.
        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                ValueInputDialog.this.setVisible(false);
            }
        });

        // Create the nice OK and Cancel buttons.
        okButton = makeButton(1);
        cancelButton = makeButton(0);

        // Set the layout manager for the prompt / field area.
        inputArea.setLayout(inputLayout);

        // Construct the composite prompt / field / value component.
        promptLabel.setText(i18n.getString("ValueInputDialog.defaultPrompt"));
        iconLabel.setIcon(icon);
        markResult.setText(i18n.getString("ValueInputDialog.markOption"));

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        // Set the button layout manager.
        buttons.setLayout(buttonGridLayout);
        // Keeps 5 pixels between the OK and Cancel buttons.
        buttonGridLayout.setHgap(5);

        // Set the dialog content sub-panel layout in the Content pane
        // of the EasyDialog.
        setContent(dialog);
        dialog.setLayout(dialogLayout);

        // Set the localized text for the dialog buttons.
        okButton.setText(i18n.getString("ValueInputDialog.ok"));
        cancelButton.setText(i18n.getString("ValueInputDialog.cancel"));

        // Add the components for the input panel that will reside in the
        // center of the dialog: the input field, the mark option, the
        // icon and the prompt label.
        inputArea.add(expression, new GridBagConstraint(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(6, 0, 6, 15), 0, 0));
        // The mark option sits in column 1, row 2, under the expression field in row 1.
        inputArea.add(markResult, new GridBagConstraint(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(6, 0, 3, 0), 0, 0));

        // The icon fills column 0 across all three rows: prompt, field and mark option.
        inputArea.add(iconLabel, new GridBagConstraint(0, 0, 1, 3, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                new Insets(0, 15, 0, 15), 0, 0));
        // The prompt takes row 0 above the field and is anchored to the left.
        inputArea.add(promptLabel, new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // Next add the input panel to the whole content of the dialog.
        this.addActionButton(okButton, true);
        // The buttons go to EasyDialog's button area, not into the dialog panel.
        this.addCancelButton(cancelButton);
        dialog.add(inputArea, BorderLayout.CENTER);

        // Size the dialog to its contents.
        this.pack();
    }

    /**
     * Process 'OK' or 'Cancel' button presses in the dialog.
     * 
     * @param e
     *            the button action event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Both buttons share this listener, so the event source decides between evaluating and
        // cancelling.
        if (e.getSource() == okButton)
        {
            evalExpression();
        } else if (e.getSource() == cancelButton)
        {
            cancelButton_actionPerformed(e);
        } else
        {
            // Any other source is only logged and the dialog stays open.
            Debug.error(this, "actionPerformed", "Unexpected event - " + e);
        }
    }

    /**
     * Evaluate whatever is currently in the value input field. If it doesn't
     * parse, pop a small standard error dialog. If it does parse, store it in
     * the history list.
     */
    void evalExpression()
    {
        // A null or blank entry is rejected before parsing and the dialog stays open.
        String current = (String) expression.getSelectedItem();
        boolean found = false;

        if (current == null || current.trim().equals(""))
        {
            ModalDialog.showMessageDialog(this, i18n
                    .getString("ValueInputDialog.blankInput"), i18n
                    .getString("ValueInputDialog.badInputTitle"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Can the new expression string be parsed?
        Function expr;
        try
        {
            // Only the names in vars, "pi" and "e", are accepted as variables in the expression.
            expr = new Function(current, vars);
        } catch (ParseException ex)
        {
            // The parser's own message is shown, and the dialog stays open so the entry can be
            // corrected.
            ModalDialog.showMessageDialog(this, ex.getMessage(), i18n
                    .getString("ValueInputDialog.badInputTitle"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Expressions go into the history only after they parse, so the history never holds one
        // that failed to parse.
        expression.addInputHistory(current);

        // Compute the result and store it.
        expr.setVariable("e", Math.E);
        // A new InputValue is created on each OK, so an object returned by an earlier call is not
        // changed later.
        this.value = new InputValue();
        this.value.setMark = markResult.isSelected();
        this.value.value = expr.setVariable("pi", Math.PI);

        // Hides the drop-down list before the dialog, so the list does not stay on screen after
        // the dialog is gone.
        expression.hidePopup();
        setVisible(false);
    }

    /**
     * Get the most recently set value for this dialog.
     * 
     * @return the current value.
     */
    public InputValue getInputValue()
    {
        // Null after a cancel or a close, and before the first OK.
        return this.value;
    }

    /**
     * Obtain the closest parent <code>Frame</code> for a <code>Component</code>
     * .
     * <p>
     * Package-private
     * 
     * @param parentComponent
     *            the component who's parent is desired.
     * @return the closest <code>Frame</code> parent or JOptionPane root frame
     *         (depending on the component) if none is found.
     */
    static Window getWindowForComponent(Component parentComponent)
    {
        // With no component at all, JOptionPane's shared root frame is used as the owner.
        if (parentComponent == null)
        {
            return JOptionPane.getRootFrame();
        }

        if (parentComponent instanceof Frame)
        {
            return (Window) parentComponent;
        }

        // Walks up the parent chain until a Frame is found; reaching null falls back to the root
        // frame.
        return getWindowForComponent(parentComponent.getParent());
    }

    /**
     * Process cancellation of the dialog by simply clearing the reference to
     * the expression and make the dialog invisible.
     * 
     * @param e
     *            the button click action event.
     */
    void cancelButton_actionPerformed(ActionEvent e)
    {
        this.value = null;
        expression.hidePopup();
        setVisible(false);
    }

    /**
     * Sort of like JOptionPane.showInputDialog(...) but this doesn't have a
     * JTextField as its input handle. It is a modal dialog with buttons. If
     * canMark is true, then the "Mark" option is available in the popup.
     * 
     * @param parent
     *            the <code>Component</code> to center over.
     * @param msg
     *            the prompt string for the dialog.
     * @param title
     *            the dialog box title string.
     * @param canMark
     *            <code>true</code> if the 'mark' option is enable.
     * @return the <code>InputValue</code> set in the user inteface.
     */
    static InputValue showInputDialog(Component parent, String msg,
            String title, boolean canMark)
    {
        // Only the first call's owner is used: later calls reuse the same dialog and just
        // reposition it over the new parent.
        Window parentWindow = getWindowForComponent(parent);

        // The dialog is created lazily and shared by all callers; later calls change only its
        // title and prompt.
        if (dlg == null)
        {
            if (parentWindow instanceof Frame)
            {
                dlg = new ValueInputDialog((Frame) parentWindow, msg, title,
                        true);
            } else
            {
                dlg = new ValueInputDialog(null, msg, title, true);
            }
        } else
        {
            dlg.setTitle(title);
            dlg.setPrompt(msg);
        }

        // Applied on every call, because the shared dialog keeps whatever the previous caller set.
        dlg.setMarkEnabled(canMark);
        dlg.setLocationRelativeTo(parent);
        // The dialog is modal, so this call blocks until OK, Cancel or a window close hides it.
        dlg.show();

        // Null means the user cancelled; otherwise this holds the computed value and the mark
        // choice.
        return dlg.getInputValue();
    }
}
