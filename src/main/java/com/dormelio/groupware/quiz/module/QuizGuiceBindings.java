package com.dormelio.groupware.quiz.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Guice bindings for the quiz module: its strings, one module and the module as the
 * publisher's module information.
 */
public class QuizGuiceBindings extends AbstractModule
{
    private I18n quizLocalization = I18n.create(this);

    @Override
    protected void configure()
    {
        bind(I18n.class).toInstance(quizLocalization);
        bind(QuizModule.class).in(Singleton.class);
        bind(ModulePublisherInfo.class).to(QuizModule.class);
    }
}
