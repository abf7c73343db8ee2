/*
 * Applies tuning settings from text, either one name=value string or every property whose key
 * starts with a prefix. Each name is resolved through TuningParam.get and set as a string, so the
 * parameter's own validation applies.
 */
package com.dormelio.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class TuningParamReader
{
    /**
     * Sets one tuning parameter from a "name=value" specification, such as the
     * program's -tuning argument gives.
     */
    public static void read(String spec) throws UnknownTuningParamException,IllegalArgumentException
    {
        int eq=spec.indexOf('=');
        // Rejects a missing '=' and an empty name such as "=5". Splitting at the first '=' lets
        // the value contain '=' itself.
        if (eq<=0)
        {
            throw new IllegalArgumentException("Tuning parameter not given as name=value: '"+spec+"'");
        }

        TuningParam.get(spec.substring(0,eq).trim()).setValue(spec.substring(eq+1).trim());
    }

    /**
     * Example: prefix "tune" becomes "tune.", and key "tune.net.MaxConn" sets net.MaxConn. The
     * first unknown name or bad value throws, and settings already applied stay in place.
     */
    public static void read(Properties props,String prefix) throws UnknownTuningParamException,IllegalArgumentException
    {
        String pfx=prefix;
        if (!pfx.endsWith("."))
        {
            pfx=pfx+".";
        }

        int prefixLen=pfx.length();

        Iterator iter=props.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry e=(Map.Entry)iter.next();
            String nm=(String)e.getKey();
            if (nm.startsWith(pfx))
            {
                nm=nm.substring(prefixLen);
                TuningParam p=TuningParam.get(nm);
                p.setValue((String)e.getValue());
            }
        }
    }

}
