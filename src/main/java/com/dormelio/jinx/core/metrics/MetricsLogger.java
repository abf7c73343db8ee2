package com.dormelio.jinx.core.metrics;

/**
 * Provides {@link MetricsInstance}s and controls metrics logging.
 */
public interface MetricsLogger
{

    /**
     * @param metric - the metric logger for which to get the instance
     * @return an instance of {@link MetricsInstance} configured as configured appropriately per this interface.
     */
    public MetricsInstance getMetricsLogger( String metric );

    /**
     * @param enableLoggingArg - true iff the metrics logging should be enabled, disabled otherwise.
     */
    public void enableLogging( boolean enableLoggingArg );

    /**
     * clean up any resources held by the metrics logging.
     */
    public void dispose();


    /**
     * @return true iff the metrics logging is enabled.
     */
    public boolean isLoggingEnabled();


    /**
     * Sets the server name (IP address).
     */
    public void setServerName( String serverNameArg );


}
