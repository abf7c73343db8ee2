/*
 * Builds NTLM type1 and type3 message strings by calling a Windows helper class through
 * reflection. The static initializer looks up the helper class and its three methods once. If any
 * lookup fails, the class reference is null and the constructor throws
 * UnsupportedOperationException, so a caller can fall back to another provider. Each instance
 * holds one helper object: getType1 passes credentials to it and returns type1, getType3 turns the
 * server's type2 into type3 and then drops the helper, and reset clears state and makes
 * needCredentials true.
 */
package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provider of native NTLM authentication message support. This provider makes
 * use of Windows native NTLM support through a platform helper class.
 */
public class NtlmNativeMsgProvider
    implements NtlmMsgProvider
{

    private static final String SUPPORT_CLASS = "com.dormelio.platform.windows.WinNetNtlmAuth";

    private static Class winNetNtlmAuth;
    private static Method setCredentials;
    private static Method getType1;
    private static Method getType3;
    /**
     * Runs once per class load; a NoSuchMethodException can leave some Method fields set, but only
     * the null class reference is checked when instances are built.
     */
    static
    {
        try
        {
            winNetNtlmAuth = Class.forName(SUPPORT_CLASS);
            setCredentials = winNetNtlmAuth.getMethod("setCredentials",
                                                      String.class,
                                                      String.class,
                                                      String.class);
            getType1 = winNetNtlmAuth.getMethod("getType1");
            getType3 = winNetNtlmAuth.getMethod("getType3", String.class);
        }
        catch (ClassNotFoundException cnfx)
        {
            winNetNtlmAuth = null;
        }
        catch (SecurityException e)
        {
            winNetNtlmAuth = null;
        }
        catch (NoSuchMethodException e)
        {
            winNetNtlmAuth = null;
        }
    }

    /**
     * Set only by reset, so the first exchange runs without supplied credentials and
     * needCredentials asks for them afterwards.
     */
    private boolean triedSystemCredentials = false;
    private Object nativeHelper = null;
    private ProxyAuthData credentials = null;

    public NtlmNativeMsgProvider()
    {
        if (winNetNtlmAuth != null)
        {
            try
            {
                nativeHelper = winNetNtlmAuth.newInstance();
                return;
            }
            catch (IllegalAccessException iax)
            {
            }
            catch (InstantiationException ix)
            {
            }
        }
        // Reached when the helper class is unavailable or its instance cannot be created.
        throw new UnsupportedOperationException("Native NTLM support is not available.");
    }

    public String getType1()
        throws IOException
    {
        try
        {
            // The helper is cleared after each getType3 and by reset, so a new one is created for
            // each exchange.
            if (nativeHelper == null)
            {
                nativeHelper = winNetNtlmAuth.newInstance();
            }
            if (credentials == null)
            {
                // With no stored credentials the helper gets null for the user, the password and
                // the third value.
                setCredentials.invoke(nativeHelper, (String) null, (String) null, (String) null);
            }
            else
            {
                setCredentials.invoke(nativeHelper,
                                      credentials.getUser(), credentials.getPass(),
                                      credentials.getContext().getValue());
            }
            return (String) getType1.invoke(nativeHelper);
        }
        catch (InvocationTargetException itx)
        {
            if (itx.getCause() instanceof IOException)
            {
                throw (IOException) itx.getCause();
            }
            throw new RuntimeException(itx.getCause());
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        }
    }

    public String getType3(String type2)
        throws IOException
    {
        // After getType3 or reset the helper is null, so getType3 is refused until getType1 has
        // run again.
        if (nativeHelper == null)
        {
            throw new IllegalStateException("Cannot generate NTLM type3 message before type1 message");
        }

        try
        {
            String result = (String) getType3.invoke(nativeHelper, type2);
            // Dropping the helper ends this exchange; the next getType1 starts from a fresh
            // instance.
            nativeHelper = null;
            return result;
        }
        catch (InvocationTargetException itx)
        {
            if (itx.getCause() instanceof IOException)
            {
                throw (IOException) itx.getCause();
            }
            throw new RuntimeException(itx.getCause());
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    public boolean needCredentials()
    {
        return triedSystemCredentials;
    }

    public void reset()
    {
        // Marks the first attempt as spent, so the next type1 message is built with credentials
        // given through setCredentials.
        triedSystemCredentials = true;
        nativeHelper = null;
        credentials = null;
    }

    public void setCredentials(ProxyAuthData credentials)
    {
        this.credentials = credentials;
    }

}
