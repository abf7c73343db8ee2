/*
 * Sends breakout-room requests to the server and shows the server's error replies. create, delete
 * and join each build a ChannelDataEvent addressed to 0 and write a payload in the same field
 * order that BreakoutProtocol.messageToString reads. Each request is sent to the channel only if
 * every write succeeds; otherwise the message is disposed of. setClient must run first, since it
 * registers the protocol and this listener with the base class.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.breakout.BreakoutProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class BreakoutBean
		extends ApplicationBean
		implements ChannelDataListener {

	private I18n i18n = new I18n(this);

	public void setClient(Client theClient) {
		BreakoutProtocol proto = new BreakoutProtocol();
		super.setClient(theClient, proto, null, this, null);
	}

	public void onChannelData(ChannelDataEvent e) {
		//
		// We do not respond to responses/errors from other clients
		//
		if (e.getSourceAddress() != 0) {
			return;
		}
		switch (e.getCommand()) {
			case BreakoutProtocol.ERROR:
				try {
					// An ERROR payload is a single UTF string, which becomes the dialog text.
					DataInputStream in = e.read();
					JOptionPane.showMessageDialog(getAppFrame(),
							in.readUTF(),
							i18n.getString("BreakoutBean.errorTitle",
							LabelProps.get(super.clients, "Label.Group")),
							JOptionPane.ERROR_MESSAGE);
					in.close();
				} catch (IOException ex) {
					Debug.exception(this, "onChannelData", ex, true);
				}
				break;
		}
	}

	public void create(String name, ClientInfo[] who, boolean temp) {
		ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
				(short) 0,
				BreakoutProtocol.CREATE_ROOM);
		DataOutputStream out = msg.write();
		//
		// No group may be created with the same name as an existing group -
		// this must be detected before asking the server to do it in order to
		// avoid the confusion of having groups with the same name but two
		// different group IDs.
		//
		if (name == null) name = i18n.getString("BreakoutBean.privateRoomName");
		// The null-name default is applied before this scan, so a second unnamed private room with
		// the default name is rejected here too.
		Iterator groups = super.clients.groupIterator();
		while (groups.hasNext()) {
			ClientGroup grp = (ClientGroup) groups.next();
			if (name.equals(grp.getName())) {
				// The message was never filled or sent, so it is released before the dialog
				// appears.
				msg.dispose();
				JOptionPane.showMessageDialog(getAppFrame(),
						i18n.getString("BreakoutBean.duplicateRoomMsg",
						LabelProps.get(super.clients, "Label.group"),
						name),
						i18n.getString("BreakoutBean.duplicateRoomTitle",
						LabelProps.get(super.clients, "Label.group")),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// Payload layout is UTF name, transient flag, short count, then one short address per
		// participant; for example, two participants at addresses 5 and 9 write count 2, then 5,
		// then 9.
		try {
			out.writeUTF(name);
			out.writeBoolean(temp);
			out.writeShort(who.length);
			for (int i = 0;i < who.length;i++) {
				out.writeShort(who[i].getAddress());
			}
			out.close();
		} catch (IOException ex) {
			Debug.exception(this, "create", ex, true);
			try {
				out.close();
			} catch (Throwable t) {
			}
			msg.dispose();
			return;
		}
		// Only reached when every write succeeded.
		getChannel().onChannelData(msg);
	}

	public void delete(ClientGroup[] grp) {
		// Each group gets its own DELETE_ROOM message, so an IOException on one group stops the
		// loop before any later groups are sent.
		for (int i = 0;i < grp.length;i++) {
			ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
					(short) 0,
					BreakoutProtocol.DELETE_ROOM);
			DataOutputStream out = msg.write();
			try {
				out.writeShort(grp[i].getGroupID());
				out.close();
			} catch (IOException ex) {
				try {
					out.close();
				} catch (Throwable t) {
				}
				msg.dispose();
				return;
			}
			getChannel().onChannelData(msg);
		}
	}

	public void join(ClientGroup grp, ClientInfo[] who) {
		ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
				(short) 0,
				BreakoutProtocol.JOIN_ROOM);
		DataOutputStream out = msg.write();
		try {
			if (grp == null) {
				// Group ID of the main room
				out.writeShort(-32767);
			} else {
				out.writeShort(grp.getGroupID());
			}
			// After the group ID, the same count-then-addresses list as in create follows.
			out.writeShort(who.length);
			for (int i = 0;i < who.length;i++) {
				out.writeShort(who[i].getAddress());
			}
			out.close();
		} catch (IOException ex) {
			try {
				out.close();
			} catch (Throwable t) {
			}
			msg.dispose();
			return;
		}
		getChannel().onChannelData(msg);
	}
}
