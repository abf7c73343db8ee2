package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.swing.CList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog for choosing the audio device used for capturing user input, or
 * the system default device.
 *
 */
public class AudioSelectDialog extends EasyDialog
{
	/**
	 * A release with any of these modifiers held counts as a selection gesture and never closes
	 * the dialog.
	 */
	static final int MOD_KEYS_MASK = KeyEvent.SHIFT_MASK |
		KeyEvent.ALT_MASK | KeyEvent.META_MASK | KeyEvent.CTRL_MASK;

	private static I18n i18n = I18n.create(AudioSelectDialog.class);

	private CoreAudioDevice[]  choices = null;
	private JList              list = null;
	private CellRenderer       renderer = null;
	private JScrollPane        scrollPane = null;
	private JCheckBox          useDefaultBtn = null;
	private JButton            okBtn = null;
	private Icon firewireIcon = checkAndLoadIcon(
		"AudioSelectDialog.firewireIcon");
	private Icon usbIcon = checkAndLoadIcon(
		"AudioSelectDialog.USBIcon");
	private Icon wirelessIcon = checkAndLoadIcon(
		"AudioSelectDialog.bluetoothIcon");
	
	private static Icon checkAndLoadIcon(String key)
	{
		Icon result = null;
		try
		{
			result = i18n.getIcon(key);
		}
		catch (Throwable t)
		{
			LogSupport.message(AudioSelectDialog.class, 
				"checkAndLoadIcon", "Error loading " + key +
				": " + Debug.getStackTrace(t));
			result = null;
		}
		return result;
	}

	
	/**
	 * Creates a new AudioSelectDialog instance.
	 * 
	 * @param	parent parent component of the dialog
	 * @param	curDev current input device, or <code>null</code> for the
	 *          system default device
	 */
	public AudioSelectDialog(Component parent, CoreAudioDevice curDev)
	{
		super(parent, i18n.getStringLegacy("AudioSelectDialog.title"));
		choices = CoreAudioDevice.enumerateInputDevices();
		list = new CList(choices);
		scrollPane = new JScrollPane(list, 
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		useDefaultBtn = new JCheckBox(i18n.getStringLegacy(
			"AudioInputSelectionPanel.useDefaultBtnName"));
		useDefaultBtn.setSelected(curDev == null);
		okBtn = makeButton(1);
		// The height grows with the device count and has no upper bound. For example, 8 rows give
		// 8 * 18 + 5 = 149 pixels.
		int nRows = Math.max(list.getVisibleRowCount(), choices.length);
		scrollPane.setPreferredSize(new Dimension(275, nRows
			* 18 + 5));

		renderer = new CellRenderer();
		list.setCellRenderer(renderer);

		/*
		 * Select the current input device.
		 */
		list.clearSelection();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// This runs before the selection listener is attached, so the initial selection leaves the
		// checkbox as set from curDev. A null curDev selects nothing.
		selectDevice(curDev);
		// If curDev is not listed and the default is not checked, OK starts disabled.
		okBtn.setEnabled(useDefaultBtn.isSelected() || list.getSelectedIndex() >= 0);
		list.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lev)
			{
				// A device selection and "use default" exclude each other, so picking a row
				// unchecks the box.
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
						// Clearing the selection fires valueChanged, which sees the box checked
						// and keeps OK enabled.
						list.clearSelection();
					}
					okBtn.setEnabled(true);
				}
				else
				{
					if (list.getSelectedIndex() < 0)
					{
						// Unchecking falls back to the system default input device. If that device
						// is not listed, OK is disabled.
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
				if (mev.getClickCount() == 2)
				{
					// A plain double click on a selected row closes the dialog directly instead of
					// clicking OK.
					dispose();
				}
			}
		});
				
		/*
		 * Assemble the content pane.
		 */
		JPanel mainPane = new JPanel(new BorderLayout());
		mainPane.add(scrollPane, BorderLayout.CENTER);
		mainPane.add(useDefaultBtn, BorderLayout.SOUTH);
		setContent(mainPane);
		
		addActionButton(okBtn, true);
		addCancelButton(makeButton(0));
		setInitialFocus(list);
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
			// Devices are matched by ID, not by reference. Null entries are skipped, and a missing
			// ID leaves the selection unchanged.
			if (choices[ix] != null
				&& choices[ix].getDeviceID() == dev.getDeviceID())
			{
				list.setSelectedValue(choices[ix], true);
				break;
			}
		}
	}

	/**
	 * Get the device that was selected by the user
	 * 
	 * @return the currently selected device or <code>null</code> if no device
	 *         is selected, the dialog was canceled, or the user has chosen
	 *         to use the default device.
	 */
	public CoreAudioDevice getSelectedDevice()
	{
		// Cancel and "use default" both return null here; use isDefaultDeviceSelected to tell them
		// apart.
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

	
	/**
	 * query if the user has indicated that the default input device shall be
	 * used
	 * @return if the default device shall be used.
	 */
	public boolean isDefaultDeviceSelected()
	{
		// Returns false after a cancel, even when the box was checked.
		return !wasCanceled() && useDefaultBtn.isSelected();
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
					default:
						// The renderer component is reused for every cell, so the icon must be
						// cleared here or it would carry over from the previous row.
						label.setIcon(null);
						break;
				}
			}
			return result;
		}
	}
	
	/**
	 * Invoke the Sound Preferences with the Inputs tab selected.
	 */
	private static void revealSoundInputPrefs()
	{
		String asTell = "tell application \"System Preferences\" to ";
		String[] command = new String[] {
			"osascript", "-e", null, "-e", asTell + "activate"};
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
			ignored.printStackTrace();
		}
	}

}
