package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.groupware.profile.Profile;
import com.dormelio.groupware.profile.ProfileItem;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ShortList;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.util.Debug;
import com.dormelio.util.HttpRequest;
import com.dormelio.util.HttpResponse;
import com.dormelio.util.WorkerThread;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * <p>ProfileLibrary is the implementation class for the module providing the
 * ProfileDataAPI interface.</p>
 *
 * <p>In addition to handling Profile requests, this class also provides an
 * HTTP server for serving Profile information to HTML browsers.  The server
 * is bound to an ephemeral port on the loopback address.</p>
 *
 */
public class ProfileLibrary
	implements ProfileDataAPI
 {
	/** The list of profile data being managed */
	private HashMap profiles = new HashMap();

	/** The base of the HTML server URL for queries against this API. */
	private String base = null;

	/** The thread running the web server */
	private Thread server = null;

	/** The channel we should ask for data */
	private Channel channel = null;

	/** The listener on our server socket */
	private EndpointListener listener = null;

	/** The update queue manager */
	private UpdateQueue updates = new UpdateQueue();

	/** The lock used to synchronize access to the profiles variable */
	private Object pLock = new Object();

	/** A flag indicating whether we are running the web server */
	private volatile boolean running = true;

	/**
	 * Server is the Runnable used by the server thread
	 */
	class Server
		implements Runnable
	 {
		public void run()
		 {
			runWebServer();
		 }
	 }

	/**
	 * Processor is the Runnable used by web request processing threads
	 */
	class Processor
		implements Runnable
	 {
		Endpoint ep;

		public Processor(Endpoint ep)
		 {
			this.ep = ep;
		 }

		public void run()
		 {
			processWebRequests(ep);
		 }
	 }

	/**
	 * Construct a ProfileLibrary instance.
	 */
	public ProfileLibrary()
	 {
		try
		 {
			InetAddress loopback = null;

			try
			 {
				loopback = InetAddress.getByName("localhost");
			 }
			catch (Throwable nameFailure)
			 {
				// Fall back to the literal loopback address.
				loopback = InetAddress.getByName("127.0.0.1");
			 }
			listener = new EndpointListener("direct", 0, 50, loopback);
			base = "http://127.0.0.1:" + listener.getLocalPort() + "/";
			server = new WorkerThread(new Server(), "ProfileWebServer",
				6);
			// A daemon thread, so the web server does not keep the JVM alive.
			server.setDaemon(true);
			server.start();
		 }
		catch (IOException iox)
		 {
			// If the listener cannot be opened, base stays null and getProfileHTML passes null
			// instead of a server URL.
			base = null;
		 }
	 }

	/**
	 * Shutdown the web server thread.  The server thread cannot be started
	 * again.
	 */
	public void shutdown()
	 {
		// running is cleared before the listener is closed, so runWebServer treats the resulting
		// accept failure as a shutdown and not as an error.
		running = false;
		if (listener != null)
			listener.closeForce();
		// The thread is not joined; it ends on its own once accept fails.
		server = null;
		base = null;
	 }

	/**
	 * Set the channel to consult for profile data.
	 *
	 * @param c the channel to use to retrieve profile information
	 */
	public void setChannel(Channel c)
	 {
		channel = c;
	 }

	/**
	 * Add a profile to the library, replacing any previous profile with
	 * the given address.
	 *
	 * @param address the address of the profile being added
	 * @param p       the profile being added
	 */
	public void addProfile(short address,
		Profile p)
	 {
		synchronized (pLock)
		 {
			Short key = ShortList.get(address);
			Profile old = (Profile)profiles.get(key);

			if (old != null)
			 {
				/*
				 * For refresh operations, make the clock of the new profile
				 * bigger than the one being discarded.
				 */
				p.setChangeClock(old.getChangeClock() + 1);
			 }
			profiles.put(key, p);
			updates.update(address);
		 }
	 }

	/**
	 * Remove a profile from the library.
	 *
	 * @param address the short identity to be used to delete profile data
	 */
	public void deleteProfile(short address)
	 {
		synchronized (pLock)
		 {
			profiles.remove(ShortList.get(address));
			updates.remove(address);
		 }
	 }

	/**
	 * Update a specific item in a profile.
	 *
	 * @param address the identity of the profile to update
	 * @param item    the replacement item
	 */
	public void updateProfileItem(short address,
		ProfileItem item)
	 {
		synchronized (pLock)
		 {
			Profile p = getProfile(address);

			if (p != null)
				p.set(item);
			// The update is recorded even when no profile exists for the address; the item itself
			// is then dropped.
			updates.update(address, item.getID());
		 }
	 }

	/**
	 * Get the profile corresponding to an address.
	 *
	 * @param address the identity of the profile to retrieve
	 *
	 * @return the profile or <code>null</code> if there is no
	 * profile
	 */
	public Profile getProfile(short address)
	 {
		// Callers in this class invoke this while holding pLock.
		return ((Profile)profiles.get(ShortList.get(address)));
	 }

	/**
	 * Get the tier priority for this API.
	 *
	 * @return the property tier priority for this API
	 */
	public byte getTier()
	 {
		return (IMPS_TIER_FULL);
	 }

	/**
	 * Get the unique provider name for this API.
	 *
	 * @return "profile"
	 */
	public String getProvider()
	 {
		return ("profile");
	 }

	/**
	 * Get the profile image corresponding to an address and image key.
	 * If the image has to be fetched from elsewhere, this waits up to
	 * five seconds for it to arrive.
	 *
	 * @param address the identity of the profile determining who will
	 *                supply the image data
	 * @param key     the image key, determining which image from the
	 *                profile is requested
	 *
	 * @return the image value or <code>null</code> if the profile does
	 * not exist, does not contain the image, or the image did not arrive
	 * in time.
	 */
	public Image getProfileImage(short address,
		String key)
	 {
		ProfileItemID id = ProfileItemID.get(key);
		// Retries until five seconds after the call, and each wait gets only the time left. For
		// example, a deferral 3200 ms in waits at most 1800 ms.
		long limit = System.currentTimeMillis() + 5000;
		long delay;

		while ((delay = (limit - System.currentTimeMillis())) > 0)
		 {
			try
			 {
				// This returns the image or null, or throws DeferredException after a request for
				// the data has been sent.
				return (tryGetImage(address, id));
			 }
			catch (DeferredException dx)
			 {
				// Wait for the requested data; give up if the update failed
				if (updates.waitFor(address, id, delay) == 2)
					break;
			 }
		 }
		return (null);
	 }

	/**
	 * Get the profile image corresponding to an address and image key, scaled
	 * so that its larger side is <code>size</code> pixels.
	 *
	 * @param address the identity of the profile
	 * @param key     the image key
	 * @param size    the length of the image's larger side
	 *
	 * @return the scaled image or <code>null</code> as for
	 * {@link #getProfileImage(short, String)}
	 */
	public Image getProfileImage(short address,
		String key,
		long size)
	 {
		Image image = getProfileImage(address, key);

		if (image == null)
			return (null);
		if (image.getWidth(null) >= image.getHeight(null))
			return (image.getScaledInstance((int)size, -1, Image.SCALE_SMOOTH));
		return (image.getScaledInstance(-1, (int)size, Image.SCALE_SMOOTH));
	 }

	/**
	 * Returns the image when the profile holds it as JPEG data. For an image/proxy item it sends a
	 * request over the channel and throws DeferredException. It returns null when there is no
	 * profile or no channel, for any other MIME type, or when the write fails.
	 */
	private Image tryGetImage(short address,
		ProfileItemID id)
		throws DeferredException
	 {
		synchronized (pLock)
		 {
			Profile p = getProfile(address);

			if (p == null)
				return (null);

			String mime = p.getMimeType(id);

			if ("image/jpeg".equals(mime))
				return (p.getImage(id));
			else if ("image/proxy".equals(mime))
			 {
				if (channel == null)
					return (null);

				// Request payload: the address as a short, followed by the item id as written by
				// id.send.
				ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
					(short)0, (byte)2);

				try
				 {
					DataOutputStream ostr = cde.write();

					ostr.writeShort(address);
					id.send(ostr);
					ostr.close();
					channel.onChannelData(cde, (byte)2);
					// Thrown inside the try block, so only an IOException from building the
					// request falls through to return null.
					throw new DeferredException();
				 }
				catch (IOException iox)
				 {
					Debug.exception(this, "tryGetImage", iox, true);
				 }
			 }
		 }
		return (null);
	 }

	/**
	 * Works like tryGetImage but returns the raw JPEG bytes, and sends the key with writeUTF
	 * instead of the item id.
	 */
	private byte[] tryGetRaw(short address,
		String key)
		throws DeferredException
	 {
		ProfileItemID id = ProfileItemID.get(key);

		synchronized (pLock)
		 {
			Profile p = getProfile(address);

			if (p == null)
				return (null);

			String mime = p.getMimeType(id);

			if ("image/jpeg".equals(mime))
				return (p.getRaw(id));
			else if ("image/proxy".equals(mime))
			 {
				if (channel == null)
					return (null);

				ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
					(short)0, (byte)2);

				try
				 {
					DataOutputStream ostr = cde.write();

					ostr.writeShort(address);
					ostr.writeUTF(key);
					ostr.close();
					channel.onChannelData(cde, (byte)2);
					throw new DeferredException();
				 }
				catch (IOException iox)
				 {
					Debug.exception(this, "tryGetRaw", iox, true);
				 }
			 }
		 }
		return (null);
	 }

	/**
	 * Get the profile text corresponding to a short name and text key.
	 *
	 * @param address the identity of the profile determining who will
	 *                supply the text
	 * @param key     the text key, determining which text from the
	 *                profile is requested
	 *
	 * @return the text value or <code>null</code> if the profile does
	 * not exist or does not contain the text
	 */
	public String getProfileText(short address,
		String key)
	 {
		ProfileItemID id = ProfileItemID.get(key);

		synchronized (pLock)
		 {
			Profile p = getProfile(address);

			if (p == null)
				return (null);
			return (p.getString(id));
		 }
	 }

	/**
	 * Get the MIME type of a profile item, such as
	 * <ul>
	 * <li>image/jpeg</li>
	 * <li>image/proxy</li>
	 * <li>text/plain</li>
	 * </ul>
	 *
	 * @param address the identity of the profile determining who will
	 *                supply the text
	 * @param key     the key to the item whose MIME type is being
	 *                fetched
	 *
	 * @return the MIME type or <code>null</code> if the profile does
	 * not exist or does not contain the item
	 */
	public String getMimeType(short address,
		String key)
	 {
		ProfileItemID id = ProfileItemID.get(key);

		synchronized (pLock)
		 {
			Profile p = getProfile(address);

			if (p == null)
				return (null);
			return (p.getMimeType(id));
		 }
	 }

	/**
	 * Determine whether the library has a current profile for the provided
	 * address.
	 *
	 * @param address the address (short identity) to test for a profile
	 *
	 * @return <code>true</code> if the address is known and there is a
	 * profile
	 */
	public boolean hasProfile(short address)
	 {
		synchronized (pLock)
		 {
			return (profiles.containsKey(ShortList.get(address)));
		 }
	 }

	/**
	 * Determine whether the library has information for a given key and
	 * user.
	 *
	 * @param address the address (short identity) to test for the
	 *                information
	 * @param key     the key to the entry in the profile
	 *
	 * @return <code>true</code> if the address identified a valid
	 * profile and it has the requested information
	 */
	public boolean hasProfileInfo(short address,
		String key)
	 {
		ProfileItemID id = ProfileItemID.get(key);

		synchronized (pLock)
		 {
			Profile p = getProfile(address);

			if (p == null)
				return (false);
			return (p.contains(id));
		 }
	 }

	/**
	 * Get a String containing an HTML representation of a profile.
	 *
	 * @param address the address of the profile being generated
	 *
	 * @return the HTML version of the profile.
	 */
	public String getProfileHTML(short address)
	 {
		synchronized (pLock)
		 {
			Profile p = getProfile(address);

			if (p == null)
				return (null);
			else if (base == null)
				return (p.getHTML(null));
			else
				return (p.getHTML(base + address));
		 }
	 }

	/**
	 * Get the minimum height of the HTML representation of the profile
	 * with a given address.
	 *
	 * @param address the address of the profile being displayed
	 *
	 * @return the minimum height, or 0 if there is no profile
	 */
	public int getHtmlMinimumHeight(short address)
	 {
		synchronized (pLock)
		 {
			Profile p = getProfile(address);

			if (p == null)
				return (0);
			else
				return (p.getHtmlMinimumHeight());
		 }
	 }

	/**
	 * Wait for connections on the web server socket.
	 * <p/>
	 * When connection occur, their processing is spawned into a new
	 * thread.
	 */
	private void runWebServer()
	 {
		// Runs until interrupted or until the listener closes. Each accepted connection gets its
		// own daemon thread.
		while (!Thread.interrupted() && !listener.isClosed())
			try
			 {
				Endpoint ep = listener.accept();
				Thread proc = new WorkerThread(new Processor(ep),
					"ProfileWebRequestProcessor", 6);

				proc.setDaemon(true);
				proc.start();
			 }
			catch (IOException iox)
			 {
				// An accept failure after shutdown is expected, and the loop then exits through
				// the isClosed check.
				if (!running)
					continue;
				Debug.exception(this, "runWebServer", iox, true);
				break;
			 }
		// After an unexpected failure the listener is closed here; after shutdown it is already
		// closed.
		if (running)
			listener.closeForce();
	 }

	/**
	 * Read HTTP requests and process them until no more requests are
	 * available.
	 *
	 * @param ep the endpoint on which requests will occur
	 */
	private void processWebRequests(Endpoint ep)
	 {
		// This local shadows the field: it ends this connection's loop, not the server.
		boolean running = true;
		DataInputStream istr = null;
		DataOutputStream ostr = null;

		try
		 {
			istr = new DataInputStream(ep.getInputStream());
			ostr = new DataOutputStream(ep.getOutputStream());
		 }
		catch (IOException iox)
		 {
			running = false;
		 }
		while (running)
			try
			 {
				// Several requests can arrive on one connection, and any error response ends it.
				HttpRequest req = new HttpRequest(istr, false);
				HttpResponse resp = null;

				String path = req.getURI();

				if (!path.startsWith("/"))
				 {
					sendError(ostr);
					running = false;
					continue;
				 }
				else
					path = path.substring(1);

				// The path must be <address>/<key>, optionally followed by more segments. For
				// example, /7/photo/x gives address 7 and key photo. A missing slash or an empty
				// address gives a 404.
				int slash = path.indexOf('/');

				if (slash <= 0)
				 {
					sendError(ostr);
					running = false;
					continue;
				 }

				String addr = path.substring(0, slash);
				String name = path.substring(slash + 1);
				short who = -32767;
				byte[] data = null;

				slash = name.indexOf('/');
				if (slash > 0)
					name = name.substring(0, slash);
				try
				 {
					who = Short.parseShort(addr);
					data = tryGetRaw(who, name);
				 }
				catch (NumberFormatException nfx)
				 {
					// A non-numeric or out-of-range address leaves data null, so a 404 follows.
					running = false;
				 }
				catch (DeferredException dx)
				 {
					// Waits at most one second and reads the bytes only when waitFor returns 1;
					// otherwise data stays null and a 404 follows.
					ProfileItemID id = ProfileItemID.get(name);

					// Wait briefly for the requested data to arrive
					if (updates.waitFor(who, id, 1000) == 1)
						synchronized (pLock)
						 {
							Profile p = getProfile(who);

							if (p != null)
								data = p.getRaw(id);
						 }
				 }
				if (data == null)
				 {
					sendError(ostr);
					running = false;
					continue;
				 }
				try
				 {
					String mime = getMimeType(who, name);

					// The header is sent first and the raw bytes after it. no-store stops browsers
					// from keeping images that may later be replaced.
					resp = new HttpResponse(200, "OK", data.length, false,
						req.getHttpVersion(), false);
					resp.setHeader("Content-Type", mime);
					resp.setHeader("Cache-Control", "no-store");
					resp.send(ostr);
					ostr.write(data);
				 }
				catch (Throwable x)
				 {
					// Any failure while building or writing the response sends a 404 and ends the
					// connection.
					sendError(ostr);
					running = false;
				 }
			 }
			catch (IOException iox)
			 {
				running = false;
			 }
		ep.closeForce();
	 }

	/**
	 * Send an error response.  This always sends a <code>404</code>
	 * response.
	 *
	 * @param ostr the output stream to write to
	 *
	 * @throws IOException thrown in case of an I/O error
	 */
	private void sendError(DataOutputStream ostr)
		throws IOException
	 {
		// This is always a 404 with an empty body, whatever the cause.
		HttpResponse resp = new HttpResponse(404, "Not found", 0, true, 10, false);

		resp.send(ostr);
	 }
 }
