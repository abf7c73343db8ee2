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
 * This is a simple wrapper that attaches the WebKitComponent to its native view on the EDT.
 */
public class WebKitContainer extends JPanel implements BrowserPaneImpl {

	private static final String OVERRIDE_PROPERTY = "com.dormelio.elive.webkit.ignorePlugins";

	/**
	 * Written on the creator thread and read on the EDT in createComponent, so it must stay
	 * volatile. 0 means no native view exists yet.
	 */
	private volatile long webKitView = 0L;
    private static boolean HAS_PLUGINS;
	private final WebKitComponent browserPane;

	/**
	 * Creates a new WebKitContainer (which implements BrowserPaneImpl). Throws a <code>RuntimeException</code>
	 * if the embedded WebKit browser or its plugins are not available.
	 */
	public WebKitContainer() {
		super(new BorderLayout());

		if (!WebKitComponent.isAvailable()) {
			throw new RuntimeException("Embedded WebKit browser is not available.");
		}

		// HAS_PLUGINS is fixed by the static initializer before any instance can be built, so this
		// check never changes between instances.
		if (!HAS_PLUGINS) {
			throw new RuntimeException("No plugins available, embedded WebKit browser disabled.");
		}

		browserPane = new WebKitComponent();

		// create the native WebKitView object on a worker thread, then
		// attach it to the browserPane on the EDT
		WorkerThread creatorThread = new WorkerThread("WebKit Component Creator") {
			@Override
			public void run() {
				// create the WebKitView for this browser
				webKitView = WebKitComponent.createViewOnMainThread();

				// on the EDT, finish creating the component
				Runnable adder = new Runnable() {
					@Override
					public void run() {
						// Attaching the view and adding the child are Swing operations, so they
						// run on the EDT and not on the creator thread.
						createComponent();
					}
				};

				SwingRunnerSupport.invokeLater(adder);
			}
		};

		creatorThread.start();
	}

	/**
	 * Attaches the native view to the <code>WebKitComponent</code> and adds the component to this panel.
	 */
	private void createComponent() {
		if (webKitView == 0) {
			throw new RuntimeException("No native WebKitView");
		}

		if (BrowserDebug.WEBKIT.show()) {
			LogSupport.message(this, "createComponent", "Attaching WebKitComponent to view " + webKitView);
		}

		browserPane.setNativeView(webKitView);
		add(browserPane, BorderLayout.CENTER);

		// The panel may already be showing without a child, so layout and paint are requested
		// again.
		revalidate();
		repaint();
	}


	@Override
	public void addNavigationListener(NavigationListener l) {
		browserPane.addNavigationListener(l);
	}

	@Override
	public void removeNavigationListener(NavigationListener l) {
		browserPane.removeNavigationListener(l);
	}

	@Override
	public void addUIListener(UIListener l) {
		browserPane.addUIListener(l);
	}

	@Override
	public void removeUIListener(UIListener l) {
		browserPane.removeUIListener(l);
	}

	private JComponent wrapper = null;

	static {
	    // determine if we have Plugins in 64-bit mode
        if (Platform.is64BitAddressable()) {
            // 10.6+ is assumed to have plugins, regardless of 32-bit or 64-bit
            boolean SNOW_LEOPARD = Platform.checkOSVersion(202, "10.6+");
            // 32-bit mode and 10.6+ are assumed to have plugins. Only 64-bit mode before 10.6
            // depends on the override property.
            if (SNOW_LEOPARD) {
                HAS_PLUGINS = true;
            } else {
                HAS_PLUGINS = has64BitPlugins();
            }
        }  else {
            HAS_PLUGINS = true;  // 32-bit mode should always have plugins
        }
	}

	public Component getComponent() {
		// Built once and reused. The scroll pane never shows scrollbars, and each resize asks the
		// browser to repaint.
		if (wrapper == null) {
			JScrollPane scroller = new JScrollPane(this, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroller.setBorder(null);

			wrapper = scroller;

			scroller.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent ev) {
					if (browserPane != null) {
						browserPane.repaintContent();
					}
				}
			});
		}
		return wrapper;
	}

	/*
	 * Initiates loading URLs
	 */

	public void openURL(String url) {
		browserPane.openURL(url);
	}

	public void goForward() {
		browserPane.goForward();
	}

	public void goBack() {
		browserPane.goBack();
	}

	public void stop() {
		browserPane.stop();
	}

	public void dispose() {
		browserPane.dispose();
	}

	public byte getInitState() {
	    return browserPane.getInitState();
	}

	public boolean hasFrameSupport() {
		return browserPane.hasFrameSupport();
	}

	public void openURL(String frame, String url) {
		browserPane.openURL(frame, url);
	}

	public void repaintContent() {
		browserPane.repaintContent();
	}

	// Property Support

	public boolean isPropertySupported(String name) {
		// No properties are supported, so setProperty ignores every value and getProperty always
		// returns null.
		return false;
	}

	public void setProperty(String name, Object value) {}

	public Object getProperty(String name) {
		return null;
	}

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case. Unset
     * or any other value gives false.
     */
    private static boolean has64BitPlugins() {
        // plugins are only assumed present when the override property is set
        if (Boolean.getBoolean(OVERRIDE_PROPERTY)) {
            return true;
        }
        return false;
    }
}
