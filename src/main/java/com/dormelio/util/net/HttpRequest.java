package com.dormelio.util.net;

import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Class to read and write an HTTP request.
 */
public class HttpRequest extends HttpHeaders
{
	/**
	 * Command:  No command set
	 */
	public final static int NONE=-1;

	/**
	 * Command:  POST
	 */
	public final static int POST=0;

	/**
	 * Command:  GET
	 */
	public final static int GET=1;

	/**
	 * Command:  PUT
	 */
	public final static int PUT=2;

	/**
	 * Command:  CONNECT
	 */
	public final static int CONNECT=3;

	/**
	 * Mapping of POST, GET, PUT and CONNECT
	 */
	public final static String COMMANDS[] = new String[] { "POST", "GET", "PUT", "CONNECT" };



	/**
	 * If this request can be read
	 */
	protected boolean readable;

	/**
	 * If this class can be written
	 */
	protected boolean writable;

	/**
	 * If this class has been written
	 */
	protected boolean sent;

	/**
	 * Http version
	 */
	protected int httpVer;

	/**
	 * The URI
	 */
	protected String uri;

	/**
	 * The method command
	 */
	protected int cmd;

	/**
	 * Whether the connection should be closed
	 */
	protected boolean close;

	/**
	 * Length of data to follow
	 */
	protected int length;

	/**
	 * If this request is for a proxy
	 */
	protected boolean toProxy;

	/**
	 * Debug
	 */
	protected boolean debug;



	/**
	 * Create a request for reading
	 */
	public HttpRequest()
	{
		super();

		readable = writable = sent = toProxy = debug = false;
		// A request made for reading is neither readable nor writable until one of the init
		// methods runs.
		close = true;
		httpVer = HTTP_10;
		uri = null;
		cmd = NONE;
		length = 0;
	}

	/**
	 * Create a request for writing
	 */
	public HttpRequest( int method, String host, int port, String uri, 
			    int len, boolean done, 
			    int httpVer, boolean proxy,
			    boolean debug )
	{
		super();

		init( method, host, port, uri, len, done, httpVer, proxy, debug );
	}

	/**
	 * Create reading from existing stream
	 */
	public HttpRequest( DataInputStream istr, boolean debug )
		throws IOException
	{
		super();

		init( istr, debug );
	}

	/**
	 * Initlaize for writing
	 */
	public void init( int method, String host, int port, String uri, 
			  int len, boolean done, 
			  int httpVer, boolean proxy,
			  boolean debug )
	{
		this.httpVer = httpVer;
		this.uri = uri;
		cmd = method;
		this.close = done;
		this.length = len;
		this.toProxy = proxy;
		this.debug = debug;

		// Cleared before the connection headers are set, so an object can be re-initialized
		// without keeping stale headers.
		clear();

		switch( httpVer )
		{
			case HTTP_10:
				if( toProxy )
				{
					// HTTP/1.0 always states its connection mode; through a proxy the proxy form
					// of the header is used.
					setHeader( "Proxy-Connection", close ? "Close" : "Keep-Alive" );
				}
				else
				{
					setHeader( "Connection", close ? "Close" : "Keep-Alive" );
				}
				break;

			case HTTP_11:
				// HTTP/1.1 sends only Connection: Close. Host is "host:port", e.g.
				// "example.com:8080"; a null host gives an empty Host value.
				if( close )
				{
					setHeader( "Connection", "Close" );
				}
				setHeader( "Host", host == null ? "" :
					host + ":" + port );
				break;

			default:
				// The fields are already assigned and the headers cleared when this throws.
				throw new IllegalArgumentException( 
						"Unknown http version " +
						httpVer );
		}
		// Content-Length is always sent, as "0" when there is no body.
		setHeader( "Content-Length", Integer.toString( length ) );

		readable = false;
		writable = true;
		sent  = false;
	}

	/**
	 * Initialize for reading
	 */
	public void init( DataInputStream istr, boolean debug )
		throws IOException
	{
		// Initialize headers
		clear();

		String line;

		line = istr.readLine();

		this.debug = debug;

		// End of stream before the request line is reported as EOFException, not as a malformed
		// request.
		if( line == null )
		{
			throw new EOFException();
		}

		// The request line must be parsed first, because evaluateHeaders uses httpVer to choose
		// the default close mode.
		parseHttpLine( line );
		parseHeaders( istr, debug );
		evaluateHeaders();
	}

	/**
	 * Get URI
	 */
	public String getURI()
	{
		return uri;
	}

	/**
	 * Get HTTP Version
	 */
	public int getHttpVersion()
	{
		return httpVer;
	}

	/**
	 * Get method
	 */
	public int getMethod()
	{
		return cmd;
	}

	/**
	 * If this request should close the connection
	 */
	public boolean isDone()
	{
		return close;
	}

	/**
	 * Get the length of the content
	 */
	public int getLength()
	{
		return length;
	}

	/**
	 * Write request
	 */
	public void send( DataOutputStream str )
		throws IOException
	{
		// Sends at most once. A later call does not write again but still clears both flags. A
		// request set up for reading throws below.
		if( !sent && writable )
		{
			String httpHdr = toString();

			// Dump to debug
			if( debug )
			{
				// Splitting on "\n" leaves a trailing "\r" on each logged line; the final blank
				// line logs as "\r" alone.
				StringTokenizer lines = new StringTokenizer( httpHdr, "\n" );

				while( lines.hasMoreTokens() )
				{
					String token = lines.nextToken();

					if( context != null )
					{
						LogSupport.message( this, context, token );
					}
					else
					{
						LogSupport.message( this, "send", token );
					}
				}
			}

			byte[] bytes;

			try
			{
				bytes = httpHdr.getBytes( "ASCII7" );
			}
			catch( UnsupportedEncodingException ex )
			{
				bytes = httpHdr.getBytes();
			}

			str.write( bytes );

			sent = true;
		}

		if( !sent )
		{
			throw new IllegalStateException( "Attempt to send a write-protected response." );
		}

		readable = false;
		writable = false;
	}

	/**
	 * Write out using Http format
	 */
	public String toString()
	{
		StringBuffer hdr = new StringBuffer();

		// cmd must be POST, GET, PUT or CONNECT (0 to 3); NONE (-1) is not a valid index here.
		hdr.append( COMMANDS[ cmd ] );
		hdr.append( " " );
		hdr.append( getURI() );
		// Any version other than HTTP_10 is written as HTTP/1.1.
		if( httpVer == HTTP_10 )
		{
			hdr.append( " HTTP/1.0\r\n" );
		}
		else
		{
			hdr.append( " HTTP/1.1\r\n" );
		}

		encodeHeaders( hdr );

		hdr.append( "\r\n" );

		return hdr.toString();
	}



	/**
	 * Parse first line of Http header
	 */
	protected  void parseHttpLine( String line )
		throws IOException
	{
		if( debug )
		{
			if( context != null )
			{
				LogSupport.message( this, context, line );
			}
			else
			{
				LogSupport.message( this, "parseHttpLine", line );
			}
		}

		// Tokens are split on whitespace. Anything after the version token is ignored.
		StringTokenizer parser = new StringTokenizer( line );

		if( !parser.hasMoreTokens() )
		{
			throw new IOException( "Invalid request '" + line + "'" );
		}

		String token = parser.nextToken();

		cmd = NONE;
		for( int i=0; i < COMMANDS.length; i++ )
		{
			// The match ignores case, and the array index is the command constant, e.g. "get"
			// gives 1, which is GET.
			if( token.equalsIgnoreCase( COMMANDS[i] ) )
			{
				cmd = i;
				break;
			}
		}

		if( cmd == NONE )
		{
			throw new IOException( "Invalid method '" + token + "'" );
		}

		if( !parser.hasMoreTokens() )
		{
			throw new IOException( "Invalid request '" + line + "'" );
		}

		uri = parser.nextToken();

		if( !parser.hasMoreTokens() )
		{
			throw new IOException( "Invalid request '" + line + "'" );
		}

		token = parser.nextToken();

		if( token.equalsIgnoreCase( "http/1.0" ) )
		{
			httpVer = HTTP_10;
		}
		else if( token.equalsIgnoreCase( "http/1.1" ) )
		{
			httpVer = HTTP_11;
		}
		else
		{
			throw new IOException( "Unsupported HTTP version '" + line + "'" );
		}
	}

	/**
	 * Parse through the headers and fill in values
	 */
	protected void evaluateHeaders()
		throws IOException
	{
		if( uri == null )
		{
			throw new IOException( "Empty Http request." );
		}

		// The default comes from the version. A Connection header, or failing that
		// Proxy-Connection, overrides it. Values other than keep-alive and close leave the default
		// in place.
		close = false;
		switch( httpVer )
		{
			// Http 1.0 closes connections
			case HTTP_10:
				close = true;
				break;

			// Http 1.1 keeps connections
			case HTTP_11:
				close = false;
				break;

			default:
				break;
		}

		// Set up close
		String hdr = getHeader( "Connection" );
		if( hdr == null )
		{
			hdr = getHeader( "Proxy-Connection" );
		}
		if( hdr != null )
		{
			if( hdr.equalsIgnoreCase( "keep-alive" ) )
			{
				close = false;
			}
			else if( hdr.equalsIgnoreCase( "close" ) )
			{
				close = true;
			}
		}

		// A missing Content-Length means no body. A non-numeric value marks the connection for
		// closing before throwing; a negative number is accepted as is.
		hdr = getHeader( "Content-Length", "0" );
		try
		{
			length = Integer.parseInt( hdr );
		}
		catch( NumberFormatException ex )
		{
			close = true;
			throw new IOException( "Invalid request header 'Content-Length: " +
				hdr + "'"  );
		}

		writable = false;
		readable = true;
		sent  = false;
	}
}
