package com.dormelio.browser.macosx;

import com.dormelio.browser.BrowserDebug;
import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class is a container for a single WebKit component. This component is thread-sensitive
 * so the construction of this component has to be split with creation happening on the main
 * thread followed by attachment of the view in the event thread.
 */
public class WebKitContainer extends JPanel implements BrowserPaneImpl {

	private static final String OVERRIDE_PROPERTY = "com.dormelio.elive.webkit.ignorePlugins";
	/**
	 * Set once by the static initializer. When false, the constructor refuses to build the
	 * browser.
	 */
	private static boolean HAS_PLUGINS;
	
	/**
	 * Written by the creator thread and read on the event thread in createComponent, hence
	 * volatile. 0 means no native view exists yet.
	 */
	private volatile long webKitView = 0;
	
	private final WebKitComponent browserPane;

	/** Construct a WebKit container */
	public WebKitContainer() {
		super(new BorderLayout());
		if (!WebKitComponent.isAvailable())
			throw new RuntimeException("Embedded WebKit browser is not available.");
		if (!HAS_PLUGINS) {
			throw new RuntimeException("No plugins available, embedded WebKit browser disabled.");
		}
		browserPane = new WebKitComponent();
		// The native view is created off the event thread and attached later on it. The
		// constructor returns before the browser is in this panel, so the panel stays empty until
		// createComponent runs.
		WorkerThread creatorThread = new WorkerThread("WebKit Component Creator") {
			@Override
			public void run() {
				webKitView = WebKitComponent.createViewOnMainThread();
				Runnable adder = new Runnable() {
					public void run() {
						createComponent();
					}
				};
				// Attaching and the Swing add/revalidate/repaint calls must run on the event
				// thread, so they are queued rather than called here.
				SwingRunnerSupport.invokeLater(adder);
			}
		};
		creatorThread.start();
	}
	
	private void createComponent() {
		// If view creation returned 0, this throws on the event thread and the panel stays empty.
		if (webKitView == 0)
			throw new RuntimeException("No native WebKitView");
		if (BrowserDebug.WEBKIT.show()) {
			LogSupport.message(this, "createComponent", "Attaching WebKitComponent to view "+webKitView);
		}
		browserPane.setNativeView(webKitView);
		add(browserPane, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	/** Add a navigation listener for this browser pane */
	public void addNavigationListener(NavigationListener l) {
		browserPane.addNavigationListener(l);
	}

	/** Remove a navigation listener for this browser pane */
	public void removeNavigationListener(NavigationListener l) {
		browserPane.removeNavigationListener(l);
	}

	/** Add a UI listener for this browser pane */
	public void addUIListener(UIListener l) {
		browserPane.addUIListener(l);
	}

	/** Remove a UI listener for this browser pane */
	public void removeUIListener(UIListener l) {
		browserPane.removeUIListener(l);
	}

	private JComponent wrapper = null;

    static {
		// On a 64-bit addressable VM, 10.6+ always qualifies and earlier versions depend on
		// has64BitPlugins. Otherwise the browser is always allowed.
		if (Platform.is64BitAddressable()) {
			boolean SNOW_LEOPARD = Platform.checkOSVersion(202, "10.6+");
			if (SNOW_LEOPARD) {
				HAS_PLUGINS = true;
			} else {
				HAS_PLUGINS = has64BitPlugins();
			}
		} else {
			HAS_PLUGINS = true;
		}
    }
    
	/**
	 * Get a Component to be placed somewhere in the GUI of the client.
	 * @return component
	 */
	public Component getComponent() {
		// Built once and reused. This panel can have only one parent, so every call must return
		// the same scroll pane.
		if (wrapper == null) {
			JScrollPane scroller = new JScrollPane(this, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroller.setBorder(null);
			wrapper = scroller;
			
			// A resize of the scroll pane repaints the native content, which does not follow the
			// Swing layout by itself.
			scroller.addComponentListener(new ComponentAdapter () {

				@Override
				public void componentResized(ComponentEvent ev) {
					if (browserPane != null)
						browserPane.repaintContent();
				}

			});
		}
		return wrapper;
	}

	/**
	 * Open a new URL in currently selected frame.
	 * @param url link
	 */
	public void openURL(String url) {
		browserPane.openURL(url);
	}

	/**
	 * Go forward one frame in history.
	 */
	public void goForward() {
		browserPane.goForward();
	}

	/**
	 * Go backward one frame in history.
	 */
	public void goBack() {
		browserPane.goBack();
	}

	/**
	 * Stop navigation.
	 */
	public void stop() {
		browserPane.stop();
	}

	/**
	 * Clean up and get rid of resources.
	 */
	public void dispose() {
		browserPane.dispose();
	}

	/**
	 * Get the initialization state of the browser implementor.
	 * @return one of UNSUPPORTED, UNKNOWN, AVAILABLE
	 */
	public byte getInitState() {
		return browserPane.getInitState();
	}

	/**
	 * Does this implementation support frames?
	 */
	public boolean hasFrameSupport() {
		return browserPane.hasFrameSupport();
	}

	/**
	 * Open a URL in a particular frame.
	 * @param frame to display in (this can be a frame, a target such as _self, _parent,
	 * _blank or null for the main frame)
	 * @param url to display
	 */
	public void openURL(String frame, String url) {
		browserPane.openURL(frame, url);
	}

	/**
	 * Repaint the content window of this browser pane.
	 */
	public void repaintContent() {
		browserPane.repaintContent();
	}

	/**
	 * Optional: method to determine whether a property is supported
	 * @param prop property name
	 * @return whether property is supported
	 */
	public boolean isPropertySupported(String prop) {
		// No properties are supported. setProperty ignores every value and getProperty always
		// returns null.
		return false;
	}

	/**
	 * Optional: this method is used to set property values
	 * @param prop property name
	 * @param val property value
	 */
	public void setProperty(String prop, Object val) {
	}

	/**
	 * Optional: this method is used to get property values
	 * @param prop property name
	 * @return property value or null if property not supported or not set.
	 */
	public Object getProperty(String prop) {
		return null;
	}

	private static boolean has64BitPlugins() {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		if (Boolean.getBoolean(OVERRIDE_PROPERTY))
			return true;
		
		// No search for 64-bit plugins is done; only the override property enables the browser.
		return false;
	}


}
