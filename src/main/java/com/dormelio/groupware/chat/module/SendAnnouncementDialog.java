/*
 * Lets the user write an announcement and choose whether it goes to all rooms. The Send button is
 * enabled only while the text, with outer whitespace trimmed, is not empty. A listener on the
 * length-capped document keeps it in step as text is inserted or removed. Pressing Enter in the
 * text field clicks Send. The caller reads the text and the all-rooms choice through the two
 * getters.
 */
package com.dormelio.groupware.chat.module;

import com.dormelio.gui.FixedLengthDocument;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

/**
 * This dialog is used for entering an announcement message.
 */
public class SendAnnouncementDialog
        extends EasyDialog {
    /**
     * The preferred size of the text field; the scroll pane around it shows only a vertical scroll
     * bar.
     */
    private static final Dimension MessageFieldSize = new Dimension(300, 200);

    /**
     * The maximum length of any announcement message entered (and therefore
     * sent).
     */
    private static final int MessageMaxLength = 2000;

    private JEditorPane messageField;

    private JCheckBox sendToAllRooms;

    /**
     * Creates the dialog.
     *
     * @param owner    the owner component (used to determine dialog placement)
     * @param preFillBody the text to be pre-filled in the body of the message.
     */
    public SendAnnouncementDialog(final Component owner, String preFillBody) {
        super(owner, null, true);

        final I18n i18n = I18n.create(SendAnnouncementDialog.class);

        setTitle(i18n.getString(StringsProperties.ROOM_ANNOUNCE_DIALOG_TITLE));

        final JButton sendButton =
                makeButton(i18n.getString(StringsProperties.ROOM_ANNOUNCE_SEND_BUTTON));
        // Starts disabled; the document listener turns it on once non-blank text is present.
        sendButton.setEnabled(false);
        addActionButton(sendButton, true);

        JButton cancelButton = makeButton(0);
        addCancelButton(cancelButton, false);

        sendToAllRooms =
                new JCheckBox(i18n.getString(StringsProperties.ROOM_ANNOUNCE_ALL_ROOMS_CHECKBOX));
        addPassiveComponent(sendToAllRooms);

        // Every edit to the message field goes through this document, which holds at most 2000
        // characters.
        FixedLengthDocument doc = new FixedLengthDocument(MessageMaxLength);
        doc.addDocumentListener(new DocumentListener() {
            // Text that is only whitespace keeps Send disabled: for example, "  \n" trims to a
            // length of 0.
            private void determineSendEnabled() {
                int trimmedLength = 0;
                try {
                    trimmedLength = doc.getText(0, doc.getLength()).trim().length();
                } catch (BadLocationException e) {
                    // Ignore -- this should never happen anyway.
                }
                sendButton.setEnabled(trimmedLength > 0);
            }

            // Only attribute changes reach this method, not changes to the text, so there is
            // nothing to recheck.
            @Override
            public void changedUpdate(DocumentEvent arg0) {
                // no action
            }

            @Override
            public void insertUpdate(DocumentEvent arg0) {
                determineSendEnabled();
            }

            @Override
            public void removeUpdate(DocumentEvent arg0) {
                determineSendEnabled();
            }
        });

        messageField = new JEditorPane();
        messageField.setEditable(true);
        messageField.setDocument(doc);
        messageField.setMargin(new Insets(2, 4, 2, 4));
        messageField.setPreferredSize(MessageFieldSize);
        // The text is set after the listener is attached, so prefilled text enables Send right
        // away; a null prefill becomes empty and Send stays disabled.
        messageField.setText(preFillBody == null ? "" : preFillBody);
        // Passing null makes the field inherit the default traversal keys, so Tab and Shift+Tab
        // move the focus instead of being typed.
        messageField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        messageField.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

        // Creates a new keymap whose parent is the field's current one, so all other key bindings
        // still work and only Enter is replaced.
        Keymap kmap = JTextComponent.addKeymap(null, messageField.getKeymap());

        // Enter sends the announcement
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                                   new TextAction("send-announcement-action") {
                                       @Override
                                       public void actionPerformed(ActionEvent e) {
                                           // doClick does nothing while the button is disabled, so
                                           // Enter on blank text sends nothing; because Enter is
                                           // taken over, the user cannot type a line break.
                                           sendButton.doClick();
                                       }
                                   });

        messageField.setKeymap(kmap);

        final JScrollPane messagePane = new JScrollPane(messageField);
        messagePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        JLabel label = new JLabel(i18n.getString(StringsProperties.ROOM_ANNOUNCE_MESSAGE_LABEL), SwingConstants.LEADING);
        label.setLabelFor(messageField);

        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BorderLayout(0, 6));
        messagePanel.add(label, BorderLayout.NORTH);
        messagePanel.add(messagePane, BorderLayout.SOUTH);

        setContent(messagePanel);
        // The cursor starts in the message field, so the user can type at once.
        setInitialFocus(messageField);
    }

    /**
     * Retrieves the text from the message field.
     *
     * @return  the text in the message field
     */
    public String getMessageText()
    {
        // Returns the text as typed, without trimming its outer whitespace.
        return messageField.getText();
    }

    public boolean getToAllRooms() {
        // True when the user ticked the all-rooms checkbox.
        return sendToAllRooms.isSelected();
    }
}
