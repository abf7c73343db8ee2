/*
 * Hosts a browser in an AWT Canvas whose native window is driven by a separate helper executable;
 * every pane in the JVM shares one ProxyManager and owns one slot number in it. The static
 * initializer unpacks the helper into a temp subdirectory and starts the manager, and the canvas's
 * addNotify acquires a slot and sends its window handle. After that, navigation calls become
 * messages transmitted through the manager. Replies arrive in onMessage on the manager's listener
 * thread, and onReconnect resends state after the helper is respawned. Navigation state under
 * stateLock tracks the main URL, per-frame URLs and a queue of navigations waiting for a slot or
 * for a main navigation to complete.
 */
package com.dormelio.browser.proxy;

import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.BrowserPaneImplAdapter;
import com.dormelio.gui.GuiUtils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Resource;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class ProxyBrowserPaneImpl extends BrowserPaneImplAdapter implements BrowserPaneImpl, ProxyMsgHandler {
	/**
	 * This is the process manager for the instance of the proxy helper. There can be only one
	 * of these per client JVM.
	 */
	static ProxyManager mgr;
	/**
	 * Set from the manager by the static initializer; a 255 message clears it, after which
	 * getInitState reports -1 and new panes cannot be constructed.
	 */
	static boolean available;

	private static final String HELPER = "eLiveBrowser.exe";
	static {
		available = false;
		try {
			Object context = new Object () {};
			Resource rsrc = new Resource (context, HELPER);
			if (!rsrc.exists ()) {
				// Any failure in this block, including a missing resource, reaches the catch below
				// and leaves available false.
				throw new RuntimeException ();
			}
			File tmpDir = Platform.getTempDir ();
			File helper = null;
			File exeDir = null;
			// Find and clean out any old temporary helper directories
			for (int i = 0 ; i < 9 ; i++) {
				// Candidate names are the helper name without .exe plus the index, giving
				// eLiveBrowser0.tmp through eLiveBrowser8.tmp; each leftover helper file is
				// deleted first.
				File subdir = new File (tmpDir, HELPER.replaceAll ("\\.exe", "") + i + ".tmp");
				if (subdir.exists () && subdir.isDirectory ()) {
					helper = new File (subdir, HELPER);
					helper.delete ();
				}
				// File.delete only removes an empty directory, so a directory that still holds
				// files survives and is skipped; the first candidate that no longer exists becomes
				// exeDir.
				subdir.delete ();
				if (exeDir == null && !subdir.exists ()) exeDir = subdir;
			}
			exeDir.mkdir ();
			helper = new File (exeDir, HELPER);
			try {
				rsrc.save (helper.getPath ());
				helper.deleteOnExit ();
			} catch (IOException ex) {
				// If saving fails but a file of the resource's length is already in place, that
				// copy is used; otherwise the exception disables the pane.
				if (helper.length () != rsrc.length()) throw ex;
			}
			// Constructing the manager spawns the helper and waits for its connection, so
			// available reflects whether that connection was made.
			mgr = new ProxyManager (helper);
			available = mgr.isAvailable ();
		} catch (Throwable t) {
			available = false;
		}
	}

	public ProxyBrowserPaneImpl () {
		if (!available || !GuiUtils.hasWindowHandles ()) {
			throw new RuntimeException ("ProxyBrowserPane is not available.");
		}
		// Run on the event thread by repaintContent; it only invalidates the canvas.
		repaintAction = new Runnable () {
			public void run () {
				if (canvas != null) {
					canvas.invalidate ();
				}
			}
		};
		canvas = new Canvas () {
			// Runs when the canvas gets its native peer. A slot is acquired only while slot is -1,
			// and acquireSlot throws if all slots are taken. The handle and popup flag are sent
			// before sendPending drains any navigations queued while no slot existed.
			public void addNotify () {
				super.addNotify ();
				synchronized (stateLock) {
					if (slot < 0) slot = mgr.acquireSlot (ProxyBrowserPaneImpl.this);
					handle = GuiUtils.getWindowHandle (canvas);
					if (ProxyDebug.POPUPS.show ()) {
						LogSupport.message (this, "canvas.addNotify", "popupSuppression: " + popupSuppression);
					}
					Message msg = new Message ((short) 257, slot, handle, Boolean.valueOf (popupSuppression));
					mgr.transmit (msg);
					sendPending ();
				}
			}
		};
		canvas.addComponentListener (new ComponentListener () {
			public void componentHidden (ComponentEvent e) {}
			public void componentMoved (ComponentEvent e) {}
			// Sizes are dropped until a slot exists; onReconnect and a 258 message resend the
			// current size.
			public void componentResized (ComponentEvent e) {
				synchronized (stateLock) {
					if (slot >= 0) {
						Message msg = new Message ((short) 260, slot, new Integer (canvas.getWidth ()), new Integer (canvas.getHeight ()));
						mgr.transmit (msg);
					}
				}
			}
			public void componentShown (ComponentEvent e) {}
		});
	}

	public Component getComponent () {
		return canvas;
	}

	public boolean hasFrameSupport () {
		return true;
	}

	public void openURL (String url) {
		openURL (null, url);
	}

	public void openURL (String frame, String url) {
		// The empty string is the main-frame key, both in the queue and in the messages sent.
		if (frame == null) frame = "";
		boolean main = frame.equals ("");
		synchronized (stateLock) {
			// Queues when there is no slot, or when a frame navigation arrives during a main
			// navigation. A main entry replaces the whole queue: before addNotify, openURL("a"),
			// openURL("f","b"), openURL("c") leaves only ("", "c") queued.
			if ((stIsNavigating && !main) || slot < 0) {
				if (main) stPending.clear ();
				if (ProxyDebug.NAVIGATION.show ()) {
					LogSupport.message (this, "openURL", "Pending navigate to '" + url + "' in '" + frame + "'");
				}
				stPending.addLast (new Pair (frame, url));
			} else {
				if (main) {
					// stNavigatingTo stays null until a main-frame 769 message supplies the URL
					// that the 770 completion must match.
					stCurrent = url;
					stFrameContents.clear ();
					stPending.clear ();
					stIsNavigating = true;
					stNavigatingTo = null;
				} else {
					// Records this frame's URL as the latest entry, so a reconnect can replay it.
					stInsert (stFrameContents, frame, url);
				}
				if (ProxyDebug.NAVIGATION.show ()) {
					LogSupport.message (this, "openURL", "Navigate to '" + url + "' in '" + frame + "'");
				}
				Message msg = new Message ((short) 513, slot, frame, url);
				mgr.transmit (msg);
			}
		}
	}

	/**
	 * The request is sent only with a slot, but queued and per-frame state is always dropped,
	 * since the resulting page is not known here.
	 */
	public void goForward () {
		synchronized (stateLock) {
			if (slot >= 0) {
				mgr.transmit (new Message ((short) 515, slot));
				stIsNavigating = true;
			}
			stFrameContents.clear ();
			stPending.clear ();
			stNavigatingTo = null;
		}
	}

	public void goBack () {
		synchronized (stateLock) {
			if (slot >= 0) {
				mgr.transmit (new Message ((short) 514, slot));
				stIsNavigating = true;
			}
			stFrameContents.clear ();
			stPending.clear ();
			stNavigatingTo = null;
		}
	}

	public void stop () {
		synchronized (stateLock) {
			if (slot >= 0) {
				mgr.transmit (new Message ((short) 516, slot));
				// Also load a blank page after stopping
				mgr.transmit (new Message ((short) 513, slot, "", "about:blank"));
				// Marks navigation in progress so queued frame entries wait for the blank page;
				// stCurrent is cleared so a reconnect does not reload the stopped page.
				stIsNavigating = true;
			}
			stCurrent = null;
			stFrameContents.clear ();
			stNavigatingTo = null;
		}
	}

	public void dispose () {
		// Releases only this pane's slot; the shared helper keeps running for other panes.
		synchronized (stateLock) {
			if (slot >= 0) {
				// Sent before releasing, because transmit drops messages for slots that are no
				// longer acquired.
				mgr.transmit (new Message ((short) 259, slot));
				mgr.releaseSlot (this, slot);
				slot = -1;
				stCurrent = null;
			}
		}
	}

	public void repaintContent () {
		// Hands repaintAction to the event thread through SwingRunnerSupport.
		SwingRunnerSupport.invokeOnEventThread (repaintAction);
	}

	public boolean isPropertySupported (String prop) {
		if ("browser.popups".equals (prop)) return true;
		else return super.isPropertySupported (prop);
	}

	public void setProperty (String prop, Object val) {
		synchronized (propsLock) {
			// Lock order is propsLock then stateLock. The value must be a Boolean; null or another
			// type throws before super.setProperty stores it.
			if ("browser.popups".equals (prop)) {
				synchronized (stateLock) {
					setPopupSuppression (((Boolean)val).booleanValue ());
				}
			}
			super.setProperty (prop, val);
		}
	}


	public byte getInitState () {
		// 1 while the helper is usable, -1 once it is not.
		if (available) return 1;
		else return -1;
	}

	/**
	 * Called on ProxyManager's listener thread for each message in this slot; listener events are
	 * fired outside stateLock.
	 */
	public void onMessage (Message msg) {
		switch (msg.getMessageID ()) {
			case 769:
				String frame = msg.getString (0);
				String url = msg.getString (1);
				if (url.startsWith("res:")) {
					int index = url.indexOf("http");
					if (index > 0) {
						url = url.substring(index);
						fireSetCurrentURL(url);
					} else {
						fireSetCurrentURL(" ");
					}
					return;
				}
				if (url .startsWith ("javascript:")) return;	// Ignore javascript: URLs
				// A null frame and an empty frame both mean the main frame.
				if (frame == null || frame.equals ("")) {
					frame = null;
				}
				if (ProxyDebug.NAVIGATION.show ()) {
					LogSupport.message (this, "onMessage", "Notify: '" + url + "' in '" + frame + "'");
				}
				if (frame == null) {
					// This is the main frame
					fireOnNavigate (url);
					fireSetCurrentURL (url);
					synchronized (stateLock) {
						stNavigatingTo = url;
						stCurrent = url;
					}
				} else {
					fireOnNavigate (frame, url);
				}
				break;
			case 770:
				synchronized (stateLock) {
					url = msg.getString (0);
					if (ProxyDebug.NAVIGATION.show ()) {
						LogSupport.message (this, "onMessage", "Completed '" + url + "'");
					}
					// A completion for any other URL leaves stIsNavigating set; a match releases
					// the queued frame navigations.
					if (stIsNavigating && url.equals (stNavigatingTo)) {
						stIsNavigating = false;
						sendPending ();
					}
				}
				break;
			case 772:
				fireSetPageTitle (msg.getString (0));
				break;
			case 773:
				fireSetBackEnabled (msg.getBool (0));
				break;
			case 774:
				fireSetFwdEnabled (msg.getBool (0));
				break;
			case 255:
				available = false;
				break;
			case 258:
				// Reloads the known main URL into the new view, then resends the canvas size.
				if (stCurrent != null) {
					// Reload the current URL
					msg = new Message ((short) 513, slot, "", stCurrent);
					mgr.transmit (msg);
				}
				msg = new Message ((short) 260, slot, new Integer (canvas.getWidth ()), new Integer (canvas.getHeight ()));
				mgr.transmit (msg);
				break;
		}
	}

	/**
	 * Callers hold stateLock. Drains the queue in order and stops if the slot is released. Frame
	 * navigations stay queued while a main navigation is in progress.
	 */
	private void sendPending () {
		while (!stPending.isEmpty () && slot >= 0) {
			Pair p = (Pair)stPending.getFirst ();
			boolean main = p.frm.equals ("");
			// Stops at the first frame entry while a main navigation runs, so entries behind it
			// also wait.
			if (stIsNavigating && !main) break;
			stPending.removeFirst ();
			if (ProxyDebug.NAVIGATION.show ()) {
				LogSupport.message (this, "sendPending", "navigate to '" + p.url + "' in '" + p.frm + "'");
			}
			if (main) {
				stCurrent = p.url;
				stFrameContents.clear ();
				// A main entry sets stIsNavigating, so frame entries behind it wait for its
				// completion.
				stIsNavigating = true;
				stNavigatingTo = null;
			} else {
				stInsert (stFrameContents, p.frm, p.url);
			}
			Message m = new Message ((short) 513, slot, p.frm, p.url);
			mgr.transmit (m);
		}
	}

	/**
	 * Called by ProxyManager after a respawn; it does nothing for a pane whose canvas never got a
	 * handle. Unlike the one in addNotify, this handle message carries no popup flag.
	 */
	public void onReconnect () {
		synchronized (stateLock) {
			if (handle == null) return;
			if (ProxyDebug.HELPER.show ()) {
				LogSupport.message (this, "onReconnect", "reconnecting slot " + slot);
			}
			Message msg = new Message ((short) 257, slot, handle);
			mgr.transmit (msg);
			msg = new Message ((short) 260, slot, new Integer (canvas.getWidth ()), new Integer (canvas.getHeight ()));
			mgr.transmit (msg);
			// If we're about to navigate anyway, don't bother navigating to the current contents
			// of the primary frame
			boolean pushContents;
			// The current page is reloaded unless the first queued entry is a main navigation that
			// will replace it anyway, or no main URL is known.
			if (stPending.isEmpty ()) {
				pushContents = true;
			} else {
				Pair p = (Pair)stPending.getFirst ();
				pushContents = !p.frm.equals ("");
			}
			pushContents &= (stCurrent != null);
			if (pushContents) {
				msg = new Message ((short) 513, slot, "", stCurrent);
				mgr.transmit (msg);
				// A finish notification for this navigation may already have been sent or
				// been lost, so wait for a new one before sending anything from pending.
				stIsNavigating = true;
				stNavigatingTo = null;
				// The new queue is the old frame contents followed by the old pending entries,
				// merged per frame. Frames [(f,x)] with pending [(g,y),(f,z)] give [(g,y),(f,z)].
				LinkedList newPending = (LinkedList)stFrameContents.clone ();
				Iterator i = stPending.iterator ();
				while (i.hasNext ()) {
					Pair p = (Pair)i.next();
					stInsert (newPending, p.frm, p.url);
				}
				stPending = newPending;
			}
		}
	}

	/**
	 * Moves an existing entry for frm to the end with the new URL, or appends a new one, so a list
	 * built only through this method keeps one entry per frame in last-updated order.
	 */
	private static void stInsert (LinkedList l, String frm, String url) {
		Iterator i = l.iterator ();
		while (i.hasNext ()) {
			Pair p = (Pair)i.next ();
			if (frm.equals (p.frm)) {
				i.remove ();
				p.url = url;
				l.addLast (p);
				return;
			}
		}
		// No matching entry, add a new one
		l.addLast (new Pair (frm, url));
	}

	/**
	 * Affects every pane: the manager kills the helper and stops respawning.
	 */
	public static void shutdown () {
		mgr.shutdown ();
	}

	static class Pair {
		public String frm, url;
		public Pair (String f, String u) {
			frm = f; url = u;
		}
	}

	private Canvas canvas;
	/**
	 * -1 until addNotify acquires a slot and again after dispose; sending and queue draining need
	 * it non-negative.
	 */
	private short slot = -1;
	/**
	 * The canvas's native window handle; onReconnect skips panes where it is still null.
	 */
	private Object handle;
	private boolean popupSuppression = true;
	/**
	 * Guards slot, handle and the st* navigation fields.
	 */
	private Object stateLock = new Object ();
	private String stCurrent = null;
	private String stNavigatingTo = null;
	private LinkedList stFrameContents = new LinkedList ();
	private LinkedList stPending = new LinkedList ();
	/**
	 * Set by sending a main navigation, back, forward or stop, and cleared by the 770 message
	 * matching stNavigatingTo.
	 */
	private boolean stIsNavigating = false;

	/**
	 * Callers hold stateLock. The flag is kept for the next addNotify and sent at once only if a
	 * slot exists.
	 */
	private void setPopupSuppression (boolean suppress) {
		if (ProxyDebug.POPUPS.show ()) {
			LogSupport.message (this, "setPopupSuppression", "suppress=" + suppress);
		}
		popupSuppression = suppress;
		if (slot >= 0) {
			Message msg = new Message ((short) 261, slot, Boolean.valueOf (suppress));
			mgr.transmit (msg);
		}
	}

	private final Runnable repaintAction;

}
