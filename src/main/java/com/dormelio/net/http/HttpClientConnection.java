package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.httpCommon.HttpSequenceProvider;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Client side HTTP connection running in half-duplex or full-duplex read/write mode.
 */
public class HttpClientConnection
	extends HttpConnection
{
	private String target;
	private int port;
	private int id;
	private DiffieHellman auth;
	private HttpSequenceProvider seq;
	private ProxyAuthenticator proxy;
	private int cMode;
	/**
	 * Starts true so the first idle intermission sleeps IDLE_WAIT rather than RESPONSE_WAIT.
	 */
	private boolean readEmpty = true;

	public HttpClientConnection(Endpoint ep,
								DataInputStream istr,
								DataOutputStream ostr,
								ProxyAuthenticator proxy,
								String target,
								int port,
								int id,
								DiffieHellman auth,
								HttpDataHandler handler,
								HttpSequenceProvider seq,
								int mode)
	{
		super("HttpClientConnection(" + HttpConnection.getModeName(mode) + ")", ep, istr, ostr);
		this.target = target;
		this.port = port;
		this.id = id;
		this.auth = auth;
		this.handler = handler;
		this.seq = seq;
		cMode = mode;
		this.proxy = proxy;

		setDaemon(true);
		start();
	}

	/**
	 * Runs on the connection thread. A failure is stored in exception and raised by the next
	 * read(), write() or available().
	 */
	protected void init(Endpoint ep,
						DataInputStream istr,
						DataOutputStream ostr)
	{
		/// Attempt to close gracefully after connection gone.
		try
		{
			// Linger up to 5 s on close; reads time out after 5000 ms.
			ep.setSoLinger(true, 5);
			ep.setSoTimeout(5000);

			// In half-duplex mode the first request is sent here, so that idle() begins by reading
			// its response.
			if (cMode == HttpConnection.HALF_DUPLEX)
			{
				NetHttpRequest req = new NetHttpRequest(target,
														port,
														0,
														5,
														id,
														seq.nextSequenceNo(),
														DiffieHellman.getKeyLength(),
														false);

				/// Attach proxy headers to the request.
				proxy.authenticate(req);

				req.send(ostr);

				// The key bytes are the request body; their count is the length declared above.
				ostr.write(auth.getKey(req.getPath()));
			}
		} catch (IOException ex)
		{
			exception = ex;
		}
	}

	protected int idle(Endpoint ep,
					   DataInputStream istr,
					   DataOutputStream ostr)
	{
		switch (cMode)
		{
			case HttpConnection.HALF_DUPLEX:
				NetHttpResponse resp;

				try
				{
					/// Read the response header from the server.
					resp = new NetHttpResponse(istr);
					proxy.checkResponse(resp);
				}
				catch (IOException ex)
				{
					handler.postException(this, ex);
					return FAILED;
				}

				int code = resp.getCode();

				if (code == 204)
				{
					/// No data was available; a done response signals end of stream.
					nLeft = 0;
					readEmpty = true;

					if (resp.isDone())
					{
						handler.postException(this, new EOFException());
						return FAILED;
					}

					// Returning the mode keeps the loop going; with nLeft 0 the read attach finds
					// no body to read.
					return cMode;
				}

				if (code == 200)
				{
					/// A response body is coming down the pipes.
					readEmpty = false;
					// Reads through this connection are limited to this many body bytes.
					nLeft = resp.getLength();

					return cMode;
				}

				if (code == 404)
				{
					handler.postException(this, new EOFException());
					return FAILED;
				}
				else
				{
					handler.postException(this, new IOException("Protocol error - " + resp));
					return FAILED;
				}

			case HttpConnection.FULL_DUPLEX_READ:
				try
				{
					NetHttpRequest req = new NetHttpRequest(target,
															port,
															0,
															3,
															id,
															seq.nextSequenceNo(),
															DiffieHellman.getKeyLength(),
															false);

					/// Attach proxy headers to the request.
					proxy.authenticate(req);

					req.send(ostr);
					ostr.write(auth.getKey(req.getPath()));
					resp = new NetHttpResponse(istr);
					proxy.checkResponse(resp);
				}
				catch (IOException ex)
				{
					handler.postException(this, ex);
					return FAILED;
				}

				code = resp.getCode();

				if (code == 204)
				{
					/// No data was available; a done response signals end of stream.
					nLeft = 0;

					if (resp.isDone())
					{
						handler.postException(this, new EOFException());
						return FAILED;
					}

					return cMode;
				}

				if (code == 200)
				{
					/// Data available.
					nLeft = resp.getLength();
					return cMode;
				}

				handler.postException(this, new IOException("Protocol error - " + resp));
				return FAILED;


			case HttpConnection.FULL_DUPLEX_WRITE:
				try
				{
					// The declared length is a full WRITE_BLOCK_SIZE block plus the key, and nLeft
					// allows exactly that block of data writes after the key.
					NetHttpRequest req = new NetHttpRequest(target,
															port,
															0,
															4,
															id,
															seq.nextSequenceNo(),
															WRITE_BLOCK_SIZE +
																DiffieHellman.getKeyLength(),
															false);

					/// Attach proxy headers to the request.
					proxy.authenticate(req);

					req.send(ostr);
					ostr.write(auth.getKey(req.getPath()));
					nLeft = WRITE_BLOCK_SIZE;
				}
				catch (IOException ex)
				{
					handler.postException(this, ex);
					return FAILED;
				}

				return cMode;
		}

		handler.postException(this, new IOException("Illegal state - " + cMode));
		return FAILED;
	}

	protected boolean intermission(DataOutputStream ostr,
								   int len)
	{
		try
		{
			/// With nothing to write, delay a bit so we don't spin on the request loop; wait
			/// longer when the last read was empty.
			if (len == 0)
			{
				try
				{
					if (readEmpty)
						Thread.sleep(HttpConnection.IDLE_WAIT);
					else
						Thread.sleep(HttpConnection.RESPONSE_WAIT);
				} catch (InterruptedException ex)
				{
					/// Catch all.
				}
			}

			NetHttpRequest req = new NetHttpRequest(target,
													port,
													0,
													5,
													id,
													seq.nextSequenceNo(),
													len + DiffieHellman.getKeyLength(),
													false);

			/// Attach proxy headers to the request.
			proxy.authenticate(req);

			req.send(ostr);

			ostr.write(auth.getKey(req.getPath()));
			// write() may send only these len bytes on this request.
			nLeft = len;

			return true;
		}
		catch (IOException ex)
		{
			handler.postException(this, ex);
			return false;
		}
	}

	protected void epilogue(DataInputStream istr,
							DataOutputStream ostr)
	{
		/// No epilogue on eof.
		if (handler.isClosed()) return;

		if (cMode == HttpConnection.FULL_DUPLEX_WRITE)
		{
			NetHttpResponse resp;

			/// After a write in full-duplex mode the server's response must be read before
			/// the next write.
			try
			{
				resp = new NetHttpResponse(istr);
				proxy.checkResponse(resp);
			}
			catch (IOException ex)
			{
				exception = ex;
				running = false;
				return;
			}

			int code = resp.getCode();

			// Only 204 is accepted after a full-duplex write block; done means end of stream.
			if (code == 204)
			{
				/// Expected response sequence.
				if (resp.isDone())
				{
					handler.postException(this, new EOFException());
					running = false;
				}
			}
			else
			{
				handler.postException(this, new IOException("Protocol error - " + resp));
				running = false;
			}
		}
	}

	protected void shutdown(DataInputStream istr,
							DataOutputStream ostr)
	{
		/*
		 * There is no protocol-level shutdown on the client side.
		 */
	}
}
