/*
 * Builds a Swing panel that lists the Core Audio input devices, with a use-default checkbox, and
 * applies the choice to a CoreAudioUnit. The constructor lists the devices and preselects the
 * unit's current one. It also wires listeners that keep the checkbox, the list selection and the
 * caller's OK button in step: picking a device clears the checkbox, checking the box clears the
 * list, and OK is enabled only while one of them holds a choice. While the panel is showing, a
 * timer lists the devices again every two seconds and rebuilds the list, keeping the selection and
 * holding back the caller's change callback meanwhile. apply() passes the choice to the unit, with
 * null meaning the system default, and reports a failure in a dialog.
 */
package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.swing.CList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A panel provides an audio control interface for setting the audio device
 * used for capturing user input.
 *
 */
public class AudioInputSelectionPanel extends JPanel
{
	/**
	 * A mouse release that carries any of these modifier bits is ignored by the double-click
	 * handler.
	 */
	static final int MOD_KEYS_MASK = KeyEvent.SHIFT_MASK |
		KeyEvent.ALT_MASK | KeyEvent.META_MASK | KeyEvent.CTRL_MASK;

	private static I18n i18n = I18n.create(AudioInputSelectionPanel.class);

	private CoreAudioDevice[]  choices = null;
	private JList              list = null;
	private CellRenderer       renderer = null;
	private JScrollPane        scrollPane = null;
	private JCheckBox          useDefaultBtn = null;
	private JButton            okBtn = null;
	private ActionListener     okBtnListener = null;
	private LightweightTimer   refreshTimer = null;
	/**
	 * Raised by updateDeviceList while it rebuilds the list, so that selection changes made by the
	 * code are not reported to the caller's listener.
	 */
	private boolean            supressDuringRefresh = false;
	/**
	 * Each icon is null if loading failed, and the renderer then shows that device type without an
	 * icon.
	 */
	private Icon firewireIcon = checkAndLoadIcon(
		"AudioInputSelectionPanel.firewireIcon");
	private Icon usbIcon = checkAndLoadIcon(
		"AudioInputSelectionPanel.USBIcon");
	private Icon wirelessIcon = checkAndLoadIcon(
		"AudioInputSelectionPanel.bluetoothIcon");
	
	/**
	 * The unit's device is read once in the constructor and written only by apply().
	 */
	private CoreAudioUnit inUnit;
	
	/**
	 * Catches any Throwable, so a missing or broken icon resource is logged and yields null
	 * instead of aborting construction of the panel.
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
			LogSupport.message(AudioInputSelectionPanel.class, 
				"checkAndLoadIcon", "Error loading " + key +
				": " + Debug.getStackTrace(t));
			result = null;
		}
		return result;
	}

	/**
	 * Creates a new AudioInputSelectionPanel instance.
	 * 
	 * @param audioUnit
	 *            Core Audio unit being configured.
	 * @param  parentBtn  the parent button, OK button for the setup panel.
	 *                    The caller must supply this button so that the audio
	 *                    selection panel can enable/disable the OK button based
	 *                    on the validity of the selection.
	 * @param selectionAL
	 *            ActionListener that is passed an event whenever the user
	 *            selection changes.
	 */
	public AudioInputSelectionPanel(CoreAudioUnit audioUnit, JButton parentBtn,
		ActionListener selectionAL)
	{
		okBtn = parentBtn;
		inUnit = audioUnit;
		CoreAudioDevice curDev = audioUnit.getDevice();
		// The array is kept in choices so that updateDeviceList can compare later device lists
		// against it.
		choices = CoreAudioDevice.enumerateInputDevices();
		list = new CList(choices);
		scrollPane = new JScrollPane(list, 
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		useDefaultBtn = new JCheckBox(i18n.getString(
			StringsProperties.AUDIOINPUTSELECTIONPANEL_USEDEFAULTBTNNAME));
		// A null current device means the unit uses the system default, so the checkbox starts
		// checked.
		useDefaultBtn.setSelected(curDev == null);
		// The height fits at least one 18-pixel row per device, plus 5 pixels. For example, with 8
		// visible rows and 3 devices it is max(8,3)*18+5 = 149 pixels.
		int nRows = Math.max(list.getVisibleRowCount(), choices.length);
		scrollPane.setPreferredSize(new Dimension(275, nRows
			* 18 + 5));

		renderer = new CellRenderer();
		list.setCellRenderer(renderer);
		Runnable refresher = new Runnable()
		{
			public void run()
			{
				updateDeviceList();
			}
		};
		// Created idle; only shownHandler schedules it, once the panel becomes visible.
		refreshTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
			refresher);

		/*
		 * Select the current input device.
		 */
		list.clearSelection();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// selectDevice matches by device ID, so nothing is selected when curDev is null or is no
		// longer present.
		selectDevice(curDev);
		// OK is valid with either the default checkbox or a concrete list selection.
		okBtn.setEnabled(useDefaultBtn.isSelected() || list.getSelectedIndex() >= 0);
		list.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lev)
			{
				if (list.getSelectedIndex() >= 0)
				{
					useDefaultBtn.setSelected(false);
					okBtn.setEnabled(true);
				}
				else
				{
					// With no list selection, OK stays usable only if the default checkbox is
					// checked.
					okBtn.setEnabled(useDefaultBtn.isSelected());
				}
				if (!supressDuringRefresh)
				{
					// The caller's listener receives a null event and must not read it.
					selectionAL.actionPerformed(null);
				}
			}
		});
		useDefaultBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent aev)
			{
				if (useDefaultBtn.isSelected())
				{
					// Clearing the list fires the selection listener, which then leaves OK enabled
					// because the checkbox is checked.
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
						// When the box is unchecked with nothing selected, the system default
						// input device is preselected. If that device is not in the list, OK stays
						// disabled.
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
			}
		};

		/*
		 * Refresh the device list periodically while the panel is showing.
		 */
		addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent he)
			{
				long flags = he.getChangeFlags();
				// Only changes in showing state start or stop the refresh; other hierarchy events
				// are ignored.
				if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0)
				{
					if (isShowing())
					{
						AudioInputSelectionPanel.this.shownHandler();
					}
					else
					{
						AudioInputSelectionPanel.this.hiddenHandler();
					}
				}
			}
		});
		
		list.addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent mev)
			{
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
				// A plain double-click on a selected device acts as a click on the caller's OK
				// button.
				if (mev.getClickCount() == 2)
				{
					AudioInputSelectionPanel.this.okBtn.doClick();
				}
			}
		});
		
		/*
		* Assemble the content pane.
		*/
		String msgText = i18n.getString(
			StringsProperties.MACOSXAUDIOSUPPORT_INPUTSELECTMESSAGE);
		MultilineLabel message = new MultilineLabel(msgText);
		message.setOpaque(true);
		message.setLineWrap(false);

		setLayout(new GridBagLayout());
		add(message, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(4, 10,
				4, 10), 0, 0));
		add(scrollPane, new GridBagConstraints(0, 1, 3, 1, 0.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
				0, 0, 0), 0, 0));
		add(useDefaultBtn, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0,
			GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0));
	}

	
	/**
	 * Set the selected device on the audio unit, reporting a failure to the
	 * user.
	 */
	public void apply()
	{
    	// Null here means the default checkbox is checked, or that no device is selected.
    	CoreAudioDevice dev = getSelectedDevice();
		try
		{
			inUnit.setDevice(dev);
		}
		catch (Throwable t)
		{
			// An empty string fills the message when the default device was requested.
			String devInfo = dev == null ? "" : dev.toString();
			String msg = i18n.getString(
				StringsProperties.AUDIOINPUTSELECTIONPANEL_SELECTFAILEDMSG,
				new Object[]
				{ devInfo });
			String title = i18n
				.getString(StringsProperties.AUDIOINPUTSELECTIONPANEL_SELECTFAILEDTITLE);
			LogSupport.message(this, "actionPerformed", msg + "\n" + t);
			ModalDialog.showMessageDialogAsync(-1, this, msg, title,
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void shownHandler()
	{
		// Polls every 2000 ms only while the panel is showing; hiddenHandler cancels the timer, so
		// a hidden panel does no device listing.
		refreshTimer.scheduleEvery(2000L);
	}

	private void hiddenHandler()
	{
		refreshTimer.cancel();
	}

	/**
	 * Update the list the input devices. The current device selection is
	 * preserved.
	 */
	private void updateDeviceList()
	{
		CoreAudioDevice[] curChoices = CoreAudioDevice.enumerateInputDevices();
		// Arrays.equals compares the elements pairwise with equals, so the list is rebuilt only
		// when the device set or its order has changed.
		if (!Arrays.equals(choices, curChoices))
		{
			// The selection is captured before setListData replaces the list model and is restored
			// by device ID afterwards. If that device has gone, the list ends up unselected.
			CoreAudioDevice curDev = (CoreAudioDevice) list.getSelectedValue();
			supressDuringRefresh = true;
			choices = curChoices;
			list.clearSelection();
			list.setListData(choices);
			selectDevice(curDev);
			// Lowered only after the selection is restored, so only changes made by the user reach
			// the caller's listener.
			supressDuringRefresh = false;
		}
	}

	/**
	 * Select the specified input device.
	 * 
	 * @param dev the input device to select.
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
			// Matching on device ID lets a device object from an earlier listing still find its
			// entry in a newer one.
			if (choices[ix] != null
				&& choices[ix].getDeviceID() == dev.getDeviceID())
			{
				// Passing true scrolls the list so that the matched entry is visible.
				list.setSelectedValue(choices[ix], true);
				break;
			}
		}
	}

	/**
	 * Get the currently selected device.
	 * 
	 * @return the currently selected device or <code>null</code> if no device
	 *         is selected. A <code>null</code> device indicates that the
	 *         system default device is selected.
	 */
	private CoreAudioDevice getSelectedDevice()
	{
		// A checked default box takes precedence over any list selection.
		if (useDefaultBtn.isSelected())
		{
			return null;
		}
		return (CoreAudioDevice) list.getSelectedValue();
	}

	/**
	 * Invoke the Sound Preferences with the Inputs tab selected.
	 */
	private static void revealSoundInputPrefs()
	{
		String asTell = "tell application \"System Preferences\" to ";
		// Slot 2 is filled below with the script that shows the sound pane; the last -e script
		// brings System Preferences to the front.
		String[] command = new String[] {
			"osascript", "-e", null, "-e", asTell + "activate"};
		// The version check chooses between revealing the input anchor of the sound pane and
		// simply opening that pane.
		if (Platform.checkOSVersion(202, "10.4+"))
		{
			command[2] = asTell +
				"tell pane id \"com.apple.preference.sound\" to reveal anchor \"input\"";
		}
		else
		{
			command[2] = asTell +
				"set current pane to pane id \"com.apple.preference.sound\"";
		}
		try
		{
			ProcessUtils.exec(command);
		}
		catch (Throwable ignored)
		{
			// Failures are printed and never passed to the caller.
			ignored.printStackTrace();
		}
	}

	class CellRenderer extends DefaultListCellRenderer
	{
		/**
		 * Render a device entry with an icon for its transport type.
		 * 
		 */
		public Component getListCellRendererComponent(JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
		{
			Component result = super.getListCellRendererComponent(list, value,
				index, isSelected, cellHasFocus);
			if (result instanceof JLabel && value instanceof CoreAudioDevice)
			{
				JLabel label = (JLabel) result;
				CoreAudioDevice dev = (CoreAudioDevice) value;
				// LEADING puts the text before the icon, so the transport icon follows the device
				// name.
				label.setHorizontalTextPosition(SwingConstants.LEADING);
				switch (dev.getDeviceType())
				{
					case 3: // USB
						label.setIcon(usbIcon);
						break;
					case 4: // FireWire
						label.setIcon(firewireIcon);
						break;
					case 5: // Bluetooth
						label.setIcon(wirelessIcon);
						break;
					// Devices of any other type get no icon.
					default:
						label.setIcon(null);
						break;
				}
			}
			return result;
		}
	}
}
