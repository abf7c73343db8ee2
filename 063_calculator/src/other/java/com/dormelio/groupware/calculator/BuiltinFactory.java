package com.dormelio.groupware.calculator;

import com.dormelio.util.I18n;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Create an instance of a builtin class given the name of the function to
 * which it corresponds.
 */
public class BuiltinFactory
{
  /** Source of internationalized strings */
  private I18n i18n = new I18n(this);

  /** Ordered list of prefixes */
  private ArrayList packages = new ArrayList();

  /**
   * Create a new builtin factory.
   */
  public BuiltinFactory()
  {
    // The standard package is always searched
    packages.add("com.dormelio.groupware.calculator.builtin");
  }

  /**
   * Add a builtin package prefix to the list. Each time a new builtin is
   * requested, the name given is used to search for the class to instantiate
   * by using the prefixes in the ordered list (starting with the
   * 'com.dormelio.groupware.calculator.builtin' prefix). New prefixes are
   * added to the end of the list.
   *
   * @param prefix the prefix to add
   */
  public void addBuiltinPrefix(String prefix)
  {
    // Don't add duplicates
    if (packages.contains(prefix))
      return;
    
    // New prefixes are appended, so earlier prefixes, including the standard package, win when two
    // packages define the same builtin.
    packages.add(prefix);
  }

  /**
   * Remove a prefix from the list. If no such prefix is currently registered,
   * nothing happens.
   *
   * @param prefix the prefix to remove
   */
  public void removeBuiltinPrefix(String prefix)
  {
    // The standard package prefix may be removed too; afterwards only the remaining prefixes are
    // searched.
    packages.remove(prefix);
  }

  /**
   * Return the current list of prefixes. The list returned is a clone and can
   * be freely manipulated -- to change the actual list of prefixes, the
   * addBuiltinPrefix and removeBuiltinPrefix methods must be used.
   *
   * @return a clone of the ordered list of prefixes
   */
  public ArrayList getPrefixList()
  {
    // This is a shallow copy: the prefix strings are shared, but the list is separate.
    return (ArrayList)packages.clone();
  }

  /**
   * Create a new instance of the builtin named by name. The name given will
   * be used after capitalizing the first letter and converting any remaining
   * letters to lower case to find the desired class. For example, "FOO" will
   * search for (and create a new instance of) <prefix>.FooBuiltin where
   * <prefix> is one of the prefixes of the factory.
   * <p>
   * If a matching class cannot be found, a ParseException is thrown.
   *
   * @param name the builtin to create
   * @return the created term object
   * @throws ParseException thrown if the desired builtin can't be found
   */
  public Term createInstance(String name) throws ParseException
  {
    // name must be non-empty, since substring(0, 1) throws StringIndexOutOfBoundsException on an
    // empty string. Lookup ignores case, so "sin", "SIN" and "sIn" all become "Sin".
    String first = name.substring(0, 1).toUpperCase();
    String remainder = name.substring(1).toLowerCase();

    String builtin = first + remainder;

    for (Iterator i = packages.iterator(); i.hasNext(); )
    {
      String prefix = (String)i.next();

      // Any failure moves on to the next prefix, including a class that isn't a Term or that lacks
      // a public no-argument constructor.
      try
      {
        Class cls = Class.forName(prefix + "." + builtin + "Builtin");
        return (Term)cls.newInstance();
      }
      catch (Exception ex)
      {
        // Can't find the builtin in this package
      }
    }

    throw new ParseException(
      i18n.getString("BuiltinFactory.unknownBuiltin", name), 0
    );
  }

}
