package com.dormelio.groupware.calculator;

import com.dormelio.util.I18n;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is used to create instances of builtin functions.  Package names
 * are defined to search using a search path.  In effect this allows new
 * builtins to be added without rebuilding the unmodified files.
 */
public class BuiltinFactory
{
  /**
   * Provides access to internationalized strings
   */
  private I18n i18n = I18n.create(this);

  /**
   * The list of package prefixes to use when searching for builtins to
   * instantiate.
   */
  private ArrayList packages = new ArrayList();

  /**
   * Creates a new BuiltinFactory object
   */
  public BuiltinFactory()
  {
    // The built-in package is always searched first, since it is added before any caller can add a
    // prefix.
    packages.add("com.dormelio.groupware.calculator.builtin");
  }

  /**
   * Add a package name to the search path.
   *
   * @param prefix the package name
   */
  public void addBuiltinPrefix(String prefix)
  {
    // Duplicates are ignored so that a package is searched once and a single remove takes it off
    // the path.
    if (packages.contains(prefix))
    {
      return;
    }

    packages.add(prefix);
  }

  /**
   * Remove a package name from the search path.
   *
   * @param prefix the package name
   */
  public void removeBuiltinPrefix(String prefix)
  {
    packages.remove(prefix);
  }

  /**
   * Returns a clone of the current search path.
   *
   * @return the package list as an ArrayList
   */
  public ArrayList getPrefixList()
  {
    return (ArrayList)packages.clone();
  }

  /**
   * Creates a new builtin from the specified name.
   *
   * @param name the builtin's name
   * @return the new builtin object instance
   * @throws ParseException if the specified name didn't match a builtin
   */
  public Term createInstance(String name)
    throws ParseException
  {
    // The name is normalized to an initial capital and a lower-case rest: "sIN" looks up
    // "<prefix>.SinBuiltin". An empty name throws StringIndexOutOfBoundsException here.
    String first = name.substring(0, 1).toUpperCase();
    String remainder = name.substring(1).toLowerCase();
    String builtin = first + remainder;

    Iterator i = packages.iterator();

    while (i.hasNext())
    {
      String prefix = (String)i.next();

      try
      {
        // Prefixes are tried in insertion order. Any failure, such as no class, no usable no-arg
        // constructor, or a class that is not a Term, quietly moves on to the next prefix.
        Class cls = Class.forName(prefix + "." + builtin + "Builtin");

        return (Term)cls.newInstance();
      }
      catch (Exception ex)
      {
      }
    }

    // Offset 0 because the failure applies to the whole name, not a position in the text.
    throw new ParseException(
      i18n.getString(StringsProperties.BUILTINFACTORY_UNKNOWNBUILTIN, new Object[] {name}), 0);
  }
}
