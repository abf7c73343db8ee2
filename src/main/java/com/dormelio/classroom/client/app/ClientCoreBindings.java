/*
 * Declares the Guice bindings for the client core. Shared services are created here once per
 * module instance and bound as fixed instances, sometimes under two keys. Module loading, session,
 * UI, participant selection and error handling are bound to implementation classes, mostly as
 * singletons. Main builds its injector from one instance of this module.
 */
package com.dormelio.classroom.client.app;

import com.dormelio.classroom.client.ApplicationUIProxy;
import com.dormelio.classroom.moduleloading.LoadingStatus;
import com.dormelio.classroom.swing.SwingApplicationUI;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.ModuleLocator;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.framework.moduleloading.states.ModulesStateSrc;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.imps.ParticipantSelectionAPI;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.groupware.module.ParticipantSelectionIMPS;
import com.dormelio.groupware.module.contentcapture.ContentCaptureProviderImpl;
import com.dormelio.jinx.provider.ConnectionProvider;
import com.dormelio.jinx.provider.ConnectionProviderImpl;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.dormelio.util.event.ThrowableListener;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;

public class ClientCoreBindings extends AbstractModule
{
  private LoadingStatus loadingStatus = new LoadingStatus();

  /**
   * Package-private, so only code in this package can create the module.
   */
  ClientCoreBindings()
  {
  }

  @Override
  protected void configure()
  {
    bind(ModuleLocator.class).to(ClassPathModuleLocator.class).in(Singleton.class);

    //create the connection provider
    ConnectionProviderImpl cp = new ConnectionProviderImpl();
    // The same provider object is bound under its implementation type and under its interface, so
    // injecting either key yields one shared instance. The VersionManager below is shared with
    // ComponentRegistrar in the same way.
    bind(ConnectionProviderImpl.class).toInstance(cp);
    bind(ConnectionProvider.class).toInstance(cp);

    //provide ComponentRegistrar so modules can access framework version
    VersionManager ver = new VersionManager();
    bind(VersionManager.class).toInstance(ver);
    bind(ComponentRegistrar.class).toInstance(ver);

    //the application logger
    bind(Logger.class).toInstance(LogSupport.getInstance());

    //create preferences for prefs UI
    Preferences prefs = new Preferences();
    bind(Preferences.class).toInstance(prefs);

    //use Gemini's swing runner
    bind(SwingRunner.class).toInstance(SwingRunnerSupport.getInstance());

    //loads modules from classpath
    bind(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {})).in(Singleton.class);
    // ModulesStateSrc is linked to the container key rather than to a class, so both keys resolve
    // to the one singleton container.
    bind(ModulesStateSrc.class).to(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {})).in(
      Singleton.class);

    bind(CRSession.class).in(Singleton.class);
    bind(ApplicationUIProxy.class).to(SwingApplicationUI.class).in(Singleton.class);
    bind(ParticipantSelectionAPI.class).to(ParticipantSelectionIMPS.class).in(
      Singleton.class);
    // No scope is given here, but the handler class carries its own singleton annotation;
    // ContentCaptureProviderImpl below gets no scope from its binding.
    bind(ThrowableListener.class).to(LoggingThrowableHandler.class);

    //Content Capture notification on IMPS
    bind(ContentCaptureProvider.class).to(ContentCaptureProviderImpl.class);

    //for use by Guice enabled application modules
    bind(LoadingStatus.class).toInstance(loadingStatus);
  }

  /**
   * Forwards each reported exception and error to the injected Logger. The logger arrives by
   * method injection after construction, so the handler must be obtained from the injector before
   * it is used.
   */
  @Singleton
  public static class LoggingThrowableHandler implements ThrowableListener
  {
    private Logger logger;

    @Inject
    public void initLogger(Logger logger)
    {
      this.logger = logger;
    }

    public void exceptionThrown(Exception e)
    {
      logger.exception(this, "exceptionThrown", e, true);
    }

    public void errorThrown(Error e)
    {
      logger.exception(this, "errorThrown", e, true);
    }
  }
}
