/*
 * Runs one helper process and exchanges messages with it over a local connection, routing each
 * message by the slot number it carries. spawn listens on a port, launches the helper with that
 * port, accepts its connection, calls onReconnect on each registered handler and starts a daemon
 * thread running run. run reads messages and dispatches each to its slot's handler. When reading
 * ends, it closes the old connection and process and spawns again unless shutdown was requested.
 * Handlers claim slots with acquireSlot and free them with releaseSlot, and transmit writes only
 * for acquired slots.
 */
package com.dormelio.browser.proxy;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

public class ProxyManager implements Runnable {

	public ProxyManager (File path) {
		// At most 32 handlers can hold a slot at once.
		this (path, 32);
	}

	public ProxyManager (File path, int nSlots) {
		this.path = path;
		slots = new ProxyMsgHandler [nSlots];
		// Construction waits until the helper connects, with the accept timeout set to 30 seconds.
		spawn ();
	}

	public boolean isAvailable () {
		// ep is null after a failed spawn or a STOP_CLOSE shutdown.
		return ep != null;
	}

	public short acquireSlot (ProxyMsgHandler handler) {
		synchronized (this) {
			// Returns the lowest free index; throws once every slot is taken.
			for (short i = 0 ; i < slots.length ; i++) {
				if (slots [i] == null) {
					slots [i] = handler;
					return i;
				}
			}
		}
		throw new RuntimeException ("No more proxy slots available");
	}

	public void releaseSlot (ProxyMsgHandler handler, short slot) {
		synchronized (this) {
			// A slot is cleared only if it still belongs to this handler, so a stale release
			// cannot free a slot that was reassigned.
			if (slots [slot] == handler)
				slots [slot] = null;
		}
	}

	public void transmit (Message msg) {
		int slot = msg.getContext ();
		if (ProxyDebug.PROXY_MSG.show ()) {
			LogSupport.message (this, "transmit", "XMIT: " + BrowserMsg.toString (msg));
		}
		if (slot < 0 || slot >= slots.length) {
			LogSupport.message (this, "transmit", "Bad slot " + slot + ", failed to transmit message: " + BrowserMsg.toString (msg));
			return;
		}
		// With no connected helper, the message is logged and dropped, not queued.
		if (ostr == null) {
			LogSupport.message (this, "transmit", "No stream, failed to transmit message: " + BrowserMsg.toString (msg));
			return;
		}
		synchronized (this) {
			if (slots [slot] == null) {
				// Slot no longer acquired, no point in transmitting
				return;
			}
			try {
				// Writing under the manager's lock keeps messages from different panes from
				// interleaving on the stream.
				msg.writeMessage (ostr);
				ostr.flush ();
			} catch (IOException ioe) {
				// Interrupt the listener thread; its run method respawns the helper.
				if (thread != null) {
					thread.interrupt ();
				}
			}
		}
	}

	public boolean shutdown (int method) {
		shutdown = true;	// Otherwise helper just restarts whenever it dies
		Endpoint stopEp = ep;
		Process stopProc = proc;
		// Either method returns false when there is nothing to stop; STOP_NONE and unknown values
		// only set the flag.
		switch (method) {
			case STOP_CLOSE:
				if (stopEp != null) {
					ep = null;
					stopEp.closeForce ();
					return true;
				} else {
					return false;
				}
			case STOP_KILL:
				if (stopProc != null) {
					proc = null;
					stopProc.destroy ();
					return true;
				} else {
					return false;
				}
			default:
				return false;
		}
	}

	public void shutdown () {
		shutdown (STOP_KILL);
	}

	public static final int STOP_NONE = 0;
	public static final int STOP_CLOSE = 1;
	public static final int STOP_KILL = 2;

	private void spawn () {
		try {
			EndpointListener lst;
			lst = new EndpointListener ("direct", 0);
			// The listener's port is passed to the helper on its command line.
			int port = lst.getLocalPort ();
			lst.setSoTimeout (30 * 1000);

			String command = path.getAbsolutePath () + " -port " + port;
			// Pass the arguments separately so a path with spaces stays one argument
			String[] cmdArray = { path.getAbsolutePath (), "-port", Integer.toString (port) };
			if (ProxyDebug.NATIVE.show ()) {
				command += " -debug";
				cmdArray = new String[] { cmdArray[0], cmdArray[1], cmdArray[2], "-debug" };
			}
			if (ProxyDebug.HELPER.show ()) {
				LogSupport.message (this, "spawn", "Spawning new helper instance: '" + command + "'");
			}
			proc = Runtime.getRuntime ().exec (cmdArray);
			ProcessUtils.ignoreProcessOutput (proc);
			ep = lst.accept ();
			istr = new DataInputStream (ep.getInputStream ());
			ostr = new DataOutputStream (ep.getOutputStream ());
			// Only one connection is accepted, so the listener is closed.
			lst.closeForce ();
			// A set makes a handler that holds several slots reconnect once.
			HashSet reconnectSet = new HashSet ();
			for (int i = 0 ; i < slots.length ; i++) {
				if (slots [i] != null) {
					reconnectSet.add (slots [i]);
				}
			}
			Iterator i = reconnectSet.iterator ();
			while (i.hasNext ()) {
				ProxyMsgHandler pmh = (ProxyMsgHandler)i.next ();
				pmh.onReconnect ();
			}
			thread = new WorkerThread (this, "ProxyManager msg listener", 6);
			thread.setDaemon (true);
			thread.start ();
		} catch (IOException ex) {
			// Failure leaves ep and the streams null, so isAvailable is false and transmit drops
			// messages.
			if (!shutdown) {
				LogSupport.message (this, "spawn", "Failed to spawn helper instance: " + Debug.getStackTrace (ex));
			}
			if (proc != null) {
				proc.destroy ();
			}
			ep = null;
			istr = null;
			ostr = null;
		}
	}

	public void run () {
		Message msg;
		try {
			// Message reads itself from istr; a read error ends the loop through the catch.
			while ((msg = new Message (istr)) != null) {
				if (ProxyDebug.PROXY_MSG.show ()) {
					LogSupport.message (this, "run", "RECV: " + BrowserMsg.toString (msg));
				}
				int slot = msg.getContext ();
				if (slot < 0 || slot >= slots.length) {
					LogSupport.message (this, "run", "No context for message: " + BrowserMsg.toString (msg));
				} else {
					if (slots [slot] == null) {
						// Destroyed slot
					} else {
						slots [slot].onMessage (msg);
					}
				}
			}
		} catch (Throwable t) {
			if (ProxyDebug.PROXY_MSG.show ()) {
				LogSupport.message (this, "run", "An exception occured with message "+t.getMessage());
			}
		}
		// Respawning runs on this listener thread, which ends once spawn has started its
		// replacement.
		if (!shutdown) {
			// Close the old connection and helper before starting a new one.
			Endpoint oldEp = ep;
			Process oldProc = proc;
			if (oldEp != null) {
				oldEp.closeForce ();
			}
			if (oldProc != null) {
				oldProc.destroy ();
			}
			spawn ();
		}
	}
	File path = null;
	Endpoint ep = null;
	Process proc = null;
	DataInputStream istr = null;
	DataOutputStream ostr = null;
	ProxyMsgHandler [] slots = null;
	Thread thread = null;
	volatile boolean shutdown = false;
}
