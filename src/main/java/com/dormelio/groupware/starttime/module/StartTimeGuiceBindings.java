/*
 * Tells Guice to inject the Swing panel wherever a start-time view is needed.
 */
package com.dormelio.groupware.starttime.module;

import com.google.inject.AbstractModule;

public class StartTimeGuiceBindings extends AbstractModule {

    @Override
    protected void configure() {
        bind(StartTimeView.class).to(StartTimeUIView.class);
    }

}
