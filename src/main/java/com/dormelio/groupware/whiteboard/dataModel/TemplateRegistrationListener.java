package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Told when a template is registered or removed.
 */
public interface TemplateRegistrationListener
{
    void onTemplateRegistration(TemplateRegistrationEvent event);
}
