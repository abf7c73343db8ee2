/*
 * Shows a modal-style dialog where the user picks a Core Audio input device or ticks a checkbox to
 * use the system default, and then reports the outcome to the caller. The list is enumerated once
 * in the constructor, with the current device preselected by ID. The list and the checkbox stay
 * mutually exclusive and together decide whether OK is enabled. After the dialog closes, the
 * caller reads getSelectedDevice and isDefaultDeviceSelected, and both of these honour
 * wasCanceled.
 */
package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.gui.swing.CList;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProcessUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AudioSelectDialog extends EasyDialog
{
    /**
     * Modifier keys that make the list ignore a double-click instead of closing the dialog.
     */
    static final int MOD_KEYS_MASK = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK
                                             | InputEvent.META_MASK | InputEvent.ALT_MASK;

    private static I18n i18n = new I18n(AudioSelectDialog.class);

    /**
     * Enumerated once in the constructor and not refreshed while the dialog is open.
     */
    private CoreAudioDevice[] choices = null;
    JList list = null;
    private CellRenderer renderer = null;
    private JScrollPane scrollPane = null;
    private JCheckBox useDefaultBtn = null;
    /**
     * Created by makeButton and registered as the action button; the listeners here only toggle
     * its enabled state.
     */
    private JButton okBtn = null;

    /**
     * Logs and returns null if the icon cannot be loaded, so rows simply show no image.
     */
    private static Icon checkAndLoadIcon(String key)
    {
        Icon result = null;

        try
        {
            result = i18n.getIcon(key);
        }
        catch (Throwable t)
        {
            Debug.message(AudioSelectDialog.class,
                            "checkAndLoadIcon",
                            "Error loading " + key + ": " +
                            Debug.getStackTrace(t));
            result = null;
        }

        return result;
    }

    /**
     * Per-instance icons, loaded before the constructor body runs; a null value renders as no
     * icon.
     */
    private Icon firewireIcon = checkAndLoadIcon("AudioSelectDialog.firewireIcon");
    private Icon usbIcon = checkAndLoadIcon("AudioSelectDialog.USBIcon");
    private Icon wirelessIcon = checkAndLoadIcon("AudioSelectDialog.bluetoothIcon");

    //---------------------
    // PUBLIC METHODS
    //---------------------

    public AudioSelectDialog(Component parent, CoreAudioDevice curDev)
    {
        super(parent, i18n.getString("AudioSelectDialog.title"));
        choices = CoreAudioDevice.enumerateInputDevices();
        list = new CList(choices);
        scrollPane = new JScrollPane(list,
                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        useDefaultBtn = new JCheckBox(
                        i18n.getString("AudioSelectDialog.useDefaultBtnName"));
        // A null current device stands for the default, so the box starts ticked.
        useDefaultBtn.setSelected(curDev == null);
        okBtn = makeButton(1);

        // Make the scroll pane tall enough to show all of the options.
        int nRows = Math.max(list.getVisibleRowCount(), choices.length);
        // Allows 18 pixels per row plus 5. For example, a visible row count of 8 with 10 devices
        // gives 10 rows and a height of 185.
        scrollPane.setPreferredSize(new Dimension(275, nRows*18+5));
        if (Platform.getLAF() == 502)
        {
            scrollPane.setBackground(null);
            Border b = BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    scrollPane.getBorder());
            scrollPane.setBorder(b);
        }

        renderer = new CellRenderer(this);
        list.setCellRenderer(renderer);

        list.clearSelection();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Highlights the caller's device if it is listed; OK then needs either that selection or
        // the ticked default box.
        selectDevice(curDev);
        okBtn.setEnabled(useDefaultBtn.isSelected() || (list.getSelectedIndex() >= 0));

        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent lev)
            {
                // Choosing a row unticks the default box without running its ActionListener, since
                // setSelected sends no ActionEvent; a cleared selection leaves OK enabled only
                // when the box is ticked.
                if (list.getSelectedIndex() >= 0)
                {
                    useDefaultBtn.setSelected(false);
                    okBtn.setEnabled(true);
                }
                else
                {
                    okBtn.setEnabled(useDefaultBtn.isSelected());
                }
            }
        });

        useDefaultBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent aev)
            {
                if (useDefaultBtn.isSelected())
                {
                    // Clearing fires valueChanged, whose else branch keeps OK enabled because the
                    // box is ticked.
                    if (list.getSelectedIndex() >= 0)
                    {
                        list.clearSelection();
                    }

                    okBtn.setEnabled(true);
                }
                else
                {
                    if (list.getSelectedIndex() < 0)
                    {
                        // Falls back to the system default device, found by ID; if it is not
                        // listed, OK stays disabled.
                        selectDevice(CoreAudioDevice.getDefaultInputDevice());
                    }

                    okBtn.setEnabled(list.getSelectedIndex() >= 0);
                }
            }
        });

        list.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent mev)
            {
                // Only an unconsumed double-click without modifier keys, made while a row is
                // selected, closes the dialog. It closes through dispose rather than the OK
                // button, and the selection check keeps it from closing with nothing chosen.
                if (mev.isConsumed())
                {
                    return;
                }

                if ((mev.getModifiers() & MOD_KEYS_MASK) != 0)
                {
                    return;
                }

                if (list.getSelectedIndex() < 0)
                {
                    return;
                }

                // Exactly two clicks are required; further clicks in the same burst are ignored.
                if (mev.getClickCount() == 2)
                {
                    dispose();
                }
            }
        });

        // The list and checkbox form the content. OK is added as the action button, a second
        // button from makeButton(0) becomes cancel, and keyboard focus starts in the list.
        JPanel mainPane = new JPanel(new BorderLayout());
        mainPane.add(scrollPane, BorderLayout.CENTER);
        mainPane.add(useDefaultBtn, BorderLayout.SOUTH);
        setContent(mainPane);
        addActionButton(okBtn, true);
        addCancelButton(makeButton(0));
        setInitialFocus(list);
    }

    //----------------------
    // OTHER METHODS
    //----------------------

    private void selectDevice(CoreAudioDevice dev)
    {
        // Looks up dev by device ID rather than identity, so the default-device instance still
        // matches its list entry. Null choices, a null dev or no match leave the selection
        // unchanged; the first match is selected and scrolled into view.
        if (choices == null)
        {
            return;
        }

        if (dev == null)
        {
            return;
        }

        for (int ix = 0; ix < choices.length; ix++)
        {
            if (choices[ix] != null &&
                        choices[ix].getDeviceID() == dev.getDeviceID())
            {
                list.setSelectedValue(choices[ix], true);
                break;
            }
        }
    }

    /**
     * Returns null for a cancelled dialog, for the default choice or when nothing is selected;
     * isDefaultDeviceSelected tells the default case apart.
     */
    public CoreAudioDevice getSelectedDevice()
    {
        if (wasCanceled())
        {
            return null;
        }

        if (useDefaultBtn.isSelected())
        {
            return null;
        }

        return (CoreAudioDevice) list.getSelectedValue();
    }

    public boolean isDefaultDeviceSelected()
    {
        // False after a cancel, even if the box was ticked.
        return !wasCanceled() && useDefaultBtn.isSelected();
    }

    private static void revealSoundInputPrefs()
    {
        final String asTell = "tell application \"System Preferences\" to ";
        /* Example command:
         * osascript -e 'tell application "System Preferences"
         * to tell pane id "com.apple.preference.sound" to reveal anchor "input"'
         * -e 'tell application "System Preferences" to activate'
         */
        String[] command = new String[] { "osascript", "-e" , null, "-e", asTell + "activate" };
        if (Platform.checkOSVersion(202, "10.4+"))
        {
            command[2] = asTell + "tell pane id \"com.apple.preference.sound\" to reveal anchor \"input\"";
        }
        else
        {
            command[2] = asTell + "set current pane to pane id \"com.apple.preference.sound\"";
        }

        try
        {
            ProcessUtils.ignoreProcessOutput(Runtime.getRuntime().exec(command));
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    //----------------------
    // PRIVATE CLASSES
    //----------------------

    static class CellRenderer extends DefaultListCellRenderer
    {
        /**
         * Owning dialog, read only for its icons.
         */
        private final AudioSelectDialog panel;

        CellRenderer(AudioSelectDialog panel)
        {
            this.panel = panel;
        }

        @Override
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // The superclass reuses one label for every row, so the icon must be set on each call.
            Component result = super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);

            if (result instanceof JLabel && value instanceof CoreAudioDevice)
            {
                JLabel label = (JLabel) result;
                CoreAudioDevice dev = (CoreAudioDevice) value;
                label.setHorizontalTextPosition(SwingConstants.LEADING);

                // Device types 3, 4 and 5 get the USB, FireWire and wireless icons respectively,
                // with the text placed before the icon.
                switch(dev.getDeviceType())
                {
                    case 3:
                        label.setIcon(panel.usbIcon);
                        break;

                    case 4:
                        label.setIcon(panel.firewireIcon);
                        break;

                    case 5:
                        label.setIcon(panel.wirelessIcon);
                        break;

                    default:
                        // Required because the reused label still holds the icon of the previously
                        // rendered row.
                        label.setIcon(null);
                        break;
                }
            }

            return result;
        }

    }
}

// END OF AudioSelectDialog.java
