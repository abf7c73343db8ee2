package com.dormelio.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class TuningParamReader
{
    /**
     * Applies every key under the prefix. For example, prefix "tune" and key "tune.net.RetryCount"
     * set net.RetryCount. The first unknown name or bad value throws, and entries already applied
     * stay applied.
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
