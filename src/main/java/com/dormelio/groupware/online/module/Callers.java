package com.dormelio.groupware.online.module;

import com.dormelio.extra.ExTRA;
import com.dormelio.jinx.client.Caller;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.log.Logger;
import com.dormelio.util.net.ProxyUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

/**
 Constructs a set of callers based upon the command line arguments and the current proxy settings.

 <p>For each proxy type (direct, http, https, socks) there is a default caller specification for when proxy usage is
 overridden and one for when it is not. Each default can be replaced by the "{@value #PREFIX}&lt;type&gt;+" setting
 (proxy usage overridden) or the "{@value #PREFIX}&lt;type&gt;-" setting (not overridden); if neither is given, the
 "{@value #PREFIX}&lt;type&gt;" setting replaces both. Each setting may be given only once.
 **/
@Singleton
public class Callers
{
    /** The top level prefix used for this set of caller settings **/
    public static final String PREFIX = "callers.";

    /** Configuration setting for a complete callers specification; currently not used. **/
    public static final String SPEC_ARG = "callers";

    /** Default specification for direct connections when proxy usage is overridden **/
    public static final String DIRECT_EXP_SPEC = ",80,443,//http:route=direct,80//http:route=direct";

    /** Default specification for direct connections when proxy usage is not overridden **/
    public static final String DIRECT_IMP_SPEC = ",80,443,//http:route=direct,80//http:route=direct";

    /** Default specification for an HTTP proxy when proxy usage is overridden **/
    public static final String HTTP_EXP_SPEC = ",80,443";

    /** Default specification for an HTTP proxy when proxy usage is not overridden **/
    public static final String HTTP_IMP_SPEC = "//direct,80//direct,443//direct,//,80,443";

    /** Default specification for an HTTPS proxy when proxy usage is overridden **/
    public static final String HTTPS_EXP_SPEC = ",443";

    /** Default specification for an HTTPS proxy when proxy usage is not overridden **/
    public static final String HTTPS_IMP_SPEC = "//direct,80//direct,443//direct,//,443";

    /** Default specification for a SOCKS proxy when proxy usage is overridden **/
    public static final String SOCKS_EXP_SPEC = ",80,443";

    /** Default specification for a SOCKS proxy when proxy usage is not overridden **/
    public static final String SOCKS_IMP_SPEC = "//direct,80//direct,443//direct,//,80,443";

    /**
     * One default spec per proxy type and override mode. mod '+' means proxy usage is overridden
     * and '-' means it is not.
     */
    class CallerInfo
    {
        String proto;
        char mod;
        String spec;
        boolean exp;


        public CallerInfo(String proto, char mod, String spec)
        {
            this.proto = proto;
            this.mod = mod;
            this.spec = spec;
            // exp is true only for '+'.
            this.exp = mod == '+';
        }

        public void check(ApplicationProperties props)
        {
            List<String> values = null;
            String arg;

            // The mode-specific setting, such as "callers.http+", is looked up first; the plain
            // "callers.http" is used only when that is absent.
            arg = PREFIX + proto + mod;
            values = props.get(arg);

            if (values == null) {
                arg = PREFIX + proto;
                values = props.get(PREFIX + proto);
            }

            if (values != null) {
                // A setting given more than once throws, and the constructor then logs the message
                // and exits.
                if (values.size() != 1) {
                    throw (new IllegalArgumentException(
                            "Only one instance of -" + arg + " is allowed."));
                }

                spec = values.get(0);
            }
        }

        public String get(String forProto, boolean isOverride)
        {
            // Matches only when both the proxy type and the override mode are equal.
            if (isOverride == exp && proto.equals(forProto)) {
                return spec;
            }

            return null;
        }
    }

    /**
     * Each type and mode pair appears once, so at most one entry matches in getDefaultSpec.
     */
    private CallerInfo[] specs = {
            new CallerInfo(
                    "direct", '+',
                    DIRECT_EXP_SPEC),

            new CallerInfo(
                    "direct", '-',
                    DIRECT_IMP_SPEC),

            new CallerInfo(
                    "http", '+',
                    HTTP_EXP_SPEC),

            new CallerInfo(
                    "http", '-',
                    HTTP_IMP_SPEC),

            new CallerInfo(
                    "https", '+',
                    HTTPS_EXP_SPEC),

            new CallerInfo(
                    "https", '-',
                    HTTPS_IMP_SPEC),

            new CallerInfo(
                    "socks", '+',
                    SOCKS_EXP_SPEC),

            new CallerInfo(
                    "socks", '-',
                    SOCKS_IMP_SPEC)
            };

    /**
     * Passed as the first argument to Caller.getCallers, with the default-spec callers as the
     * second. It is never reassigned in this class.
     */
    private String callerSpec = "*";


    /**
     * Initialize the callers specification
     *
     * @param props application properties to search for the callers specification
     */
    @Inject
    public Callers(ApplicationProperties props, Logger logger)
    {
        // A duplicated setting ends the application with status 1 after the error is logged.
        try {
            for (CallerInfo ci : specs) {
                ci.check(props);
            }

            if (props.containsKey(SPEC_ARG)) {
                // Not used yet.
            }
        } catch (IllegalArgumentException iax) {
            logger.error(iax.getMessage());
            ExTRA.exit(1);
        }
    }


    /**
     * Fetch the default caller spec based upon the current proxy type and whether proxy usage is overridden.
     */
    public String getDefaultSpec()
    {
        String dftCallerSpec = null;

        // Example: an http proxy that is not overridden yields HTTP_IMP_SPEC, or the
        // "callers.http-" or "callers.http" replacement if one was given.
        String current = ProxyUtils.getCurrentProxyType();
        boolean override = ProxyUtils.isOverride();

        for (CallerInfo ci : specs) {
            dftCallerSpec = ci.get(current, override);

            if (dftCallerSpec != null) {
                return (dftCallerSpec);
            }
        }

        // Returned when the current proxy type is none of direct, http, https or socks.
        return (null);
    }


    /** Get a list of callers to the target based upon the effective callers settings **/
    public Caller[] getCallers()
    {
        // A null default spec is passed through unchanged to Caller.getCallers.
        return Caller.getCallers(callerSpec, Caller.getCallers(getDefaultSpec(), null));
    }
}
