/*
 * Holds process-wide browser services in a lazily created singleton. The prompt service,
 * new-window manager and web policy delegate start as their default implementations and can be
 * replaced through setters. The proxy configuration and script error watcher stay fixed for the
 * life of the instance. Cookie and cache storage are not held here; they are looked up per
 * BrowserType on each call.
 */
package com.teamdev.jxbrowser;

import com.teamdev.jxbrowser.cache.CacheStorage;
import com.teamdev.jxbrowser.cookie.HttpCookieStorage;
import com.teamdev.jxbrowser.prompt.DefaultPromptService;
import com.teamdev.jxbrowser.prompt.PromptService;
import com.teamdev.jxbrowser.proxy.ProxyConfig;
import com.teamdev.jxbrowser.proxy.impl.CommonProxyConfig;
import com.teamdev.jxbrowser.script.ScriptErrorWatcher;

public final class BrowserServices {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile BrowserServices instance;

    private PromptService promptService;
    private NewWindowManager newWindowManager;
    private WebPolicyDelegate webPolicyDelegate;

    private ScriptErrorWatcher scriptErrorWatcher = new ScriptErrorWatcher();
    private final ProxyConfig proxyConfig;

    /**
     * The first check avoids locking once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each building an instance.
     */
    public static BrowserServices getInstance() {
        if (null == instance) {
            synchronized (BrowserServices.class) {
                if (null == instance) {
                    instance = new BrowserServices();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the services.
     */
    private BrowserServices() {
        newWindowManager = new DefaultNewWindowManager();
        promptService = new DefaultPromptService();
        webPolicyDelegate = new DefaultWebPolicyDelegate();
        proxyConfig = new CommonProxyConfig();
    }


    public final ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public final NewWindowManager getNewWindowManager() {
        return newWindowManager;
    }

    public final void setNewWindowManager(NewWindowManager newWindowManager) {
        this.newWindowManager = newWindowManager;
    }

    public final PromptService getPromptService() {
        return promptService;
    }

    public final void setPromptService(PromptService promptService) {
        this.promptService = promptService;
    }

    public final ScriptErrorWatcher getScriptErrorWatcher() {
        return scriptErrorWatcher;
    }

    public final WebPolicyDelegate getWebPolicyDelegate() {
        return webPolicyDelegate;
    }

    public final void setWebPolicyDelegate(WebPolicyDelegate webPolicyDelegate) {
        this.webPolicyDelegate = webPolicyDelegate;
    }

    /**
     * Delegates to HttpCookieStorage.getInstance on every call; this class caches nothing for it.
     */
    public final HttpCookieStorage getCookieStorage(BrowserType browserType) {
        return HttpCookieStorage.getInstance(browserType);
    }

    public final CacheStorage getCacheStorage(BrowserType browserType) {
        return CacheStorage.getInstance(browserType);
    }
}
