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

/** This class is responsible for creating and initializing the {@link ContentCapture}
 * singleton instance. Other classes needing access to the {@link ContentCapture}
 * instance get it via Guice injection of a {@link ContentCaptureProvider}.
 */
@Singleton
public class ContentCaptureProviderImpl implements ContentCaptureProvider, ModulesStateListener
{
    /** Singleton instance of the {@link ContentCapture} object. This
     * is null until {@link ContentCaptureProviderImpl#init()} is called.
     */
    private static ContentCapture   contentCaptureInstance   = null;
    /** Object giving access to application startup and shutdown states. */
    private ModulesStateSrc         modulesStateSrc;
    /** The states trigger starting and shutting down the {@link ContentCapture} object
     * during application startup and shutdown. */
    private ModulesState            startupState, stopState;
    /** The application's command line arguments. */
    private ApplicationProperties   appProps;
    /** Injector object for creating new classes with guice injection. */
    private Injector                injector;

    /** The {@link Inject} constructor for use with Guice.
     *
     * @param applicationProperties an injected instance of application properties
     * @param modulesStateSrc application states source object
     * @param injector Guice injector
     */
    @Inject
    public ContentCaptureProviderImpl(ApplicationProperties applicationProperties,
                                         ModulesStateSrc modulesStateSrc,
                                         Injector injector)
    {
        // Save the objects needed for the create and destroy methods
        appProps = applicationProperties;
        this.modulesStateSrc = modulesStateSrc;
        this.injector = injector;
    }

    /** If multimedia has been enabled in the application's runtime arguments
     * then a new instance of {@link ContentCaptureImpl} is
     * created and the objects that need to know about the instance
     * are passed a reference. Also the application states we need to know about
     * are captured.
     * <p>
     * If multimedia is not enabled, then a new instance of
     * {@link ContentCaptureStubImpl} is created and set as the singleton.
     */
    @Override
    public void init()
    {
        // Create the ContentCapture object and set it as the singleton.
        if (appProps.containsKey("multimedia"))
        {
            // When multimedia is enabled create the full implementation.
            contentCaptureInstance = injector.getInstance(ContentCaptureImpl.class);
            // Arguments are applied before the instance is published through
            // ContentCapture.setInstance, so other code never sees it unconfigured.
            contentCaptureInstance.processArguments(appProps);

            // The instance is set here before the start method can be called.
            ContentCapture.setInstance(contentCaptureInstance);
            ContentCaptureIO.initContentCapture(contentCaptureInstance);

            // Capture the application's startup and shutdown states so start and
            // stop can be called by this class when necessary.
            startupState = modulesStateSrc.getState("attach", ModulesState.Status.EXITING);
            // Both states match on EXITING, so start runs as "attach" finishes and shutdown as
            // "stop" finishes.
            stopState = modulesStateSrc.getState("stop", ModulesState.Status.EXITING);

            // Registration comes after both states are captured, so any callback compares against
            // set state objects. The stub path never registers and is never started or shut down.
            modulesStateSrc.addStateListener(this);

            // Create and set the Swing specific internals that need knowledge
            // of this class instance.
            SwingCaptureRepaintManager.initContentCapture(this);
            // SwingCaptureRepaintManager receives this provider before it replaces Swing's current
            // repaint manager.
            RepaintManager.setCurrentManager(new SwingCaptureRepaintManager());
        }
        else
        {
            // When multimedia is not enabled, create this stub instead of the
            // full implementation.
            contentCaptureInstance = injector.getInstance(ContentCaptureStubImpl.class);
            // The stub is published the same way, so ContentCapture users do not need to check
            // whether multimedia is enabled.
            ContentCapture.setInstance(contentCaptureInstance);
        }
    }

    /** Only called when multimedia is enabled, this method
     * starts and stops the singleton {@link ContentCapture} instance as necessary.
     * @param modulesState the state of the application that has changed
     * @see com.dormelio.framework.moduleloading.states.ModulesStateListener#moduleStateChanged(com.dormelio.framework.moduleloading.states.ModulesState)
     */
    public void moduleStateChanged(ModulesState modulesState)
    {
        // Listener callbacks arrive only after the multimedia branch of init() has run, so the
        // instance here is always the full implementation, never the stub.
        if(modulesState.equals(startupState))
        {
            contentCaptureInstance.start();
        }
        else if (modulesState.equals(stopState))
        {
            // The instance stays non-null after shutdown, so get() keeps returning the stopped
            // instance rather than throwing.
            contentCaptureInstance.shutdown();
            // Not setting the instance to null
        }
    }

    /** Returns the singleton instance of {@link ContentCapture}. Classes
     * inject a {@link ContentCaptureProvider} with the {@link Inject} annotation
     * and get the instance only when they need it.
     * @return the singleton instance or throw runtime exception.
     * @see com.dormelio.contentcapture.ContentCaptureProvider#get()
     */
    @Override
    public ContentCapture get()
    {
        // The field is static and is set only by init(), so calling get() before init() fails. A
        // second init() replaces the shared instance for every holder of this provider.
        if (contentCaptureInstance == null)
        {
            throw new RuntimeException("ContentCapture injected before it is created");
        }
        return contentCaptureInstance;
    }

}
