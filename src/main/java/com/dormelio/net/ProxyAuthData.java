package com.dormelio.net;

/**
 * Data class which holds authentication data for a proxy (or other) server.
 */
public class ProxyAuthData implements Cloneable
{
	private String scheme;
	private String realm;
	private String user;
	private String pass;

	/**
	 * Creates an auth data object for a specific scheme and realm.
	 *
	 * @param aScheme the authorization scheme
	 * @param aRealm  the authorization realm
	 */
	public ProxyAuthData(String aScheme, String aRealm)
	{
		scheme = aScheme;
		realm = aRealm;
		user = null;
		pass = null;
	}

	/**
	 * Returns the scheme in this object.
	 *
	 * @return the scheme
	 */
	public String getScheme()
	{
		return scheme;
	}

	/**
	 * Returns the realm in this object.
	 *
	 * @return the realm
	 */
	public String getRealm()
	{
		return realm;
	}

	/**
	 * Returns the username in this object.
	 *
	 * @return the username
	 */
	public String getUser()
	{
		return user;
	}

	/**
	 * Returns the password in this object.
	 *
	 * @return the password
	 */
	public String getPass()
	{
		return pass;
	}

	/**
	 * Sets both the username and password.
	 *
	 * @param aUser the username
	 * @param aPass the password
	 */
	public void setAuthData(String aUser, String aPass)
	{
		user = aUser;
		pass = aPass;
	}

	/**
	 * Returns what the credentials are asked for: the realm.
	 */
	public ProxyAuthContext getContext()
	{
		return new ProxyAuthRealm(realm);
	}

	/**
	 * Sets the name of what the credentials are asked for, when the user may
	 * change it.
	 */
	public void setContextName(String name)
	{
		realm = name;
	}

	/**
	 * Creates a string which identifies the scheme and realm pair. This string is used as
	 * the key when looking the data up.
	 *
	 * @return the identifying string
	 */
	public String getKey()
	{
		// For scheme "Basic" and realm "proxy" the key is "Basic,proxy". User and password take no
		// part, so all credentials for one scheme and realm pair share a single key.
		return scheme + "," + realm;
	}

	// Implement Object overrides

	public int hashCode()
	{
		// Scheme is left out of the hash, so objects that differ only in scheme share a hash code
		// but are still told apart by equals.
		int code = realm.hashCode();
		if (user != null) code ^= user.hashCode();
		if (pass != null) code ^= pass.hashCode();
		return code;
	}

	public boolean equals(Object o)
	{
		if (o instanceof ProxyAuthData) {
			ProxyAuthData other = (ProxyAuthData) o;
			if (scheme.equals(other.scheme) && realm.equals(other.realm)) {
				if (user == null) {
					return other.user == null;
				} else {
					return user.equals(other.user) && pass.equals(other.pass);
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// Cloneable implementation

	public Object clone()
	{
		try {
			// This is a shallow copy that shares the String fields. Later setAuthData calls on
			// either object replace fields and leave the other object unchanged.
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			// This is not reached, because this class implements Cloneable.
			return null;
		}
	}
}
