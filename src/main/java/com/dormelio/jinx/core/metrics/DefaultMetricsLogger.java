/*
 * Hands out one MetricsInstance per metric name, creating it on first request and caching it in a
 * map under a lock. A real logger named "metrics." plus the metric name is attached only when the
 * loggingConfigured system property exists and enableLogging(true) was called before that first
 * request. Otherwise the cached instance holds a null logger and stays silent for that name until
 * dispose clears the cache. On the first creation, if showMetricsLoggingStatus is set, it prints
 * logback's status or a notice that logging is not configured.
 */
package com.dormelio.jinx.core.metrics;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.util.StatusPrinter;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link MetricsLogger} that caches one {@link MetricsInstance} per metric name.
 */
class DefaultMetricsLogger implements MetricsLogger
{

    private static final String SHOW_METRIC_LOG_STATUS_ARG = "showMetricsLoggingStatus";
    private static final String LOGGING_CONFIGURED_ARG = "loggingConfigured";
    /**
     * Each flag is read once, when the object is created, and only the presence of the property
     * matters, not its value.
     */
    private final boolean LOGGING_CONFIGURED = System.getProperty( LOGGING_CONFIGURED_ARG, null ) != null;
    private final boolean SHOW_METRIC_LOG_STATUS = System.getProperty( SHOW_METRIC_LOG_STATUS_ARG, null ) != null;


    /**
     * loggerName and metricsLoggerInstance.
     */
    private final HashMap<String, MetricsInstance> metricsInstanceByLoggerMap = new HashMap<>();


    protected String serverName = "127.0.0.1";

    private boolean enableLogging = false;

    private boolean announceLog = SHOW_METRIC_LOG_STATUS;

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricsInstance getMetricsLogger( String metric )
    {
        synchronized ( metricsInstanceByLoggerMap )
        {
            MetricsInstance instance = metricsInstanceByLoggerMap.get( metric );
            if ( instance == null )
            {
                Logger logger = null;

                if ( LOGGING_CONFIGURED && enableLogging )
                {
                    logger = LoggerFactory.getLogger( "metrics." + metric );
                    if ( announceLog &&  logger instanceof ch.qos.logback.classic.Logger )
                    {
                        LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
                        StatusPrinter.print( lc );
                    }
                    // The flag is cleared after the first creation in either branch, so the status
                    // message appears at most once per object.
                    announceLog = false;
                }
                else if ( announceLog )
                {
                    System.out.println( "Metrics logging is NOT Configured." );
                    announceLog = false;
                }

                instance = new DefaultMetricsInstanceImpl( logger, metric );
                metricsInstanceByLoggerMap.put( metric, instance );
            }

            return instance;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void enableLogging( boolean enableLoggingArg )
    {
        // Because the argument is combined with LOGGING_CONFIGURED, enableLogging(true) has no
        // effect without the property, and isLoggingEnabled then stays false.
        enableLogging = enableLoggingArg && LOGGING_CONFIGURED;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        synchronized ( metricsInstanceByLoggerMap )
        {
            // Clearing the cache lets the next getMetricsLogger call rebuild each instance using
            // the current enable state.
            metricsInstanceByLoggerMap.clear();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLoggingEnabled()
    {
        return enableLogging;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setServerName( String serverNameArg )
    {
        serverName = serverNameArg;
    }

}
