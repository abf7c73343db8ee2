package com.dormelio.jinx.core.metrics;

import ch.qos.logback.classic.Level;

import com.dormelio.jinx.ClientList;

/**
 * A named metrics logger that writes delimited metric lines.
 */
public interface MetricsInstance
{

    /**
     * delimiter for message building
     */
    public static final char DELIMITER = '|';

    /**
     * escape key for message building
     */
    public static final char DELIMITER_KEY = '\\';

    /**
     * delimiter for message string replacement
     */
    public static final String DELIMITER_REPLACEMENT = "\\s";

    /**
     * delimiter key for message string replacement
     */
    public static final String DELIMITER_KEY_REPLACEMENT = "\\\\";


    /**
     * Allows dynamic setting of the Logger's level at run-time.
     * Only works if the logger implements the logback Logger interface.
     * Set logger level to DEBUG for instance.
     * @param loggerLevel
     */
    public void setLoggerLevel( Level loggerLevel );

    /**
     * Programmatically sets the logger level to Info or OFF.  Calling enableLogger(false)
     * will set the logger to OFF.  Calling enableLogger(true)
     * will set the logger to be INFO.
     * @param enable - true to enable the logger, false to disable it.
     */
    public void enableLogger( boolean enable );

    /**
     * @return the name of the logger instance associated to this {@link MetricsInstance}
     */
    public String getLoggerName();

    /**
     * @param sessionID - the ID of the session
     * @param metricName - the name of the data item being logged
     * @param arguments - the variable-length String arguments for this metric
     */
    public void log( String sessionID, String metricName, String... arguments );

    /**
     * @param list - the ClientList from where to get the session ID
     * @param metricName - the name of the data item being logged
     * @param arguments - the variable-length String arguments for this metric
     */
    public void log( ClientList list, String metricName, String... arguments );

}
