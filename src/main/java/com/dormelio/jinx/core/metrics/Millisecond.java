package com.dormelio.jinx.core.metrics;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * A logback logging converter that outputs the event time stamp in milliseconds.
 *
 */
public class Millisecond extends ClassicConverter
{

	/**
	 * {@inheritDoc}
	 *
	 * @see ch.qos.logback.core.pattern.Converter#convert(java.lang.Object)
	 */
	@Override
	public String convert(ILoggingEvent event)
	{

		final long timeStamp = event.getTimeStamp();

		// Raw milliseconds value from the event, with no date formatting or time zone applied.
		return Long.toString(timeStamp);
	}
}
