/*
 * Decides whether a version string satisfies a requirement made of whitespace-separated
 * alternatives, such as "1.4* 1.6+". Each alternative and the tested version are split into parts
 * by parseVersion. Parts are compared pairwise with compareTuples, and the first alternative that
 * matches returns true.
 */
package com.dormelio.platform;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Version support utilities.
 *
 */
public final class VersionSupport {
    /**
     * A trailing "*" makes an alternative a prefix match: only as many parts as the alternative
     * has are compared, so "1.4*" accepts "1.4.2".
     */
    private static final String PREFIX_FLAG = "*";
    /**
     * A trailing "+" accepts any version at or above the alternative, so "1.4+" accepts "1.5".
     */
    private static final String GREATER_FLAG = "+";

    /**
     * Constructor privatized because this is a static class otherwise.
     */
    private VersionSupport() { }

    /**
     * Indicates whether two version strings from applets match given the *
     * wildcard character. Both strings must consist of a list of values
     * separated by dots (.), -, or _.
     *
     * @param testVersion
     *            the tested version
     * @param vsVersion
     *            the version to which it is compared
     * @return true if the two versions match
     */
    static public boolean matchVersion(String testVersion, String vsVersion) {

        if ((testVersion == null) || testVersion.equals("")) {
            return false;
        }
        if ((vsVersion == null) || vsVersion.equals("")) {
            // An absent version requirement matches any version.
            return true;
        }

        // The tested version is split only once; each alternative then works on its own clone,
        // because the padding below changes the list.
        Vector test = parseVersion(testVersion);
        StringTokenizer parser = new StringTokenizer(vsVersion);
        while (parser.hasMoreTokens()) {
            boolean prefix = false;
            boolean greater = false;
            String vsText = parser.nextToken();
            // A bare "*" or "+" matches any non-empty tested version.
            if (vsText.equals(PREFIX_FLAG) || vsText.equals(GREATER_FLAG)) {
                return true;
            }
            if (vsText.endsWith(PREFIX_FLAG)) {
                vsText = vsText.substring(0, vsText.length() - 1);
                prefix = true;
            } else if (vsText.endsWith(GREATER_FLAG)) {
                vsText = vsText.substring(0, vsText.length() - 1);
                greater = true;
            }
            Vector vs = parseVersion(vsText);

            Vector testCopy = (Vector)test.clone();
            // Missing trailing parts of the tested version count as zero, so "1.4" is compared as
            // "1.4.0" against "1.4.0".
            while (testCopy.size() < vs.size()) {
                testCopy.addElement("0");
            }
            // For an exact or "+" match, the alternative is padded with empty parts, and an empty
            // part never equals a number. So "1.4" does not exactly match a tested "1.4.2".
            if (!prefix) {
                while (vs.size() < testCopy.size()) {
                    vs.addElement("");
                }
            }
            // Parts are compared from left to right, and the first one that differs decides. For
            // "1.5.0" against "1.4+", 1 equals 1 and then 5 > 4, so it returns true.
            if (greater) {
                for (int ix = 0; ix < vs.size(); ix++) {
                    int cmp = compareTuples((String)testCopy.elementAt(ix),
                                            (String)vs.elementAt(ix));
                    if (cmp > 0) {
                        return true;
                    }
                    if (cmp < 0) {
                        break;
                    }
                    if (ix == vs.size() - 1) {
                        return true;
                    }
                }
            } else {
                for (int ix = 0; ix < vs.size(); ix++) {
                    if (compareTuples((String)testCopy.elementAt(ix),
                                      (String)vs.elementAt(ix)) != 0) {
                        break;
                    }
                    if (ix == vs.size() - 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Vector parseVersion(String version) {
        Vector result = new Vector();
        StringTokenizer parser = new StringTokenizer(version, ".-_");
        while (parser.hasMoreTokens()) {
            result.addElement(parser.nextToken());
        }
        return result;
    }

    /**
     * Both parts are compared as integers when both parse, so "10" > "9". Otherwise string order
     * is used, so "10a" < "9".
     */
    private static int compareTuples(String lhs, String rhs) {
        try {
            int ilhs = Integer.parseInt(lhs);
            int irhs = Integer.parseInt(rhs);

            if (ilhs < irhs) {
                return (-1);
            }
            return ((ilhs <= irhs) ? 0 : 1);
        } catch (NumberFormatException ex) {
            return (lhs.compareTo(rhs));
        }
    }
}
