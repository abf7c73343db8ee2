package com.dormelio.util.net;

import com.dormelio.util.HttpHeaderComparator;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Base class for classes that have Http Headers.
 *
 * @see HttpRequest
 */
public class HttpHeaders
{
	/**
	 * The Http version:  1.0
	 */
	public final static int HTTP_10 = 10;

	/**
	 * The Http version:  1.1
	 */
	public final static int HTTP_11 = 11;



	/**
	 * The headers
	 */
	protected TreeMap<String, String> headers;

	/**
	 * The context
	 */
	protected String context;



	/**
	 * Create
	 */
	public HttpHeaders()
	{
		// Lookups and the order headers are written in both follow this comparator, not plain
		// String ordering.
		headers = new TreeMap<String, String>( new HttpHeaderComparator() );
		context = null;
	}



	/**
	 * Clear headers
	 */
	public void clear()
	{
		headers.clear();
	}

	/**
	 * Set a particular header
	 */
	public void setHeader( String name, String value )
	{
		headers.put( name, value );
	}

	/**
	 * Get a parrticular header
	 *
	 * @return  The header or null
	 */
	public String getHeader( String name )
	{
		return headers.get( name );
	}

	/**
	 * Get a particular header, returning a default if not available
	 *
	 * @param  name  Name of header to get
	 * @param  dft   Default value, if the header doesn't exist
	 */
	public String getHeader( String name, String dft )
	{
		String value = getHeader( name );

		if( value == null )
		{
			value = dft;
		}

		return value;
	}

	/**
	 * Parse input stream for headers
	 */
	protected void parseHeaders( DataInputStream istr, boolean debug )
		throws IOException
	{
		String line;
		String last = null;

		// Parsing stops at the first empty line, which ends the header block, or at the end of the
		// stream.
		while( ( line = istr.readLine() ) != null )
		{
			if( line.length() == 0 )
			{
				break;
			}

			last = parseHeaderLine(line, last, debug);
		}
	}

	protected String parseHeaderLine( String line, String last, boolean debug )
		throws IOException
	{
		// Header Name: Value
		if( debug )
		{
			if( context == null )
			{
				LogSupport.message( this, "parseHeaderLine", line );
			}
			else
			{
				LogSupport.message( this, context, line );
			}
		}

		if(!( line.startsWith( " " ) || line.startsWith( "\t" ) ) )
		{
			int colon;

			// A missing colon and an empty name (colon at index 0) are both rejected.
			if( ( colon = line.indexOf( ':' ) ) <= 0 )
			{
				throw new IOException( "Invalid request header '" +
					line + "'" );
			}

			String name = line.substring( 0, colon ).trim();
			String value = line.substring( colon + 1 ).trim();

			// A repeated header is merged. "Accept: a" then "Accept: b" gives "a, b". Here last is
			// used briefly as a scratch value before it is set to the name.
			if( ( last = headers.get( name ) ) != null )
			{
				value = last + ", " + value;
			}

			headers.put( name, value );

			last = name;
		}
		else
		{
			// Continuation of the previous header
			if( last == null )
			{
				// A folded line cannot come first. After a valid header it is joined to that
				// header's value with one space.
				throw new IOException( "Invalid contination." );
			}

			String value = headers.get( last );

			value += " " + line.trim();

			headers.put( last, value );
		}
		// The result is the header that the next continuation line will extend. The caller must
		// pass it back in on the next call.
		return last;
	}

	/**
	 * Write headers out
	 */
	protected void writeHeaders( DataOutputStream ostr )
		throws IOException
	{
		String hdrs = encodeHeaders();

		byte[] bytes = null;

		try
		{
			// If the JVM does not know this charset name, the default charset is used instead.
			bytes = hdrs.getBytes( "ASCII7" );
		}
		catch( Exception ex )
		{
			bytes = hdrs.getBytes();
		}

		ostr.write( bytes );
	}

	/**
	 * Encode headers into string
	 */
	protected String encodeHeaders()
	{
		StringBuffer buf = new StringBuffer();
		encodeHeaders( buf );
		return buf.toString();
	}

	/**
	 * Encode headers into string
	 */
	protected void encodeHeaders( StringBuffer buf )
	{
		Iterator i = headers.keySet().iterator();
		while( i.hasNext() )
		{
			String key = (String)i.next();
			String value = headers.get( key );

			buf.append( key );
			buf.append( ": " );
			buf.append( value );
			// Each header ends in CRLF. The blank line that ends the block is added by the caller.
			buf.append( "\r\n" );
		}
	}

	public void setContext( String c )
	{
		context = c;
	}
}
