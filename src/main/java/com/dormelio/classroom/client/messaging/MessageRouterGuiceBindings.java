/*
 * Guice module whose configure is empty, so it adds no bindings.
 */
package com.dormelio.classroom.client.messaging;

import com.google.inject.AbstractModule;

public class MessageRouterGuiceBindings extends AbstractModule {
	
	@Override
	protected void configure() {
	}
    
}
