/*
 * Turns algorithm name strings into new hash, block cipher, or hash-plus-cipher objects by
 * reflection. A name is split on dashes into a class name, resolved only in this package, and
 * string arguments. Builder loads that class, checks that it implements the requested interface,
 * and picks a public constructor whose parameter count matches the argument count, converting each
 * argument to the parameter's type. Builders are kept in three static maps keyed by the full name,
 * so the reflection work is done once per name while every get call constructs a fresh object.
 * Pair names join a hash name and a cipher name with a dot.
 */
package com.dormelio.util.crypto;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Creates crypto objects from short names. A name "X-a-b" selects class
 * com.dormelio.util.crypto.X and calls the public constructor that takes two parameters, with
 * "a" and "b" converted from strings. Lookups are cached per full name, but every call returns a
 * new instance.
 */
public class CryptoFactory
{
    /**
     * Shared empty array, used as the argument list for dashless names and as the typed template
     * passed to toArray.
     */
    private static String[] NO_ARGS = new String[0];

    /**
     * Maps a pair name to its CachePair; the next two maps hold Builders for single cipher and
     * hash names. Entries are never removed.
     */
    private static HashMap blockSignerCache = new HashMap();
    private static HashMap cipherCache = new HashMap();
    private static HashMap hashCache = new HashMap();

    private CryptoFactory() {}

    public static BlockSignerPair getBlockSignerPair(String nm) throws CryptoException {
        // A failing name is never cached, because the CachePair or Builder constructor throws
        // before put, so the lookup and its exception repeat on each call.
        CachePair pair = (CachePair)blockSignerCache.get(nm);
        if (pair == null) {
            // CachePair splits nm at the first dot; for "SHA256.AES-128" the hash Builder gets
            // "SHA256" and the cipher Builder gets "AES-128".
            pair = new CachePair(((secureHashClass==null) ? (secureHashClass=classForName("com.dormelio.util.crypto.SecureHash")) : secureHashClass),
                                 ((blkCipherClass==null) ? (blkCipherClass=classForName("com.dormelio.util.crypto.BlkCipher")) : blkCipherClass),
                                 nm);
            blockSignerCache.put(nm, pair);
        }

        BlockSignerPair bsp = new BlockSignerPair();
        // Builder.newInstance returns null when construction fails, so either field of the
        // returned pair may be null without any exception being raised here.
        bsp.hash = (SecureHash)pair.b1.newInstance();
        bsp.cipher = (BlkCipher)pair.b2.newInstance();
        return bsp;
    }

    public static BlkCipher getCipher(String nm) throws CryptoException {
        Builder builder = (Builder)cipherCache.get(nm);
        if (builder == null) {
            builder = new Builder(((blkCipherClass==null) ? (blkCipherClass=classForName("com.dormelio.util.crypto.BlkCipher")) : blkCipherClass),
                                  nm);
            cipherCache.put(nm, builder);
        }

        // Returns null rather than throwing if the cached constructor fails at call time.
        return (BlkCipher)builder.newInstance();
    }

    public static SecureHash getHash(String nm) throws CryptoException {
        Builder builder = (Builder)hashCache.get(nm);
        if (builder == null) {
            builder = new Builder(((secureHashClass==null) ? (secureHashClass=classForName("com.dormelio.util.crypto.SecureHash")) : secureHashClass),
                                  nm);
            hashCache.put(nm, builder);
        }

        return (SecureHash)builder.newInstance();
    }

    public static class BlockSignerPair
    {
        public SecureHash hash;
        public BlkCipher cipher;
    }

    private static class Builder
    {
        Class cls = null;
        Constructor constructor = null;
        Object[] args = null;

        public Builder(Class api, Class c) throws CryptoException {
            this(api, c, NO_ARGS);
        }

        /**
         * The class name is the text before the first dash and is looked up only inside
         * com.dormelio.util.crypto. The class must implement api, or CryptoException is thrown.
         */
        public Builder(Class api, String nm) throws CryptoException {
            // "AES-128" gives class name "AES" and arguments {"128"}; "MD5" gives "MD5" and no
            // arguments.
            String clsName = getName(nm);
            String[] clsArgs = getArgs(nm);

            Class c = null;
            try {
                c = Class.forName("com.dormelio.util.crypto."+clsName);
            } catch (Throwable t) {
                // Any failure to load, including linkage errors, is reported as the same
                // CryptoException naming the full nm.
                throw new CryptoException("Unable to find class for "+nm);
            }
            this.cls = c;
            if (!api.isAssignableFrom(c))
                throw new CryptoException(c.getName()+" is not a "+api.getName());

            findConstructor(clsArgs);
        }

        public Builder(Class api, Class c, String[] encoded) throws CryptoException {
            cls = c;

            if (!api.isAssignableFrom(c))
                throw new CryptoException(c.getName()+" is not a "+api.getName());

            findConstructor(encoded);
        }

        /**
         * Exceptions thrown by the target constructor are swallowed and turned into a null result.
         */
        public Object newInstance() {
            try {
                if (constructor == null) {
                    return cls.newInstance();
                } else {
                    return constructor.newInstance(args);
                }
            } catch (Throwable t) {
                return null;
            }
        }

        private String getName(String nm) {
            int dashx = nm.indexOf('-');
            if (dashx < 0) return nm;
            return nm.substring(0, dashx);
        }

        /**
         * Splits on every dash after the first: "X-a-b" gives {"a","b"}. A trailing dash or two
         * dashes in a row yields an empty-string argument.
         */
        private String[] getArgs(String nm) {
            int dashx = nm.indexOf('-');
            if (dashx < 0) return NO_ARGS;

            ArrayList arglist = new ArrayList();
            int prevx = dashx+1; // skip leading dash
            // indexOf from prevx returns either at least prevx, which is at least 1, or -1, so the
            // > 0 test stops only when no dash remains.
            while ((dashx = nm.indexOf('-', prevx)) > 0) {
                arglist.add(nm.substring(prevx,dashx));
                prevx = dashx+1;
            }
            arglist.add(nm.substring(prevx));
            return (String[])arglist.toArray(NO_ARGS);
        }

        /**
         * Takes the first public constructor, in getConstructors order, whose parameter count
         * equals enc.length. Parameter types are not compared, so a conversion failure in
         * buildArgList does not lead to trying another constructor of the same length.
         */
        private void findConstructor(String[] enc)
                throws CryptoException {
            Constructor[] c = cls.getConstructors();
            for (int i=0; i<c.length; i++) {
                Class[] types = c[i].getParameterTypes();
                if (types.length == enc.length) {
                    constructor = c[i];
                    args = buildArgList(types, enc);
                    return;
                }
            }

            throw new CryptoException("Unable to find a suitable constructor.");
        }

        private Object[] buildArgList(Class[] params, String[] args)
                throws CryptoException {
            Object[] arglist = new Object[params.length];
            for (int i=0; i<params.length; i++)
                arglist[i] = convertArg(params[i], args[i]);
            return arglist;
        }

        /**
         * Has branches for String and for the primitive and boxed forms of int, long, short and
         * boolean. Numeric text is parsed by the wrapper constructors, which throw
         * NumberFormatException for text such as "abc". Boolean.valueOf yields false for anything
         * other than "true" in any case.
         */
        private Object convertArg(Class c, String v)
                throws CryptoException {
            if (c.equals((stringClass==null) ? (stringClass=classForName("java.lang.String")) : stringClass))
                return v;
            if (c.equals(Integer.TYPE))
                return new Integer(v);
            if (c.equals(Long.TYPE))
                return new Integer(v);
            if (c.equals(Short.TYPE))
                return new Short(v);
            if (c.equals(Boolean.TYPE))
                return Boolean.valueOf(v);

            if (c.equals((integerClass==null) ? (integerClass=classForName("java.lang.Integer")) : integerClass))
                return new Integer(v);
            if (c.equals((longClass==null) ? (longClass=classForName("java.lang.Long")) : longClass))
                return new Long(v);
            if (c.equals((shortClass==null) ? (shortClass=classForName("java.lang.Short")) : shortClass))
                return new Short(v);
            if (c.equals((booleanClass==null) ? (booleanClass=classForName("java.lang.Boolean")) : booleanClass))
                return Boolean.valueOf(v);

            // Any other parameter type makes the whole Builder fail.
            throw new CryptoException("Unable to convert string to "+c.getName());
        }
    }

    public static class CachePair
    {
        Builder b1;
        Builder b2;

        public CachePair(Class api1, Class api2, String nm)
                throws CryptoException {
            String[] names = split(nm);
            b1 = new Builder(api1, names[0]);
            b2 = new Builder(api2, names[1]);
        }

        /**
         * Splits at the first dot only, so "SHA256.AES-256.RSA" leaves "AES-256.RSA" for the
         * cipher Builder, whose arguments become {"256.RSA"}. A name with no dot, such as "RSA",
         * is rejected.
         */
        private String[] split(String nm)
                throws CryptoException {
            String[] names = new String[2];
            int idx = nm.indexOf('.');
            if (idx < 0) throw new CryptoException("Invalid algorithm pair name "+nm);
            names[0] = nm.substring(0,idx);
            names[1] = nm.substring(idx+1);
            return names;
        }
    }

    public static void main(String[] args) {
        String[] htest = { "MD4", "MD4-12", "MD5", "SHA256", "DES" };
        String[] ctest = { "DES", "ThreeDES", "AES", "AES-128", "AES-192", "AES-256", "AES-512" };
        String[] ptest = { "MD4.ThreeDES", "SHA256.AES-128", "MD5.TwoFish", "SHA256.AES-256.RSA", "RSA" };

        // some quick tests:
        int i;
        for (i=0; i<htest.length; i++) hcheck(htest[i]);
        for (i=0; i<ctest.length; i++) ccheck(ctest[i]);
        for (i=0; i<ptest.length; i++) pcheck(ptest[i]);
    }

    private static void hcheck(String nm) {
        SecureHash sh = null;
        try { sh = getHash(nm); } catch (CryptoException hoover) {}
        if (sh != null)
            System.out.println(nm+":\t"+sh.getName());
        else
            System.out.println(nm+":\tNot found.");
    }

    private static void ccheck(String nm) {
        BlkCipher bc = null;
        try { bc = getCipher(nm); } catch (CryptoException hoover) {}
        if (bc != null)
            System.out.println(nm+":\t"+bc.getName());
        else
            System.out.println(nm+":\tNot found.");
    }

    private static void pcheck(String nm) {
        BlockSignerPair pair = null;
        // Catches every Throwable, unlike hcheck and ccheck, so runtime failures such as a number
        // that will not parse also print "Not found."
        try { pair = getBlockSignerPair(nm); } catch (Throwable hoover) {}
        if (pair != null)
            System.out.println(nm+":\t"+pair.hash.getName()+"."+pair.cipher.getName());
        else
            System.out.println(nm+":\tNot found.");
    }

    // Compatibility Methods
    static Class blkCipherClass, secureHashClass;
    static Class booleanClass, integerClass, longClass, shortClass, stringClass;

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, an unchecked error, so the lazily
     * filled class fields can be assigned inside expressions without a checked exception.
     */
    static Class classForName(String className)
            throws NoClassDefFoundError
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
