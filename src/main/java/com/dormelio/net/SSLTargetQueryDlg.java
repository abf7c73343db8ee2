package com.dormelio.net;

import com.dormelio.util.I18n;
import com.sun.java.util.collections.HashSet;

import java.awt.Component;
import java.net.InetAddress;

import javax.swing.JOptionPane;

/**
 * Class which implements <code>SSLTargetQuery</code> by providing a Swing dialog for user
 * acceptance of distrusted targets.
 */
public class SSLTargetQueryDlg implements SSLTargetQuery
{
	private static I18n i18n = new I18n(SSLTargetQueryDlg.sslTargetQueryDlgClass == null 
		? (SSLTargetQueryDlg.sslTargetQueryDlgClass = loadClass("com.dormelio.net.SSLTargetQueryDlg"))
		: SSLTargetQueryDlg.sslTargetQueryDlgClass);
	private Component parent = null;
	/**
	 * Accepted History records, kept for the life of this object. Entries are never removed.
	 */
	private HashSet history = new HashSet();

	/**
	 * Creates a new query with no parent window.
	 */
	public SSLTargetQueryDlg()
	{
		this(null);
	}

	/**
	 * Creates a new query with a specified parent window.
	 *
	 * @param parent the parent window (used in displaying future dialogs)
	 */
	public SSLTargetQueryDlg(Component parent)
	{
		this.parent = parent;
	}

	/**
	 * Returns a boolean indicating whether the connection should be allowed to continue or
	 * not.
	 *
	 * @param  targetName the name that was specified by the caller
	 * @param  targetAddr the address of the target
	 * @param  certName   the name obtained from the certificate by the SSL service
	 * @param  certChain  the target's certificate chain
	 * @return            <code>true</code> if allowed to proceed with the connection,
	 *      <code>false</code> if not
	 */
	public boolean allowConnection(String targetName, InetAddress targetAddr,
		String certName, CertPrincipals[] certChain)
	{
		// Built before the history check because it is the lookup key. The arguments must be
		// non-null for the later equals and hashCode calls.
		History h = new History(targetName, targetAddr, certName, certChain);
		int result = JOptionPane.CANCEL_OPTION;
		String query = null;

		// Skip the query if we've already granted acceptance of this
		//   (remembered for the lifetime of this object)
		if (history.contains(h)) { return true; }

		// Show the appropriate query
		if (certName.equals("")) {
			// An empty certName means the certificate gave no name. Both messages read
			// certChain[0], so the chain needs at least one entry.
			query = i18n.getString("SSLTargetQueryDlg.noCertName",
				targetName, certChain[0].subject.getName(),
				certChain[0].issuer.getName());
		} else {
			query = i18n.getString("SSLTargetQueryDlg.targetMismatch",
				targetName, certName, certChain[0].subject.getName(),
				certChain[0].issuer.getName());
		}
		// Blocks the calling thread until the user answers the dialog.
		result = JOptionPane.showConfirmDialog(parent, query,
			i18n.getString("SSLTargetQueryDlg.title"),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		// Closing the dialog counts as a refusal. Refusals are not stored, so the same target is
		// asked about again next time.
		if (result != JOptionPane.OK_OPTION) { return false; }

		// Register the fact that we've granted acceptance of this
		history.add(h);
		return true;
	}

	/**
	 * Class which is used to hold history records for queries which have already been
	 * accepted.
	 */
	class History
	{
		String target;

		InetAddress addr;

		String name;

		CertPrincipals[] chain;

		/**
		 * Creates an object from a target name, address, certificate name, and certificate
		 * chain.
		 *
		 * @param t the target name
		 * @param a the target address
		 * @param n the certificate name
		 * @param c the certificate chain
		 */
		public History(String t, InetAddress a, String n, CertPrincipals[] c)
		{
			target = t;
			addr = a;
			name = n;
			chain = c;
		}

		/**
		 * Indicates whether some other object is "equal to" this one.
		 *
		 * @param  o the reference object with which to compare
		 * @return   <code>true</code> if this object is the same as the obj argument;
		 *      <code>false</code> otherwise
		 */
		public boolean equals(Object o)
		{
			if (!(o instanceof History)) return false;
			History other = (History) o;
			if (!target.equals(other.target)) return false;
			if (!addr.equals(other.addr)) return false;
			if (!name.equals(other.name)) return false;
			// Chains match only when they have the same length and equal entries in the same
			// order.
			if (chain.length != other.chain.length) return false;
			for (int i = 0; i < chain.length; i++) {
				if (!chain[i].equals(other.chain[i])) return false;
			}
			return true;
		}

		/**
		 * Returns a hash code for this object.
		 *
		 * @return the hash code
		 */
		public int hashCode()
		{
			// The XOR of all parts ignores chain order, but equals compares in order, so reordered
			// chains share a hash while staying unequal.
			int code = target.hashCode();
			code ^= addr.hashCode();
			code ^= name.hashCode();
			for (int i = 0; i < chain.length; i++) { code ^= chain[i].hashCode(); }
			return code;
		}

	}

	static Class sslTargetQueryDlgClass;
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
