/*
 * Named, typed configuration parameters whose values fall back to per-role defaults, plus a static
 * registry that finds a parameter by name through reflection. Each parameter keeps an optional
 * explicit value and three parallel default arrays (string, int, boolean) indexed by role. The
 * static currentRole, shared by every parameter, picks which default column an unset parameter
 * reports. Subclasses add enum, ranged int, write-once int and boolean kinds, and they validate
 * input before storing both its string and typed forms. get turns a dotted name into a public
 * static field on a tuning class built from each registered prefix, loads that class through the
 * registered class loaders, and caches each hit.
 */
package com.dormelio.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The base kind holds a plain string; its int and boolean accessors and setters throw
 * UnsupportedOperationException unless a subclass overrides them.
 */
public class TuningParam
{
    /**
     * Role constants index the default arrays directly, so valid roles run from 0 to N_ROLES-1.
     */
    public static final int ROLE_UNKNOWN=0;
    public static final int ROLE_CLIENT=1;
    public static final int ROLE_PEER=2;
    public static final int ROLE_SERVER=3;

    private static final int N_ROLES=4;

    // ----
    // Search path data
    // ----

    private static HashSet<String> prefixes=new HashSet<String>();
    /**
     * Maps each requested name to the parameter found for it; only successful lookups are stored,
     * so an unknown name is searched again on every call.
     */
    private static HashMap<String, TuningParam> cache=new HashMap<String, TuningParam>();
    private static List<ClassLoader> classloaders=new LinkedList<ClassLoader>();
    static
    {
        // The system class loader goes first and removeClassLoader never drops it, so every lookup
        // tries it before any added loader.
        classloaders.add(ClassLoader.getSystemClassLoader());
    }

    /**
     * Shared by all parameters, so a setRole call switches every unset parameter to another
     * default column at once.
     */
    protected static int currentRole=ROLE_UNKNOWN;

    protected String name;
    protected String value;
    /**
     * Distinguishes an explicit value from the default; once true, no method here clears it.
     */
    protected boolean isSet=false;
    /**
     * Each array has one slot per role; a kind that does not use an array leaves its slots at 0 or
     * false, and string slots stay null until a default is given.
     */
    protected String[] defaults=new String[N_ROLES];
    protected int[] intDefaults=new int[N_ROLES];
    protected boolean[] boolDefaults=new boolean[N_ROLES];

    protected TuningParam(String nm)
    {
        name=nm;
    }

    public String getName()
    {
        return name;
    }

    /**
     * For an unset base parameter with no default given, this returns null.
     */
    public String getValue()
    {
        if (isSet)
        {
            return value;
        }
        else
        {
            return getDefault();
        }
    }

    public int getIntValue()
    {
        throw new UnsupportedOperationException("getIntValue not supported for "+getClass().getName());
    }

    public boolean getBooleanValue()
    {
        throw new UnsupportedOperationException("getBooleanValue not supported for "+getClass().getName());
    }

    public void setValue(String s)
    {
        value=s;
        isSet=true;
    }

    public void setValue(int i)
    {
        throw new UnsupportedOperationException("setValue(int) not supported for "+getClass().getName());
    }

    public void setValue(boolean b)
    {
        throw new UnsupportedOperationException("setValue(boolean) not supported for "+getClass().getName());
    }

    /**
     * Copies one default into every role slot; the int and boolean slots get 0 and false because
     * the base kind has no typed form.
     */
    public void setDefault(String s)
    {
        setDefaults(s,0,false);
    }

    public void setDefault(int i)
    {
        throw new UnsupportedOperationException("setDefault(int) not supported for "+getClass().getName());
    }

    public void setDefault(boolean b)
    {
        throw new UnsupportedOperationException("setDefault(boolean) not supported for "+getClass().getName());
    }

    /**
     * Sets the default for one role only; setDefaults turns an out-of-range role into an
     * IllegalArgumentException.
     */
    public void setDefault(int role,String s)
    {
        setDefaults(role,s,0,false);
    }

    public void setDefault(int role,int i)
    {
        throw new UnsupportedOperationException("setDefault(role,int) not supported for "+getClass().getName());
    }

    public void setDefault(int role,boolean b)
    {
        throw new UnsupportedOperationException("setDefault(role,boolean) not supported for "+getClass().getName());
    }

    protected String getDefault()
    {
        return defaults[currentRole];
    }

    protected int getIntDefault()
    {
        return intDefaults[currentRole];
    }

    protected boolean getBooleanDefault()
    {
        return boolDefaults[currentRole];
    }

    /**
     * Example: setDefaults("5",5,false) fills all four role columns and overwrites any per-role
     * defaults set earlier.
     */
    protected void setDefaults(String sv,int iv,boolean bv)
    {
        for (int i=0; i<defaults.length; i++)
        {
            defaults[i]=sv;
            intDefaults[i]=iv;
            boolDefaults[i]=bv;
        }
    }

    /**
     * All three arrays have the same length, so a bad role fails on the first store and leaves
     * every array unchanged.
     */
    protected void setDefaults(int role,String sv,int iv,boolean bv)
    {
        try
        {
            defaults[role]=sv;
            intDefaults[role]=iv;
            boolDefaults[role]=bv;
        }
        catch (ArrayIndexOutOfBoundsException oobx)
        {
            throw new IllegalArgumentException("Invalid Tuning parameter role "+role+" in call to setDefault");
        }
    }

    // ----
    // EnumTuningParam
    // A TuningParam with a finite set of values. Such parameters have
    // both an integer and a String value. Calling getIntValue returns
    // the index of the value in the set of possible values.
    // ----

    public static class EnumTuningParam extends TuningParam
    {
        /**
         * valid is a private copy of the allowed strings, so later changes to the caller's array
         * do not affect it; intValue is the index of the explicit value.
         */
        String[] valid;
        int intValue;

        /**
         * The default must be one of the entries in set, or construction throws; it is stored in
         * every role together with its index.
         */
        public EnumTuningParam(String nm,String dft,String[] set)
        {
            super(nm);
            valid=new String[set.length];
            System.arraycopy(set,0,valid,0,set.length);
            setDefault(dft);
        }

        // Override get methods to cover default
        public int getIntValue()
        {
            if (isSet)
            {
                return intValue;
            }
            else
            {
                return getIntDefault();
            }
        }

        /**
         * Validation runs first, so a rejected value leaves intValue, value and isSet unchanged.
         * Example: with {"low","mid","high"}, setValue("mid") stores index 1.
         */
        public void setValue(String v)
        {
            intValue=checkValue(v);
            super.setValue(v);
        }

        /**
         * In the same set, setValue(2) stores "high" as the string value.
         */
        public void setValue(int iv)
        {
            // checkValue does range check
            String v=checkValue(iv);
            intValue=iv;
            super.setValue(v);
        }

        public void setDefault(String v)
        {
            int iv=checkValue(v);
            setDefaults(v,iv,false);
        }

        public void setDefault(int iv)
        {
            String v=checkValue(iv);
            setDefaults(v,iv,false);
        }

        public void setDefault(int role,String v)
        {
            int iv=checkValue(v);
            setDefaults(role,v,iv,false);
        }

        public void setDefault(int role,int iv)
        {
            String v=checkValue(iv);
            setDefaults(role,v,iv,false);
        }

        /**
         * The array bound does the range check, so negative indices are rejected too; the message
         * gives the range as 0..length-1.
         */
        protected String checkValue(int i)
        {
            try
            {
                String v=valid[i];
                return v;
            }
            catch (ArrayIndexOutOfBoundsException oobx)
            {
                throw new IllegalArgumentException("Value '"+i+"' for tuning parameter "+getName()+" is out of range (0.."+(valid.length-1)+")");
            }
        }

        /**
         * Matching is exact and case-sensitive, and with duplicate entries the first index wins. A
         * null v throws NullPointerException. The error message lists the choices, for example
         * [low,mid,high].
         */
        protected int checkValue(String v)
        {
            for (int i=0; i<valid.length; i++)
            {
                if (v.equals(valid[i]))
                {
                    return i;
                }
            }

            StringBuffer list=new StringBuffer();
            char sep='[';
            for (int i=0; i<valid.length; i++)
            {
                list.append(sep);
                list.append(valid[i]);
                sep=',';
            }
            list.append(']');

            throw new IllegalArgumentException("Invalid value '"+v+"' for tuning parameter "+getName()+" "+list);
        }

        /**
         * Package-level entry that sends text input through the validating setValue.
         */
        void read(String v)
        {
            setValue(v);
        }
    }

    // ----
    // IntTuningParam
    // ----

    public static class IntTuningParam extends TuningParam
    {
        private int intValue;
        private int minimum;
        private int maximum;

        /**
         * The default is stored in every role without a check against min and max; its string form
         * is the decimal text.
         */
        public IntTuningParam(String nm,int dft,int min,int max)
        {
            super(nm);
            minimum=min;
            maximum=max;
            setDefaults(Integer.toString(dft),dft,false);
        }

        // Override get methods to cover default
        public int getIntValue()
        {
            if (isSet)
            {
                return intValue;
            }
            else
            {
                return getIntDefault();
            }
        }

        /**
         * checkValue trims before parsing, but the untrimmed v is what getValue later returns: "
         * 42 " gives int 42 and string " 42 ".
         */
        public void setValue(String v)
        {
            intValue=checkValue(v);
            super.setValue(v);
        }

        /**
         * The string kept is Integer.toString(iv), so getValue returns the plain decimal form.
         */
        public void setValue(int iv)
        {
            // checkValue does range check
            String v=checkValue(iv);
            intValue=iv;
            super.setValue(v);
        }

        public void setDefault(String v)
        {
            int iv=checkValue(v);
            setDefaults(v,iv,false);
        }

        public void setDefault(int iv)
        {
            String v=checkValue(iv);
            setDefaults(v,iv,false);
        }

        public void setDefault(int role,String v)
        {
            int iv=checkValue(v);
            setDefaults(role,v,iv,false);
        }

        public void setDefault(int role,int iv)
        {
            String v=checkValue(iv);
            setDefaults(role,v,iv,false);
        }

        /**
         * Both bounds are inclusive: with min 1 and max 10, the value 10 passes and 11 throws with
         * the range (1..10).
         */
        protected String checkValue(int iv)
        {
            if ((iv>=minimum) && (iv<=maximum))
            {
                return Integer.toString(iv);
            }
            else
            {
                throw new IllegalArgumentException("Value "+iv+" is out of range for tuning parameter "+getName()+" ("+minimum+".."+maximum+")");
            }
        }

        /**
         * Parse failure and range failure both become IllegalArgumentException; a null v fails on
         * trim with NullPointerException.
         */
        private int checkValue(String v)
        {
            int i;
            try
            {
                i=Integer.parseInt(v.trim());
            }
            catch (NumberFormatException nfx)
            {
                throw new IllegalArgumentException("Value "+v+" could not be converted to an integer value for tuning parameter "+getName());
            }

            checkValue(i);
            return i;
        }
    }

    /**
     * Takes only the first successful explicit value, and later setValue calls return without
     * effect. setOnce is raised only after the parent setter returns, so a rejected first attempt
     * does not lock the value. Defaults can still be changed.
     */
    public static class ConstIntTuningParam extends IntTuningParam
    {
        boolean setOnce=false;

        public ConstIntTuningParam(String nm,int dft,int min,int max)
        {
            super(nm,dft,min,max);
        }

        public void setValue(String v)
        {
            if (setOnce)
            {
                return;
            }
            super.setValue(v);
            setOnce=true;
        }

        public void setValue(int iv)
        {
            if (setOnce)
            {
                return;
            }
            super.setValue(iv);
            setOnce=true;
        }
    }

    // ----
    // BoolTuningParam
    // ----

    public static class BoolTuningParam extends TuningParam
    {
        private boolean boolValue;

        /**
         * The int column stays 0, and the boolean default is mirrored as the string "true" or
         * "false".
         */
        public BoolTuningParam(String nm,boolean dft)
        {
            super(nm);
            setDefaults(dft ? "true" : "false",0,dft);
        }

        // Override get methods to cover default
        public boolean getBooleanValue()
        {
            if (isSet)
            {
                return boolValue;
            }
            else
            {
                return getBooleanDefault();
            }
        }

        /**
         * Accepts any case, so "TRUE" sets the boolean to true but keeps the string exactly as
         * given.
         */
        public void setValue(String v)
        {
            boolValue=checkValue(v);
            super.setValue(v);
        }

        /**
         * The boolean setter of this class; setValue(boolean) delegates here.
         */
        public void setBooleanValue(boolean v)
        {
            // Stores the lowercase string so that getValue agrees with the boolean.
            boolValue=v;
            super.setValue(v ? "true" : "false");
        }

        public void setValue(boolean b)
        {
            setBooleanValue(b);
        }

        /**
         * The boolean comes from the validated string, and the int column gets 0.
         */
        public void setDefault(String v)
        {
            boolean bv=checkValue(v);
            setDefaults(v,0,bv);
        }

        public void setDefault(boolean bv)
        {
            setDefaults(bv ? "true" : "false",0,bv);
        }

        public void setDefault(int role,String v)
        {
            boolean bv=checkValue(v);
            setDefaults(role,v,0,bv);
        }

        public void setDefault(int role,boolean bv)
        {
            setDefaults(role,bv ? "true" : "false",0,bv);
        }

        /**
         * v must not be null; anything other than true or false, in any case, throws.
         */
        protected boolean checkValue(String v)
        {
            if (v.equalsIgnoreCase("true"))
            {
                return true;
            }
            else if (v.equalsIgnoreCase("false"))
            {
                return false;
            }
            else
            {
                throw new IllegalArgumentException("Invalid value '"+v+"' for tuning parameter "+getName()+" (true/false)");
            }
        }

    }

    // ----
    // Static methods
    // ----

    public static void addSearchPrefix(String prefix)
    {
        // Prefixes form a set, so adding one twice has no effect. Its iteration order is
        // unspecified, so if two prefixes both hold a matching field, which one get returns is not
        // fixed.
        prefixes.add(prefix);
    }

    public static void removeSearchPrefix(String prefix)
    {
        prefixes.remove(prefix);
    }

    /**
     * A loader already in the list is not added again, and each new loader is tried after the
     * earlier ones.
     */
    public static void addClassLoader(ClassLoader loader)
    {
        if (!classloaders.contains(loader))
        {
            classloaders.add(loader);
        }
    }

    public static void removeClassLoader(ClassLoader loader)
    {
        // The system class loader is never removed, so lookups always keep at least one loader.
        if (loader!=ClassLoader.getSystemClassLoader())
        {
            classloaders.remove(loader);
        }
    }

    public static void setRole(int newRole)
    {
        // Valid roles are 0 through N_ROLES-1, that is 0..3.
        if ((newRole>=0) && (newRole<N_ROLES))
        {
            currentRole=newRole;
        }
        else
        {
            throw new IllegalArgumentException("Specified role is out of range (0..4)");
        }
    }

    /**
     * Example: with prefix "app", get("net.MaxConn") splits into package "net" and field
     * "MaxConn", loads app.net.NetTuning and reads its public MaxConn field; a plain "Verbose"
     * loads app.Tuning instead. A missing class, a missing or inaccessible field, or a field that
     * is not a TuningParam moves the search on to the next prefix.
     */
    public static TuningParam get(String nm) throws UnknownTuningParamException
    {
        if (cache.containsKey(nm))
        {
            return cache.get(nm);
        }

        // Separate the name into package and variable. Package
        // stays null if the name has no dot.

        int dot=nm.lastIndexOf('.');
        String pkg=null;
        String varName=null;

        // Because the test is dot>0, a leading dot is not a separator: ".x" is looked up as a
        // field named ".x".
        if (dot>0)
        {
            pkg=nm.substring(0,dot);
            varName=nm.substring(dot+1);
        }
        else
        {
            varName=nm;
        }

        // Build a suffix to append to prefixes. Without a package the
        // suffix is the standard tuning class, otherwise it names the
        // package's own tuning class.

        String suffix=tuningFileName(pkg);

        // Try to find the tuning parameter by using java reflection on
        // each tuning class/package in the search path.

        Iterator iter=prefixes.iterator();
        while (iter.hasNext())
        {
            String fqName=((String)iter.next())+suffix;
            try
            {
                Class cls=getClass(fqName);
                Field f=cls.getField(varName);

                TuningParam p=(TuningParam)f.get(null);
                // The hit is cached under the name as requested, so later calls skip the
                // reflection.
                cache.put(nm,p);
                return p;
            }
            catch (ClassNotFoundException cnfx)
            {
                continue;
            }
            catch (NoSuchFieldException nsfx)
            {
                continue;
            }
            catch (IllegalAccessException iax)
            {
                continue;
            }
            catch (ClassCastException ccx)
            {
                continue;
            }
        }

        // Unknown tuning parameter

        throw new UnknownTuningParamException("Unknown tuning parameter: '"+nm+"'");
    }

    /**
     * Tries the loaders in list order and returns the first class found; the exception thrown at
     * the end carries no message.
     */
    private static Class getClass(String nm) throws ClassNotFoundException
    {
        Iterator iter=classloaders.iterator();
        while (iter.hasNext())
        {
            try
            {
                ClassLoader loader=(ClassLoader)iter.next();
                Class cls=loader.loadClass(nm);
                return cls;
            }
            catch (ClassNotFoundException cnfx)
            {
            }
        }

        throw new ClassNotFoundException();
    }

    /**
     * Example: "a.net" gives ".a.net.NetTuning" and "net" gives ".net.NetTuning"; only the first
     * letter of the last segment is uppercased.
     */
    private static String tuningFileName(String pkgNm)
    {
        if (pkgNm==null)
        {
            return ".Tuning";
        }

        // Capitalize the filename-level of the java pkg name.

        int dot=pkgNm.lastIndexOf('.');
        String fName;

        if (dot>0)
        {
            fName=pkgNm.substring(dot+1);
        }
        else
        {
            fName=pkgNm;
        }

        fName=fName.substring(0,1).toUpperCase()+fName.substring(1);
        return "."+pkgNm+"."+fName+"Tuning";
    }

}
