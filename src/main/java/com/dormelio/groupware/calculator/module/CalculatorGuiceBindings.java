package com.dormelio.groupware.calculator.module;

import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Guice bindings for the calculator module: the module's strings and resources.
 */
public class CalculatorGuiceBindings extends AbstractModule
{
    private I18n localization = I18n.create(CalculatorModule.class);

    @Override
    protected void configure()
    {
        bind(I18n.class).toInstance(localization);
    }
}
