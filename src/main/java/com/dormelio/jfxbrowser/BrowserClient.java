package com.dormelio.jfxbrowser;

import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.BrowserPaneImplAdapter;

import java.awt.Component;
import java.awt.Dimension;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Callback;

/**
 * WebView (JavaFX) Browser pane implementation.  This class 
 * extends BrowserPaneImplAdapter and implements BrowserPaneImpl
 * <p/>
 * getInitState() reports the state of the browser: 0 before construction
 * completes, 1 once the JFXPanel is in place (the WebEngine is installed
 * later in Platform.runLater()), and -1 if the WebView could not be
 * initialized.
 *
 *
 * Configuration parameters:
 * <ul>
 * <li>
 * <code>browser.popups</code>: handled by setting/removing the
 * {@link #popupHandler} in the {@link #setProperty(String, Object)} method.
 * If the property is true, the popupHandler is {@code null}, which will
 * block the popup. Otherwise, the popup handler will be the initial
 * default handler.
 * </li>
 * </ul> 
 * @see {@link BrowserPaneImpl}
 */
public class BrowserClient extends BrowserPaneImplAdapter 
                                  implements BrowserPaneImpl {
    protected JFXPanel panel;
    protected WebView webView;
    protected WebEngine engine;
    private   Callback<PopupFeatures, WebEngine> popupHandler;
    
    // Defines size of media document
	private final static int panelWidth  = 1000;
	private final static int panelHeight = 700;
	private final static int viewWidth   = 1000;
	/**
	 * The view is 50 pixels shorter than the panel: 700 - 50 = 650.
	 */
	private static int viewHeight        = panelHeight-50;
    
	// Init state: 0 = not yet initialized, 1 = success, -1 = failed
    private byte state = 0;

    /** Counted down once the setup queued for the JavaFX thread is over. */
    private final CountDownLatch setUp = new CountDownLatch(1);
    
    /**
     * Builds the Swing panel on the calling thread and queues the WebView setup for the JavaFX
     * application thread.
     */
    public BrowserClient() {
    	panel = new JFXPanel();
        panel.setSize(new Dimension(panelWidth, panelHeight));    
        initBrowser();
		
        // Set before the queued setup has run, so 1 only means the panel exists; the setup may
        // still change it to -1 later.
        state = 1;        
    }

    /**
     * Tell the JFX thread to create a Web View Browser
     */
    private void initBrowser() {
    	// The WebView and WebEngine are created on the JavaFX application thread. Until this
    	// runnable runs, webView and engine stay null.
    	Platform.runLater(new Runnable() {
            @Override public void run() {
            	try
            	{
            		Group group = new Group();
	                Scene scene = new Scene(group);
	                panel.setScene(scene);
	                
	                // Set browser size
	                webView = new WebView();
	                engine = webView.getEngine();
	                // Save the popup handler so it can be installed/removed
	                popupHandler = engine.getCreatePopupHandler();
	                
	                // Equal min and max sizes fix the view at 1000 x 650 inside the 1000 x 700
	                // panel.
	                webView.setMinSize(viewWidth, viewHeight);
	                webView.setMaxSize(viewWidth, viewHeight);
	                group.getChildren().add(webView);
	                
	                // add change listener to send update url and page title values
	                // to browserPane
	                engine.locationProperty().addListener(new ChangeListener<String>() {
	                    @Override public void changed(ObservableValue<? extends String> observable,
	            	String oldURL, String newURL) {
	                        // Send notification to browser to set url text and
	                    	// page title
	                    	fireOnNavigate(newURL);
	                        fireSetCurrentURL(newURL);
	                        // The page title is set to the new URL as well.
	                        fireSetPageTitle(newURL);
	                    }
	                });
	                // Add change listener to update back/forward buttons
	                engine.getHistory().currentIndexProperty().addListener(new ChangeListener() {
	            		public void changed(ObservableValue observable, Object oldIndex, 
	            				Object newIndex) {
	            			// Forward is enabled unless the index is the last entry: with 3
	            			// entries, index 2 disables it and index 0 or 1 enables it. Back is
	            			// enabled for every index except 0.
	            			fireSetFwdEnabled(((Integer)newIndex)<engine.getHistory().getEntries().size()-1);
	            			fireSetBackEnabled(((Integer)newIndex)!=0);
	            		}
	        		});
            	}
            	catch (NullPointerException npe) {
            		// Written on the JavaFX thread after the constructor has already set 1, so a
            		// later getInitState() can report -1.
            		state = -1;            		
            		System.out.println("Null Pointer Exception initializing "
            				+ "javafx-browser BrowserClient: "+npe.getLocalizedMessage());
            	}
            	finally {
            		setUp.countDown();
            	}
            }
    	});
    }
    
    /* (non-Javadoc)
	 * @see com.dormelio.browser.BrowserPaneImplAdapter#getComponent()
	 */
	@Override
	public Component getComponent() {
		return panel;
	}
    
	/* (non-Javadoc)
	 * @see com.dormelio.browser.BrowserPaneImplAdapter#openURL(java.lang.String)
	 */
	@Override
	public void openURL(final String url) {
		// Tell runLater (ie. JFX thread) to issue command; it runs after the WebView's setup
		loadSafe(url);
	}

    @Override
    public void openURL(final String frame, final String url) {
        // Frames are not supported, so the frame name is ignored and the URL loads in the single
        // view.
        openURL(url);
    }

	@Override
	public void goForward() {
		Platform.runLater(new Runnable() {
            @Override public void run() {
            	try
            	{
            		// WebHistory.go throws IndexOutOfBoundsException when there is no entry ahead.
            		// The exception is caught and only logged.
            		engine.getHistory().go(1);
            	}
            	catch (IndexOutOfBoundsException ioobe) {
            		System.out.println("JavaFX-browser error navigating history forward");
            	}
            }
		});
		
	}

	@Override
	public void goBack() {
		Platform.runLater(new Runnable() {
            @Override public void run() {
            	try
            	{
            		// Same as goForward: going back from the first entry throws, and the exception
            		// is only logged.
            		engine.getHistory().go(-1);
            	}
            	catch (IndexOutOfBoundsException ioobe) {
            		System.out.println("JavaFX-browser error navigating history back");
            	}
            }
		});
	}
	
	/**
	 * Loads the URL in the web engine, on the JFX application thread
	 * when safe mode is on.
	 * 
	 * @param url
	 */
	private void loadSafe(final String url) {
		boolean loadSafeMode = true;
		
		if (loadSafeMode) {
			// Load on the JFX application thread
			Platform.runLater(new Runnable() {
			    @Override public void run() {
					// runLater keeps posting order, so this runs after the setup runnable and
					// engine is already set, unless setup failed.
					if (engine != null)
						engine.load(url);
		    	}
			});
		}
		else
		{	// Load directly on the calling thread
			engine.load(url);
		}
	}

    
	@Override
	public void stop() {
		// Stop what the page is doing and leave it for a blank page, on the JFX thread
		Platform.runLater(new Runnable() {
            @Override public void run() {
            	engine.getLoadWorker().cancel();
            	engine.load("about:blank");
            }
		});
    }

    @Override
	public void dispose() {
    	// The program exits once its modules are detached, and the exit stops JavaFX's renderer
    	// under a WebView setup still running on the JavaFX thread; so the setup ends first.
    	try {
    		setUp.await();
    	} catch (InterruptedException e) {
    		Thread.currentThread().interrupt();
    	}
    }
    
    /* (non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImplAdapter#getInitState()
     */
    @Override
    public byte getInitState() {
    	return state;
    }
    
	@Override
	public boolean hasFrameSupport() {
		// Frames are not supported
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.dormelio.browser.BrowserPaneImplAdapter#repaintContent()
	 */
	@Override
	public void repaintContent() {
		panel.revalidate();	
	}
	
	@Override
    public boolean isPropertySupported(String prop) {
        // A null prop throws NullPointerException here.
        if (prop.equals("browser.popups"))
        	 return true;
        return super.isPropertySupported(prop);
    }
	
	/**
	 * Handles the <code>browser.popups</code> property by installing or
	 * removing the popup handler. Every property is then passed on to the
	 * superclass.
	 *   
	 * @param prop
	 * @param val
	 */
	@Override
	public void setProperty(String prop, Object val) {
		// Popup handling happens first. super.setProperty is then called for every property,
		// including browser.popups.
		if (prop.equals("browser.popups"))
			try
			{
				// A non-Boolean val fails the cast and a null val fails unboxing. Both are caught
				// below, and the property still reaches the superclass.
				setPopupSuppressionPropertyThreadSafe((Boolean)val);
			}
			catch (Exception e) {
				System.out.println("Could not set property "+prop+
						" to value "+val+"\n"+e);
			}
		
        super.setProperty(prop, val);
    }
    
    /**
     * When switching between popup allowed or blocked, this hands off the
     * modification of the browser to a runnable that executes in the JFX
     * application thread.
     * 
     * @param val - boolean true to block popups, false allows them
     * @throws Exception
     */
    private void setPopupSuppressionPropertyThreadSafe(final boolean val) 
    									  throws Exception {
        // Posted after the setup runnable, so popupHandler already holds the engine's initial
        // handler when this runs.
        Platform.runLater(new Runnable() {
            @Override public void run() {
                if (val) {
                	// A null handler blocks popups. Passing false restores the handler saved
                	// during setup.
                	engine.setCreatePopupHandler(null);
                } else {
                	engine.setCreatePopupHandler(popupHandler);
                }
            }
    	});
    }
}
