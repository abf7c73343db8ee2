/*
 * Wraps one Safari engine as a Browser. Most calls go straight to the engine, while the title and
 * the navigation-finished state come from a SafariEvents listener attached in the constructor. The
 * constructor also builds the DOM factory and the configuration object, and installs a popup
 * window creator and a prompt service on the same engine. Popup browsers built from an engine
 * handed in therefore get the same wiring. History listing, history index and context-menu
 * handling throw UnsupportedOperationException.
 */
package com.teamdev.jxbrowser.safari;

import com.teamdev.jxbrowser.AbstractBrowser;
import com.teamdev.jxbrowser.BrowserFunction;
import com.teamdev.jxbrowser.BrowserType;
import com.teamdev.jxbrowser.Configurable;
import com.teamdev.jxbrowser.ContextMenuHandler;
import com.teamdev.jxbrowser.dom.DOMFactory;
import com.teamdev.jxbrowser.events.DisposeEvent;
import com.teamdev.jxbrowser.print.PrintEvent;
import com.teamdev.jxbrowser.print.PrintListener;
import com.teamdev.jxbrowser.safari.dom.SafariDOMFactory;
import com.teamdev.jxbrowser.security.HttpSecurityHandler;
import com.teamdev.jxbrowser.webkit.Safari;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Represents Safari native browser instance.
 */
public final class SafariBrowser extends AbstractBrowser<Safari> {

    /**
     * The engine this browser owns; it is disposed with the browser and returned by getPeer.
     */
    private Safari engine;
    private SafariEvents events;
    private SafariConfigurable configurable;
    private DOMFactory domFactory;
    private HttpSecurityHandler handler;

    SafariBrowser() {
        this(new Safari());
    }

    SafariBrowser(Safari engine) {
        this.engine = engine;
        // SafariEvents and SafariConfigurable both reach the engine through getPeer, so engine
        // must be assigned before either is created.
        this.events = new SafariEvents(this);
        this.domFactory = new SafariDOMFactory(engine);
        this.configurable = new SafariConfigurable(this);

        // Routes pages that open new windows to the services' NewWindowManager; the prompt service
        // object is not kept in a field here.
        SafariNewWindowManager.register(this);
        new SafariPromptService(this);
    }

    /**
     * {@inheritDoc}
     */
    public Component getComponent() {
        return engine.getComponent();
    }

    /**
     * {@inheritDoc}
     */
    public String getContent() {
        return engine.getHTML();
    }

    /**
     * {@inheritDoc}
     */
    public Document getDocument() {
        // Each call wraps the engine's current document in a new DOM object from the factory.
        return domFactory.createDocument(engine.getDocument());
    }

    /**
     * {@inheritDoc}
     */
    public BrowserType getType() {
        return BrowserType.Safari;
    }

    /**
     * {@inheritDoc}
     */
    public void setContent(String html) {
        // Clears the finished flag so isNavigationFinished reports false until the engine's
        // download-complete or error callback sets it again; the two-argument overload does not
        // clear it.
        events.setNavigationFinished(false);
        setContent(html, null);
    }

    /**
     * {@inheritDoc}
     */
    public void setContent(String html, String baseURL) {
        engine.setHTML(html, baseURL);
    }

    /**
     * {@inheritDoc}
     */
    public Image toImage(boolean isTransparent) {
        return engine.toImage();
    }

    /**
     * {@inheritDoc}
     */
    public Image toImage(Dimension size) {
        return engine.toImage(size);
    }

    /**
     * {@inheritDoc}
     */
    public void goBack() {
        engine.goBack();
    }

    /**
     * {@inheritDoc}
     */
    public void goForward() {
        engine.goForward();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isNavigationFinished() {
        return events.isNavigationFinished();
    }

    /**
     * {@inheritDoc}
     */
    public void navigate(String url) {
        engine.navigate(url);
    }

    /**
     * {@inheritDoc}
     */
    public void navigate(String url, String frameName) {
        // Passes cache policy 0, so this overload shares the null check below.
        navigate(url, frameName, 0);
    }

    /**
     * {@inheritDoc}
     */
    public void navigate(String location, String frameName, int cachePolicy) {
        // Both two-argument paths funnel into this null check, but navigate(url) goes to the
        // engine directly without it.
        if (location == null) {
            throw new NullPointerException("The location parameter cannot be null.");
        }
        engine.navigate(location, frameName, cachePolicy);
    }

    /**
     * {@inheritDoc}
     */
    public void refresh() {
        engine.reload();
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
        engine.stop();
    }

    /**
     * {@inheritDoc}
     */
    public boolean canGoBack() {
        return engine.canGoBack();
    }

    /**
     * {@inheritDoc}
     */
    public boolean canGoForward() {
        return engine.canGoForward();
    }

    /**
     * {@inheritDoc}
     *
     * Not supported for the Safari Browser.
     */
    public List<String> getAllHistory() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * Not supported for the Safari Browser.
     */
    public int getCurrentIndex() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public String getCurrentLocation() {
        return engine.getLocationURL();
    }

    /**
     * {@inheritDoc}
     */
    public HttpSecurityHandler getHttpSecurityHandler() {
        return handler;
    }

    /**
     * {@inheritDoc}
     */
    public void setHttpSecurityHandler(HttpSecurityHandler handler) {
        this.handler = handler;
    }

    /**
     * {@inheritDoc}
     */
    public String executeScript(String script) {
        return engine.executeScript(script);
    }

    /**
     * {@inheritDoc}
     *
     * Not supported for the Safari Browser.
     */
    public ContextMenuHandler getContextMenuHandler() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * The status message is not supported for the Safari Browser.
     */
    public String getStatusMessage() {
        // SafariEvents returns an empty string here, so no status text is ever reported.
        return events.getStatusMessage();
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        // Holds the last title given by the engine's title-change callback, and null before the
        // first one arrives.
        return events.getTitle();
    }

    /**
     * {@inheritDoc}
     *
     * Not supported for the Safari Browser.
     */
    public void setContextMenuHandler(ContextMenuHandler contextMenuHandler) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // The superclass runs first; the engine is disposed and a DisposeEvent sent only while the
        // engine does not yet report itself disposed.
        super.dispose();
        if (!isDisposed()) {
            engine.dispose();
            notifyListeners(new DisposeEvent(this));
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDisposed() {
        return engine.isDisposed();
    }


    /**
     * {@inheritDoc}
     */
    public Configurable getConfigurable() {
        return configurable;
    }


    /**
     * {@inheritDoc}
     */
    public void setUserAgent(String userAgent) {
        engine.setUserAgent(userAgent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Safari getPeer() {
        return engine;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReady() {
        return engine.isReady();
    }

    /**
     * {@inheritDoc}
     */
    public void registerFunction(String name, BrowserFunction function) {
        // The function is wrapped in BrowserFunctionProxy so the engine can call it through its
        // own function interface.
        engine.registerFunction(name, new BrowserFunctionProxy(function));
    }

    /**
     * {@inheritDoc}
     */
    public void print() {
        engine.print();
    }

    /**
     * {@inheritDoc}
     */
    public void print(PrintListener printListener) {
        // The started notification always comes first; the engine's print result then picks
        // finished (true) or canceled (false), and each notification gets its own PrintEvent.
        printListener.started(new PrintEvent(this));
        if (engine.print()) {
            printListener.finished(new PrintEvent(this));
        } else {
            printListener.canceled(new PrintEvent(this));
        }

    }
}
