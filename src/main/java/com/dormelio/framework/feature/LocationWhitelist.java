package com.dormelio.framework.feature;

import com.dormelio.util.ApplicationProperties;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A singleton holding the list of locations in the FDS that are allowed
 * to be published.
 * <p>
 * The whitelist consists of rules. Rules are MRPs against which the 
 * actual MRP is matched. Such a match is positive if:
 * <ol>
 * <li> both strings are equal, or 
 * <li> the rule ends with *, and the actual MRP starts with the rule without the
 * trailing *
 * </ol>
 * Examples:
 * <ul>
 * <li> rule = /foo/bar, MRP = /foo/bar
 * <li> rule = /foo/bar*, MRP = /foo/bar or MRP = /foo/bar/baz
 * <li> rule = /foo/bar/*, MRP = /foo/bar/baz
 * </ul>
 * Lines starting with # in a whitelist source are ignored.
 */
@Singleton
public class LocationWhitelist
{
	public static final String WHITELIST_URL_ARG = "whitelistUrl";

	/**
	 * Null means no whitelist and every location is allowed. An empty list, by contrast, rejects
	 * every location.
	 */
	private List<String> rules;

	@Inject
	public void initAppArguments(ApplicationProperties args) throws IOException
	{
		if (!args.containsKey(WHITELIST_URL_ARG))
		{
			return;
		}

		// Only the first value of the whitelistUrl argument is used.
		loadFromUrl(args.get(WHITELIST_URL_ARG).get(0));
	}

	public void loadWhiteListFrom(InputStream in) throws IOException
	{
		try
		{
			BufferedReader r = null;
			List<String> rules = new ArrayList<String>();
			r = new BufferedReader(new InputStreamReader(in));

			for (String line = r.readLine(); line != null; line = r.readLine())
			{
				if (!isComment(line))
				{
					// Lines are kept as read, with no trimming. A blank line becomes an empty rule
					// that matches only an empty location.
					rules.add(line);
				}
			}
			r.close();
			// Rules are swapped in only after the whole stream is read, so a read failure keeps
			// the previous rules.
			this.rules = rules;
		}
		finally
		{
			try
			{
				// The stream is closed on every path. A close failure is thrown from finally and
				// replaces any exception raised while reading.
				in.close();
			}
			catch (Exception e)
			{
				throw new RuntimeException("could not close stream", e);
			}
		}
	}

	private boolean isComment(String line)
	{
		return line.startsWith("#");
	}

	public void setWhileListRules(List<String> rules)
	{
		this.rules = rules;
	}

	public void loadFromUrl(String url) throws IOException
	{
		try
		{
			loadWhiteListFrom(new URL(url).openStream());
		} 
		catch (IOException ex)
		{
			// IOException is rethrown unchecked, so callers see a RuntimeException despite the
			// throws clause.
			throw new RuntimeException("could not load from " + url, ex);
		}

	}

	/**
	 * Checks if the given location is allowed to be published. If no whitelist
	 * is present all locations are allowed and the method returns
	 * <code>true</code>. Otherwise the location is checked against all rules.
	 * 
	 * @param location
	 *            an MRP of the location to be checked
	 * @return <code>true</code>, if allowed, <code>false</code> otherwise.
	 */
	public boolean checkLocation(String location)
	{
		if (!hasWhiteList())
			return true;

		for (String rule : rules)
			if (check(rule, location))
				return true;

		return false;
	}

	private boolean check(String rule, String location)
	{
		if (rule.equals(location))
			return true;
		else if (rule.endsWith("*"))
		{
			// The trailing * is dropped and the rest is a plain prefix. "/foo/bar*" therefore
			// matches "/foo/barbaz" as well as "/foo/bar/baz", and a lone "*" matches every
			// location.
			return location.startsWith(rule.substring(0, rule.length() - 1));
		} 
		return false;
	}

	private boolean hasWhiteList()
	{
		return rules != null;
	}
}
