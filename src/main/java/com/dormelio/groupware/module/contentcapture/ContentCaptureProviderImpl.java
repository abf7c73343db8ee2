/*
 * Picks, when init runs, either a full content capture implementation or an inert stub based on
 * application properties, stores the choice in a static field and hands it out through get. In the
 * full case it also passes the instance to ContentCaptureIO and to SwingCaptureRepaintManager,
 * installs that repaint manager, and listens for module lifecycle states so the instance is
 * started on the attach state and shut down on the stop state.
 */
package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.moduleloading.states.ModulesState;
import com.dormelio.framework.moduleloading.states.ModulesStateListener;
import com.dormelio.framework.moduleloading.states.ModulesStateSrc;
import com.dormelio.util.ApplicationProperties;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import javax.swing.RepaintManager;

/**
 * ContentCapture module provides a Guice injection singleton instance.
 * The implementation (real or stub) is decided here based on application property
 * settings
 *
 */
@Singleton
public class ContentCaptureProviderImpl implements ContentCaptureProvider, ModulesStateListener {

  /**
   * Static, so every provider object returns whatever the most recent init stored; null until init
   * has run.
   */
  private static ContentCapture contentCaptureInstance = null;

  private ModulesStateSrc modulesStateSrc;

  /**
   * Both stay null unless the full branch of init ran; the listener is registered in that same
   * branch only after they are set, so moduleStateChanged always has them to compare against.
   */
  private ModulesState startupState;
  private ModulesState stopState;
  private ApplicationProperties appProps;
  private Injector injector;

  @Inject
  public ContentCaptureProviderImpl(ApplicationProperties appProps,
                                    ModulesStateSrc modulesStateSrc,
                                    Injector injector) {
    this.appProps = appProps;
    this.modulesStateSrc = modulesStateSrc;
    this.injector = injector;
  }

  /**
   * Create and bind the instance.
   */
  public void init() {
    // The presence of either key selects the full implementation; their values are not read here.
    if (appProps.containsKey("multimedia") || appProps.containsKey("displayserver")) {
      contentCaptureInstance = injector.getInstance(ContentCaptureImpl.class);
      contentCaptureInstance.processArguments(appProps);
      
      // Hand the created ContentCapture to everything that depends on it
      ContentCapture.setInstance(contentCaptureInstance);
      // ContentCaptureIO keeps its own static reference and reads it when it accepts a client
      // connection.
      ContentCaptureIO.initContentCapture(contentCaptureInstance);
      startupState = modulesStateSrc.getState("attach", ModulesState.Status.EXITING);
      stopState = modulesStateSrc.getState("stop", ModulesState.Status.EXITING);
      modulesStateSrc.addStateListener(this);

      // Lets SwingCaptureRepaintManager reach our ContentCapture through this provider
      SwingCaptureRepaintManager.initContentCapture(this);
      // Replaces the application-wide Swing repaint manager.
      RepaintManager.setCurrentManager(new SwingCaptureRepaintManager());
    } else {
      // No state listener is added on this path, so start and shutdown are never triggered through
      // moduleStateChanged.
      contentCaptureInstance = injector.getInstance(ContentCaptureStubImpl.class);
      ContentCapture.setInstance(contentCaptureInstance);
    }
  }
  
  @Override
  public void moduleStateChanged(ModulesState state) {
    if (state.equals(startupState)) {
      contentCaptureInstance.start();
    } else if (state.equals(stopState)) {
      contentCaptureInstance.shutdown();
    }
  }

  @Override
  public ContentCapture get() {
    // Fails loudly instead of returning null when get is called before init.
    if (contentCaptureInstance == null) {
      throw new RuntimeException("ContentCapture injected before it is created");
    }
    return contentCaptureInstance;
  }
  
}
