package com.dormelio.groupware.chat.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Guice bindings for the chat module: its strings, and the module itself as the terminal's
 * listener and the publisher's module information.
 */
public class ChatGuiceBindings extends AbstractModule
{
    private I18n chatLocalization = I18n.create(this);

    @Override
    protected void configure()
    {
        bind(I18n.class).toInstance(chatLocalization);
        bind(ChatTerminalListener.class).to(ChatModule.class);
        bind(ModulePublisherInfo.class).to(ChatModule.class);
    }
}
