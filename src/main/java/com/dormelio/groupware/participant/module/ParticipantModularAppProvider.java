package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ModularApp;
import com.google.inject.Provider;

/**
 * A Provider class to inject the modular app in to the various classes.
 * 
 */
public class ParticipantModularAppProvider implements Provider<ModularApp>
{
    //the modular app
    private ModularApp modApp = null;
    
    /**
     * Get the modular app
     * @return ModularApp
     */
    public ModularApp get()
    {
        // Returns null until setModularApp has been called, so anything provided before then
        // receives null.
        return modApp;
    }
    
    /**
     * Set the modular app
     * @param mApp
     */
    public void setModularApp(ModularApp mApp)
    {
        this.modApp = mApp;
    }

}
