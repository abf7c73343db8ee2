package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.swing.CList;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Bean used by the chair module to give, take back and remove participants
 * on behalf of the current chair. Set the bean's client before use.
 */

public class ChairBean extends ApplicationBean implements PropertyChangeListener
{
	private I18n			i18n	= new I18n(this);

	/** Contains the chair passing module that uses this bean. */
	private ChairModule		module;

	// Default labels, refreshed when the session's labels change.

	/** The description of the chair. */
	private String	chairDesc				= LabelProps.get(null,
													"Label.moderator");

	/** The title description of the chair. */
	private String	chairDescTitle			= LabelProps.get(null,
													"Label.Moderator");

	/** The description of the participant. */
	private String	participantDesc			= LabelProps.get(null,
													"Label.Participant");

	/** The plural description of the participant. */
	private String	partPluralDesc			= LabelProps.get(null,
													"Label.participants");

	/** The description of the session. */
	private String	sessionDesc				= LabelProps.get(null,
													"Label.session");

	/** The title to use in messages */
	private String	title;

	/**
	 * Creates an instance of this bean for the specified chair module.
	 * 
	 * @param module
	 *            the chair passing module that uses this instance
	 */
	public ChairBean(ChairModule module)
	{
		this.module = module;
	}

	/**
	 * Sets the low-level network client connection for this bean instance, and
	 * configures the bean to use Chair protocol.
	 * 
	 * @param client
	 *            the client to set
	 */
	public void setClient(Client client)
	{
		// This bean is passed as the last argument and also implements PropertyChangeListener, so
		// the "chair" branch of propertyChange handles chair changes.
		super.setClient(client, new ChairProtocol(), null, null, this);

		// If the chair or participant label changes, rebuild the appropriate
		// constants
		clients.addPropertyChangeListener("Label.moderator", this);
		clients.addPropertyChangeListener("Label.participant", this);
	}

	/**
	 * Remove the given participant. If the user is not the chair, it is
	 * ignored. The user is given a chance to cancel the operation if
	 * <b>confirm </b> is <code>true</code>.
	 * 
	 * @param who
	 *            ClientInfo specifying who should be removed
	 * @param confirm
	 *            <code>true</code> if the operation should be confirmed
	 */
	public void removeParticipant(ClientInfo who, boolean confirm)
	{
		Chair chair = ChairProtocol.getChair(client);
		// A non-chair user gets no effect and no message.
		if (chair.isMe())
		{
			// The message is built before the confirmation dialog, so every path that does not
			// fire it must dispose it, as the cancel and write-failure paths do.
			ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
					(short) 0, (byte) 1);
			DataOutputStream out = msg.write();
			try
			{
				out.writeShort(who.getAddress());
				out.close();
			}
			catch (IOException ex)
			{
				Debug.exception(this, "removeParticipant", ex, true);
				// The stream is closed again after a failed write; a second failure is ignored
				// because the message is discarded anyway.
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					// ignored
				}
				msg.dispose();
				return;
			}
			if (confirm)
			{
				int reply = ModalDialog.showConfirmDialog(getAppFrame(),
						i18n.getString(StringsProperties.CHAIRBEAN_REMOVEQUERY,
								new Object[] { who.getDisplayName() }),
						i18n.getString(StringsProperties.CHAIRBEAN_REMOVETITLE,
								new Object[] { participantDesc }),
						JOptionPane.YES_NO_OPTION);
				// Any reply other than yes, including closing the dialog, cancels the removal and
				// releases the unsent message.
				if (reply != JOptionPane.YES_OPTION)
				{
					msg.dispose();
					return;
				}
			}
			fireChannelData(msg);
		}
	}

	/**
	 * Remove the given participants. If the user is not the chair, it is
	 * ignored. The user is given a chance to cancel the operation if
	 * <b>confirm </b> is <code>true</code>.
	 * 
	 * @param who
	 *            ClientInfo array specifying who should be removed
	 * @param confirm
	 *            <code>true</code> if the operation should be confirmed
	 */
	public void removeParticipants(ClientInfo[] who, boolean confirm)
	{
		if (who == null)
		{
			return;
		}
		Chair chair = ChairProtocol.getChair(client);
		ChairProtocol.getChairOfRecord(client);
		if (chair.isMe())
		{
			// An empty array still takes the multi-name branch when confirm is set, showing an
			// empty list; nothing is sent either way.
			if (confirm)
			{
				int reply = JOptionPane.NO_OPTION;
				if (who.length == 1)
				{
					reply = ModalDialog.showConfirmDialog(getAppFrame(), i18n
							.getString(
									StringsProperties.CHAIRBEAN_REMOVEQUERY, new Object[] { who[0]
											.getDisplayName() }),
							i18n.getString(
									StringsProperties.CHAIRBEAN_REMOVETITLE, new Object[] { participantDesc }),
							JOptionPane.YES_NO_OPTION);
					if (reply != JOptionPane.YES_OPTION)
					{
						return;
					}
				}
				else
				{
					// Build a list of only the names to remove
					ArrayList<String> names = new ArrayList<String>(who.length);
					for (int i = 0; i < who.length; i++)
					{
						names.add(who[i].getDisplayName());
					}

					// Create the label so it can be used to size the dialog
					String msgText = i18n.getString(
							StringsProperties.CHAIRBEAN_REMOVEMULTIPLEQUERY,
							new Object[] { partPluralDesc, sessionDesc });

					MultilineLabel label = new MultilineLabel(msgText, 48 * 8);
					JList list = new CList(names);
					// The list only displays names; selection is disabled because the answer
					// applies to everyone shown.
					list.setSelectionModel(new CList.NoSelectionModel());
					JScrollPane scroller = new JScrollPane(list);
					scroller
							.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
					Box scrollBox = Box.createHorizontalBox();
					scrollBox.add(Box.createHorizontalStrut(16));
					scrollBox.add(scroller);
					scrollBox.add(Box.createHorizontalGlue());
					Box content = Box.createVerticalBox();
					content.add(label);
					content.add(Box.createVerticalStrut(16));
					content.add(scrollBox);
					content.add(Box.createVerticalGlue());
					// Make sure there is room for the last entry
					if (list.getVisibleRowCount() > names.size() + 1)
					{
						list.setVisibleRowCount(names.size() + 1);
					}
					reply = ModalDialog.showConfirmDialog(getAppFrame(),
							content, i18n.getString(
									StringsProperties.CHAIRBEAN_REMOVETITLE,
									new Object[] { participantDesc }),
							JOptionPane.YES_NO_OPTION);
					if (reply != JOptionPane.YES_OPTION)
					{
						return;
					}
				}
			}
			// For each one to remove
			for (int i = 0; i < who.length; i++)
			{
				ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
						(short) 0, (byte) 1);
				DataOutputStream out = msg.write();
				try
				{
					out.writeShort(who[i].getAddress());
					out.close();
				}
				catch (IOException ex)
				{
					Debug.exception(this, "removeParticipants", ex, true);
					try
					{
						out.close();
					}
					catch (IOException e)
					{
						// ignored
					}
					msg.dispose();
					// A write failure stops the loop, but messages already fired for earlier
					// participants are not recalled.
					return;
				}
				fireChannelData(msg);
			}
		}
	}

	/**
	 * Give the chair to the given participant. If the user is not the chair, it
	 * is ignored. The user is given a chance to cancel the operation if
	 * <b>confirm </b> is <code>true</code>.
	 * 
	 * @param who
	 *            ClientInfo specifying who should be given the chair
	 * @param confirm
	 *            <code>true</code> if the operation should be confirmed
	 */
	public void giveChair(ClientInfo who, boolean confirm)
	{
		if (who == null)
		{
			return;
		}
		Chair chair = ChairProtocol.getChair(client);
		short addr = who.getAddress();
		if (chair.isMe())
		{
			if (confirm)
			{
				int reply = ModalDialog.showConfirmDialog(getAppFrame(),
						i18n.getString(StringsProperties.CHAIRBEAN_GIVECHAIRQUERY,
								new Object[] { chairDesc, who.getDisplayName() }),
						i18n.getString(StringsProperties.CHAIRBEAN_GIVECHAIRTITLE,
								new Object[] { chairDescTitle }),
						JOptionPane.YES_NO_OPTION);
				if (reply != JOptionPane.YES_OPTION)
				{
					return;
				}
			}
			// Unlike the array form, this does not skip a participant who already holds the chair.
			chair.add(addr);
		}
	}

	/**
	 * Give the chair to the given participant(s). If the user is not the chair,
	 * it is ignored. The user is given a chance to cancel the operation if
	 * <b>confirm </b> is <code>true</code>.
	 * 
	 * @param who
	 *            ClientInfo array specifying who should be given the chair
	 * @param confirm
	 *            <code>true</code> if the operation should be confirmed
	 */
	public void giveChair(ClientInfo[] who, boolean confirm)
	{
		if (who == null)
		{
			return;
		}
		Chair chair = ChairProtocol.getChair(client);
		if (!chair.isMe())
		{
			return;
		}
		ArrayList<ClientInfo> toGiveTo = new ArrayList<ClientInfo>(who.length);
		for (int i = 0; i < who.length; i++)
		{
			// Null entries and those who already hold the chair are dropped, so the dialog lists
			// only the people who would change.
			if (who[i] == null || chair.contains(who[i].getAddress()))
			{
				continue;
			}
			toGiveTo.add(who[i]);
		}
		if (toGiveTo.size() < 1)
		{
			return;
		}
		// A single remaining participant goes through the single-person form and its own
		// confirmation text.
		if (toGiveTo.size() == 1)
		{
			giveChair(toGiveTo.get(0), confirm);
			return;
		}

		if (confirm)
		{
			// Build a list of names to give the chair to
			ArrayList<String> names = new ArrayList<String>(toGiveTo.size());
			for (Iterator<ClientInfo> itr = toGiveTo.iterator(); itr.hasNext();)
			{
				ClientInfo ci = itr.next();
				names.add(ci.getDisplayName());
			}

			// Create the label so it can be used to size the dialog
			String msgText = i18n.getString(StringsProperties.CHAIRBEAN_GIVECHAIRMULTIPLEQUERY,
					new Object[] { chairDesc, partPluralDesc });

			MultilineLabel label = new MultilineLabel(msgText, 48 * 8);

			JList list = new CList(names);
			list.setSelectionModel(new CList.NoSelectionModel());
			JScrollPane scroller = new JScrollPane(list);
			scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			Box scrollBox = Box.createHorizontalBox();
			scrollBox.add(Box.createHorizontalStrut(16));
			scrollBox.add(scroller);
			scrollBox.add(Box.createHorizontalGlue());
			Box content = Box.createVerticalBox();
			content.add(label);
			content.add(Box.createVerticalStrut(16));
			content.add(scrollBox);
			content.add(Box.createVerticalGlue());
			// Make sure there is room for the last entry
			if (list.getVisibleRowCount() > names.size() + 1)
			{
				list.setVisibleRowCount(names.size() + 1);
			}
			int reply = ModalDialog
					.showConfirmDialog(getAppFrame(), content, i18n
							.getString(StringsProperties.CHAIRBEAN_GIVECHAIRTITLE,
									new Object[] { chairDescTitle }),
							JOptionPane.YES_NO_OPTION);
			if (reply != JOptionPane.YES_OPTION)
			{
				return;
			}
		}
		// All remaining participants are added in one call after the single confirmation.
		chair.add(toGiveTo.toArray(new ClientInfo[toGiveTo.size()]));
	}

	/**
	 * Take back the chair from the given participant. If the user is not the
	 * chair, it is ignored. Also ignored if the given user is in the chair of
	 * record. No confirmation is asked for.
	 * 
	 * @param who
	 *            ClientInfo specifying who the chair should be taken from
	 */
	public void takeChair(ClientInfo who)
	{
		if (who == null)
		{
			return;
		}
		Chair chairOfRecord = ChairProtocol.getChairOfRecord(client);
		Chair chair = ChairProtocol.getChair(client);
		short addr = who.getAddress();
		// The chair of record never loses the chair through this method; a non-chair user gets no
		// effect and no message.
		if (chair.isMe() && !chairOfRecord.contains(addr))
		{
			chair.remove(addr);
		}
	}

	/**
	 * Take back the chair from the given participant(s). If the user is not the
	 * chair, it is ignored. Also ignored if any of the given users is in the
	 * chair of record. No confirmation is asked for.
	 * 
	 * @param who
	 *            ClientInfo array specifying who the chair should be taken from
	 */
	public void takeChair(ClientInfo[] who)
	{
		if (who == null)
		{
			return;
		}
		Chair chairOfRecord = ChairProtocol.getChairOfRecord(client);
		Chair chair = ChairProtocol.getChair(client);
		if (!chair.isMe())
		{
			return;
		}
		// Unlike the single-participant form, the whole batch is refused if any one of them is in
		// the chair of record.
		if (chairOfRecord.containsAny(who))
		{
			return;
		}
		chair.remove(who);
	}

	/**
	 * Implements <code>PropertyChangeListener</code>.
	 * 
	 * @param e
	 *            a <code>PropertyChangeEvent</code>
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		String propertyName = e.getPropertyName();

		if (propertyName.equals("chair"))
		{
			// If it is me who has been made the chair, show a message
			Chair chair = ChairProtocol.getChair(client);
			// The previous value is wrapped as a Chair so that the notice is posted only on the
			// change from not being chair to being chair, not on every later chair update.
			Chair oldChair = new Chair(client, e.getOldValue());

			if (chair.isMe() && !oldChair.isMe())
			{
				module.postModeratorGranted(i18n.getString(StringsProperties.CHAIRBEAN_NOTIFYTITLE,
						new Object[] { chairDescTitle }), i18n.getString(StringsProperties.CHAIRBEAN_NOTIFYMSG,
						new Object[] { chairDesc }));
			}
		}
		else
		{
			// Every property other than "chair" reloads all five labels, so one listener per key
			// in setClient is enough to refresh them all.
			chairDesc = LabelProps.get(clients, "Label.moderator");
			chairDescTitle = LabelProps.get(clients, "Label.Moderator");
			participantDesc = LabelProps.get(clients, "Label.participant");
			partPluralDesc = LabelProps
					.get(clients, "Label.participants");
			sessionDesc = LabelProps.get(clients,
					"Label.session");
		}
	}
}
