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
import java.awt.event.KeyEvent;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is a special-purpose panel used to allow the end user to select one of the available audio
 * input devices on Mac OS X. The current selection is always highlighted.
 */
public class AudioInputSelectionPanel extends JPanel
{

	/**
	 * Mask for extracting only the modifier keys (SHIFT, CTRL, META, ALT) from an input event.
	 */
	static final int MOD_KEYS_MASK = KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK | KeyEvent.META_MASK
			| KeyEvent.ALT_MASK;

	/** The i18n object */
	private static I18n i18n = new I18n(AudioInputSelectionPanel.class);

	/** Array of audio device choices */
	private CoreAudioDevice[] choices = null;

	/** List (CList) of audio input devices */
	private JList list = null;

	/** Cell renderer adding device-type icons */
	private CellRenderer renderer = null;

	/**
	 * The {@link JScrollPane} holding the list.
	 */
	private JScrollPane scrollPane = null;

	/** A check box to say to use to use the default device. */
	private JCheckBox useDefaultBtn = null;

	/**
	 * The button that this panel callers should use as their OK buttons. This panel handles any
	 * additional actions needed.
	 */
	private JButton okBtn = null;

	/**
	 * The <code>ActionListener</code> attached to {@link #okBtn} while the panel is showing.
	 *
	 * @see #shownHandler
	 * @see #hiddenHandler
	 */
	private ActionListener okBtnListener = null;

	/**
	 * Timer for scheduling and running periodic state refreshes. This is used to refresh the list
	 * contents when a change is detected in the devices available.
	 */
	private LightweightTimer refreshTimer = null;

	/** Icons (may be null if an icon can't be found) */
	private Icon firewireIcon = checkAndLoadIcon("AudioInputSelectionPanel.firewireIcon");
	/**
	 * Field initializers run before the constructor body, so the icons exist before the renderer
	 * is created. Any of them may be null, and such a cell then shows text only.
	 */
	private Icon usbIcon = checkAndLoadIcon("AudioInputSelectionPanel.USBIcon");
	private Icon wirelessIcon = checkAndLoadIcon("AudioInputSelectionPanel.bluetoothIcon");

	/**
	 * Convenience method attempting to load an {@link Icon} from the given i18n key. An icon load
	 * failure (or lack of icon file) is not treated as an error.
	 *
	 * @param key the i18n key from which to load
	 * @return the constructed icon, or null if the icon cannot be loaded for any reason
	 */
	private static Icon checkAndLoadIcon(String key)
	{
		Icon result = null;

		try
		{
			// Any Throwable is caught, so a missing or broken icon resource cannot abort building
			// the panel.
			result = i18n.getIcon(key);
		}
		catch (Throwable t)
		{
			//  We'll assume that the lack of an icon resource file is okay
			Debug.message(AudioInputSelectionPanel.class, "checkAndLoadIcon",
					"Error loading " + key + ": " + Debug.getStackTrace(t));
			result = null;
		}

		return result;
	}

	/**
	 * Creates, and fully initializes an input device selection panel instance.
	 *
	 * @param inUnit the unit we're using
	 * @param parentBtn the button to associate with dealing with input selection.
	 */
	public AudioInputSelectionPanel(final CoreAudioUnit inUnit, JButton parentBtn)
	{
		okBtn = parentBtn;

		CoreAudioDevice curDev = inUnit.getDevice();
		choices = CoreAudioDevice.enumerateInputDevices();
		list = new CList(choices);

		scrollPane = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		useDefaultBtn = new JCheckBox(i18n.getString(StringsProperties.AUDIOINPUTSELECTIONPANEL_USEDEFAULTBTNNAME));
		// A null current device means the default is in use, so the check box starts checked.
		useDefaultBtn.setSelected(curDev == null);

		/*
		 *  Size the scroll pane to show at least all of the current
		 *  input devices.
		 */
		int nRows = Math.max(list.getVisibleRowCount(), choices.length);

		// Allows 18 pixels per row plus 5. For example, 8 rows gives 8 * 18 + 5 = 149 pixels. More
		// devices than visible rows makes the pane taller rather than needing to scroll.
		scrollPane.setPreferredSize(new Dimension(275, nRows * 18 + 5));

		if (Platform.getLAF() == 502)
		{
			scrollPane.setBackground(null);
			Border b = BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(2, 2, 2, 2), scrollPane.getBorder());
			scrollPane.setBorder(b);
		}

		renderer = new CellRenderer();
		list.setCellRenderer(renderer);

		/*
		 *  Invoked when the timer expires.
		 */
		Runnable refresher = new Runnable()
		{
			public void run()
			{
				updateDeviceList();
			}
		};

		// Created here but only scheduled while the panel is showing (see shownHandler). It is
		// cancelled again when the panel is hidden.
		refreshTimer = new LightweightTimer((byte) 2, refresher);

		// The initial selection is made before the listeners are added, so selecting the current
		// device does not uncheck the default box.
		list.clearSelection();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selectDevice(curDev);
		// If the current device is no longer in the list and the default is not checked, OK starts
		// disabled.
		okBtn.setEnabled(useDefaultBtn.isSelected() || (list.getSelectedIndex() >= 0));

		list.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lev)
			{
				// Picking a row always overrides the default choice, keeping the two choices
				// mutually exclusive.
				if (list.getSelectedIndex() >= 0)
				{
					useDefaultBtn.setSelected(false);
					okBtn.setEnabled(true);
				}
				else
				{
					// Also reached when the selection is cleared. OK then stays enabled only if
					// the default is checked.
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
					//  Clear the manual selection so it is clear what is really
					//  going to happen if the dialog is closed
					if (list.getSelectedIndex() >= 0)
					{
						// Clearing fires valueChanged, which keeps OK enabled because the box is
						// already checked.
						list.clearSelection();
					}

					okBtn.setEnabled(true);
				}
				else
				{
					if (list.getSelectedIndex() < 0)
					{
						// Select the default device so something specific
						// is definitely going to get used if the
						// dialog is closed.

						selectDevice(CoreAudioDevice.getDefaultInputDevice());
					}

					// If the default device is not in the list, nothing is selected and OK stays
					// disabled.
					okBtn.setEnabled(list.getSelectedIndex() >= 0);
				}
			}
		});

		okBtnListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Null here means "use the default device" and is passed to setDevice as-is.
				CoreAudioDevice dev = getSelectedDevice();

				try
				{
					inUnit.setDevice(dev);
				}
				catch (Throwable t)
				{
					// devInfo is empty when the default device was requested.
					String devInfo = dev == null ? "" : dev.toString();
					String msg = i18n.getString(StringsProperties.AUDIOINPUTSELECTIONPANEL_SELECTFAILEDMSG,
							new Object[] { devInfo });
					String title = i18n.getString(StringsProperties.AUDIOINPUTSELECTIONPANEL_SELECTFAILEDTITLE);
					Debug.message(this, "actionPerformed", msg + "\n" + t);
					ModalDialog.showMessageDialogAsync(-1, AudioInputSelectionPanel.this, msg,
							title, JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent he)
			{
				long flags = he.getChangeFlags();

				// Only showing changes matter. Other hierarchy changes, such as a new parent, are
				// ignored.
				if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0)
				{
					//  The component's visibility has changed. Attach
					//  to the dialog's "OK" button or detach as needed.
					if (isShowing())
					{
						// Showing and hiding alternate, so the listener is added once per show and
						// removed once per hide. This keeps it from being attached twice.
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
			@Override
			public void mouseReleased(MouseEvent mev)
			{
				if (mev.isConsumed())
				{
					return;
				}

				/*
				 *  Bail out if any modifier keys are pressed.
				 */
				if ((mev.getModifiers() & MOD_KEYS_MASK) != 0)
				{
					return;
				}

				/*
				 *  Bail out if not on a list item.
				 */
				if (list.getSelectedIndex() < 0)
				{
					// This tests the current selection, not where the click landed.
					return;
				}

				/*
				 *  Double-click is the same as pressing the OK button.
				 */
				if (mev.getClickCount() == 2)
				{
					// doClick runs every OK button listener, including okBtnListener, so a
					// double-click applies the device exactly as a button press would.
					okBtn.doClick();
				}
			}
		});

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		add(useDefaultBtn, BorderLayout.SOUTH);

	}

	/**
	 * Starts the dynamic handling when the panel is shown.
	 */
	private void shownHandler()
	{
		/*
		 *  Attach to the dialog's OK button.
		 */
		okBtn.addActionListener(okBtnListener);

		/*
		 *	  Start monitoring device changes every two seconds to
		 *	  take care of device additions and removals.
		 */
		refreshTimer.scheduleEvery(2000L);
	}

	/**
	 * Undoes the dynamic handling work when the panel is hidden.
	 */
	private void hiddenHandler()
	{
		/*
		 *  Detach the device monitoring timer task.
		 */
		refreshTimer.cancel();

		/*
		 *  Detach from the dialog's OK button.
		 */
		okBtn.removeActionListener(okBtnListener);
	}

	/**
	 * This panel contains one device list. This method updates the contents of that device list.
	 */
	private void updateDeviceList()
	{
		// Arrays.equals compares element by element, in order, so the same devices in a new order
		// also count as a change and rebuild the list.
		CoreAudioDevice[] curChoices = CoreAudioDevice.enumerateInputDevices();

		/*
		 *  If these are the same, then just bail out.
		 */
		if (Arrays.equals(choices, curChoices))
		{
			return;
		}

		/*
		 *  Remember the currently selected device.
		 */
		CoreAudioDevice curDev = (CoreAudioDevice) list.getSelectedValue();

		/*
		 *  Remember the new device list.
		 */
		choices = curChoices;

		/*
		 *  Clear the current selection before replacing the list data.
		 */
		list.clearSelection();

		/*
		 *  Replace the list contents.
		 */
		list.setListData(choices);

		/*
		 *  Re-select the previously selected device. The selection stays
		 *	  cleared if that device was removed or no device was selected.
		 */
		selectDevice(curDev);
	}

	/**
	 * Selects the given input device in the device list. Does nothing if the given device is null,
	 * there are no choices, or the device could not be found in the list.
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

		/*
		 *	 Devices are matched by their device ID.
		 */
		for (int ix = 0; ix < choices.length; ix++)
		{
			// Matching is by ID because the given device and the list entries come from separate
			// calls (getDevice, enumerateInputDevices, a re-enumeration). Null entries are skipped
			// and the first match wins.
			if (choices[ix] != null && choices[ix].getDeviceID() == dev.getDeviceID())
			{
				// The true argument scrolls the list so the selected row is visible.
				list.setSelectedValue(choices[ix], true);
				break;
			}
		}
	}

	/**
	 * Returns the device currently selected in the list or null if no device is selected or the
	 * default device is selected.
	 */
	private CoreAudioDevice getSelectedDevice()
	{
		// A checked default box takes precedence over any selected row.
		if (useDefaultBtn.isSelected())
		{
			return null;
		}

		return (CoreAudioDevice) list.getSelectedValue();
	}

	/**
	 * Starts up System Preferences, attempting to reveal the sound input preferences.
	 */
	private static void revealSoundInputPrefs()
	{
		String asTell = "tell application \"System Preferences\" to ";
		String[] command = new String[] { "osascript", "-e", null, "-e", asTell + "activate" };

		if (Platform.checkOSVersion(202, "10.4+"))
		{
			command[2] = asTell
					+ "tell pane id \"com.apple.preference.sound\" to " + "reveal anchor \"input\"";
		}
		else
		{
			command[2] = asTell + "set current pane to pane id \"com.apple.preference.sound\"";
		}

		try
		{
			Runtime runtime = Runtime.getRuntime();
			ProcessUtils.ignoreProcessOutput(runtime.exec(command));
		}
		catch (Throwable ignored)
		{
			ignored.printStackTrace();
		}
	}

	class CellRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			Component result = super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);

			if (result instanceof JLabel && value instanceof CoreAudioDevice)
			{
				JLabel label = (JLabel) result;
				CoreAudioDevice dev = (CoreAudioDevice) value;
				// LEADING places the text before the icon, so the icon follows the device name.
				label.setHorizontalTextPosition(SwingConstants.LEADING);
				// Type 3 shows the USB icon, 4 the FireWire icon and 5 the wireless icon. The
				// default branch must clear the icon because the same label is reused for every
				// cell.
				switch (dev.getDeviceType())
				{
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
