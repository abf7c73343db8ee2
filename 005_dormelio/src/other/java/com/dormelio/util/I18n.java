package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * <CODE>I18n</CODE> implements internationalized strings for a class.
 * Given a key, it searches through the resource bundles of the packages
 * of the class and its superclasses for an entry with that key, and
 * returns the string found, formatted if replacement values are given.
 * Resource bundles are loaded on an as-needed basis and cached.
 */
public class I18n {
	/**
	 * Bundle cache shared by every instance, keyed by package name only. A package without a
	 * bundle is stored with a null value, and containsKey() then keeps it from being looked up
	 * again.
	 */
	private static HashMap rsrcMap = new HashMap();
	/**
	 * Bundle search lists keyed by fully qualified class name, so every instance for the same
	 * class shares one list.
	 */
	private static HashMap listMap = new HashMap();

	private LinkedList resources = new LinkedList();

	private String fullName = null;

	/**
	 * Get an I18n helper for the given class.
	 *
	 * @param obj an object or <CODE>Class</CODE> object describing the
	 * package name of the given class (which should be of the form
	 * {@code package.classname}).
	 */
	public I18n(Object obj) {
		Class cls;
		if (obj instanceof Class) {
			cls = (Class)obj;
		} else {
			cls = obj.getClass();
		}
		fullName = cls.getName();
		fullName.lastIndexOf('.');
		// This may be the cached list shared with other instances, so it must not be modified
		// here.
		resources = getResourceList(cls);
	}

	/**
	 * Look up a string, given its simple name.  If the resource isn't
	 * found, this throws a fairly standard error message.
	 *
	 * @param resName the relative name of the string resource to look up
	 *
	 * @return the desired string
	 */
	public String getString(
		String	resName
	) {
		// Bundles are tried in list order and the first that holds the key wins, so a class's own
		// package overrides the packages of its superclasses.
		Iterator iter = resources.iterator();
		while (iter.hasNext()) {
			try {
				ResourceBundle rsrc = (ResourceBundle) iter.next();
				return rsrc.getString(resName);
			} catch (MissingResourceException mre) {
			}
		}
		// Also reached when the bundle list is empty, so every lookup on a class without bundles
		// fails here.
		throw new MissingResourceException(
				"Can't find resource for class " + fullName + ", key " +
					resName, fullName, resName);
	}

	/**
	 * Look up a string, given its simple name.  If the resource isn't
	 * found, this throws a fairly standard error message.  This method
	 * also takes an object for use in constructing replacement values
	 * within the string, which it does using standard
	 * <CODE>MessageFormat</CODE> mechanisms.  (All resources are assumed
	 * to be potential <CODE>MessageFormat</CODE> strings.)
	 *
	 * @param resName the relative name of the string resource to look up
	 * @param arg0 the first replacement value object
	 *
	 * @return the desired string
	 */
	public String getString(
		String resName,
		Object arg0
	) {
		Object args[] = {
			arg0
		};
		return getFormattedString(resName, args);
	}

	/**
	 * Look up a string, given its simple name.  If the resource isn't
	 * found, this throws a fairly standard error message.  This method
	 * also takes an object for use in constructing replacement values
	 * within the string, which it does using standard
	 * <CODE>MessageFormat</CODE> mechanisms.  (All resources are assumed
	 * to be potential <CODE>MessageFormat</CODE> strings.)
	 *
	 * @param resName the relative name of the string resource to look up
	 * @param arg0 the first replacement value object
	 * @param arg1 the second replacement value object
	 *
	 * @return the desired string
	 */
	public String getString(
		String resName,
		Object arg0,
		Object arg1
	) {
		Object args[] = {
			arg0,
			arg1
		};

		return getFormattedString(resName, args);
	}

	/**
	 * Look up a string, given its simple name.  If the resource isn't
	 * found, this throws a fairly standard error message.  This method
	 * also takes an object for use in constructing replacement values
	 * within the string, which it does using standard
	 * <CODE>MessageFormat</CODE> mechanisms.  (All resources are assumed
	 * to be potential <CODE>MessageFormat</CODE> strings.)
	 *
	 * @param resName the relative name of the string resource to look up
	 * @param arg0 the first replacement value object
	 * @param arg1 the second replacement value object
	 * @param arg2 the third replacement value object
	 *
	 * @return the desired string
	 */
	public String getString(
		String resName,
		Object arg0,
		Object arg1,
		Object arg2
	) {
		Object args[] = {
			arg0,
			arg1,
			arg2
		};

		return getFormattedString(resName, args);
	}

	/**
	 * Look up a string, given its simple name.  If the resource isn't
	 * found, this throws a fairly standard error message.  This method
	 * also takes an object for use in constructing replacement values
	 * within the string, which it does using standard
	 * <CODE>MessageFormat</CODE> mechanisms.  (All resources are assumed
	 * to be potential <CODE>MessageFormat</CODE> strings.)
	 *
	 * @param resName the relative name of the string resource to look up
	 * @param arg0 the first replacement value object
	 * @param arg1 the second replacement value object
	 * @param arg2 the third replacement value object
	 * @param arg3 the fourth replacement value object
	 *
	 * @return the desired string
	 */
	public String getString(
		String resName,
		Object arg0,
		Object arg1,
		Object arg2,
		Object arg3
	) {
		Object args[] = {
			arg0,
			arg1,
			arg2,
			arg3
		};

		return getFormattedString(resName, args);
	}

	/**
	 * Look up a string, given its simple name.  If the resource isn't
	 * found, this throws a fairly standard error message.  This method
	 * also takes an object for use in constructing replacement values
	 * within the string, which it does using standard
	 * <CODE>MessageFormat</CODE> mechanisms.  (All resources are assumed
	 * to be potential <CODE>MessageFormat</CODE> strings.)
	 *
	 * @param resName the relative name of the string resource to look up
	 * @param arg0 the first replacement value object
	 * @param arg1 the second replacement value object
	 * @param arg2 the third replacement value object
	 * @param arg3 the fourth replacement value object
	 * @param arg4 the fifth replacement value object
	 *
	 * @return the desired string
	 */
	public String getString(
		String resName,
		Object arg0,
		Object arg1,
		Object arg2,
		Object arg3,
		Object arg4
	) {
		Object args[] = {
			arg0,
			arg1,
			arg2,
			arg3,
			arg4
		};

		return getFormattedString(resName, args);
	}

	/**
	 * Look up a string, given its simple name.  If the resource isn't
	 * found, this throws a fairly standard error message.  This method
	 * also takes an array of objects for use in constructing replacement
	 * values within the string, which it does using standard
	 * <CODE>MessageFormat</CODE> mechanisms.  (All resources are assumed
	 * to be potential <CODE>MessageFormat</CODE> strings.)
	 *
	 * @param resName the relative name of the string resource to look up
	 * @param args the replacement value objects
	 *
	 * @return the desired string
	 */
	public String getFormattedString(
		String resName,
		Object args[]
	) {
		// Every resource passes through MessageFormat, so a literal single quote must be written
		// twice. For example, "{0} of {1}" with 3 and 5 gives "3 of 5".
		return MessageFormat.format(getString(resName), args);
	}

	/**
	 * Get an icon whose resource path is stored under the given key.
	 *
	 * @param resName the resource name to load to construct the icon
	 *
	 * @return The image icon.
	 */
	public ImageIcon getIcon(
		String resName
	) {
		String name = getString(resName);
		// This is I18n's own class, so a relative path resolves against the com/dormelio/util
		// package, not the package of the described class; a leading "/" makes the path absolute.
		Class cls = getClass();
		return new ImageIcon(cls.getResource(name));
	}

	/**
	 * Get an integer constant given its string name.  Allowed formats are
	 * anything acceptable to <code>Integer.parseInt</code> as well as
	 * numbers written hex with either a leading "0x" or a "#" character.
	 *
	 * @param resName the resource name to look up
	 *
	 * @return The integer constant value.
	 */
	public int getInt(
		String	resName
	) {
		String s = getString(resName);

		// handle hex with the 0x preceding it
		if ((s.startsWith("0x")) || (s.startsWith("0X"))) {
			// "0x1F" gives 31 and "#FF" gives 255. The hex forms take no leading sign, and values
			// above 7FFFFFFF, such as "0xFFFFFFFF", throw NumberFormatException.
			return Integer.parseInt(s.substring(2), 16);
		}

		// handle hex with the octothorpe preceding it
		if (s.startsWith("#")) {
			return Integer.parseInt(s.substring(1), 16);
		}

		// Decimal, optionally signed; "-0x10" lands here and throws NumberFormatException.
		return Integer.parseInt(s);
	}

	/**
	 * Get a list of resource bundles for the given class.  The
	 * list is ordered so that entries arranged earlier in the list should
	 * be searched first for any given resource.  The resources are
	 * arranged so that those earliest in the list belong to the most
	 * specific package (that is, the package containing <code>cls</code>)
	 * followed by the packages of its superclasses.
	 *
	 * @param cls the class of interest
	 */
	private LinkedList getResourceList(
		Class	cls
	) {
		String cName = cls.getName();
		// On a cache hit this returns the same list instance handed to earlier instances.
		if (listMap.containsKey(cName)) {
			return (LinkedList) listMap.get(cName);
		}

		LinkedList rsrcList = new LinkedList();
		LinkedList pkgList = new LinkedList();

		Class scan = cls;
		String sName = cName;

		// Gather up all of the package names we care about. We'll
		// actually only index by package name, but all of these
		// packages appear in the name of some superclass, so
		// we'll build the list starting with the current class
		//
		while (!sName.startsWith("java")) {
			int lastDot = sName.lastIndexOf('.');
			// A class in the default package maps to the empty package name.
			String pkg = (lastDot < 0)
					? ""
					: sName.substring(0, lastDot);
			// Only the first occurrence is kept. For a.b.C extends a.b.D extends x.E extends
			// Object, the list is [a.b, x].
			if (!pkgList.contains(pkg)) {
				pkgList.addLast(pkg);
			}
			scan = scan.getSuperclass();
			sName = scan.getName();
		}

		// The list of package names runs from the class's own
		// package outward, so appending each entry's bundle (if
		// present) to the rsrcList keeps the desired search order.
		//
		Iterator iter = pkgList.iterator();
		while (iter.hasNext()) {
			String pkg = (String) iter.next();
			// The cache is keyed by package only, so the bundle found for the first class asking
			// about a package is reused for every later class.
			ResourceBundle rsrc = getRsrcFor(pkg, cls);
			if (rsrc != null) {
				rsrcList.addLast(rsrc);
			}
		}

		// Cache the list for later lookups of the same class.
		//
		listMap.put(cName, rsrcList);

		// The list is cached even when empty, so this message is logged once per class.
		if (rsrcList.isEmpty()) {
			Debug.message(this, "getResourceList",
				      "No resources available for " + cls.getName());
		}

		return rsrcList;
	}

	private static ResourceBundle getRsrcFor(
		String	pkg,
		Class	cls
	) {
		if (rsrcMap.containsKey(pkg)) {
			return (ResourceBundle) rsrcMap.get(pkg);
		}

		ResourceBundle rsrc = Compatibility.getResourceFor(pkg, cls);
		rsrcMap.put(pkg, rsrc);

		return rsrc;
	}
}
