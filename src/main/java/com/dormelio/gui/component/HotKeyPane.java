package com.dormelio.gui.component;

import com.dormelio.gui.HotKeyMgr;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Dialog class that supports hotkey specifications
 */
public class HotKeyPane extends JPanel {
    I18n i18n = I18n.create(this);

    BorderLayout layout = new BorderLayout();

    KeyConfigPanel keySequence = new KeyConfigPanel();
    JLabel title = new JLabel();


    /**
     * Package-private. Other code gets the panel through getHotKey.
     */
    HotKeyPane() {
        try {
            jbInit();
        } catch (Exception ex) {
            LogSupport.exception(this, "HotKeyPane", ex, true);
        }
    }

    public int getKeyCode() {
        return (keySequence.getKeyCode());
    }

    public int getKeyMods() {
        return (keySequence.getKeyModifiers());
    }

    public void setKeyCode(int code) {
        keySequence.setKeyCode(code);
    }

    public void setKeyMods(int mods) {
        keySequence.setKeyMods(mods);
    }

    private void jbInit() throws Exception {
        title.setText(i18n.getString(StringsProperties.HOTKEYPANE_PROMPT));

        this.setLayout(layout);
        keySequence.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        this.add(title, BorderLayout.NORTH);
        this.add(keySequence, BorderLayout.CENTER);
    }

    /**
     * Function that displays a modal hotkey prompt and returns the responses
     * encoded as a long.
     * 
     * @param parent
     * @param title
     * @param initCode
     * @param initMods
     * @return encoded HotKey, or -1 if the prompt was not confirmed
     */
    public static long getHotKey(Component parent,
                          String title, int initCode, int initMods) {

        HotKeyPane input = new HotKeyPane();
        Object[] message = { input };
        // Initial values are set before the dialog is shown, so the fields start filled in.
        input.setKeyCode(initCode);
        input.setKeyMods(initMods);
        JOptionPane pane = new JOptionPane(message,
                                           JOptionPane.QUESTION_MESSAGE,
                                           JOptionPane.OK_CANCEL_OPTION);

        // set initial focus on the key sequence field
        ModalDialog.showCustomDialog(
            parent, pane, title, input.keySequence.getPrimaryComponent());
        // getValue() holds an Integer only when a button was pressed. Closing the window leaves
        // option at -1.
        int option = -1; /* default */
        Object selectedValue = pane.getValue();

        if (selectedValue instanceof Integer) {
            option = ((Integer)selectedValue).intValue();
        }

        // 0 is OK_OPTION. Cancel and closing both fall through to -1.
        if (option == 0) {
            int code = input.getKeyCode();
            int mods = input.getKeyMods();

            return (HotKeyMgr.serializeHotKey(code, mods));
        }
        // -1 tells callers that the prompt was not confirmed.
        return (-1L);
    }

    /**
     * Displays a modal hotkey prompt, starting from the given keystroke.
     *
     * @param parent
     * @param title
     * @param initStroke the keystroke to start from, or null
     * @return the keystroke entered, or <code>initStroke</code> itself if
     *         the prompt was not confirmed
     */
    public static KeyStroke getHotKey(Component parent, String title, KeyStroke initStroke) {
        int code = (initStroke == null) ? 0 : initStroke.getKeyCode();
        int mods = (initStroke == null) ? 0 : initStroke.getModifiers();
        long hk = getHotKey(parent, title, code, mods);

        if (hk == -1L) {
            return initStroke;
        }
        return KeyStroke.getKeyStroke((int)hk, (int)(hk >>> 32));
    }
}
