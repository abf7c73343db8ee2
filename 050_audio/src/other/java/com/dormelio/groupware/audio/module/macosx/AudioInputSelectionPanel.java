/*
 * Builds a Swing panel that lets the user pick the Core Audio input device for a given unit, or
 * tick a checkbox to use the system default instead. The device list comes from
 * CoreAudioDevice.enumerateInputDevices and is re-read every two seconds while the panel is
 * showing, and each refresh keeps the selection by matching device IDs. The list and the checkbox
 * are kept mutually exclusive, and together they decide whether the caller's OK button is enabled.
 * The OK handler, which applies the choice to the unit through setDevice, is attached while the
 * panel is showing and removed when it is hidden.
 */
package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.gui.swing.CList;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ProcessUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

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

public class AudioInputSelectionPanel extends JPanel
{
    /**
     * Any of Shift, Ctrl, Meta or Alt; the mouse listener ignores a double-click made with one of
     * these held instead of treating it as confirmation.
     */
    static final int MOD_KEYS_MASK = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK
                                             | InputEvent.META_MASK | InputEvent.ALT_MASK;

    /**
     * Static, so it is ready before the instance icon fields below call checkAndLoadIcon; it
     * supplies labels, messages and row icons.
     */
    private static I18n i18n = new I18n(AudioInputSelectionPanel.class);

    /**
     * Current snapshot of input devices shown in the list; updateDeviceList replaces it wholesale
     * when a fresh enumeration differs.
     */
    private CoreAudioDevice[] choices = null;
    JList list = null;
    private CellRenderer renderer = null;
    private JScrollPane scrollPane = null;
    private JCheckBox useDefaultBtn = null;
    /**
     * Supplied by the caller and shared with it; the panel toggles its enabled state, clicks it on
     * a double-click, and adds or removes okBtnListener on it.
     */
    JButton okBtn = null;
    /**
     * Registered on okBtn only between shownHandler and hiddenHandler, so a hidden panel does not
     * react to the button.
     */
    private ActionListener okBtnListener = null;

    /**
     * Polls for added or removed devices; shownHandler starts it and hiddenHandler cancels it.
     */
    private LightweightTimer refreshTimer = null;

    /**
     * Catches any Throwable, logs it and returns null, so a missing icon only leaves rows without
     * an image instead of breaking construction.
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
            Debug.message(AudioInputSelectionPanel.class,
                            "checkAndLoadIcon",
                            "Error loading " + key + ": " +
                            Debug.getStackTrace(t));
            result = null;
        }

        return result;
    }

    /**
     * Instance initialisers run before the constructor body; any of these may be null, and the
     * renderer then sets no icon.
     */
    private Icon firewireIcon = checkAndLoadIcon("AudioInputSelectionPanel.firewireIcon");
    private Icon usbIcon = checkAndLoadIcon("AudioInputSelectionPanel.USBIcon");
    private Icon wirelessIcon = checkAndLoadIcon("AudioInputSelectionPanel.bluetoothIcon");

    //---------------------
    // PUBLIC METHODS
    //---------------------

    public AudioInputSelectionPanel(final CoreAudioUnit inUnit, JButton parentBtn)
    {
        this.okBtn = parentBtn;
        CoreAudioDevice curDev = inUnit.getDevice();
        choices = CoreAudioDevice.enumerateInputDevices();
        list = new CList(choices);
        scrollPane = new JScrollPane(list,
                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        useDefaultBtn = new JCheckBox(
                        i18n.getString("AudioInputSelectionPanel.useDefaultBtnName"));
        // A null current device means the unit is on the system default, so the box starts ticked;
        // getSelectedDevice maps a ticked box back to null.
        useDefaultBtn.setSelected(curDev == null);

        // Make the scroll pane tall enough to show all of the options.
        int nRows = Math.max(list.getVisibleRowCount(), choices.length);
        // Each row is budgeted 18 pixels, plus 5 for the border. For example, a visible row count
        // of 8 with 3 devices gives max(8,3)=8 rows and a height of 149, while 12 devices give
        // 221.
        scrollPane.setPreferredSize(new Dimension(275, nRows*18+5));
        // Only for the look and feel this code identifies, the background is cleared and a 2-pixel
        // empty margin is wrapped around the existing border.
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

        Runnable refresher = new Runnable()
        {
            public void run()
            {
                updateDeviceList();
            }
        };
        // Only built here; it is not scheduled until shownHandler runs.
        refreshTimer = new LightweightTimer((byte) 2,
                refresher);
        // Selection starts cleared and single-select, then selectDevice highlights the unit's
        // current device; a null or unlisted device leaves nothing selected.
        list.clearSelection();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectDevice(curDev);
        // OK is usable only when there is something to apply: either the default box is ticked or
        // a listed device is selected.
        okBtn.setEnabled(useDefaultBtn.isSelected() || (list.getSelectedIndex() >= 0));

        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent lev)
            {
                // Picking a row unticks the default box, and setSelected fires no ActionEvent, so
                // the checkbox listener does not run in response. A cleared selection leaves OK
                // enabled only if the box is ticked; this also covers the clearSelection calls
                // made by the checkbox handler and by updateDeviceList.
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
                    if (list.getSelectedIndex() >= 0)
                    {
                        // Clearing fires valueChanged, which takes its else branch and keeps OK
                        // enabled because the box is already ticked.
                        list.clearSelection();
                    }

                    okBtn.setEnabled(true);
                }
                else
                {
                    // Unticking with no row selected falls back to the system default input
                    // device, matched by ID. If that device is not listed, nothing is selected and
                    // OK stays disabled.
                    if (list.getSelectedIndex() < 0)
                    {
                        selectDevice(CoreAudioDevice.getDefaultInputDevice());
                    }

                    okBtn.setEnabled(list.getSelectedIndex() >= 0);
                }
            }
        });

        okBtnListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Null here stands for the default device choice.
                CoreAudioDevice dev = getSelectedDevice();

                try
                {
                    inUnit.setDevice(dev);
                }
                catch (Throwable t)
                {
                    // On failure, the device's text (or an empty string for the default choice)
                    // goes into a localised message that is logged and shown asynchronously with
                    // this panel as parent.
                    String devInfo = (dev == null)
                            ? ""
                            : dev.toString();
                    String msg = i18n.getString(
                                "AudioInputSelectionPanel.selectFailedMsg",
                                devInfo);
                    String title = i18n.getString(
                                "AudioInputSelectionPanel.selectFailedTitle");
                    Debug.message(this,
                                "actionPerformed",
                                msg + "\n" + t);
                    ModalDialog.showMessageDialogAsync(
                                -1,
                                AudioInputSelectionPanel.this,
                                msg, title,
                                0);
                }
            }
        };

        addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent he)
            {
                long flags = he.getChangeFlags();

                // Reacts only to changes in showing state, so the listener and the timer are added
                // once per show and removed once per hide.
                if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0)
                {
                    if (isShowing())
                    {
                        shownHandler();
                    }
                    else
                    {
                        hiddenHandler();
                    }
                }
            }
        });

        list.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent mev)
            {
                // Consumed events, clicks made with modifier keys and releases with no selected
                // row are ignored, so only a plain double-click on a chosen device acts like OK.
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

                // The count must be exactly two, so a third click in the same burst does not press
                // OK again.
                if (mev.getClickCount() == 2)
                {
                    okBtn.doClick();
                }
            }
        });

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        add(useDefaultBtn, BorderLayout.SOUTH);
    }

    //----------------------
    // PRIVATE METHODS
    //----------------------

    private void shownHandler()
    {
        // Pairs with hiddenHandler; the timer then runs updateDeviceList every 2000 milliseconds.
        okBtn.addActionListener(okBtnListener);
        refreshTimer.scheduleEvery(1000*2L);
    }

    private void hiddenHandler()
    {
        // Undoes shownHandler, stopping the polling and detaching the OK handler.
        refreshTimer.cancel();
        okBtn.removeActionListener(okBtnListener);
    }

    private void updateDeviceList()
    {
        CoreAudioDevice[] curChoices = CoreAudioDevice.enumerateInputDevices();

        // Arrays.equals compares element by element with equals, so an unchanged device set in the
        // same order leaves the list and its selection untouched; a reordering counts as a change.
        if (Arrays.equals(choices, curChoices))
        {
            return;
        }

        // The old selection is captured before the data is swapped and then restored by device ID
        // from the new snapshot. If that device was removed, nothing ends up selected and OK
        // follows the checkbox through valueChanged.
        CoreAudioDevice curDev = (CoreAudioDevice) list.getSelectedValue();
        choices = curChoices;
        list.clearSelection();
        list.setListData(choices);
        selectDevice(curDev);
    }

    /**
     * Matches by device ID rather than identity, so instances from a new enumeration or from
     * getDefaultInputDevice still match. Null choices, a null dev or no match change nothing; the
     * first match is selected and scrolled into view.
     */
    private void selectDevice(CoreAudioDevice dev)
    {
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
     * Null when the default box is ticked; otherwise the highlighted device, which is also null
     * when no row is selected.
     */
    private CoreAudioDevice getSelectedDevice()
    {
        if (useDefaultBtn.isSelected())
        {
            return null;
        }

        return (CoreAudioDevice) list.getSelectedValue();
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
         * Back-reference to the owning panel, used only to read its three icons.
         */
        private final AudioInputSelectionPanel panel;

        CellRenderer(AudioInputSelectionPanel panel)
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
            // The superclass reuses one label for every row, so each call must set the icon
            // explicitly.
            Component result = super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);

            if (result instanceof JLabel && value instanceof CoreAudioDevice)
            {
                JLabel label = (JLabel) result;
                CoreAudioDevice dev = (CoreAudioDevice) value;
                // Puts the text on the leading side, so the icon follows the device name.
                label.setHorizontalTextPosition(SwingConstants.LEADING);

                // Device types 3, 4 and 5 get the USB, FireWire and wireless icons respectively.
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
                        // Clearing is needed because the reused label still carries the icon of
                        // the row rendered before.
                        label.setIcon(null);
                        break;
                }
            }

            return result;
        }

    }
}

// END OF AudioInputSelectionPanel.java
