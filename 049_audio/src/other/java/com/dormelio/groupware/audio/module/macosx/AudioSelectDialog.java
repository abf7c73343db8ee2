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
import java.awt.event.KeyEvent;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for performing audio device selection on Mac OS X.  The current selection is always
 * highlighted.
 */
public class AudioSelectDialog extends EasyDialog
{

    /** Mask for extracting only the modifier keys (SHIFT, CTRL, META, ALT) from an input event.
     */
    static final int	MOD_KEYS_MASK =	KeyEvent.SHIFT_MASK |
                                                                        KeyEvent.CTRL_MASK |
                                                                        KeyEvent.META_MASK |
                                                                        KeyEvent.ALT_MASK;
    /** The i18n object */
    private static I18n	i18n =	new I18n(AudioSelectDialog.class);


    /** Array of audio device choices */
    private CoreAudioDevice[]	choices =	null;

    /** List (CList) of audio input devices */
    private JList	list =	null;

    /** Cell renderer adding device-type icons */
    private CellRenderer	renderer =	null;

    /** The {@link JScrollPane} holding the list.
     */
    private JScrollPane	scrollPane =	null;

    /** A check box to say to use to use the default device. */
    private JCheckBox	useDefaultBtn =	null;

    /** The dialog's OK button.
     */
    private JButton		okBtn =			null;

    /** Icons (may be null if an icon can't be found)
     */
    private Icon		firewireIcon =	checkAndLoadIcon("AudioSelectDialog.firewireIcon");
    /**
     * Field initializers run before the constructor, so the icons are loaded before the renderer
     * exists. Any may be null, and such a cell then shows text only.
     */
    private Icon		usbIcon =		checkAndLoadIcon("AudioSelectDialog.USBIcon");
    private Icon		wirelessIcon =	checkAndLoadIcon("AudioSelectDialog.bluetoothIcon");

    /** Convenience method attempting to load an {@link Icon} from the given i18n key.  An icon
     * load failure (or lack of icon file) is not treated as an error.
     *
     * @param	key	the i18n key from which to load
     * @return	the constructed icon, or null if the icon cannot be loaded for any reason
     */
    private static Icon checkAndLoadIcon(String key)
    {
	Icon		result = null;

	try {
	    // Any Throwable is caught, so a missing icon resource cannot stop the dialog from being
	    // built.
	    result = i18n.getIcon(key);
	}
	catch (Throwable t) {
	    //  We'll assume that the lack of an icon resource file is okay
	    Debug.message(AudioSelectDialog.class, "checkAndLoadIcon",
		    "Error loading " + key + ": " + Debug.getStackTrace(t));
	    result = null;
	}

	return result;
    }

    /** Creates a fully initialized audio device selection dialog instance.
     *
     * @param	parent		the parent component
     * @param	curDev		the currently selected audio device
     */
    public AudioSelectDialog(Component parent, CoreAudioDevice curDev)
    {
	super(parent, i18n.getStringLegacy("AudioSelectDialog.title"));

	choices = CoreAudioDevice.enumerateInputDevices();
	list = new CList(choices);

	scrollPane = new JScrollPane(	list,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	useDefaultBtn =	new JCheckBox(i18n.getStringLegacy("AudioInputSelectionPanel.useDefaultBtnName"));
	// A null current device means the default is in use, so the box starts checked.
	useDefaultBtn.setSelected(curDev == null);

	okBtn = makeButton(1);

	/*
	 * Size the scroll pane to show at least all of the current
	 * input devices.
	 */
	int nRows = Math.max(list.getVisibleRowCount(), choices.length);

	// Allows 18 pixels per row plus 5. For example, 8 rows gives 149 pixels. Extra devices grow
	// the pane instead of scrolling.
	scrollPane.setPreferredSize(new Dimension(275, nRows * 18 + 5));

	if (Platform.getLAF() == 502) {
	    scrollPane.setBackground(null);
	    Border b = BorderFactory.createCompoundBorder(
		    BorderFactory.createEmptyBorder(2, 2, 2, 2),
		    scrollPane.getBorder());
	    scrollPane.setBorder(b);
	}

	renderer = new CellRenderer();
	list.setCellRenderer(renderer);
	// Selecting before the listeners are added keeps the initial selection from unchecking the
	// default box.
	list.clearSelection();
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	selectDevice(curDev);
	// If curDev is not in the list and the default is not checked, OK starts disabled.
	okBtn.setEnabled(useDefaultBtn.isSelected() ||
		(list.getSelectedIndex() >= 0));

	list.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent lev)
		{
		    if (list.getSelectedIndex() >= 0) {
			// Picking a row always overrides the default choice.
			useDefaultBtn.setSelected(false);
			okBtn.setEnabled(true);
		    }
		    else {
			okBtn.setEnabled(useDefaultBtn.isSelected());
		    }
		}
	});

	useDefaultBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent aev)
		{
		    if (useDefaultBtn.isSelected()) {
			//	Clear the manual selection so it is clear what is
			// really going to happen if the dialog is closed
			if (list.getSelectedIndex() >= 0) {
			    // Clearing fires valueChanged, which keeps OK enabled because the box is already
			    // checked.
			    list.clearSelection();
			}

			okBtn.setEnabled(true);
		    }
		    else {
			if (list.getSelectedIndex() < 0) {
			    //	Select the default device so something specific
			    // is definitely going to get used if the
			    // dialog is closed.

			    selectDevice(CoreAudioDevice.getDefaultInputDevice());
			}

			// If the default device is not listed, nothing is selected and OK stays disabled.
			okBtn.setEnabled(list.getSelectedIndex() >= 0);
		    }
		}
	});


	list.addMouseListener(new MouseAdapter() {
		@Override
		public void mouseReleased(MouseEvent mev)
		{
		    if (mev.isConsumed()) {
			return;
		    }

		    /* Bail out if any modifier keys are pressed.
		     */
		    if ((mev.getModifiers() & MOD_KEYS_MASK) != 0) {
			return;
		    }

		    /* Bail out if not on a list item.
		     */
		    if (list.getSelectedIndex() < 0) {
			return;
		    }

		    /* Double-click closes the dialog.
		     */
		    if (mev.getClickCount() == 2) {
			// Closes without going through the OK button. The result is read afterwards through
			// getSelectedDevice and isDefaultDeviceSelected.
			dispose();
		    }
		}
	});

	JPanel mainPane = new JPanel(new BorderLayout());
	mainPane.add(scrollPane, BorderLayout.CENTER);
	mainPane.add(useDefaultBtn, BorderLayout.SOUTH);
	setContent(mainPane);

	addActionButton(okBtn, true);
	addCancelButton(makeButton(0));
	setInitialFocus(list);
    }

    /** Selects the given input device in the device list.  Does nothing if the given device is
     * null, there are no choices, or the device could not be found in the list.
     *
     * @param	dev		the audio device or null if no device should be selected
     */
    private void selectDevice(CoreAudioDevice dev)
    {
	if (choices == null) {
	    return;
	}

	if (dev == null) {
	    return;
	}

	/*
	 *	 Devices are matched by their device ID.
	 */
	for (int ix = 0; ix < choices.length; ix++) {
	    // Matched by ID because curDev and the enumerated entries are separate objects. Null
	    // entries are skipped and the first match wins.
	    if (choices[ix] != null &&
		    choices[ix].getDeviceID() == dev.getDeviceID()) {

		list.setSelectedValue(choices[ix], true);
		break;
	    }
	}
    }

    /** Returns the selected audio device.
     *
     * @return	the selected audio device, or null if the dialog was canceled,
     *		the default device was requested or no device is selected
     */
    public CoreAudioDevice getSelectedDevice()
    {
	// Cancellation is checked first, so a cancelled dialog returns null even if a row or the
	// default box is selected.
	if (wasCanceled()) {
	    return null;
	}

	if (useDefaultBtn.isSelected()) {
	    return null;
	}

	return (CoreAudioDevice)list.getSelectedValue();
    }

    /** Returns an indication of whether or not the default audio device was selected.
     *
     * @return	true if the default audio device was requested, and false
     *		otherwise
     */
    public boolean isDefaultDeviceSelected()
    {
	// Needed because getSelectedDevice returns null both for the default choice and for no choice.
	// This returns false after a cancel even if the box is checked.
	return ! wasCanceled() && useDefaultBtn.isSelected();
    }

    /** Starts up System Preferences, attempting to reveal the sound input preferences.
     */
    private static void revealSoundInputPrefs()
    {
	String asTell = "tell application \"System Preferences\" to ";
	String[] command = new String[] { "osascript",
											"-e", null,
										  "-e", asTell + "activate"
					};


	if (Platform.checkOSVersion(202, "10.4+")) {
	    command[2] = asTell +
			"tell pane id \"com.apple.preference.sound\" to " +
			"reveal anchor \"input\"";
	}
	else {
	    command[2] = asTell +
		"set current pane to pane id \"com.apple.preference.sound\"";
	}

	try {
	    Runtime runtime = Runtime.getRuntime();
	    ProcessUtils.ignoreProcessOutput(runtime.exec(command));
	} catch (Throwable ignored) {
	    ignored.printStackTrace();
	}
    }

    class CellRenderer extends DefaultListCellRenderer
    {
	@Override
	public Component getListCellRendererComponent(	JList		list,
							Object		value,
							int		index,
							boolean		isSelected,
							boolean		cellHasFocus)
	{
	    Component		result =
		    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

	    if (result instanceof JLabel && value instanceof CoreAudioDevice) {
		JLabel label = (JLabel) result;
		CoreAudioDevice dev = (CoreAudioDevice) value;

		label.setHorizontalTextPosition(SwingConstants.LEADING);

		// Type 3 maps to the USB icon, 4 to FireWire and 5 to wireless. The default branch clears
		// the icon because the label is reused for every cell.
		switch (dev.getDeviceType()) {
		    case 3:
			label.setIcon(usbIcon);
			break;

		    case 4:
			label.setIcon(firewireIcon);
			break;

		    case 5:
			label.setIcon(wirelessIcon);
			break;

		    default:
			label.setIcon(null);
			break;
		}
	    }

	    return result;
	}
    }

}
