package com.dormelio.groupware.chair.module;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.chair.ChairDebug;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.swing.CList;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Performs functions that only the session Chair can perform such as granting
 * the Chair, removing a user from the session, etc.
 */
@Singleton
public class ChairBean extends BasicBean implements PropertyChangeListener
{
	private I18n i18n = I18n.create(this);

	private ChairModule module;

	/**
	 * These start from the default labels (null context) and are replaced from the client context
	 * whenever one of the label properties changes.
	 */
	private String chairDesc = LabelProps.get(null, "Label.moderator");
	private String chairDescTitle = LabelProps.get(null, "Label.Moderator");
	private String participantDesc = LabelProps.get(null, "Label.Participant");
	private String partPluralDesc = LabelProps.get(null, "Label.participants");
	private String sessionDesc = LabelProps.get(null, "Label.session");

	private ChairPublisher chairPub;
	private ChairProtocol chairProtocol;
	private CRSession session;
	private ChairPermissionDelegate chairPermissionDelegate;

	/**
	 * Create the chair bean.
	 */
	@Inject
	protected ChairBean(ChairModule module, Logger logger) {
		super(logger);
		this.module = module;
	}

	@Inject
	protected void initChairPublisher(ChairPublisher pub) {
		chairPub = pub;
	}

	@Inject
	protected void initChairProtocol(ChairProtocol cp) {
		chairProtocol = cp;
	}

	@Inject
	protected void initSession(CRSession session) {
		this.session = session;
	}

	@Inject
	protected void initChairPermissionDelegate(ChairPermissionDelegate chairPermissionDelegate) {
		this.chairPermissionDelegate = chairPermissionDelegate;
	}

	/**
	 * The delegate is given its collaborators before the factory wrapping it is registered with
	 * the session.
	 */
	public void registerProvider() {

		// inform the permission delegate about the chair bean, chair protocol, and client provider
		chairPermissionDelegate.setChairBean(this);
		chairPermissionDelegate.setChairProtocol(chairProtocol);
		chairPermissionDelegate.setClientProvider(clientProvider);
		chairPermissionDelegate.setSession(session);

		// register the permission
		CRPermissionFactory permissionFactory = new CRPermissionFactory("ChairPermission",  // name
																																		"ChairPermission",  // descriptionKey
																																		CRPermissionScope.PARTICIPANT,  // scope
																																		chairPermissionDelegate);  // delegate
		session.registerPermission(permissionFactory);
	}

	@SuppressWarnings("javadoc") // superclass javadoc is inherited
	public void init() {
		super.setClient(clientProvider.get(), chairProtocol, null, null, this);

		// listen for context changes
		clients.addPropertyChangeListener("Label.moderator", this);
		clients.addPropertyChangeListener("Label.Moderator", this);
		clients.addPropertyChangeListener("Label.participant", this);
		clients.addPropertyChangeListener("Label.participants", this);
		clients.addPropertyChangeListener("Label.session", this);

		// Listen for chair changes
		clients.addPropertyChangeListener("chair", this);
		clients.addPropertyChangeListener("chair", chairPermissionDelegate);
	}

	/***************************************************************************
	 * Removes a participant from the session. Note that this doesn't actually
	 * remove the participant, but sends a message through the multiplexer that
	 * the Channel will respond to by disconnecting the participant.
	 *
	 * @param who client to be removed
	 * @param confirm flag regarding whether or not to confirm this action with
	 *          a popup question e.g. "Remove John Doe from the session?"
	 */
	public void removeParticipant(ClientInfo who, boolean confirm) {
		Chair chair = chairProtocol.fetchChair(client);

		if (ChairDebug.TRACE.show()) {
			logger.message(this, "removeParticipant", "remove participant: who"
					+ who + ", confirm: " + confirm);
		}

		// we must be the chair to use this
		if (chair.isMe()) {
			// The message is built and its payload written before the user is asked, so an
			// encoding failure aborts without ever showing the dialog. Every exit path that does
			// not fire the message disposes of it.
			final ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
					(short)0, (byte)1);
			final DataOutputStream out = msg.write();

			try {
				// The payload is only the target's 16-bit address. The Channel identifies the
				// participant to disconnect from this value alone.
				out.writeShort(who.getAddress());
				out.close();
			} catch (IOException ex) {
				LogSupport.exception(this, "removeParticipant", ex, true);
				// The stream is closed again after a failure, and a second failure is ignored
				// because the first one is already logged.
				try {
					out.close();
				} catch (IOException io) {}
				msg.dispose();
				return;
			}

			// ask the user, if requested
			if (confirm) {
				int reply = ModalDialog.showConfirmDialog(getAppFrame(),
						i18n.getString(StringsProperties.CHAIRBEAN_REMOVEQUERY,
								who.getDisplayName()), i18n.getString(
								StringsProperties.CHAIRBEAN_REMOVETITLE,
								participantDesc), JOptionPane.YES_NO_OPTION);
				// Any answer other than YES, including closing the dialog, cancels the removal and
				// discards the prepared message.
				if (reply != JOptionPane.YES_OPTION) {
					msg.dispose();
					return;
				}
			}

			// send message
			fireChannelData(msg);
		}
	}

	/***************************************************************************
	 * Removes multiple participants from the session. Note that this doesn't
	 * actually remove the participants, but sends a set of messages through the
	 * multiplexer requesting the Channel to support the request.
	 *
	 * @param who clients to be removed
	 * @param confirm flag regarding whether or not to confirm this action with
	 *          a popup question e.g. "Remove John Doe from the session?"
	 */
	public void removeParticipants(ClientInfo[] who, boolean confirm) {
		// A null array does nothing and shows no dialog.
		if (who == null) {
			return;
		}
		Chair chair = chairProtocol.fetchChair(client);

		if (ChairDebug.TRACE.show()) {
			logger.message(this, "removeParticipants", " remove participants: who["
					+ who.length + "], confirm: " + confirm);
		}

		// we must be the chair to use this
		if (chair.isMe()) {

			// ask the user, if requested
			if (confirm) {

				// This starts as NO so that any path which does not assign a reply is treated as
				// declined.
				int reply = JOptionPane.NO_OPTION;
				// One target gets the same plain question as removeParticipant. Several targets
				// get a scrolling list of names instead. An empty array with confirm set takes the
				// list branch, shows an empty list, and then sends nothing.
				if (who.length == 1) {
					reply =
							ModalDialog.showConfirmDialog(getAppFrame(), i18n
									.getString(StringsProperties.CHAIRBEAN_REMOVEQUERY,
											who[0].getDisplayName()), i18n.getString(
									StringsProperties.CHAIRBEAN_REMOVETITLE,
									participantDesc), JOptionPane.YES_NO_OPTION);
					if (reply != JOptionPane.YES_OPTION) {
						return;
					}
				} else {
					ArrayList<String> names = new ArrayList<String>(who.length);
					for (int i = 0; i < who.length; i++) {
						names.add(who[i].getDisplayName());
					}
					String msgText = i18n.getString(
							StringsProperties.CHAIRBEAN_REMOVEMULTIPLEQUERY,
							partPluralDesc, sessionDesc);

					MultilineLabel label = new MultilineLabel(msgText, 384);
					JList list = new CList(names);
					list.setSelectionModel(new CList.NoSelectionModel());

					JScrollPane scroller = new JScrollPane(list);
					scroller.setVerticalScrollBarPolicy(
							ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

					// Add a little space at either end of the scroller.
					Box scrollBox = Box.createHorizontalBox();
					scrollBox.add(Box.createHorizontalStrut(16));
					scrollBox.add(scroller);
					scrollBox.add(Box.createHorizontalGlue());

					Box content = Box.createVerticalBox();
					content.add(label);
					content.add(Box.createVerticalStrut(16));
					content.add(scrollBox);
					content.add(Box.createVerticalGlue());

					// Expand viewable rows beyond minimum so borders hide horizontal
					// scroll bar
					if (list.getVisibleRowCount() > names.size() + 1) {
						list.setVisibleRowCount(names.size() + 1);
					}

					reply =
							ModalDialog.showConfirmDialog(getAppFrame(), content, i18n
									.getString(StringsProperties.CHAIRBEAN_REMOVETITLE,
											participantDesc), JOptionPane.YES_NO_OPTION);
					if (reply != JOptionPane.YES_OPTION) {
						return;
					}
				}
			}

			// send messages
			for (int i = 0; i < who.length; i++) {
				final ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
						(short)0, (byte)1);
				final DataOutputStream out = msg.write();

				try {
					out.writeShort(who[i].getAddress());
					out.close();
				} catch (IOException ex) {
					LogSupport.exception(this, "removeParticipants", ex, true);
					try {
						out.close();
					} catch (IOException io) {}
					msg.dispose();
					return;
				}

				fireChannelData(msg);
			}
		}
	}

	/***************************************************************************
	 * Grants the Chair (moderator) to another participant. Note that this
	 * doesn't actually change the Chair, but sends a message through the
	 * multiplexer that the Channel will respond to by granting the client the
	 * Chair. The result is persisted in a server-side session property and
	 * confirmed by the Channel app by sempahore set to true on the client's
	 * <i>chair</i> broadcast property.
	 *
	 * @param who client to receive the Chair
	 * @param confirm flag regarding whether or not to confirm this action with
	 *          a popup question e.g. "Give Chair to John Doe?"
	 * @return true if the Chair was successfully handed off, false otherwise
	 */
	boolean giveChair(ClientInfo who, boolean confirm) {
		// A null target returns false without asking or sending anything.
		if (who == null) {
			return false;
		}

		Chair chair = chairProtocol.fetchChair(client);
		short addr = who.getAddress();

		if (ChairDebug.TRACE.show()) {
			logger.message(this, "giveChair", "give chair: who: , confirm: "
					+ confirm);
		}

		// the current Chair can choose to give
		if (chair.isMe()) {

			// ask the user, if requested
			if (confirm) {
				int reply = ModalDialog.showConfirmDialog(getAppFrame(),
						i18n.getString(StringsProperties.CHAIRBEAN_GIVECHAIRQUERY,
								chairDesc, who.getDisplayName()), i18n.getString(
								StringsProperties.CHAIRBEAN_GIVECHAIRTITLE,
								chairDescTitle), JOptionPane.YES_NO_OPTION);
				if (reply != JOptionPane.YES_OPTION) {
					return false;
				}
			}

			// True means the grant was issued through chair.add. The change itself is confirmed
			// later through the "chair" property.
			chair.add(addr);
			return true;

		} else {
			return false;
		}
	}

	/***************************************************************************
	 * Grants the Chair (moderator) to another participant. Note that this
	 * doesn't actually change the Chair, but sends a message through the
	 * multiplexer that the Channel will respond to by granting the client the
	 * Chair. The result is persisted in a server-side session property and
	 * confirmed by the Channel app by sempahore set to true on the client's
	 * <i>chair</i> broadcast property.
	 *
	 * @param who clients to receive the Chair
	 * @param confirm flag regarding whether or not to confirm this action with
	 *          a popup question e.g. "Give Chair to John Doe?"
	 */
	public void giveChair(ClientInfo[] who, boolean confirm) {
		if (who == null) {
			return;
		}

		if (ChairDebug.TRACE.show()) {
			logger.message(this, "giveChair", "give chair: who[" + who.length
					+ "], confirm: " + confirm);
		}

		// Only a participant who is currently chair may grant the chair. Otherwise the call
		// silently does nothing.
		if (!session.getMe().isChair()) {
			return;
		}

		// only give chair to participants that are not already the chair
		ArrayList<CRParticipant> toGiveTo = new ArrayList<CRParticipant>(who.length);
		for (ClientInfo ci : who) {
			if (ci != null) {
				CRParticipant participant = session.getParticipantById(ci.getAddress());
				if (participant != null && !participant.isChair()) {
					toGiveTo.add(participant);
				}
			}
		}

		// If nothing is left after filtering, no dialog is shown and no permission is set.
		if (toGiveTo.size() < 1) {
			return;
		}

		// a single participant is granted without confirmation
		if (toGiveTo.size() == 1) {
			// The permission is keyed by the participant's ID from the session, not by the
			// ClientInfo passed in.
			session.setPermissionValue("ChairPermission", toGiveTo.get(0)
					.getID(), Boolean.TRUE.booleanValue());
		}
		else {

			// get names
			if (confirm) {
				ArrayList<String> names = new ArrayList<String>(toGiveTo.size());
				Iterator<CRParticipant> itr = toGiveTo.iterator();
				while (itr.hasNext()) {
					CRParticipant p = itr.next();
					names.add(p.getDisplayName());
				}
				String msgText = i18n.getString(
						StringsProperties.CHAIRBEAN_GIVECHAIRMULTIPLEQUERY, chairDesc,
						partPluralDesc);

				MultilineLabel label = new MultilineLabel(msgText, 384);
				JList list = new CList(names);
				list.setSelectionModel(new CList.NoSelectionModel());

				JScrollPane scroller = new JScrollPane(list);
				scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

				// Add a little space at either end of the scroller.
				Box scrollBox = Box.createHorizontalBox();
				scrollBox.add(Box.createHorizontalStrut(16));
				scrollBox.add(scroller);
				scrollBox.add(Box.createHorizontalGlue());

				Box content = Box.createVerticalBox();
				content.add(label);
				content.add(Box.createVerticalStrut(16));
				content.add(scrollBox);
				content.add(Box.createVerticalGlue());

				// Expand viewable rows beyond minimum so borders hide horizontal scroll
				// bar
				if (list.getVisibleRowCount() > names.size() + 1) {
					list.setVisibleRowCount(names.size() + 1);
				}

				// display question
				int reply = ModalDialog.showConfirmDialog(getAppFrame(), content, i18n
						.getString(StringsProperties.CHAIRBEAN_GIVECHAIRTITLE,
								chairDescTitle), JOptionPane.YES_NO_OPTION);
				if (reply != JOptionPane.YES_OPTION) {
					return;
				}
			}

			// but set en masse
			session.setPermissionValue("ChairPermission", toGiveTo, Boolean.TRUE
					.booleanValue());
		}
	}

	/***************************************************************************
	 * Take the Chair (moderator) from another participant. Note that this
	 * doesn't actually change the Chair, but sends a message through the
	 * multiplexer that the Channel will respond to by taking the Chair from the
	 * client. The result is persisted in a server-side session property and
	 * confirmed by the Channel app by sempahore set to true on the client's
	 * <i>chair</i> broadcast property.
	 *
	 * @param who client to lose the Chair
	 * @return true if the Chair was successfully taken, false otherwise
	 */
	boolean takeChair(ClientInfo who) {
		if (who == null) {
			return false;
		}

		// A chair of record cannot have the chair taken through this overload. A missing property
		// counts as false.
		boolean isChairOfRecord = who.getProperty("chair.ofRecord", false);
		Chair chair = chairProtocol.fetchChair(client);
		short addr = who.getAddress();

		if (ChairDebug.TRACE.show()) {
			logger.message(this, "takeChair", "take chair: who: " + who);
		}

		// the current Chair can choose to take
		if (chair.isMe() && !isChairOfRecord) {
			// True means the removal was issued through chair.remove. The Channel confirms it
			// later through the "chair" property.
			chair.remove(addr);
			return true;
		} else {
			return false;
		}
	}

	/***************************************************************************
	 * Take the Chair (moderator) from the participants. Note that this doesn't
	 * actually change the Chair, but sends a message through the multiplexer
	 * that the Channel will respond to by taking the Chair from the client. The
	 * result is persisted in a server-side session property and confirmed by the
	 * Channel app by sempahore set to true on the client's <i>chair</i>
	 * broadcast property.
	 *
	 * @param who clients to lose the Chair
	 */
	public void takeChair(ClientInfo[] who) {
		if (who == null) {
			return;
		}

		if (ChairDebug.TRACE.show()) {
			logger.message(this, "takeChair", "take chair: who[" + who.length
					+ "]");
		}

		// Only a current chair may take the chair from others.
		if (!session.getMe().isChair()) {
			return;
		}

		// only take chair from participants that really have the chair
		ArrayList<CRParticipant> toTakeFrom = new ArrayList<CRParticipant>(who.length);
		for (ClientInfo ci : who) {
			if (ci != null) {
				CRParticipant participant = session.getParticipantById(ci.getAddress());
				if (participant != null && participant.isChair()) {
					toTakeFrom.add(participant);
				}
			}
		}

		// take chair en-masse
		session.setPermissionValue("ChairPermission", toTakeFrom, Boolean.FALSE
				.booleanValue());

		// reset the participant-scoped permissions of these participants to their defaults
		List<String> permissionNames = session.getPermissionNames(CRPermissionScope.PARTICIPANT);
		for (ClientInfo ci : who) {
			if (ci == null) {
				continue;
			}
			CRParticipant participant = session.getParticipantById(ci.getAddress());
			if (participant != null) {
				// reset
				for (String permissionName : permissionNames) {
					CRPermission permission = session.getPermission(permissionName, ci.getAddress());
					if (permission != null) {
						permission.setValue(permission.getDefault());
					}
				}
			}
		}
	}

	/***************************************************************************
	 * Wait for our own chair property to change true, or for the context's
	 * property to change. When the client figures out that it is the Chair, it
	 * spawns a dialog notifying the Chair so it can move the mouse over to the
	 * Chair menu and select appropriate actions.
	 *
	 * @param event property change event
	 */
	public void propertyChange(PropertyChangeEvent event) {
		String nm = event.getPropertyName();

		if (nm.equals("chair")) {
			// bail if new value is null (chair levels are being reset)
			if (event.getNewValue() == null) {
				return;
			}

			Chair chair = chairProtocol.fetchChair(client);
			// The old value is wrapped in a Chair so isMe can be compared before and after.
			// Notices fire only on a real transition, so a repeated value posts nothing.
			Chair oldChair = new Chair(client, event.getOldValue());

			if (ChairDebug.TRACE.show()) {
				logger.message(this, "propertyChange", "property change: " +
						", chair: " + chair +
						", oldChair: " + oldChair);
			}

			// Gaining the chair both shows a local notice and publishes a granted message. Losing
			// it only publishes a revoked message.
			if (chair.isMe() && !oldChair.isMe()) {
				module.postModeratorGranted(
						i18n.getString(StringsProperties.CHAIRBEAN_NOTIFYMSG, chairDesc));
				chairPub.sendModeratorGrantedMessage(chairDescTitle);
			} else if (!chair.isMe() && oldChair.isMe()) {
				chairPub.sendModeratorRevokedMessage(chairDescTitle);
			}
		}
		else { // The context has changed, update strings dealing with moderator and participant labels.
			chairDesc = LabelProps.get(clients, "Label.moderator");
			chairDescTitle = LabelProps.get(clients, "Label.Moderator");
			participantDesc = LabelProps.get(clients, "Label.participant");
			partPluralDesc = LabelProps.get(clients, "Label.participants");
			sessionDesc = LabelProps.get(clients, "Label.session");
		}
	}
}
