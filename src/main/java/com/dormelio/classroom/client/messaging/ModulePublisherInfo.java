/*
 * Exposes a module's name, display name and icon.
 */
package com.dormelio.classroom.client.messaging;

import javax.swing.Icon;

public interface ModulePublisherInfo {
    String getNameOfModule();
    
    String getDisplayNameOfModule();
    
    Icon getModuleIcon();
}
