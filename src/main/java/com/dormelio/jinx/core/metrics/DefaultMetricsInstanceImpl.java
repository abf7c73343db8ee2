/*
 * Builds one metric line per call by escaping the session name, metric name and each non-null
 * argument with MetricsLoggerFactory.escapeString, joining them with DELIMITER, and writing the
 * line at INFO level to the wrapped slf4j logger. Nothing is written unless the shared
 * MetricsLogger reports logging enabled, the logger is non-null and INFO is enabled. The
 * ClientList overload resolves the session name and passes the work to the String overload. Level
 * changes take effect only when the logger is a logback Logger.
 */
package com.dormelio.jinx.core.metrics;

import ch.qos.logback.classic.Level;

import com.dormelio.jinx.ClientList;

import org.slf4j.Logger;

/**
 * Default {@link MetricsInstance} that writes delimited metric lines to an slf4j logger.
 */
class DefaultMetricsInstanceImpl implements MetricsInstance
{
    private Logger logger;
    /**
     * This reference is taken once, at construction, so a later MetricsLoggerFactory.setInstance
     * call does not change which enabled flag this instance checks.
     */
    private final MetricsLogger instance = MetricsLoggerFactory.getInstance();
    private String loggerName;

    /**
     * Constructor.
     * @param logger
     * @param loggerName
     */
    DefaultMetricsInstanceImpl( Logger logger, String loggerName )
    {
        this.logger = logger;
        // The name is stored escaped, so getLoggerName returns the escaped form: "a|b" comes back
        // as "a\sb".
        this.loggerName = MetricsLoggerFactory.escapeString( loggerName );
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setLoggerLevel( Level loggerLevel )
    {
        // A null logger or a non-logback logger is left unchanged without any error.
        if ( logger instanceof ch.qos.logback.classic.Logger )
        {
            ((ch.qos.logback.classic.Logger)logger).setLevel( loggerLevel );
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void enableLogger( boolean enable )
    {
        if ( logger instanceof ch.qos.logback.classic.Logger )
        {
            ((ch.qos.logback.classic.Logger)logger).setLevel( enable ? Level.INFO : Level.OFF );
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getLoggerName()
    {
        return loggerName;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dormelio.jinx.core.metrics.MetricsInstance#log(java.lang.String,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public void log( String conferenceName, String metricName, String... arguments )
    {
        if ( instance.isLoggingEnabled() && logger != null && logger.isInfoEnabled() )
        {
            StringBuilder message = new StringBuilder();
            message.append( MetricsLoggerFactory.escapeString( conferenceName ) ); // session ID
            message.append( MetricsInstance.DELIMITER ); // delimiter
            message.append( MetricsLoggerFactory.escapeString( metricName ) ); // name
            // A null argument is skipped together with its delimiter, so ("s", "m", null, "x")
            // gives "s|m|x" with no empty field.
            for ( String arg : arguments )
            {
                if ( arg != null )
                {
                    message.append( MetricsInstance.DELIMITER ); // delimiter
                    message.append( MetricsLoggerFactory.escapeString( arg ) ); // argument
                }
            }
            logger.info( message.toString() );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dormelio.jinx.core.metrics.MetricsInstance#log(com.dormelio.jinx
     * .ClientList, java.lang.String, java.lang.String[])
     */
    @Override
    public void log( ClientList clientList, String metricName, String... arguments )
    {
        if ( instance.isLoggingEnabled() && logger != null && logger.isInfoEnabled() )
        {
            // The checks above are repeated here so the connection lookup is skipped when nothing
            // would be written.
            String sessionName = clientList.getConnection().getConferenceName().getCanonicalName();
            log( sessionName, metricName, arguments );
        }
    }
}
