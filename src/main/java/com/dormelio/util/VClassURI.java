package com.dormelio.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * Parses URIs whose scheme is one of SCHEMES into user, host, port and arguments, and keeps a
 * normalized form for toString.
 */
public class VClassURI {
	/** All strings MUST be lowercase */
	public static final String[] SCHEMES = {"http", "https", "news", "ftp", "mailto"};
	/** This protocols requires '://' instead of just ':' */
	static final boolean[] HAS_SLASHES = {true, true,    true,   true,  false};

	public static final int	UNKNOWN_SCHEME =  -1;
	public static final int	HTTP_SCHEME    =   0;
	public static final int HTTPS_SCHEME   =   1;
	public static final int NEWS_SCHEME    =   2;
	public static final int FTP_SCHEME     =   3;
	public static final int MAILTO_SCHEME  =   4;


	private String  uriString;
	private int	    schemeIndex = -1;         // index in SCHEMES or -1 of no supported scheme found
	private String	host        = "";
	private String  port        = "";
	private int     portNumber  = -1;
	private String  arguments   = "";
	private String	user        = "";
	private boolean hostValid	= false;
	private boolean hostValidTested = false;
	private boolean hasSlashes  = false;	// True for scheme://xxx
	private StringBuffer resultString = new StringBuffer();

	/**
	 * Create a new URI and parse it.
	 *
	 * @param uriString	the URI
	 *
	 * @throws MalformedURLException if the URI is not a valid 'broken down' URI
	 */
	public VClassURI(String uriString) throws MalformedURLException {
		int processingIndex = 0;
		boolean foundScheme = false;
		URI uri = null;

		this.uriString = uriString.trim();
		try {
			// java.net.URI is used only to check syntax and read the scheme; the rest is split by
			// hand below.
			uri = new URI(this.uriString);
		} catch (URISyntaxException ex2) {
			throw new MalformedURLException("Unknown scheme: "+uriString);
		}

		String lowerURI = this.uriString.toLowerCase();
		for (schemeIndex = 0; schemeIndex < SCHEMES.length; schemeIndex++) {
			String prefix = SCHEMES[schemeIndex];
			// Schemes match regardless of case. getScheme is null for a relative URI, which then
			// falls through to "Unknown scheme".
			if(uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(prefix)) {
				foundScheme = true;
				break;
			}
		}
		if (!foundScheme) {
			schemeIndex = -1;
			throw new MalformedURLException("Unknown scheme: "+uriString);
		}

		// Skips the scheme and colon, e.g. 5 for "http:", then 7 once "//" is also skipped.
		processingIndex = SCHEMES[schemeIndex].length()+1;	// scheme + ':'
		if(lowerURI.substring(processingIndex).startsWith("//")) {
			processingIndex+=2;
			hasSlashes = true;
		}

		// For mailto the user is the text before the first '@', so "mailto:bob@host" gives user
		// "bob" and host "host".
		if(schemeIndex==MAILTO_SCHEME) {
			// check for user
			int endUser = lowerURI.substring(processingIndex).indexOf("@");
			if(endUser<0) {
				throw new MalformedURLException("mailto without @");
			} else {
				user = this.uriString.substring(processingIndex,processingIndex+endUser);
				processingIndex+=endUser+1;
			}
		}

		// The normalized form has a lowercase scheme; the text after it keeps its original case.
		resultString.append(SCHEMES[schemeIndex]+":");
		if(HAS_SLASHES[schemeIndex]) {
			if(hasSlashes==false)
				throw new MalformedURLException("Scheme requires slashes."+uriString);
		}

		if(!user.equals(""))
			resultString.append(user+"@");

		if(HAS_SLASHES[schemeIndex])
			resultString.append("//");
		resultString.append(this.uriString.substring(processingIndex));

		// look for port-number
		int portIndex = this.uriString.substring(processingIndex).indexOf(":");
		int hostPartEnd = this.uriString.substring(processingIndex).indexOf("/");
		if(hostPartEnd>=0 && portIndex>hostPartEnd)
			portIndex = -1;	// the ':' is in the path or query, not a port separator
		if(portIndex==0)
			throw new MalformedURLException("zero-length host part");
		else if (portIndex>0) {
			// we found a ':', the host is everything before it
			host = this.uriString.substring(processingIndex,processingIndex+portIndex);
			processingIndex += portIndex + 1;	// point to first character after ':'
			int portEnd = this.uriString.substring(processingIndex).indexOf("/");
			if(portEnd<0) {
				// the port runs to the end of the string
				port = this.uriString.substring(processingIndex);
			} else {
				port = this.uriString.substring(processingIndex,processingIndex+portEnd);
				processingIndex += portEnd+1;
			}
			try {
				// The port text must be an integer, but its range is not checked.
				portNumber = Integer.parseInt(port);
			} catch (NumberFormatException ex) {
				throw new MalformedURLException("non-integer port number: "+port);
			}
		} else {
			// no ':', so only host/arguments
			int hostEnd = this.uriString.substring(processingIndex).indexOf("/");
			if(hostEnd<0) {
				host = this.uriString.substring(processingIndex);
			} else {
				host = this.uriString.substring(processingIndex,processingIndex+hostEnd);
				processingIndex += hostEnd + 1;
			}
		}
		// This is the rest of the string after the first '/', or empty when there is none.
		arguments = this.uriString.substring(processingIndex);
	}

	public String getArguments() {
		return arguments;
	}
	public String getHost() {
		return host;
	}
	public boolean isHostValid() {
		// Does a blocking DNS lookup the first time only. An empty host gives false without a
		// lookup.
		if (!hostValidTested) {
			if(host!=null && !host.equals("")) {
				try {
					InetAddress.getByName(host);
					hostValid = true;
				} catch (UnknownHostException ex) {
					hostValid = false;
				}
			}
			hostValidTested = true;
		}
		return hostValid;
	}
	public String getPort() {
		return port;
	}
	public int getPortNumber() {
		return portNumber;
	}
	public String getScheme() {
		// Returns the literal text "UNKNOWN_SCHEME" rather than a scheme name.
		if(schemeIndex<0)
			return "UNKNOWN_SCHEME";
		else
			return SCHEMES[schemeIndex];
	}
	public int getSchemeIndex() {
		return schemeIndex;
	}
	public String getUser() {
		return user;
	}
	/**
	 * Get the normalized version of the URI.
	 * In particular
	 * - the scheme is lowercase
	 * - includes '//' after the scheme for schemes that require it
	 *
	 * @return String fulfilling above description
	 */
	public String toString() {
		return this.resultString.toString();
	}
}
