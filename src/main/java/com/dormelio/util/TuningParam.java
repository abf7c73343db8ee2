package com.dormelio.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds tuning parameters for all applications and allows them to be
 * manipulated. Tuning parameters are declared as public static fields of
 * tuning classes. A parameter named {@code pkg.field} is located by
 * {@link #get} in the class {@code PREFIX.pkg.PkgTuning} (the last component
 * of the package name capitalized, followed by {@code Tuning}) for each
 * registered search prefix. A name without a package part is looked up in the
 * class {@code PREFIX.Tuning}.
 * <p>
 * <hr>
 * <p>
 * A tuning parameter may be of one of several types:
 * <ul>
 * <li>integer
 * <li>boolean
 * <li>string
 * <li>enumeration (selection from list of alternatives)
 * </ul>
 * Integer parameters have minimum and maximum values, and enumeration
 * parameters have a list of valid values, which are enforced on any attempts
 * to set the value.
 * <p>
 * The underlying value for a tuning parameter is stored as a string and the
 * {@link #getValue} method returns this. {@link #getIntValue} and
 * {@link #getBooleanValue} are only supported by the parameter classes of the
 * matching type and throw an UnsupportedOperationException otherwise. The same
 * applies to the type-specific setValue and setDefault methods.
 * <p>
 * It is usually better to use the type-specific parameter classes (e.g.
 * {@link BoolTuningParam}) when initializing the parameter because this will
 * automatically ensure that the types are correct. In order to explicitly set a
 * default value, use the {@link #setDefault} functions.
 * <p>
 * There are role-specific versions of {@link #setDefault} which allow separate
 * defaults to be set for different application roles (e.g. client vs server).
 * This allows the same tuning parameters to be used on multiple tiers of an
 * application and set different default values based on the role which the
 * application is playing. At present there are 3 valid roles:
 * {@link #ROLE_CLIENT}, {@link #ROLE_PEER}, and {@link #ROLE_SERVER}. There is
 * also a {@link #ROLE_UNKNOWN} value which can be used as a default when the
 * role is not known.
 * <p>
 * The version of {@link #setDefault} without a role specified will set defaults
 * for all application roles. {@link #setDefault(int,String)} will set the
 * defaults for the specified role, and the type specific versions such as
 * {@link #setDefault(int,boolean)} will set the defaults only for the specific
 * type and role.
 * <p>
 * With default values defined in this way it is not necessary for an application
 * to actually initialize the role. The "current role" is set to
 * {@link #ROLE_UNKNOWN} by default and calls to {@link #setDefault(String)}
 * will set the default for all of the roles.
 * <p>
 * Tuning parameters may also be made to be "constant" (i.e. be set only once).
 * They will allow the value to be set the first time, but will ignore any
 * later attempts to change it.
 */
public class TuningParam
{

	/** A role value for use when the application role is still unknown */
	public static final int ROLE_UNKNOWN = 0;
	/** A role value for defaults applied to client applications */
	public static final int ROLE_CLIENT  = 1;
	/** A role value for defaults applied to peer applications */
	public static final int ROLE_PEER    = 2;
	/** A role value for defaults applied to server applications */
	public static final int ROLE_SERVER  = 3;
	/** Number of roles */
	private static final int N_ROLES = 4;

	/**
	 * A set of supported prefixes for finding tuning parameters.
	 */
    private static HashSet<String> prefixes = new HashSet<String>();

	/** A cache of parameters which have already been looked up by name */
	private static HashMap<String, TuningParam> cache = new HashMap<String, TuningParam>();

	/** Set of class loaders to use when searching for tuning parameters */
	private static List<ClassLoader> classloaders = new LinkedList<ClassLoader>();
	static
	{
		// The system loader is always first in the list and removeClassLoader never removes it, so
		// get() always has at least one loader to try.
		classloaders.add(ClassLoader.getSystemClassLoader());
	}

	/** Current role which this application is playing */
	protected static int currentRole = ROLE_UNKNOWN;

	/**
	 * Name of this parameter
	 */
	protected String name;

	/**
	 * Value of this parameter if the value has been explicitly set
	 */
	protected String value;
	/**
	 * Whether the value has explicitly been set in the programmatic level (any
	 * of the setValue methods)
	 */
	protected boolean isSet = false;

	/**
	 * Default string values of this parameter for different roles
	 */
	protected String[] defaults     = new String[N_ROLES];
	/**
	 * Default integer values of this parameter for different roles
	 */
	protected int[] intDefaults     = new int[N_ROLES];
	/**
	 * Default boolean values of this parameter for different roles
	 */
	protected boolean[] boolDefaults = new boolean[N_ROLES];

	/**
	 * Create a parameter with the given name; used by the typed subclasses.
	 */
	protected TuningParam(String nm)
	{
		name = nm;
	}

	/**
	 * Get the name of this parameter
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Return the String value of this parameter. If it is not set, return the
	 * default value.
	 */
	public String getValue()
	{
		// isSet rather than a null check marks an explicit value, so setValue(null) on the base
		// class makes getValue return null instead of the default.
		if (isSet)
			return value;
		// The default is looked up by currentRole at call time, so setRole changes what unset
		// parameters return, even for parameters created earlier.
		return getDefault();
	}

	/**
	 * Return the integer value of this parameter. Not supported by this base
	 * class.
	 */
	public int getIntValue()
	{
		throw new UnsupportedOperationException(
			"getIntValue not supported for " + getClass().getName());
	}

	/**
	 * Return the boolean value of this parameter. Not supported by this base
	 * class.
	 */
	public boolean getBooleanValue()
	{
		throw new UnsupportedOperationException(
			"getBooleanValue not supported for " + getClass().getName());
	}

	/**
	 * Set the String value of this parameter.
	 */
	public void setValue(String s)
	{
		// No validation happens here. The subclasses check first and call this last, so a rejected
		// value leaves value and isSet unchanged.
		value = s;
		isSet = true;
	}

	/**
	 * Set the integer value of this parameter.
	 */
	public void setValue(int i)
	{
		throw new UnsupportedOperationException(
			"setValue(int) not supported for " + getClass().getName());
	}

	/**
	 * Set the boolean value of this parameter.
	 */
	public void setValue(boolean b)
	{
		throw new UnsupportedOperationException(
			"setValue(boolean) not supported for " + getClass().getName());
	}

	/**
	 * Set the default String value of this parameter
	 * @param  s the new value to set
	 */
	public void setDefault(String s)
	{
		// The base class only holds strings, so the int and boolean slots are filled with 0 and
		// false.
		setDefaults(s, 0, false);
	}

	/**
	 * Set the default integer value of this parameter
	 * @param  i the new value to set
	 */
	public void setDefault(int i)
	{
		throw new UnsupportedOperationException(
			"setDefault(int) not supported for " + getClass().getName());
	}

	/**
	 * Set the default boolean value of this parameter
	 * @param  b the new value to set
	 */
	public void setDefault(boolean b)
	{
		throw new UnsupportedOperationException(
			"setDefault(boolean) not supported for " + getClass().getName());
	}

	/**
	 * Set the default String value of this parameter for the specified role.
	 * @param  role role for which this value is to be set
	 * @param  s    the new value to set
	 */
	public void setDefault(int role, String s)
	{
		setDefaults(role, s, 0, false);
	}

	/**
	 * Set the default integer value of this parameter for the specified role.
	 * @param  role role for which this value is to be set
	 * @param  i    the new value to set
	 */
	public void setDefault(int role, int i)
	{
		throw new UnsupportedOperationException(
			"setDefault(role,int) not supported for " + getClass().getName());
	}

	/**
	 * Set the default boolean value of this parameter for the specified role.
	 * @param  role role for which this value is to be set
	 * @param  b    the new value to set
	 */
	public void setDefault(int role, boolean b)
	{
		throw new UnsupportedOperationException(
			"setDefault(role,boolean) not supported for " + getClass().getName());
	}

	/**
	 * Return the default String value of this parameter for the current role.
	 */
	protected String getDefault()
	{
		// currentRole is always in 0..N_ROLES-1 because setRole checks it. The slot is null until
		// some setDefault has run for that role.
		return defaults[currentRole];
	}

	/**
	 * Get the default integer value of this parameter for the current role.
	 */
	protected int getIntDefault()
	{
		return intDefaults[currentRole];
	}

	/**
	 * Return the default boolean value of this parameter for the current role.
	 */
	protected boolean getBooleanDefault()
	{
		return boolDefaults[currentRole];
	}

	/**
	 * Set default values for all of the roles defined in this class.
	 * @param  sv   string value
	 * @param  iv   int value
	 * @param  bv   boolean value
	 */
	protected void setDefaults(String sv, int iv, boolean bv)
	{
		// All three default arrays have N_ROLES entries, so one index bound covers them.
		for (int i = 0; i < defaults.length; i++)
		{
			defaults[i] = sv;
			intDefaults[i] = iv;
			boolDefaults[i] = bv;
		}
	}

	/**
	 * Set defaults for the specified role.
	 * @param  role the role for which defaults are being set
	 * @param  sv   string value
	 * @param  iv   int value
	 * @param  bv   boolean value
	 */
	protected void setDefaults(int role, String sv, int iv, boolean bv)
	{
		// A negative or too-large role fails on the first assignment, before any slot is written,
		// so an invalid role leaves all three arrays unchanged.
		try
		{
			defaults[role] = sv;
			intDefaults[role] = iv;
			boolDefaults[role] = bv;
		}
		catch (ArrayIndexOutOfBoundsException oobx)
		{
			throw new IllegalArgumentException(
				"Invalid Tuning parameter role " + role + " in call to setDefault");
		}
	}

	/**
	 * Add the specified prefix to the list of prefixes to attempt when looking
	 * up tuning parameters.
	 * @param  prefix the new prefix (a package name without a trailing ".")
	 */
	public static void addSearchPrefix(String prefix)
	{
		prefixes.add(prefix);
	}

	/**
	 * Remove a prefix from the list of prefixes which are being searched.
	 * @param  prefix the prefix to remove
	 */
	public static void removeSearchPrefix(String prefix)
	{
		prefixes.remove(prefix);
	}

	/**
	 * Add a new classloader to the list of loaders to use when searching for
	 * the tuning classes during {@link #get} operations. The classes will be
	 * searched in the order they are added.
	 * 
	 * @param  loader the class loader to add to the list
	 */
	public static void addClassLoader(ClassLoader loader)
	{
		// A loader already in the list is not added again. Loaders are tried in the order they
		// were added.
		if (!classloaders.contains(loader))
			classloaders.add(loader);
	}

	/**
	 * Remove a class loader from the list of loaders to search (see
	 * {@link #addClassLoader}). The system class loader is never removed.
	 * @param  loader the loader to remove
	 */
	public static void removeClassLoader(ClassLoader loader)
	{
		// The check is by identity against the system loader, which always stays in the list.
		if (loader != ClassLoader.getSystemClassLoader())
			classloaders.remove(loader);
	}

	/**
	 * Set the current role for the application. This selects which role's
	 * defaults are returned for parameters that have not been set.
	 */
	public static void setRole(int newRole)
	{
		if ((newRole >= 0) && (newRole < N_ROLES))
			currentRole = newRole;
		else
			throw new IllegalArgumentException(
				"Specified role is out of range (0..4)");
	}

	/**
	 * Return a tuning parameter with the specified name. The supplied name is
	 * converted to a class name by looking for a dot (.) in the name. Any part
	 * of the name before the final dot is used for a package, and is fed into
	 * the {@code tuningFileName()} method; the result is appended to each
	 * registered search prefix to generate the class names to search. Each
	 * class is searched for a public static field which has the same name as
	 * the part of the name after the final dot. If the name does not contain a
	 * dot, the field is looked up in the class {@code Tuning} under each
	 * prefix.
	 * @param  nm the name of the parameter to search.
	 * @throws UnknownTuningParamException
	 *           thrown when the parameter is not known
	 */
	public static TuningParam get(String nm) throws UnknownTuningParamException
	{
		// Return a previously found parameter
		if (cache.containsKey(nm))
		{
			return cache.get(nm);
		}
		// Extract the pieces from the passed-in name
		int dot = nm.lastIndexOf('.');
		String pkg = null;
		String var = null;
		// A leading dot (dot == 0) is handled as a name without a package, so var keeps the dot.
		if (dot > 0)
		{
			pkg = nm.substring(0, dot);
			var = nm.substring(dot + 1);
		}
		else
		{
			var = nm;
		}
		// Search for tuning classes using the specified prefixes
		String suffix = tuningFileName(pkg);
		// prefixes is a HashSet, so the order in which prefixes are tried is not defined. If two
		// prefixes both supply a matching field, which one is returned is not fixed. With no
		// prefixes registered the loop does nothing and the lookup always fails.
		for (String prefix : prefixes)
		{
			// The suffix always begins with ".", so a prefix is registered without a trailing dot.
			String fqName = prefix + suffix;
			// A missing class, missing field, non-public field or a field that is not a
			// TuningParam are all skipped so the next prefix is tried. Only when every prefix
			// fails is UnknownTuningParamException thrown.
			try
			{
				// Attempt to find the named class
				Class<?> cls = getClass(fqName);

				// Find the field which represents the named parameter
				Field f = cls.getField(var);
				// Get the value from the field
				TuningParam p = (TuningParam) f.get(null);
				// Save the entry and return
				cache.put(nm, p);
				// Cached under the full name as given, so later calls return this same object even
				// after its prefix or class loader is removed. Failed lookups are not cached and
				// repeat the whole search.
				return p;
			}
			catch (ClassNotFoundException cnfx)
			{
			}
			catch (NoSuchFieldException nsfx)
			{
			}
			catch (IllegalAccessException iax)
			{
			}
			catch (ClassCastException ccx)
			{
			}
		}
		// If no mapping was found, throw exception
		throw new UnknownTuningParamException("Unknown tuning parameter: '" + nm
			+ "'");
	}

	/**
	 * Inspect all of the registered class loaders to locate and load a class by
	 * name.
	 * 
	 * @param nm
	 *          class name
	 * @return loaded class
	 * @throws ClassNotFoundException
	 *           if the class can't be found in any loader
	 */
	private static Class<?> getClass(String nm) throws ClassNotFoundException
	{
		// The first loader that can load the name wins. Later loaders are not consulted.
		for (ClassLoader loader : classloaders)
		{
			try
			{
				Class<?> cls = loader.loadClass(nm);
				return cls;
			}
			catch (ClassNotFoundException cnfx)
			{
			}
		}
		// get() relies only on the exception type, so no message is given.
		throw new ClassNotFoundException();
	}

	/**
	 * Convert a package name to a tuning class name by adding the capitalized
	 * final part of the package name with a {@code Tuning} suffix.
	 * 
	 * @param pkgNm
	 *          package name to be converted
	 * @return class name for tuning parameters declared in that package,
	 *         starting with a "."
	 */
	private static String tuningFileName(String pkgNm)
	{
		if (pkgNm == null)
			return ".Tuning";
		String fName;
		int dot = pkgNm.lastIndexOf('.');
		if (dot > 0)
			fName = pkgNm.substring(dot + 1);
		else
			fName = pkgNm;
		// Only the first character is upper-cased. For example "codec" becomes "Codec", giving
		// ".audio.codec.CodecTuning".
		fName = fName.substring(0, 1).toUpperCase() + fName.substring(1);
		return "." + pkgNm + "." + fName + "Tuning";
	}

	/**
	 * Tuning parameter class for parameters which can have values selected from
	 * an enumeration. Values of this type can not take on arbitrary values, but
	 * rather must be set to one of a series of specific values. The integer
	 * value is the index of the selected value in the list.
	 * 
	 */
	public static class EnumTuningParam extends TuningParam
	{
		/** List of valid values for this parameter */
		String[] valid;
		/** Integer value corresponding to the selected value */
		int intValue;

		/**
		 * Construct a new tuning parameter with an enumeration of values.
		 * 
		 * @param nm the name of the tuning parameter
		 * @param dft the string representation of the default value for the
		 *          parameter, which must be found in the valid list
		 * @param set list of valid values for this parameter
		 */
		public EnumTuningParam(String nm, String dft, String[] set)
		{
			super(nm);
			// The array is copied, so later changes to the caller's array do not alter the valid
			// values.
			int len = set.length;
			valid = new String[len];
			System.arraycopy(set, 0, valid, 0, len);
			// This dispatches to EnumTuningParam.setDefault, so dft must be one of the valid
			// values or the constructor throws IllegalArgumentException. valid has to be filled
			// before this call because checkValue reads it.
			setDefault(dft);
		}

		/**
		 * Get the integer value of the selected value for this parameter
		 */
		public int getIntValue()
		{
			if (isSet)
				return intValue;
			return getIntDefault();
		}

		/**
		 * Set the value according to the String representation. This method insures
		 * that the set data is a valid selection from the list.
		 * @param v the value to set
		 */
		public void setValue(String v)
		{
			// checkValue throws before anything is stored, so a bad value leaves the current value
			// in place.
			intValue = checkValue(v);
			super.setValue(v);
		}

		/**
		 * Set the value according to the integer (enumerated value) representation.
		 * @param iv the value to set
		 */
		public void setValue(int iv)
		{
			// The index is checked before intValue is assigned.
			String v = checkValue(iv);
			intValue = iv;
			super.setValue(v);
		}

		/**
		 * Set the default value according to the String representation. This method
		 * insures that the set data is a valid selection from the list.
		 * @param v the value to set
		 */
		public void setDefault(String v)
		{
			int iv = checkValue(v);
			// Enumerations do not use the boolean slot.
			setDefaults(v, iv, false);
		}

		/**
		 * Set the default value according to the integer (enumerated value)
		 * representation.
		 * @param iv the value to set
		 */
		public void setDefault(int iv)
		{
			String v = checkValue(iv);
			setDefaults(v, iv, false);
		}

		/**
		 * Set the default value for a specific role using the String
		 * representation. This method insures that the set data is a valid
		 * selection from the list.
		 * @param role the role to which the defaults are assigned
		 * @param v    the value to set
		 */
		public void setDefault(int role, String v)
		{
			int iv = checkValue(v);
			setDefaults(role, v, iv, false);
		}

		/**
		 * Set the default value for a specific role using the integer (enumerated
		 * value) representation.
		 * @param role the role to which the defaults are assigned
		 * @param iv   the value to set
		 */
		public void setDefault(int role, int iv)
		{
			String v = checkValue(iv);
			setDefaults(role, v, iv, false);
		}

		/**
		 * Verify that the provided value is valid, and if not throw an error.
		 * 
		 * @param i
		 *          the value to check
		 * @return the matching String value
		 * @throws IllegalArgumentException
		 *           if the value is not valid
		 */
		protected String checkValue(int i)
		{
			try
			{
				// Negative indexes also raise ArrayIndexOutOfBoundsException and are reported as
				// out of range.
				String v = valid[i];
				return v;
			}
			catch (ArrayIndexOutOfBoundsException oobx)
			{
				throw new IllegalArgumentException("Value '" + i
					+ "' for tuning parameter " + getName() + " is out of range (0.."
					+ (valid.length - 1) + ")");
			}
		}

		/**
		 * Check that the string value is valid, and if it is convert it to an
		 * integer. Otherwise throw an error.
		 * 
		 * @param v
		 *          the value to check
		 * @return integer equivalent of the string value - the index of the value
		 *         in the selection list
		 * @throws IllegalArgumentException
		 *           if the provided value is not valid
		 */
		protected int checkValue(String v)
		{
			// The match is exact and case-sensitive. If the list holds duplicates, the first index
			// is returned.
			for (int i = 0; i < valid.length; i++)
			{
				if (v.equals(valid[i]))
					return i;
			}
			StringBuffer list = new StringBuffer();
			char sep = '[';
			for (int i = 0; i < valid.length; i++)
			{
				list.append(sep);
				list.append(valid[i]);
				sep = ',';
			}
			list.append(']');
			throw new IllegalArgumentException("Invalid value '" + v
				+ "' for tuning parameter " + getName() + " " + list);
		}

		/**
		 * Assign a value read for this parameter.
		 */
		void read(String v)
		{
			// Values that are read go through setValue, so they are validated the same way as
			// programmatic sets.
			setValue(v);
		}
	}

	/**
	 * Tuning parameter class for integer-based parameters
	 * 
	 */
	public static class IntTuningParam extends TuningParam
	{
		/**
		 * Current integer value of the parameter
		 */
		private int intValue;

		/**
		 * Minimum allowable value for this parameter
		 */
		private int minimum;
		/**
		 * Maximum allowable value for this parameter
		 */
		private int maximum;

		/**
		 * Construct a new integer tuning parameter.
		 * 
		 * @param nm  the name of the tuning parameter
		 * @param dft the default integer value
		 * @param min the minimum allowable value
		 * @param max the maximum allowable value
		 */
		public IntTuningParam(String nm, int dft, int min, int max)
		{
			super(nm);
			minimum = min;
			maximum = max;
			// setDefaults is called directly, not setDefault, so dft is stored without the min/max
			// check.
			setDefaults(Integer.toString(dft), dft, false);
		}

		/**
		 * Get the integer value for this parameter
		 */
		public int getIntValue()
		{
			if (isSet)
				return intValue;
			return getIntDefault();
		}

		/**
		 * Set the value according to the String representation. This method insures
		 * that the set data is a valid value and within the bounds set for this
		 * parameter.
		 * @param v the value to set
		 */
		public void setValue(String v)
		{
			// The string is stored as given while intValue holds the parsed number. For example, "
			// 42 " gives getValue " 42 " and getIntValue 42.
			intValue = checkValue(v);
			super.setValue(v);
		}

		/**
		 * Set the value according to the integer representation.
		 * @param iv the value to set
		 */
		public void setValue(int iv)
		{
			String v = checkValue(iv);
			intValue = iv;
			super.setValue(v);
		}

		/**
		 * Set the default value according to the String representation. This
		 * method insures that the set data is a valid value and within the bounds
		 * set for this parameter.
		 * @param v the value to set
		 */
		public void setDefault(String v)
		{
			int iv = checkValue(v);
			// Like setValue, the default string is kept untrimmed.
			setDefaults(v, iv, false);
		}

		/**
		 * Set the default value according to the integer representation.
		 * @param iv the value to set
		 */
		public void setDefault(int iv)
		{
			String v = checkValue(iv);
			setDefaults(v, iv, false);
		}

		/**
		 * Set the default value for a specific role using the String
		 * representation. This method insures that the set data is a valid value
		 * and within the bounds set for this parameter.
		 * @param role the role to which the defaults are assigned
		 * @param v    the value to set
		 */
		public void setDefault(int role, String v)
		{
			int iv = checkValue(v);
			setDefaults(role, v, iv, false);
		}

		/**
		 * Set the default value for a specific role using the integer
		 * representation. This method insures that the set data is a valid value
		 * and within the bounds set for this parameter.
		 * @param role the role to which the defaults are assigned
		 * @param iv   the value to set
		 */
		public void setDefault(int role, int iv)
		{
			String v = checkValue(iv);
			setDefaults(role, v, iv, false);
		}

		/**
		 * Verify that the integer value is valid, and return the String form of the
		 * value if it is. Throws an exception if the value is not valid.
		 */
		protected String checkValue(int iv) throws IllegalArgumentException
		{
			// Both bounds are inclusive. With min 1 and max 10, the values 1 and 10 are accepted
			// and 0 and 11 are rejected.
			if ((iv < minimum) || (iv > maximum))
				throw new IllegalArgumentException("Value " + iv
					+ " is out of range for tuning parameter " + getName() + " ("
					+ minimum + ".." + maximum + ")");
			return Integer.toString(iv);
		}

		/**
		 * Verify that the string value is valid, convert it to an integer value,
		 * and return the integer value if it is. Throws an exception if the value
		 * is not valid
		 */
		private int checkValue(String v) throws IllegalArgumentException
		{
			// At this point just verify that the data is a valid integer
			int i;
			try
			{
				// Surrounding whitespace and a leading sign are accepted. Numbers outside the int
				// range fail parsing and are reported like non-numeric text.
				i = Integer.parseInt(v.trim());
			}
			catch (NumberFormatException nfx)
			{
				throw new IllegalArgumentException("Value " + v
					+ " could not be converted to an integer value for tuning parameter "
					+ getName());
			}
			// Only the range check's exception matters here. Its string result is not used.
			checkValue(i);
			return i;
		}
	}

	/**
	 * Class of integer constant values - values which can only be set once.
	 * 
	 */
	public static class ConstIntTuningParam extends IntTuningParam
	{
		boolean setOnce = false;

		/**
		 * Create a new constant integer tuning parameter.
		 * @param nm  the name of the tuning parameter
		 * @param dft the default integer value
		 * @param min the minimum allowable value
		 * @param max the maximum allowable value
		 */
		public ConstIntTuningParam(String nm, int dft, int min, int max)
		{
			super(nm, dft, min, max);
		}

		/**
		 * Set the value of this parameter from a String representation. After the
		 * initial set is done, all other calls to this function have no effect.
		 */
		public void setValue(String v)
		{
			// Later sets are ignored silently with no exception. setDefault is not overridden, so
			// defaults can still change.
			if (setOnce)
				return;

			// setOnce is raised only after super.setValue returns, so a first value that fails
			// parsing or the range check throws and leaves the parameter still open to a later
			// set.
			super.setValue(v);
			setOnce = true;
		}

		/**
		 * Set the value of this parameter from an integer representation. After
		 * the initial set is done, all other calls to this function have no
		 * effect.
		 */
		public void setValue(int iv)
		{
			if (setOnce)
				return;

			super.setValue(iv);
			setOnce = true;
		}
	}

	/**
	 * Tuning parameter class for Boolean-based parameters
	 * 
	 */
	public static class BoolTuningParam extends TuningParam
	{
		/**
		 * Current boolean value of the parameter
		 */
		private boolean boolValue;

		/**
		 * Create a new boolean tuning parameter.
		 * @param nm  the name of the tuning parameter
		 * @param dft the default boolean value
		 */
		public BoolTuningParam(String nm, boolean dft)
		{
			super(nm);
			// Booleans do not use the int slot.
			setDefaults(dft ? "true" : "false", 0, dft);
		}

		/**
		 * Get the boolean value of this parameter
		 */
		public boolean getBooleanValue()
		{
			if (isSet)
				return boolValue;
			return getBooleanDefault();
		}

		/**
		 * Set the value of this parameter from a String representation. The data
		 * must be "true" or "false" (ignoring case).
		 */
		public void setValue(String v)
		{
			// The caller's spelling is kept. "TRUE" is stored as the string "TRUE" with boolValue
			// true.
			boolValue = checkValue(v);
			super.setValue(v);
		}

		/**
		 * Set the value of this parameter from a boolean value.
		 */
		public void setBooleanValue(boolean v)
		{
			// This is the boolean setter for this class. setValue(boolean) delegates here.
			boolValue = v;
			super.setValue(v ? "true" : "false");
		}

		/**
		 * Set the value of this parameter from a boolean value.
		 */
		public void setValue(boolean b)
		{
			setBooleanValue(b);
		}

		/**
		 * Set the default value according to the String representation. The value
		 * must be "true" or "false" (ignoring case).
		 * @param v the value to set
		 */
		public void setDefault(String v)
		{
			// The string default keeps the caller's spelling, the same as setValue.
			boolean bv = checkValue(v);
			setDefaults(v, 0, bv);
		}

		/**
		 * Set the default value according to the boolean representation
		 * @param bv the value to set
		 */
		public void setDefault(boolean bv)
		{
			setDefaults(bv ? "true" : "false", 0, bv);
		}

		/**
		 * Set the default value for a specific role using the String
		 * representation. The value must be "true" or "false" (ignoring case).
		 * @param role the role to which the defaults are assigned
		 * @param v    the value to set
		 */
		public void setDefault(int role, String v)
		{
			boolean bv = checkValue(v);
			setDefaults(role, v, 0, bv);
		}

		/**
		 * Set the default value for a specific role using the boolean
		 * representation.
		 * @param role the role to which the defaults are assigned
		 * @param bv   the value to set
		 */
		public void setDefault(int role, boolean bv)
		{
			setDefaults(role, bv ? "true" : "false", 0, bv);
		}

		/**
		 * Verify that the String value is valid, and return the boolean value if
		 * it is.
		 * 
		 * @param v
		 *          value to check
		 * @return boolean representation of the value
		 * @throws IllegalArgumentException
		 *           if the value is not valid
		 */
		protected boolean checkValue(String v) throws IllegalArgumentException
		{
			// Matching ignores case but not whitespace, so " true" is rejected.
			if (v.equalsIgnoreCase("true"))
				return true;
			if (v.equalsIgnoreCase("false"))
				return false;

			throw new IllegalArgumentException("Invalid value '" + v
				+ "' for tuning parameter " + getName() + " (true/false)");
		}
	}
}
