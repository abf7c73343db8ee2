package com.dormelio.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Maintains information on product and component version numbers and copyrights
 * and provides that information via an API.  Version information is read
 * from Version.properties resources.  The manager will search parent packages
 * until it finds version info or until it runs out of package components.
 * For example, for the class baz.foo.bar.Baz, the packages baz.foo.bar and
 * baz.foo would be searched.
 *
 * A component can get its version, name, and/or copyright information
 * into the manager by:
 *
 * <ul>
 * <li>Installing a Properties File
 * <ul>
 * <li><strong>File Name</strong>: Version.properties</li>
 * <li><strong>Location</strong>: Anywhere in the component's package hierarchy</li>
 * <li><strong>Properties</strong>:
 * <ul>
 *  <li><strong>Component.name</strong>   (required)</li>
 *  <li><strong>Component.version</strong> (required)</li>
 *  <li><strong>Component.copyrightBy</strong> (optional)</li>
 *  <li><strong>Component.copyrightDate</strong> (optional)</li>
 *  <li><strong>Component.copyrightTerms</strong> (optional)</li>
 *  <li><strong>Component.dependencies</strong> (optional, comma separated list of base classes for its dependencies which have Library properties files)</li>
 *  <li><strong>Library.name</strong> (required if this is a library)</li>
 *  <li><strong>Library.version</strong> (if this is a library)</li>
 *  <li><strong>Library.copyright</strong> (if this is a library)</li>
 *  <li><strong>Library.url</strong> (optional if this is a library)</li>
 *  <li><strong>Library.dependencies</strong> (optional, same as Component.dependencies)</li>
 *  </ul>
 *  </li>
 *  </ul>
 *  </li>
 * <li>Registering with the version manager
 *  <ul>
 *  <li>Register a Properties object, class name string, a class, or a class
 *      instance using:
 *    <ul>
 *    <li><strong>Product</strong>: VersionManager.getInstance().registerProduct()</li>
 *    <li><strong>Component</strong>: VersionManager.getInstance().registerComponent()</li>
 *    </ul>
 *    </li>
 *  <li>Note: Only one Product may be registered with the version manager.
 *      Registering a second Product results in an IllegalStateException
 *      being thrown.</li>
 *  </ul>
 *  </li>
 * </ul>
 */
public class
VersionManager
    implements ComponentRegistrar
{
    /** The class instance */
    private static VersionManager instance = new VersionManager();

    /** Index of product major version in a version array */
    private static final int PRODUCT_MAJOR = 0;
    /** Index of product minor version in a version array */
    private static final int PRODUCT_MINOR = 1;
    /** Index of minimum component major version in a version array */
    private static final int COMPONENT_MAJOR = 2;
    /** Index of minimum component minor version in a version array */
    private static final int COMPONENT_MINOR = 3;
    /** Whitespace used to pad columns */
    private static final String WHITESPACE = "                                ";

    /**
     * Defines the structure for a version number.  Valid version numbers
     * have at least one part and can have up to the available number of
     * integer values.
     */
    class
    Version
    {
        /** Component or library name */
        public String name = null;
        /** The version, a set of at least one dot-separated integer values */
        public int[] version = null;

        /**
         * Sets both the name and the version.
         *
         * @param nm    name of the component or library
         * @param ver   version number parts
         */
        public
        Version ( String nm, int[] ver )
        {
            name = nm;
            // The array is stored as given, not copied.
            version = ver;
        } // constructor

        /**
         * Sets both the name and the version.
         *
         * @param nm    name of the component or library
         * @param ver   version number, dot-separated values
         */
        public
        Version ( String nm, String ver )
        {
            name = nm;
            version = parse ( ver );
        } // constructor

        /**
         * Returns the version number as a String.
         *
         * @return String representing the version number
         */
        public String
        getVersionString ( )
        {
            StringBuffer  buf = new StringBuffer ( );

            for (int i = 0; i < version.length; i++) {
                if ( i > 0 ) buf.append ( '.' );
                buf.append ( version [i] );
            }

            return buf.toString();
        } // getVersionString

        /**
         * Returns a single line of text that contains the version information.
         *
         * @param pad   width of the name column in a tabular listing
         * @return A one line String representation of this object.
         */
        public String
        toString ( int pad )
        {
            StringBuffer    buf = new StringBuffer ( name );

            // Names are padded to pad + 1 characters. With pad 10 and name "core", ws is 7, so the
            // version starts at index 11.
            int ws = pad - name.length() + 1;

            // A name longer than pad by two or more characters gets a single space.
            if ( ws < 0 ) ws = 1;
            while (ws > 0)
            {
                // WHITESPACE is appended in chunks of its own length, so pads wider than it still
                // work.
                if ( ws > VersionManager.WHITESPACE.length() ) {
                    buf.append ( VersionManager.WHITESPACE );
                    ws -= VersionManager.WHITESPACE.length();
                } else {
                    buf.append ( VersionManager.WHITESPACE.substring(0,ws) );
                    ws = 0;
                }
            }
            buf.append ( getVersionString() );

            return buf.toString();
        } // toString

        /**
         * Returns a single line of text that contains the version information.
         *
         * @return A one line String representation of this object.
         */
        public String
        toString ( )
        {
            return toString ( 0 );
        } // toString

        /**
         * Compares this product version number against the given version.
         * The parameter indicates the version to compare against.  The
         * return value indicates whether this is more recent.
         *
         * @param   vStr    contains a dot-separated integer string
         * @return true if this version is more recent than the one provided
         */
        public boolean
        isNewerThan ( String vStr )
        {
            int[]   ver = parse ( vStr );

            // Parts are compared left to right. Extra parts on this version make it newer only if
            // all shared parts are equal. So 3.1.2 is newer than 3.1, 3.1 is not newer than 3.1.2,
            // and equal versions give false.
            for (int i = 0; i < version.length; i++) {
                if ( i >= ver.length ) return true;
                else if ( version[i] > ver[i] ) return true;
                else if ( version[i] < ver[i] ) return false;
            }

            return false;
        } // isNewerThan

        /**
         * Takes a dot-separated string and converts it into an array of
         * corresponding integer values.  Each part of the version string
         * must be a valid, non-negative, integer
         *
         * @param string    version string to convert to int[]
         * @return int[] corresponding to the dot-separated version number.
         */
        public int []
        parse ( String string )
        {
            return VersionManager.parse ( string );
        } // parse

    } // Version

    /**
     * Defines the structure for product and component copyright information.
     * Each copyright may have an associated work, a holder of the copyright,
     * a list of years for the copyright, and a set of terms associated with
     * the copyright.  The product copyright has no work; component copyrights
     * use the component name as the work.
     */
    class
    Copyright
    {
        /** Work being copyrighted */
        public String work = null;
        /** Holder of the copyright */
        public String holder = null;
        /** List of years significant to the copyright */
        public int[] years = null;
        /** Terms of usage for the copyrighted work */
        public String terms = null;

        /**
         * Builds a copyright from the given work, holder, years and terms.
         *
         * @param workName   Work associated with this copyright
         * @param holderName Person(s) or company holding the copyright
         * @param yearSpec   String listing years significant to this work
         * @param termsText  Agreement that specifies usage conditions
         */
        public
        Copyright ( String workName, String holderName, String yearSpec, String termsText )
        {
            work    = workName;
            holder  = holderName;
            years   = new int[0];
            terms   = termsText;

            addYears ( yearSpec );
        } // constructor

        /**
         * Adds the given years to the list of years for the copyright.  The
         * year values must be integers separated by commas,
         * ranges separated with a dash, or any combination of the same.
         *
         * @param desc  String compatible with the following regular expression:<p>
         *<code>
         * desc :: dddd [ (-dddd | , dddd)* ]
         *</code>
         */
        public void
        addYears ( String desc )
        {
            // Delimiters are returned as tokens so commas and dashes can be told apart. Whitespace
            // around a token is trimmed, but a space inside a number makes parseInt throw
            // NumberFormatException. For example, "1999-2001,2004" adds 1999, 2000, 2001 and 2004.
            StringTokenizer   parser = new StringTokenizer ( desc, ",-", true );
            int prev = -1;
            int start = -1;

            // A blank spec leaves the year list empty.
            if ( desc.trim().equals ( "" ) ) return;

            while ( parser.hasMoreTokens() )
            {
                String  token = parser.nextToken ( );
                token = token.trim ( );

                if ( token.equals(",") ) {
                    if ( prev < 0 ) throw new IllegalArgumentException (
                        "Comma without preceeding year.  '" + desc +"'" );

                    // After a range, prev still holds the range's first year, so that year is
                    // added a second time here or at the end. This is harmless only because
                    // addYear ignores duplicates.
                    addYear ( prev ); // Add the year before the comma
                    prev = -1; // Comma ends current year
                    continue;
                } else if ( token.equals("-") ){
                    if ( start > 0 ) throw new IllegalArgumentException ( // Repeated dash?
                        "Invalid construct '--'.  '" + desc +"'" );

                    if ( prev < 0 ) throw new IllegalArgumentException (
                        "Dash without preceeding year.  '" + desc +"'" );

                    // start holds the range's first year until the closing year arrives. A
                    // reversed range such as "2004-1999" is rejected below.
                    start = prev; // Starting year is the last year (not added yet)
                    continue;
                }

                int curr = Integer.parseInt ( token, 10 );

                if ( start > 0 ) {
                    if ( start > curr ) throw new IllegalArgumentException (
                        "Year range reversed '" + start + "-" + curr + "'");
                    // Process range, add each year to list
                    for (int i = start; i <= curr; i++) addYear ( i );
                    start = -1; // Range ends current year
                } else { // Save beginning of possible range
                    if ( prev > 0 ) throw new IllegalArgumentException (
                        "Years must be separated by commas or dashes.  '"
                        + desc +"'" );
                    prev = Integer.parseInt ( token, 10 );
                }
            }
            // Processed entire string, check for errors
            if ( start > 0 ) throw new IllegalArgumentException (
                "Copyright year spec ends with '-'.  '" + desc +"'" );
            // Error if previous code was a comma
            if ( prev < 0 ) throw new IllegalArgumentException (
                "Copyright year spec ends with ','.  '" + desc +"'" );
            addYear ( prev ); // Add the last year
        } // addYears

        /**
         * Imports an integer set of years into the copyright list.
         *
         * @param when  List of years.
         */
        public void
        addYears ( int[] when )
        {
            for (int i = 0; i < when.length; i++) addYear (when[i]);
        } // addYears

        /**
         * Imports a year into the copyright list.  The method
         * sorts the list chronologically.  No duplicates are entered.
         *
         * @param when  a year.
         */
        public void
        addYear ( int when )
        {
            // Search for an insertion point in the existing sorted years
            for (int i = 0; i < years.length; i++) {
                // NOP if already there
                if ( when == years[i] ) return;
                // Need to expand array and insert the new year at the correct index.
                if ( when < years[i] ) {
                    // years stays sorted ascending with no duplicates, and each insert copies the
                    // whole array. Adding 2001 to [1999, 2003] gives [1999, 2001, 2003].
                    int newYears[] = new int[years.length + 1];
                    // Copy years already checked
                    System.arraycopy ( years, 0, newYears, 0, i );
                    // Insert new year
                    newYears[i] = when;
                    // Copy remaining years
                    System.arraycopy ( years, i, newYears, i+1, years.length - i );
                    // Replace years with newly expanded array
                    years = newYears;
                    return;
                }
            }
            // Need to expand array and add new year at the end.
            int newYears[] = new int[years.length + 1];
            // Copy over old years
            System.arraycopy ( years, 0, newYears, 0, years.length );
            // Add new year
            newYears[years.length] = when;
            years = newYears;

            return;
        } // addYear

        /**
         * Two copyrights are compatible if they come from the same holder,
         * have the same terms (or the other has none), and if they both have
         * a work that they are the same or one does not have a work.
         *
         * @param other The other copyright in the comparison
         * @return false If they are incompatible, otherwise true
         */
        public boolean
        isCompatibleWith ( Copyright other )
        {
            if ( holder.equals ( other.holder ) == false ) return false;

            if ( terms == null || other.terms == null ) {
                if ( terms == null && other.terms != null ) return false;
            } else if ( terms.equals(other.terms) == false ) return false;

            if ( work != null && other.work != null ) {
                if ( work.equals ( other.work ) == false ) return false;
            }

            // Compatibile
            return true;
        } // isCompatibleWith

        /**
         * Generates a copyright string that combines the copyright
         * information into a single line of text.
         *
         * @return copyright as a single string.
         */
        public String
        toString ( )
        {
            StringBuffer buf = new StringBuffer ( );
            int first = -1; // No years
            int last = -1; // No years

            // This relies on years being sorted and unique. [1999, 2000, 2001, 2004] prints as
            // "1999-2001,2004".
            for (int i = 0; i < years.length; i++) {
                // Process all years, break out ranges
                if ( last < 0 ) { // No years processed yet.
                    buf.append ( years[i] );
                    first = last = years[i];
                } else if ( last+1 == years[i] ) { // Continuing previous range
                    last = years[i];
                } else { // Break in years.  New year does not follow the last.
                    // A single year prints alone; a dash and end year appear only when the run
                    // spans more than one year.
                    if ( last > first ) { // Close the previous range
                        buf.append ( '-' );
                        buf.append ( last );
                    }
                    // Separate from this year
                    buf.append ( ',' );
                    buf.append ( years[i] );
                    first = last = years[i];
                }
            }
            // Close last range
            if ( last > first ) {
                buf.append ( '-' );
                buf.append ( last );
            }
            // With no years, dates is an empty string.
            String dates = buf.toString ( );
            // Remove existing info
            buf.setLength ( 0 );

            if ( work != null ) {
                buf.append ( i18n.getString (
                    "VersionManager.partCopyright", work, dates, holder ) );
            } else {
                buf.append ( i18n.getString (
                    "VersionManager.copyright", dates, holder ) );
            }

            // Terms follow the localized text after ", ".
            if ( terms != null ) {
                buf.append ( ", " );
                buf.append ( terms );
            }

            return buf.toString();
        } // toString
    } // Copyright

    /**
     * Defines the storage data structure which tracks library version
     * and copyright information.
     */
    class
    Library
    {
        /** The name of the library which is being described. */
        String name;
        /** The version number associated with the library. */
        String version;
        /** The copyright attributions associated with the library. */
        String copyright;
        /** An information URL associated with the library. */
        String URL;
        /**
         * Constructor that provides initial values for all fields.
        *
        * @param nm           initial name of the library.
        * @param ver          initial version of the library.
        * @param rights       initial copyright attribution statement associated
        *                     with the library.
        * @param url          initial information URL associated with the library
        *                     or null if not needed.
        */
        public
        Library ( String nm, String ver, String rights, String url )
        {
            super ( );

            name = nm;
            version = ver;
            copyright = rights;
            URL = url;
        } // constructor

        /**
         * Returns a one line description of the library information.
         * The line lists the name and version number of the library.
         *
         * @return one line library name and version number
         */
        public String
        toString ( )
        {
            return toString ( 0 );
        } // toString

        /**
         * Returns a one line description of the library information.
         * The line lists the name and version number of the library.
         *
         * @param pad   width of the name column in a tabular listing
         * @return A one line String representation of this object.
         */
        public String
        toString ( int pad )
        {
            StringBuffer    buf = new StringBuffer ( name );

            // Same column rule as Version.toString(int). The version is the raw property text and
            // prints as "null" when Library.version was absent.
            int ws = pad - name.length() + 1;

            if ( ws < 0 ) ws = 1;
            while ( ws > 0 )
            {
                if ( ws > VersionManager.WHITESPACE.length() ) {
                    buf.append ( VersionManager.WHITESPACE );
                    ws -= VersionManager.WHITESPACE.length();
                } else {
                    buf.append ( VersionManager.WHITESPACE.substring(0, ws) );
                    ws = 0;
                }
            }
            buf.append ( version );

            return buf.toString();
        } // toString
    } // Library

    /** Product name and version number */
    private Version productVer = null;
    /** Map of component names to component versions. */
    private TreeMap componentVer = new TreeMap ( new StringComparator() );
    /** Product copyright */
    private Copyright productCopyright = null;
    /** Component copyrights */
    private LinkedList componentCopyright = new LinkedList ( );
    /** Map of library version and copyright information by packages */
    private HashMap libByPkg = new HashMap ( );
    /** Map of library version and copyright information by name */
    private TreeMap libByName = new TreeMap ( new StringComparator() );
    /** Used for localization of messages */
    private I18n i18n = new I18n ( this );

    /**
     * Creates a version manager.  {@link #getInstance()} gives the shared
     * one; an application may make its own and hand it to its components.
     */
    public
    VersionManager ( )
    {
        super ( );
    } // constructor

    /**
     * Returns true if a product is registered.
     *
     * @return false if no versions have been registered, true otherwise.
     */
    public boolean
    hasVersions ( )
    {
        // Only the product counts; registerComponent also requires one.
        return productVer != null;
    } // hasVersions

    /**
     * Returns true if any copyrights are recorded.  This method will
     * return true if any component provided a copyright and will
     * return true if a product provided a copyright.
     *
     * @return false if no copyrights have been registered, true otherwise.
     */
    public boolean
    hasCopyrights ()
    {
        return productCopyright != null || ! componentCopyright.isEmpty();
    } // hasCopyrights

    /**
     * Register the name, version and copyrights of the product or
     * main runtime component.  Only one can be registered.  The
     * name, version, and copyright information can be passed as
     * a class name String, a class, an instance of a class, or a
     * Properties instance which has the product's values.
     *
     * @param obj   A class, an instance, or a Properties instance which
     *              has the product's version and copyright data.
     *
     * @throws IllegalArgumentException Always thrown when a Copyright
     *      or Component cannot be built.  The reason will indicate
     *      why the call failed.
     * @throws IllegalStateException Thrown when a previous product has
     *      already been registered.
     */
    public void
    registerProduct ( Object obj )
    {
        if ( UtilDebug.VERSION.show() ) {
            Debug.message ( this, "registerProduct",
                "Register product using " + obj);
        }

        // A missing resource, name or version returns quietly; only a second product throws.
        Properties props = getResourceFor ( obj, "Product.name" );

        if ( props == null ) {
            if ( UtilDebug.VERSION.show() ) {
                Debug.message ( this, "registerProduct",
                    "No version resources found for product " + obj);
            }
            return;
        }

        String  pName = props.getProperty ( "Product.name" );
        String  pVer = props.getProperty ( "Product.version" );

        if ( pName == null || pVer == null ) {
            if ( UtilDebug.VERSION.show() ) {
                Debug.message ( this, "registerProduct",
                    "Required values missing for product " + obj);
            }
            return;
        }

        synchronized ( this ) {
            // The check is inside the lock, so two concurrent registrations cannot both pass it.
            if ( productVer != null ) throw new IllegalStateException (
                "Only one product can be registered with the version manager.\n "
                + pName + " " + pVer );
            // Add the Product Version
            productVer = new Version ( pName, pVer );
            productCopyright = getCopyright ( props, "Product", null );
        }
    } // registerProduct

    /**
     * Register the name, version and copyrights of a component.  If
     * the same copyright is used as the Product, add the component's
     * years to the Product copyright.  The name, version, copyrights,
     * and dependencies are pulled from a Version.properties file that
     * follows the following template:
     *
     *  Component.name=
     *  Component.version=
     *  Component.copyrightBy=
     *  Component.copyrightDate=
     *  Component.copyrightTerms=
     *  Component.dependencies=
     *
     * The dependencies value is a comma separated list of base
     * classes for the dependencies which register third party
     * libraries.  Third party libraries only provide information
     * on the library.  Their properties file format is:
     *
     * Library.name=
     * Library.version=
     * Library.copyright=
     * Library.url=            (optional)
     * Library.dependencies=   (optional)
     *
     * @param obj   A class, an instance, or a Properties instance which
     *              has the component's version and copyright data.
     *
     * @throws IllegalArgumentException Always thrown when a Copyright
     *      or Component cannot be built.  The reason will indicate
     *      why the call failed.
     */
    public void
    registerComponent ( Object obj )
    {
        if ( UtilDebug.VERSION.show() ) {
            Debug.message ( this, "registerComponent",
                "Register component using " + obj);
        }

        Properties props = getResourceFor ( obj, "Component.name" );

        if ( props == null ) {
            if ( UtilDebug.VERSION.show() ) {
                Debug.message ( this, "registerComponent",
                    "No resouorces found for component " + obj);
            }
            return;
        }

        String  cName = props.getProperty ( "Component.name" );
        String  cVer = props.getProperty ( "Component.version" );

        if ( cName == null || cVer == null ) {
            if ( UtilDebug.VERSION.show() ) {
                Debug.message ( this, "registerComponent",
                    "Required values missing for component " + obj);
            }
            return;
        }

        // The product check and all updates run under the instance lock; reading the properties
        // above does not.
        synchronized ( this ) {
            if ( productVer == null ) throw new IllegalStateException (
                "A component may not be registered without a product.\n    "
                + cName + " " + cVer );

            // Both this version and the product version need at least two parts, because the
            // checks below read indexes 0 and 1. A version such as "3" throws
            // ArrayIndexOutOfBoundsException. A non-numeric part throws NumberFormatException.
            Version version = new Version ( cName, cVer );

            // Make sure major versions match
            if ( version.version[PRODUCT_MAJOR] != productVer.version [PRODUCT_MAJOR] ) {
                throw new IllegalArgumentException (
                    "Component " + version +
                    " has an incompatible major number with " + productVer );
            }
            // Keep track of the largest minor production release used by the product.
            if ( version.version[PRODUCT_MINOR] > productVer.version[PRODUCT_MINOR] ) {
                // The product's own version array is raised in place. With product 3.1 and
                // component 3.4, the product afterwards reports 3.4, and isNewerThan compares
                // against 3.4.
                productVer.version[PRODUCT_MINOR] = version.version[PRODUCT_MINOR];
            }
            // Add the version
            componentVer.put ( cName, version );

            // Add the Component copyright
            Copyright   copyright = getCopyright ( props, "Component", cName );

            // See if this copyright can be combined with the
            // product copyright.
            if ( copyright != null && productCopyright != null
                && productCopyright.isCompatibleWith ( copyright )) {
                // Update the product copyright
                productCopyright.addYears ( copyright.years );
                // Don't register this copyright
                copyright = null;
            }

            if ( copyright != null ) componentCopyright.add ( copyright );
            String dependencies = props.getProperty ( "Component.dependencies" );
            if ( dependencies != null ) parseDependencies ( dependencies );
        }
    } // registerComponent

    /**
     * Reads the copyright information from the provided Properties instance.
     * The copyright information is optional.  Absence of the information
     * returns null;
     *
     * @param props             Version.properties info
     * @param prefix            Component or Product
     * @param part              Work name for the copyright
     */
    private Copyright
    getCopyright ( Properties props, String prefix, String part )
    {
        String  holder = props.getProperty ( prefix + ".copyrightBy" );
        String  dates = props.getProperty ( prefix + ".copyrightDate" );
        String  terms = props.getProperty ( prefix + ".copyrightTerms" );

        if ( dates != null || holder != null ) {
            if ( dates == null || holder == null ) throw new IllegalArgumentException (
                "Both " + prefix + ".copyrightBy and " + prefix + ".copyrightDate are required."
            );

            return new Copyright ( part, holder, dates, terms );
        }

        return null;
    } // getCopyright

    /**
     * Generates a full product version listing, including the product version
     * plus the component and library version numbers.  If no versions are
     * available a zero length string is returned.
     *
     * @return empty string if no product is registered, full version listing otherwise
     */
    public String
    getVersions ( )
    {
        if ( hasVersions () == false ) return "";

        StringBuffer    buf = new StringBuffer ( );
        int nameLen = 0;

        // The product line comes first. Each entry starts with "\n    ", so a blank line separates
        // the product from the indented list.
        buf.append ( productVer );
        buf.append ( '\n' );

        // Generate the column width for names.
        for ( Iterator it = componentVer.keySet().iterator();
                    it.hasNext(); ){
            // The width covers both components and libraries, so every version lines up in one
            // column.
            String nm = (String)it.next();
            if ( nm.length() > nameLen ) nameLen = nm.length();
        }
        for (Iterator it = libByName.keySet().iterator(); it.hasNext();){
            String nm = (String)it.next();
            Library lib = (Library)libByName.get ( nm );
            if ( nm.length() > nameLen ) nameLen = nm.length();
        }
        // Generate report
        for ( Iterator it = componentVer.keySet().iterator(); it.hasNext(); ){
            // Components come first, then libraries, each in its map's key order.
            String nm = (String)it.next();
            Version ver = (Version)componentVer.get ( nm );
            buf.append ( "\n    " );
            buf.append ( ver.toString ( nameLen ) );
        }
        for (Iterator it = libByName.keySet().iterator(); it.hasNext();){
            String nm = (String)it.next();
            Library lib = (Library)libByName.get ( nm );
            buf.append ( "\n    " );
            buf.append ( lib.toString ( nameLen ) );
        }

        return buf.toString ( );
    } // getVersions

    /**
     * Generates a full copyright listing of the product copyright
     * followed by the component copyrights, one per line.  If
     * no copyrights are available a zero length string is
     * returned.
     *
     * @return empty string if no copyright is registered, full copyright listing otherwise
     */
    public String
    getCopyrights ( )
    {
        if ( hasCopyrights() == false ) return "";

        StringBuffer    buf = new StringBuffer ( );

        if ( productCopyright != null ) buf.append ( productCopyright );

        for (Iterator i = componentCopyright.iterator(); i.hasNext(); ) {
            Copyright   c = (Copyright)i.next();

            if ( buf.length() > 0 )  buf.append ( '\n' );

            buf.append ( c );
        }

        return buf.toString();
    } // getCopyrights

    /**
     * Gets whether the copyright for a specified component / library is
     * available.  If the <b>name</b> parameter is null, the
     * product copyright is checked.  If the copyright for the
     * component / library is unknown false is returned.
     * @param name      component name or null for the product name
     *
     * @return true if a copyright exists
     */
    public boolean
    hasCopyright ( String name )
    {
        try {
            // Any exception, including the one for an unknown name, maps to false.
            return getCopyright(name) != null;
        } catch (Throwable t) {}
        return false;
    } // hasCopyright

    /**
     * Returns the product copyright if the <b>name</b>
     * parameter is null, otherwise the copyright for the
     * named component / library is returned.  If the copyright for the
     * named component / library is unknown a IllegalArgumentException is thrown.
     *
     * @param name      component name or null for the product name
     *
     * @return The copyright for the named component / library or the product copyright
     */
    public String
    getCopyright ( String name )
    {
        if ( name == null ) {
            if ( productCopyright == null ) {
                throw new IllegalArgumentException ( "No product copyright defined" );
            }
            return productCopyright.toString ( );
        }

        for (Iterator i = componentCopyright.iterator(); i.hasNext(); ) {
            Copyright   cp = (Copyright)i.next();

            if ( name.equals ( cp.work ) ) return cp.toString ( );
        }

        Library lib = (Library)libByName.get ( name );

        if ( lib != null ) return lib.copyright;

        throw new IllegalArgumentException ( "Unknown component '" + name + "'" );
    } // getCopyright

    /**
     * Gets whether a specified library has an information URL defined.  If
     * an unknown library is specified then false is returned.
     * @param name      library name
     * @return true if an information URL is available
     */
    public boolean
    hasInfoURL ( String name )
    {
        try {
            // Any exception, including the one for an unknown library, maps to false.
            return getInfoURL(name) != null;
        } catch (Throwable t) {}
        return false;
    } // hasInfoURL

    /**
     * Returns the information URL for a specified library.  If an unknown
     * library is specified then an IllegalArgumentException is thrown.
     * @param name      library name
     * @return the information URL for the named library
     */
    public String
    getInfoURL ( String name )
    {
        Library lib = (Library)libByName.get ( name );

        if ( lib == null ) throw new IllegalArgumentException ( "Unknown library '" + name + "'" );

        return lib.URL;
    } // getInfoURL

    /**
     * Generates the version listing followed by the copyright listing.
     * If no product is registered a zero length string is returned.
     *
     * @return empty string if no product is registered, full listing otherwise
     */
    public String
    toString ( )
    {
        if ( hasVersions() && hasCopyrights() ) {
            return getVersions() + "\n\n" + getCopyrights ();
        } else if ( hasVersions() ) {
            return getVersions();
        }

        return "";
    } // toString

    /**
     * Compares the versions of the product.  The preceeding version number
     * is passed as a parameter and the product version is compared against
     * it part by part.  Can be used to easily check for the existence of
     * an update.
     *
     * @param version   contains a dot separated integer string
     * @return true if this version is more recent than the one provided
     */
    public boolean
    isNewerThan ( String version )
    {
        // With no product registered the answer is false.
        if ( productVer == null ) return false;
        return productVer.isNewerThan ( version );
    } // isNewerThan

    /**
     * Takes a dot-separated string and converts it into an array of
     * corresponding integer values.  Each part of the version string
     * must be a valid, non-negative, integer
     *
     * @param string    version string to convert to int[]
     * @return int[] corresponding to the dot-separated version number.
     */
    public static int []
    parse ( String string )
    {
        ArrayList   version = new ArrayList ( );

        // Empty tokens are dropped, so "1..2" gives [1, 2] and an empty string gives a
        // zero-length array.
        StringTokenizer parser = new StringTokenizer (string, ".", false);

        while ( parser.hasMoreTokens() )
        {
            String  part = parser.nextToken ( );
            // A non-numeric part throws NumberFormatException. "-1" passes parseInt and is
            // rejected by the check below.
            int value = Integer.parseInt ( part, 10 );
            if ( value < 0 ) throw new NumberFormatException (
                "Version numbers may not have negative parts." );

            version.add ( new Integer( value ) );
        }

        int parts[] = new int[version.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = ((Integer)version.get(i)).intValue();
        }

        return parts;
    } // parse

    /**
     * Returns the version number of the product as a String.
     *
     * @return the product version, e.g. "10.2"
     */
    public String
    getProductVer ( )
    {
        return getVersionString ( null );
    } // getProductVer

    /**
     * Returns the major (first) part of the product version number.
     *
     * @return the product major version
     */
    public int
    getProductMajorVersion ( )
    {
        return productVer.version [PRODUCT_MAJOR];
    } // getProductMajorVersion

    /**
     * Returns the copyright listing with the characters that HTML gives a
     * meaning replaced by entities, for showing in HTML text.
     *
     * @return the copyright listing, escaped for HTML
     */
    public String
    getHtmlCopyrights ( )
    {
        return StringUtils.htmlEscape ( getCopyrights () );
    } // getHtmlCopyrights

    /**
     * Returns the internal name of the product
     *
     * @return product internal name
     */
    public String
    getProductName ( )
    {
        // Requires a registered product; otherwise productVer is null and this throws
        // NullPointerException.
        return productVer.name;
    } // getProductName

    /**
     * Returns an iterator over all the registered components
     *
     * @return Iterator over component names
     */
    public Iterator
    componentIterator ( )
    {
        return componentVer.keySet().iterator();
    } // componentIterator

    /**
     * Returns an iterator over all the registered libraries
     *
     * @return Iterator over library names
     */
    public Iterator
    libraryIterator ( )
    {
        return libByName.keySet().iterator();
    } // libraryIterator

    /**
     * Returns a version number as a string.  The component name is
     * passed as a parameter and the version is returned.  If the
     * component name parameter is null then the product version is
     * returned.  If the requested library / component is unknown a
     * IllegalArgumentException is thrown.
     *
     * @param   name    component name or null to return the product version
     * @return String version number of the component or product
     */
    public String
    getVersionString ( String name )
    {
        if ( name == null ) {
            if ( productVer == null ) {
                throw new IllegalArgumentException ( "No product version defined" );
            }
            return productVer.getVersionString();
        }

        // Lookup order is components, then libraries, then the product's own name. A component or
        // library sharing the product's name wins.
        Version ver = (Version)componentVer.get ( name );

        if ( ver != null ) return ver.getVersionString();

        Library lib = (Library)libByName.get ( name );

        // This is the raw Library.version text and may be null.
        if ( lib != null ) return lib.version;

        if ( productVer != null && name.equals ( productVer.name ) ) {
            return productVer.getVersionString();
        }

        throw new IllegalArgumentException ( "Unknown component '" + name + "'" );
    } // getVersionString

    /**
     * Finds the resource, Version.properties, for the class or
     * one of its parent packages.  If the <b>key</b> is not null only
     * properties files that contain the named key are returned.
     * If <b>obj</b> is an instance of Properties it is returned, if <b>obj</b>
     * is a String it is used as the first package name to search.
     * If <b>obj</b> is a Class, the search starts at its package; for any
     * other instance, the search starts at the package of its class.
     *
     * @param obj       String package name, class, instance, or the properties object
     * @param key       property that must be in the returned properties
     * @return A Properties instance for the class or found parent.
     *      null if none can be found.
     */
    private Properties
    getResourceFor ( Object obj, final String key )
    {
        String  nm = null;
        // This runs before the Properties check, so a null obj throws NullPointerException.
        Class   cls = obj.getClass ( );
        Properties  props = new Properties ( );

        if ( obj instanceof Properties ) return (Properties)obj;

        // A String is taken as the starting package name, not a class name. cls then stays
        // String.class, so resources are looked up through that class.
        if ( obj instanceof String ) nm = (String)obj;
        else if ( obj instanceof Class ) cls = (Class)obj;

        if ( nm == null ) {
            nm = cls.getName ( );
            int dot = nm.lastIndexOf ( '.' );
            // A class in the default package has no package to search.
            if ( dot < 0 ) return null; // Error
            // Package name
            nm = nm.substring ( 0, dot );
        }

        // Only packages with at least two components are tried. For baz.foo.bar.Baz the search
        // reads baz/foo/bar/Version.properties, then baz/foo/Version.properties, and stops before
        // baz.
        while ( nm.indexOf ('.') > 0 )
        {
            // Build each package's properties file name
            String  path = "/" + nm.replace ( '.', '/' ) + "/Version.properties";
            // Use the class to locate resources from the class loader
            InputStream stream = cls.getResourceAsStream ( path );

            // A file that fails to load is skipped, and the search moves on to the parent package.
            try {
                if ( stream != null ) {
                    props.load ( stream );
                    if ( key == null || props.containsKey ( key ) ) return props;
                    // One Properties object is reused for every package tried, so it is cleared
                    // when a file lacks the key. Without this, that file's entries would be mixed
                    // into the result for a parent package.
                    props.clear();
                }
            } catch (Exception ex) {}
            // Not found, chop off the last package component
            int idx = nm.lastIndexOf ( '.' ); // Must be in the package.
            // idx is always positive here, because the loop condition found a dot past index 0.
            nm = nm.substring ( 0, idx );
        }

        return null; // Not found.
    } // getResourceFor

    /**
     * Parses a comma separated list of library classes.  For each library
     * which is not already known, its version info is obtained
     * along with its copyright.  Classes that cannot be loaded are skipped.
     */
    private void
    parseDependencies ( String deps )
    {
        if ( UtilDebug.VERSION.show() ) {
            Debug.message ( this, "parseDependencies",
                "Got dependencies: " + deps );
        }

        // Tokens are not trimmed. In "a.b.C, d.e.F" the second entry is " d.e.F", which
        // Class.forName cannot load, so it is skipped.
        StringTokenizer parser = new StringTokenizer ( deps, "," );

        while ( parser.hasMoreTokens() ) {
            String libClass = parser.nextToken ( );
            int dot = libClass.lastIndexOf ( '.' );
            Class cls = null;
            if ( UtilDebug.VERSION.show() ) {
                Debug.message ( this, "parseDependencies",
                    "  parsing " + libClass);
            }
            // A class name without a package gives no package key and is skipped.
            if ( dot < 0 ) continue;

            String  lib = libClass.substring ( 0, dot );
            if ( UtilDebug.VERSION.show() ) {
                Debug.message ( this, "parseDependencies",
                    "    lib=" + lib );
            }
            // Libraries are keyed by the package of the listed class, so two classes from one
            // package load the library only once.
            if ( libByPkg.containsKey ( lib ) ) continue; // Already parsed.

            // Class.forName also initializes the class it loads.
            try {
                // The class may or may not be present.
                cls = Class.forName ( libClass );
            } catch (Throwable t) {
                if ( UtilDebug.VERSION.show() ) {
                    Debug.message ( this, "parseDependencies",
                        Debug.getStackTrace(t) );
                }
                // A failed load is not recorded, so later registrations try the same class again.
                continue;
            }

            Properties props = getResourceFor ( cls, "Library.name" );

            if ( props == null ) continue;

            String  name = props.getProperty ( "Library.name" );
            String  ver = props.getProperty ( "Library.version" );
            String  rights = props.getProperty ( "Library.copyright" );
            String  url = props.getProperty ( "Library.url" );
            String  nestedDeps = props.getProperty ( "Library.dependencies" );
            Library library = new Library ( name, ver, rights, url );

            if ( UtilDebug.VERSION.show() ) {
                Debug.message ( this, "parseDependencies",
                    "    info=" + library + " " + rights );
            }
            // The package is recorded before the nested dependencies are parsed. A cycle, such as
            // A listing B and B listing A, then stops at the containsKey check instead of
            // recursing without end.
            libByPkg.put ( lib, library );
            // A second library with the same Library.name replaces the earlier one here, while
            // both stay in libByPkg.
            libByName.put ( name, library );

            if ( nestedDeps != null ) parseDependencies ( nestedDeps );
        }

        return;
    } // parseDependencies

    /**
     * Returns the class instance
     *
     * @return The VersionManager singleton.
     */
    public static VersionManager
    getInstance ( )
    {
        // The single instance is created when the class initializes.
        return instance;
    } // getInstance
} // VersionManager
