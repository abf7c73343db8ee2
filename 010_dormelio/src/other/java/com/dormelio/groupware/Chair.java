package com.dormelio.groupware;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.jinx.PropertyValue;
import com.dormelio.util.log.LogSupport;

import java.util.Iterator;

/**
 * An API for determining chairman status and manipulating chairman lists.
 */
public class Chair implements Iterable<ClientInfo> {
	Connection connection = null;
	ClientList clients = null;
	short[] list = null;
	String prop = null;

	/**
	 * Reads the address list from the named client-list property. A missing value, or a null
	 * connection, gives an empty list; validate then runs.
	 */
	Chair(Connection theConnection, String property) {
		connection = theConnection;
		prop = property;

		if (connection == null) {
			clients = new ClientList();
		} else {
			clients = connection.getClientList();
			list = (short[]) clients.getProperty(prop);
		}

		if (list == null) {
			list = new short[0];
		}

		// Must run after list is non-null, since validate reads its length.
		validate();
	}

	/**
	 * Create a new chairman list from the provided connection and property
	 * value.
	 * 
	 * @param theConnection the connection, or null for preview mode
	 * @param value the property value
	 */
	public Chair(Connection theConnection, Object value) {
		connection = theConnection;
		prop = null;

		if (connection == null) {
			clients = new ClientList();
			list = null;
		} else {
			clients = connection.getClientList();
			// A value that is not a short[] fails the cast and gives an empty list, so callers
			// never see the exception.
			try {
				list = (short[]) value;
			} catch (Exception ex) {
				list = null;
			}
		}

		if (list == null) {
			list = new short[0];
		}
	}

	/**
	 * Determines if the connection is a chairman.
	 * 
	 * @return boolean true if we are a chairman
	 */
	public boolean isMe() {
		if (connection == null) return false;
		return contains(connection.getAddress());
	}

	/**
	 * Determines if connection is chairman.
	 * 
	 * @param addr the connection "address" (in Jinx `behind the curtains'
	 * parlance)
	 * @return boolean true if the connection identified by "addr" is a chairman
	 */
	public boolean contains(short addr) {
		// Address -32767 is never reported as a chairman, even if it appears in the list.
		if (addr == -32767) return false;

		for (int i = 0; i < list.length; i++) {
			if (addr == list[i]) return true;
		}

		return false;
	}

	/**
	 * Determines if one of the connections is chairman.
	 * 
	 * @param who an array of the connections to consider
	 * @return boolean true if one of the connections "who" is a chairman
	 */
	public boolean containsAny(ClientInfo[] who) {
		if (who == null) return false;

		for (int ix = 0; ix < who.length; ix++) {
			if (who[ix] == null) continue;

			if (contains(who[ix].getAddress())) return true;
		}

		return false;
	}

	/**
	 * Determines if all of the connections are chairmen.
	 * 
	 * @param who an array of the connections to consider
	 * @return boolean true if all of the connections "who" are chairmen
	 */
	public boolean containsEvery(ClientInfo[] who) {
		if (who == null) return false;

		for (int ix = 0; ix < who.length; ix++) {
			if (who[ix] == null) return false;
			if (!contains(who[ix].getAddress())) return false;
		}

		return true;
	}

	/**
	 * Returns the chairman list addresses.
	 * 
	 * @return short[] a list of connection addresses that represent chairmen
	 */
	public short[] getAddresses() {
		return list;
	}

	/**
	 * The number of chairmen in the chair list.
	 * 
	 * @return int the number of chairmen in the chair list
	 */
	public int getCount() {
		return list.length;
	}

	/**
	 * Returns an array of the clients that are chairmen.
	 * 
	 * @return ClientInfo[] a list of the clients that are chairmen
	 */
	public ClientInfo[] getClients() {
		ClientInfo[] info = new ClientInfo[list.length];
		for (int i = 0; i < list.length; i++) {
			info[i] = clients.get(list[i]);
		}
		return info;
	}

	/**
	 * Adds a chairman.
	 * 
	 * @param addr the address to add to the chair list
	 */
	public void add(short addr) {
		ClientInfo ci = clients.get(addr);
		if (ci == null) return;

		if (ci.getProperty(ChairProtocol.CHAIR_ROLE, false)) return;
		ci.setProperty(ChairProtocol.CHAIR_ROLE, true);
	}

	/**
	 * Adds a group of chairmen.
	 * 
	 * @param who an array of chairmen to add
	 */
	public void add(ClientInfo[] who) {
		// In preview mode there is no change set, so nothing is changed.
		if (connection == null) return;

		PropertyChangeSet cset = connection.getPropertyChangeSet();
		for (ClientInfo ci : who) {
			if (!ci.getProperty(ChairProtocol.CHAIR_ROLE, false)) {
				ci.setProperty(cset, ChairProtocol.CHAIR_ROLE, true);
			}
		}
		// All role changes go out in one commit, and clients that already had the role are left
		// out of it.
		cset.commit();
	}

	/**
	 * Removes a chairman from the chair list.
	 * 
	 * @param addr the address of the chairman to remove
	 */
	public void remove(short addr) {
		ClientInfo ci = clients.get(addr);
		if (ci == null) return;

		if (!ci.getProperty(ChairProtocol.CHAIR_ROLE, false)) return;
		ci.setProperty(ChairProtocol.CHAIR_ROLE, false);
	}

	/**
	 * Removes a set of chairmen from the chair list.
	 * 
	 * @param who an array of chairmen to remove
	 */
	public void remove(ClientInfo[] who) {
		if (connection == null) return;

		PropertyChangeSet cset = connection.getPropertyChangeSet();
		for (ClientInfo ci : who) {
			if (ci.getProperty(ChairProtocol.CHAIR_ROLE, false)) {
				ci.setProperty(cset, ChairProtocol.CHAIR_ROLE, false);
			}
		}
		cset.commit();
	}

	/**
	 * Is the chairman list empty?
	 * 
	 * @return true if the chair list is empty
	 */
	public boolean isEmpty() {
		return list.length == 0;
	}

	/**
	 * Reads the list at each step, and removal is not supported.
	 */
	public Iterator<ClientInfo> iterator() {
		return new Iterator<ClientInfo>() {

			private int idx = 0;

			public boolean hasNext() {
				return idx < list.length;
			}

			public ClientInfo next() {
				return clients.get(list[idx++]);
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	private void validate() {
		if (prop == null) return;
		if (connection == null) return;
		// Only the connection whose address is 0 prunes the list and writes it back to the
		// property.
		if (connection.getAddress() != 0) return;

		ClientList clients = connection.getClientList();
		int shift = 0;

		// Compacts in place by moving each kept entry back over the dropped ones. For example, [3,
		// 7, 9] with 7 unknown gives shift 1 and [3, 9].
		for (int i = 0; i < list.length; i++) {
			ClientInfo ci = clients.get(list[i]);
			if (ci == null) {
				LogSupport.error(this, "validate", "Removing bogus " + prop + " entry "
						+ list[i]);
				shift++;
			} else if (shift > 0) {
				list[i - shift] = list[i];
			}
		}

		if (shift > 0) {
			// We need to drop a few entries from our list
			short[] newList = new short[list.length - shift];
			System.arraycopy(list, 0, newList, 0, newList.length);
			list = newList;
			// Publishes the pruned list so the property matches it.
			clients.setProperty(prop, new PropertyValue(list));
		}
	}

	/**
	 * Returns a convenience string of the contents of the Chair list.
	 * 
	 * @return the chair list in string form
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Chair (" + prop + ")");
		if (list.length == 0) {
			buf.append(", no chairs");
		} else {
			for (int i = 0; i < list.length; i++)
				buf.append(", " + list[i]);
		}
		return buf.toString();
	}
}
