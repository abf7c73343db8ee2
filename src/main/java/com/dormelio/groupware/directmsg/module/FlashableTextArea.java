package com.dormelio.groupware.directmsg.module;

import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunner;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

/**
 * <pre>
 * Text area widget for use in the chat panel that can flash its background.
 * </pre>
 */
public class FlashableTextArea extends JTextArea
{
    /**
     * Action command String that will be fired when this text area's enter keystroke has been pressed.
     */
    public static final String ENTER_CMD = "enter-action";

    /**
     * A bright color to represent when the field is flashing.
     */
    private static final Color MESSAGE_FLASH_COLOUR = Color.YELLOW;

    /**
     * Support for adding special key sticks for messages fields
     */
    private Keymap messageMap;

    /**
     * Runner to flash the background colour of the message field
     */
    private Runnable flashMessageBkg = initFlashMsgBackground();

    /**
     * The background color to be restored on the field when it is not flashing.
     */
    private Color messageBkg;

    /**
     * JTextArea's constructor calls updateUI before this field and messageMap are assigned, so
     * updateUI must cope with both being null.
     */
    private SwingRunner swingRunner;


    /**
     * Basic widget constructor.
     */
    @Inject
    public FlashableTextArea(final SwingRunner swingRunner) {
        this.swingRunner = swingRunner;
    }

    // inherit javadoc

    public void updateUI() {
        super.updateUI();

        // Permit enter to trigger the enter-action
        Keymap kmap = JTextComponent.addKeymap(null, getKeymap());
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

        kmap.addActionForKeyStroke(enter, new TextAction(ENTER_CMD) {
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed(ENTER_CMD);
            }
        });

        // Goes through the override below, so a keymap from addEnterAction replaces this one.
        setKeymap(kmap);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }


    /**
     * A non-null map is replaced by messageMap once addEnterAction has run, so look-and-feel
     * changes keep that binding. Null still passes through.
     */
    public void setKeymap(Keymap map) {
        // If the message map is non-null, assert
        // it in place of any non-null keymap the
        // caller sets.  This allows addEnterAction
        // to be called before updateUI.

        if (map != null && messageMap != null) {
            map = messageMap;
        }

        super.setKeymap(map);
    }


    /**
     * Add a keyboard stick to the message component such that when the Enter key is pressed, the specified action
     * is taken.
     *
     * @param action A keyboard stick which should be assigned to the ENTER keystroke
     */
    public void addEnterAction(TextAction action) {
        // Its parent is whatever keymap is installed at this moment.
        messageMap = JTextComponent.addKeymap(null, getKeymap());

        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        messageMap.addActionForKeyStroke(enter, action);
        super.setKeymap(messageMap);
    }


// ================================================================================================
// message field flashing

    /**
     * Allow a thread other than the Swing thread to request that the message field flash once.
     */
    public void requestFlash() {
        // May be called from any thread; the flash itself runs on the Swing thread.
        swingRunner.invokeLater(flashMessageBkg);
    }


    /**
     * Flash the message field. This method must be invoked in the Swing thread.
     */
    public void flash() {
        Color curBkg = getBackground();

        // Identity check. The pre-flash colour is only saved when not already flashing, so
        // overlapping flashes never record yellow as the normal colour.
        if (curBkg != MESSAGE_FLASH_COLOUR) {
            messageBkg = curBkg;
        }

        setBackground(MESSAGE_FLASH_COLOUR);
    }


    /**
     * Revert the flashing message field back to normal. This method must be invoked in the Swing thread.
     */
    public void resetBackground() {
        Color curBkg = getBackground();

        // Restores only if still yellow, so a colour set during the flash is kept.
        if (curBkg == MESSAGE_FLASH_COLOUR) {
            setBackground(messageBkg);
        }
    }


    /**
     * Create the runner object to flash the message field's background.
     *
     * @return a runner that will flash the message field's background
     */
    private Runnable initFlashMsgBackground() {
        /**
         * Restores the background color to the message field upon completion of the blinking.
         */
        final Runnable resetBackground = new Runnable() {
            public void run() {
                resetBackground();
            }
        };

        /**
         * Set the field to be a particular background colour, and schedule another job to restore
         * the default background.
         */
        return new Runnable() {
            public void run() {
                flash();

                // Each flash schedules its own reset 250 ms later.
                LightweightTimer clearTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, resetBackground);
                clearTimer.scheduleIn(250);
            }
        };
    }


    // ================================================================================================
    // action listener stuff only relating to the Enter key action

    /**
     * Add an <code>ActionListener</code>. The listener will receive
     * an action event when Enter keystroke is triggered.
     *
     * @param l the listener to add
     */
    public void addActionListener(ActionListener l) {
        // Stored in the inherited listenerList; fireActionPerformed is called from the Enter
        // action.
        listenerList.add(ActionListener.class, l);
    }


    /**
     * Removes an <code>ActionListener</code>.
     *
     * @param l the listener to remove
     */
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }


    /**
     * Perform the broadcast for any Enter keystrokes.
     */
    private void fireActionPerformed(String cmd) {
        ActionEvent e = null;
        Object[] listeners = listenerList.getListenerList();

        // The list holds class/listener pairs. Walking from the end notifies the most recently
        // added first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                // Created lazily, so no event is built without listeners, and one event is shared
                // by all of them.
                if (e == null) {
                    e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd, System.currentTimeMillis(), 0);
                }

                ((ActionListener)listeners[i + 1]).actionPerformed(e);
            }
        }
    }
}
