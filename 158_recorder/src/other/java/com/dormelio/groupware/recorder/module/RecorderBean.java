/*
 * Shows a recording indicator with record and pause buttons, and supplies "clear" and "recording"
 * menu items, for a shared session whose recording state lives in client-list properties. Clicks
 * and menu toggles are acted on only for the local chair and only after an OK in a confirmation
 * dialog; they then set the shared enabled property or push a clear command into the bean's
 * channel. Property-change events and client join/leave events feed back into the icon, button
 * visibility, checkbox state and tooltips. Recording means a client at address 1 is present while
 * this connection is not itself at address 1 (playing).
 */
package com.dormelio.groupware.recorder.module;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.Connection;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class RecorderBean extends ApplicationBean
	implements ActionListener, ItemListener, ChannelDataListener, PropertyChangeListener
{
	private static I18n i18n = new I18n(new Object()
	{
	});
	/**
	 * The indicator uses recOn while recording, recOff when the local client is chair, recording
	 * is not forced and nothing is recording, and recNone otherwise.
	 */
	static ImageIcon recOn = i18n.getIcon("RecorderBean.recordingIcon");
	static ImageIcon recNone = i18n.getIcon("RecorderBean.blankIcon");
	static ImageIcon recOff = i18n.getIcon("RecorderBean.disabledIcon");

	//
	// menu items
	//
	private JMenuItem clearMenuItem = null;
	/**
	 * Its checked state mirrors the enabled property; setState calls made in code fire
	 * itemStateChanged too, which is why that handler checks the current property first.
	 */
	private JCheckBoxMenuItem recordMenuItem = null;

	//
	// recording indicator and buttons
	//
	private GridBagLayout recordLayout = new GridBagLayout();
	/**
	 * Starts blank and the buttons start hidden, so nothing is shown until the first chair,
	 * enabled or forced change refreshes the view.
	 */
	JLabel image = new JLabel(recNone);
	JButton recordBtn = new JButton(i18n.getIcon("RecorderBean.recordIcon"));
	JButton pauseBtn = new JButton(i18n.getIcon("RecorderBean.pauseIcon"));

	//
	// Constructor.
	//

	public RecorderBean()
	{
		// A failure here is only printed, so the bean can still be created with some components
		// missing.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//
	// Basic comm methods
	//

	public JMenuItem getRecordMenuItem()
	{
		return recordMenuItem;
	}

	public JMenuItem getClearMenuItem()
	{
		return clearMenuItem;
	}

	public void setClient(Client theClient)
	{
		// Installs a RecorderProtocol whose forced and enabled properties default to false; the
		// listeners below need clients to be available once this call returns.
		super.setClient(theClient, new RecorderProtocol(), null, this, this);

		clients.addPropertyChangeListener("chair", this);
		clients.addPropertyChangeListener("Label.session", this);
	}

	//
	// class setup
	//

	private void jbInit() throws Exception
	{
		clearMenuItem = new JMenuItem(i18n.getString("RecorderBean.clearMenu"));
		clearMenuItem.addActionListener(this);

		recordMenuItem = new JCheckBoxMenuItem(i18n.getString("RecorderBean.recording"));
		recordMenuItem.addItemListener(this);

		this.setLayout(recordLayout);
		recordBtn.setMargin(new Insets(0, 0, 0, 0));
		recordBtn.addActionListener(this);
		pauseBtn.setMargin(new Insets(0, 0, 0, 0));
		pauseBtn.addActionListener(this);

		this.add(image, new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 3), 0, 0));
		this.add(recordBtn, new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(pauseBtn, new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 8), 0, 0));

		recordBtn.setVisible(false);
		pauseBtn.setVisible(false);
	}

	//
	// ActionListener
	//

	public void actionPerformed(ActionEvent e)
	{
		int answer;
		Chair chair = ChairProtocol.getChair(clients);
		ChannelDataEvent msg;

		// Non-chair clicks are dropped silently, with no dialog.
		if (!chair.isMe())
		{
			return;
		}

		if (e.getSource() == clearMenuItem)
		{
			answer = JOptionPane.showConfirmDialog(this.getAppFrame(), i18n.getString(
				"RecorderBean.clearConfirm", LabelProps.get(clients,
					"Label.session")), i18n.getString("RecorderBean.clearConfirmTitle"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// 0 is JOptionPane.OK_OPTION; cancelling or closing the dialog leaves everything
			// unchanged.
			if (answer == 0)
			{
				msg = ChannelDataEvent.getInstance(this, (short) 0, RecorderProtocol.CLEAR_RECORDING);
				this.getChannel().onChannelData(msg);
			}
		}
		else if (e.getSource() == recordBtn)
		{
			answer = JOptionPane.showConfirmDialog(this.getAppFrame(), i18n.getString(
				"RecorderBean.startConfirm", LabelProps.get(clients,
					"Label.session")), i18n.getString("RecorderBean.startConfirmTitle"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (answer == 0)
			{
				// Only the shared property is changed here; the checkbox, icon and buttons update
				// when the resulting ENABLED_PROPERTY change reaches propertyChange.
				clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, true);
			}
		}
		else if (e.getSource() == pauseBtn)
		{
			answer = JOptionPane.showConfirmDialog(this.getAppFrame(), i18n.getString(
				"RecorderBean.stopConfirm", LabelProps.get(clients,
					"Label.session")), i18n.getString("RecorderBean.stopConfirmTitle"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (answer == 0)
			{
				clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, false);
			}
		}
	}

	//
	// ItemListener
	//

	public void itemStateChanged(ItemEvent e)
	{
		int answer;

		if (e.getSource() == recordMenuItem)
		{
			// The property is read before any dialog. If the checkbox already matches it, as when
			// propertyChange or onAddClient calls setState, the handler returns without prompting.
			boolean enabled = clients.getProperty(RecorderProtocol.ENABLED_PROPERTY, false);

			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				if (enabled)
				{
					return;
				}
				answer = JOptionPane.showConfirmDialog(this.getAppFrame(), i18n.getString(
					"RecorderBean.startConfirm", LabelProps.get(clients,
						"Label.session")), i18n.getString("RecorderBean.startConfirmTitle"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (answer == 0)
				{
					clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, true);
				}
				else
				{
					// Unchecking after a cancel fires this handler again with DESELECTED; enabled
					// is still false, so it returns at once instead of asking to stop.
					recordMenuItem.setState(false);
				}
			}
			else
			{
				if (!enabled)
				{
					return;
				}
				answer = JOptionPane.showConfirmDialog(this.getAppFrame(), i18n.getString(
					"RecorderBean.stopConfirm", LabelProps.get(clients,
						"Label.session")), i18n.getString("RecorderBean.stopConfirmTitle"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (answer == 0)
				{
					clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, false);
				}
			}
		}
	}

	//
	// ChannelDataListener
	//

	public void onChannelData(ChannelDataEvent e)
	{
		// An error dialog appears only for a CLEAR_ERROR command from source address 0; every
		// other channel message is ignored.
		if (e.getSourceAddress() != 0)
		{
			return;
		}

		if (e.getCommand() != RecorderProtocol.CLEAR_ERROR)
		{
			return;
		}

		JOptionPane.showMessageDialog(this.getAppFrame(), i18n.getString(
			"RecorderBean.clearFailed"), i18n.getString("RecorderBean.clearFailedTitle"),
			JOptionPane.ERROR_MESSAGE);
	}

	//
	// PropertyChangeListener
	//

	public void propertyChange(PropertyChangeEvent e)
	{
		final String prop = e.getPropertyName();
		Chair was, now;

		if (prop.equals("chair"))
		{
			was = new Chair(client, e.getOldValue());
			now = new Chair(client, e.getNewValue());
			isEnabled();
			isForced();
			// The view is redrawn only when the local client gains or loses the chair, for example
			// not when the chair passes between two other clients.
			if (was.isMe() == now.isMe())
			{
				return;
			}
			setImage();
			setVisibility();
			setToolTips();
		}
		else if (prop.equals(RecorderProtocol.ENABLED_PROPERTY))
		{
			// This setState re-enters itemStateChanged, where the enabled check stops a second
			// confirmation.
			recordMenuItem.setState(isEnabled());
			setImage();
			setVisibility();
			setToolTips();
		}
		else if (prop.equals(RecorderProtocol.FORCED_PROPERTY))
		{
			setImage();
			setVisibility();
			setToolTips();
		}
		else if (prop.equals("Label.session"))
		{
			setToolTips();
		}
	}

	private void setImage()
	{
		// State is read inside the runnable, so the icon reflects the values when it runs rather
		// than when setImage was called.
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				Chair chair = ChairProtocol.getChair(clients);

				if (RecorderBean.this.isRecording())
				{
					image.setIcon(recOn);
				}
				else
				{
					if (chair.isMe() && !RecorderBean.this.isForced())
					{
						image.setIcon(recOff);
					}
					else
					{
						image.setIcon(recNone);
					}
				}
			}
		});
	}

	private void setVisibility()
	{
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				Chair chair = ChairProtocol.getChair(clients);
				boolean isChair = chair.isMe();
				boolean recording = RecorderBean.this.isRecording();
				boolean forced = RecorderBean.this.isForced();
				// Both buttons are shown only to the chair when recording is not forced, and
				// exactly one is enabled: pause while recording, record otherwise.
				pauseBtn.setVisible(!forced && isChair);
				recordBtn.setVisible(!forced && isChair);
				pauseBtn.setEnabled(recording);
				recordBtn.setEnabled(!recording);
			}
		});
	}

	/**
	 * Unlike setImage and setVisibility, this runs directly on the calling thread; onAddClient
	 * calls it inside its Swing runnable.
	 */
	final void setToolTips()
	{
		Chair chair = ChairProtocol.getChair(clients);
		String session = LabelProps.get(clients, "Label.session");
		String onTip = i18n.getString("RecorderBean.recordOnTip", session);
		String offTip = i18n.getString("RecorderBean.recordOffTip", session);

		clearMenuItem
			.setToolTipText(i18n.getString("RecorderBean.clearTip", session));

		if (isRecording())
		{
			recordMenuItem.setToolTipText(onTip);
			image.setToolTipText(i18n.getString("RecorderBean.recordingTip", session));
			// The button that cannot be pressed in the current state gets no tooltip.
			recordBtn.setToolTipText(null);
			pauseBtn.setToolTipText(onTip);
		}
		else
		{
			recordMenuItem.setToolTipText(offTip);

			if (chair.isMe())
			{
				image.setToolTipText(i18n.getString("RecorderBean.pausedTip", session));
			}
			else
			{
				image.setToolTipText(null);
			}

			recordBtn.setToolTipText(offTip);
			pauseBtn.setToolTipText(null);
		}
	}

	//
	// ClientEventListener
	//
	// Address 1 is the client address of the recording/playback server.
	//

	public void onAddClient(final ClientEvent e)
	{
		// A connection that is itself at address 1 ignores joins and leaves, since isRecording is
		// always false for it.
		if (isPlaying())
		{
			return;
		}
		else
		{
			if (e.getAddress() == 1)
			{
				// Blocks the caller until the indicator, buttons and checkbox show recording; the
				// checkbox is disabled so it cannot be toggled while the recorder is connected.
				Debug.swingInvokeAndWait(new Runnable()
				{
					public void run()
					{
						image.setIcon(recOn);
						recordBtn.setEnabled(false);
						pauseBtn.setEnabled(true);
						recordMenuItem.setState(true);
						recordMenuItem.setEnabled(false);
						setToolTips();
					}
				});
			}
		}
	}

	public void onRemoveClient(ClientEvent e)
	{
		if (isPlaying())
		{
			return;
		}
		else
		{
			short addr = e.getAddress();

			// Both the local client leaving and the recorder at address 1 leaving return the UI to
			// the not-recording look.
			if ((addr == ((Connection) client).getAddress()) || (addr == 1))
			{
				Chair chair = ChairProtocol.getChair(clients);
				if (chair.isMe())
				{
					image.setIcon(recOff);
				}
				else
				{
					image.setIcon(recNone);
				}
				// Re-syncs the checkbox with the enabled property and makes it usable again after
				// onAddClient disabled it.
				recordMenuItem.setState(isEnabled());
				recordMenuItem.setEnabled(true);
				setToolTips();
			}
		}
	}

	//
	// other API
	//

	public boolean isEnabled()
	{
		// With no client list the component reports not enabled and forced, so the chair controls
		// stay hidden.
		if (clients == null)
		{
			return false;
		}

		return clients.getProperty(RecorderProtocol.ENABLED_PROPERTY, false);
	}

	public boolean isForced()
	{
		if (clients == null)
		{
			return true;
		}

		// A missing property counts as forced, the same as having no client list.
		return clients.getProperty(RecorderProtocol.FORCED_PROPERTY, true);
	}

	public boolean isRecording()
	{
		if (clients == null)
		{
			return false;
		}

		if (isPlaying())
		{
			return false;
		}

		// A client at address 1 in the list means recording, unless this connection is that
		// client; for example, own address 1 gives false via isPlaying.
		return (clients.get((short) 1) != null);
	}

	public boolean isPlaying()
	{
		if (client == null)
		{
			return false;
		}

		// Casting requires the client to be a Connection; address 1 means this connection is the
		// playback side.
		return ((Connection) client).getAddress() == 1;
	}
}
